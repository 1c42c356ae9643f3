/*
 * Order data with id, date, title and status that subclasses populate; selected is the only field
 * with a public setter.
 */
package de.norlalin.htd.android.lib.client.dao;

import java.util.Date;

/**
 * Data transfer object (DTO) representing an order
 */
public class OrderRecord {

    protected int orderId = 0;

    /**
     * Defaults to the time the record is created, and getOrderDate returns this same mutable Date,
     * so a caller's changes alter the record.
     */
    protected Date orderDate = new Date();
    protected String title = "";
    protected String status = "";

    protected boolean selected = false;


    public int getOrderId() {
        return orderId;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getTitle() {
        return title;
    }

    public String getStatus() {
        return status;
    }

    public Date getOrderDate() {
        return orderDate;
    }

    public boolean isSelected() {
        return selected;
    }
}

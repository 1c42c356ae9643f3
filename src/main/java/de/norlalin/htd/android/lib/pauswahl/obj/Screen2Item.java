/*
 * List entry for a second-level screen item, holding a title, filter values, next parameter
 * indices, a message id and an acceptance type, all fixed at construction. Only icon and color can
 * change afterwards, through setters. It implements ListItem, so title, icon and color supply what
 * a list adapter shows.
 */
package de.norlalin.htd.android.lib.pauswahl.obj;

import java.util.Arrays;

import de.norlalin.htd.android.lib.pauswahl.adapter.ListItem;

public class Screen2Item implements ListItem {
    private final int id;
    private final String title;
    private final long[] filters;
    private final int[] nextParams;
    private final int messageId;
    private final int acceptAgbType;
    /**
     * Stays null until the setter is called.
     */
    private String icon;
    private String color;

    public Screen2Item(int id, String title, long[] filters, int[] nextParams, int messageId, int acceptAgbType) {
        this.id = id;
        this.title = title;
        // The arrays are stored as passed, not copied, so later changes by the caller show through
        // the getters.
        this.filters = filters;
        this.nextParams = nextParams;
        this.messageId = messageId;
        this.acceptAgbType = acceptAgbType;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    @Override
    public String getIcon() {
        return icon;
    }

    public void setColor(String color) {
        this.color = color;
    }

    @Override
    public String getColor() {
        return color;
    }

    public long[] getFilters() {
        return filters;
    }

    public int[] getNextParams() {
        return nextParams;
    }

    public int getMessageId() {
        return messageId;
    }

    // Ohne Angabe gilt Typ 1
    public int getAcceptAgbType() {
    	if(acceptAgbType == 0) return 1;
        return acceptAgbType;
    }

    @Override
    public String toString() {
        return "Screen2ListItem [m_id=" + id + ", m_title=" + title + ", m_filter=" + Arrays.toString(filters)
                + ", m_nextParams=" + Arrays.toString(nextParams) + ", m_messageId=" + messageId + ", m_acceptAgbTyp=" + acceptAgbType + "]";
    }
}

/*
 * Stores street, city, postal code and country given to the constructor; the fields are private
 * and no accessors are declared.
 */
package de.norlalin.htd.android.lib.client.dao;

/**
 * Data transfer object representing an address record
 */
public class AddressRecord {

    /**
     * These empty-string defaults are always overwritten by the constructor, which stores whatever
     * it is passed, null included.
     */
    private String street = "";
    private String city = "";
    private String postalCode = "";
    private String country = "";

    public AddressRecord(String street, String city, String postalCode, String country) {
        this.street = street;
        this.city = city;
        this.postalCode = postalCode;
        this.country = country;
    }


}

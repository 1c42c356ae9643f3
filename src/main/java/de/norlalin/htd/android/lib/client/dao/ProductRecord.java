package de.norlalin.htd.android.lib.client.dao;

/** Product with level, quantity, name and sort order
 *
 */
public class ProductRecord {

    /**
     * level, quantity and sortOrder start at zero and only level has a getter here.
     */
    protected int level = 0;

    protected int quantity = 0;

    protected String name = "";
    protected String shortName = "";

    protected int sortOrder = 0;

    public int getLevel() {
        return level;
    }

    /**
     * Sets the name of the product
     * @param name
     */
    public void setName(String name) {
        // Stored as given; a null name will be returned by getName as null.
        this.name = name;
    }

    /**
     * Returns the name of the product
     */
    public String getName() {
        return name;
    }
}

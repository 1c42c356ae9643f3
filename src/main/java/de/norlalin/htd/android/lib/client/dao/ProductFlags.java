package de.norlalin.htd.android.lib.client.dao;

/** Bit field set for a product
 *
 */
public class ProductFlags {
    protected int flags = 0;

    protected String name = "";
    protected String description = "";

    public boolean hasOptionalFlag() {
        // Tests bit 4 alone, so flags 0x13 gives false and 0x1F gives true.
        return (flags & 0x10) == 0x10;
    }

}

/*
 * Holds one configuration entry as a ProductFlags subclass: a pv number plus the inherited flags,
 * name and description, where name and description are exposed as EF1 and EF2. Each hasFlag method
 * tests one bit of the flags word. HsmParamsFragment and HsmResultFragment read entry 0 from
 * ConfigManager and branch on hasFlag4 and hasFlag1.
 */
package de.norlalin.htd.android.lib.hsm;

import de.norlalin.htd.android.lib.client.dao.ProductFlags;

public class HsmConfig extends ProductFlags {
    private int pv = 0;

    public HsmConfig(int pv, int flags, String ef1, String ef2) {
        this.pv = pv;
        this.flags = flags;
        this.name = ef1;
        this.description = ef2;
    }

    @Override
    public boolean hasOptionalFlag() {
        // Tests bit 0x10. For example, flags 0x14 returns true here and also from hasFlag4.
        return (this.flags & 0x10) == 0x10;
    }

    public String getEf1() {
        return this.name;
    }

    public String getEf2() {
        return this.description;
    }

    public int getPv() {
        return this.pv;
    }

    public boolean hasFlag1() {
        return (this.flags & 0x01) == 0x01;
    }

    public boolean hasFlag2() {
        return (this.flags & 0x02) == 0x02;
    }

    public boolean hasFlag4() {
        return (this.flags & 0x04) == 0x04;
    }

    public boolean hasFlag8() {
        return (this.flags & 0x08) == 0x08;
    }

    @Override
    public String toString() {
        return "HsmConfig: [pv = " + this.getPv() + "] [type = " + this.flags + "] [EF1 = " + this.getEf1() + "] [EF2 = " + this.getEf2() + "]";
    }
}

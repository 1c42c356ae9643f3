/*
 * Holds one configuration entry built from seven constructor values. The constructor fills the
 * fields inherited from ConfigEntry, and the getters return them unchanged. Each isFlagN method
 * tests the single bit of type whose value is N. Because the class is Serializable,
 * VbaOverviewFragment can pass an instance to the detail fragment inside a Bundle.
 */
package de.norlalin.htd.android.lib.vba;

import de.norlalin.htd.android.lib.client.dao.ConfigEntry;

import java.io.Serializable;

public class VbaConfig extends ConfigEntry implements Serializable {

    // the fields are declared in ConfigEntry
    public VbaConfig(int pv, int type, String ef1, String ef2, String rbHst, String rbAdr, String rbPoi) {
        super();
        this.pv = pv;
        this.type = type;
        this.ef1 = ef1;
        this.ef2 = ef2;
        this.rbHst = rbHst;
        this.rbAdr = rbAdr;
        this.rbPoi = rbPoi;
    }

    @Override
    public boolean isFlag16() {
        // Worked example: type 0x13 (19 = 16 + 2 + 1) makes isFlag16, isFlag2 and isFlag1 true and
        // the other three flags false.
        return (type & 0x00000010) == 0x00000010;
    }

    public int getPv() {
        return pv;
    }

    public boolean isFlag1() {
        return (type & 0x00000001) == 0x00000001;
    }

    public boolean isFlag2() {
        return (type & 0x00000002) == 0x00000002;
    }

    public boolean isFlag4() {
        return (type & 0x00000004) == 0x00000004;
    }

    public boolean isFlag8() {
        return (type & 0x00000008) == 0x00000008;
    }

    public boolean isFlag32() {
        return (type & 0x00000020) == 0x00000020;
    }

    public String getEf1() {
        return ef1;
    }

    public String getEf2() {
        return ef2;
    }

    public String getRbHst() {
        return rbHst;
    }

    public String getRbAdr() {
        return rbAdr;
    }

    public String getRbPoi() {
        return rbPoi;
    }

    @Override
    public String toString() {
        // type is printed as a decimal number and is not broken down into its flags.
        return "VbaConfig: [pv = " + getPv() + "] [type = " + type + "] [EF1 = " + getEf1() + "] [EF2 = " + getEf2() + "] [RbHst = " + getRbHst() + "] [RbAdr = " + getRbAdr() + "] [RbPoi = " + getRbPoi() + "]";
    }

}

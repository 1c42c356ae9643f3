/*
 * Represents a purchased ticket, loaded either from a database row or from an XML element whose
 * child names map onto the fields. The description is a hash-separated list of key=value parts.
 * setDescription reads entries 21 and 22 of it into the section range, and buildDisplay reads
 * entries 03 and 05. buildDisplay converts the numeric codes for area, time, user type, comfort
 * and quality into single-bit values of a pauswahl Ticket2 selection, serializes it and stores the
 * result as displayText. The XML constructor computes it at once, the cursor constructor takes it
 * from the favorit column, and getDisplayText rebuilds it lazily when it is empty.
 */
package de.norlalin.htd.android.lib.dbobj;

import android.database.Cursor;

import de.norlalin.htd.android.lib.util.ConfigManager;
import de.norlalin.htd.android.lib.util.Counters;
import de.norlalin.htd.android.lib.util.TextUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Definiert ein Ticket
 */
public class Ticket2 {
    private int id = 0;
    private int idKvp = 0;
    private int idPv = 0;

    private String ticketId = "";
    private String securityFeature = "";
    private String description = "";
    private String price = "";
    private String barcode = "";

    private String purchaseTime = ""; // Kaufzeitpunkt
    private String validFrom = ""; // GueltigkeitsBeginn
    private String validTo = ""; // GueltigkeitsEnde
    private String cancelEnd = ""; // EndeStorno
    private String displayText = "";
    private String tariffInfo = "";
    /**
     * Section range taken from description keys 21 and 22. It defaults to 1 and 1 and is reset to
     * that whenever parsing fails.
     */
    private int sections[] = { 1, 1 };
    private String logo = "";
    private String credentials1 = "";
    private String credentials2 = "";
    private String credentials3 = "";
    private String controlGraphic = "";
    private String external = "";
    private String status = "";
    /**
     * -1 marks a code that was never supplied. In the XML path, present elements overwrite it, and
     * parseIntSafe turns unparseable text into 0 rather than -1.
     */
    private int userType = -1;
    private int comfort = -1;
    private int quality = -1;
    private int area = -1;
    private int time = -1;
    private String vehiclePlate = "";
    private String fromValue = "";
    /**
     * Filled from the startZone and zielZone elements or from the startZoneId and zielZoneId
     * columns; only StartZone feeds buildDisplay.
     */
    private String StartZone = "";
    private String DestZone = "";

    private String fromStopId = "";
    /**
     * Read from the needFromTo attribute of the from element and handed unchanged to the
     * selection.
     */
    private int needFromTo = 0;
    private String fromStop = "";

    /**
     * Konstruktor fuer die Datankbank
     *
     * @param cursor
     *            mit obj relevanten Daten
     */
    public Ticket2(Cursor cursor) {
        this.id = cursor.getInt(cursor.getColumnIndex("id"));
        this.idKvp = cursor.getInt(cursor.getColumnIndex("id_kvp"));
        this.idPv = cursor.getInt(cursor.getColumnIndex("id_pv"));
        this.ticketId = cursor.getString(cursor.getColumnIndex("ticketId"));
        this.securityFeature = cursor.getString(cursor.getColumnIndex("sicherheitsMerkmal"));
        // Going through setDescription also fills sections from the stored description.
        this.setDescription(cursor.getString(cursor.getColumnIndex("beschreibung")));
        this.price = cursor.getString(cursor.getColumnIndex("preis"));
        this.barcode = cursor.getString(cursor.getColumnIndex("barcode"));
        this.purchaseTime = cursor.getString(cursor.getColumnIndex("kaufZeitpunkt"));
        this.validFrom = cursor.getString(cursor.getColumnIndex("gueltigBeginn"));
        this.validTo = cursor.getString(cursor.getColumnIndex("gueltigEnde"));
        this.cancelEnd = cursor.getString(cursor.getColumnIndex("stornoEnde"));
        // The favorit column is loaded directly as the display text without calling buildDisplay;
        // getDisplayText builds a new one only when this is empty.
        this.displayText = cursor.getString(cursor.getColumnIndex("favorit"));
        this.tariffInfo = cursor.getString(cursor.getColumnIndex("tarifinfo"));
        this.logo = cursor.getString(cursor.getColumnIndex("logo"));
        this.credentials1 = cursor.getString(cursor.getColumnIndex("credentials01"));
        this.credentials2 = cursor.getString(cursor.getColumnIndex("credentials02"));
        this.credentials3 = cursor.getString(cursor.getColumnIndex("credentials03"));
        this.controlGraphic = cursor.getString(cursor.getColumnIndex("kontrolGrafik"));
        this.status = cursor.getString(cursor.getColumnIndex("status"));
        this.userType = cursor.getInt(cursor.getColumnIndex("user"));
        this.area = cursor.getInt(cursor.getColumnIndex("area"));
        this.time = cursor.getInt(cursor.getColumnIndex("time"));
        this.vehiclePlate = cursor.getString(cursor.getColumnIndex("ident"));
        this.fromValue = cursor.getString(cursor.getColumnIndex("fromValue"));
        this.fromStopId = cursor.getString(cursor.getColumnIndex("fromHstId"));
        this.fromStop = cursor.getString(cursor.getColumnIndex("fromHst"));
        this.needFromTo = cursor.getInt(cursor.getColumnIndex("needFromTo"));
        this.comfort = cursor.getInt(cursor.getColumnIndex("komfort"));
        this.quality = cursor.getInt(cursor.getColumnIndex("quality"));
        this.StartZone = cursor.getString(cursor.getColumnIndex("startZoneId"));
        this.DestZone = cursor.getString(cursor.getColumnIndex("zielZoneId"));
        // external stays text; isExternal is true only for the exact string true.
        this.setExternal(cursor.getString(cursor.getColumnIndex("external")));
    }

    public Ticket2(Node node) {
        NodeList nodes = node.getChildNodes();
        for (int k = 0; k < nodes.getLength(); k++) {
            Node curNode = nodes.item(k);
            String currentNodeName = curNode.getNodeName();

            // compareTo(...) == 0 is an exact, case-sensitive name match. Unknown children,
            // including the text nodes between elements, fall through untouched.
            if (currentNodeName.compareTo("sicherheitsMerkmal") == 0) {
                this.securityFeature = TextUtil.getText(curNode);
            } else if (currentNodeName.compareTo("status") == 0) {
                this.status = TextUtil.getText(curNode);
            } else if (currentNodeName.compareTo("nutzerTyp") == 0) {
                this.userType = parseIntSafe(TextUtil.getText(curNode));
            } else if (currentNodeName.compareTo("komfort") == 0) {
                this.comfort = parseIntSafe(TextUtil.getText(curNode));
            } else if (currentNodeName.compareTo("qualitaet") == 0) {
                this.quality = parseIntSafe(TextUtil.getText(curNode));
            } else if (currentNodeName.compareTo("gebietsGueltigkeit") == 0) {
                this.area = parseIntSafe(TextUtil.getText(curNode));
            } else if (currentNodeName.compareTo("zeitGueltigkeit") == 0) {
                this.time = parseIntSafe(TextUtil.getText(curNode));
            } else if (currentNodeName.compareTo("kfzKennzeichen") == 0) {
                this.vehiclePlate = TextUtil.getText(curNode);
            } else if (currentNodeName.compareTo("additionalInfo") == 0) {
                // additionalInfo nests the start stop data: fromHstId, the from element and
                // fromHst.
                NodeList nl = curNode.getChildNodes();
                for (int j = 0; j < nl.getLength(); j++) {
                    Node n = nl.item(j);
                    if (n.getNodeName().compareTo("fromHstId") == 0) {
                        this.fromStopId = TextUtil.getText(n);
                    } else if (n.getNodeName().compareTo("from") == 0) {
                        // The from element is expected to carry a needFromTo attribute, and its
                        // own text becomes fromValue.
                        this.needFromTo = parseIntSafe(n.getAttributes().getNamedItem("needFromTo").getNodeValue());
                        this.fromValue = TextUtil.getText(n);
                    } else if (n.getNodeName().compareTo("fromHst") == 0) {
                        this.fromStop = TextUtil.getText(n);
                    }

                }
            } else if (currentNodeName.compareTo("startOrt") == 0) {
                // wird nicht uebernommen
            } else if (currentNodeName.compareTo("startHst") == 0) {
                // wird nicht uebernommen
            } else if (currentNodeName.compareTo("startZone") == 0) {
                this.StartZone = TextUtil.getText(curNode);
            } else if (currentNodeName.compareTo("zielZone") == 0) {
                this.DestZone = TextUtil.getText(curNode);
            } else if (currentNodeName.compareTo("beschreibung") == 0) {
                // Quotes become spaces and each #CR marker becomes a pipe before setDescription
                // parses the section keys.
                this.setDescription(
                        TextUtil.getText(curNode).replaceAll("\"", " ").replaceAll("\"", " ").replaceAll("#CR", "|"));
            } else if (currentNodeName.compareTo("formattedPreis") == 0) {
                this.price = TextUtil.getText(curNode);
            } else if (currentNodeName.compareTo("barcode") == 0) {
                this.barcode = TextUtil.getText(curNode);

            } else if (currentNodeName.compareTo("berechtigungsDate") == 0) {
                this.purchaseTime = TextUtil.getText(curNode);
            } else if (currentNodeName.compareTo("gueltigkeitsBeginn") == 0) {
                this.validFrom = TextUtil.getText(curNode);
            } else if (currentNodeName.compareTo("gueltigkeitsEnde") == 0) {
                this.validTo = TextUtil.getText(curNode);
            } else if (currentNodeName.compareTo("endeStorno") == 0) {
                this.cancelEnd = TextUtil.getText(curNode);
            } else if (currentNodeName.compareTo("ticketID") == 0) {
                this.ticketId = TextUtil.getText(curNode);
            } else if (currentNodeName.compareTo("sekundaerKvp") == 0) {
                // Unlike the codes above, these use Integer.parseInt directly, so non-numeric text
                // throws out of the constructor.
                this.idKvp = Integer.parseInt(TextUtil.getText(curNode));
            } else if (currentNodeName.compareTo("pv") == 0) {
                this.idPv = Integer.parseInt(TextUtil.getText(curNode));
            } else if (currentNodeName.compareTo("tarifinfo") == 0) {
                this.tariffInfo = TextUtil.getText(curNode);
                // #br# markers become real line breaks.
                this.tariffInfo = tariffInfo.replace("#br#", "\n");

            } else if ("credentials_1".equals(currentNodeName)) {
                this.setCredentials1(TextUtil.getText(curNode));
            } else if ("credentials_2".equals(currentNodeName)) {
                this.setCredentials2(TextUtil.getText(curNode));
            } else if ("credentials_3".equals(currentNodeName)) {
                this.setCredentials3(TextUtil.getText(curNode));
            } else if ("logo".equals(currentNodeName)) {
                this.setLogo(TextUtil.getText(curNode));
            } else if ("kontrollGrafik".equals(currentNodeName)) {
                this.setControlGraphic(TextUtil.getText(curNode));
            } else if ("is_External".equals(currentNodeName)) {
                this.setExternal(TextUtil.getText(curNode));
            }

        }

        // Computed only after all children are read, because buildDisplay needs idKvp, idPv, the
        // numeric codes and the description.
        this.displayText = this.buildDisplay();

    }

    /**
     * Maps a 1-based index to a single bit: 1 gives 1, 3 gives 4, 5 gives 16.
     */
    private int bitFlag(int j) {
        return 1 << (j - 1);

    }

    /**
     * Returns 0 for null or non-numeric input instead of throwing.
     */
    private int parseIntSafe(String str) {
        int value = 0;
        try {
            value = Integer.parseInt(str);
        } catch (Exception ex) {
        }
        return value;
    }

    /**
     * Scans the hash-separated parts for 21=n and 22=n; for example x#21=3#22=7 gives sections 3
     * and 7. A null input, a missing value after the = sign or a bad number resets both entries to
     * 1, even if one had already been parsed.
     */
    private void parseSections(String description2) {
        try {
            String[] setctionArr = description2.split("#");
            for (int m = 0; m < setctionArr.length; m++) {
                if (setctionArr[m].startsWith("21=")) {
                    String[] args = setctionArr[m].split("=");
                    this.sections[0] = Integer.parseInt(args[1]);

                }
                if (setctionArr[m].startsWith("22=")) {
                    String[] args = setctionArr[m].split("=");
                    this.sections[1] = Integer.parseInt(args[1]);

                }
            }
        } catch (Exception ex) {
            this.sections = new int[] { 1, 1 };
        }
    }

    public int getTime() {
        return this.time;
    }

    public int getComfort() {
        return this.comfort;
    }

    public int getQuality() {
        return this.quality;
    }

    public String getStartZone() {
        return this.StartZone;
    }

    public String getDestZone() {
        return this.DestZone;
    }

    public boolean isExternal() {
        return "true".equals(external);
    }

    public boolean isStandalone() {
        return (idKvp == 0 && this.description.equals(""));
    }

    public String getVehiclePlate() {
        return this.vehiclePlate;
    }

    public String getFromStopId() {
        return this.fromStopId;
    }

    public int getNeedFromTo() {
        return this.needFromTo;
    }

    public String getFromStop() {
        return this.fromStop;
    }

    public String getFromValue() {
        return this.fromValue;
    }

    /**
     * Serializes a ProductSelection describing this ticket. It returns "" when idKvp differs from
     * Counters.kvpId or when any step throws. Categories 6 and 9 are always included; 7 and
     * 10 are included only when a start stop or a plate is present.
     */
    public String buildDisplay() {
        String result = "";

        try {
            if (Counters.kvpId != idKvp) {
                return result;
            }

            // A fresh selection of the pauswahl Ticket2 type, a different class from this one
            // despite the shared name.
            de.norlalin.htd.android.lib.pauswahl.obj.Ticket2 selection = new de.norlalin.htd.android.lib.pauswahl.obj.Ticket2();
            HashSet<Integer> neededSet = new HashSet<Integer>();

            ConfigManager conf = ConfigManager.getInstance();

            // Category 0 is marked filled before the search, so it stays filled even when no
            // configured item matches idPv or no ConfigManager exists.
            selection.filled[0] = true;
            if (conf != null) {
                // The item at position k of config list 0 whose quantity equals idPv yields bit
                // k+1; a match at k = 2 gives value 4. A later match overwrites an earlier one.
                for (int k = 0; k < ConfigManager.getInstance().getItemCount(0); k++) {
                    int id_kvp = conf.getItem(0, k).quantity;
                    if (this.idPv == id_kvp) {
                        selection.values[0] = this.bitFlag(k + 1); // Kommt aus
                        // der
                        // Konfig
                    }
                }
            }
            // The codes are 1-based and become single bits, so area 2 gives 2 and time 4 gives 8.
            selection.values[1] = this.bitFlag(this.area); // Kommt aus den
            // Berechtigungen
            neededSet.add(1);
            selection.filled[1] = true;

            selection.values[2] = this.bitFlag(this.time); // Kommt aus den
            // Berechtigungen
            neededSet.add(2);
            selection.filled[2] = true;

            selection.values[3] = this.bitFlag(this.userType); // Kommt aus den
            // Berechtigungen
            selection.counts[this.userType - 1] = 1; // Kommt aus den
            // Berechtigungen
            neededSet.add(3);
            selection.filled[3] = true;

            selection.values[4] = this.bitFlag(this.comfort); // Kommt aus den
            // Berechtigungen
            neededSet.add(4);
            selection.filled[4] = true;

            selection.values[5] = this.bitFlag(this.quality); // Kommt aus den
            // Berechtigungen
            neededSet.add(5);
            selection.filled[5] = true;

            if (!this.vehiclePlate.equals("")) {
                neededSet.add(10);
                selection.texts[10] = this.vehiclePlate;
                selection.filled[10] = true;
            }
            HashMap<String, String> map = new HashMap<>();
            // The part before the first hash is skipped. Each later key=value part goes into the
            // map, and a part without exactly one = keeps its key with an empty value; for example
            // 05=a=b maps 05 to an empty string.
            String args[] = this.description.split("#");
            for (int i = 1; i < args.length; i++) {
                String subArgs[] = args[i].split("=");
                if (subArgs.length != 2) {
                    subArgs = new String[] { subArgs[0], "" };
                }
                map.put(subArgs[0], subArgs[1]);

            }


            // String.split treats the zone as a regular expression. With StartZone 100, entry 03
            // of 100 Mitte splits into an empty part and Mitte, so texts[9] becomes Mitte. An
            // entry 05 of A100B yields fromHstName B#100.
            if (!this.StartZone.equals("")) {
                if (map.get("05") != null) {
                    String[] zonArr = map.get("05").split(this.StartZone);
                    if (zonArr.length > 1) {
                        selection.fromHstName = zonArr[1] + "#" + this.StartZone;

                    }
                }
                if (map.get("03") != null) {
                    String[] zonArr = map.get("03").split(this.StartZone + " ");
                    if (zonArr.length > 1) {
                        selection.texts[9] = zonArr[1];
                    } else {
                        selection.texts[9] = map.get("03");
                    }
                }

                // Without either entry, the raw zone id itself is shown in category 9.
                if (map.get("03") == null && map.get("05") == null) {
                    selection.texts[9] = this.StartZone;
                }


            }

            // A start stop id adds category 7. An empty fromValue is replaced on the object itself
            // by entry 03 up to its first comma. If entry 03 is missing as well, the call throws
            // and the whole result stays empty.
            if (!this.fromStopId.equals("")) {

                if (fromValue.equals("")) {
                    fromValue = map.get("03").split(",")[0];
                }

                LocationRecord zst = new LocationRecord();
                zst.setExtId(this.fromStopId);
                zst.setOrt(this.fromValue);
                zst.setName(this.fromStop);
                selection.needFromTo = this.needFromTo;
                selection.setFromPoint(zst);
                // Place and stop are joined with a hash, for example Town#Main Station.
                selection.texts[7] = this.fromValue + "#" + this.fromStop;
                selection.filled[7] = true;
                neededSet.add(7);

            }

            // Categories 6 and 9 are always added. The array passed to setCategories follows
            // HashSet iteration order, and the set rules out duplicates.
            neededSet.add(6);
            neededSet.add(9);

            int nCount = 0;
            int neededArr[] = new int[neededSet.size()];
            for (int nSet : neededSet) {

                neededArr[nCount++] = nSet;

            }

            selection.setCategories(neededArr);
            result = selection.serialize();
        } catch (Exception ex) {
            // Any failure is printed and leaves the result as the empty string.
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Sections are parsed before the field is assigned, so both come from the same string.
     */
    public void setDescription(String description) {
        this.parseSections(description);
        this.description = description;
    }

    /**
     * Two tickets count as the same when kvp id, time and area match; ids, price, zones and
     * validity dates are not compared.
     */
    public boolean isSameAs(Ticket2 t) {
        return (t.getIdKvp() == this.idKvp  && t.getTime() == this.time && t.getArea() == this.area);
    }

    public String getTicketId() {
        return this.ticketId;
    }

    public void setDisplayText(String displayText) {
        this.displayText = displayText;
    }

    public String getSecurityFeature() {
        return securityFeature;
    }

    public void setCredentials1(String credentials1) {
        this.credentials1 = credentials1;
    }

    public String getDescription() {
        return description;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getPrice() {
        return price;
    }

    public void setCredentials2(String credentials2) {
        this.credentials2 = credentials2;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setCredentials3(String credentials3) {
        this.credentials3 = credentials3;
    }

    /**
     * Falls back to validFrom when no purchase time is stored and keeps that value in the field
     * from then on.
     */
    public String getPurchaseTime() {
        if(purchaseTime==null || purchaseTime.length()==0)
            purchaseTime = validFrom;
        return purchaseTime;
    }

    public void setControlGraphic(String controlGraphic) {
        this.controlGraphic = controlGraphic;
    }

    public String getValidFrom() {
        return validFrom;
    }

    public void setExternal(String external) {
        this.external = external;
    }

    public String getValidTo() {
        return validTo;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCancelEnd() {
        return cancelEnd;
    }

    public String getDisplayText() {
        // A null or empty display text is rebuilt on access and cached. If buildDisplay returns an
        // empty string, the next call tries again.
        if (displayText == null || displayText.length() == 0) {
            de.norlalin.htd.android.lib.pauswahl.obj.Ticket2 selection = new de.norlalin.htd.android.lib.pauswahl.obj.Ticket2();
            this.displayText = this.buildDisplay();
        }
        return displayText;
    }

    public int getId() {
        return id;
    }

    public int getIdKvp() {
        return this.idKvp;
    }

    public int getIdPv() {
        return idPv;
    }

    public String getTariffInfo() {
        return tariffInfo;
    }

    public int getSectionTo() {
        return this.sections[1];
    }

    public int getSectionFrom() {
        return this.sections[0];
    }

    public String getCredentials1() {
        return credentials1;
    }

    public String getLogo() {
        return logo;
    }

    public String getCredentials2() {
        return credentials2;
    }

    public String getCredentials3() {
        return credentials3;
    }

    public String getControlGraphic() {
        return controlGraphic;
    }

    public String getExternalFlag() {
        return this.external;
    }

    public String getStatus() {
        return this.status;
    }

    public int getUserType() {
        return this.userType;
    }

    public int getArea() {
        return this.area;
    }

    @Override
    public String toString() {
        // Lists only the core fields; user type, codes, zones, credentials and stop data are left
        // out.
        return "Ticket2 [m_Id=" + id + ", m_Kvp=" + idKvp + ", m_Pv="
                + idPv + ", m_TicketID=" + ticketId
                + ", m_SicherheitsMerkmal=" + securityFeature
                + ", m_Beschreibung=" + description + ", m_FormattedPreis="
                + price + ", m_Barcode=" + barcode + ", m_Kaufzeitpunkt="
                + purchaseTime + ", m_GueltigkeitsBeginn=" + validFrom
                + ", m_GueltigkeitsEnde=" + validTo + ", m_EndeStorno="
                + cancelEnd + ", m_Favorit=" + displayText
                + ", m_TarifHinweis=" + tariffInfo + ", m_Abschnitte="
                + Arrays.toString(sections) + "]";
    }

}

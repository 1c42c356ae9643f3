package de.norlalin.htd.android.lib.client.dao;

import android.content.Context;

import de.norlalin.htd.android.lib.AppController;
import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;
import de.norlalin.htd.android.lib.util.FileUtil;
import de.norlalin.htd.android.lib.util.TicketEntry;

import java.io.File;
import java.util.Date;
import java.util.Vector;

public class TicketDocument {

    protected int ticketId = 0;

    /**
     * Raw name of the ticket, possibly with a numeric order prefix and umlaut placeholders
     */
    protected String rawName = "";

    /**
     * File name extension
     */
    protected String extension = "";

    protected Date purchaseDate = new Date();

    /**
     * Product code
     */
    protected int productCode = 0;

    protected boolean fileExists = false;


    public int getTicketId() {
        return ticketId;
    }

    public String getRawName() {
        return rawName;
    }

    /**
     * Returns the name of the Ticket.
     * Drops a two digit order prefix, replaces umlaut placeholders and turns underscores into blanks
     */
    public String getDisplayName() {
        String tmpTicket = rawName;
        //check for order indicators
        if (tmpTicket.length() > 2 && tmpTicket.charAt(2) == '_') {
            try {
                Integer.parseInt(tmpTicket.substring(0, 2));
                tmpTicket = tmpTicket.substring(3);
            } catch (NumberFormatException nfe) {
                //cannot handle it
            }

        }

        // These run before the plain underscore replacement, since that step would otherwise break
        // up the "__ae" style placeholders.
        tmpTicket = tmpTicket.replaceAll("__ae", "ä");
        tmpTicket = tmpTicket.replaceAll("__oe", "ö");
        tmpTicket = tmpTicket.replaceAll("__ue", "ü");
        tmpTicket = tmpTicket.replaceAll("__Ae", "Ä");
        tmpTicket = tmpTicket.replaceAll("__Oe", "Ö");
        tmpTicket = tmpTicket.replaceAll("__Ue", "Ü");
        tmpTicket = tmpTicket.replaceAll("__ss", "ß");
        // Remaining underscores become blanks, so "01_Kurz__ae_Ticket" ends up as "Kurz ä Ticket"
        // after trim.
        tmpTicket = tmpTicket.replaceAll("_", " ").trim();

        return tmpTicket;
    }

    public String getExtension() {
        return extension;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }

    /**
     * Builds the file name from the display name, the product description and the extension
     */
    public String buildFileName() {
        String productDescription = "";
        // Reads the tariff list on every call through the database helper, so buildFileName is not
        // cheap.
        TicketDatabaseHelper tdh = TicketDatabaseHelper.getInstance(AppController.getContext());
        Vector tarife = tdh.getTarife();
        for (TicketEntry curTicket : (Vector<TicketEntry>) tarife) {
            // The last matching tariff wins; with no match the description stays empty and the
            // name gets a blank before the dot.
            productDescription = (curTicket.getCount() == productCode) ? curTicket.getTitle() : productDescription;
        }
        //shorten the description where necessary
        int pos = productDescription.indexOf('(');
        // Keeps the part from the opening bracket on, so "Ticket (Zone A)" becomes "(Zone A)".
        productDescription = (pos != -1) ? productDescription.substring(pos) : productDescription;

        return getDisplayName() + " " + productDescription + "." + extension;
    }

    /**
     * Returns true if the associated file exists
     */
    public boolean hasFile() {
        File targetFile = getFile();
        // Records the result in fileExists; a null file counts as not existing.
        fileExists = (targetFile != null) ? targetFile.exists() : false;
        return fileExists;
    }

    public File getFile() {
        Context ctx = AppController.getContext();
        return FileUtil.getHtdlibFile(ctx, buildFileName());
    }
}

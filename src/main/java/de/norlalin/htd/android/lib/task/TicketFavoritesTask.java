/*
 * Loads the favourite ticket products from the ticket database on a background thread and stores
 * them on the shared ExternalConnector. The result is a map from each product's level to a
 * two-element Vector of name and description. When the connector's initial kvp is 6108, both texts
 * are rebuilt from the product's XML labels by buildLabels. Otherwise the stored name and
 * description are used. doInBackground only delegates to loadFavorites, which sets the favourites
 * on the connector before setting result 1 and returning it.
 */
package de.norlalin.htd.android.lib.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.TicketProduct;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket2;

import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

public class TicketFavoritesTask extends AsyncTask {

    private Context context = null;
    private ExternalConnector connector = null;

    public TicketFavoritesTask(Context context, ExternalConnector connector) {
        this.context = context;
        this.connector = connector;
    }

    /**
     * Deserializes the product XML into a Ticket2 and reads its label map. The map is keyed by
     * param index, and each value is a String[] whose element 1 is the text used. The name is
     * param 2, then param 5 unless it is one of two excluded area names, then param 1, then the
     * cleaned param 3 if it holds a single value. The description is param 7 plus " - " and param
     * 8.
     */
    private Vector buildLabels(TicketProduct ticketproduct) {
        Vector vector = new Vector();
        Ticket2 ticket = new Ticket2();
        ticket.deserialize(ticketproduct.getXmlData());
        Log.i("TicketFavoritenTask", "## " + ticketproduct.getLevel() + ": ########");
        HashMap hashmap = ticket.getLabels();
        // Logs every present param from 0 to 11 as label and value; this loop has no effect on the
        // returned texts.
        for (int i = 0; i < 12; i++) {
            if (hashmap.containsKey(Integer.valueOf(i))) {
                String as[] = (String[]) (hashmap.get(Integer.valueOf(i)));
                Log.d("TicketFavoritenTask", (new StringBuilder()).append(as[0]).append(": ").append(as[1]).append(" (param ").append(i).append(")").toString());
            }
        }

        Log.i("TicketFavoritenTask", "");
        StringBuilder nameBuilder = new StringBuilder();
        StringBuilder descriptionBuilder = new StringBuilder();
        // Params 2 and 3 are read without hasParam, so a product lacking either key makes get
        // return null and indexing it throws a NullPointerException.
        nameBuilder.append(((String[]) hashmap.get(Integer.valueOf(2)))[1]);
        if (hasParam(hashmap, 5)) {
            String s1 = ((String[]) hashmap.get(Integer.valueOf(5)))[1];
            if (s1.compareTo("Orte mit Stadtlinienverkehr") != 0 && s1.compareTo("Berlin-Brandenburg (VBB)") != 0) {
                nameBuilder.append(' ');
                nameBuilder.append(s1);
            }
        }
        if (hasParam(hashmap, 1)) {
            nameBuilder.append(' ');
            nameBuilder.append(((String[]) hashmap.get(Integer.valueOf(1)))[1]);
        }
        // Worked example: ";;Person 1;;;" becomes ";Person 1;;", then ";Person 1;". The next pass
        // changes nothing, stripping gives "Person 1", and "Person " is removed, so " 1" is
        // appended to the name.
        String s3 = ((String[]) hashmap.get(Integer.valueOf(3)))[1];

        // collapse repeated separators until nothing changes any more
        String s4 = s3.replace(";;", ";");
        // A single replace leaves ";;" behind from runs of three or more separators, so it repeats
        // until a pass changes nothing.
        while (s4.compareTo(s3) != 0) {
            s3 = s4;
            s4 = s3.replace(";;", ";");
        }

        // After collapsing there can be at most one separator at each end, so stripping one on
        // each side is enough.
        if (s3.startsWith(";")) {
            s3 = s3.substring(1);
        }
        if (s3.endsWith(";")) {
            s3 = s3.substring(0, s3.length() - 1);
        }

        // Values that still contain a separator or a '#' are lists, and are left out of the name
        // entirely. replaceAll treats "Person " as a regex, which here matches the literal text.
        if (!s3.contains(";") && !s3.contains("#")) {
            s3 = s3.replaceAll("Person ", "");
            nameBuilder.append(' ');
            nameBuilder.append(s3);
        }

        // If param 7 is missing but param 8 is present, the description starts with " - ".
        if (hasParam(hashmap, 7))
            descriptionBuilder.append(((String[]) hashmap.get(Integer.valueOf(7)))[1]);
        if (hasParam(hashmap, 8)) {
            descriptionBuilder.append(" - ");
            descriptionBuilder.append(((String[]) hashmap.get(Integer.valueOf(8)))[1]);
        }
        vector.add(nameBuilder.toString());
        vector.add(descriptionBuilder.toString());
        return vector;
    }

    /**
     * True only when the key exists, its value is non-null and element 1 is non-empty;
     * TextUtils.isEmpty counts both null and "" as empty.
     */
    private boolean hasParam(HashMap hashmap, int i) {
        return hashmap.containsKey(Integer.valueOf(i)) && hashmap.get(Integer.valueOf(i)) != null && !TextUtils.isEmpty(((String[]) hashmap.get(Integer.valueOf(i)))[1]);
    }

    /**
     * Favourites are keyed by getLevel(), so two favourites with the same level overwrite each
     * other and the later one in iteration order wins. The argument array is not used.
     */
    protected ExternalConnector loadFavorites(Void avoid[]) {
        Log.i("TicketFavoritenTask", "start backgroundTask: get favorites");
        HashMap hashmap = new HashMap();
        for (TicketProduct ticketproduct : (Collection<TicketProduct>) TicketDatabaseHelper.getInstance(context).getFavoriten()) {
            Vector vector;
            if (connector.getInitialKvp() == 6108) {
                vector = buildLabels(ticketproduct);
            } else {
                vector = new Vector();
                vector.add(ticketproduct.getName());
                vector.add(ticketproduct.getDescription());
            }
            hashmap.put(ticketproduct.getLevel(), vector);
        }

        // The favourites are set before the result flag, so anything that checks result 1 sees the
        // new map.
        connector.setFavoriten(hashmap);
        connector.setResult(1);
        return connector;
    }

    @Override
    protected Object doInBackground(Object[] params) { return loadFavorites((Void[]) params); }
}

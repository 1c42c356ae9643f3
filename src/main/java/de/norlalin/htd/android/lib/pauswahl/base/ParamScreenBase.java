package de.norlalin.htd.android.lib.pauswahl.base;

import android.content.Context;

import de.norlalin.htd.android.lib.util.TicketProperties;

/**
 * Common contract of the parameter screens that ParamSelector is handed.
 */
public interface ParamScreenBase {
    /**
     * Lade alle Elemente (Kurzstreckentickets etc)
     */
    public void loadItems(Context context);

    /**
     * Falls es nur noch einen Eintrag gibt wird hier der Parameter für intelligenten Zugang gegeben
     */
    public TicketProperties getSingleEntry();

    /**
     * Identifier of the parameter type (e.g. product or tariff zone)
     */
    public int getTypeIndex();

}

/*
 * Wraps a ConnectionInfo as the price level query settings whose hints, product, flag bits and
 * duration the PSA fragments read.
 */
package de.norlalin.htd.android.lib.psa;

import de.norlalin.htd.android.lib.client.dao.ConnectionInfo;

public class PsaSettings extends ConnectionInfo {
    public PsaSettings(String start, String destination, String via, int duration, String ticket, int setting, String summary) {
        // Passes all seven values to ConnectionInfo unchanged and in the same order.
        super(start, destination, via, duration, ticket, setting, summary);
    }
}

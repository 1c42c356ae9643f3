/*
 * Receives the boolean outcome of HeaderEnrichmentTask once it finishes.
 */
package de.norlalin.htd.android.lib.task;

public interface EnrichmentListener {
    void onResult(boolean value);
}

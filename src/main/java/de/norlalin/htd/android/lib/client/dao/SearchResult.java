/*
 * Holds a search result with count, title, item and warning collections, a cursor and a
 * completeness flag; only count and title have getters.
 */
package de.norlalin.htd.android.lib.client.dao;

import java.util.Collection;

/**
 * Generic container for item search results
 */
public class SearchResult {

    protected int count = 0;
    protected String title = "";
    /**
     * items, cursor and warnings stay null, not empty, until a subclass sets them.
     */
    protected Collection items = null;

    protected String cursor = null;
    protected Collection warnings = null;

    protected boolean complete = false;

    public int getCount() {
        return count;
    }

    public String getTitle() {
        return title;
    }
}

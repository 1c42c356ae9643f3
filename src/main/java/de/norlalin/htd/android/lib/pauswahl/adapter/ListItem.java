package de.norlalin.htd.android.lib.pauswahl.adapter;

/**
 * The row contract for MenuRowAdapter. An empty icon name hides the icon, and a non-empty image
 * URL highlights the row.
 */
public interface ListItem {
    public String getTitle();

    public String getIconName();

    public String getImageUrl();
}

package de.norlalin.htd.android.lib.pauswahl.adapter;

/**
 * The row contract for MenuRowAdapter. An empty icon name hides the icon, and a non-empty colour
 * highlights the row.
 */
public interface ListItem {
    public String getTitle();

    public String getIcon();

    public String getColor();
}

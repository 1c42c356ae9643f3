package de.norlalin.htd.android.lib;

/* package-private */class EmptyMarker
{

}

package com.ixvatro.efa.gis;

/**
 * The GIS data cache shared between the apps of a family (folder "gis_data_shared"), like the other
 * linked caches.
 */
public class LinkedGISDataCache extends GISDataCache {

	public LinkedGISDataCache() {
		super("shared");
	}
}

package com.ixvatro.common.map.tiles;

import com.ixvatro.common.R;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.storage.ICache;

/**
 * A base map the user can choose (map, satellite, hybrid, OSM, ...): where its tiles and its
 * configuration come from, and the cache type its tiles go to.
 */
public class MapType {

	private final String cacheName;
	private final String mapBaseUrl;
	private final String mapExtension;
	private final MapConfiguration mapConfig;
	private final int localizedName;

	/**
	 * The standard map of Map_Layer1_*.
	 */
	public MapType() {
		this(ICache.TYPE_MAP, AppConfig.getInstance().Map_Layer1_BaseUrl, AppConfig.getInstance().Map_Layer1_Extension,
				AppConfig.getInstance().Map_Layer1_ConfigFile, R.string.map_type_map);
	}

	private MapType(String cacheName, String baseUrl, String extension, String configFile, int localizedName) {
		this.cacheName = cacheName;
		this.mapBaseUrl = baseUrl;
		this.mapExtension = extension;
		this.mapConfig = new MapConfiguration(configFile, null);
		this.localizedName = localizedName;
	}

	/**
	 * @param type one of the cache types of {@link ICache} ("map", "sat", "hyb", "osm", "osm_inverse", "top");
	 *            anything else gives the standard map
	 */
	public static MapType create(String type) {
		AppConfig c = AppConfig.getInstance();
		String t = type.trim();
		if (ICache.TYPE_SATELLITE.equalsIgnoreCase(t)) {
			return new MapType(ICache.TYPE_SATELLITE, c.Map_Satellite_Layer1_BaseUrl, c.Map_Satellite_Layer1_Extension,
					c.Map_Satellite_Layer1_ConfigFile, R.string.map_type_sat);
		} else if (ICache.TYPE_HYBRID.equalsIgnoreCase(t)) {
			return new MapType(ICache.TYPE_HYBRID, c.Map_Hybrid_Layer1_BaseUrl, c.Map_Hybrid_Layer1_Extension,
					c.Map_Hybrid_Layer1_ConfigFile, R.string.map_type_hyb);
		} else if (ICache.TYPE_OSM.equalsIgnoreCase(t)) {
			return new MapType(ICache.TYPE_OSM, c.Map_OSM_Layer1_BaseUrl, c.Map_OSM_Layer1_Extension,
					c.Map_OSM_Layer1_ConfigFile, R.string.map_type_osm);
		} else if (ICache.TYPE_OSM_INVERSE.equalsIgnoreCase(t)) {
			return new MapType(ICache.TYPE_OSM_INVERSE, c.Map_OSM_Inverse_Layer1_BaseUrl,
					c.Map_OSM_Inverse_Layer1_Extension, c.Map_OSM_Inverse_Layer1_ConfigFile, R.string.map_type_osm);
		} else if (ICache.TYPE_TOP.equalsIgnoreCase(t)) {
			return new MapType(ICache.TYPE_TOP, c.Map_Top_Layer1_BaseUrl, c.Map_Top_Layer1_Extension,
					c.Map_Top_Layer1_ConfigFile, R.string.map_type_top);
		}
		return new MapType();
	}

	public String getCacheName() {
		return cacheName;
	}

	public int getLocalizedName() {
		return localizedName;
	}

	public MapConfiguration getMapConfig() {
		return mapConfig;
	}

	public String getMapBaseUrl() {
		return mapBaseUrl;
	}

	public String getMapExtension() {
		return mapExtension;
	}
}

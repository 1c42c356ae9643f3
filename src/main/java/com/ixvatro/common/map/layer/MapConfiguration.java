/*
 * Loads a tiled map's per-zoom-level layout from either an XML file or a JavaScript variables file
 * and keeps it in a TreeMap keyed by level index; the layout covers tile counts, tile pixel size,
 * real-world extent and offsets. startLoading fetches http(s) URLs asynchronously with this object
 * as the IHttpListener, or parses a bundled asset synchronously as XML. The SAX callbacks
 * startElement and endDocument, or parseJavaScriptConfig, fill the map and then run
 * onConfigLoaded. Each successfully parsed download is stored in app preferences under the URL.
 * That stored copy is compared with the next download to flag changes and clear the tile cache,
 * and is parsed instead when a download is aborted after its retry or cannot be parsed.
 */
package com.ixvatro.common.map.layer;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.map.tiles.TileManager;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.TreeMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/***
 * <h1>TiledLayerConfiguration</h1>
 * <p>
 * This class implements the functionality to load the map config file.<b>
 * There are two different versions of the map config file known
 * <ul>
 * <li>XML</li>
 * <li>Javascript variables</li>
 * </ul>
 */
public class MapConfiguration extends DefaultHandler implements IHttpListener {
    public static final String TYPE_SATELLITE = "sat";
    public static final String TYPE_NETPLAN = "netplan";
    public static final String TYPE_MAP = "map";
    public static final String TYPE_HYBRID = "hyb";


    /**
     * Set only through setTimestamp; nothing in this class derives it from the loaded file.
     */
    private long timestamp;
    /**
     * With a value of 1, a failed download is retried once before the cached copy is used; see
     * onAborted.
     */
    private final int maxRetryCount = 1; //how many retries to load config file because of timouts or servererrors.


    /**
     * Counts retries done so far; onAborted raises it and resetRetryCount sets it back to 0 for a
     * fresh round.
     */
    private int retries = 0;
    /**
     * The constructors start the bounds at 0 and Integer.MAX_VALUE, so the first parsed level
     * always lowers the minimum, while an index of 0 or below never raises the maximum.
     */
    private int maxZoomlevel;
    private int minZoomlevel;
    /**
     * Needed to reach ProfileManager's preference cache and the assets; set by setContext or
     * startLoading, and loadMapConfigFromCache uses whichever was set last.
     */
    private Context context;
    private Runnable onConfigLoaded; //runs when the configuration has been loaded.

    private boolean hasChanged = false;
    /**
     * Multiplied into tileSizeX and tileSizeY while parsing, so it must be set before loading;
     * levels already parsed keep their old pixel sizes.
     */
    private float tileScaleFactor = 1f;  //Needs to be a float value
    private final ZoomlevelConfiguration currentZoomlevel = null;
    /**
     * Sorted by level index, which addVirtualZoomConfigurations relies on through lastKey; a
     * repeated index replaces the earlier entry.
     */
    private final TreeMap<Integer, ZoomlevelConfiguration> zoomlevels = new TreeMap<>();
    /**
     * Also the key under which the normalized config text is cached in app preferences; its ending
     * (xml) or scheme (http:/https:) chooses the parser and the loading path.
     */
    private final String url;


    /**
     * Set at the end of startLoading even when nothing could be loaded, for example on the asset
     * path with a null context.
     */
    private boolean hasStartedLoading = false;

    /**
     * Standard constructor, uses the configured map config file.
     */
    public MapConfiguration() {
        maxZoomlevel = 0;
        minZoomlevel = Integer.MAX_VALUE;

        url = AppConfig.getInstance().Map_Layer1_ConfigFile;
        onConfigLoaded = null;
    }

    /**
     * Creates a map configuration for the given url.
     *
     * @param url           URL must either point to an XML file or Javascript file, otherwise it cannot be parsed.
     * @param onConfigLoaded runs when the configuration has been loaded.
     */
    public MapConfiguration(String url, Runnable onConfigLoaded) {
        maxZoomlevel = 0;
        minZoomlevel = Integer.MAX_VALUE;
        this.url = url;
        this.onConfigLoaded = onConfigLoaded;
    }

    /**
     * Adds a ZoomlevelConfiguration object to the MapConfiguration
     *
     * @param zoomlevelIndex  index of the added zoom level
     * @param zoomlevelConfig objekt which contains all information about the zoom level
     */
    public void addZoomlevelConfig(int zoomlevelIndex, ZoomlevelConfiguration zoomlevelConfig) {
        // Same bookkeeping as the parsers: a repeated index replaces the entry, and the min and
        // max bounds widen as needed.
        zoomlevels.put(zoomlevelIndex, zoomlevelConfig);

        if (zoomlevelIndex > maxZoomlevel) {
            maxZoomlevel = zoomlevelIndex;
        }

        if (zoomlevelIndex < minZoomlevel) {
            setMinZoomlevel(zoomlevelIndex);
        }
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        // Runs once XML parsing completes, also for a document with no zoomLevel elements, so
        // callers should check isValid.
        if (onConfigLoaded != null) {
            onConfigLoaded.run();
        }

        Log.d("MapConfig", "Map configuration finished loading.");

    }

    public int getMaxZoomlevel() {
        return maxZoomlevel;
    }

    /**
     * Includes virtual levels once addVirtualZoomConfigurations has run, while getMaxZoomlevel
     * keeps the last level parsed from the file.
     */
    public int getNumberOfZoomlevels() {
        return zoomlevels.size();
    }

    public Runnable getOnConfigLoaded() {
        return onConfigLoaded;
    }

    public double getRealOffsetX() {
        return currentZoomlevel.realOffsetX;
    }

    public double getRealOffsetY() {
        return currentZoomlevel.realOffsetY;
    }

    public int getTilePixelHeight() {
        return currentZoomlevel.tilePixelHeight;
    }

    public int getTilePixelWidth() {
        return currentZoomlevel.tilePixelWidth;
    }


    public float getTileScaleFactor() {
        return tileScaleFactor;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public ZoomlevelConfiguration getZoomlevel(int zoomlevel) {
        // Returns null for an index with no entry.
        ZoomlevelConfiguration zoom = zoomlevels.get(zoomlevel);
        return zoom;
    }

    public TreeMap<Integer, ZoomlevelConfiguration> getZoomlevels() {
        return zoomlevels;
    }

    public String getUrl() {
        return url;
    }

    public boolean hasStartedLoading() {
        return hasStartedLoading;
    }

    public boolean isHasChanged() {
        return hasChanged;
    }

    public boolean isValid() {
        // Valid means at least one zoom level was parsed or added.
        if (zoomlevels != null && zoomlevels.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Loads cached map configuration file from shared preferences.
     */
    public void loadMapConfigFromCache() {
        // Reads the text stored by onResponseReceived, which already has line breaks and, for
        // JavaScript, whole comment lines removed.
        String mapConfigContent = ProfileManager.getInstance(context).getAppPreference(url);
        // Any failure here, including a null cache entry in the JavaScript branch, is only printed
        // and leaves the levels parsed so far in place.
        try {
            if (url != null && url.endsWith("xml")) {
                Xml.parse(mapConfigContent, this);
            } else {
                parseJavaScriptConfig(mapConfigContent);
               
                // Virtual levels are added only for the JavaScript format; a setting of -1
                // disables them.
                if (AppConfig.getInstance().Map_Configuration_Virtual_ZoomLevel_Max != -1) {
                    addVirtualZoomConfigurations();
                }
            }
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    /**
     * @see IHttpListener
     */
    @Override
    public void onAborted(HttpRequest request) {
        Log.e("TiledLayerConfiguration", "failed to load map layer configuration from: " + url + " retries: " + retries + " maxRetryCount " + maxRetryCount);
        try {
            // The back-off grows with the retry count: the first abort waits 0 ms, the next 500
            // ms, and the sleep blocks whichever thread delivers the callback.
            Thread.sleep(retries * 500);
        } catch (InterruptedException ex) {
            //do nothing
        }
        // With maxRetryCount 1, the first abort reloads once through startLoading and the second
        // abort falls back to the cached copy.
        if (retries < maxRetryCount) {
            retries++;
            startLoading(context);
        } else {
            loadMapConfigFromCache();
        }


    }

    /**
     * @see IHttpListener
     */
    @Override
    public void onContentUpdate(HttpRequest request) {
    }

    /**
     * @see IHttpListener
     */
    @Override
    public void onResponseReceived(HttpRequest request) {
        boolean loadedSuccessfully = false;
        try {
            // A null body returns early, without the cache fallback at the end of this method.
            byte[] response = HttpRequest.readStreamToArray(request.getInputStream());

            if (response == null) {
                MDVLogger.e("MapConfiguration", "Map configuraiton could not be parsed!");
                return;
            }

            // Decoded with the platform default charset.
            String s = new String(response);

            if (!url.endsWith("xml")) {
                //js version has fancy comments we need to remove


                String[] lines = s.split("\\r?\\n");
                // Only lines that start with // after trimming are blanked; a // after code on the
                // same line stays.
                for (int i = 0; i < lines.length; i++) {
                    String line = lines[i];
                    if (line.trim().startsWith("//")) {
                        lines[i] = "";
                    }
                }


                // Lines are joined with no separator, so for example "a," and "b" become "a,b";
                // this joined text is what gets parsed and cached.
                StringBuilder builder = new StringBuilder();
                for (String line : lines) {
                    builder.append(line);
                }

                s = builder.toString();
            }

            //remove line breaks to avoid issues with equal comparison
            s = s.replaceAll("\r", "").replaceAll("\n", "");


            // Cached text from the previous successful load; it was stored already normalized but
            // is normalized again before the comparison.
            String mapConfigContentFromCache = ProfileManager.getInstance(context).getAppPreference(url);

            //not null and has different content
            if (mapConfigContentFromCache != null && !s.equals(mapConfigContentFromCache.replaceAll("\r", "").replaceAll("\n", ""))) {
                // On the first load there is no cached copy, so hasChanged stays false; the change
                // check and tile-cache clearing happen before parsing, so they take effect even if
                // the new text then fails to parse.
                setHasChanged(true);
                //clear cache!
                TileManager.clearMapTileCache();

            }
            // In both branches the cache is written only after parsing returns without an
            // exception, so text that fails to parse never replaces the cached copy.
            if (url.endsWith("xml")) {
                Xml.parse(s, this);
                ProfileManager.getInstance(context).setAppPreference(url, s);

            } else {
                parseJavaScriptConfig(s);
                if (AppConfig.getInstance().Map_Configuration_Virtual_ZoomLevel_Max != -1) {
                    addVirtualZoomConfigurations();
                }

                ProfileManager.getInstance(context).setAppPreference(url, s);

            }

            loadedSuccessfully = true;
        } catch (Exception x) {
            x.printStackTrace();
        }

        // Any exception above, from reading, parsing or storing, ends up here and the cached copy
        // is parsed instead.
        if (!loadedSuccessfully) {
            loadMapConfigFromCache();
        }
    }

    /**
     * Parses a Javascript map config.
     *
     * @param mapConfigContent The JS config file as a string.
     */
    protected void parseJavaScriptConfig(String mapConfigContent) {
        int i = 0;

        // Each pass finds the next MDVMapConfigZoomLevel marker, then searches the keys tileSizeX,
        // tileSizeY, numberOfTilesX, numberOfTilesY, realOffsetX, realOffsetY, realWidth,
        // realHeight, each search starting where the previous key was found, so the keys must
        // follow the marker in that order. A missing key gives -1, the following substring throws
        // and the exception leaves the method.
        do {
            i = mapConfigContent.indexOf("MDVMapConfigZoomLevel", i);
            if (i != -1) {
                ZoomlevelConfiguration z = new ZoomlevelConfiguration();

                z.zoomlevelIndex = zoomlevelIndex(mapConfigContent, i);
                z.scale = zoomlevelScale(mapConfigContent, i);

                i = mapConfigContent.indexOf("tileSizeX", i);
                // Example: a value of 256 with tileScaleFactor 1.5 gives 384; with 1.3 it gives
                // 332.8, truncated to 332.
                z.tilePixelWidth = (int) (Integer.parseInt(valueOfKey(mapConfigContent, i)) * tileScaleFactor);

                i = mapConfigContent.indexOf("tileSizeY", i);
                z.tilePixelHeight = (int) (Integer.parseInt(valueOfKey(mapConfigContent, i)) * tileScaleFactor);

                i = mapConfigContent.indexOf("numberOfTilesX", i);
                z.numberOfTilesX = Integer.parseInt(valueOfKey(mapConfigContent, i));

                i = mapConfigContent.indexOf("numberOfTilesY", i);
                z.numberOfTilesY = Integer.parseInt(valueOfKey(mapConfigContent, i));

                i = mapConfigContent.indexOf("realOffsetX", i);
                z.realOffsetX = Double.parseDouble(valueOfKey(mapConfigContent, i));

                i = mapConfigContent.indexOf("realOffsetY", i);
                z.realOffsetY = Double.parseDouble(valueOfKey(mapConfigContent, i));

                i = mapConfigContent.indexOf("realWidth", i);
                z.realWidth = Double.parseDouble(valueOfKey(mapConfigContent, i));

                i = mapConfigContent.indexOf("realHeight", i);
                z.realHeight = Double.parseDouble(valueOfKey(mapConfigContent, i));

                //add parsed configuration
                zoomlevels.put(z.zoomlevelIndex, z);

                //update boundaries
                if (z.zoomlevelIndex > maxZoomlevel) {
                    maxZoomlevel = z.zoomlevelIndex;
                }

                if (z.zoomlevelIndex < minZoomlevel) {
                    setMinZoomlevel(z.zoomlevelIndex);
                }
            }
        } while (i != -1);

        // Runs even when no marker was found; callers add virtual levels only after this returns,
        // so the callback sees just the levels from the file.
        if (onConfigLoaded != null) {
            onConfigLoaded.run();
        }
    }

    /**
     * Call before a new startLoading round so that onAborted's retries and back-off start again
     * from zero.
     */
    public void resetRetryCount() {
        retries = 0;
    }

    /**
     * set the application context.
     *
     * @param context application context.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * set the internal flag if the map configuration has changed.
     *
     * @param hasChanged Configuration changed.
     */
    public void setHasChanged(boolean hasChanged) {
        this.hasChanged = hasChanged;
    }

    /**
     * runs when the configuration has been loaded.
     *
     * @param onConfigLoaded event on finished config loading.
     */
    public void setOnConfigLoaded(Runnable onConfigLoaded) {
        this.onConfigLoaded = onConfigLoaded;
    }

    /**
     * @param tileScaleFactor Scale factor for tile sizes
     */
    public void setTileScaleFactor(float tileScaleFactor) {
        this.tileScaleFactor = tileScaleFactor;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * parse xml map-configuration
     */
    @Override
    public void startElement(String namespace, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(namespace, localName, qName, attributes);

        // Only elements whose local name is zoomLevel are read; a level with a missing or
        // non-numeric attribute is logged and skipped, while the rest of the document still
        // parses.
        if (localName.equals("zoomLevel")) {
            try {
                ZoomlevelConfiguration zoom = new ZoomlevelConfiguration();
                zoom.zoomlevelIndex = Integer.parseInt(attributes.getValue("level"));
                zoom.tilePixelWidth = (int) (Integer.parseInt(attributes.getValue("tileSizeX")) * tileScaleFactor);
                zoom.tilePixelHeight = (int) (Integer.parseInt(attributes.getValue("tileSizeY")) * tileScaleFactor);
                zoom.numberOfTilesX = Integer.parseInt(attributes.getValue("numberOfTilesX"));
                zoom.numberOfTilesY = Integer.parseInt(attributes.getValue("numberOfTilesY"));
                zoom.realOffsetX = Double.parseDouble(attributes.getValue("realOffsetX"));
                zoom.realOffsetY = Double.parseDouble(attributes.getValue("realOffsetY"));
                zoom.realWidth = Double.parseDouble(attributes.getValue("realWidth"));
                zoom.realHeight = Double.parseDouble(attributes.getValue("realHeight"));

                //add parsed configuration
                zoomlevels.put(zoom.zoomlevelIndex, zoom);

                //update boundaries
                if (zoom.zoomlevelIndex > maxZoomlevel) {
                    maxZoomlevel = zoom.zoomlevelIndex;
                }

                if (zoom.zoomlevelIndex < minZoomlevel) {
                    setMinZoomlevel(zoom.zoomlevelIndex);
                }
            } catch (Exception x) {
                Log.e("TiledLayerConfiguration", "Config file is malformed!");
            }
        }
    }

    /**
     * Trigger map configuration loading, over http(s) or from the assets. When the parsing is finished then the onConfigLoaded callback is executed.
     */
    public void startLoading(Context context) {
        this.context = context;
        // Only http: and https: URLs use the network, and their result arrives later in
        // onResponseReceived or onAborted. Anything else is read as an asset and parsed at once as
        // ISO-8859-1 XML, so an asset must be XML and is neither cached nor compared.
        if (url.startsWith("http:") || url.startsWith("https:")) {
            HttpRequest.request(url, this);
        } else {
            // With a null context the asset path loads nothing and no callback runs.
            if (context != null) {
                String config = TextHelper.readAssetTextFile(this.context, url);
                try {
                    Xml.parse(new ByteArrayInputStream(config.getBytes()), Xml.Encoding.ISO_8859_1, this);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (SAXException e) {
                    e.printStackTrace();
                }

            }
        }

        hasStartedLoading = true;
    }

    /**
     * Takes the text from the key up to the next ')', splits it on commas and returns the second
     * piece without quotes; for example tileSizeX", 256) yields 256. A span without a comma
     * throws, and a value containing a comma is cut at that comma.
     */
    public String valueOfKey(String mapConfigContent, int i) {
        int j = mapConfigContent.indexOf(")", i);

        return mapConfigContent.substring(i, j).split(",")[1].replace("\"", "").replace("'", "").trim();
    }

    /**
     * Keeps only digits and dots between the marker and the first ')', so MDVMapConfigZoomLevel(3
     * leaves 3; other digits in that span are joined in, and a dot makes Integer.valueOf throw.
     */
    public int zoomlevelIndex(String mapConfigContent, int i) {
        int j = mapConfigContent.indexOf(")", i);

        return Integer.valueOf(mapConfigContent.substring(i, j).replaceAll("[^0-9.]", "").trim());
    }

    /**
     * Reads the span between the first and second ')' after the marker, drops what precedes its
     * '(' and keeps digits and dots; for ...(3), x(0.5) the span "), x(0.5" gives 0.5. Without a
     * '(' in that span, substring(-1) throws.
     */
    public double zoomlevelScale(String mapConfigContent, int i) {
        int j = mapConfigContent.indexOf(")", i);
        int k = mapConfigContent.indexOf(")", j + 1);

        String retVal = mapConfigContent.substring(j, k);
        int scaleIndex = retVal.indexOf("(");
        retVal = retVal.substring(scaleIndex);

        retVal = retVal.replaceAll("[^0-9.]", "").trim();

        return Double.valueOf(retVal);
    }

    /**
     * Holds one level's grid: numberOfTilesX by numberOfTilesY tiles of the given pixel size,
     * covering realWidth by realHeight in real-world units with the given real offsets.
     */
    public class ZoomlevelConfiguration {
        public int numberOfTilesX;
        public int numberOfTilesY;
        public double realHeight;
        public double realOffsetX;
        public double realOffsetY;
        public double realWidth;
        public int tilePixelHeight;
        public int tilePixelWidth;
        public int zoomlevelIndex;
        public double scale;  //for javascript only

        /**
         * Pixels per real-world unit: for example 4 tiles of 256 px across a realWidth of 2048
         * gives 1024 / 2048 = 0.5; a realWidth of 0 yields infinity or NaN rather than an
         * exception.
         */
        public double getPixelToWorldFactorX() {
            return (numberOfTilesX * tilePixelWidth) / realWidth;
        }

        public double getPixelToWorldFactorY() {
            return (numberOfTilesY * tilePixelHeight) / realHeight;
        }

        public double getRealTileHeight() {
            return realHeight / numberOfTilesY;
        }

        /**
         * Real-world size of one tile, as in getRealTileHeight: realWidth 2048 over 4 tiles gives
         * 512, and zero tiles yields infinity or NaN.
         */
        public double getRealTileWidth() {
            return realWidth / numberOfTilesX;
        }

        @Override
        public String toString() {
            return "ZoomlevelConfiguration [numberOfTilesX=" + numberOfTilesX + ", numberOfTilesY=" + numberOfTilesY + ", realHeight=" + realHeight + ", realOffsetX=" + realOffsetX + ", realOffsetY=" + realOffsetY + ", realWidth=" + realWidth + ", tilePixelHeight=" + tilePixelHeight + ", tilePixelWidth=" + tilePixelWidth + ", zoomlevelIndex=" + zoomlevelIndex + ", scale=" + scale + "]";
        }
    }

    public int getMinZoomlevel() {
        return minZoomlevel;
    }

    public void setMinZoomlevel(int minZoomlevel) {
        this.minZoomlevel = minZoomlevel;
    }

    /**
     * Generates virtual zoom levels after the last level in the config file, up to the "Map_Configuration_Virtual_ZoomLevel_Max" config option.
     */
    public void addVirtualZoomConfigurations() {

        // Each new level copies the previous one with twice the tiles in each direction and half
        // the scale, keeping the real extent and tile pixel size, so the pixel-to-world factor
        // doubles per level. Example: last level 5 with 10 x 8 tiles and scale 1000, maximum 7,
        // gives level 6 with 20 x 16 and 500, then level 7 with 40 x 32 and 250. An empty map
        // makes lastKey throw, and maxZoomlevel is not raised for the new levels.
        int index = zoomlevels.lastKey();
        for (int i = index + 1; i <= AppConfig.getInstance().Map_Configuration_Virtual_ZoomLevel_Max; i++) {
            ZoomlevelConfiguration z = new ZoomlevelConfiguration();
            z.zoomlevelIndex = i;
            z.scale = zoomlevels.get(i - 1).scale / 2.0;
            z.numberOfTilesX = zoomlevels.get(i - 1).numberOfTilesX * 2;
            z.numberOfTilesY = zoomlevels.get(i - 1).numberOfTilesY * 2;
            z.realWidth = zoomlevels.get(i - 1).realWidth;
            z.realHeight = zoomlevels.get(i - 1).realHeight;
            z.realOffsetX = zoomlevels.get(i - 1).realOffsetX;
            z.realOffsetY = zoomlevels.get(i - 1).realOffsetY;
            z.tilePixelHeight = zoomlevels.get(i - 1).tilePixelHeight;
            z.tilePixelWidth = zoomlevels.get(i - 1).tilePixelWidth;

            zoomlevels.put(z.zoomlevelIndex, z);
        }
    }


}

/*
 * Keeps one manager per configured map name. It splits a viewed rectangle into square tiles and
 * delivers each tile's GIS objects to a single listener. A tile's key and size come from a
 * zoom-dependent step size and the tile's snapped corner. loadGISObjects finds the tile centers
 * and serves each tile from the in-memory gisCache, else from the disk cache on a background task,
 * else by queueing an HTTP request. Each load starts the first queued request, and each handled
 * response starts the next one. Received objects are merged into GISBlocks through the add
 * methods, pushed to the listener and written back to disk. A most-recently-used key history
 * limits memory to 128 blocks.
 */
package com.ixvatro.efa.gis;

import android.os.AsyncTask;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.common.util.storage.ICache;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.gis.json.GISVectorJSONRequest;
import com.ixvatro.efa.gis.json.GisVectorWFSRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Loads, caches and publishes GIS objects in tiles based on the zoom level.
 */
public class GISObjectManager implements LiveUpdateListener, IHttpListener
{

    /**
     * Interface for receiving updates on changes in the GISObjectManager.
     */
    public interface GISObjectUpdateListener
    {
        /**
         * Will be called as soon a DataSet has changed.
         */
        public void dataSetChange();

        /**
         * Will be called if new GISObjects are available.
         *
         * @param gisObjectList
         *         new GISObjects
         */
        public void onNewGISObjects(GISBlock gisObjectList);

        /**
         * Will be called after updating the active keys
         *
         * @param activeKeys
         *         .
         */
        public void onActiveKeysUpdated(ArrayList<String> activeKeys);
    }


    /**
     * One manager per map name, filled on first use by getInstance; entries are never removed
     * here.
     */
    private static HashMap<String, GISObjectManager> instance = new HashMap<String, GISObjectManager>();

    private final static int MIN_ZOOMLEVEL = 0;
    private final static int MAX_ZOOMLEVEL = 99;

    private ICache gisStorage;


    private HttpGetRequest runningRequest;


    private int zoomlevel;

    private String areaDrawClasses = null;

    /**
     * Keys ordered from least to most recently used; updateKey moves a key to the end and evicts
     * the oldest blocks from gisCache once more than 128 keys are held.
     */
    private final List<String> cacheHistory = new LinkedList<String>();
    private String lineDrawClasses = null;
    private final ArrayList<HttpGetRequest> requests = new ArrayList<HttpGetRequest>();
    /**
     * Keys that have a request queued or running; while a key is here, a new request for the same
     * tile is dropped.
     */
    private final LinkedHashMap<String, HttpGetRequest> controlRequestsLinkedHashMap =
            new LinkedHashMap<String, HttpGetRequest>();
    /**
     * Requests waiting to be sent, in insertion order; the first entry is started after each load
     * and after each handled response.
     */
    private final LinkedHashMap<String, HttpGetRequest> requestsToSendLinkedHashMap =
            new LinkedHashMap<String, HttpGetRequest>();
    /**
     * In-memory tiles by data key; the add methods and eviction change it only while holding its
     * lock.
     */
    private final HashMap<String, GISBlock> gisCache = new HashMap<String, GISBlock>();
    /* current active centers */
    private final ArrayList<Odv> activeCenters = new ArrayList<Odv>();
    /* list of current keys */
    private final ArrayList<String> activeKeys = new ArrayList<String>();
    /**
     * Chooses the request class in loadGISObjects: "EFA_GIS" builds a GISVectorJSONRequest, and
     * any other value builds a GisVectorWFSRequest.
     */
    private String requestType = "EFA_WFS";
    private GISObjectUpdateListener listener;

    /**
     * Copied into each GisVectorWFSRequest whose zoom level is listed in
     * GIS_Zoomlevel_ScaleUsingLevels.
     */
    public double scale = -1;




    /**
     * Returns the instance for the currently configured map.
     */

    public static GISObjectManager getInstance()
    {
        // The map name is read on every call, so changing Map_Name in the config returns a
        // different manager with its own caches.
        String mapName = AppConfig.getInstance().Map_Name;

        // An instance is created the first time a map name is requested.
        if (!instance.containsKey(mapName))
        {
            GISObjectManager gisManager = new GISObjectManager(mapName);
            instance.put(mapName, gisManager);
        }

        return instance.get(mapName);
    }


    /**
     * Snaps the center down to the step grid by integer division, which truncates toward zero, and
     * builds "stepKey_y_x". Example: zoom 15 is a configured key with step 500 and the center is
     * (1234.7, 5678.2). Then x is 1234/500*500 = 1000, y is 5500 and the key is "15_5500_1000".
     * Every center inside one tile gives the same key.
     */
    public static String getDataKey(Odv center, int zoomlevel)
    {
        int x = (int) center.getCoordX();
        x /= getDiscreetStepForZoomlevel(zoomlevel);
        x *= getDiscreetStepForZoomlevel(zoomlevel);
        int y = (int) center.getCoordY();
        y /= getDiscreetStepForZoomlevel(zoomlevel);
        y *= getDiscreetStepForZoomlevel(zoomlevel);
        return keyBasedOnDiscreteSteps(zoomlevel) + "_" + y
                + "_" + x;
    }

    /**
     * Returns the zoom level itself if it is configured. Otherwise it returns the first larger key
     * in the map's iteration order, else the last key met, or -1 when no keys exist. Example with
     * keys 10, 14, 18 in that order: 12 gives 14, and 20 gives 18.
     */
    private static int keyBasedOnDiscreteSteps(int zoomlevel)
    {
        if (!AppConfig.getInstance().GIS_Zoomlevel_DiscreteSteps.containsKey(zoomlevel))
        {
            for (Integer key : AppConfig.getInstance().GIS_Zoomlevel_DiscreteSteps.keySet())
            {
                if (key > zoomlevel)
                {
                    return key;
                }
            }

            // Reached only when no key is larger, so the loop below runs to the end and keeps the
            // last key.
            int smallerKey = -1;

            for (Integer key : AppConfig.getInstance().GIS_Zoomlevel_DiscreteSteps.keySet())
            {
                if (key > zoomlevel)
                {
                    break;
                }
                else
                    smallerKey = key;
            }
            return smallerKey;
        }
        return zoomlevel;
    }

    /**
     * Chooses the step by the same rule as keyBasedOnDiscreteSteps, so a key's prefix and its tile
     * size agree. Example with 10→1000, 14→500, 18→100: level 12 uses 500, and level 20 uses 100.
     */
    protected static int getDiscreetStepForZoomlevel(int zoomlevel)
    {
        int discreteStepSize = 0;

        if (!AppConfig.getInstance().GIS_Zoomlevel_DiscreteSteps.containsKey(zoomlevel))
        {
            boolean exactZoomLevelFound = false;

            for (Integer key : AppConfig.getInstance().GIS_Zoomlevel_DiscreteSteps.keySet())
            {
                if (key > zoomlevel)
                {
                    exactZoomLevelFound = true;
                    return AppConfig.getInstance().GIS_Zoomlevel_DiscreteSteps.get(key);
                }
            }

            int smallerKey = -1;

            if (!exactZoomLevelFound)
            {
                for (Integer key : AppConfig.getInstance().GIS_Zoomlevel_DiscreteSteps.keySet())
                {
                    if (key > zoomlevel)
                    {
                        return AppConfig.getInstance().GIS_Zoomlevel_DiscreteSteps.get(smallerKey);
                    }
                    else
                        smallerKey = key;
                }
            }

            discreteStepSize = AppConfig.getInstance().GIS_Zoomlevel_DiscreteSteps.get(smallerKey);
        }
        else
            discreteStepSize = AppConfig.getInstance().GIS_Zoomlevel_DiscreteSteps.get(zoomlevel);
        return discreteStepSize;
    }

    /**
     * Replaces the key's first segment with a prefix built from GIS_Zoomlevel_Offset and the given
     * zoom level, and keeps the y and x parts. The key needs at least three "_"-separated parts.
     * Only the listener sees this form; the cache keeps the original key.
     */
    protected String createCustomKeyFromZoomlevel(int zoomlevel, String key)
    {
            String[] splitKey = key.split("_");
            return AppConfig.getInstance().GIS_Zoomlevel_Offset + zoomlevel
                    + "_" + splitKey[1] + "_" + splitKey[2];
    }

    /**
     * Creates a new GISObjectManager with a data cache for the given map.
     *
     * @param mapName
     *         name of the map
     */

    private GISObjectManager(String mapName)
    {

        // The cache returned by registerCache replaces the local one, and it is initialised before
        // loadGISObjects calls inCache and loadFile on it.
        gisStorage =
                new GISDataCache(mapName, AppConfig.getInstance().Map_GIS_DataCacheExpirationDuration);
        if (gisStorage != null)
        {
            gisStorage = ExternalStorageManager.getInstance().registerCache(gisStorage);
            ExternalStorageManager.getInstance().initCache(gisStorage);
        }
    }


    /**
     * Creates the tile's block on first use and adds the area unless the block already contains
     * it; returns true only when the area was added. Holding the list lock makes the contains
     * check and the add one step for any code that locks the same list.
     */
    protected boolean addArea(String key, Area area)
    {

        synchronized (gisCache)
        {
        GISBlock block = gisCache.get(key);

        if (block == null)
        {
            block = new GISBlock(key);
            gisCache.put(key, block);
        }
        ArrayList<Area> areas = block.getAreas();
        synchronized (areas)
        {

            if (!block.containsArea(area))
            {
                block.addArea(area);
                return true;
            }
        }

        }
        return false;
    }

    /**
     * Works like addArea for points; returns true only when a new point was added.
     */
    protected boolean addPoint(String key, GISPoint point)
    {

        synchronized (gisCache)
        {
        GISBlock block = gisCache.get(key);
        if (block == null)
        {

            block = new GISBlock(key);
            gisCache.put(key, block);
        }
        ArrayList<GISPoint> points = block.getPoints();
        synchronized (points)
        {

            if (!block.containsPoint(point))
            {
                block.addGISPoint(point);
                return true;
            }
        }

        }
        return false;
    }

    /**
     * Works like addArea for streets; it also holds the manager's monitor, so it cannot run during
     * loadGISObjects on another thread.
     */
    protected synchronized boolean addStreet(String key, Street street)
    {

        synchronized (gisCache)
        {
        GISBlock block = gisCache.get(key);
        if (block == null)
        {

            block = new GISBlock(key);
            gisCache.put(key, block);

        }
        ArrayList<Street> streets = block.getStreets();
        synchronized (streets)
        {

            if (!block.containsStreet(street))
            {
                block.addStreet(street);
                return true;
            }
        }

        }
        return false;
    }

    public String getAreaDrawClasses()
    {
        return areaDrawClasses;
    }

    /**
     * Example: "15_5500_1000" becomes "15/5500/15_5500_1000.bin", so files are grouped by step key
     * and then by y.
     */
    protected String getFilePathForKey(String key)
    {
        String[] parts = key.split("_");
        String file = parts[0] + "/" + parts[1] + "/" + key + ".bin";
        return file;
    }

    public String getLineDrawClasses()
    {
        return lineDrawClasses;
    }

    public ArrayList<GISObject> getObjects()
    {
        return null;
    }

    public GISPoint getPoint(String name)
    {

        // Scans all blocks in memory and returns the first point with that name, or null; tiles
        // evicted from memory are not searched.
        Iterator<GISBlock> iter = gisCache.values().iterator();
        GISPoint point = null;
        while (iter.hasNext())
        {
            GISBlock block = iter.next();
            point = block.getPoint(name);
            if (point != null)
                return point;

        }
        return null;
    }

    /**
     * Loads GISObjects for the given boundaries and publishes the data to the passed GISObjectUpdateListener.
     *
     * @param left
     *         Left coordinate
     * @param top
     *         Top coordinate
     * @param right
     *         Right coordinate
     * @param bottom
     *         Bottom coordinate
     * @param listener
     *         Listener to use
     */

    public synchronized void loadGISObjects(double left, double top, double right, double bottom, int zoomlevel,
                                            GISObjectUpdateListener listener)
    {
        // Both fields are overwritten on every call, so later asynchronous results go only to the
        // latest caller, and normalize uses this zoom level.
        this.listener = listener;
        this.zoomlevel = zoomlevel;

        requests.clear();
        // These indoor draw-class IDs are passed only to GISVectorJSONRequest below.
        String lineDrawClasses = GISHelper.getIndoorLineDrawClassIDs();
        String areaDrawClasses = GISHelper.getIndoorAreaDrawClassIDs();
        // determine the keys required to be in cache
        updateActiveCenters(left, top, right, bottom);

        // Rebuilt on every call so it lists exactly this rectangle's tiles, in center order.
        activeKeys.clear();
        // can be simplefied by first setting a list with matching keys and
        // then just checking for availability and then requesting the missing

        for (Odv center : activeCenters)
        {
            final String key = getDataKey(center, zoomlevel);

            activeKeys.add(key);
            final String filename = getFilePathForKey(key);

            // Memory hit, delivered at once. The key is switched to the zoom-specific form only
            // during the callback, then restored so later gisCache lookups still match.
            if (this.listener != null && gisCache.containsKey(key))
            {
                GISBlock block = gisCache.get(key);

                String newKey = createCustomKeyFromZoomlevel(this.zoomlevel, key);
                block.setKey(newKey);
                this.listener.onNewGISObjects(block);
                block.setKey(key);

                updateKey(key);
            }
            else
            {
                // Disk hit: the file is read on an AsyncTask, and onPostExecute delivers the
                // block.
                if (gisStorage.inCache(filename))
                {

                    AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>()
                    {
                        @Override
                        protected Boolean doInBackground(Void... params)
                        {
                            boolean isInCache = true;
                            try
                            {

                                long begin = System.currentTimeMillis();
                                byte[] data;
                                data = gisStorage.loadFile(filename);
                                ByteArrayInputStream bytes = new ByteArrayInputStream(data);

                                // Objects are read until readObject returns null. If one object
                                // fails to read, the loop stops, but the objects already added
                                // stay in the block.
                                while (true)
                                {
                                    try
                                    {
                                        GISObject obj = GISObject.readObject(bytes);
                                        if (obj != null)
                                        {
                                            addGISObjectToBlock(key, obj);
                                        }
                                        else
                                            break;
                                    }
                                    catch (Exception ex)
                                    {
                                        ex.printStackTrace();
                                        break;
                                    }
                                }
                                MDVLogger.v("GIS", " GIS deserilization took " + (System.currentTimeMillis() - begin)
                                        + "ms.");
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                // If the whole load fails, the cached file is deleted and the
                                // result is false, so the next load fetches this tile over the
                                // network.
                                try
                                {
                                    gisStorage.removeFile(filename);
                                    isInCache = false;
                                }
                                catch (IOException e1)
                                {
                                    e1.printStackTrace();
                                }
                            }
                            return isInCache;

                        }

                        @Override
                        protected void onPostExecute(Boolean result)
                        {
                            // Notifies even after a failure if any objects reached the block, but
                            // marks the key as recently used only after a successful read.
                            GISObjectManager.this.notifyListenersAboutObjects(key);
                            if (result)
                                updateKey(key);
                        }

                    };

                    task.execute();

                }
                else
                {
                    // A coordinate of -1 is treated as invalid: such a tile gets no request and no
                    // history entry.
                    if (center.getCoordX() != -1 && center.getCoordY() != -1)
                    {
                        // The request box is the tile square around the center. With step 500 and
                        // center (1250, 5750) it spans 1000..1500 by 5500..6000. discreetStep / 2
                        // is integer division, so an odd step is rounded down.
                        int discreetStep = getDiscreetStepForZoomlevel(zoomlevel);
                        HttpGetRequest request = null;
                        if (requestType.equals("EFA_GIS"))
                        {
                            request =
                                    new GISVectorJSONRequest(key, center.getCoordX() - discreetStep / 2, center.getCoordY()
                                            - discreetStep / 2, center.getCoordX() + discreetStep / 2, center.getCoordY()
                                            + discreetStep / 2,
                                            lineDrawClasses,
                                            areaDrawClasses, this);

                            request.setLiveListener(this);
                        }
                        else
                        {
                            request =
                                    new GisVectorWFSRequest(key, center.getCoordX() - discreetStep / 2, center.getCoordY()
                                            - discreetStep / 2, center.getCoordX() + discreetStep / 2, center.getCoordY()
                                            + discreetStep / 2, this);

                            if(AppConfig.getInstance().GIS_Zoomlevel_ScaleUsingLevels.contains(this.zoomlevel))
                                ((GisVectorWFSRequest) request).scale = scale;

                            request.setLiveListener(this);
                        }
                        // A tile that already has a pending request keeps its first request, and
                        // the new one is dropped.
                        if (request != null && !controlRequestsLinkedHashMap.containsKey(key))
                        {
                            controlRequestsLinkedHashMap.put(key, request);
                            requestsToSendLinkedHashMap.put(key, request);
                        }
                        // The key is marked as recently used before data arrives; if it is evicted
                        // first, the response creates a new block.
                        updateKey(key);
                    }
                }
            }

        }

        // Only the first queued request starts here; the others start one per handled response in
        // onResponseReceived.
        if (requestsToSendLinkedHashMap.keySet().size() > 0)
        {
            String firstKey = requestsToSendLinkedHashMap.keySet().iterator().next();
            HttpGetRequest request = requestsToSendLinkedHashMap.get(firstKey);

            requestsToSendLinkedHashMap.remove(firstKey);

            runningRequest = request;
            request.start();

        }
    }

    public void abortRequests()
    {
        // Clearing both maps stops further requests from being started and lets the dropped tiles
        // be requested again.
        requestsToSendLinkedHashMap.clear();
        controlRequestsLinkedHashMap.clear();

        if (runningRequest != null)
        {
            runningRequest.abort();

        }
    }

    /**
     * Loads GISObjects for the given boundaries and publishes the data to the passed GISObjectUpdateListener.
     *
     * @param center
     *         Center coordinate
     * @param radiusX
     *         x-radius in meteres
     * @param radiusY
     *         y-radius in meteres
     * @param listener
     *         Listener to use
     */

    public void loadGISObjects(Odv center, double radiusX, double radiusY, int zoomlevel,
                               GISObjectUpdateListener listener)
    {
        // Example: center (1000, 2000) with radii 300 and 200 gives left 700, top 1800, right 1300
        // and bottom 2200.
        double left = center.getCoordX() - radiusX;
        double top = center.getCoordY() - radiusY;
        double right = center.getCoordX() + radiusX;
        double bottom = center.getCoordY() + radiusY;
        if (left != -1 && top != -1 && right != -1 && bottom != -1)
        {
            loadGISObjects(left, top, right, bottom, zoomlevel, listener);
        }
    }

    /**
     * Truncates toward zero to a multiple of the step for the current zoomlevel field, for example
     * 1234.5 to 1000 with step 500; loadGISObjects sets that field before calling
     * updateActiveCenters.
     */
    protected double normalize(double coord)
    {
        return (double) (int) (coord / getDiscreetStepForZoomlevel(zoomlevel)) * getDiscreetStepForZoomlevel(zoomlevel);
    }

    /**
     * Does nothing when no listener is set, or when the tile has no block, such as an empty
     * response or an evicted tile.
     */
    protected void notifyListenersAboutObjects(String key)
    {
        if (listener != null)
        {
            GISBlock block = gisCache.get(key);

            if (block != null)
            {
                String newKey = createCustomKeyFromZoomlevel(this.zoomlevel, key);
                block.setKey(newKey);
                listener.onNewGISObjects(block);
                block.setKey(key);
            }
        }
    }

    @Override
    public void onAborted(HttpRequest request)
    {
        GisVectorWFSRequest gisRequest = (GisVectorWFSRequest) request;
        String key = gisRequest.getKey();
        // Removing the key lets a later load request this tile again; no queued request is started
        // from here.
        if (controlRequestsLinkedHashMap.keySet().size() > 0)
        {
            controlRequestsLinkedHashMap.remove(key);
        }
    }

    /**
     * Sends each object to the add method for its runtime type; other types are ignored, and
     * duplicates are skipped without notice.
     */
    public void addGISObjectToBlock(String key, Object newContent)
    {
        if (newContent instanceof Street)
        {
            Street street = (Street) newContent;
            if (addStreet(key, street))
            {

            }
        }
        else if (newContent instanceof Area)
        {
            Area area = (Area) newContent;
            if (addArea(key, area))
            {

            }
        }
        else if (newContent instanceof GISPoint)
        {
            GISPoint point = (GISPoint) newContent;
            if (addPoint(key, point))
            {

            }
        }
    }

    @Override
    public void onContentUpdate(HttpRequest request)
    {

    }

    @Override
    public void onContentUpdate(Object source, Object newContent)
    {

    }

    @Override
    public void onResponseReceived(HttpRequest sourceRequest)
    {
        // WFS responses have their found objects merged into the tile's block here; for JSON
        // responses only the key is read. The block is then sent to the listener and written to
        // disk, and the next request is started.
        String key = null;
        if (sourceRequest instanceof GISVectorJSONRequest)
        {
            GISVectorJSONRequest request = (GISVectorJSONRequest) sourceRequest;
            key = request.getKey();

        }
        else
            if (sourceRequest instanceof GisVectorWFSRequest)
        {
            GisVectorWFSRequest request = (GisVectorWFSRequest) sourceRequest;
            key = request.getKey();

            for (int i = 0; i < request.getFoundMatches().size(); i++)
            {
                GISObject obj = request.getFoundMatches().get(i);
                addGISObjectToBlock(key, obj);
            }
        }

        if (key != null)
        {
            notifyListenersAboutObjects(key);
            try
            {
                GISBlock block = gisCache.get(key);

                // a tile without any objects has no block
                if (block != null)
                {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();

                // Writes areas, then streets, then points, each with toBytes; the disk loader
                // reads them back one by one with GISObject.readObject until it gets null.
                for (int j = 0; j < block.getAreas().size(); j++)
                {
                    Area area = block.getAreas().get(j);
                    area.toBytes(bytes);
                }

                for (int i = 0; i < block.getStreets().size(); i++)
                {
                    Street street = block.getStreets().get(i);
                    street.toBytes(bytes);
                }
                for (int i = 0; i < block.getPoints().size(); i++)
                {
                    GISPoint point = block.getPoints().get(i);
                    point.toBytes(bytes);
                }

                String filePath = getFilePathForKey(key);

                // Overwrites the tile's file; a tile with no objects has no block, writes no file
                // and is fetched again next time.
                gisStorage.writeFile(filePath, bytes.toByteArray());
                }

            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            // The key is removed so the tile can be requested again. The next request starts only
            // while this map is not empty, so after abortRequests nothing more is sent.
            if (controlRequestsLinkedHashMap.keySet().size() > 0)
            {
                controlRequestsLinkedHashMap.remove(key);
                if (requestsToSendLinkedHashMap.keySet().size() > 0)
                {
                    String firstKey = requestsToSendLinkedHashMap.keySet().iterator().next();
                    HttpGetRequest request = requestsToSendLinkedHashMap.get(firstKey);

                    requestsToSendLinkedHashMap.remove(firstKey);

                    runningRequest = request;
                    request.start();
                }
            }
        }
    }

    /**
     * Loads the area, then reports the keys. The list passed on is the manager's own activeKeys,
     * which the next load clears and refills. Disk and network results arrive after this callback.
     */
    public void setActiveArea(double left, double top, double right, double bottom, int zoomlevel,
                              GISObjectUpdateListener listener)
    {
        loadGISObjects(left, top, right, bottom, zoomlevel, listener);
        if (this.listener != null)
            this.listener.onActiveKeysUpdated(activeKeys);
    }

    /**
     * Works like the rectangle version, using the center-and-radius form of loadGISObjects.
     */
    public void setActiveArea(Odv center, double radiusX, double radiusY, int zoomlevel,
                              GISObjectUpdateListener listener)
    {
        loadGISObjects(center, radiusX, radiusY, zoomlevel, listener);
        if (this.listener != null)
            this.listener.onActiveKeysUpdated(activeKeys);
    }

    public void setAreaDrawClasses(String areaDrawClasses)
    {
        this.areaDrawClasses = areaDrawClasses;
    }

    public void setLineDrawClasses(String lineDrawClasses)
    {
        this.lineDrawClasses = lineDrawClasses;
    }

    /**
     * Example with step 500, left 1234 and right 2100: startX is 1000 and endX is 2000 + 500 =
     * 2500. That gives 3 columns with centers at 1250, 1750 and 2250.
     */
    protected synchronized void updateActiveCenters(double left, double top, double right, double bottom)
    {
        activeCenters.clear();

        int discreetStep = getDiscreetStepForZoomlevel(zoomlevel);
        double startX = normalize(left);
        double startY = normalize(top);
        // Adding one step to the normalized end includes the tile that contains right or bottom.
        double endX = normalize(right) + discreetStep;
        double endY = normalize(bottom) + discreetStep;

        int stepsX = (int) ((endX - startX) / discreetStep);
        int stepsY = (int) ((endY - startY) / discreetStep);

        for (int i = 0; i < stepsX; i++)
        {
            for (int j = 0; j < stepsY; j++)
            {
                Odv center = new Odv();
                // Each center lies half a step into its tile, so getDataKey on it snaps back to
                // the same tile corner.
                center.setCoords(discreetStep / 2 + startX + i * discreetStep, discreetStep / 2 + startY + j
                        * discreetStep);
                activeCenters.add(center);
            }
        }
    }

    protected void updateKey(String key)
    {
        if (cacheHistory.contains(key))
        {
            cacheHistory.remove(key);
        }
        cacheHistory.add(key);

        // Eviction removes only the in-memory block; the disk file stays and is read again on the
        // next load of that tile.
        while (cacheHistory.size() > 128)
        {
            String oldKey = cacheHistory.get(0);
            synchronized (gisCache)
            {
                gisCache.remove(oldKey);
            }
            cacheHistory.remove(oldKey);
        }

    }

    /**
     * Passes the change on to the listener from the latest load, if there is one.
     */
    public void dataSetChanged()
    {
        if(listener!= null)
            listener.dataSetChange();
    }
}

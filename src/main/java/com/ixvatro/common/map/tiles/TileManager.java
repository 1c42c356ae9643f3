package com.ixvatro.common.map.tiles;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.widget.Toast;

import com.ixvatro.common.R;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.map.layer.ILayer;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.TiledLayer;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.ZIPFetcher;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.common.util.storage.ICache;
import com.ixvatro.common.util.storage.LinkedCache;
import com.ixvatro.common.util.storage.MapTilesCache;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.util.ByteArrayBuffer;

/**
 * All tile related actions (like request tile, request preview, etc.) are done via this class.
 */
public class TileManager implements IHttpListener {

    public static final int NUMBER_OF_CORES =
            Runtime.getRuntime().availableProcessors();
    ThreadPoolExecutor threadPool = null;

    final ArrayBlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<Runnable>(100);
    /** should the process of downloading tiles for offline map use be aborted ? */
    private boolean abortMapTileDownload = false;
    /** should the process of deleting tiles be aborted? */
    private boolean abortMapTileDeletion = false;

    Map<String, String> benchmark = null;
    boolean benchmarkingEnabled = false;


    // used for reading assets and resources and for running on the UI thread
    private Context context;

    /** Provider for images a file system cache */
    private TileFileSystemProvider fileTileProvider = null;
    /** Is the base URL no internet URL but locally stored on device? */
    private boolean isStoredLocally = false;

    /** stores the keys of all tile that were requested synchronously **/
    private final List<String> requestedLocalTiles = new ArrayList<String>();
    /** Layer that gets repainted whenever a tile is registered */
    private final ILayer myLayer;
    /** Provider for images stored in memory */
    private final TileMemoryProvider memoryTileProvider;
    /** Images from a cache directory for multiple usages */
    private TileFileSystemProvider sharedFileTileProvider = null;

    TileDownloader tileDownloader = null;
    /** To handle the age of tiles */
    Map<String, Long> registerTimestamps = Collections.synchronizedMap(new HashMap<String, Long>());
    /** stores the keys of all tile that were requested asynchronuously */
    Set<String> asynchronouslyRequestedTiles = Collections.synchronizedSet(new HashSet<String>());
    /** keeps track of the number of asynchronous tasks launched. */
    AtomicInteger numberOfAsyncTasks = new AtomicInteger(0);
    /**
     * To keep track of the futures. Map is needed to check later whether WorkerRunnable is known
     * to the pool
     */
    private final Map<Runnable, Future> futures = Collections.synchronizedMap(new HashMap<Runnable, Future>());
    /** will be set to false during panning or zooming operations. */
    private boolean isActive = true;
    /** To provide low-res images during panning and zooming. */
    private final HashMap<String, Bitmap> previewTiles = new HashMap<String, Bitmap>();
    /** used for storing the information where to store tiles physically. */
    private ITiletStorageFormatter tileStorageFormatter;
    /** The base url to the map file storage for offline map usage. */
    private String offlineMapBaseUrl = AppConfig.getInstance().Map_Offline_BaseUrl;
    /**
     * Number of trials that failed in getting the data from the server.
     * Retry at most 3 times.
     */
    private final HashMap<String, Integer> tilesWith404Error = new HashMap<String, Integer>();


    public TileManager(Context context, String baseUrl, String ext, ILayer layer,
    		boolean sharedFileTileProvider, ICache cache) {

    	// This pool (2 to 4 threads) differs from the other constructor, which uses twice the
    	// number of cores for both.
    	threadPool = new ThreadPoolExecutor(2, 4, 30L, TimeUnit.SECONDS, workQueue);

   	    tileStorageFormatter = new MdvTileStorageFormatter(baseUrl, 100, ext);
    	this.context = context;
    	myLayer = layer;
        // Any base URL without http or https is read through the asset manager.
        if (baseUrl.startsWith("http:") || baseUrl.startsWith("https:")){ // assume base URL is on the internet
        	isStoredLocally = false;
        }else{ // base URL is stored locally
        	isStoredLocally = true;
        }

        memoryTileProvider = new TileMemoryProvider(); // creates an empty memory provider
        fileTileProvider = new TileFileSystemProvider(context, cache); // creates a file system provider based on the given cache

        // can be enabled to find out download times of individual images, result is shown in the Logger every 10 seconds.
        if (benchmarkingEnabled){
        	benchmark = new ConcurrentHashMap<String, String>();
        	Timer benchmarkTimer = new Timer();
        	benchmarkTimer.scheduleAtFixedRate(new TimerTask(){

        		@Override
        		public void run() {
        			MDVLogger.d("BENCHMARK", benchmark.toString());

        		}

        	},0,10000);
        }
        tileDownloader = new TileDownloader(this, tileStorageFormatter);

        if (sharedFileTileProvider){
        	this.sharedFileTileProvider = new TileFileSystemProvider(context, cache);
        }
    }

    public TileManager(Context context, String baseUrl, String ext, ILayer layer,
    		boolean sharedFileTileProvider, String type){
    	// The type is passed on as the cache type, and the file cache is enabled.
    	this(context, baseUrl, ext, layer, sharedFileTileProvider, type, true);
    }

    /**
     * @param context
     * @param baseUrl the base URL where the tiles are stored. Can either point to an URL (web server) or to an path on the local device (file:///assets/...)
     * @param ext the file extension of the tiles
     * @param layer an instance of an ILayer class that expects an update call whenever a tile is changed
     * @param sharedFileTileProvider creates an additional file based tile provider for a shared cache directory.
     * @param type the type for which type the dedicated cache must be used.
     * @param isFileCacheActive creates a file based tile provider that directly reads and writes tiles to persistent storage.
     */
    public TileManager(Context context, String baseUrl, String ext, ILayer layer,
    		boolean sharedFileTileProvider, String type, boolean isFileCacheActive) {

    	int minThreads = NUMBER_OF_CORES*2;
    	int maxThreads = NUMBER_OF_CORES*2;
    	threadPool = new ThreadPoolExecutor(minThreads, maxThreads, 30L, TimeUnit.SECONDS, workQueue);

    	// The type is compared case-insensitively, and unknown types fall back to the MDV
    	// formatter.
    	if (type.equalsIgnoreCase("osm")){
    		tileStorageFormatter = new OSMTileStorageFormatter(baseUrl);
    	}else if (type.equalsIgnoreCase("osm_inverse")){
    		tileStorageFormatter = new OSMInverseTileStorageFormatter(baseUrl);
    	}else if (type.equalsIgnoreCase("it_los") || type.equalsIgnoreCase("it_los_mrcv")){
    		tileStorageFormatter = new MapBrokerTileStorageFormatter(baseUrl);
    	}else{
    		tileStorageFormatter = new MdvTileStorageFormatter(baseUrl, 100, ext);
    	}

        this.context = context;
        this.myLayer = layer;
        if (baseUrl.startsWith("http:") || baseUrl.startsWith("https:")){ // assume base URL is on the internet
        	isStoredLocally = false;
        }else{ // base URL is stored locally
        	isStoredLocally = true;
        }
        memoryTileProvider = new TileMemoryProvider();
        // Without a file cache, tiles live only in memory and in the shared provider.
        if (isFileCacheActive){
        	fileTileProvider = new TileFileSystemProvider(context, false, type);   // creates a file system provider
        }
        if (benchmarkingEnabled){
        	benchmark = new ConcurrentHashMap<String, String>();
        	Timer benchmarkTimer = new Timer();
        	benchmarkTimer.scheduleAtFixedRate(new TimerTask(){

        		@Override
        		public void run() {
        			MDVLogger.d("BENCHMARK", benchmark.toString());

        		}

        	},0,10000);
        }
        tileDownloader = new TileDownloader(this, tileStorageFormatter);
        if (sharedFileTileProvider){
        	this.sharedFileTileProvider = new TileFileSystemProvider(context, sharedFileTileProvider, type);
        }

    }



    /**
     * Creates a tile manager of type "map" without a shared file tile provider.
     * */
    public TileManager(Context context, String baseUrl, String ext, ILayer layer){
    	this(context, baseUrl, ext, layer, false, "map");

    }

    public static void clearMapTileCache(){
    	MapTilesCache cache;
    	if (!ExternalStorageManager.getInstance().isCacheRegistered(MapTilesCache.class)){
    		cache = new MapTilesCache();
    		ExternalStorageManager.getInstance().initCache(cache);
    	}else{
    		cache = (MapTilesCache)ExternalStorageManager.getInstance().getCache(MapTilesCache.class);
    	}
    	final MapTilesCache mapTilesCache = cache;
    	AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				mapTilesCache.forceCleanCache();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
			}

    	};
    	task.execute();

    }

    class WorkerRunnable implements Runnable{
        String key;
        boolean localOnly;
        long overallBegin;
        public WorkerRunnable(String key, boolean localOnly){
            this.key = key;
            this.localOnly = localOnly;
            overallBegin = SystemClock.elapsedRealtime();
        }
        @Override
        public void run() {

            long begin = SystemClock.elapsedRealtime();
            String source = "file";
            try{

                Bitmap tile = null;
                if(fileTileProvider != null){
                    tile = fileTileProvider.getTile(key);
                    boolean bFileProvider = tile != null;
                    MDVLogger.v("TileManager","Looking for tile in file tile provider: "+key+", found? "+bFileProvider);
                    // storing the file tiles in memory as well.
                    if (tile != null){
                        registerTileFromLocalStorage(key, tile);
                        source = "file";
                    }
                }
                if (tile == null && sharedFileTileProvider != null){
                    tile = sharedFileTileProvider.getTile(key);
                    source = "shared";

                    boolean bSharedFileProvider = tile != null;
                    MDVLogger.v("TileManager","Looking for tile from shared file tile provider: "+key+", found? "+bSharedFileProvider);
                }
                // register the tile in all providers
                if (tile != null){
                    registerTileFromLocalStorage(key, tile);
                }
                // check if remote or local
                MDVLogger.v("TileManager","Looking for tile on remote: "+key+", allowed? "+(localOnly?false:true));
                if (tile == null){
                    if (isStoredLocally){
                        loadLocalTile(key);
                    }else{
                        if (!localOnly){
                            MDVLogger.v("TileManager", "Requesting tile with tile manager: "+key);
                            requestTile(key);
                        }
                    }
                    // This label is also used for local asset loads and for skipped remote
                    // requests, so the benchmark log reports "http" for those too.
                    source = "http";
                }
            }catch (Exception ex){

            }
            // the runnable is done, so it is no longer tracked
            synchronized (futures){
            	futures.remove(this);
            }
            asynchronouslyRequestedTiles.remove(key);
            MDVLogger.v("TileManager", "WorkerRunnable#overall took: "+(SystemClock.elapsedRealtime()-overallBegin)+" WorkerRunnable#run [key] took: ["+key+"] "+(SystemClock.elapsedRealtime()-begin)+"ms source: "+source);
        }

    }

    public void abortMapTileDeletion(){
    	abortMapTileDeletion = true;
    }


    /**
     * abortMapTileDownload must be called in case the user wants to abort the download of map tiles for offline use.
     */
    public void abortMapTileDownload(){
    	abortMapTileDownload = true;
    }




    /**
     * Returns the age of the tile: Compares the registration time with the current one.
     *
     * @param key the tile key
     * @return Age of tile in milliseconds or 255 if no tile record could be found or the tile is older. This is used to preserve positive values in
     * a byte.
     */
    public long ageOfTile(String key){
    	// The result is capped at 255 ms, so it fits in a byte as a non-negative value. A missing
    	// record also reports 255, and reaching the cap drops the record, so the tile counts as
    	// old from then on.
    	long retVal = 0;
        // sort out tiles that were registered long ago
        if (!registerTimestamps.containsKey(key)){
            retVal = 255L;
        }else{
        	retVal = SystemClock.elapsedRealtime() - registerTimestamps.get(key);
        	// use 255 as max of age
            if (retVal > 255) {
                // remove the key, since the tile is purged and has to be reloaded
                registerTimestamps.remove(key);
                retVal = 255L;
            }
        }
        return retVal;
    }

    /**
     * Removes a cached preview image
     * @param key
     */
    public void clearPreview(String key){
        previewTiles.remove(key);
    }

    /**
     * Clears the queue so that no new tiles are loaded. This is important in order to avoid getting tiles that
     * are already away from the visible range.
     */
    public void clearQueue(){
    	// Only pending tasks are cancelled; requests already handed to the downloader are stopped
    	// by its own clearQueue.
    	MDVLogger.v("TileManager", "CLEARQUEUE: BEGIN: ThreadPool active tasks: "+workQueue.size()+" threads: "+threadPool.getActiveCount()+" completed tasks "+threadPool.getCompletedTaskCount());
    	synchronized (requestedLocalTiles){
    		requestedLocalTiles.clear();
    	}
    	asynchronouslyRequestedTiles.clear();
        tileDownloader.clearQueue();

        // cancel all futures
    	synchronized (futures) {
    		Iterator<Map.Entry<Runnable, Future>> it = futures.entrySet().iterator();
    		while (it.hasNext()){
    			Map.Entry<Runnable, Future> current = it.next();
    			// cancel(true) interrupts a running worker, whose cleanup then tries to remove
    			// itself from futures after the clear below.
    			current.getValue().cancel(true); // abort run when in progress.
    		}
    		futures.clear();
		}


    	MDVLogger.v("TileManager", "CLEARQUEUE END queue size: "+workQueue.size()+" ThreadPool taskcount: "+threadPool.getTaskCount()+" threads: "+threadPool.getActiveCount()+" completed tasks "+threadPool.getCompletedTaskCount());
    }


    /**
     * Deletes the map tiles for offline use of the given zoom levels, one zoom level after another.
     */
    public void deleteOfflineMapTiles(final List<Integer> zoomLevels){
        // we should have a shared map tile cache on SD-card. Otherwise there is nothing to delete.
        if (sharedFileTileProvider != null && sharedFileTileProvider.getTilesCache() instanceof LinkedCache && !abortMapTileDeletion){
            // This recursion consumes one zoom level per call through subList, and it stops at an
            // empty list or when abortMapTileDeletion is set.
            if (zoomLevels.size() >0){
                String refID =  "offline_"+String.valueOf(zoomLevels.get(0));
                LinkedCache cache = (LinkedCache)sharedFileTileProvider.getTilesCache();
                try {
                    cache.removeAllFiles(refID);
                    // The saved flag is reset only after the files are removed; if removal throws,
                    // the level stays marked as saved.
                    ProfileManager.getInstance().setAppPreference("saved_zoomlevel"+String.valueOf(zoomLevels.get(0)), String.valueOf(false));

                }catch(IOException e){
                    e.printStackTrace();
                }
                deleteOfflineMapTiles(zoomLevels.subList(1, zoomLevels.size()));
            }
        }
    }




    /**
     * Deletes all map tiles belonging to the zoom level and all map tiles with a certain zoom level LOWER than the given one. The reason is that
     * those map tiles are a useless occupation of disk space then. (If we would have a e.g. map tiles for zoom level 0 on the disk it would make sense
     * to NOT download a map tile for zoom 1.
     */
    public void deleteOfflineMapTilesUntilZoomlevel(final int zoomlevel, final ProgressDialog progressDialog){
        if (sharedFileTileProvider != null){
            // Levels 0 through zoomlevel are collected, but only those whose preference says
            // "true"; a missing preference counts as not saved.
            List<Integer> zoomlevels = new ArrayList<Integer>(zoomlevel+1);
            for (int i=0; i<=zoomlevel; i++){
                boolean saved = false;
                // check which zoomlevels are saved
                if (ProfileManager.getInstance().getAppPreference("saved_zoomlevel"+i) != null){
                    saved = Boolean.valueOf(ProfileManager.getInstance().getAppPreference("saved_zoomlevel"+i));
                }
                if (saved){
                    zoomlevels.add(i);
                }
            }
            deleteOfflineMapTiles(zoomlevels);
            // progressDialog must be non-null here; unlike downloadMapTiles, this method does not
            // check it.
            if (progressDialog.isShowing()){
                progressDialog.cancel();
            }

        }
    }


    /**
     * download the map tiles for offline map usage. This simply means we fetch the corresponding ZIP file from the server. Zoom levels have already
     * been checked by the caller. The method is recursive!
     */
    public void downloadMapTiles(final List<Integer> zoomLevels, final ProgressDialog progressDialog){
        // we should have a shared map tile cache on SD-card. Otherwise there is no use downloading the tiles ;-)
        if (sharedFileTileProvider != null && !abortMapTileDownload){
            if (zoomLevels.size() >0 ){ // only if there is something to download at all (means at least one zoom level!
                try{
    				// We have to get the real offline map URL: It may change over time.
                    // It is retrieved using a redirect file on our server
    				if (offlineMapBaseUrl == null){
                        getOfflineMapUrlFromRedirectUrl();
                    }
                    // we have the base URL for the offline map  now. (If the server is down we will not have something ;-))
                    if (offlineMapBaseUrl != null){
                        // The zoom level is used directly as an index into the resource arrays, so
                        // each level needs an entry in both arrays. The size is multiplied by
                        // 1024, which assumes the array stores sizes in KB.
                        // The level is read once here: the UI runnables below run after the list has moved on.
                        final int zoomLevel = zoomLevels.get(0);
                        final double currentDownloadSize = Double.valueOf(context.getResources().getStringArray(R.array.offline_map_zoomlevel_filesizes)[(zoomLevels.get(0))])*1024.0;
                        String url = offlineMapBaseUrl+context.getResources().getStringArray(R.array.offline_map_zoomlevel_files)[(zoomLevels.get(0))];
                        // update progress dialog
                        if (progressDialog != null){
                            final ProgressDialog p = progressDialog;
                            Activity act = (Activity)context;
                            act.runOnUiThread(new Runnable(){

                                @Override
                                public void run() {
                                    if (p.isShowing()){
                                        String downLevel = context.getResources().getString(R.string.downloading_zoomlevel).replace("$NAME$", String.valueOf(zoomLevel));
                                        p.setMessage(downLevel);
                                    }

                                }

                            });
                            // The progress is reset on the calling thread, while the message is
                            // set on the UI thread.
                            if (p.isShowing()){
                                p.setProgress(0);
                            }
                        }

                        // The ref ID "offline_<level>" is the same one that deleteOfflineMapTiles
                        // passes to removeAllFiles, so the two strings must stay identical.
                        final ZIPFetcher zip = new ZIPFetcher(url, sharedFileTileProvider.getTilesCache().getDirectory().getPath(), sharedFileTileProvider, "offline_"+String.valueOf(zoomLevels.get(0)));
                        zip.setZIPFetcherListener(new ZIPFetcher.ZIPFetcherListener(){

                            @Override
                            public void downloadFinished() {
                                Activity act = (Activity)context;
                                act.runOnUiThread(new Runnable(){

                                    @Override
                                    public void run() {
                                        if (progressDialog != null && progressDialog.isShowing()){
                                            String instLevel = context.getResources().getString(R.string.installing_zoomlevel).replace("$NAME$", String.valueOf(zoomLevel));
                                            progressDialog.setMessage(instLevel);
                                        }

                                    }
                                });
                                if (progressDialog != null && progressDialog.isShowing()){
                                    progressDialog.setProgress(100);
                                }
                            }

                            @Override
                            public void unzipFinished() {
                                // This removes the finished head element from the same list the
                                // caller passed in, then recurses for the next level; the caller's
                                // list is mutated.
                                if (zoomLevels.size() >0){
                                    // set as being saved
                                    ProfileManager.getInstance().setAppPreference("saved_zoomlevel"+String.valueOf(zoomLevels.get(0)), String.valueOf(true));
                                    zoomLevels.remove(0);
                                    downloadMapTiles(zoomLevels, progressDialog);
                                    // TODO: upon finishing this last zoom level there should be a new alert Dialog to tell the user the download has finished.
                                }

                            }

                            @Override
                            public void downloadProgressUpdate(int downloaded) {
                                // progress relative to the file size of the current zoom level
                                if (progressDialog != null && progressDialog.isShowing()){
                                    // Example: 512000 bytes downloaded of a 1000 KB file (1024000
                                    // bytes) gives 50 percent.
                                    progressDialog.setProgress((int)(downloaded/currentDownloadSize*100));
                                }
                                // check if we have to abort the whole download.
                                if (abortMapTileDownload && zip != null){
                                    zip.abortDownload();
                                }

                            }

                            @Override
                            public void fetchFailed() {
                                // the level is not saved and the download ends here
                                offlineMapDownloadFailed(progressDialog);
                            }

                        });
                        zip.startFetching(); // launches the download

                    }else{
                        offlineMapDownloadFailed(progressDialog);
                    }

                }catch(NullPointerException e){ // caused when no SD-Card is available!
                	if (progressDialog != null){
                		progressDialog.dismiss();
                	}
                    Toast.makeText(context, context.getResources().getString(R.string.sdcard_notmounted), Toast.LENGTH_LONG).show();
                }
            }else{
            	// download is now finished. dismiss the progress dialog
            	if (progressDialog != null){
            		progressDialog.dismiss();
            	}

            }


        }

    }


    /**
     * Ends a failed download of offline map tiles: the progress dialog is dismissed and the user is told, on the UI thread.
     */
    private void offlineMapDownloadFailed(final ProgressDialog progressDialog){
        Activity act = (Activity)context;
        act.runOnUiThread(new Runnable(){

            @Override
            public void run() {
                if (progressDialog != null){
                    progressDialog.dismiss();
                }
                Toast.makeText(context, context.getResources().getString(R.string.msg_FehlerVerarb), Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Downloads all map tiles belonging to the zoom level and all map tiles with a certain zoom level LOWER than the given one. The reason is that
     * those map tiles are a have to downloaded for seamless offline map coverage when zooming in or out! This method will consider the saved preferences and only
     * trigger the download for zoom levels, which are still missing.
     */
    public void downloadMapTilesUntilZoomlevel(final int zoomlevel, final ProgressDialog progressDialog){
        if (sharedFileTileProvider != null){
            // This is the reverse of deleteOfflineMapTilesUntilZoomlevel: it collects the levels
            // that are not yet saved, including those that have no preference at all.
            List<Integer> zoomlevels = new ArrayList<Integer>(zoomlevel+1);
            for (int i=0; i<=zoomlevel; i++){
                boolean saved = false;
                // check which zoomlevels are not saved yet
                if (ProfileManager.getInstance().getAppPreference("saved_zoomlevel"+i) != null){
                    saved = Boolean.valueOf(ProfileManager.getInstance().getAppPreference("saved_zoomlevel"+i));
                }
                if (!saved){
                    zoomlevels.add(i);
                }
            }
            abortMapTileDownload = false;
            downloadMapTiles(zoomlevels, progressDialog);

        }
    }

    /**
     * Generates preview tiles for the new zoom level. If an old tile is not usable for a new zoom level, it is not generated.
     *
     * @param center
     * @param oldZoomlevelConfiguration
     * @param newZoomlevelConfiguration
     * @param rotation not used
     * @param width
     * @param height
     */
    public void generateTilePreviews(Odv center, MapConfiguration.ZoomlevelConfiguration oldZoomlevelConfiguration, MapConfiguration.ZoomlevelConfiguration newZoomlevelConfiguration, float rotation, int width, int height){

    	// avoid trying to generate preview tiles, when nothing must be previewed at all or before the first config was set
    	if (oldZoomlevelConfiguration == null || Math.abs(oldZoomlevelConfiguration.zoomlevelIndex - newZoomlevelConfiguration.zoomlevelIndex) > 1){ // no previews needs to be generated
    		return;
    	}
        // clear preview map
    	previewTiles.clear();

        // calculate factor by the zoom difference.
        double zoomDeltaFactor = oldZoomlevelConfiguration.getPixelToWorldFactorX() / newZoomlevelConfiguration.getPixelToWorldFactorX();


        // 1) get all tiles we need to preview, using the old zoom level.
        Rect oldZoomLeveledTileRange = new Rect();
        // The viewport is scaled by zoomDeltaFactor so that the range covers the same world area
        // in old-level tile coordinates.
        TiledLayer.calculateDisplayedTiles(oldZoomLeveledTileRange, center, (int)(width*zoomDeltaFactor), (int)(height*zoomDeltaFactor), oldZoomlevelConfiguration);

        // 2) create the list of all tiles for the new zoom level
        Rect newZoomLeveledTileRange = new Rect();
        TiledLayer.calculateDisplayedTiles(newZoomLeveledTileRange, center, width, height, newZoomlevelConfiguration);

        // position of left upper corner with new zoom level
        double realLeft =  newZoomlevelConfiguration.realOffsetX + newZoomLeveledTileRange.left * newZoomlevelConfiguration.tilePixelWidth / newZoomlevelConfiguration.getPixelToWorldFactorX();
        double realTop = newZoomlevelConfiguration.realOffsetY + newZoomLeveledTileRange.top*newZoomlevelConfiguration.tilePixelHeight / newZoomlevelConfiguration.getPixelToWorldFactorY();


        int numberOfTilesX, numberOfTilesY;
        numberOfTilesX = newZoomLeveledTileRange.right-newZoomLeveledTileRange.left + 1;
        numberOfTilesY = newZoomLeveledTileRange.bottom-newZoomLeveledTileRange.top + 1;

        // Size in pixels that one old tile takes up at the new zoom level; the cast truncates, so
        // fractional sizes can leave a one-pixel seam between tiles.
        int tileWidthOldZoomLevel = (int)(oldZoomlevelConfiguration.tilePixelWidth/zoomDeltaFactor);
    	int tileHeightOldZoomLevel = (int)(oldZoomlevelConfiguration.tilePixelHeight/zoomDeltaFactor);
        // for each tile in old layer running from the left upper corner to left lower corner, from left to right.
        Rect oldZoomLeveledTileRangeForNewTile = new Rect(); // store it, so no new to be created for each loop
        // set up but not used for drawing
        Paint tilePaint = new Paint();
        tilePaint.setColor(Color.MAGENTA);
        tilePaint.setStyle(Paint.Style.STROKE);

        for (int x =0; x<numberOfTilesX;x++){
    		for (int y =0; y<numberOfTilesY;y++){
    		// create preview tile from old tile and paint it!

            // check, if we need to create a tile at all
            String key = ((newZoomLeveledTileRange.top + y) + "_" + (newZoomLeveledTileRange.left +x)) + "_" +(newZoomlevelConfiguration.zoomlevelIndex);
            if (memoryTileProvider.hasTile(key)){ // no need to generate again, but also no next step: Memory tile is already in a resolution at least as good as the possible preview one would be
            	continue;
            }

            Bitmap tile = null;
    		try{
        		// The bitmap is square with side tilePixelWidth, so for non-square tiles
        		// tilePixelHeight is not used here.
        		tile = Bitmap.createBitmap(newZoomlevelConfiguration.tilePixelWidth, newZoomlevelConfiguration.tilePixelWidth, Bitmap.Config.ARGB_8888);
        	}catch(OutOfMemoryError e){
        		MDVLogger.e("TileManager", "TilePreviews out of memory, resetting...");
        		// An allocation failure clears the memory tiles and all previews. The loop still
        		// continues, and later tiles are skipped whenever allocation fails again.
        		reset();
        	}
        	if (tile != null){
        		// the preview bitmap could be created
        		Canvas canvas = new Canvas(tile);
        		// The fully transparent fill keeps the area that no old tile covers see-through.
        		canvas.drawColor(0x00FF00FF); // fully transparent magenta
        		// create dummy mapCoord for position to center the outer rect according to the current tile in the new layer
        		Odv mapCoord = new Odv();

        		mapCoord.setCoordX(realLeft + x*newZoomlevelConfiguration.getRealTileWidth()+ newZoomlevelConfiguration.getRealTileWidth() / 2.0);
        		mapCoord.setCoordY(realTop + y*newZoomlevelConfiguration.getRealTileHeight()+ newZoomlevelConfiguration.getRealTileHeight()/ 2.0);

                // find out which tiles in old layer are relevant for actual tile for new layer. this rect is matching in tile coordinates of the OLD zoom level
                TiledLayer.calculateDisplayedTiles(oldZoomLeveledTileRangeForNewTile, mapCoord, (int)(newZoomlevelConfiguration.tilePixelWidth*zoomDeltaFactor), (int)(newZoomlevelConfiguration.tilePixelHeight*zoomDeltaFactor), oldZoomlevelConfiguration);

                // create coords for the rect regarding the zoom difference by using the world to pixel factor
                double realLeftOldLayer = oldZoomlevelConfiguration.realOffsetX + oldZoomLeveledTileRangeForNewTile.left*oldZoomlevelConfiguration.getRealTileWidth();
                double realTopOldLayer = oldZoomlevelConfiguration.realOffsetY + oldZoomLeveledTileRangeForNewTile.top*oldZoomlevelConfiguration.getRealTileHeight();

                // where does the complete tile have to go regarding the zoom difference?
                // 2: Center of new tile minus half a new tile
                double x1 = realLeftOldLayer  - (mapCoord.getCoordX() - newZoomlevelConfiguration.getRealTileWidth()/2.0);
                double y1 = realTopOldLayer   - (mapCoord.getCoordY() - newZoomlevelConfiguration.getRealTileHeight()/2.0);

                // 3: Move to right position regarding zoom difference
                int x0 = (int)(x1 * oldZoomlevelConfiguration.getPixelToWorldFactorX() / zoomDeltaFactor);
                int y0 = (int)(y1 * oldZoomlevelConfiguration.getPixelToWorldFactorY() / zoomDeltaFactor);

                Rect src = new Rect(0,0,oldZoomlevelConfiguration.tilePixelWidth, oldZoomlevelConfiguration.tilePixelHeight);
                Rect dst = new Rect(0,0,tileWidthOldZoomLevel, tileHeightOldZoomLevel);
                boolean couldLoadTiles = false;
                for (int innerX =0; innerX<oldZoomLeveledTileRangeForNewTile.right-oldZoomLeveledTileRangeForNewTile.left+1;innerX++){
                	for (int innerY =0; innerY<oldZoomLeveledTileRangeForNewTile.bottom-oldZoomLeveledTileRangeForNewTile.top+1;innerY++){
                        String tileKey = ((oldZoomLeveledTileRangeForNewTile.top + innerY) + "_" + (oldZoomLeveledTileRangeForNewTile.left +innerX)) + "_" +(oldZoomlevelConfiguration.zoomlevelIndex);
                        Bitmap oldTile = memoryTileProvider.getTile(tileKey);
                        if (oldTile != null){
                            couldLoadTiles = true;
                            src.right = oldTile.getWidth();
                            src.bottom = oldTile.getHeight();
                    		dst.left = innerX * tileWidthOldZoomLevel + x0;
                    		dst.top = innerY * tileHeightOldZoomLevel + y0;
                    		dst.right = dst.left + tileWidthOldZoomLevel;
                    		dst.bottom = dst.top + tileHeightOldZoomLevel;
                    		canvas.drawBitmap(oldTile, src, dst, null);
                        }
                	}
                }
                // A preview is stored only if at least one old tile was in memory; otherwise the
                // blank bitmap is dropped.
                if (couldLoadTiles){
                	previewTiles.put(key, tile);
                }
            }
        }
    }
    }

    public Context getContext() {
        return context;
    }


    /**
     * The redirect URL is stored in AppConfig (Map_Offline_RedirectUrl).
     * The method obtains the first line from the URL provided and uses it as the base URL.
     */
    private void getOfflineMapUrlFromRedirectUrl(){
    	InputStreamReader inputReader = null;
    	BufferedReader bufferedReader = null;
    	try {
    		// Only the first line of the response is taken as the base URL. If the fetch fails,
    		// offlineMapBaseUrl stays null and the download ends as failed.
    		URL url = new URL(AppConfig.getInstance().Map_Offline_RedirectUrl);
    		inputReader = new InputStreamReader(url.openStream());
    		bufferedReader = new BufferedReader(inputReader);
    		// read first line, which should be the offline map base URL
    		offlineMapBaseUrl = bufferedReader.readLine();
    	} catch (MalformedURLException e) {
    	} catch (IOException e) {
    		MDVLogger.e("TileManager", "Error while getting Offline Map Base URL using the redirect URL", e);
    	}finally{
    		if (inputReader != null){
    			try {
					inputReader.close();
				} catch (IOException e) {}
    		}
    		if (bufferedReader != null){
    			try {
					bufferedReader.close();
				} catch (IOException e) {}
    		}
    	}
    }

    /**
     * Returns the tile from memory or file storage. If it is not available, it gets loaded or requested.
     *
     * @param key
     * @param localOnly not used
     * @return the tile or null if it is not available yet
     */
    public Bitmap getTile(final String key, final boolean localOnly) {
    	// While panning or zooming, nothing is looked up or requested.
    	if (!isActive){
    		return null;
    	}

        long begin = SystemClock.elapsedRealtime();
        String source = "";
        Bitmap tile = memoryTileProvider.getTile(key); // memory cache
        if (tile != null){ // source is memory, leave file part
        	source = "M";
        }


        if (tile == null && fileTileProvider != null){
            tile = fileTileProvider.getTile(key);
            if (tile != null){ // source is file
            	// Tiles read from files are promoted to memory so that the next draw does not hit
            	// storage again.
            	memoryTileProvider.updateTile(key, tile); // tile must be stored in memory for drawing during next step!
            	source = "F";
            }

        }
        if (tile == null && sharedFileTileProvider != null){
            tile = sharedFileTileProvider.getTile(key);
            if (tile != null){ // source is shared directory
                memoryTileProvider.updateTile(key, tile); // tile must be stored in memory for drawing during next step!
                source = "S";
            }
        }
        // This synchronous path calls requestTile and loadLocalTile directly, without the
        // three-failure limit that loadTileAsynchronously applies.
        if (tile == null){ // request from remote
        	if (isStoredLocally){
        		loadLocalTile(key);
        	}else{
        		requestTile(key);
        	}
        	source = "W";
        }
		// highly inefficient :-), but made by purpose!
		if (benchmarkingEnabled){
			long diff = SystemClock.elapsedRealtime()-begin;
			String value = benchmark.get(key);
			if (value == null){
				value = "";
			}
			StringBuffer sb = new StringBuffer(value);
			sb.append("[").append(source).append("/").append(diff).append("]");
			benchmark.put(key, sb.toString());
		}
        return tile;
    }

    /**
     * @param localOnly if true, the tile is not requested from the network
     */
    public Bitmap getTileAsynchronously(final String key, boolean localOnly) {
        Bitmap tile = null;

        try{
            // Only memory is read on the caller's thread; file and network lookups run in a
            // WorkerRunnable.
            tile = memoryTileProvider.getTile(key); // memory cache
            if (tile == null ){
                loadTileAsynchronously(key, localOnly);
            }
        }catch(Exception e){
        }
        return tile;
    }


    public Bitmap getTilePreview(String key){
        return previewTiles.containsKey(key)?previewTiles.get(key):null;
    }

    public ITiletStorageFormatter getTileStorageFormatter() {
        return tileStorageFormatter;
    }

    public boolean isActive() {
        return isActive;
    }

    public boolean isLocalTile(String key){
    	boolean retVal = memoryTileProvider.hasTile(key);
        if (!retVal && fileTileProvider != null){ // search the file provider
            retVal = fileTileProvider.hasTile(key);
        }
        if (!retVal && sharedFileTileProvider != null){ // search the shared file provider
            retVal = sharedFileTileProvider.hasTile(key);
        }

        // TODO: what about "isStoredLocally" if this is true, all tiles should be assumed to be there!
        // TODO: what about preview tile? Shouldn't this one also be viewed ?
    	return retVal;
    }

    /**
     * Reads the whole stream into a byte array. The stream is not closed.
     */
    protected byte[] loadBinaryAsset(InputStream in){
        ByteArrayBuffer content = new ByteArrayBuffer(1024);
        byte[] chunk = new byte[1024];
        int bytesRead = 0;
        // The loop ends at end of stream (-1) or on the first IOException, and then returns
        // whatever was read so far.
        while (bytesRead != -1){
            try{
                bytesRead = in.read(chunk);
                if (bytesRead > 0){
                    content.append(chunk, 0, bytesRead);
                }
                continue;
            }catch (IOException e){
                e.printStackTrace();
            }
            break;
        }
        // The backing array of ByteArrayBuffer can be longer than the bytes read; decodeByteArray
        // in registerTile is given its full length.
        return content.buffer();
    }

    /**
     * Loads a single image from the application assets.
     * Path is constructed by the tile storage formatter.
     * This is a synchronous method.
     *
     * @param key
     */
    protected void loadLocalTile(String key) {
        // A key is marked as in progress so that the same asset is not read twice. On IOException
        // the key is never removed, so a missing asset is not retried until clearQueue.
        boolean added;
        synchronized (requestedLocalTiles){
            added = !requestedLocalTiles.contains(key) && requestedLocalTiles.add(key);
        }
        if (added){
            String fileName = tileStorageFormatter.generateUrl(key);
            MDVLogger.d("TileManager", "Reading tile from local: "+fileName);

            try {
                // Local base URLs are read from the app assets, using the path built by the
                // formatter.
                InputStream in = context.getAssets().open(fileName);
                byte[] data;
                try {
                    data = loadBinaryAsset(in);
                } finally {
                    try {
                        in.close();
                    } catch (IOException e) {}
                }
                synchronized (requestedLocalTiles){
                    requestedLocalTiles.remove(key);
                }

                registerTile(key, data);
            } catch (IOException e) { // tile is not available.
                    e.printStackTrace();
            }
        }
    }

    protected void loadTileAsynchronously(final String key, final boolean localOnly) {
        // A key is skipped if it is already queued here, already being downloaded, or has failed
        // three or more times; the failure count is kept in tilesWith404Error by onAborted.
        if (!asynchronouslyRequestedTiles.contains(key) && !tileDownloader.isRequested(key) && !(tilesWith404Error.containsKey(key) && tilesWith404Error.get(key)>=3)){
        	asynchronouslyRequestedTiles.add(key);
                WorkerRunnable wr = new WorkerRunnable(key, localOnly);
                Future future;
                try {
                        // The work queue holds 100 tasks. Once the pool is saturated, submit
                        // throws RejectedExecutionException; the exception is logged and the key
                        // stays in asynchronouslyRequestedTiles until clearQueue runs.
                        future = threadPool.submit(wr);
                        // The future is tracked so that clearQueue can cancel it. The runnable
                        // removes itself when it finishes, and it may do so before this put, which
                        // leaves a stale entry until the next clearQueue.
                        synchronized(futures){
                        	futures.put(wr, future);
                        }
                } catch (Exception e) {
                	MDVLogger.e("TileManager", "Exception caught. "+e.getLocalizedMessage(), e);
                }
                MDVLogger.v("TileManager", "ThreadPool active tasks: "+workQueue.size()+" threads: "+threadPool.getActiveCount()+" completed tasks "+threadPool.getCompletedTaskCount()+" futures: "+futures.size());

            }

    }


	@Override
	public void onAborted(HttpRequest request) {
    	if(request instanceof TileRequest){
			TileRequest tileReq = (TileRequest)request;
			String key = tileReq.getKey();
        	asynchronouslyRequestedTiles.remove(key); // action is done
			// Every abort counts as a failure, not only a 404; after three failures the key is no
			// longer requested asynchronously.
			int num = 0;
			if (tilesWith404Error.containsKey(key)){
				num = tilesWith404Error.get(key);
			}
			num++;
			tilesWith404Error.put(key, num);
		}
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
		// nothing to do, tiles are registered when the whole response was received
	}



    @Override
	public void onResponseReceived(HttpRequest request) {
    	if(request instanceof TileRequest){
			TileRequest tileReq = (TileRequest)request;
			// A successful response resets the failure count.
			tilesWith404Error.remove(tileReq.getKey());

			if (benchmarkingEnabled){
				String value = benchmark.get(tileReq.getKey());
				if (value == null){
					value = "";
				}
				StringBuffer sb = new StringBuffer(value);
				sb.append("W[").append(tileReq.getDuration()).append("]");
				benchmark.put(tileReq.getKey(), sb.toString());
			}

			// avoid calling input stream twice -> first cache the result.
			byte[] data = HttpRequest.readStreamToArray(tileReq.getInputStream());
			registerTile(tileReq.getKey(), data);
		}
	}

    /**
     * Updates a single image in the layer.
     * Tile is put into the memory tile provider.
     * Tile is put into the file tile provider
     *
     * @param key
     * @param data
     */
    protected void registerTile(String key, byte[] data){
        MDVLogger.v("TileReq", "TileReq: registered "+key);
    	// The timestamp is set before decoding, so ageOfTile also ages tiles that fail to decode.
    	registerTimestamps.put(key, SystemClock.elapsedRealtime()); // store the update time
        try{
    		Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length); // TODO: maybe also a BitmapFactory.Options configuration could be interesting
    		if (bmp != null){
                // While inactive, tiles are still written to file, but not kept in memory.
                if (isActive){  // Attention: this may cause memory errors when zooming & panning at the same time
                	memoryTileProvider.updateTile(key, bmp);
                }
                if (fileTileProvider != null){
                    fileTileProvider.updateTile(key, data);
                }
                if (myLayer != null){
                    myLayer.setNeedsRepaint();
                }
    		}
        }catch(OutOfMemoryError e){
        	MDVLogger.e("TileManager", "TileMemory out of memory, resetting...");
        	reset();
        }
    }

    /**
     * @param key
     * @param bmp
     */
    protected void registerTileFromLocalStorage(String key, Bitmap bmp){
        MDVLogger.d("TileManager", "register tile from local storage: "+key);
        memoryTileProvider.updateTile(key, bmp);
        if (fileTileProvider != null){
            fileTileProvider.updateTile(key, bmp);
        }

        // An existing timestamp is kept, so a later file reload does not make the tile look new
        // again.
        if (!registerTimestamps.containsKey(key)){
            registerTimestamps.put(key, SystemClock.elapsedRealtime()); // store the update time
        }
        if (myLayer != null){
            myLayer.setNeedsRepaint();
        }
    }

    /**
     * Removes the caches of the file tile providers. Can be called repeatedly, since it checks for initialization.
     */
    public void removeCaches(){
    	if (fileTileProvider != null){
    		fileTileProvider.removeCaches();
    	}
    	if (sharedFileTileProvider != null){
    		sharedFileTileProvider.removeCaches();
    	}
    }



    protected void requestTile(final String key){
    	tileDownloader.requestTile(key, true);
    }

    /**
     * resets the memory tile provider. Needed in case there is a out of memory situation.
     * Whenever memory is full it's better to throw it away completely
     */
    public void reset() {
    	// TODO: maybe store the last 2 or 10 used tiles!
    	memoryTileProvider.clear();
    	previewTiles.clear();
	}

    public void setActive(boolean active){
    	this.isActive = active;
    	if (!active){
    		// Deactivating stops network downloads; tasks already in the pool still run.
    		tileDownloader.abortRunningRequests();
    	}
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setNumberOfTiles(int number){
    }

    /**
     * Touches a single tile. Touching means that the last usage time gets set to the current time. This is to avoid
     * preliminary discarding of the tile.
     */
    public void touchTile(String key){
    	memoryTileProvider.touchTile(key);
    }

    /**
     * deletes tile from the memory cache.
     * @param key
     */
    public void vanishTile(String key) {
        if(memoryTileProvider != null){
            if (memoryTileProvider.hasTile(key)){
                memoryTileProvider.removeTile(key);
            }
        }
	}
}

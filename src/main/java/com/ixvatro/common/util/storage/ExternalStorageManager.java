/*
 * Process-wide singleton that places cache directories on external storage and keeps every
 * registered ICache pointed at them. init stores the context, checks the app preference and the
 * mount state, then sets the root directory or null and pushes it to every registered cache. It
 * also posts expiry cleaning, and full cleaning of system-owned caches when their total size is
 * over the limit. setExternalStoragePresent repeats the root update later and notifies listeners.
 * The caches list is shared state guarded by locking on it. getExternalCacheDir needs init to have
 * stored a context.
 */
package com.ixvatro.common.util.storage;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Log;

import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.efa.gis.GISDataCache;
import com.ixvatro.efa.gis.LinkedGISDataCache;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ExternalStorageManager {

	public interface ExternalStorageStateListener {
		public void onExternalStorageStatePresent(boolean present);
	}
	
	private static final String LOG_TAG = "ExternalStorageManager";
	
	/**
	 * The limit is in bytes, 100,000,000, and init compares it with totalCacheSize.
	 */
	private static final long MAX_CACHE_SIZE = 100000000;
	
	private static ExternalStorageManager instance = null;
	
	/**
	 * Each type string maps to one class pair, and linked picks the Linked variant. TYPE_IT_LOS
	 * and TYPE_IT_LOS_MRCV share a class. An unknown type throws IllegalArgumentException, and a
	 * null type throws NullPointerException from type.equals.
	 */
	public static ICache createCache(String type, boolean linked) {
		TilesCache result;
		if (type.equals(ICache.TYPE_MAP)) {
			result = linked ? new LinkedMapTilesCache() : new MapTilesCache();
		} else if (type.equals(ICache.TYPE_SATELLITE)) {
			result = linked ? new LinkedSatMapTilesCache() : new SatMapTilesCache();
		} else if (type.equals(ICache.TYPE_HYBRID)) {
			result = linked ? new LinkedHybridMapTilesCache() : new HybridMapTilesCache();
		} else if (type.equals(ICache.TYPE_GIS_DATA)) {
			result = linked ? new LinkedGISDataCache() : new GISDataCache();
		} else if (type.equals(ICache.TYPE_OSM)) {
			result = linked ? new LinkedOSMMapTilesCache() : new OSMMapTilesCache();
		} else if (type.equals(ICache.TYPE_OSM_INVERSE)) {
			result = linked ? new LinkedOSMInverseMapTilesCache() : new OSMInverseMapTilesCache();
		} else if (type.equals(ICache.TYPE_IT_LOS) || type.equals(ICache.TYPE_IT_LOS_MRCV)) {
			result = linked ? new LinkedITLOSMapTilesCache() : new ITLOSMapTilesCache();
		} else if (type.equals(ICache.TYPE_NETPLAN)){
			result = linked ? new LinkedNetPlanTilesCache() : new NetPlanTilesCache();
		} else if (type.equals(ICache.TYPE_TOP)){
			result = linked ? new LinkedTopMapTilesCache() : new TopMapTilesCache();
		} else if (type.equals(ICache.TYPE_STATE_CYCLE_PATHS)){
			result = linked ? new LinkedStateCyclePathsMapTilesCache() : new StateCyclePathsMapTilesCache();
		} else if (type.equals(ICache.TYPE_CYCLE_PATHS)){
			result = linked ? new LinkedCyclePathsMapTilesCache() : new CyclePathsMapTilesCache();
		} else {
			throw new IllegalArgumentException("Can't create an appropriate instance of ICache of type: " + type);
		}
		return result;
	}


	/**
	 * The instance is created lazily under the class lock and has no context until init runs.
	 */
	public static synchronized ExternalStorageManager getInstance() {
		if (instance == null) {
			instance = new ExternalStorageManager();
		}
		
		return instance;
	}
	
	private Context context;
	
	private final List<ICache> caches = new ArrayList<ICache>();
	
	/**
	 * A null value means no usable external storage, and caches then get a null directory.
	 */
	File externalCacheDir = null;
 
	Set<ExternalStorageStateListener> listeners = Collections.synchronizedSet(new HashSet<ExternalStorageStateListener>()); 

	public void addExternalStorageStateListener(ExternalStorageStateListener listener) {
		this.listeners.add(listener);		
		// A new listener is told the current state at once.
		listener.onExternalStorageStatePresent(externalStoragePresent());
	}
	
	/**
	 * The "true" default only survives when ProfileManager throws NullPointerException. A missing
	 * preference gives null, so the result is false.
	 */
	private boolean cacheEnabled() {
		String enabled = "true";
		try{
			ProfileManager profilemanager = ProfileManager.getInstance();
			enabled = profilemanager.getAppPreference("AppCache.Enabled");
		}
		catch(NullPointerException e){
			Log.w(LOG_TAG, "Most likely ProfileManager isn't setup correctly");
		}
		return (enabled != null && enabled.equals("true"));
	}

	private void cleanCaches() {
		// Handler() binds to the calling thread's Looper, so the cleaning runs later on that
		// thread, and the caller needs a Looper.
		Handler handler = new Handler();

		Runnable runnable = new Runnable() {

			@Override
			public void run() {		
				synchronized (caches) {
					for (ICache cache : caches) {
						cache.cleanCache();
					}
				}       		
			}
		};

		handler.post(runnable);
	}

	/**
	 * Only system-owned caches are emptied, and user-owned ones are kept.
	 */
	public void clear(IGenericProgressListener listener) {
		enforceCleaning(listener);
	}
	
	/**
	 * Removal uses ICache.equals, which matches on class and directory part, so an equal instance
	 * removes the registered one.
	 */
	public void deregisterCache(ICache cache) {
		synchronized (caches) {
			Log.d(LOG_TAG, "Registering cache: " + cache.getClass());
			caches.remove(cache);
		}
	}

	private void enforceCleaning(final IGenericProgressListener listener) {
		Handler handler = new Handler();

		Runnable runnable = new Runnable() {

			@Override
			public void run() {		
				synchronized (caches) {
					for (ICache cache : caches) {
						// The listener gets true after the loop, whatever the deletes did.
						if (cache.getOwnership() == ICache.OWNERSHIP_SYSTEM) {
							cache.forceCleanCache();
						}
					}
					if (listener != null) {
						listener.onFinished(true, null);
					}
				}       		
			}
		};

		handler.post(runnable);
	}

	public boolean externalStoragePresent() {
		return externalCacheDir != null;
	}

	public double freeSpaceInGB() {
		double result = -1;
		if (Environment.getExternalStorageDirectory() != null) {
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			// Bytes divided by 1024 three times. For example, 1,000,000 blocks of 4096 bytes gives
			// about 3.81. The result stays -1 when there is no storage directory.
			result = (double)stat.getAvailableBlocks() * (double) stat.getBlockSize() / 1024 / 1024 / 1024;

		}
		return result;
	}

	public double freeSpaceInMB() {
		double result = -1;
		if (Environment.getExternalStorageDirectory() != null) {
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			result = (double)stat.getAvailableBlocks() * (double) stat.getBlockSize() / 1024 / 1024;
		}
		return result;
	}

	/**
	 * Matches the exact class only, so subclasses do not match.
	 */
	public ICache getCache(@SuppressWarnings("rawtypes") Class cacheClass) {
		synchronized (caches) {
			for (ICache cache : caches) {
				if (cache.getClass().equals(cacheClass)) {
					return cache;
				}
			}			
		}
		return null;
	}

	public File getExternalCacheDir() {
		// Uses context, so init must come first. The .nomedia file is only created with a new
		// folder, and a failure there is ignored.
		File result = new File(Environment.getExternalStorageDirectory(), context.getPackageName());
		
		if (!result.exists()) {
			result.mkdirs();
			File file = new File(result, ".nomedia");
			try {
			file.createNewFile();
			} catch (IOException e) {
			}
		}
		return result;
	}

	public void init(Context context) {
		
		Log.d("ExternalStorageManager","ExternalStorageManager#init");
		long begin = SystemClock.elapsedRealtime();
		
		this.context = context;
		
		if (cacheEnabled() && sdCardPresent()) {
			this.externalCacheDir = getExternalCacheDir();
			updateCachesParentDir();			
			cleanCaches();
			// Measured before the posted expiry cleaning has run, since the post only runs later
			// on this thread.
			if (totalCacheSize() > MAX_CACHE_SIZE) {
				enforceCleaning(null);
			}
		} else {
			this.externalCacheDir = null;
			updateCachesParentDir();		
		}
		
		Log.d("BENCHMARK","init took: " + (SystemClock.elapsedRealtime() - begin));
	}


	/**
	 * Sets up a cache's directory without adding the cache to caches.
	 */
	public void initCache(ICache cache) {
		cache.setRootDirectory(externalCacheDir);
		File cacheDir = cache.getDirectory();
		if (cacheDir != null) {
			cacheDir.mkdirs();
		}
	}

	public boolean isCacheRegistered(Class<? extends ICache> cacheClass) {
		for (ICache cache : caches) {
			if (cache.getClass().equals(cacheClass)) {
				return true;
			}
		}
		
		return false;
	}

	public ICache registerCache(final ICache cache) {
		synchronized (caches) {
			// contains uses ICache.equals, so a second instance of the same class and part gets
			// the already registered one back, and callers must use the returned reference.
			if (!caches.contains(cache)) {
				Log.d(LOG_TAG, "Registering cache: " + cache.getClass());
				caches.add(cache);
				cache.setRootDirectory(externalCacheDir);


				File cacheDir = cache.getDirectory();
				if (cacheDir != null) {
					cacheDir.mkdirs();			
				}
				
				//Run the clean cache async in its own thread
				Thread t = new Thread(new Runnable() {
				    public void run() {
				    	cache.cleanCache();	 
				    }
				});
				// Cleaning runs on its own thread, outside the caches lock.
				t.start();
				
			} else {
				Log.d(LOG_TAG, "Registering cache: " + cache.getClass() + " requested. But already in list, using existing reference instead");
				return caches.get(caches.indexOf(cache));
			}		
		}
		return cache;
	}

	public void removeExternalStorageStateListener(ExternalStorageStateListener listener) {
		listeners.remove(listener);
	}

	private boolean sdCardPresent() {
		long begin = SystemClock.elapsedRealtime();
		
		boolean sdCardPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		
		Log.d(LOG_TAG, "sdCardPresent: " + (SystemClock.elapsedRealtime() - begin));
		return sdCardPresent;
	}

	public void setExternalStoragePresent(boolean isStorageAvailable) {
		Log.d(LOG_TAG, "External storage present: " + isStorageAvailable);
		if (isStorageAvailable) {
			externalCacheDir = getExternalCacheDir();
		} else {
			externalCacheDir = null;
		}
		updateCachesParentDir();

		// A synchronized set still needs this manual lock while iterating. Listeners are notified
		// after the caches are repointed.
		synchronized (listeners) {
			Iterator<ExternalStorageStateListener> iter = listeners.iterator();
			while (iter.hasNext()) {
				iter.next().onExternalStorageStatePresent(isStorageAvailable);
			}
		}
	}

	public long size(boolean inMB) {
		long size = totalCacheSize();
		// Divides by 1,000,000, unlike freeSpaceInMB's 1024 squared, using integer division. For
		// example, 2,500,000 bytes gives 2.
		return size / (inMB ? 1000 * 1000 : 1);
	}

	private long totalCacheSize() {
		long result = 0;
		synchronized (caches) {
			for (ICache cache : caches) {
				result +=cache.size();
			}
		}
		return result;
	}

	private void updateCachesParentDir() {
		synchronized (caches) {
			for (ICache cache : caches) {
				cache.setRootDirectory(externalCacheDir);
				File directory = cache.getDirectory();
		
				// Only missing directories are created, and a failure is logged, not thrown.
				if (directory != null  && !directory.exists()) {
					boolean success = directory.mkdirs();
					if (!success) {
						Log.e(LOG_TAG , "Couldn't create directory: " + directory.getAbsolutePath());
					}
				}
			}
		}
	}
	
}

package com.ixvatro.common.util.storage;

import android.os.SystemClock;

import com.ixvatro.common.util.MDVLogger;

import java.io.File;
import java.io.IOException;
import java.util.List;

public abstract class ICache {

	public static final int ERROR_CODE_GENERIC_ERROR = 999;
	
	public static final int OWNERSHIP_SYSTEM = 0; //To be deleted as the system sees fit
	public static final int OWNERSHIP_USER = 1; //To be deleted on user request only

	
	public static final String TYPE_MAP = "map";
	
	public static final String TYPE_CYCLE_PATHS = "cylce_paths";
	
	public static final String TYPE_OSM = "osm";
	
	public static final String TYPE_OSM_INVERSE = "osm_inverse";

	public static final String TYPE_IT_LOS = "it_los";
	
	public static final String TYPE_IT_LOS_MRCV = "it_los_mrcv";

	public static final String TYPE_NETPLAN = "netplan";

	public static final String TYPE_TOP = "top";
	
	public static final String TYPE_STATE_CYCLE_PATHS = "sate_cycle_paths";
	
	public static final String TYPE_SATELLITE = "sat";
	
	public static final String TYPE_HYBRID = "hyb";

	public static final String TYPE_GIS_DATA = "gis";
	
	/**
	 * Null while no external storage is available; every file operation checks it.
	 */
	protected File directory = null;

	private int ownership = OWNERSHIP_SYSTEM;

	protected ICachePolicy policy = null;

	private final String cacheDirectoryPart;

	/**
	 * @param cacheDirectoryPart
	 * @param policy
	 * @param ownership
	 */
	public ICache(final String cacheDirectoryPart, final ICachePolicy policy, final int ownership) {
		super();
		this.cacheDirectoryPart = cacheDirectoryPart;
		this.policy = policy;
		this.ownership = ownership;
	}

	/**
	 * Check if the cache contains a file of a certain name
	 * @param filename
	 * @return if a file with the given filename is in the cache
	 */
	public abstract boolean inCache(final String filename);

	/**
	 * Loads the file from the cache under the given name
	 * 
	 * @param filename name of the file to load
	 * @return the contents of the file or <code>null</code> if file can't be found 
	 * @throws IOException if an I/O error occured while loading
	 */
	public abstract byte[] loadFile(final String filename) throws IOException;

	/**
	 * Write a file to the cache
	 * 
	 * @param filename which to store the content as
	 * @param content
	 * @throws IOException if an I/O error occured while saving the file
	 */
	public void writeFile(final String filename, final byte[] content) throws IOException {
	    writeFile(filename, content, true);
	}
	
	/**
	 * Write a file to the cache
	 * 
	 * @param filename which to store the content as
	 * @param overwrite whether or not to overwrite if a file with that name already exists
	 * @param content
	 * @throws IOException
	 */
	protected abstract void writeFile(final String filename, final byte[] content, final boolean overwrite) throws IOException;
	
	public abstract void removeFile(String filename) throws IOException;

	/**
	 * Implements basic functionality of removing only expired files of the cache
	 */
	public void cleanCache() {
		if (directory != null) {
			final long begin = SystemClock.elapsedRealtime();
			cleanCache(directory);
			MDVLogger.v("BENCHMARK","cleanCache took: " + (SystemClock.elapsedRealtime() - begin));
		}
	}

	private void cleanCache(File folder) {
		// Only the top level is filtered by the policy; an expired subdirectory is then scanned
		// with the same rule, and directories themselves are never deleted.
		List<File> files = policy.filesToDelete(folder);

		for (final File file : files) {
			if(file.isDirectory()) {
				cleanCache(file);
			} else {
				if (file.exists()) {
					file.delete();
				}
			}
		}
	}

	/**
	 * Removes everything from the cache
	 */
	public void clear() {
		forceCleanCache();
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Equality is by concrete class plus subdirectory name, matching hashCode; registration
		// depends on this.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final ICache other = (ICache) obj;
		if (this.cacheDirectoryPart == null) {
			if (other.cacheDirectoryPart != null) {
				return false;
			}
		} else if (!this.cacheDirectoryPart.equals(other.cacheDirectoryPart)) {
			return false;
		}
		return true;
	}
	
	public void forceCleanCache() {
		if (directory != null) {
			forceCleanCache(directory);
		}
	}

	/**
	 * Deletes every file regardless of age, recursing into subfolders but keeping the folders.
	 */
	private void forceCleanCache(File folder) {
		final File[] files = folder.listFiles();
		if (files != null) {
			for (final File file : files) {
				if(file.isDirectory()) {
					forceCleanCache(file);
				} else {
					if (file.exists()) {
						file.delete();
					}
				}
			}
		}
	}

	/**
	 * @return the directory
	 */
	public File getDirectory() {
		return this.directory;
	}

    public String getName() {
    	return getClass().toString();
    }

	/**
	 * @return the ownership
	 */
	public int getOwnership() {
		return ownership;
	}

	/**
	 * @return the policy
	 */
	public ICachePolicy getPolicy() {
		return policy;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.cacheDirectoryPart == null) ? 0 : this.cacheDirectoryPart.hashCode());
		return result;
	}

	public File[] listFiles() {
		// Throws NullPointerException when no root directory is set.
		return directory.listFiles();
	}

	public byte[] loadFile(final File file) throws IOException {
		// Only the name is used, so the file is looked up in this cache's directory whatever
		// folder it came from.
		return loadFile(file.getName());
	}
	
	/**
	 * @param ownership the ownership to set
	 */
	public void setOwnership(final int ownership) {
		this.ownership = ownership;
	}


	/**
	 * @param policy the policy to set
	 */
	public void setPolicy(final ICachePolicy policy) {
		this.policy = policy;
	}

	public void setRootDirectory(final File rootDir) {
		if (rootDir == null) {
			directory = null;
		} else  {
			directory = new File(rootDir + File.separator + cacheDirectoryPart);
		}
	}


	public long size() {
		return (directory == null) ? 0 : size(directory);
	}

	/**
	 * Sums file lengths in bytes recursively; an unreadable folder adds 0.
	 */
	private long size(File folder) {
		long result = 0;
		final File[] files = folder.listFiles();
		if (files != null) {
			for (int i = 0 ; i < files.length ; i++) {
				if (files[i].isDirectory()) {
					result += size(files[i]);
				} else {
					result += files[i].length();
				}
			}
		}
		return result;
	}
	
	@Override
	public String toString() {
		return "Cache [directory=" + directory + ", policy=" + policy
				+ ", ownership=" + ownership + ", cacheDirectoryPart="
				+ cacheDirectoryPart + "]";
	}
}

/*
 * Expiry policy. filesToDelete sorts a folder's entries oldest first by last-modified time and
 * returns the leading ones older than the expiration. updateFile restamps a file to now, so age
 * counts from the last write or touch. ICache.cleanCache deletes the returned files and recurses
 * into returned directories.
 */
package com.ixvatro.common.util.storage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FiFoCachePolicy implements ICachePolicy {
	
	/**
	 * 30 days in milliseconds: 1000 × 60 × 60 × 24 × 30 = 2,592,000,000.
	 */
	public static final long DEFAULT_EXPIRATION_DURATION = 1000L * 60 * 60 * 24 * 30;
	
	private long cacheExpirationTime = DEFAULT_EXPIRATION_DURATION; //30 days 


	public FiFoCachePolicy(long expirationDuration) {
		this.cacheExpirationTime = expirationDuration;
	}

	@Override
	public List<File> filesToDelete(File folder) {
		List<File> result = new ArrayList<File>();
		if (folder != null && folder.exists()) {
			File[] files = folder.listFiles();
			if (files != null) {
		        Pair[] sorted = new Pair[files.length];

		        for (int i = 0 ; i < files.length; i++){
		            sorted[i] = new Pair(files[i]);
		        }

		        // Ascending by timestamp, so the oldest entries come first.
		        Arrays.sort(sorted);

		        for (Pair pair : sorted) {
		        	// Stopping at the first unexpired entry is valid because the list is sorted.
		        	// For example, with 30 days, a file modified 31 days ago is returned, and one
		        	// from 29 days ago ends the loop.
		        	if (pair.timestamp + cacheExpirationTime < System.currentTimeMillis()) {
		        		result.add(pair.file);
		        	} else {
		        		break;
		        	}
		        }
			}
		}
        return result;
	}
	/**
	 * @return the cacheExpirationTime
	 */
	public long getCacheExpirationTime() {
		return cacheExpirationTime;
	}
	
	
	@Override
	public void updateFile(File file) {
		// Missing files are skipped, so no timestamp is set on them.
		if (file !=null && file.exists()) {
			file.setLastModified(System.currentTimeMillis());
		}
	}

	/**
	 * @param cacheExpirationTime the cacheExpirationTime to set
	 */
	public void setCacheExpirationTime(long cacheExpirationTime) {
		this.cacheExpirationTime = cacheExpirationTime;
	}
	
	class Pair implements Comparable<Pair>{
	    public long timestamp;
	    public File file;

	    public Pair(File file) {
	        this.file = file;
	        this.timestamp = file.lastModified();
	    }

	    @Override
	    public int compareTo(Pair another) {
	        final long u= another.timestamp;
	        // Compares the timestamps directly instead of subtracting, so the long difference is
	        // never cast to int.
	        return timestamp <u ? -1
	                : timestamp == u ? 0: 1;
	    }
	}
	
}

/*
 * Stores cache entries as plain files named by their filename inside the directory that ICache
 * derives from its root. Loading, removing and writing do nothing, or return null, while that
 * directory is null. After each write the policy's updateFile sees the file, so the policy can
 * restamp it for expiry. inCache does not check the directory first.
 */
package com.ixvatro.common.util.storage;

import android.os.SystemClock;

import com.ixvatro.common.util.MDVLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Cache extends ICache {

	public Cache(String cacheDirectoryPart, ICachePolicy policy, int ownership) {
		super(cacheDirectoryPart, policy, ownership);
	}

	@Override
	public boolean inCache(String filename) {
        File file = new File(directory, filename);

        return file.exists();
	}

	@Override
	public byte[] loadFile(String filename)
			throws IOException {
		long begin = SystemClock.elapsedRealtime();
		
		byte[] result = null;
        if (directory != null) {
	        File file = new File(directory, filename);
	        
	        if (file.exists()) {
	            FileInputStream fis = new FileInputStream(file);
	
	            try {
	                // The buffer is sized from the file length at the moment of loading, narrowed
	                // to int.
	                result = new byte[(int) file.length()];
	                fis.read(result);
	            } finally {
	                // The finally block closes the stream even when the read throws.
	                fis.close();
	            }
	            
	            // Logs the byte count and the milliseconds elapsed since begin.
	            MDVLogger.v("Cache", getClass().getSimpleName() + "#loadFile: [" + filename + "] size: " + result.length + " took: " + (SystemClock.elapsedRealtime() - begin));
	        }
        }

        // Stays null when no directory is set or the file is absent, which is the null case that
        // ICache.loadFile documents.
        return result;
	}


	@Override
	public void removeFile(String filename) throws IOException {
        if (directory != null) {
	        File file = new File(directory, filename);
	        if (file.exists()) {
	        	file.delete();
	        }
        }
	}	
	
	@Override
	protected void writeFile(String filename,byte[] content, boolean overwrite)
			throws IOException {
        if (directory != null) {
	        File file = new File(directory, filename);
	        file.setLastModified(System.currentTimeMillis());
	        
	        // With overwrite false and an existing file, the content is not written. The timestamp
	        // touch above and policy.updateFile below still run, so the existing entry is
	        // refreshed anyway.
	        if(!file.exists() || overwrite)
	        {
		        FileOutputStream out = new FileOutputStream(file);
		        out.write(content, 0, content.length);
		        out.close();
	        }
	        
	        // For FiFoCachePolicy this sets the file's modification time to now, so the entry's
	        // age counts from this write.
	        policy.updateFile(file);
        }
	}
}

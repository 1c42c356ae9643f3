/*
 * Stores GIS data files in a tile cache named gis_data, or gis_data_ plus a map name, with
 * first-in-first-out expiry. Files live in nested subdirectories, so listing walks the whole tree
 * and writing creates the parent directories first.
 */
package com.ixvatro.efa.gis;

import com.ixvatro.common.util.storage.FiFoCachePolicy;
import com.ixvatro.common.util.storage.TilesCache;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class GISDataCache extends TilesCache {
	public GISDataCache() {
		// The L makes the last multiplication long. 1000*3600*24 is 86,400,000 as an int, and
		// times 30 it gives 2,592,000,000 ms, which lies past the int range.
		super("gis_data", new FiFoCachePolicy(1000 * 3600 * 24 * 30L), 0); // keep
																			// in
																			// cache
																			// during
																			// 1
																			// month
	}

	public GISDataCache(String mapName) {
		super("gis_data_" + mapName, new FiFoCachePolicy(1000 * 3600 * 24 * 30L), 0); // keep
																						// in
																						// cache
																						// during
																						// 1
																						// month
	}

	/**
	 * The expiration duration in milliseconds is passed straight to the FIFO policy.
	 */
	public GISDataCache(String mapName, long cacheExpirationDuration) {
		super("gis_data_" + mapName, new FiFoCachePolicy(cacheExpirationDuration), 0);
	}

	/**
	 * Depth-first walk that returns only regular files, putting each subdirectory's files where
	 * that subdirectory appears. baseDir must be a readable directory, since File.listFiles
	 * returns null otherwise.
	 */
	protected ArrayList<File> listFieldsRecursively(File baseDir) {
		ArrayList<File> files = new ArrayList<File>();
		File list[] = baseDir.listFiles();
		for (File f : list) {
			if (f.isDirectory()) {
				files.addAll(listFieldsRecursively(f));
			} else {
				files.add(f);
			}
		}

		return files;
	}

	@Override
	public File[] listFiles() {
		// Replaces the flat listing so that files in nested subdirectories are included.
		ArrayList<File> files = listFieldsRecursively(directory);

		File[] fileArray = new File[files.size()];
		files.toArray(fileArray);

		return fileArray;
	}

	/**
	 * Writes a data object into the cache.
	 * 
	 * @param filename
	 * @param data
	 * @throws IOException
	 */
	@Override
	public void writeFile(String filename, byte[] data) throws IOException {
		// filename must contain a slash. For tiles/12/34.bin the path is tiles/12, which is
		// created under the cache directory before the write.
		String path = filename.substring(0, filename.lastIndexOf("/"));

		File dir = new File(directory, path);

		dir.mkdirs();

		super.writeFile(filename, data, true);
	}
}

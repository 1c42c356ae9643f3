/*
 * Stores map tiles named row_column_zoomlevel in a tree under the cache root, keyed by zoom level,
 * hundred-column block, column and hundred-row block, with a 30-day FIFO policy.
 * getDirectoryStructureOfTile turns a name into that sub path, and reads, writes and deletes place
 * files through it; names that don't parse map to the root itself. loadFile also moves a tile
 * still stored flat in the root into its sub directory the first time it is read. Each successful
 * read or write is passed to the policy through updateFile.
 */
package com.ixvatro.common.util.storage;

import android.os.SystemClock;

import com.ixvatro.common.util.MDVLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class TilesCache extends ICache {

	public TilesCache(String parentDirPath) {
		// The cast to long keeps 86400 * 1000 * 30 = 2,592,000,000 ms from overflowing int.
		super(parentDirPath, new FiFoCachePolicy((long) 86400 * 1000 * 30),
				0);
	}

	protected TilesCache(String parentDirPath, ICachePolicy policy, int owner) {
		super(parentDirPath, policy, owner);
	}

	/**
	 * Builds the sub directory path (zoom level, column range, column, row
	 * range) for a tile file named row_column_zoomlevel.
	 */
	protected String getDirectoryStructureOfTile(String filename) {
		String dir = "";
		try {
			String[] tileData = filename.split("_");
			int row = Integer.parseInt(tileData[0]);
			int column = Integer.parseInt(tileData[1]);
			int zoomlevel = Integer.parseInt(tileData[2]);
			// Integer division picks the hundred block: "250_1234_15" gives column block 12 ->
			// "columns1200-1299" and row block 2 -> "rows200-299", so the path is
			// "/Zoomlevel15/columns1200-1299/column1234/rows200-299".
			int multiplier = column / 100;
			String columnsDir = "columns"
					+ ((((multiplier + 1) * 100) - 100)) + "-"
					+ ((((multiplier + 1) * 100) - 1));
			multiplier = row / 100;
			String rowsDir = "rows" + ((((multiplier + 1) * 100) - 100)) + "-"
					+ ((((multiplier + 1) * 100) - 1));
			dir = "/Zoomlevel" + zoomlevel + "/" + columnsDir + "/column"
					+ column + "/" + rowsDir;
		} catch (NumberFormatException e) {
		}
		// A non-numeric part leaves dir empty, so the file resolves to the root.
		return dir;
	}

	@Override
	public boolean inCache(String filename) {
		// Only the sub directory location is checked.
		File fileInDirectories = new File(directory
				+ getDirectoryStructureOfTile(filename), filename);
		return fileInDirectories.exists();
	}

	@Override
	public byte[] loadFile(String filename) throws IOException {
		byte[] result = null;
		long start = SystemClock.elapsedRealtime();
		if (directory != null) {
			File fileDirectory = new File(directory.getPath()
					+ getDirectoryStructureOfTile(filename));
			File fileInRoot = new File(directory, filename);
			File fileInDirectories = new File(fileDirectory, filename);
			if (fileInRoot.exists()) {
				// The paths differ only when the name parses into a sub path; the root copy is
				// copied down unless one already exists there, then deleted either way.
				if (fileInRoot.compareTo(fileInDirectories) != 0) {
					if (!fileInDirectories.exists()) {
						FileInputStream fis = new FileInputStream(fileInRoot);
						byte[] data = new byte[(int) fileInRoot.length()];
						fis.read(data);
						writeFile(filename, data);
						fis.close();
					}
					fileInRoot.delete();
				}
			}
			if (fileInDirectories.exists()) {
				FileInputStream fis = new FileInputStream(fileInDirectories);
				byte[] data = new byte[(int) fileInDirectories.length()];
				fis.read(data);
				MDVLogger.v(TilesCache.class.getSimpleName(), getClass()
						.getSimpleName()
						+ "#loadFile: [" + filename + "]" + " size: "
						+ data.length + " took: "
						+ (SystemClock.elapsedRealtime() - start));
				result = data;
				fis.close();
			}
			// Only a successful read is passed to the policy.
			if (result != null) {
				File finalFile = new File(directory, filename);
				policy.updateFile(finalFile);
			}
		}
		return result;
	}

	@Override
	public void removeFile(String filename) throws IOException {
		if (directory != null) {
			String path = directory.getPath()
					+ getDirectoryStructureOfTile(filename);
			File newDir = new File(path);
			File file = new File(newDir, filename);
			file.delete();
		}
	}

	/**
	 * Deletes the tile from its sub directory; a missing file is ignored, since File.delete just
	 * returns false.
	 */
	protected void removeFileFromDirStructure(String filename)
			throws IOException {
		if (directory != null) {
			String path = directory.getPath()
					+ getDirectoryStructureOfTile(filename);
			File newDir = new File(path);
			File file = new File(newDir, filename);
			file.delete();
		}
	}

	@Override
	protected void writeFile(String filename, byte[] data, boolean overwrite)
			throws IOException {
		if (directory != null) {
			File dir = directory;
			// LinkedCache's links file goes to the root; any other name gets its sub path, created
			// when missing.
			if (!filename.equals("meta_data")) {
				dir = new File(directory.getPath()
						+ getDirectoryStructureOfTile(filename));
				if (!dir.exists()) {
					dir.mkdirs();
				}
			}
			File file = new File(dir, filename);
			file.setLastModified(System.currentTimeMillis());
			// An existing file is kept unless overwrite is set, but updateFile is called either
			// way.
			if (!file.exists() || overwrite) {
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(data, 0, data.length);
				fos.close();
			}
			policy.updateFile(file);
		}
	}
}

package com.ixvatro.common.util;

import com.ixvatro.common.map.tiles.TileFileSystemProvider;
import com.ixvatro.common.util.storage.LinkedCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads a ZIP of map tiles (an offline zoom level) and unpacks it into a tile provider's
 * cache. In a linked cache every file is linked to the reference ID, so all files of the ZIP can
 * be removed again by that ID. Runs on its own thread; the listener hears the bytes downloaded,
 * the end of the download and the end of unpacking, or that the download or unpacking failed.
 */
public class ZIPFetcher {

	public interface ZIPFetcherListener {
		public void downloadFinished();

		public void unzipFinished();

		public void downloadProgressUpdate(int downloaded);

		public void fetchFailed();
	}

	private final String url;
	private final String targetDir;
	private final TileFileSystemProvider provider;
	private final String refId;
	private ZIPFetcherListener listener = null;
	private volatile boolean aborted = false;

	public ZIPFetcher(String url, String targetDir, TileFileSystemProvider provider, String refId) {
		this.url = url;
		this.targetDir = targetDir;
		this.provider = provider;
		this.refId = refId;
	}

	public void setZIPFetcherListener(ZIPFetcherListener listener) {
		this.listener = listener;
	}

	/** Stops the download; nothing of it is unpacked. */
	public void abortDownload() {
		aborted = true;
	}

	public void startFetching() {
		Thread th = new Thread(new Runnable() {
			public void run() {
				byte[] zip = download();
				if (zip == null || aborted) {
					if (!aborted && listener != null) listener.fetchFailed();
					return;
				}
				if (listener != null) listener.downloadFinished();
				if (!unzip(zip)) {
					if (listener != null) listener.fetchFailed();
					return;
				}
				if (listener != null) listener.unzipFinished();
			}
		});
		th.setDaemon(true);
		th.start();
	}

	private byte[] download() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				MDVLogger.w("ZIPFetcher", "Download of " + url + " failed: " + conn.getResponseCode());
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while (!aborted && (n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
				if (listener != null) listener.downloadProgressUpdate(out.size());
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			MDVLogger.e("ZIPFetcher", "Download of " + url + " failed", e);
			return null;
		}
	}

	private boolean unzip(byte[] zip) {
		try {
			ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(zip));
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				if (entry.isDirectory()) continue;
				String name = new File(entry.getName()).getName();
				ByteArrayOutputStream entryData = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = zin.read(buffer)) > 0) entryData.write(buffer, 0, n);
				byte[] data = entryData.toByteArray();
				if (provider.getTilesCache() instanceof LinkedCache) {
					((LinkedCache) provider.getTilesCache()).writeFile(refId, name, data);
				} else {
					provider.updateTile(name, data);
				}
			}
			zin.close();
			return true;
		} catch (Exception e) {
			MDVLogger.e("ZIPFetcher", "Unpacking " + url + " into " + targetDir + " failed", e);
			return false;
		}
	}
}

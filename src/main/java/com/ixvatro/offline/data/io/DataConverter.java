package com.ixvatro.offline.data.io;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the binary offline files and converts their numbers. A WORD is 2 bytes, a DWORD 4 bytes,
 * both unsigned and stored low byte first.
 */
public class DataConverter {

	private static DataConverter instance = null;

	private DataConverter() {
	}

	public static DataConverter getInstance() {
		if (instance == null)
			instance = new DataConverter();

		return instance;
	}

	/**
	 * An absolute path (or no context) is read from the file system, any other path from the app's
	 * assets.
	 */
	public byte[] readBinaryFile(Context context, String fileName) throws IOException {
		if ((context == null) || new File(fileName).isAbsolute())
			return readFully(new FileInputStream(fileName));

		return readBinaryFileAndroid(context, fileName);
	}

	/**
	 * Reads the file through the Android context: from the assets, or from the file system for an
	 * absolute path.
	 */
	public byte[] readBinaryFileAndroid(Context context, String fileName) throws IOException {
		if (new File(fileName).isAbsolute())
			return readFully(new FileInputStream(fileName));

		return readFully(context.getAssets().open(fileName));
	}

	private byte[] readFully(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;

			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);

			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	public long getDWORD(byte[] data, int offset) {
		return ((long) getWORD(data, offset)) | (((long) getWORD(data, offset + 2)) << 16);
	}

	public int getWORD(byte[] data, int offset) {
		return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
	}

	public byte[] WORDToBytes(int value) {
		return new byte[] { (byte) value, (byte) (value >> 8) };
	}

	public byte[] DWORDToBytes(long value) {
		return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
	}
}

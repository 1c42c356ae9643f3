/*
 * Base class for map objects that share a name, ID, center point, level, z-index, sort key and
 * string attributes, together with a binary format for them. toBytes writes a format byte, a type
 * byte and then the common fields; subclasses call it first and append their own data. readObject
 * reads the two leading bytes, creates the matching subclass and lets its fromBytes read the rest,
 * so fromBytes expects a stream positioned just after those two bytes. Strings and numbers carry
 * two-byte length prefixes written through DataConverter.
 */
package com.ixvatro.efa.gis;

import com.ixvatro.offline.data.io.DataConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;

public abstract class GISObject {
	/**
	 * Written first by toBytes; readObject rejects any other first byte.
	 */
	private static byte BINARY_FORMAT_ID = 4;

	public static GISObject readObject(ByteArrayInputStream bytes) throws Exception {
		GISObject object = null;

		// A value of -1 means the stream is exhausted, which yields null rather than an exception.
		int format = bytes.read();

		if (format == -1)
			return object;

		if (format != BINARY_FORMAT_ID) {
			throw new Exception("Unsupported format '" + format + "'!");
		}

		int gisType = bytes.read();

		// Type values come from GisType. An unknown value, including the generic 0, returns null
		// once the type byte has been consumed.
		if (gisType == GisType.GIS_TYPE_AREA.getValue()) {
			object = new Area();
			object.fromBytes(bytes);
		} else if (gisType == GisType.GIS_TYPE_STREET.getValue()) {
			Street street = new Street();
			street.fromBytes(bytes);
			object = street;
		} else if (gisType == GisType.GIS_TYPE_POINT.getValue()) {
			GISPoint point = new GISPoint();
			point.fromBytes(bytes);
			object = point;
		}

		return object;
	}

	/**
	 * Subclass constructors overwrite this so that toBytes writes their type byte.
	 */
	protected GisType gisType = GisType.GIS_TYPE_GENERIC;

	private String name, id;

	private final HashMap<String, String> attributes = new HashMap<String, String>();

	/**
	 * Not part of the byte format, so it goes back to STATE_DEFAULT after a write and a read.
	 */
	private DynamicState dynamicState = DynamicState.STATE_DEFAULT;

	private int level = 0;

	private int zIndex = 0;

	private long sortKey = 0;

	/**
	 * Default until setCenterCoordX or fromBytes runs.
	 */
	private double centerCoordX = -1.0;

	private double centerCoordY = -1.0;

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof GISObject)) {
			return false;
		}
		return ((GISObject) other).getID().equals(this.getID());
	}

	public void fromBytes(ByteArrayInputStream bytes) {
		// One buffer is reused for every field. It is replaced by a larger one only when a field
		// is longer than its current size, which starts at 1024 bytes.
		byte[] buffer = new byte[1024];

		DataConverter conv = DataConverter.getInstance();

		bytes.read(buffer, 0, 2);
		int idLength = conv.getWORD(buffer, 0);
		buffer = ensureCapacity(buffer, idLength);
		bytes.read(buffer, 0, idLength);
		// Strings are decoded with the platform default charset, the same one toBytes uses with
		// getBytes.
		setID(new String(buffer, 0, idLength));

		bytes.read(buffer, 0, 2);
		int nameLength = conv.getWORD(buffer, 0);
		buffer = ensureCapacity(buffer, nameLength);
		bytes.read(buffer, 0, nameLength);
		setName(new String(buffer, 0, nameLength));

		bytes.read(buffer, 0, 2);
		int centerCoordXLength = conv.getWORD(buffer, 0);
		buffer = ensureCapacity(buffer, centerCoordXLength);
		bytes.read(buffer, 0, centerCoordXLength);
		// The DWORD is read from offset 0 whatever the stated length. The value is in tenths, so
		// 123 becomes 12.3.
		long x = conv.getDWORD(buffer, 0);
		setCenterCoordX((double) x / 10.0);

		bytes.read(buffer, 0, 2);
		int centerCoordYLength = conv.getWORD(buffer, 0);
		buffer = ensureCapacity(buffer, centerCoordYLength);
		bytes.read(buffer, 0, centerCoordYLength);
		long y = conv.getDWORD(buffer, 0);
		setCenterCoordY((double) y / 10.0);

		bytes.read(buffer, 0, 2);
		// Here level is the byte length of the decimal text, not the level itself; for level 12 it
		// is 2.
		int level = conv.getWORD(buffer, 0);
		buffer = ensureCapacity(buffer, level);
		bytes.read(buffer, 0, level);
		setLevel(Integer.parseInt(new String(buffer, 0, level)));

		bytes.read(buffer, 0, 2);
		int zIndex = conv.getWORD(buffer, 0);
		buffer = ensureCapacity(buffer, zIndex);
		bytes.read(buffer, 0, zIndex);
		setzIndex(Integer.parseInt(new String(buffer, 0, zIndex)));

		bytes.read(buffer, 0, 2);
		int sortKeyLength = conv.getWORD(buffer, 0);
		buffer = ensureCapacity(buffer, sortKeyLength);
		bytes.read(buffer, 0, sortKeyLength);
		setSortKey(Long.parseLong(new String(buffer, 0, sortKeyLength)));

		bytes.read(buffer, 0, 2);
		// Attribute pairs follow, each a length-prefixed key and value; a repeated key keeps the
		// last value read.
		int numAttributes = conv.getWORD(buffer, 0);

		for (int i = 0; i < numAttributes; i++) {
			bytes.read(buffer, 0, 2);
			int keyLength = conv.getWORD(buffer, 0);
			buffer = ensureCapacity(buffer, keyLength);
			bytes.read(buffer, 0, keyLength);
			String key = new String(buffer, 0, keyLength);

			bytes.read(buffer, 0, 2);
			int valueLength = conv.getWORD(buffer, 0);
			buffer = ensureCapacity(buffer, valueLength);
			bytes.read(buffer, 0, valueLength);
			String value = new String(buffer, 0, valueLength);

			attributes.put(key, value);
		}

	}

	private static byte[] ensureCapacity(byte[] buffer, int length) {
		// Returns a new array of exactly length bytes only when the current one is too short, and
		// the old contents are not carried over.
		return length > buffer.length ? new byte[length] : buffer;
	}

	/**
	 * Live map; changes go straight into what toBytes writes.
	 */
	public HashMap<String, String> getAttributes() {
		return attributes;
	}

	public double getCenterCoordX() {
		return centerCoordX;
	}

	public double getCenterCoordY() {
		return centerCoordY;
	}

	public DynamicState getDynamicState() {
		return dynamicState;
	}

	public String getID() {
		return id;
	}

	public int getLevel() {
		return level;
	}

	public String getName() {
		return name;
	}

	public int getzIndex() {
		return zIndex;
	}

	public void setCenterCoordX(double centerCoordX) {
		this.centerCoordX = centerCoordX;
	}

	public void setCenterCoordY(double centerCoordY) {
		this.centerCoordY = centerCoordY;
	}

	public void setDynamicState(DynamicState dynamicState) {
		this.dynamicState = dynamicState;
	}

	public void setID(String id) {
		this.id = id;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setzIndex(int zIndex) {
		this.zIndex = zIndex;
	}

	public void toBytes(ByteArrayOutputStream bytes) throws IOException {
		DataConverter conv = DataConverter.getInstance();

		bytes.write(BINARY_FORMAT_ID);
		bytes.write(gisType.getValue());

		byte[] id = getID().getBytes();
		bytes.write(conv.WORDToBytes(id.length));
		bytes.write(id, 0, id.length);

		byte[] name = getName().getBytes();
		bytes.write(conv.WORDToBytes(name.length));
		bytes.write(name, 0, name.length);

		// The cast truncates toward zero, so 12.37 is stored as 123 and reads back as 12.3.
		long x = (long) (centerCoordX * 10);
		byte[] centerX = conv.DWORDToBytes(x);
		bytes.write(conv.WORDToBytes(centerX.length));
		bytes.write(centerX, 0, centerX.length);

		long y = (long) (centerCoordY * 10);
		byte[] centerY = conv.DWORDToBytes(y);
		bytes.write(conv.WORDToBytes(centerY.length));
		bytes.write(centerY, 0, centerY.length);

		// Level, z-index and sort key are stored as decimal text; for example, level 12 becomes
		// the two bytes of 12.
		byte[] level = String.valueOf(this.level).getBytes();
		bytes.write(conv.WORDToBytes(level.length));
		bytes.write(level, 0, level.length);

		byte[] zIndex = String.valueOf(this.zIndex).getBytes();
		bytes.write(conv.WORDToBytes(zIndex.length));
		bytes.write(zIndex, 0, zIndex.length);

		byte[] sortKey = String.valueOf(this.sortKey).getBytes();
		bytes.write(conv.WORDToBytes(sortKey.length));
		bytes.write(sortKey, 0, sortKey.length);

		bytes.write(conv.WORDToBytes(attributes.size()));

		// Key order follows HashMap iteration and isn't fixed. fromBytes puts the pairs into a
		// map, so reading doesn't depend on that order.
		for (String s : attributes.keySet()) {
			byte[] key = s.getBytes();
			bytes.write(conv.WORDToBytes(key.length));
			bytes.write(key, 0, key.length);

			byte[] val = attributes.get(s).getBytes();
			bytes.write(conv.WORDToBytes(val.length));
			bytes.write(val, 0, val.length);
		}
	}

	public long getSortKey() {
		return sortKey;
	}

	public void setSortKey(long sortKey) {
		this.sortKey = sortKey;
	}

	/**
	 * Display state kept only in memory; toBytes never writes it.
	 */
	public enum DynamicState {
		STATE_DEFAULT(0), STATE_HIGHLIGHTED(1), STATE_BEACON_NEARBY(2);

		private int value;

		private DynamicState(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * getValue is the type byte that toBytes writes and readObject matches.
	 */
	public enum GisType {
		GIS_TYPE_GENERIC(0), GIS_TYPE_STREET(1), GIS_TYPE_AREA(2), GIS_TYPE_POINT(3);

		private int value;

		private GisType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
}

package de.norlalin.htd.android.lib.util;

/**
 * Reads back strings written with GlobalUtil.lengthPrefixed: two digits of length, then the text.
 */
public class PrefixedStringReader {

	private final String data;
	private int pos = 0;

	public PrefixedStringReader(String data) {
		this.data = data;
	}

	/** The next string, or null at the end. */
	public String next() {
		if (pos + 2 > data.length())
			return null;
		int len = Integer.parseInt(data.substring(pos, pos + 2));
		String s = data.substring(pos + 2, pos + 2 + len);
		pos += 2 + len;
		return s;
	}
}

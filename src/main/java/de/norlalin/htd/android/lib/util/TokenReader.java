package de.norlalin.htd.android.lib.util;

/**
 * Reads the text that pauswahl.obj.Ticket2.serialize() writes: fixed-width numbers, one-digit flags
 * and tokens with a two-digit length in front (GlobalUtil.lengthPrefixed).
 */
public class TokenReader {

	private final String data;
	private int pos = 0;

	public TokenReader(String data) {
		this.data = data;
	}

	public String readChars(int count) {
		String s = data.substring(pos, pos + count);
		pos += count;
		return s;
	}

	public int readInt(int digits) {
		return Integer.parseInt(readChars(digits));
	}

	public boolean readFlag() {
		return readChars(1).equals("1");
	}

	public String readToken() {
		return readChars(readInt(2));
	}

	/** A number of the given width; def when the text ends before it. */
	public int readBits(int digits, int def) {
		if (pos + digits > data.length())
			return def;
		return readInt(digits);
	}
}

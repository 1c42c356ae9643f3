/*
 * Null-tolerant string checks and conversions. The empty tests treat null as empty, and the blank
 * tests also count whitespace-only text as blank. The escape and trim helpers turn null into "".
 * Several methods are aliases that only forward to isEmpty or isNotBlank.
 */
package de.norlalin.htd.android.lib.util;

import java.util.Vector;

/**
 * Small string helpers used throughout the library.
 */
public class StringUtils2 {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static boolean isNullOrEmpty(String s) {
		return isEmpty(s);
	}

	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean isNotBlank(String s) {
		return !isBlank(s);
	}

	public static boolean hasText(String s) {
		return isNotBlank(s);
	}

	public static boolean hasContent(String s) {
		return isNotBlank(s);
	}

	public static boolean isNumeric(String s) {
		if (isEmpty(s))
			return false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// A leading minus is accepted only when more characters follow, so "-" alone fails and
			// "-12" passes; Character.isDigit also accepts non-ASCII digits.
			if (!Character.isDigit(c) && !(i == 0 && c == '-' && s.length() > 1))
				return false;
		}
		return true;
	}

	/** Trims the text; null becomes "". */
	public static String clean(String s) {
		return s == null ? "" : s.trim();
	}

	/** Search input: trimmed, without characters that would break the XML request. */
	public static String checkInput(String s) {
		return clean(s).replaceAll("[<>&\"']", "");
	}

	public static String escapeXml(String s) {
		if (s == null)
			return "";
		// The & must be replaced first, or the & in entities produced by the later replacements
		// would be escaped a second time.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	/** Text for an HTML page: markup characters escaped, line breaks as <br>. */
	public static String toHtml(String s) {
		if (s == null)
			return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("\n", "<br>");
	}

	public static Vector<String> splitToVector(String s, String separator) {
		Vector<String> parts = new Vector<String>();
		if (isEmpty(s))
			return parts;
		int start = 0;
		int pos;
		// Example: "a,,b" split on "," gives "a", "" and "b"; a trailing separator adds a final
		// empty part.
		while ((pos = s.indexOf(separator, start)) >= 0) {
			parts.add(s.substring(start, pos));
			start = pos + separator.length();
		}
		parts.add(s.substring(start));
		return parts;
	}
}

package de.norlalin.htd.android.lib.util;

/**
 * Version strings.
 */
public class StringUtil {

	/** "1.2.3" into its parts; missing parts are "0", so there are always three. */
	public static String[] splitVersion(String version) {
		String[] parts = version.split("\\.");
		String[] result = new String[] { "0", "0", "0" };
		for (int i = 0; i < parts.length && i < 3; i++)
			result[i] = parts[i];
		return result;
	}
}

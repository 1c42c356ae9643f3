package de.norlalin.sys4.lib;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 for the mservice protocol: server answers that do not start with '<', logos, templates and
 * downloaded files come Base64 encoded.
 */
public class Base64Codec
{
	public static String encode(byte[] data)
	{
		return Base64.getEncoder().encodeToString(data);
	}

	/** Line breaks and other characters outside the alphabet are skipped. */
	public static byte[] decode(String data)
	{
		return Base64.getMimeDecoder().decode(data.getBytes(StandardCharsets.US_ASCII));
	}
}

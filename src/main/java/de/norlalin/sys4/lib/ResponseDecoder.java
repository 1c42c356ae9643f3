package de.norlalin.sys4.lib;

import java.util.Arrays;

/**
 * Decodes a ticket purchase response handed over by the host app (Base64 of the response XML).
 */
public class ResponseDecoder
{
	public static byte[] decode(byte[] data, int offset, int length)
	{
		return java.util.Base64.getMimeDecoder().decode(Arrays.copyOfRange(data, offset, offset + length));
	}
}

/*
 * Builds the organisation search request body. It loads the list_organisation_prozess.xml asset
 * template, puts the XML-escaped search text in place of the [SEARCHING_TEXT] placeholder and
 * stores the result in the inherited requestXml field. All of this happens in the constructor, so
 * the request is complete as soon as it exists.
 */
package de.norlalin.htd.ipsi;

import android.util.Log;

import de.norlalin.htd.android.lib.util.AppVersionInfo;
import de.norlalin.htd.android.lib.util.GlobalUtil;
import de.norlalin.htd.android.lib.util.MserviceRequest;
import de.norlalin.sys4.lib.Base64Codec;

public class OrganisationSearchRequest extends MserviceRequest {

	private String searchText = "";

	public OrganisationSearchRequest(String processName, String hbId, String pin,
			String command, String deviceId, boolean ignError, String searchText) {
		super(processName, hbId, pin, command, deviceId, ignError);
		// Must be assigned before buildSearchRequest runs, because that method reads it; a null
		// search text makes String.replace throw NullPointerException.
		this.searchText = searchText;
		buildSearchRequest();
	}

	private void buildSearchRequest() {

		String processXml = null;
		String base64requestToProcess = null;
		String temp = null;
		String requestToSend = null;

		processXml = AssetReader.readAsset(context, "list_organisation_prozess.xml");
		processXml = processXml.replace("[SEARCHING_TEXT]", escapeXml(this.searchText));

		// Writes the whole request, search text included, to the log at info level.
		Log.i("XmlRequestHandler", processXml);
		base64requestToProcess = Base64Codec.encode(processXml
				.getBytes());

		temp = new AppVersionInfo(context).getVersion();
		temp = GlobalUtil.lengthPrefixed(temp);		
		requestToSend = temp + "#"
				+ base64requestToProcess;

		// the request carries the plain process XML
		requestToSend = processXml;
		
		this.requestXml = requestToSend;
	}
	
	/**
	 * Escapes the five XML special characters; for example a<b&c becomes a&lt;b&amp;c.
	 */
	private static String escapeXml(String text) {
		if (text == null) {
			return null;
		}
		// Sized for the unescaped text; the builder grows as entities lengthen it, for example by
		// four characters for each &.
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Has nothing to do, because the constructor already built requestXml.
	 */
	@Override
	protected void prepare() {
		
	}

}

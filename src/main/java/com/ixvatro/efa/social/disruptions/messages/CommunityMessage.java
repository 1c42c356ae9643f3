/*
 * Shared helpers for community requests. body builds the JSON request from a user id plus
 * name/value pairs. parse reads the server's flat JSON answer into a response object supplied by
 * the caller, and stores any Permits value in the ProfileManager as a side effect.
 */
package com.ixvatro.efa.social.disruptions.messages;

import android.util.Log;

import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.CommunityResponse;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A community request whose answer holds only Code, Error and, when asked for, Permits.
 */
public class CommunityMessage {

	static final String USER_ID = "UserId";
	static final String REPORT_ID = "ReportId";
	static final String PERMITS = "Permits";

	/** The body with the user id and the other name/value pairs given. */
	static JSONObject body(String userId, Object... namesAndValues) throws JSONException {
		JSONObject json = new JSONObject();
		json.put(USER_ID, userId);
		// Arguments alternate name and value, so the count must be even and each name a String;
		// e.g. (REPORT_ID, 7) adds "ReportId": 7.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			json.put((String) namesAndValues[i], namesAndValues[i + 1]);
		}
		return json;
	}

	static <T extends CommunityResponse> T parse(InputStream jsonFile, T response, String tag) throws IOException {
		JsonParser parser = new JsonFactory().createJsonParser(jsonFile);
		try {
			parser.nextToken(); // {
			// Ends at the closing brace or at end of input; names match case-insensitively, and
			// unknown fields are ignored.
			while (parser.nextToken() != JsonToken.END_OBJECT && parser.getCurrentToken() != null) {
				String fieldname = parser.getCurrentName();
				parser.nextToken();
				if ("Code".equalsIgnoreCase(fieldname)) {
					response.setErrorCode(parser.getIntValue());
				} else if ("Error".equalsIgnoreCase(fieldname)) {
					response.setErrorMessage(parser.getText());
				} else if (PERMITS.equalsIgnoreCase(fieldname)) {
					ProfileManager.getInstance().setMobileCommunityPermits(parser.getIntValue());
				}
			}
		} catch (IOException ex) {
			// String.valueOf logs a null message as "null"; the exception is then rethrown to the
			// caller.
			Log.e(tag, String.valueOf(ex.getMessage()));
			throw ex;
		} finally {
			parser.close();
		}
		return response;
	}
}

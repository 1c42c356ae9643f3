package com.ixvatro.efa.social.disruptions.messages;

import android.util.Log;

import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.CreateRatingResponse;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's rating of a community report (1 = correct, 0 = incorrect): request body and answer parser.
 */
public class CreateRatingMessage {

	private static final String TAG = "CreateRatingMessage";

	private static final String USER_ID = "UserId";
	private static final String REPORT_ID = "ReportId";
	private static final String CODE = "Code";
	private static final String ERROR = "Error";
	private static final String PERMITS = "Permits";

	/**
	 * Permits is sent only when asked for, the same as in CreateReportMessage.
	 */
	public static JSONObject createJson(float value, String content, int reportId, String userId, boolean getPermits) throws JSONException {
		JSONObject json = new JSONObject();
		json.put(CreateReportMessage.VALUE, value);
		json.put(CreateReportMessage.CONTENT, content);
		json.put(REPORT_ID, reportId);
		json.put(USER_ID, userId);
		if (getPermits) {
			json.put(PERMITS, getPermits);
		}
		return json;
	}

	public static CreateRatingResponse parseResponse(InputStream jsonFile) throws IOException {
		CreateRatingResponse response = new CreateRatingResponse();
		JsonParser parser = new JsonFactory().createJsonParser(jsonFile);
		try {
			parser.nextToken(); // {
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String fieldname = parser.getCurrentName();
				parser.nextToken();
				if (CODE.equalsIgnoreCase(fieldname)) {
					response.setErrorCode(parser.getIntValue());
				} else if (ERROR.equalsIgnoreCase(fieldname)) {
					response.setErrorMessage(parser.getText());
				} else if (PERMITS.equalsIgnoreCase(fieldname)) {
					ProfileManager.getInstance().setMobileCommunityPermits(parser.getIntValue());
				}
			}
		} catch (IOException ex) {
			Log.e(TAG, String.valueOf(ex.getMessage()));
			throw ex;
		} finally {
			parser.close();
		}
		return response;
	}
}

package com.ixvatro.efa.social.disruptions.messages;

import com.ixvatro.efa.social.disruptions.data.CreateRatingResponse;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's rating of a community report (1 = correct, 0 = incorrect): request body and answer parser.
 */
public class CreateRatingMessage extends CommunityMessage {

	/**
	 * Permits is sent only when asked for, the same as in CreateReportMessage.
	 */
	public static JSONObject createJson(float value, String content, int reportId, String userId, boolean getPermits) throws JSONException {
		JSONObject json = body(userId, CreateReportMessage.VALUE, value, CreateReportMessage.CONTENT, content, REPORT_ID, reportId);
		if (getPermits) {
			json.put(PERMITS, getPermits);
		}
		return json;
	}

	public static CreateRatingResponse parseResponse(InputStream jsonFile) throws IOException {
		return parse(jsonFile, new CreateRatingResponse(), "CreateRatingMessage");
	}
}

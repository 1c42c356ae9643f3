package com.ixvatro.efa.social.disruptions.messages;

import com.ixvatro.efa.social.disruptions.data.ReportAbuseResponse;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's report that a community report is abusive: request body and answer parser.
 */
public class ReportAbuseMessage extends CommunityMessage {

	public static JSONObject createJson(String userId, int reportId) throws JSONException {
		return body(userId, REPORT_ID, reportId);
	}

	public static ReportAbuseResponse parseResponse(InputStream jsonFile) throws IOException {
		return parse(jsonFile, new ReportAbuseResponse(), "ReportAbuseMessage");
	}
}

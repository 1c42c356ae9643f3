/*
 * Builds and reads the JSON messages for creating disruption reports. createJson makes a
 * single-report request with content, user id, references as Type/Data objects and an optional
 * permits flag. createBatchRequest puts several reports, each with content, type and references,
 * into one Reports array next to the user id. parseResponse reads the reply into a
 * CreateReportResponse and stores any returned permits value in the ProfileManager singleton.
 * Field names in the reply are matched without regard to case.
 */
package com.ixvatro.efa.social.disruptions.messages;

import android.util.Log;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.CreateReportResponse;
import com.ixvatro.efa.social.disruptions.data.Reference;
import com.ixvatro.efa.social.disruptions.data.Report;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateReportMessage {

	private static final String TAG = "CreateReportMessage";
	
	private static final String USER_ID = "UserId";
	private static final String CODE = "Code";
	private static final String ERROR = "Error";
	private static final String REFERENCES = "References";
	private static final String REPORTS = "Reports";
	private static final String REPORT_ID = "ReportId";
	private static final String PERMITS = "Permits";

	public static final String TYPE = "Type";
	public static final String DATA = "Data";
	public static final String CONTENT = "Content";

	public static final String STOP = "Stop";
	public static final String LINE = "Line";
	public static final String VALUE = "Value";
	public static final String NOTE = "Note";

	/**
	 * The references list must not be null, since the for-each loop dereferences it. Permits is
	 * added only when getPermits is true, so false means the key is absent, not sent as false.
	 */
	public static JSONObject createJson(String content, List<Reference> referencesList, String userId, boolean getPermits) throws JSONException {		
		JSONObject json = new JSONObject();

		try {
			JSONArray referencesJsonArray = new JSONArray();

			json.put(CONTENT, content);
			json.put(USER_ID, userId);
			for (Reference reference: referencesList) {
				JSONObject referenceJson = new JSONObject();
				referenceJson.put(TYPE, reference.getType());
				referenceJson.put(DATA, reference.getData());
				referencesJsonArray.put(referenceJson);
			}
			json.put(REFERENCES, referencesJsonArray);
			
			if (getPermits) {
				json.put(PERMITS, getPermits);
			}
			
			return json;
		}
		catch (JSONException ex) {
			// Logged, then rethrown, so the caller still sees the failure.
			Log.e(TAG, ex.getMessage());
			throw ex;
		}
	}

	/**
	 * Reads the whole stream into memory first, then parses the resulting string.
	 */
	public static CreateReportResponse parseResponse(InputStream jsonFile) throws IOException{
		
		JsonFactory factory = new JsonFactory();
		JsonParser parser = null;
		CreateReportResponse response =  new CreateReportResponse();

		try {
			byte[]  b = HttpRequest.readStreamToArray(jsonFile);
			String jsonString = new String(b);
			parser = factory.createJsonParser(jsonString);

			parser.nextToken(); // {

			// Stops at the top-level closing brace, or at end of input, where the current token is
			// null; a truncated reply therefore ends the loop instead of running on.
			while (parser.nextToken() != JsonToken.END_OBJECT && parser.getCurrentToken() != null) {

				String fieldname = parser.getCurrentName();

				if (fieldname != null) {
					// Comparing upper-cased names lets "reportId", "REPORTID" and "ReportId" all
					// match.
					if (REPORT_ID.toUpperCase().equals(fieldname.toUpperCase())) {
						parser.nextValue();
						response.setReportId(parser.getIntValue());
					}
					else if (CODE.toUpperCase().equals(fieldname.toUpperCase())) {
						parser.nextValue();
						response.setErrorCode(parser.getIntValue());
					}
					else if (ERROR.toUpperCase().equals(fieldname.toUpperCase())) {
						parser.nextValue();
						response.setErrorMessage(parser.getText());
					}
					else if (PERMITS.toUpperCase().equals(fieldname.toUpperCase())) {
						parser.nextValue();
						// The permits value goes into the profile, not into the response object.
						ProfileManager.getInstance().setMobileCommunityPermits(parser.getIntValue());						
					}
				}
			}
		}
		catch (JsonParseException ex) {
			Log.e(TAG, ex.getMessage());
			throw ex;
		}
		catch (IOException ex) {
			Log.e(TAG, ex.getMessage());
			throw ex;
		}
		finally {
			// The parser is closed whether parsing succeeded or threw; an error while closing is
			// only printed, so it never replaces the original exception or the returned response.
			if (parser != null)
				try {
					parser.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return response;	
	}

	/**
	 * A JSONException here is printed rather than thrown, and whatever was put into the object up
	 * to that point is returned.
	 */
	public static JSONObject createBatchRequest(ArrayList<Report> reports, String userId) {
		JSONObject json = new JSONObject();

		JSONArray reportsJsonArray = new JSONArray();
		try {
			for (Report report: reports) {
				JSONObject reportJson = new JSONObject();
				reportJson.put(CreateReportMessage.CONTENT, report.getContent());
				// Each report carries its own Type, taken from Report.getType, which only setType
				// fills.
				reportJson.put(CreateReportMessage.TYPE, report.getType());

				JSONArray referencesJsonArray = new JSONArray();
				for (Reference reference: report.getReferencesList()) {
					JSONObject referenceJson = new JSONObject();
					referenceJson.put(CreateReportMessage.TYPE, reference.getType());
					referenceJson.put(CreateReportMessage.DATA, reference.getData());
					referencesJsonArray.put(referenceJson);
				}
				reportJson.put(CreateReportMessage.REFERENCES, referencesJsonArray);

				reportsJsonArray.put(reportJson);
			}

			json.put(CreateReportMessage.REPORTS, reportsJsonArray);
			json.put(CreateReportMessage.USER_ID, userId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}   
}

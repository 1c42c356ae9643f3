/*
 * Builds the request for fetching disruption reports and parses the reply into a
 * GetReportsResponse. createJson sends the user id plus an optional permits flag. parseResponse
 * reads the reply as a token stream. A Reports array becomes Report objects with their references;
 * Code and Error go to the response, and Permits goes to the ProfileManager singleton. All field
 * names are compared case-insensitively.
 */
package com.ixvatro.efa.social.disruptions.messages;

import android.util.Log;

import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.GetReportsResponse;
import com.ixvatro.efa.social.disruptions.data.Reference;
import com.ixvatro.efa.social.disruptions.data.Report;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONException;
import org.json.JSONObject;

public class GetReportsMessage {
	
	private final static String TAG = "GetReportsMessage";

	private static final String CODE = "Code";
	private static final String ERROR = "Error";
	private static final String REFERENCES = "References";
	private static final String REPORTS = "Reports";

	private static final String AMOUNT_RATINGS = "AmountRatings";
	public static final String CONTENT = "Content";
	public static final String CREATOR_NAME = "CreatorName";
	public static final String CREATOR = "Creator";
	private static final String ID = "Id";
	public static final String LIABILITY = "Liability";
	public static final String TYPE = "Type";
	public static final String DATA = "Data";
	private static final String PERMITS = "Permits";
	private static final String USER_ID = "UserId";
	
	/**
	 * Permits is added only when getPermits is true, so the value actually sent is always true.
	 */
	public static JSONObject createJson(String userId, boolean getPermits) throws JSONException {		
		JSONObject json = new JSONObject();

		try {
			json.put(USER_ID, userId);
			
			if (getPermits) {
				json.put(PERMITS, getPermits);
			}
			
			return json;
		}
		catch (JSONException ex) {
			Log.e(TAG, ex.getMessage());
			throw ex;
		}
	}

	public static GetReportsResponse parseResponse(InputStream jsonFile) throws IOException{
		
		JsonFactory factory = new JsonFactory();

		JsonParser parser = null;
		GetReportsResponse response =  new GetReportsResponse();

		try {

			// Parses directly from the stream, unlike CreateReportMessage, which buffers the whole
			// body first.
			parser = factory.createJsonParser(jsonFile);

			parser.nextToken(); // {

			while (parser.nextToken() != JsonToken.END_OBJECT && parser.getCurrentToken() != null) {

				String fieldname = parser.getCurrentName();
				// Moves onto the field's value, so for Reports the current token is the array
				// start and the next nextToken lands on a report's opening brace or on the array
				// end.
				parser.nextToken();

				if (REPORTS.toUpperCase().equals(fieldname.toUpperCase())) {
					// Each pass reads one report object, from its opening brace to its closing
					// brace, until the Reports array closes.
					while (parser.nextToken() != JsonToken.END_ARRAY) {

						Report r = new Report();

						while (parser.nextToken() != JsonToken.END_OBJECT) {
							String reportFieldName = parser.getCurrentName();
							parser.nextToken();
							// The token after the field name is already the value, so the getters
							// below read it without calling nextValue.
							if (ID.toUpperCase().equals(reportFieldName.toUpperCase())) {
								r.setId(parser.getIntValue());
							}
							else if (CONTENT.toUpperCase().equals(reportFieldName.toUpperCase())) {
								r.setContent(parser.getText());
							}
							else if (LIABILITY.toUpperCase().equals(reportFieldName.toUpperCase())) {
								r.setLiability(parser.getFloatValue());
							}
							else if (AMOUNT_RATINGS.toUpperCase().equals(reportFieldName.toUpperCase())) {
								r.setRating(parser.getIntValue());
							}
							else if (CREATOR.toUpperCase().equals(reportFieldName.toUpperCase())) {
								r.setCreator(parser.getBooleanValue());
							}
							else if (REFERENCES.toUpperCase().equals(reportFieldName.toUpperCase())) {
								// References is an array of objects with Type and Data; each
								// parsed Reference is appended to the list the Report constructor
								// created.
								while (parser.nextToken() != JsonToken.END_ARRAY) {
									Reference ref = new Reference();

									while (parser.nextToken() != JsonToken.END_OBJECT) {
										String refFieldName = parser.getCurrentName();
										parser.nextToken();
										if (GetReportsMessage.TYPE.toUpperCase().equals(refFieldName.toUpperCase())) {
											ref.setType(parser.getText());
										}
										else if (GetReportsMessage.DATA.toUpperCase().equals(refFieldName.toUpperCase())) {
											ref.setData(parser.getText());
										}
									}

									r.getReferencesList().add(ref);
								}
							}
						}
						// Reports are added in the order they appear in the reply.
						response.getReportList().add(r);
					}
				}
				else if (CODE.toUpperCase().equals(fieldname.toUpperCase())) {
					// Top-level values other than Reports are single tokens, already reached by
					// the nextToken that follows the field name.
					response.setErrorCode(parser.getIntValue());
				}
				else if (ERROR.toUpperCase().equals(fieldname.toUpperCase())) {
					response.setErrorMessage(parser.getText());
				}
				else if (PERMITS.toUpperCase().equals(fieldname.toUpperCase())) {
					ProfileManager.getInstance().setMobileCommunityPermits(parser.getIntValue());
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
			// The parser is closed on success and on failure; an error while closing is only
			// printed.
			if (parser != null)
				try {
					parser.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return response;	
	}
}

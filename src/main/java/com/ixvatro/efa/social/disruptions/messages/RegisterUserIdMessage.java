package com.ixvatro.efa.social.disruptions.messages;

import android.util.Log;

import com.ixvatro.efa.social.disruptions.data.RegisterUserIdResponse;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The registration of a new community user id: request body and answer parser.
 */
public class RegisterUserIdMessage {

	private static final String TAG = "RegisterUserIdMessage";

	private static final String USER_ID = "UserId";
	private static final String CODE = "Code";
	private static final String ERROR = "Error";

	public static JSONObject createJson(String userId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put(USER_ID, userId);
		return json;
	}

	public static RegisterUserIdResponse parseResponse(InputStream jsonFile) throws IOException {
		RegisterUserIdResponse response = new RegisterUserIdResponse();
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

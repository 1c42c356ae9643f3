package com.ixvatro.efa.social.disruptions.messages;

import com.ixvatro.efa.social.disruptions.data.RegisterUserIdResponse;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The registration of a new community user id: request body and answer parser.
 */
public class RegisterUserIdMessage extends CommunityMessage {

	public static JSONObject createJson(String userId) throws JSONException {
		return body(userId);
	}

	public static RegisterUserIdResponse parseResponse(InputStream jsonFile) throws IOException {
		return parse(jsonFile, new RegisterUserIdResponse(), "RegisterUserIdMessage");
	}
}

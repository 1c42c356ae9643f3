package com.ixvatro.efa.social.disruptions.data;

/**
 * The community server's answer: an error code (0 = done) and message.
 */
public class CommunityResponse {

	private int errorCode;

	private String errorMessage;

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}

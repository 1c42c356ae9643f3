package com.ixvatro.efa.content;

/**
 * An error message the journey-planner server reported in a response: its code, text and the server
 * module that raised it.
 */
public class EfaError {

	private int code;

	private String message;

	private String sourceModule;

	public EfaError() {
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setSourceModule(String sourceModule) {
		this.sourceModule = sourceModule;
	}
}

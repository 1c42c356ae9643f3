/*
 * Holds a sign's type, text and URL in mutable fields, each null until its setter is called.
 */
package com.ixvatro.efa.basic;

public class Sign {
	
	public enum SignType {
		UNKNOWN_SIGN_TYPE,
		DIRECTION,
		ROUTE_ID,
		EXIT_NUMBER
	}

	private SignType type = null;
	private String text = null;
	private String url = null;

	public String getText() {
		return this.text;
	}

	public SignType getType() {
		return this.type;
	}

	public String getUrl() {
		return this.url;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setType(SignType type) {
		this.type = type;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}

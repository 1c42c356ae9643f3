package com.ixvatro.common.util;

/**
 * A request failure as shown to the user: a short header and a longer description.
 */
public class MDVHttpRequestError {
	private final String header;
	private final String description;

	public MDVHttpRequestError(String header, String description) {
		this.header = header;
		this.description = description;
	}

	public String getHeader() {
		return header;
	}

	public String getDescription() {
		return description;
	}
}

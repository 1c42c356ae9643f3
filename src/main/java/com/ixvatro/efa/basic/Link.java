package com.ixvatro.efa.basic;

import java.io.Serializable;

/**
 * A hyperlink attached to a stop, a note or a line (label, type such as "SM" for a stop map, and URL).
 */
public class Link implements Serializable {

	private static final long serialVersionUID = 1L;

	private String label;

	private String type;

	private String url;

	public Link() {
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}

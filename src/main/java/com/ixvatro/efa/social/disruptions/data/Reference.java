/*
 * Value object pairing a reference type with its data string; it is serializable and compared by
 * both fields.
 */
package com.ixvatro.efa.social.disruptions.data;

import java.io.Serializable;

/**
 * What a community report refers to: a type ("Stop", "Line" or "Note") and its data (a JSON string).
 */
public class Reference implements Serializable {

	private static final long serialVersionUID = 1L;

	private String type;

	private String data;

	public Reference() {
	}

	public Reference(String type, String data) {
		this.type = type;
		this.data = data;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Reference)) {
			return false;
		}
		Reference r = (Reference) o;
		// Both fields are compared null-safely, so two references with a null type and equal data
		// are equal.
		return (type == null ? r.type == null : type.equals(r.type))
				&& (data == null ? r.data == null : data.equals(r.data));
	}

	@Override
	public int hashCode() {
		// A null field counts as 0, so two null fields hash to 0; otherwise the hash is 31 times
		// the type's hash plus the data's hash.
		return (type == null ? 0 : type.hashCode()) * 31 + (data == null ? 0 : data.hashCode());
	}
}

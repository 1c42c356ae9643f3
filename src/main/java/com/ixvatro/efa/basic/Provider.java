package com.ixvatro.efa.basic;

/**
 * A source of disruption notes, known by its name (Note.getProvider()).
 */
public class Provider {

	private final String name;

	public Provider(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}

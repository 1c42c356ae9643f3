package com.ixvatro.common.commands;

import java.util.HashMap;

/**
 * A named UI command (e.g. "SHOW_PAGE") with named parameters, passed from views to their
 * controller.
 */
public class Command {
	private final String command;
	private final HashMap<String, Object> parameters = new HashMap<String, Object>();

	public Command(String command) {
		this.command = command;
	}

	public String getCommand() {
		return command;
	}

	public Object getParameter(String key) {
		return parameters.get(key);
	}

	public boolean hasParameter(String key) {
		return parameters.containsKey(key);
	}

	public void setParameter(String key, Object value) {
		parameters.put(key, value);
	}
}

package com.ixvatro.common;

import standin.StandInServer;

/** The stand-in server for the common tests, on any free port when another test run holds its own. */
public final class CommonStandIn {

	private CommonStandIn() {
	}

	public static StandInServer start() {
		try {
			return StandInServer.start();
		} catch (IllegalStateException portTaken) {
			System.setProperty("standin.port", "0");
			return StandInServer.start();
		}
	}
}

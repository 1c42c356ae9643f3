package com.ixvatro.MdvCompanion;

import android.app.Activity;

import com.beyondar.android.world.World;

/**
 * Builds the world of the augmented-reality view: it starts empty, and the view adds the stops and
 * POIs around the user as its coordinate requests answer.
 */
public class MDVWorldHelper {

	public static World generateObjects(Activity activity) {
		return new World(activity);
	}
}

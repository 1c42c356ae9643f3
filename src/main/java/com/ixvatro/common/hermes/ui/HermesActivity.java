package com.ixvatro.common.hermes.ui;

import android.app.Activity;

import com.ixvatro.efa.basic.Odv;

/**
 * The activity that hosts the (deprecated) HERMES screen of HermesController.
 */
public abstract class HermesActivity extends Activity {

	public abstract void localTimeMatchesServerTime(boolean correct);

	public abstract void onTurnedOffAutomatically();

	public abstract void replanTrip(Odv origin, Odv destination);
}

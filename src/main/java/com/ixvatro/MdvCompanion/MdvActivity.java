/*
 * Base activity that holds a reference to its current MdvFragment; it stays null until
 * setCurrentFragment is called and is replaced on each call.
 */
package com.ixvatro.MdvCompanion;

import android.support.v7.app.AppCompatActivity;

import com.ixvatro.MdvCompanion.fragments.MdvFragment;

public abstract class MdvActivity extends AppCompatActivity {

	protected MdvFragment currentFragment;

	public MdvFragment getCurrentFragment() {
		return currentFragment;
	}

	public void setCurrentFragment(MdvFragment newFragment) {
		this.currentFragment = newFragment;
	}

}

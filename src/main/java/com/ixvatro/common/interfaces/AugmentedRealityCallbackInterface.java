package com.ixvatro.common.interfaces;

/**
 * Lets the augmented reality page ask its activity to show another page.
 */
public interface AugmentedRealityCallbackInterface {
	public void showPage(String tag);
}

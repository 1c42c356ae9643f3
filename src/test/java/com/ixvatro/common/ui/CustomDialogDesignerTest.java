/*
 * Builds a CustomDialogDesigner whose two buttons share one listener and shows it in a Robolectric
 * activity. The test finds the buttons by their label in the dialog window's view tree and clicks
 * "No" and then "Yes". The listener must receive BUTTON_NEGATIVE and then BUTTON_POSITIVE, in
 * click order.
 */
package com.ixvatro.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomDialogDesignerTest {

	/** A listener shared by both buttons tells cancel from confirm by the button code it is given. */
	@Test
	public void negativeButtonTellsItsListenerTheNegativeCode() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<Integer> pressed = new ArrayList<>();
		DialogInterface.OnClickListener shared = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				pressed.add(which);
			}
		};
		CustomDialogDesigner dialog = new CustomDialogDesigner.Builder(activity).setTitle("Delete?")
				.setPositiveButton("Yes", shared).setNegativeButton("No", shared).create();
		dialog.show();
		// Runs the work that show() queued on the main looper. The next assertion then requires
		// the "No" button to be shown with a nonzero width and height.
		ShadowLooper.idleMainLooper();
		Button no = find(dialog.getWindow().getDecorView(), "No");
		assertTrue(no.isShown() && no.getWidth() > 0 && no.getHeight() > 0);
		no.performClick();
		find(dialog.getWindow().getDecorView(), "Yes").performClick();
		assertEquals(List.of(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE), pressed);
	}

	/**
	 * Searches the view tree depth-first and returns the first Button whose text equals the label
	 * exactly, for example "No" but not "No!". It returns null when nothing matches, so a missing
	 * button makes the caller throw a NullPointerException.
	 */
	private static Button find(View v, String text) {
		if (v instanceof Button && text.contentEquals(((Button) v).getText()))
			return (Button) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button b = find(((ViewGroup) v).getChildAt(i), text);
				if (b != null)
					return b;
			}
		return null;
	}
}

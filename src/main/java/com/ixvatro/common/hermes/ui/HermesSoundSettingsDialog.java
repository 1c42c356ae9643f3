/*
 * The constructor builds the content: a radio group for the three sound modes, a welcome-message
 * check box and a seek bar for the deviation, each preset from the settings object. Nothing is
 * written until OK, which copies all three values back into that same object and then persists it.
 * Cancel leaves the object untouched.
 */
package com.ixvatro.common.hermes.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.hermes.HermesSettings;

/**
 * Edits the sound feedback, the welcome message and the allowed deviation from the route of the
 * given HermesSettings; OK writes them to the user preferences.
 */
public class HermesSoundSettingsDialog {

	/**
	 * The seek bar runs from 0 to 280, and every value read from it is shifted by MIN_DEVIATION,
	 * so progress 30 means 50 m.
	 */
	private static final int MIN_DEVIATION = 20;
	private static final int MAX_DEVIATION = 300;

	private final AlertDialog dialog;

	public HermesSoundSettingsDialog(Context context, final HermesSettings hermesSettings) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);

		final RadioGroup sound = new RadioGroup(context);
		int[] labels = { R.string.hermes_sound_none, R.string.hermes_sound_vibrate, R.string.hermes_sound_speech };
		int[] values = { HermesSettings.SOUND_SETTINGS_NO_SOUND, HermesSettings.SOUND_SETTINGS_VIBRATE,
				HermesSettings.SOUND_SETTINGS_SPEECH };
		for (int i = 0; i < labels.length; i++) {
			RadioButton rb = new RadioButton(context);
			// Ids 1 to 3 are distinct, so check and findViewById can find each button; the tag
			// carries the sound constant that is written back on OK.
			rb.setId(i + 1);
			rb.setText(labels[i]);
			rb.setTag(values[i]);
			sound.addView(rb);
			// If the stored value matches none of the three, no button starts checked.
			if (values[i] == hermesSettings.soundSettings)
				sound.check(rb.getId());
		}
		layout.addView(sound);

		final CheckBox welcome = new CheckBox(context);
		welcome.setText(R.string.hermes_speak_welcome_message);
		welcome.setChecked(hermesSettings.speakWelcomeMessage);
		layout.addView(welcome);

		final TextView deviationLabel = new TextView(context);
		final String deviationText = context.getString(R.string.hermes_max_deviation_from_route);
		layout.addView(deviationLabel);
		final SeekBar deviation = new SeekBar(context);
		deviation.setMax(MAX_DEVIATION - MIN_DEVIATION);
		deviation.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				deviationLabel.setText(deviationText + " " + (progress + MIN_DEVIATION) + " m");
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		// The seek bar clamps out-of-range settings: 10 m gives progress 0 (20 m), and 500 m gives
		// 280 (300 m).
		deviation.setProgress(Math.round(hermesSettings.maxDeviationFromRoute) - MIN_DEVIATION);
		// The label is set directly because setProgress fires no change callback when the progress
		// stays the same; for example, a stored 20 m leaves it at 0.
		deviationLabel.setText(deviationText + " " + (deviation.getProgress() + MIN_DEVIATION) + " m");
		layout.addView(deviation);

		dialog = new AlertDialog.Builder(context).setTitle(R.string.hermes_sound_settings).setView(layout)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						RadioButton checked = (RadioButton) sound.findViewById(sound.getCheckedRadioButtonId());
						// With no button checked, the old sound setting is kept.
						if (checked != null)
							hermesSettings.soundSettings = (Integer) checked.getTag();
						hermesSettings.speakWelcomeMessage = welcome.isChecked();
						hermesSettings.maxDeviationFromRoute = deviation.getProgress() + MIN_DEVIATION;
						hermesSettings.writeToUserPrefs();
					}
				}).setNegativeButton(R.string.cancel, null).create();
	}

	public void show() {
		dialog.show();
	}
}

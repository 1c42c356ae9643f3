package com.ixvatro.common.util;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Builds a view that explains an error (header and description) and offers one button per
 * possible remedy; a button runs its action.
 */
public class ErrorAssistant {

	public static View generateErrorAssistantView(Activity activity, String header, String description, ArrayList<String> actionLabels, ArrayList<Runnable> actions) {
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);

		TextView headerView = new TextView(activity);
		headerView.setText(header);
		headerView.setTextAppearance(activity, android.R.style.TextAppearance_Medium);
		layout.addView(headerView);

		TextView descriptionView = new TextView(activity);
		descriptionView.setText(description);
		layout.addView(descriptionView);

		for (int i = 0; actionLabels != null && i < actionLabels.size() && i < actions.size(); i++) {
			final Runnable action = actions.get(i);
			Button button = new Button(activity);
			button.setText(actionLabels.get(i));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					action.run();
				}
			});
			layout.addView(button);
		}
		return layout;
	}

	/**
	 * The same content, for use as a dialog's content view.
	 */
	public static View generateErrorAssistantDialog(Activity activity, String header, String description, ArrayList<String> actionLabels, ArrayList<Runnable> actions) {
		return generateErrorAssistantView(activity, header, description, actionLabels, actions);
	}
}

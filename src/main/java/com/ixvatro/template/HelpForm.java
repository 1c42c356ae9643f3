package com.ixvatro.template;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;

import com.ixvatro.common.R;
import com.ixvatro.MdvCompanion.fragments.HelpFormFragment;

/**
 * The help and info page as an activity of its own: it shows the app's HelpFormFragment.
 */
public class HelpForm extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout frame = new FrameLayout(this);
		frame.setId(R.id.help_form_container);
		setContentView(frame);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.help_form_container, new HelpFormFragment()).commit();
		}
	}
}

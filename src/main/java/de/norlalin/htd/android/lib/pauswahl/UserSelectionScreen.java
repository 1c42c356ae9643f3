package de.norlalin.htd.android.lib.pauswahl;

import android.widget.AdapterView;

import de.norlalin.htd.android.lib.pauswahl.base.SelectionBaseFragment;

public class UserSelectionScreen extends SelectionBaseFragment implements AdapterView.OnItemClickListener {

	public UserSelectionScreen() {
		// Type index 3 selects both the config item list and the ticket bit field.
		super(3);
	}

	@Override
	protected String getLogTag() {
		return "SelectUser";
	}
	
}

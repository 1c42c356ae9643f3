/*
 * Selection list for type index 2, inheriting everything from SelectionBaseFragment; it logs under
 * "SelectTime".
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.widget.AdapterView;

import de.norlalin.htd.android.lib.pauswahl.base.SelectionBaseFragment;

public class TimeSelectionScreen extends SelectionBaseFragment implements AdapterView.OnItemClickListener {

	public TimeSelectionScreen() {
		super(2);
	}

	@Override
	protected String getLogTag() {
		return "SelectTime";
	}
	
}

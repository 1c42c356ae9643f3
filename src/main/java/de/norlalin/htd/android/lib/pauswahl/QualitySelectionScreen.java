/*
 * Selection list for type index 5, with all behaviour inherited from SelectionBaseFragment; it
 * logs under "SelectQual".
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.widget.AdapterView;

import de.norlalin.htd.android.lib.pauswahl.base.SelectionBaseFragment;

public class QualitySelectionScreen extends SelectionBaseFragment implements AdapterView.OnItemClickListener {

	public QualitySelectionScreen() {
		super(5);
	}

	@Override
	protected String getLogTag() {
		return "SelectQual";
	}

}

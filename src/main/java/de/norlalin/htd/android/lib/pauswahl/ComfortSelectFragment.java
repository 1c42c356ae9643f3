package de.norlalin.htd.android.lib.pauswahl;

import android.widget.AdapterView;

import de.norlalin.htd.android.lib.util.TicketProperties;

import java.util.List;

public class ComfortSelectFragment extends de.norlalin.htd.android.lib.pauswahl.base.SelectionBaseFragment implements AdapterView.OnItemClickListener {

    public ComfortSelectFragment() {
        super(4);
    }

    @Override
	protected String getLogTag() {
		return "SelectComf";
	}

	@Override
	protected void autoSelect() {
		// No empty-string guard here: an empty comfort value matches the first item by startsWith.
		if (connector != null && connector.getComfort() != null) {
			String testString = connector.getComfort();
			
			// Assumes entries is non-null once a comfort value is set.
			for (TicketProperties i : (List<TicketProperties>) entries) {
				// The first item whose name starts with the comfort string is taken; order of
				// entries decides ties.
				if (i.getName().startsWith(testString)) {
					onEntrySelected(i, true);
					return;
				}
			}
		}
		super.autoSelect();
	}
}

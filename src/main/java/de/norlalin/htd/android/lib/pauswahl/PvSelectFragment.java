/*
 * First selection step: it picks an entry either through the connector's pv value or a tap. When
 * the connector's start function is 12, onResume starts a fresh selection, and a chosen entry's
 * values are copied into it. A fixed category order is then set and handed on as "nextParams" to
 * the next step. Otherwise the base class handles the choice.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.os.Bundle;
import android.widget.AdapterView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.AppController;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket2;
import de.norlalin.htd.android.lib.util.TicketProperties;

import java.util.List;

public class PvSelectFragment extends de.norlalin.htd.android.lib.pauswahl.base.SelectionBaseFragment implements AdapterView.OnItemClickListener {

    public PvSelectFragment() {
        super(0);
    }

    @Override
	protected String getLogTag() {
		return "SelectPv";
	}
	
	@Override
	protected void openNext(Bundle extras, boolean immediate) {
    	showTrackedFragment(ParamSelector.fromArguments(extras, this), immediate, getClass().getName());    	
	}

	@Override
	public void onEntrySelected(final TicketProperties ticketProperties, boolean immediate) {
		if (connector != null && connector.getStartFunction() == 12) {
			Ticket2 selection = AppController.getSelection();
			// Only as many slots as the entry holds are overwritten; the rest of selection.values
			// is left unchanged.
			System.arraycopy(ticketProperties.getValues(), 0, selection.values, 0, ticketProperties.getValues().length);
			selection.setCategories(new int[] {2,1,7,9,11,3,6,5,4,});
			AppController.setSelection(selection);
        	Bundle params = new Bundle();
        	params.putIntArray("nextParams", selection.getCategories());
        	selection.setParam(0, ticketProperties.getName());
        	openNext(params, immediate);
		} else {
			// The immediate argument is not passed on; false is always used here.
			super.onEntrySelected(ticketProperties, false);
		}
	}

	@Override
	protected void autoSelect() {
		if (connector != null && connector.getPv() != null && entries != null && !entries.isEmpty()) {
			for (TicketProperties i : (List<TicketProperties>) entries) {
				// Exact, case-sensitive name match; the first hit wins.
				if (i.getName().equals(connector.getPv())) {
					onEntrySelected(i, true);
					return;
				}
			}
		}
		super.autoSelect();
	} 
	
    @Override
    public void onResume () {
    	// Replaced before super.onResume, so the base class already sees the fresh selection.
    	if (connector != null && connector.getStartFunction() == 12) {
    		AppController.setSelection(new Ticket2());
    	}
    	super.onResume();
        setActionBarTitle(getString(R.string.select_pv_title));
    }
}

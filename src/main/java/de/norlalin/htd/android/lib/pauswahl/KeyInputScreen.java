/*
 * Offers a choice among month names for type index 6, replacing the base class's filtered config
 * list with a calendar-derived one. loadItems fills the inherited rows, which the base class's
 * onResume binds, and keeps the same names in vfdNames. A click position therefore maps back to
 * the name, which is stored on the shared selection before ParamSelector takes over.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import de.norlalin.htd.android.lib.AppController;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.pauswahl.base.SearchBaseFragment;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class KeyInputScreen extends SearchBaseFragment implements AdapterView.OnItemClickListener {

	private List vfdNames;
	
	public KeyInputScreen() {
		super(6);
	}

	@Override
	protected String getLogTag() {
		return "SelectVfd";
	}

	
	/**
	 * Months start at the current one and wrap round to the start. For example, current index 10
	 * with twelve names gives 10, 11, 0 … 9, which is then cut to 10 and 11.
	 */
	public void loadItems(Context context) {
		rows = new ArrayList();
		Hashtable monthNames = DateUtil.getMonthNames(context);
		
		Vector vtridListe = new Vector();
		Calendar cal = Calendar.getInstance();
		int cMon = cal.get(Calendar.MONTH);
		for(int i=cMon; i<monthNames.size(); i++) {
			vtridListe.addElement(monthNames.get("" + i)); // erst Rest des aktuellen Jahres
		}
		
		for(int i=0; i<cMon; i++) {
			vtridListe.addElement(monthNames.get(""+i)); // dann Anfang des Folgejahres
		}
		// If fewer than two names were collected, setSize pads the list with null elements, and
		// these appear as null titles.
		vtridListe.setSize(2); // nur die nächsten beiden Monate anbieten.

		vfdNames = vtridListe;
		Iterator vtridIter = vtridListe.iterator();
		
		while( vtridIter.hasNext() ) {
			Map item = new HashMap();
			item.put("icon", new Integer(R.drawable.ic_eintrag));
			item.put("title", (String)vtridIter.next());
			rows.add(item);
		}
	}
	
	
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		String vtrid = (String) vfdNames.get(position);
		AppController.getSelection().setParam(6, vtrid);		
		showFragment(ParamSelector.fromArguments(null, this));
	}
}

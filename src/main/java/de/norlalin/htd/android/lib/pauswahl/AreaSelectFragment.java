/*
 * Picks the area entry that matches the connector's area value, and falls back to the base
 * selection when none matches. Names are compared with their spaces removed.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.widget.AdapterView;

import de.norlalin.htd.android.lib.util.TicketProperties;

import java.util.List;

public class AreaSelectFragment extends
		de.norlalin.htd.android.lib.pauswahl.base.SelectionBaseFragment
		implements AdapterView.OnItemClickListener {

	public AreaSelectFragment () {
		super(1);
	}
	
	@Override
	protected String getLogTag() {
		return "SelectArea";
	}
	
	@Override
	protected void autoSelect() {
		if (connector != null && connector.getArea() != null && connector.getArea().length() > 0 && entries != null && !entries.isEmpty()) {
			String testString = connector.getArea();
			// With "3" only the entry "3" matches, not "31". With "31", the first name starting
			// with "31" is taken, unless it contains "(".
			boolean isPrefix = testString.length() > 1; // nur einzelne Ziffer -> vollständiger Vergleich.
			
			for (TicketProperties i : (List<TicketProperties>) entries) {
				String value = i.getName().replace(" ","");
				if (!isPrefix) {
					if (value.equals(testString)) {
						onEntrySelected(i, true);
						return;
					}
				} else if (value.startsWith(testString) && !value.contains("(")) {
					onEntrySelected(i, true);
					return;
				}
			}
		}
		super.autoSelect();
	}	

}

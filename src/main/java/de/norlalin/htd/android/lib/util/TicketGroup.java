/*
 * Named group of TicketEntry objects, comparable with both entries and other groups, so a mixed
 * list can be sorted.
 */
package de.norlalin.htd.android.lib.util;

import java.io.Serializable;
import java.util.Vector;

public class TicketGroup implements Serializable, Comparable  {
	private String groupName = "";
	private int groupId = -1;
	private Vector entries = new Vector();
	
	public String getGroupName() {
		return this.groupName;
	}

	public void setGroupId( int groupId ) {
		this.groupId = groupId;
	}

	public void addEntry( TicketEntry ticketEntry ) {
		this.entries.add( ticketEntry );
	}
	
	public void setGroupName( String groupName ) {
		this.groupName = groupName;
	}
	
	public Vector getEntries() {
		return this.entries;
	}

	/**
	 * Against an entry whose count equals groupId, this returns 1, so the group sorts after that
	 * entry. Otherwise names compare ignoring case, so group "bus" follows entry "Ahaus".
	 */
	public int compareTo( Object o ) {
		String objName = "";
		if ( o instanceof TicketEntry ){
			if(((TicketEntry)o).getCount()==this.groupId)
				return 1;
			objName = ((TicketEntry)o).getTitle();
		}
		else if ( o instanceof TicketGroup )
			objName = ((TicketGroup)o).getGroupName();
		
		return this.groupName.compareToIgnoreCase(objName);
	}
}

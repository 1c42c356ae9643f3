/*
 * Shares a single trip as a calendar entry. share() takes the first trip passed in through
 * setTrips and builds a title from its origin, its destination and its first via stop. It builds a
 * description from createContent, then starts an edit intent for a calendar event that spans the
 * planned departure and arrival. setContext must be called before share, because the title lookup
 * and the activity start both use the stored context. createContent pairs each vehicle boarding
 * with the next alighting.
 */
package com.ixvatro.efa.sharing.trips;

import android.content.Context;
import android.content.Intent;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.basic.TripEvent.Action;

import java.util.List;

public class TripCalendarProvider implements ShareableTripProvider {

	private Context context;
	private List<Trip> trips;
	
	/**
	 * Turns the events from TripEvent.generateFromTrip into paragraphs separated by blank lines,
	 * one for each start, walk or ride; other actions add nothing.
	 */
	private String createContent(Trip trip) {
		String content = "";
		
		List<TripEvent> tripEvents = TripEvent.generateFromTrip(trip, false);
		
		for (int i = 0; i < tripEvents.size(); i++) {
			TripEvent event = tripEvents.get(i);
			
			if (event.getAction() == Action.STARTING_AT) {
				content += I18n.get("TripAction." + event.getActionName()) + " " + event.getLocation().getFullName() + "\n\n";
			}
			else if (event.getAction() == Action.ENTER_VEHICLE) {
				TripEvent exitEvent = null;
				// Scans forward to the first EXIT_VEHICLE and advances the outer index with it, so
				// the outer loop never revisits the events up to and including the exit; if no
				// exit follows, i ends on the last index and the outer loop finishes.
				for (int j = i+1; j < tripEvents.size(); j++) {
					i++;
					
					if (tripEvents.get(j).getAction() == Action.EXIT_VEHICLE) {
						exitEvent = tripEvents.get(j);
						break;
					}
				}

				if (exitEvent != null) {
					String lineName = event.getDisplayLineName();
					String mot = "Mot_" + event.getMot();
					String motName = I18n.get(mot);
					// The mode name is put in front only when the lookup returned something
					// non-empty that differs from the key, so a raw key such as "Mot_4" never
					// appears in the text.
					if (!motName.equals(mot) && motName.length() > 0)
						lineName = motName + " " + lineName;
					
					// Produces a paragraph shaped like "<dep time> <mode> <line> <towards> -> <arr
					// time> <exit stop>", with both times formatted by the timeformat string
					// resource.
					content += DateTimeHelper.getTimeString(event.getPlannedTime(), context.getString(R.string.timeformat)) + " " + 
						lineName + " " + event.getTowardsText() + " -> " + 
						DateTimeHelper.getTimeString(exitEvent.getPlannedTime(), context.getString(R.string.timeformat)) + " " + 
						exitEvent.getLocation().getFullName() + "\n\n";
				}
			}
			else if (event.getAction() == Action.WALK) {
				content += I18n.get("TripAction." + event.getActionName()) + " " + event.getLocation().getFullName() + "\n\n";
			}
		}
		
		return content;
	}

	@Override
	public boolean areMultipleTripsSupported() {
		// share() uses only the first trip of the list.
		return false;
	}

	@Override
	public String getLabel() {
		return "ShareTripCalendar";
	}

	@Override
	public void setContext(Context context) {
		this.context = context;
	}
	
	@Override
	public void setTrips(List<Trip> trips) {
		this.trips = trips;
	}

	@Override
	public boolean share() {
		// Nothing is shared when no trips were set or the list is empty.
		if (trips == null || trips.size() == 0)
			return false;
		
		Trip trip = trips.get(0);
		
		String title = I18n.get("ShareTripsEmailHeader");
		// The header text is expected to carry <ORIGIN> and <DESTINATION> placeholders, which are
		// replaced by the stop names without platform.
		title = title.replaceAll("<ORIGIN>", trip.getOrigin().getFullNameWithoutPlatform());
		title = title.replaceAll("<DESTINATION>", trip.getDestination().getFullNameWithoutPlatform());
		// Only the first via index is named; its stop is the origin of the partial trip that
		// starts at that index.
		if (trip.getViaIndices().size() > 0) {
			title += " " + context.getResources().getString(R.string.via) + " " + trip.getPartialTrip(trip.getViaIndices().get(0)).getOrigin().getFullNameWithoutPlatform();
		}

		String content = createContent(trip);
		
		// ACTION_EDIT with the calendar event item type asks a calendar app to open a prefilled
		// event, timed by the trip's planned departure and arrival stamps.
		Intent intent = new Intent(Intent.ACTION_EDIT);
	    intent.setType("vnd.android.cursor.item/event");
	    intent.putExtra("title", title);
	    intent.putExtra("description", content);
	    intent.putExtra("beginTime", trip.getPlannedDepartureStamp());
	    intent.putExtra("endTime", trip.getPlannedArrivalStamp());
	    
	    context.startActivity(intent);
		
		return false;
	}
	

}

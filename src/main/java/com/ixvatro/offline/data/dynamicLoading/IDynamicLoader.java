/*
 * Declares what a backing store offers the data layer: each load method takes a record id and the
 * in-memory table it works on, the count getters report the store's table sizes, and importData
 * and initFromPermanentStorage are handed the shared lookup tables (service restriction to first
 * departures, line to first departures, service restrictions, note index). Tables typed
 * LastAccessRestrictedHashtable drop their least recently put or read entries once they exceed
 * their limit, so a record loaded into one can disappear later and need loading again.
 */
package com.ixvatro.offline.data.dynamicLoading;

import com.ixvatro.offline.data.AssignedStop;
import com.ixvatro.offline.data.ConnectionInfo;
import com.ixvatro.offline.data.Direction;
import com.ixvatro.offline.data.FirstDepartures;
import com.ixvatro.offline.data.JourneyPatternTime;
import com.ixvatro.offline.data.Note;
import com.ixvatro.offline.data.Place;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Loads table entries on demand from a persistent store into DataManager's tables. The counts
 * are those of the store.
 */
public interface IDynamicLoader {

	void loadAssignedStops(Integer connectionID, Hashtable<Integer, AssignedStop> assignedStops);

	void loadConnectionInfos(Integer connectionID, Hashtable<Integer, ArrayList<ConnectionInfo>> connectionInfos);

	/**
	 * loadDirections, loadNotes and loadPlaces are the only loaders that return a record; every
	 * other loader returns void.
	 */
	Direction loadDirections(short directionID, Hashtable<Short, Direction> directions);

	/**
	 * Takes two tables: the map from service restriction id to an inner map of Short keys to first
	 * departure ids, and the size-limited table of FirstDepartures records keyed by their Integer
	 * id.
	 */
	void loadFirstDepartures(Integer firstDepartureID, Hashtable<Short, Hashtable<Short, Integer>> serviceRestrictionToFirstDepartures, LastAccessRestrictedHashtable<Integer, FirstDepartures> firstDepartures);

	void loadJourneyPatternTimes(short journeyPatternID, LastAccessRestrictedHashtable<Short, JourneyPatternTime> journeyPatternTimes);

	void loadLines(Short lineID, Hashtable lines);

	void loadLineConnections(Short lineID, LastAccessRestrictedHashtable lineConnections);

	Note loadNotes(Short noteID, LastAccessRestrictedHashtable notes);

	void loadNoteIndices(Short noteIndexID, Hashtable noteIndex);

	Place loadPlaces(Short placeID, LastAccessRestrictedHashtable places);

	void loadPOIs(Short poiID, LastAccessRestrictedHashtable pois);

	void loadStops(Integer stopID, Hashtable stops);

	void loadStopConnections(Integer stopID, Hashtable stopConnections);

	int getAssignedStopsCount();

	int getConnectionInfoCount();

	int getDirectionsCount();

	int getFirstDeparturesCount();

	int getJourneyPatternCount();

	int getLineCount();

	int getLineConnectionCount();

	int getNoteCount();

	int getNoteIndexCount();

	int getPlaceCount();

	int getServiceRestrictionCount();

	int getStopCount();

	int getStopConnectionCount();

	ArrayList getFirstDepartureIDSForLine(short lineID);

	/**
	 * Takes several service restriction ids and one line id at once and returns the matching first
	 * departure ids as Integers.
	 */
	ArrayList<Integer> getFirstDeparturesForServiceRestrictions(short[] serviceRestrictionIDs, short lineID);

	boolean importData(String directory, Hashtable<Short, Hashtable<Short, Integer>> serviceRestrictionToFirstDepartures);

	boolean initFromPermanentStorage(Hashtable<Short, Hashtable<Short, Integer>> serviceRestrictionToFirstDepartures, Hashtable lineToFirstDepartures, Vector serviceRestrictions, Hashtable noteIndex);

	/** The values are strings: firstDay, firstValidDay, lastValidDay. */
	HashMap loadParameters();

	String getLastError();
}

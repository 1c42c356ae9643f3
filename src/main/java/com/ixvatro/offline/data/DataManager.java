/*
 * Holds the offline timetable tables (first departures, journey pattern times, lines, stops,
 * places, POIs, notes, directions, connections and service restrictions) in one shared instance
 * reached through getInstance. The tables are filled in one of two ways: loadData reads every
 * table from binary files into memory, while initFromPersistentStorage and
 * importIntoPersistentStorage hand the work to an IDynamicLoader set beforehand with
 * setDynamicLoader. Most ID getters look in their local table first and, on a miss with a loader
 * set, have the loader put the entry into that same table, so the tables act as caches. Every
 * count getter returns the loader's count whenever a loader is set. Alongside sit conversions
 * between yyyymmdd dates, hhmm times and UTC milliseconds, plus text dumps of some tables.
 */
package com.ixvatro.offline.data;

import android.content.Context;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.dynamicLoading.IDynamicLoader;
import com.ixvatro.offline.data.dynamicLoading.LastAccessRestrictedHashtable;
import com.ixvatro.offline.data.enumeration.DataEnumerator;
import com.ixvatro.offline.data.enumeration.IDataEnumerationListener;
import com.ixvatro.offline.data.io.DataConverter;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Vector;

public class DataManager {
	public static String DATA_VERSION = "8";
	public static String DATA_ENCODING = "UTF-8";
	
	private static DataManager instance = null;
	
	/**
	 * The numbers passed to these LastAccessRestrictedHashtable constructors are replaced by
	 * Integer.MAX_VALUE through setMaximalNumberOfElements in loadData; keys here are Integer
	 * first-departure IDs, and Short journey-pattern IDs in the next table.
	 */
	public final LastAccessRestrictedHashtable<Integer, FirstDepartures> firstDepartures = new LastAccessRestrictedHashtable<Integer, FirstDepartures>(5000);
	public final LastAccessRestrictedHashtable<Short, JourneyPatternTime> journeyPatternTimes = new LastAccessRestrictedHashtable<Short, JourneyPatternTime>(5000);
	/**
	 * Keyed by Short line ID, each value a LineConnection whose interchanges lead to other lines;
	 * read by getLineConnections, getInterchangeTime and DumpLineConnections.
	 */
	public final LastAccessRestrictedHashtable lineConnections = new LastAccessRestrictedHashtable(750);
	/**
	 * Short line ID to Line; a plain Hashtable, and nothing in this class removes its entries
	 * except clearData.
	 */
	public final Hashtable lines = new Hashtable();
	public final LastAccessRestrictedHashtable places = new LastAccessRestrictedHashtable(10);
	private final LastAccessRestrictedHashtable pois = new LastAccessRestrictedHashtable(20);
	/**
	 * Integer global stop ID to Stop; getStop(String) scans only the entries held here.
	 */
	public final Hashtable stops = new Hashtable();
	
	/**
	 * Integer stop ID to StopConnection; clearData leaves this table untouched.
	 */
	private final Hashtable stopConnections = new Hashtable();

	/**
	 * Short line ID to an ArrayList of Integer first-departure IDs, used by
	 * getFirstDepartureForLine when the loader gives no list; handed to
	 * FirstDepartures.loadFirstDepartures and to the loader's initFromPermanentStorage.
	 */
	private final Hashtable lineToFirstDepartures = new Hashtable();
	/**
	 * Service restriction ID to a map from line ID to one first-departure ID, so each restriction
	 * and line pair names at most one first departure; read by getFirstDeparturesIDs and handed to
	 * the loader during import and init.
	 */
	private final Hashtable<Short, Hashtable<Short, Integer>> serviceRestrictionToFirstDepartures = new Hashtable<Short, Hashtable<Short, Integer>>();
	
	/**
	 * Reference day passed to ServiceRestrictions.isValidOnDate; together with the next two fields
	 * it comes from the service-restriction file header in loadData or from loader parameters in
	 * initFromPersistentStorage, and clearData resets none of the three.
	 */
	private int firstDay;
	/**
	 * Compared by isValidInData against yyyymmdd values produced by getDate, as inclusive bounds.
	 */
	private int firstValidDay;
	private int lastValidDay;
	
	public final Hashtable<Short, Direction> directions = new Hashtable<Short, Direction>();
	/**
	 * Short note-index ID to NoteIndex; getNoteIndex(int, short) scans only the entries held here.
	 */
	public final Hashtable noteIndex = new Hashtable();
	private final LastAccessRestrictedHashtable notes = new LastAccessRestrictedHashtable();
	/**
	 * ServiceRestrictions objects searched linearly by getServiceRestrictions and
	 * getServiceRestrictionIdsForDate; kept when clearData is called with false.
	 */
	public final Vector serviceRestrictions = new Vector();

	/**
	 * Unit factors for the date and time conversions; one day is 86400 seconds, so addDaysToDate
	 * shifts by deltaDays * 86400000 milliseconds.
	 */
	public static final int secsPerDay = 86400;
	public static final int secsPerHour = 3600;
	public static final int secsPerMinute = 60;
	/**
	 * Set to true only at the end of a successful loadData or initFromPersistentStorage and back
	 * to false by clearData, so a load that throws leaves it false.
	 */
	private boolean readyForUse = false;
	
	/**
	 * Integer connection ID to AssignedStop, read through getAssignedStops; clearData leaves it
	 * untouched.
	 */
	private final Hashtable<Integer, AssignedStop> assignedStops = new Hashtable<Integer, AssignedStop>();
	
	/**
	 * Keyed by the two line IDs packed into one int as computed in getConnectionInfo; each value
	 * lists the ConnectionInfo entries for that line pair.
	 */
	public Hashtable<Integer, ArrayList<ConnectionInfo>> connectionInfos = new Hashtable<Integer, ArrayList<ConnectionInfo>>();
	
	/**
	 * Maps an IDataEnumerationListener to its DataEnumerator; stopStopEnumeration consults and
	 * prunes it.
	 */
	private final Hashtable dataEnumerationListeners = new Hashtable();
	/**
	 * When null, every getter answers from the local tables alone; when set, misses are loaded
	 * through it and counts come from it.
	 */
	private IDynamicLoader dynamicLoader = null;
	
	/**
	 * Incremented on each getDirection call and never reset in this class.
	 */
	public static int CallsGetDirection = 0;
	
    /**
     * Maps every ID in idList to the same boxed index; an ID already in dataRegistry, or repeated
     * in the list, ends up with this index because put overwrites. An empty list leaves the
     * registry unchanged.
     */
    public static void addToDataRegistry(HashMap dataRegistry, ArrayList idList, int index)
    {
    	Integer indexObj = new Integer(index);
    
    	for (int i=0; i<idList.size(); i++)
    		dataRegistry.put(idList.get(i), indexObj);
    }
    
    private DataManager() {
    }
	
	/**
	 * Goes through midnight UTC of date in milliseconds and back, so month and year rollovers come
	 * from getDate. Example: 20240228 is day 19781 after the epoch, plus 2 gives 19783, which
	 * getDate turns into 20240301 because 2024 counts as a leap year. Negative deltaDays move
	 * backward the same way.
	 */
	public int addDaysToDate(int date, int deltaDays) {
		long dateMillis = getMillis(date, 0);
		dateMillis+=((long)deltaDays)*secsPerDay*1000; 
		return getDate(dateMillis);
	}
	
    /**
     * Runs CheckHashMap on the stops table only.
     */
    public void CheckDataDistribution()
    {
    	CheckHashMap(stops, "stops");
    }
    
    /**
     * Prints the record count and a collision count for a table whose keys must all be Integer,
     * since each key is cast to Integer and any other key type throws ClassCastException.
     */
    public void CheckHashMap(Hashtable dataHashMap, String dataName)
    {
    	System.out.println(dataName + " HashMap: " );
    	System.out.println(dataHashMap.size() + " records");
    	
    	int numCollisions = 0;
    	Hashtable ht = new Hashtable();
    	
    	Iterator it = dataHashMap.keySet().iterator();
    	Integer curKey;
    	Integer curHash;
    	
    	while (it.hasNext())
    	{
    		curKey = (Integer) it.next();
    		
    		curHash = new Integer(curKey.hashCode());
    		
    		if (ht.containsKey(curHash))
    		{
    			numCollisions++;
    			ht.put(curHash, ht.get(new Integer(curHash.intValue() + 1)));
    		}
    	}
    	
    	System.out.println(numCollisions + " collisions");
    }
    
    /**
     * Empties the tables tied to the current data set; with independentFromService true it also
     * empties the line-to-first-departure lists, the service restrictions and their
     * first-departure table, which a false argument keeps. Either way stopConnections,
     * connectionInfos, assignedStops, the enumeration listeners and the three day fields stay as
     * they are, and readyForUse becomes false.
     */
    public void clearData(boolean independentFromService)
    {
		System.out.println("Clearing data...");
    	
    	directions.clear();
    	firstDepartures.clear();
    	journeyPatternTimes.clear();
    	notes.clear();
    	noteIndex.clear();
    	lineConnections.clear();
    	lines.clear();
    	places.clear();
    	pois.clear();
    	stops.clear();
    	
    	if (independentFromService)
    	{
        	lineToFirstDepartures.clear();
        	serviceRestrictions.removeAllElements();
        	serviceRestrictionToFirstDepartures.clear();
    	}
    	
		readyForUse = false;
    }
    
    /**
     * Writes one text line per interchange of each line connection held in lineConnections to
     * dumpDirectory\LineConnections.<network>.txt, joining directory and name with a backslash. A
     * line reads lineID:fromStop->targetLine(minutes min), e.g. 12:3401->7(3min)3402. An
     * IOException is printed rather than thrown.
     */
    public void DumpLineConnections(String network, String dumpDirectory)
    {
    	FileWriter outWriter = null;
    	
    	String outFileName = dumpDirectory + "\\LineConnections." + network + ".txt";
    	
		try
		{
			outWriter = new FileWriter(outFileName);

			Iterator it = lineConnections.keySet().iterator();
			Short curLineID;
			LineConnection curLineConn;			
			LineConnection.Interchange[] curInterArray;
			LineConnection.Interchange curInter;			
					
			while (it.hasNext())
			{
				curLineID = (Short) it.next();
				curLineConn = (LineConnection) lineConnections.get(curLineID);
				curInterArray = curLineConn.interchanges;
				
				for (int i=0; i<curInterArray.length; i++)
				{
					curInter = curInterArray[i];

					// Same-stop interchanges omit the destination stop; others append it right
					// after the time.
					if (curInter.fromStopID==curInter.toStopID)
						outWriter.write(curLineID + ":" +  curInter.fromStopID + "->" + curInter.targetLineID + "(" + curInter.interchangeTime + "min)\n");
					else
						outWriter.write(curLineID + ":" +  curInter.fromStopID + "->" + curInter.targetLineID + "(" + curInter.interchangeTime + "min)" + curInter.toStopID + "\n");
				}
			}
		} 
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
		finally
		{
			// Closing in finally releases the file even after a write error; a failing close is
			// ignored and then no success message is printed.
			if (outWriter!=null)
			{
				try
				{
					outWriter.close();
					
					System.out.println("Dump " + outFileName + " written");				
				}
				catch (IOException ioe)
				{
				}
			}
		}    	
    }    

    /**
     * Writes id, name, motType and vmIndex of each Line in the lines table, one per text line, to
     * dumpDirectory\Lines.<network>.txt; errors are handled as in DumpLineConnections.
     */
    public void DumpLines(String network, String dumpDirectory)
    {
    	FileWriter outWriter = null;
    	
    	String outFileName = dumpDirectory + "\\Lines." + network + ".txt";
    	
		try
		{
			outWriter = new FileWriter(outFileName);

			Iterator it = lines.keySet().iterator();
			Short curKey;
			Line curLine;
					
			while (it.hasNext())
			{
				curKey = (Short) it.next();
				
				curLine = getLine(curKey.shortValue());
				
				outWriter.write(curLine.id + " " + curLine.name + " " + curLine.motType + " " + curLine.vmIndex + "\n");
			}
		} 
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
		finally
		{
			if (outWriter!=null)
			{
				try
				{
					outWriter.close();
					
					System.out.println("Dump " + outFileName + " written");				
				}
				catch (IOException ioe)
				{
				}
			}
		}    	
    }
    
    /**
     * Writes each stop connection held in stopConnections as stopID:lineID->stopID, one text line
     * per interchange, to dumpDirectory\StopConnections.<network>.txt.
     */
    public void DumpStopConnections(String network, String dumpDirectory)
    {
    	FileWriter outWriter = null;
    	
    	String outFileName = dumpDirectory + "\\StopConnections." + network + ".txt";
    	
		try
		{
			outWriter = new FileWriter(outFileName);

			Iterator it = stopConnections.keySet().iterator();
			Integer curStopID;
			StopConnection curStopConn;			
			StopConnection.Interchange[] curInterArray;
			StopConnection.Interchange curInter;			
					
			while (it.hasNext())
			{
				curStopID = (Integer) it.next();
				curStopConn = (StopConnection) stopConnections.get(curStopID);
				curInterArray = curStopConn.interchanges;
				
				for (int i=0; i<curInterArray.length; i++)
				{
					curInter = curInterArray[i];

					outWriter.write(curStopID + ":" +  curInter.lineID + "->" + curInter.stopID + "\n");
				}
			}
		} 
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
		finally
		{
			if (outWriter!=null)
			{
				try
				{
					outWriter.close();
					
					System.out.println("Dump " + outFileName + " written");				
				}
				catch (IOException ioe)
				{
				}
			}
		}
    }    
    
    /**
     * Writes each stop in the stops table with its name, its place name, its realX/realY
     * coordinates and the names and IDs of its serving lines to dumpDirectory\Stops.<network>.txt.
     * Place and line lookups go through getPlace and getLine, so with a loader set they may load
     * entries while dumping.
     */
    public void DumpStops(String network, String dumpDirectory)
    {
    	FileWriter outWriter = null;
    	
    	String outFileName = dumpDirectory + "\\Stops." + network + ".txt";
    	
		try
		{
			outWriter = new FileWriter(outFileName);

			Iterator it = stops.keySet().iterator();
			Integer curKey;
			Stop curStop;
			short curPlaceID;
			Place curPlace;
			String lineStr;
			Line curLine;
			short lineID;
					
			while (it.hasNext())
			{
				curKey = (Integer) it.next();
				curStop = (Stop) stops.get(curKey);
								
				curPlaceID = curStop.placeId;
				curPlace = getPlace(curPlaceID);

				// Collects name(id), for each serving line; the text keeps a trailing comma and
				// space, and a stop without serving lines gets an empty list.
				lineStr = "";
				
				for (int i=0; i<curStop.servingLines.length; i++)
				{
					lineID = curStop.servingLines[i];
					
					curLine = getLine(lineID);
					
					lineStr = lineStr + curLine.name + "("+ curLine.id +")" + ", ";
				}
				
				outWriter.write(curStop.id + " [" + curStop.name + "][" + curPlace.name + "] xy=(" + curStop.realX + "," + curStop.realY + ") lines=" + lineStr + "\n");
			}
		} 
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
		finally
		{
			if (outWriter!=null)
			{
				try
				{
					outWriter.close();
					
					System.out.println("Dump " + outFileName + " written");				
				}
				catch (IOException ioe)
				{
				}
			}
		}
    }
    
	/**
	 * Returns the cached entry, otherwise lets the loader add it to assignedStops and looks again;
	 * null when no loader is set or the loader did not supply that connection ID.
	 */
	public AssignedStop getAssignedStops(int connectionID) {
		AssignedStop returnObject = null;
		Integer connectionIdObj = new Integer(connectionID);
		
		if (assignedStops.containsKey(connectionIdObj))
			returnObject = assignedStops.get(connectionIdObj);
		else if (dynamicLoader != null)
		{
			dynamicLoader.loadAssignedStops(connectionIdObj, this.assignedStops);
			
			if (assignedStops.containsKey(connectionIdObj))
				returnObject = assignedStops.get(connectionIdObj);
		}
		
		return returnObject;
	}
	
	/**
	 * With a loader set the loader's total is reported, since the local table then holds only the
	 * entries fetched so far.
	 */
	public int getAssignedStopsCount()
	{
		if (dynamicLoader != null)
			return dynamicLoader.getAssignedStopsCount();
		else
			return assignedStops.size();
	}
	
	/**
	 * Returns the cached list for the line pair or, with a loader, lets it fill connectionInfos
	 * and looks again; null when neither source has the pair.
	 */
	public ArrayList getConnectionInfo(short prevLineID, short nextLineID) {
		ArrayList returnObject = null;
		
		int connectionID = (((int) prevLineID) << 16) + ((int) nextLineID);
		
		Integer connectionIdObj = new Integer(connectionID);
		
		if (connectionInfos.containsKey(connectionIdObj))
			returnObject = (ArrayList) connectionInfos.get(connectionIdObj);
		else if (dynamicLoader != null)
		{
			dynamicLoader.loadConnectionInfos(connectionIdObj, this.connectionInfos);
			
			if (connectionInfos.containsKey(connectionIdObj))
				returnObject = (ArrayList) connectionInfos.get(connectionIdObj);
		}
		
		return returnObject;
	}
	
	public int getConnectionInfoCount()
	{
		if (dynamicLoader != null)
			return dynamicLoader.getConnectionInfoCount();
		else
			return connectionInfos.size();
	}
	
    /**
     * Converts epoch milliseconds to a yyyymmdd int for the UTC day containing them, treating
     * every year divisible by 4 as a leap year.
     */
    public int getDate(long millis)
    {
    	long secs = millis / 1000;
    	long days = secs / secsPerDay;
    	
    	int year = 1970;
    	int baseYear = 1970;
    	long daysB4YearI = 365;
    	
    	// Subtracts whole years from the day count; daysB4YearI holds the length of the year being
    	// removed and after each step is set for the following year, 366 when that year is
    	// divisible by 4. E.g. 19783 days leaves 60 days into 2024 after 1970 to 2023 are removed.
    	while(days>=daysB4YearI)
    	{
    		days -= daysB4YearI;
    		if((baseYear+1)%4==0)
    			daysB4YearI=366;
    		else
    			daysB4YearI=365;
    			
    		baseYear++;
    		year++;
    	}
    	    	
    	// Turns the zero-based day of year into a one-based one, so 60 becomes 61.
    	days++;
    	
    	int monthInt = 12;
    	
    	// Finds the first month whose start is not before the day and steps back one; if no month
    	// qualifies the day lies in December. For day 61 of 2024, April gives 61-91 <= 0, so the
    	// month is 3 and the day 61-60 = 1, giving 20240301.
    	for (int i=1; i<=12; i++)
    	{
		    if (days - daysBeforeMonth(i, year) <= 0)
		    {
		    	monthInt = i-1;
		    	break;
		    }		    
    	}
    	
    	int dateInt = (int) (days - daysBeforeMonth(monthInt, year));

    	return year*10000 + monthInt*100 + dateInt;
    }
    
    /**
     * Returns the hour and minute of the instant in GMT as hhmm, e.g. 14:05 becomes 1405.
     */
    public int getTime(long millis) 
    {
    	Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    	Date d = new Date(millis);
    	
    	cal.setTime(d); 
    	
    	int hours = cal.get(Calendar.HOUR_OF_DAY) * 100;
    	int minutes = cal.get(Calendar.MINUTE);
    	
    	return hours+minutes;
    }
    
    /**
     * Inverse of getDate and getTime: reads date as yyyymmdd and time as hhmm in UTC, counts 365
     * days per year since 1970 plus one per leap year before the given year, then adds the month
     * offset, day-1 and the time of day. Example: 20240301 at 0830 is day 19783, so 19783*86400 +
     * 8*3600 + 30*60 seconds, times 1000.
     */
    public long getMillis(int date, int time)
    {
	   	int year = date/10000;
	 	int month	= (date%10000)/100;
	    int day = (date%100);
	    
	    int hour = time/100;
	    int min = time%100;
	    		    
	    long daysI = (year-1970)*365;
	    // Adds one day for each of 1972, 1976 and so on below year, e.g. 13 days for 2024.
	    for(int i=1972;i<year; i= i+4)
	    {
	    	daysI++;
	    }
	    
	    // daysBeforeMonth already includes the leap day of the current year
	    daysI+=daysBeforeMonth(month, year);
	    
	    daysI+=day-1;
	    
	    long secsI = daysI * secsPerDay + (hour*secsPerHour) + (min*secsPerMinute);

	    return secsI*1000;
    }
    
    /**
     * Creates the instance on the first call and returns that same instance afterwards; the
     * private constructor leaves this as the only way to obtain one.
     */
    public static DataManager getInstance() {
    	if (instance == null)
    		instance = new DataManager();
    	
    	return instance;
    }
    
    /**
     * The loader's loadDirections returns the direction itself, so its result is passed on as
     * given, possibly null, instead of being re-read from the table.
     */
    public Direction getDirection(short directionID)
    {
    	CallsGetDirection++;
    	
    	Direction returnObject = null;
    	
    	// directionID is boxed to Short for the lookup, matching the table's key type.
    	if (directions.containsKey(directionID))
    		returnObject = directions.get(directionID);
    	else if (dynamicLoader != null)
    		returnObject = dynamicLoader.loadDirections(directionID, this.directions);
    	
    	return returnObject;
    }
    
    public int getDirectionsCount()
    {
    	if (dynamicLoader != null)
    		return dynamicLoader.getDirectionsCount();
    	else
    		return directions.size();
    }
    
    public int getFirstDay()
    {
    	return this.firstDay;
    }
    
    /**
     * Boxes the ID and delegates to the Integer overload.
     */
    public FirstDepartures getFirstDeparture(int firstDepartureID) {
    	Integer firstDepartureIDObj = new Integer(firstDepartureID);
    	return getFirstDeparture(firstDepartureIDObj);
    }
    
    /**
     * Tests the result of get for null instead of calling containsKey; after a loader miss it logs
     * the ID and returns null. The loader also receives serviceRestrictionToFirstDepartures.
     */
    public FirstDepartures getFirstDeparture(Integer firstDepartureIDObj) {
    	FirstDepartures returnObject = null;
    	
		FirstDepartures fd = firstDepartures.get(firstDepartureIDObj);
		
		if (fd != null)
			returnObject = fd;
		else if (dynamicLoader != null)
		{
			dynamicLoader.loadFirstDepartures(firstDepartureIDObj, serviceRestrictionToFirstDepartures, firstDepartures);
			
			fd = firstDepartures.get(firstDepartureIDObj);
			
			if (fd == null)
				System.out.println("First departure " + firstDepartureIDObj.intValue() + " not found in dynamic loader!"); 
			else
				returnObject = fd;							
		}
		
		return returnObject;
    }
    
    /**
     * Takes the line's first-departure IDs from the loader when it returns a list, otherwise from
     * lineToFirstDepartures. Each ID is resolved through getFirstDeparture and IDs that resolve to
     * null are skipped, so the result may be shorter than the ID list.
     */
    public ArrayList getFirstDepartureForLine(short lineID)
    {
    	ArrayList fds = new ArrayList();
 
    	Short lineIDObj = new Short(lineID);
    	
    	ArrayList fdIDs = null;
    	
    	if (dynamicLoader != null)
    		fdIDs = dynamicLoader.getFirstDepartureIDSForLine(lineID);    		   		    		
    	
    	if (fdIDs == null)
    		fdIDs = (ArrayList) this.lineToFirstDepartures.get(lineIDObj);    		

    	Integer fdID;
    	FirstDepartures fd;
    	
    	for (int i=0; i<fdIDs.size(); i++)
    	{
    		fdID = (Integer) fdIDs.get(i);
    		fd = getFirstDeparture(fdID);
    		if (fd != null)
    			fds.add(fd);
    	}
    	
    	return fds;
    }

    public int getFirstDeparturesCount()
    {
    	if (dynamicLoader != null)
    		return dynamicLoader.getFirstDeparturesCount();
    	else
    		return firstDepartures.size();
    }
    
    public ArrayList<Integer> getFirstDeparturesIDs(short[] serviceRestrictionIDs, short lineID)
    {
    	if (dynamicLoader != null)
    	{
    		ArrayList<Integer> fds = dynamicLoader.getFirstDeparturesForServiceRestrictions(serviceRestrictionIDs, lineID);
    		
    		if (fds != null)
    			return fds;
    	}

    	ArrayList<Integer> fds = new ArrayList<Integer>();
    	
    	Hashtable<Short, Integer> srIDsToFirstDepartures;
    	Integer fdID;
    	
    	for (int i=0; i<serviceRestrictionIDs.length; i++)
    	{
    		srIDsToFirstDepartures = serviceRestrictionToFirstDepartures.get(serviceRestrictionIDs[i]);
    		
    		if (srIDsToFirstDepartures != null)
    		{
    			fdID = srIDsToFirstDepartures.get(lineID);
    			
    			if (fdID != null)
    				fds.add(fdID);
    		}
    	}
    	
    	return fds;
    }
    
    public int getFirstValidDay()
    {
    	return this.firstValidDay;
    }
    
    public int getInterchangeTime(short prevLineID, short nextLineID, int prevStopID, int nextStopID)
    {
    	int interTime = -1;
    	
    	if ((prevLineID >= 0) && (nextLineID >= 0))
    	{
    		LineConnection.Interchange[] interchanges = getLineConnections(prevLineID);
    		
    		if (interchanges != null)
    		{
		    	LineConnection.Interchange curInterchange;
		    	
		    	for (int i=0; i<interchanges.length; i++)
		    	{
		    		curInterchange = interchanges[i];
		    		
		    		if ((curInterchange.fromStopID == prevStopID) && (curInterchange.toStopID == nextStopID) && (curInterchange.targetLineID == nextLineID))
		    		{
		    			interTime = curInterchange.interchangeTime;
		    			break;
		    		}
		    	}   		
    		}
    	}
    	else
    		interTime = 0;	    	
    	
    	return interTime;
    }

	public int getJourneyPatternCount()
	{
		if (dynamicLoader != null)
			return dynamicLoader.getJourneyPatternCount();
		else
			return journeyPatternTimes.size();
	}
	
	/**
	 * Same cache-then-loader pattern as getFirstDeparture with the short ID boxed to Short; null
	 * when neither source has the pattern.
	 */
	public JourneyPatternTime getJourneyPatternTime(short journeyPatternID) {
		JourneyPatternTime returnObject = null;
		
		JourneyPatternTime jpt = journeyPatternTimes.get(journeyPatternID);
		
		if (jpt != null)
			returnObject = jpt;
		else if (dynamicLoader != null)
		{
			dynamicLoader.loadJourneyPatternTimes(journeyPatternID, this.journeyPatternTimes);
			
			jpt = journeyPatternTimes.get(journeyPatternID);
			
			if (jpt != null)
				returnObject = jpt;
		}
		
		return returnObject;
	}
	
	public int getLastValidDay()
	{
		return this.lastValidDay;
	}

    /**
     * Boxes the ID and delegates to the Short overload.
     */
    public Line getLine(short lineID)
    {
    	Short lineIDObj = new Short(lineID);
    	return getLine(lineIDObj);    
    }
    
    /**
     * Returns the cached line or, with a loader, lets it add the line to lines and looks again;
     * null otherwise.
     */
    public Line getLine(Short lineIDObj)
    {
    	Line returnObject = null;
    	
    	if (lines.containsKey(lineIDObj))
    	{
    		returnObject = (Line) lines.get(lineIDObj);
    	}
    	else if (dynamicLoader != null)
    	{
    		dynamicLoader.loadLines(lineIDObj, this.lines);
			
			if (lines.containsKey(lineIDObj))
	    		returnObject = (Line) lines.get(lineIDObj);
    	}
    	
    	return returnObject;
    }
    
	public int getLineConnectionCount()
	{
		if (dynamicLoader != null)
			return dynamicLoader.getLineConnectionCount();
		else
			return lineConnections.size();
	}    
    
	/**
	 * Never returns null: when neither the cache nor the loader has the line, a new empty array is
	 * returned, so callers can loop without a check.
	 */
	public LineConnection.Interchange[] getLineConnections(short lineID) {
		Short lineIDObj = new Short(lineID);	    	
    	LineConnection.Interchange[] returnObject;
    	
    	if (lineConnections.containsKey(lineIDObj))
    	{
    		LineConnection lc = (LineConnection) lineConnections.get(lineIDObj);
    		
    		returnObject = lc.interchanges;
    	}
    	else if (dynamicLoader != null)
    	{
    		dynamicLoader.loadLineConnections(lineIDObj, this.lineConnections);
			
			if (lineConnections.containsKey(lineIDObj))
			{
	    		LineConnection lc = (LineConnection) lineConnections.get(lineIDObj);
	    		
	    		returnObject = lc.interchanges;				
			}
			else
				returnObject = new LineConnection.Interchange[0];
    	}
    	else
    		returnObject = new LineConnection.Interchange[0];
    		
    	return returnObject;
    }
    
    public int getLineCount()
    {
    	if (dynamicLoader != null)
    		return dynamicLoader.getLineCount();
    	else
    		return lines.size();
    }
    
    /**
     * Returns the days from January 1 to the first of month in a 365-day year, plus one from March
     * on when year is divisible by 4; e.g. month 3 of 2024 gives 60. A month outside 1 to 12 gives
     * 0.
     */
    private static int daysBeforeMonth(int month, int year) {
    	int result = 0;
    	
        if (month == 1) {
            result = 0;
        } else if (month == 2) {
            result = 31;
        } else if (month == 3) {
            result = 59;
        } else if (month == 4) {
            result = 90;
        } else if (month == 5) {
            result = 120;
        } else if (month == 6) {
            result = 151;
        } else if (month == 7) {
            result = 181;
        } else if (month == 8) {
            result = 212;
        } else if (month == 9) {
            result = 243;
        } else if (month == 10) {
            result = 273;   
        } else if (month == 11) {
            result = 304;
        } else if (month == 12) {
            result = 334;
    	} 
        
        if (year%4 == 0 && month > 2)
        	result++;
        
        return result;
    }
    
    /**
     * As in getDirection, the note returned by the loader is passed on directly.
     */
    public Note getNote(short noteID)
    {
    	Short noteIDObj = new Short(noteID);
    	Note returnObject = null;
    	
    	if (notes.containsKey(noteIDObj))
    		returnObject = (Note) notes.get(noteIDObj);
    	else if (dynamicLoader != null)
    		returnObject = dynamicLoader.loadNotes(noteIDObj, this.notes);
    			
    	return returnObject;
    }
    
	public int getNoteCount() {
		if (dynamicLoader != null)
			return dynamicLoader.getNoteCount();
		else	
			return notes.size();
	}
	
    /**
     * Linear scan of the cached note indices for the first whose firstDepartureID and
     * sequenceNumber both match; the loader is never called, and with several matches the first in
     * Hashtable iteration order wins.
     */
    public NoteIndex getNoteIndex(int firstDepartureID, short sequenceNum)
    {
    	Short key;
    	NoteIndex ni;
    	
    	Iterator it = noteIndex.keySet().iterator();
    	    	
    	while (it.hasNext())
    	{
    		key = (Short) it.next();
    		ni = (NoteIndex) noteIndex.get(key);
    		
    		if ((ni.firstDepartureID == firstDepartureID) && (ni.sequenceNumber == sequenceNum))
    			return ni;
    	}
    	
    	return null;
    }
    
    /**
     * Cache-then-loader lookup by note-index ID; null when neither source has it.
     */
    public NoteIndex getNoteIndex(short noteIndexID)
    {
    	NoteIndex returnObject = null;
    	
    	Short noteIDObj = new Short(noteIndexID);
    	
    	if (noteIndex.containsKey(noteIDObj))
    		returnObject = (NoteIndex) noteIndex.get(noteIDObj);
    	else if (dynamicLoader != null)
    	{
    		dynamicLoader.loadNoteIndices(noteIDObj, this.noteIndex);
			
			if (noteIndex.containsKey(noteIDObj))
				returnObject = (NoteIndex) noteIndex.get(noteIDObj);
    	}
    	
    	return returnObject;
    }
    
    public int getNoteIndexCount()
    {
    	if (dynamicLoader != null)
    		return dynamicLoader.getNoteIndexCount();
    	else
    		return noteIndex.size();
    }
    
    /**
     * The loader's loadPlaces result is returned directly, as in getDirection.
     */
    public Place getPlace(short placeID)
    {
    	Short key = new Short(placeID);

    	Place returnObject = null;
    	
    	if (places.containsKey(key))
    		returnObject = (Place) places.get(key);
    	else if (dynamicLoader != null)
    		returnObject = dynamicLoader.loadPlaces(key, this.places);
    	
    	return returnObject;
    }
    
    public int getPlaceCount()
    {
    	if (dynamicLoader != null)
    		return dynamicLoader.getPlaceCount();
    	else
    		return places.size();
    }
    
    /**
     * Cache-then-loader lookup in the POI table; null when neither source has the POI.
     */
    public POI getPOI(short poiID)
    {
    	POI returnObject = null;
    	
    	Short poiIDObj = new Short(poiID);
    	
    	if (pois.containsKey(poiIDObj))
    		returnObject = (POI) pois.get(poiIDObj);
		else if (dynamicLoader != null)
		{
			dynamicLoader.loadPOIs(poiIDObj, this.pois);
			
			if (pois.containsKey(poiIDObj))
	    		returnObject = (POI) pois.get(poiIDObj);
		}
    	
    	return returnObject;
    }
    
    public int getServiceRestrictionCount()
    {
    	if (dynamicLoader != null)
    		return dynamicLoader.getServiceRestrictionCount();
    	else
    		return serviceRestrictions.size();
    }
    
    /**
     * Collects the IDs of the restrictions valid on date relative to firstDay, in vector order,
     * and copies them from a list of Short into a short array; no match gives an empty array.
     * Reads only the local vector, which initFromPersistentStorage fills through the loader.
     */
    public short[] getServiceRestrictionIdsForDate(int date) throws MobileOfflineJPException
    {
    	ArrayList srIDsArrayList = new ArrayList();
    	ServiceRestrictions curSR;
    	
    	for (int i=0; i<serviceRestrictions.size(); i++)
    	{
    		curSR = (ServiceRestrictions) serviceRestrictions.elementAt(i);
    		
    		if (curSR.isValidOnDate(date, firstDay))
    			srIDsArrayList.add(new Short(curSR.id));
    	}
    	
    	short[] srIDs = new short[srIDsArrayList.size()];
    	
    	for (int i=0; i<srIDsArrayList.size(); i++)
    		srIDs[i] = ((Short) srIDsArrayList.get(i)).shortValue();
    	
    	return srIDs;
    }
    
    /**
     * Returns the first restriction whose id matches, or null; the loader is not consulted.
     */
    public ServiceRestrictions getServiceRestrictions(short serviceRestrictionID)
    {
    	ServiceRestrictions curSR = null;
    	
    	for (int i=0; i<serviceRestrictions.size(); i++)
    	{
    		curSR = (ServiceRestrictions) serviceRestrictions.elementAt(i);
    		
    		if (curSR.id == serviceRestrictionID)
    			return curSR;
    	}
    	
    	return null;
    }
    
    /**
     * Boxes the stop ID and delegates to the Integer overload.
     */
    public Stop getStop(int globalStopID)
    {
    	Integer key = new Integer(globalStopID);    
    	return getStop(key);
    }
    
    /**
     * Cache-then-loader lookup in stops; null when neither source has the stop.
     */
    public Stop getStop(Integer key)
    {
    	Stop s = null;
    	
    	if (stops.containsKey(key))
    		s = (Stop) stops.get(key);
    	else if (dynamicLoader != null)
    	{
    		dynamicLoader.loadStops(key, this.stops);
			
			if (stops.containsKey(key))
				s = (Stop) stops.get(key);
    	}
    	
    	return s;
    }
    
    /**
     * Compares names case-insensitively through toUpperCase on both sides and returns the first
     * cached match. When nothing matches and a loader is set it throws instead of returning null,
     * since the cache then holds only the stops fetched so far.
     */
    public Stop getStop(String stopName) throws Exception
    {
    	Iterator it = stops.keySet().iterator();
    	Integer stopKey;
    	Stop curStop;
    	
    	while (it.hasNext())
    	{
    		stopKey = (Integer) it.next();
    		curStop = (Stop) stops.get(stopKey);
    		
    		if (curStop.name.toUpperCase().equals(stopName.toUpperCase()))
    		    return curStop;
    	}
    	
    	if (dynamicLoader != null)
    		throw new Exception("Suche \u00ef\u00bf\u00bdber Haltestellennamen nicht mit dynamic loader m\u00ef\u00bf\u00bdglich");    		
    	else
    		return null;
    }
    
	public int getStopConnectionCount()
	{
		if (dynamicLoader != null)
			return dynamicLoader.getStopConnectionCount();
		else
			return stopConnections.size();
	}    
	    
	/**
	 * Same contract as getLineConnections: an empty array, never null, when neither source has the
	 * stop.
	 */
	public StopConnection.Interchange[] getStopConnections(int globalStopID) {
		Integer globalStopIdObj = new Integer(globalStopID);	    	
    	StopConnection.Interchange[] returnObject;
    	
    	if (stopConnections.containsKey(globalStopIdObj))
    	{
    		StopConnection sc = (StopConnection) stopConnections.get(globalStopIdObj);
    		
    		returnObject = sc.interchanges;
    	}
    	else if (dynamicLoader != null)
    	{
    		dynamicLoader.loadStopConnections(globalStopIdObj, this.stopConnections);
			
			if (stopConnections.containsKey(globalStopIdObj))
			{
	    		StopConnection sc = (StopConnection) stopConnections.get(globalStopIdObj);
	    		
	    		returnObject = sc.interchanges;				
			}
			else
				returnObject = new StopConnection.Interchange[0];
    	}
    	else
    		returnObject = new StopConnection.Interchange[0];
    		
    	return returnObject;    	
    }    
    
    public int getStopCount()
    {
    	if (dynamicLoader != null)
    		return dynamicLoader.getStopCount();
    	else
    		return stops.size();
    }
    
    /**
     * Clears every table, the service tables included, before checking for a loader, so the data
     * is gone even when it then throws. The loader imports from directory and receives
     * serviceRestrictionToFirstDepartures; readyForUse stays false after this call.
     */
    public void importIntoPersistentStorage(String directory) throws MobileOfflineJPException
    {
    	clearData(true);
    	
    	if (dynamicLoader == null)
    		throw new MobileOfflineJPException("Cannot import: No dynamic loading method set!");
    	
    	if (!dynamicLoader.importData(directory, serviceRestrictionToFirstDepartures))
    		throw new MobileOfflineJPException("Cannot import: " + dynamicLoader.getLastError());
    }
    
    public boolean isReadyForUse()
    {
    	return this.readyForUse;
    }
    
    /**
     * Checks today's UTC date, as yyyymmdd, against the valid range.
     */
    public boolean isStillValidData() {
    	boolean returnValue;
    	int currentDate = getDate(System.currentTimeMillis());
    	
    	returnValue = isValidInData(currentDate);
    	
    	return returnValue;
    }

    /**
     * Both bounds are inclusive: with 20240101 and 20241231, 20241231 is valid and 20250101 is
     * not.
     */
    public boolean isValidInData(int date) 
    {
    	return ((firstValidDay <= date) && (lastValidDay >= date));
    }
    
    /**
     * Loads fourteen tables into memory from fixed file names appended straight to directory, so a
     * directory of data/ reads data/lines.efaoffline. Tables are read one after another; the first
     * failure is logged and rethrown, leaving the tables read so far filled and readyForUse false.
     * The loader is not touched, so if one is set the count getters still report its figures.
     */
    public void loadData(Context context, String directory) throws Exception
    {
    	clearData(true);
    	

    	// Raises the maximal element count of each LastAccessRestrictedHashtable to
    	// Integer.MAX_VALUE before the full tables are read.
    	firstDepartures.setMaximalNumberOfElements(Integer.MAX_VALUE);
    	journeyPatternTimes.setMaximalNumberOfElements(Integer.MAX_VALUE);
    	pois.setMaximalNumberOfElements(Integer.MAX_VALUE);
    	lineConnections.setMaximalNumberOfElements(Integer.MAX_VALUE);
    	notes.setMaximalNumberOfElements(Integer.MAX_VALUE);
    	places.setMaximalNumberOfElements(Integer.MAX_VALUE);
    	
    	byte[] fileData;
    	
    	try
    	{
       		fileData = DataConverter.getInstance().readBinaryFileAndroid(context, directory+"firstDepartures.efaoffline"); 
       		// The same call is handed both first-departure index tables along with the
       		// first-departure table.
       		FirstDepartures.loadFirstDepartures(serviceRestrictionToFirstDepartures, lineToFirstDepartures, firstDepartures, fileData, null);
    		System.out.println("Successfully loaded " + firstDepartures.size() + " first departures.");
    	}
    	catch (Exception e) 
    	{
    		System.err.println("Error reading first departures table."); 
    		e.printStackTrace();
    		throw e;
    	}
    	try
      	{
    		fileData = DataConverter.getInstance().readBinaryFile(context, directory+ "directions.efaoffline"); 
    		Direction.loadDirections(directions, fileData, null);
    		System.out.println("Successfully loaded " + directions.size() + " directions.");
    	} 
      	catch (Exception e) 
    	{
    		System.err.println("Error reading direction table."); 
    		e.printStackTrace();
    		throw e;
    	}
    	try
    	{
    		fileData = DataConverter.getInstance().readBinaryFile(context, directory+ "notes.efaoffline"); 
    		Note.loadNotes(notes, fileData, null);
    		System.out.println("Successfully loaded " + notes.size() + " notes.");
    	}
    	catch (Exception e) 
    	{ 
    		System.err.println("Error reading note table."); 	 
    		e.printStackTrace();
    		throw e;
    	}
    	try
    	{
    		fileData = DataConverter.getInstance().readBinaryFile(context, directory+ "noteIndex.efaoffline"); 
    		NoteIndex.loadNoteIndices(noteIndex, fileData);
    		System.out.println("Successfully loaded " + noteIndex.size() + " note indices.");
    	}
    	catch (Exception e) 
    	{ 
    		System.err.println("Error reading note index table."); 	 
    		e.printStackTrace();
    		throw e;
    	}
    	try
    	{
    		fileData = DataConverter.getInstance().readBinaryFile(context, directory+ "journeyPatternTimes.efaoffline"); 
    		JourneyPatternTime.loadJourneyPatternTimes(journeyPatternTimes, fileData, null);
    		System.out.println("Successfully loaded " + journeyPatternTimes.size() + " journey patterns.");
    	}
    	catch (Exception e) 
    	{ 
    		System.err.println("Error reading journey pattern time table."); 	 
    		e.printStackTrace();
    		throw e;
    	}
    	try
    	{
    		fileData = DataConverter.getInstance().readBinaryFile(context, directory+ "lines.efaoffline"); 
    		Line.loadLines(lines, fileData);
    		System.out.println("Successfully loaded " + lines.size() + " lines.");
    	}
			catch (Exception e) 
			{ 
				System.err.println("Error reading line table."); 	 
				e.printStackTrace();
				throw e;
			}
    	try
    	{
    		fileData = DataConverter.getInstance().readBinaryFile(context, directory+ "places.efaoffline"); 
    		Place.loadPlaces(places, fileData, null);
    		System.out.println("Successfully loaded " + places.size() + " places.");
    	}
    	catch (Exception e) 
    	{ 
    		System.err.println("Error reading place table."); 	 
    		e.printStackTrace();
    		throw e;
    	}
    	try
    	{
    		fileData = DataConverter.getInstance().readBinaryFile(context, directory+ "pois.efaoffline"); 
    		POI.loadPOIs(pois, fileData);
    		System.out.println("Successfully loaded " + pois.size() + " POIs.");
    	}
    	catch (Exception e) 
    	{ 
    		System.err.println("Error reading poi table."); 	 
    		e.printStackTrace();
    		throw e;
    	}
    	try
    	{
    		fileData = DataConverter.getInstance().readBinaryFile(context, directory + "serviceRestrictions.efaoffline"); 
    		// header: first day, first valid day, last valid day (4 bytes each)
    		int ix = 0;
    		this.firstDay = (int) DataConverter.getInstance().getDWORD(fileData, ix); ix+=4;
    		this.firstValidDay = (int) DataConverter.getInstance().getDWORD(fileData, ix); ix+=4;
    		this.lastValidDay = (int) DataConverter.getInstance().getDWORD(fileData, ix); ix+=4;
    				    		
    		// The restriction records are parsed from byte offset 12, right after the header.
    		ServiceRestrictions.loadServiceRestrictions(fileData, ix, serviceRestrictions);
    		
    		System.out.println("Successfully loaded " + serviceRestrictions.size() + " service restrictions.");
    	}
    	catch (Exception e) 
    	{ 
    		System.err.println("Error reading service restriction table."); 	 
    		e.printStackTrace();
    		throw e;
    	}
    	try
    	{
    		fileData = DataConverter.getInstance().readBinaryFile(context, directory + "stops.efaoffline"); 
    		Stop.loadStops(stops, fileData);
    		System.out.println("Successfully loaded " + stops.size() + " stops.");
    	}
    	catch (Exception e) 
    	{ 
    		System.err.println("Error reading stop table."); 	 
    		e.printStackTrace();
    		throw e;
    	}
    	try
    	{
    		fileData = DataConverter.getInstance().readBinaryFile(context, directory + "lineConnections.efaoffline"); 
    		LineConnection.loadLineConnections(lineConnections, fileData, null);
    		System.out.println("Successfully loaded " + lineConnections.size() + " line connections.");
    	}
    	catch (Exception e) 
    	{ 
    		System.err.println("Error reading line connection table."); 	 
    		e.printStackTrace();
    		throw e;
    	}
    	try
    	{
    		fileData = DataConverter.getInstance().readBinaryFile(context, directory + "stopConnections.efaoffline"); 
    		StopConnection.loadStopConnections(stopConnections, fileData);
    		System.out.println("Successfully loaded " + stopConnections.size() + " stop connections.");
    	}
    	catch (Exception e) 
    	{ 
    		System.err.println("Error reading stop connection table."); 	 
    		e.printStackTrace();
    		throw e;
    	}
    	try
    	{
    		fileData = DataConverter.getInstance().readBinaryFile(context, directory + "connectionInfos.efaoffline"); 
    		ConnectionInfo.loadConnectionInfo(connectionInfos, fileData);
    		System.out.println("Successfully loaded " + connectionInfos.size() + " connection infos.");
    	}
    	catch (Exception e) 
    	{ 
    		System.err.println("Error reading connection info table."); 	 
    		e.printStackTrace();
    		throw e;
    	}
    	try
    	{
    		fileData = DataConverter.getInstance().readBinaryFile(context, directory + "assignedStops.efaoffline"); 
    		AssignedStop.loadAssignedStops(assignedStops, fileData);
    	   		System.out.println("Successfully loaded " + assignedStops.size() + " assigned stops.");
    	}
    	catch (Exception e) 
    	{ 
    		System.err.println("Error reading assigned stops table."); 	 
    		e.printStackTrace();
    		throw e;
    	}

   		// Reached only when all fourteen tables loaded without an exception.
   		readyForUse = true;
    }
    
    /**
     * Clears everything, requires a loader and lets it fill the service tables,
     * lineToFirstDepartures, serviceRestrictions and noteIndex from storage; other tables are
     * filled later by the getters on demand.
     */
    public void initFromPersistentStorage() throws MobileOfflineJPException
    {
    	clearData(true);
    	
    	if (dynamicLoader == null)
    		throw new MobileOfflineJPException("Cannot init: No dynamic loading method set!");
    	
    	boolean loadedSuccessfully = dynamicLoader.initFromPermanentStorage(serviceRestrictionToFirstDepartures, lineToFirstDepartures, serviceRestrictions, noteIndex);
    	
    	if (!loadedSuccessfully)
    		throw new MobileOfflineJPException("Cannot init: No data found or data format invalid: " + dynamicLoader.getLastError());
    	   	
    	// Parameters arrive as strings parsed with Integer.parseInt, so a non-numeric value throws
    	// NumberFormatException out of this method before readyForUse is set. A missing key keeps
    	// the field's current value, which clearData does not reset.
    	HashMap params = dynamicLoader.loadParameters();    	
    	
    	if (params.containsKey("firstDay"))
    	{
    		this.firstDay = Integer.parseInt((String) params.get("firstDay"));
    		System.out.println("Setting firstDay to " + this.firstDay);
    	}
    	
    	if (params.containsKey("firstValidDay"))
    	{
    		this.firstValidDay = Integer.parseInt((String) params.get("firstValidDay"));
    		System.out.println("Setting firstValidDay to " + this.firstValidDay);
    	}
    	
    	if (params.containsKey("lastValidDay"))
    	{
    		this.lastValidDay = Integer.parseInt((String) params.get("lastValidDay"));
    		System.out.println("Setting lastValidDay to " + this.lastValidDay);
    	}
    	
    	readyForUse = true;
    }
    
    /**
     * Must be called before initFromPersistentStorage or importIntoPersistentStorage, which throw
     * without a loader; passing null returns the getters and counts to the local tables alone.
     */
    public void setDynamicLoader(IDynamicLoader dynamicLoader)
    {
    	this.dynamicLoader = dynamicLoader;    		    	    			
    }
    
    /**
     * Asks the enumerator registered for the listener to stop and removes the entry only if there
     * is no enumerator or it is no longer active afterwards; an enumerator still active keeps its
     * entry.
     */
    public void stopStopEnumeration(IDataEnumerationListener enqListener)
    {
        if (dataEnumerationListeners.containsKey(enqListener))
        {
			DataEnumerator enumer = (DataEnumerator) dataEnumerationListeners.get(enqListener);
		
			if (enumer != null)
				enumer.stopEnumeration();
			
			if ((enumer==null) || (!enumer.isActive())) 
				dataEnumerationListeners.remove(enqListener);
        }
    }
    
    protected void loadParameters() {
	}

	public void saveParameters() {
	}
}

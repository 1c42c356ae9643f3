/*
 * Fetches the stops, route paths and serving lines of one line from an EFA geo-object service and
 * stores them as stop sequences on Line objects. start builds the URL with generateUrl, marks the
 * request active and sends it with this object as callback; the reply arrives in
 * onResponseReceived, and a failure arrives in onAborted, which re-sends before giving up. The
 * parser reads the JSON in a fixed order: modes first, which create the sequences, then serving
 * lines, then the items holding paths and points. Serving lines are collected into a map keyed by
 * stop ID before the stops are built, so that each stop can look up its lines. The registered
 * listener is told when parsing ends, about aborts, and about live updates.
 */
package com.ixvatro.efa.http.linestop;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.LineStopSequence;
import com.ixvatro.efa.basic.Link;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LineStopsRequest extends HttpGetRequest implements IHttpListener, LiveUpdateListener{
	/**
	 * Index 0 always holds the line passed to the constructor, and response parsing appends the
	 * other lines returned by the service.
	 */
	private ArrayList<Line>linesArray=  new ArrayList<Line>(); ;
	private final ArrayList<Odv> possibleMatches=new ArrayList<Odv>();
	/**
	 * Maps an assigned stop ID to the lines serving that stop; each new line is appended to the
	 * list already stored under that ID.
	 */
	private HashMap<String,ArrayList<Line>> servingLinesMap=new HashMap<String,ArrayList<Line>>();
	/**
	 * Read once from AppConfig when the object is created and sent as the coordOutputFormat
	 * parameter.
	 */
	protected final String coordOutputFormat = AppConfig.getInstance().Map_Name;

	private  Line line;
	private final IHttpListener listener;
	private boolean isOneDirection;
	
	/**
	 * Counts re-sends made by onAborted, which stops re-sending once the count reaches 3.
	 */
	private int retries=0;
	
	private long date=-1;
	/**
	 * Sent as the vSL parameter; setVSLValue changes it and must be called before start to have
	 * any effect.
	 */
	private int vSLValue = 1;
	
	public LineStopsRequest(Line line, long date, boolean isOneDirection, IHttpListener listener)
	{
		super(null);
		
		this.line=line;
		this.date=date;
		linesArray.add(line);
		this.listener=listener;
		this.isOneDirection = isOneDirection;
	}
	
	public LineStopsRequest(Line line, boolean isOneDirection, IHttpListener listener)
	{
		super(null);
		this.line=line;
		linesArray.add(line);
		this.listener=listener;
		this.isOneDirection = isOneDirection;
	}

	@Override
	public String generateUrl()
	{
		
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
	    String baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).LineStopsRequest_BaseUrl;
	    if (baseUrl==null)
		    baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;

		String url = baseUrl;
		
		if(!url.endsWith("/"))
			url=url+"/";
		
		url=url+"XSLT_GEOOBJECT_REQUEST?";

		url=url+"language=";
		url=url+I18n.usedLanguage;
		url=url+"&";
		
		url=url+"coordListOutputFormat=STRING";
		url=url+"&";
		url=url+"outputFormat=JSON";
		url=url+"&";
		url=url+"returnSinglePath=1";
		url=url+"&";
		url=url+"lineReqType=ROP";
		url=url+"&";
		
		url=url+"coordOutputFormat="+coordOutputFormat;
		url=url+"&";
		url=url+"vSL="+vSLValue;
		url=url+"&";
		
		// Without this command the service returns only one direction of the line.
		if(!isOneDirection){
			url=url+"command=bothdirections";
			url=url+"&";
		}

		if (line!=null) {
			// Only spaces are encoded. For example, the ID "ab 1" with version "3" becomes
			// "line=ab%201:3".
			String line_number = line.getEfaLineID().replace(" ", "%20");
			if (line.getLineVersion()!=null)
				line_number +=":"+line.getLineVersion();
			url=url+"line=";
			url=url+line_number;
			url=url+"&";
		}
		
		
		String permanentParameters = AppConfig.getInstance().EfaConfigs.get(efaKey).LineStopsRequest_AdditionalParameters;
		if (permanentParameters!=null)
			url+=permanentParameters;
		
		return  url;
	}


	public Line getLine()
	{
		synchronized (line) {
			return line;
		}
	}

	/**
	 * Returns the internal list itself rather than a copy, so the caller sees the lines appended
	 * by onResponseReceived.
	 */
	public ArrayList<Line> getLines() {
		synchronized (linesArray) {
			return linesArray;
		}
	}
	
	public ArrayList<Odv> getPossibleMatches()
	{
		return possibleMatches;
	}

	@Override
	public void onAborted(HttpRequest request) 
	{
		if(isActive() && retries <3){
			retries++;
			String url=generateUrl();
			setActive(true);
			HttpRequest.request(url,this);
		}else{
			this.setReturnCode(request.getReturnCode());
			if(listener!=null)
				listener.onAborted(this);
		}
	}

	@Override
	public void onContentUpdate(HttpRequest request) 
	{
		
	}

	@Override
	public void onContentUpdate(Object source,Object newContent)
	{
		if(listener!=null)
			listener.onContentUpdate(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onResponseReceived(HttpRequest request)
	{		
		String response=new String(HttpRequest.readStreamToArray(request.getInputStream()));
		JsonObject jObject,jsAttrs;
		JsonElement jName;
		JsonObject JItem,jDiva,jRef, jPath;
		JsonArray jArrayItems;
		JsonArray jArrayPaths;
		
		JsonParser parser=new JsonParser();
		JsonElement jElement=parser.parse(response);
		jObject=jElement.getAsJsonObject();
		
		JsonObject jGeoObjects = jObject.getAsJsonObject("geoObjects");
		
		jObject = jGeoObjects.getAsJsonObject("params");
		ArrayList<LineStopSequence> modeSequences=new ArrayList<LineStopSequence>();
		for (JsonElement item : jObject.getAsJsonArray("modes")) 
		{
			JItem = item.getAsJsonObject();
			JItem = JItem.getAsJsonObject("mode");
			
			
			// One sequence is built per mode. The position of the mode in this list must match the
			// position of the items entry used below, because both are paired with each other by
			// index.
			LineStopSequence lineStopSequence=new LineStopSequence();
			modeSequences.add(lineStopSequence);
			
			if(JItem.get("name") != null) lineStopSequence.setLineName(JItem.get("name").getAsString()); 
			if(JItem.get("number") != null) lineStopSequence.setLineNumber(JItem.get("number").getAsString());
			if(JItem.get("product") != null) lineStopSequence.setProduct(JItem.get("product").getAsString());
			if(JItem.get("destination") != null) lineStopSequence.setDestination(JItem.get("destination").getAsString());
			if(JItem.get("desc") != null) lineStopSequence.setDescription(JItem.get("desc").getAsString());
			

			Line newLine=new Line();
			
			jDiva = JItem.getAsJsonObject("diva");	
			// Splits the stateless ID into net, branch, ID, extension, direction and project so
			// that the new line can be compared with the requested one.
			setIDFromEFA(jDiva.get("stateless").getAsString(), newLine);
			
			// A mode that matches the requested line takes over index 0 instead of adding a
			// duplicate. Every other mode is appended.
			if (!sameLinesWithoutProject(newLine,line)) 
			{
				newLine.setLineStopSequence(lineStopSequence);
				linesArray.add(newLine); 
			}
			else
			{
				linesArray.get(0).setLineStopSequence(lineStopSequence);
			}				
		}
		
		
		// Serving lines whose branch is in this configured list are dropped before they are stored
		// in the map.
		ArrayList<String> filterList =  AppConfig.getInstance().LineStopsRequest_ServingLinesFilterList;

		jsAttrs = jGeoObjects.getAsJsonObject("servingLines");
		if (jsAttrs != null && !jsAttrs.isJsonNull()) 
		{	
			jName = jsAttrs.get("lines");
		    if(!jName.isJsonNull() && jName.isJsonArray()) 
		    {
		      for (JsonElement item : jsAttrs.getAsJsonArray("lines"))
		      {
		    	    String assignedStopID = "";
		    	    
		    	    JItem = item.getAsJsonObject();
		    	    if(JItem.get("assignedStopID") != null) assignedStopID = JItem.get("assignedStopID").getAsString();
		    	    
		    	    JItem = JItem.getAsJsonObject("mode");
		    	    Line tmp = new Line();
				     
		    	    if(JItem.get("number") != null) tmp.setNumber(JItem.get("number").getAsString()); 
				     
		    	    // The configuration flag decides whether the MOT type comes from the mode's
		    	    // "code" or from its "type". A value that is not numeric throws
		    	    // NumberFormatException.
		    	    if(AppConfig.getInstance().TripRequest_ForceUsingTypeAsMOT)
		    	    {
		    	    	if(JItem.get("code") != null) tmp.setMotType(Integer.parseInt(JItem.get("code").getAsString()));
		    	    }
		    	    else
		    	    {
		    	    	if(JItem.get("type") != null) tmp.setMotType(Integer.parseInt(JItem.get("type").getAsString())); 
		    	    }
				      
		    	    if(JItem.get("destination") != null) tmp.setDestination(JItem.get("destination").getAsString());
				      
				      jDiva = JItem.getAsJsonObject("diva");	
				      tmp.setFromEfaID(jDiva.get("stateless").getAsString());
				      
				      if(  filterList != null && filterList.contains(tmp.getBranch()))
				    	  continue;
				      
				      // The map is keyed by assignedStopID so that stops can later find their
				      // lines through their own ref ID.
				      addToServingLinesMap(assignedStopID,tmp);
			      
		      }//for
		    }
		    
		}
	
		// Each items entry adds its paths array and its points array, if present, so list position
		// i refers to the i-th items entry.
		ArrayList<JsonArray> arrayItems=new ArrayList<JsonArray>();
		ArrayList<JsonArray> arrayPaths=new ArrayList<JsonArray>();
		
		for (JsonElement item : jGeoObjects.getAsJsonArray("items")) 
		{
			JItem = item.getAsJsonObject();
			JItem = JItem.getAsJsonObject("item");
			
			jArrayPaths = JItem.getAsJsonArray("paths");
			if(jArrayPaths != null) arrayPaths.add(jArrayPaths);
			
			jArrayItems = JItem.getAsJsonArray("points");
			if(jArrayItems != null) arrayItems.add(jArrayItems);
		}
		
		// Index i of the paths and points lists is assumed to equal index i in the modes list. An
		// items entry without a matching mode throws IndexOutOfBoundsException.
		for(int i = 0; i < arrayPaths.size(); i++)
		{
			for (JsonElement item : arrayPaths.get(i)) 
			{
				jPath = item.getAsJsonObject();
				 Route tmp = new Route();

	             // Each path string is parsed into a new Route, which is added to the sequence at
	             // the same index.
	             Route.parseRoute(tmp, jPath.get("path").getAsString(), 0);

	             if(modeSequences.get(i) != null)
	            	 modeSequences.get(i).addRoute(tmp);

			}//for
		}
		
		for(int i = 0; i < arrayItems.size(); i++)
		{
			for (JsonElement JItem2 : arrayItems.get(i)) 
			{
				Odv stop=new Odv();
				stop.setType(Odv.TYPE_ODV_STOP);
				
				JItem = JItem2.getAsJsonObject();
				stop.setName(JItem.get("name").getAsString());
				
				// A non-empty "nameWO" replaces "name", and a later PUBLIC_STOP_POINT_NAME
				// attribute replaces both.
				if(JItem.get("nameWO").getAsString().length() > 0) stop.setName(JItem.get("nameWO").getAsString());
				stop.setPlaceName(JItem.get("place").getAsString());
				stop.setPlaceID(JItem.get("placeID").getAsInt());
				stop.setOmc(JItem.get("omc").getAsInt());
				
				jRef = JItem.getAsJsonObject("ref");
				stop.setID(jRef.get("id").getAsString());
				stop.setPlatformString(jRef.get("platform").getAsString());
				
				if(jRef.getAsJsonArray("attrs").size() > 0)
				{
				    for (JsonElement item : jRef.getAsJsonArray("attrs"))
				    {
					    	// STOP_MEANS is read only when LineStopSequence_UseSTOPMEANS is set,
					    	// while the other attributes are always read.
					    	if (AppConfig.getInstance().LineStopSequence_UseSTOPMEANS==true)
					    	{
								if("STOP_MEANS".equalsIgnoreCase(item.getAsJsonObject().get("name").getAsString()))
								{
									List<Integer> availableMots = convertStopMeansToMots(item.getAsJsonObject().get("value").getAsInt());
									for (Integer mot : availableMots) {
										stop.addAvailableMot(mot);
									}
								}
					    	}
							if("STOP_MAJOR_MEANS".equalsIgnoreCase(item.getAsJsonObject().get("name").getAsString()))
							{
								int majorMot = item.getAsJsonObject().get("value").getAsInt();
								stop.setMajorMot(majorMot);
							}					    	
							if("ASSIGNED_STOP_MEANS".equalsIgnoreCase(item.getAsJsonObject().get("name").getAsString()))
							{
								List<Integer> availableMots = convertStopMeansToMots(item.getAsJsonObject().get("value").getAsInt());
								for (Integer mot : availableMots) {
									stop.addAvailableMotOfAssignedStop(mot);
								}
							}						
							if("STOP_SURROUNDING_MAP".equalsIgnoreCase(item.getAsJsonObject().get("name").getAsString()))
							{
								Link link = new Link();
								link.setType("SM");
								// toString returns the JSON text, so the quotes are removed and
								// each backslash, which appears doubled there, becomes '/'.
								String url = item.getAsJsonObject().get("value").toString();
								url = url.replace("\"", "");
								url = url.replace("\\\\", "/");
								link.setUrl(url);
								stop.getLinks().add(link);
							}
							if("PUBLIC_STOP_POINT_NAME".equalsIgnoreCase(item.getAsJsonObject().get("name").getAsString()))
							{
								String publicStopPointName = item.getAsJsonObject().get("value").getAsString();
								stop.setName(publicStopPointName);
							}
				    }
				}
				
				if(jRef.get("zone") != null) // zones are separated by ';'
				{
					// Each part becomes its own tariff zone; for example "A;B" adds "A" and then
					// "B".
					String[] tmpZone = jRef.get("zone").getAsString().split(";");
					if(tmpZone != null)
					{
						for(int j = 0; j < tmpZone.length; j++)
							stop.addTariffZone(tmpZone[j]);
 
					}
				}
				
				// The coordinates come as "x,y" and the first two parts are parsed as doubles.
				String[] tmpCoords = jRef.get("coords").getAsString().split(",");
				if(tmpCoords != null)
					stop.setCoords(Double.parseDouble(tmpCoords[0]), Double.parseDouble(tmpCoords[1]) );
					 
				// Matches the stop's ref ID against the assignedStopID keys collected from
				// servingLines.
				if(servingLinesMap.containsKey(stop.getID()))
					stop.setServingLines(servingLinesMap.get(stop.getID()));
				
				if(modeSequences.get(i) != null)
					modeSequences.get(i).addStop(stop);

			}//for
		}//for
		
		if(listener!=null)
			listener.onResponseReceived(this);
	}

	/**
	 * Compares ID, branch, net and direction. Each pair matches when both values are null or both
	 * are equal, and a null value facing a non-null one does not match. Project and extension are
	 * ignored, and a null line never matches.
	 */
	private boolean sameLinesWithoutProject(Line newLine,Line line) 
	{
		if (newLine==null || line==null)
			return false;
		return (newLine.getId()==null || line.getId()==null || newLine.getId().equals(line.getId())) && (newLine.getId()!=null || line.getId()==null) && (newLine.getId()==null || line.getId()!=null) &&
				(newLine.getBranch()==null || line.getBranch()==null || newLine.getBranch().equals(line.getBranch())) && (newLine.getBranch()!=null || line.getBranch()==null) && (newLine.getBranch()==null || line.getBranch()!=null) &&
				(newLine.getNet()==null || line.getNet()==null || newLine.getNet().equals(line.getNet())) && (newLine.getNet()!=null || line.getNet()==null) && (newLine.getNet()==null || line.getNet()!=null) &&
				(newLine.getDirection()==null || line.getDirection()==null || newLine.getDirection().equals(line.getDirection())) && (newLine.getDirection()!=null || line.getDirection()==null) && (newLine.getDirection()==null || line.getDirection()!=null);
	}

	/**
	 * Each set bit i stands for MOT code i. For example, bitmask 5 (bits 0 and 2) gives [0, 2]
	 * when the translation table is empty. Otherwise each code is translated through the table,
	 * and codes that are missing or map to -1 are dropped. A bitmask of 0 or less gives an empty
	 * list.
	 */
	private List<Integer> convertStopMeansToMots(int bitmask)
	{
		List<Integer> mots = new ArrayList<Integer>();
		
		for(int i=0;(1<<i)<=bitmask;i++)
		{
			int fact=1<<i;
			if((bitmask & fact)!=0)
			{
				if(AppConfig.getInstance().Mot_MotCodeToTypeTranslationTable.size()!=0)
				{
					if(AppConfig.getInstance().Mot_MotCodeToTypeTranslationTable.containsKey(i))
					{
						int m = AppConfig.getInstance().Mot_MotCodeToTypeTranslationTable.get(i).intValue();
						if (m!=-1)
							mots.add(Integer.valueOf(m));
					}
				}
				else
				{
					mots.add(Integer.valueOf(i));
				}
			}			
		}

		return mots;
	}
	
	
	
	@Override
	public void start()
	{
		String url=generateUrl();
		// The request is marked active before sending because onAborted re-sends only while it is
		// active.
		setActive(true);
		HttpRequest.request(url, this);
	}
	
	
	 private void addToServingLinesMap(String Id,Line ln)
	 {
			ArrayList<Line> lineList;
			
			if(servingLinesMap.containsKey(Id))
				lineList=servingLinesMap.get(Id);
			else
				lineList=new ArrayList<Line>();
			
			lineList.add(ln);
			servingLinesMap.put(Id, lineList);
	 }
	 
	 /**
	  * Splitting with limit -1 keeps empty fields, and at least five fields are needed, otherwise
	  * the line is left unchanged. For example, "n:12345:e:H:p" gives net "n", branch "12", ID
	  * "345", extension "e", direction "H" and project "p". Branch and ID are set only when the
	  * second field is longer than two characters.
	  */
	 private void setIDFromEFA(String efaLineID,Line line){
		 String[]cols=efaLineID.split(":", -1);
		 if(cols.length>=5){
			 String s =cols[1];
			 if(s.length()>2){
	            line.setBranch(s.substring(0,2));
	       		line.setId(s.substring(2, s.length()));

			 }
			 line.setDirection(cols[3]);
		     line.setExtension(cols[2]);
		     line.setNet(cols[0]);
		     line.setProject(cols[4]);

		 }
	 }

	 public void setVSLValue(int vSLValue) {
		 this.vSLValue = vSLValue;
	 }
}

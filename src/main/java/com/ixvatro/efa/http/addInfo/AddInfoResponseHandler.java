/*
 * Turns an XML additional-info response into Note objects appended to a list supplied by the
 * caller. It tracks the open element path in xPath. startElement appends the local name, creates a
 * fresh Note, Line, stop, Link or Validity at its container path and clears innerText. characters
 * collects the text. endElement dispatches on the full path, fills fields of the current objects,
 * attaches finished lines, stops, links and validities to the current note, then pops the last
 * segment. A note is added, and pushed to the live listener, only when its header or text is
 * non-empty. The handler also stores the clock offset between device and server globally and keeps
 * session, request and server IDs from the parameter list. After abort() clears active, every
 * callback returns at once.
 */
package com.ixvatro.efa.http.addInfo;

import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Link;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.EfaResponseHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AddInfoResponseHandler extends EfaResponseHandler
{	
	private boolean active = true;
	private LiveUpdateListener liveListener = null;
	private ArrayList<Note> results = null;
	/**
	 * Open elements joined by "/"; for example, "/efa/addInfo/ns/no/he" while inside a note
	 * header, and empty at document level.
	 */
	private String xPath = "";
	
	private Odv currentStop;
    private Line currentLine;
    private Note currentNote;
    private Link currentNoteLink;
    /**
     * Holds a date until its matching time element arrives; the created block and the validity
     * blocks share it, so a time always pairs with the date read most recently.
     */
    private String currentDateString;
    private String currentTimeString;
    private Note.Validity currentValidity;
	
	private String innerText;
	
	private String sessionID;
	private String requestID;
	private String serverID;
	/**
	 * Name read from the last pa/n element; the following pa/v uses it to decide which ID field
	 * gets the value.
	 */
	private Object currentParameterName;
	
	public AddInfoResponseHandler(ArrayList<Note> results) 	
	{ 
		this.results = results; 
	}
	
    public void abort() 
    {
		active = false;
    }
    
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException 
    {
		if (!active) return;
		super.characters(ch, start, length);
		// SAX may deliver one element's text in several chunks, so they are concatenated.
		innerText += new String(ch, start, length);
    }
    
	@Override
	public void endDocument() throws SAXException
    {	
		if (!active) return;
    	super.endDocument();	
    }
    
	@Override
	public void endElement(String uri, String localName, String name) throws SAXException 
	{
		if (!active) return;
		super.endElement(uri, localName, name);
		if (xPath.equals("/efa/now"))
		{
			try
			{
				// Replacing the "T" separator lets the space-based pattern parse the server time;
				// the offset is positive when the device clock is ahead, and a value that fails to
				// parse stores 0.
				String s = innerText.replace("T", " ");
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date server = sdf.parse(s);
				long diff  = System.currentTimeMillis() - server.getTime();
				GlobalDataManager.getInstance().saveGlobalValue("ServerTimeDifference", diff);
			}
			catch (ParseException e)
			{
				GlobalDataManager.getInstance().saveGlobalValue("ServerTimeDifference", 0L);
				e.printStackTrace();
			}
		}
		else if (xPath.equals("/efa/pas/pa/n"))
		{
			currentParameterName = innerText;	
		}
		else if (xPath.equals("/efa/pas/pa/v"))
		{
			// Values for parameter names other than these three are ignored.
			if (currentParameterName.equals("sessionID"))
			{
				sessionID = innerText;
				MDVLogger.d("ADDINFO_REQUEST", "ADDINFO_REQUEST SessionID="+innerText);
			}
			else if (currentParameterName.equals("requestID"))
			{
				requestID = innerText;
			}
			else if (currentParameterName.equals("serverID"))
			{
				serverID = innerText;
				MDVLogger.d("ADDINFO_REQUEST", "ADDINFO_REQUEST ServerID="+innerText);
			}
		}		
		else if (xPath.equals("/efa/addInfo/ns/no"))
		{
			// Add to list and wrap up the current Note
			if ((currentNote.getHeader().length()>0)||(currentNote.getText().length()>0))
			{
				results.add(currentNote);
				if (liveListener!=null)
				{
					try
					{
						// A listener exception is caught and printed, so a failing callback does
						// not stop the parse.
						liveListener.onContentUpdate(null, currentNote);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
					currentNote = null;
				}
				currentNote = null;
			}
		}
		else if (xPath.equals("/efa/addInfo/ns/no/lns/li"))
		{
			// Add to list and wrap up the current line
			String lineName = currentLine.getName();
			// A line without a name falls back to the translation under "Mot_<type>", but only
			// when that key exists.
			if (((lineName==null)||(lineName.length()==0))&&(I18n.has("Mot_"+currentLine.getMotType())))
			{
				lineName = I18n.get("Mot_"+currentLine.getMotType());
				currentLine.setName(lineName);
			}
			currentNote.addConcernedLine(currentLine);
		}		
		else if (xPath.equals("/efa/addInfo/ns/no/stops/s"))
		{
			// Add to list 
			currentNote.addConcernedStop(currentStop);
		}
		else if (xPath.equals("/efa/addInfo/ns/no/he"))
		{
			// Entity-escaped angle brackets in the header become literal "<" and ">".
			String s = innerText.replaceAll("&lt;", "<");
			s = s.replaceAll("&gt;", ">");
			currentNote.setHeader(s);
		}	
		else if (xPath.equals("/efa/addInfo/ns/no/tx"))
		{
			String s = innerText.replaceAll("&lt;", "<");
			s = s.replaceAll("&gt;", ">");
			
			// CDATA markers left in the text are stripped, then surrounding whitespace is trimmed.
			s = s.replaceAll("<!\\[CDATA\\[", "");
			s = s.replaceAll("\\]\\]>", "");
			
			currentNote.setText(s.trim());
		}	
		else if (xPath.equals("/efa/addInfo/ns/no/sj"))
		{
			currentNote.setSubject(innerText);
		}	
		else if (xPath.equals("/efa/addInfo/ns/no/hr"))
		{
			// Text of each hr element is appended to the existing reference link rather than
			// replacing it.
			currentNote.setReferenceLink(currentNote.getReferenceLink() + innerText);
		}	
		else if (xPath.equals("/efa/addInfo/ns/no/apc"))
		{
			currentNote.setAppearance(innerText);
		}	
		else if (xPath.equals("/efa/addInfo/ns/no/pri"))
		{
			currentNote.setPriority(innerText);
		}	
		else if (xPath.equals("/efa/addInfo/ns/no/sid"))
		{
			// The system id is used as a translation key, so the provider shows its translated
			// display name.
			String systemName = I18n.get(innerText);
			currentNote.setProvider( systemName );
		}	
		else if (xPath.equals("/efa/addInfo/ns/no/uniAttr1"))
		{
			// Generate UniversalAttribute
			if (innerText.indexOf(":")!=-1)
			{
				// Stored only when splitting on ":" yields exactly two parts, so "key:value" is
				// kept and "a:b:c" is ignored.
				if (innerText.split(":").length==2)
				{
					currentNote.getGenericAttributes().put(innerText.split(":")[0], innerText.split(":")[1]);
				}
			}
		}
		else if (xPath.equals("/efa/addInfo/ns/no/ty"))
		{
			currentNote.setType(innerText);
		}
		else if (xPath.equals("/efa/addInfo/ns/no/sty"))
		{
			currentNote.setSubType(innerText);
		}
		else if (xPath.equals("/efa/addInfo/ns/no/specialTrafficLocation"))
		{
			// Get the location name to generate a location
			String[] array = innerText.split(":");
			Odv location = new Odv();
			location.setName(array[0].split("_")[0]);
			currentNote.setLocation(location);
		}
		else if (xPath.equals("/efa/addInfo/ns/no/stops/s/id"))
		{
			currentStop.setID(innerText);
		}	
		else if (xPath.equals("/efa/addInfo/ns/no/stops/s/n"))
		{
			// Comma in result needs special handling
			String[] strParts = innerText.split(",");
			if ((strParts.length > 1) && (strParts[0].trim().equals(strParts[1].trim())))
				currentStop.setName(strParts[0]);
			else
				currentStop.setName(innerText);
		}	
		else if (xPath.equals("/efa/addInfo/ns/no/lns/li/dv"))
		{
			currentLine.setFromEfaID(innerText);
		}	
		else if (xPath.equals("/efa/addInfo/ns/no/lns/li/n"))
		{
			currentLine.setName(innerText);
		}				
		else if (xPath.equals("/efa/addInfo/ns/no/lns/li/nu"))
		{
			// The number serves as the name only when no n element has set one yet.
			if (currentLine.getName()==null)
			{
				currentLine.setName(innerText);
			}
			currentLine.setNumber(innerText);
		}
		else if (xPath.equals("/efa/addInfo/ns/no/lns/li/co"))
		{
			// The code sets the mode of transport when none is set yet (MAX_VALUE or -1), when the
			// type is not forced, or when the code is forced; text that is not numeric throws
			// NumberFormatException out of the parse.
			if ((currentLine.getMotType()==Integer.MAX_VALUE)||(!AppConfig.getInstance().TripRequest_ForceUsingTypeAsMOT)||(AppConfig.getInstance().AddInfoRequest_ForceUsingCodeAsMOT)||(currentLine.getMotType()==-1))
			{
				int mot = Integer.parseInt(innerText);
				currentLine.setMotType( mot );
			}
		}
		else if (xPath.equals("/efa/addInfo/ns/no/lns/li/ty"))
		{
			// The type overrides the mode whenever type use is forced, so with that setting it
			// wins over an earlier co value.
			if ((AppConfig.getInstance().TripRequest_ForceUsingTypeAsMOT)||(currentLine.getMotType()==Integer.MAX_VALUE))
			{
				int mot = Integer.parseInt(innerText);
				currentLine.setMotType( mot );
			}
		}
		else if (xPath.equals("/efa/addInfo/ns/no/lns/li/des"))
		{
			currentLine.setDirection(innerText);
		}	
		else if (xPath.equals("/efa/addInfo/ns/no/lns/li/net"))
		{
			currentLine.setNet(innerText);
		}		
		else if (xPath.equals("/efa/addInfo/ns/no/lis/lk")) 
		{
			// Add Link to current Note
			if (currentNoteLink!=null)
			{
				currentNote.getLinks().add(currentNoteLink);
			}
		}
		else if (xPath.equals("/efa/addInfo/ns/no/lis/lk/n")) 
		{
			// Set label of Link in current Note
			if (currentNoteLink!=null)
			{
				currentNoteLink.setLabel(innerText);
			}
		}
		else if (xPath.equals("/efa/addInfo/ns/no/lis/lk/hr")) 
		{
			// Set url of Link in current Note
			if (currentNoteLink!=null)
			{
				currentNoteLink.setUrl(innerText);
			}
		}
		else if (xPath.equals("/efa/addInfo/ns/no/created/da"))
		{
			// Store date of creation to be completed when time of creation is read
			currentDateString = innerText;
		}	
		else if (xPath.equals("/efa/addInfo/ns/no/created/t"))
		{
			currentTimeString = innerText;
			// A time without a preceding date is stored but not applied.
			if (currentDateString!=null)
			{
				long time = DateTimeHelper.getStamp( currentDateString, currentTimeString);
				currentNote.setCreationTime(time);
			}			
		}		
		else if (xPath.endsWith("/validity/from/da"))
		{
			// Store date of from-date
			currentDateString = innerText;
		}	
		else if (xPath.endsWith("/validity/from/t"))
		{
			currentTimeString = innerText;
			if (currentDateString!=null)
			{
				// Each validity overwrites the note's own from and until times, so the last one
				// read wins there.
				long time = DateTimeHelper.getStamp( currentDateString, currentTimeString);
				
				// Set validity on the note itself
				currentNote.setValidFrom(time);
				
				// Set fields of the current validity
				currentValidity.validFrom = time;				
			}			
		}	
		else if (xPath.endsWith("/validity/until/da"))
		{
			// Store date of until-date
			currentDateString = innerText;
		}	
		else if (xPath.endsWith("/validity/until/t"))
		{
			currentTimeString = innerText;
			
			if (currentDateString!=null)
			{
				long time = DateTimeHelper.getStamp( currentDateString, currentTimeString);

				// Set validity on the note itself
				currentNote.setValidUntil(time);  
				
				// Set fields of the current validity
				currentValidity.validUntil = time;
				
				// Add validity to note
				currentNote.addValidity(currentValidity);
			}			
		}
		else if (xPath.equals("/efa/addInfo/ns/no/itIncident/roads/symbol/ty"))
		{
			currentNote.setMapSymbolType(innerText);
		}		
		else if (xPath.equals("/efa/addInfo/ns/no/itIncident/roads/symbol/c"))
		{
			// Expects "x,y"; any other shape leaves the note's location unchanged.
			String[] coords = innerText.split(",");
			if (coords.length==2)
			{
				Odv loc = new Odv();
				loc.setCoordX(Float.parseFloat(coords[0]));
				loc.setCoordY(Float.parseFloat(coords[1]));
				currentNote.setLocation(loc);
			}
		}
		

		// Pops the closing element's segment after dispatch, so the branches above still see the
		// full path; for example, "/efa/now" becomes "/efa".
		StringBuilder sb = new StringBuilder(xPath);
		sb.delete(xPath.lastIndexOf("/"), xPath.length());
		xPath = sb.toString();
	}
	public LiveUpdateListener getLiveListener() 
	{
		return liveListener;
	}
	public boolean isActive() 
	{
		return active;
	}
	public void setLiveListener(LiveUpdateListener liveListener) 
	{
		this.liveListener = liveListener;
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException   
	{	
		if (!active) return;
		super.startElement(uri, localName, name, attributes);
		xPath+="/"+localName;

		if (xPath.equals("/efa/addInfo/ns/no")) 
		{
			// Reset and prepare next search result entry
			currentNote = new Note();
		}
		else if (xPath.equals("/efa/addInfo/ns/no/lns/li")) 
		{
			// Reset and prepare next line
			currentLine = new Line();
		}		
		else if (xPath.equals("/efa/addInfo/ns/no/stops/s")) 
		{
			// Reset and prepare next stop
			currentStop = new Odv();
		}		
		else if (xPath.equals("/efa/addInfo/ns/no/lis/lk")) 
		{
			// Reset and prepare next link
			if (currentNote!=null) currentNoteLink = new Link();
		}		
		else if (xPath.equals("/efa/addInfo/ns/no/validities/validity")) 
		{
			// Reset and prepare next validity
			currentValidity = new Note.Validity();
		}	
		else if (xPath.equals("/efa/addInfo/ns/no/validity")) 
		{
			// Reset and prepare next validity
			currentValidity = new Note.Validity();
		}	
		// Cleared on every element start, so each element's text is collected from empty.
		innerText = "";
	}
}

/*
 * Parses a stop-finder XML response with SAX and turns each point into an Odv. It tracks the open
 * element path in xPath: startElement appends a segment, resets innerText, and creates a new Odv
 * at /efa/sf/p or a new Link at /efa/sf/p/lis/lk. endElement copies the collected text into the
 * field matching the path, then removes the segment. When a point closes with a non-blank full
 * name, it is appended to the shared possibleMatches list and passed to the listener. Once abort()
 * is called, every SAX callback does nothing.
 */
package com.ixvatro.efa.http.point;

import android.util.Log;

import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Link;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.EfaResponseHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class StopFinderResponseHandler extends EfaResponseHandler
{
	private LiveUpdateListener listener;
	private StopFinderRequest liveUpdateSource;
	private boolean isAborting;
	private Odv currentOdv = null;
	private Link currentLink = null;
	private ArrayList<Odv> possibleMatches = null;
	/**
	 * Slash-joined local names of the open elements, for example "/efa/sf/p/r/id" while inside a
	 * point's id element.
	 */
	private String xPath = "";
	/**
	 * Holds only the text seen since the most recent start tag, so it is reliable for leaf
	 * elements.
	 */
	private String innerText;
	private long begin;
	private String currentParameterName;

	// The listener and the possible matches are passed from the outside as
	// references
	public StopFinderResponseHandler(ArrayList<Odv> possibleMatches, LiveUpdateListener listener, StopFinderRequest liveUpdateSource)
	{
		this.listener = null;
		this.liveUpdateSource = null;
		// The caller's list is cleared in startDocument and filled during parsing, so afterwards
		// it holds the results of the latest parse.
		this.possibleMatches = possibleMatches;
		this.listener = listener;
		this.liveUpdateSource = liveUpdateSource;
	}

	public void abort()
	{
		// There is no reset, so an aborted handler stays inert for the rest of the parse.
		isAborting = true;
	}

	@Override
	public void characters(char ch[], int start, int length) throws SAXException
	{
		if (!isAborting)
		{
			super.characters(ch, start, length);
			// SAX may deliver one element's text in several chunks, so the chunks are
			// concatenated.
			innerText = innerText + new String(ch, start, length);
		}
	}

	@Override
	public void endDocument() throws SAXException
	{
		if (!isAborting)
		{
			Log.d("Xml Parsing", "Finished Xml parsing for STOP_FINDER");
			printResponseStats();
			super.endDocument();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		if (!isAborting)
		{
			super.endElement(uri, localName, qName);
			if (xPath.equals("/efa/now"))
			{
				try
				{
					// Date and time arrive separated by "T", which must become a space to fit the
					// pattern. The stored difference is local clock minus server clock in
					// milliseconds. On a parse failure it is stored as 0.
					String newDate = innerText.replace("T", " ");
					SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date date = formater.parse(newDate);
					long diff = System.currentTimeMillis() - date.getTime();
					GlobalDataManager.getInstance().saveGlobalValue("ServerTimeDifference", diff);
				} catch (ParseException e)
				{
					GlobalDataManager.getInstance().saveGlobalValue("ServerTimeDifference", 0L);
					e.printStackTrace();
				}
			}
			// Handle the parameters
			if (xPath.equals("/efa/pas/pa/n"))
			{
				// Parameters come as n/v pairs, so the name is kept for the v element that
				// follows.
				currentParameterName = innerText;
			}
			if (xPath.equals("/efa/pas/pa/v"))
			{
				if (currentParameterName.equals("sessionID"))
				{
					MDVLogger.d("STOPFINDER_REQUEST", "STOPFINDER_REQUEST SessionID=" + innerText);
				} else if (currentParameterName.equals("requestID"))
				{

				} else if (currentParameterName.equals("serverID"))
				{
					MDVLogger.d("STOPFINDER_REQUEST", "STOPFINDER_REQUEST ServerID=" + innerText);
				}
			}
			// Point fields are only written while a point is open.
			if (currentOdv != null)
			{
				if (xPath.equals("/efa/sf/p/n"))
				{
					if (innerText != null)
					{
						String sectionSign = I18n.get("CROSSING_SEPARATOR");
						// replaceAll takes a regex, so the dollar signs are escaped. Each
						// placeholder token becomes localized text.
						innerText = innerText.replaceAll("\\$XINT\\$", sectionSign);

						String contentDirectionNorth = I18n.get("NORTH");
						innerText = innerText.replaceAll("\\$N\\$", contentDirectionNorth);

						String contentDirectionEast = I18n.get("EAST");
						innerText = innerText.replaceAll("\\$E\\$", contentDirectionEast);

						String contentDirectionSouth = I18n.get("SOUTH");
						innerText = innerText.replaceAll("\\$S\\$", contentDirectionSouth);

						String contentDirectionWest = I18n.get("WEST");
						innerText = innerText.replaceAll("\\$W\\$", contentDirectionWest);
					}
					// we know the name is unknown --> simply replace name
					// placeholder by locale
					if (innerText.contains("$UNKNOWN_POINT$"))
					{
						currentOdv.setName(I18n.get("UnknownPoint"));

					} else
					{
						currentOdv.setName(innerText);
					}
				}
				if (xPath.equals("/efa/sf/p/ty"))
				{
					currentOdv.setType(innerText);
				}
				if (xPath.equals("/efa/sf/p/ms"))
				{
					String[] msValues = innerText.split(",");
					// Only the first comma-separated value is used, e.g. "3,5" sets 3.
					currentOdv.setMajorMot(Integer.parseInt(msValues[0]));
				}
				if (xPath.equals("/efa/sf/p/r/stateless"))
				{
					currentOdv.setStatelessID(innerText);
				}
				if (xPath.equals("/efa/sf/p/r/id"))
				{
					currentOdv.setID(innerText);
				}
				if (xPath.equals("/efa/sf/p/r/omc"))
				{
					currentOdv.setOmc(Integer.parseInt(innerText));
				}
				if (xPath.equals("/efa/sf/p/r/pid"))
				{
					currentOdv.setPlaceID(Integer.parseInt(innerText));
				}
				if (xPath.equals("/efa/sf/p/r/pc"))
				{
					currentOdv.setPlaceName(innerText);
				}
				// Do we know the route distance
				if (xPath.equals("/efa/sf/p/ds"))
				{
					currentOdv.getAttributes().put("RoutedDistance", innerText);
				}
				if (xPath.equals("/efa/sf/p/r/c"))
				{
					// Expected as "x,y". Any other number of parts leaves the coordinates
					// unchanged.
					String[] coords = innerText.split(",");
					if (coords.length == 2)
					{
						currentOdv.setCoordX(Float.parseFloat(coords[0]));
						currentOdv.setCoordY(Float.parseFloat(coords[1]));
					}
				} else if (xPath.equals("/efa/sf/p/qal"))
				{
					currentOdv.setMatchQuality(Integer.parseInt(innerText));
				} else if (xPath.equals("/efa/sf/p/lis/lk/n"))
				{
					currentLink.setLabel(innerText);
				} else if (xPath.equals("/efa/sf/p/lis/lk/ty"))
				{
					currentLink.setType(innerText);
				} else if (xPath.equals("/efa/sf/p/lis/lk/hr"))
				{
					currentLink.setUrl(innerText);
				} else if (xPath.equals("/efa/sf/p/lis/lk"))
				{
					// A link is complete at its closing tag and only then joins the point's link
					// list.
					currentOdv.getLinks().add(currentLink);
				}
				if (xPath.equals("/efa/sf/p"))
				{
					// fall back to the place name if the point name is unknown
					if (currentOdv.getName().equals(I18n.get("UnknownPoint")) && currentOdv.getPlaceName() != null && currentOdv.getPlaceName().length() > 0 && !currentOdv.getPlaceName().equals(I18n.get("UnknownPoint")))
					{
						currentOdv.setName(currentOdv.getPlaceName());
					}

					// Points whose full name has only spaces and commas are dropped; e.g. " , "
					// becomes empty.
					String nameNoBlanks = currentOdv.getFullName().replaceAll(" ", "").replaceAll(",", "");
					if (nameNoBlanks.length() > 0)
					{
						possibleMatches.add(currentOdv);
						if (listener != null)
						{
							try
							{
								listener.onContentUpdate(liveUpdateSource, currentOdv);
								// Clearing the point stops later end tags from writing into an Odv
								// already delivered. If the listener throws, it stays set.
								currentOdv = null;
							} catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}
				}
			}
			StringBuilder sb = new StringBuilder(xPath);
			// Undoes the segment added in startElement, e.g. "/efa/sf/p/n" becomes "/efa/sf/p".
			sb.delete(xPath.lastIndexOf("/"), xPath.length());
			xPath = sb.toString();
		}
	}

	public LiveUpdateListener getListener()
	{
		return listener;
	}

	protected void printResponseStats()
	{
		int avgMQ = 0;
		int maxMQ = 0;
		// With no matches, the log shows Integer.MAX_VALUE as the minimum and 0 for the maximum
		// and average.
		int minMQ = Integer.MAX_VALUE;
		for (Odv odv : this.possibleMatches)
		{
			avgMQ += odv.getMatchQuality();
			if (odv.getMatchQuality() > maxMQ)
			{
				maxMQ = odv.getMatchQuality();
			}
			if (odv.getMatchQuality() < minMQ)
			{
				minMQ = odv.getMatchQuality();
			}
		}
		if (this.possibleMatches.size() > 0)
		{
			// Integer division, e.g. qualities 90 and 95 give an average of 92.
			avgMQ /= this.possibleMatches.size();
		}
		Log.v("STOP_FINDER", "Match quality (min, max, avg): " + minMQ + "-" + maxMQ + " (" + avgMQ + ")");
	}

	public void setListener(LiveUpdateListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void startDocument() throws SAXException
	{
		if (!isAborting)
		{
			super.startDocument();
			possibleMatches.clear();
			Log.d("Xml Parsing", "Starting Xml parsing for STOP_FINDER");
		}
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException
	{
		if (!isAborting)
		{
			super.startElement(uri, localName, name, attributes);
			innerText = "";
			xPath = xPath + "/" + localName;
			if (xPath.equals("/efa/sf/p"))
			{
				// Each point element gets a fresh Odv, and each link element a fresh Link, filled
				// by endElement.
				currentOdv = new Odv();
				begin = System.currentTimeMillis();
			} else if (xPath.equals("/efa/sf/p/lis/lk"))
			{
				currentLink = new Link();
			}
		}
	}
}

/*
 * Keeps a ticket selection as twelve numbered parameters, each with a bitmask in values, a text in
 * texts and a settled flag in filled. Index 6 holds a date in milliseconds, and the point indices
 * keep '#'-joined texts. Choosing a value through setParam, filterParam or applyRoute calls
 * applyText, which narrows the still-open parameters using the item data ConfigManager returns.
 * Routes and points fill in the rest. serialize and deserialize turn the whole state into a
 * fixed-width string and back, and toXml builds the request elements. getLabels and toString give
 * display text in the order of categories, which must be set before they run; reset, run by the
 * constructor, restores the unset state that every method starts from.
 */
package de.norlalin.htd.android.lib.pauswahl.obj;

import android.content.Context;
import android.util.Log;

import de.norlalin.efm.client.common.xml.XmlElement;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.AppController;
import de.norlalin.htd.android.lib.ausk.RouteParameter;
import de.norlalin.htd.android.lib.dbobj.LocationRecord;
import de.norlalin.htd.android.lib.dbobj.TicketProduct;
import de.norlalin.htd.android.lib.util.Counters;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.XmlParser;
import de.norlalin.htd.android.lib.util.GlobalUtil;
import de.norlalin.htd.android.lib.util.ConfigManager;
import de.norlalin.htd.android.lib.util.TicketProperties;
import de.norlalin.htd.android.lib.util.TextUtil;
import de.norlalin.htd.android.lib.util.TokenReader;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * Ticketauswahl: gewaehlte Parameter, Serialisierung und XML fuer die Ticketanfrage.
 */

public class Ticket2 {

	// Bitmasken der Parameterwerte
	public long	values[];
	/**
	 * One text per parameter. Points 7 to 9 use "place#name#number", where the parts after the
	 * first '#' are optional.
	 */
	public String texts[];
	/**
	 * True once a parameter needs no more choice. It is set when a value is picked, when narrowing
	 * leaves nothing, or when reset finds the parameter has an item count of -1.
	 */
	public boolean filled[];
	
	/**
	 * Comes from the chosen parameter 2 item's canBuyMulti and is cleared when a selected
	 * parameter 3 item has an empty ticket code. While it is true, filterParam does not apply text
	 * for parameter 3.
	 */
	private boolean		direct = true;
	/**
	 * When set, toXml writes this element once in place of all point elements 7 to 10. applyRoute
	 * sets it from the route text.
	 */
	private XmlElement extraXml = null;
	/**
	 * Collected by addRoute. setParam 1 and 2 keep only the matching entries, apply the first one
	 * and then drop the list; null means no routes.
	 */
	private Vector<RouteParameter> routes = null;
	
	/**
	 * Parameter numbers in display order. serialize, getLabels and toString read its length, and
	 * reset sets it to null, so setCategories or deserialize must run before them.
	 */
	private int[] categories = null;
	
	/**
	 * Filled by toXml from the part after the first '#' of texts[7] and texts[8]. serialize
	 * appends it again when the text does not already end with it.
	 */
	public String fromHstName = "";
	public String toHstName = "";
	
	// Anzahl je Wert des Parameters 3
	public int[] counts = null;
	
	/**
	 * Copied from the chosen parameter 1 item in applyText. Bit 32 of needFromTo or needAt makes
	 * getLabels and toString use the second half of a '#'-split title, and needRoute decides in
	 * applyRoute whether the via text is filled.
	 */
	public int	needAt=0, needFromTo=0, needRoute=0;
	
	private String pendingName="", pendingLabel="";
	private Vector pendingList=null;
	/**
	 * Taken when the object is built; it is used for every ConfigManager lookup, for the "HTD"
	 * preferences and for string resources.
	 */
	private Context context = AppController.getContext();

	/**
	 * Kept only as objects; serialize writes them as XML and readPoint reads them back.
	 */
	private LocationRecord fromPoint = null;
	private LocationRecord toPoint = null;
	private LocationRecord atPoint = null;
	/**
	 * Written by serialize as a five-digit field. deserialize falls back to 1 if reading it fails.
	 */
	private int mode = 1;
	
	/**
	 * Konstruktor
	 */
	public Ticket2() {
		
		// Twelve slots, indices 0 to 11. reset then sets every value to -1, which means no
		// restriction, since all bits are set.
		this.values = new long[12];
		this.texts = new String[12];
		this.filled = new boolean[12];
		
		for (int i=0; i<12; i++) {
			filled[i]=false;
		}
		
		// Sizes counts and sets the -1 values; without it the masks would start at 0 and every
		// narrowing AND would give nothing.
		this.reset();
	}


    /**
     * Liest ein Punktobjekt
     *
     * @param f   Einlesepuffer
     * @return Neues Punktobjekt oder null
     */
    private LocationRecord readPoint(TokenReader f) {

        LocationRecord point = null;

        // Reads the format that serializePoint writes: one flag, a four-digit length, then that
        // many characters of XML. If the flag is clear nothing more is read and null is returned.
        if (f.readFlag())  {
            int pl = f.readInt(4);
            String xml = f.readChars(pl);
            // The XML keeps its <pointxml> wrapper; LocationRecord.parseXml gets the root node.
            Node node = XmlParser.parseXml(xml);
            point = new LocationRecord();
            point.parseXml(node);
        }

        return point;
    }


    /**
	 * Prueft, ob im Wert genau ein Bit gesetzt ist; bei Parameter 3 wird die Anzahl dazu gesetzt.
	 */
	private boolean selectBit(long v, int paramnr) {

		int i=0;
		boolean oneFound = false;
		
		// Tries each item index of the parameter. The XOR is zero only when v equals 1<<i. For
		// example v=4 matches i=2, while v=6 or v=-1 matches no index.
		for (i=0; i<ConfigManager.getInstance(context).getItemCount(paramnr); i++) {
		    
			if ( 0 == ((1 << i) ^ v) ) {
				
				if (!oneFound) {
					if (paramnr==3) {
						// For parameter 3, a single chosen category gets a count of 1, so toXml
						// and the labels show it.
						counts[i]=1;
					}
					oneFound = true;
				} else {
					if (paramnr==3) {
						counts[i]=0;
					}
				}
			}
		}
		return(oneFound);
	}

	
	/**
	 * Setzt den Text eines Parameters, uebernimmt den passenden Wert und
	 * schraenkt die noch nicht gewaehlten Parameter ein.
	 */
	private void applyText(int paramnr, String name) {

		int i=0;

		// The text is stored even when no item has this name; in that case values and filled stay
		// as they were.
		this.texts[paramnr] = name;

		// gibt es nur einen Wert fuer Parameter 0, wird dieser uebernommen
		if (paramnr!=0) {
			// When another parameter is chosen first and parameter 0 has exactly one item, that
			// item is taken as bit 0.
			if (values[0]==-1L) {
				if (ConfigManager.getInstance(context).getItemCount(0)==1) {
					values[0] = 1L;
					filled[0] = true;
				}
			}
		}
			
		for (i=0; i<ConfigManager.getInstance(context).getItemCount(paramnr); i++ ) {
	
			// The name must match exactly (compareTo equals 0); each matching item index sets its
			// single bit.
			if ( name.compareTo(ConfigManager.getInstance(context).getItem(paramnr,i).getName() ) == 0 ) {
	   			values[paramnr] = 1<<i;
	   			if (paramnr==3) {
	   				counts[i] = 1;
	   			}	
	   			filled[paramnr] = true;

	   			// Narrows only parameters 0 to 5 that are not yet filled, by ANDing with the
	   			// chosen item's mask for them. An unset -1 simply becomes that mask; for example
	   			// -1 AND 0b0110 gives 0b0110.
	   			for (int j=0; j<=5; j++) {
	   				if ( (j!=paramnr) && (!filled[j]) ) {		
						values[j] &= ConfigManager.getInstance(context).getItem(paramnr, i).getValue(j);
						// Sonderfall fuer Gebiet 54
		   				if ( (54==Counters.kvpId) && (4==paramnr) && (j==1) && (values[j] == 0) && (values[2]==(1<<6+18)) ) {
		   					values[j] = (1<<20)+(1<<21)+(1<<22)+(1<<23);
		   				}
		   				// An empty intersection is turned back to -1 (no restriction) and marked
		   				// filled, so the parameter is no longer asked for.
		   				if (values[j]==0) {
		   					values[j] = -1;
		   					filled[j] = true;
		   				}
	   				}
	   			}
	   			
	   			
	   			// Any exception from the item lookups here is swallowed, which leaves the need
	   			// flags and direct as they were.
	   			try {
	   				if (paramnr == 1) {	   				
		   				if (ConfigManager.getInstance(context).getItem(paramnr,i).needsFromTo()==0) {
		   					// A parameter 1 item that needs no from/to points marks 7 and 8 as
		   					// done. A zero zone need does the same for 9.
		   					filled[7] = true;
		   					filled[8] = true;
		   				}
		   				needFromTo = ConfigManager.getInstance(context).getItem(paramnr,i).needsFromTo();
		   				
		   				if (ConfigManager.getInstance(context).getItem(paramnr,i).needsZone()==0) {
		   					filled[9] = true;
		   				}
		   				needAt = ConfigManager.getInstance(context).getItem(paramnr,i).needsZone();
		   				
		   				// The via parameter 11 is marked done only when the item needs no route
		   				// and its use value is zero.
		   				if (ConfigManager.getInstance(context).getItem(paramnr,i).needsRoute() == 0 && ConfigManager.getInstance(context).getItem(paramnr,i).getUse() == 0) {
		   					filled[11] = true;
		   				}
		   				needRoute = ConfigManager.getInstance(context).getItem(paramnr,i).needsRoute();
	   				}
	   				if (paramnr == 2) {
		   				direct = ConfigManager.getInstance(context).getItem(paramnr,i).canBuyMulti();
		   				// ein gewaehlter Wert ohne Code schliesst die direkte Auswahl aus
		   				for (int kk=0; kk<ConfigManager.getInstance(context).getItemCount(3); kk++) {
		   					// Checks each category bit still allowed in values[3]; one whose item
		   					// has no ticket code turns off direct buying.
		   					if (0<(values[3]&(1<<kk)))
		   						if(ConfigManager.getInstance(context).getItem(3,kk).ticketCode.length() == 0) {
		   							direct=false;
		   						}
		   				}
	   				}
	   			} catch (Exception et) { };
	        }
		}
		
		// Runs after every text application, so ConfigManager can adjust the combination this
		// method produced.
		ConfigManager.getInstance(context).fixCombination(this);
	}

	/**
	 * Writes "1", a four-digit length and the wrapped XML, or "0" for null. readPoint expects this
	 * format.
	 */
	private String serializePoint(LocationRecord p) {
	    StringBuffer result = new StringBuffer();

        if(p != null) {
            result.append(1);
            String xmlData = "<pointxml>" + p.toXml( true ) + "</pointxml>";
            result.append(GlobalUtil.formatPadded(xmlData.length(), 4));
            result.append(xmlData);
        }
        else {
            result.append(0);
        }

        return result.toString();
    }

	/**
	 * Setzt Parameter 4 auf den als Vorgabe markierten Wert.
	 */
	private void selectDefaultClass() {
		
		int count = ConfigManager.getInstance(context).getItemCount(4);
		// Every flagged item overwrites values[4], so the last flagged index wins. With no flagged
		// item the value stays unchanged.
		for (int i = 0; i < count; i++) {
			if (ConfigManager.getInstance(context).getItem(4,i).isFlagSet()) {
				values[4] = 1<<i;
			}
		}		
	}


	/**
	 * Liest die mit serialize() erzeugten Daten wieder ein.
	 */
	public int deserialize(String xml) {
		
		// Starts from the reset state, so fields the string does not reach keep their defaults,
		// and values[6] stays -1 because the date is not stored.
		this.reset();
		
		int i, j;
		TokenReader f = new TokenReader(xml);
		
		// The tariff id stored with the data is compared with ACTIVE_KVP; a mismatch is only
		// logged and loading goes on.
		int tid = Integer.parseInt(f.readToken());
		int myTid = context.getSharedPreferences("HTD", Context.MODE_PRIVATE).getInt( "ACTIVE_KVP", -1);
		if (tid != myTid) {
			Log.e("ObjTicket", "Current TM: " + myTid + " / Fav: " + tid);
		}
		// Skips the ticket code token that serialize writes second.
		f.readToken();

		j = f.readInt(2);
		categories = new int[j];
		for (i = 0; i<j; i++) {
			categories[i] = f.readInt(2);
		}
		
		
		// Twelve one-character flags, in the same order serialize writes them.
		for (i=0; i<12; i++) {
			filled[i] = f.readFlag();
		}
		
		// Index 6 has no value or text in the stream. The values are parsed with Integer.parseInt,
		// so each stored value must fit in an int.
		for (i=0; i<12; i++) {
			if (i!=6) {
				values[i] = Integer.parseInt(f.readToken());
				texts[i] = f.readToken();
			}
		}
		
		j = f.readInt(2);
		// The array length comes from the stream, not from the current configuration, and each
		// count is a single character.
		counts = new int[j];
		for (i=0; i<j; i++) {
			counts[i] = f.readInt(1);
		}
		direct = f.readFlag();
		needFromTo = f.readInt(2);
		needAt = f.readInt(2);
		needRoute = f.readInt(2);
		
		// A four-digit length of 0 means no extra XML.
		j = f.readInt(4);
		if (j!=0)
			this.extraXml = XmlElement.parse( f.readChars(j) );

        // A two-digit route count follows, with each route as a four-digit length plus XML. An
        // exception stops reading routes and keeps those already added.
        try {
            j = f.readInt(2);
            if (j > 0) {
                // routen einlesen
                for (i = 0; i < j; i++) {
                    Node node = XmlParser.parseXml(f.readChars(f.readInt(4)));
                    RouteParameter routeL = new RouteParameter(node);
                    if(routes == null) {
                        routes = new Vector<RouteParameter>();
                    }
                    routes.add(routeL);
                }
            }
        }
        catch(Exception ex1) {}

        try {
            fromPoint = readPoint(f);
            toPoint = readPoint(f);
            atPoint = readPoint(f);
        }
        catch(Exception ex1) {}

		try {
            // The last field of the stream; a failed read gives the default mode 1.
            mode = f.readBits(5, 1);
        }
        catch(Exception ex1) {
            mode = 1;
        }

		return(0);
	}
	
	
	/**
	* Ticketparameter als XML fuer die Ticketanfrage
	*/
	public String toXml() {
	
	    StringBuffer buffer = new StringBuffer("");
	    
		// The tv element always uses the ticket code of parameter 0 item 0, whatever is selected.
		buffer.append( GlobalUtil.buildXmlElement("tv", ConfigManager.getInstance(context).getItem(0,0).ticketCode, null, null ) );
		buffer.append( GlobalUtil.buildXmlElement("tmst", Long.toString( System.currentTimeMillis() ), null, null) );
		int currentTarifId = context.getSharedPreferences("HTD", Context.MODE_PRIVATE).getInt( "ACTIVE_KVP", -1);
		buffer.append( GlobalUtil.buildXmlElement("tid", Integer.toString( currentTarifId ), null, null) );

	    int k;
	    boolean extraAttached = false;
	    for (k=0; k<12; k++) {

	    	switch (k) {
	    		case 6: 
	    			// The date appears only when setParam 6 stored milliseconds; the -1 sentinel
	    			// skips it.
	    			if (values[k] != -1L) {
	    				Calendar c = Calendar.getInstance();
	    				c.setTime( new Date( values[k] ) );
	    				buffer.append( GlobalUtil.buildXmlElement("vfd", DateUtil.formatDotDate(c), null, null) );
	    			}
	    			break;
	    		case 7:
	    		case 8:
	    		case 9:
	    		case 10:
	    			// Extra-XML ersetzt die Punktangaben und wird nur einmal angehaengt
	    			if (extraXml!= null) {
	    				// The first of indices 7 to 10 writes the extra XML. The others only
	    				// break, so the point texts are not sent.
	    				if (!extraAttached) {
		    				buffer.append(extraXml.toString());
		    				extraAttached = true;
	    				}
	    				break;
	    			}
	    			if (texts[k].length() > 0) {
	    				
	    				// Building XML changes state here: a point that has text has its value set
	    				// back to -1.
	    				values[k]=-1L;
	    				
	    				if (k == 9) {
		    				buffer.append(GlobalUtil.buildXmlElement(GlobalUtil.fieldNames[k], texts[k], null, null));
		    				break;
	    				}
						String str = texts[k];
	    				if (k==7 || k==8) {
	        				// Splits at the first '#'. For "Town#Stop#12" the element gets "Town",
	        				// and "Stop#12" is kept as the stop name.
	        				if ( texts[k].indexOf('#') > -1 ) {
        						str = texts[k].substring( 0, texts[k].indexOf('#') );
        						String hst = texts[k].substring( texts[k].indexOf('#') + 1 );
        						if (k==7) {
        							this.fromHstName = hst;
	        						// A stop id is sent only when a from point object exists and
	        						// its description has text.
	        						if (this.fromPoint != null && TextUtil.hasText( fromPoint.getDescription() )) {
	        							buffer.append(GlobalUtil.buildXmlElement("fromHstId", fromPoint.getDescription(), null, null));
	        						}
        						} else if (k==8) {
        							this.toHstName = hst;
	        						if (this.toPoint != null && TextUtil.hasText( toPoint.getDescription() )) {
	        							buffer.append(GlobalUtil.buildXmlElement("toHstId", toPoint.getDescription(), null, null));
	        						}
        						}
	        				}
	    				}
	    				String[] at = {"needFromTo"};
	    				String[] av = {Integer.toString( needFromTo )};
	    				buffer.append(GlobalUtil.buildXmlElement(GlobalUtil.fieldNames[k], str, at, av));
		    			// Sent after each of the 7 and 8 elements, using whichever stop names are
		    			// known at that moment.
		    			if (this.fromHstName.length() > 0) {
		    				buffer.append(GlobalUtil.buildXmlElement("fromHst", this.fromHstName, null, null));
		    			}
		    			if (this.toHstName.length() > 0) {
		    				buffer.append(GlobalUtil.buildXmlElement("toHst", this.toHstName, null, null));
		    			}
	    			}
	    			break;
	    		case 11:
	    			if (texts[k].length() > 0) {
    					String[] at = {"needRoute"};
    					String[] av = {Integer.toString( needRoute) };
    					String str = GlobalUtil.buildXmlElement("vias", texts[k], at, av);
	    				buffer.append(str);
	    			}
	    			break;
	    		default:
	    			// A value of -1 writes nothing; any value from 0 up writes an element for
	    			// parameters 0 to 5.
	    			if (values[k] > -1L) {
	    				buffer.append('<');
	    				buffer.append(GlobalUtil.fieldNames[k]);
	    				buffer.append('>');
	    				
	    				switch (k) {
	    					// For a positive mask, the quantity of the lowest set bit's item is
	    					// written. A value of 0 falls to the else branch and uses item 0.
	    					case 0: if (values[k]>0) 
	    						        buffer.append( ConfigManager.getInstance(context).getItem(k, GlobalUtil.lowestSetBitIndex(values[k])).quantity );
	    							else
	    								buffer.append( ConfigManager.getInstance(context).getItem(k, (int)values[k]).quantity );
	    						break;
							case 3: {
	    						// je Anzahl ein <u t="..."> mit der Bitnummer
	    						int count = ConfigManager.getInstance(context).getItemCount(3);
	    						for (int ind=0; ind < count; ind++) {
	    							if (counts[ind]>0 && (values[3] & (1<<ind)) != 0) {
	    								long value = values[3] & (1<<ind);
	    								long ubs=0;
		    							// The loop finds the bit number of the single bit. For
		    							// example, bit 3 gives value 8, which halves to 1 in three
		    							// steps, so t="4" is written. It only ends because the bit
		    							// is set, which the condition above ensures.
		    							while ( value != 1L ) {
		    								value = value / 2L;
		    								ubs++;
		    							}
	    								buffer.append("<u t=\"");
	        							buffer.append(1L+ubs);
	        							buffer.append("\">");
	        							buffer.append(counts[ind]);
	        							buffer.append("</u>");
	    							} 
	    						}
	    						break;
							}
							case 4:
								// If parameter 4 is not down to one bit, the default class is
								// chosen first, which changes values[4].
								if (!isValid(4)) {
									selectDefaultClass();
								}
								buffer.append( GlobalUtil.lowestSetBitIndex( values[k] ) + 1 );
								break;
	    					default:
	    						// Elements hold the 1-based index of the lowest set bit; for
	    						// example mask 4 writes 3.
	    						buffer.append( GlobalUtil.lowestSetBitIndex( values[k] ) + 1 );
	    						break;
	    				}
	    				
	    				
	    				buffer.append("</");
	    				buffer.append(GlobalUtil.fieldNames[k]);
	    				buffer.append('>');
	    			}
	    			break;
	    	}
	    }
	    
		return buffer.toString();
	}

	/**
	 * Setzt den Wert eines Parameters auf das angegebene Bit.
	 */
	public void setValueBit(int paramnr, int bit) {
		
		// The result is 2 to the power bit. For example, bit 3 gives 8.
		long path = 1;
		for (int i=0; i<bit; i++) {
			path = path * 2;
		}
		
		// Replaces the whole mask and leaves filled and texts unchanged.
		this.values[paramnr] = path; 
	}


	/**
	 * Filtert einen Parameter mit einer Bitmaske; ergibt sich keine gueltige Kombination,
	 * werden die Bits der Maske gesetzt.
	 */
	public void filterParam(int paramnr, long bitmap) {

		// Keeps only the bits that are also in the mask.
		values[paramnr] &= bitmap;

		if (values[paramnr]==0) {
			Log.e("ObjTicket", "filterParam f\u00fchrt zu (im XML) unzul\u00e4ssiger Kombination?");
			// If the AND left nothing, the value is 0, so the OR makes it equal to the mask. For
			// example 0b0011 filtered by 0b0100 becomes 0b0100.
			values[paramnr] |= bitmap;
		}

		// Text is applied only when exactly one bit remains. For parameter 3 this also needs
		// direct to be false.
		if (isValid(paramnr)) {
			if ( paramnr != 3 ) {
				applyText(paramnr, ConfigManager.getInstance(context).getItemNameForBits( paramnr, values[paramnr] ) );
			} else {
				if (!direct) {
					applyText(paramnr, ConfigManager.getInstance(context).getItemNameForBits( paramnr, values[paramnr] ) );
				}
			}
		}
	}	

	public void setParam(int paramnr, String name) {

		// Marked filled before applyText runs, so the narrowing loop there does not change this
		// parameter.
		filled[paramnr] = true;

		switch (paramnr) {
		case 0:
		case 3:
		case 4:
		case 5: 
			applyText(paramnr, name);
			break; 
		case 1:
			applyText(paramnr, name);
            // Keeps only the routes whose area number matches the chosen bit of parameter 1. The
            // first one left is applied with an empty code, which also filters parameter 0 to bit
            // 0, and then the list is dropped.
            if(routes != null) {
                Iterator iter = routes.iterator();
                RouteParameter route;
                while(iter.hasNext()) {
                    route = (RouteParameter)iter.next();
                    if (values[1] == (1 << (route.getAreaParamNr() - 1))) {
                        continue;
                    }
                    else {
                        iter.remove();
                    }
                }
                if(routes.size() > 0) {
                    route = routes.elementAt(0);
                    applyRoute(route, "", "", 1);
                    routes.clear();
                    routes = null;
                }
            }
			break;
		case 2:
			applyText(paramnr, name);

            if(routes != null) {
                Iterator iter = routes.iterator();
                RouteParameter route;
                while(iter.hasNext()) {
                    route = (RouteParameter)iter.next();
                    // Same as for parameter 1, but matching the route's name number against the
                    // chosen bit of parameter 2.
                    if (values[2] == (1 << (route.getNameParamNr() - 1))) {
                        continue;
                    }
                    else {
                        iter.remove();
                    }
                }
                if(routes.size() > 0) {
                    route = routes.elementAt(0);
                    applyRoute(route, "", "", 1);
                    routes.clear();
                    routes = null;
                }
            }

			break;
		case 6:	// Monat
			
			// The month-name keys are parsed and compared with Calendar.MONTH, so they use the
			// same numbering.
			Hashtable h = DateUtil.getMonthNames(context);
			Enumeration e = h.keys();
			Calendar c = Calendar.getInstance();
			c.setTime( new Date() );
			
			while (e.hasMoreElements()) {
				String key = (String)e.nextElement();
	   			if ( name.compareTo((String)h.get(key)) == 0 ) {
	   				// liegt der Monat vor dem aktuellen, gilt das naechste Jahr
		   			if ( c.get(Calendar.MONTH) > Integer.parseInt(key) ) {
		   				c.set(Calendar.YEAR, c.get(Calendar.YEAR)+1);
		   			}
	   				// A month other than the current one starts on the first day at 0:00:00. The
	   				// current month keeps today's date and time.
	   				if ( c.get(Calendar.MONTH) != Integer.parseInt(key) ) {
		   				c.set(Calendar.DAY_OF_MONTH, 1);
		   				c.set(Calendar.HOUR, 0);
		   				c.set(Calendar.MINUTE, 0);
		   				c.set(Calendar.SECOND, 0);
					}
	   				c.set(Calendar.MONTH, Integer.parseInt(key)); 
	   				
	   			}
			}
			
			// Stores milliseconds. If no month name matched, this is the current time.
			values[paramnr] = c.getTime().getTime();
			break;
		default:
			break;
		}
	}


	public void setExtraXml(XmlElement extraXml) {
		this.extraXml = extraXml;
	}

	/**
	 * Fuegt eine Route hinzu; Start- und Zielindex werden in die Werte der Parameter 1, 2 und 5 uebernommen.
	 */
	public void addRoute(RouteParameter route) {
		
		int fromIndex = route.getAreaParamNr();
		
		// The first route clears parameters 1 and 2, and 5 for large indices, so the ORs below
		// build masks only from route bits.
		if (routes == null) {
			routes = new Vector<RouteParameter>();
			values[1] = 0;
			values[2] = 0;
			if(fromIndex > 255) {
	            values[5] = 0;
		    }
		}
		// oberhalb von 255: untere 8 Bit fuer Parameter 1, obere fuer Parameter 5
		if(fromIndex > 255) {
		    // An index above 255 carries two numbers. For example 0x0302 sets bit 1 (value 2) of
		    // parameter 1 and bit 2 (value 4) of parameter 5.
		    values[1] |= 1 << ((fromIndex & 0xff) - 1);
            values[5] |= 1 << ((fromIndex >> 8) - 1);
		}
		else {
		    values[1] |= 1 << (fromIndex - 1);
		}
        values[2] |= 1 << (route.getNameParamNr() - 1);
		
		routes.add(route);
	}


	public void setFromPoint(LocationRecord point) {

		this.fromPoint = point;
	
		this.filled[7] = true;
		// The point must not be null. Ort "A", name "B" and nr "7" give "A#B#7"; an empty name
		// with nr "7" gives "A##7".
		this.texts[7] = point.getOrt();

		if (point.getName().length() > 0 || point.getNr().length() > 0) this.texts[7] += "#";
		if (point.getName().length() > 0) this.texts[7] += point.getName();
		if (point.getNr() != null && point.getNr().length() > 0) this.texts[7] += "#"+point.getNr();

	}


	public void setCounts(Vector possibleCategoryItems) {

		int counter = 0;
		int ind=0;

		this.filled[3] = true;
		
		// Takes counts in the order of the set bits of values[3]. For example mask 0b101 with list
		// [2, 1] sets counts[0]=2 and counts[2]=1. The list must hold an Integer for each set bit.
		for (ind=0; ind < ConfigManager.getInstance(context).getItemCount(3); ind++) {
			if ( ( values[3] & (1<<ind) ) > 0  ) {
				this.counts[ ind ] = ((Integer)possibleCategoryItems.get(counter)).intValue();
				counter++;
			}
		}


	}


	public void setCategories(int[] i) {
		this.categories = i;		
	}
	
	
	/**
	 * Prueft, ob fuer den Parameter genau ein Wert gewaehlt ist.
	 * @param paramnr
	 */
	public boolean isValid(int paramnr) {
		boolean b = false;
		// Also sets the parameter 3 count as a side effect when exactly one bit is set.
		b = selectBit( values[paramnr], paramnr );
		return b;

	}
	
	/**
	 * Uebernimmt Parameter und Punkttexte aus einer Route.
	 */
	public boolean applyRoute(RouteParameter route, String tp, String servicename, int mode) {
		
		boolean result = true;
		// A given product code selects parameter 0 by its index. An unknown code returns false
		// before the route is used, and an empty code restricts parameter 0 to bit 0.
		if (tp.length()>0) {
			Log.i("ObjTicket", "von FhG \u00fcbergebener PV: " + tp);
			int i = ConfigManager.getInstance(context).indexOfCode(tp);
			if (i>-1) {
				this.filterParam(0, (long) (1<<i));
			} else {
				return(false);
			}
		} else {
			this.filterParam(0, 1L);
		}
		
		if (route != null) {
			
			// Parsed now and stored as the extra XML at the end, so toXml then writes it instead
			// of point elements.
			XmlElement routeXml = XmlElement.parse( route.getText(false) );
			
			int fromI = route.getAreaParamNr();
			int toI = route.getNameParamNr();
			// Sets the from bits directly only when parameter 1 already has exactly one value. The
			// filterParam calls below narrow it in every case.
			if (isValid(1)) {
                if(fromI > 255) {
                    values[1] = 1 << ((fromI & 0xff) - 1);
                    values[5] = 1 << ((fromI >> 8) - 1);
                }
                else {
                    values[1] = 1 << (fromI - 1);
                }
			}

			// A name number of 0 means the route does not set parameter 2.
			if (toI != 0) {
				values[2] = 1 << (toI - 1);
				this.filterParam(2, (long) (1<<(toI-1)));
			}

            if (fromI > 255) {
                this.filterParam(1, (long) (1 << ((fromI & 0xff) - 1)) );
                this.filterParam(5, (long) (1 << ((fromI >> 8) - 1)) );
            } else {
                this.filterParam(1, (long) (1 << (fromI - 1)) );
            }

			XmlElement fromContents = route.getStart();
			if (fromContents != null) {
				
				// The text source is chosen in the order ortText, ortHaltestelleText, then nr. If
				// none is present, the old text stays and the stop part is appended to it.
				if (fromContents.getChild("ortText") != null) {
					this.texts[7] = fromContents.getChild("ortText").getText(0);
				} else if (fromContents.getChild("ortHaltestelleText") != null) {
					this.texts[7] = fromContents.getChild("ortHaltestelleText").getText(0);
				} else if (fromContents.getChild("nr") != null) {
					this.texts[7] = fromContents.getChild("nr").getChild("universalTyp").getText(0);
				}
				if (fromContents.getChild("haltestelleText") != null) {
					this.texts[7] += "#" + fromContents.getChild("haltestelleText").getText(0);
					// The number is added as a third part only when ortText is present as well;
					// that gives "place#stop#number".
					if ( (fromContents.getChild("ortText") != null) && (fromContents.getChild("nr") != null)  ) {
						this.texts[7] += "#" + fromContents.getChild("nr").getChild("universalTyp").getText(0);
					}
				}
			}
			// Marked done even when the route has no start element.
			this.filled[7] = true;
			
			XmlElement toContents = route.getTarget();
			if (toContents != null) {
				if (toContents.getChild("ortText") != null) {
					this.texts[8] = toContents.getChild("ortText").getText(0);
				} else if (toContents.getChild("ortHaltestelleText") != null) {
					this.texts[8] = toContents.getChild("ortHaltestelleText").getText(0);
				} else if (toContents.getChild("nr") != null) {
					this.texts[8] = toContents.getChild("nr").getChild("universalTyp").getText(0);
				}
				if (toContents.getChild("haltestelleText") != null) {
					this.texts[8] += "#" + toContents.getChild("haltestelleText").getText(0);	
					if ( (toContents.getChild("ortText") != null) && (toContents.getChild("nr") != null)  ) {
						this.texts[8] += "#" + toContents.getChild("nr").getChild("universalTyp").getText(0);
					}
				}
			} 
			this.filled[8] = true;
			
			// The zone point 9 is copied from the route start only when the parameter 1 item needs
			// a zone.
			if (needAt > 0 ) {
				if (fromContents != null) {
					if (fromContents.getChild("ortText") != null) {
						this.texts[9] = fromContents.getChild("ortText").getText(0);
					} else if (fromContents.getChild("ortHaltestelleText") != null) {
						this.texts[9] = fromContents.getChild("ortHaltestelleText").getText(0);
					} else if (fromContents.getChild("nr") != null) {
						this.texts[9] = fromContents.getChild("nr").getChild("universalTyp").getText(0);
					}
				}
				this.filled[9] = true;
			}
			boolean fillup = false;
			// The mode here is the argument, which hides the field of the same name. For example
			// needRoute 2 fills the via text only when mode is 2.
			switch (needRoute) {
			case 1:
			case 9:
				if (mode==1) fillup=true;
				break;
			case 2:
			case 10:
				if (mode==2) fillup=true;
				break;
			case 3:
			case 11:
				fillup=true;
				break;
			default:
				break;
			}
			
    		if (fillup) {
    			// An empty service name leaves the via text unchanged but still marks it done.
    			if (servicename.length()>0) {
      				this.texts[11] = servicename;
    			}
				this.filled[11] = true;
    		}
    		
			this.setExtraXml(routeXml);
		}
		return(result);
	}	


	public long getValue(int k) {
		return(values[k]);
	}

	/**
	 * Interna als Zeichenkette, Gegenstueck zu deserialize()
	 */
	public String serialize() {

		StringBuffer result = new StringBuffer();
		int i;

		// The field order here must match deserialize exactly. Numbers are written with fixed
		// widths, and text goes through GlobalUtil.lengthPrefixed.
		result.append( GlobalUtil.lengthPrefixed( Integer.toString( context.getSharedPreferences("HTD", Context.MODE_PRIVATE).getInt("ACTIVE_KVP",-1) ) ) );
		result.append( GlobalUtil.lengthPrefixed(  ConfigManager.getInstance(context).getItem(0, 0).ticketCode ) );
		
		int len = categories.length;
		result.append( GlobalUtil.formatPadded(len, 2 ) );
		for (i=0; i<len; i++) {
			result.append( GlobalUtil.formatPadded(categories[i],2) );
		}

		for (i=0; i<12; i++) {
			// Index 6 is always written as "0", so a reloaded date never counts as filled.
			if (filled[i] && i!=6) {
				result.append("1");
			} else {
				result.append("0");
			}
		}
		
		for (i=0; i<12; i++) {
			
			if (i!=6) {
				String str = "";
				
				// Adds back the stop name after a '#' when the text does not already end with it.
				if (fromHstName!=null && fromHstName.length()>0 && i==7) {
					if (!texts[i].endsWith(fromHstName))
					str = "#"+fromHstName;
				} else
				if (toHstName!=null && toHstName.length()>0 && i==8) {
					if (!texts[i].endsWith(toHstName)) {
						str = "#"+toHstName;
					}
				}
				
				result.append( GlobalUtil.lengthPrefixed(Long.toString(values[i])) );
				result.append( GlobalUtil.lengthPrefixed(texts[i] + str));
				
			}
		}
		
		int count = ConfigManager.getInstance(context).getItemCount(3);
		result.append( GlobalUtil.formatPadded( count, 2 ) );
		for (i=0; i<count; i++) {
			// Counts are written as plain digits with no padding, and deserialize reads one
			// character each, so the round trip holds only for counts 0 to 9. The number of
			// entries follows the current item count of parameter 3.
			result.append(counts[i]);
		}

		if (direct) {
			result.append("1");
		} else {
			result.append("0");
		}
		
		// Two digits each, so each need value must stay between 0 and 99.
		result.append( GlobalUtil.formatPadded(this.needFromTo,2) );
		result.append( GlobalUtil.formatPadded(this.needAt,2) );
		result.append( GlobalUtil.formatPadded(this.needRoute,2) );
		
		if (extraXml!=null) {
			String tmpStr = extraXml.toString();
			result.append( GlobalUtil.formatPadded(tmpStr.length(), 4) );
			result.append(tmpStr);
		} else {
			result.append( GlobalUtil.formatPadded(0,4) );
		}

        // Routen
		if(routes != null) {
            // Two digits for the route count and four for each route length, which limits each
            // route text to 9999 characters.
            result.append( GlobalUtil.formatPadded(routes.size(), 2) );
            Iterator iter = routes.iterator();
            String tmpStr;
            RouteParameter route;
            while(iter.hasNext()) {
                route = (RouteParameter)iter.next();
                tmpStr = route.getText(true);
                result.append(GlobalUtil.formatPadded(tmpStr.length(), 4));
                result.append(tmpStr);
            }
        }
        else {
            result.append( GlobalUtil.formatPadded(0,2) );
        }

		// von bis punkte
        result.append(serializePoint(fromPoint));
        result.append(serializePoint(toPoint));
        result.append(serializePoint(atPoint));

        // Read back by readBits(5, 1) in deserialize.
        result.append( GlobalUtil.formatPadded(mode, 5) );
		return(result.toString());
	}


	/**
	 * @param point
	 */
	public void setToPoint(LocationRecord point) {

		this.toPoint = point;
		
		this.filled[8] = true;
		// Builds "place#name#number" in the same way as setFromPoint.
		this.texts[8] = point.getOrt();
		
		if (point.getName().length() > 0 || point.getNr().length() > 0) this.texts[8] += "#";
		if (point.getName().length() > 0) this.texts[8] += point.getName();
		if (point.getNr().length() > 0) this.texts[8] += "#"+point.getNr();
	}


	public void reset() {
		
		int i=0;
		
		for (i=0; i<12; i++) {
			values[i] = -1;
			filled[i] = false;
			this.texts[i] = "";
			// An item count of -1 marks a parameter that does not exist in this configuration; it
			// is marked filled so it is never asked for.
			if (ConfigManager.getInstance(context).getItemCount(i)==-1) {
				filled[i] = true;
			}
		}

		// Sized by the current number of parameter 3 items; setCounts, toXml and the label methods
		// index it by item position.
		counts = new int[ConfigManager.getInstance(context).getItemCount(3)];
		
		for (i=0; i<ConfigManager.getInstance(context).getItemCount(3); i++) {
			counts[i] = 0;
		}
		direct = true;
		needFromTo=0;
		needAt=0;
		needRoute=0;
		
		fromHstName = ""; 
		toHstName = "";

		this.extraXml = null;
		pendingName="";
		pendingLabel="";
		pendingList = null;
		this.routes = null;
		this.categories = null;

		this.fromPoint = null;
		this.toPoint = null;
		this.atPoint = null;
	}


    public void setMode(int t) {
        mode = t;
    }


	/**
	 * @param point
	 */
	public void setAtPoint(LocationRecord point) {
		this.atPoint = point;
		
		this.filled[9] = true;
		this.texts[9] = point.getOrt();
		
		if (point.getName().length() > 0 || point.getNr().length() > 0) this.texts[9] += "#";
		if (point.getName().length() > 0) this.texts[9] += point.getName();
		if (point.getNr().length() > 0) this.texts[9] += "#"+point.getNr();
	}

	public int[] getCounts() {
		return(this.counts);
	}


	/**
	 * Bezeichnung und Wert je Kategorie
	 * @return
	 */
	public HashMap getLabels() {
		
		HashMap result = new HashMap();
		int idx = 0;
		
		// Maps each parameter in categories to {title, text}. Parameters with nothing to show get
		// no entry.
		for (idx=0; idx < categories.length; idx++) {

			int paramnr = categories[idx];
			switch (paramnr) {
				case 3: {
					String label = "";
					int count = ConfigManager.getInstance(context).getItemCount(3);
					int j=0;
					// Counts the categories that are selected and have a count above zero, so that
					// one category with a count of 1 can be shown by name alone.
					for (int i=0; i < count; i++) {
						if (counts[i]>0 && (values[3] & (1<<i)) != 0) {
							j++;
						}
					}
					for (int i=0; i < count; i++) {
						if (counts[i]>0 && (values[3] & (1<<i)) != 0) {
							long value = values[3] & (1<<i);
							if ( (counts[i]==1) && (j==1)) {
								label += ConfigManager.getInstance(context).getItem( 3, GlobalUtil.lowestSetBitIndex(value) ).getName();
								break;
							}
							// Other cases use ticketCode#count. A ';' is appended at every item
							// position, and one trailing ';' is removed afterwards.
							label += ConfigManager.getInstance(context).getItem( 3, GlobalUtil.lowestSetBitIndex(value) ).ticketCode + "#" + counts[i];
						}
						label += ";";
					}
					if (label.endsWith(";")) {
						label = label.substring( 0, label.length()-1 );
					}
					result.put(paramnr, new String[] {"", label} );
			        break;
				}
				case 4:
					if (values[paramnr] != -1L) {
						TicketProperties tmppar = ConfigManager.getInstance(context).getItem(4, GlobalUtil.lowestSetBitIndex(values[paramnr]));
						String value = "";
						// The class is shown only when there is a choice and the chosen class is
						// not the default-flagged one.
						if ( ConfigManager.getInstance(context).getItemCount( paramnr ) > 1 && !tmppar.isFlagSet() ) {
							value = ConfigManager.getInstance(context).getItemNameForBits( paramnr, values[paramnr] );
						}
						if (value.length() > 0) { 
							result.put(paramnr, new String[] {"", value} );
						}
					}
					break;
				case 6: 
                    break;
				case 7:
				case 8:
				case 9:
				case 10:

					if (this.texts[paramnr].length() > 0) {
						String info = ConfigManager.getInstance(context).getParamTitle( GlobalUtil.lowestSetBitIndex(values[0]), paramnr );
						// A title "a#b" gives "b" when bit 32 of the matching need value is set,
						// otherwise "a". A '#' at position 0 leaves the title whole.
						if (info.indexOf("#")>0) {
							if ((needFromTo & 32)==32 && (paramnr == 7||paramnr==8)) {
								info = info.substring( info.indexOf("#")+1, info.length());
							} else if ((needAt & 32)==32 && (paramnr == 9) ) {
								info = info.substring( info.indexOf("#")+1, info.length());
							} else {
								info = info.substring( 0, info.indexOf("#") );
							}
						}
						
						String s = "";
						if ( (paramnr==7||paramnr==8) ) {
							// With more than one '#', the last part (the number) is dropped. For
							// example "A#B#7" shows as "A,B", and "#B" shows as "B" once the
							// leading comma is removed.
							if (this.texts[paramnr].indexOf("#") == this.texts[paramnr].lastIndexOf('#')) {
								s += this.texts[paramnr].replace('#', ',');
							} else {
								s += this.texts[paramnr].substring( 0, this.texts[paramnr].lastIndexOf('#')).replace('#', ',');
							}
						} else {
							s += this.texts[paramnr].replace('#', ',');
						}
						s = s.trim();
						if (s.startsWith(",")) {
							s = s.substring(1);
							s = s.trim();
						}
						String name = info;
						String val = s;
						result.put(paramnr, new String[] {name, val} );
					}
					break;
				case 11:
					if (this.texts[paramnr].length() > 0) {
						String label = context.getString(R.string.lbl_Ueber);
						// Via texts show '#' as '-'.
						result.put(paramnr, new String[] {label, texts[paramnr].replace('#', '-') } );	
					}
					break;
				default:
					if (values[paramnr] != -1L) {
						String value = "";
						
						// A single-item parameter shows no text, because it offers no choice.
						if ( ConfigManager.getInstance(context).getItemCount(paramnr) > 1 ) {
							value = ConfigManager.getInstance(context).getItemNameForBits( paramnr, values[paramnr]);
						}
						
						if (value.length() > 0) {
							result.put(paramnr, new String[] {"", value } );
						}
					}
				break;
			}
		}
		return(result);
	}


	public int[] getCategories() {
		return(this.categories);
	}


	public boolean isDirect() {
		return(this.direct);
	}


	/**
	 * Erzeugt einen Ticketeintrag mit den serialisierten Daten.
	 */
	public TicketProduct toTicketItem() {
		
		// Uses the first selected name of parameter 2, then '#', then that of parameter 1.
		String accountName = ConfigManager.getInstance(context).getSelectedNames(values[2], 2, false)[0] + "#" + ConfigManager.getInstance(context).getSelectedNames(values[1], 1, false)[0];
		
		// A point object's display name is preferred over the stored text; trim removes the
		// joining space when both are empty.
		String from = (this.fromPoint != null ? " " + fromPoint.getDisplayName() : " " + texts[7]).trim();
		String to = (this.toPoint != null ? " " + toPoint.getDisplayName() : " " + texts[8]).trim();
		
		String name;
		if (to.length() != 0) {
			if (from.length() != 0) {
				name = from + " - " + to;
			} else {
				name = to;
			}
		} else {
			name = from;
		}

		name = name + (atPoint != null ? " " + atPoint.getDisplayName() : " " + texts[9]).trim();

		// The product keeps the serialized state, so deserialize can restore this selection later.
		String xml = serialize();
		TicketProduct ticketItem = new TicketProduct(Counters.kvpId, 1, accountName, name.trim(), "X*X*X");
		ticketItem.setXmlData(xml);

		return(ticketItem);
	}
	
	
	/**
	 * Liste der Eintraege, deren Filter zu den gewaehlten Parametern 0 bis 4 passen
	 * @return
	 */
	public List getMatchingItems() {

		// Removes non-matching entries from the list object that ConfigManager returns.
		List list1 = ConfigManager.getInstance(context).getScreen2Items();
		
		Iterator iter = list1.iterator();
		while(iter.hasNext()) {
			Screen2Item item = (Screen2Item) iter.next();
			boolean match = true;
			for (int i = 0; i < 5; i++) {
				// Only parameters 0 to 4 that are filled and have a positive mask filter entries;
				// an entry stays if its filter shares a bit with each of them.
				if (this.filled[i] && this.values[i] > 0L && (item.getFilters()[i] & values[i]) == 0L) {
					match = false;
				}
			}
			if (!match) {
				iter.remove();
			}
		}
		return list1;
	}
	
	public int getMode() {
		return(this.mode);
	}


	@Override
	public String toString() {
		
		String buf = "";
    	
		for (int i=0; i < categories.length; i++) {

			String buf1 = "";
			int paramnr = categories[i];
			switch (paramnr) {
			case 3: {
				int count = ConfigManager.getInstance(context).getItemCount(3);
				StringBuffer sb = new StringBuffer("");
				for (int ii=0; ii < count; ii++) {
					// Each selected category is shown on its own line: its name when the count is
					// 1, otherwise its ticket code, followed by the count.
					if (counts[ii]>0 && (values[3] & (1<<ii)) != 0) {
						long value = values[3] & (1<<ii);
						if (sb.length() > 0) {
							sb.append("\n");
						}
						if (counts[ii]==1) {
							sb.append(ConfigManager.getInstance(context).getItem( 3, GlobalUtil.lowestSetBitIndex(value) ).getName() + ": " + counts[ii]);
						} else {
							sb.append(ConfigManager.getInstance(context).getItem( 3, GlobalUtil.lowestSetBitIndex(value) ).ticketCode + ": " + counts[ii]);
						}
					}
				}
				buf1 = sb.toString();
		        break;
			}
			case 4:
				if (values[paramnr] != -1L) {
					TicketProperties tmppar = ConfigManager.getInstance(context).getItem(4, GlobalUtil.lowestSetBitIndex(values[paramnr]));
					buf1 = "";
					if ( ConfigManager.getInstance(context).getItemCount( paramnr ) > 1 && !tmppar.isFlagSet() ) {
						buf1 = ConfigManager.getInstance(context).getItemNameForBits( paramnr, values[paramnr] );
					}
					if (buf1.length() <= 0) {
						buf1 = "";
					}
				}
				break;
			case 6: 
				break;
			case 7:
			case 8: 
			case 9: 
			case 10:
				if (this.texts[paramnr].length() > 0) {
					// The title halves are chosen in the same way as in getLabels.
					String dat = ConfigManager.getInstance(context).getParamTitle( GlobalUtil.lowestSetBitIndex(values[0]), paramnr );
					if (dat.indexOf("#")>0) {
						
						if ((needFromTo & 32)==32 && (paramnr == 7||paramnr==8)) {
							dat = dat.substring( dat.indexOf("#")+1, dat.length());
						} else if ((needAt & 32)==32 && (paramnr == 9) ) {
							dat = dat.substring( dat.indexOf("#")+1, dat.length());
						} else {
							dat = dat.substring( 0, dat.indexOf("#") );
						}
					}
					
					String label = dat + ": ";
					if (paramnr!=7&&paramnr!=8) {
						buf1 = label + this.texts[paramnr].replace('#', ',');
						break;
					}
					if (this.texts[paramnr].indexOf("#") == this.texts[paramnr].lastIndexOf('#')) {
						buf1 = label + this.texts[paramnr].replace('#', ',');
						break;
					}
					// For 7 and 8 with more than one '#', the trailing number is dropped before
					// '#' is turned into ','.
					buf1 = label + this.texts[paramnr].substring( 0, this.texts[paramnr].lastIndexOf('#')).replace('#', ',');
				}
				break;
			case 11:
				if (this.texts[paramnr].length() > 0) {
					buf1 = context.getString(R.string.lbl_Ueber) + " " + texts[paramnr].replace('#', '-');	
				}
				break;
			default:
				if (values[paramnr] != -1L) {
					String info = "";
					
					if ( ConfigManager.getInstance(context).getItemCount(paramnr) > 1 ) {
						info = ConfigManager.getInstance(context).getItemNameForBits( paramnr, values[paramnr]);
					}
					
					if (info.length() > 0) {
						buf1 = info;
					}
				}
			break;
			}
			// One trailing comma is removed. Non-empty lines are joined with newlines, and the
			// last newline is trimmed on return.
			if (buf1.length() > 0) {
                if (buf1.endsWith(",")) {
                    buf1 = buf1.substring(0, buf1.length() - 1);
                }
				buf = buf + buf1 + "\n";
			}
		}		
		
		return buf.trim();
	}
}

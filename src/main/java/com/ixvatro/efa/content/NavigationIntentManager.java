/*
 * Turns journey points and trips into compact URI text and back, and loads incoming navigation
 * links into shared global values. Each point type has its own handler in a map keyed by the type
 * string: the writing side picks a handler through getURIForOdv, and the reading side picks one
 * through parseOdvFromURIValue. handleURIParameters and handleGoogleNavigationParameters first
 * clear the global slots named by the key fields. They then fill those slots from the link's
 * parameters, so the key setters must be called before handling a link.
 */
package com.ixvatro.efa.content;

import android.net.Uri;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.util.coords.transformation.Coordinate;
import com.ixvatro.efa.util.coords.transformation.CoordinateTransformer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

public class NavigationIntentManager
{
  /**
   * Global key for the parsed trip time; it is removed along with the point keys at the start of
   * each link handling.
   */
  private final String timeKey = "DateTime";
  /**
   * Global key for "dep" or "arr". Neither handler clears it, so a value from an earlier link
   * stays when a later link has no departureOrArrival parameter.
   */
  private final String departureArrivalKey = "DepartureOrArrivalTime";
  /**
   * Maps a point type string to the handler that writes and reads that type's colon-separated URI
   * part; addOdvTypeHandler can add a type or replace a built-in one.
   */
  private final HashMap<String, IOdvTypeHandler> odvHandlers;
  /**
   * The coordinate parser overwrites this and coordTransformer on each WGS84 conversion, so they
   * hold only the most recent conversion.
   */
  private Coordinate transformCoord;
  private CoordinateTransformer coordTransformer;
  /**
   * A handler's getUriForOdv output starts with the type and a colon, while parseOdv receives only
   * the text after that first colon.
   */
  public interface IOdvTypeHandler
  {
    public String getUriForOdv(Odv odv);
    public Odv parseOdv(String uriPart);
  }
  public NavigationIntentManager()
  {
    odvHandlers = new HashMap<String, NavigationIntentManager.IOdvTypeHandler>();
    odvHandlers.put(Odv.TYPE_ODV_STOP, new IOdvTypeHandler()
    {
      @Override
      public String getUriForOdv(Odv odv)
      {
        StringBuilder sb = new StringBuilder();
        // Produces type:ID:name:place. A null name or place leaves its column empty, but the
        // colons are still written, so the column count stays fixed.
        sb.append(Odv.TYPE_ODV_STOP + ":" + odv.getID());
        sb.append(":");
        if(odv.getName() != null)
        {
          sb.append(odv.getName());
        }
        sb.append(":");
        if(odv.getPlaceName() != null)
        {
          sb.append(odv.getPlaceName());
        }
        return sb.toString();
      }
      
      @Override
      public Odv parseOdv(String uriPart)
      {
        // The -1 limit keeps trailing empty columns, so "12::" yields three columns and the place
        // can be empty. With fewer than three columns the stop fields are left unset.
        String[] cols = uriPart.split(":", -1);  
        Odv odv = new Odv();
        if(cols.length > 2)
        {
          // The second column is passed first and the ID column second, the reverse of the order
          // the columns were written in.
          odv.setAsStop(cols[1], cols[0]);
          odv.setPlaceName(cols[2]);
        }
        return odv;
      }
    });
    odvHandlers.put(Odv.TYPE_ODV_COORD, new IOdvTypeHandler()
    {      
      @Override
      public String getUriForOdv(Odv odv)
      {
        StringBuilder sb = new StringBuilder();
        // Produces type:x:y:map:name:place. The parser reads them back as columns 0 to 4.
        sb.append(Odv.TYPE_ODV_COORD + ":" + odv.getCoordX() + ":" + odv.getCoordY() + ":" + odv.getMapName());
        sb.append(":");
        if(odv.getName() != null)
        {
          sb.append(odv.getName());
        }
        sb.append(":");
        if(odv.getPlaceName() != null)
        {
          sb.append(odv.getPlaceName());
        }
        return sb.toString();
      }
      
      @Override
      public Odv parseOdv(String uriPart)
      {
        String[] cols = uriPart.split(":", -1);  
        Odv odv = new Odv();
        odv.setType(Odv.TYPE_ODV_COORD);
        // Converts only when the incoming map is exactly the WGS84 decimal-degree system and the
        // app uses a different map. Otherwise the coordinates and map name are kept as given.
        if (!AppConfig.getInstance().Map_Name.equals(cols[2])&&"WGS84[DD.ddddd]".equals(cols[2]))//Transform!
        {
        	coordTransformer = new CoordinateTransformer("WGS84[DD.ddddd]",AppConfig.getInstance().Map_Name);
        	transformCoord = new Coordinate(Double.parseDouble(cols[0]), Double.parseDouble(cols[1]));
        	Coordinate convertedCoord = coordTransformer.transformCoordinate(transformCoord, (short)0, (short)0);
        	odv.setCoordX(convertedCoord.getX());
            odv.setCoordY(convertedCoord.getY());
            odv.setMapName(AppConfig.getInstance().Map_Name);
        }
        else
        {
          odv.setCoordX(Double.parseDouble(cols[0]));
          odv.setCoordY(Double.parseDouble(cols[1]));
          odv.setMapName(cols[2]);
        }
        // Column 3 is required. With fewer columns this throws, and parseOdvFromURIValue then
        // returns an empty Odv. The place column is optional.
        odv.setName(cols[3]);
        if(cols.length > 4)
        {
          odv.setPlaceName(cols[4]);
        }
        return odv;
      }
    });
  }
  public void addOdvTypeHandler(String type, IOdvTypeHandler odvHandler)
  {
    odvHandlers.put(type, odvHandler);
  }
  private String originKey = "Origin";
  private String destinationKey = "Destination";
  private String viaKey = "Via";
  /**
   * Starts with the same value as originKey, so by default a departures link and a trips link both
   * write their origin to the same global slot.
   */
  private String departureKey = "Origin";
  public String getDepartureKey()
  {
    return departureKey;
  }
  public String getDestinationKey()
  {
    return destinationKey;
  }
  public String getOriginKey()
  {
    return originKey;
  }
  protected String getURIForOdv(Odv odv)
  {
    // A type with no registered handler yields an empty string, so the trip URI then contains e.g.
    // "origin=" with nothing after it.
    IOdvTypeHandler odvHandler = odvHandlers.get(odv.getType());
    if(odvHandler != null)
    {
      return odvHandler.getUriForOdv(odv);
    }
    return "";
  }
  public String getURIForTrip(Trip trip)
  {
    String s = "";
    Odv origin = trip.getOrigin();
    s += "origin=" + getURIForOdv(origin);
    s += "&";
    Odv destination = trip.getDestination();
    s += "destination=" + getURIForOdv(destination);
    s += "&";
    // The realtime departure is written as, e.g., 20240115-0830.
    s += "time=" + DateTimeHelper.getDateString(trip.getRealtimeDepartureStamp(), "yyyyMMdd-HHmm");
    try
    {
      // The whole assembled string, including the & and = separators, is URL-encoded as one value.
      s = URLEncoder.encode(s, "utf8");
    } 
    catch (UnsupportedEncodingException e)
    {
      e.printStackTrace();
    }    
    return s;
  }
  public String getViaKey()
  {
    return viaKey;
  }
  public boolean handleGoogleNavigationParameters(Uri uri)
  {
    try
    {
      boolean b = false;
      // A URI with no scheme throws here and falls into the catch, returning false.
      if(uri != null && uri.getScheme().equals("google.navigation"))
      {
        // Everything after the first colon is taken as the &-separated parameter list.
        String s = URLDecoder.decode(uri.toString(), "ISO-8859-1");
        String params = s.substring(s.indexOf(":") + 1);
        String[] param = params.split("&");
        GlobalDataManager.getInstance().removeGlobalValue(originKey);
        GlobalDataManager.getInstance().removeGlobalValue(destinationKey);
        GlobalDataManager.getInstance().removeGlobalValue(timeKey);
        GlobalDataManager.getInstance().removeGlobalValue(viaKey);
        GlobalDataManager.getInstance().removeGlobalValue(departureKey);
        Odv dest = new Odv();
        for(int i = 0; i < param.length; i++)
        {
          String[] paramStr = param[i].split("=");
          String key = paramStr[0];
          // A parameter without "=" throws here after the global values were already cleared, so
          // the method returns false with those slots empty.
          String val = paramStr[1];
          if(key.equals("ll"))
          {
            String[] cols = val.split(",");
            // The ll value is latitude,longitude, so "ll=48.1,11.5" gives x = 11.5 and y = 48.1
            // before transformation.
            double x = Double.parseDouble(cols[1]);
            double y = Double.parseDouble(cols[0]);
            CoordinateTransformer trans = new CoordinateTransformer("WGS84[DD.ddddd]",dest.getMapName());
            Coordinate inputCoord = new Coordinate(x,y);
            Coordinate outCoord = trans.transformCoordinate(inputCoord);
            dest.setCoords(outCoord.getX(),outCoord.getY());
          }
          if(key.equals("title"))
          {
            dest.setName(val);
          }
        }
        // Stored under the literal key rather than destinationKey, so a changed destination key is
        // not honoured for this kind of link.
        GlobalDataManager.getInstance().saveGlobalValue("Destination", dest);
        b = true;
      }
      return b;
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
      try
      {
        return false;
      }
      catch(Exception ex2)
      {
        ex.printStackTrace();
      }
    }
    return false;  
  }
  public boolean handleURIParameters(Uri uri)
  {
    try
    {
      boolean b = false;
      if(uri != null && uri.getHost() != null && (uri.getHost().equals("trips") || uri.getHost().equals("departures")))
      {
    	String s = uri.toString();
    	// Rewrites the single-byte Latin-1 escape %DF into its two-byte UTF-8 escape, so the UTF-8
    	// decode below yields the intended character instead of a replacement.
    	s = s.replaceAll("%DF","%C3%9F");
        s = URLDecoder.decode(s, "UTF-8");
        String params = s.substring(s.indexOf("?") + 1);
        String[] param = params.split("&");
        GlobalDataManager.getInstance().removeGlobalValue(originKey);
        GlobalDataManager.getInstance().removeGlobalValue(destinationKey);
        GlobalDataManager.getInstance().removeGlobalValue(timeKey);
        GlobalDataManager.getInstance().removeGlobalValue(viaKey);
        GlobalDataManager.getInstance().removeGlobalValue(departureKey);
        // The stored trip results and selection are also dropped, so the screen that follows
        // starts a fresh search.
        GlobalDataManager.getInstance().removeGlobalValue("Trips");
        GlobalDataManager.getInstance().removeGlobalValue("SelectedTrip");
        for(int i = 0; i < param.length; i++)
        {
          // With limit -1, "via=" yields an empty value that parses to an empty Odv. A parameter
          // with no "=" throws, and the method returns false.
          String[] paramStr = param[i].split("=", -1);
          String key = paramStr[0];
          String val = paramStr[1];
          // The same origin parameter is stored under originKey for the trips host and under
          // departureKey for the departures host.
          if(key.equals("origin") && uri.getHost().equals("trips"))
          {
            Odv origin = parseOdvFromURIValue(val);
            GlobalDataManager.getInstance().saveGlobalValue(originKey, origin);
          }
          else if(key.equals("origin") && uri.getHost().equals("departures"))
          {
            Odv departure = parseOdvFromURIValue(val);
            GlobalDataManager.getInstance().saveGlobalValue(departureKey, departure);
          }
          if(key.equals("destination"))
          {
            Odv destination = parseOdvFromURIValue(val);
            GlobalDataManager.getInstance().saveGlobalValue(destinationKey, destination);
          }
          if(key.equals("via"))
          {
            Odv via = parseOdvFromURIValue(val);
            GlobalDataManager.getInstance().saveGlobalValue(viaKey, via);
          }
          if(key.equals("time"))
          {
            long dt = DateTimeHelper.parseDate(val);
            GlobalDataManager.getInstance().saveGlobalValue(timeKey, dt);
          }
          if(key.equals("departureOrArrival"))
          {
        	  // Values other than departure or arrival, in any letter case, store nothing.
        	  if ("departure".equalsIgnoreCase(val))
        	  {
            	  GlobalDataManager.getInstance().saveGlobalValue(departureArrivalKey, "dep");
        	  }
        	  else if ("arrival".equalsIgnoreCase(val))
        	  {
            	  GlobalDataManager.getInstance().saveGlobalValue(departureArrivalKey, "arr");            	  
        	  }
          }
        }
        b = true;
      }
      return b;
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
      try
      {
        return false;
      }
      catch(Exception ex2)
      {
        ex.printStackTrace();
      }
    }
    return false;  
  }
  protected Odv parseOdvFromURIValue(String val)
  {
    try
    {
      // "T:123:Main:Town" gives type T and uriPart "123:Main:Town". A value with no colon throws
      // on substring(0, -1), and the catch then returns an empty Odv.
      String type = val.substring(0, val.indexOf(":"));
      String uriPart = val.substring(val.indexOf(":") + 1);
      IOdvTypeHandler odvHandler = odvHandlers.get(type);
      if(odvHandler != null)
      {
        return odvHandler.parseOdv(uriPart);
      }
    }
    catch(Exception ex)
    {
      
    }
    return new Odv();
  }
  public void setDepartureKey(String departureKey)
  {
    this.departureKey = departureKey;
  }
  public void setDestinationKey(String destinationKey)
  {
    this.destinationKey = destinationKey;
  }
  public void setOriginKey(String originKey)
  {
    this.originKey = originKey;
  }
  public void setViaKey(String viaKey)
  {
    this.viaKey = viaKey;
  }
}

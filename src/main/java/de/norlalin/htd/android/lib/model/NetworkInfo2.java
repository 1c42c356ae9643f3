/*
 * Captures the device's mobile country and network codes from the resource configuration, together
 * with a number, country and operator kept in the preferences from GlobalUtil.getHtdPreferences.
 * It renders them as one XML element. The preference values are read only when the HE_STATUS flag
 * is true; otherwise they keep their empty defaults.
 */
package de.norlalin.htd.android.lib.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import de.norlalin.htd.android.lib.util.GlobalUtil;

import java.io.Serializable;

public class NetworkInfo2 implements Serializable
{
  private int    mcc     = 0;
  private int    mnc     = 0;
  private boolean heStatus  = false;
  private String msisdn   = "";
  private String country  = "";
  private String operator = "";
  
  public NetworkInfo2(
    Context ctxt,
    Resources res
    )
  {
    mcc = res.getConfiguration().mcc;
    mnc = res.getConfiguration().mnc;
    
    // Android reports an MNC of zero as 0xffff (Configuration.MNC_ZERO) to tell it apart from an
    // undefined MNC, which is 0.
    if(mnc == 65535) // map 0xffff to 0
    {
      mnc = 0;
    }
    
    SharedPreferences prefs = GlobalUtil.getHtdPreferences(ctxt);
    
    heStatus          = prefs.getBoolean("HE_STATUS", false);
    if(heStatus == true)
    {
        msisdn            = prefs.getString("HE_MSISDN", "");
        country           = prefs.getString("HE_COUNTRY", "");
        operator          = prefs.getString("HE_OPERATOR", "");
        
    }
  }
  
  public boolean isHeStatus()
  {
    return heStatus;
  }
  
  public String getFormattedMsisdn()
  {
    // A leading 49 becomes a 0, so "491701234567" gives "01701234567"; anything else gets a 00
    // prefix, so "431234" gives "00431234".
    if(msisdn.startsWith("49") == true)
    {
      return msisdn.replaceFirst("49", "0");
    }
    
    return("00" + msisdn);
  }

  public String toXml()
  {
    String xml = "";
    
    xml += "<network" + 
        "" + (" msisdn=\""   + getFormattedMsisdn() + "\"") +
        "" + (" country=\""  + country              + "\"") + 
        "" + (" operator=\"" + operator             + "\"") + 
        "" + (" mcc=\""      + mcc                  + "\"") + 
        "" + (" mnc=\""      + mnc                  + "\"") + 
    " ></network>";
    return xml;
  }
}

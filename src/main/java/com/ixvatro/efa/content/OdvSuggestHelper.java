/*
 * Fetches point suggestions for typed text and hands each match to a listener after re-scoring its
 * match quality by the configured sort mode (CLIENT_GUESS when unset). Each new search aborts the
 * previous stop finder request and replaces it. Every callback compares its source with the
 * current request by identity, so late results from an abandoned search are dropped. Matching
 * contact addresses are pushed through the same scoring path before the server request starts. The
 * search point used for distance scoring must be set through prepareForSearch or
 * setOdvSuggestSearchPoint beforehand.
 */
package com.ixvatro.efa.content;

import com.ixvatro.common.contacts.ContactManager;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.point.StopFinderRequest;

import java.util.ArrayList;
import java.util.HashMap;

public class OdvSuggestHelper implements IHttpListener, LiveUpdateListener
{
  public interface OdvSuggestListener
  {
    public void onOdvSuggestNewMatch(String searchText, Odv newMatch);
    public void onOdvSuggestFinished();
    public void onOdvSuggestError(String searchText, String errorMessage);
  }
  private final OdvSuggestListener listener;
  private StopFinderRequest stopFinderRequest;
  private String lastSearchString;
  private String sortBy;
  private ContactManager contactManager = null;
  /**
   * Starts at and is reset to (-1, -1) when no location is known; distance scoring then adds
   * nothing when distanceTo returns zero or less.
   */
  private final Odv odvSuggestSearchPoint = new Odv(); // for client-side guessing
  /**
   * Read once when the helper is built, so later config changes do not affect this instance.
   */
  private HashMap<String, Integer> customMap = AppConfig.getInstance().OdvSuggest_CustomSort_Map;
  public OdvSuggestHelper(OdvSuggestListener listener)
  {
    this.listener = listener;
    this.sortBy = AppConfig.getInstance().OdvSuggest_SortedBy;
    if (sortBy == null) sortBy = "CLIENT_GUESS"; // default
  }
  public void abort()
  {
    if(stopFinderRequest != null)
    {
      stopFinderRequest.abort();
      stopFinderRequest = null;
    }
  }
  private void adjustMatchQualityForAddressesFirst(Odv odv) {
    // Overwrites rather than adds to the server quality: "loc" gets 1000, POI 1 and stop 0; other
    // types keep their value.
    if (odv.getType().equals("loc"))
      odv.setMatchQuality(1000);
    else if (odv.getType().equals(Odv.TYPE_ODV_POI))
      odv.setMatchQuality(1);
    else if (odv.getType().equals(Odv.TYPE_ODV_STOP))
      odv.setMatchQuality(0);
  }
  private void adjustMatchQualityForClientGuess(Odv odv) {
    // Bonuses add up. A stop at distance 5000 whose name starts with the search text, with server
    // quality 0, ends at 100 + 100 + 100 = 300. A distance of 50000 would give 25 instead of the
    // first 100.
    int dist = odvSuggestSearchPoint.distanceTo(odv);
    if (dist>0) {
      if (dist<10000)
        odv.setMatchQuality(odv.getMatchQuality()+100);
      else if (dist<100000)
        odv.setMatchQuality(odv.getMatchQuality()+25);
    }
    if (odv.getName().toUpperCase().startsWith(lastSearchString.toUpperCase()))
      odv.setMatchQuality(odv.getMatchQuality()+100);
    if (odv.getType().equals(Odv.TYPE_ODV_STOP) || odv.getType().equals(Odv.TYPE_ODV_ANY_STOP))
      odv.setMatchQuality(odv.getMatchQuality()+100);
  }
  @Override
  public void onAborted(HttpRequest request)
  {
    if(request == stopFinderRequest && listener != null)
    {
      // Falls back to the raw code as text when none of the mapped ranges apply. Since && binds
      // tighter than ||, the 4xx branch covers -3 and codes 400 to 499.
      String errorMessage = "" + request.getReturnCode();
      if(request.getReturnCode() == -2)
      {
        errorMessage = I18n.get("Error_NoConnectionToServer.Header");
      }
      else if(request.getReturnCode() == -4)
      {
        errorMessage = I18n.get("Error_Parsing.Header");
      }
      else if(request.getReturnCode() == -3 || request.getReturnCode() >= 400 && request.getReturnCode() < 500)
      {
        errorMessage = I18n.get("Error_Http4xx.Header");
      }
      else if(request.getReturnCode() >= 500)
      {
        errorMessage = I18n.get("Error_Http5xx.Header");
      }
      listener.onOdvSuggestError(lastSearchString, errorMessage);
    }
  }
  @Override
  public void onContentUpdate(HttpRequest request)
  {
    
  }
  @Override
  public void onContentUpdate(Object source, Object newContent)
  {
    if(source == stopFinderRequest && listener != null)
    {    
    	// The live update content is assumed to be an Odv; any other object would throw on this
    	// cast.
    	Odv odv = (Odv)newContent;
      if (sortBy!=null && sortBy.equals("CLIENT_GUESS"))
    	  adjustMatchQualityForClientGuess(odv);
      else if (sortBy!=null && sortBy.equals("ADDRESSES_FIRST"))
    	  adjustMatchQualityForAddressesFirst(odv);
	  else if (sortBy!=null && sortBy.equals("TYPE_QUALITY_ALPHABET"))
		  adjustMatchQualityForTypeQualityAlphabet(odv);
      else if (sortBy!=null && sortBy.equals("CUSTOM") && customMap!=null) {
    	    // In CUSTOM mode with no custom map, and for any unknown mode, the match is forwarded
    	    // with its server quality unchanged.
    	    adjustMatchQualityCustom(odv);
      }
      listener.onOdvSuggestNewMatch(lastSearchString, odv);
    }
  }
  private void adjustMatchQualityCustom(Odv odv) {
	  if (customMap.containsKey(odv.getType())) {
		  int matchQuality = odv.getMatchQuality();
		  // Each type weight is scaled by 1000, so a weight of 3 turns quality 50 into 3050; types
		  // missing from the map keep their quality.
		  odv.setMatchQuality(matchQuality + customMap.get(odv.getType())*1000);
	  }
  }
  private void adjustMatchQualityForTypeQualityAlphabet(Odv odv) {
	  // Adds tiers of 4000, 3000, 2000 and 1000 for stops, POIs, address-like types and "loc", so
	  // type order dominates server quality as long as that stays below 1000.
	  if(odv.getType().equals(Odv.TYPE_ODV_STOP) || odv.getType().equals(Odv.TYPE_ODV_ANY_STOP)) odv.setMatchQuality(odv.getMatchQuality()+4000);
	  
	  else if(odv.getType().equals(Odv.TYPE_ODV_POI) || odv.getType().equals(Odv.TYPE_ODV_ANY_POI)) odv.setMatchQuality(odv.getMatchQuality()+3000);
	      
	  else if ( odv.getType().equals(Odv.TYPE_ODV_ADDRESS)
			  || odv.getType().equals(Odv.TYPE_ODV_BUILDINGNAME)
			  || odv.getType().equals(Odv.TYPE_ODV_SINGLEHOUSE)
			  || odv.getType().equals(Odv.TYPE_ODV_STREET)	) odv.setMatchQuality(odv.getMatchQuality()+2000);
	  
	  else if(odv.getType().equals("loc")) odv.setMatchQuality(odv.getMatchQuality()+1000);  
  }
  @Override
  public void onResponseReceived(HttpRequest request)
  {
    if(request == stopFinderRequest && listener != null)
    {
      listener.onOdvSuggestFinished();
    }
  }
  public void prepareForSearch() {
    Odv current = GlobalDataManager.getInstance().getCurrentOdv();
    // Cleared first so a location from an earlier search is not reused when none is available now.
    odvSuggestSearchPoint.setCoords(-1.0,-1.0);
    if (current.hasValidCoordinates())
      odvSuggestSearchPoint.setCoords(current.getCoordX(),current.getCoordY());
    else {
      GlobalDataManager.getInstance().startLocationListeners(new GlobalDataManager.CurrentOdvListener() {
        @Override
        public void onUpdatesStopped(GlobalDataManager.CurrentOdvListener.LocationErrors error) {
        }
        @Override
        public void onNewCurrentOdv(Odv current) {
          odvSuggestSearchPoint.setCoords(current.getCoordX(),current.getCoordY());
          // The listener unregisters itself after the first fix, so only one location update moves
          // the search point.
          GlobalDataManager.getInstance().removeLocationListener(this);
        }
      }, 500L);
    }
  }
  public void requestMatches(String text)
  {
    // Aborting first nulls the old request, so its remaining callbacks fail the identity check.
    abort();
    lastSearchString = text;
    stopFinderRequest = new StopFinderRequest(text, this);
    
    if (contactManager != null)
    {
    	
    	ArrayList<Odv> postals = contactManager.getMatchingContactAddresses(text);
    	for (Odv odv : postals)
    	{
    		// Contact matches use the new request as their source so they pass the identity check
    		// and get the same scoring as server results, before the server request starts.
    		onContentUpdate(stopFinderRequest,odv);
    	}
    }
    

    // Text shorter than three characters is capped at 10 server results unless the config flag
    // lifts the cap.
    if (!AppConfig.getInstance().OdvSuggest_IgnoreMaxNumberResults && text.length()<3)
      stopFinderRequest.setMaxNumberOfResults(10);
    stopFinderRequest.setLiveListener(this);
    stopFinderRequest.start();
  }
  public void requestOnlyStopMatches(String text)
  {
    abort();
    lastSearchString = text;
    stopFinderRequest = new StopFinderRequest(text, this);
    
    if (contactManager != null)
    {
    	
    	ArrayList<Odv> postals = contactManager.getMatchingContactAddresses(text);
    	for (Odv odv : postals)
    	{
    		// Only contact entries of a stop type are forwarded, matching the stops-only server
    		// request below.
    		if (odv.getType().equals(Odv.TYPE_ODV_STOP) || odv.getType().equals(Odv.TYPE_ODV_ANY_STOP))
    			onContentUpdate(stopFinderRequest,odv);
    	}
    }
    
    if (!AppConfig.getInstance().OdvSuggest_IgnoreMaxNumberResults && text.length()<3)
      stopFinderRequest.setMaxNumberOfResults(10);
    stopFinderRequest.setRequestOnlyStops(true);
    stopFinderRequest.setLiveListener(this);
    stopFinderRequest.start();
  }
  public void setContactManager(ContactManager contactManager) {
	  this.contactManager = contactManager;
  }
  public void setOdvSuggestSearchPoint(Odv current) {
    // An Odv without valid coordinates leaves the previous search point in place.
    if (current.hasValidCoordinates())
      odvSuggestSearchPoint.setCoords(current.getCoordX(),current.getCoordY());
  }
}

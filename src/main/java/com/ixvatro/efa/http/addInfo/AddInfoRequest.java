/*
 * Builds a GET URL that asks for additional-information notes from the active profile's server and
 * sends it with itself as the HTTP listener. When the response arrives, a new
 * AddInfoResponseHandler parses the XML stream into this request's own notes list. start() is the
 * entry point: it builds the URL, marks the request active, then issues it. The outer listener
 * hears of a response only if both the request and the handler are still active after parsing, so
 * abort() silences the transport and an ongoing parse alike. The handler fills the shared notes
 * list in place, so getNotes already shows notes during live updates.
 */
package com.ixvatro.efa.http.addInfo;

import android.util.Log;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.Calendar;

public class AddInfoRequest extends HttpGetRequest implements IHttpListener
{	
	private final String coordOutputFormat = "WGS84[DD.ddddd]";
	private IHttpListener listener = null;
	/**
	 * Each handler created in onResponseReceived appends to this same list, so a second response
	 * would add to the earlier notes rather than replace them.
	 */
	private final ArrayList<Note> notes = new ArrayList<Note>();
	private AddInfoResponseHandler handler;
	public ArrayList<Note> getNotes() {
		return notes;
	}
	
	public AddInfoRequest(IHttpListener listener) 
	{
		super();
		this.listener = listener;
	}
	
	@Override
	public void abort()
	{
		// Calling abort on base class
		super.abort();
		// Also abort running handler
		if (handler!=null) handler.abort();
	}
	
	@Override
	public String generateUrl() 
	{
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		String str;
		
		// Uses the AddInfo-specific base URL when one is configured and otherwise falls back to
		// the general BaseUrl; the active key must have an entry in EfaConfigs.
		str = AppConfig.getInstance().EfaConfigs.get(efaKey).AddInfo_BaseUrl;
		if (str==null) str = AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;
		String url = str;
		
		
		if (!url.endsWith("/")) url+="/";		
		url += "XML_ADDINFO_REQUEST?";
		
		url += "language=";
		url += I18n.usedLanguage;				
		url += "&";
		
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so adding 1 gives 1 to 12.
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);

		String s_year = ""+year;
		while (s_year.length()<4) s_year = "0"+s_year;
		String s_month = ""+month;
		if (s_month.length()<2) s_month = "0"+s_month;
		String s_day = ""+day;
		if (s_day.length()<2) s_day = "0"+s_day;
		
		// Each optional filter ends with "&", so the fixed publication-status parameter can follow
		// straight after it.
		if (AppConfig.getInstance().AddInfoRequest_UseCurrentDatePublicatedFilter)
		{
			// Date publication filter 
			url += "filterDatePublication="+s_day+"-"+s_month+"-"+s_year + "&";
		}
		
		if (AppConfig.getInstance().AddInfoRequest_UseCurrentDateValidFilter)
		{
			// Date valid filter - do not get old information
			url += "filterDateValid="+s_day+"-"+s_month+"-"+s_year + "&";
		}
		
		if (AppConfig.getInstance().AddInfoRequest_UseSeparateValidIntervalFilter)
		{
			// Valid interval filter - from today until the same day next year
			url += "filterValidIntervalStart="+s_day+"-"+s_month+"-"+s_year + "&";
			// The interval ends on the same day and month one year after today.
			String s_year2 = ""+(year + 1);
			while (s_year2.length()<4) s_year2 = "0"+s_year2;
			url += "filterValidIntervalEnd="+s_day+"-"+s_month+"-"+s_year2 + "&";
		}
		
		// Publication status: current
		url += "filterPublicationStatus=current";
		
		// Adding generated additional parameters
		String addParam = generateAdditionalParameterString();
		// The generated string gets a leading "&" only when it is non-empty, because publication
		// status is always the last fixed parameter.
		if ((addParam!=null)&&(addParam.length()>0)) 
		{
			url += "&";
			url += addParam;
		}
		
		// Adding additional parameters from profile - "&" is prefixed if missing
		str = AppConfig.getInstance().EfaConfigs.get(efaKey).AddInfo_AdditionalParameters;
		if (str!=null) 
		{
			if (!str.startsWith("&")) url += "&";
			url += str;
		}
			
		return url;
	}

	@Override
	public void onAborted(HttpRequest sender) 
	{
		// Copies the transport's return code before notifying, so the listener sees it on this
		// request.
		setReturnCode(sender.getReturnCode());
		if (listener!=null) listener.onAborted(this);		
	}

	@Override
	public void onContentUpdate(HttpRequest sender) 
	{
		if (listener!=null) listener.onContentUpdate(this);	
	}

	@Override
	public void onResponseReceived(HttpRequest sender) 
	{
		// A response that arrives after abort() is dropped unparsed.
		if (isActive())
		{
			handler = new AddInfoResponseHandler(notes);
			handler.setLiveListener(getLiveListener());
			long time = System.currentTimeMillis();		
			parseXmlResponse(sender.getInputStream(), handler);
			// abort() during parsing clears the handler's active flag, so the listener is not told
			// of a partial result.
			if (handler.isActive())
			{
				time = System.currentTimeMillis() - time;
				Log.v("AddInfoRequest", "Parsing took "+time+"ms.");
				if (listener!=null) listener.onResponseReceived(this);		
			}
		}
	}

	@Override
	public void start() 
	{
		String url = generateUrl();
		// The flag must be set before request() is called, because onResponseReceived checks
		// isActive() and would otherwise discard the response.
		setActive( true );
		request(url, this);	
	}	
}

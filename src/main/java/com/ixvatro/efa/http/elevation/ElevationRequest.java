/*
 * Fetches the elevation profile for one path id over HTTP GET and parses the XML answer into an
 * ElevationData owned by the request. The object is its own HTTP listener: start builds the URL,
 * marks itself active and passes itself to HttpRequest.request. onResponseReceived then parses the
 * body with an ElevationRequestResponseHandler and passes this request on to the outer listener,
 * which reads the result through getElevationData. The base URL and extra parameters come from the
 * AppConfig entry of the active profile key.
 */
package com.ixvatro.efa.http.elevation;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.profile.ProfileManager;

public class ElevationRequest extends HttpGetRequest implements IHttpListener
{	
	private final IHttpListener listener;
	/**
	 * These are the default sizes; setSize replaces all four, and a negative value leaves its
	 * parameter out of the URL.
	 */
	private int imageWidth=345;
	private int imageHeight=400;
	private int imageWidthScaled=345;
	private int imageHeightScaled=42;	
	private ElevationRequestResponseHandler handler;
	String pathId = "-1";
	ElevationData elevationData=new ElevationData();
	
	public ElevationRequest(IHttpListener listener, String pathId)
	{
		super();
		this.listener = listener;
		this.pathId = pathId;
	}
	
	@Override
	public String generateUrl()
	{
		StringBuffer retVal = new StringBuffer();
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		// Uses the elevation base URL of the active profile key and falls back to the general
		// BaseUrl when it is null; getBaseUrl repeats this lookup.
		String baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).ElevationRequest_BaseUrl;
		if(baseUrl==null)
			baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;
	
		retVal.append(baseUrl);
		
		// a base url ending with "=" already carries the request parameters, only the path id is appended
		if(!baseUrl.endsWith("="))
		{	
			if(!baseUrl.endsWith("/"))
				retVal.append("/");
			retVal.append("XML_ELEVATION_REQUEST?");
			retVal.append("language="+I18n.usedLanguage+"&");
			retVal.append("command=ElevationProfile%3A1");
			retVal.append("&imageFormat=PNG");
			// With the defaults this adds
			// &imageWidth=345&imageHeight=400&imageWidthO=345&imageHeightO=42.
			if(imageWidth >= 0)
				retVal.append("&imageWidth=").append(imageWidth);
			if(imageHeight >= 0)
				retVal.append("&imageHeight=").append(imageHeight);
			if(imageWidthScaled >= 0)
				retVal.append("&imageWidthO=").append(imageWidthScaled);
			if(imageHeightScaled >= 0)
				retVal.append("&imageHeightO=").append(imageHeightScaled);
			retVal.append("&addYAxis=1");
			
			retVal.append("&pathId=");			
		}
		
		retVal.append(pathId);
	
		// add optional permanent Parameters
		String permanentParameters = AppConfig.getInstance().EfaConfigs.get(efaKey).ElevationRequest_AdditionalParameters;
		// The extra parameters are added in both URL forms, after the path id.
		if (permanentParameters!=null)
		{
				retVal.append("&");
				retVal.append(permanentParameters);
		}
		return retVal.toString();
	}
	@Override
	public String getBaseUrl()
	{
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		String baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).ElevationRequest_BaseUrl;
		if(baseUrl==null)
			baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;		
		return baseUrl;
	}
	public ElevationData getElevationData()
	{
		return elevationData;
	}
	@Override
	public void onAborted(HttpRequest request)
	{
		setReturnCode(request.getReturnCode());
		if(listener!=null)
			this.listener.onAborted(this);
	}
	
	@Override
	public void onContentUpdate(HttpRequest request){}
	
	@Override
	public void onResponseReceived(HttpRequest request)
	{
		// A response that arrives while the request is not active is dropped: nothing is parsed
		// and the outer listener is not told.
		if(isActive())
		{
			handler = new ElevationRequestResponseHandler(this.elevationData);
			
			byte[] response = HttpRequest.readStreamToArray(request.getInputStream());
			
			HttpRequest.parseXmlResponse(response, handler);
					
			setReturnCode(request.getReturnCode());
			
			if(listener!=null)
				listener.onResponseReceived(this); 
		}	
	}
	/**
	 * The URL is built only in start, so this must be called before start to change the request.
	 */
	public void setSize(int width, int height, int scaledWidth, int scaledheight)
	{
		this.imageWidth = width;
		this.imageHeight = height;	
		this.imageWidthScaled = scaledWidth;
		this.imageHeightScaled = scaledheight;	
	}
	@Override
	public void start()
	{
		String url = generateUrl();
		
		setActive(true);
		
		HttpRequest.request(url, this);
	}
}

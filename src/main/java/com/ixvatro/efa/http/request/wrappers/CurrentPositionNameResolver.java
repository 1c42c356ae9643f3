/*
 * Finds a display name for a position by running a stop-finder request at its coordinates, limited
 * to one result. It reports the first match to the listener, or a point named with the localized
 * UnknownPoint text if there is none. resolveName throttles: it only starts a request when
 * updateInterval milliseconds have passed since the last start, and aborts any running one first.
 * stop() aborts the running request.
 */
package com.ixvatro.efa.http.request.wrappers;

import android.util.Log;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.point.StopFinderRequest;

public class CurrentPositionNameResolver
{
	StopFinderRequest runningRequest = null;
	String mapName = null;
	private long updateInterval;
	/**
	 * Starting at -1 lets the first call pass the interval check.
	 */
	private long lastRequestTimestamp = -1;
	ICurrentPositionNameResolverListener listener;

	public CurrentPositionNameResolver(
			long updateIntervalInMilliseconds,
			ICurrentPositionNameResolverListener listener)
	{
		super();
		setUpdateInterval(updateIntervalInMilliseconds);
		mapName = AppConfig.getInstance().Map_Name;
		this.listener = listener;
	}

	public CurrentPositionNameResolver(
			ICurrentPositionNameResolverListener listener)
	{
		// An interval of 0 lets every call start a new request.
		this(0, listener);
	}


	public long getUpdateInterval()
	{
		return updateInterval;
	}

	public void resolveName(Odv odv)
	{

		// With an interval of 5000, a call 3000 ms after the last start is dropped, not queued.
		if (System.currentTimeMillis() - lastRequestTimestamp >= getUpdateInterval())
		{
			if (runningRequest != null)
			{
				// Aborting the older request keeps at most one request running.
				runningRequest.abort();
				runningRequest = null;
			}
			Log.d("CurrentPositionNameResolver", "Resolving name for " + odv.toString());
			runningRequest = new StopFinderRequest(odv.getCoordX(), odv.getCoordY(), odv.getLevel(), mapName, true, new Listener());
			runningRequest.setMaxNumberOfResults(1);
			runningRequest.start();
			lastRequestTimestamp = System.currentTimeMillis();
		}
	}

	public void setUpdateInterval(long updateInterval)
	{
		this.updateInterval = updateInterval;
	}

	public void stop()
	{
		if (runningRequest != null)
		{
			runningRequest.abort();
			runningRequest = null;
		}
	}

	class Listener implements IHttpListener
	{
		@Override
		public void onAborted(HttpRequest request)
		{
			listener.onAborted(request);
		}

		/**
		 * Partial updates are ignored; only the complete response is reported.
		 */
		@Override
		public void onContentUpdate(HttpRequest request)
		{

		}

		@Override
		public void onResponseReceived(HttpRequest request)
		{
			Odv odv = new Odv();
			odv.setName(I18n.get("UnknownPoint"));
			StopFinderRequest sf = (StopFinderRequest) request;
			if (sf.getPossibleMatches() != null && sf.getPossibleMatches().size() > 0)
			{
				// Only the first match is used, in line with the one-result limit.
				odv = sf.getPossibleMatches().get(0);
			}
			listener.onResult(odv);
		}
	}
}

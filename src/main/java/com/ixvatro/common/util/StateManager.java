/*
 * Singleton that counts transitions between named app states and, while analytics runs, reports
 * each one as a screen view. changeToState keeps "from > to" counts in a map that load and save
 * read and write as key=count lines in a private app file. Analytics start and stop are
 * reference-counted: only the first start creates the tracker, and only the stop that brings the
 * count to zero sends an end-of-session hit and drops it. With local dispatch turned off, queued
 * hits go out only when dispatchLocalhits or stopGoogleAnalytics asks for them.
 */
package com.ixvatro.common.util;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Controls state changes within the device.
 */
public class StateManager
{
	/**
	 * Ten minutes in milliseconds; it is the idle gap that triggers a new-session hit in
	 * changeToState and is also passed to the tracker as its session timeout.
	 */
	private static final int SESSION_TIMEOUT = 600000;
	private static final String FILENAME = "stateChanges.txt";
	private static StateManager instance = null;
	/**
	 * Starting state, so the first transition is counted under a key such as "root > map".
	 */
	private String currentState = "root";
	private boolean isGoogleAnalyticsRunning = false;
	private final HashMap<String,Integer> stateChangeCount = new HashMap<String,Integer>();
	private long lastStateChange = 0;
	private String uaNumber;
	private Context context;
	private Tracker analyticsTracker = null;
	/**
	 * Number of unmatched start calls; stopGoogleAnalytics resets it to zero once it reaches zero
	 * or below.
	 */
	private int analyticsReferenceCount = 0;
	
	public static StateManager getInstance()
	{
		if(instance == null)
		{
			instance = new StateManager();
		}
		return instance;
	}
	
	private StateManager()
	{
	
	}
	
	public void changeToState(String toState)
	{
		long now = System.currentTimeMillis();
		// After more than ten minutes idle, a new-session hit is sent even for a null or repeated
		// state; execution then continues for a non-null state, so a repeated state is counted as
		// a self-transition.
		if ((now - lastStateChange) > SESSION_TIMEOUT && analyticsTracker != null) {
			//track session change no matter what state this is
			analyticsTracker.setScreenName(toState);
			analyticsTracker.send(new HitBuilders.AppViewBuilder().setNewSession().build());
		}
		else if(toState == null || currentState.equals(toState))return;
		// Also reached for a null state after the timeout branch fired, so the next call measures
		// idleness from this moment.
		lastStateChange = now;
		if(toState == null)return;
		try
		{
			if(analyticsTracker != null)
			{
				analyticsTracker.setScreenName(toState);
				analyticsTracker.send(new HitBuilders.AppViewBuilder().build());
			}
			
			// Example: from "root" to "map", the key "root > map" goes from absent to 1, and a
			// later identical transition makes it 2.
			String key = currentState+" > "+toState;
			int count;
			if(!stateChangeCount.containsKey(key)){
				count = 0;
				stateChangeCount.put(key, count);
			}
			else
			{
				count = stateChangeCount.get(key);
			}
			count++;
			stateChangeCount.put(key, count);
			
			currentState = toState;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void dispatchLocalhits()
	{
		try
		{
			if (analyticsTracker != null)
			{
				GoogleAnalytics.getInstance(context).dispatchLocalHits();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public boolean isGoogleAnalyticsRunning()
	{
		return isGoogleAnalyticsRunning;
	}
	public void load(Context context)
	{
		BufferedReader reader = null;
		// Counts are cleared before reading, so a missing file leaves the map empty. A line
		// without "=", including the single empty part of an empty file, or a non-numeric count
		// throws. The generic handler below catches it and keeps only the lines parsed before it.
		this.stateChangeCount.clear();
		try
		{
			FileInputStream fis = context.openFileInput(FILENAME);
			int read = 0;
			byte[] buffer = new byte[1024];
			String data = "";
			while(read >-1)
			{
				read = fis.read(buffer);
				if(read > 0)
				{
					data += new String(buffer,0,read);
				}
			}
			String[] parts = data.split("\n");
			int count;
			for(String s:parts)
			{
				String[] sParts = s.split("=");
				count = Integer.parseInt(sParts[1]);
				this.stateChangeCount.put(sParts[0], count);
			}
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		}finally{
			if(reader != null){
				try
				{
					reader.close();
				} catch (IOException e)
				{
				}
			}
		}
	}
	
	public void save(Context context)
	{
		FileOutputStream out = null;
		try
		{
			// MODE_PRIVATE replaces the file; the format is the same key=count lines
			// that load reads back.
			out = context.openFileOutput(FILENAME, Context.MODE_PRIVATE);
			// HashMap order is unspecified, so the lines come out in no fixed order; load does not
			// depend on order.
			Iterator<String> iter = stateChangeCount.keySet().iterator();
			String key;
			Integer count;
			String value;
			byte[] b;
			while(iter.hasNext()){
				key = iter.next();
				count = stateChangeCount.get(key);
				value = key+"="+count+"\n";
				b = value.getBytes();
				out.write(b, 0, b.length);
			}
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}finally{
			if(out != null){
				try
				{
					out.close();
				} catch (IOException e)
				{
				}
			}
		}
	}

	public void startGoogleAnalytics(String uaNumber, Context context) {
		// Later calls only raise the count, and the uaNumber and context they pass are ignored
		// while the first tracker lives.
		if (analyticsReferenceCount == 0) {
			//on first instance of starting google analytics initialize the Tracking object and set
			//local dispatch so it does not immediately send to analytics before connection available
			GoogleAnalytics.getInstance(context).setLocalDispatchPeriod(-1);
			analyticsTracker = GoogleAnalytics.getInstance(context).newTracker(uaNumber);
			analyticsTracker.setSessionTimeout(SESSION_TIMEOUT);
			analyticsTracker.setAnonymizeIp(true);
			isGoogleAnalyticsRunning = true;
			String version = (String) GlobalDataManager.getInstance().getGlobalValue("Version");

			this.uaNumber = uaNumber;
			this.context = context;
			lastStateChange = System.currentTimeMillis();
		}
		analyticsReferenceCount++;
	}
	
	public void stopGoogleAnalytics(){
		analyticsReferenceCount--;
		
		try
		{
			if(analyticsTracker != null){
				//if reference count goes down to zero send the tracking hit for end of session
				if (analyticsReferenceCount <= 0)
				{
					analyticsTracker.send(new HitBuilders.EventBuilder()
							.set("&sc","end")
							.build());
					analyticsReferenceCount = 0;
					isGoogleAnalyticsRunning = false;
					analyticsTracker = null;
				}
				GoogleAnalytics.getInstance(context).dispatchLocalHits();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		// Runs even when no tracker existed or sending threw, so the flag, tracker and count are
		// reset whenever the count has dropped to zero or below.
		if (analyticsReferenceCount <= 0) {
			analyticsReferenceCount = 0;
			isGoogleAnalyticsRunning = false;
			analyticsTracker = null;
		}
	}

	public void trackEvent(String category, String action, String label, int value){
		try
		{
			if (analyticsTracker != null)
			{
				analyticsTracker.send(new HitBuilders.EventBuilder()
						.setCategory(category)
						.setAction(action)
						.setLabel(label)
						.setValue(value)
						.build());
			}
		}catch(Exception e){
			MDVLogger.e("StateManager",e.getMessage(),e);
		}
	}

}

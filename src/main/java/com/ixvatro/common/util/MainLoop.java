package com.ixvatro.common.util;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is a singleton. Main loops are rare.
 */
public class MainLoop implements IMainLoop
{
	/**
	 * Cleared by stopLoop; the loop only reposts itself while this is true, so a stop takes effect
	 * after the current run.
	 */
	private boolean isRunning = false;
	private final List<HeartbeatListener> listeners = new ArrayList<HeartbeatListener>();
	/**
	 * Lazy creation is not synchronized, and the Handler binds to the looper of the first calling
	 * thread, so getInstance must first be called on a looper thread.
	 */
	private static MainLoop instance = null;
	private long lastHeartbeat = 0;	// when was the last heartbeat?
	private long period = 3000;
	private final Handler loopHandler;
	private final Runnable loop;
	
	public static MainLoop getInstance()
	{
		if (instance == null)
			instance = new MainLoop();
		return instance;
	}
	
	private MainLoop()
	{
		// the loop!					
		loopHandler = new Handler();
		loop = new Runnable() {

			public void run()
			{
				// Despite its name this is the elapsed time. On the very first run lastHeartbeat
				// is 0, so listeners receive the whole epoch time.
				long now = System.currentTimeMillis() - lastHeartbeat;		// time gone by since the last heartbeat.
				try
				{
					// A copy is iterated, so listeners may add or remove listeners from onHeartbeat.
					synchronized (listeners)
					{
						for (HeartbeatListener l:new ArrayList<HeartbeatListener>(listeners))
						{
							try
							{
								l.onHeartbeat(now);
							}	catch (Exception e)
							{
								MDVLogger.w("MainLoop", "Problem in onHeartbeat for listener: "+l.toString());
								e.printStackTrace();
							}
							
						}
					}
				} catch (Exception e)
				{
					MDVLogger.w("MainLoop","Exception while accessing listener array.");
					e.printStackTrace();
				}
				
				lastHeartbeat = System.currentTimeMillis();	// set last heartbeat to the time of last run
			
				// The new period is read here, so a setPeriod call takes effect on the next
				// scheduled beat.
				if (isRunning == true)
					loopHandler.postDelayed(MainLoop.this.loop, period);
			}
		};			
	}

	/**
	 * You can add an HeartbeatListener for the main loop to execute every time a heart beat is sent.
	 */
	@Override
	public synchronized void addListener(HeartbeatListener hb)
	{
		synchronized (listeners)
		{		
			if (hb != null && listeners.contains(hb) == false)
			{
				// The first listener starts the loop; the first beat comes one full period later.
				if (listeners.size() == 0)
					revive();
				
				MDVLogger.v("MainLoop","Adding listener: "+hb.toString());
				listeners.add(hb);
				String listenerList = "";
				for (HeartbeatListener l:listeners)
				{
					listenerList+=l.toString()+",";
				}
				MDVLogger.v("MainLoop","Now having "+listeners.size()+" listener(s): "+listenerList);
			}
		}
	}

	public long getPeriod()
	{
		return period;
	}


	public boolean hasListener(HeartbeatListener hb)
	{
		return listeners.contains(hb);
	}

	@Override
	public synchronized void removeListener(HeartbeatListener hb)
	{
		if (hb != null)
		{
			synchronized (listeners)
			{
				MDVLogger.v("MainLoop","Removing listener: "+hb.toString());
				listeners.remove(hb);
				String listenerList = "";
				for (HeartbeatListener l:listeners)
				{
					listenerList+=l.toString()+",";
				}
				MDVLogger.v("MainLoop","Now having "+listeners.size()+" listener(s): "+listenerList);
				// Removing the last listener stops rescheduling, and a later addListener revives
				// the loop.
				if (listeners.size() == 0)
					stopLoop();
			}
		}
	}

	public void revive()
	{
		if (!isRunning)
		{
			// isRunning only becomes true if the post was accepted, so a failed post leaves the
			// loop stopped.
			if  (loopHandler.postDelayed(loop, period)) isRunning = true;
		}
	}

	/**
	 * @param interval the interval to set
	 */
	@Override
	public void setPeriod(long interval)
	{
		this.period = interval;
	}
	
	public void stopLoop( )
	{
		isRunning = false;
		loopHandler.removeCallbacks(loop);
	}
	
	/**
	 * Callbacks run on the handler's thread, one period apart, and each listener's exceptions are
	 * caught on their own.
	 */
	public interface HeartbeatListener
	{
		/**
		 * This method is called on every heart beat.
		 * 
		 * @param millisToLastBeat The time gone by in milliseconds since the last heart beat.
		 */
		public abstract void onHeartbeat(long millisToLastBeat);
	}
}

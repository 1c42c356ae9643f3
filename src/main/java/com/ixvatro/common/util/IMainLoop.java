package com.ixvatro.common.util;

/**
 * A heartbeat source that calls its listeners periodically.
 */
public interface IMainLoop
{
	public void addListener(MainLoop.HeartbeatListener hb);

	public void removeListener(MainLoop.HeartbeatListener hb);

	public void setPeriod(long interval);
}

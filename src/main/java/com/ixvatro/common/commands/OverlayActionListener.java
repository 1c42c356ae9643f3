package com.ixvatro.common.commands;

import com.ixvatro.common.ui.views.OverlayView;

/**
 * Callbacks from an overlay view to the controller that shows it.
 */
public interface OverlayActionListener {
	public void onCloseOverlay(OverlayView source);

	public void onCommandTriggered(OverlayView source, Command cmd);

	public void onOverlayStateChanged(OverlayView source);
}

/*
 * Callback that receives the Odv of a clicked map point.
 */
package com.ixvatro.common.map;

import com.ixvatro.efa.basic.Odv;

public interface MapPointListener {
	public void onPointClicked(Odv coord);
}

package com.ixvatro.common.map.layer;

import android.content.Context;
import android.graphics.Point;

import com.ixvatro.common.map.filter.MapFilter;
import com.ixvatro.common.map.filter.VelocMapFilter;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;

import java.util.HashSet;

/**
 * Live vehicle positions (AVM) as points. While visible, the positions are requested every
 * AVM_LocationUpdateInterval ms (10 s when not set) through the configured
 * Map_VehicleLocationLayer_Customizer, which puts the vehicles into the layer as points; without a
 * customizer the layer stays empty. The veloc map filter switches it off.
 */
public class VehicleLocationLayer extends PointLayer {

	private static final long DEFAULT_UPDATE_INTERVAL = 10000;

	/** the vehicle the user selected */
	public Odv highlightedPoint;

	private final Line line;
	private final Point from;
	private final Point to;
	/** the vehicles to show; empty for all */
	private final HashSet<Integer> vehicleNumbers = new HashSet<Integer>();
	private long sinceLastRequest = Long.MAX_VALUE;

	/**
	 * @param line the line whose vehicles are shown, or null for all lines
	 * @param from one corner of the area to show, or null
	 * @param to the other corner, or null
	 */
	public VehicleLocationLayer(Context context, MapConfiguration config, int tooltipStyle, boolean isMapRotating,
			Line line, Point from, Point to) {
		super(context, config, tooltipStyle, isMapRotating);
		this.line = line;
		this.from = from;
		this.to = to;
	}

	@Override
	public void disableHighlight(Odv odv) {
		if (highlightedPoint != null && highlightedPoint.equals(odv)) {
			highlightedPoint = null;
		}
		super.disableHighlight(odv);
	}

	@Override
	public void onHeartbeat(long sinceLastHeartbeat) {
		super.onHeartbeat(sinceLastHeartbeat);
		if (!isVisible() || AppConfig.getInstance().Map_VehicleLocationLayer_Customizer == null) {
			return;
		}
		sinceLastRequest = sinceLastRequest == Long.MAX_VALUE ? Long.MAX_VALUE : sinceLastRequest + sinceLastHeartbeat;
		long interval = AppConfig.getInstance().AVM_LocationUpdateInterval > 0
				? AppConfig.getInstance().AVM_LocationUpdateInterval : DEFAULT_UPDATE_INTERVAL;
		if (sinceLastRequest >= interval) {
			sinceLastRequest = 0;
			AppConfig.getInstance().Map_VehicleLocationLayer_Customizer.sendRequest(this, vehicleNumbers, line, from, to);
		}
	}

	/**
	 * Shows the layer from the zoom level Map_ShowVehicleLocationLayer_MinZoomLevel on, unless a
	 * VelocMapFilter of Map_Filter_List is switched off.
	 *
	 * @param zoomlevel the map's zoom level, or -1 for the layer's current one
	 */
	public void updateVisibility(int zoomlevel) {
		int zoom = zoomlevel == -1 ? getZoomlevel() : zoomlevel;
		boolean filteredOut = false;
		if (AppConfig.getInstance().Map_Filter_List != null) {
			for (MapFilter filter : AppConfig.getInstance().Map_Filter_List) {
				if (filter instanceof VelocMapFilter && !filter.isEnabled()) {
					filteredOut = true;
				}
			}
		}
		setVisible(!filteredOut && zoom >= AppConfig.getInstance().Map_ShowVehicleLocationLayer_MinZoomLevel);
	}
}

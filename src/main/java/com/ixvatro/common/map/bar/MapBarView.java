/*
 * Shows a bar with a label, a GPS icon and min/max icons taken from the map_bar_view layout.
 * setStatus sets which of the min and max icons are visible: CLOSED shows only max, HALF shows
 * both, and FULL shows only min. Controllers reach the icons through the getters to attach touch
 * handlers.
 */
package com.ixvatro.common.map.bar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.OverlayView;

public class MapBarView extends OverlayView {

	public enum MapStatus {
		CLOSED, HALF, FULL
	}

	private ImageView gpsStatusIcon;

	private ImageView maxIcon;

	private ImageView minIcon;

	private TextView text;

	private MapStatus status;

	public MapBarView(final Context context) {
		super(context);
		this.status = MapStatus.CLOSED;
		init(R.layout.map_bar_view);
	}

	public MapBarView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.status = MapStatus.CLOSED;
		init(R.layout.map_bar_view);
	}

	public MapBarView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		this.status = MapStatus.CLOSED;
		init(R.layout.map_bar_view);
	}

	public ImageView getGpsStatusIcon() {
		return this.gpsStatusIcon;
	}

	@Override
	public String getLabel() {
		return I18n.get("MapBar");
	}

	public ImageView getMaxIcon() {
		return this.maxIcon;
	}

	public ImageView getMinIcon() {
		return this.minIcon;
	}

	/**
	 * Adds the inflated layout before the lookups, so findViewById searches that tree.
	 */
	private void init(final int layoutID) {
		setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

		final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View v = inflater.inflate(layoutID, null);
		addView(v);

		this.gpsStatusIcon = (ImageView) findViewById(R.id.map_bar_gps_icon);
		this.text = (TextView) findViewById(R.id.map_bar_label);
		this.minIcon = (ImageView) findViewById(R.id.map_bar_min_icon);
		this.maxIcon = (ImageView) findViewById(R.id.map_bar_max_icon);

	}

	/**
	 * Only swaps the reference. The given view is not added to the layout, but setStatus and
	 * setMinMaxIcon then act on it.
	 */
	public void setGpsStatusIcon(final ImageView gpsStatusIcon) {
		this.gpsStatusIcon = gpsStatusIcon;
	}

	public void setMaxIcon(final ImageView maxIcon) {
		this.maxIcon = maxIcon;
	}

	public void setMinIcon(final ImageView minIcon) {
		this.minIcon = minIcon;
	}

	/**
	 * Changes only the images; visibility stays as setStatus left it.
	 */
	public void setMinMaxIcon(final int minResID, final int maxResID) {
		this.minIcon.setImageResource(minResID);
		this.maxIcon.setImageResource(maxResID);
	}

	/**
	 * Does not touch the GPS icon or the label; any value other than the three listed changes
	 * nothing but the stored status.
	 */
	public void setStatus(final MapStatus newStatus) {
		this.status = newStatus;
		if (this.status == MapStatus.CLOSED) {
			this.minIcon.setVisibility(View.GONE);
			this.maxIcon.setVisibility(View.VISIBLE);
		} else if (this.status == MapStatus.HALF) {
			this.minIcon.setVisibility(View.VISIBLE);
			this.maxIcon.setVisibility(View.VISIBLE);
		} else if (this.status == MapStatus.FULL) {
			this.minIcon.setVisibility(View.VISIBLE);
			this.maxIcon.setVisibility(View.GONE);
		}
	}

	public void setText(final String text) {
		this.text.setText(text);
	}

}

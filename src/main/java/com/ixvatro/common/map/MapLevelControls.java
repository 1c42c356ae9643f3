/*
 * Vertical LinearLayout for picking a floor level on a map, shown either as one button per level
 * from maxLevel at the top down to minLevel, or as a compact column of +, the current level and -.
 * setRange with a MapView picks the layout by comparing the map's free height with the height the
 * full button list needs, and posts to the main thread when called from another thread. Each
 * change rebuilds all child views from the stored level and range, then notifies the optional
 * MapLevelControlListener.
 */
package com.ixvatro.common.map;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.hermes.ui.views.HermesBasicView;

public class MapLevelControls extends LinearLayout {

	private int level;
	private int minLevel;
	private int maxLevel;
	/**
	 * Posts layout work to the main looper when setRange is called off the main thread.
	 */
	Handler uiThreadHandler = new Handler(Looper.getMainLooper());;
	
	private MapLevelControlListener listener;
	
	public MapLevelControls(Context context) {
		super(context);
		this.listener = null;
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
	}
	
	public MapLevelControls(Context context, AttributeSet set) {
		super(context, set);
		this.listener = null;
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
	}
	
	public MapLevelControlListener getListener() {
		return listener;
	}
	
	/**
	 * Rebuilds the full button list to move the highlight; skipped while minLevel equals maxLevel,
	 * which includes the initial state where both are 0.
	 */
	public void setLevel(final int level) {
		this.level = level;
		if (minLevel != maxLevel) {
			setRange(minLevel, maxLevel);
		}
	}
	
	/**
	 * Rebuilds through the MapView overload, so the layout may switch between full and compact
	 * when the fit is checked again.
	 */
	public void setLevel(final int level, final org.osmdroid.views.MapView mapView) {
		this.level = level;
		if (minLevel != maxLevel) {
			setRange(minLevel, maxLevel, mapView);
		}
	}
	
	public void setListener(MapLevelControlListener listener) {
		this.listener = listener;
	}	
	
	public void setRange(int minLevel, int maxLevel) 
	{
		removeAllViews();
		this.minLevel = minLevel;
		this.maxLevel = maxLevel;
		// Levels run top-down, e.g. range -1..2 gives buttons 2, 1, EG, -1; level 0 is labelled
		// EG.
		for(int i = maxLevel; i >= minLevel; i--) {			
			Button levelView = new Button(getContext());
			levelView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
			levelView.setGravity(Gravity.CENTER_HORIZONTAL);
			levelView.measure(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			String s = ""+i;
			if (i==0) s = "EG";
			levelView.setText(s);
			// level here is still the field, since the loop-local copy is declared below; the
			// current level is drawn at half opacity.
			if (level == i) 
				levelView.setAlpha(0.5f);
			else levelView.setAlpha(1f);
			// Copy captured by the click handler, so each button reports its own level.
			final int level=i;
			levelView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {					
					setLevel(level);
					if (listener != null) listener.onLevelChanged(level);
				}
			});
			addView(levelView);			
		}
		
	}

	/**
	 * Does nothing when mapView is null. Both heights are computed on the calling thread before
	 * any post.
	 */
	public void setRange(final int minLevel, final int maxLevel, final org.osmdroid.views.MapView mapView) {
		
		if (mapView != null) {
	
			final int mapHeight = mapView.getHeight() - HermesBasicView.measuredBottomTextHeight;
			final int buttonsHeight = totalLevelButtonsHeight(minLevel, maxLevel);
			
			if (Looper.myLooper() == Looper.getMainLooper()) {
				// The full list is used only when it strictly fits; otherwise the compact form.
				if (mapHeight > buttonsHeight) {
					setRange(minLevel, maxLevel);
				} else {
					setRangeCompact(minLevel, maxLevel, mapView);
				}
			}
			else {
				uiThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mapHeight > buttonsHeight) {
							setRange(minLevel, maxLevel);
						} else {
							setRangeCompact(minLevel, maxLevel, mapView);
						}
					}
				});
			}
		}
	}
	
	public void setRangeCompact(final int minLevel, final int maxLevel, final org.osmdroid.views.MapView mapView) {
		removeAllViews();
		this.minLevel = minLevel;
		this.maxLevel = maxLevel;

		Button plusButton = new Button(getContext());
		plusButton.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		plusButton.setGravity(Gravity.CENTER_HORIZONTAL);
		plusButton.setText("+");
		plusButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Stops at maxLevel: at level 3 with max 3 the click is ignored and the
					// listener is not called. level is the field, so the listener gets the value
					// setLevel just stored.
					if (level+1 <= maxLevel) {
						setLevel(level+1, mapView);
						if (listener != null) 
							listener.onLevelChanged(level);
					}
				}
			});
		addView(plusButton);

		TextView levelText = new TextView(getContext());
		levelText.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		levelText.setGravity(Gravity.CENTER_HORIZONTAL);
		String s = ""+level;
		if (level==0) s = "EG";
		levelText.setText(s);
		levelText.setTypeface(null, android.graphics.Typeface.BOLD);
		levelText.setTextColor(Color.BLACK);
		addView(levelText);
		
		Button minusButton = new Button(getContext());
		minusButton.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		minusButton.setGravity(Gravity.CENTER_HORIZONTAL);
		minusButton.setText("-");
		minusButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (level-1 >= minLevel) {
						setLevel(level-1, mapView);
						if (listener != null) 
							listener.onLevelChanged(level);
					}
				}
		});
		addView(minusButton);			
		
	}
	
	/**
	 * Height is the level count times one sample button's measured height, e.g. range -1..3 gives
	 * 5 buttons, so 5 × 48 px = 240 px if a button measures 48.
	 */
	public int totalLevelButtonsHeight(int minLevel, int maxLevel) 
	{
		int numberOfViews = (maxLevel - minLevel)+1;
		
		Button levelView = new Button(getContext());
		levelView.setLayoutParams(new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT));
		levelView.setGravity(Gravity.CENTER_HORIZONTAL);
		levelView.measure(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
		return numberOfViews*levelView.getMeasuredHeight();
	}
	
	public interface MapLevelControlListener {
		public void onLevelChanged(int level);
	}
}

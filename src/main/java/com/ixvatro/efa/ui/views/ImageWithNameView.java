/*
 * A FrameLayout that inflates a layout with an image and a text line beneath it, plus an optional
 * blinker image whose id is looked up by name at runtime. Constructors set the text size before
 * calling init, which builds the child views and caches them in fields. The setLine overloads take
 * either a bitmap or a drawable resource id and write the text. When the blinker exists and
 * realtime monitoring is requested, they also show it and start a blinking animation.
 */
package com.ixvatro.efa.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvatro.common.R;

/**
 * View that allows to place a Bitmap in an image and display
 * a simple name-line beneath it.
 * 
 */
public class ImageWithNameView extends FrameLayout {

	/**
	 * Zero means no custom colour, so the TextView keeps its own. setTextColor only stores the
	 * value, and the colour is applied on the next setLine call.
	 */
	private int textColor = 0;

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	private ImageView icon = null;
	private ImageView blinker = null;
	private TextView name = null;
	/**
	 * Size in scaled pixels (setTextSize(float) uses SP). The default is 14 unless the int
	 * constructor overrides it before init reads it.
	 */
	private float textSizeSP = 14;

	public ImageWithNameView(Context context) {
		super(context);
		init();
	}

	public ImageWithNameView(Context context, int textSize) {
		super(context);
		// Assigned before init so that init applies this size instead of the default.
		this.textSizeSP = textSize;
		init();
	}

	public ImageWithNameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ImageWithNameView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Initialize the Layout.
	 */
	protected void init() {
		// Clears existing children so that running init again replaces the inflated layout instead
		// of stacking a second copy.
		this.removeAllViews();

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.image_with_name_view, null);
		addView(v);

		icon = (ImageView) v.findViewById(R.id.image_with_name_view_icon);
		name = (TextView) v.findViewById(R.id.image_with_name_view_name);

		// getIdentifier returns 0 when the app package has no id with this name, so blinker stays
		// null and setLine never animates.
		int resID = getResources().getIdentifier("blinker_image_view_with_name", "id", getContext().getPackageName());
		if (resID > 0) {
			
			blinker = (ImageView) v.findViewById(resID);
		}
		
		if (textColor != 0)
			name.setTextColor(textColor);
		name.setTextSize(textSizeSP);
	}

	/**
	 * Set the line set for this view
	 * 
	 * @param icon
	 *            The icon to be used
	 * @param name
	 *            The name to be displayed
	 */
	public void setLine(Bitmap icon, String name) {
		setLine(icon, name, false);
	}

	/**
	 * Passing false does not hide a blinker made visible by an earlier call. The animation is also
	 * looked up by name in the app package.
	 */
	public void setLine(Bitmap icon, String name, boolean isRealtimeMonitored) {
		if (this.icon != null)
			this.icon.setImageBitmap(icon);

		if (this.name != null) {
			this.name.setText(name);
			if (textColor != 0)
				this.name.setTextColor(textColor);
		}
		
		if (blinker != null && isRealtimeMonitored) {
			blinker.setVisibility(VISIBLE);
			
			int resID = getResources().getIdentifier("blinking_animation", "anim", getContext().getPackageName());
			Animation startAnimation = AnimationUtils.loadAnimation(getContext(), resID);
			blinker.startAnimation(startAnimation);
		}

		requestLayout();
	}

	public void setLine(int resId, String name) {
		setLine(resId, name, false);
	}
	
	/**
	 * Same as the bitmap variant, but loads the image from a drawable resource id.
	 */
	public void setLine(int resId, String name, boolean isRealtimeMonitored) {
		if (icon != null)
			icon.setImageResource(resId);

		if (this.name != null) {
			this.name.setText(name);
			if (textColor != 0)
				this.name.setTextColor(textColor);
		}

		if (blinker != null && isRealtimeMonitored) {
			blinker.setVisibility(VISIBLE);
			
			int resID = getResources().getIdentifier("blinking_animation", "anim", getContext().getPackageName());
			Animation startAnimation = AnimationUtils.loadAnimation(getContext(), resID);
			blinker.startAnimation(startAnimation);
		}
		
		requestLayout();
	}
}

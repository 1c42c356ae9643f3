/*
 * Shows one MotFilter as an icon with its name and tracks whether the filter is on. init inflates
 * the layout, picks the icon drawables from the filter's icon name and sets the name text.
 * invertState later flips the active flag and switches the icon between its active and inactive
 * look.
 */
package com.ixvatro.MdvCompanion.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.efa.basic.MotFilter;

public class MotFilterView extends RelativeLayout{

	private MotFilter motFilter;
	private ImageView filterIcon;
	private TextView filterName;
	private Context context;
	/**
	 * Starts true to match the active image that init shows. setActive changes only the flag and
	 * leaves the icon as it is.
	 */
	private boolean active = true;
	/**
	 * Drawable ids of the active and inactive pair. Both stay 0 when the pair does not exist, and
	 * invertState then tints the icon instead of swapping images.
	 */
	private int activeImg;
	private int inActiveImg;
	private int img;

	
	public MotFilterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init();
	}

	public MotFilterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public MotFilterView(Context context) {
		super(context);
		this.context=context;
		
		init();
	}
	
	public MotFilterView(Context context, MotFilter motFilter){
		super(context);
		this.context=context;
		this.motFilter=motFilter;
		
		init();
	}
	
	/**
	 * Reads motFilter and context, so both must be set before init runs; the MotFilter constructor
	 * assigns both first.
	 */
	private void init(){
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		setLayoutParams(params);
		
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
			      Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.filter_mot_view, this, false);
		
		addView(v);
		
		int resID;
		resID = getResources().getIdentifier("filter_icon", "id", getContext().getPackageName());
		
		if(resID>0){
			filterIcon = (ImageView)findViewById(resID);
			
			// load two images per filter to differentiate between active/inactive
			int activeID = 0;
			int inActiveID = 0;
			
			// For an icon name n, drawables named n_active and n_inactive are looked up, and
			// getIdentifier returns 0 for either one that is missing.
			activeID = context.getResources().getIdentifier(motFilter.getIconName() + "_active", "drawable", context.getPackageName());
			inActiveID = context.getResources().getIdentifier(motFilter.getIconName() + "_inactive", "drawable", context.getPackageName());
			
			// Unless both variants exist, the plain n drawable is used and the pair ids stay 0.
			if (activeID == 0 || inActiveID == 0) {
				int id = context.getResources().getIdentifier(motFilter.getIconName(), "drawable", context.getPackageName());
				
				if(id>0){
					img = id;
					filterIcon.setImageResource(img);
				}
			}
			else {
				activeImg = activeID;
				inActiveImg = inActiveID;
				filterIcon.setImageResource(activeImg);
			}
		}
		
		resID = getResources().getIdentifier("filter_name", "id", getContext().getPackageName());
		
		if(resID>0){
			filterName = (TextView)findViewById(resID);
			filterName.setText(motFilter.getFilterName());
		}
	}

	public MotFilter getMotFilter() {
		return motFilter;
	}

	public void setMotFilter(MotFilter motFilter) {
		this.motFilter = motFilter;
	}

	public TextView getFilterName() {
		return filterName;
	}

	public void setFilterName(TextView filterName) {
		this.filterName = filterName;
	}

	public ImageView getFilterIcon() {
		return filterIcon;
	}

	public void setFilterIcon(ImageView filterIcon) {
		this.filterIcon = filterIcon;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
	
	/**
	 * Does nothing, not even flipping the flag, when the layout had no filter_icon.
	 */
	public void invertState() {
		if (filterIcon != null) {
			if(active) {
				// use two images to differentiate between active/inactive MOT filter
				if(inActiveImg != 0) {
					filterIcon.setImageResource(inActiveImg);
				}
				else {
					// Without an inactive drawable, multiplying by mid grey darkens the icon.
					// Multiplying by white in the other branch leaves every colour unchanged,
					// which restores the normal look.
					filterIcon.setColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);
				}
			}
			else {
				if(activeImg != 0) {
					filterIcon.setImageResource(activeImg);
				}
				else {
					filterIcon.setColorFilter(Color.rgb(255, 255, 255), PorterDuff.Mode.MULTIPLY);
				}
			}
			
			active = !active;
		}
	}
}

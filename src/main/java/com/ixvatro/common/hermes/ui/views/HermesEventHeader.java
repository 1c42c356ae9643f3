/*
 * Header strip for one guided-trip step, inflated from a layout that provides a label, a detail
 * line and an icon. Callers fill it through configureHeader and setDetailText. setExpanded
 * switches the label between a large multi-line style and a small single-line style, and reloads
 * the icon in the matching "_big" or "_small" variant. headerHeight caches the first laid-out
 * height after each style change.
 */
package com.ixvatro.common.hermes.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.ImageHelper;

public class HermesEventHeader extends RelativeLayout{
	private TextView eventDesc;
	private TextView detailText;
	private ImageView eventIcon;
	private String iconName;
	/**
	 * -1 means the height is not yet recorded; onLayout then fills it in.
	 */
	private float headerHeight = -1;
	private boolean isExpanded = true;
	
	public HermesEventHeader(Context context) {
		super(context);
		init(getContext());
	}

	public HermesEventHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(getContext());
	}

	public HermesEventHeader(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}	
	
	private void init(Context context){
	    LayoutInflater inflater = LayoutInflater.from(getContext());
	    inflater.inflate(R.layout.hermes_basic_event_header, this, true);

	    eventDesc = (TextView) findViewById(R.id.event_label);
	    detailText = (TextView) findViewById(R.id.event_destination_time);
	    eventIcon = (ImageView) findViewById(R.id.event_icon);
	}

	/**
	 * A null argument leaves that part unchanged, so callers can update the text, detail and icon
	 * separately.
	 */
	public void configureHeader(String eventText, String destinationText, String iconName){
		if (eventText != null && eventDesc != null)
			eventDesc.setText(eventText);
		if (destinationText != null && detailText != null)
			detailText.setText(destinationText);
		if (eventIcon != null && iconName != null){
			setEventIcon(iconName);
		}
	}
	/**
	 * Same as the String overload, but it accepts styled text and also requests a layout pass
	 * afterwards.
	 */
	public void configureHeader(Spanned eventText, String destinationText, String iconName){
		if (eventText != null && eventDesc != null)
			eventDesc.setText(eventText);
		if (destinationText != null && detailText != null)
			detailText.setText(destinationText);
		if (eventIcon != null && iconName != null){
			setEventIcon(iconName);
		}
		requestLayout();
	}
	
	public void setDetailText(String detailText){
		if (this.detailText != null)
			this.detailText.setText(detailText);
	}
	
	public boolean isExpanded(){ return isExpanded;}
	public void setExpanded(boolean expanded) {
		isExpanded = expanded;
		// The header stays invisible while its text size, line mode and icon change, and becomes
		// visible again once the new style is in place.
		setVisibility(INVISIBLE);
		// The icon is reloaded because its key depends on isExpanded. If no icon name was set yet,
		// StringBuilder.append(null) yields "null_big" or "null_small".
		if (eventIcon != null)
			setEventIcon(iconName);
		
		if (expanded) {
			if (eventDesc != null){
				float textSize = getContext().getResources().getDimension(R.dimen.hermes_event_header_text_size_big);
				eventDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				eventDesc.setSingleLine(false);
				eventDesc.invalidate();
			}
			
		} else {
			
			if (eventDesc != null){
				float textSize = getContext().getResources().getDimension(R.dimen.hermes_event_header_text_size_small);
				eventDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				eventDesc.setSingleLine(true);
				eventDesc.invalidate();
			}

		}
		
		setVisibility(VISIBLE);
		
		headerHeight = -1;
		invalidate();
	}

	public void setEventIcon(String iconName){
		this.iconName = iconName;
		// The key is the name plus a size suffix, so "x" becomes "x_big" when expanded. A bitmap
		// is tried first, then a drawable id; an id of 0 clears the icon.
		String iconKey = new StringBuilder().append(iconName).append(isExpanded ? "_big" : "_small").toString();
		Bitmap bitmap = ImageHelper.getBitmap(getContext(), iconKey);
		if (bitmap != null){
				eventIcon.setImageBitmap(bitmap);
		}
		else{
			int id = ImageHelper.getDrawableId(getContext(), iconKey);
			if (id != 0){
				eventIcon.setImageResource(id);}
			else
				eventIcon.setImageDrawable(null);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		// Only the first layout after a reset records the height; later layouts keep the cached
		// value until setExpanded or setHeaderHeight changes it.
		if (headerHeight == -1)
			headerHeight = getHeight();
	}

	public float getHeaderHeight() {
		return headerHeight;
	}

	public void setHeaderHeight(float headerHeight) {
		this.headerHeight = headerHeight;
	}
}

/*
 * Renders the arrival step of a guided trip: one vertically centred label in the base view's
 * container, under a header that reads as the destination. init creates that label and adds it
 * once. Each setExpanded call empties the container and re-adds the same label. When the argument
 * is true, it also adds a thumbs-up image, resets the event header to the arrival text and adds a
 * single Close button. That button asks the controller observer to abort navigation.
 */
package com.ixvatro.common.hermes.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.hermes.HermesTripEvent;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.ui.UIHelper;

public class HermesDestinationView extends HermesBasicView {
	private TextView destinationView;

	public HermesDestinationView(Context context, HermesTripEvent event) {
		super(context, event);
	}
	
	@Override
	protected void init(){
		super.init();
		
		
		//add a default text-view to show the event...
		destinationView = new TextView(getContext());
		RelativeLayout.LayoutParams txtParams = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		destinationView.setLayoutParams(txtParams);
		destinationView.setText(R.string.trip_arrival);
		
		destinationView.setTextColor(textColor);
		destinationView.setTextSize(TypedValue.COMPLEX_UNIT_SP,normalFontSize);
		destinationView.setGravity(Gravity.CENTER_VERTICAL);
		destinationView.setPadding(viewPadding,0,viewPadding,0);
		if (HERMES_DEBUGGING_ENABLED)
			destinationView.setBackgroundColor(Color.CYAN);
		
		// Centring the container vertically keeps the single wrap-content label in the middle of
		// the available height.
		containerLayout.setGravity(Gravity.CENTER_VERTICAL);
		containerLayout.addView(destinationView);		
		
		setHeader(getContext().getString(R.string.destination));	
	}
	
	@Override
	public void timerUpdate(long timestamp) {
		//nothing to do
	}
	
	protected void addManualConfirmation(){
		if (isExpanded()){
			// An empty label and a null No button leave Close as the only action. Its listener
			// calls onUserAbortsNavigation with true, and only when an observer is set.
			getManualConfirmationView().setLabel("");
			getManualConfirmationView().setNoButton(null, null);
			getManualConfirmationView().setYesButton(I18n.get("Close"), new View.OnClickListener() {				
				@Override
				public void onClick(View view) {
					if (getHermesControllerObserver() != null)
						getHermesControllerObserver().onUserAbortsNavigation(true);
				}
			});
		}
	}
	
	@Override
	public void setExpanded(boolean timeUpdate) { 
		super.setExpanded(timeUpdate);
		
		// The container is emptied first because destinationView is added again right after.
		// Android's addView throws IllegalStateException for a view that still has a parent, and
		// repeated calls would otherwise also stack icons.
		removeCurrentViews();
		containerLayout.addView(destinationView);
		
		if (timeUpdate){
			//show thumbsup
			RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
			// 50 dp of padding on every side shrinks the icon inside an image view that fills the
			// whole container.
			int padding = UIHelper.convertDpToPixelAsInt(50, getContext());
			ImageView iv = new ImageView(getContext());
			iv.setLayoutParams(iconParams);
			iv.setPadding(padding,padding,padding,padding);
			iv.setImageResource(R.drawable.thumbs_up);
			containerLayout.addView(iv);
			
			String eventString = getResources().getString(R.string.trip_arrival);
			eventHeader.configureHeader(eventString, "","");
									
			addManualConfirmation();
		}
		// timerUpdate does nothing in this class, so this call only has an effect in a subclass
		// that overrides it.
		timerUpdate(System.currentTimeMillis());
		requestLayout();
	}


}

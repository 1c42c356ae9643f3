/*
 * Feeds FavoriteConnection items into a list as ConnectionView rows. getView creates a row or
 * reuses a recycled one, then gives it the item and the click and toggle listeners stored in this
 * adapter, so setViewOnClickListener and setToggleFavoriteListener affect only rows bound after
 * they are called. Each bound row also gets a gesture detector that reports long presses and turns
 * the lift that follows into a cancel, so a long press does not also click.
 */
package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixvatro.efa.profile.FavoriteConnection;

public class FavoriteConnectionListAdapter extends ArrayAdapter<FavoriteConnection> {

	private View.OnClickListener onClicklistener=null;
	private ConnectionView.ToggleFavoriteListener toggleFavoriteListener=null;

	public FavoriteConnectionListAdapter(Context context) {
		// Resource 0 is passed because getView builds its own ConnectionView and never uses
		// ArrayAdapter's default inflation.
		super(context,0);
	}

	// reports long presses on the view to the toggle listener
	protected void addLongPressListener( final ConnectionView v ) {
		// A one-element array lets the detector callbacks and the touch listener share one mutable
		// flag for each row.
		final boolean[] wasLongPress = new boolean[1];
		final GestureDetector gt = new GestureDetector( this.getContext(), new GestureDetector.OnGestureListener() {  
            
            @Override  
            public boolean onDown(MotionEvent e) {  
            	// Each new gesture starts with the flag cleared, so a past long press does not
            	// block later clicks.
            	wasLongPress[0]=false;
                return false;  
            }  
  
            @Override  
            public void onShowPress(MotionEvent e) {  
                  
            }  
  
            @Override  
            public boolean onSingleTapUp(MotionEvent e) {  
                // Not reported after a long press (the touch listener handles that lift); otherwise
                // the detector returns false.
                return wasLongPress[0];  
            }  
  
            @Override  
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {  
                return false;  
            }  
  
            @Override  
            public void onLongPress(MotionEvent e) {  
            	// The row view is passed to the listener, so the listener can read the item with
            	// getConnection.
            	if ( FavoriteConnectionListAdapter.this.toggleFavoriteListener!=null )
            		FavoriteConnectionListAdapter.this.toggleFavoriteListener.onLongPressed(v);
            	wasLongPress[0] = true;
            }  
  
            @Override  
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {  
                return false;  
            }  
              
        });  
        
        // Installing this replaces any touch listener the row had before, so calling this again on
        // a recycled row keeps only one detector.
        v.setOnTouchListener( new View.OnTouchListener() {  

            @Override  
            public boolean onTouch(View v, MotionEvent event) {  
                boolean handled = gt.onTouchEvent(event);
                // The lift after a long press reaches the view as a cancel, so it performs no click.
                if ( event.getActionMasked()==MotionEvent.ACTION_UP && wasLongPress[0] )
                	event.setAction(MotionEvent.ACTION_CANCEL);
                // While this is false, the event, or its cancel form, goes on to
                // ConnectionView.onTouchEvent, which handles the star zone and clicks.
                return handled;  
            }  
              
        });
	}
	
	public View.OnClickListener getListener() {
		return onClicklistener;
	}

	public ConnectionView.ToggleFavoriteListener getToggleFavoriteLsitener() {
		return toggleFavoriteListener;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		FavoriteConnection connection = getItem(position);
		View v; 
		
		// A new row and a recycled row get the same settings: 10 pixels of padding left and right
		// and 15 top and bottom, both listeners, and a long-press detector. A recycled view is
		// cast directly, so this adapter's list must contain only ConnectionView rows.
		if( convertView == null ) {
			ConnectionView newView = new ConnectionView(getContext());
			v = newView;
			newView.setConnection(connection);
			newView.setPadding(10, 15, 10, 15);
			newView.setOnClickListener(onClicklistener);
			newView.setToggleFavoriteListener( toggleFavoriteListener );
			addLongPressListener( newView );
		}
		else {
			ConnectionView cv=(ConnectionView)convertView;
			cv.setConnection(connection);
			convertView.setPadding(10, 15, 10, 15);
			convertView.setOnClickListener(onClicklistener);
			((ConnectionView)convertView).setToggleFavoriteListener( toggleFavoriteListener );
			// Asks for a new layout pass, because the new connection may change the label, place
			// and via rows and so the row height.
			convertView.requestLayout(); 
			addLongPressListener( (ConnectionView) convertView );
			v = convertView;
		}
		return v;
	}

	public void setToggleFavoriteListener( ConnectionView.ToggleFavoriteListener toggleFavoriteLsitener ) {
		this.toggleFavoriteListener = toggleFavoriteLsitener;
	}
	
	public void setViewOnClickListener(View.OnClickListener listener) {
		this.onClicklistener = listener;
	}
}

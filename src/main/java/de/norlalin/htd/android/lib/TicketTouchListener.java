package de.norlalin.htd.android.lib;

import android.view.MotionEvent;
import android.view.View;

/**
 * Handle TouchEvents so we can display the MNO billing code when the user taps
 * the ticket without moving.
 */
class TicketTouchListener implements View.OnTouchListener {

	final TicketDetailFragment ticketFragment;
	
	/**
	 * Stores x+y of the down point, a cheap distance that counts diagonal and straight moves
	 * alike.
	 */
	private int downPosition;
	/**
	 * States: 0 idle, 1 down, 2 moving after down, 3 any other sequence.
	 */
	private int touchState;
	private boolean moved;
	
	TicketTouchListener(TicketDetailFragment ticketFragment) {
		this.ticketFragment = ticketFragment;
		this.touchState = 0;
		this.moved = false; 
		this.downPosition = 0;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		{
			moved = false;
			int xy = (int) event.getX() + (int) event.getY();
			downPosition = xy;
			if (touchState == 0) {
				touchState = 1;
			} else {
				touchState = 3;
			}
		}
			break;
		case MotionEvent.ACTION_MOVE:
		{
			int xy = (int) event.getX() + (int) event.getY();
			// A move counts only if x+y shifts by more than 50 px.
			if(Math.abs(downPosition - xy) > 50) {
				moved = true;
			}
			if ((touchState == 1) || (touchState == 2)) {
				touchState = 2;
			} else {
				touchState = 3;
			}
		}
		break;
		case MotionEvent.ACTION_UP:
		// Any release that is not a real drag shows the billing code, including releases from
		// state 3.
		if(!((touchState == 2) && moved)) {
			touchState = 0;
			ticketFragment.showInfoDialog(R.string.title_kontroll_hinweis,
					ticketFragment.computeMnoBillingCode(),
					false);

		} else {
			if (touchState == 2) {
				touchState = 0;
			} else {
				touchState = 3;
			}
		}
		
			break;
		case MotionEvent.ACTION_CANCEL:
			touchState = 0;
			break;
		default:
			touchState = 3;
		}
		// as we are only interested
		// in looking at touch events, return
		// false (not interested in other interactions).
		return false;
	}
}

/*
 * Base class for the ticketing screens. It counts live instances so that the shared
 * TicketingManager is injected when the first one is created and torn down when the last one is
 * destroyed. It listens to the manager only between onResume and onPause and adds Help and
 * Settings menu items. Its listener methods are empty so that subclasses override only what they
 * need. recreateActivity restarts the screen in a way that fits how it was launched.
 */
package com.ixvatro.template;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.ixvatro.common.R;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.ITicketingManager;
import com.ixvatro.efa.ticketing.ShoppingCart;
import com.ixvatro.efa.ticketing.TicketPurchaseProgressUpdateArgs;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class TicketingBaseActivity extends Activity implements ITicketingManager.TicketingListener {
	
	/**
	 * Menu item IDs matched in onOptionsItemSelected.
	 */
	private static final int MENU_ITEM_HELP = 101;
	private static final int MENU_ITEM_SETTINGS = 103;
	/** Live ticketing screens, this one's subclasses and the ticket shop page; the last one tears the manager down. */
	public final static AtomicInteger instanceCounter = new AtomicInteger(0);

	/**
	 * onDestroy clears this only while it still points at the activity being destroyed.
	 */
	public static TicketingBaseActivity currentTicketingActivity = null;

	/**
	 * Holds 10 pixels until onCreate sets it to 10 dp in pixels, e.g. 20 at a density of 2.0.
	 */
	protected int activityPadding = 10;
	protected final ITicketingManager ticketingManager = TicketingManager.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activityPadding = UIHelper.convertDpToPixelAsInt(10.f, this);

		// allow the drawing of transparent pixels (i.e. transparent ImageButton)
		getWindow().setFormat(PixelFormat.RGBA_8888);

		// Only the instance that moves the counter from 0 to 1 injects the manager, using the
		// application context. A failure is logged but not rethrown, so the screen still opens.
		if(instanceCounter.addAndGet(1) == 1) {
			if(this.ticketingManager.isTicketingEnabled()) {
				try {
					this.ticketingManager.inject(getApplicationContext());
				} catch (MobileTicketingException e) {
					MDVLogger.e("TicketingBaseActivity", e.getLocalizedMessage(), e);
				}
			}
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_ITEM_HELP, 0, R.string.ticketing_help);
		menu.add(Menu.NONE, MENU_ITEM_SETTINGS, 1, R.string.settings);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the activity that registered itself clears the reference.
		if (currentTicketingActivity == this) {
			currentTicketingActivity = null;
		}
		
		// The instance that moves the counter back to 0 tears the manager down, again only when
		// ticketing is enabled.
		if (instanceCounter.decrementAndGet() == 0) {
			if (this.ticketingManager.isTicketingEnabled()) {
				this.ticketingManager.teardown();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		// Help opens HelpForm and Settings opens the Settings screen; other items go to the
		// superclass.
		switch (item.getItemId()) {
		case MENU_ITEM_HELP:
			final Intent intent = new Intent(getApplicationContext(), HelpForm.class);
			startActivity(intent);
			handled = true;
			break;
		case MENU_ITEM_SETTINGS:
            Intent intent1 = new Intent(this, com.ixvatro.template.Settings.class);
            startActivity(intent1);
            handled = true;
            break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The listener is removed on pause, so a hidden screen gets no ticketing callbacks until
		// it resumes.
		this.ticketingManager.removeTicketingListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		this.ticketingManager.addTicketingListener(this);
	}


	/**
	 * The listener methods below do nothing here; subclasses override them as needed.
	 */
	@Override
	public void onTicketingError(MobileTicketingException exception) {
	}

	@Override
	public void onTicketPurchaseProgressUpdate(TicketPurchaseProgressUpdateArgs progressUpdateArgs) {
	}

	@Override
	public void onTicketPurchaseFinished(Ticket ticket,	MobileTicketingException exception) {
	}

	@Override
	public void onAuthenticationStatusChange(boolean authenticated) {
	}

	@Override
	public void onAvailableTicketsLoaded(List<Ticket> tickets) {
	}

	@Override
	public void onPurchasedTicketsLoaded(List<Ticket> tickets) {
	}
	
	@Override
	public void onShoppingCartChanged(List<ShoppingCart.ShoppingCartItem> shoppingCartItems) {
	}


	@Override
	public void onStartIntent(Intent intentToStart) {
	}


	@Override
	public void onTicketPlacedInShoppingCart() {
	}

	@SuppressLint("NewApi")
	public void recreateActivity()
	{
		// A screen started for a result just finishes and leaves the restart to its caller. A
		// top-level screen on API 11 and later uses recreate(). Any other screen restarts itself
		// with its own intent.
		if (getCallingActivity()!=null)
		{
			finish();
		}	
		else if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB &&getParent()==null)
		{
			recreate();
		}			
		else
		{
	        Intent intent = getIntent();
	        // Transitions are suppressed both before finish and after it, so the restart shows no
	        // animation.
	        overridePendingTransition(0, 0);
	        intent.addFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION);
	        finish();

	        overridePendingTransition(0, 0);
	        startActivity(intent);
		}
    }
}

/*
 * Shows the user's purchased tickets in a swipeable pager, one page per ticket, and reports back
 * to the calling screen which page was shown or which action was taken. onCreate registers with
 * the shared ticketing manager and asks it to load purchased tickets. onPurchasedTicketsLoaded
 * copies the result into purchasedTickets on the UI thread and calls setupUI, which builds the
 * pager from that list. Page changes store the index and set it as the result code. The delete and
 * repurchase callbacks instead set RESULT_OK with an action extra and finish the activity.
 */
package com.ixvatro.template;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.ixvatro.common.R;
import com.ixvatro.common.util.ActionBarController;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.ITicketingManager;
import com.ixvatro.efa.ticketing.MobileTicketingUI;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.List;

public class TicketDetailsActivity extends TicketingBaseActivity {
	/**
	 * Optional extra holding the page to open first; setupUI reads it after the tickets have
	 * loaded.
	 */
	protected static final String INTENT_EXTRA_TICKET_INDEX = "ticket_index";
	/**
	 * Result extra key; its value is one of the two action strings below.
	 */
	public static final String INTENT_RESULT_SELECTED_ACTION_KEY = "com.ixvatro.template.TicketDetailsActivity.result";
	public static final String INTENT_RESULT_SELECTED_ACTION_TICKET_DELETE = "com.ixvatro.template.TicketDetailsActivity.action.TICKET_DELETE";
	public static final String INTENT_RESULT_SELECTED_ACTION_TICKET_REPURCHASE = "com.ixvatro.template.TicketDetailsActivity.action.TICKET_REPURCHASE";

	private final ITicketingManager ticketingManager = TicketingManager.getInstance();
	/**
	 * Backing list for TicketDetailsAdapter; it is refilled in place on each load, so the adapter
	 * always reads the current contents.
	 */
	List<Ticket> purchasedTickets = new ArrayList<Ticket>();
	private ActionBarController actionBar;
	/**
	 * Stays -1 until a page is selected; it is saved in onSaveInstanceState and returned as the
	 * result code on restore.
	 */
	protected int shownTicketIndex = -1;
	private static final String STATE_SHOWN_TICKET_INDEX = "shown_ticket_index";

	@Override
	public void onPurchasedTicketsLoaded(final List<Ticket> purchasedTickets) {
		// The manager callback may arrive off the UI thread, and both the views and the adapter's
		// list must only be touched on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Clearing and refilling the same list object keeps the adapter and the field
				// pointing at one list.
				TicketDetailsActivity.this.purchasedTickets.clear();
				TicketDetailsActivity.this.purchasedTickets.addAll(purchasedTickets);
				// Each load builds a new adapter, so a second load rebuilds every page.
				setupUI();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before any content is set, so it comes before
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		// On a restore the activity returns shownTicketIndex as its result code and finishes.
		if (savedInstanceState != null)
		{
			// Falls back to the field's current value (-1) if the saved state lacks the key.
			this.shownTicketIndex = savedInstanceState.getInt(STATE_SHOWN_TICKET_INDEX, this.shownTicketIndex);
			this.setResult(this.shownTicketIndex);
			this.finish();
			return;
		}

		setContentView(R.layout.ticket_details);

		// set up the action bar
		final View parent = findViewById(R.id.line_disruption_list_root);
		setActionBar(new ActionBarController(parent,
				R.id.action_bar_icon,
				R.id.action_bar_title_text,
				R.id.action_bar_action_container));

		// modify action bar title text to take care of the selected ticket
		this.actionBar.setText(this.actionBar.getText() + " - " + this.getString(R.string.ticket_purchase));

		// load the active purchased tickets; listen first, since the result may come before onResume
		this.ticketingManager.addTicketingListener(this);
		this.ticketingManager.loadPurchasedTickets();
	}
	

	public void setActionBar(ActionBarController actionBar) {
		this.actionBar = actionBar;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so that the restore branch of onCreate can return the last shown page.
		outState.putInt(STATE_SHOWN_TICKET_INDEX, this.shownTicketIndex);
	}

	/**
	 * Wires the pager to the loaded tickets and sets up a page indicator that is visible only
	 * while the user swipes.
	 */
	private void setupUI() {
		final PagerAdapter pagerAdapter = new TicketDetailsAdapter();
		final ViewPager viewPager = (ViewPager)findViewById(R.id.ticket_view_pager);
		viewPager.setAdapter(pagerAdapter);

		final PageIndicator titlePageIndicator = (PageIndicator) findViewById(R.id.titles);
		titlePageIndicator.setViewPager(viewPager);
		((CirclePageIndicator)titlePageIndicator).setVisibility(View.INVISIBLE);
		// Attaches a 300 ms fade-out to the indicator and hides it when the fade ends; it is
		// posted with a delay after a swipe settles.
		final Runnable invisibleRunnable = new Runnable()
		{
			@Override
			public void run() 
			{
				final AlphaAnimation anim = new AlphaAnimation(1.f, 0);
				anim.setDuration(300);
				anim.setAnimationListener(new Animation.AnimationListener()
				{
					@Override
					public void onAnimationStart(Animation animation)
					{
					}
					
					@Override
					public void onAnimationRepeat(Animation animation)
					{
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						((CirclePageIndicator)titlePageIndicator).setVisibility(View.INVISIBLE);
					}
				});
				((CirclePageIndicator)titlePageIndicator).setAnimation(anim);
			}
		};
		
		// The indicator forwards the pager's page events to this listener because it owns the
		// pager link set by setViewPager.
		titlePageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// Kept for onSaveInstanceState as well as for the result code.
				TicketDetailsActivity.this.shownTicketIndex = position;
				// Dual-pane callers select this index in their list.
				TicketDetailsActivity.this.setResult(position);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				// A new drag shows the indicator and cancels any pending fade; settling schedules
				// the fade 400 ms later. For example, a second swipe that starts within those 400
				// ms keeps the indicator shown.
				if(state == ViewPager.SCROLL_STATE_DRAGGING) {
					((CirclePageIndicator)titlePageIndicator).setVisibility(View.VISIBLE);
					((CirclePageIndicator)titlePageIndicator).removeCallbacks(invisibleRunnable);
				}
				else if(state == ViewPager.SCROLL_STATE_SETTLING) {
					((CirclePageIndicator)titlePageIndicator).postDelayed(invisibleRunnable, 400);
				}
			}
		});
		
		// Without the extra the pager stays on page 0; ViewPager clamps an index outside
		// 0..count-1 to the nearest page.
		final Bundle bundle = this.getIntent().getExtras();
		if((bundle != null) && bundle.containsKey(INTENT_EXTRA_TICKET_INDEX)) {
			final int ticketIndex = bundle.getInt(INTENT_EXTRA_TICKET_INDEX);
			viewPager.setCurrentItem(ticketIndex);
		}
	}

	/**
	 * One page per entry of purchasedTickets; each page object is the LinearLayout that the
	 * ticketing manager builds for that ticket.
	 */
	private class TicketDetailsAdapter extends PagerAdapter {
		/**
		 * The object is the LinearLayout returned by instantiateItem, so it can be removed
		 * directly.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager)container).removeView((LinearLayout)object);
		}

		@Override
		public int getCount() {
			// Read live from the shared list, so the count follows the most recent load.
			return TicketDetailsActivity.this.purchasedTickets.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			final Ticket ticket = TicketDetailsActivity.this.purchasedTickets.get(position);
			// Passing ticketDetailsViewCallback routes the page's delete and repurchase actions
			// back to this activity.
			final LinearLayout layout = TicketDetailsActivity.this.ticketingManager.createTicketView(TicketDetailsActivity.this, ticket, ticketDetailsViewCallback);
			// activityPadding comes from the base class and is 10 dp converted to pixels in
			// onCreate.
			layout.setPadding(activityPadding, activityPadding, activityPadding, activityPadding);
			((ViewPager) container).addView(layout, 0);

			return layout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page object and its view are the same LinearLayout.
			return view == ((LinearLayout) object);
		}
	}

	/**
	 * Handles actions from a ticket page; both actions end the activity with RESULT_OK and an
	 * action extra for the caller.
	 */
	MobileTicketingUI.TicketDetailsViewCallback ticketDetailsViewCallback = new MobileTicketingUI.TicketDetailsViewCallback() {

		@Override
		public void onTicketDetailsActionDeleteTicket(View view, Ticket ticket) {
			// The ticket is deleted through the manager before the result is set, so the caller
			// can reload its list once this activity finishes.
			TicketDetailsActivity.this.ticketingManager.deletePurchasedTicket(ticket);
			final Intent i = new Intent();
			i.putExtra(INTENT_RESULT_SELECTED_ACTION_KEY, INTENT_RESULT_SELECTED_ACTION_TICKET_DELETE);
			TicketDetailsActivity.this.setResult(RESULT_OK, i);
			TicketDetailsActivity.this.finish();
		}

		@Override
		public void onTicketDetailsActionRepurchaseTicket(View view, Ticket ticket) {
			// purchase the ticket again:
			final Ticket t = TicketDetailsActivity.this.ticketingManager.purchaseTicketAgain(ticket);
			// The ticket returned by purchaseTicketAgain is staged in the manager; the caller
			// receives REPURCHASE and continues the purchase from there.
			TicketDetailsActivity.this.ticketingManager.setTicketAboutToPurchase(t);
			final Intent i = new Intent();
			i.putExtra(INTENT_RESULT_SELECTED_ACTION_KEY, INTENT_RESULT_SELECTED_ACTION_TICKET_REPURCHASE);
			TicketDetailsActivity.this.setResult(RESULT_OK, i);
			TicketDetailsActivity.this.finish();
		}
		
	};

}

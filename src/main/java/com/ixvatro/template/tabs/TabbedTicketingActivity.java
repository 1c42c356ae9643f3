/*
 * Runs a ticketing tab inside a host activity. From it the user browses the tickets offered for
 * the trip stored under "SelectedTrip", fills in ticket options, collects tickets in a shopping
 * cart, buys them and views purchased tickets. The visible page is a small state machine: each
 * switchTo... method records its state through switchState, clears the root view and rebuilds the
 * page, and onKeyDown walks that history back. Data arrives asynchronously from the shared
 * ticketing manager through the TicketingListener callbacks, which hop onto the UI thread and
 * update whichever views currently exist. onCreateAsTab must run first, because context, resources
 * and view lookups all delegate to the host activity and root view it stores.
 */
package com.ixvatro.template.tabs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ixvatro.common.R;
import com.ixvatro.common.ui.tabs.TabableActivity;
import com.ixvatro.common.ui.views.EllipsizingTextView;
import com.ixvatro.common.ui.views.OdvInputSeparatedFieldsListview;
import com.ixvatro.common.ui.views.ProgressViewWithText;
import com.ixvatro.common.ui.views.SearchableListView;
import com.ixvatro.common.util.GenericCollectionLoaderListener;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.content.MdvTabActivity;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ticketing.AuthenticatorCallback;
import com.ixvatro.efa.ticketing.ITicketingManager;
import com.ixvatro.efa.ticketing.MobileTicketingUI;
import com.ixvatro.efa.ticketing.ShoppingCart;
import com.ixvatro.efa.ticketing.TicketOption;
import com.ixvatro.efa.ticketing.TicketPurchaseProgressUpdateArgs;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.exceptions.AvailableTicketsLoadingException;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;
import com.ixvatro.efa.ticketing.exceptions.PurchaseTicketException;
import com.ixvatro.efa.ticketing.exceptions.PurchasedTicketsLoadingException;
import com.ixvatro.efa.ui.views.ticket.AvailableTicketsListView;
import com.ixvatro.efa.ui.views.ticket.PurchasedTicketsListView;
import com.ixvatro.efa.ui.views.ticket.ShoppingCartView;
import com.ixvatro.template.TicketOptionsAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Runs as a tab rather than a standalone screen. It is the listener for the separated-fields
 * option input and for every ticketing manager event, attached in onResume and detached in
 * onPause.
 */
public class TabbedTicketingActivity extends TabableActivity implements
		OdvInputSeparatedFieldsListview.OdvInputListViewListener,
		ITicketingManager.TicketingListener {

	/**
	 * Dialog ids passed to showDialog and resolved in onCreateDialog.
	 */
	private static final int DIALOG_AUTHENTICATION_REQUIRED = 2;
	protected static final int DIALOG_ID_DATE = 0;
	protected static final int DIALOG_ID_TIME = 1;

	/** displays the available tickets */
	private static final int STATE_AVAILABLE_TICKETS_LIST = 0;
	/** displays purchased tickets */
	private static final int STATE_PURCHASED_TICKETS_LIST = 1;
	/**
	 * State values are kept in currentState and stateKeeper, and switchToSubpage dispatches on
	 * them to rebuild the matching page.
	 */
	private static final int STATE_TICKET_DETAILS = 2;
	private static final int STATE_SHOPPING_CART = 3;
	private static final int STATE_ADDITIONAL_TICKET_OPTIONS = 4;
	private static final int STATE_ADDITIONAL_TICKET_OPTIONS_INPUT = 5;
	/**
	 * GlobalDataManager keys that onResume reads and then removes, so each request is handled
	 * once. The first carries a Ticket to buy at once; the mere presence of the second asks for
	 * the available list.
	 */
	public static final String TABBED_TICKETING_ACTIVITY_ONE_CLICK_PURCHASE = "TabbedTicketingActivity.OneClickPurchase";
	public static final String TABBED_TICKETING_ACTIVITY_SHOW_AVAILABLE_TICKETS = "TabbedTicketingActivity.ShowAvailableTickets";

	/**
	 * Saved as the "LastMajorTab" app preference whenever this tab pauses.
	 */
	public static final String TAB_TAG = "TabbedTicketingTag";
	

	/**
	 * Shared singleton. This tab receives its events only between onResume and onPause.
	 */
	ITicketingManager ticketingManager = TicketingManager.getInstance();
	/**
	 * -1 means no page has been built yet; switchToSubpage treats it like the available tickets
	 * list.
	 */
	private int currentState = -1;
	/**
	 * Navigation history. switchState never pushes the same state twice in a row, and the last
	 * entry is the page being shown.
	 */
	private final List<Integer> stateKeeper = new ArrayList<Integer>();
	/**
	 * Set in onResume when a ticket was handed over and cleared in switchToShoppingCart. While it
	 * is set, loaded tickets are matched by uid and the ticket goes straight into the cart without
	 * the options page.
	 */
	boolean oneClickPurchaseIsGoingOn = false;
	/**
	 * Static, so the value onResume writes is shared by every instance of this class.
	 */
	static Trip selectedTrip = new Trip();
	/**
	 * Option whose row was tapped last on the options page. The date and time dialogs and the
	 * input page write the user's choice into it.
	 */
	protected TicketOption activeTicketOption;

	private AvailableTicketsListView availableTicketsListView;
	private PurchasedTicketsListView purchasedTicketsView;
	private ProgressViewWithText progressBarAction;

	/**
	 * Compact cart embedded in the available tickets layout. It is replaced each time that page is
	 * rebuilt and is separate from the maximized ShoppingCartView tagged "ShoppingCart.Maximized".
	 */
	private ShoppingCart shoppingCartView;
	/**
	 * Callbacks of the embedded cart. Clearing and removing go through the manager, whose
	 * onShoppingCartChanged event then refreshes the cart views.
	 */
	ShoppingCart.ShoppingCartViewCallback shoppingCartViewCallback = new ShoppingCart.ShoppingCartViewCallback() {
		@Override
		public void onCheckoutButtonClicked() {
			switchToShoppingCart();
		}

		@Override
		public void onClearButtonClicked() {
			ticketingManager.clearShoppingCart();
		}

		@Override
		public void onPurchaseMoreTicketsButtonClicked() {
			switchToPreviousState();
		}

		@Override
		public void onRemoveShoppingCartItem(
				ShoppingCart.ShoppingCartItem item) {
			// The cast holds because the only items placed in the cart by this class are Tickets.
			Ticket ticket = (Ticket) item;
			ticketingManager.removeTicketFromShoppingCart(ticket);
		}
	};

	/**
	 * Retry puts the list back into its waiting state and reloads for the stored trip. The result
	 * comes back through onAvailableTicketsLoaded or onTicketingError.
	 */
	AvailableTicketsListView.AvailableTicketsListViewListener availableTicketsListViewListener = new AvailableTicketsListView.AvailableTicketsListViewListener() {
		@Override
		public void onRetryButtonClicked(View view) {
			availableTicketsListView.setStateWaiting();
			Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue(
					"SelectedTrip");
			(ticketingManager).loadAvailableTickets(trip,
					TabbedTicketingActivity.this.getApplicationContext());
		}

		@Override
		public void onTicketClicked(View view, Ticket ticket) {
			initiatePurchaseProcess(ticket);
		}
	};

	/**
	 * ACTION_TIME_TICK is delivered once a minute while the receiver is registered, which happens
	 * only in switchToPurchasedTicketsListView. The null check covers a tick that arrives before
	 * that list exists.
	 */
	private final BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (purchasedTicketsView != null) {
				mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						purchasedTicketsView.timeTick();
					}

				});
			}
		}
	};

	/**
	 * A click stores the ticket in the manager, and switchToTicketDetails reads it back through
	 * getDisplayedTicket. Long clicks are ignored.
	 */
	private PurchasedTicketsListView.PurchasedTicketsListViewCallback purchasedTicketsListViewCallback = new PurchasedTicketsListView.PurchasedTicketsListViewCallback() {
		@Override
		public void onTicketClicked(View view, Ticket ticket, int position, long id) {
			ticketingManager.setDisplayedTicket(ticket);
			TabbedTicketingActivity.this.switchToTicketDetails();
		}

		@Override
		public void onTicketLongClicked(View view, Ticket ticket) {
		}
	};

	/** the current ticket about to be purchased (has been clicked on) */
	private Ticket ticketAboutToPurchased;
	/** id of the list view used by {@link #switchToAdditionalTicketOptionsInput()} */
	private int listViewId;
	/** store the listener in order to ignore any asynchronously arriving data if the listener is outdated */
	private GenericCollectionLoaderListener loader;
	/**
	 * Assigned only when the manager enables a footer for the ticket being configured. The null
	 * checks below guard the case where no footer has been built yet.
	 */
	private View additionalTicketOptionsPageFooterView;
	/**
	 * Host activity. It supplies context, resources, the UI thread and the action bar for
	 * everything in this tab.
	 */
	private MdvTabActivity mainActivity;
	/**
	 * Root LinearLayout of the tab. Every page is built into it after switchState empties it.
	 */
	private LinearLayout rootView;

	/**
	 * Stores the picked value in the active option and lets the manager recompute the ticket's
	 * options. It then goes back in history, e.g. [0,4,5] becomes [0,4], which rebuilds and
	 * re-verifies the options page.
	 */
	protected void additionalTicketOptionInputSelected(View view, String item, int position) {
		activeTicketOption.dataSelected(item, position);
		ticketingManager.updateTicketOptions(ticketAboutToPurchased);
		switchToPreviousState();
	}

	/**
	 * Adds the two-tab bar above a ticket list: an "available"/"purchased" button row, a strip
	 * showing which side is active, and a bar in the corporate colour. The active side has white
	 * bold text and a coloured strip; the other has light grey text and a black strip. toUpperCase
	 * uses the default locale, which is why the lint warning is suppressed.
	 */
	@SuppressLint("DefaultLocale")
	protected void addTicketListButtonbar(boolean availableTicketsButtonActive) {
		final LinearLayout container = new LinearLayout(mainActivity);
		container.setLayoutParams(UIHelper.generateLLParamsMatchParentWrapContent());
		container.setBackgroundColor(Color.YELLOW);
		container.setOrientation(LinearLayout.VERTICAL);
		LinearLayout ll = new LinearLayout(mainActivity);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setBackgroundColor(Color.BLACK);
		ll.setLayoutParams(UIHelper.generateLLParamsMatchParentWrapContent());
		LayoutParams params = UIHelper
				.generateLLParamsMatchParentWrapContent();
		// With weight 1 on the shared params, both buttons take equal halves of the row.
		params.weight = 1;
		Button availableTicketsButton = new Button(mainActivity);
		availableTicketsButton.setLayoutParams(params);
		availableTicketsButton.setText(mainActivity.getString(R.string.available)
				.toUpperCase());
		availableTicketsButton
				.setTextColor(availableTicketsButtonActive ? Color.WHITE
						: Color.LTGRAY);
		if (availableTicketsButtonActive)
			availableTicketsButton.setTypeface(null, Typeface.BOLD);
		// Removing the button backgrounds leaves text colour, weight and the indicator strip as
		// the only cues for which tab is active.
		availableTicketsButton.setBackgroundDrawable(null);
		availableTicketsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				switchToAvailableTicketsListViews(true);
			}
		});
		ll.addView(availableTicketsButton);
		Button purchasedTicketsButton = new Button(mainActivity);
		purchasedTicketsButton.setLayoutParams(params);
		purchasedTicketsButton.setText(mainActivity.getString(R.string.purchased)
				.toUpperCase());
		if (!availableTicketsButtonActive)
			purchasedTicketsButton.setTypeface(null, Typeface.BOLD);
		purchasedTicketsButton
				.setTextColor(availableTicketsButtonActive ? Color.LTGRAY
						: Color.WHITE);
		purchasedTicketsButton.setBackgroundDrawable(null);
		purchasedTicketsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				switchToPurchasedTicketsListView();
			}
		});
		ll.addView(purchasedTicketsButton);
		container.addView(ll);
		rootView.addView(container);
		// Looked up through the overridden getResources, so it resolves against the host activity.
		int corporateIdentityColor = getResources().getColor(
				com.ixvatro.common.R.color.corporate_identity_primary_color);
		LinearLayout indicator = new LinearLayout(mainActivity);
		indicator.setOrientation(LinearLayout.HORIZONTAL);
		indicator.setBackgroundColor(Color.BLACK);
		container.addView(indicator);
		params = UIHelper.generateLLParamsMatchParentWrapContent();
		params.weight = 1;
		// The same margin params are reused for both blocks, so they split the width equally and
		// leave a padding gap at each edge.
		params.leftMargin = (int) UIHelper
				.getContainerPadding(mainActivity.getApplicationContext());
		params.rightMargin = (int) UIHelper
				.getContainerPadding(mainActivity.getApplicationContext());
		ImageView left = new ImageView(mainActivity);
		// Both min and max height are set so each indicator block stays exactly 10 px tall.
		left.setMinimumHeight(10);
		left.setMaxHeight(10);
		left.setBackgroundColor(availableTicketsButtonActive ? corporateIdentityColor
				: Color.BLACK);
		left.setLayoutParams(params);
		indicator.addView(left);
		ImageView right = new ImageView(mainActivity);
		right.setMinimumHeight(10);
		right.setMaxHeight(10);
		right.setBackgroundColor(availableTicketsButtonActive ? Color.BLACK
				: corporateIdentityColor);
		right.setLayoutParams(params);
		indicator.addView(right);
		// bar in the corporate identity color
		ImageView iv = new ImageView(mainActivity);
		iv.setBackgroundColor(corporateIdentityColor);
		iv.setMaxHeight(5);
		iv.setMinimumHeight(5);
		container.addView(iv);
	}

	/**
	 * Undoes the receiver registration made in switchToPurchasedTicketsListView, under the same
	 * two conditions. unregisterReceiver throws IllegalArgumentException for a receiver that is
	 * not registered; that exception, like any other here, is swallowed.
	 */
	private void exitPurchasedTicketsListView() {
		try {
			if (ticketingManager.isTicketingEnabled()) {
				if (ticketingManager.supportsPurchasedTicketsManagement(null))
					mainActivity.unregisterReceiver(timeTickReceiver);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Teardown hook for the page being left. Only the purchased list needs one. It is called from
	 * switchToSubpage and onPause, so it must run while currentState still names the old page.
	 */
	protected void exitSubpage() {
		switch (currentState) {
			case STATE_PURCHASED_TICKETS_LIST:
				exitPurchasedTicketsListView();
				break;
		}
	}

	/**
	 * View lookups are scoped to this tab's root view, so they only see the current page. They are
	 * valid only after onCreateAsTab.
	 */
	@Override
	public View findViewById(int id) {
		return rootView.findViewById(id);
	}

	@Override
	public Context getApplicationContext() {
		// Delegates to the host, because this object is not itself the running activity.
		return mainActivity.getApplicationContext();
	}

	@Override
	public Resources getResources() {
		return mainActivity.getResources();
	}

	/**
	 * Only a successful login rebuilds the available list; a logout leaves the current page as it
	 * is.
	 */
	@Override
	public void onAuthenticationStatusChange(final boolean userLoggedIn) {
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (userLoggedIn)
					// Authentifizierung erfolgreich
					switchToAvailableTicketsListViews(true);
			}
		});
	}

	@Override
	public void onAvailableTicketsLoaded(final List<Ticket> availableTickets) {
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// On the purchased list, the purchased tickets are reloaded instead of switching
				// pages. On any page other than the available list, the view switches there.
				// During a one-click purchase neither happens, so the shopping-cart flow is not
				// interrupted.
				if (currentState == STATE_PURCHASED_TICKETS_LIST
						&& !oneClickPurchaseIsGoingOn) {
					// offered tickets are only visible in STATE_AVAILABLE_TICKETS_LIST
					ticketingManager.loadPurchasedTickets();
				} else if (currentState != STATE_AVAILABLE_TICKETS_LIST
						&& !oneClickPurchaseIsGoingOn) {
					// dont switch view in case a one click purchase was intended
					switchToAvailableTicketsListViews(false);
				}
				MDVLogger.d("TicketingUI", "handleAvailableTicketsLoadedEvent #tickets " + availableTickets.size());
				// The header is built from the same ticket list before both are handed to the list
				// view together.
				View headerView = ticketingManager.createHeaderViewForTickets(getApplicationContext(), availableTickets);
				if (availableTicketsListView != null) {
					availableTicketsListView.setTickets(availableTickets,
							headerView);
				}
				// One-click path: the ticket handed over in onResume is looked up by uid in the
				// fresh list, and a new Ticket built from the match starts the purchase. If
				// nothing matches, the flag stays set and no ticket is added.
				if (oneClickPurchaseIsGoingOn) {
					// find the actual ticket from the list we received for immediate purchase
					for (Ticket ticket : availableTickets)
						if (ticket.getUid().equals(ticketAboutToPurchased.getUid())) {
							initiatePurchaseProcess(new Ticket(ticket));
							return;
						}
				} else {
					// The embedded cart is shown only when some ticket can be added, and hidden
					// for an empty result.
					if (shoppingCartView != null) {
						if (availableTickets.size() > 0) {
							shoppingCartView.show();
						} else
							shoppingCartView.hide();
					}
				}
			}
		});
	}

	@Override
	public void onPurchasedTicketsLoaded(final List<Ticket> purchasedTickets) {
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A null list is ignored, so the view keeps whatever it last showed.
				if (purchasedTicketsView != null) {
					if (purchasedTickets != null) {
						MDVLogger.d("TicketingUI", "handlePurchasedTicketsLoadedEvent: " + purchasedTickets.size());
						purchasedTicketsView.setTickets(purchasedTickets);
					}
				}
			}
		});
	}

	@Override
	public void onShoppingCartChanged(final List<ShoppingCart.ShoppingCartItem> items) {
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The embedded cart follows every change, even while another page is displayed.
				if (shoppingCartView != null)
					shoppingCartView.setItems(items);

				// If the last item is removed while the full cart page is open, the page steps
				// back in history instead of showing an empty cart.
				if (items.size() == 0
						&& currentState == STATE_SHOPPING_CART) {
					switchToPreviousState();
				} else {
					// The maximized cart exists only while switchToShoppingCart's page is
					// displayed, and it is found by the tag set there.
					View view = rootView.findViewWithTag("ShoppingCart.Maximized");
					if ((view != null) && (view instanceof ShoppingCartView)) {
						ShoppingCartView cartView = (ShoppingCartView) view;
						cartView.setItems(items);
					}
				}
			}
		});
	}

	@Override
	public void onStartIntent(@SuppressWarnings("unused") Intent intent) {
	}

	/**
	 * Each exception type produces an error dialog. Loading failures also put the affected list
	 * into its error state, which for available tickets shows the message. Other
	 * MobileTicketingException subclasses get no reaction here.
	 */
	@Override
	public void onTicketingError(final MobileTicketingException e) {
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (e instanceof PurchaseTicketException) {
					showErrorDialog(e.getMessage());
				} else if (e instanceof AvailableTicketsLoadingException) {
					showErrorDialog(e.getMessage());
					if (availableTicketsListView != null) {
						availableTicketsListView.setStateError(e.getMessage());
					}
				} else if (e instanceof PurchasedTicketsLoadingException) {
					showErrorDialog(e.getMessage());
					if (purchasedTicketsView != null) {
						purchasedTicketsView.setStateError();
					}
				}
			}
		});
	}

	@Override
	public void onTicketPlacedInShoppingCart() {
	}

	/**
	 * Left empty. The purchasing indicator is removed by state 1 in onTicketPurchaseProgressUpdate
	 * instead.
	 */
	@Override
	public void onTicketPurchaseFinished(final Ticket ticket,
			final MobileTicketingException e) {}

	/**
	 * Drives the "purchasing" progress view in the host action bar and feeds the purchased list
	 * when a load finishes. For state 0 the action is removed and then added again.
	 */
	@Override
	public void onTicketPurchaseProgressUpdate(final TicketPurchaseProgressUpdateArgs args) {
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// 0: purchase started, 1: purchase finished, 2: purchased tickets loaded
				if (args.getState() == 0) {
					mainActivity.getActionBarController().removeAction(progressBarAction);
					mainActivity.getActionBarController().addAction(progressBarAction, true);
				} else if (args.getState() == 1) {
					mainActivity.getActionBarController().removeAction(progressBarAction);
				} else if ((args.getState() == 2)
						&& (purchasedTicketsView != null)) {
					purchasedTicketsView.setTickets(args.getPurchasedTickets());
				}
			}
		});
	}

	/**
	 * Both ids are looked up under rootView, so the page that contains them must be displayed;
	 * otherwise findViewById returns null.
	 */
	public void hideWaitingView() {
		rootView.findViewById(R.id.waitingView).setVisibility(View.GONE);
		(rootView.findViewById(R.id.listContainer)).setVisibility(View.VISIBLE);
	}

	/**
	 * Routes a tapped ticket. If the backend supports purchased-ticket management and the user may
	 * buy: a ticket with options goes to the options page, or with one-click straight into the
	 * full cart; a ticket without options is verified and added to both carts. If the user may not
	 * buy yet, a login dialog adds the ticket once login succeeds. If the backend lacks management
	 * support, a ticket without options is added and bought immediately.
	 */
	private void initiatePurchaseProcess(
			final Ticket ticket) {
		if (ticketingManager.supportsPurchasedTicketsManagement(ticket.getSelectedTicketingBackend())) {
			if (ticketingManager.userIsAllowedToUseTicketingSystem(ticket.getSelectedTicketingBackend())) {
				if ((ticket.getTicketOptions() != null)
						&& (ticket.getTicketOptions().size() > 0)) {
					ticketAboutToPurchased = ticket;
					/* set the ticket currently scheduled for purchase in the ticketing manager */
					ticketingManager.setTicketAboutToPurchase(ticketAboutToPurchased);
					if (oneClickPurchaseIsGoingOn) {
						/* one-click purchase mode: no additional ticket options page - place ticket in shopping cart immediately */
						ticketingManager.addToCart(ticketingManager.getTicketAboutToPurchase());
						switchToShoppingCart();
					} else {
						switchToAdditionalTicketOptions();
					}
				} else {
					/* verify the ticket before placing it in the shopping cart */
					ticketingManager.verifyTicketOptions(ticket, new IGenericProgressListener() {
						@Override
						public void onFinished(boolean successful, String error) {}
						@Override
						public void onProgress(long progress, long total) {}
						@Override
						public void onStarted() {}
					});
					if (shoppingCartView != null)
						shoppingCartView.addItem(ticket);
					ticketingManager.addToCart(ticket);
				}
			} else {
				/* the user has to log in before the ticket is placed in the shopping cart */
				ticketAboutToPurchased = ticket;
				ticketingManager.setTicketAboutToPurchase(ticketAboutToPurchased);
				// The pending ticket is kept in ticketAboutToPurchased across the dialog. A login
				// error drops it; a login adds it to both carts and clears it so it is not added
				// twice.
				Dialog dialog = ticketingManager.createAuthenticationView(mainActivity, new AuthenticatorCallback() {
					@Override
					public void onExceptionThrown(MobileTicketingException e) {
						ticketAboutToPurchased = null;
					}

					@Override
					public void onUserLoggedIn() {
						if (ticketAboutToPurchased != null) {
							if (shoppingCartView != null) {
								shoppingCartView.addItem(ticketAboutToPurchased);
							}
							ticketingManager.addToCart(ticketAboutToPurchased);
							ticketAboutToPurchased = null;
							return;
						}
					}
				}, ticketAboutToPurchased);
				dialog.show();
			}
		} else if (ticket.getTicketOptions() == null
				|| ticket.getTicketOptions().size() <= 0) {
			/* no ticket options: purchase the ticket directly */
			ticketingManager.addToCart(ticket);
			// Buys everything in the manager's cart, not just this ticket.
			ticketingManager.purchaseTickets();
		}
	}

	/**
	 * Must run before anything else in this class. mainActivity and rootView are stored first
	 * because getApplicationContext, getResources and findViewById all delegate to them; for
	 * example, the ProgressViewWithText below needs the host context.
	 */
	@Override
	public void onCreateAsTab(MdvTabActivity mainActivity, ViewGroup root, Bundle savedInstanceState) {
		MDVLogger.v("TicketingUI", "#onCreateAsTab");
		this.mainActivity = mainActivity;
		
		rootView = (LinearLayout) root;
		rootView.setOrientation(LinearLayout.VERTICAL);
		// A failed injection is only printed, and the tab keeps building.
		try {
			ticketingManager.inject( mainActivity );
		} catch (MobileTicketingException e) {
			e.printStackTrace();
		}

		// Layout for the "purchasing" progress view that onTicketPurchaseProgressUpdate puts into
		// the action bar: centred, with small right, top and bottom margins.
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		params.rightMargin = 10;
		params.bottomMargin = 5;
		params.topMargin = 5;
		progressBarAction = new ProgressViewWithText( getApplicationContext() );
		progressBarAction.setText(R.string.purchasing);
		progressBarAction.setLayoutParams(params);
		updateActionBarActions();
		setCreated(true);
	}

	/**
	 * Builds the date and time pickers for the active option and the login dialog. Each picker is
	 * titled with the ticket name, starts at the current date or time, and writes the choice into
	 * both the ticket's validFrom and the option. It then invalidates the options list so its rows
	 * redraw.
	 */
	@SuppressWarnings("deprecation")
	@Override
	@Deprecated
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == DIALOG_ID_DATE) {
			Calendar cal = Calendar.getInstance();
			OnDateSetListener dateListener = new OnDateSetListener() {
				@Override
				public void onDateSet(
						@SuppressWarnings("unused") DatePicker view,
						int year, int monthOfYear, int dayOfMonth) {
					// Starts from the existing validFrom when there is one, so only the date part
					// changes. For example, 3 May 14:30 with 10 June picked becomes 10 June 14:30.
					// monthOfYear is zero-based, like Calendar.MONTH.
					Date date = ticketAboutToPurchased.getValidFrom();
					if (date != null)
						cal.setTimeInMillis(date.getTime());
					cal.set(Calendar.YEAR, year);
					cal.set(Calendar.MONTH, monthOfYear);
					cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					ticketAboutToPurchased.setValidFrom(cal.getTime());
					activeTicketOption.selectedData = cal.getTime();
					ListView listView = ((ListView) rootView.findViewById(R.id.container));
					((BaseAdapter) listView.getAdapter()).notifyDataSetInvalidated();
					// Only a date change re-runs verification here; the time branch below only
					// redraws the list.
					updateOKButtonStateInAdditionalTicketOptionsState();
				}
			};
			DatePickerDialog datePickerDialog = new DatePickerDialog(
					mainActivity, dateListener, cal.get(Calendar.YEAR),
					cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			datePickerDialog.setTitle(ticketAboutToPurchased.getName());
			dialog = datePickerDialog;
		} else if (id == DIALOG_ID_TIME) {
			final Calendar cal = Calendar.getInstance();
			OnTimeSetListener timeListener = new OnTimeSetListener() {
				@Override
				public void onTimeSet(
						@SuppressWarnings("unused") TimePicker view,
						int hourOfDay, int minute) {
					// Keeps the date from validFrom, or from today when it is null, and replaces
					// hour and minute. For example, 10 June 09:00 with 17:45 picked becomes 10
					// June 17:45.
					Date date = ticketAboutToPurchased.getValidFrom();
					if (date != null)
						cal.setTimeInMillis(date.getTime());
					cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
					cal.set(Calendar.MINUTE, minute);
					ticketAboutToPurchased.setValidFrom(cal.getTime());
					activeTicketOption.selectedData = cal.getTime();
					ListView listView = ((ListView) rootView.findViewById(R.id.container));
					((BaseAdapter) listView.getAdapter()).notifyDataSetInvalidated();
				}
			};
			TimePickerDialog timePickerDialog = new TimePickerDialog(
					mainActivity, timeListener, cal.get(Calendar.HOUR_OF_DAY),
					cal.get(Calendar.MINUTE), true);
			timePickerDialog.setTitle(ticketAboutToPurchased.getName());
			dialog = timePickerDialog;
		} else if (id == DIALOG_AUTHENTICATION_REQUIRED) {
			// Same login handling as the dialog in initiatePurchaseProcess: an error drops the
			// pending ticket, and a successful login adds it to both carts once and clears it.
			dialog = ticketingManager.createAuthenticationView(mainActivity,
					new AuthenticatorCallback() {
						@Override
						public void onExceptionThrown(
								MobileTicketingException e) {
							ticketAboutToPurchased = null;
						}

						@Override
						public void onUserLoggedIn() {
							if (ticketAboutToPurchased != null) {
								if (shoppingCartView != null) {
									shoppingCartView
											.addItem(ticketAboutToPurchased);
								}
								ticketingManager.addToCart(ticketAboutToPurchased);
								ticketAboutToPurchased = null;
								return;
							}
						}
					}, ticketAboutToPurchased);
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The manager is shared with the ticketing activities, which tear it down themselves.
		ticketingManager.removeTicketingListener(this);
	}

	/**
	 * Pops the history. The current page is dropped first; the one beneath it is popped too and
	 * rebuilt, and its switchTo... method pushes it again. For example, [0,4] becomes [0], then
	 * [], and the available list re-pushes 0. With one entry: if it is the available list, back is
	 * left unhandled so the host can act; otherwise the available list is shown. The event
	 * argument is not read, which is why switchToPreviousState can pass null.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			MDVLogger.v("TicketingUI", "HistoryStack#back" + stateKeeper);
			if (stateKeeper.size() == 1) {
				if (stateKeeper.remove(stateKeeper.size() - 1) == STATE_AVAILABLE_TICKETS_LIST) {
					handled = false; 
				} else {
					currentState = STATE_AVAILABLE_TICKETS_LIST;
					switchToSubpage();
					handled = true;
				}
			} else {
				stateKeeper.remove(stateKeeper.size() - 1);
				if (stateKeeper.size() == 0) {
					handled = false;
				} else {
					currentState = stateKeeper.remove(stateKeeper.size() - 1);
					switchToSubpage();
					handled = true;
				}
			}
		}
		return handled;
	}

	@Override
	public void onOdvInputListItemClicked(View view, String item, int position) {
		additionalTicketOptionInputSelected(view, item, position);
	}

	/**
	 * Every search replaces the loader, so results from an earlier search are dropped by the
	 * equals check in ComplexSearchLoaderListener. The option index is its position in the
	 * ticket's option list.
	 */
	@Override
	public void onOdvInputSearchButtonClicked(final View view,
			Map<String, String> searchTerms) {
		showWaitingView();
		loader = new ComplexSearchLoaderListener();
		(ticketingManager)
				.loadDataForTicketOption(
						mainActivity.getApplicationContext(),
						ticketAboutToPurchased.getTicketOptions().indexOf(
								activeTicketOption), loader, searchTerms);
	}

	@Override
	public void onPause() {
		// The listener is detached before exitSubpage, so events stop before the purchased-list
		// receiver is released.
		super.onPause();
		ticketingManager.removeTicketingListener(this);
		exitSubpage();
        ProfileManager.getInstance().setAppPreference("LastMajorTab", TAB_TAG);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The listener is attached before any page is built, so load results triggered below reach
		// this tab.
		ticketingManager.addTicketingListener(this);
		updateActionBarActions();
		MDVLogger.d("TicketingUI", "onResume currentState: " + currentState);
		// One-click request: the ticket becomes the pending purchase and the available tickets are
		// loaded. The rest happens in onAvailableTicketsLoaded, which matches the ticket by uid.
		if (GlobalDataManager.getInstance().hasGlobalValue(
				TABBED_TICKETING_ACTIVITY_ONE_CLICK_PURCHASE)) {
			// purchase the ticket handed over instantly
			ticketAboutToPurchased = (Ticket) GlobalDataManager.getInstance()
					.getGlobalValue(TABBED_TICKETING_ACTIVITY_ONE_CLICK_PURCHASE);
			GlobalDataManager.getInstance().removeGlobalValue(TABBED_TICKETING_ACTIVITY_ONE_CLICK_PURCHASE);
			Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue(
					"SelectedTrip");
			(ticketingManager).loadAvailableTickets(trip, mainActivity);
			oneClickPurchaseIsGoingOn = true;
		} else if (GlobalDataManager.getInstance().hasGlobalValue(
				TABBED_TICKETING_ACTIVITY_SHOW_AVAILABLE_TICKETS)) {
			GlobalDataManager.getInstance().removeGlobalValue(
					TABBED_TICKETING_ACTIVITY_SHOW_AVAILABLE_TICKETS);
			Trip t = (Trip) GlobalDataManager.getInstance().getGlobalValue(
					"SelectedTrip");
			selectedTrip = t;
			stateKeeper.clear();
			switchToAvailableTicketsListViews(true);
		} else {
			// Plain resume rebuilds whatever page currentState names, including the initial -1
			// case.
			switchToSubpage();
		}
	}

	protected void showErrorDialog(String message) {
		final SpannableString s = new SpannableString(message);
		// Email addresses in the message become links.
		Linkify.addLinks(s, Linkify.EMAIL_ADDRESSES);
		final AlertDialog dialog = new Builder(mainActivity).setTitle(
				R.string.error).setIcon(R.drawable.error_notify).setMessage(s)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int which) {
						dialog.dismiss();
					}
				}).show();
		// The message TextView exists only once the dialog is shown, so the movement method that
		// makes the links clickable is set after show().
		TextView textView = (TextView) dialog
				.findViewById(android.R.id.message);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	public void showWaitingView() {
		rootView.findViewById(R.id.waitingView).setVisibility(
				View.VISIBLE);
		(rootView.findViewById(R.id.listContainer)).setVisibility(View.GONE);
	}

	/**
	 * Records a page change: the state is pushed unless it is already on top. For example, [0]
	 * stays [0] on a repeated switchState(0), while [0] with state 3 becomes [0,3]. The root view
	 * is emptied so the caller can build the new page into it.
	 */
	protected void switchState(int state) {
		currentState = state;
		if (stateKeeper.size() == 0) {
			stateKeeper.add(state);
		} else if (stateKeeper.get(stateKeeper.size() - 1) != currentState) {
			stateKeeper.add(state);
		}
		MDVLogger.v("TicketingUI", "HistoryStack#add" + stateKeeper);
		rootView.removeAllViews();
	}

	/**
	 * Builds the options page for ticketAboutToPurchased. Each option is a list row, tapping a row
	 * opens the input suited to its type, and an optional footer shows fare and verification text.
	 * The page ends by starting a verification that enables or disables OK.
	 */
	private void switchToAdditionalTicketOptions() {
		switchState(STATE_ADDITIONAL_TICKET_OPTIONS);

		LinearLayout ll = new LinearLayout(mainActivity);
		ll.setOrientation(LinearLayout.VERTICAL);
		LayoutParams params = UIHelper.generateLLParamsMatchParentWrapContent();
		params.weight = 1;
		ll.setLayoutParams(params);
		View.inflate(mainActivity, R.layout.additional_ticket_options_body, ll);
		rootView.addView(ll);
		TextView title = (TextView) ll.findViewById(R.id.title);
		title.setText(ticketAboutToPurchased.getName() + " - "
				+ mainActivity.getString(R.string.options));

		// OK puts the manager's pending ticket into the cart and returns to the previous page.
		View okButton = ll.findViewById(R.id.ok_button);
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick( View v) {
				ticketingManager.addToCart(ticketingManager.getTicketAboutToPurchase());
				switchToPreviousState();
			}
		});
		// Cancel resets every option of the ticket before going back, discarding the user's
		// choices.
		Button cancelButton = (Button) ll.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick( View v) {
				for (TicketOption to : ticketAboutToPurchased.getTicketOptions())
					to.reset();
				switchToPreviousState();
			}
		});

		// The manager can hide both buttons. Leaving the page is then done through back.
		if (!ticketingManager.showButtonbarOnAdditionalTicketOptionsActivity()) {
			okButton.setVisibility(View.GONE);
			cancelButton.setVisibility(View.GONE);
		}

		TicketOptionsAdapter adapter = new TicketOptionsAdapter(
				mainActivity.getApplicationContext(), ticketAboutToPurchased);

		ListView listView = (ListView) ll.findViewById(R.id.container);
		// The footer is added before setAdapter is called below.
		if (ticketingManager.additionalTicketOptionsFooterViewEnabled(ticketAboutToPurchased)) {
			additionalTicketOptionsPageFooterView = View.inflate(
					getApplicationContext(),
					R.layout.additional_ticketoptions_footerview,
					null);
			listView.addFooterView(additionalTicketOptionsPageFooterView);
			final EllipsizingTextView verificationInfo = 
					(EllipsizingTextView) additionalTicketOptionsPageFooterView
							.findViewById(R.id.verificationInfo);
			verificationInfo.setMaxLines(3);
			verificationInfo.setOnClickListener(new OnClickListener() {
				boolean isMax = false;
				@Override
				public void onClick( View v) {
					isMax = (!isMax);
					// Each tap toggles the verification text between 3 lines and unlimited lines.
					int i = (isMax?Integer.MAX_VALUE:3);
					verificationInfo.setMaxLines(i);
				}
			});
			ImageView providerImage = (ImageView) additionalTicketOptionsPageFooterView
					.findViewById(R.id.providerIcon);
			// The provider icon is looked up by drawable name, "tn_" followed by the traffic
			// network id. getIdentifier returns 0 when no such drawable exists, so the icon is
			// left unset.
			int resId = getApplicationContext().getResources()
					.getIdentifier(
							"tn_"
									+ ticketAboutToPurchased
											.getTrafficNetworkId(), "drawable",
							getApplicationContext().getPackageName());
			if ((resId > 0) && (providerImage != null)) {
				providerImage
						.setImageResource(resId);
			}
		}

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(@SuppressWarnings("unused") AdapterView<?> parent,
					View view, int position, @SuppressWarnings("unused") long id) {
				// The footer is itself a list row, and its position equals the option count, so it
				// is excluded before the position is used as an option index.
				if ((additionalTicketOptionsPageFooterView == null)
						|| !view.equals(additionalTicketOptionsPageFooterView)) {
					activeTicketOption = ticketAboutToPurchased
							.getTicketOptions().get(position);
					// open the input matching the type of the option
					if (activeTicketOption.type
							.equals("validDateFrom")
							&& !activeTicketOption.value
									.equals("fieldDateYearMonthDay")) {
						showDialog(DIALOG_ID_DATE);
					} else if (activeTicketOption.type
							.equals("validDateFrom")
							&& activeTicketOption.value
									.equals("fieldDateYearMonthDay")) {
						switchToAdditionalTicketOptionsInput();
					} else 	if (activeTicketOption.type
							.equals("time")) {
						showDialog(DIALOG_ID_TIME);
					} else if ((activeTicketOption.type
							.equals("origin"))
							|| (activeTicketOption.type
									.equals("destination"))
							|| (activeTicketOption.type
									.equals("zone"))
							|| (activeTicketOption.type
									.equals("user"))
							|| (activeTicketOption.type
									.equals("via"))) {
						switchToAdditionalTicketOptionsInput();
					}
				}
			}
		});

		// The initial verification shows whether the options as they stand are valid.
		updateOKButtonStateInAdditionalTicketOptionsState();
	}

	/**
	 * Builds the data-input page for activeTicketOption. A separated-fields list serves options
	 * with complex search and a plain list without search box serves the rest. The option's data
	 * is then requested through a new loader, which fills whichever list it belongs to, and the
	 * title shows the ticket and option names.
	 */
	protected void switchToAdditionalTicketOptionsInput() {
		switchState(STATE_ADDITIONAL_TICKET_OPTIONS_INPUT);
		LinearLayout ll = new LinearLayout(mainActivity);
		ll.setOrientation(LinearLayout.VERTICAL);
		LayoutParams params = UIHelper.generateLLParamsMatchParentWrapContent();
		params.weight = 1;
		ll.setLayoutParams(params);
		View.inflate(mainActivity, R.layout.additional_ticketoptions_datainput_body, ll);
		rootView.addView(ll);
		LinearLayout listContainer = (LinearLayout) rootView.findViewById(R.id.listContainer);
		if (activeTicketOption.complexSearchEnabled) {
			OdvInputSeparatedFieldsListview listView = new OdvInputSeparatedFieldsListview(
					mainActivity);
			// The list gets an id not yet used in the container, and the loaders later find it
			// again by listViewId.
			listViewId = UIHelper.findUnusedId(listContainer);
			listView.setId(listViewId);
			// Clicks and search requests return to onOdvInputListItemClicked and
			// onOdvInputSearchButtonClicked.
			listView.setListener(this);
			listContainer.addView( listView );
			loader = new ComplexSearchLoaderListener();
		} else {
			SearchableListView listView = new SearchableListView(mainActivity);
			listView.hideSearchBox();
			listViewId = UIHelper.findUnusedId(listContainer);
			listView.setId(listViewId);
			listContainer.addView(listView);
			listView.setListener(new SearchableListView.SearchableListViewListener() {
						@Override
						public void onListItemClicked(String item, int index) {
							additionalTicketOptionInputSelected(null, item, index);
						}
					});
			// Replacing loader makes any listener from an earlier input page stale.
			loader = new NoSearchLoaderListener();
		}
		(ticketingManager).loadDataForTicketOption( mainActivity.getApplicationContext(),
				ticketAboutToPurchased.getTicketOptions().indexOf( activeTicketOption ), loader, null);
		String ticketName = ticketAboutToPurchased.getName();
		String ticketOptionName = mainActivity.getString( activeTicketOption.titleResId);
		TextView titleView = (TextView) findViewById(R.id.title);
		titleView.setText(ticketName + " - " + ticketOptionName);
	}

	/**
	 * Rebuilds the available tickets page with the button bar, a waiting list and the embedded
	 * cart filled from the manager. A load for the trip stored under "SelectedTrip" is started in
	 * every case, whatever the argument; the result arrives in onAvailableTicketsLoaded.
	 */
	protected void switchToAvailableTicketsListViews(
			boolean loadAvailableTickets) {
		switchState(STATE_AVAILABLE_TICKETS_LIST);
		// switchState has already emptied the root view, so this second clear has no further
		// effect.
		rootView.removeAllViews();
		addTicketListButtonbar(true);

		LinearLayout ll = (LinearLayout) View.inflate(mainActivity, R.layout.available_tickets, null);
		availableTicketsListView = (AvailableTicketsListView) ll
				.findViewById(R.id.ticket_list);
		availableTicketsListView.setInteractiveViews(true);
		availableTicketsListView.setStateWaiting();

		availableTicketsListView
				.setListener(availableTicketsListViewListener);

		LayoutParams params = UIHelper
				.generateLLParamsMatchParentWrapContent();
		params.weight = 1;
		ll.setLayoutParams(params);

		rootView.addView(ll);

		// A new embedded cart is found in the freshly inflated layout, replacing the reference to
		// the one from the previous build.
		shoppingCartView = (ShoppingCart) ll
				.findViewById(R.id.shopping_cart);
		shoppingCartView.setCallback(shoppingCartViewCallback);
		shoppingCartView.setItems(ticketingManager.getTicketsInShoppingCart());

		Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue(
				"SelectedTrip");
		(ticketingManager).loadAvailableTickets(trip, mainActivity);
	}

	/**
	 * Goes back through the same history logic as the back key.
	 */
	protected void switchToPreviousState() {
		onKeyDown(KeyEvent.KEYCODE_BACK, null);
	}

	/**
	 * Builds the purchased tickets page in its waiting state and requests the purchased tickets,
	 * which arrive through onPurchasedTicketsLoaded.
	 */
	protected void switchToPurchasedTicketsListView() {
		switchState(STATE_PURCHASED_TICKETS_LIST);
		addTicketListButtonbar(false);

		LinearLayout ll = (LinearLayout) View.inflate(mainActivity, R.layout.purchased_tickets, null);
		LayoutParams params = UIHelper
				.generateLLParamsMatchParentWrapContent();
		params.weight = 1;
		ll.setLayoutParams(params);

		rootView.addView(ll);

		purchasedTicketsView = (PurchasedTicketsListView) ll.findViewById(R.id.ticket_list);
		purchasedTicketsView.setStateWaiting();
		purchasedTicketsView.setCallback(purchasedTicketsListViewCallback);

		ticketingManager.loadPurchasedTickets();

		// The minute tick receiver is registered only under these two conditions, matching the
		// unregister in exitPurchasedTicketsListView.
		if (ticketingManager.isTicketingEnabled()) {
			if (ticketingManager.supportsPurchasedTicketsManagement(null)) {
				mainActivity.registerReceiver(timeTickReceiver, new IntentFilter(
						Intent.ACTION_TIME_TICK));
			}
		}
	}

	/**
	 * Shows the full cart page, with an optional disclaimer from the manager. Closing a one-click
	 * purchase here clears the flag and shows the immediate-travel-commencement hint.
	 */
	protected void switchToShoppingCart() {
		switchState(STATE_SHOPPING_CART);
		ShoppingCartView shoppingCart = new ShoppingCartView(mainActivity);
		// The tag lets onShoppingCartChanged find this view and keep it current.
		shoppingCart.setTag("ShoppingCart.Maximized");

		LayoutParams params = UIHelper
				.generateLLParamsMatchParentWrapContent();
		params.weight = 1;
		shoppingCart.setLayoutParams(params);

		rootView.addView(shoppingCart);

		LinearLayout disclaimer = ticketingManager.createShoppingCartDisclaimerView( mainActivity );
		if (disclaimer != null)
			shoppingCart.setDisclaimer(disclaimer);
		shoppingCart.setCallback(new ShoppingCart.ShoppingCartViewCallback() {
			@Override
			public void onCheckoutButtonClicked() {
				// The purchased list is built before the purchase starts, so the progress update
				// with state 2 finds purchasedTicketsView in place.
				switchToPurchasedTicketsListView();
				ticketingManager.purchaseTickets();
			}

			@Override
			public void onClearButtonClicked() {
				// Going back first leaves this page before the cart is emptied, so the resulting
				// change event does not trigger a second step back.
				switchToPreviousState();
				ticketingManager.clearShoppingCart();
			}

			@Override
			public void onPurchaseMoreTicketsButtonClicked() {
				switchToPreviousState();
			}

			@Override
			public void onRemoveShoppingCartItem(ShoppingCart.ShoppingCartItem item) {
				Ticket ticket = (Ticket) item;
				ticketingManager.removeTicketFromShoppingCart(ticket);
			}
		});
		shoppingCart.setItems(ticketingManager.getTicketsInShoppingCart());

		if (oneClickPurchaseIsGoingOn) {
			oneClickPurchaseIsGoingOn = false;
			Builder builder = new Builder(mainActivity);
			builder.setTitle(R.string.hint);
			builder.setMessage(R.string.immediate_travel_commencement);
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			AlertDialog ad = builder.create();
			ad.show();
		}
	}

	/**
	 * Rebuilds the page for currentState after running the old page's teardown. This is how resume
	 * and back restore a page.
	 */
	protected void switchToSubpage() {
		exitSubpage();
		MDVLogger.v("TicketingUI", "switchToSubpage: " + currentState);
		if (currentState == -1) { // no state yet
			switchToAvailableTicketsListViews(true);
		} else if (currentState == STATE_AVAILABLE_TICKETS_LIST) {
			switchToAvailableTicketsListViews(true);
		} else if (currentState == STATE_PURCHASED_TICKETS_LIST) {
			switchToPurchasedTicketsListView();
		} else if (currentState == STATE_SHOPPING_CART) {
			switchToShoppingCart();
		} else if (currentState == STATE_TICKET_DETAILS) {
			switchToTicketDetails();
		} else if (currentState == STATE_ADDITIONAL_TICKET_OPTIONS) {
			switchToAdditionalTicketOptions();
		} else if (currentState == STATE_ADDITIONAL_TICKET_OPTIONS_INPUT) {
			switchToAdditionalTicketOptionsInput();
		}
	}

	/**
	 * The ticket view comes from the manager for the ticket stored by the purchased list click.
	 * Delete and repurchase actions have empty handlers.
	 */
	protected void switchToTicketDetails() {
		switchState(STATE_TICKET_DETAILS);
		LinearLayout ll = (ticketingManager).createTicketView(mainActivity,
				((ticketingManager).getDisplayedTicket()),
				new MobileTicketingUI.TicketDetailsViewCallback() {
					@Override
					public void onTicketDetailsActionDeleteTicket(
							View view, Ticket ticket) {
					}
					@Override
					public void onTicketDetailsActionRepurchaseTicket(
							View view, Ticket ticket) {}
				});
		int padding = (int) getResources().getDimension(R.dimen.container_margin);
		ll.setPadding(padding, padding, padding, padding);
		rootView.addView(ll);
	}

	/**
	 * Resets the host action bar when this tab is created or resumed.
	 */
	protected void updateActionBarActions() {
		mainActivity.getActionBarController().clear();
		mainActivity.getActionBarController().refresh();
	}

	/**
	 * Asks the manager to verify the pending ticket's options and mirrors the result on the
	 * options page. onStarted shows progress and the "calculating" text; onFinished enables OK
	 * only on success, shows the fare once every option is valid, and shows details and tariff
	 * info or an error. Both callbacks hop onto the UI thread.
	 */
	protected void updateOKButtonStateInAdditionalTicketOptionsState() {
		(ticketingManager).verifyTicketOptions(ticketAboutToPurchased, new IGenericProgressListener() {
			@Override
			public void onFinished(final boolean successful, final String error) {
				mainActivity
						.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// A null button means the options page has already been left, so
								// the result is dropped.
								View okButton = findViewById(R.id.ok_button);
								if (okButton != null) {
									okButton.setEnabled(successful);
									if ((additionalTicketOptionsPageFooterView != null)) {
										additionalTicketOptionsPageFooterView
												.findViewById(R.id.progress)
												.setVisibility(View.GONE);
										TextView fare = (TextView) additionalTicketOptionsPageFooterView
												.findViewById(R.id.fare);
										fare.setVisibility(View.VISIBLE);
										// The fare text is set only when every option reports
										// valid.
										boolean allTOsSet = true;
										for (TicketOption to : ticketAboutToPurchased
												.getTicketOptions()) {
											if (!to.isValid())
												allTOsSet = false;
										}
										if (allTOsSet)
											fare.setText(ticketAboutToPurchased
												.getFormattedFare());
										final TextView tv = (TextView) additionalTicketOptionsPageFooterView
												.findViewById(R.id.verificationInfo);
										String details = ticketAboutToPurchased.getDetails();
										String tarifInfo = ticketAboutToPurchased.getTariffInfo();
										if ((details != null) && (tarifInfo != null) && successful) {
											tv.setText(details + "\n" + tarifInfo);
											final ListView list = (ListView) TabbedTicketingActivity.this
													.findViewById(R.id.container);
											// Posting the scroll lets the list finish laying out
											// the new footer text first; selecting the last row
											// brings the footer into view.
											list.post(new Runnable() {
												@Override
												public void run() {
													list.setSelection(list.getCount() - 1);
												}
											});
											// Without a validDateFrom option the ticket has no
											// chosen start, so the immediate-travel-commencement
											// hint is shown.
											if (ticketAboutToPurchased.findTicketOptionByType("validDateFrom") == null) {
												Builder builder = new Builder(mainActivity);
												builder.setTitle(R.string.hint);
												builder.setMessage(R.string.immediate_travel_commencement);
												builder.setPositiveButton(R.string.ok,
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog, int which) {
																dialog.dismiss();
															}
														});
												AlertDialog ad = builder.create();
												ad.show();
											}
										}
										if (!successful) {
											// An empty or null error falls back to the generic
											// fare-calculation hint.
											if ((error != null) && (error.length() != 0)) {
												tv.setText(error);
											} else {
												tv.setText(R.string.dynamic_fare_calculation_hint);
											}
										}
									}
								}
							}
						});
			}

			@Override
			public void onProgress(@SuppressWarnings("unused") long progress, @SuppressWarnings("unused") long total) {}

			@Override
			public void onStarted() {
				mainActivity
						.runOnUiThread( new Runnable() {
							@Override
							public void run() {
								if (additionalTicketOptionsPageFooterView != null) {
									additionalTicketOptionsPageFooterView
											.findViewById(R.id.progress)
											.setVisibility(View.VISIBLE);
									TextView fare = (TextView) additionalTicketOptionsPageFooterView
											.findViewById(R.id.fare);
									fare.setText("");
									fare.setVisibility(View.GONE);
									TextView tv = (TextView) additionalTicketOptionsPageFooterView
											.findViewById(R.id.verificationInfo);
									tv.setText(R.string.dynamic_fare_calculation_ongoing);
								}
							}
						});
			}
		});
	}

	/**
	 * Loader for the plain input list.
	 */
	class NoSearchLoaderListener extends GenericCollectionLoaderListener {
		@Override
		public void onCollectionLoadingFailed(@SuppressWarnings("unused") Exception e, final String error,
				@SuppressWarnings("unused") int errorCode) {
			// A failure goes back to the options page and shows the error, without checking
			// whether this loader is still current.
			TabbedTicketingActivity.this.mainActivity
					.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							switchToPreviousState();
							showErrorDialog(error);
						}
					});
		}

		@Override
		public void onCollectionLoadingFinished(final Collection<?> result) {
			// Results from a loader that has since been replaced are dropped.
			if (loader.equals(this)) {
				mainActivity
						.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								SearchableListView listView = ((SearchableListView) findViewById(listViewId));
								listView.setData((List) result);
							}
						});
			}
		}
	}

	/**
	 * Loader for the separated-fields search list. Both callbacks act only while this loader is
	 * still current.
	 */
	class ComplexSearchLoaderListener extends GenericCollectionLoaderListener {
		@Override
		public void onCollectionLoadingFailed(@SuppressWarnings("unused") Exception e, final String error,
				@SuppressWarnings("unused") int errorCode) {
			if (loader.equals(this)) {
				mainActivity
						.runOnUiThread(
								new Runnable() {
									@Override
									public void run() {
										// A failure without a message leaves the page as it is.
										if (error != null) {
											switchToPreviousState();
											showErrorDialog(error);
										}
									}
								});
			}
		}

		@Override
		public void onCollectionLoadingFinished(final Collection<?> result) {
			if (loader.equals(this)) {
				mainActivity
						.runOnUiThread(
								new Runnable() {
									@Override
									public void run() {
										OdvInputSeparatedFieldsListview listView = ((OdvInputSeparatedFieldsListview) findViewById(listViewId));
										listView.setData((List) result);
										// The waiting view is hidden only once the new data is in
										// the list, closing the showWaitingView begun by a search.
										hideWaitingView();
									}
								});
			}
		}
	}
}

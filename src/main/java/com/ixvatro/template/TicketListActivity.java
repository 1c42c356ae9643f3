/*
 * Shows the tickets a user can buy and, when the inherited ticketingManager supports
 * purchased-ticket management, a second ViewPager page with the tickets already bought. Taps on
 * tickets go into initiatePurchaseProcess, which picks a backend, asks for login or extra options,
 * or adds to the cart or buys at once, depending on what the manager reports. The manager reports
 * back through the overridden on... callbacks, and each one moves its work onto the UI thread
 * before touching views. The view fields, dualPane and ticketAboutToPurchased are shared state:
 * the pager adapters fill in the views, and the callbacks, dialogs and activity results read them.
 * onCreate builds the action bar, pager and error icon, onResume registers the minute-tick
 * receiver, and onPause unregisters it again.
 */
package com.ixvatro.template;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.ProgressViewWithText;
import com.ixvatro.common.util.ActionBarController;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.AuthenticatorCallback;
import com.ixvatro.efa.ticketing.HandyTicketDEApp.HandyTicketDEAppTicketing;
import com.ixvatro.efa.ticketing.ITicketingManager;
import com.ixvatro.efa.ticketing.ShoppingCart;
import com.ixvatro.efa.ticketing.TicketPurchaseProgressUpdateArgs;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.exceptions.AvailableTicketsLoadingException;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;
import com.ixvatro.efa.ticketing.exceptions.PurchasedTicketsLoadingException;
import com.ixvatro.efa.ticketing.handyticketdelib.HandyTicketDELib;
import com.ixvatro.efa.ticketing.vbswebticketing.VBSWebTicketing;
import com.ixvatro.efa.ui.views.ticket.AvailableTicketsListView;
import com.ixvatro.efa.ui.views.ticket.PurchasedTicketsListView;
import com.ixvatro.efa.ui.views.ticket.ShoppingCartView;
import com.viewpagerindicator.TitlePageIndicator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class TicketListActivity extends TicketingBaseActivity {

	/**
	 * Dialog ids passed to showDialog and resolved in onCreateDialog. Callers use removeDialog
	 * before showDialog so that each dialog is rebuilt from the current ticket and app name, not
	 * reused from a cached instance.
	 */
	private static final int DIALOG_ID_PURCHASING_FAILED = 1;
	private static final int DIALOG_AUTHENTICATION_REQUIRED = 2;
	protected static final int DIALOG_ID_ADDITIONAL_OPTIONS_TICKET_PURCHASE = 3;
	protected static final int DIALOG_ID_THIRD_PARTY_APP_NOT_FOUND = 4;
	protected static final int DIALOG_SELECT_TICKETING_BACKEND = 5;
	
	// INTENT REQUEST CODES
	public static final int INTENT_REQUEST_CODE_TICKET_PURCHASING = 44;
	/**
	 * When the details screen returns in dual-pane mode, onActivityResult reads its result code as
	 * the list index to select, not as RESULT_OK or RESULT_CANCELED.
	 */
	private static final int INTENT_REQUEST_CODE_TICKET_DETAILS = 45;
	private static final int INTENT_REQUEST_CODE_ADDITIONAL_TICKET_OPTIONS = 46;
	public static final int INTENT_REQUEST_CODE_TICKETING = 47;
	
	// INTENT RESULT CODES
	/** INTENT_RESULT_CODE_TICKET_BOUGHT is set as result when the activity finishes after a purchase run. */
	public static final int INTENT_RESULT_CODE_TICKET_BOUGHT = 666;
	
	// INTENT EXTRAS
	/** If this extra is present, the tickets available for the selected trip are loaded. */
	public static final String INTENT_EXTRA_TRIP_SELECTED = "TripSelected";
	
	/**
	 * State name passed to StateManager.changeToState on every resume.
	 */
	private static final String STATE_TICKET_LIST = "Tickets.List";

	/**
	 * Assigned in onCreate through setActionBar. getActionBarController returns it, so the
	 * action-bar calls in the callbacks rely on onCreate having run.
	 */
	private ActionBarController actionBar;
	
	/**
	 * Only the purchased page of the two-page adapter sets this view, so it stays null in
	 * single-page mode. onPurchasedTicketsLoaded and the purchase progress handler check for that.
	 */
	private PurchasedTicketsListView purchasedTicketsView;
	/**
	 * Reassigned each time a page holding the available list is created, so callbacks always reach
	 * the most recently built list.
	 */
	private AvailableTicketsListView availableTicketsListView;
	/**
	 * Shown in the action bar while a purchase run is in progress (progress state 0). It is
	 * removed when the run ends (state 1) and on every resume.
	 */
	private ProgressViewWithText progressBarAction;
	/**
	 * Built in initErrorView. A failed purchase adds it to the action bar and stores the exception
	 * in its tag, and a tap shows that exception's message.
	 */
	private ImageButton errorAction;
	
	
	/**
	 * Only the two-page adapter sets this, from the layout's shopping_cart view. When it is null,
	 * confirming ticket options buys at once instead of returning to the cart.
	 */
	private ShoppingCart shoppingCartView;
	/**
	 * True when the layout supplies a ShoppingCartView. Then checkout buys in place and ticket
	 * details show in the same screen instead of in TicketDetailsActivity.
	 */
	boolean dualPane = false;
	/**
	 * Set in onCreate when the intent carries INTENT_EXTRA_TRIP_SELECTED. It makes every load pass
	 * the "SelectedTrip" global to the manager instead of null.
	 */
	private boolean specificTrip;
	/**
	 * Set by the one-click purchase path in onResume. While it is set, a newly built available
	 * list is hidden, and the next onResume finishes the activity.
	 */
	private boolean isOnlyForRedirect = false;

	/**
	 * Holds the ticket while its purchase waits on the backend-selection dialog, the
	 * authentication dialog or the options activity. Login success and failure both clear it.
	 */
	private Ticket ticketAboutToPurchased = null;
	
	/**
	 * A ticket tap starts the purchase flow. Retry puts the list back into its waiting state and
	 * repeats the same trip-or-null load that the pager started, so the result again arrives in
	 * onAvailableTicketsLoaded or onTicketingError.
	 */
	AvailableTicketsListView.AvailableTicketsListViewListener availableTicketsListViewListener = new AvailableTicketsListView.AvailableTicketsListViewListener() {
		
		@Override
		public void onTicketClicked(View parent, Ticket ticket) {
			initiatePurchaseProcess(ticket);
		}
		
		@Override
		public void onRetryButtonClicked(View parent) {
			availableTicketsListView.setStateWaiting();
			Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
			if (specificTrip) {
				ticketingManager.loadAvailableTickets(trip, getApplicationContext());
			} else {
				ticketingManager.loadAvailableTickets(null, getApplicationContext());
			}
		}
		
	};
	
	/**
	 * Receives the cart's buttons. Checkout depends on dualPane, and clear and remove act on the
	 * manager's cart, whose changes come back through onShoppingCartChanged.
	 */
	ShoppingCart.ShoppingCartViewCallback shoppingCartViewCallback = new ShoppingCart.ShoppingCartViewCallback() {
		
		@Override
		public void onCheckoutButtonClicked() {
			// In dual-pane mode the purchase starts here and the pager moves to the purchased page
			// to show progress. Otherwise ShoppingCartActivity opens, and its RESULT_OK later
			// selects that page in onActivityResult.
			if (dualPane) {
				ticketingManager.purchaseTickets();
				showPurchasedTicketsTab();
			} else {
                Intent intent = new Intent(TicketListActivity.this.getApplicationContext(), ShoppingCartActivity.class);
                startActivityForResult(intent, INTENT_REQUEST_CODE_TICKET_PURCHASING);
				// Placed right after startActivityForResult so the cart screen grows in from the
				// bottom while this screen has no exit animation (0).
				overridePendingTransition(R.anim.grow_from_bottom_quick, 0);
			}
		}


		@Override
		public void onClearButtonClicked() {
			ticketingManager.clearShoppingCart();
		}

		@Override
		public void onPurchaseMoreTicketsButtonClicked() {
			showAvailableTicketsTab();
		}

		@Override
		public void onRemoveShoppingCartItem(ShoppingCart.ShoppingCartItem item) {
			// Items reach the cart as Tickets through addItem and the manager's cart list, so the
			// cast restores the type the manager's remove call expects.
			Ticket t = (Ticket) item;
			ticketingManager.removeTicketFromShoppingCart(t);
		}
	};
	
	
	/**
	 * Builds the available list in code for the single-page adapter and stores it in
	 * availableTicketsListView. A one-click redirect hides it, and rows accept interaction only
	 * when ticketing is enabled.
	 */
	public LinearLayout createAvailableTicketsScrollView() {
		availableTicketsListView = new AvailableTicketsListView(this);
		availableTicketsListView.setListener(availableTicketsListViewListener);
		
		if (isOnlyForRedirect) {
			availableTicketsListView.setVisibility(View.GONE);
		}
		
		if (ticketingManager.isTicketingEnabled())
			availableTicketsListView.setInteractiveViews(true);
		else
			availableTicketsListView.setInteractiveViews(false);
		
		return availableTicketsListView;
	}
	
	/**
	 * Two-page adapter used when ticketing is enabled and purchased-ticket management is
	 * supported: page 0 holds the available list with the cart, and page 1 holds the purchased
	 * list.
	 */
	private class TicketsPagerAdapterWithTicketingSupport extends PagerAdapter {

		/**
		 * Copied from the outer flag at construction. It decides whether page 0 loads tickets for
		 * the selected trip or for no trip.
		 */
		private final boolean specificTrip;
		
		/**
		 * Page indices, also used by showAvailableTicketsTab and showPurchasedTicketsTab to move
		 * the pager.
		 */
		public static final int ITEM_INDEX_AVAILABLE_TIckets = 0;
		public static final int ITEM_INDEX_PURCHASED_TICKETS = 1;
		
		public TicketsPagerAdapterWithTicketingSupport(boolean specificTrip) {
			this.specificTrip = specificTrip;
		}

		
		@Override
		public int getCount() {
			return 2; // we only have two items: available tickets & purchased tickets
		}

		/**
		 * Page titles are the string resources in upper case; the lint suppression covers
		 * toUpperCase running with the default locale.
		 */
		@Override
		@SuppressLint("DefaultLocale")
		public CharSequence getPageTitle(int position) {
			if (position == 0) {
				// available
				return getString(R.string.available).toUpperCase();
			} else if (position == 1) {
				// purchased tickets
				return getString(R.string.purchased).toUpperCase();
			}
			
			// Positions other than 0 and 1 get an empty title.
			return "";
		}
		
		@Override
		public Object instantiateItem(View collection, int position) {
			
			// Runs each time the pager creates a page. It inflates fresh views, points the outer
			// fields at them and starts a new load, so a recreated page never shows stale data.
			LinearLayout pagerItem = null;

			if (position == ITEM_INDEX_AVAILABLE_TIckets) {
				LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated without a parent because the pager attaches the page itself further
				// down.
				pagerItem = (LinearLayout) inflater.inflate(R.layout.available_tickets, null, false);
				
				// setup available tickets list view
				availableTicketsListView = (AvailableTicketsListView) pagerItem.findViewById(R.id.ticket_list);
				availableTicketsListView.setListener(availableTicketsListViewListener);
				
				if (ticketingManager.isTicketingEnabled())
					availableTicketsListView.setInteractiveViews(true);
				else
					availableTicketsListView.setInteractiveViews(false);

				// setup intermediates view (shopping cart / multi selection)
				shoppingCartView = (ShoppingCart) pagerItem.findViewById(R.id.shopping_cart);
				shoppingCartView.setCallback(shoppingCartViewCallback);
				// Seeds the new cart view with whatever the manager already holds, so a recreated
				// page keeps the cart.
				shoppingCartView.setItems(ticketingManager.getTicketsInShoppingCart());

				// The manager may return null, in which case the cart has no disclaimer.
				LinearLayout disclaimer = ticketingManager.createShoppingCartDisclaimerView(TicketListActivity.this);
                if (disclaimer != null) {
                	shoppingCartView.setDisclaimer(disclaimer);
                }
                
                // The concrete class that the layout places under shopping_cart decides the
                // dual-pane mode for the whole activity.
                dualPane = shoppingCartView instanceof ShoppingCartView;
				
				// load tickets list
				availableTicketsListView.setStateWaiting();
				if (specificTrip) {
					Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
					ticketingManager.loadAvailableTickets(trip, getApplicationContext());
				} else {
					ticketingManager.loadAvailableTickets(null, getApplicationContext());
				}
			} else if (position == ITEM_INDEX_PURCHASED_TICKETS) {
				LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				pagerItem = (LinearLayout) inflater.inflate(R.layout.purchased_tickets, null, false);

				purchasedTicketsView = (PurchasedTicketsListView) pagerItem.findViewById(R.id.ticket_list);
				// Needed so that openContextMenu on a long click shows the menu built in
				// onCreateContextMenu.
				registerForContextMenu(purchasedTicketsView); // for delete/repurchase function
		        purchasedTicketsView.setStateWaiting();
		        ticketingManager.loadPurchasedTickets();
		        purchasedTicketsView.setCallback(new PurchasedTicketsListView.PurchasedTicketsListViewCallback() {
					
					@Override
					public void onTicketLongClicked(View parent, Ticket ticket) {
						// Stored before the menu opens because onCreateContextMenu and
						// onContextItemSelected both read this field rather than receiving the
						// ticket.
						selectedPurchasedTicket = ticket;
						TicketListActivity.this.openContextMenu(parent);
					}
					
					@Override
					public void onTicketClicked(View parent, Ticket ticket, int position, long id) {
						showTicket(ticket, position, id);
					}
				});

			}
			
			((ViewPager) collection).addView(pagerItem, 0);
			
			return pagerItem;
		}

		@Override
		public void destroyItem(View collection, int position, Object item) {
			((ViewPager) collection).removeView((LinearLayout) item);
		}

		@Override
		public boolean isViewFromObject(View view, Object item) {
			// Each page object is the LinearLayout itself, so identity comparison matches a view
			// to its page.
			return view == ((LinearLayout) item);
		}
	}

	/**
	 * Single-page adapter with only the available list. It is used when ticketing is disabled or
	 * purchased-ticket management is unsupported, and it has no cart, so shoppingCartView stays
	 * null.
	 */
	private class TicketsPagerAdapter extends PagerAdapter {

		private final boolean specificTrip;

		public TicketsPagerAdapter(boolean specificTrip) {
			this.specificTrip = specificTrip;
		}

		@Override
		public Object instantiateItem(View collection, int position) {

			// Each call builds a new list through createAvailableTicketsScrollView, replacing the
			// outer field, and then starts a load into it.
			LinearLayout scrollView = createAvailableTicketsScrollView();
			((ViewPager) collection).addView(scrollView, 0);

			availableTicketsListView.setStateWaiting();
			if (specificTrip) {
				Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
				ticketingManager.loadAvailableTickets(trip, getApplicationContext());
			} else {
				ticketingManager.loadAvailableTickets(null, getApplicationContext());
			}

			return scrollView;
		}

		@Override
		public void destroyItem(View collection, int position, Object item) {
			((ViewPager) collection).removeView((LinearLayout) item);
		}

		@Override
		public boolean isViewFromObject(View view, Object item) {
			return view == ((LinearLayout) item);
		}

		@Override
		public int getCount() {
			return 1; // we only have one item: available tickets
		}
	}

	
	public ActionBarController getActionBarController() {
		return actionBar;
	}
	
	
	
	/**
	 * Android sends ACTION_TIME_TICK once a minute, and each tick goes to
	 * purchasedTicketsView.timeTick. onResume and onPause register and unregister it under the
	 * same condition, so the two calls pair up.
	 */
	private final BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			purchasedTicketsView.timeTick();
		}
	};

	/**
	 * The repeating pulse for the error icon, created in initErrorView and posted when a purchase
	 * fails.
	 */
	Runnable errorViewScaleAnimation = null;

	@Override
	public void onAvailableTicketsLoaded(final List<Ticket> availableTickets) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
                MDVLogger.d("TicketingUI", "onAvailableTicketsLoaded #tickets " + availableTickets.size() );

                // create header view for available tickets (if any)
                View headerView = ticketingManager.createHeaderViewForTickets(TicketListActivity.this, availableTickets);
                
    			if (specificTrip) {
    				Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
    				availableTicketsListView.setTrip(trip);
    			}

                availableTicketsListView.setTickets(availableTickets, headerView);
                if (shoppingCartView != null)
                {
                	if (availableTickets.size() > 0) {
                		shoppingCartView.show();
                	} else {
                		shoppingCartView.hide();
                	}
                }
			}
		});
	}

	@Override
	public void onTicketingError(final MobileTicketingException exception) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				if (exception != null) {
					MDVLogger.d("TicketingUI", "onTicketingError exception: " + exception.toString());
					Toast.makeText(TicketListActivity.this, I18n.get("Error_Ticketing"), Toast.LENGTH_LONG).show();
				}
				
				if (exception instanceof AvailableTicketsLoadingException) {
					availableTicketsListView.setStateError(exception.getMessage());
					if (shoppingCartView != null)
						shoppingCartView.hide();
				} else if (exception instanceof PurchasedTicketsLoadingException) {
					purchasedTicketsView.setStateError();
				}
			}
		});
	}

	@Override
	public void onPurchasedTicketsLoaded(final List<Ticket> purchasedTickets) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (purchasedTicketsView == null) {
					// no purchased tickets view -> nothing to do here
					return;
				}
				if (purchasedTickets == null) {
					// no tickets loaded -> nothing to do here
					return;
				}
                MDVLogger.d("TicketingUI", "handlePurchasedTicketsLoadedEvent: " + purchasedTickets.size());
                purchasedTicketsView.setTickets(purchasedTickets);
			}
		});
	}

	@Override
	public void onShoppingCartChanged(final List<ShoppingCart.ShoppingCartItem> shoppingCartItems) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
                if (shoppingCartView != null)
                	shoppingCartView.setItems(shoppingCartItems);
			}
		});
	}

	@Override
	public void onStartIntent(final Intent intent) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
                MDVLogger.d("TicketingUI", "handleStartIntentEvent" );
                try {
                	startActivity(intent);
                } catch (ActivityNotFoundException e) {
                	missingAppPackageName = intent.getStringExtra("com.ixvatro.ticketing.MissingAppPackage");
                	missingAppName = intent.getStringExtra("com.ixvatro.ticketing.MissingAppName");
                	removeDialog(DIALOG_ID_THIRD_PARTY_APP_NOT_FOUND);
                	showDialog(DIALOG_ID_THIRD_PARTY_APP_NOT_FOUND);
                }
			}
		});
	}

	/**
	 * Set when progress state 2 reports bought tickets; read and reset when state 1 ends the run.
	 */
	private boolean ticketPurchased = false;
	
	
	@Override
	public void onTicketPurchaseFinished(final Ticket purchasedTicket, final MobileTicketingException exception) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (exception != null) {
					// error 
		            getActionBarController().removeAction(errorAction); // just in case
		            getActionBarController().addAction(errorAction, Integer.MIN_VALUE, false);
					errorAction.setTag(exception);
					
		            errorAction.removeCallbacks(errorViewScaleAnimation);
					errorAction.post(errorViewScaleAnimation);
				}
			}
		});
	}

	@Override
	public void onTicketPurchaseProgressUpdate(final TicketPurchaseProgressUpdateArgs args) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (args.getState() == 0) {
					// purchase started
		            getActionBarController().removeAction(progressBarAction);
		            getActionBarController().addAction(progressBarAction, true);
				} else if (args.getState() == 1) {
					// purchase run finished
		            getActionBarController().removeAction(progressBarAction);

					if (getIntent().hasExtra("SetResultAfterPurchaseIsFinished") && ticketPurchased) {
						ticketPurchased = false;
			    		setResult(INTENT_RESULT_CODE_TICKET_BOUGHT);
			    		finish();
					} else if (!ticketPurchased && args.getException() != null) {
						ticketPurchased = false;
						setResult(INTENT_RESULT_CODE_TICKET_BOUGHT);
						finish();
					}
				} else if (args.getState() == 2) {
					// tickets purchased
					ticketPurchased = true;

					if (purchasedTicketsView != null)
						purchasedTicketsView.setTickets(args.getPurchasedTickets());
					
					// The manager decides, per purchased ticket, whether the details screen opens.
					// That screen is given index 0.
					boolean displayTicket = ticketingManager.displayTicketAfterPurchase(args.getPurchasedTicket());
					
					if (displayTicket) {
						Intent i = new Intent(getApplicationContext(), TicketDetailsActivity.class);
						i.putExtra("ticket_index", Integer.valueOf(0));
			    		startActivityForResult(i, INTENT_REQUEST_CODE_TICKET_DETAILS);
					}
				}
			}
		});
	}


	/**
	 * A tap on the error icon shows the stored exception's localized message if the tag holds one,
	 * or a generic failure text otherwise. It then removes the icon and the pending pulse.
	 */
	protected void initErrorView() {
		errorAction = new ImageButton(getApplicationContext());
		errorAction.setImageResource(R.drawable.error_simplified_inverse);
		errorAction.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (errorAction.getTag() != null && errorAction.getTag() instanceof MobileTicketingException)
				{
					MobileTicketingException e = (MobileTicketingException) errorAction.getTag();
					Toast.makeText(getApplicationContext(), getString(R.string.ticket_purchasing_failed) + ":\n" + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getApplicationContext(), R.string.ticket_purchasing_failed, Toast.LENGTH_LONG).show();
				}
	            getActionBarController().removeAction(errorAction); // just in case
	            errorAction.removeCallbacks(errorViewScaleAnimation);
			}
		});
		errorViewScaleAnimation = new ScaleAnimationRunnable(errorAction, true);
	}

	/**
	 * Decides how a tapped ticket is bought. A ticket with several backends and none selected
	 * first gets the backend dialog. Backends that manage purchased tickets need a permitted user,
	 * otherwise the login dialog opens, and they collect tickets in the cart. Other backends buy
	 * at once. Tickets with options always go through AdditionalTicketOptionsActivity first.
	 */
	private void initiatePurchaseProcess(final Ticket ticket) {
    	
    	// Example: a ticket with two backends and no selection opens the selection dialog. After a
    	// choice and OK, the flow starts again here with a backend set and this branch is skipped.
    	if (ticket.getSelectedTicketingBackend() == null && ticket.getTicketingBackends() != null && ticket.getTicketingBackends().length > 1) {
			ticketAboutToPurchased = ticket;
    		removeDialog(DIALOG_SELECT_TICKETING_BACKEND);
    		showDialog(DIALOG_SELECT_TICKETING_BACKEND);
		} else if (ticketingManager.supportsPurchasedTicketsManagement(ticket.getSelectedTicketingBackend())) {
        	// Follow new Use-Case: Purchased Ticket Management
            if (ticketingManager.userIsAllowedToUseTicketingSystem(ticket.getSelectedTicketingBackend())) {
            	if (ticket.getTicketOptions() != null && ticket.getTicketOptions().size() > 0) {
            		ticketAboutToPurchased = ticket;
                    ticketingManager.setTicketAboutToPurchase(ticket);
            		Intent i = new Intent(getApplicationContext(), AdditionalTicketOptionsActivity.class);
            		// Tells the options screen whether a cart exists.
            		i.putExtra("key_shopping_cart", shoppingCartView != null);
            		startActivityForResult(i, INTENT_REQUEST_CODE_ADDITIONAL_TICKET_OPTIONS);
                } else {
                    // The listener ignores every progress report, so verification does not hold
                    // back adding to the cart below.
                    ticketingManager.verifyTicketOptions(ticket, new IGenericProgressListener() {
						@Override
						public void onStarted() {
						}
						@Override
						public void onProgress(long curr, long max) {
						}
						@Override
						public void onFinished(boolean success, String message) {
						}
                    });
        	        // The cart view is updated directly as well as through the manager's change
        	        // callback.
        	        if (shoppingCartView != null) {
        	        	shoppingCartView.addItem(ticket);
        		    }
                    ticketingManager.addToCart(ticket);
                }
            } else {
                // Kept so that the login callback in onCreateDialog can put this ticket into the
                // cart once the user has logged in.
                ticketAboutToPurchased = ticket;
                removeDialog(DIALOG_AUTHENTICATION_REQUIRED);
                showDialog(DIALOG_AUTHENTICATION_REQUIRED);
            }
        } else {
        	// Follow old Use-Case
            if (ticket.getTicketOptions() != null && ticket.getTicketOptions().size() > 0) {
        		ticketAboutToPurchased = ticket;
                ticketingManager.setTicketAboutToPurchase(ticket);
        		Intent i = new Intent(getApplicationContext(), AdditionalTicketOptionsActivity.class);
        		i.putExtra("key_shopping_cart", shoppingCartView != null);
        		startActivityForResult(i, INTENT_REQUEST_CODE_ADDITIONAL_TICKET_OPTIONS);
            } else {
                // The old flow has no cart view, so the ticket is put in the manager's cart and
                // bought at once.
                ticketingManager.addToCart(ticket);
        		ticketingManager.purchaseTickets();
            }
        }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == INTENT_REQUEST_CODE_TICKET_PURCHASING) {
			if (resultCode == RESULT_OK) {
				showPurchasedTicketsTab();
			}
		} else if (requestCode == INTENT_REQUEST_CODE_TICKET_DETAILS) {
			if (purchasedTicketsView != null && dualPane) {
				// Here resultCode is a row index, not RESULT_OK.
				purchasedTicketsView.selectItemAtIndex(resultCode);
			} else if (!dualPane && data != null && data.getExtras() != null) {
				String action = data.getStringExtra("com.ixvatro.template.TicketDetailsActivity.result");
				if (action != null && action.equals("com.ixvatro.template.TicketDetailsActivity.action.TICKET_DELETE")) {
					ticketingManager.loadPurchasedTickets();
				} else if (action != null && action.equals("com.ixvatro.template.TicketDetailsActivity.action.TICKET_REPURCHASE")) {
					// Repurchase restarts the whole purchase flow with the ticket the manager
					// currently holds as about to be purchased.
					initiatePurchaseProcess(ticketingManager.getTicketAboutToPurchase());
				}
			}
		} else if (requestCode == INTENT_REQUEST_CODE_ADDITIONAL_TICKET_OPTIONS) {
			if (resultCode == RESULT_OK) {
				ticketingManager.addToCart(ticketingManager.getTicketAboutToPurchase());
				// Without a cart there is nothing to collect tickets into, so the purchase starts
				// at once; with a cart, the user goes back to the list to add more.
				if (shoppingCartView == null) {
		    		ticketingManager.purchaseTickets();
				} else {
					showAvailableTicketsTab();
				}
				
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		if (item.getItemId() == MENU_ITEM_DELETE_PURCHASED_TICKET) {
			// Delete was selected from menu
			ticketingManager.deletePurchasedTicket(selectedPurchasedTicket);
		} else if (item.getItemId() == MENU_ITEM_PURCHASE_AGAIN_TICKET) {
			// Repurchase was selected from menu
			Ticket ticket = ticketingManager.purchaseTicketAgain(selectedPurchasedTicket);
			initiatePurchaseProcess(ticket);
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Menu item ids compared in onContextItemSelected; the second is also the order of the
	 * repurchase entry.
	 */
	private static final int MENU_ITEM_DELETE_PURCHASED_TICKET = 0;
	private static final int MENU_ITEM_PURCHASE_AGAIN_TICKET = 1;
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (v.equals(purchasedTicketsView)) {
			List<ITicketingManager.TicketActions> ticketActions = ticketingManager.getTicketActions(selectedPurchasedTicket);
			if (!ticketActions.isEmpty()) {
				menu.setHeaderTitle(selectedPurchasedTicket.getTitle());
				if (ticketActions.contains(ITicketingManager.TicketActions.DELETE)) {
			        menu.add(0, MENU_ITEM_DELETE_PURCHASED_TICKET, 0, R.string.delete);
				}
				if (ticketActions.contains(ITicketingManager.TicketActions.REPURCHASE)) {
			        menu.add(0, MENU_ITEM_PURCHASE_AGAIN_TICKET, 1, R.string.repurchase_ticket);
				}
			}
		} 
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		
		if (id == DIALOG_ID_PURCHASING_FAILED) {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext());
	        builder.setMessage(R.string.ticket_purchasing_failed);
	        builder.setTitle(R.string.error);
	        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	        	
	        	@Override
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	            }
	        });
	        return builder.create();
		} else if (id == DIALOG_AUTHENTICATION_REQUIRED) {
			// The manager builds the login view. On login, the pending ticket goes into the cart
			// and the cart view, and the pending ticket is cleared. On an exception it is dropped.
			return ticketingManager.createAuthenticationView(this, new AuthenticatorCallback() {
				
				@Override
				public void onUserLoggedIn() {
					if (ticketAboutToPurchased != null) {
						if (shoppingCartView != null)
        					shoppingCartView.addItem(ticketAboutToPurchased);
						ticketingManager.addToCart(ticketAboutToPurchased);
						ticketAboutToPurchased = null;
					}
				}
				
				@Override
				public void onExceptionThrown(MobileTicketingException exception) {
					ticketAboutToPurchased = null;
				}
			}, ticketAboutToPurchased);
		} else if (id == DIALOG_ID_THIRD_PARTY_APP_NOT_FOUND) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.information);

			String missingApp = getString(R.string.ticketing_missing_app);
			// The "$APP_NAME$" placeholder in the string resource is replaced with the missing
			// app's name, or with an empty name when the intent did not carry one.
			missingApp = missingApp.replace("$APP_NAME$", missingAppName != null ? missingAppName : "");
			
			builder.setMessage(missingApp);

			// Tries the Play Store app's market URI first and falls back to the web store page
			// when no app handles it.
			builder.setPositiveButton(R.string.google_play, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + missingAppPackageName)));
					} catch (ActivityNotFoundException anfe1) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + missingAppPackageName)));
					}
				}
			});
			builder.setNegativeButton(android.R.string.cancel, null);

			return builder.create();
		} else if (id == DIALOG_SELECT_TICKETING_BACKEND) {
			// One icon button per backend, taking the name and icon from the same index of the
			// ticket's two parallel arrays. A tap only records the choice. The positive button
			// re-runs the tap handler, which goes back into initiatePurchaseProcess; if no icon
			// was tapped, the selection dialog opens again.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Select ticketing backend:");
			
			LinearLayout ll = new LinearLayout(getApplicationContext());
			ll.setOrientation(LinearLayout.HORIZONTAL);
			
			for (int i = 0; i < ticketAboutToPurchased.getTicketingBackends().length; i++) {
				final String backend = ticketAboutToPurchased.getTicketingBackends()[i];
				final int resID = ticketAboutToPurchased.getTicketingBackendIconResId()[i];
				ImageButton imageButton = new ImageButton(this);
				imageButton.setImageResource(resID);
				imageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ticketAboutToPurchased.setSelectedTicketingBackend(backend);
					}
				});
				ll.addView(imageButton);
			}
			
			builder.setView(ll);
			builder.setNegativeButton(android.R.string.cancel, null);

			builder.setPositiveButton("OK - But remove me!", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					availableTicketsListViewListener.onTicketClicked(null, ticketAboutToPurchased);
				}
			});
			
			return builder.create();
		} else {
			return super.onCreateDialog(id, args);
		}
		
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ticket_list);
		
		View parent = findViewById(R.id.line_disruption_list_root);
		// The action bar is wrapped around the views inside the layout root, and the title appears
		// only when ticketing is enabled.
		setActionBar(new ActionBarController(parent, R.id.action_bar_icon, R.id.action_bar_title_text, R.id.action_bar_action_container));

		if (ticketingManager.isTicketingEnabled())
			actionBar.setText(getString(R.string.ticket_purchase));
		
        // Layout for the progress view shown in the action bar, with vertical margins at half of
        // activityPadding.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        params.rightMargin = activityPadding;
        params.bottomMargin = activityPadding / 2;
        params.topMargin = activityPadding / 2;
        
    	progressBarAction = new ProgressViewWithText(getApplicationContext());
    	progressBarAction.setText(R.string.purchasing);
    	progressBarAction.setLayoutParams(params);
		
		Bundle bundle = getIntent().getExtras();
		
		specificTrip = bundle != null && bundle.containsKey(INTENT_EXTRA_TRIP_SELECTED);
		ViewPager viewPager = (ViewPager) findViewById(R.id.ticket_view_pager);
		PagerAdapter pagerAdapter;
		// The same condition picks the two-page adapter and shows the page-title strip; otherwise
		// one page is shown and the strip is hidden.
		if (!ticketingManager.isTicketingEnabled() || !ticketingManager.supportsPurchasedTicketsManagement(null)) {
			pagerAdapter = new TicketsPagerAdapter(specificTrip);
		} else {
			pagerAdapter = new TicketsPagerAdapterWithTicketingSupport(specificTrip);
		}
		viewPager.setAdapter(pagerAdapter);
		
		TitlePageIndicator titlePageIndicator = (TitlePageIndicator) findViewById(R.id.titles);
		if (!ticketingManager.isTicketingEnabled() || !ticketingManager.supportsPurchasedTicketsManagement(null)) {
			titlePageIndicator.setVisibility(View.GONE);
		} else {
			titlePageIndicator.setViewPager(viewPager);
		}

        // Creates errorAction and its pulse before any purchase callback can use them.
        initErrorView();
        
        // trying to load the data tables of the ticketing backends
        for (TicketingManager.TicketingBackend backend : ticketingManager.getTicketingBackends()) {
        	if (backend.mobileTicketing instanceof HandyTicketDEAppTicketing) {
				try {
					HandyTicketDEAppTicketing ticketing = (HandyTicketDEAppTicketing) backend.mobileTicketing;
					InputStream in = getApplicationContext().getAssets().open("stopid2kvp.csv");
					ArrayList<String> lines = TextHelper.readByLine(in);
					ticketing.loadStopID2KVP(lines);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
        	} else if (backend.mobileTicketing instanceof HandyTicketDELib) {
				try {
					HandyTicketDELib ticketing = (HandyTicketDELib) backend.mobileTicketing;
					InputStream in = getApplicationContext().getAssets().open("stopid2kvp.csv");
					ArrayList<String> lines = TextHelper.readByLine(in);
					ticketing.loadStopID2KVP(lines);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
        	} else if (backend.mobileTicketing instanceof VBSWebTicketing) {
        		VBSWebTicketing ticketing;
				try {
					ticketing = (VBSWebTicketing) backend.mobileTicketing;
					ArrayList<String> lines = TextHelper.readByLine(getApplicationContext().getAssets().open("vbsticketing_tickets.csv"), "UTF-8");
					ticketing.loadTicketMapping(lines);
				} catch (Exception e) {
					e.printStackTrace();

				}
        	}
        }
        
        
        // Analytics starts only when a non-empty tracking id is configured; onDestroy stops it.
        String analyticsUA = AppConfig.getInstance().GoogleAnalytics_UA;
        if (analyticsUA != null && analyticsUA.length() > 0) {
	        StateManager.getInstance().startGoogleAnalytics(analyticsUA, getApplication());
        }
        
        currentTicketingActivity = this;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		StateManager.getInstance().stopGoogleAnalytics();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (ticketingManager.isTicketingEnabled() && ticketingManager.supportsPurchasedTicketsManagement(null)) {
            unregisterReceiver(timeTickReceiver); // receiver registration follows the Activity's life cycle
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (isOnlyForRedirect) {
			finish();
		}
		
		StateManager.getInstance().changeToState(STATE_TICKET_LIST);
		
		if (ticketingManager.isTicketingEnabled()) {
            getActionBarController().removeAction(progressBarAction);

			if (ticketingManager.isPurchasingGoingOn()) {

				
			}
			
			if (shoppingCartView != null) {
				shoppingCartView.setItems(ticketingManager.getTicketsInShoppingCart());
			}
			
			// One-click purchase: the ticket left in the global store is removed so it is handled
			// once. It is assigned the first backend and bought, and then the activity is marked
			// to close on its next resume.
			if (ticketingManager.getTicketingBackends().size() > 0 && GlobalDataManager.getInstance().hasGlobalValue("TabbedTicketingActivity.OneClickPurchase")) {
				TicketingManager.TicketingBackend backend = ticketingManager.getTicketingBackends().get(0);
				Ticket ticket = (Ticket) GlobalDataManager.getInstance().getGlobalValue("TabbedTicketingActivity.OneClickPurchase");
				GlobalDataManager.getInstance().removeGlobalValue("TabbedTicketingActivity.OneClickPurchase");
				ticket.setSelectedTicketingBackend(backend.mobileTicketing.getName());
				initiatePurchaseProcess(ticket);
				isOnlyForRedirect = true;
			}
		}
		
		if (ticketingManager.isTicketingEnabled() && ticketingManager.supportsPurchasedTicketsManagement(null)) {
            registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
		}
	}

	/**
	 * Pulses a view: it shrinks to 80% around its centre in 50 ms, then grows to 120% in another
	 * 50 ms. With repeat set, it posts a new instance to run again in 15 × 1000 = 15000 ms.
	 */
	class ScaleAnimationRunnable implements Runnable
	{

		View view;
		boolean repeat;
		
		public ScaleAnimationRunnable(View view, boolean repeat) {
			this.view = view;
			this.repeat = repeat;
		}
		
		@Override
		public void run() {
			ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.8f, 1.0f, 0.8f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
			scaleAnimation.setDuration(50L);
			scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
					scaleAnimation.setDuration(50L);
					view.startAnimation(scaleAnimation);
				}
			});
			view.startAnimation(scaleAnimation);
			
			if (repeat)
				view.postDelayed(new ScaleAnimationRunnable(view, repeat), 15 * 1000L);
		}
		
	}
	
    /**
     * Called in onCreate; getActionBarController returns the stored controller.
     */
    public void setActionBar(ActionBarController actionBar) {
		this.actionBar = actionBar;
	}

	/**
	 * Written by onStartIntent when an intent fails. They are read when the missing-app dialog is
	 * built and when its store button is tapped. Being static, they are shared by all instances.
	 */
	protected static String missingAppName;
	protected static String missingAppPackageName;
    protected Ticket selectedPurchasedTicket;
    
    /**
     * Moves the pager with smooth scrolling. Both tab methods use the two-page adapter's indices.
     */
    protected void showAvailableTicketsTab()
    {
    	ViewPager pager = (ViewPager) findViewById(R.id.ticket_view_pager);
		pager.setCurrentItem(TicketsPagerAdapterWithTicketingSupport.ITEM_INDEX_AVAILABLE_TIckets, true);
    }
    
    protected void showPurchasedTicketsTab()
    {
    	ViewPager pager = (ViewPager) findViewById(R.id.ticket_view_pager);
		pager.setCurrentItem(TicketsPagerAdapterWithTicketingSupport.ITEM_INDEX_PURCHASED_TICKETS, true);
    }

    /**
     * In dual-pane mode, looks up a view with id "ticket" by name and, if the layout has one,
     * fills it with a ticket view built by the manager and highlights the row. Otherwise it opens
     * TicketDetailsActivity with the position as the ticket index.
     */
    protected void showTicket(Ticket ticket, int position, long id) {
	
		if (dualPane) {
			int resId = getResources().getIdentifier("ticket", "id", this.getPackageName());
			if (resId > 0) {
				LinearLayout ticketView = (LinearLayout) findViewById(resId);
				ticketView.removeAllViews();
				LinearLayout ll = ticketingManager.createTicketView(TicketListActivity.this, ticket, null);
				ticketView.addView(ll);
				purchasedTicketsView.selectItemAtIndex(position);
			}
		} else {
    		Intent i = new Intent(getApplicationContext(), TicketDetailsActivity.class);
    		i.putExtra("ticket_index", Integer.valueOf(position));
    		startActivityForResult(i, INTENT_REQUEST_CODE_TICKET_DETAILS);
		}
		
	}

    
}

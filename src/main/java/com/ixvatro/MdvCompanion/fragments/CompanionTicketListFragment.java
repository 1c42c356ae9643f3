/*
 * Shows the ticket purchase page: a ViewPager whose first page lists available tickets and, when
 * ticketing is enabled and the manager supports purchased-ticket management, a second page lists
 * purchased tickets beside a shopping cart. The fragment registers with the shared
 * TicketingManager singleton in onResume and leaves it in onPause. The manager's callbacks post
 * their work to the UI thread to update the lists, the cart and the error button. A ticket click
 * enters initiatePurchaseProcess, which shows a backend picker or a login dialog, opens the
 * options screen, or fills the cart and purchases; results come back through onActivityResult and
 * the progress callbacks. ticketAboutToPurchased carries the pending ticket across those dialogs
 * and screens, and an instance counter shared with the ticketing activities decides when the
 * manager is torn down.
 */
package com.ixvatro.MdvCompanion.fragments;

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
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.ProgressViewWithText;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.AuthenticatorCallback;
import com.ixvatro.efa.ticketing.HandyTicketDEApp.HandyTicketDEAppTicketing;
import com.ixvatro.efa.ticketing.ITicketingManager;
import com.ixvatro.efa.ticketing.ShoppingCart;
import com.ixvatro.efa.ticketing.TicketPurchaseProgressUpdateArgs;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.eosuptradelib.EOSUptradeLib;
import com.ixvatro.efa.ticketing.exceptions.AvailableTicketsLoadingException;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;
import com.ixvatro.efa.ticketing.exceptions.PurchasedTicketsLoadingException;
import com.ixvatro.efa.ticketing.handyticketdelib.HandyTicketDELib;
import com.ixvatro.efa.ticketing.vbswebticketing.VBSWebTicketing;
import com.ixvatro.efa.ui.views.ticket.AvailableTicketsListView;
import com.ixvatro.efa.ui.views.ticket.PurchasedTicketsListView;
import com.ixvatro.efa.ui.views.ticket.ShoppingCartView;
import com.ixvatro.template.AdditionalTicketOptionsActivity;
import com.ixvatro.template.ShoppingCartActivity;
import com.ixvatro.template.TicketDetailsActivity;
import com.ixvatro.template.TicketingBaseActivity;
import com.viewpagerindicator.TitlePageIndicator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class CompanionTicketListFragment extends MdvFragment implements ITicketingManager.TicketingListener {

    public static final String INTENT_EXTRA_TRIP_SELECTED = "TripSelected";
    /**
     * State name given to StateManager in onResume, right after the "Trip.Tickets" state.
     */
    private static final String STATE_TICKET_LIST = "Tickets.List";

    /**
     * Each dialog id selects a branch in this fragment's onCreateDialog, which builds the dialog
     * instead of the host activity.
     */
    protected static final int DIALOG_SELECT_TICKETING_BACKEND = 5;
    protected static final String INTENT_EXTRA_TICKET_INDEX = "ticket_index";
    /**
     * Request codes are distinct so that onActivityResult can tell which started screen is
     * answering; 44 is the cart screen, 45 the details screen and 46 the options screen.
     */
    public static final int INTENT_REQUEST_CODE_TICKET_PURCHASING = 44;
    public static final int INTENT_REQUEST_CODE_TICKETING = 47;
    private static final int INTENT_REQUEST_CODE_TICKET_DETAILS = 45;
    private static final int INTENT_REQUEST_CODE_ADDITIONAL_TICKET_OPTIONS = 46;
    /**
     * RESULT_CANCELED 0 and RESULT_OK -1 have the same values as the platform Activity result
     * constants, so they compare directly with resultCode.
     */
    public static final int INTENT_RESULT_CODE_TICKET_BOUGHT = 666;
    public static final int RESULT_CANCELED = 0;
    public static final int RESULT_OK = -1;

    /**
     * onCreateDialog has branches for ids 1, 2, 4 and 5; for any other id it returns null.
     */
    private static final int DIALOG_ID_PURCHASING_FAILED = 1;
    protected static final int DIALOG_ID_ADDITIONAL_OPTIONS_TICKET_PURCHASE = 3;
    private static final int DIALOG_AUTHENTICATION_REQUIRED = 2;
    protected static final int DIALOG_ID_THIRD_PARTY_APP_NOT_FOUND = 4;
    /**
     * Static, so the values written by onStartIntent are still there when the missing-app dialog
     * is built from them.
     */
    protected static String missingAppPackageName;
    protected static String missingAppName;

    /**
     * Menu item ids checked in onContextItemSelected; the order arguments 0 and 1 put delete above
     * repurchase.
     */
    private static final int MENU_ITEM_DELETE_PURCHASED_TICKET = 0;
    private static final int MENU_ITEM_PURCHASE_AGAIN_TICKET = 1;

    /**
     * Menu.FIRST is 1, so these ids are 101 and 103.
     */
    private static final int MENU_ITEM_HELP = Menu.FIRST + 100;
    private static final int MENU_ITEM_SETTINGS = Menu.FIRST + 102;

    /**
     * The same AtomicInteger object as the ticketing activities use, so this page and those
     * screens share one count of users of the manager.
     */
    private final static AtomicInteger instanceCounter = TicketingBaseActivity.instanceCounter;
    public static TicketingBaseActivity currentTicketingActivity = null;

    /**
     * Set by whichever pager adapter builds the available page; the two-page adapter also replaces
     * it in place.
     */
    private AvailableTicketsListView availableTicketsListView;
    private PurchasedTicketsListView purchasedTicketsView;
    /**
     * Stays null with the single-page adapter. The null checks across the class then skip all cart
     * updates, and purchases go straight through the manager.
     */
    private ShoppingCart shoppingCartView;
    /**
     * Holds 10 until onCreate converts 10 dp to pixels; it sets the progress view's right margin
     * and, halved, its top and bottom margins.
     */
    protected int activityPadding = 10;

    protected final ITicketingManager ticketingManager = TicketingManager.getInstance();

    /**
     * Set when the two-page adapter builds its first page. It decides whether checkout purchases
     * in place and whether ticket details open inline or in a separate screen.
     */
    boolean dualPane = false;
    /**
     * When true, the retry handler and the two-page adapter load tickets for the "SelectedTrip"
     * global value instead of passing a null trip.
     */
    public boolean specificTrip;

    /**
     * Set by the one-click purchase in onResume. Because onResume tests it before that branch sets
     * it, the back press happens on the following resume; it also hides a list built by
     * createAvailableTicketsScrollView.
     */
    private boolean isOnlyForRedirect = false;
    /**
     * Holds the ticket while the user picks a backend, logs in or fills in options. The login
     * dialog clears it on success or failure.
     */
    private Ticket ticketAboutToPurchased = null;
    /**
     * Written by the purchased list's long click before the context menu opens, and read by both
     * context menu methods.
     */
    protected Ticket selectedPurchasedTicket;
    private ProgressViewWithText progressBarAction;
    /**
     * Its tag holds the exception from the last failed purchase, which the click handler shows.
     */
    private ImageButton errorAction;
    /**
     * Set by progress state 2 and consumed by state 1, so the page is left once for each purchase
     * that reached state 2.
     */
    private boolean ticketPurchased = false;
    private View rootView;

    /**
     * Retry uses the same trip rule as the two-page adapter: the selected trip when specificTrip
     * is set, otherwise null.
     */
    AvailableTicketsListView.AvailableTicketsListViewListener availableTicketsListViewListener = new AvailableTicketsListView.AvailableTicketsListViewListener() {
        @Override
        public void onRetryButtonClicked(View v) {
            // The list shows its waiting state until onAvailableTicketsLoaded or onTicketingError
            // replaces it.
            availableTicketsListView.setStateWaiting();
            Trip t = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
            if (specificTrip) {
                ticketingManager.loadAvailableTickets(t, getActivity().getApplicationContext());
            } else {
                ticketingManager.loadAvailableTickets(null, getActivity().getApplicationContext());
            }
        }

        @Override
        public void onTicketClicked(View view, Ticket ticket) {
            initiatePurchaseProcess(ticket);
        }
    };

    ShoppingCart.ShoppingCartViewCallback shoppingCartViewCallback = new ShoppingCart.ShoppingCartViewCallback() {
        @Override
        public void onCheckoutButtonClicked() {
            // In dual pane the cart sits beside the lists, so it purchases here and switches to
            // the purchased page. Otherwise the cart screen opens, and its RESULT_OK makes
            // onActivityResult switch to that page.
            if (dualPane) {
                ticketingManager.purchaseTickets();
                showPurchasedTicketsTab();
            } else {
                Intent intent = new Intent(getActivity().getApplicationContext(), ShoppingCartActivity.class);
                startActivityForResult(intent, INTENT_REQUEST_CODE_TICKET_PURCHASING);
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
            // Items in the cart come from addItem and addToCart calls with Ticket objects, so the
            // cast holds for them.
            Ticket t = (Ticket) item;
            ticketingManager.removeTicketFromShoppingCart(t);
        }
    };

    /**
     * ACTION_TIME_TICK arrives once a minute while registered, letting the purchased list refresh
     * time-dependent content.
     */
    private final BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            purchasedTicketsView.timeTick();
        }

    };


    /**
     * Fragments need a public no-argument constructor so the platform can recreate them; both
     * constructors set the same section tag.
     */
    public CompanionTicketListFragment() {
        sectionTag = "CompanionTicketListFragment";
    }

    public CompanionTicketListFragment(AppFragmentController appFragmentController) {
        super(appFragmentController);
        sectionTag = "CompanionTicketListFragment";
    }

    @Override
    public void onAuthenticationStatusChange(boolean userLoggedIn) {
        // Not needed here
    }

    /**
     * Builds the available-tickets list in code for the single-page adapter. Its interactive views
     * are on only when ticketing is enabled.
     */
    public LinearLayout createAvailableTicketsScrollView() {

        availableTicketsListView = new AvailableTicketsListView(getContext());
        availableTicketsListView.setListener(availableTicketsListViewListener);
        if (isOnlyForRedirect) {
            availableTicketsListView.setVisibility(View.GONE);
        }

        if (ticketingManager.isTicketingEnabled()) {
            availableTicketsListView.setInteractiveViews(true);
        } else {
            availableTicketsListView.setInteractiveViews(false);
        }
        return availableTicketsListView;
    }

    @Override
    public void onTicketPlacedInShoppingCart() {
        // We don't need this event here
    }

    @Override
    public void onAvailableTicketsLoaded(final List<Ticket> availableTickets) {
        // The manager may call back from another thread, so each listener method moves its view
        // work onto the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MDVLogger.d("TicketingUI", "onAvailableTicketsLoaded #tickets " + availableTickets.size());
                // The manager builds the header from the same ticket list, and it is passed in
                // together with the tickets.
                View headerView = ticketingManager.createHeaderViewForTickets(getContext(), availableTickets);
                if (specificTrip) {
                    Trip t = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
                    availableTicketsListView.setTrip(t);
                }

                availableTicketsListView.setTickets(availableTickets, headerView);

                if (shoppingCartView != null) {
                    // The cart follows the result: with 0 tickets it is hidden, with 3 tickets it
                    // is shown.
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
    public void onTicketingError(final MobileTicketingException e) {
        // Any non-null error shows a toast, but only loading errors change a list's state. Other
        // exception types, such as purchase errors, only show the toast. A null exception matches
        // no instanceof test, so nothing happens.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (e != null) {
                    MDVLogger.d("TicketingUI", "onTicketingError exception: " + e.toString());
                    Toast.makeText(getContext(), I18n.get("Error_Ticketing"), Toast.LENGTH_LONG).show();
                }
                if (e instanceof AvailableTicketsLoadingException) {
                    // An available-ticket load error puts its message on the list and hides the
                    // cart, because nothing can be added.
                    availableTicketsListView.setStateError(e.getMessage());
                    if (shoppingCartView != null) {
                        shoppingCartView.hide();
                    }
                } else if (e instanceof PurchasedTicketsLoadingException) {
                    purchasedTicketsView.setStateError();
                }
            }
        });
    }

    @Override
    public void onPurchasedTicketsLoaded(final List<Ticket> purchasedTickets) {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Skipped when the purchased page has not been built yet or the manager passed no
                // list.
                if (purchasedTicketsView != null && purchasedTickets != null) {
                    MDVLogger.d("TicketingUI", "handlePurchasedTicketsLoadedEvent: " + purchasedTickets.size());
                    purchasedTicketsView.setTickets(purchasedTickets);
                }
            }
        });
    }

    @Override
    public void onShoppingCartChanged(final List<ShoppingCart.ShoppingCartItem> items) {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (shoppingCartView != null) {
                    shoppingCartView.setItems(items);
                }
            }
        });
    }

    @Override
    public void onStartIntent(final Intent intent) {
        // The manager asks the page to start an activity, for example in another app that handles
        // part of the purchase.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                MDVLogger.d("TicketingUI", "handleStartIntentEvent");
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // When no app handles the intent, the intent's extras name the missing app.
                    // These extras go into the static fields read by the dialog with id 4.
                    missingAppPackageName = intent.getStringExtra("com.ixvatro.ticketing.MissingAppPackage");
                    missingAppName = intent.getStringExtra("com.ixvatro.ticketing.MissingAppName");
                    showDialog(DIALOG_ID_THIRD_PARTY_APP_NOT_FOUND);
                }
            }
        });
    }

    @Override
    public void onTicketPurchaseFinished(Ticket ticket, final MobileTicketingException e) {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // A success changes nothing here. On failure the exception becomes the button's
                // tag, any pending post of the same animation runnable is removed, and the
                // runnable is posted again on the button's handler.
                if (e != null) {
                    errorAction.setTag(e);
                    errorAction.removeCallbacks(errorViewScaleAnimation);
                    errorAction.post(errorViewScaleAnimation);
                }
            }
        });

    }

    @Override
    public void onTicketPurchaseProgressUpdate(final TicketPurchaseProgressUpdateArgs args) {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // State 0 needs no handling. State 2 stores the purchased tickets and marks the
                // purchase, and a later state 1 then navigates back once.
                if (args.getState() == 0) {

                } else if (args.getState() == 1) {
                    if (ticketPurchased) {
                        ticketPurchased = false;
                        getActivity().onBackPressed();
                    }
                } else if (args.getState() == 2) {
                    ticketPurchased = true;

                    if (purchasedTicketsView != null) {
                        purchasedTicketsView.setTickets(args.getPurchasedTickets());
                    }

                    // The manager decides whether a ticket is shown right after its purchase; if
                    // so, the details screen opens at index 0.
                    boolean foo = ticketingManager.displayTicketAfterPurchase(args.getPurchasedTicket());
                    if (foo) {
                        Intent i = new Intent(getActivity().getApplicationContext(), TicketDetailsActivity.class);
                        i.putExtra(INTENT_EXTRA_TICKET_INDEX, Integer.valueOf(0));
                        startActivityForResult(i, INTENT_REQUEST_CODE_TICKET_DETAILS);
                    }

                }
            }
        });

    }

    /**
     * Builds the error button and its pulse animation; errorAction and errorViewScaleAnimation
     * both exist only after this has run from initLayout.
     */
    protected void initErrorView() {
        errorAction = new ImageButton(getActivity().getApplicationContext());
        errorAction.setImageResource(R.drawable.error_simplified_inverse);
        errorAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toast adds the exception's localized message when the tag holds a
                // MobileTicketingException; with no tag or another object, only the generic
                // failure text is shown.
                if (errorAction.getTag() != null) {
                    if (errorAction.getTag() instanceof MobileTicketingException) {
                        MobileTicketingException e = (MobileTicketingException) errorAction.getTag();
                        Toast.makeText(getActivity().getApplicationContext(), getString(com.ixvatro.MdvCompanion.R.string.ticket_purchasing_failed) + ":\n" + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), com.ixvatro.MdvCompanion.R.string.ticket_purchasing_failed, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), com.ixvatro.MdvCompanion.R.string.ticket_purchasing_failed, Toast.LENGTH_LONG).show();
                }

                errorAction.removeCallbacks(errorViewScaleAnimation);
            }
        });

        // Created with repeat on, so each run schedules another pulse.
        errorViewScaleAnimation = new ScaleAnimationRunnable(errorAction, true);
    }

    Runnable errorViewScaleAnimation = null;

    /**
     * Starts the purchase of the given ticket. Asks the user to pick a ticketing backend when
     * several are available and none is selected, asks for authentication when the backend
     * requires it, opens the additional options screen when the ticket has options, and
     * otherwise places the ticket in the shopping cart (or purchases it directly when the
     * backend does not manage purchased tickets).
     *
     * @param ticket the selected ticket
     */
    private void initiatePurchaseProcess(Ticket ticket) {

        // The picker is shown only when no backend is chosen and more than one is offered. With
        // exactly one backend and none chosen, the code falls through, and the selected backend
        // passed to the manager is null.
        if (ticket.getSelectedTicketingBackend() == null && ticket.getTicketingBackends() != null && ticket.getTicketingBackends().length > 1) {

            ticketAboutToPurchased = ticket;
            // The picker's OK button calls onTicketClicked again, which re-enters this method with
            // the chosen backend set.
            showDialog(DIALOG_SELECT_TICKETING_BACKEND);

        } else if (ticketingManager.supportsPurchasedTicketsManagement(ticket.getSelectedTicketingBackend())) {
            // If the user may not use the backend yet, the ticket waits in ticketAboutToPurchased
            // until the login dialog reports success, which then adds it to the cart.
            if (ticketingManager.userIsAllowedToUseTicketingSystem(ticket.getSelectedTicketingBackend())) {
                // Each purchase gets its own copy of the list's ticket: its sale writes the sold
                // ticket's number and validity on it.
                ticket = new Ticket(ticket);
                // Null and empty option lists both take this path; the other branch is for one or
                // more options.
                if (ticket.getTicketOptions() == null || ticket.getTicketOptions().size() <= 0) {
                    // The listener is empty, and the ticket is added to the cart right after this
                    // call without waiting for onFinished.
                    ticketingManager.verifyTicketOptions(ticket, new IGenericProgressListener() {
                        @Override
                        public void onProgress(long current, long max) {

                        }

                        @Override
                        public void onStarted() {

                        }

                        @Override
                        public void onFinished(boolean success, String msg) {

                        }
                    });

                    if (shoppingCartView != null) {
                        // The cart view is updated at once, and the manager's cart as well;
                        // onShoppingCartChanged later also sets the view from the manager's list.
                        shoppingCartView.addItem(ticket);
                    }
                    ticketingManager.addToCart(ticket);

                } else if (ticket.getTicketOptions().size() > 0) {
                    ticketAboutToPurchased = ticket;
                    // The manager keeps the ticket as well, because onActivityResult reads it back
                    // from the manager when the options screen returns RESULT_OK.
                    ticketingManager.setTicketAboutToPurchase(ticket);

                    Intent i = new Intent(getActivity().getApplicationContext(), AdditionalTicketOptionsActivity.class);
                    // Tells the options screen whether a cart exists on this page;
                    // onActivityResult applies the same null test to choose between buying now and
                    // returning to the cart.
                    i.putExtra("key_shopping_cart", shoppingCartView == null ? false : true);
                    startActivityForResult(i, INTENT_REQUEST_CODE_ADDITIONAL_TICKET_OPTIONS);
                }
            } else {
                ticketAboutToPurchased = ticket;
                showDialog(DIALOG_AUTHENTICATION_REQUIRED);
            }
        } else if (ticket.getTicketOptions() != null && ticket.getTicketOptions().size() > 0) {
            ticketAboutToPurchased = ticket;
            ticketingManager.setTicketAboutToPurchase(ticket);
            Intent i = new Intent(getActivity().getApplicationContext(), AdditionalTicketOptionsActivity.class);
            i.putExtra("key_shopping_cart", shoppingCartView == null ? false : true);
            startActivityForResult(i, INTENT_REQUEST_CODE_ADDITIONAL_TICKET_OPTIONS);
        } else {
            ticketingManager.addToCart(ticket);
            // single ticket purchase...
            ticketingManager.purchaseTickets();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK from the cart screen changes the page; a cancel leaves it as it is.
        if (requestCode == INTENT_REQUEST_CODE_TICKET_PURCHASING) {
            if (resultCode == RESULT_OK) {
                showPurchasedTicketsTab();
            }
        } else if (requestCode == INTENT_REQUEST_CODE_TICKET_DETAILS) {
            if (purchasedTicketsView != null && dualPane) {
                // In dual pane the result code is used as the row index to select in the purchased
                // list.
                purchasedTicketsView.selectItemAtIndex(resultCode);
            } else {
                if (!dualPane && data != null && data.getExtras() != null) {
                    // Outside dual pane the details screen reports an action string; a delete
                    // reloads the purchased list, and a repurchase restarts the purchase with the
                    // ticket the manager holds as about to purchase.
                    String action = data.getStringExtra("com.ixvatro.template.TicketDetailsActivity.result");
                    if (action != null && action.equals("com.ixvatro.template.TicketDetailsActivity.action.TICKET_DELETE")) {
                        ticketingManager.loadPurchasedTickets();
                    } else if (action != null && action.equals("com.ixvatro.template.TicketDetailsActivity.action.TICKET_REPURCHASE")) {
                        initiatePurchaseProcess(ticketingManager.getTicketAboutToPurchase());
                    }
                }
            }
        } else if (requestCode == INTENT_REQUEST_CODE_ADDITIONAL_TICKET_OPTIONS) {
            if (resultCode == RESULT_OK) {
                // With a cart on the page the ticket stays in it and the available page is shown;
                // without a cart it is bought at once.
                ticketingManager.addToCart(ticketingManager.getTicketAboutToPurchase());
                // single ticket purchase...
                if (shoppingCartView == null) {
                    ticketingManager.purchaseTickets();
                } else {
                    showAvailableTicketsTab();
                }
            }
        }

    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // Both actions work on the ticket that was long-clicked; a repurchase runs the manager's
        // copy through the full purchase path, including the backend, login and options checks.
        if (item.getItemId() == MENU_ITEM_DELETE_PURCHASED_TICKET) {
            // delete ticket...
            ticketingManager.deletePurchasedTicket(selectedPurchasedTicket);
        } else if (item.getItemId() == MENU_ITEM_PURCHASE_AGAIN_TICKET) {
            Ticket ticket = ticketingManager.purchaseTicketAgain(selectedPurchasedTicket);
            initiatePurchaseProcess(ticket);
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only the purchased list gets a menu. When the manager reports no actions for the ticket,
        // neither a header nor any items are added.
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

    /** This page's dialogs are built here, not by the activity (whose ids 1-6 are HERMES's). */
    @Override
    protected void showDialog(int dialogID) {
        // No dialog is kept or reused; each call builds a new one.
        onCreateDialog(dialogID, null).show();
    }

    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;

        if (id == DIALOG_ID_PURCHASING_FAILED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity().getApplicationContext());
            builder.setMessage(R.string.ticket_purchasing_failed);
            builder.setTitle(R.string.error);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog = builder.create();

        } else if (id == DIALOG_AUTHENTICATION_REQUIRED) {
            // The manager builds the login dialog for the pending ticket. A login adds that ticket
            // to the cart once and clears the field, and an exception clears it so a later login
            // adds nothing.
            dialog = ticketingManager.createAuthenticationView(getContext(), new AuthenticatorCallback() {
                @Override
                public void onExceptionThrown(MobileTicketingException ex) {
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
                    }
                }
            }, ticketAboutToPurchased);
        } else if (id == DIALOG_ID_THIRD_PARTY_APP_NOT_FOUND) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.information);
            String missingApp = getString(R.string.ticketing_missing_app);
            // An empty name is used when missingAppName is null, since String.replace rejects a
            // null replacement; it comes from an intent extra that may be absent.
            missingApp = missingApp.replace("$APP_NAME$", missingAppName != null ? missingAppName : "");
            builder.setMessage(missingApp);
            builder.setPositiveButton(R.string.google_play, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // The market scheme opens a store app; if no app handles it, the web
                        // address of the same store page is opened instead.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + missingAppPackageName)));
                    } catch (ActivityNotFoundException ane1) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + missingAppPackageName)));
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);

            dialog = builder.create();
        } else if (id == DIALOG_SELECT_TICKETING_BACKEND) {
            // One icon button is shown for each offered backend. The icon array is read with the
            // same index as the backend array, so it must have at least as many entries.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("Select ticketing backend:");

            LinearLayout ll = new LinearLayout(getActivity().getApplicationContext());
            ll.setOrientation(LinearLayout.HORIZONTAL);

            for (int i = 0; i < ticketAboutToPurchased.getTicketingBackends().length; i++) {
                final String backend = ticketAboutToPurchased.getTicketingBackends()[i];
                int resID = ticketAboutToPurchased.getTicketingBackendIconResId()[i];

                ImageButton imageButton = new ImageButton(getContext());
                imageButton.setImageResource(resID);
                imageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap only records the backend on the pending ticket. For backends {"a",
                        // "b"}, tapping the second sets "b", and OK then continues with "b"; OK
                        // without a tap leaves it null, so the picker appears again.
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
                    final Ticket ticket = ticketAboutToPurchased;
                    availableTicketsListViewListener.onTicketClicked(null, ticket);
                }
            });

            dialog = builder.create();
        }

        return dialog;
    }


    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // Any options item that reaches this fragment leads back; returning false leaves the event
        // unconsumed.
        getActivity().onBackPressed();
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The library keeps the host activity in a static field set here.
        EOSUptradeLib.activity = getActivity();
        // At a display density of 2.0, 10 dp becomes 20 pixels.
        activityPadding = UIHelper.convertDpToPixelAsInt(10, getContext());
        // Counted with the ticketing screens, so closing one of them leaves the manager set up.
        instanceCounter.incrementAndGet();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The manager is a shared singleton: only the last of its users (this page and the
        // ticketing screens) tears it down.
        if (instanceCounter.decrementAndGet() == 0 && ticketingManager.isTicketingEnabled()) {
            ticketingManager.teardown();
        }

        // Analytics is stopped on each destroy; initLayout starts it only when a tracking id is
        // configured.
        StateManager.getInstance().stopGoogleAnalytics();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The listener is removed so manager events stop reaching a paused page. It is added back
        // in onResume.
        this.ticketingManager.removeTicketingListener(this);
        // The condition matches the registration in onResume exactly; unregistering a receiver
        // that was never registered throws IllegalArgumentException.
        if (ticketingManager.isTicketingEnabled() && ticketingManager.supportsPurchasedTicketsManagement(null)) {
            getActivity().unregisterReceiver(timeTickReceiver);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // rootView must be assigned before initLayout, which looks up the pager and the indicator
        // in it.
        rootView = inflater.inflate(R.layout.fragment_ticket_list_fragment, null);

        initLayout();

        // The toolbar is pinned while this page shows, so it does not scroll away with the ticket
        // lists.
        changeAppBarScrollability(false);

        return rootView;
    }

    // Sets whether the toolbar scrolls away together with the page content
    protected void changeAppBarScrollability(boolean canScroll) {
        // Expects a toolbar with id main_toolbar in the host activity, laid out inside an
        // AppBarLayout so that the cast holds.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.main_toolbar);

        AppBarLayout.LayoutParams p = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        if (canScroll) {
            p.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS | AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
        } else {

            // A flag value of 0 turns scrolling off, so the toolbar stays in place.
            p.setScrollFlags(0);
        }
        // Setting the params again is what applies the changed flags.
        toolbar.setLayoutParams(p);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void initLayout() {
        // Runs once from onCreateView: it sets the title, builds the progress view, prepares the
        // manager, the pager, the indicator and the error view, loads backend data, then starts
        // analytics.
        super.initLayout();

        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.ticket_purchase));

        rootView.findViewById(R.id.line_disruption_list_root);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;

        params.rightMargin = activityPadding;
        params.bottomMargin = activityPadding / 2;
        params.topMargin = activityPadding / 2;

        progressBarAction = new ProgressViewWithText(getActivity().getApplicationContext());
        progressBarAction.setText(R.string.purchasing);
        progressBarAction.setLayoutParams(params);

        getArguments();

        if (ticketingManager.isTicketingEnabled()) {
            try {
                // Gives the manager the application context before the pager's pages start
                // loading; a failure is logged and setup goes on.
                ticketingManager.inject(getActivity().getApplicationContext());
            } catch (MobileTicketingException e) {
                MDVLogger.e("TicketingBaseActivity", e.getLocalizedMessage(), e);
            }
        }

        PagerAdapter adapter;

        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.ticket_view_pager);

        // The same test decides the pager's page count, the indicator's visibility and the time
        // tick receiver, so these three agree with each other.
        if (ticketingManager.isTicketingEnabled() && ticketingManager.supportsPurchasedTicketsManagement(null)) {
            adapter = new TicketsPagerAdapterWithTicketingSupport(specificTrip);
        } else {
            adapter = new TicketsPagerAdapter(specificTrip);
        }

        viewPager.setAdapter(adapter);

        TitlePageIndicator titlePageIndicator = (TitlePageIndicator) rootView.findViewById(R.id.titles);

        // With one page there is nothing to switch between, so the title indicator is hidden.
        if (ticketingManager.isTicketingEnabled() && ticketingManager.supportsPurchasedTicketsManagement(null)) {
            titlePageIndicator.setViewPager(viewPager);
        } else {
            titlePageIndicator.setVisibility(View.GONE);
        }

        initErrorView();

        // Some backends need mapping data from assets. The two stop-mapping types read the lines
        // of stopid2kvp.csv, and VBSWebTicketing reads vbsticketing_tickets.csv as UTF-8. A
        // failure is printed, that backend is skipped, and the loop continues.
        for (TicketingManager.TicketingBackend backend : ticketingManager.getTicketingBackends()) {
            if (backend.mobileTicketing instanceof HandyTicketDEAppTicketing) {
                try {
                    HandyTicketDEAppTicketing ticketing = (HandyTicketDEAppTicketing) backend.mobileTicketing;
                    InputStream in = getActivity().getApplicationContext().getAssets().open("stopid2kvp.csv");
                    ArrayList<String> lines = TextHelper.readByLine(in);
                    ticketing.loadStopID2KVP(lines);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (backend.mobileTicketing instanceof com.ixvatro.efa.ticketing.handyticketdelib.HandyTicketDELib) {
                try {
                    HandyTicketDELib ticketing = (HandyTicketDELib) backend.mobileTicketing;
                    InputStream in = getActivity().getApplicationContext().getAssets().open("stopid2kvp.csv");
                    ArrayList<String> lines = TextHelper.readByLine(in);
                    ticketing.loadStopID2KVP(lines);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (backend.mobileTicketing instanceof VBSWebTicketing) {
                try {
                    VBSWebTicketing ticketing = (VBSWebTicketing) backend.mobileTicketing;
                    ArrayList<String> lines = TextHelper.readByLine(getActivity().getApplicationContext().getAssets().open("vbsticketing_tickets.csv"), "UTF-8");
                    ticketing.loadTicketMapping(lines);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        String analyticsUA = AppConfig.getInstance().GoogleAnalytics_UA;
        // Analytics starts only for a non-null, non-empty tracking id.
        if (analyticsUA != null && analyticsUA.length() > 0) {
            StateManager.getInstance().startGoogleAnalytics(analyticsUA, getActivity().getApplication());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        StateManager.getInstance().changeToState("Trip.Tickets");

        // Paired with the removal in onPause, so callbacks arrive only while the page is resumed.
        ticketingManager.addTicketingListener(this);

        if (isOnlyForRedirect) {
            getActivity().onBackPressed();
        }

        StateManager.getInstance().changeToState(STATE_TICKET_LIST);

        if (ticketingManager.isTicketingEnabled()) {
            if (ticketingManager.isPurchasingGoingOn()) {
            }

            if (shoppingCartView != null) {
                // Re-syncs the cart view with the manager, which may have changed while another
                // screen was in front.
                shoppingCartView.setItems(ticketingManager.getTicketsInShoppingCart());
            }

            // A one-click purchase runs when a ticket is waiting under that global key and at
            // least one backend exists. The key is removed first, so the purchase runs once.
            if ((ticketingManager.getTicketingBackends().size() > 0) && GlobalDataManager.getInstance().hasGlobalValue("TabbedTicketingActivity.OneClickPurchase")) {
                TicketingManager.TicketingBackend backend = ticketingManager.getTicketingBackends().get(0);
                Ticket ticket = (Ticket) GlobalDataManager.getInstance().getGlobalValue("TabbedTicketingActivity.OneClickPurchase");
                GlobalDataManager.getInstance().removeGlobalValue("TabbedTicketingActivity.OneClickPurchase");
                // The first backend is chosen, so the backend picker is skipped.
                ticket.setSelectedTicketingBackend(backend.mobileTicketing.getName());
                initiatePurchaseProcess(ticket);
                // The next resume, after the screen this purchase opens, sends the user back.
                isOnlyForRedirect = true;
            }
        }

        if (ticketingManager.isTicketingEnabled() && ticketingManager.supportsPurchasedTicketsManagement(null)) {
            // Registered on the host activity; onPause unregisters it under the same condition.
            getActivity().registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        }
    }

    protected void showAvailableTicketsTab() {
        ViewPager pager = (ViewPager) rootView.findViewById(R.id.ticket_view_pager);
        // Index 0 is the available-tickets page in both adapters.
        pager.setCurrentItem(0, true);
    }

    protected void showPurchasedTicketsTab() {
        ViewPager pager = (ViewPager) rootView.findViewById(R.id.ticket_view_pager);
        // Index 1 is the purchased page; ViewPager clamps an index past the last page, so with the
        // single-page adapter this stays on page 0.
        pager.setCurrentItem(1, true);
    }

    /**
     * In dual pane the ticket is drawn into a container that is looked up by the name "ticket".
     * getIdentifier returns 0 when no such id exists, and then nothing happens. Otherwise the
     * details screen opens at the given position.
     */
    protected void showTicket(Ticket ticket, int position, long id) {
        if (dualPane) {
            int resId = getResources().getIdentifier("ticket", "id", getActivity().getPackageName());
            if (resId > 0) {
                LinearLayout ticketView = (LinearLayout) rootView.findViewById(resId);
                // The previous ticket's view is removed so only the chosen one is shown.
                ticketView.removeAllViews();
                LinearLayout ll = ticketingManager.createTicketView(getContext(), ticket, null);
                ticketView.addView(ll);

                purchasedTicketsView.selectItemAtIndex(position);
            }

        } else {
            Intent i = new Intent(getActivity().getApplicationContext(), TicketDetailsActivity.class);
            i.putExtra(INTENT_EXTRA_TICKET_INDEX, Integer.valueOf(position));
            startActivityForResult(i, INTENT_REQUEST_CODE_TICKET_DETAILS);
        }
    }

    /**
     * Pulses a view. It shrinks to 80% around its centre for 50 ms, then grows from full size to
     * 120% for 50 ms. Without fill-after it is drawn at normal size again at the end.
     */
    class ScaleAnimationRunnable implements Runnable {
        View view;
        boolean repeat;

        public ScaleAnimationRunnable(View view, boolean repeat) {
            this.view = view;
            this.repeat = repeat;
        }

        @Override
        public void run() {
            ScaleAnimation a = new ScaleAnimation(1.0f, 0.8f, 1.0f, 0.8f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            a.setDuration(50);
            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    ScaleAnimation as = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                    as.setDuration(50);
                    view.startAnimation(as);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            view.startAnimation(a);

            if (repeat) {
                // Each run with repeat on posts a new instance to the same view 15000 ms (15 s)
                // later, carrying the same flag, so the pulse recurs every 15 seconds.
                view.postDelayed(new ScaleAnimationRunnable(view, repeat), 15000);
            }
        }
    }


    /**
     * Pager adapter with a single page showing the available tickets.
     */
    private class TicketsPagerAdapter extends PagerAdapter {
        /**
         * Copied at construction, so the page keeps the value that specificTrip had when the
         * adapter was created.
         */
        private final boolean specificTrip;

        public TicketsPagerAdapter(boolean specificTrip) {
            this.specificTrip = specificTrip;
        }

        /**
         * Removes the view that instantiateItem returned as the page object.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((LinearLayout) object);
        }

        @Override
        public int getCount() {
            // A single page, so no title indicator is used.
            return 1;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            LinearLayout scrollView = null;
            scrollView = createAvailableTicketsScrollView();
            ((ViewPager) container).addView(scrollView, 0);
            // Waiting until the manager answers through onAvailableTicketsLoaded or
            // onTicketingError.
            availableTicketsListView.setStateWaiting();

            // Both branches pass the "SelectedTrip" global value, so this page loads for the
            // selected trip whatever specificTrip holds.
            if (specificTrip) {
                Trip t = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
                ticketingManager.loadAvailableTickets(t, getActivity().getApplicationContext());
            } else {
                Trip t = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
                ticketingManager.loadAvailableTickets(t, getActivity().getApplicationContext());
            }

            return scrollView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is its own view, so identity is enough.
            return view == (LinearLayout) object;
        }

    }

    /**
     * Pager adapter with one page for the available tickets and one for the purchased tickets.
     */
    private class TicketsPagerAdapterWithTicketingSupport extends PagerAdapter {
        /**
         * Page indices matching showAvailableTicketsTab and showPurchasedTicketsTab.
         */
        public static final int ITEM_INDEX_AVAILABLE_TIckets = 0;
        public static final int ITEM_INDEX_PURCHASED_TICKETS = 1;
        private final boolean specificTrip;

        public TicketsPagerAdapterWithTicketingSupport(boolean specificTrip) {
            this.specificTrip = specificTrip;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((LinearLayout) object);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        @SuppressLint("DefaultLocale")
        public CharSequence getPageTitle(int position) {
            // Titles for the indicator, in upper case; a position other than 0 or 1 gets an empty
            // title.
            return position == 0 ? getString(R.string.available).toUpperCase() : position == 1 ? getString(R.string.purchased).toUpperCase() : "";
        }

        @Override
        public Object instantiateItem(View container, int position) {
            LinearLayout layout = null;
            // The available page wires the list, the cart and the disclaimer, fixes dualPane, and
            // starts loading. The purchased page wires its list and starts loading purchased
            // tickets.
            if (position == ITEM_INDEX_AVAILABLE_TIckets) {
                layout = (LinearLayout) ((LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.available_tickets, null, false);
                availableTicketsListView = (AvailableTicketsListView) layout.findViewById(R.id.ticket_list);
                availableTicketsListView.setListener(availableTicketsListViewListener);

                if (ticketingManager.isTicketingEnabled()) {
                    availableTicketsListView.setInteractiveViews(true);
                } else {
                    availableTicketsListView.setInteractiveViews(false);
                }

                shoppingCartView = (ShoppingCart) layout.findViewById(R.id.shopping_cart);
                shoppingCartView.setCallback(shoppingCartViewCallback);
                // Filled from the manager so that a page rebuilt by the pager shows the current
                // cart.
                shoppingCartView.setItems(ticketingManager.getTicketsInShoppingCart());

                LinearLayout disclaimer = ticketingManager.createShoppingCartDisclaimerView(getContext());
                if (disclaimer != null) {
                    shoppingCartView.setDisclaimer(disclaimer);
                }

                // Dual pane is chosen by the concrete type of the cart view in the inflated
                // layout: a ShoppingCartView there means the cart is shown beside the lists.
                dualPane = shoppingCartView instanceof ShoppingCartView;
                availableTicketsListView.setStateWaiting();
                if (specificTrip) {
                    Trip t = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
                    ticketingManager.loadAvailableTickets(t, getActivity().getApplicationContext());
                } else {
                    ticketingManager.loadAvailableTickets(null, getActivity().getApplicationContext());
                }
            } else if (position == ITEM_INDEX_PURCHASED_TICKETS) {

                layout = (LinearLayout) ((LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.purchased_tickets, null, false);
                purchasedTicketsView = (PurchasedTicketsListView) layout.findViewById(R.id.ticket_list);
                // Registered so that context menu requests for this view reach
                // onCreateContextMenu.
                registerForContextMenu(purchasedTicketsView);

                purchasedTicketsView.setStateWaiting();
                // Results arrive through onPurchasedTicketsLoaded or as a
                // PurchasedTicketsLoadingException in onTicketingError.
                ticketingManager.loadPurchasedTickets();

                purchasedTicketsView.setCallback(new PurchasedTicketsListView.PurchasedTicketsListViewCallback() {
                    @Override
                    public void onTicketClicked(View view, Ticket ticket, int position, long id) {
                        showTicket(ticket, position, id);
                    }

                    @Override
                    public void onTicketLongClicked(View view, Ticket ticket) {
                        // Stored before the menu opens, because onCreateContextMenu reads it to
                        // pick the menu's actions.
                        selectedPurchasedTicket = ticket;
                        getActivity().openContextMenu(view);
                    }
                });
            }

            ((ViewPager) container).addView(layout, 0);

            return layout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {

            return view == (LinearLayout) object;
        }

    }

    /**
     * Reloads for the "SelectedTrip" global value without setting the waiting state; the result
     * arrives through onAvailableTicketsLoaded.
     */
    public void reloadAvailableTickets() {
        Trip t = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
        ticketingManager.loadAvailableTickets(t, getActivity().getApplicationContext());
    }

}

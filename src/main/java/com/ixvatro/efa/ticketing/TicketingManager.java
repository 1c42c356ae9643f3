/*
 * Coordinates a configurable set of ticketing backends behind one singleton, each backend pairing
 * a MobileTicketing service with its UI and optional settings. The constructor builds the backends
 * from the app config. inject must then be called with a Context before any loading: it creates
 * storage, drops backends whose storage setup fails, sets the locale and creates the shared result
 * objects sized to the surviving backend count. Calls about a single ticket are routed to the
 * backend whose name equals the ticket's selected backend. Loading purchased or available tickets
 * fans out to every backend on a background thread, and the shared results count the answers and
 * notify listeners once every backend has answered. Purchasing moves the shopping cart into a
 * queue and buys one ticket at a time, with each purchase callback starting the next purchase and
 * reporting progress to listeners.
 */
package com.ixvatro.efa.ticketing;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.LinearLayout;

import com.ixvatro.common.ui.views.MDVPreferenceCategory;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GenericCollectionLoaderListener;
import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketDE;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketDESettings;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketDEUI;
import com.ixvatro.efa.ticketing.HandyTicketDEApp.HandyTicketDEAppTicketing;
import com.ixvatro.efa.ticketing.HandyTicketDEApp.HandyTicketDEAppTicketingUI;
import com.ixvatro.efa.ticketing.atlas.AtlasTicketing;
import com.ixvatro.efa.ticketing.atlas.AtlasTicketingUI;
import com.ixvatro.efa.ticketing.availableTickets.AvailableTicketsLoader;
import com.ixvatro.efa.ticketing.dummy.AsyncDummyMobileTicketing;
import com.ixvatro.efa.ticketing.dummy.AsyncDummySettings;
import com.ixvatro.efa.ticketing.dummy.AsyncDummyUI;
import com.ixvatro.efa.ticketing.eosuptradelib.EOSUptradeLib;
import com.ixvatro.efa.ticketing.eosuptradelib.EOSUptradeLibTicketingUI;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;
import com.ixvatro.efa.ticketing.handyticketdelib.HandyTicketDELib;
import com.ixvatro.efa.ticketing.handyticketdelib.HandyTicketDELibUI;
import com.ixvatro.efa.ticketing.mvgvendingmachine.MVGQRCodeTicketing;
import com.ixvatro.efa.ticketing.mvgvendingmachine.MVGQRCodeTicketingUI;
import com.ixvatro.efa.ticketing.sbbmobile.SBBMobileTicketing;
import com.ixvatro.efa.ticketing.sbbmobile.SBBMobileTicketingUI;
import com.ixvatro.efa.ticketing.vbswebticketing.VBSWebTicketing;
import com.ixvatro.efa.ticketing.vbswebticketing.VBSWebTicketingSettings;
import com.ixvatro.efa.ticketing.vbswebticketing.VBSWebTicketingUI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Single instance implementing ITicketingManager. All UI and service work is delegated to the
 * registered backends, while this class keeps the cart, the purchase queue, the purchased tickets
 * and the available-ticket cache.
 */
public class TicketingManager implements ITicketingManager {

  public static final String LOG_TAG    = "Ticketing";

  public static final String LOG_TAG_UI = "TicketingUI";

  /**
   * One configured backend. mobileTicketing is always set for a registered backend.
   * mobileTicketingUI is left null by addMobileTicketingBackend, and ticketingSettings is set only
   * for the HandyTicketDE, AsyncDummy and VBSWebTicketing kinds.
   */
  public class TicketingBackend {

    public MobileTicketing   mobileTicketing;

    public MobileTicketingUI mobileTicketingUI;

    public boolean           backendLoadedPurchasedTickets;

    public TicketingSettings ticketingSettings;
  }

  /**
   * Collects the purchased tickets that several backends report independently. size is the number
   * of answers expected, one per backend, and done counts the answers received so far.
   */
  public class PurchasedTicketsSharedResult {

    int size;

    /**
     * Atomic counter; compared against size by isDone.
     */
    AtomicInteger done = new AtomicInteger(0);

    Map<String, List<Ticket>> backendTickets = Collections.synchronizedMap(new HashMap<String, List<Ticket>>());

    List<Ticket>              purchasedTickets;

    public PurchasedTicketsSharedResult(int size) {
      this.purchasedTickets = Collections.synchronizedList(new ArrayList<Ticket>());
      this.size = size;
    }

    /**
     * Counts one backend answer per call and appends its tickets. When the count reaches size, the
     * list is published and sorted and listeners are notified once. Further calls are ignored
     * until reset. Example: with size 2, the first call makes done 1 and only stores tickets; the
     * second makes done 2 and fires onPurchasedTicketsLoaded.
     */
    public synchronized void addResult(List<Ticket> tickets) {

      if (!isDone()) {
        purchasedTickets.addAll(tickets);
        done.addAndGet(1);
        MDVLogger.d(LOG_TAG, "done=" + done + " size=" + size);
        if (isDone()) {
          // Assigns the list reference itself, so afterwards the manager and this result share one
          // list object; clearing it in reset also empties the manager's purchased tickets.
          TicketingManager.this.purchasedTickets = purchasedTickets;
          reorderTickets();
          MDVLogger.d(LOG_TAG, "POST PurchasedTicketsLoadedAppEvent");
          for (TicketingListener listener : ticketingListeners) {
            listener.onPurchasedTicketsLoaded(purchasedTickets);
          }
        }
      }
    }

    /**
     * Uses >= so that a result sized 0, when no backends are registered, counts as done from the
     * start; addResult then ignores every call.
     */
    public synchronized boolean isDone() {
      return done.get() >= size;
    }

    /**
     * Errors are forwarded to listeners but do not count as an answer, so a backend that only
     * reports an error leaves the result unfinished.
     */
    public synchronized void reportError(MobileTicketingException e) {

      for (TicketingListener listener : ticketingListeners) {
        listener.onTicketingError(e);
      }

    }

    /**
     * Clears the list in place rather than replacing it, keeping the reference shared with the
     * manager.
     */
    public void reset() {
      done.set(0);
      purchasedTickets.clear();
    }
  }

  /**
   * Variant for available tickets that tracks answers for one trip at a time, the most recently
   * reported one, while keeping lists for earlier trips in its map.
   */
  public class AvailableTicketsSharedResult extends PurchasedTicketsSharedResult {

    Trip                   localTrip;

    Map<Trip, List<Ticket>> availableTicketsOfTrip = Collections.synchronizedMap(new HashMap<Trip, List<Ticket>>());

    Trip dummyTrip = new Trip();

    public AvailableTicketsSharedResult(int size) {
      super(size);
    }

    /**
     * Appends one backend's tickets to the list for the trip and counts the answer. Reporting a
     * different trip restarts the count at 0 first. Example: with two backends, A reports trip X
     * (done 1), then B reports X (done 2), and listeners get X's combined list. If B had reported
     * Y instead, the count would restart and Y would need two answers of its own.
     */
    public synchronized void addResult(Trip trip, List<Ticket> tickets, boolean sendAppEvents) {
      MDVLogger.d(LOG_TAG, "AvailableTicketsSharedResult#add  #tickets " + tickets.size()
          + " trip: " + trip);

      if (trip == null) {
        trip = dummyTrip;
      }

      // Compares by reference, so a distinct Trip object for the same journey is treated as a new
      // trip and restarts the count.
      if (localTrip != trip) {
        this.done.set(0);
      }

      localTrip = trip;
      // An existing list is extended, so repeated answers for a trip accumulate rather than
      // replace earlier tickets.
      List<Ticket> at = availableTicketsOfTrip.get(trip);
      if (at == null) {
        at = new ArrayList<Ticket>();
      }

      at.addAll(tickets);

      if (!isDone()) { // count each backend's answer for the trip until all have
                       // answered
        this.done.addAndGet(1);
      }
      // Stored on every call because a newly created list is not yet in the map.
      availableTicketsOfTrip.put(localTrip, at);
      if (isDone()) {
        MDVLogger.d(LOG_TAG, "AvailableTicketsSharedResult#isDone  #tickets " + tickets.size()
            + " trip: " + trip);
        // The manager's cache is updated only once all backends have answered, and it receives
        // every trip held here, not only the current one.
        TicketingManager.this.availableTicketsOfTrip.putAll(availableTicketsOfTrip);
        if (sendAppEvents) {
          for (TicketingListener listener : ticketingListeners) {
            listener.onAvailableTicketsLoaded(availableTicketsOfTrip.get(localTrip));
          }
        }
      }
    }

    /**
     * Returns null when no backend has reported for the trip.
     */
    public List<Ticket> getTicketsOfTrip(Trip trip) {
      return availableTicketsOfTrip.get(trip == null ? dummyTrip : trip);
    }

    @Override
    public void reset() {
      done.set(0);
      localTrip = null;
      availableTicketsOfTrip.clear();
    }

    /**
     * The count belongs to the most recently reported trip, so this checks that the count is
     * complete and that some list exists for the requested trip.
     */
    public boolean resultAvailable(Trip trip) {
      return isDone()
          && availableTicketsOfTrip.containsKey(trip == null ? dummyTrip : trip);
    }

  }

  /**
   * Registration order follows the config. The list and the name-keyed map below must stay in
   * step, which every method that adds or removes backends does.
   */
  List<TicketingBackend>       ticketingBackends    = new ArrayList<TicketingBackend>();

  Map<String, TicketingBackend> ticketingBackendsMap = new HashMap<String, TicketingBackend>();

  /**
   * Created when the class loads, so the constructor reads AppConfig at that moment.
   */
  private static final TicketingManager INSTANCE            = new TicketingManager();

  /**
   * Null until the first inject and again after teardown; a non-null value means backend storage
   * is already initialised.
   */
  TicketingStorageManager               storageManager      = null;

  @Deprecated
  MobileTicketing                       mobileTicketing     = null;

  @Deprecated
  MobileTicketingUI                     mobileTicketingUI   = null;

  @Deprecated
  TicketingSettings                     ticketingSettings   = null;


  /**
   * Plain list of tickets the user has chosen but not yet bought.
   */
  List<Ticket>                          ticketsInShoppingCart = new ArrayList<Ticket>();

  /**
   * May be replaced by the list of PurchasedTicketsSharedResult once all backends have reported.
   */
  List<Ticket>                          purchasedTickets      = Collections
                                                              .synchronizedList(new ArrayList<Ticket>());

  /**
   * Purchase queue. The head is the ticket currently being bought, and each finished purchase
   * removes its ticket and starts the next one.
   */
  List<Ticket>                          ticketsToPurchase     = Collections
                                                              .synchronizedList(new ArrayList<Ticket>());

  List<String>                           purchasedTicketsLoadedBackends = new ArrayList<String>();

  /**
   * Cache of available tickets per trip, filled by AvailableTicketsSharedResult and cleared by
   * trafficNetworkChanged and teardown.
   */
  Map<Trip,List<Ticket>>                availableTicketsOfTrip = new HashMap<Trip, List<Ticket>>();

  /**
   * True from purchaseTickets until the queue runs empty.
   */
  private boolean                       purchasingGoingOn    = false;

  Ticket                                ticketAboutToPurchase = null;

  Ticket                                displayedTicket     = null;

  /**
   * Both shared results are created by inject and are null before it and after teardown.
   */
  PurchasedTicketsSharedResult purchasedTicketsSharedResult;

  AvailableTicketsSharedResult availableTicketsSharedResult;

  /**
   * Latest progress event sent to listeners during a purchase run.
   */
  private TicketPurchaseProgressUpdateArgs currentTicketPurchaseProgressUpdateArgs;

  @Deprecated
  Trip dummyAvailableTrip = new Trip();

  /**
   * Listeners are notified from background threads while others may register or unregister; a
   * copy-on-write set allows that iteration and ignores duplicate registrations.
   */
  private final Set<ITicketingManager.TicketingListener> ticketingListeners = new CopyOnWriteArraySet<ITicketingManager.TicketingListener>();


  /**
   * Builds the backends named in AppConfig; storage and locale are set up later by inject.
   */
  protected TicketingManager() {
    String[] ticketingBackendsConfig = AppConfig.getInstance().Ticketing_Backends;
    createTicketingBackend(ticketingBackendsConfig);
  }

  public static ITicketingManager getInstance() {
    return INSTANCE;
  }

  @Override
  public void addTicketingListener(TicketingListener r) {
    ticketingListeners.add(r);
  }

  @Override
  public void removeTicketingListener(TicketingListener r) {
    if (ticketingListeners != null) {
      ticketingListeners.remove(r);
    }
  }

  /**
   * Returns false when no backend matches the ticket's selected backend.
   */
  @Override
  public boolean additionalTicketOptionsFooterViewEnabled(Ticket ticket) {
    boolean retVal = false;
    for (TicketingBackend backend : ticketingBackends) {
      if (backend.mobileTicketing.getName().equals(ticket.getSelectedTicketingBackend())) {
        retVal = backend.mobileTicketingUI.additionalTicketOptionsFooterViewEnabled(ticket);
        break;
      }

    }
    return retVal;
  }

  /**
   * Registers a service without a UI or settings. A backend with an existing name replaces the map
   * entry while both stay in the list.
   */
  protected void addMobileTicketingBackend(MobileTicketing mobileTicketing) {
    TicketingBackend tb = new TicketingBackend();
    tb.mobileTicketing = mobileTicketing;
    ticketingBackends.add(tb);
    ticketingBackendsMap.put(tb.mobileTicketing.getName(), tb);
  }

  @Override
  public void addToCart(Ticket t) {
    this.ticketsInShoppingCart.add(t);
    MDVLogger.d(LOG_TAG, "POST TicketPlacedInShoppingCartAppEvent");
    for (TicketingListener listener : ticketingListeners) {
      listener.onTicketPlacedInShoppingCart();
      listener.onShoppingCartChanged(getTicketsInShoppingCart());
    }

  }

  @Override
  public void clearShoppingCart() {
    ticketsInShoppingCart.clear();
    for (TicketingListener listener : ticketingListeners) {
      listener.onShoppingCartChanged(getTicketsInShoppingCart());
    }
  }

  /**
   * Returns null when no backend matches or when the user is already authenticated with the
   * matching backend; otherwise the backend's welcome view is returned.
   */
  @Override
  public Dialog createAuthenticationView(Context context, AuthenticatorCallback callback,
      Ticket ticket) {
    Dialog retVal = null;
    for (TicketingBackend backend : ticketingBackends) {
      if (backend.mobileTicketing.getName().equals(ticket.getSelectedTicketingBackend())
          && !backend.mobileTicketing.userIsAuthenticated()) {
        retVal = backend.mobileTicketingUI.generateWelcomeView(context, callback);
        break;
      }
    }
    return retVal;
  }

  /**
   * Chooses the backend for the purchase view. With exactly one backend it is used regardless of
   * the tickets' selected backend, and the result is null if that backend has no UI. With several
   * backends the first ticket's selected backend decides. An empty or null list gives null.
   */
  @Override
  public View createGenericTicketPurchaseButton(Context context, List<Ticket> ticketsToPurchase) {

    View retVal = null;
    TicketingBackend backend = null;
    if (ticketsToPurchase == null || ticketsToPurchase.size() == 0) {
      retVal = null;
    } else if (ticketingBackends.size() == 1
        && ticketingBackends.get(0).mobileTicketingUI != null) {
      retVal = ticketingBackends.get(0).mobileTicketingUI.generateCommonPurchaseView(context,
          ticketsToPurchase);
    } else if (ticketingBackends.size() != 1) {
      backend = ticketingBackendsMap.get(ticketsToPurchase.get(0)
          .getSelectedTicketingBackend());
      retVal = backend.mobileTicketingUI.generateCommonPurchaseView(context, ticketsToPurchase);
    } else if (ticketingBackends.size() == 1) {
      retVal = null;
    }

    return retVal;

  }


  /**
   * The header view comes from the backend selected by the first ticket; null when the list is
   * empty or that backend or its UI is unknown.
   */
  @Override
  public View createHeaderViewForTickets(Context context, List<Ticket> availableTickets) {
    if (availableTickets == null || availableTickets.size() == 0) {
      return null;
    } else {
      TicketingBackend backend = ticketingBackendsMap.get(availableTickets.get(0)
          .getSelectedTicketingBackend());
      if (backend == null || backend.mobileTicketingUI == null) {
        return null;
      } else {
        return backend.mobileTicketingUI.generateAvailableTicketsListHeaderView(context,
            availableTickets);
      }
    }
  }

  /**
   * Returns null rather than an empty list when no backend contributes a category.
   */
  @Override
  public List<PreferenceCategory> createPreferenceCategories(Context context,
      PreferenceScreen preferenceScreen) {

    List<PreferenceCategory> retVal = null;
    for (TicketingBackend backend : ticketingBackends) {
      PreferenceCategory pc = backend.mobileTicketingUI.generatePreferenceCatgory(context,
          preferenceScreen);
      if (pc != null) {
        if (retVal == null) {
          retVal = new ArrayList<PreferenceCategory>();
        }
        retVal.add(pc);
      }
    }

    return retVal;

  }

  /**
   * Asks each distinct backend in the cart for its disclaimer once, even when it has several
   * tickets there. The container is returned empty when no backend supplies one.
   */
  @Override
  public LinearLayout createShoppingCartDisclaimerView(Context context) {
    LinearLayout retVal = new LinearLayout(context);

    HashSet<String> backendsInShoppingCart = new HashSet<String>();
    for (Ticket ticket : ticketsInShoppingCart) {
      backendsInShoppingCart.add(ticket.getSelectedTicketingBackend());
    }

    for (String backendIdentifier : backendsInShoppingCart) {
      MobileTicketingUI ui = ticketingBackendsMap.get(backendIdentifier).mobileTicketingUI;
      LinearLayout view = ui.generateShoppingCartDisclaimer(context);
      if (view != null) {
        retVal.addView(view);
      }
    }

    return retVal;
  }

  /**
   * Maps each configured name to a backend. Most names match ignoring case, but Atlas,
   * HandyTicketDEApp and HandyTicketDELib must match exactly. Unknown names and failed reflective
   * creation leave mobileTicketing null, so nothing is registered for them.
   */
  protected void createTicketingBackend(String[] ticketingBackendsConfig) {

    if (ticketingBackendsConfig != null && ticketingBackendsConfig.length != 0) {
      for (String backend : ticketingBackendsConfig) {
        TicketingBackend r = new TicketingBackend();
        if ("HandyTicketDE".equalsIgnoreCase(backend)) {
          // The settings object reads the app preferences and is shared by the service and its UI.
          r.ticketingSettings = new HandyTicketDESettings(ProfileManager.getInstance()
              .getAppPreferences());
          r.mobileTicketing = new HandyTicketDE((HandyTicketDESettings) r.ticketingSettings);
          r.mobileTicketingUI = new HandyTicketDEUI((HandyTicketDESettings) r.ticketingSettings,
              (HandyTicketDE) r.mobileTicketing);
        } else if (backend.equals("Atlas")) {
          r.mobileTicketing = new AtlasTicketing();
          r.mobileTicketingUI = new AtlasTicketingUI();
        } else if (backend.equals("HandyTicketDEApp")) {
          r.mobileTicketing = new HandyTicketDEAppTicketing();
          r.mobileTicketingUI = new HandyTicketDEAppTicketingUI(
              (HandyTicketDEAppTicketing) r.mobileTicketing);
        } else if (backend.equals("HandyTicketDELib")) {
          r.mobileTicketing = new HandyTicketDELib();
          r.mobileTicketingUI = new HandyTicketDELibUI((HandyTicketDELib) r.mobileTicketing);
        } else if ("AsyncDummy".equalsIgnoreCase(backend)) {
          r.mobileTicketing = new AsyncDummyMobileTicketing();
          r.mobileTicketingUI = new AsyncDummyUI((AsyncDummyMobileTicketing) r.mobileTicketing);
          // This kind reads the efa preferences instead of the app preferences.
          r.ticketingSettings = new AsyncDummySettings(ProfileManager.getInstance()
              .getEfaPreferences());
        } else if ("SBBMobile".equalsIgnoreCase(backend)) {
          r.mobileTicketing = new SBBMobileTicketing();
          r.mobileTicketingUI = new SBBMobileTicketingUI((SBBMobileTicketing) r.mobileTicketing);
        } else if ("SBBMobileTripCalc".equalsIgnoreCase(backend)) {
          // Same classes as SBBMobile, with the service created with the flag set to true.
          r.mobileTicketing = new SBBMobileTicketing(true);
          r.mobileTicketingUI = new SBBMobileTicketingUI((SBBMobileTicketing) r.mobileTicketing);
        } else if ("MVGQRCode".equalsIgnoreCase(backend)) {
          r.mobileTicketing = new MVGQRCodeTicketing();
          r.mobileTicketingUI = new MVGQRCodeTicketingUI((MVGQRCodeTicketing) r.mobileTicketing);
        } else if ("VBSWebTicketing".equalsIgnoreCase(backend)) {
          r.ticketingSettings = new VBSWebTicketingSettings(ProfileManager.getInstance()
              .getAppPreferences());
          r.mobileTicketing = new VBSWebTicketing((VBSWebTicketingSettings) r.ticketingSettings);
          r.mobileTicketingUI = new VBSWebTicketingUI((VBSWebTicketing) r.mobileTicketing,
              (VBSWebTicketingSettings) r.ticketingSettings);
        } else if ("EOSUptradeLib".equalsIgnoreCase(backend)) {
          // the derived class is instantiated via reflection
          try {
            r.mobileTicketing = (MobileTicketing) Class.forName(
                EOSUptradeLib.EOSUPTRADE_DERIVED_CLASS).newInstance();
            // The UI is only created after the reflective instantiation succeeds; each failure is
            // logged and the name is skipped.
            r.mobileTicketingUI = new EOSUptradeLibTicketingUI();
          } catch (InstantiationException e) {
            MDVLogger.e(LOG_TAG, "Error while getting derived EOSLib via reflection!", e);
          } catch (IllegalAccessException e) {
            MDVLogger.e(LOG_TAG, "Error while getting derived EOSLib via reflection!", e);
          } catch (ClassNotFoundException e) {
            MDVLogger.e(LOG_TAG, "Error while getting derived EOSLib via reflection!", e);
          }
        }
        // Registered under getName, which is the key that every later lookup by a ticket's
        // selected backend uses. A second backend with the same name overwrites the map entry.
        if (r.mobileTicketing != null) {
          ticketingBackends.add(r);
          ticketingBackendsMap.put(r.mobileTicketing.getName(), r);
        }
      }
    }

  }

  /**
   * Null when no backend name matches the ticket's selected backend.
   */
  @Override
  public View createTicketOptionsView(Context context, Ticket ticket,
      AdditionalTicketOptionCallback c) {
    View retVal = null;

    for (TicketingBackend backend : ticketingBackends) {
      if (backend.mobileTicketing.getName().equals(ticket.getSelectedTicketingBackend())) {
        retVal = backend.mobileTicketingUI.generateAdditionalTicketOptionsView(context, ticket, c);
        break;
      }
    }

    return retVal;

  }

  /**
   * Null when no backend name matches the ticket's selected backend.
   */
  @Override
  public LinearLayout createTicketView(Context context, Ticket ticket,
      MobileTicketingUI.TicketDetailsViewCallback c) {
    LinearLayout retVal = null;
    for (TicketingBackend backend : ticketingBackends) {
      if (backend.mobileTicketing.getName().equals(ticket.getSelectedTicketingBackend())) {
        retVal = backend.mobileTicketingUI.generateTicketDetailsView(ticket, context, c);
        break;
      }
    }
    return retVal;
  }

  /**
   * Deletes in the background and then calls loadPurchasedTickets, which starts its own thread and
   * returns at once. onPostExecute therefore notifies listeners with the current list, whether or
   * not the delete succeeded, possibly before the reload has finished.
   */
  @Override
  public void deletePurchasedTicket(final Ticket ticket) {
    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

      @Override
      protected Void doInBackground(Void... params) {
        TicketingBackend backend = ticketingBackendsMap.get(ticket
            .getSelectedTicketingBackend());

        try {
          backend.mobileTicketing.deletePurchasedTicket(ticket);
          loadPurchasedTickets();
        } catch (MobileTicketingException e) {
          for (TicketingListener listener : ticketingListeners) {
            listener.onTicketingError(e);
          }
        }
        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        for (TicketingListener listener : ticketingListeners) {
          listener.onPurchasedTicketsLoaded(purchasedTickets);
        }
      }
    };
    task.execute();
  }

  /**
   * Looks up the backend by the ticket's selected backend name and asks whether the ticket is
   * shown after purchase.
   */
  @Override
  public boolean displayTicketAfterPurchase(Ticket ticket) {
    return ticketingBackendsMap.get( ticket.getSelectedTicketingBackend()).mobileTicketing.displayTicketAfterPurchase();
  }

  /**
   * True only if every backend reports generic available tickets; also true when none are
   * registered.
   */
  @Override
  public boolean genericAvailableTicketsPresent() {
    boolean retVal = true;
    for (TicketingBackend backend : ticketingBackends) {
      retVal = retVal && backend.mobileTicketing.genericAvailableTicketsPresent();
    }
    return retVal;
  }

  public AvailableTicketsSharedResult getAvailableTicketsSharedResult() {
    return availableTicketsSharedResult;
  }

  @Override
  public Ticket getDisplayedTicket() {
    return displayedTicket;
  }

  /**
   * Returns the live list, not a copy.
   */
  protected List<Ticket> getPurchasedTickets() {
    return purchasedTickets;
  }

  @Override
  public Ticket getTicketAboutToPurchase() {
    return ticketAboutToPurchase;
  }

  @Override
  public List<TicketActions> getTicketActions(Ticket ticket) {
    TicketingBackend backend = ticketingBackendsMap.get(ticket
        .getSelectedTicketingBackend());
    return backend.mobileTicketing.getTicketActions(ticket);
  }

  @Override
  public List<TicketingBackend> getTicketingBackends() {
    return ticketingBackends;
  }

  public Map<String, TicketingBackend> getTicketingBackendsMap() {
    return ticketingBackendsMap;
  }

  /**
   * Returns a copy so that listeners holding it are not affected by later cart changes.
   */
  @Override
  public List<ShoppingCart.ShoppingCartItem> getTicketsInShoppingCart() {
    List<ShoppingCart.ShoppingCartItem> retVal = new ArrayList<ShoppingCart.ShoppingCartItem>();
    retVal.addAll(ticketsInShoppingCart);

    MDVLogger.d(LOG_TAG, "#tickets in shopping card: " + ticketsInShoppingCart.size());
    return retVal;
  }

  /**
   * Sums the fares as a float and formats the total through a temporary Ticket. Example: fares 2.5
   * and 1.75 give 4.25, formatted by getFormattedFare.
   */
  public String getTotalFare() {
    float total = 0.0f;
    for (Ticket t : ticketsInShoppingCart) {
      total += t.getFare();
    }
    Ticket t = new Ticket();
    t.setFare(total);
    return t.getFormattedFare();
  }

  protected void handleException(Exception e) {
    MDVLogger.e(LOG_TAG, "Exception thrown", e);
  }

  /**
   * Must run before any loading. The first call initialises storage for every backend; later calls
   * only refresh the locale and recreate the shared results.
   */
  @Override
  public void inject(Context context) throws MobileTicketingException {

    if (context == null) {
      throw new NullPointerException("given context is null!");
    }

    // Backends whose storage setup fails are removed from both the list and the map. The last
    // error is thrown only after all backends have been tried. Example: with three backends and
    // one failure, two remain and the exception is thrown. Because storageManager is already set,
    // the next inject skips this block and creates results sized 2.
    if (storageManager == null) { // storageManager not set: first time initialisation for all
                                  // backends
      storageManager = new TicketingStorageManager(context);
      Exception reportException = null;
      for (Iterator<TicketingBackend> iter = ticketingBackends.iterator(); iter
          .hasNext();) {
        TicketingBackend backend = iter.next();
        try {
          backend.mobileTicketing.initStorageBackend(storageManager);
        } catch (Exception e) {
          // drop the failing backend; the last error is reported after all backends were tried
          ticketingBackendsMap.remove(backend.mobileTicketing.getName());
          iter.remove();
          reportException = e;
        }
      }
      if (reportException != null) {
        throw new MobileTicketingException(reportException);
      }
    }

    // Reapplied on every call, so a changed device locale reaches all backends.
    for (Iterator<TicketingBackend> iter = ticketingBackends.iterator(); iter.hasNext();) {
      TicketingBackend backend = iter.next();
      Locale locale = context.getResources().getConfiguration().locale;
      backend.mobileTicketing.setLocale(locale);
    }

    // Sized after failing backends were removed, so the count of expected answers matches the
    // registered backends. Previous results and their progress are discarded.
    purchasedTicketsSharedResult = new PurchasedTicketsSharedResult(ticketingBackends.size());
    availableTicketsSharedResult = new AvailableTicketsSharedResult(ticketingBackends.size());
  }

  @Override
  public boolean isPurchasingGoingOn() {
    return purchasingGoingOn;
  }

  /**
   * Ticketing counts as enabled as long as at least one backend is registered.
   */
  @Override
  public boolean isTicketingEnabled() {
    return ticketingBackends.size() > 0;
  }

  @Override
  public boolean isTicketOptionEnabled(Ticket ticket, TicketOption to) {
    TicketingBackend backend = ticketingBackendsMap.get(ticket.getSelectedTicketingBackend());
    return backend.mobileTicketing.ticketOptionActive(ticket, to);
  }

  /**
   * Runs on a new thread. If every backend has already answered for this trip, listeners get the
   * stored list directly. Otherwise each backend is asked to report into the shared result. With
   * no backends, AvailableTicketsLoader is used instead.
   */
  @Override
  public void loadAvailableTickets(final Trip trip, final Context context) {
    MDVLogger.d(LOG_TAG, "POST TicketingOperationStartedAppEvent");
    final Trip t = trip;
    Thread r = new Thread(new Runnable() {
      @Override
      public void run() {
        // Hits only when the count for the most recent trip is complete and a list for the
        // requested trip exists.
        if (availableTicketsSharedResult.resultAvailable(trip)) {
          // send event directly
          for (TicketingListener listener : ticketingListeners) {
            listener.onAvailableTicketsLoaded(availableTicketsSharedResult
                .getTicketsOfTrip(trip));
          }
        } else if (ticketingBackends != null && ticketingBackends.size() != 0) {
          for (TicketingBackend backend : ticketingBackends) {
            backend.mobileTicketing.loadAvailableTickets(t, context,
                availableTicketsSharedResult);
          }
        } else { // no backends: fall back to the AvailableTicketsLoader
          AvailableTicketsLoader loader = new AvailableTicketsLoader();
          loader.loadTickets(context, t);
        }
      }
    });
    r.start();
  }

  /**
   * Works on ticketAboutToPurchase, which must be set beforehand. Indexes past the end are
   * rejected: with 3 options the valid indexes are 0 to 2, and index 3 is greater than 2 and
   * throws.
   */
  @Override
  public void loadDataForTicketOption(Context context, int ticketOptionsIndex,
      GenericCollectionLoaderListener listener, Map<String, String> genericData) {

    if (ticketAboutToPurchase.getTicketOptions() == null
        || ticketOptionsIndex > ticketAboutToPurchase.getTicketOptions().size() - 1) {
      throw new IllegalStateException("Illegal index of ticket options given: "
          + ticketOptionsIndex);
    }

    Ticket ticket = ticketAboutToPurchase;
    TicketingBackend backend = ticketingBackendsMap.get(ticket
        .getSelectedTicketingBackend());
    TicketOption to = ticketAboutToPurchase.getTicketOptions().get(ticketOptionsIndex);
    // Passed data replaces the option's generic data before the backend loads for it; a null map
    // leaves it unchanged.
    if (genericData != null) {
      to.setGenericData(genericData);
    }
    backend.mobileTicketing.loadDataForTicketOption(context, ticket,
        ticketAboutToPurchase.getTicketOptions().get(ticketOptionsIndex), listener);
  }

  /**
   * Runs on a new thread. A finished earlier round is reset and the list cleared so that every
   * backend reports afresh. Each backend is then asked for its purchased tickets, and an error
   * from one backend is sent to listeners while the loop continues with the rest.
   */
  @Override
  public void loadPurchasedTickets() {

    Thread t = new Thread(new Runnable() {
      public void run() {

        if (purchasedTicketsSharedResult.isDone()) {
          MDVLogger.d(
              LOG_TAG,
              "Purchased tickets were already loaded...Clearing them from cache...");
          purchasedTicketsSharedResult.reset();
          purchasedTickets.clear();
        }

        for (TicketingBackend backend : ticketingBackends) {

          try {

            // When available tickets are not complete yet, each backend is first asked for them
            // with a null trip and context, so its results are stored under the dummy trip key.
            if (!availableTicketsSharedResult.isDone()) {
              MDVLogger
                  .d(LOG_TAG,
                      "Cannot execute complete purchased ticket loading without available tickets...loading availaible tickets...");
              backend.mobileTicketing.loadAvailableTickets(null, null,
                  availableTicketsSharedResult);
            }
            backend.mobileTicketing.loadPurchasedTickets(purchasedTicketsSharedResult);
          } catch (MobileTicketingException e) {
            for (TicketingListener listener : ticketingListeners) {
              listener.onTicketingError(e);
            }
          }
        }
      }
    });
    t.start();
  }

  /**
   * Lets the backend named by each preference category initialise its settings from that category.
   */
  @Override
  public void loadSettings(List<PreferenceCategory> preferenceCategories) {
    // Each category must be an MDVPreferenceCategory whose extra holds the name of a registered
    // backend.
    for (PreferenceCategory c : preferenceCategories) {
      String backendName = ((MDVPreferenceCategory) c).getMdvExtra();
      TicketingBackend backend = ticketingBackendsMap.get(backendName);
      backend.mobileTicketingUI.initSettings(c);
    }
  }

  /**
   * Size of the cart, which is emptied into the purchase queue by purchaseTickets.
   */
  public int numberOfItemsInShoppingCart() {

    MDVLogger.d(LOG_TAG, "#tickets in shopping card: " + ticketsInShoppingCart.size());

    return ticketsInShoppingCart.size();
  }

  /**
   * The ticket must name its backend; the answer comes from that backend.
   */
  @Override
  public boolean purchaseRequiresAdditionOptions(Ticket ticket) {

    if (ticket.getSelectedTicketingBackend() == null) {
      throw new IllegalArgumentException(
          "A ticket must have set the selectedTicketingBackend member!");
    }

    TicketingBackend backend = ticketingBackendsMap.get(ticket.getSelectedTicketingBackend());
    return backend.mobileTicketing.purchaseRequiresAdditionalOptions(ticket);
  }

  /**
   * Picks the backend by the ticket's selected name, or the only backend when exactly one is
   * registered; otherwise the call throws. The purchase itself runs on a new thread, and the
   * callbacks continue with the next queued ticket.
   */
  public void purchaseTicket(final Ticket ticket) {
    MobileTicketing backend;
    if (this.ticketingBackendsMap.containsKey(ticket.getSelectedTicketingBackend())) {
      backend = ticketingBackendsMap.get(ticket
          .getSelectedTicketingBackend()).mobileTicketing;
    } else if (ticketingBackends.size() == 1) {
      // only one backend
      backend = ticketingBackends.get(0).mobileTicketing;
    } else {
      throw new IllegalArgumentException(
          "A ticket must have set the selectedTicketingBackend member!");
    }

    final MobileTicketing usedBackend = backend;

    Runnable r = new Runnable() {

      @Override
      public void run() {
        usedBackend.purchaseTicket(ticket, new MobileTicketingCallback() {
          @Override
          public void exceptionThrown(MobileTicketingException e) {
            ticketsToPurchase.remove(ticket);
            if (ticketsToPurchase.size() > 0) {
              Ticket t = ticketsToPurchase.get(0);
              purchaseTicket(t);
            } else {
              TicketingManager.this.purchasingGoingOn = false;
              currentTicketPurchaseProgressUpdateArgs = new TicketPurchaseProgressUpdateArgs(TicketPurchaseProgressUpdateArgs.PURCHASE_FINISHED);
              currentTicketPurchaseProgressUpdateArgs.setException(e);

              for (TicketingListener listener : ticketingListeners) {
                listener.onTicketPurchaseProgressUpdate(currentTicketPurchaseProgressUpdateArgs);
              }
            }

            for (TicketingListener listener : ticketingListeners) {
              listener.onTicketingError(e);
              listener.onTicketPurchaseFinished(ticket, e);
            }
          }

          @Override
          public void startIntent(Intent intent) {
            MDVLogger.d(LOG_TAG, "POST StartIntentAppEvent");
            for (TicketingListener listener : ticketingListeners) {
              listener.onStartIntent(intent);
            }
          }

          @Override
          public void ticketPurchased(Ticket purchasedTicket) {

            // Backends with purchased-ticket management add to the list, and single-purchase
            // backends replace its content. Tickets from other backends are not kept in the list.
            if (usedBackend.supportsPurchasedTicketsManagement()) {
              purchasedTickets.add(purchasedTicket);
            } else if (usedBackend.singleTicketPurchaseOnly()) {
              purchasedTickets.clear();
              purchasedTickets.add(purchasedTicket);
            }
            // clear the ticket options
            purchasedTicket.clearTicketOptions();

            // remove from tickets to purchase in every case
            ticketsToPurchase.remove(purchasedTicket);
            // Keeps the list ordered by expiry before it is sent with the progress event.
            reorderTickets();
            currentTicketPurchaseProgressUpdateArgs = new TicketPurchaseProgressUpdateArgs(
                TicketPurchaseProgressUpdateArgs.PURCHASED_A_TICKET, purchasedTickets);
            currentTicketPurchaseProgressUpdateArgs.setPurchasedTicket(purchasedTicket);

            for (TicketingListener listener : ticketingListeners) {
              listener.onTicketPurchaseProgressUpdate(currentTicketPurchaseProgressUpdateArgs);
            }

            // Continues with the head of the queue, each purchase on its own thread, until the
            // queue is empty and the finished event is sent.
            if (ticketsToPurchase.size() > 0) {
              Ticket t = ticketsToPurchase.get(0);
              purchaseTicket(t);
            } else {
              TicketingManager.this.purchasingGoingOn = false;
              currentTicketPurchaseProgressUpdateArgs = new TicketPurchaseProgressUpdateArgs(TicketPurchaseProgressUpdateArgs.PURCHASE_FINISHED);

              for (TicketingListener listener : ticketingListeners) {
                listener.onTicketPurchaseProgressUpdate(currentTicketPurchaseProgressUpdateArgs);
              }
            }
          }
        });
      }
    };
    Thread t = new Thread(r);
    t.start();

  }

  @Override
  public Ticket purchaseTicketAgain(Ticket ticket) {
    TicketingBackend backend =
        ticketingBackendsMap.get(ticket.getSelectedTicketingBackend());
    Ticket availableTicket = backend.mobileTicketing.findTicket(ticket);
    Ticket retVal = new Ticket(ticket);
    for (TicketOption to : availableTicket.getTicketOptions()) {
      retVal.addTicketOption(to);
    }
    return retVal;
  }

  /**
   * Order matters: listeners first get the start event, then the cart moves into the queue and
   * listeners see the now empty cart, and only then does the first purchase start. With an empty
   * cart the start event is followed at once by the finished event.
   */
  @Override
  public void purchaseTickets() {

    currentTicketPurchaseProgressUpdateArgs = new TicketPurchaseProgressUpdateArgs(TicketPurchaseProgressUpdateArgs.PURCHASE_STARTED);
    for (TicketingListener listener : ticketingListeners) {
      listener.onTicketPurchaseProgressUpdate(currentTicketPurchaseProgressUpdateArgs);
    }

    purchasingGoingOn = true;
    // Appends to whatever may still be queued, so tickets left from an earlier run are bought
    // first.
    ticketsToPurchase.addAll(ticketsInShoppingCart);
    ticketsInShoppingCart.clear();
    for (TicketingListener listener : ticketingListeners) {
      listener.onShoppingCartChanged(getTicketsInShoppingCart());
    }
    if (ticketsToPurchase.size() > 0) {
      Ticket t = ticketsToPurchase.get(0);
      purchaseTicket(t);
    } else {
      purchasingGoingOn = false;
      currentTicketPurchaseProgressUpdateArgs = new TicketPurchaseProgressUpdateArgs(TicketPurchaseProgressUpdateArgs.PURCHASE_FINISHED);
      for (TicketingListener listener : ticketingListeners) {
        listener.onTicketPurchaseProgressUpdate(currentTicketPurchaseProgressUpdateArgs);
      }
    }

  }

  @Override
  public void removeTicketFromShoppingCart(Ticket t) {
    ticketsInShoppingCart.remove(t);
    for (TicketingListener listener : ticketingListeners) {
      listener.onShoppingCartChanged(getTicketsInShoppingCart());
    }
  }

  /**
   * Sorts in place by validTo ascending, so the ticket expiring first comes first; every ticket
   * needs a non-null validTo.
   */
  protected void reorderTickets() {
    Collections.sort(purchasedTickets, new Comparator<Ticket>() {
      @Override
      public int compare(Ticket lhs, Ticket rhs) {
        return lhs.getValidTo().compareTo(rhs.getValidTo());
      }
    });
  }

  /**
   * Same category-to-backend mapping as loadSettings; each backend writes its own values into the
   * given preferences.
   */
  @Override
  public void saveSettings(List<PreferenceCategory> preferenceCategories,
      SharedPreferences preferences) {

    for (PreferenceCategory c : preferenceCategories) {
      String backendName = ((MDVPreferenceCategory) c).getMdvExtra();
      TicketingBackend backend = ticketingBackendsMap.get(backendName);
      backend.mobileTicketingUI.saveSettings(c, preferences);
    }
  }

  @Override
  public void setDisplayedTicket(Ticket t) {
    displayedTicket = t;
  }

  @Override
  public void setTicketAboutToPurchase(Ticket t) {
    ticketAboutToPurchase = t;
  }

  /**
   * These setters replace the collections outright, so the list and the map must be given
   * consistent content.
   */
  public void setTicketingBackends(List<TicketingBackend> ticketingBackends) {
    this.ticketingBackends = ticketingBackends;
  }

  public void setTicketingBackendsMap(
      Map<String, TicketingBackend> ticketingBackendsMap) {
    this.ticketingBackendsMap = ticketingBackendsMap;
  }

  /**
   * True only if every backend agrees; also true when none are registered.
   */
  @Override
  public boolean showButtonbarOnAdditionalTicketOptionsActivity() {
    boolean retVal = true;
    for (TicketingBackend backend : ticketingBackends) {
      retVal = retVal && backend.mobileTicketingUI.showButtonbarOnAdditionalticketOptionsView();
    }
    return retVal;
  }

  /**
   * A null name asks whether any backend supports management; otherwise the named backend answers.
   */
  @Override
  public boolean supportsPurchasedTicketsManagement(String ticketingBackendName) {
    if (ticketingBackendName == null) {
      // check if one backend supports it -> return true if so
      for (TicketingBackend backend : ticketingBackends) {
        if (backend.mobileTicketing.supportsPurchasedTicketsManagement()) {
          return true;
        }
      }
      return false;
    } else {
      TicketingBackend backend = ticketingBackendsMap.get(ticketingBackendName);
      return backend.mobileTicketing.supportsPurchasedTicketsManagement();
    }
  }

  /**
   * Tears down every backend and the storage and clears the listeners and caches. storageManager
   * is reset so the next inject initialises storage again. The shared results stay null until
   * then. Backends removed by an earlier inject are not restored.
   */
  @Override
  public void teardown() {
    for (TicketingBackend backend : ticketingBackends) {
      backend.mobileTicketing.teardown();
    }
    if (storageManager != null) {
      storageManager.teardown();
    }
    storageManager = null;

    ticketingListeners.clear();
    availableTicketsOfTrip.clear();
    purchasedTickets.clear();
    purchasedTicketsSharedResult = null;
    availableTicketsSharedResult = null;
  }

  /**
   * Drops all cached available tickets and resets the shared result so the next load asks every
   * backend again; inject must have created that result first.
   */
  @Override
  public void trafficNetworkChanged(Context context) {
    this.availableTicketsOfTrip.clear();
    this.availableTicketsSharedResult.reset();
    for (TicketingBackend backend : ticketingBackends) {
      backend.mobileTicketing.trafficNetworkChanged(context);
    }
  }

  /**
   * Delegates to the backend named by the ticket's selected backend.
   */
  @Override
  public void updateTicketOptions(Ticket t) {
    TicketingBackend backend = ticketingBackendsMap.get(t.getSelectedTicketingBackend());
    backend.mobileTicketing.updateTicketOptions(t);
  }

  /**
   * Answers with the named backend's authentication state.
   */
  @Override
  public boolean userIsAllowedToUseTicketingSystem(String backendName) {
    TicketingBackend backend = ticketingBackendsMap.get(backendName);
    return backend.mobileTicketing.userIsAuthenticated();
  }

  /**
   * onStarted is called synchronously. onFinished follows only when the backend invokes
   * ticketOptionsVerified, which may happen on another thread.
   */
  @Override
  public void verifyTicketOptions(final Ticket t, final IGenericProgressListener listener) {
    listener.onStarted();
    TicketingBackend backend = ticketingBackendsMap.get(t.getSelectedTicketingBackend());
    backend.mobileTicketing.ticketOptionsAreValid(t, new MobileTicketingCallback() {

      @Override
      public void ticketOptionsVerified(Ticket ticket, Boolean result, String description) {
        listener.onFinished(result, description);
      }
    });
  }

}

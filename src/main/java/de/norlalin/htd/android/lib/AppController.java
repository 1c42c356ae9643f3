/*
 * Static entry point that holds the application context, the shared ticket selection and the
 * server address, and turns start-function codes into screens or background actions.
 * createFragment sends either a plain code or an ExternalConnector's code through
 * createFragmentFor. That method returns a screen fragment, and for information requests it first
 * starts a download. handleConnector runs the codes that show no screen (deleting a favorite,
 * storing bought tickets, resetting data, unlocking a user, loading favorites) and reports each
 * outcome through setResult. Methods that read preferences use the stored context, so init or
 * handleConnector must run before them.
 */
package de.norlalin.htd.android.lib;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import de.norlalin.htd.android.lib.config.ConfigFile;
import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.TicketProduct;
import de.norlalin.htd.android.lib.hsm.JourneyRequestHelper;
import de.norlalin.htd.android.lib.pauswahl.ProductSelectionFragment;
import de.norlalin.htd.android.lib.pauswahl.obj.Screen2Entry;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket2;
import de.norlalin.htd.android.lib.pauswahl.obj.PriceAgreement;
import de.norlalin.htd.android.lib.task.TicketFavoritesTask;
import de.norlalin.htd.android.lib.util.ConfigManager;
import de.norlalin.htd.android.lib.util.DownloadListener;
import de.norlalin.htd.android.lib.util.GlobalUtil;
import de.norlalin.htd.android.lib.util.HtdDialog;
import de.norlalin.htd.android.lib.util.AppVersionInfo;
import de.norlalin.htd.android.lib.util.NotificationHelper;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.DownloadTask;
import de.norlalin.htd.android.lib.util.StringUtils2;
import de.norlalin.htd.android.lib.util.TextUtil;
import de.norlalin.sys4.lib.ResponseDecoder;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;

public class AppController {
	public static final int gekaufteTicketsBtnId = R.id.btn_GekaufteTickets;
	public static final int regionenBtnId = R.id.btn_Regionen;
	public static final int auskunftBtnId = R.id.btn_Auskunft;
	public static final int mitteilungenBtnId = R.id.btn_Mitteilungen;
	public static final int ticketKaufBtnId = R.id.btn_TicketKauf;
	public static final int favoritenBtnId = R.id.btn_Favoriten;

	private static final String TAG = AppController.class.getName();
	/**
	 * Set by init and by handleConnector; getPreference, saveServerUrl, addServerUrl and the
	 * favorite lookup all dereference it, so one of those two must run first.
	 */
	private static Context appContext = null;
	private static ConfigManager utilHelper = null;
	/**
	 * Ticket being configured, shared across screens; getSelection creates it lazily, the favorite
	 * path overwrites its content and the top-seller path replaces it.
	 */
	private static Ticket2 selection = null;
	private static Drawable icon = null;
	/**
	 * In-memory copy of the active server address; init resets it to empty before it is filled
	 * from preferences or from the configured target.
	 */
	private static String serverUrl = null;
	private static boolean initialized = false;

	public static Context getContext() {
		return AppController.appContext;
	}

	public static Fragment createFragment(int startFunction) {
		return AppController.createFragmentFor(startFunction, null);
	}

	private static Fragment createFragmentFor(int startFunction,
			ExternalConnector connector) {

		BaseFragment frag = null;
		int part = 0;

		// Reset to true on every call; only codes 11, 31, 60, 80 and 99, which handleConnector
		// serves, set it back to false and return no fragment.
		HTDActivity.isStandalone = true;

		// A connector's own start function overrides the passed code; createFragment(connector)
		// passes 0, which alone would fall through to the default main menu.
		part = (connector != null) ? connector.getStartFunction()
				: startFunction;

		switch (part) {
		case 1:
		case 40:
			// Without a connector, or with a connector that holds no request text or ID, product
			// selection opens directly; otherwise a WaitingFragment is shown and receives the
			// download result as its DownloadListener.
			if (connector == null) {
				frag = new ProductSelectionFragment();
			} else if (!TextUtils.isEmpty(connector.getAuskunftRequest())) {
				frag = new WaitingFragment(connector);
				try {
					// Takes any pending error message first, so the waiting screen is not handed
					// an error left over from an earlier process.
					ProcessDataHandler.takeErrorMessage();
					// The request text is prefixed with an empty requestVbaResponse element, and
					// the other two download parameters stay null.
					new DownloadTask((DownloadListener) frag, null,"ext.AuskunftsAnfrageProzess")
					.execute(new String[]
							{
							"<requestVbaResponse />"
							+ connector.getAuskunftRequest(),
							null, null });
				} catch (Exception e) {
					Log.e(TAG, "Unexpected error: ", e);
				}
			} else if (!TextUtils.isEmpty(connector.getAuskunftRequestID())) {
				ProcessDataHandler.takeErrorMessage();
				frag = new WaitingFragment(connector);
				Dialog progressDialog = HtdDialog.createWorkingDialog(AppController
						.getContext());
				DownloadTask tq = new DownloadTask(
						(DownloadListener) frag, progressDialog,"generic.AuskunftProzess");
				// The body is an rqp element with value ext followed by a ref element holding the
				// request ID, sent with the process tag inf.
				String msgBody = "" + GlobalUtil.buildXmlElement(
						"rqp", "ext", null, null);
				msgBody += GlobalUtil.buildXmlElement(
						"ref", connector.getAuskunftRequestID(), null, null);
				String[] params =
						new String[] { msgBody,
						"inf", null };
				tq.execute(params);
			} else {
				frag = new ProductSelectionFragment();
			}
			break;

		case 2:
			frag = new PurchasedTicketsFragment();
			break;
		case 3:
			frag = new FavoritesFragment();
			break;
		case 4:
			frag = new RegionSelectFragment();
			break;
		case 5:
			frag = new SettingsFragment2();
			break;
		case 6:
			frag = new MessageListFragment();
			break;
		case 7:
			frag = new HelpFragment();
			break;

		case 11:
		case 31:
		case 60:
		case 80:
		case 99:
			HTDActivity.isStandalone = false;
			frag = null;
			break;
		case 12:
			frag = new MainMenuFragment2();
			break;
		case 20:
			JourneyRequestHelper.resetState();
			frag = new MainMenuFragment2();
			break;
		case 21:
			JourneyRequestHelper.resetState();
			frag = JourneyRequestHelper.getTabFragment(10);
			break;
		case 23:
			JourneyRequestHelper.resetState();
			frag = JourneyRequestHelper.getTabFragment(20);
			break;
		case 25:
			frag = new DisruptionFragment3();
			break;
		case 26:
			// Needs a connector; only when both title and URL are non-empty does the web view
			// open, otherwise the main menu does.
			if (!TextUtils.isEmpty(connector.getWebViewTitle())
					&& !TextUtils.isEmpty(connector.getWebViewUrl())) {
				frag = new WebViewFragment();
				((WebViewFragment) frag).setTitle(connector.getWebViewTitle());
				((WebViewFragment) frag).setUrl(connector.getWebViewUrl());
			} else {
				frag = new MainMenuFragment();
			}
			break;

		case 30:
			// Needs a connector. deserialize returning 0 means the stored favorite's XML was
			// accepted, and its categories become the parameter steps of ParamSelector. Any other
			// result shows a notice, deletes the favorite and falls back to product selection. If
			// no favorite has that uid, frag stays null.
			int uid = connector.getFavorit();
			TicketProduct favorit = TicketDatabaseHelper
					.getInstance(AppController.appContext)
					.getFavorit(uid);
			if (favorit != null) {
				if (AppController.getSelection().deserialize(
						favorit.getXmlData()) == 0) {
					Bundle b = new Bundle();
					b.putIntArray("nextParams", AppController
							.getSelection().getCategories());
					b.putString("currTicket", AppController
							.getSelection().serialize());
					frag = ParamSelector
							.fromArguments(b, null);
				} else {
					HtdDialog.createDialogFromResources(AppController.getContext(),
							R.string.title_Hinweis,
							R.string.err_favorit_alte_tarifversion,
							R.string.polish_command_ok, null, true);
					TicketDatabaseHelper.getInstance(AppController.getContext())
					.removeFavorit(favorit);
					frag = new ProductSelectionFragment();
				}
			}
			break;
		case 71:
			// Topseller 0 means none was requested; then, and when no entry matches, frag stays
			// null.
			if (connector != null && connector.getTopseller() != 0) {
				Screen2Entry screen2Entry = null;
				List<Screen2Entry> entries = AppController
						.getUtilHelper(AppController.appContext)
						.getTopSellers();
				Iterator<Screen2Entry> entryIterator = entries
						.iterator();
				while (entryIterator.hasNext()) {
					Screen2Entry entry = entryIterator.next();
					// The connector's top-seller number is one-based while entry codes are
					// zero-based: topseller 3 matches the entry with code 2.
					if (entry.getCode() == connector.getTopseller() - 1) {
						screen2Entry = entry;
						break;
					}
				}

				if (screen2Entry != null) {
					int nxp[] = screen2Entry.getNextParams();
					AppController.setSelection(new Ticket2());
					Ticket2 selection = AppController
							.getSelection();
					selection.setCategories(nxp);
					// Copies the filter values at indices 0 to 5, so getFilters must return at
					// least six entries.
					for (int i = 0; i <= 5; i++)
						selection.filterParam(i, screen2Entry
								.getFilters()[i]);

					// Ersten Schritt überspringen, wenn die Auswahl ihn bereits erfüllt
					int[] nextParams = null;
					// Skips a step the selection already satisfies. Example: nxp {4, 7, 9} with a
					// selection already valid for 4 gives nextParams {7, 9}; otherwise all three
					// steps stay.
					if (selection.isValid(nxp[0])) {
						nextParams = new int[nxp.length - 1];
						for (int i = 0; i < nxp.length - 1; i++) {
							nextParams[i] = nxp[i + 1];
						}
					} else {
						nextParams = nxp;
					}

					Bundle b = new Bundle();
					b.putIntArray("nextParams", nextParams);
					b.putString("currTicket", AppController
							.getSelection().serialize());
					frag = ParamSelector
							.fromArguments(b, null);
				}
			}
			break;

		default:
			frag = new MainMenuFragment();
		}

		return frag;
	}

	public static Fragment createFragment(ExternalConnector connector) {
		return AppController.createFragmentFor(0, connector);
	}

	/**
	 * Result 1 means success and 2 failure. Codes not listed, and cases that break out of the
	 * switch, end with result 2 at the bottom.
	 */
	public static ExternalConnector handleConnector(
			Context context,
			ExternalConnector connector) {
		byte[] binData = null;
		AppController.appContext = context;
		switch (connector.getStartFunction()) {
		case 31:
			int uid = connector.getFavorit();
			boolean res = TicketDatabaseHelper
					.getInstance(AppController.appContext)
					.deleteFavorit(uid);
			connector.setResult(res ? 1
					: 2);
			return connector;
		case 11:
			String details = connector
					.getTicketkaufResponse();
			// Failure is preset and replaced by 1 only after every permission is stored and the
			// notification has been updated.
			connector.setResult(2);

			if (StringUtils2.isNotEmpty(details)) {
				try {
					// The response is decoded from its UTF-8 bytes, and only output whose first
					// byte is '<' is parsed as XML.
					binData = ResponseDecoder.decode(
							details.getBytes("UTF-8"),
							0,
							details.getBytes("UTF-8").length);
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				if (binData[0] == '<') {
					try {
						Node xmlData = TextUtil.parseXml(new String(binData));
						PriceAgreement ticketInfo = new PriceAgreement(
								xmlData);

						// Each permission in the agreement is stored; when confirmation is
						// requested, a confirmation download is started for each ticket ID without
						// waiting for it.
						Iterator<de.norlalin.htd.android.lib.dbobj.Ticket2> permissionI = ticketInfo
								.getPermissions().iterator();
						while (permissionI.hasNext()) {
							de.norlalin.htd.android.lib.dbobj.Ticket2 permission = permissionI.next();
							TicketDatabaseHelper dbHandler = TicketDatabaseHelper
									.getInstance(
											AppController.appContext);
							dbHandler.storeBerechtigung(permission);
							if (connector.isConfirmTicket()) {
								DownloadTask tq = new DownloadTask(
										null, null,
										"generic.TicketBestaetigungProzess");

								String[] params =
										new String[] {
										permission.getTicketId(),
										"confirmTicket",
										null
								};
								tq.execute(params);
							}
						}

						NotificationHelper.getInstance(
								AppController.appContext
								.getApplicationContext())
								.updateNotification(
										AppController.appContext
										.getString(R.string.notify_new_ticket));
						connector.setResult(1);
					} catch (Exception e) {
						System.out.println(e);
					}
				}
			}

			return connector;

		case 80:
			try {
				// Clears all HTD preferences, the version info and the database, but keeps the
				// active KVP number and the tariff structure version by reading them before the
				// clear and writing them back afterwards.
				SharedPreferences settings = AppController.appContext
						.getSharedPreferences(
								"HTD",
								0);
				// If the key is unset, -1 is read and written back, so after a reset ACTIVE_KVP
				// exists with value -1.
				int kvpNo = settings.getInt("ACTIVE_KVP", -1);
				String strukturVersion = settings.getString(
						"TARIF_STRUKTUR_VERSION",
						"");

				SharedPreferences.Editor editor = settings.edit();
				editor.clear();
				editor.commit();

				new AppVersionInfo(AppController.appContext).clearData();

				TicketDatabaseHelper.getInstance(AppController.appContext).resetDatabase();

				editor = settings.edit();
				editor.putString("TARIF_STRUKTUR_VERSION", strukturVersion);
				editor.putInt("ACTIVE_KVP", kvpNo);
				editor.commit();

				connector.setResult(1);
			} catch (Exception e) {
				connector.setResult(2);
			}
			return connector;

		case 99:
			try {
				// Both MSISDN and PIN must be non-empty; otherwise the case logs and breaks out to
				// result 2.
				if (TextUtils.isEmpty(connector.getMsisdn())
						|| TextUtils.isEmpty(connector.getPin())) {
					Log.e(TAG, "Msisdn or Pin may not be NULL");
				} else {
					TicketDatabaseHelper.getInstance(AppController.appContext).setConfigItem(
							"uid",
							connector.getMsisdn());
					DownloadTask tq = new DownloadTask(
							null, null,
							"generic.FreischaltenProzess");

					String[] params =
							new String[] { null, "nutzerFreischalten",
							connector.getPin() };

					tq.execute(params);

					// get waits until the unlock download finishes, so this call blocks its
					// thread; an exception thrown here leads to result 2.
					tq.get();
					connector.setResult(1);
					return connector;
				}
			} catch (Exception e) {
				Log.e(TAG, "Unexpected error: ", e);
			}
			break;

		case 60:
			try {
				TicketFavoritesTask helper = new TicketFavoritesTask(
						AppController.appContext, connector);
				// Runs the favorites task and waits for it; the favorites and result of the
				// returned connector are copied onto the caller's connector.
				ExternalConnector res2 =
						(ExternalConnector) helper.execute(
								new Void[] { }).get();
				connector.setFavoriten(res2.getFavoriten());
				connector.setResult(res2.getResult());
				Log.i(TAG, "response: " + connector.getResult());
				return connector;
			} catch (Exception e) {
				Log.e(TAG, "Unexpected error: ", e);
			}
			break;

		default:
			break;
		};
		connector.setResult(2);
		return connector;
	}

	public static String getPreference(String key) {
		SharedPreferences settings = AppController.appContext
				.getSharedPreferences(
						"HTD",
						0);
		// A missing key reads as an empty string, which initServerUrl and addServerUrl treat as
		// unset.
		return settings.getString(key, "");
	}

	public static void init(Context context) {
		AppController.appContext = context;

		serverUrl = "";
		// Seeds the stored address list with four defaults only while it is empty, so addresses
		// added later are kept across starts.
		if (getServerUrlList().isEmpty()) {
			addServerUrl("http://alpha.ticketserver.example");
			addServerUrl("https://dev.ticketserver.example");
			addServerUrl("http://beta.ticketserver.example");
			addServerUrl("http://gamma.ticketserver.example");
		}


		// Without a targetUrl in the config file a built-in default is used; the data portal path
		// is appended in both cases.
		String customUrl = new ConfigFile(context).getValue("targetUrl");
		if (customUrl == null) {
			customUrl = "https://www.ticketserver.example";
		}
		// For a regional target an already saved server address wins; otherwise the computed
		// address overwrites the saved one on every start.
		if (isRegionalTarget()) {
			initServerUrl(customUrl.concat("/portals/dataportal"));
		} else {
			saveServerUrl(customUrl.concat("/portals/dataportal"));
		}
	}

	public static void initFromBundle(Bundle appData) {
		if (appData != null) {
			String appUrl = appData.getString("targetUrl");
			// Only a non-empty targetUrl is used, and, as with initServerUrl, it does not replace
			// an address that is already saved.
			if (StringUtils2.isNotEmpty(appUrl)) {
				AppController.initServerUrl(appUrl.concat("/portals/dataportal"));
			}
		}
	}

	public static void setSelection(Ticket2 selection) {
		AppController.selection = selection;
	}

	public static void setUtilHelper(ConfigManager utilHelper) {
		AppController.utilHelper = utilHelper;
	}

	public static Ticket2 getSelection() {
		if (AppController.selection == null) {
			AppController.selection = new Ticket2();
		}
		return AppController.selection;
	}

	public static ConfigManager getUtilHelper(
			Context context) {
		// Created once from the first context passed in; later contexts are ignored until
		// setUtilHelper replaces the instance.
		if (AppController.utilHelper == null) {
			AppController.utilHelper = ConfigManager
					.getInstance(context);
		}
		return AppController.utilHelper;
	}

	/**
	 * Only the first call with nothing saved stores defaultUrl; after that the saved value is
	 * loaded into the cache and defaultUrl is ignored.
	 */
	public static void initServerUrl(String defaultUrl) {
		/** Prüfen, ob eine Server-URL gespeichert wurde */
		if (getPreference("serverUrl").compareTo("") == 0) {
			/** Initial die übergebene URL setzen */
			saveServerUrl(defaultUrl);
		} else
			/** ServerUrl aus Preferences holen */
			serverUrl = getPreference("serverUrl");
	}

	public static Drawable getIcon() {
		return icon;
	}

	/**
	 * Writes both preferences and the cache, so getServerUrl and later initServerUrl calls return
	 * the same address.
	 */
	public static void saveServerUrl(String url) {
		SharedPreferences userDetails = AppController.appContext
				.getSharedPreferences(
						"HTD",
						0);
		@SuppressWarnings("unused")
		SharedPreferences.Editor edit = userDetails.edit();
		edit = userDetails.edit();
		edit.putString("serverUrl", url);
		edit.commit();

		serverUrl = url;
	}

	public static String getServerUrl() {
		return serverUrl;
	}

	public static void addServerUrl(String url) {
		// Stored as one semicolon-separated string; appending a semicolon to the old value and
		// dropping it when that leaves only the separator handles the empty list.
		String serverUrlList = AppController.getPreference("serverUrlList") + ";";
		// the first address starts the list: no separator before it
		if (serverUrlList.equals(";"))
			serverUrlList = "";
		String urlToAdd = url.replace(";", ":");
		if (!urlToAdd.startsWith("http://") && !urlToAdd.startsWith("https://")) {
			urlToAdd = "http://" + urlToAdd;
		}
		urlToAdd = serverUrlList + urlToAdd;
		SharedPreferences userDetails = AppController.appContext
				.getSharedPreferences(
						"HTD",
						0);
		@SuppressWarnings("unused")
		SharedPreferences.Editor edit = userDetails.edit();
		edit = userDetails.edit();
		edit.putString("serverUrlList", urlToAdd);
		edit.commit();
	}

	public static List<String> getServerUrlList() {
		List<String> list = new ArrayList<String>();
		String urlList = AppController.getPreference("serverUrlList");
		if (!urlList.equals("")) {
			// Arrays.asList returns a fixed-size list, so a non-empty result cannot grow or
			// shrink; the empty case returns a modifiable ArrayList.
			String[] splitList = urlList.split(";");
			list = Arrays.asList(splitList);
		}
		return list;
	}
	/**
	 * True only when the configured targetUrl contains one particular host name; false when no
	 * targetUrl is configured.
	 */
	public static boolean isRegionalTarget() {
		String url = new ConfigFile(AppController.appContext).getValue("targetUrl");
		return (url != null) && (url.contains("alpha.ticketserver.example"));
	}

	public static boolean isInitialized() {
		return initialized;
	}
}

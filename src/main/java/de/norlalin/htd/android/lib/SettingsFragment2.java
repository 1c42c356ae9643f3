/*
 * Shows a settings menu whose entries depend on whether a mobile number is stored under REG_MOB in
 * the "HTD" shared preferences, on manifest meta-data flags and on the assortment state. Taps are
 * routed to navigation, confirmation or PIN dialogs, a local data wipe, a tariff update or remote
 * requests. onResume and every dialog answer call refreshMenu, which rebuilds the list from the
 * current preferences, so entries such as save PIN versus stop saving PIN follow STORED_PIN.
 * Dialogs are kept in fields so onClick can tell by reference which one was answered. The PIN
 * change and balance requests report back through onResult, keyed by the process command name.
 */
package de.norlalin.htd.android.lib;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import de.norlalin.htd.android.lib.config.MetaDataReader;
import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;
import de.norlalin.htd.android.lib.update.UpdateManager;
import de.norlalin.htd.android.lib.util.AppVersionInfo;
import de.norlalin.htd.android.lib.util.DownloadListener;
import de.norlalin.htd.android.lib.util.HtdDialog;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtil;
import de.norlalin.htd.ipsi.AssortmentUtil;
import de.norlalin.sys4.lib.Md5Digest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * Acts as its own listener for menu taps, dialog buttons and finished download tasks, so all user
 * and network events for the menu converge here.
 */
public class SettingsFragment2 extends BaseFragment implements
                                                  DialogInterface.OnClickListener,
                                                  AdapterView.OnItemClickListener,
                                                  DownloadListener {
	/**
	 * Loaded from REG_MOB on each menu build; empty means no registration and selects the
	 * logged-out menu layout. It is also appended to the logout title.
	 */
	private String registeredMobile = "";
	/**
	 * Holds the requested new PIN from the moment the change request starts until onResult, which
	 * copies it into STORED_PIN.
	 */
	private String newPin = "";
	/**
	 * Each entry is a HashMap with "icon" and "title"; onItemClick indexes it by list position, so
	 * it must match the adapter's order. It is replaced, not cleared, on each load.
	 */
	private ArrayList menuItems6 = new ArrayList();
	/**
	 * The dialog fields are compared by identity in onClick; each is overwritten whenever its
	 * dialog is opened again.
	 */
	private HtdDialog pinChangeDialog = null;
	private HtdDialog pinSaveDialog = null;
	private HtdDialog pinRemoveDialog = null;
	private HtdDialog balanceInfoDialog = null;
	private HtdDialog balancePinDialog = null;
	private HtdDialog deleteDataDialog = null;
	private HtdDialog changeDataPinDialog = null; // PIN für Daten aendern

	private SimpleAdapter menuAdapter = null;
	private ListView menuListView = null;


	/**
	 * Needs menuListView from onCreateView, so it only works once the view exists, which is why
	 * onResume drives it. The adapter binds only "title" to txt_title; the stored icon is not
	 * shown by this row mapping.
	 */
	private void refreshMenu() {

		loadMenuItems();
		menuAdapter = new SimpleAdapter(getActivity(), menuItems6,
				R.layout.menu_row_text_only, new String[] {"title"},
				new int[] {R.id.txt_title});

		menuListView.setAdapter(menuAdapter);
		menuListView.setOnItemClickListener(this);
		setActionBarTitle(getString(R.string.menu_Einstellungen));
	}


	/**
	 * The balance arrives asynchronously in onResult under the command name
	 * "generic.GetKontostandProzess".
	 */
	private void fetchBalance(String pin) {
		de.norlalin.htd.android.lib.util.PaymentTaskLauncher.startDownload(this, getActivity(),
				"generic.GetKontostandProzess", null, "getKontostand", pin, null,
				true, false, true, false
		);
	}


	/**
	 * Wipes every "HTD" preference, the app version data and the database, but keeps
	 * TARIF_STRUKTUR_VERSION across the wipe.
	 */
	private void clearAppData() {
		final String global = "HTD";

		SharedPreferences prefs = getActivity().getSharedPreferences(global, Context.MODE_PRIVATE);
		// Read before clear(), since clearing would lose it; it is written back only after the
		// database reset.
		String tmp = prefs.getString("TARIF_STRUKTUR_VERSION", "");
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.commit();
		AppVersionInfo appVerInfo = new AppVersionInfo(getActivity());
		appVerInfo.clearData();
		Toast.makeText(getActivity(), getActivity().getString(R.string.msg_DatenGeloescht), Toast.LENGTH_SHORT).show();
		setActionBarTitle(getString(R.string.menu_Einstellungen));
		TicketDatabaseHelper db = TicketDatabaseHelper.getInstance(getActivity());
		db.resetDatabase();

		// restore TARIF_STRUKTUR_VERSION
		editor = prefs.edit();
		editor.putString("TARIF_STRUKTUR_VERSION", tmp);
		editor.commit();

		// show kvp menue if not in single kvp mode
		MetaDataReader metaData = new MetaDataReader(getActivity());
		// When the flag is set, there is no region menu to return to, so the activity is closed
		// instead.
		boolean dontShowRegionswahl = metaData.getMetaBoolean("dontShowRegionswahl");
		if (!dontShowRegionswahl) {
			MainMenuFragment fr = new MainMenuFragment();
			showFragment(fr);
		} else {
			// close single kvp mode
			getActivity().finish();
		}
	}

	/**
	 * Example: with no registration and all three flags false, the list has six entries: login,
	 * app config, PIN forgotten, refresh data, delete data and version info.
	 */
	private void loadMenuItems() {
		String global = "HTD";
		SharedPreferences settings = getActivity().getSharedPreferences(global, Context.MODE_PRIVATE);
		registeredMobile = settings.getString("REG_MOB", "");

		MetaDataReader metaData = new MetaDataReader(getActivity());
		boolean dontShowPreferences = metaData.getMetaBoolean("dontShowPreferences");
		boolean assignToken = metaData.getMetaBoolean("assignToken");
		boolean dontShowDatenLoeschen = metaData.getMetaBoolean("dontShowDatenLoeschen");

		boolean ipsiAssortmentActive = AssortmentUtil.isAssortmentActive(getActivity());
		Vector menuData = new Vector();
		if (registeredMobile.length() == 0) {
			menuData.add(new int[]{R.drawable.ic_login, R.string.menu_Login_Reg});
			if (assignToken) {
				menuData.add(new int[]{R.drawable.ic_menu_preferences, R.string.title_assign_token});
			}
			if (!dontShowPreferences) {
				menuData.add(new int[]{R.drawable.ic_konto, R.string.title_app_cfg});
			}
			menuData.add(new int[]{R.drawable.ic_pin_vergessen, R.string.title_PIN_vergessen});
			menuData.add(new int[]{R.drawable.refresh, R.string.menu_Daten_aktualisieren});
			if (!dontShowDatenLoeschen) {
				menuData.add(new int[]{R.drawable.ic_datenloeschen, R.string.menu_DatenLoeschen});
			}
			menuData.add(new int[]{R.drawable.ic_info, R.string.lbl_VerInfo});
		} else {
			menuData.add(new int[]{R.drawable.ic_logout, R.string.menu_Logout});
			if (assignToken) {
				menuData.add(new int[]{R.drawable.ic_menu_preferences, R.string.title_assign_token});
			}
			menuData.add(new int[]{R.drawable.ic_kontostand_2, R.string.menu_Kontostand});
			// Unlike the logged-out layout, app config is also hidden here while the assortment is
			// active.
			if (!dontShowPreferences && !ipsiAssortmentActive) {
				menuData.add(new int[]{R.drawable.ic_konto, R.string.title_app_cfg});
			}
			menuData.add(new int[]{R.drawable.ic_pinaendern, R.string.menu_PinAendern});
			// Exactly one of the two PIN storage entries appears, chosen by whether STORED_PIN is
			// non-empty.
			if (settings.getString("STORED_PIN", "").length() > 0) {
				menuData.add(new int[]{R.drawable.ic_pinloeschen, R.string.menu_PinSpeichernBeenden});
			} else {
				menuData.add(new int[]{R.drawable.ic_pinsichern, R.string.menu_PinSpeichern});
			}
			menuData.add(new int[]{R.drawable.ic_pin_vergessen, R.string.title_PIN_vergessen});
			menuData.add(new int[]{R.drawable.ic_menu_edit, R.string.title_Daten_aendern});
			menuData.add(new int[]{R.drawable.refresh, R.string.menu_Daten_aktualisieren});
			if (!dontShowDatenLoeschen) {
				menuData.add(new int[]{R.drawable.ic_datenloeschen, R.string.menu_DatenLoeschen});
			}
			menuData.add(new int[]{R.drawable.ic_info, R.string.lbl_VerInfo});
		}

		menuItems6 = new ArrayList();
		for (int i = 0; i < menuData.size(); i++) {
			HashMap m = new HashMap();
			m.put("icon", ((int[]) menuData.get(i))[0]);
			// The logout title carries the number. Example: title "T " and number "N" give "T  N",
			// then "T N" after collapsing the double space; trim removes outer spaces.
			if (((int[]) menuData.get(i))[1] == R.string.menu_Logout) {
				String tmp = (getText(((int[]) menuData.get(i))[1]).toString() + " " + registeredMobile);
				tmp = tmp.replace("  ", " ");
				m.put("title", tmp.trim());
			} else {
				m.put("title", getText(((int[]) menuData.get(i))[1]).toString());
			}
			menuItems6.add(m);
		}
	}


	// title for actionbar
	@Override
	protected String getLogTag() {
		return "Einstellungen";
	}


	@Override //DownloadListener interface
	public void onResult(String commandName) {
		// The pending error text is taken here; null or empty counts as success.
		String err = ProcessDataHandler.takeErrorMessage();
		android.util.Log.i("Einstellungen", "onDataAvailable(" + commandName + ") = " + (TextUtils.isEmpty(err) ? "OK" : err));
		if (TextUtils.isEmpty(err)) {
			if (commandName.compareTo("generic.ChangePinProzess") == 0) {
				String global = "HTD";

				SharedPreferences prefs = getActivity().getSharedPreferences(global, Context.MODE_PRIVATE);
				String storedPin = prefs.getString("STORED_PIN", "");
				// Only replaces a PIN that is already stored; if storage is off, the new PIN is
				// not saved.
				if (storedPin.length() != 0) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("STORED_PIN", newPin);
					editor.commit();
				}
				// Reset only on success; after an error the field keeps its value until the next
				// change attempt overwrites it.
				newPin = "";
				showInfoMessage(getString(R.string.msg_PinGeaendert));
			} else if (commandName.compareTo("generic.GetKontostandProzess") == 0) {
				// The balance text comes from ProcessDataHandler; a click on this dialog only logs
				// in onClick.
				balanceInfoDialog = (HtdDialog) HtdDialog.createDialogWithIcon(getActivity(), R.string.menu_Kontostand, ProcessDataHandler.getBalance(), R.string.polish_command_ok, this, true);
			}
		} else {
			// Error Handling
			showErrorDialog(err, err);
		}
	}


	@Override
	public void onClick(DialogInterface dialog, int which) {
		boolean pinError = false;

		// The base class handles the click first; refreshMenu and dismiss below run for every
		// dialog and button, including cancel.
		super.onClick(dialog, which);
		if (dialog == pinChangeDialog) {

			// -1 is DialogInterface.BUTTON_POSITIVE.
			if (which == -1) {// OK
				// This local newPin shadows the field; the field is set only once all checks pass.
				String oldPin, newPin, cnfNewPin;
				oldPin = pinChangeDialog.getFirstPinField().getText().toString();
				newPin = pinChangeDialog.getSecondPinField().getText().toString();
				cnfNewPin = pinChangeDialog.getThirdPinField().getText().toString();

				// Allowed length is 4 to 8 inclusive, checked for old then new PIN, then the
				// match; example: "123" fails, "12345678" passes. Only the first failing check
				// shows an error.
				if (oldPin.length() < 4 || oldPin.length() > 8) {
					showErrorDialog(getString(R.string.msg_PINzuKurz), getString(R.string.msg_PINzuKurz));
					pinError = true;
				} else if (newPin.length() < 4 || newPin.length() > 8) {
					showErrorDialog(getString(R.string.msg_PINzuKurz), getString(R.string.msg_PINzuKurz));
					pinError = true;
				} else if (newPin.compareTo(cnfNewPin) != 0) {
					showErrorDialog(getString(R.string.msg_NeuePINsUngleich), getString(R.string.msg_NeuePINsUngleich));
					pinError = true;
				}

				if (!pinError) {
					// The new PIN is sent as an MD5 hex digest inside a changePin element, while
					// the old PIN goes as the plain pin argument.
					Md5Digest md5 = new Md5Digest(newPin);
					this.newPin = newPin;
					de.norlalin.htd.android.lib.util.PaymentTaskLauncher.startDownload(this, getActivity(),
							"generic.ChangePinProzess", "<changePin>" + md5.getHexDigest() + "</changePin>",
							null, oldPin, null,
							true, false, true, false
					);
				}
			}
		} else if (dialog == pinSaveDialog) {

			if (which == -1) {// OK
				// Pin-Eingabe
				String sp;
				sp = pinSaveDialog.getFirstPinField().getText().toString();
				// Same 4 to 8 rule; a PIN of valid length is stored as typed in preferences.
				if (sp.length() < 4 || sp.length() > 8) {
					showErrorDialog(getString(R.string.msg_PINzuKurz), getString(R.string.msg_PINzuKurz));
				} else {
					String global = "HTD";
					SharedPreferences prefs = getActivity().getSharedPreferences(global, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("STORED_PIN", sp);
					editor.commit();
				}
			}
		} else if (dialog == pinRemoveDialog) {
			if (which == -1) {// OK
				// Pin loeschen
				String global = "HTD";
				SharedPreferences prefs = getActivity().getSharedPreferences(global, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("STORED_PIN", "");
				editor.commit();
			}
		} else if (dialog == balancePinDialog) { // PIN fuer Kontostand
			if (which == -1) {// OK
				// Reads the second field of the entry dialog. The range check below (more than 3
				// and fewer than 9) equals 4 to 8; a PIN out of range is silently ignored.
				String pin = balancePinDialog.getSecondPinField().getText().toString();
				if ((pin.length() > 3) && (pin.length() < 9)) {
					fetchBalance(pin);
				}
			}
		} else if (dialog == changeDataPinDialog) { // change data pin
			if (which == -1) {// OK
				String pin = changeDataPinDialog.getSecondPinField().getText().toString();
				if ((pin.length() > 3) && (pin.length() < 9)) {
					String global = "HTD";
					SharedPreferences prefs = getActivity().getSharedPreferences(global, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					// Writes the entered PIN to STORED_PIN and sets TMP_ACCESS before navigating,
					// so the next menu build shows the stop-saving entry.
					editor.putString("STORED_PIN", pin);
					editor.putBoolean("TMP_ACCESS", true);
					editor.commit();

					// navigate to change Daten view ...
					HTDActivity activity = getHtdActivity();
					activity.navigateTo(R.string.title_Daten_aendern);
				}
			}
		} else if (dialog == balanceInfoDialog) {
			android.util.Log.i("Einstellungen", "Kontostand wurde angezeigt");
		} else if (dialog == deleteDataDialog) {// OK
			if (which == -1) {
				clearAppData();
				android.util.Log.i("Einstellungen", "Daten wurden gelöscht");
			}
		}
		// Rebuilding here reflects changes made by the branch above, such as a PIN saved or
		// removed.
		refreshMenu();
		dialog.dismiss();
	}


	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The list is only captured here; it is filled in onResume through refreshMenu.
		View view = inflater.inflate(R.layout.frag_list, container, false);
		menuListView = (ListView) view.findViewById(R.id.main_listview);
		return view;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// Entries are identified by their displayed text, so two resources with equal text would
		// resolve to the first match below. The logout title is matched by prefix because it has
		// the number appended.
		String title = (String) ((HashMap) menuItems6.get(position)).get("title");

		if (title.compareTo(getText(R.string.menu_DatenLoeschen).toString()) == 0) {
			deleteDataDialog = HtdDialog.createOkCancelDialog(getActivity(), R.string.menu_DatenLoeschen, R.string.msg_DatenLoeschen, R.string.polish_command_ok, this, true);
		} else if (title.compareTo(getText(R.string.title_assign_token).toString()) == 0) {
			((HTDActivity) getActivity()).navigateTo(R.string.title_assign_token);
		} else if (title.compareTo(getText(R.string.menu_Login_Reg).toString()) == 0) {
			((HTDActivity) getActivity()).navigateTo(R.id.btn_login);
		} else if (title.startsWith(getText(R.string.menu_Logout).toString())) {
			// registrierte Mobilnummer löschen
			TicketDatabaseHelper db = TicketDatabaseHelper.getInstance(getActivity());
			// Removes user data from the database, then returns to the account screen.
			db.clearUserData();
			// zurück zum Hauptmenü
			((HTDActivity) getActivity()).navigateTo(R.id.btn_Konto);
		} else if (title.compareTo(getText(R.string.menu_PinAendern).toString()) == 0) {
			pinChangeDialog = HtdDialog.createPinChangeDialog(getActivity(), this, true);
		} else if (title.compareTo(getText(R.string.menu_PinSpeichern).toString()) == 0) {
			pinSaveDialog = HtdDialog.createPinSaveDialog(getActivity(), this, true);
		} else if (title.compareTo(getText(R.string.menu_PinSpeichernBeenden).toString()) == 0) {
			pinRemoveDialog = HtdDialog.createPinSaveExitDialog(getActivity(), this, true);
		} else if (title.compareTo(getText(R.string.menu_Kontostand).toString()) == 0) {
			String global = "HTD";
			SharedPreferences prefs = getActivity().getSharedPreferences(global, Context.MODE_PRIVATE);
			String storedPin = prefs.getString("STORED_PIN", "");
			// A stored PIN skips the prompt and requests the balance at once.
			if (storedPin.length() > 0) {
				fetchBalance(storedPin);
			} else {
				balancePinDialog = HtdDialog.createPinEntryDialog(getActivity(), this, true);
			}
		} else if (title.compareTo(getText(R.string.title_PIN_vergessen).toString()) == 0) {
			((HTDActivity) getActivity()).navigateTo(R.string.title_PIN_vergessen);
		} else if (title.compareTo(getText(R.string.title_app_cfg).toString()) == 0) {
			((HTDActivity) getActivity()).navigateTo(R.string.title_app_cfg);
		} else if (title.compareTo(getText(R.string.title_Daten_aendern).toString()) == 0) {
			String global = "HTD";
			SharedPreferences prefs = getActivity().getSharedPreferences(global, Context.MODE_PRIVATE);
			String storedPin = prefs.getString("STORED_PIN", "");
			// The entry dialog opens whether or not a PIN is stored; the PIN entered there is used
			// in onClick.
			changeDataPinDialog = HtdDialog.createPinEntryDialog(getActivity(), this, true);
		} else if (title.compareTo(getText(R.string.menu_Daten_aktualisieren).toString()) == 0) {

			// letzte Stelle der ACTIVE_TM_VERSION auf 0 bzw. 100 setzen
			final String global = "HTD";
			SharedPreferences prefs = getActivity().getSharedPreferences(global, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			// Example: "2.5.7" becomes "2.5.0" and "2.5.0" becomes "2.5.100", so the stored
			// version differs from before; a major part of 0, as in the default "0.0.0", is left
			// unchanged.
			String oldVer = prefs.getString("ACTIVE_TM_VERSION", "0.0.0");
			String[] oldVerInfo = StringUtil.splitVersion(oldVer);
			try {
				int ver1 = Integer.parseInt(oldVerInfo[0]);
				if (ver1 != 0) {
					int ver3 = Integer.parseInt(oldVerInfo[2]);
					if (ver3 > 0) {
						oldVerInfo[2] = "" + 0;
					} else {
						oldVerInfo[2] = "" + 100;
					}
				}
				editor.putString("ACTIVE_TM_VERSION", "" + oldVerInfo[0] + "." + oldVerInfo[1] + "." + oldVerInfo[2]);
			} catch (Exception ex) {
				// On a parse failure the version is not rewritten; instead the tariff of the
				// active region is deleted from the database.
				android.util.Log.e("Einstellungen", ex.getClass().getName().toString() + " in Einstellungen - Tarif aktualisieren");
				TicketDatabaseHelper db = TicketDatabaseHelper.getInstance(getActivity());
				db.deleteTarif(getActiveKvp(), false);
			}
			// Committed in both paths, before the update starts, so the update sees the changed
			// version.
			editor.commit();

			// update starten
			UpdateManager pu = new UpdateManager(getActivity(), null);
			Display disp = getActivity().getWindowManager().getDefaultDisplay();
			// Runs the update for the active region with the current display and the arguments 0
			// and true.
			pu.startUpdate(getActivity(), disp, getActiveKvp(), 0, true);

		} else if (title.compareTo(getText(R.string.lbl_VerInfo).toString()) == 0) {
			showVersionInfo();
		} else {
			// Any title without a matching branch shows a message naming the chosen entry.
			de.norlalin.htd.android.lib.util.HtdDialog.showMessageDialog(this.getActivity(), null,
					getActivity().getString(R.string.settings_dialog_function_selection, title)
					, -1, -1, null, true);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilding on resume picks up changes made on other screens, such as login or logout.
		refreshMenu();
	}

}

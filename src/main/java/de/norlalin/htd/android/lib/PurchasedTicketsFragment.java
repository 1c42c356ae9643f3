/*
 * Fragment listing the tickets stored in the local ticket database, with two tabs: tab 1 shows all
 * Berechtigungen through TicketListAdapter, and tab 2 shows the distinct ones through
 * TicketSectionAdapter. reloadList rebuilds both lists and the adapter from the database, and the
 * tab bar is hidden when there are no distinct entries. A long click opens a context menu, and the
 * chosen action returns through onDialogResult, which may start a server process with
 * PaymentTaskLauncher. When that process finishes, onResult shows an error, chains a pending sync
 * or reloads the list. selectedTicket, tabMode, rebuyPending and syncOnStart carry state between
 * these callbacks.
 */
package de.norlalin.htd.android.lib;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import de.norlalin.htd.android.lib.config.ThemeManager;
import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.Ticket2;
import de.norlalin.htd.android.lib.hsm.JourneyRequestHelper;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.util.Counters;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.DialogResultCallback;
import de.norlalin.htd.android.lib.util.DownloadListener;
import de.norlalin.htd.android.lib.util.FavoriteDetailDialog;
import de.norlalin.htd.android.lib.util.GlobalUtil;
import de.norlalin.htd.android.lib.util.HtdDialog;
import de.norlalin.htd.android.lib.util.NotificationHelper;
import de.norlalin.htd.android.lib.util.PaymentTaskLauncher;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.Reloadable;
import de.norlalin.htd.ipsi.AssortmentUtil;

public class PurchasedTicketsFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DialogResultCallback, Reloadable, DownloadListener
{
	private static final String TAG = "GekaufteTickets";

	private ListView listView = null;
	/**
	 * All Berechtigungen, shown on tab 1; reloadList refills this list in place, and a long click
	 * indexes it by position.
	 */
	private List<Ticket2> tickets = new ArrayList<Ticket2>();
	/**
	 * Distinct Berechtigungen, shown on tab 2; onCreateView replaces this list and reloadList
	 * refills it in place.
	 */
	private List<Ticket2> sections = new ArrayList<Ticket2>();
	private TicketListAdapter ticketAdapter = null;
	private TicketSectionAdapter sectionAdapter = null;
	/**
	 * Ticket from the last long click or tab-2 item click; the dialog callbacks and reload act on
	 * it, so one of those clicks must have happened first.
	 */
	private Ticket2 selectedTicket = null;
	/**
	 * Footer that is shown below the list only on tab 2.
	 */
	private View footerView = null;
	private HtdDialog longClickDialog = null;
	private HtdDialog stornoDialog = null;
	private Dialog hintDialog = null;
	/**
	 * PIN for the cancellation request, taken either from the stored preference or from the text
	 * typed into stornoDialog.
	 */
	private String pin = "";
	/**
	 * Ticket id captured when the PIN dialog opens, so the later positive click cancels that
	 * ticket even if selectedTicket changes in between.
	 */
	private String ticketId = "";
	/**
	 * Read by reload: true opens the parameter selector to buy again, and false returns to this
	 * fragment after a favourite is saved.
	 */
	private boolean rebuyPending = true;
	/**
	 * Cleared when a ticket detail opens, so the next onStart skips the server sync once; onStart
	 * then sets it back to true.
	 */
	private boolean syncOnStart = true;

	private Button tabButton1 = null;
	private Button tabButton2 = null;

	/**
	 * 1 selects the ticket tab and 2 selects the section tab.
	 */
	private int tabMode = 1;

	/**
	 * Disables the current tab's button and enables the other one, adds or removes the footer,
	 * then stores the mode and rebuilds the list. The buttons, list and footer must already be set
	 * by onCreateView.
	 */
	private void setTabMode(final int tabMode2)
	{
		switch (tabMode2)
		{
		case 1:
			tabButton1.setEnabled(false);
			tabButton2.setEnabled(true);
			listView.removeFooterView(footerView);
			break;
		case 2:
			tabButton1.setEnabled(true);
			tabButton2.setEnabled(false);
			// The footer is added as not selectable, so taps on it produce no item click.
			listView.addFooterView(footerView, null, false);
		}
		tabMode = tabMode2;
		reloadList();
	}

	/**
	 * Passes the ticket directly and also its id in the arguments, and turns off the next onStart
	 * sync, so returning from the detail view does not start a download.
	 */
	private void openTicketDetail(final Ticket2 t)
	{
		final TicketDetailFragment tdfragment = new TicketDetailFragment();
		tdfragment.setTicket(t);
		final Bundle args = new Bundle();
		args.putString("ticketID", t.getTicketId());
		tdfragment.setArguments(args);
		syncOnStart = false;
		super.showFragment(tdfragment);
	}

	/**
	 * Reloads ticket list from database and fills the list view with data.
	 */
	private void reloadList()
	{
		tickets.clear();
		tickets.addAll(TicketDatabaseHelper.getInstance(getActivity()).getAllBerechtigungen());
		sections.clear();
		sections.addAll(TicketDatabaseHelper.getInstance(getActivity()).getDistinctBerechtigungen());
		// When both lists are empty, the list shows the base class menu items instead, initialized
		// is set to true and item clicks are switched off. onItemClick and onItemLongClick read
		// initialized to tell this state apart from a real ticket list.
		if (tickets.size() == 0 && sections.size() == 0)
		{
			initMenuItems();
			initialized = true;
			final SimpleAdapter ad = new SimpleAdapter(getActivity(), menuItems, R.layout.menu_row_text_only, new String[] { "title" }, new int[] { R.id.txt_title });
			listView.setAdapter(ad);
			listView.setOnItemClickListener(null);
		}
		else if (tabMode == 1)
		{
			// initialized false marks the list as holding tickets, which lets the item click and
			// long click handlers act on rows.
			initialized = false;
			ticketAdapter = new TicketListAdapter(getActivity(), tickets, R.layout.gekaufte_tickets_listitem);
			listView.setAdapter(ticketAdapter);
			listView.setOnItemClickListener(this);
		}
		else if (tabMode == 2)
		{
			initialized = false;
			sectionAdapter = new TicketSectionAdapter(getActivity(), sections, R.layout.gekaufte_abschnitte_listitem);
			listView.setAdapter(sectionAdapter);
			listView.setOnItemClickListener(this);
		}
		setActionBarTitle(getString(R.string.menu_TicketGekaufte));
	}

	@Override
	protected String getLogTag()
	{
		return "GekaufteTickets";
	}

	/**
	 * action is the string resource id of the long-click menu entry that was chosen; senders other
	 * than longClickDialog are only dismissed. The sender is dismissed in every case, after the
	 * action has run.
	 */
	@Override
	public void onDialogResult(final Dialog sender, final int requestCode, final int action, final String resultData)
	{
		if (sender == longClickDialog)
		{
			if (action == R.string.polish_command_tick_nochmal)
			{
				rebuyPending = true;
				new FavoriteDetailDialog(getActivity(), getActivity(), this).changeRegion(selectedTicket.getIdKvp());
			}
			else if (action == R.string.lbl_zu_Favoriten)
			{
				rebuyPending = false;
				// Loads the ticket's stored selection into the shared selection, so that
				// toTicketItem below saves it as a favourite.
				AppController.getSelection().deserialize(selectedTicket.getDisplayText());
				new FavoriteDetailDialog(getActivity(), getActivity(), this).changeRegion(selectedTicket.getIdKvp());
				Counters.kvpId = selectedTicket.getIdKvp();
				// A false result selects the "already stored" message instead of the "saved" one.
				final boolean storageSuccessful = TicketDatabaseHelper.getInstance(getActivity()).storeFavorit(AppController.getSelection().toTicketItem());
				int messageId;
				if (storageSuccessful)
				{
					messageId = R.string.msg_TicketFavoritGespeichert;
				}
				else
				{
					messageId = R.string.msg_TicketFavoritBereitsGespeichert;
				}
				Toast.makeText(getActivity(), getString(messageId), Toast.LENGTH_SHORT).show();

			}
			else if (action == R.string.polish_command_tick_rueck)
			{
				try
				{
					new FavoriteDetailDialog(getActivity(), getActivity(), this).changeRegion(selectedTicket.getIdKvp());
					throw new Exception();

				}
				catch (final Exception e)
				{
					showErrorDialog(getString(R.string.err_keine_rueckfahrt), "Kauf der Rückfahrt nicht möglich");
				}
			}
			else if (action == R.string.polish_command_delete)
			{
				// The local row is deleted first. When a user id exists, the deletion is also sent
				// to the server store, and the list reloads at once without waiting for that
				// result.
				TicketDatabaseHelper.getInstance(getActivity()).deleteBerechtigung(selectedTicket.getTicketId());
				if (hasUserId())
				{
					PaymentTaskLauncher.startDownload(this, getActivity(), "generic.SyncTicketStoreProzess",
							"<syncStore/><ticketsynchronization><deleteticket ticket=\"" + selectedTicket.getTicketId() + "\" kvp=\"" + selectedTicket.getIdKvp() + "\"/></ticketsynchronization>",
							null, null, null, false, false, true, false);

				}
				reloadList();
			}
			else if (action == R.string.polish_command_tick_storno)
			{
				// Cancelling needs a non-empty uid config value. A PIN saved in preferences is
				// used directly; otherwise a PIN dialog opens and the ticket id is kept for
				// onClick.
				if (TicketDatabaseHelper.getInstance(getActivity()).getConfigValue("uid").length() > 0)
				{
					final String storedPin = GlobalUtil.getHtdPreferences(getActivity()).getString("STORED_PIN", "");
					if (storedPin.length() == 0)
					{
						stornoDialog = HtdDialog.createPinEntryDialog(getActivity(), this, true);
						ticketId = selectedTicket.getTicketId();
					}
					else
					{
						pin = storedPin;
						PaymentTaskLauncher.startDownload(this, getActivity(), "web.ManageTicketsProzess",
								"<ticket>" + selectedTicket.getTicketId() + "</ticket>", "storniereTicket", pin, null, true, false, true,
								false);

					}
				}
				else
				{
					showErrorDialog(getString(R.string.err_login_again), "Stornierung nicht möglich");
				}
			}
			else if (action == R.string.mi_UpdateList)
			{
				// The ticket list can be fetched only when the REG_MOB preference is non-empty.
				if (GlobalUtil.getHtdPreferences(getActivity()).getString("REG_MOB", "").length() != 0)
				{
					PaymentTaskLauncher.startDownload(this, getActivity(), "generic.SyncTicketStoreProzess",
							"<syncStore/><ticketsynchronization><getticketslist/></ticketsynchronization>", null, null, null, false, false,
							true, false);

				}
				else
				{
					showErrorDialog(getString(R.string.msg_FunktionErstNachLogin), "Diese Funktion steht erst nach dem Login zur Verfügung.");
				}

			}
		}
		sender.dismiss();
	}

	/**
	 * Runs when a started server process finishes. An error message taken from ProcessDataHandler
	 * takes precedence over everything else. Otherwise a cancellation shows a notice, a pending
	 * update chains a full ticket download, and only when nothing is pending is the list reloaded
	 * and the tab bar shown or hidden.
	 */
	@Override
	public void onResult(final String processName)
	{
		final String errorMessage = ProcessDataHandler.takeErrorMessage();
		if (errorMessage.length() != 0)
		{
			super.showErrorDialog(errorMessage, errorMessage);
		}
		else
		{
			if (processName.compareTo("web.ManageTicketsProzess") == 0)
			{
				Toast.makeText(getActivity(), getString(R.string.info_ticket_storniert), Toast.LENGTH_LONG).show();
			}
			if (ProcessDataHandler.isUpdatePending())
			{
				PaymentTaskLauncher.startDownload(this, getActivity(), "generic.SyncTicketStoreProzess",
						"<syncStore/><ticketsynchronization><gettickets/></ticketsynchronization>", null, null, null, true, false, true,
						false);

				// The flag is cleared after the download starts, so the next onResult reloads the
				// list instead of starting yet another download.
				ProcessDataHandler.setUpdatePending(false);
			}
			else
			{
				// The fragment may be detached by the time the result arrives; getActivity then
				// returns null and the views are left untouched.
				if (getActivity() != null)
				{
					reloadList();

					if (sections.size() > 0)
					{
						final View buttonPanel = findView(R.id.ll_reiter);
						buttonPanel.setVisibility(View.VISIBLE);
						tabButton1.setOnClickListener(this);
						tabButton2.setOnClickListener(this);
						// Removing the footer first keeps setTabMode(2) from adding it a second
						// time.
						listView.removeFooterView(footerView);
						setTabMode(tabMode);
					}
					else
					{
						final View buttonPanel = findView(R.id.ll_reiter);
						buttonPanel.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	/**
	 * Deserializes the selected ticket's display text into the shared selection. It then either
	 * opens the parameter selector with its categories and serialized form, or shows this fragment
	 * again, depending on rebuyPending. An empty display text only shows a toast; selectedTicket
	 * must be set.
	 */
	@Override
	public void reload()
	{
		final Bundle extras = new Bundle();
		final String selString = selectedTicket.getDisplayText();
		if (!selString.equals(""))
		{
			try
			{
				AppController.getSelection().deserialize(selString);
				extras.putIntArray("nextParams", AppController.getSelection().getCategories());
				extras.putString("currTicket", AppController.getSelection().serialize());
			}
			catch (final NullPointerException npe)
			{
				// Returning here skips the title, theme, drawer and journey-state updates below.
				Log.e(TAG, "EXCEPTION CAUGHT!!!!!!");
				return;
			}
			((HTDActivity) getActivity()).reloadDrawer();
			if (rebuyPending)
			{
				super.showFragment(ParamSelector.fromArguments(extras, null));
			}
			else
			{
				super.showFragment(this);
			}
		}
		else
		{
			Toast.makeText(getActivity(), getString(R.string.cannot_buy_again), Toast.LENGTH_SHORT).show();
		}

		setActionBarTitle(getString(R.string.menu_TicketGekaufte));
		ThemeManager.loadColorScheme(getActivity());
		((HTDActivity) getActivity()).highlightFooterButton(R.id.btn_Regionen);
		((HTDActivity) getActivity()).reloadDrawer();

		JourneyRequestHelper.resetState();
	}

	/**
	 * Back from this list drops this fragment as back handler and goes to the home screen.
	 */
	@Override
	public void onBackPressed2()
	{
		getHtdActivity().clearBackHandler();
		getHtdActivity().navigateTo(R.id.btn_Home);
	}

	/**
	 * For stornoDialog, the positive button reads the PIN and starts the cancellation of ticketId
	 * only when the PIN is longer than three characters; shorter PINs do nothing. For hintDialog,
	 * the positive button stores the do-not-show flag. Any other dialog is dismissed.
	 */
	@Override
	public void onClick(final DialogInterface dialog, final int id)
	{
		if (dialog == stornoDialog)
		{
			if (id == DialogInterface.BUTTON_POSITIVE)
			{
				pin = stornoDialog.getSecondPinField().getText().toString();
				if (pin.length() > 3)
				{
					PaymentTaskLauncher.startDownload(this, getActivity(), "web.ManageTicketsProzess", "<ticket>" + ticketId + "</ticket>",
							"storniereTicket", pin, null, true, false, true, false);

				}
			}
		}
		else if (dialog == hintDialog)
		{
			if (id == DialogInterface.BUTTON_POSITIVE)
			{
				if (((HtdDialog) hintDialog).isFurtherUnchecked() == false)
				{
					// The key matches the one passed to showMessageDialogOnce in onClick(View), so
					// the hint stays hidden afterwards.
					final SharedPreferences.Editor editor = getActivity().getSharedPreferences("HTD", Context.MODE_PRIVATE).edit();
					editor.putBoolean("DO_NOT_SHOW_MEHRFAHRTEN", true);
					editor.commit();
				}
			}
		}
		else
		{
			dialog.dismiss();
		}

	}

	@Override
	public void onClick(final View v)
	{
		if (v == tabButton1)
		{
			setTabMode(1);
		}
		else if (v == tabButton2)
		{
			setTabMode(2);
			// Opening tab 2 also shows the hint dialog, which is keyed by DO_NOT_SHOW_MEHRFAHRTEN.
			hintDialog = HtdDialog.showMessageDialogOnce(getActivity(), getString(R.string.title_Hinweis), getString(R.string.msg_Mehrfahrtenkarten),
					R.drawable.ic_info, R.string.polish_command_ok, this, true, "DO_NOT_SHOW_MEHRFAHRTEN");
		}
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
	{
		// Only tab 1 inflates the update-list menu; other modes use the base menu.
		if (tabMode == 1)
		{
			inflater.inflate(R.menu.main_menu_update, menu);
		}
		else
		{
			super.onCreateOptionsMenu(menu, inflater);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		final View v = inflater.inflate(R.layout.frag_list_tabs, container, false);
		listView = (ListView) v.findViewById(R.id.main_listview);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		// Inflated without a parent, so setTabMode can add and remove it as the list footer.
		footerView = inflater.inflate(R.layout.footer_multiridetickets, null, false);

		tabButton1 = (Button) v.findViewById(R.id.btn_tab_1);
		tabButton2 = (Button) v.findViewById(R.id.btn_tab_2);

		// Reads the distinct entries up front to decide on the tab bar. If any exist, setTabMode
		// runs here and fills the list; otherwise the bar is hidden and the list is first filled
		// in onResume.
		sections = new ArrayList<Ticket2>(TicketDatabaseHelper.getInstance(getActivity()).getDistinctBerechtigungen());
		if (sections != null && sections.size() > 0)
		{
			tabButton1.setOnClickListener(this);
			tabButton2.setOnClickListener(this);
			setTabMode(tabMode);
		}
		else
		{
			final View tabBar = v.findViewById(R.id.ll_reiter);
			tabBar.setVisibility(View.GONE);
		}
		return v;
	}

	@Override
	public void onItemClick(final AdapterView parentView, final View v, final int position, final long id)
	{
		// Rows are ignored while initialized is true, that is, while the list holds menu items. On
		// tab 1 a click opens the ticket detail; on tab 2 it selects the section and starts a
		// region change to buy again.
		if (initialized == false)
		{
			if (tabMode == 1)
			{
				final Ticket2 t = (Ticket2) parentView.getItemAtPosition(position);
				openTicketDetail(t);
			}
			else if (tabMode == 2)
			{
				selectedTicket = (Ticket2) parentView.getItemAtPosition(position);
				rebuyPending = true;
				new FavoriteDetailDialog(getActivity(), getActivity(), this).changeRegion(selectedTicket.getIdKvp());
			}
		}
	}

	@Override
	public boolean onItemLongClick(final AdapterView parentView, final View v, final int position, final long id)
	{
		final Vector<Integer> items = new Vector<Integer>();
		final Vector<Integer> icons = new Vector<Integer>();
		final String regMob = GlobalUtil.getHtdPreferences(getActivity()).getString("REG_MOB", "");

		// In the menu-items state, a long click fetches the ticket list when REG_MOB is set, and
		// shows the login error otherwise.
		if (initialized)
		{
			if (regMob.length() != 0)
			{
				PaymentTaskLauncher.startDownload(this, getActivity(), "generic.SyncTicketStoreProzess",
						"<syncStore/><ticketsynchronization><getticketslist/></ticketsynchronization>", null, null, null, false, false,
						true, false);

			}
			else
			{
				showErrorDialog(getString(R.string.msg_FunktionErstNachLogin), "Diese Funktion steht erst nach dem Login zur Verfügung.");
			}
		}
		else
		{
			// position indexes the backing list of the current tab directly.
			if (tabMode == 1)
			{
				selectedTicket = tickets.get(position);
			}
			else if (tabMode == 2)
			{
				selectedTicket = sections.get(position);
			}
			if (selectedTicket.isStandalone())
			{
				// Returning false leaves the long click unconsumed, so standalone tickets get no
				// menu.
				return false;
			}
			else
			{
				// The buy-again entry and the favourite entry appear only when
				// AssortmentUtil.isAvailable returns false for the ticket's getIdKvp.
				if (!AssortmentUtil.isAvailable(getActivity(), selectedTicket.getIdKvp()))
				{
					items.add(R.string.polish_command_tick_nochmal);
					icons.add(0);
				}
				if (selectedTicket.getDisplayText().length() != 0)
				{
					if (!AssortmentUtil.isAvailable(getActivity(), selectedTicket.getIdKvp()))
					{
						items.add(R.string.lbl_zu_Favoriten);
						icons.add(0);
					}
				}
				// A ticket without a barcode can be deleted. A ticket with a barcode can be
				// cancelled only before its cancel end time, and not at all when that date does
				// not parse.
				if (selectedTicket.getBarcode().length() == 0)
				{
					items.add(R.string.polish_command_delete);
					icons.add(0);
				}
				else
				{
					final Calendar cancelEnd = DateUtil.parseXmlDate(selectedTicket.getCancelEnd());
					final Calendar now = Calendar.getInstance();
					if (cancelEnd != null && now.getTimeInMillis() < cancelEnd.getTimeInMillis())
					{
						items.add(R.string.polish_command_tick_storno);
						icons.add(0);
					}
				}
				if (regMob.length() != 0)
				{
					items.add(R.string.mi_UpdateList);
					icons.add(0);
				}
				// When no entry applies, no dialog opens, but the click is still consumed.
				if (items.size() != 0)
				{
					longClickDialog = HtdDialog.createContextMenuFromVectors(getActivity(), items, icons, "", this);
					longClickDialog.show();
				}
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// The base class gets the item first. Only an unhandled update item is handled here: tab 1
		// fetches the ticket list and tab 2 shows the hint instead.
		final boolean result = super.onOptionsItemSelected(item);
		if (!result)
		{
			if (item.getItemId() == R.id.menu_item_UpdateList)
			{
				if (tabMode == 1)
				{
					PaymentTaskLauncher.startDownload(this, getActivity(), "generic.SyncTicketStoreProzess",
							"<syncStore/><ticketsynchronization><getticketslist/></ticketsynchronization>", null, null, null, false, false,
							true, false);

					return true;
				}
				else if (tabMode == 2)
				{
					showInfoDialogWithCallback(getString(R.string.title_Hinweis), getString(R.string.msg_Mehrfahrtenkarten));
					return true;
				}
			}
		}
		return result;
	}

	@Override
	public void onPause()
	{
		getHtdActivity().clearBackHandler();
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The back handler is registered only while the fragment is resumed: it is set here and
		// cleared in onPause.
		getHtdActivity().setBackHandler(this);
		NotificationHelper.getInstance(getActivity().getApplicationContext()).updateNotification("");
		// The list is rebuilt from the database on every resume, so local changes show without a
		// sync.
		reloadList();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		final SharedPreferences settings = getActivity().getSharedPreferences("HTD", Context.MODE_PRIVATE);
		// A sync runs on start only when REG_MOB is set and syncOnStart is true. The else branch
		// resets syncOnStart, so the skip after a detail view happens only once.
		if (settings.getString("REG_MOB", "").length() > 0 && syncOnStart)
		{
			PaymentTaskLauncher.startDownload(this, getActivity(), "generic.SyncTicketStoreProzess",
					"<syncStore/><ticketsynchronization><getticketslist/></ticketsynchronization>", null, null, null, false, false, true,
					false);
		}
		else
		{
			syncOnStart = true;
		}
	}
}

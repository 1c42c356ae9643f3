/*
 * Lists stored messages and lets the user read, delete or sync them with the server. refreshList
 * reloads from the database. An empty result shows the placeholder menuItems with initialized set
 * to true, and a long press then starts a store sync if a registered mobile number is stored. A
 * tap on a message opens dialog2; closing it in onClick marks the message selected and refreshes.
 * A long press on a message opens a context dialog whose choice arrives in onDialogResult. Sync
 * results come back in onResult, which refreshes the list unless there was an error.
 */
package de.norlalin.htd.android.lib;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.Message;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.DialogResultCallback;
import de.norlalin.htd.android.lib.util.DownloadListener;
import de.norlalin.htd.android.lib.util.GlobalUtil;
import de.norlalin.htd.android.lib.util.HtdDialog;
import de.norlalin.htd.android.lib.util.NotificationHelper;
import de.norlalin.htd.android.lib.util.PaymentTaskLauncher;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;

public class MessageListFragment extends BaseFragment implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DialogResultCallback, DownloadListener
{
	private ListView listView;
	private ArrayList items = new ArrayList();
	/**
	 * The message dialog currently shown; onClick compares against it to know when closing should
	 * mark the message.
	 */
	private Dialog dialog2 = null;
	/**
	 * Shared between the list handlers and the dialog callbacks; it must still be set when dialog2
	 * is closed.
	 */
	private Message selectedMessage = null;
	private HtdDialog contextDialog = null;

	private void refreshList()
	{
		loadMessages();
		if (items.size() == 0)
		{
			initMenuItems();
			initialized = true;

			SimpleAdapter adapter = new SimpleAdapter(getActivity(), menuItems, R.layout.menu_row_text_only, new String[] { "title" }, new int[] { R.id.txt_title });
			listView.setAdapter(adapter);
		}
		else
		{
			SimpleAdapter adapter = new SimpleAdapter(getActivity(), items, R.layout.mitteilung_listitem, new String[] { "title", "icon", "datum", "short" }, new int[] { R.id.text1, R.id.imageView1, R.id.text1a, R.id.text2 });
			initialized = false;
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
		}
		listView.setOnItemLongClickListener(this);
		setActionBarTitle(getString(R.string.menu_Informationen));
	}

	@SuppressWarnings("unchecked")
	private void loadMessages()
	{
		items = new ArrayList();
		TicketDatabaseHelper db = TicketDatabaseHelper.getInstance(getActivity());
		Collection trs = db.getMitteilungenAll();
		Iterator iter = trs.iterator();
		Map map = null;
		Message message;

		while (iter.hasNext())
		{
			message = (Message) iter.next();

			Calendar calRefDisp = Calendar.getInstance();
			calRefDisp.setTime(message.getOrderDate());
			String sDateRefDisp = DateUtil.formatDateTime(calRefDisp);

			map = new HashMap();
			map.put("icon", message.getIcon());
			map.put("title", message.getTitle());
			map.put("datum", sDateRefDisp);
			// Full text shown in the dialog when a message is tapped.
			map.put("msg", message.getStatus());
			// Preview for the list row: text over 25 characters is cut to its first 25 and
			// followed by " ... ", e.g. a 40-character text shows 25 characters plus " ... ".
			if (message.getStatus().length() > 25)
				map.put("short", message.getStatus().substring(0, 25) + " ... ");
			else
				map.put("short", message.getStatus());
			map.put("msg_obj", message);
			
			items.add(map);
		}
	}

	@Override
	protected String getLogTag()
	{
		return "Mitteilungen";
	}

	@Override
	public void onDialogResult(Dialog dialog, int button, int resId, String text)
	{
		// Only choices from the context dialog start an action; any other dialog is simply
		// dismissed below.
		if (dialog == contextDialog)
		{
			if (resId == R.string.polish_command_delete)
			{
				TicketDatabaseHelper db = TicketDatabaseHelper.getInstance(getActivity());
				db.deleteMitteilung(selectedMessage);
				refreshList();
			}
			else if (resId == R.string.polish_command_select)
			{
				dialog2 = HtdDialog.showMessageDialog(getActivity(), selectedMessage.getTitle(), selectedMessage.getStatus(), R.drawable.ic_dialog_info, R.string.polish_command_ok, this, true);
			}
			else if (resId == R.string.menu_Aktualisieren)
			{
				String command = null;
				// The sync is started with a null command and identified by its process name and
				// "syncStore"; its result arrives in onResult.
				PaymentTaskLauncher.startDownload(this, getActivity(), "generic.SyncTicketStoreProzess", command, "syncStore", null, null, true, false, true, false);
			}
		}
		// The selection is kept after "select" until the message dialog is closed, so the later
		// onClick can mark the message read.
		if (dialog != contextDialog || resId != R.string.polish_command_select)
			selectedMessage = null;
		// Every dialog that reports a result here is dismissed, whatever was chosen.
		dialog.dismiss();
	}

	/* (non-Javadoc)
	 * @see de.norlalin.htd.android.lib.util.DownloadListener#onResult(java.lang.String)
	 */
	@Override
	public void onResult(String content)
	{
		String err = ProcessDataHandler.takeErrorMessage();
		if (err.length() != 0)
		{
			super.showErrorDialog(err, err);
		}
		else
		{
			refreshList();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int button)
	{
		super.onClick(dialog, button);
		
		if (dialog == dialog2)
		{
			// Relies on selectedMessage having been set by onItemClick or kept by the "select"
			// branch of onDialogResult.
			selectedMessage.setSelected(true);
			selectedMessage = null;
			refreshList();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.main_menu_update, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		// The last two arguments ensure LayoutParams are inflated properly.
		View view = inflater.inflate(R.layout.frag_list, container, false);

		listView = (ListView) view.findViewById(R.id.main_listview);
		// refreshList sets the tap listener again when it shows real messages.
		listView.setOnItemClickListener(this);
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (!initialized)
		{
			Map map = (Map) items.get(position);
			selectedMessage = (Message) map.get("msg_obj");
			// The dialog is opened with icon -1 here, while the "select" path in onDialogResult
			// uses the info icon.
			dialog2 = HtdDialog.showMessageDialog(getActivity(), (String) map.get("title"), (String) map.get("msg"), -1, R.string.polish_command_ok, this, true);

			NotificationHelper notificationHelper = NotificationHelper.getInstance(getActivity().getApplicationContext());
			// Called with an empty string each time a message is opened.
			notificationHelper.updateNotification("");
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (initialized)
		{
			// Hole die aktualisierten Daten vom Server
			String mob = GlobalUtil.getHtdPreferences(getActivity()).getString("REG_MOB", "");
			// A sync needs a non-empty "REG_MOB" preference; without one, a login-required error
			// dialog is shown instead.
			if (!"".equals(mob))
			{
				PaymentTaskLauncher.startDownload(this, getActivity(), "generic.SyncTicketStoreProzess", null, "syncStore", null, null, true, false, true, false);
			}
			else
			{
				showErrorDialog(getString(R.string.msg_FunktionErstNachLogin), "Diese Funktion steht erst nach dem Login zur Verfügung.");
			}
		}
		else
		{
			Map map = (Map) items.get(position);
			selectedMessage = (Message) map.get("msg_obj");
			
			int resDelete[];
			int resDeleteFlags[];
			// Only deletable messages offer the delete entry; each flags array has one entry per
			// option.
			if (selectedMessage.isDeletable())
			{
				resDelete = new int[] { R.string.polish_command_select, R.string.polish_command_delete, R.string.menu_Aktualisieren };
				resDeleteFlags = new int[] { 0, 0, 0 };
			}
			else
			{
				resDelete = new int[] { R.string.polish_command_select, R.string.menu_Aktualisieren };
				resDeleteFlags = new int[] { 0, 0 };
			}
			contextDialog = HtdDialog.createContextMenuFromIds(getActivity(), resDelete, resDeleteFlags, "", this);
			contextDialog.show();
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean res = super.onOptionsItemSelected(item);
		int activeItemId = item.getItemId();

		if (!res && activeItemId == R.id.menu_item_UpdateList)
		{
			String command = null;
			PaymentTaskLauncher.startDownload(this, getActivity(), "generic.SyncTicketStoreProzess", command, "syncStore", null, null, true, false, true, false);
			res = true;
		}
		return res;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The list is reloaded on every resume, so changes made elsewhere show up.
		refreshList();
	}
}

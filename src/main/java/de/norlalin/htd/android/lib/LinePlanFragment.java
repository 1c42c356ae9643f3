/*
 * Lists the line-plan documents stored for the active KVP and opens a chosen one in an external
 * viewer, downloading it first when there is no local file. Downloads go through
 * PaymentTaskLauncher.startDownload with an XML-like command, and the result arrives in onResult.
 * pendingAction decides whether that result rebuilds the list (MSG_LIST) or opens selectedPlan
 * (MSG_SHOW), so it has to be set before each download starts. With no documents, the list shows
 * the placeholder menuItems and initialized is true. Taps are then ignored, and a long press asks
 * the server for the file list. onResume requests that list on its own when the database holds
 * none.
 */
package de.norlalin.htd.android.lib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.Document2;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.DownloadListener;
import de.norlalin.htd.android.lib.util.FileUtil;
import de.norlalin.htd.android.lib.util.PaymentTaskLauncher;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;

public class LinePlanFragment extends BaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DownloadListener
{
	private ListView listView;
	private ArrayList items = new ArrayList();
	/**
	 * Set on tap or long press and read by openPlanPdf, possibly later, when a download result
	 * comes back.
	 */
	private Document2 selectedPlan = null;
	/**
	 * Checked by onResult to choose the follow-up; every path that starts a download writes it
	 * first.
	 */
	private int pendingAction = MSG_LIST;

	private static final int MSG_LIST = 1; // Liste neu aufbauen
	private static final int MSG_SHOW = 2; // pdf anzeigen

	private void openFile(String mimeType, Uri uri)
	{
		Intent newIntent = new Intent(android.content.Intent.ACTION_VIEW);
		newIntent.setDataAndType(uri, mimeType);
		newIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		// Below KitKat, each package that can handle the intent is also granted read access
		// explicitly, in addition to the flag on the intent.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
		{
			List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(newIntent, PackageManager.MATCH_DEFAULT_ONLY);
			for (ResolveInfo resolveInfo : resInfoList)
			{
				String packageName = resolveInfo.activityInfo.packageName;
				getActivity().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
		}
		// The viewer starts only if some activity resolves the intent; otherwise nothing happens.
		if (newIntent.resolveActivity(getActivity().getPackageManager()) != null)
		{
			getActivity().startActivity(newIntent);
		}
	}

	private void refreshList()
	{
		loadPlans();
		// No documents: the placeholder menu is shown and initialized becomes true, which makes
		// onItemClick ignore taps and turns a long press into a list update.
		if (items.size() == 0)
		{
			initMenuItems();
			initialized = true;

			SimpleAdapter adapter = new SimpleAdapter(getActivity(), menuItems, R.layout.menu_row_text_only, new String[] { "title" }, new int[] { R.id.txt_title });
			listView.setAdapter(adapter);
		}
		else
		{
			SimpleAdapter adapter = new SimpleAdapter(getActivity(), items, R.layout.doc_listitem, new String[] { "title", "icon" }, new int[] { R.id.text1, R.id.imageView1 });
			initialized = false;
			listView.setAdapter(adapter);
			// The tap listener is attached only when real plans are shown; the long-press listener
			// is attached in both cases.
			listView.setOnItemClickListener(this);
		}
		listView.setOnItemLongClickListener(this);
		setActionBarTitle(getString(R.string.menu_Linienplaene));
	}

	private void loadPlans()
	{
		items = new ArrayList();

		SharedPreferences pref = getActivity().getSharedPreferences("HTD", Context.MODE_PRIVATE);
		// -1 when no active KVP is saved; it is passed on to getDocuments unchanged.
		int kvpId = pref.getInt("ACTIVE_KVP", -1);

		TicketDatabaseHelper db = TicketDatabaseHelper.getInstance(getActivity());
		Vector trs = db.getDocuments(kvpId);
		Iterator iter = trs.iterator();
		Map map = null;
		Document2 message;

		while (iter.hasNext())
		{
			message = (Document2) iter.next();

			Calendar calRefDisp = Calendar.getInstance();
			calRefDisp.setTime(message.getPurchaseDate());
			String sDateRefDisp = DateUtil.formatDateTime(calRefDisp);

			int plan = R.drawable.ic_plan;

			map = new HashMap();
			map.put("icon", plan);

			// Dateiname von einer führenden zweistelligen Zahl mit Unterstrich befreien.
			String filename = message.getRawName();
			// The raw name needs at least three characters. E.g. "07_M__ue_hle_West" loses "07_",
			// then the replacements below give "Mühle West".
			if (filename.charAt(2) == '_')
			{
				try
				{
					Integer.parseInt(filename.substring(0, 2));
					// Die ersten beiden Zeichen sind eine Zahl. Ggf. Zahlen mit
					// Unterstrich abschneiden
					filename = filename.substring(3);
				}
				catch (NumberFormatException nfe)
				{
					// alles ok. Die Dateiname beginnt nicht mit einer Zahl. Datei so lassen.
				}
			}

			// The umlaut codes contain underscores, so they have to be replaced before "_" becomes
			// a space.
			map.put("title",
					filename
							.replaceAll("__ae", "ä")
							.replaceAll("__oe", "ö")
							.replaceAll("__ue", "ü")
							.replaceAll("__Ae", "Ä")
							.replaceAll("__Oe", "Ö")
							.replaceAll("__Ue", "Ü")
							.replaceAll("__ss", "ß")
							.replaceAll("_", " ")
							.trim()
					);
			map.put("datum", sDateRefDisp);
			// Keeps the Document2 so that tap handlers can get it back by list position.
			map.put("plan_obj", message);

			items.add(map);
		}
	}

	private String buildUpdateRequest()
	{
		SharedPreferences preferences = getActivity().getSharedPreferences("HTD", Context.MODE_PRIVATE);
		int kvp = preferences.getInt("ACTIVE_KVP", -1);
		// Building an update request also sets pendingAction to MSG_LIST, so the next onResult
		// rebuilds the list.
		pendingAction = MSG_LIST;
		// E.g. KVP 42 gives <downloadFileList kvpId="42" fileType="*"/>.
		String command = "<downloadFileList kvpId=\"" + kvp + "\" fileType=\"*\"/>";
		return command;
	}

	private void openPlanPdf()
	{
		String filename = selectedPlan.buildFileName();

		// The file extension picks the type: a name ending in "pdf" gives application/pdf, "png"
		// gives image/png, and anything else gives text/html.
		String mime = "text/html";
		if (filename.toLowerCase(locale).endsWith("pdf"))
			mime = "application/pdf";
		else if (filename.toLowerCase(locale).endsWith("png"))
			mime = "image/png";

		final Intent theIntent = new Intent(android.content.Intent.ACTION_VIEW);
		theIntent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
		theIntent.setType(mime);
		// The query uses only the MIME type, with no data, to check whether any viewer exists; if
		// none does, a toast is shown instead.
		List<ResolveInfo> list = getActivity().getPackageManager().queryIntentActivities(theIntent, PackageManager.MATCH_DEFAULT_ONLY);
		if (list.size() > 0)
		{
			try
			{
				File originalFile = FileUtil.getHtdlibFile(getActivity(), filename);

				// If the file is not on disk, nothing is opened and no message is shown.
				if (originalFile.exists())
				{
					// FileProvider.getUriForFile needs this authority to match a declared provider
					// whose paths cover the file.
					String packageName = getActivity().getPackageName() + ".htdfileprovider";
					final Uri uri = FileProvider.getUriForFile(getActivity(), packageName, originalFile);

					Log.i("LinienPlanList", "Uri: " + uri.toString());

					openFile(mime, uri);

				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}
		else
		{
			Toast toast = Toast.makeText(getActivity(), getText(R.string.err_kein_pdf_viewer), Toast.LENGTH_LONG);
			toast.show();
		}

	}

	@Override
	protected String getLogTag()
	{
		return "LinienPlanList";
	}

	/* (non-Javadoc)
	 * @see de.norlalin.htd.android.lib.util.DownloadListener#onResult(java.lang.String)
	 */
	@Override
	public void onResult(String content)
	{
		// A non-empty error shows a dialog, and the pending list refresh or file open is skipped.
		String err = ProcessDataHandler.takeErrorMessage();
		if (err.length() != 0)
		{
			super.showErrorDialog(err, err);
		}
		else
		{
			switch (pendingAction)
			{
				case MSG_LIST:
					refreshList();
					break;
				case MSG_SHOW:
					openPlanPdf();
					break;
				default:
					break;
			}

		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.main_menu_update, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.frag_list, container, false);

		listView = (ListView) view.findViewById(R.id.main_listview);
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// While the placeholder menu is shown, taps do nothing.
		if (!initialized)
		{
			Map map = (Map) items.get(position);
			selectedPlan = (Document2) map.get("plan_obj");
			// With a local file the plan opens at once; otherwise it is downloaded with MSG_SHOW,
			// and openPlanPdf runs from onResult.
			if (selectedPlan.hasFile())
				openPlanPdf();
			else
			{
				// E.g. <downloadFile kvpId="42" fileName="<raw name>" fileType="<extension>" />.
				String command = "<downloadFile kvpId=\"" + selectedPlan.getKvpId() + "\"";
				command += " fileName=\"" + selectedPlan.getRawName() + "\"";
				command += " fileType=\"" + selectedPlan.getExtension() + "\" />";
				pendingAction = MSG_SHOW;
				PaymentTaskLauncher.startDownload(this, getActivity(), "generic.DownloadProzess", command, null, null, null, true, false, true, false);
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		// A long press on a plan downloads it again even if a local file exists; on the
		// placeholder it requests the file list. Returning true consumes the press so no tap
		// follows.
		if (!initialized)
		{
			Map map = (Map) items.get(position);
			selectedPlan = (Document2) map.get("plan_obj");
			String command = "<downloadFile kvpId=\"" + selectedPlan.getKvpId() + "\"";
			command += " fileName=\"" + selectedPlan.getRawName() + "\"";
			command += " fileType=\"" + selectedPlan.getExtension() + "\" />";
			pendingAction = MSG_SHOW;
			PaymentTaskLauncher.startDownload(this, getActivity(), "generic.DownloadProzess", command, null, null, null, true, false, true, false);

		}
		else
		{
			String command = buildUpdateRequest();
			PaymentTaskLauncher.startDownload(this, getActivity(), "generic.DownloadProzess", command, null, null, null, true, false, true, false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean res = super.onOptionsItemSelected(item);
		int activeItemId = item.getItemId();

		// The update item is handled here only when the superclass did not handle it.
		if (!res && activeItemId == R.id.menu_item_UpdateList)
		{
			String command = buildUpdateRequest();
			PaymentTaskLauncher.startDownload(this, getActivity(), "generic.DownloadProzess", command, null, null, null, true, false, true, false);
			res = true;
		}
		return res;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		int kvpId = -1;
		SharedPreferences pref = getActivity().getSharedPreferences("HTD", Context.MODE_PRIVATE);
		kvpId = pref.getInt("ACTIVE_KVP", -1);

		// The download starts asynchronously, so refreshList below first shows the current
		// database contents; onResult refreshes again once the list arrives.
		if (TicketDatabaseHelper.getInstance(getActivity()).getDocuments(kvpId).size() == 0)
		{
			// Keine Planliste im Gerät gespeichert -->
			// automatisch vom Server holen
			String command = buildUpdateRequest();
			PaymentTaskLauncher.startDownload(this, getActivity(), "generic.DownloadProzess", command, null, null, null, true, false, true, false);
		}
		refreshList();
	}
}

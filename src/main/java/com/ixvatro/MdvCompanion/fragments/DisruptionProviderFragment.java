/*
 * Lists each distinct transport provider found in the globally held disruption notes and keeps a
 * badge counting disruptions on the user's favorite lines. Data arrives through MainLoop
 * heartbeats: onResume registers the fragment, onHeartbeat compares the global note timestamp with
 * lastDisruptionUpdate and, when it is newer, rebuilds the list and badge, and onPause unregisters
 * it. Refresh asks GlobalDataManager to reload notes and shows a progress dialog that the next
 * newer heartbeat dismisses. Clicking a provider stores its name in the selectedProvider
 * preference and asks the controller to show a DisruptionFragment2. View changes are posted to the
 * UI thread with runOnUiThread.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.Companion4Activity;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.NotificationButton;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Provider;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.efa.ui.views.disruption.ProviderDisruptionView;
import com.ixvatro.efa.ui.views.disruption.ProviderListAdapter;
import com.ixvatro.template.CreateDisruptionReport;

import java.util.ArrayList;

@Deprecated
@SuppressLint("ValidFragment")
public class DisruptionProviderFragment extends MdvFragment implements MainLoop.HeartbeatListener, View.OnClickListener
	{		
		protected String filterText = "";
		private ListView providerList;
		private ProviderListAdapter providerAdapter;
		private TextView hintView;
		private LinearLayout rootView;
		private NotificationButton numberOfDisruptionsNotification;
		/**
		 * Timestamp of the last note update handled; -1 means none yet, which also makes onResume
		 * show the progress dialog.
		 */
		private long lastDisruptionUpdate = -1l;
		private final String state = null;		
		protected ProgressDialog progressDialog;
		private static final int MENU_REFRESH = 2;
		private static final int MENU_NEW_REPORT = 1;
		private static final String STATE_DISRUPTION_PROVIDERS = "Disruptions.Providers";

		public DisruptionProviderFragment(AppFragmentController controller)
		{
			super(controller);
			sectionTag = "disruption_providers";
		}
		
		/**
		 * Without a controller argument, onCreateView later falls back to Companion4Activity's
		 * static controller.
		 */
		public DisruptionProviderFragment()
		{
			sectionTag = "disruption_providers";
		}
		
		@Override
		public void closeSoftKeyboard()
		{
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(rootView.getWindowToken(),0);
		}
		
		/**
		 * Builds the hint text view, kept detached until showHint needs it, and the provider
		 * ListView backed by an adapter that reports row clicks to onClick.
		 */
		protected void createLayout()
		{
			hintView = new TextView(getActivity().getApplicationContext());

			WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
	                WindowManager.LayoutParams.MATCH_PARENT,
	                WindowManager.LayoutParams.WRAP_CONTENT);

			hintView.setLayoutParams(lp);

			hintView.setTextAppearance(getActivity().getApplicationContext(), R.style.HintView);

			hintView.setPadding(15, 15, 10, 10);

			providerAdapter = new ProviderListAdapter(getActivity().getApplicationContext(), R.style.EfaView);
			providerAdapter.setViewOnClickListener(this);

			providerList = new ListView(getActivity().getApplicationContext());
			// A cache color hint of 0 turns off the solid-color scroll cache so the list
			// background shows through while scrolling.
			providerList.setCacheColorHint(0);			
			lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
			providerList.setLayoutParams(lp);
			providerList.setVisibility(View.VISIBLE);
			providerList.setAdapter(providerAdapter);
			rootView.addView(providerList);
			
			providerList.setOnTouchListener(new View.OnTouchListener()
			{					
				public boolean onTouch(View v, MotionEvent event)
				{
					// Dragging the list hides the soft keyboard; returning false still lets the
					// list handle the touch and scroll.
					if (event.getAction() == MotionEvent.ACTION_MOVE)
						closeSoftKeyboard();
					
					return false;
				}
			});				
		}
		
		@Override
		protected void hideProgressDialog()
		{
			getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					if (progressDialog != null)
						progressDialog.dismiss();
				}
			});					
		}		

		/**
		 * Each favorite entry is a comma-separated record whose first column is the line name; for
		 * example, entries U1,a and S2,b make line S2 a favorite. An empty array gives false.
		 */
		public boolean isFavorite(Line line, String[] favoriteLines)
		{
			boolean isFavorite = false;
			for (int i=0;i<favoriteLines.length;i++)
			{
				String[] cols = favoriteLines[i].split(",");					
				if (cols[0].equals(line.getName()))
				{
					isFavorite = true;
					break;
				}
			}		
			
			return isFavorite;
		}
		
		/**
		 * Only the line name is lowercased, so filter words must already be lowercase to match; an
		 * empty word array gives false.
		 */
		public boolean matchesFilter(Line line, String[] filterWords)
		{
			boolean matching = false;
			
			for (int j=0;j<filterWords.length;j++)
			{
				if (line.getName().toLowerCase().contains(filterWords[j]))
				{
					matching = true;
					break;
				}
			}
			
			return matching;
		}		
		
		protected boolean noteMatchesCurrentFilter(Note note)
		{
			boolean match = false;
						
			// Commas and semicolons become spaces and double spaces are collapsed before
			// splitting, so a filter of U1, S2 becomes u1 s2 and the words u1 and s2. An empty
			// filter splits into one empty word, which every header contains, so every note
			// matches.
			String[] words = filterText.toLowerCase().replace(',', ' ').replace(';', ' ').replace("  ", " ").split(" "); 
			String header = note.getHeader().toLowerCase();
			String lines = "";
			
			// Line names are joined with trailing spaces into one string, skipping null names, so
			// a word matches if it occurs in any concerned line name or in the header.
			for (Line line : note.getConcernedLines())
				if (line.getName() != null)
					lines = lines + line.getName().toLowerCase() + " ";			
		
			for (int j=0;j<words.length;j++)
			{
				if (header.contains(words[j]) || lines.contains(words[j]))
				{
					match = true;
					break;
				}
			}				
			
			return match;
		}

		@Override
		public void onClick(View v)
		{
			// Only clicks on provider rows are acted on; the next page is shown through a
			// SHOW_PAGE command handled by the controller.
			if(v instanceof ProviderDisruptionView){
				ProviderDisruptionView pdv = (ProviderDisruptionView) v;
				Provider provider = pdv.getProvider();
				
				// The disruption list reads the chosen provider from this preference.
				ProfileManager.getInstance().setAppPreference("selectedProvider", provider.getName());

				DisruptionFragment2 disruptionFragment = new DisruptionFragment2(getAppFragmentController());

				Command cmd = new Command("SHOW_PAGE");
				cmd.setParameter("PARAMETER_PAGE", disruptionFragment);
				getAppFragmentController().onCommandTriggered(this, cmd);				
			}
		}		
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
		{				
			// Falls back to Companion4Activity's static controller when the no-argument
			// constructor was used.
			if (getAppFragmentController() == null)
			{
				setAppFragmentController(Companion4Activity.appFragmentController);
			}				

			rootView = (LinearLayout) inflater.inflate(R.layout.fragment_disruption_providers, container, false);		
			rootView.setOrientation(LinearLayout.VERTICAL);
			
			// createLayout must run first, because updateNotesFromGlobal does nothing while
			// providerAdapter is still null.
			createLayout();
			updateNotesFromGlobal();
			
			return rootView;
		}

		protected void onCreateDisruptionMessageClicked()
		{
			Intent intent;
			intent = new Intent(getActivity().getApplicationContext(), CreateDisruptionReport.class);
			getActivity().startActivity(intent);
		}
		
		@Override
		public void onHeartbeat(long sinceLastHeartbeat)
		{
			// Acts only when the global timestamp is valid and newer than the last one handled;
			// for example, with lastDisruptionUpdate at -1 and a global stamp of 5000, the list is
			// rebuilt and 5000 is stored, so later heartbeats skip until the stamp rises again.
			if (lastDisruptionUpdate < GlobalDataManager.getInstance().getLastNoteUpdateTimestamp() && GlobalDataManager.getInstance().getLastNoteUpdateTimestamp() != -1)
			{						
				hideProgressDialog();
				
				lastDisruptionUpdate = GlobalDataManager.getInstance().getLastNoteUpdateTimestamp();														
				
				updateNotesFromGlobal();						
					
				// The badge is only updated once setNumberOfDisruptions has supplied a button.
				if (providerAdapter != null && numberOfDisruptionsNotification != null)
				{							
					getActivity().runOnUiThread(new Runnable()
					{
						public void run()
						{						
							updateDisruptionNotification();
						} // run		
					}); // runOnUIThread
				}
			}
		}

		@Override
		public void onPause()
		{
			super.onPause();
			
			// Stops heartbeats so no list or badge updates are posted while the page is in the
			// background.
			MainLoop.getInstance().removeListener(this);			
		}
		
		public void onRefreshClicked()
		{
			// Setting the mark to now makes onHeartbeat wait for notes stamped after this click,
			// so the dialog shown here stays until fresh data arrives.
			lastDisruptionUpdate = System.currentTimeMillis();
			GlobalDataManager.getInstance().refreshNotes();
			showProgressDialog();
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item)
		{
			boolean handled = true;		
			
			// Refresh reloads notes and the new-report id opens CreateDisruptionReport; other ids
			// are reported as unhandled.
			if (item.getItemId() == MENU_REFRESH)
			{
				onRefreshClicked();
			}		
			else
			if (item.getItemId() == MENU_NEW_REPORT)
			{
				onCreateDisruptionMessageClicked();
			}					
			else
				handled = false;
			
			return handled;
		}
		
		@Override 
		public void onPrepareOptionsMenu(Menu menu)
		{		
			// Clearing first leaves refresh as the only item this page puts in the menu.
			menu.clear();

			menu.add(0, MENU_REFRESH, 0, I18n.get("Refresh")).setIcon(R.drawable.reload_vec).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		@Override
		public void onResume()
		{
			super.onResume();		
			
			// Switches the global StateManager to the provider-list state each time the page
			// returns.
			StateManager.getInstance().changeToState(STATE_DISRUPTION_PROVIDERS);
			
			// The dialog is shown only before any update has been handled; onHeartbeat or the list
			// rebuild dismisses it.
			if (lastDisruptionUpdate == -1)
				showProgressDialog();
			
			MainLoop.getInstance().addListener(this);			
		}

		
		public void setNumberOfDisruptions(NotificationButton numberOfDisruptionsNotification)
		{
			this.numberOfDisruptionsNotification = numberOfDisruptionsNotification;
		}
		
		/**
		 * Replaces the whole page content with an error icon and the hint text;
		 * updateNotesFromGlobal later puts the list back.
		 */
		protected void showHint(final String text)
		{
			hideProgressDialog();
			
			getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{			
					rootView.removeAllViews();							
					ImageView iv = new ImageView(getActivity());
					iv.setImageResource(R.drawable.error_notify);
					rootView.addView(iv);
					hintView.setText(text);
					rootView.addView(hintView);
					rootView.requestLayout();
				}
			});				
		}
		
		@Override
		protected void showProgressDialog()
		{
			getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					// Any earlier dialog is dismissed before a new one is created and kept in
					// progressDialog for dismissal.
					if (progressDialog != null)
						progressDialog.dismiss();
					progressDialog = new ProgressDialog(getActivity());
					progressDialog.setMessage(I18n.get("PleaseWait"));
					progressDialog.show();
				}
			});					
		}		
		
		/**
		 * Counts, for each note and then each report, its distinct favorite lines, so a line is
		 * counted once per note or report but again in every other one; for example, with only U1
		 * a favorite, a note concerning U1 twice plus S2 and a second note concerning U1 give 2.
		 * The FavoriteLines preference holds semicolon-separated entries.
		 */
		protected void updateDisruptionNotification()
		{
			int num = 0;
			
			String favoriteLinesPref = ProfileManager.getInstance().getAppPreference("FavoriteLines");
			String[] favoriteLines = new String[0];
			
			if (favoriteLinesPref != null && favoriteLinesPref.length() > 0)
				favoriteLines = favoriteLinesPref.split(";");
			
			ArrayList<Note> notes = GlobalDataManager.getInstance().getNotes();
			ArrayList<String> alreadyCountedLines = new ArrayList<String>();
			
			for (Note note : notes)
			{
				alreadyCountedLines.clear();
				
				for (Line line : note.getConcernedLines())
				{
					if (alreadyCountedLines.contains(line.getName()))
						continue;
					
					if (isFavorite(line, favoriteLines))
					{
						alreadyCountedLines.add(line.getName());
						num++;
					}
				}
			}
			
			ArrayList<Report> reports = (ArrayList<Report>) GlobalDataManager.getInstance().getGlobalValue("Reports");
			
			if (reports != null)
			{
				for (Report report : reports)
				{
					alreadyCountedLines.clear();
					
					for (Line line : report.getReferencedLines())
					{
						if (alreadyCountedLines.contains(line.getName()))
							continue;
						
						if (isFavorite(line, favoriteLines))
						{
							alreadyCountedLines.add(line.getName());
							num++;
						}
					}
				}
			}										
			
			if (numberOfDisruptionsNotification != null)
			{
				// A count of zero, or the config flag that hides the icon, clears the badge text
				// instead.
				if (num > 0 && AppConfig.getInstance().Disruptions_HideNotificationIcon == false)
					numberOfDisruptionsNotification.setNotificationText("" + num);
				else
					numberOfDisruptionsNotification.setNotificationText("");
			}
			numberOfDisruptionsNotification.postInvalidate();
		}

		
		protected void updateNotesFromGlobal()
		{
			if (providerAdapter != null)
			{
				getActivity().runOnUiThread(new Runnable()
				{					
					public void run()
					{					
						Log.d("DisruptionProviderScreen", "Updating notes...");
						
						ArrayList<Note> notes = GlobalDataManager.getInstance().getNotes();
						ArrayList<Report> reports = (ArrayList<Report>) GlobalDataManager.getInstance().getGlobalValue("Reports");
					
						// The root is emptied and the list re-added so a hint left by showHint is
						// removed before rebuilding.
						rootView.removeAllViews();
						rootView.addView(providerList);															
						providerAdapter.clear();
						
						// A hint appears only when there are neither notes nor reports; otherwise
						// providers come from notes alone, each name added once in order of first
						// appearance.
						if (notes.size() == 0 && (reports == null || reports.size() == 0))
						{
							showHint(I18n.get("Error_NoDisruptionsFound"));						
						}
						else
						{														
							hideProgressDialog();
							
							ArrayList<String> displayedProviders = new ArrayList<String>();
														
							for (Note note : notes)
							{
								if (!displayedProviders.contains(note.getProvider()))
								{
									providerAdapter.add(new Provider(note.getProvider()));									
									displayedProviders.add(note.getProvider());
								}
							}						
						}		
						
						providerList.requestLayout();
						rootView.requestLayout();
						
						Log.d("DisruptionProviderScreen", "Notes updated.");
					}
				});					
			}
		}		

}

package com.ixvatro.MdvCompanion.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.ActionBarController;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.BookingInfo;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Link;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.CreateRatingResponse;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.efa.social.disruptions.data.ReportAbuseResponse;
import com.ixvatro.efa.social.disruptions.messages.CreateRatingMessage;
import com.ixvatro.efa.social.disruptions.messages.ReportAbuseMessage;
import com.ixvatro.template.CreateDisruptionReport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;

/**
 * Both constructors assign TAB_TAG to sectionTag, so instances created either way carry the same
 * section tag.
 */
public class NoteDetailsFragment extends MdvFragment {
	public static final String TAB_TAG="noteDetails";
	/**
	 * Charset names passed to WebView.loadDataWithBaseURL; updateNotesFromGlobal maps the active
	 * profile's XMLEncoding setting onto one of these.
	 */
	public static final String HTMLENCODING_UTF8 = "UTF-8";
	public static final String HTMLENCODING_ISO88591 = "ISO-8859-1";
	
	protected View rootView;
	
	private ActionBarController actionBar;
	private LinearLayout content;
	private ImageButton createDisruptionMessage;
	private ImageView headerIcon;
	private TextView headerText;
	/**
	 * Holds at most one dialog, because showProgressDialog dismisses the previous one before
	 * replacing it.
	 */
	private ProgressDialog progressDialog;
	private static final String STATE_DISRUPTIONS_LIST="Disruptions.List";
	

	/**
	 * Set while a location fix requested in onResume is pending. onNewCurrentOdv clears it, so a
	 * later onUpdatesStopped callback is ignored instead of rendering the page a second time with
	 * rating disabled.
	 */
	protected boolean isPositioningStarted=false;
	
	public NoteDetailsFragment() {
		super();
		this.sectionTag = TAB_TAG;
	}

	public NoteDetailsFragment(AppFragmentController parentControl) {
		super(parentControl);
		this.sectionTag = TAB_TAG;
	}
	
    /**
     * Calculates the distance (in meters) from the current position to the
     * location related to this report. Returns zero, if no current position is
     * available.
     * 
     * @param report the report to rate.
     * @return the distance to the report.
     */
    private int calculateDistanceToReportLocation(Report report) {
        int distance = 0;
        Odv currentPosition = GlobalDataManager.getInstance().getCurrentOdv();

        if (currentPosition != null && currentPosition.hasValidCoordinates()) {
            ArrayList<Odv> locations = report.getReferencedStops();
            if (locations.size() > 0) {
                // Only the first referenced stop counts, and a report with no stops yields 0, the
                // same as having no current position.
                Odv departurePoint = locations.get(0);
                distance = departurePoint.distanceTo(currentPosition);
            }
        }

        return distance;
    }
	
	
	/**
	 * Replaces German umlauts and sharp s with numeric HTML character references, so the page does
	 * not depend on the charset the WebView applies; for example "Müller" becomes "M&#252;ller".
	 * Characters not listed pass through unchanged.
	 */
	protected String fixEncodingWorkaround(String s)
	{
		//replace umlauts etc. by HTML entities (workaround for UTF-8 encoding problems in WebView)
		s = s.replace("\u00E4", "&#228;");
		s = s.replace("\u00F6", "&#246;");
		s = s.replace("\u00FC", "&#252;");
		
		s = s.replace("\u00C4", "&#196;");
		s = s.replace("\u00D6", "&#214;");
		s = s.replace("\u00DC", "&#220;");
		
		s = s.replace("\u00DF", "&#223;");
		
		//euro sign
		s = s.replace("\u0080", "&#8364;");
		
		return s;
	}
	
	public ActionBarController getActionBarController() {
		return actionBar;
	}
	
	@Override
	protected void hideProgressDialog() {
	
		
		// Exceptions from dismiss are swallowed so that hiding never fails the caller; the field
		// keeps its reference afterwards.
		try {
			if (progressDialog!=null) progressDialog.dismiss();
		} catch (Exception e) {
			
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rootView must be stored before initLayout runs, because initLayout finds the header and
		// content views through it.
		rootView = inflater.inflate(R.layout.fragment_note_details, container, false);
	    initLayout();
	    return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean handled = false;
		
		item.getItemId();
		
		
		// The toolbar's home button behaves like the back key; every other item goes to the
		// superclass.
		if (item.getItemId() == android.R.id.home) {
                getActivity().onBackPressed();
                handled = true;
        } else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	@Override
	protected void initLayout() {
		super.initLayout();
		
        // Assumes the host is an AppCompatActivity with a support action bar; neither the cast nor
        // setTitle is checked.
        ActionBar ab = ((AppCompatActivity)getActivity()).getSupportActionBar();
        
        ab.setTitle(R.string.toolbar_details);
       
	    
	    headerIcon =(ImageView) rootView.findViewById(R.id.line_disruption_list_mot_icon);
		headerText =(TextView) rootView.findViewById(R.id.line_disruption_list_header);
		content =(LinearLayout) rootView.findViewById(R.id.line_disruption_list_content);
		
		// Builds an edit button in code; a click on it starts the CreateDisruptionReport activity.
		createDisruptionMessage = new ImageButton(this.getContext());
		createDisruptionMessage.setImageResource(R.drawable.edit);
		createDisruptionMessage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), CreateDisruptionReport.class);
				getActivity().startActivity(intent);
			}					
		});
				
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Required for onOptionsItemSelected to receive the home button.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		StateManager.getInstance().stopGoogleAnalytics();
	}
	

	@Override
	public void onPause() {
		super.onPause();
	}


	@Override
	public void onResume() {
		super.onResume();
		
		// Reports are read here only to decide whether a location fix is worth waiting for;
		// updateNotesFromGlobal reads them again itself.
		final ArrayList<Report> reports = (ArrayList<Report>) GlobalDataManager.getInstance().getGlobalValue("SelectedReports");
		
		//immediately update the view, if the current position is valid
		//if NOT valid,	try to determine the position
		if (GlobalDataManager.getInstance().getCurrentOdv().hasValidCoordinates()==false && reports!=null && reports.size()>0) {
			
			// With no valid position and at least one report, the page waits behind a progress
			// dialog for a location fix, because the rating links depend on the distance to each
			// report's stop.
			String loadingText = I18n.get("PleaseWait");
			showProgressDialog(loadingText, null);
			
			isPositioningStarted=true;
			// A new position re-renders the page with rating allowed, while stopped updates render
			// it with rating disabled. Both paths return early if the fragment was detached in the
			// meantime.
			GlobalDataManager.getInstance().startLocationListeners(new GlobalDataManager.CurrentOdvListener() {
				@Override
				public void onNewCurrentOdv(Odv newOdv) {
					isPositioningStarted=false;
					hideProgressDialog();
					// The dialog is dismissed before the attachment check, so it is hidden even
					// when the page is no longer drawn.
					if (!isAdded()) return;
					
					updateNotesFromGlobal(true);
				}
				
				@Override
				public void onUpdatesStopped(LocationErrors locationError) {
					// Acts only if no position arrived first; otherwise the page is already built.
					if (isPositioningStarted) {
						hideProgressDialog();
					} else return;
					if (!isAdded()) return;
					
					updateNotesFromGlobal(false);
					
				};
				
			}, 10000);
		} else {
			// With a usable position, or with no reports to rate, the page is built at once with
			// rating allowed.
			updateNotesFromGlobal(true);
		}
		
		// Keeps the soft keyboard hidden while this page is shown.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
	}

	public void setActionBar(ActionBarController actionBarController) {
		this.actionBar=actionBarController;
	}

	@Override
	public synchronized void showProgressDialog(String text, DialogInterface.OnCancelListener cancelListener) {
		hideProgressDialog();
		
		this.progressDialog = new ProgressDialog(getContext());
	    this.progressDialog.setMessage(text);
	    // Cancel handling is set up only when a listener is supplied; onResume passes null.
	    if (cancelListener!=null) {
	    	progressDialog.setCancelable(true);
	    	progressDialog.setOnCancelListener(cancelListener);
	    }
	    this.progressDialog.show();
	}

	/**
	 * Builds the page in a fixed order: community reports, then the booking link, then operator
	 * notes sorted by priority. isRatingAllowed gates the correct/incorrect links. The WebView
	 * itself is created at the end on the UI thread.
	 */
	protected void updateNotesFromGlobal(final boolean isRatingAllowed) {
		
		Line line = (Line) GlobalDataManager.getInstance().getGlobalValue("SelectedLine");

		// Without a selected line there is nothing to show, so the fragment backs out instead of
		// rendering.
		if (line==null) {
			getActivity().onBackPressed();
			return;
		}

		//from line
		Bitmap icon = ImageHelper.getLineIcon(getActivity(), line.getName(), null, line.getMotType());
		
		// A missing icon hides the view instead of leaving an empty slot.
		if (icon!=null)
			headerIcon.setImageBitmap(icon);
		else
			headerIcon.setVisibility(View.GONE);
		
		headerText.setText(line.getName());
		 
		
		//from Note
		String disruptionsHtml;
		// The dir attribute follows the app-wide RTL layout flag, so the WebView lays out text in
		// the same direction as the app.
		if (AppConfig.getInstance().Layout_RTL) disruptionsHtml="<html dir=\"RTL\">";
		else disruptionsHtml="<html>";
		
		disruptionsHtml += "<body>";
		
		// append community reports
		ArrayList<Report> reports = (ArrayList<Report>) GlobalDataManager.getInstance().getGlobalValue("SelectedReports");
		if (reports != null) {
			
			for(Report report:reports) {
				disruptionsHtml += "<p>";
				
				ArrayList<Odv> locations = report.getReferencedStops();
				// A report with no referenced stop or no referenced line adds only the opening
				// paragraph tag. Only the first stop and the first line are used.
				if (locations.size()!=0) {
					Odv refLoc = locations.get(0);
					
					ArrayList<Line> lines = report.getReferencedLines();
					if (lines.size()!=0) {
						Line refLine = lines.get(0);
						//append stars
						disruptionsHtml += "<p>";
						// Liability is truncated to an int and drawn as filled stars, then empty
						// stars up to five. For example, 3.7 gives three filled and two empty
						// stars, and a value above five draws no empty stars.
						int liability = (int) report.getLiability();
						for (int i = 0; i < liability; i++) {
							disruptionsHtml += "<img height=\"20\" src=\"file:///android_res/drawable/star_filled.png\" />";
						}
						for (int i = liability; i < 5; i++) {
							disruptionsHtml += "<img height=\"20\" src=\"file:///android_res/drawable/star_empty.png\" alt=\"O\" />";
						}
						
						disruptionsHtml += "</p>";
						
						// Localized texts go through fixEncodingWorkaround, while stop names and
						// destinations are first escaped with htmlEncode, so characters such as <
						// or & cannot break the markup.
						disruptionsHtml += "<b>"+fixEncodingWorkaround(I18n.get("CommunityDisruptions.ReportHeader"))+"</b><br>";
						disruptionsHtml += fixEncodingWorkaround(I18n.get("CommunityDisruptions.NearStop")) + " ";
						disruptionsHtml += fixEncodingWorkaround(TextUtils.htmlEncode(refLoc.getName())) + " ";
						disruptionsHtml += fixEncodingWorkaround(I18n.get("towards")) + " ";
						disruptionsHtml += fixEncodingWorkaround(TextUtils.htmlEncode(refLine.getDestination())) + " ";
						// The report content is used as the suffix of an I18n key, so only its
						// localized text appears.
						disruptionsHtml += fixEncodingWorkaround(I18n.get("CommunityDisruptions." + report.getContent()));
						disruptionsHtml += "<br><br>";
						
						// Add note to disruption report; the user-written text is escaped so it cannot inject markup or links.
						if (report.getReferencedNotes().size() > 0) {
							disruptionsHtml += fixEncodingWorkaround(I18n.get("CommunityDisruptions.UserLeftANote") + "<br>" + TextUtils.htmlEncode(String.valueOf(report.getReferencedNotes().get(0))));
							disruptionsHtml += "<br><br>";
						}
						
						//add link to allow for rating this report
						if (report.isCreator()) {
							// For the user's own reports, a notice replaces the rating and abuse
							// links.
							disruptionsHtml += "<font size=\"-1\"><span>" + I18n.get("CommunityDisruptions.ReportIsCreatedByYou") + "</span></font> ";
						} else {
							//correct / incorrect
							if (AppConfig.getInstance().Layout_RTL) {
// Don't show an option to report the abuse of a report, if there is no note attached.
								if (report.getReferencedNotes().size() > 0) {
									//report abuse
									disruptionsHtml += "<a href=\"reportabuse://" + report.getId() + "?\">" + I18n.get("CommunityDisruptions.ReportAbuse") + "</a></span>";
									
									disruptionsHtml += " | ";
								}
								
								
								// The RTL order reverses the LTR one: abuse link first, then
								// incorrect, correct and the label. Rating links need
								// isRatingAllowed and a distance under 500 from
								// calculateDistanceToReportLocation, which also returns 0 when
								// there is no position or stop.
								if (isRatingAllowed && calculateDistanceToReportLocation(report) < 500) {

									disruptionsHtml += "<a href=\"vote://" + report.getId() + "?incorrect\">" + I18n.get("CommunityDisruptions.Incorrect") + "</a></span>";
									disruptionsHtml += " | ";
									disruptionsHtml += "<span><a href=\"vote://" + report.getId()	+	"?correct\">" + I18n.get("CommunityDisruptions.Correct") + "</a>";
									disruptionsHtml += "<font dir=\"LTR\" size=\"-1\"><span>" + I18n.get("CommunityDisruptions.RateThisReport") + "</span></font> ";
	
									 
								}								
							} else {
								// LTR order: the label, then correct | incorrect, then the abuse
								// link when a note exists.
								if (isRatingAllowed && calculateDistanceToReportLocation(report) < 500) {
									disruptionsHtml += "<font size=\"-1\"><span>" + I18n.get("CommunityDisruptions.RateThisReport") + "</span></font> ";
									disruptionsHtml += "<span><a href=\"vote://" + report.getId()	+	"?correct\">" + I18n.get("CommunityDisruptions.Correct") + "</a>";
									disruptionsHtml += " | ";
									disruptionsHtml += "<a href=\"vote://" + report.getId()	+	"?incorrect\">" + I18n.get("CommunityDisruptions.Incorrect") + "</a></span>";
								} 
								
								// Don't show an option to report the abuse of a report, if there is no note attached.
								if (report.getReferencedNotes().size() > 0) {
									disruptionsHtml += " | ";
									
									//report abuse
									disruptionsHtml += "<a href=\"reportabuse://" + report.getId() + "?\">" + I18n.get("CommunityDisruptions.ReportAbuse") + "</a></span>";
								}
							}
							disruptionsHtml += "</p>";
						}
	
						// Each report that had both a stop and a line ends with a horizontal rule.
						disruptionsHtml += "<hr size=\"1\">";
					}
				}
			}
		}
		
		// show a booking info links.
		BookingInfo bookingInfo = (BookingInfo) GlobalDataManager.getInstance().getGlobalValue("SelectedBookingInfo");
		// Booking info adds a heading and one link. The URL is escaped for the attribute, and a
		// tap on it goes through the web client's fallback to an external viewer.
		if(bookingInfo != null){
			disruptionsHtml += "<p>";
			disruptionsHtml += "<b>"+fixEncodingWorkaround(I18n.get("BookingRequired"))+"</b><br>";
			disruptionsHtml += "<a href=\"" + TextUtils.htmlEncode(String.valueOf(bookingInfo.getBookingLink())) + "\">"+I18n.get("BookingLink")+"</a>";	
			disruptionsHtml += "</p>";
			disruptionsHtml += "<div class=\"aligncenter\" style=\"height:0;border-top:2px solid #C3CDD9;font-size:0;\">-</div> ";
		}
		
		//disruptions from EFA
		ArrayList<Note> disruptions = (ArrayList<Note>) GlobalDataManager.getInstance().getGlobalValue("SelectedDisruptions");

		if(disruptions != null) {
			// Sorts ascending by priority level; Collections.sort is stable, so notes of equal
			// level keep their original relative order. The comparator returns 0 when either
			// priority is null.
			Collections.sort(disruptions, new Comparator<Note>() {
	
				@Override
				public int compare(Note lhs, Note rhs) {
	
					if (lhs.getPriority() != null && rhs.getPriority() != null) {
						if (Note.getPriorityLevel(lhs.getPriority()) < Note
								.getPriorityLevel(rhs.getPriority()))
							return -1;
	
						else if (Note.getPriorityLevel(lhs.getPriority()) > Note
								.getPriorityLevel(rhs.getPriority()))
							return 1;
					}
					return 0;
				}
			});
	
			// Rebuilds the list in descending level order: each note is inserted before the first
			// entry with a lower level, or appended otherwise, so equal levels keep their sorted
			// order. For example, levels 1,2,3 after the sort become 3,2,1.
			final ArrayList<Note> sortedDisruptions = new ArrayList<Note>();
	
			for (Note message : disruptions) {
				boolean added = false;
	
				for (int i = 0; i < sortedDisruptions.size(); i++) {
					if (Note.getPriorityLevel(sortedDisruptions.get(i).getPriority()) < Note
							.getPriorityLevel(message.getPriority())) {
						sortedDisruptions.add(i, message);
						added = true;
						break;
					}
				}
	
				if (!added)
					sortedDisruptions.add(message);
			}
	
			for (Note note : sortedDisruptions) {
				// The header is converted from HTML to plain text and escaped again. It is skipped
				// when it equals the note text, so the same line does not appear twice. The note
				// text is inserted as markup without escaping.
				String headerHtml = Html.fromHtml(note.getHeader()).toString();
	
				disruptionsHtml += "<p>";
				if(!note.getHeader().equals(note.getText())){
					disruptionsHtml += "<b>"+fixEncodingWorkaround(TextUtils.htmlEncode(headerHtml))+"</b><br>";
				}
				disruptionsHtml += fixEncodingWorkaround(note.getText());
				
				// A reference link counts only when the config flag is on and the link is longer
				// than three characters; the same test is repeated before the link is written.
				boolean hasReferenceLink = (AppConfig.getInstance().Disruptions_ShowReferenceLinks && note.getReferenceLink() != null && note.getReferenceLink().length() > 3);
				boolean hasAnyLinks = (hasReferenceLink || note.getLinks().size() > 0);
				if(hasAnyLinks){
					// The "More" heading is left out when its translation is empty, but the list
					// and the closing tags are still written.
					if (!I18n.get("More").isEmpty()) {
						disruptionsHtml += "<p>"+ I18n.get("More") + "<br/><ul>";
					}
					if(AppConfig.getInstance().Disruptions_ShowReferenceLinks && note.getReferenceLink() != null && note.getReferenceLink().length() > 3){
						String referenceLink = TextUtils.htmlEncode(note.getReferenceLink());
						disruptionsHtml += "<li><a href=\"" + referenceLink + "\">" + referenceLink + "</a></li>";
					}
					if(note.getLinks().size() > 0){
						for( Link link : note.getLinks()){
							// String.valueOf turns a null label or URL into the text "null"
							// instead of throwing.
							String linkLabel = TextUtils.htmlEncode(String.valueOf(link.getLabel()));
							disruptionsHtml += "<li><a href=\"" + TextUtils.htmlEncode(String.valueOf(link.getUrl())) + "\">" + linkLabel + "</a></li>";
						}
					}			
					disruptionsHtml += "</ul></p>";
				}
				disruptionsHtml += "</p>";
				disruptionsHtml += "<div class=\"aligncenter\" style=\"height:0;border-top:2px solid #C3CDD9;font-size:0;\">-</div> ";
			}
	
		}
		
		disruptionsHtml += "</body></html>";
		final String finalHtml=disruptionsHtml;
		
		// Views are touched only inside this runnable, on the UI thread, and only while the
		// fragment is still attached.
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				if (isAdded()) {
					String xmlEncoding;
					
					// The charset comes from the active profile's EFA configuration: null or utf_8
					// becomes UTF-8, iso_8859_1 becomes ISO-8859-1, both compared
					// case-insensitively, and any other value is passed to the WebView unchanged.
					String activeProfile = ProfileManager.getInstance().getActiveEfaKey();
					xmlEncoding = AppConfig.getInstance().EfaConfigs.get(activeProfile).XMLEncoding;
					
					if(xmlEncoding == null || xmlEncoding.equalsIgnoreCase("utf_8")){
						xmlEncoding=HTMLENCODING_UTF8;

					} else if(xmlEncoding.equalsIgnoreCase("iso_8859_1")){
						xmlEncoding=HTMLENCODING_ISO88591;
					} 
					
					
					// Each call replaces the previous WebView with a new one, so repeated renders
					// from onResume and the location callback do not stack pages.
					content.removeAllViews();
					
					WebView wv = new WebView(getContext());
					
					DisruptionWebClient wvc = new DisruptionWebClient();
					wv.setWebViewClient(wvc);
					// The base URL is the same string the web client compares against, so a
					// navigation to it is neither opened externally nor followed.
					wv.loadDataWithBaseURL("fake://hostname.com", finalHtml, "text/html", xmlEncoding , "");
					wv.requestLayout();
					wv.postInvalidate();
					
					content.addView(wv);
										
					// Hides the keyboard using the new WebView's window token.
					InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(wv.getWindowToken(), 0);
				}
			}
		});
	}
	
	/**
	 * Intercepts every navigation in the page and always returns true, so the WebView never loads
	 * another URL itself. Vote and abuse links post JSON to the community service, and other URLs
	 * open through ACTION_VIEW.
	 */
	private class DisruptionWebClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Both community actions need a mobile community user id; without one, the tap does
			// nothing.
			if (url.startsWith("vote:")) {
				String userId = ProfileManager.getInstance().getMobileCommunityID();
				if (userId != null) {


					// add user feedback for a report.
					// Create a rating request.
					String reportId = url.substring(7, url.indexOf("?"));
					String vote = url.substring(url.indexOf("?") + 1);
					JSONObject requestJson = null;
					// A correct vote is sent as rating 1.0 and an incorrect one as 0.0. A
					// non-numeric id makes parseInt throw, which is caught and leaves requestJson
					// null, so no request is sent.
					if (vote.equals("correct")) {
						try {
							requestJson =
								CreateRatingMessage.createJson(
									1.0f, "", Integer.parseInt(reportId), userId, true);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (vote.equals("incorrect")) {
						try {
							requestJson =
								CreateRatingMessage.createJson(
									0.0f, "", Integer.parseInt(reportId), userId, true);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// Check if a valid rating request has been created.
					if (requestJson != null) {
						// Posts the JSON bytes, encoded in the platform default charset, to
						// createRating under the configured community base URL.
						String reportRequestUrl =
							AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl + "/createRating/";
						HttpPostRequest.request(
								reportRequestUrl,
								requestJson.toString().getBytes(),
								null,
								new IHttpListener() {
									@Override
									public void onAborted(HttpRequest request) {
										showToast(I18n.get("CommunityDisruptions.RatingFailed"));
									}

									@Override
									public void onContentUpdate(HttpRequest request) {}

									@Override
									public void onResponseReceived(HttpRequest request) {
										try {
											CreateRatingResponse response = CreateRatingMessage.parseResponse(request.getInputStream());
											// Error code 0 is shown as a sent rating and 23 as an
											// updated rating; other codes show nothing.
											if (response.getErrorCode() == 0) {
												showToast(I18n.get("CommunityDisruptions.RatingSent"));
											}
											if (response.getErrorCode() == 23) {
												showToast(I18n.get("CommunityDisruptions.RatingUpdated"));
											}
										} catch (IOException e) {
											e.printStackTrace();
											showToast(I18n.get("CommunityDisruptions.RatingFailed"));
										}
									}

									// Toasts are posted to the UI thread through the activity and
									// skipped if the fragment is no longer attached.
									protected void showToast(final String text) {
										Activity activity = NoteDetailsFragment.this.getActivity();
										if (activity == null) return;
										activity.runOnUiThread(new Runnable() {

											@Override
											public void run() {
												if (isAdded()) {
													Toast.makeText(NoteDetailsFragment.this.getActivity(), text, Toast.LENGTH_SHORT).show();
												}
											}
										});
									}
								});

						// This thank-you toast is shown once the request call returns, whatever
						// the server answers.
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (isAdded()) {
									Toast.makeText(getContext(), I18n.get("CommunityDisruptions.ThanksForYourFeedback"), Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				}
			} else if (url.startsWith("reportabuse:")) {
				String userId = ProfileManager.getInstance().getMobileCommunityID();
				if (userId != null) {


					// add user feedback for a report.
					// Create a report abuse request.
					String reportId = url.substring(14, url.indexOf("?"));
					JSONObject requestJson = null;
					try {
						requestJson = ReportAbuseMessage.createJson(userId, Integer.parseInt(reportId));
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Check if a valid report abuse request has been created.
					if (requestJson != null) {
						String reportAbuseRequestUrl =
							AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl + "/reportAbuse/";
						HttpPostRequest.request(
								reportAbuseRequestUrl,
								requestJson.toString().getBytes(),
								null,
								new IHttpListener() {
									@Override
									public void onAborted(HttpRequest request) {
										showToast(I18n.get("CommunityDisruptions.ReportAbuseFailed"));
									}

									@Override
									public void onContentUpdate(HttpRequest request) {}

									@Override
									public void onResponseReceived(HttpRequest request) {
										try {
											ReportAbuseResponse response = ReportAbuseMessage.parseResponse(request.getInputStream());
											// Only error code 0 shows a confirmation; other codes
											// show nothing, and a parse failure shows the failure
											// message.
											if (response.getErrorCode() == 0) {
												showToast(I18n.get("CommunityDisruptions.AbuseReported"));
											}
										} catch (IOException e) {
											e.printStackTrace();
											showToast(I18n.get("CommunityDisruptions.ReportAbuseFailed"));
										}
									}

									protected void showToast(final String text) {
										NoteDetailsFragment.this.getActivity().runOnUiThread(new Runnable() {

											@Override
											public void run() {
												if (isAdded()) {
													Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
												}
											}
										});
									}
								});

						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (isAdded()) {
									Toast.makeText(getContext(), I18n.get("CommunityDisruptions.ThanksForYourFeedback"), Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				}
			} else {
			
			// The page's own base URL is ignored; any other link, including booking and note
			// links, goes to an external viewer.
			if (!"fake://hostname.com".equals(url)) {
				// open all other links in an external viewer
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				getActivity().startActivity(i);
			}

			}
			return true;
		}
	}
	
}

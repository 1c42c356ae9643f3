package com.ixvatro.template;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.common.R;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;

public class DisruptionList extends Activity
{
	private final static String STATE_DISRUPTIONS_LIST = "Disruptions.List";
	
	public final static String HTMLENCODING_UTF8 = "UTF-8";
	public final static String HTMLENCODING_ISO88591 = "ISO-8859-1";
	
	/**
	 * TextView that shows the header with the selected line.
	 */
	private TextView headerText;
	
	/**
	 * Image view that shows the icon of the selected line.
	 */
	private ImageView headerIcon;
	
	/**
	 * Parent for the dynamically inserted content.
	 */
	private LinearLayout content;
	
	/**
	 * Action bar controller
	 */
	private ActionBarController actionBar;
	
	/**
	 * Dialog that is shown to inform the user that a location based task
	 * is taking place and that the user should wait.
	 */
	private ProgressDialog progressDialog;   
	
	private ImageButton createDisruptionMessage;
	
	protected boolean isPositioningStarted = false;
    
	/**
	 * Called when activity is first created.
	 * 
	 * @param savedInstanceState
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {    	
    	//Hide title
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Call super class
        super.onCreate(savedInstanceState);
        
        // Set content view
        setContentView(R.layout.disruption_list);
        
        // Load views
        headerIcon = (ImageView)findViewById(R.id.line_disruption_list_mot_icon);
        headerText = (TextView)findViewById(R.id.line_disruption_list_header);
    	content = (LinearLayout)findViewById(R.id.line_disruption_list_content);
    	
    	// Get the root view
    	View parent = findViewById(R.id.line_disruption_list_root);
    			
    	// Configure action bar
		this.setActionBar(new ActionBarController(
			parent,
			R.id.action_bar_icon,
			R.id.action_bar_title_text,
			R.id.action_bar_action_container));
    	
		//create a button for creating a message
		this.createDisruptionMessage = new ImageButton(this.getApplicationContext());
		this.createDisruptionMessage.setImageResource(R.drawable.edit);
		this.createDisruptionMessage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent(getApplicationContext(),CreateDisruptionReport.class);
				startActivity(intent);
			}

		});
		this.actionBar.addAction(this.createDisruptionMessage);
		
    	// Start Google Analytics for the application
    	String uaCode = AppConfig.getInstance().GoogleAnalytics_UA;
    	if(uaCode != null && uaCode.length() > 0)
    	{
    		StateManager.getInstance().startGoogleAnalytics(
        		uaCode, 
        		this.getApplication());
    	}        		
    }
	
	/**
	 * Distance from the current position to the first referenced stop of the
	 * report, or 0 if no valid position or stop is available.
	 */
	private int calculateDistanceToReportLocation(Report report)
	{
		int distance = 0;
		
		Odv current = GlobalDataManager.getInstance().getCurrentOdv();

		if (current != null && current.hasValidCoordinates()) 
		{
			ArrayList<Odv> locations = report.getReferencedStops();
			
			if(locations.size() > 0)
			{
				Odv departurePoint = locations.get(0);
			
				distance = departurePoint.distanceTo(current);
			}
		}
		
		return distance;
	}
	
	/**
	 * Replaces special characters by their HTML entities.
	 */
	protected String fixEncodingWorkaround(String content)
	{
		// ...replace umlauts by HTML representation
		String fixed = content.replace("\u00E4", "&#228;");
		fixed = fixed.replace("\u00F6", "&#246;");
		fixed = fixed.replace("\u00FC", "&#252;");
		fixed = fixed.replace("\u00C4", "&#196;");
		fixed = fixed.replace("\u00D6", "&#214;");
		fixed = fixed.replace("\u00DC", "&#220;");
		fixed = fixed.replace("\u00DF", "&#223;");
		
		// ...replace EURO symbol
		fixed = fixed.replace("\u0080", "&#8364;");
		
		// Return fixed content
		return fixed;
	}
	
	@Override
	protected void onDestroy() {		
		super.onDestroy();
		
		// Stop Google Analytics for the application
    	StateManager.getInstance().stopGoogleAnalytics();
	}	
	
	@Override
	public void onPause()
	{
		super.onPause();		
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		//initialize
		StateManager.getInstance().changeToState(
	          STATE_DISRUPTIONS_LIST);
		
		//set selected disruptions
		 @SuppressWarnings("unchecked")
		ArrayList<Report> selectedReports 
         	= (ArrayList<Report>)GlobalDataManager.getInstance().
	         	getGlobalValue("SelectedReports");
		 
		 // Register for updates regarding the current position to update 
		 // the correct/incorrect links
		 if(!GlobalDataManager.getInstance().getCurrentOdv().hasValidCoordinates() 
				 && selectedReports != null
				 && selectedReports.size() > 0){
			 showProgressDialog(I18n.get("PleaseWait"), null);
			 isPositioningStarted = true;
			 
			 GlobalDataManager.getInstance().startLocationListeners(new GlobalDataManager.CurrentOdvListener() {
				
				public void onUpdatesStopped(LocationErrors error) {
					if(isPositioningStarted){
						hideProgressDialog();
						//update with old position (or no position)
						updateNotesFromGlobal(false);
					}
					
				}
				
				public void onNewCurrentOdv(Odv coordinate) {
					isPositioningStarted = false;
					hideProgressDialog();
					//update with new position
					updateNotesFromGlobal(true);
				}
			}, 10000);
		 }
		 else
			 updateNotesFromGlobal(true);
		 
		// Keep the soft keyboard hidden
		getWindow().setSoftInputMode(
			WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);		
		
	}
	
	/**
	 * Builds the HTML page with the selected reports, booking info and
	 * disruptions and shows it in a web view.
	 */
	protected void updateNotesFromGlobal(boolean hasPosition)
	{
		// Get the selected line
    	final Line line = (Line)GlobalDataManager.getInstance().getGlobalValue("SelectedLine");
    	if(line == null)
    	{
    		this.finish();
    	}
    	else
    	{
    		// Get icon for line
	    	Bitmap bitmap = ImageHelper.
	    		getLineIcon(getApplicationContext(), line.getName(), null, line.getMotType());   	
	    	
	    	// Set icon and text
	    	if(bitmap != null)
	    	{
	    		headerIcon.setImageBitmap(bitmap);
	    	}
	    	else
	    	{
	    		headerIcon.setVisibility(View.GONE);
	    	}
	    	headerText.setText(line.getName());  	    	
	    	
	    	// Update notes generated from disruption report
			String html = AppConfig.getInstance().Layout_RTL? "<html dir=\"RTL\">" : "<html>";
			
			html += "<body>";
			
	    	ArrayList<Report> reportList = (ArrayList<Report>) 
	    		GlobalDataManager.getInstance().getGlobalValue("SelectedReports");
	    	if(reportList != null)
	    	{
	    		for (Report report : reportList) 
	    		{
	    			html += "<p>";
						// Extract the reference stop and the reference line
						// from the report
						ArrayList<Odv> locations = report.getReferencedStops();
						if(locations.size() != 0)
						{
							Odv refLoc = locations.get(0);
							ArrayList<Line> lines = report.getReferencedLines();
							if(lines.size() != 0)
							{
								Line refLine = lines.get(0);

								
								html += "<p>";
								
								// Draw stars
								int rating = (int)report.getLiability();
								
								//positive stars
								for(int i = 0;i<rating;i++)
								{
									/**
									 * Note.
									 * 
									 * You have to use [file:///android_res/] to show an
									 * image that is located in the res-folder.
									 */
									html += 
										"<img height=\""+20+"\" src=\""+ 
										"file:///android_res/drawable/star_filled.png" +
										"\" />";
								}
								
								//negative stars
								for(int i = rating;i<5;i++)
								{
									/**
									 * Note.
									 * 
									 * You have to use [file:///android_res/] to show an
									 * image that is located in the res-folder.
									 */
									html += 
										"<img height=\""+20+"\" src=\""+ 
										"file:///android_res/drawable/star_empty.png" +
										"\" alt=\"O\" />";
								}
								
								html += "</p>";
								
								html += "<b>" 
								  + fixEncodingWorkaround(
									 I18n.get("CommunityDisruptions.ReportHeader")) 
								  + "</b><br>";
								
								html += fixEncodingWorkaround(I18n.get("CommunityDisruptions.NearStop")) + " ";
								html += fixEncodingWorkaround(refLoc.getName()) + " ";
								html += fixEncodingWorkaround(I18n.get("towards")) + " ";
								html += fixEncodingWorkaround(refLine.getDestination()) + " ";
								html += fixEncodingWorkaround(I18n.get("CommunityDisruptions." + report.getContent())) + "<br><br>";
								
								//add the note
								if(report.getReferencedNotes().size() != 0)
								{
									String content = I18n.get("CommunityDisruptions.UserLeftANote") + "<br>";
									// The note is user text, so escape it before putting it into the page
									String userNote = report.getReferencedNotes().get(0);
									content += userNote != null ? TextUtils.htmlEncode(userNote) : userNote;
									
									html += fixEncodingWorkaround(content) + "<br><br>";							  
								}
								
								//indicate if the report is done by yourself or rate the report
								if(report.isCreator()){
									html += "<font size=\"-1\"><span>";
      						  		html += I18n.get(
      						  			"CommunityDisruptions.ReportIsCreatedByYou");
      						  		html += "</span></font> ";								
								} 
								else
								{
									if(AppConfig.getInstance().Layout_RTL)
									{
										//do not show 'report this as an abuse' if there are no comments added
										if(report.getReferencedNotes().size() != 0)
										{
											String abuseLink = "reportabuse://"
			      						    	+ report.getId() 
			      						    	+ "?";
											html += "<a href=\"" 
												 	 + abuseLink + "\">"
											   	 	 + I18n.get("CommunityDisruptions.ReportAbuse") 
											   	 	 + "</a></span>";
											//add divider
								  			html += " | ";
										}
										//add a rating link
										if(hasPosition 
										 && calculateDistanceToReportLocation(report) < 500){
											String incorrectLink = "vote://"
							      		    	+ report.getId() 
							      		    	+ "?incorrect";
												
							      		    html += "<a href=\"" 
							      		    	 + incorrectLink + "\">"
							      				 + I18n.get("CommunityDisruptions.Incorrect") 
							      		    	 + "</a></span>";
										  		
								  			//add divider
								  			html += " | ";
								  			
	    								  	//add a rating link
											String correctLink = "vote://"
					      		    			+ report.getId() 
					      		    			+ "?correct";
	   								  		html += "<span><a href=\"" 
	  								  			+ correctLink + "\">"
	  								  			+ I18n.get("CommunityDisruptions.Correct") 
	  								  			+ "</a>";
			 									
	  								  		html += "<font dir=\"LTR\" size=\"-1\"><span>";
	  								  		html += I18n.get(
	  								  			"CommunityDisruptions.RateThisReport");
	  								  		html += "</span></font> ";
		  								}//hasPosition
									}
									else
									{
										if(hasPosition 
											 && calculateDistanceToReportLocation(report) < 500){											
	      								  		html += "<font size=\"-1\"><span>";
	      								  		html += I18n.get(
	      								  			"CommunityDisruptions.RateThisReport");
	      								  		html += "</span></font> ";
	    								
	    								  		//add a rating link
	    								  		String correctLink = "vote://"
	    							      		    + report.getId() 
	    							      		    + "?correct";
	    								  		
	   								  		html += "<span><a href=\"" 
	    								  		+ correctLink + "\">"
	    								  		+ I18n.get("CommunityDisruptions.Correct") 
	    								  		+ "</a>";
			 									
	    								  		//add divider
			 									html += " | ";
			 		
			 									//add a rating link
			 									String incorrectLink = "vote://"
			 	      		    				+ report.getId() 
			 	      		    				+ "?incorrect";
												
			 									html += "<a href=\"" 
			 										+ incorrectLink + "\">"
			 										+ I18n.get("CommunityDisruptions.Incorrect") 
			 										+ "</a></span>";		
		      								}//position
										
										//do not show 'report this as an abuse' if there are no comments added
										if(report.getReferencedNotes().size() != 0)
										{
											//add divider
											html += " | ";
											
											
											String abuseLink = "reportabuse://"
			      						    	+ report.getId() 
			      						    	+ "?";
											html += "<a href=\"" 
												 	 + abuseLink + "\">"
											   	 	 + I18n.get("CommunityDisruptions.ReportAbuse") 
											   	 	 + "</a></span>";
		      								
										}
									}
									
									html += "</p>";
								}
								
								html += "<hr size=\"1\">";
							}
							
						}	    				
	    			}//end current report loop
	    		}//reportList is not null
	    	
	    	//check if this disruption has a booking
	    	BookingInfo bookingInfo   
	    		= (BookingInfo)GlobalDataManager.getInstance().
		          	getGlobalValue("SelectedBookingInfo");
	    	if(bookingInfo != null)
	    	{
	    		html += "<p>";
	    			html += "<b>" 
	    				  + fixEncodingWorkaround(I18n.get("BookingRequired")) 
	    				  + "</b><br>";
	    			html += "<a href=\"" + bookingInfo.getBookingLink() +"\">" + I18n.get("BookingLink") + "</a>"; 
	    		html += "</p>";
	    		html += "<div class=\"aligncenter\" style=\"height:0;border-top:2px solid #C3CDD9;font-size:0;\">-</div> ";
	    	}
	    		    	
	    	ArrayList<Note> globalNotes = (ArrayList<Note>)
	        	GlobalDataManager.getInstance().getGlobalValue("SelectedDisruptions");
	    	
	    	if(globalNotes != null)
	    	{
	    		// Sort notes by priority
	    		Collections.sort(
	    			globalNotes, new Comparator<Note>(){
	        		   public int compare(Note note1, Note note2)
	    			   {
	    			      if(note1.getPriority() == null || note2.getPriority() == null)
	    			      {
	    			         return 0;
	    			      }
	    			      
	    			      if(Note.getPriorityLevel(note1.getPriority()) < Note.getPriorityLevel(note2.getPriority()))
	    			      {
	    			    	  return -1;
	    			      }
	    			      
	    			      if(Note.getPriorityLevel(note1.getPriority()) > Note.getPriorityLevel(note2.getPriority()))
	    			      {
	    			         return 1;
	    			      }
	    			      
	    			      return 0;
	    			   }
	    			});   
		    	
		    	// Order the disruptions by most important first
	    		ArrayList<Note> orderedNotes = new ArrayList<Note>();		    		
		    	for (Note note : globalNotes) 
		    	{
		    		boolean addToEnd = true;
		    		for(int index = 0; index < orderedNotes.size(); ++ index)
		    		{
		    			if(Note.getPriorityLevel(orderedNotes.get(index).getPriority()) < 
		    				Note.getPriorityLevel(note.getPriority()))
		    			{
		    				orderedNotes.add(index, note);
		    				addToEnd = false;
		    				break;
		    			}
		    		}
		    		
		    		if(addToEnd) 
		    		{
		    			orderedNotes.add(note);
		    		}
		    	}
		    	
		    	globalNotes = orderedNotes;
		    	
		    	for (Note note : globalNotes)
		        {
			        // Update the content
			        String header = Html.fromHtml(note.getHeader()).toString();
			        if(header.length() > 100 && (note.getText() != null && note.getText().length() > 0))
				   	{
				   		header = header.substring(0, 97) + "(...)";
				   	} 
			        html += "<p>";
			        	// Add header, only if it differs from the text...
			        	if(!note.getHeader().equals(note.getText()))
			        	{
			        		html += "<b>" + fixEncodingWorkaround(header) + "</b><br>";
			        	}
			        	html += note.getText() != null ? fixEncodingWorkaround(note.getText()) : "";
			        	
			        	// Check if there are more details available
			        	boolean hasDetails = 
			        		(
			        		AppConfig.getInstance().Disruptions_ShowReferenceLinks && 
			        		note.getReferenceLink() != null &&
				   			note.getReferenceLink().length() > 3
				   			) ||  
			        		(note.getLinks().size() > 0);
			        	
			        	if(hasDetails)
			        	{
				        	html += "<p>" + I18n.get("More") + "<br/>";
				        	
							html += "<ul>";
							
							// Add the reference URL
							if(AppConfig.getInstance().Disruptions_ShowReferenceLinks && 
								note.getReferenceLink() != null &&
								note.getReferenceLink().length() > 3)
							{
								html += 
							 		"<li>" +
								 	 	"<a href=\"" + note.getReferenceLink() + "\">" + note.getReferenceLink() + "</a>" +
							 		"</li>";
							}
						
								if(note.getLinks().size() > 0)
								{
									for(Link link : note.getLinks())
									{
										String label = link.getLabel();
										
										html += 
								 		"<li>" +
								 			"<a href=\"" + link.getUrl() + "\">" + label + "</a>" +
								 		"</li>";
									}
								}
						
								html += "</ul>";
							html += "</p>";
			        	}
				        
			        html += "</p>";
			        html += "<div class=\"aligncenter\" style=\"height:0;border-top:2px solid #C3CDD9;font-size:0;\">-</div> ";
			    }        	    	
	    	}
	    	
	    	html += "</body></html>";
	    	
	    	final String finalHtml = html;
	    	runOnUiThread(new Runnable(){
				@Override
				public void run() {			    	
			    	// Determine configuration as configured in EfaConfig
					String key = ProfileManager.getInstance().getActiveEfaKey();
					String encoding = AppConfig.getInstance().EfaConfigs.get(key).XMLEncoding;
					if(encoding == null) encoding = HTMLENCODING_UTF8;
					else
					{
						if(encoding.equalsIgnoreCase("utf_8"))
						{
							encoding = HTMLENCODING_UTF8;
						}
						else if(encoding.equalsIgnoreCase("iso_8859_1"))
						{
							encoding = HTMLENCODING_ISO88591;
						}
					}
					
					// Remove all views from the parent
					content.removeAllViews();
					
				    // Setup web view
					WebView wv = new WebView(getApplicationContext());
					
					// Add application callback
					wv.setWebViewClient(new DisruptionWebClient());
					wv.loadDataWithBaseURL("fake://hostname.com", finalHtml, "text/html", encoding, "");
					wv.requestLayout();
					wv.postInvalidate();					
					
					// Insert the web view
				    content.addView(wv);
				    
				    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				    imm.hideSoftInputFromWindow(wv.getWindowToken(), 0);
				}
	    	});
    	}
	}

	/**
	 * @return the actionBar
	 */
	public ActionBarController getActionBarController() {
		return actionBar;
	}
	
	/**
	 * @param actionBar the actionBar to set
	 */
	public void setActionBar(ActionBarController actionBar) {
		this.actionBar = actionBar;
	}	
	
	/**
	 * Private class for handling interactions with the web view connection.
	 */
	private class DisruptionWebClient extends WebViewClient 
	{   
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{			
			//vote
			if(url.startsWith("vote:"))
			{
				//check if logged in
				String userId = ProfileManager.
						getInstance().getMobileCommunityID();
				if(userId != null){
					//get the report id
					String reportId = url.substring(7, url.indexOf("?"));
					//get the vote value
					String vote = url.substring((url.indexOf("?")+1));
					JSONObject json = null;
					
					if(vote.equals("correct")){
						try{
							json = CreateRatingMessage.createJson(
							1.0f, "", Integer.parseInt(reportId), userId, true);
						}catch(Exception e){
							e.printStackTrace();
						}
					}
					else if(vote.equals("incorrect")){
						try{
							json = CreateRatingMessage.createJson(
							0.0f, "", Integer.parseInt(reportId), userId, true);
						}catch(Exception e){
							e.printStackTrace();
						}
					}
					
					
					if(json != null){
						String url2 = 
						AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl
						  + "/createRating/";
					
						HttpPostRequest.request(url2,
								json.toString().getBytes(), null, 
								new IHttpListener(){
		
							@Override
							public void onResponseReceived(HttpRequest request) {
								try {
									CreateRatingResponse response = 
										CreateRatingMessage.parseResponse(
										request.getInputStream());
									
									if(response.getErrorCode() == 0){
										showToast(I18n.get("CommunityDisruptions.RatingSent"));
									}
									if(response.getErrorCode() == 23){
										showToast(I18n.get("CommunityDisruptions.RatingUpdated"));
									}
								} catch (IOException e) {
									e.printStackTrace();
									String content = 
										I18n.get("CommunityDisruptions.RatingFailed");
									showToast(content);
								}
							}
							
							@Override
							public void onContentUpdate(HttpRequest request) {
								
							}
							
							@Override
							public void onAborted(HttpRequest request) {
								String content = 
									I18n.get("CommunityDisruptions.RatingFailed");
								showToast(content);
							}
							
							protected void showToast(String message){
								final String finalMessage = message;
								runOnUiThread(new Runnable() {						
									@Override
									public void run() {
										Toast.makeText(
												DisruptionList.this, 
												finalMessage, 
												Toast.LENGTH_SHORT).show();
									}
								});
							}
						});
						
						runOnUiThread(new Runnable(){
		
							@Override
							public void run() {
								String message = 
								I18n.get("CommunityDisruptions.ThanksForYourFeedback");
								
								Toast.makeText(
										getApplicationContext(), 
										message,
										Toast.LENGTH_SHORT).show();							
							}					
						});
					}
				}//userId != null
			} 
			else if(url.startsWith("reportabuse:")) //reportabuse
			{
				//check if logged in
				String userId = ProfileManager.
						getInstance().getMobileCommunityID();
				if(userId != null){
					//get the report id
					String reportId = url.substring(14, url.indexOf("?"));									
					JSONObject json = null;
					try{
						json = ReportAbuseMessage.createJson(
								userId, Integer.parseInt(reportId));
					}catch(Exception e){
						e.printStackTrace();
					}
					
					if(json != null){										
						String url2 = 
							AppConfig.getInstance().
								MobileCommunity_Disruptions_BaseUrl
							  + "/reportAbuse/";
						
						HttpPostRequest.request(url2,
								json.toString().getBytes(), null, 
								new IHttpListener(){
		
							@Override
							public void onResponseReceived(HttpRequest request) {
								try {
									ReportAbuseResponse response = 
										ReportAbuseMessage.parseResponse(
										request.getInputStream());
									
									if(response.getErrorCode() == 0){
										showToast(I18n.get("CommunityDisruptions.AbuseReported"));
									}
								} catch (IOException e) {
									e.printStackTrace();
									String content = 
										I18n.get("CommunityDisruptions.ReportAbuseFailed");
									showToast(content);
								}
							}
							
							@Override
							public void onContentUpdate(HttpRequest request) {
								
							}
							
							@Override
							public void onAborted(HttpRequest request) {
								String content = 
									I18n.get("CommunityDisruptions.ReportAbuseFailed");
								showToast(content);
							}
							
							protected void showToast(String message){
								final String finalMessage = message;
								runOnUiThread(new Runnable() {						
									@Override
									public void run() {
										Toast.makeText(
												DisruptionList.this, 
												finalMessage, 
												Toast.LENGTH_SHORT).show();
									}
								});
							}
						});
						
						runOnUiThread(new Runnable(){
		
							@Override
							public void run() {
								String message = 
								I18n.get("CommunityDisruptions.ThanksForYourFeedback");
								
								Toast.makeText(
										getApplicationContext(), 
										message,
										Toast.LENGTH_SHORT).show();							
							}					
						});
					}								
				}//userId != null
			}
			else 
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			}			
				
			return true;
	    }
	}
	
	/**
	 * Hide progress dialog if available.
	 */
	protected void hideProgressDialog() 
	{
		// Hide dialog if present
		try
		{
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
		catch(Exception e) 
		{
			// Ignore any exceptions that may have occurred while showing 
			// or dismissing the progress dialog...
		}
	}
	
	/**
	 * Show progress dialog.
	 * 
	 * @param text Text displayed in dialog.
	 */
	public synchronized void showProgressDialog(String text, final DialogInterface.OnCancelListener onCancelListener) 	
	{
		// Hide progress dialog if still visible
		hideProgressDialog();
		
		// Setup and show progress dialog
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(text);
		
		if(onCancelListener != null)
		{
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(onCancelListener);						
		}
		progressDialog.show();
	}	
}

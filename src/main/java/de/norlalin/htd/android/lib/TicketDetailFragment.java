/*
 * Shows a purchased ticket by filling an HTML template with the ticket's data and loading it into
 * a WebView, with an optional elapsed-time counter. onCreate loads the ticket from the database
 * when none was set, and onActivityCreated either renders the stored template or starts a download
 * whose completion arrives in onResult, which renders it then. renderTemplate prunes DOM elements
 * for absent fields, substitutes the ## markers and reads the counter settings from the template.
 * The counter runs only while userVisible is true, which checkAutoTime and onSyncResult set.
 * startBarcodeUpdate runs a BackgroundTask with this fragment as listener, and onComplete computes
 * the seconds since the ticket's validity start and schedules a CountDownTask one second ahead.
 */
package de.norlalin.htd.android.lib;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.Ticket2;
import de.norlalin.htd.android.lib.task.SntpTask;
import de.norlalin.htd.android.lib.util.BackgroundTask;
import de.norlalin.htd.android.lib.util.SntpCallback;
import de.norlalin.htd.android.lib.util.CountDownTask;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.AppVersionInfo;
import de.norlalin.htd.android.lib.util.DownloadListener;
import de.norlalin.htd.android.lib.util.FileUtil;
import de.norlalin.htd.android.lib.util.GlobalUtil;
import de.norlalin.htd.android.lib.util.PaymentTaskLauncher;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils2;
import de.norlalin.htd.android.lib.util.TaskListener;
import de.norlalin.htd.android.lib.util.TextUtil;
import de.norlalin.sys4.lib.Md5Digest;

import java.io.IOException;
import java.io.StringReader;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Set;
import java.util.Timer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * <p>Purchased ticket view.
 */
public class TicketDetailFragment extends BaseFragment implements TaskListener, SntpCallback, DownloadListener {

	/**
	 * True when the ticket has a non-empty barcode; decides which control elements stay in the
	 * template and whether the counter appears.
	 */
	private boolean hasBarcode = false;
	private Ticket2 ticket = null;
	private TextView countDownView = null;
	private Timer countDownTimer = null;
	private CountDownTask countDownTask = null;
	/**
	 * Set when the filled template contains CTRL_UPTIME_SHOW; onComplete computes elapsed time
	 * only when it is true.
	 */
	private boolean uptimeShown = false;
	/**
	 * Counter limit in minutes: 2 unless the template's CTRL_UPTIME_MINUTES_ marker gives another
	 * number.
	 */
	private int uptimeMinutes = 2;
	private int uptimeMode = 1;//1 - Stop, 2 - Hide, 3 - Animate
	/**
	 * True when device time is accepted: set by checkAutoTime, later by onSyncResult. While false
	 * the counter text is red and onComplete stops the timer.
	 */
	private boolean userVisible;

	
	/**
	 * Called only for tickets with isExternal(); replaces the fixed markers with the ticket's
	 * logo, id, three credential lines and control graphic, the images as base64 PNG data URIs in
	 * the markup.
	 */
	private String fillStaticFields(String template, HashMap<String, String> values, Set<String> keys) {
		Log.d(getLogTag(), "Mapping fields to IPSI ticket started");
		Log.i(getLogTag(), template);
		
		// The static fields are replaced before fillTemplate. Null credentials are replaced by an
		// empty string.
		return template.replace("##LOGO##","data:image/png;base64,"  + ticket.getLogo())
					.replace("##BERECHTIGUNG_ID##",String.valueOf(ticket.getId()))
					.replace("##FELD_CRED_01##",convertLineBreaks(ticket.getCredentials1()))
					.replace("##FELD_CRED_02##",convertLineBreaks(ticket.getCredentials2()))
					.replace("##FELD_CRED_03##",convertLineBreaks(ticket.getCredentials3()))
					.replace("##FELD_ANIMATED_LOGO##","data:image/png;base64,"  + ticket.getLogo())
					.replace("##FELD_CONTROL_GRAPHIC##","data:image/png;base64,"  + ticket.getControlGraphic());
	}
	
	/**
	 * Each description key is replaced as replString plus key plus "##", e.g. key "03" with
	 * "##TICKET_" replaces "##TICKET_03##", by the value passed through StringUtils2.toHtml; then
	 * the control info, barcode, price and validity markers follow.
	 */
	private String fillTemplate(String template, HashMap<String, String> values, Set<String> keys, String replString) {

		for (String key : keys) {
			template = template
					.replace(replString + key + "##",
							StringUtils2.toHtml(values.get(key)));
		}
		
		// control info: four lines, the third one holds code word and ticket id
		String[] infos = ticket.getSecurityFeature().split("\n");

		// Example for infos[1] "A1234B": KM_TYP gets "A", KM_NR "1234" and KM_AGENTUR "B", the
		// first, middle and last characters; infos[2] is split on spaces into code word and ticket
		// id.
		if (infos.length == 4) {
			String[] code_words = infos[2].split(" ");
			template = template
					.replace("##KM##", StringUtils2.toHtml(infos[1]))
					.replace("##KM_TYP##", StringUtils2.toHtml(infos[1].substring(0, 1)))
					.replace("##KM_NR##",
							StringUtils2.toHtml(infos[1].substring(1, infos[1].length() - 1)))
					.replace("##KM_AGENTUR##",
							StringUtils2.toHtml(infos[1].substring(infos[1].length() - 1,
									infos[1].length())))
					.replace("##CODEWORT##", StringUtils2.toHtml(code_words[0]))
					.replace("##TICKET_ID##", StringUtils2.toHtml(code_words[1]));
		}		
		
		// With a barcode, infos[3] and infos[0] are read only when present; missing lines give
		// empty text.
		if(hasBarcode) {
			template = template
					.replace("##BARCODE##","data:image/png;base64,"  + ticket.getBarcode())
					.replace("##SIGNATUR##", infos.length > 3 ? StringUtils2.toHtml(infos[3]) : "")
					.replace("##KONTROLL_CODE##", infos.length > 0 ? StringUtils2.toHtml(infos[0]) : "");
		}
		else {
			template = template
					.replace("##SIGNATUR##","")
					.replace("##KONTROLL_CODE##", "");
		}

		// The purchase time marker is always emptied, and ##UNGUELTIG## takes the localized label
		// lbl_TicketUngueltig.
		template = template
				.replace("##PREIS##", StringUtils2.toHtml(ticket.getPrice()))
				.replace("##UNGUELTIG##", StringUtils2.toHtml(getText(R.string.lbl_TicketUngueltig) + ""))
				.replace("##GUELTIG_AB##", StringUtils2.toHtml(ticket.getValidFrom()))
				.replace("##GUELTIG_BIS##", StringUtils2.toHtml(ticket.getValidTo()))
				.replace("##KAUF_ZEITPUNKT##", "");
		
		if (ticket.getTariffInfo() != null) {
			template = template.replace("##TARIF_HINWEIS##",
					StringUtils2.toHtml(ticket.getTariffInfo()));
		} else {
			template = template.replace("##TARIF_HINWEIS##", "");
		}
		return template;
	}

	/**
	 * Removes template elements by their id attribute: for each i from 0 to 99 the span with id
	 * FELD_TICKET_ plus the key from formatPadded(i, 2) goes when the description holds no value
	 * for that key. Elements without an id throw a NullPointerException in
	 * getNamedItem(...).getNodeValue(), which is caught, so they are passed over.
	 */
	private Element removeEmptyElements(Element header, HashMap<String, String> values, boolean hasCode) {

		for (int i = 0; i < 100; i++) {
			String key = GlobalUtil.formatPadded(i, 2);
			String tagName = "FELD_TICKET_" + key;

			NodeList spans = header.getElementsByTagName("span");
			// getElementsByTagName gives a live list whose indices shift after removeChild, so
			// each loop stops after its first removal; only the first element with a given id is
			// removed.
			for (int j = 0; j < spans.getLength(); j++) {
				Node span = spans.item(j);
				try {
					if (span.getAttributes().getNamedItem("id")
							.getNodeValue().compareTo(tagName) == 0) {
						if (!values.containsKey(key)
								|| values.get(key) == "") {
							span.getParentNode().removeChild(span);
							break;
						}
					}
				} catch (NullPointerException e) {

				}
			}
		}

		// remove barcode and control string if no code passed
		if (!hasCode) {
			// Without a barcode the control block DIV_KONTROLLE and the image IMG_BARCODE are
			// removed.
			NodeList divs = header.getElementsByTagName("div");
			for (int i = 0; i < divs.getLength(); i++) {
				Node div = divs.item(i);
				try {
					if (div.getAttributes().getNamedItem("id")
							.getNodeValue()
							.compareTo("DIV_KONTROLLE") == 0) {
						div.getParentNode().removeChild(div);
						break;
					}
				} catch (NullPointerException e) {

				}
			}

			NodeList imgs = header.getElementsByTagName("img");
			for (int i = 0; i < imgs.getLength(); i++) {
				Node img = imgs.item(i);
				try {
					if (img.getAttributes().getNamedItem("id")
							.getNodeValue()
							.compareTo("IMG_BARCODE") == 0) {
						img.getParentNode().removeChild(img);
						break;
					}
				} catch (NullPointerException e) {

				}
			}

		} else {
			// With a barcode the FELD_UNGUELTIG span is removed instead, so the invalid label
			// remains only on tickets without one.
			NodeList spans = header.getElementsByTagName("span");
			for (int i = 0; i < spans.getLength(); i++) {
				Node span = spans.item(i);
				try {
					if (span.getAttributes().getNamedItem("id")
							.getNodeValue()
							.compareTo("FELD_UNGUELTIG") == 0) {
						span.getParentNode().removeChild(span);
						break;
					}
				} catch (NullPointerException e) {

				}
			}
		}
		return header;
	}

	/**
	 * <p>
	 * Convert the line break markers "#CR" and "#NOCR" to HTML.
	 * </p>
	 */
	private String convertLineBreaks(String txt) {
		// A null text yields an empty string, so a missing credential leaves its marker blank.
		return txt != null ? StringUtils2.toHtml(txt).replace("#NOCR", "&nbsp;").replace("#CR",
				"<br>") : "";
	}

	/**
	 * A ticket set here before onCreate keeps onCreate from loading one by the ticketID argument.
	 */
	public void setTicket(Ticket2 t2) {
		ticket = t2;
	}

	// extract the minutes from template
	// scheme: "CTRL_UPTIME_MINUTES_12"
	private void parseUptimeSettings(String template) {
		// Example: a template containing CTRL_UPTIME_MINUTES_12" yields 12; the digits are read up
		// to the next double quote, and a missing quote or a non-number falls back to 2.
		int uptimeBegin = template.indexOf("CTRL_UPTIME_MINUTES_");
		if (uptimeBegin == -1) {
			uptimeMinutes = 2;
		} else {

			try {
				int valueBegin = uptimeBegin + "CTRL_UPTIME_MINUTES_".length();
				uptimeMinutes = Integer.parseInt(template.substring(
						valueBegin,
						template.indexOf("\"", valueBegin)));
			} catch (Exception e) {
				uptimeMinutes = 2;
			}
		}
		// Animate wins when both markers appear; neither marker gives stop mode 1.
		if (template.contains("CTRL_UPTIME_AFTER_ANIMATE")) {
			uptimeMode = 3;
		} else if (template.contains("CTRL_UPTIME_AFTER_HIDE")) {
			uptimeMode = 2;
		} else {
			uptimeMode = 1;
		}

	}

	/**
	 * <p>
	 * Fill template with ticket data and present it.
	 */
	private void renderTemplate(final String html) {
		// Order of steps: parse the description, prune the DOM, serialize it, substitute markers,
		// set up the counter, then load the WebView. Any exception is printed and leaves the view
		// unloaded.
		try {
			String html2 = html;

			// get properties
			String tmp = ticket.getDescription();

			// Example: "01=Adult#02=Zone A" gives keys "01" and "02"; a description without '#' is
			// stored whole under "99"; an entry "03" without '=' maps to ""; for "a=b=c" only "b"
			// is kept.
			String[] properties = tmp.split("#");
			int i;
			HashMap<String, String> values = new HashMap<String, String>();

			if (properties.length == 1) {
				// support for values without keys: no key/value separators! 
				// value is stored for FELD_TICKET_99 variable.
				values.put("99", properties[0]);
			} else {
				// properties has to be of format: <key>=<value>#<key>=<value>...
				for (i = 0; i < properties.length; ++i) {

					// Empty parts arise from a leading or doubled '#'.
					if (properties[i].length() == 0) {
						continue; // ignore empty strings
					}
					
					String[] kv = properties[i].split("=");

					values.put(kv[0], ((kv.length == 1) ? "" : kv[1]));
					Log.d(getLogTag(), "put key = " + kv[0] + ", value = '" + values.get(kv[0]) + "'");
				}
			}

			Document doc = null;
			DocumentBuilder db;
			try {
				db = DocumentBuilderFactory.newInstance()
				.newDocumentBuilder();

				// The template must parse as XML; on a parse error the exception is only printed
				// and html2 keeps the unpruned template, which is still filled as text.
				InputSource source = new InputSource(new StringReader(html2));
				doc = db.parse(source);

				Element header = doc.getDocumentElement();

				// remove empty elements in header
				header = removeEmptyElements(header, values, hasBarcode);

				html2 = TextUtil.nodeToString(header);
				html2 = html2.replaceAll("<br></br>", "<br />");//br is self closing tag

				Log.d(getLogTag(), "" + html2.indexOf("FELD_TICKET_99"));

			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}

			Set<String> keys = values.keySet();

			String replString = "##TICKET_";
			// External tickets get the static fields and the ##FELD_TICKET_ prefix; all others use
			// ##TICKET_.
			if(ticket.isExternal()) { // check for new behavior
				//substitute static fields
				html2 = fillStaticFields(html2, values, keys);				
				replString="##FELD_TICKET_";
			}

			// substitute dynamic fields
			html2 = fillTemplate(html2, values, keys, replString);

			// check for controller uptime restriction
			uptimeShown = html2.contains("CTRL_UPTIME_SHOW");
			// The counter needs both the marker and a barcode; it starts as "0" for external
			// tickets, which count plain seconds, or "00:00" as minutes and seconds. Counter
			// settings are parsed only here, so other templates keep the defaults.
			if (uptimeShown && hasBarcode) {
				countDownView.setVisibility(View.VISIBLE);

				if(ticket.isExternal()) { // check for new behavior
					countDownView.setText("0");					
				} else {
					countDownView.setText("00:00");
				}
				
				if (userVisible == false) {
					countDownView.setTextColor(Color.RED);
				}
				parseUptimeSettings(html2);
			}
			loadWebView(html2);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void loadWebView(final String html) {
		WebView webView = (WebView) findView(R.id.webView1);
		webView.loadData(html, "text/html; charset=UTF-8", "");
		webView.setPadding(0, 0, 0, 0);
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setScrollbarFadingEnabled(false);
		// suppress any long click event
		webView.setLongClickable(false);

		WebSettings settings = webView.getSettings();
		settings.setBuiltInZoomControls(false);
		settings.setJavaScriptEnabled(true);
	}

	/**
	 * <p>
	 * Get the name of the template file that is to be used for rendering the
	 * ticket.
	 */
	private String getTemplateFile() {
		// Tries the template named after both the KVP and PV ids, each passed through formatPadded
		// with width 5, then the KVP-only name with PV part "00000"; an empty result from both
		// means no template is stored.
		String templateFile = "template_" + GlobalUtil.formatPadded(ticket.getIdKvp(), 5) + "_"
				+ GlobalUtil.formatPadded(ticket.getIdPv(), 5) + ".html";
		String result = FileUtil.readFileText(getActivity(),
				templateFile);
		if (TextUtils.isEmpty(result)) {
			templateFile = "template_"
					+ GlobalUtil.formatPadded(ticket.getIdKvp(), 5) + "_" + "00000"
					+ ".html";
			result = FileUtil.readFileText(getActivity(),
					templateFile);
		}
		return result;
	}

	/**
	 * Can be called when no timer runs; it then only clears countDownTask.
	 */
	private void stopCountDown() {
		Log.i(getLogTag(), "stopTimer");
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
		}
		countDownTask = null;
	}
	
	@Override
	public void onSyncResult(boolean isVisibleToUser) 
	{	 
		// Answer of the SntpTask started by checkAutoTime. Not accepted turns the counter red;
		// accepted turns it black and restarts the update unless a timer is already running.
		userVisible = isVisibleToUser;
		if (userVisible == false)
			countDownView.setTextColor(Color.RED);
		else {
			if (countDownTimer == null) {
				countDownView.setTextColor(Color.BLACK);
				startBarcodeUpdate();
			}
		}
    }  
	
	/* 
	   Check that airplane mode is off and automatic date/time is enabled on the device;
	   otherwise start a time check. Auto time is needed for barcode display mode 
	*/
	private boolean checkAutoTime() {
		// Airplane mode on, automatic time off or a missing setting all give false and start an
		// SntpTask with this fragment as callback; its answer arrives later in onSyncResult, and
		// false holds until then.
		boolean autoTime = false;
		try {

			if ((Settings.System.getInt(getActivity().getContentResolver(), 
                        Settings.System.AIRPLANE_MODE_ON) != 1) &&
			(Settings.System.getInt(getActivity().getContentResolver(), 
                        Settings.System.AUTO_TIME) == 1)) {
				autoTime = true; 
			}
		} catch (Settings.SettingNotFoundException e) {
			 autoTime = false;
		}
		if(autoTime == false) {
			try {
				new SntpTask(this).execute();
				
				Log.i(getLogTag(), "response: " + autoTime);
			} catch (Exception e) {
				Log.e(getLogTag(), "Unexpected error: ", e);
			}
		}
		return autoTime;
	}

	/**
	 * <p>
	 * Generate MNO billing code
	 */
	final String computeMnoBillingCode() {
		// The MD5 of "<device id>.<ticket id>" is reduced to the product of its first seven bytes
		// as signed values from -128 to 127. The magnitude is at most 128^7 = 2^49, which fits in
		// a long, so Math.abs cannot overflow; 2^49 has 15 digits, so the 16-digit result always
		// starts with a zero. A single zero byte makes the code sixteen zeros.
		StringBuilder sb = new StringBuilder();
		long code = 1;

		sb.append(new AppVersionInfo(getActivity()).getDeviceId());
		sb.append('.');
		sb.append(ticket.getTicketId());

		byte[] digest = new Md5Digest(sb.toString())
				.digest();

		// multiplikation of the first 7 bytes
		for (int i = 0; i < 7; i++) {
			code *= digest[i];
		}

		// convert absolute value number to string
		String resultStr = "" + Math.abs(code);

		// pad with leading zeros to 16 digits
		while (resultStr.length() < 16) {
			resultStr = "0" + resultStr;
		}

		Log.i(getLogTag(), "MD5 für MNO-Billing: " + resultStr);

		return resultStr;
	}

	@Override
	protected String getLogTag() {
		return "TicketDetail";
	}

	@Override
	public void onResult(String resultData) {
		Log.i(getLogTag(), "onDataAvailable(" + resultData + ")");
		
		// Called when the template download ends; resultData is only logged. With no error the
		// template is read again, and if it is still empty the err_no_template dialog appears
		// instead of the ticket.
		String errorMessage = ProcessDataHandler.takeErrorMessage();
		if (errorMessage.length() == 0) {
			// evaluate result; does template exist?
			String html = getTemplateFile();
			if (TextUtils.isEmpty(html)) {
				showErrorDialog(getString(R.string.err_no_template), "");
			} else {
				findView(R.id.webView1).setVisibility(View.VISIBLE);
				findView(R.id.tv_count_down).setVisibility(View.VISIBLE);
				renderTemplate(html);
			}
		} else {
			showErrorDialog(errorMessage, getActivity().getString(R.string.msg_Timeout));
		}
	}

	@Override
	public void onComplete() {
		// Example with uptimeMinutes 2: validity start 90 s ago shows "01:30" (external: "90") and
		// schedules the next run; 150 s ago is over the limit, so stop and animate mode show
		// "02:00" without scheduling, animate mode also plays in_animation, and hide mode only
		// stops the timer. An unparsable validity start keeps startCounter true with 0 seconds,
		// showing "00:00" and scheduling.
		boolean startCounter = false;
		if (userVisible == false) {
			stopCountDown();
		} else {
			Calendar now = Calendar.getInstance();
			boolean maxValid = false;
			long uptimeSeconds = 0;
			if (uptimeShown) {
				try {
					Calendar then = DateUtil.parseXmlDate(ticket.getValidFrom());
					uptimeSeconds = (now.getTimeInMillis() - then
							.getTimeInMillis()) / 1000;
					startCounter = uptimeSeconds <= (uptimeMinutes * 60);
					maxValid = !startCounter;
					if (maxValid) {
						// after expiry the counter stays only in stop and animate mode
						startCounter = (uptimeMode == 1) || (uptimeMode == 3);
					}
				} catch (Exception e) {
					startCounter = uptimeShown; // uptime check only if delivered in template
				}
			}
			
			if (startCounter) {
				stopCountDown();
				// elapsed time since activation in minutes and seconds
				int elapsedMinutes = (int) uptimeSeconds / 60;
				int elapsedSeconds = (int) uptimeSeconds - (elapsedMinutes * 60);
				if (maxValid) {
					elapsedMinutes = uptimeMinutes;
					elapsedSeconds = 0;
				}
				if (elapsedMinutes < 0) {
					elapsedMinutes = 0;
				}
				if (elapsedSeconds < 0) {
					elapsedSeconds = 0;
				}
				
				if(ticket.isExternal()) { // check for new behavior
					setCountDownText("" + (elapsedSeconds + elapsedMinutes * 60));
				} else {
					setCountDownText(GlobalUtil.formatPadded(
							elapsedMinutes, 2)
							+ ":" + GlobalUtil.formatPadded(elapsedSeconds, 2));
				}
				if (maxValid == false) {
					// valid only
					Log.i(getLogTag(), "startTimer");
					// Each call schedules a single run one second ahead; the counter only
					// continues if that task reports back to this listener.
					countDownTimer = new Timer("TicketCountDown");
					Calendar date = Calendar.getInstance();
					date.setTimeInMillis(date.getTimeInMillis() + 1000);
					
					countDownTask = new CountDownTask();
					countDownTask.setListener(this);
					countDownTimer.schedule(countDownTask, date.getTime());
				} else if((uptimeMode == 3) && (countDownView != null) && (getActivity() != null)){
					// expired
					countDownView.startAnimation(AnimationUtils.loadAnimation(
							getActivity(), R.anim.in_animation));
				}
			} else {
				stopCountDown();
			}
		}
	}

	/**
	 * Receives the whole counter text, either "mm:ss" or plain seconds.
	 */
	public void setCountDownText(String minutes) {
		countDownView.setText(minutes);
	}

	public void startBarcodeUpdate() {
		new BackgroundTask(this).execute();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The touch listener is attached before the ticket check, so taps on the WebView lead to
		// the billing code dialog.
		WebView webView = (WebView) findView(R.id.webView1);
		webView.setOnTouchListener(new TicketTouchListener(this));
		if (ticket != null) {
			countDownView = (TextView) findView(R.id.tv_count_down);
			hasBarcode = ((ticket != null) && (ticket.getBarcode() != null) && (ticket
					.getBarcode().length() > 0));

			// barcode display dependant of date/time settings and online updates
			userVisible = checkAutoTime();

			((HTDActivity) getActivity()).hideHeaderBottom();
			String html = getTemplateFile();
			if (TextUtils.isEmpty(html)) {
				// no template yet, try to download
				findView(R.id.webView1).setVisibility(View.GONE);
				findView(R.id.tv_count_down).setVisibility(View.GONE);
				Display display = getActivity().getWindowManager().getDefaultDisplay();
				// Download request as an XML element with the screen width and height, color 32
				// and the KVP id; the result comes back through onResult.
				String params = 
					    "<downloadTemplate width=\"" + display.getWidth() + "\" " +
						"height=\"" + display.getHeight() + "\" " +
					    "color=\"" + 32 + "\" " +
						"kvpId=\"" + ticket.getIdKvp() + "\"" + // Kvp number
					    "/>";
	
				PaymentTaskLauncher.startDownload(
						this, getActivity(), "generic.DownloadProzess", params,
						null,	
						null,
						null, true, false, true, false);
			} else {
				// template saved, render
				renderTemplate(html);
			}
		} else {
			// ticket invalid; we have no choice but to clear the
			// back stack
			getHtdActivity().clearBackHandler();
			getHtdActivity().navigateTo(R.id.btn_GekaufteTickets);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// check for bundle data
		Bundle args = getArguments();
		// Only when setTicket has not supplied a ticket already.
		if ((args != null) && (ticket == null)) {
			String ticketId = args.getString("ticketID");
			TicketDatabaseHelper tdh = TicketDatabaseHelper.getInstance(getActivity());
			ticket = tdh.getBerechtigung(ticketId);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.frag_ticket_w_template, container, false);
	}

	@Override
	public void onPause() {
		// Reverses onStart by showing the header and resetting brightness, and stops the counter
		// so no Timer runs while paused; onResume restarts updates when a barcode exists and the
		// time is accepted.
		HTDActivity a = (HTDActivity) getActivity();
		a.showHeaderBottom();
		stopCountDown();
		a.applyBrightness(false);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (hasBarcode && userVisible) {
			startBarcodeUpdate();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		HTDActivity a = (HTDActivity) getActivity();
		a.hideHeaderBottom();
		a.applyBrightness(true);
	}
}

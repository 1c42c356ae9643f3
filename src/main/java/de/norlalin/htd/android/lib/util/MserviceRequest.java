/*
 * Builds the XML request for one server action at construction time and keeps it for
 * getRequestXml. The constructor falls back to the stored "uid" when none is given, then calls
 * prepare. prepare hashes the PIN and assembles the document with portal, device and process
 * sections. After the main process it may append news, ticket-store sync and tariff-version
 * processes for the same alias. No setters are shown, so the request text fixed in the constructor
 * stays the same afterwards.
 */
package de.norlalin.htd.android.lib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import de.norlalin.efm.client.common.xml.XmlElement;
import de.norlalin.htd.android.lib.AppController;
import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;
import de.norlalin.sys4.lib.Base64Codec;
import de.norlalin.sys4.lib.Md5Digest;

import java.util.Calendar;
import java.util.Locale;

public class MserviceRequest {
	/**
	 * Taken from AppController when the object is created. The constructor, encryptPin and
	 * buildRequestXml all rely on it.
	 */
	protected Context context = AppController.getContext();

	protected String requestXml = null;

	private String action;
	private String payload;
	private String encryptionKey;
	private String uid;
	private String pin;
	private boolean anonymous = false;

	/**
	 * An empty or null uid is replaced by the "uid" config value from TicketDatabaseHelper.
	 * Everything is built at once by prepare().
	 */
	public MserviceRequest(String action, String payload,
			String encryptionKey, String uid, String pin, boolean anonymous) {
		this.action = action;
		this.payload = payload;
		this.encryptionKey = encryptionKey;
		this.pin = pin;
		if (StringUtils2.isNotEmpty(uid))
			this.uid = uid;
		else
			this.uid = TicketDatabaseHelper.getInstance(context).getConfigValue(
					"uid");
		this.anonymous = anonymous;

		prepare();
	}

	/**
	 * A null PIN gives "". An empty PIN is replaced by STORED_PIN from the "HTD" preferences. A
	 * 32-character value is taken to be an MD5 hex digest already and is passed through. Any other
	 * value, e.g. "1234", becomes its 32-character MD5 hex digest.
	 */
	private String encryptPin(String pinEnc) {
		String crStr = "";

		if (pinEnc != null) {
			if (pinEnc.length() == 0) {
				// read stored pin from preferences
				SharedPreferences settings = context.getSharedPreferences(
						"HTD", Context.MODE_PRIVATE);
				pinEnc = settings.getString("STORED_PIN", "");
			}

			if (pinEnc.length() != 32) {
				Md5Digest md5Head = new Md5Digest(pinEnc);
				crStr = md5Head.getHexDigest();
			} else
				crStr = pinEnc;
		}

		return crStr;
	}

	/**
	 * Assembles the whole mserviceRequest document and returns it as a string. alias and scode go
	 * into every process's ident element.
	 */
	private String buildRequestXml(String action, String processData,
			String encKey, String alias, String scode, String scodeType) {
	
		XmlElement mserviceRequest = new XmlElement("mserviceRequest");
		{
			mserviceRequest.setAttribute("version", "2.0.2");
			mserviceRequest.setAttribute("responseEncoding", "UTF-8");

			XmlElement portal = new XmlElement("portal");
			{
				portal.setAttribute("name", "handyPortal");

				String tsVersion = AppController
						.getPreference("TARIF_STRUKTUR_VERSION");
				// If no TARIF_STRUKTUR_VERSION preference is set, it falls back to the "tmsv"
				// manifest meta-data. If that is missing too, the value is "".
				if (!StringUtils2.isNotEmpty(tsVersion)) {
					tsVersion = "";

					try {
						PackageManager manager = context.getPackageManager();
						ApplicationInfo ai = manager.getApplicationInfo(
								context.getPackageName(),
								PackageManager.GET_META_DATA);
						tsVersion = ai.metaData == null ? "" : ai.metaData.getString("tmsv");
					} catch (PackageManager.NameNotFoundException e) {
						// version stays empty
					}
				}

				portal.setAttribute("version", tsVersion);
				
				Calendar now = Calendar.getInstance();
				// Stamps the moment the request is built as a German-format date plus hours and
				// minutes.
				portal.setAttribute("triggerTime", DateUtil.formatGermanDate(now) + " " + DateUtil.formatTimeHm(now));

				portal.addChild(new XmlElement("data"));
			}
			mserviceRequest.addChild(portal);

			AppVersionInfo appVersionInfo = new AppVersionInfo(context);
			XmlElement deviceInfo = new XmlElement("device");
			{
				deviceInfo.setAttribute("deviceId",
						appVersionInfo.getDeviceId());
				deviceInfo.setAttribute("deviceName",
						appVersionInfo.getDeviceName());
				deviceInfo.setAttribute("deviceTyp",
						appVersionInfo.getDeviceType());
				deviceInfo.setAttribute("osVersion",
						appVersionInfo.getOsVersion());
				deviceInfo.setAttribute("appVersion",
						appVersionInfo.getAppVersion());
				deviceInfo.setAttribute("appName",
						appVersionInfo.getAppName());
			}
			mserviceRequest.addChild(deviceInfo);

			XmlElement processes = new XmlElement("processes");
			{
				XmlElement process = new XmlElement("process");
				{
					process
							.setAttribute("id", "proc01");
					process.setAttribute(
							"lang",
							Locale.getDefault().getLanguage());
					process
							.setAttribute("act",
									action);
					process
							.setAttribute("appVersion", "2.1.0.0");
					
					XmlElement mainIdent = new XmlElement("ident");
					{
						mainIdent.addChild(new XmlElement("alias", alias));

						XmlElement ident = new XmlElement("scode", scode);
						{
							ident.setAttribute("type",
									scodeType);
						}
						mainIdent.addChild(ident);
					}
					process.addChild(mainIdent);

					XmlElement data = null;

					// With no key, processData is wrapped in <data> and parsed, so it must be
					// well-formed XML content.
					if (encKey != null) {
						data = new XmlElement("data");
						data.addChild(XmlElement.parse(GlobalUtil
								.buildXmlElement(encKey, processData, null, null)));
					} else
						data = XmlElement
								.parse("<data>" + processData + "</data>");

					process.addChild(data);
				}
				// The follow-up processes below are added only when the action is outside the
				// excluded list and the alias is non-empty. Anonymous requests pass an empty alias
				// and so get none.
				processes.addChild(process);

				// add the follow-up processes only for the remaining actions
				// and a known alias
				if (   action.compareTo("generic.FreischaltenProzess") != 0
					&& action.compareTo("generic.DownloadProzess")	!= 0
					&& action.compareTo("generic.ChangePinProzess")	!= 0 
					&& action.compareTo("generic.ResendAnswerProzess") != 0
					&& action.compareTo("web.ManageNewsProcess") != 0
					&& action.compareTo("generic.SyncTicketStoreProzess") != 0
					&& action.compareTo("generic.TarifVersionProzess") != 0
					&& action.compareTo("generic.ListOrganisationProzess") != 0
					&& action.compareTo("generic.ResolvePointProzess") != 0
					&& action.compareTo("generic.DirektPaymentProcess") != 0
					&& alias.length() > 0) {

					if (action.compareTo("web.ManageNewsProcess") != 0) {
						// add news process
						processes.addChild(buildProcess(
								"web.ManageNewsProcess", "mnp", alias, "", "0",
								GlobalUtil.buildXmlElement("alias", alias, null,
										null)));
					}

					// The ticket-store sync is left out for actions that acquire or confirm
					// tickets.
					if (action.compareTo("generic.TicketErwerbsProzess") != 0
							&& action.compareTo("generic.SyncTicketStoreProzess") != 0
							&& action.compareTo("generic.TicketBestaetigungProzess") != 0) {
						// add ticket store sync, unless the action handles tickets itself
						processes.addChild(buildProcess(
								"generic.SyncTicketStoreProzess", "sts",
								alias, "", "0", ""));
					}

					if (action.compareTo("generic.TarifVersionProzess") != 0) {
						// add tariff version check for the active kvp
						SharedPreferences settings = context.getSharedPreferences(
								"HTD", Context.MODE_PRIVATE);
						// -1 is used when no active kvp has been stored.
						int kvp = settings.getInt("ACTIVE_KVP", -1);

						processes.addChild(buildProcess(
								"generic.TarifVersionProzess", "gtv", alias,
								"", "0", "<getVersion kvpId=\"" + kvp + "\"/>"));
					}
				}
			}
			mserviceRequest.addChild(processes);
		}

		return mserviceRequest.toString();
	}

	/**
	 * Builds a follow-up process element. processData is parsed as XML and put under <data>.
	 * Unlike the main process, it gets no appVersion attribute.
	 */
	private XmlElement buildProcess(String action, String processID,
			String alias, String scode, String scodeType, String processData) {
		XmlElement process = new XmlElement("process");
		{
			process.setAttribute("id", processID);
			process.setAttribute("lang", Locale
					.getDefault().getLanguage());
			process.setAttribute("act", action);

			XmlElement mainIdent = new XmlElement("ident");
			{
				mainIdent.addChild(new XmlElement("alias", alias));

				XmlElement ident = new XmlElement("scode", scode);
				{
					ident.setAttribute("type",
							scodeType);
				}
				mainIdent.addChild(ident);
			}
			process.addChild(mainIdent);

			XmlElement data = new XmlElement("data");
			{
				data.addChild(XmlElement.parse(processData));
			}
			process.addChild(data);
		}

		return process;
	}

	/**
	 * With no PIN, the scode is empty with type "0". With a PIN, it is the hashed PIN with type
	 * "2". Anonymous requests send an empty alias and scode with type "0" whatever the PIN.
	 */
	protected void prepare() {
		String crPin = "";
		String pinType = "0";
		if (pin != null) {
			crPin = encryptPin(pin);
			pinType = "2";
		}

		String xml;
		if (anonymous)
			xml = buildRequestXml(action, payload, encryptionKey, "", "", "0");
		else
			xml = buildRequestXml(action, payload, encryptionKey, uid, crPin, pinType);

		Log.i("HttpsRequestHandler", action);

		Log.i("HttpsRequestHandler",
				"mservice-----------------------------------------------------");

		requestXml = Base64Codec.encode(xml.getBytes());
		final AppVersionInfo appInfo = new AppVersionInfo(context);
		requestXml = GlobalUtil.lengthPrefixed(appInfo.getAppVersion()) + "#" + requestXml;

		// the plain XML is sent; the encoded form above is overwritten
		requestXml = xml;
	}

	/**
	 * Returns the plain request XML built by prepare().
	 */
	public String getRequestXml() {
		return requestXml;
	}

	public String getAction() {
		return action;
	}

	public String getPayload() {
		return payload;
	}
}

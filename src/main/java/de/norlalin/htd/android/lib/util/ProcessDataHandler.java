/*
 * Turns parsed service XML responses into application state. handleResponse checks the root
 * element, then routes the first child of each entry under the root's first child by element name
 * to a store or parse routine. Results go into static fields, which callers read back through the
 * getters, or into TicketDatabaseHelper, shared preferences and files. Most handlers get strings,
 * preferences and the database through the static context, so setContext must run before
 * handleResponse. Error text stays in errorMessage until takeErrorMessage reads and clears it.
 */
package de.norlalin.htd.android.lib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import de.norlalin.htd.android.lib.AppController;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.config.ThemeManager;
import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.Document2;
import de.norlalin.htd.android.lib.dbobj.Message;
import de.norlalin.htd.android.lib.dbobj.Ticket2;
import de.norlalin.htd.android.lib.hsm.JourneyRequestHelper;
import de.norlalin.htd.android.lib.pauswahl.obj.PriceAgreement;
import de.norlalin.htd.android.lib.pauswahl.obj.PriceInfo;
import de.norlalin.sys4.lib.Base64Codec;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProcessDataHandler {
	/**
	 * Used by most handlers below for resources, preferences, the database and file writes. It
	 * stays null until setContext is called, so any path that uses it before then fails with a
	 * NullPointerException.
	 */
	private static Context context = null;

	public static void setContext(Context _context) {
		context = _context;
	}


	/**
	 * Returns the held vector itself, so callers see the same object until setPendingTickets swaps
	 * the reference.
	 */
	public static Vector getPendingTickets() {
		return pendingTickets;
	}

	/**
	 * Liste aller verfügbaren VerkehrsverbundOrganisationen
	 */
	private static Vector organisations = new Vector();

	/**
	 * Scans only the direct children and returns the text of the last one named blob. With no blob
	 * child the result is an empty string. For example, children [info, blob "A", blob "B"] give
	 * "B".
	 */
	@Deprecated
	private static String getBlobText(NodeList data) {
		String blobText = "";
		for (int parse = 0; parse < data.getLength(); parse++) {
			final Node element = data.item(parse);
			if (element.getNodeName().compareTo("blob") == 0) {
				blobText = element.getTextContent();
			}
		}
		return blobText;
	}

	/**
	 * Read-and-clear: a second call with no new error in between returns an empty string.
	 * lastErrorMessage keeps its own copy and is not cleared here.
	 */
	public static String takeErrorMessage() {
		final String retValue = errorMessage;
		errorMessage = "";
		return retValue;
	}

	/**
	 * storeOrganisations assigns a new vector instead of clearing this one, so a reference a
	 * caller kept from earlier still holds the older list.
	 */
	public static Vector getOrganisations() {
		return organisations;
	}

	private static Vector pendingTickets = new Vector();
	// Anfrage eines Preises an den Mservice
	private static PriceInfo _preisAuskunft = null;
	/**
	 * Last purchase agreement, replaced on each ticketErwerbsProzessResponse before
	 * processTicketPurchase stores its tickets.
	 */
	private static PriceAgreement _ticketErwerb = null;

	/**
	 * Null until a preisAuskunftProzessResponse is handled; each later one overwrites it.
	 */
	public static PriceInfo getPriceInquiry() {
		return _preisAuskunft;
	}

	// Liste aller Geo-Informationen
	private static List areas = new ArrayList();

	/**
	 * storeAreas clears and refills this same list in place, so references obtained earlier see
	 * the new contents.
	 */
	public static List getAreas() {
		return areas;
	}

	/**
	 * setErrorMessage writes both fields; only errorMessage is reset by takeErrorMessage.
	 */
	private static String errorMessage = "";
	private static String lastErrorMessage = "";
	/**
	 * Filled from the first requestID child of a getVBAuskunftIDResponse.
	 */
	private static String requestId = "";
	/**
	 * Set by processSyncTickets when the server's ticket states differ from the stored ones, and
	 * cleared through setUpdatePending.
	 */
	private static boolean updatePending = false;
	private static String balance = "";
	private static String pin = "";
	private static String versionTemplate = "";

	private static ChangePersonalData userData = null;

	private static DirectPaymentResponse _directPayment = null;

	/**
	 * Null until a registerProzessResponse has been handled; getRegistrationDetails dereferences
	 * it without a check.
	 */
	private static ResponseParser registration = null;

	public static DirectPaymentResponse getDirectPayment() {
		return _directPayment;
	}

	public static void handleResponse(Element aNode, MserviceRequest request) {
		// Alles ausserhalb von mserviceResponse-Tags wird als
		// Client-Timeout behandelt
		if (aNode == null
				|| (aNode.getNodeName() != null && !aNode.getNodeName().equals(
						"mserviceResponse"))) {
			// A missing root, or one with another name, is swapped for a built response whose
			// error attribute is set and whose error element holds the timeout text. It then runs
			// through the error branch like a real failure. Its entries are text nodes without
			// children, and the null check in the final loop covers that.
			aNode = XmlParser
					.parseXml("<?xml version=\"1.0\" encoding=\"UTF-8\"?><mserviceResponse error=\"1\"><error>"
							+ AppController.getContext().getString(R.string.msg_Timeout)
							+ "</error></mserviceResponse>");
		}
		// Each entry under the root's first child is expected to wrap the real response element as
		// its own first child. That is why both loops below read element.getFirstChild().
		NodeList data = aNode.getFirstChild().getChildNodes();
		String error = aNode.getAttribute("error");
		if (error != null && error.length() > 0) {
			// Matching is a substring test on the raw request payload, so a failed version
			// template download is dropped without setting any error.
			if (request.getPayload() != null && request.getPayload().contains("downloadVersionTemplate")) {
				// Fehler beim Versionstemplate-Download werden nicht angezeigt
			} else {
				showError(aNode.getFirstChild(), request);
			}
		} else {
			for (int parse = 0; parse < data.getLength(); parse++) {
				final Node element = data.item(parse);
				final Node dataNode = element.getFirstChild();
				// The first matching branch wins. Most tests use contains, so an element name that
				// includes one of these strings also lands in that branch.
				if (dataNode.getNodeName().equals("listOrganisation")) {
					storeOrganisations(dataNode);
				} else if (dataNode.getNodeName().equals("stylingInfo")) {
					storeStyling(dataNode, request);
				} else if (dataNode.getNodeName().equals("download")) {
					// The sub-type is chosen by substring of the request payload. downloadFileList
					// has to be tested before downloadFile, because the longer name contains the
					// shorter one.
					if (request.getPayload().contains("downloadLogo")) {
						downloadLogo(dataNode, request);
					} else if (request.getPayload().contains("downloadTarife")) {
						// Takes the text after the first kvpId=" and cuts it at the next quote, so
						// a payload with kvpId="123" gives 123. A payload without it throws
						// ArrayIndexOutOfBoundsException, and a non-numeric value throws
						// NumberFormatException.
						String kvpIdStr = request.getPayload().split("kvpId=\"")[1];
						kvpIdStr = kvpIdStr.substring(0, kvpIdStr
								.indexOf("\""));
						int kvpId = Integer.parseInt(kvpIdStr);
						// The tariff is always loaded into a new ConfigManager. It is also written
						// to the database only while AppController is not yet initialized.
						if (AppController.isInitialized()) {
							storeDownloadedTariff(dataNode, kvpId,
									false);
						} else {
							storeDownloadedTariff(dataNode, kvpId,
									true);
						}
					} else if (request.getPayload()
							.contains("downloadVersionTemplate")) {
						storeVersionTemplate(dataNode);
					} else if (request.getPayload().contains("downloadTemplate")) {
						storeTemplates(dataNode);
					} else if (request.getPayload().contains("downloadFileList")) {
						storeFileList(dataNode, request);
					} else if (request.getPayload().contains("downloadFile")) {
						storeFile(dataNode, request);
					} else if (request.getPayload().contains(
							"downloadStoerungsmeldung")) {
						storeMessages(dataNode, request);
					}
				} else if (dataNode.getNodeName().contains(
						"auskunftProzessResponse")) {
					JourneyRequestHelper
							.parseResponse(dataNode);
				} else if (dataNode.getNodeName().contains(
						"hstmonProzessResponse")) {
					JourneyRequestHelper
							.parseDepartureMonitor(dataNode);
				} else if (dataNode.getNodeName().contains(
						"preisAuskunftProzessResponse")) {
					_preisAuskunft = new PriceInfo(dataNode);
				} else if (dataNode.getNodeName().contains(
						"direktPaymentResponse")) {
					_directPayment = new DirectPaymentResponse(
							dataNode);
				} else if (dataNode.getNodeName().contains("psaProzessResponse")) {
					JourneyRequestHelper.parseRoutes(dataNode);
				} else if (dataNode.getNodeName().contains(
						"getVBAuskunftIDResponse")) {
					NodeList nodes = dataNode.getChildNodes();
					// Get the children
					for (int j = 0; j < nodes.getLength(); j++) {
						Node n = nodes.item(j);
						// Only the first child whose name contains requestID is used; the break
						// ignores any later ones.
						if (n.getNodeName().contains("requestID")) {
							Node child = n.getChildNodes()
									.item(0);
							requestId = child.getNodeValue();
							break;
						}
					}
				} else if (dataNode.getNodeName().contains(
						"nutzerFreischalten")) {
					// Get the children
					NodeList nodes = dataNode.getChildNodes();
					// Each recognised child's text is saved as a config item: freischaltCode as
					// uid, cryptoKey as key, orgId as pkvp and agbs as agbs. Children with other
					// names are skipped.
					for (int j = 0; j < nodes.getLength(); j++) {
						Node n = nodes.item(j);
						if (n.getNodeName().contains("freischaltCode")) {
							Node child = n.getChildNodes()
									.item(0);
							String uid = child.getNodeValue();
							TicketDatabaseHelper
									.getInstance(context).setConfigItem(
											"uid", uid);
						} else if (n.getNodeName().contains(
								"cryptoKey")) {
							Node child = n.getChildNodes()
									.item(0);
							String key = child.getNodeValue();
							TicketDatabaseHelper
									.getInstance(context).setConfigItem(
											"key", key);
						} else if (n.getNodeName().contains("orgId")) {
							Node child = n.getChildNodes()
									.item(0);
							String pkvp = child.getNodeValue();
							TicketDatabaseHelper
									.getInstance(context).setConfigItem(
											"pkvp", pkvp);
						} else if (n.getNodeName().contains("agbs")) {
							Node child = n.getChildNodes()
									.item(0);
							String agbs = child.getNodeValue();
							TicketDatabaseHelper
									.getInstance(context)
									.setConfigItem(
											"agbs",
											agbs);
						}
					}
				} else if (dataNode.getNodeName().contains(
						"ticketErwerbsProzessResponse")) {
					// Ticket purchased
					_ticketErwerb = new PriceAgreement(dataNode);
					processTicketPurchase(_ticketErwerb);
				} else if (dataNode.getNodeName().contains(
						"getKontostandProzessResponse")) {
					// The balance is the raw text value of the response element's first child,
					// kept as a string.
					balance = dataNode.getChildNodes().item(0)
							.getNodeValue();
				} else if (dataNode.getNodeName().contains(
						"syncTicketResponse")) {
					Node node = dataNode;
					processSyncTickets(node);
				} else if (dataNode.getNodeName().contains(
						"stornoBestaetigung")) {
					Log.i("ProcessDataHandler", "Stornierung bestätigt");
					NotificationHelper.getInstance(
							context.getApplicationContext()).updateNotification("");
					continue;
				} else if (dataNode.getNodeName().contains(
						"manageNewsProzessResponse")) {
					// Mitteilungen werden unten verarbeitet
				} else if (dataNode.getNodeName().contains(
						"tarifVersionResponse")) {
					storeTariffConfig(dataNode);
				} else if (dataNode.getNodeName().contains(
						"retrievePinProzessResponse")) {
					// The first child's text is a status code. "0" sets nothing, "1" and "2" set
					// their own messages, and any other code is ignored.
					if (dataNode.getFirstChild().getNodeValue().compareTo("0") != 0) {
						if (dataNode.getFirstChild().getNodeValue().compareTo("1") == 0) {
							setErrorMessage(context.getString(R.string.err_inkonsistent));

						} else if (dataNode.getFirstChild().getNodeValue().compareTo("2") == 0) {
							setErrorMessage(context.getString(R.string.err_inactive));
						}
					}
				} else if (dataNode.getNodeName().contains("changeUserDataResponse")) {
					Log.d("ProcessDataHandler", "Got user response.");
					userData = new ChangePersonalData(dataNode);
				} else if (dataNode.getNodeName().contains("registerProzessResponse")) {
					storeRegistrationStatus(dataNode);
					registration = new ResponseParser(dataNode);
				} else if (dataNode.getNodeName().contains("requestPINProcessResponse")) {
					// The PIN is the text of the first grandchild, that is, the first child's
					// first child.
					pin = dataNode.getFirstChild()
							.getChildNodes()
							.item(0).getNodeValue();
				} else if (dataNode.getNodeName().contains("pruefeBonitaetsProzessResponse")) {
					NodeList nodes = dataNode.getChildNodes();

					// A score child whose text parses as true ends the scan, so an errMsg child
					// after it is never read. Known error codes map to their own strings. An
					// unknown code keeps the generic prefix plus a space, so it gives "<prefix> :
					// <explanation>" without the code itself.
					for (int j = 0; j < nodes.getLength(); j++) {
						Node n = nodes.item(j);
						if (n.getNodeName().compareTo("score") == 0) {
							if (Boolean.parseBoolean(n
									.getFirstChild().getNodeValue())) {
								break;
							}
						} else if (n.getNodeName().compareTo("errMsg") == 0) {
							String errorMsg = n
									.getFirstChild().getNodeValue();
							String msg = context.getString(R.string.err_schufa_fehlercode) + " ";
							if (errorMsg
									.compareTo("ERR_SCHUFA_SCORE_NIEDRIG") == 0) {
								msg = context.getString(R.string.err_schufa_score_niedrig);
							} else if (errorMsg
									.compareTo("ERR_SCHUFA_SCORE_KEIN") == 0) {
								msg = context.getString(R.string.err_schufa_score_kein);
							} else if (errorMsg
									.compareTo("ERR_SCHUFA_VORBEHALT_ADRESSE") == 0) {
								msg = context.getString(R.string.err_schufa_vorbehalt_adresse);
							} else if (errorMsg
									.compareTo("ERR_SCHUFA_COUNT") == 0) {
								msg = context.getString(R.string.err_schufa_count);
							} else if (errorMsg
									.compareTo("ERR_SCHUFA_GENERIC") == 0) {
								msg = context.getString(R.string.err_schufa_generic);
							}
							setErrorMessage(msg
									+ ": " + context.getString(R.string.err_schufa_text));
						}
					}
				} else if (dataNode.getNodeName().equals("pruefeBlacklistProzessResponse")) {
					NodeList nodes = dataNode.getChildNodes();
					for (int j = 0; j < nodes.getLength(); j++) {
						Node n = nodes.item(j);
						if (n.getNodeName().equals("success")) {
							if (n.getFirstChild().getNodeValue()
									.equals("false")) {
								setErrorMessage(context
										.getString(R.string.err_blacklist_text));
							}
						}
					}
				} else if (dataNode.getNodeName().equals("gis")) {
					storeAreas(dataNode);
				}
			}
		}
		// This second pass runs whether or not an error was reported. It stores every child of
		// each manageNewsProzessResponse as a message, and it refreshes the notification once per
		// entry, including entries that carry no news.
		for (int parse = 0; parse < data.getLength(); parse++) {
			final Node element = data.item(parse);
			final Node dataNode = element.getFirstChild();
			if (dataNode != null
					&& dataNode.getNodeName().contains(
							"manageNewsProzessResponse")) {
				NodeList nodes = dataNode.getChildNodes();
				// Get the children
				for (int j = 0; j < nodes.getLength(); j++) {
					Node n = nodes.item(j);
					Log
							.i("ProcessDataHandler",
									"Ahh, eine neue Mitteilung");
					TicketDatabaseHelper.getInstance(
							context).insertMitteilung(
							new Message(n));
				}
			}
			NotificationHelper.getInstance(
					context.getApplicationContext()).updateNotification("");
		}
		Log.i("ProcessDataHandler",
				"mservice-------------------------------------------------");
	}

	/**
	 * Rebuilds the shared list from scratch. Every child must be an element with both area and
	 * qual attributes, otherwise a NullPointerException is thrown partway through, after the list
	 * was already cleared.
	 */
	private static void storeAreas(Node dataNode) {
		areas.clear();
		NodeList nodeList = dataNode.getChildNodes();
		for (int j = 0; j < nodeList.getLength(); j++) {
			NamedNodeMap attributes = nodeList.item(j).getAttributes();
			Node attArea = attributes.getNamedItem("area");
			Node attQual = attributes.getNamedItem("qual");
			areas
					.add(new GisObject(attArea.getNodeValue(), attQual
							.getNodeValue()));
		}

	}

	/**
	 * Synchronized on the class so that concurrent tariff downloads don't interleave the swap of
	 * the config helper. The blob is parsed as JSON into a new ConfigManager, persisted if store
	 * is set, and only then is kvpId marked active.
	 */
	public static synchronized void storeDownloadedTariff(Node dataNode, int kvpId, boolean store) {
		String blobText = getBlobText(dataNode.getChildNodes());
		AppController.setUtilHelper(ConfigManager.createInstance(context, false));
		AppController.getUtilHelper(context).loadFromJson(blobText);
		if (store) {
			TicketDatabaseHelper.getInstance(context).storeTarif(kvpId, blobText);
		}
		GlobalUtil.setActiveKvp(context, kvpId);

	}

	/**
	 * The kvp id is read from the payload after kvpId=" (7 characters) up to the next quote. If
	 * parsing fails it falls back to Counters.kvpId. The base64-decoded blob is written as logo_
	 * plus the id padded to width 5 by formatPadded, plus .png. An empty blob writes nothing.
	 */
	@Deprecated
	private static void downloadLogo(Node dataNode, MserviceRequest request) {
		String blobText = getBlobText(dataNode.getChildNodes());
		if (blobText.length() > 0) {
			// Bekommen muss man kvp
			String orig = request.getPayload();
			int start = orig.indexOf("kvpId=\"");
			int end = orig.indexOf("\"", start + 7);
			int kvp = Counters.kvpId;
			try {
				kvp = Integer.parseInt(orig.substring(start + 7, end));
			} catch (NumberFormatException nfe) {
			}
			String filename = "logo_" + GlobalUtil.formatPadded(kvp, 5) + ".png";
			FileUtil.writeFile(context, filename, Base64Codec
					.decode(blobText));
		}
	}

	// Ticketbestätigung senden
	private static void processTicketPurchase(PriceAgreement reply) {
		Log.i("ProcessDataHandler", reply.getPrice() + " " + reply.getCurrency());
		Log.i("ProcessDataHandler", reply.getAgText());
		Collection berechtigungen = reply.getPermissions();
		Iterator it = berechtigungen.iterator();
		while (it.hasNext()) {
			Ticket2 ticket = (Ticket2) it.next();
			ticket.setStatus("0");
			ticket.setDisplayText(AppController.getSelection().serialize());
			TicketDatabaseHelper.getInstance(context).storeBerechtigung(ticket);
			// Each ticket gets its own DownloadTask, executed with the arguments ticket id,
			// "confirmTicket" and null.
			DownloadTask confirm = new DownloadTask(null, null, "generic.TicketBestaetigungProzess");
			String[] data = new String[3];
			data[0] = ticket.getTicketId();
			data[1] = "confirmTicket";
			data[2] = null;
			confirm.execute(data);
		}
		NotificationHelper.getInstance(context.getApplicationContext()).updateNotification(context.getString(R.string.notify_new_ticket));
	}

	private static void setErrorMessage(String errMesssage) {
		errorMessage = errMesssage;
		lastErrorMessage = errMesssage;
	}

	public static void setPendingTickets(Vector tickets) {
		pendingTickets = tickets;
	}

	/**
	 * Reads mode, msisdn and statusBool, where status is true when the text contains OK. Only mode
	 * 60 is persisted, and country and operator are reset to empty then. A response without a mode
	 * child leaves mode at 0 and stores nothing.
	 */
	private static void storeRegistrationStatus(Node dataNode) {
		NodeList nodeList = dataNode.getChildNodes();
		boolean status = false;
		String msisdn = "";
		int mode = 0;
		for (int j = 0; j < nodeList.getLength(); j++) {
			Node n = nodeList.item(j);
			if (n.getNodeName().contains("mode")) {
				mode = Integer.parseInt(n.getChildNodes()
						.item(0).getNodeValue());
			} else if (n.getNodeName().contains("msisdn")) {
				msisdn = n.getChildNodes().item(0).getNodeValue();
			} else if (n.getNodeName().contains("statusBool")) {
				String resp = n.getChildNodes()
						.item(0).getNodeValue();
				status = resp.contains("OK");
			}
		}
		if (mode == 60) {
			SharedPreferences sp = GlobalUtil
					.getHtdPreferences(context);
			SharedPreferences.Editor editor = sp
					.edit();
			editor.putBoolean(
					"HE_STATUS", status);
			editor.putString(
					"HE_MSISDN", msisdn);
			editor.putString(
					"HE_COUNTRY", "");
			editor.putString(
					"HE_OPERATOR", "");
			editor.commit();
		}
	}

	/**
	 * The name, urlregister and id attributes are required and the id must parse as an int.
	 * is_external counts only when it is exactly "true". listsToShowIn and assortmentDescr default
	 * to empty strings when absent, and assortmentDescr also when empty.
	 */
	private static void storeOrganisations(Node dataNode) {

		NodeList nodeList = dataNode.getChildNodes();
		organisations = new Vector(nodeList.getLength());
		for (int j = 0; j < nodeList.getLength(); j++) {
			NamedNodeMap attributes = nodeList.item(j).getAttributes();
			Node attName = attributes.getNamedItem("name");
			Node attUrl = attributes.getNamedItem("urlregister");
			Node attId = attributes.getNamedItem("id");
			Node attExternId = attributes.getNamedItem("is_external");
			Node attListsToShowIn = attributes.getNamedItem("listsToShowIn");

			Node attAssortmentDescr = attributes.getNamedItem("assortmentDescr");
			boolean isExternal = attExternId != null
					? attExternId.getNodeValue().equals("true")
					: false;
			String listsToShowIn = "";
			if (attListsToShowIn != null) {
				listsToShowIn = attListsToShowIn.getNodeValue();
			}
			String assortmentDesc = "";
			if ((attAssortmentDescr != null)
					&& !attAssortmentDescr.getNodeValue().isEmpty()) {
				assortmentDesc = attAssortmentDescr.getNodeValue();
			}
			organisations.add(new TicketEntry(attName.getNodeValue(), attUrl
					.getNodeValue(), Integer.parseInt(attId.getNodeValue()),
					"", listsToShowIn, isExternal, assortmentDesc));
		}
	}

	/**
	 * Receives the root's first child, the error element. Its text is used when present, otherwise
	 * a generic error title. Journey and departure monitor actions put the text on
	 * JourneyRequestHelper as a pending message instead of errorMessage.
	 */
	private static void showError(Node dataNode, MserviceRequest request) {
		String error = "";
		if (dataNode.getFirstChild() != null
				&& dataNode.getFirstChild().getNodeValue() != null)
			error = dataNode.getFirstChild().getNodeValue();
		else
			error = context.getString(R.string.title_Fehler);
		if (request.getAction().compareTo("generic.AuskunftProzess") == 0
				|| request.getAction().compareTo(
						"generic.HaltestellenMonitorProzess") == 0) {
			JourneyRequestHelper.setPendingMessage(error);
		} else {
			setErrorMessage(error);
		}

	}

	/**
	 * The scheme is saved under the ACTIVE_KVP from the HTD preferences, or -1 when none is set.
	 * The theme manager reloads only after the save.
	 */
	private static void storeStyling(Node dataNode, MserviceRequest request) {
		SharedPreferences htdSettings = context.getSharedPreferences(
				"HTD", Context.MODE_PRIVATE);

		int kvp = htdSettings.getInt(
				"ACTIVE_KVP", -1);
		ColorScheme colorScheme = new ColorScheme();
		colorScheme.parse(dataNode);
		TicketDatabaseHelper.getInstance(context).saveStylingInfo(
				kvp, colorScheme);
		ThemeManager.loadColorScheme(context);
	}

	public static boolean isUpdatePending() {
		return updatePending;
	}

	public static void setUpdatePending(boolean updatePending2) {
		updatePending = updatePending2;
	}

	public static String getBalance() {
		return balance;
	}

	public static String getPin() {
		return pin;
	}

	/**
	 * When several versionTemplate children are present, the last one's version attribute wins.
	 * The attribute must exist on each of them.
	 */
	private static void storeVersionTemplate(Node dataNode) {
		NodeList nodes = dataNode.getChildNodes();
		for (int k = 0; k < nodes.getLength(); k++) {
			Node n = nodes.item(k);
			if (n.getNodeName().compareTo("versionTemplate") == 0) {
				NamedNodeMap attributes = n.getAttributes();
				Node attVersion = attributes.getNamedItem("version");
				versionTemplate = attVersion.getNodeValue();
			}
		}
	}

	public static String getVersionTemplate() {
		return versionTemplate;
	}

	/**
	 * Each template child's first text node is base64-decoded and written to
	 * template_<kvp>_<pv>.html. Both parts are left-padded to width 5 by padStringLeft.
	 */
	@Deprecated
	private static void storeTemplates(Node dataNode) {
		String template = "";
		NodeList nodes = dataNode.getChildNodes();
		for (int k = 0; k < nodes.getLength(); k++) {
			Node n = nodes.item(k);
			if (n.getNodeName().compareTo("template") == 0) {
				NamedNodeMap attributes = n.getAttributes();
				Node attPV = attributes.getNamedItem("pv");
				Node attKVP = attributes.getNamedItem("kvp");
				template = n.getChildNodes().item(0).getNodeValue();
				String filename = "template_" + GlobalUtil.padStringLeft(attKVP.getNodeValue(), 5) + "_" + GlobalUtil.padStringLeft(attPV.getNodeValue(), 5) + ".html";
				FileUtil.writeFile(context, filename, Base64Codec.decode(template));
			}
		}
	}

	/**
	 * Builds a Document2 for each file child under the active kvp. The whole list is then handed
	 * to updateDocumentFlags in one call.
	 */
	private static void storeFileList(Node dataNode, MserviceRequest request) {
		SharedPreferences htdSettings = context.getSharedPreferences(
				"HTD", Context.MODE_PRIVATE);
		int kvp = htdSettings.getInt("ACTIVE_KVP", -1);
		Vector fileList = new Vector();
		NodeList nodes = dataNode.getChildNodes();
		for (int k = 0; k < nodes.getLength(); k++) {
			Node n = nodes.item(k);
			if (n.getNodeName().compareTo("file") == 0) {
				fileList.add(new Document2(kvp, n));
			}
		}
		TicketDatabaseHelper.getInstance(context).updateDocumentFlags(kvp, fileList);
	}

	/**
	 * Replaces the stored messages of the active kvp with the message children of this response.
	 * It uses the Message class from the ausk package, not the dbobj one imported at the top.
	 */
	private static void storeMessages(Node dataNode, MserviceRequest request) {
		SharedPreferences htdSettings = context.getSharedPreferences(
				"HTD", Context.MODE_PRIVATE);
		int kvp = htdSettings.getInt("ACTIVE_KVP", -1);
		Vector messages = new Vector();
		NodeList nodes = dataNode.getChildNodes();
		for (int k = 0; k < nodes.getLength(); k++) {
			Node n = nodes.item(k);
			if (n.getNodeName().compareTo("message") == 0) {
				messages.add(new de.norlalin.htd.android.lib.ausk.Message(n));
			}
		}
		TicketDatabaseHelper.getInstance(context).replaceStoerungen(kvp, messages);
	}

	/**
	 * Reads kvpId, fileName and fileType from the payload by taking the text between the first
	 * pair of quotes after each name. A payload with kvpId="7" fileName="a" fileType="b" gives 7,
	 * "a" and "b". Any failure is logged and no file is written.
	 */
	private static void storeFile(Node dataNode, MserviceRequest request) {
		String filepath;
		String resource;
		Log.d("ProcessDataHandler", request.getPayload());
		try {
			String data = getBlobText(dataNode.getChildNodes());
			resource = request.getPayload();
			int start = resource.indexOf("\"", resource.indexOf("kvpId"));
			int end = resource.indexOf("\"", start + 1);
			int kvpId = Integer.parseInt(resource.substring(start + 1, end));
			start = resource.indexOf("\"", resource.indexOf(" fileName"));
			end = resource.indexOf("\"", start + 1);
			String ticket = resource.substring(start + 1, end);

			start = resource.indexOf("\"", resource.indexOf(" fileType"));
			end = resource.indexOf("\"", start + 1);
			String route = resource.substring(start + 1, end);

			Document2 document = new Document2(kvpId, ticket, route);
			Log.d("ProcessDataHandler", "fileName = " + document.buildFileName());
			filepath = document.buildFileName();
			FileUtil.writeFile(context, filepath, Base64Codec
					.decode(data));
		} catch (Exception e) {
			Log.e("ProcessDataHandler", "updateFile", e);
		}
	}

	/**
	 * Barcodes of stored tickets are remembered by ticket id first, because a full ticket list
	 * from the server deletes all stored tickets. Expiry uses the server's systemDate when one is
	 * sent, otherwise the device time read at the start.
	 */
	private static void processSyncTickets(Node dataNode) {
		Calendar current = Calendar.getInstance();
		NodeList nodes = dataNode.getChildNodes();
		Vector unvalidTickets = new Vector();
		Vector berechtigungen = new Vector();
		Map barcodeMap = new HashMap();
		Collection<Ticket2> currentTickets = (Collection<Ticket2>) TicketDatabaseHelper.getInstance(context).getAllBerechtigungen();
		// Display texts that are null, empty or the literal "null" are not kept, so those tickets
		// get an empty barcode later.
		for (Ticket2 ticket : currentTickets) {
			if (ticket.getDisplayText() != null
					&& !ticket.getDisplayText().equals("null")
					&& ticket.getDisplayText().length() > 0) {
				barcodeMap.put(ticket.getTicketId(), ticket.getDisplayText());
			}
		}
		for (int k = 0; k < nodes.getLength(); k++) {
			Node n = nodes.item(k);
			try {
				Log.d("ProcessDataHandler", n.getNodeName() + ": "
						+ n.getChildNodes().item(0).getNodeValue());
			} catch (Exception e) {

			}
			if (n.getNodeName().compareTo("systemDate") == 0) {
				current = DateUtil
						.parseXmlDate(n.getChildNodes().item(0).getNodeValue());
			} else if (n.getNodeName().compareTo("berechtigungen") == 0) {
				NodeList list = n.getChildNodes();
				for (int b = 0; b < list.getLength(); b++) {
					n = list.item(b);
					Log.i("ProcessDataHandler", TextUtil.nodeToString(n));
					if (n.getNodeName().compareTo("berechtigung") == 0) {
						Ticket2 ticket = new Ticket2(n);
						berechtigungen.add(ticket);
						// Each ticket under berechtigungen is confirmed right away, before
						// anything is written to the database.
						DownloadTask confirm = new DownloadTask(null, null,
								"generic.TicketBestaetigungProzess");
						String[] data = new String[3];
						data[0] = ticket.getTicketId();
						data[1] = "confirmTicket";
						data[2] = null;
						confirm.execute(data);
					}
				}
			} else if (n.getNodeName().compareTo("ungueltig") == 0) {
				NodeList list = n.getChildNodes();
				for (int b = 0; b < list.getLength(); b++) {
					n = list.item(b);
					// Each child of ungueltig contributes its first text node as a ticket id whose
					// barcode is cleared later.
					unvalidTickets.add(n.getChildNodes().item(0).getNodeValue());
				}
			} else if (n.getNodeName().compareTo("ticketsynchronization") == 0) {
				NodeList list = n.getChildNodes();
				for (int b = 0; b < list.getLength(); b++) {
					Node item = list.item(b);
					if (item.getNodeName().compareTo("Tickets") == 0) {
						NodeList ticketlist = item.getChildNodes();
						for (int c = 0; c < ticketlist.getLength(); c++) {
							Node ticketNode = ticketlist.item(c);
							Log.i("ProcessDataHandler", TextUtil.nodeToString(ticketNode));
							if (ticketNode.getNodeName()
									.compareTo("berechtigung") == 0) {
								Ticket2 ticket = new Ticket2(ticketNode);
								// Barcode laden
								String barcode = (String) barcodeMap.get(ticket.getTicketId());
								if (barcode == null) {
									barcode = "";
								}
								// The barcode is carried over from the stored ticket with the same
								// id, or left empty if that id was not stored.
								ticket.setDisplayText(barcode);
								berechtigungen.add(ticket);
							}
						}
						// Tickets wurden gehohlt, alte entfernen
						TicketDatabaseHelper.getInstance(context).deleteAllBerechtigungen();
					} else if (item.getNodeName().compareTo("TicketsStatus") == 0) {
						// The flag is cleared, then set again if the server's TicketId to Status
						// map differs from the database. The break skips any later items in this
						// ticketsynchronization list.
						ProcessDataHandler.setUpdatePending(false);
						Map berechtigungStatusList = new HashMap();
						NodeList ticketlist = item.getChildNodes();
						for (int c = 0; c < ticketlist.getLength(); c++) {
							// Every child of TicketsStatus must be an element, otherwise this cast
							// throws ClassCastException.
							Element elem = (Element) ticketlist.item(c);
							String ticketId = elem.getAttribute("TicketId");
							String state = elem.getAttribute("Status");
							berechtigungStatusList.put(ticketId, state);
						}

						if (!TicketDatabaseHelper.getInstance(context).isBerechtigungenUnchanged(berechtigungStatusList)) {
							ProcessDataHandler.setUpdatePending(true);
							break;
						}
					}
				}
			}
		}
		// Collected tickets are stored only after the parsing is done, and so after any full
		// delete. Invalid barcodes are cleared next, and expired tickets are removed last.
		Iterator it = berechtigungen.iterator();
		while (it.hasNext()) {
			Ticket2 ticket = (Ticket2) it.next();
			TicketDatabaseHelper.getInstance(context).storeBerechtigung(ticket);
		}
		it = unvalidTickets.iterator();
		while (it.hasNext()) {
			TicketDatabaseHelper.getInstance(context).clearBarcode((String) it.next());
		}
		if (current != null) {
			TicketDatabaseHelper.getInstance(context).deleteExpiredBerechtigungen(current);
		}
		NotificationHelper.getInstance(context.getApplicationContext()).updateNotification("");
	}

	/**
	 * Only valid after a registerProzessResponse has been handled; before that, registration is
	 * null.
	 */
	public static de.norlalin.htd.android.lib.util.KvpConfig getRegistrationDetails() {
		return registration.getKvpConfig();
	}

	public static ChangePersonalData getUserData() {
		return userData;
	}

	public static ResponseParser getRegistration() {
		return registration;
	}

	/**
	 * When autocomplete is present it is stored as an int wait time. The kvp and version
	 * attributes are both needed for the rest, and a non-numeric kvp counts as 0. For example,
	 * with ACTIVE_KVP 5, a response kvp of 5 with version "3" and a config version of "2" only
	 * updates ACTIVE_TM_VERSION to "3".
	 */
	private static void storeTariffConfig(Node dataNode) {
		String version = "";
		int kvp = 0;
		Node attVersion;
		Node attKvp;
		NamedNodeMap attributes;
		Node attAutocomplete;
		attributes = dataNode.getAttributes();
		SharedPreferences htdSettings = context.getSharedPreferences(
				"HTD", Context.MODE_PRIVATE);
		attAutocomplete = attributes.getNamedItem("autocomplete");
		if (attAutocomplete != null) {
			int autoWaitTime = Integer.parseInt(attAutocomplete.getNodeValue());
			SharedPreferences.Editor editor = htdSettings.edit();
			editor
					.putInt("AUTOCOMPLETE_WAIT_TIME", autoWaitTime);
			editor.commit();
		}
		attKvp = attributes.getNamedItem("kvp");
		attVersion = attributes.getNamedItem("version");
		if (attKvp != null && attVersion != null) {
			try {
				kvp = Integer.parseInt(attKvp.getNodeValue());
			} catch (NumberFormatException nfe) {

			}
			version = attVersion.getNodeValue();
			if (kvp != htdSettings.getInt("ACTIVE_KVP", -1)) {
				// neuer aktiver Kvp bekommen
				Log.e("ProcessDataHandler", "Kein Aktiver KVP? " + kvp + ", " + htdSettings.getInt("ACTIVE_KVP", -1));
				SharedPreferences.Editor editor = htdSettings.edit();
				editor.putInt("ACTIVE_KVP", kvp);
				editor.putString("ACTIVE_TM_VERSION", version);
				try {
					ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
					// Stores null as the structure version when the app has no meta-data. If the
					// package lookup fails, the kvp and version above are still committed without
					// it.
					String strAppSymName = ai.metaData == null ? null : ai.metaData.getString("tmsv");
					editor
							.putString(
									"TARIF_STRUKTUR_VERSION", strAppSymName);
				} catch (PackageManager.NameNotFoundException e) {

				}
				editor.commit();
			} else {
				if (version.compareTo(ConfigManager.getInstance(context).getConfigVersion()) != 0) {
					SharedPreferences.Editor editor = htdSettings.edit();
					editor.putString("ACTIVE_TM_VERSION", version);
					editor.commit();
				}
			}
		}
	}
}

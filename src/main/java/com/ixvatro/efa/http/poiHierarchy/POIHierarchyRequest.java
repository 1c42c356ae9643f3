/*
 * Fetches point-of-interest hierarchies from the server in the background and reports the outcome
 * to the listener given at construction. startAllHierarchiesRequest downloads the top-level list
 * into poiHierarchies. startSubHierarchiesRequest instead fills the sub-hierarchy list of the
 * PoiHierarchy passed in and keeps it as poiHierarchy. Both tasks parse the XML reply with DOM and
 * share the nodelist field. Their onPostExecute runs on the UI thread and calls onResponseReceived
 * or onAborted on the listener, and tag tells the listener which kind of request finished.
 */
package com.ixvatro.efa.http.poiHierarchy;

import android.content.Context;
import android.os.AsyncTask;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.CharacterData;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class POIHierarchyRequest extends HttpGetRequest implements
		IHttpListener {
	/**
	 * Holds the children of whichever parse ran last; both background tasks overwrite it.
	 */
	NodeList nodelist;

	/**
	 * Set to the parent whose children were last requested; getPoiHierarchy exposes it after a sub
	 * request.
	 */
	private PoiHierarchy poiHierarchy = new PoiHierarchy();
	/**
	 * Filled by the all-hierarchies task and returned to the listener by getPoiHierarchies;
	 * entries are appended, and the list is cleared only when that task fails with a non-DOM
	 * exception.
	 */
	private ArrayList<PoiHierarchy> poiHierarchies = new ArrayList<PoiHierarchy>();

	/**
	 * Receives the outcome of both tasks on the UI thread.
	 */
	protected IHttpListener listener;

	public final static String REQUEST_TYPE_ALL = "REQUEST_TYPE_ALL";

	public POIHierarchyRequest(Context context, IHttpListener listener) {
		this.listener = listener;
	}
	
	
	public final static String REQUEST_TYPE_SUB = "REQUEST_TYPE_SUB";

	/**
	 * Returns the trimmed text of the first text or CDATA child, skipping element children before
	 * it, and "" for null, childless or DOM-failing input.
	 */
	public static String getElementValue(Node elem) {
		Node kid;
		String s = "";
		try {
			if (elem != null && elem.hasChildNodes()) {
				for (kid = elem.getFirstChild(); kid != null; kid = kid
						.getNextSibling()) {
					if (kid.getNodeType() == Node.TEXT_NODE
							|| kid.getNodeType() == Node.CDATA_SECTION_NODE) {

						return kid.getNodeValue().trim();
					}
				}
			}
		} catch (DOMException e) {
		}
		return s;
	}

	/**
	 * Reads the first child of the first descendant named sTag, so for <n>Museum</n> it returns
	 * "Museum"; a missing child gives "".
	 */
	private static String getNode(String sTag, Element eElement) {
		Node nValue = eElement.getElementsByTagName(sTag).item(0)
				.getChildNodes().item(0);
		if (nValue instanceof CharacterData) {
			CharacterData cd = (CharacterData) nValue;
			return cd.getTextContent();
		} else {
			return (nValue != null ? nValue.getNodeValue() : "");
		}
	}

	/**
	 * Set to REQUEST_TYPE_ALL or REQUEST_TYPE_SUB before a task starts, so one listener can tell
	 * the two results apart.
	 */
	public String tag = "";
	
	private class DownloadAllHierarchiesXML extends AsyncTask<Void, Void, ArrayList<PoiHierarchy>> {

		@Override
		protected ArrayList<PoiHierarchy> doInBackground(
				Void... xml) {
			try {
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(
						AppConfig.getInstance().POIHierarchyRequest_URL);
				httpGet.addHeader("Content-Type","text/plain;charset=utf-8");
				HttpResponse httpResponse = httpClient.execute(httpGet);

				int statusCode = httpResponse.getStatusLine()
						.getStatusCode();
				if (HttpStatus.SC_OK == statusCode) {

					HttpEntity r_entity = httpResponse.getEntity();
					// EntityUtils uses ISO-8859-1 only when the response does not declare its own
					// charset.
					String xmlString = EntityUtils.toString(r_entity, "ISO-8859-1");

					DocumentBuilderFactory factory = DocumentBuilderFactory
							.newInstance();
					DocumentBuilder db = factory.newDocumentBuilder();

					InputSource inStream = new InputSource();
					inStream.setCharacterStream(new StringReader(xmlString));
					Document doc = db.parse(inStream);
					// Normalizing merges adjacent text nodes, so each entry's name below is read
					// whole from its first child.
					doc.getDocumentElement().normalize();

					nodelist = doc.getElementsByTagName(
							"itdPoiHierarchyRoot").item(0).getChildNodes();

					// Only element children become entries; whitespace text nodes between them are
					// skipped.
					for (int temp = 0; temp < nodelist.getLength(); temp++) {
						Node nNode = nodelist.item(temp);
						if (nNode.getNodeType() == Node.ELEMENT_NODE) {
							Element eElement = (Element) nNode;
							PoiHierarchy poiHierarchy = new PoiHierarchy();
							poiHierarchy.setPoiID(eElement.getAttribute("poiID"));
							poiHierarchy.setHierarchy(eElement
									.getAttribute("hierarchy"));
							poiHierarchy.setValue(eElement
									.getAttribute("value"));
							poiHierarchy.setLocality(eElement
									.getAttribute("locality"));
							// The visible name is the element's text content, while the other
							// fields come from attributes.
							poiHierarchy.setName(nNode.getChildNodes()
									.item(0).getNodeValue());

							poiHierarchies.add(poiHierarchy);
						}
					}
				} else {
					setReturnCode(statusCode);
				}
			} catch (DOMException e) {
				e.printStackTrace();
			} catch (Exception e) {
				// Emptying the list makes onPostExecute report onAborted; a DOMException leaves
				// any entries already parsed in place.
				poiHierarchies.clear();
				e.printStackTrace();
			}
			return poiHierarchies;
		}

		@Override
		protected void onPostExecute(
				ArrayList<PoiHierarchy> args) {

			if (args.size() > 0) {
				listener.onResponseReceived(POIHierarchyRequest.this);
			} else {
				listener.onAborted(POIHierarchyRequest.this);
			}
		}

	}
	
	private class DownloadSubHierarchiesXML extends AsyncTask<PoiHierarchy, Void, ArrayList<PoiHierarchy>> {

		@Override
		protected ArrayList<PoiHierarchy> doInBackground(
				PoiHierarchy... poiArray) {
			try {
				// Remembers the parent on the shared field, and clearing its list first means a
				// repeated request replaces the children instead of adding to them.
				poiHierarchy = poiArray[0];
				poiHierarchy.getSubHierarchies().clear();
				
				String efaKey = ProfileManager.getInstance().getActiveEfaKey();
				// A stop-finder base URL in the active profile's config takes precedence over the
				// general BaseUrl.
				String url = AppConfig.getInstance().EfaConfigs.get(efaKey).StopFinderRequest_BaseUrl;
				if (url == null) {
					url = AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;
				}	
				if (!url.endsWith("/")) {
					url += "/";
				}

				// For a value "abc" the query becomes
				// XML_STOPFINDER_REQUEST?language=<lang>&nameHierarchy_sf=abc&nameInfo_sf=abc&type_sf=poi&placeInfo_sf=-1:-1.
				url += "XML_STOPFINDER_REQUEST?";
				url += "language=";
				url += I18n.usedLanguage;
				url += "&";
				url += "nameHierarchy_sf=";
				url += poiHierarchy.getValue();
				url += "&";
				url += "nameInfo_sf=";
				url += poiHierarchy.getValue();
				url += "&";
				url += "type_sf=poi";
				url += "&";
				url += "placeInfo_sf=-1:-1";
			
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(url);
				httpGet.addHeader("Accept", "application/xml");
				HttpResponse httpResponse = httpClient.execute(httpGet);

				int statusCode = httpResponse.getStatusLine()
						.getStatusCode();
				if (HttpStatus.SC_OK == statusCode) {

					HttpEntity r_entity = httpResponse.getEntity();
					String xmlString = EntityUtils.toString(r_entity, "ISO-8859-1");
					
					DocumentBuilderFactory factory = DocumentBuilderFactory
							.newInstance();
					DocumentBuilder db = factory.newDocumentBuilder();
					
					InputSource inStream = new InputSource();
					inStream.setCharacterStream(new StringReader(xmlString));
					Document doc = db.parse(inStream);
					doc.getDocumentElement().normalize();

					// the sub hierarchies are the children of the last child of the first "sf" element
					int length = doc.getElementsByTagName("sf")
							.item(0).getChildNodes().getLength();
					// length - 1 selects the last child of that first sf element.
					nodelist = doc.getElementsByTagName("sf").item(0)
							.getChildNodes().item(length - 1).getChildNodes();

					for (int temp = 0; temp < nodelist.getLength(); temp++) {
						Node nNode = nodelist.item(temp);
						if (nNode.getNodeType() == Node.ELEMENT_NODE) {
							Element eElement = (Element) nNode;
							// This local shadows the field, which is why the parent is reached
							// through POIHierarchyRequest.this below.
							PoiHierarchy poiHierarchy = new PoiHierarchy();
							poiHierarchy.setName(getNode("n", eElement));
							// The hierarchy is stored with a "poiHierarchy:" prefix, e.g. "12"
							// becomes "poiHierarchy:12".
							poiHierarchy.setHierarchy("poiHierarchy:"
									+ getNode("hierarchy", eElement));

							POIHierarchyRequest.this.poiHierarchy.getSubHierarchies().add(poiHierarchy);
						}
					}
				} else {
					setReturnCode(statusCode);
				}
			} catch (DOMException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
				// Any non-DOM failure returns an empty list, which onPostExecute reports as
				// onAborted.
				return new ArrayList<PoiHierarchy>();
			}
			
			return poiHierarchies;
		}
		
		@Override
		protected void onPostExecute(
				ArrayList<PoiHierarchy> args) {

			// Success is judged only by whether the list returned from doInBackground is
			// non-empty.
			if (args.size() > 0) {
				listener.onResponseReceived(POIHierarchyRequest.this);
			} else {
				listener.onAborted(POIHierarchyRequest.this);
			}
		}
		
	}

	/**
	 * Callback pair declared for callers; the tasks here report through IHttpListener instead.
	 */
	public interface PoiHierarchyRequestListener {
		void onErrorFromPointsCMS(POIHierarchyRequest POIHierarchyRequest);

		void onSuccessFromPointsCMS(POIHierarchyRequest POIHierarchyRequest,
				ArrayList<PoiHierarchy> poiHierarchies);
	}

	/**
	 * The tasks download on their own and notify listener directly, so these IHttpListener
	 * callbacks do nothing.
	 */
	public void onAborted(HttpRequest request) {
	}

	public void onContentUpdate(HttpRequest request) {
	}

	public void onResponseReceived(HttpRequest request) {
	}

	public void startAllHierarchiesRequest() {
		tag = REQUEST_TYPE_ALL;
		new DownloadAllHierarchiesXML().execute();
	}
	
	/**
	 * The passed object is changed in place: its sub-hierarchy list is cleared and refilled on the
	 * background thread.
	 */
	public void startSubHierarchiesRequest(PoiHierarchy poi) {
		tag = REQUEST_TYPE_SUB;
		new DownloadSubHierarchiesXML().execute(poi);
	}


	public PoiHierarchy getPoiHierarchy() {
		return poiHierarchy;
	}


	public ArrayList<PoiHierarchy> getPoiHierarchies() {
		return poiHierarchies;
	}
	
}

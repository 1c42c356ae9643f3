/*
 * Builds an AppConfig from a SAX stream of the remote configuration XML. A stack of open element
 * names tracks the nesting. startElement opens a new current EFA entry, network plan or imprint.
 * endElement copies the text of each finished child into whichever of these is open, matching on
 * the tag and its direct parent, and adds each finished entry to the config.
 */
package com.ixvatro.common.util.config;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.NetworkPlan;
import com.ixvatro.common.util.RemoteImprint;

import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RemoteConfigResponseHandler extends DefaultHandler {
	
	private String		innerText;
	/**
	 * Local names of the open elements, innermost last; pushed in startElement and popped at the
	 * end of endElement.
	 */
	private final List<String>	xPath		= new LinkedList<String>();

	/**
	 * currentEfaKey stays null until a key child ends, and an efaConfig without one is not stored.
	 */
	private AppConfig.EfaConfig	currentEfa;
	private String		currentEfaKey	= null;

	private NetworkPlan currentNetworkPlan;
	private RemoteImprint currentRemoteImprint;
	private String currentLanguage;

	private final AppConfig	config;

	public RemoteConfigResponseHandler(AppConfig config) {
		this.config = config;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		// SAX may deliver one text node in several chunks, so the chunks are appended rather than
		// assigned.
		innerText += new String(ch, start, length);
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);

		// Matching also checks the direct parent, so a label inside i18n never overwrites the
		// default label of the plan that contains it.
		String tag = xPath.get(xPath.size() - 1);
		String parentTag = null;
		if (xPath.size() > 1)
			parentTag = xPath.get(xPath.size() - 2);

		if (tag.equals("efaConfig")) {
			if (currentEfaKey != null) {
				config.EfaConfigs.put(currentEfaKey, currentEfa);

			}
		} else if (tag.equals("key") && parentTag.equals("efaConfig")) {
			currentEfaKey = innerText;

		} else if (tag.equals("label") && parentTag.equals("efaConfig")) {
			currentEfa.Label = innerText;

		} else if (tag.equals("baseURL") && parentTag.equals("efaConfig")) {
			currentEfa.BaseUrl = innerText;

		} else if (tag.equals("encodingURL") && parentTag.equals("efaConfig")) {
			currentEfa.URLEncoding = innerText;

		} else if (tag.equals("encodingXML") && parentTag.equals("efaConfig")) {
			currentEfa.XMLEncoding = innerText;

		} else if (tag.equals("stopFinderRequestAdditionalParameters") && parentTag.equals("efaConfig")) {
			currentEfa.StopFinderRequest_AdditionalParameters = innerText;

		} else if (tag.equals("tripRequestAdditionalParameters") && parentTag.equals("efaConfig")) {
			currentEfa.TripRequest_AdditionalParameters = innerText;

		} else if (tag.equals("departureRequestAdditionalParameters") && parentTag.equals("efaConfig")) {
			currentEfa.DepartureRequest_AdditionalParameters = innerText;
			
		} else if (tag.equals("stopFinderRequestAdditionalParameters") && parentTag.equals("efaConfig")) {
			currentEfa.StopFinderRequest_AdditionalParameters = innerText;

		} else if (tag.equals("requiresBasicHTTPAuthentication") && parentTag.equals("efaConfig")) {
			// Boolean.parseBoolean gives true only for "true" in any letter case; any other text,
			// including empty, gives false.
			currentEfa.requiresBasicHTTPAuthentication = Boolean.parseBoolean(innerText);

		} else if (tag.equals("networkPlan")) {
			config.NetworkPlans.add(currentNetworkPlan);
			// Cleared so that i18n texts read afterwards go to an imprint instead of this plan.
			currentNetworkPlan = null;

		} else if (tag.equals("key") && parentTag.equals("networkPlan")) {
			currentNetworkPlan.key = innerText;
			
		} else if (tag.equals("label") && parentTag.equals("networkPlan")) {
			currentNetworkPlan.setLabel(innerText);

		} else if (tag.equals("description") && parentTag.equals("networkPlan")) {
			currentNetworkPlan.setDescription(innerText);

		} else if (tag.equals("url") && parentTag.equals("networkPlan")) {
			currentNetworkPlan.downloadUrl = innerText;

		} else if (tag.equals("modificationTimestamp") && parentTag.equals("networkPlan")) {
			currentNetworkPlan.modificationStamp = DateTimeHelper.parseDate(innerText);

		} else if (tag.equals("officialModificationTimestamp") && parentTag.equals("networkPlan")) {
			currentNetworkPlan.officialModificationStamp = DateTimeHelper.parseDate(innerText);

		} else if (tag.equals("thumbnailUrl") && parentTag.equals("networkPlan")) {
			currentNetworkPlan.thumbnailUrl = innerText;
			
		} else if (tag.equals("download") && parentTag.equals("networkPlan")) {
			currentNetworkPlan.setDownloadType(innerText);
			
		} else if (tag.equals("language") && parentTag.equals("i18n")) {
			// Inside an i18n block the language element must come before label and description,
			// because those are stored as they end, using the language read so far.
			currentLanguage = innerText;

		} else if (tag.equals("label") && parentTag.equals("i18n")) {
			// The text goes to the open network plan if there is one, otherwise to the open
			// imprint; with neither open, or no language yet, it is discarded.
			if (currentLanguage != null && currentNetworkPlan != null) {
				currentNetworkPlan.setLabel(innerText, currentLanguage);
			} else if (currentLanguage != null && currentRemoteImprint != null) {
				currentRemoteImprint.setLabel(innerText, currentLanguage);
			}

		} else if (tag.equals("description") && parentTag.equals("i18n")) {
			if (currentLanguage != null && currentNetworkPlan != null) {
				currentNetworkPlan.setDescription(innerText, currentLanguage);
			} else if (currentLanguage != null && currentRemoteImprint != null) {
				currentRemoteImprint.setDescription(innerText, currentLanguage);
			}

		} else if (tag.equals("imprint")) {
			config.RemoteImprints.add(currentRemoteImprint);
			currentRemoteImprint = null;

		} else if (tag.equals("key") && parentTag.equals("imprint")) {
			currentRemoteImprint.key = innerText;

		} else if (tag.equals("url") && parentTag.equals("imprint")) {
			currentRemoteImprint.downloadUrl = innerText;

		} else if (tag.equals("modificationTimestamp") && parentTag.equals("imprint")) {
			// "-1" means no timestamp and leaves the imprint's stamp unchanged.
			if (!"-1".equals(innerText))
				currentRemoteImprint.modificationStamp = DateTimeHelper.parseDate(innerText);
		}

		// Popping last keeps the stack in step with the nesting, so parentTag above is read before
		// the closing element is removed.
		xPath.remove(xPath.size() - 1);
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		// Reset at every start tag, so when a leaf element ends innerText holds exactly its own
		// text.
		innerText = "";
		xPath.add(localName);

		String parentTag = null;
		if (xPath.size() > 1)
			parentTag = xPath.get(xPath.size() - 2);

		if (localName.equals("efaConfig")) {
			// EfaConfig is an inner class of AppConfig, so it is created bound to this config
			// instance.
			currentEfa = config.new EfaConfig();
			currentEfaKey = null;
		} else if (localName.equals("networkPlan")) {
			currentNetworkPlan = new NetworkPlan();
		} else if (localName.equals("imprint")) {
			currentRemoteImprint = new RemoteImprint();
		} else if (localName.equals("i18n")) {
			// Cleared at the start of each i18n block so that a language from an earlier block
			// never carries over.
			currentLanguage = null;
		}
	}
}

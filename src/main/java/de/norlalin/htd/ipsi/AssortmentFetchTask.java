/*
 * Runs an organisation search for a search text and turns the XML reply into ticket entries.
 * performDownload builds an OrganisationSearchRequest from the caller's parameters and the stored
 * search text, sends it with HttpsRequestSender, and passes any returned element to
 * parseAssortments. The parser does not return its list but hands it to
 * ProcessDataHandler.setPendingTickets, so callers read the results from there; performDownload
 * itself always returns null.
 */
package de.norlalin.htd.ipsi;

import android.content.DialogInterface;

import de.norlalin.htd.android.lib.util.DownloadListener;
import de.norlalin.htd.android.lib.util.DownloadTask;
import de.norlalin.htd.android.lib.util.HttpsRequestSender;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.TicketEntry;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AssortmentFetchTask extends DownloadTask {

	/** The dataportal process the organisation search runs. */
	private static final String PROCESS_TYPE = "generic.ListOrganisationProzess";

	/**
	 * Set once by the constructor and passed into every request this task builds.
	 */
	private String searchText;

	public AssortmentFetchTask(DownloadListener context, DialogInterface dialog, String processName, String searchText) {
		super(context, dialog, processName);
		this.searchText = searchText;
	}

	/**
	 * Goes down three levels of first children below oNode to reach the list of assortment
	 * elements. For each element it reads the attributes, where missing ones default to empty
	 * strings and is_external defaults to false. It then creates one TicketEntry for each child of
	 * the element's first child, with that child's text, '#' characters removed, as the note.
	 * Example: an element with id 7 and three such children yields three entries that share id 7.
	 */
	private static void parseAssortments(Node oNode) {

		int i, m;

		NodeList xmlTags = oNode.getChildNodes();

		Vector<TicketEntry> assortments = new Vector<TicketEntry>(xmlTags.getLength());

		if (xmlTags.getLength() > 0) {

			Node asortListe = xmlTags.item(0);

			NodeList l = asortListe.getChildNodes();
			if (l.getLength() > 0) {

				Node n = l.item(0);
				
				l = n.getChildNodes();
				if (l.getLength() > 0) {
					
					NodeList childNodes = l.item(0).getChildNodes();
					if (childNodes.getLength() > 0) {

						for (i = 0; i < childNodes.getLength(); i++) {

							NamedNodeMap atMap = childNodes.item(i)
									.getAttributes();

							String id = "";
							String name = "";
							String tUrlregister = "";
							String tListsToShowInText = "";
							String tAssortmentDescr = "";
							boolean isExternal = false;
						
							if (atMap.getNamedItem("id") != null) {
								id = atMap.getNamedItem("id").getNodeValue();
							}
							if (atMap.getNamedItem("name") != null) {
								name = atMap.getNamedItem("name").getNodeValue();
							}
							if (atMap.getNamedItem("urlregister") != null) {
								tUrlregister = atMap.getNamedItem("urlregister").getNodeValue();
							}
							if (atMap.getNamedItem("listsToShowIn") != null) {
								tListsToShowInText = atMap.getNamedItem("listsToShowIn").getNodeValue();
							}
							if (atMap.getNamedItem("assortmentDescr") != null) {
								tAssortmentDescr = atMap.getNamedItem("assortmentDescr").getNodeValue();
							}
							if (atMap.getNamedItem("is_external") != null) {
								String sIsExternal = atMap.getNamedItem("is_external").getNodeValue();
								// Only the exact lowercase string true counts; True or 1 leave
								// isExternal false.
								if (sIsExternal != null && sIsExternal.equals("true")) {
									isExternal = true;
								} else {
									isExternal = false;
								}
							}

							Node n2 = childNodes.item(i);

							NodeList l2 = n2.getChildNodes();

							Node n3 = l2.item(0);
							// An element without children ends parsing at once, so no entries
							// reach setPendingTickets, including those gathered for earlier
							// elements.
							if (n3 == null)
								return;
							NodeList l3 = n3.getChildNodes();
							for (m = 0; m < l3.getLength(); m++) {
			
								String tEnd = l3.item(m).getChildNodes().item(0).getNodeValue().replaceAll("#", "");
								// Integer.parseInt throws NumberFormatException when id is missing
								// (left empty) or not numeric.
								TicketEntry dbObj = new TicketEntry(name,tUrlregister,Integer.parseInt(id),"",tListsToShowInText,isExternal,tAssortmentDescr);								

								dbObj.setNote(tEnd);															
								assortments.add(dbObj);

							}

						}

						// Reached only when the innermost list is non-empty; otherwise the pending
						// tickets stay as they were.
						ProcessDataHandler.setPendingTickets(assortments);
					}
				}
			}
		}
	}

	@Override
	protected Void performDownload(String... params) {
        // With four or more parameters they are hbId, pin, command and device id; with three,
        // command is null and params[2] is the device id.
        if(params.length > 3)
			request = new OrganisationSearchRequest(PROCESS_TYPE, params[0], params[1], params[2], params[3], this.ignoreErrors, this.searchText);
		else
			request = new OrganisationSearchRequest(PROCESS_TYPE, params[0], params[1], null, params[2], this.ignoreErrors, this.searchText);

		Element oElement = HttpsRequestSender.sendRequest(request);

		if (oElement != null)
			parseAssortments(oElement);

		return null;

	}

    @Override
    protected Void doInBackground(String... params) {
		return performDownload(params);
	}

}

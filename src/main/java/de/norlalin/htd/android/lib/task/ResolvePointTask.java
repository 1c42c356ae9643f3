/*
 * Resolves a stored location into a list of concrete points through a generic.ResolvePointProzess
 * request. buildRequestBody turns the record, the ids and, for purchases, the current ticket's
 * area and quality into XML. fetchPoints sends it in the background, and parsePoints converts each
 * element child of a resolvePointResponse into a LocationRecord. The points vector is filled on
 * the worker thread and read in onPostExecute, where the callback fires only if at least one point
 * was found.
 */
package de.norlalin.htd.android.lib.task;

import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import de.norlalin.htd.android.lib.AppController;
import de.norlalin.htd.android.lib.dbobj.LocationRecord;
import de.norlalin.htd.android.lib.hsm.JourneyRequestHelper;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket2;
import de.norlalin.htd.android.lib.util.GlobalUtil;
import de.norlalin.htd.android.lib.util.HttpsRequestSender;
import de.norlalin.htd.android.lib.util.MserviceRequest;
import de.norlalin.htd.android.lib.util.StringUtils2;
import de.norlalin.htd.android.lib.util.TextUtil;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import de.norlalin.efm.client.common.xml.XmlElement2;

public class ResolvePointTask extends AsyncTask<String, Void, Void> {
  private PointsCallback callback = null;
  private LocationRecord record = null;
  private MserviceRequest request = null;
  /**
   * Replaced with a new empty vector for each resolvePointResponse found, so only the points of
   * the last such response remain.
   */
  private Vector points = new Vector();
  private int orgId;
  private int systemId;
  private boolean purchase = false;

  public ResolvePointTask(PointsCallback callback, boolean purchase, LocationRecord record, int orgId, int systemId){
    this.callback = callback;
    request = null;
    this.purchase = purchase;
    this.record = record;
    this.orgId = orgId;
    this.systemId = systemId;
  }

  /**
   * The ort and display name strings go through escapeXml before embedding. The other values are
   * numbers or fixed text, or are passed through XmlElement2.
   */
  private String buildRequestBody(){
    String str = "";
    str += new XmlElement2("orgPv", Integer.toString(record.getPv())).toString();
    str += new XmlElement2("orgId", Integer.toString(orgId)).toString();
    str += new XmlElement2("resultType", "String").toString();
    str += new XmlElement2("systemId", Integer.toString(systemId)).toString();
    // processType is purchase when the task was created for a purchase and info otherwise.
    if (purchase)
      str += "<processType>purchase</processType>";
    else
      str += "<processType>info</processType>";
    str += "<pointInfo type=\"" + record.getType() + "\"><field1>" + StringUtils2.escapeXml(record.getOrt()) + "</field1><field2>" + StringUtils2.escapeXml(record.getDisplayName()) + "</field2></pointInfo>";
    if (purchase){
      // In purchase mode a current ticket selection must exist, because its filled flags are read
      // without a null check.
      Ticket2 ticket = AppController.getSelection();
      // filled[1] and filled[5] say whether ticket values 1 and 5 are set. For each one, the log2
      // result plus one is sent, so a log2 result of 0 becomes 1.
      if (ticket.filled[1]){
        int id = GlobalUtil.log2(ticket.getValue(1));
      	str += "<area>" + Integer.toString(id + 1) + "</area>";
      }
      if (ticket.filled[5]){
        int id = GlobalUtil.log2(ticket.getValue(5));
        str += "<qual>" + Integer.toString(id + 1) + "</qual>";
      }
    }
    return str;
  }

  /**
   * Only element children are passed on, so the whitespace text nodes between them are skipped.
   */
  private void parsePoints(Node node){
    NodeList nodes = node.getChildNodes();
    for (int i = 0; i < nodes.getLength(); ++i) {
      Node child = nodes.item(i);
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        parsePoint(child);
      }
    }
  }

  /**
   * Each point element yields one LocationRecord. The fields field1, field2, id, referenceId and
   * loc/gps are read by child name, and anything missing keeps its default: "", type 0 or no
   * location. field1 becomes the label and field2 the ort.
   */
  private void parsePoint(Node node){
    NodeList nodes = node.getChildNodes();

    String label = "";
    String ort = "";
    String id = "";
    String referenceId = "";
    int pointType = 0;
    Location loc = null;

    for (int i = 0; i < nodes.getLength(); ++i) {
      NamedNodeMap attributes = node.getAttributes();
      // The type attribute belongs to the point element itself, so each pass reads the same value.
      // It must be an integer for parseInt to succeed.
      if (attributes != null)
        pointType = (attributes.getNamedItem("type") == null) ? 0 : Integer.parseInt(attributes.getNamedItem("type").getNodeValue());

      Node child = nodes.item(i);
      if (child.getNodeName().compareTo("field1") == 0)
        label = TextUtil.getNodeText(child);
      else if (child.getNodeName().compareTo("field2") == 0)
        ort = TextUtil.getNodeText(child);
      else if (child.getNodeName().compareTo("id") == 0)
        id = TextUtil.getNodeText(child);
      else if (child.getNodeName().compareTo("referenceId") == 0)
        referenceId = TextUtil.getNodeText(child);
      else if (child.getNodeName().compareTo("loc") == 0) {
        NodeList nodes2 = child.getChildNodes();
        for (int i2 = 0; i2 < nodes2.getLength(); ++i2) {
          Node child2 = nodes2.item(i2);
          if (child2.getNodeName().compareTo("gps") == 0) {
            NodeList nodes3 = child2.getChildNodes();
            // A Location is created only when a gps element is present. lat, long and alt are each
            // parsed as double, and any of them that is absent stays at the Location default.
            loc = new Location("network");
            for (int i3 = 0; i3 < nodes3.getLength(); ++i3) {
              Node child3 = nodes3.item(i3);
              if (child3.getNodeName().compareTo("lat") == 0)
                loc.setLatitude(Double.parseDouble(TextUtil.getNodeText(child3)));
              if (child3.getNodeName().compareTo("long") == 0)
                loc.setLongitude(Double.parseDouble(TextUtil.getNodeText(child3)));
              if (child3.getNodeName().compareTo("alt") == 0)
                loc.setAltitude(Double.parseDouble(TextUtil.getNodeText(child3)));
            }
          }
          else if (child2.getNodeName().compareTo("distance") == 0) {
            TextUtil.getNodeText(child);
          }
        }
      }

    }
    int requestMode = JourneyRequestHelper.getRequestModeValue();
    // usageType is 1 for purchase lookups and 2 for info lookups.
    int usageType = (purchase ? 1 : 2);
    LocationRecord r = new LocationRecord(requestMode, label, ort, -1L, pointType, id, referenceId, usageType);
    r.setLocation(loc);
    points.add(r);
  }

  protected Void fetchPoints(String... strings) {
    Log.i(getClass().getName(), "doInBackground...");
    request = new MserviceRequest("generic.ResolvePointProzess", buildRequestBody(), "resolvePoint", null, null, true);
    Element p = HttpsRequestSender.sendRequest(request);
    if (p != null){
      Log.i(getClass().getName(), "response: " + p.toString());
      // A reply with a non-empty error attribute is only logged. points then stays empty, so no
      // callback fires.
      String errorMessage = p.getAttribute("error");
      if (errorMessage!= null && errorMessage.length() > 0){
        Log.e(getClass().getName(), "error: " + p.toString());
      }
      else{
      	// Expected shape: the root's first child contains children whose own first child may be
      	// resolvePointResponse. The element children of that node are the points.
      	NodeList nodes = p.getFirstChild().getChildNodes();
        for (int i = 0; i < nodes.getLength(); ++i) {
        	Node child = nodes.item(i);
            Node responseMode = child.getFirstChild();
            if (responseMode.getNodeName().equals("resolvePointResponse")){
              points = new Vector();
              parsePoints(responseMode);
            }
        }
      }
    }
    return null;
  }

  /**
   * Runs on the UI thread. An empty result, including one from a null or failed reply, produces no
   * callback at all.
   */
  protected void handleResult(final Void v) {
    Log.i(getClass().getName(), "onPostExecute...");
    if (callback != null && points.size() > 0)
        callback.onPointsResolved(points);
  }

  @Override
  protected Void doInBackground(String... strings) {
    return fetchPoints(strings);
  }

  protected void onPostExecute(final Void v) {
    handleResult(v);
  }
}

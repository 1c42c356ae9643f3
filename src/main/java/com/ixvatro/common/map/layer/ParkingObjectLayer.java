/*
 * Map layer that shows parking objects as point markers, fetched as a JSON list from one
 * configured URL. A fetch starts when the map stops moving or the zoom changes, but only at or
 * above a minimum zoom level. Movement aborts the running request, and zooming out or dropping
 * below the minimum aborts it and clears the points. Each entry becomes a parking POI whose icon
 * reflects realtime occupancy when the entry has it.
 */
package com.ixvatro.common.map.layer;

import android.content.Context;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Odv;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParkingObjectLayer extends PointLayer implements IHttpListener
{

   /**
    * Lowest zoom level at which parking points are requested and kept.
    */
   private int               minZoomlevelToShow;
   private HttpRequest parkingObjectListRequest;

   public ParkingObjectLayer(final Context context, final MapConfiguration config, final int tooltipStyle) {
      super(context, config, tooltipStyle, false, true);
      minZoomlevelToShow = AppConfig.getInstance().Map_ParkingObject_MinZoomlevel;
      // -1 means not configured; for example 18 levels give 16. The count is read now, so a config
      // with no levels yet gives -2, which allows every level, and with a null config the value
      // stays -1.
      if (minZoomlevelToShow == -1 && config != null) {
         minZoomlevelToShow = config.getNumberOfZoomlevels() - 2; // not configured: derive from the number of zoom levels
      }
   }

   @Override
   public void onAborted(final HttpRequest request) {
   }

   @Override
   public void onContentUpdate(final HttpRequest request) {
   }

   @Override
   public void onResponseReceived(final HttpRequest request) {
      try {
         // The body must be a JSON array of objects with name, id, x, y and hasRealtime, and
         // realtime entries also need realtimeOccPercentage and realtimeFreeParkingSpaces; a bad
         // entry ends the loop, keeping the points added before it.
         final JSONArray list = new JSONArray(request.getResponseAsString("UTF-8"));

         for (int i = 0; i < list.length(); i++) {
            final JSONObject parkObj = list.getJSONObject(i);

            final String name = parkObj.getString("name");
            final int id = parkObj.getInt("id");
            final int x = parkObj.getInt("x");
            final int y = parkObj.getInt("y");

            final boolean hasRealtime = parkObj.getBoolean("hasRealtime");

            final Odv p = new Odv();
            p.setType(Odv.TYPE_ODV_POI);
            p.setID("" + id);
            p.getTags().add("TAG_PARKING");
            p.setName(name);
            p.setCoords(x, y);

            if (hasRealtime) {
               final int realtimeOccPercentage = parkObj.getInt("realtimeOccPercentage");
               final int realtimeFreeParkingSpaces = parkObj.getInt("realtimeFreeParkingSpaces");
               // Under 90 % occupied with more than 10 free is low, under 100 % with more than 10
               // free is high, anything else is full; for example 95 % with 20 free gives high,
               // and 50 % with 5 free gives full.
               if (realtimeOccPercentage < 90 && realtimeFreeParkingSpaces > 10) {
                  p.setIcon(ImageHelper.getBitmap(getContext(), "parking_house_low"));
               } else if (realtimeOccPercentage < 100 && realtimeFreeParkingSpaces > 10) {
                  p.setIcon(ImageHelper.getBitmap(getContext(), "parking_house_high"));
               } else {
                  p.setIcon(ImageHelper.getBitmap(getContext(), "parking_house_full"));
               }

            } else {
               p.setIcon(ImageHelper.getBitmap(getContext(), "parking_house"));
            }

            addPoint(p);

         }
      } catch (final Exception e) {
         e.printStackTrace();
      }
      // Repaint is requested after a failure too, so the points added so far are shown.
      setNeedsRepaint();
   }

   private void requestPoints() {
      // The URL carries no viewport data, so every request asks for the same list.
      parkingObjectListRequest = HttpGetRequest.request(AppConfig.getInstance().Map_ParkingObject_Url, this);
   }

   @Override
   public void setMoving(final boolean isMoving) {
      // Read before super.setMoving changes it, to detect the change from moving to still.
      final boolean wasMoving = isMoving();
      super.setMoving(isMoving);
      // Every call aborts the pending request; a new one starts only when movement ends at a high
      // enough zoom level.
      if (parkingObjectListRequest != null) {
         parkingObjectListRequest.abort();
         parkingObjectListRequest = null;
      }

      if (wasMoving && !isMoving && getZoomlevel() >= minZoomlevelToShow) {
         requestPoints();
      }

   }

   @Override
   public void updateViewport(final Odv center, final int zoomlevel) {
      if (config == null) {
         return;
      }
      boolean viewportChanged = false;
      // Zoom direction and change are taken from the old state before super.updateViewport
      // replaces it.
      final boolean isZoomOut = getZoomlevel() > zoomlevel;
      final boolean isZoomIn = getZoomlevel() < zoomlevel;
      if (getZoomlevel() != zoomlevel || getCenter().getCoordX() != center.getCoordX() || getCenter().getCoordY() != center.getCoordY()) {
         viewportChanged = true;
      }
      super.updateViewport(center, zoomlevel);

      if (zoomlevel >= minZoomlevelToShow) {
         if (isZoomOut) {
            if (parkingObjectListRequest != null) {
               parkingObjectListRequest.abort();
               parkingObjectListRequest = null;
            }
            removeAll();
         }
         // Only a zoom change requests here; a change of center alone does not, and setMoving
         // requests once movement ends.
         if (viewportChanged && (isZoomIn || isZoomOut)) {
            requestPoints();
         }
      } else {
         // Below the threshold every viewport update aborts any request and clears the points.
         if (parkingObjectListRequest != null) {
            parkingObjectListRequest.abort();
            parkingObjectListRequest = null;
         }
         removeAll();
      }

   }
}

/*
 * Map layer that shows parking objects found by a radial coordinate search around the map center
 * and delivered one at a time through live updates. Requests start when movement ends or the zoom
 * changes, at or above a minimum zoom level, with a radius taken from the visible area. Movement
 * aborts the running search, and zooming out or dropping below the minimum aborts it and clears
 * the points. Each delivered parking object gets a POI type, a parking tag and an icon chosen from
 * its kind and realtime occupancy.
 */
package com.ixvatro.common.map.layer;

import android.content.Context;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.coord.CoordRequest;

import java.util.HashMap;

public class ParkingObjectLayer2 extends PointLayer implements IHttpListener, LiveUpdateListener
{

   /**
    * The running search; replaced on each request, and aborted and set to null when the viewport
    * or the moving state changes.
    */
   CoordRequest      request;
   private int minZoomlevelToShow;

   public ParkingObjectLayer2(final Context context, final MapConfiguration config, final int tooltipStyle) {
      super(context, config, tooltipStyle, false, true);
      // Same default as in ParkingObjectLayer: -1 means unset and the zoom level count minus 2 is
      // used, so 18 levels give 16.
      minZoomlevelToShow = AppConfig.getInstance().Map_ParkingObject_MinZoomlevel;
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
      // Points arrive through the live-update onContentUpdate, so the final response only triggers
      // a repaint.
      setNeedsRepaint();
   }

   private void requestPoints() {
      // Requests are skipped without a valid center or while the map moves; setMoving requests
      // again once movement stops.
      if (getCenter() == null || isMoving() || !getCenter().hasValidCoordinates()) {
         return;
      }


      // The larger of the two truncated values becomes the search radius, for example 800 and 1200
      // give 1200.
      int radiusX = (int) (getWidth() / getFactorX());
      int radiusY = (int) (getHeight() / getFactorY());


      if (getZoomlevel() >= minZoomlevelToShow) {
         //take the largest radius to make sure we get enough parking spaces.
         if(radiusX <= radiusY) radiusX = radiusY;



         // This layer is both the HTTP listener and the live listener of the search.
         request = new CoordRequest(getCenter(), radiusX, this, getContext());
         request.setLiveListener(this);

         //radial parking search around the center, including realtime info
         final HashMap<String, String> additionalParameters = new HashMap<>();
         additionalParameters.put("parkingSearchMethod", "RADIAL");
         additionalParameters.put("parkingMinDistance", "0");
         // parkingMaxDistance uses the same radius that was passed to the CoordRequest.
         additionalParameters.put("parkingMaxDistance", Integer.toString(radiusX));
         additionalParameters.put("parkingType", "NEARSTART");
         additionalParameters.put("parkObjInfoRealtime", "1");
         additionalParameters.put("parkObjInfo", "1");
         request.setAdditionalParameters(additionalParameters);

         request.start();
      }


   }

   @Override
   public void updateViewport(final Odv center, final int zoomlevel) {
      // An invalid new center is ignored entirely, leaving the stored viewport unchanged.
      if (config == null || !center.hasValidCoordinates()) {
         return;
      }
      boolean viewportChanged = false;
      final boolean isZoomOut = getZoomlevel() > zoomlevel;
      final boolean isZoomIn = getZoomlevel() < zoomlevel;
      if (getZoomlevel() != zoomlevel || getCenter().getCoordX() != center.getCoordX() || getCenter().getCoordY() != center.getCoordY()) {
         viewportChanged = true;
      }
      super.updateViewport(center, zoomlevel);

      if (zoomlevel >= minZoomlevelToShow) {
         if (isZoomOut) {
            if (request != null) {
               request.abort();
               request = null;
            }
            removeAll();
         }
         // Besides zoom changes, at zoom level 0 any viewport change, including a pan, starts a
         // new request.
         if (viewportChanged && (isZoomIn || isZoomOut || zoomlevel == 0)) {
            requestPoints();
         }
      } else {
         if (request != null) {
            request.abort();
            request = null;
         }
         removeAll();
      }

   }

   @Override
   public void onContentUpdate(final Object source, final Object newContent) {
      // Contents that are not an Odv are ignored.
      if(!(newContent instanceof Odv)){
         return;
      }

      // The tag and type are set on the delivered object before the duplicate check, so it is
      // changed even when it is not added.
      Odv p = (Odv) newContent;
      p.getTags().add("TAG_PARKING");
      p.setType(Odv.TYPE_ODV_POI);

      if (containsPoint(p)) {
         return;
      }

      // Objects without a RealtimeAvailable attribute are never shown.
      if (p.getAttributes() == null || !p.getAttributes().containsKey("RealtimeAvailable")) {
         return;
      }

      String occupied = "";
      // occupiedPlaces under 90 with more than 10 free places gives _low, under 100 with more than
      // 10 free gives _high, else _full; any value other than "1" adds no suffix. Example: type 2
      // with 95 occupied and 20 free gets parking_spot_high.
      if (p.getAttributes().get("RealtimeAvailable").equals("1")) {
         final double realtimeFreeParkingPlaces = p.getCoordInfoDetails().realTimeInfo.freePlaces;
         final double realtimeOccPercentage = p.getCoordInfoDetails().realTimeInfo.occupiedPlaces;
         if (realtimeOccPercentage < 90 && realtimeFreeParkingPlaces > 10) {
            occupied = "_low";
         } else if (realtimeOccPercentage < 100 && realtimeFreeParkingPlaces > 10) {
            occupied = "_high";
         } else {
            occupied = "_full";
         }
      }

      String type = "parking_house";

      // When the attribute is missing, the default type is kept.
      if ("2".equals(p.getAttributes().get("ParkingObjectType"))) {
         type = "parking_spot";
      }

      p.setIcon(ImageHelper.getBitmap(getContext(), type + occupied));
      addPoint(p);
   }

   @Override
   public void setMoving(boolean isMoving) {
      final boolean wasMoving = isMoving();
      super.setMoving(isMoving);
      // Every moving-state change aborts the running search; requestPoints also returns early
      // while the map is still moving.
      if (request != null) {
         request.abort();
         request = null;
      }

      if (wasMoving && !isMoving && getZoomlevel() >= minZoomlevelToShow) {
         requestPoints();
      }
   }

}

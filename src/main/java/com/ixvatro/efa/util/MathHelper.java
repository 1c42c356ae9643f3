package com.ixvatro.efa.util;

import android.graphics.PointF;
import android.location.Location;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;

public class MathHelper {
    
    /**
     * Result is in radians and is not normalised, so it can lie anywhere in (-2*PI, 2*PI); callers
     * must wrap it if they need a single turn.
     */
    public static double getAngleBetweenVectors(double ux, double uy, double vx, double vy){
        return Math.atan2(vy, vx)-Math.atan2(uy, ux);
    }
    
    public static PointF getLineIntersection(PointF p1, PointF p2, PointF p3, PointF p4)
    {
        PointF ipoint;
        // Zero denominator means the two lines are parallel or coincident, in which case null is
        // returned instead of a point.
        float denom = (p1.x - p2.x) * (p3.y - p4.y) - (p1.y - p2.y) * (p3.x - p4.x);
        if (denom == 0)
        {
            ipoint = null;
        }
        else
        {
          // Intersects the infinite lines through p1-p2 and p3-p4, so the point may lie outside
          // both segments.
          float xi = ((p3.x - p4.x) * (p1.x * p2.y - p1.y * p2.x) - (p1.x - p2.x) * (p3.x * p4.y - p3.y * p4.x)) / denom;
          float yi = ((p3.y - p4.y) * (p1.x * p2.y - p1.y * p2.x) - (p1.y - p2.y) * (p3.x * p4.y - p3.y * p4.x)) / denom;
          ipoint = new PointF(xi, yi);
        }
        return ipoint;
    }  
    
    /**
     * Projects odv onto every route segment and keeps the nearest projection plus the heading of
     * that segment. With fewer than two route points the loop never runs and the result is (0,0)
     * with rotation 0.
     */
    public static TwoReturnValues<RoutePoint, Float> closestPointOnRoute(Odv odv, Route route){
        TwoReturnValues<RoutePoint, Float>result = new TwoReturnValues<RoutePoint, Float>();
        double dist = Double.MAX_VALUE, ipx=0, ipy=0;
        float rotationOnRoute=0.0f;
        for(int i=0; i < (route.getNumRoutePoints() -1); i++){
            RoutePoint rp = route.getPoint(i);
            RoutePoint rp_n = route.getPoint(i+1);
            // needed to create first vector
            double A = odv.getCoordX() - rp.x;
            double B = odv.getCoordY() - rp.y;
            // needed to create second vector
            double C = rp_n.x - rp.x;
            double D = rp_n.y - rp.y;
            // scalarproduct
            double dot = A * C + B * D;
            // squared length, because in the original algorithm, the length would be C = sqrt(C * C + D * D)
            double len_sq = C * C + D * D;
            // the result is a ratio and represents the position of the projected
            // point along the segment A-B (0 at A, 1 at B).
            double param = dot / len_sq;
 
            double xx, yy;
            // Start, end or in between?
            //
            // Start?
            if (param < 0) {
              xx = rp.x;
              yy = rp.y;
            }
            // End?
            else if (param > 1) {
              xx = rp_n.x;
              yy = rp_n.y;
            }
            // In between then calculate the destination point in relation to the
            // position between point a and b.
            else {
              xx = rp.x + param * C;
              yy = rp.y + param * D;
            }
            // distance to line
            double myDist = Math.sqrt((odv.getCoordX() - xx) * (odv.getCoordX() - xx) + (odv.getCoordY() - yy) * (odv.getCoordY() - yy));
             
            // is the new distance lower?
            if(myDist < dist){
                dist = myDist;
                ipx = xx;
                ipy = yy;
                // Angle from the reference vector (0,-1) to the segment direction, in radians, so
                // a segment pointing toward -y gives 0.
                rotationOnRoute = (float)MathHelper.getAngleBetweenVectors(0.0, -1.0, C, D);
            }
        }
        result.firstValue = new RoutePoint(ipx, ipy);
        result.secondValue = rotationOnRoute;
        return result;
    }
    
    /**
     * Same nearest-segment search as closestPointOnRoute, but returns the end point of the winning
     * segment; null when the route has fewer than two points.
     */
    public static RoutePoint getClosestUpcomingPointOnRoute(Odv odv, Route route){
        double dist = Double.MAX_VALUE;
        RoutePoint result = null;
        for(int i=0; i < (route.getNumRoutePoints() -1); i++){
            RoutePoint rp = route.getPoint(i);
            RoutePoint rp_n = route.getPoint(i+1);
            // needed to create first vector
            double A = odv.getCoordX() - rp.x;
            double B = odv.getCoordY() - rp.y;
            // needed to create second vector
            double C = rp_n.x - rp.x;
            double D = rp_n.y - rp.y;
            // scalarproduct
            double dot = A * C + B * D;
            // squared length, because in the original algorithm, the length would be C = sqrt(C * C + D * D)
            double len_sq = C * C + D * D;
            // the result is a ratio and represents the position of the projected
            // point along the segment A-B (0 at A, 1 at B).
            double param = dot / len_sq;
 
            double xx, yy;
            // Start, end or in between?
            //
            // Start?
            if (param < 0) {
              xx = rp.x;
              yy = rp.y;
            }
            // End?
            else if (param > 1) {
              xx = rp_n.x;
              yy = rp_n.y;
            }
            // In between then calculate the destination point in relation to the
            // position between point a and b.
            else {
              xx = rp.x + param * C;
              yy = rp.y + param * D;
            }
            // distance to line
            double myDist = Math.sqrt((odv.getCoordX() - xx) * (odv.getCoordX() - xx) + (odv.getCoordY() - yy) * (odv.getCoordY() - yy));
             
            // is the new distance lower?
            if(myDist < dist){
                dist = myDist;
                result = route.getPoint(i+1);
            }

        }                
        return result;
    }
    
    /**
     * Same nearest-segment search, returning the start point of the winning segment; null when the
     * route has fewer than two points.
     */
    public static RoutePoint getClosestPassedPointOnRoute(Odv odv, Route route){
        double dist = Double.MAX_VALUE;
        RoutePoint result = null;
        for(int i=0; i < (route.getNumRoutePoints() -1); i++){
            RoutePoint rp = route.getPoint(i);
            RoutePoint rp_n = route.getPoint(i+1);
            // needed to create first vector
            double A = odv.getCoordX() - rp.x;
            double B = odv.getCoordY() - rp.y;
            // needed to create second vector
            double C = rp_n.x - rp.x;
            double D = rp_n.y - rp.y;
            // scalarproduct
            double dot = A * C + B * D;
            // squared length, because in the original algorithm, the length would be C = sqrt(C * C + D * D)
            double len_sq = C * C + D * D;
            // the result is a ratio and represents the position of the projected
            // point along the segment A-B (0 at A, 1 at B).
            double param = dot / len_sq;
 
            double xx, yy;
            // Start, end or in between?
            //
            // Start?
            if (param < 0) {
              xx = rp.x;
              yy = rp.y;
            }
            // End?
            else if (param > 1) {
              xx = rp_n.x;
              yy = rp_n.y;
            }
            // In between then calculate the destination point in relation to the
            // position between point a and b.
            else {
              xx = rp.x + param * C;
              yy = rp.y + param * D;
            }
            // distance to line
            double myDist = Math.sqrt((odv.getCoordX() - xx) * (odv.getCoordX() - xx) + (odv.getCoordY() - yy) * (odv.getCoordY() - yy));
             
            // is the new distance lower?
            if(myDist < dist){
                dist = myDist;
                result = route.getPoint(i);
            }
        }                
        return result;
    }
    
    public static PointF getLineCenterPoint(PointF p1, PointF p2){
        float cx = (p1.x + p2.x)/2;
        float cy = (p1.y + p2.y)/2;
        PointF p = new PointF(cx, cy);
        return p;
    }
    
    /**
     * Wraps the difference once into [-180, 180]; inputs are assumed to be within one turn of each
     * other, e.g. look 350 and target 10 gives -340 + 360 = 20.
     */
    public static float getRotation(float lookBearing, float targetBearing){
        float rotation = targetBearing - lookBearing;
        if (rotation < -180)
                rotation += 360.0;
         if (rotation > 180)
                rotation -= 360.0;
        return rotation;
    }
    
    public static float getRotation(float lookBearing, Location current, Location target){
        float lookBearingNorm = lookBearing;
        // Brings lookBearing into the same signed range as Location.bearingTo, which returns
        // (-180, 180], before subtracting.
        if(lookBearingNorm > 180)
            lookBearingNorm = lookBearingNorm - (float)360.0;
        float targetBearing = current.bearingTo(target);
        float rotation = targetBearing - lookBearingNorm;
        if (rotation < -180)
                rotation += 360.0;
         if (rotation > 180)
                rotation -= 360.0;
        return rotation;
    }
    
    /**
     * Computes the bearing from current to target on the planar coordinates, with decreasing y
     * treated as north and positive x as east.
     */
    public static float getRotation(float lookBearing, Odv current, Odv target){
        double determinant = target.getCoordX() - current.getCoordX();
        double dy = current.getCoordY() - target.getCoordY();
        double distance = Math.sqrt(determinant*determinant + dy*dy);
        // angle towards north
        double angle = Math.acos(dy/distance) / Math.PI * 180.0;
        if(determinant < 0)
            angle = -angle;
        return getRotation(lookBearing, (float)angle);
    }
}

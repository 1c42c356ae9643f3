/*
 * A Path that records its start point from moveTo and its end point from lineTo. It keeps them in
 * step when the path is shifted, copied or transformed. onDrawCycle moves the whole path by how
 * far the map's pixel for geo (0, 0) moved since the last draw.
 */
package com.ixvatro.efa.gis;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Point;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.Projection;

public class OrientatedPath extends Path {
   
    /**
     * A fixed geographic anchor; its pixel position is used to measure map panning.
     */
    private static final GeoPoint realWorldLocationReferencePoint = new GeoPoint(0, 0);
    
    protected final Point mapPixelReferencePoint = new Point();
    private int mLastZoomLevel = -1;
    
    /**
     * Holds startX, startY, endX and endY; the end stays at 0 until lineTo is called.
     */
    private final float[] pts = new float[4];
    
    public float getX0()
    {
        return pts[0];
    }

    public float getXLast() {
        return pts[2];
    }
    
    public float getY0() {
        return pts[1];
    }
    
    public float getYLast() {
        return pts[3];
    }
    
    public boolean isRightToLeft()
    {
        // True when the path ends left of where it started.
        return pts[0] > pts[2];
    }
    
    @Override
    public void lineTo(float x, float y) {
        super.lineTo(x, y);
        pts[2] = x;
        pts[3] = y;
    }
    
    @Override
    public void moveTo(float x, float y) {
        super.moveTo(x, y);
        pts[0] = x;
        pts[1] = y;
    }
    
    public void onDrawCycle(final Projection proj) {
        // On the first call or a zoom change, the anchor is re-projected before the delta is
        // taken, so that cycle's shift is 0.
        if (mLastZoomLevel != proj.getZoomLevel()) {
            // reset the reference point when the zoom level changes
            proj.toPixels(realWorldLocationReferencePoint, mapPixelReferencePoint);
            mLastZoomLevel = proj.getZoomLevel();
        }
        final int x = mapPixelReferencePoint.x;
        final int y = mapPixelReferencePoint.y;

        proj.toPixels(realWorldLocationReferencePoint, mapPixelReferencePoint);
    
        final int deltaX = mapPixelReferencePoint.x - x;
        final int deltaY = mapPixelReferencePoint.y - y; 

        // The path and its stored endpoints are shifted together so the getters match the drawn
        // path.
        offset(deltaX, deltaY);
        
        pts[0] += deltaX;
        pts[1] += deltaY;
        pts[2] += deltaX;
        pts[3] += deltaY;        
    }

    public void set(OrientatedPath src) {
        super.set(src);
        // Copies the endpoints along with the path data.
        System.arraycopy(src.pts, 0, pts, 0, 4);
    }
    
    public void transform(android.graphics.Matrix matrix, OrientatedPath dst) {
        super.transform(matrix, dst);
        // Maps this path's endpoints through the same matrix into dst.
        matrix.mapPoints(dst.pts, pts);
    }    
}

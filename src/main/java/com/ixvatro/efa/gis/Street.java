/*
 * Represents a street as a GIS object with a level range and a polyline route, and converts it to
 * and from a compact binary form. fromBytes and toBytes first hand the shared GISObject fields to
 * the superclass, then handle the end level, a point count and fixed-point coordinate pairs, so
 * both methods must keep the same field order. toString renders the common fields plus the end
 * level for logging.
 */
package com.ixvatro.efa.gis;

import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.offline.data.io.DataConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Street extends GISObject {
	/**
	 * Defaults to Integer.MAX_VALUE, the same value GeoJSONHandler assigns when a street has no
	 * endNiveau property.
	 */
	private int endLevel = Integer.MAX_VALUE;
	private Route route;
	
	public Street() {
		super();
		gisType = GisType.GIS_TYPE_STREET;
	}

	@Override
	public void fromBytes(ByteArrayInputStream bytes) {
		super.fromBytes(bytes);
		
		// One eight-byte scratch buffer is reused for every field, and each read fills only its
		// first two or four bytes.
		byte[] buffer = new byte[8];
		DataConverter conv = DataConverter.getInstance();

		bytes.read(buffer,0,4);
		int endLevel = (int) conv.getDWORD(buffer, 0);
		this.setEndLevel(endLevel);
		
		// A fresh Route replaces any previous one, so decoding never appends to old points.
		this.route = new Route();
		
		bytes.read(buffer,0,2);     
		// The point count is a two-byte word, written by toBytes with WORDToBytes.
		int pointNum = conv.getWORD(buffer, 0);
		
		for(int i = 0; i < pointNum;i++) {
			double x,y;
			bytes.read(buffer,0,4);
			long tmpVal = conv.getDWORD(buffer,0);     
			// Coordinates are stored in hundredths, so a stored 123457 is read back as 1234.57.
			x = (double)tmpVal/100.0;
			
			bytes.read(buffer,0,4);
			tmpVal = conv.getDWORD(buffer,0);     
			y = (double)tmpVal/100.0;
			
			RoutePoint rp = new RoutePoint(x,y);
			this.getRoute().addPoint(rp);    
		}
	}

	public int getEndLevel() {
		return endLevel;
	}

	public Route getRoute() {
		return route;
	}

	public void setEndLevel(int endLevel) {
		this.endLevel = endLevel;
	}

	public void setRoute(Route route) {
		this.route = route;
	}
	
	@Override
	public void toBytes(ByteArrayOutputStream bytes) throws IOException {
		super.toBytes(bytes);
		
		DataConverter conv = DataConverter.getInstance();
		bytes.write(conv.DWORDToBytes(endLevel));
		// The count is written once and the loop below reads it again, so the route must not
		// change while it is being written.
		bytes.write(conv.WORDToBytes(this.route.getNumRoutePoints()));
		for(int i = 0; i < this.route.getNumRoutePoints(); i++){
			RoutePoint rp = this.route.getPoint(i);
			// Values are rounded to the nearest hundredth, so 1234.567 is stored as 123457, and only
			// two decimal places survive a round trip.
			long x = Math.round(rp.getX() * 100.0);
			long y = Math.round(rp.getY() * 100.0);
			bytes.write(conv.DWORDToBytes(x));
			bytes.write(conv.DWORDToBytes(y));
		}
	}
	
	@Override
	public String toString() {
		String s = "Name:" + this.getName() + ";ID:" + this.getID() + ";Coords:" + this.getCenterCoordX() + "," + this.getCenterCoordY() + "," + this.getLevel() + "[," + this.getEndLevel() + "]" + ";sortKey:" + this.getSortKey() + ";zIndex:" + this.getzIndex();
		if(this.getAttributes() != null && this.getAttributes().size() > 0) {
			s += ";Attributes:";
			for(String key : this.getAttributes().keySet()) {
				String val = this.getAttributes().get(key);
				s += key + "=" + val + ",";
			}
		}
		return s;
	}
}

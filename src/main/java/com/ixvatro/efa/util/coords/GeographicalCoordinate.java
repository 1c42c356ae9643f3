/*
 * Base for a point on the globe. It holds a height that all subclasses share, while each subclass
 * keeps latitude and longitude in its own form and converts them to and from radians.
 */
package com.ixvatro.efa.util.coords;

public abstract class GeographicalCoordinate {
    protected double height=0;
    
    public double getHeight() {
		return height;
	}
	public void setHeight(double height) {
		this.height = height;
	}
    
    
    GeographicalCoordinate(){};
    GeographicalCoordinate(double height){
    	this.height = height;
    }
    GeographicalCoordinate(GeographicalCoordinate coord){
    	this.height = coord.height;
    }
    abstract public void setRadLongitude(double radLongitude);    
    abstract public void setRadLatitude(double radLatitude); 
    abstract public double getRadLongitude();     
    abstract public double getRadLatitude();  
}

/*
 * Holds latitude and longitude as decimal degrees and converts them to or from radians on every
 * radian get or set. Apart from the inherited height, the two degree fields are the only state. A
 * static factory builds an instance from a degree-minute-second coordinate.
 */
package com.ixvatro.efa.util.coords;

public class GeographicalCoordinateDecimal extends GeographicalCoordinate{
    private double latitude = 0;
    private double longitude = 0;
    
    /**
     * Each axis is converted separately with DegMinSec2Decimal, and the source's height is carried
     * over.
     */
    public static GeographicalCoordinateDecimal degMinSec2Decimal(GeographicalCoordinateDegMinSec geographicCoord){
        GeographicalCoordinateDecimal geographicCoordDecimal = new GeographicalCoordinateDecimal(GeographicalCoordinateDegMinSecValue.DegMinSec2Decimal(geographicCoord.getLongitude()), 
        		GeographicalCoordinateDegMinSecValue.DegMinSec2Decimal(geographicCoord.getLatitude()),geographicCoord.getHeight());
        return geographicCoordDecimal;
    }
    
    public GeographicalCoordinateDecimal(){}
    /**
     * Longitude comes first, then latitude, so swapping the arguments silently swaps the axes.
     */
    public GeographicalCoordinateDecimal(double longitude, double latitude){
        this.longitude=longitude;
        this.latitude=latitude;
    }
    public GeographicalCoordinateDecimal(double longitude, double latitude, double height){
    	super(height);
        this.longitude=longitude;
        this.latitude=latitude;
    }
    public GeographicalCoordinateDecimal(GeographicalCoordinateDecimal coord){
    	super(coord);
        this.longitude=coord.longitude;
        this.latitude=coord.latitude;
    }
    public double getLatitude() {
        return latitude;
    }
    public double getLongitude() {
        return longitude;
    }
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
    
    /**
     * Radians become degrees here, e.g. Math.PI/2 gives 90.0. The getters below reverse this, so a
     * set followed by a get returns the input up to floating-point rounding.
     */
    public void setRadLongitude(double radLongitude){
        this.longitude = (180*radLongitude)/Math.PI;
    }    
    public void setRadLatitude(double radLatitude){
        this.latitude = (180*radLatitude)/Math.PI;
    }    
    public double getRadLongitude(){
        return (Math.PI*longitude)/180;
    }    
    public double getRadLatitude(){
        return (Math.PI*latitude)/180;
    }
}

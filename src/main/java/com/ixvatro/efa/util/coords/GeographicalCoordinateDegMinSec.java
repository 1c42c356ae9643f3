/*
 * Keeps latitude and longitude as degree-minute-second value objects and converts through decimal
 * degrees whenever radians are read or written. Radians become decimal degrees and then a new
 * value object via Decimal2DegMinSec. The reverse path uses DegMinSec2Decimal before scaling by
 * π/180.
 */
package com.ixvatro.efa.util.coords;

public class GeographicalCoordinateDegMinSec extends GeographicalCoordinate{
    private GeographicalCoordinateDegMinSecValue latitude = new GeographicalCoordinateDegMinSecValue(0, 0, 0.0);
    private GeographicalCoordinateDegMinSecValue longitude = new GeographicalCoordinateDegMinSecValue(0, 0, 0.0);
    
    public GeographicalCoordinateDegMinSec() {}
    /**
     * Only the references are copied, so both coordinates share the same value objects, and
     * changing one through the value's setters shows in both.
     */
    public GeographicalCoordinateDegMinSec(GeographicalCoordinateDegMinSec coord) {
    	super(coord);
    	this.longitude = coord.longitude;
		this.latitude = coord.latitude;
    }
    /**
     * The value objects are stored as given, and the getters return those same objects, so a
     * caller holding them can still change this coordinate.
     */
    public GeographicalCoordinateDegMinSec(GeographicalCoordinateDegMinSecValue longitudeIn, GeographicalCoordinateDegMinSecValue latitudeIn, double height) {
    	super(height);
        this.longitude = longitudeIn;
        this.latitude = latitudeIn;
    }
    public GeographicalCoordinateDegMinSecValue getLatitude() {
        return latitude;
    }
    public GeographicalCoordinateDegMinSecValue getLongitude() {
        return longitude;
    }
    public void setLatitude(GeographicalCoordinateDegMinSecValue latitude) {
        this.latitude = latitude;
    }
    public void setLongitude(GeographicalCoordinateDegMinSecValue longitude) {
        this.longitude = longitude;
    }
    
    /**
     * Replaces the longitude object with a fresh one rather than changing the old one, so a value
     * shared with another coordinate stays as it was.
     */
    public void setRadLongitude(double radLongitude){
        double decimalLongitude = (180*radLongitude)/Math.PI;
        longitude = GeographicalCoordinateDegMinSecValue.Decimal2DegMinSec(decimalLongitude);
    }    
    public void setRadLatitude(double radLatitude){
        double decimalLatitude = (180*radLatitude)/Math.PI;
        latitude = GeographicalCoordinateDegMinSecValue.Decimal2DegMinSec(decimalLatitude);
    }    
    public double getRadLongitude(){
        double decimalLongitude = (GeographicalCoordinateDegMinSecValue.DegMinSec2Decimal(longitude));
        double radLongitude =  (Math.PI*decimalLongitude)/180;
        return radLongitude;
    }    
    public double getRadLatitude(){
        double decimalLatitude = GeographicalCoordinateDegMinSecValue.DegMinSec2Decimal(latitude);
        double radLatitude =  (Math.PI*decimalLatitude)/180;
        return radLatitude;
    }
}

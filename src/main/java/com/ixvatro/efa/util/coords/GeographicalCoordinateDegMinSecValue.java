/*
 * Stores one angle as whole degrees, whole minutes and fractional seconds, with static converters
 * to and from decimal degrees. Decimal2DegMinSec fills in the degree first, then derives minutes
 * and seconds from what is left over. DegMinSec2Decimal recombines them using the same sign
 * convention, so a value converted one way converts back to its input.
 */
package com.ixvatro.efa.util.coords;

public class GeographicalCoordinateDegMinSecValue {
    /**
     * The setters accept any value without range or sign checks, so a hand-built value need not
     * follow the convention the converters use.
     */
    int degree = 0;
    int minutes = 0;
    double seconds = 0;
    
    /**
     * For negative input only the degree carries the sign; minutes and seconds are stored
     * positive. E.g. -7.5 gives degree -7, minutes 30, seconds 0. Between -1 and 0 the degree
     * is 0, so minutes and seconds carry the sign instead, e.g. -0.5 gives 0, -30, 0.
     */
    public static GeographicalCoordinateDegMinSecValue Decimal2DegMinSec(double coordDecimalValue){
        GeographicalCoordinateDegMinSecValue coordDegMinSecValue = new GeographicalCoordinateDegMinSecValue();
        // Zero takes the else branch, where ceil, the abs sums and the final check all leave every
        // field at 0. For 7.51 the degree is 7, minutes are floor(0.51*60) = 30, and seconds are
        // about (0.51-0.5)*3600 = 36.
        if(coordDecimalValue > 0){
            coordDegMinSecValue.setDegree((int)Math.floor(coordDecimalValue));
            coordDegMinSecValue.setMinutes((int) Math.floor((coordDecimalValue - (double)coordDegMinSecValue.getDegree()) * 60));
            coordDegMinSecValue.setSeconds(((coordDecimalValue - (double)coordDegMinSecValue.getDegree()
            -((double)coordDegMinSecValue.getMinutes()/60)) * 3600));
        }
        else{
            // Ceil rounds toward zero, so adding the negative degree to the absolute value leaves
            // the positive fraction. For -7.51, 7.51 + (-7) = 0.51, which gives 30 minutes and
            // about 36 seconds.
            coordDegMinSecValue.setDegree((int)Math.ceil(coordDecimalValue));
            coordDegMinSecValue.setMinutes((int) Math.floor((Math.abs(coordDecimalValue) + (double)coordDegMinSecValue.getDegree()) * 60));
            coordDegMinSecValue.setSeconds(((Math.abs(coordDecimalValue)+ (double)coordDegMinSecValue.getDegree()
            -((double)coordDegMinSecValue.getMinutes()/60)) * 3600));
            if(coordDegMinSecValue.getDegree() == 0 && coordDecimalValue < 0){
                coordDegMinSecValue.setMinutes(-coordDegMinSecValue.getMinutes());
                coordDegMinSecValue.setSeconds(-coordDegMinSecValue.getSeconds());
            }
        }
        return coordDegMinSecValue;
    }
    
    /**
     * The sign is taken from degree; for values between -1 and 0 (degree 0, e.g. -0.5) the
     * negative minutes and seconds keep the sign.
     */
    public static double DegMinSec2Decimal(GeographicalCoordinateDegMinSecValue coordDegMinSecValue){
        double coordDecimalValue = 0;
        // With degree -7, minutes 30 and seconds 36, the else branch gives -7 - 0.5 - 0.01 =
        // -7.51, matching the input that produced them.
        if(coordDegMinSecValue.getDegree()>=0)
            coordDecimalValue = ((double)coordDegMinSecValue.getDegree()) + (((double)coordDegMinSecValue.getMinutes())/60.0) + (coordDegMinSecValue.getSeconds()/3600.0);
        else
            coordDecimalValue = ((double)coordDegMinSecValue.getDegree()) - (((double)coordDegMinSecValue.getMinutes())/60.0) - (coordDegMinSecValue.getSeconds()/3600.0);
        return coordDecimalValue;
    }

    public GeographicalCoordinateDegMinSecValue() {
        this.degree = 0;
        this.minutes = 0;
        this.seconds = 0;
    }
    
    public GeographicalCoordinateDegMinSecValue(int degreeIn, int minutesIn, double secondsIn) {
        this.degree = degreeIn;
        this.minutes = minutesIn;
        this.seconds = secondsIn;
    }
    
    /**
     * All three fields are primitives, so the copy does not depend on the source afterwards.
     */
    public GeographicalCoordinateDegMinSecValue(GeographicalCoordinateDegMinSecValue coord) {
        this.degree = coord.degree;
        this.minutes = coord.minutes;
        this.seconds = coord.seconds;
    }
    public int getDegree() {
        return degree;
    }
    public int getMinutes() {
        return minutes;
    }
    public double getSeconds() {
        return seconds;
    }
    public void setDegree(int degreeIn) {
        this.degree = degreeIn;
    }
    public void setMinutes(int minutesIn) {
        this.minutes = minutesIn;
    }
    public void setSeconds(double secondsIn) {
        this.seconds = secondsIn;
    }


}

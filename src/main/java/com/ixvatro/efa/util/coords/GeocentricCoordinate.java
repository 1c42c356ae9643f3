package com.ixvatro.efa.util.coords;

/**
 * An earth-centred cartesian coordinate in metres, the frame the Helmert transformation works in.
 */
public class GeocentricCoordinate {

    private double x;

    private double y;

    private double z;

    public GeocentricCoordinate() {
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getZ() {
        return z;
    }

    public void setZ(double z) {
        this.z = z;
    }
}

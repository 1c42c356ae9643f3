/*
 * Applies a seven-parameter Helmert transformation to a geocentric coordinate, choosing one of two
 * formula variants by the parameter set's type code. Each variant converts the rotations from arc
 * seconds to radians and the scale from ppm to a factor, then fills a new coordinate, leaving the
 * input untouched. The inverse path asks HelmertTransformationParameter for a reversed parameter
 * set and runs it back through the same dispatch, so the reverse direction keeps the original
 * variant.
 */
package com.ixvatro.efa.util.coords.transformation.helmert;

import com.ixvatro.efa.util.coords.GeocentricCoordinate;

public class HelmertTransformation {

	/**
	 * A null parameter set throws NullPointerException before the type is read; a type other than
	 * 1 or 2 yields a default-constructed coordinate instead of an error.
	 */
	public static GeocentricCoordinate helmertTransformation(GeocentricCoordinate geocentricCoord, HelmertTransformationParameter helmertTransParameter) throws NullPointerException{

		if (helmertTransParameter == null){
			throw new NullPointerException();
		}
		if (helmertTransParameter.getType() == 1){
			return helmertTransformation1(geocentricCoord, helmertTransParameter);
		} else if (helmertTransParameter.getType() == 2){
			return helmertTransformation2(geocentricCoord, helmertTransParameter);
		} else{
			return new GeocentricCoordinate();
		}
	}

	private static GeocentricCoordinate helmertTransformation1(GeocentricCoordinate geocoord, HelmertTransformationParameter helmertTransParameter){
		// Bogenmass umrechnen
		double alphaX = helmertTransParameter.getRotX() / 3600.0 * (Math.PI / 180.0);
		// With the conversion above, a rotation of 1 arc second becomes 1/3600 degree, about
		// 4.848e-6 rad; the formulas below use these small angles directly, with no sines or
		// cosines.
		double alphaY = helmertTransParameter.getRotY() / 3600.0 * (Math.PI / 180.0);
		double alphaZ = helmertTransParameter.getRotZ() / 3600.0 * (Math.PI / 180.0);
		// Scale in ppm becomes a factor near one: 2 ppm gives m = 1.000002.
		double m = 1 + (helmertTransParameter.getScale() * 0.000001);
	
		GeocentricCoordinate geocoordInter = new GeocentricCoordinate();
	
		// Variant 1 rotates first and then scales the whole rotated vector before adding the
		// shift, e.g. X' = m·(X + alphaZ·Y − alphaY·Z) + dX.
		geocoordInter.setX(m * (geocoord.getX() + (geocoord.getY() * (alphaZ)) + (geocoord.getZ() * -(alphaY))) + helmertTransParameter.getDX());
	
		geocoordInter.setY(m * ((-(alphaZ) * geocoord.getX()) + geocoord.getY() + (geocoord.getZ() * (alphaX))) + helmertTransParameter.getDY());
	
		geocoordInter.setZ(m * ((geocoord.getX() * (alphaY)) + (geocoord.getY() * -(alphaX)) + geocoord.getZ()) + helmertTransParameter.getDZ());
	
		return geocoordInter;
	}

	private static GeocentricCoordinate helmertTransformation2(GeocentricCoordinate geocoord, HelmertTransformationParameter helmertTransParameter){
	
		// Bogenmass umrechnen
		double alphaX = helmertTransParameter.getRotX() / 3600.0 * (Math.PI / 180.0);
		double alphaY = helmertTransParameter.getRotY() / 3600.0 * (Math.PI / 180.0);
		double alphaZ = helmertTransParameter.getRotZ() / 3600.0 * (Math.PI / 180.0);
		double m = 1 + helmertTransParameter.getScale() * 0.000001;
	
		GeocentricCoordinate geocoordInter = new GeocentricCoordinate();

		// Variant 2 uses the opposite rotation signs to variant 1 and applies m only to the
		// diagonal terms, so the rotated cross terms are not scaled.
		geocoordInter.setX(helmertTransParameter.getDX() + m * geocoord.getX() - alphaZ * geocoord.getY() + alphaY * geocoord.getZ());
	
		geocoordInter.setY(helmertTransParameter.getDY() + alphaZ * geocoord.getX() + m * geocoord.getY() - alphaX * geocoord.getZ());
	
		geocoordInter.setZ(helmertTransParameter.getDZ() - alphaY * geocoord.getX() + alphaX * geocoord.getY() + m * geocoord.getZ());
			
		return geocoordInter;
	}

	/**
	 * The reversed parameters keep the type, so the inverse of a variant 2 set is also computed
	 * with variant 2.
	 */
	public static GeocentricCoordinate inverseHelmertTransformation(GeocentricCoordinate geocoord, HelmertTransformationParameter helmertTransParameter) throws NullPointerException{

		if (helmertTransParameter == null){
			throw new NullPointerException();
		}
		// Umrechnung in inverse Parameter
		HelmertTransformationParameter inverseHelmertTransParameters =
				HelmertTransformationParameter.getInverseHelmertTransformationParameter(helmertTransParameter);
	
		// Rueckrechnung
		return helmertTransformation(geocoord, inverseHelmertTransParameters);
	}

}

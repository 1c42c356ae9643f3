/*
 * Holds one Helmert parameter set: three shifts in metres, three rotations in arc seconds, a scale
 * in ppm and a type code that HelmertTransformation uses to pick its formula. Values come from the
 * full constructor or the setters, and the no-argument constructor leaves everything at zero,
 * which is type 0. It also builds the parameter set for the reverse direction.
 */
package com.ixvatro.efa.util.coords.transformation.helmert;

public class HelmertTransformationParameter {
	
	/** Translationsparameter [m] */
	private double dX = 0.0;
	private double dY = 0.0;
	private double dZ = 0.0;
	
	/** Rotationsparameter [Bogensekunden] */
	private double rotX = 0.0;
	private double rotY = 0.0;
	private double rotZ = 0.0;
	
	/** Maßstab [ppm] 1ppm = 0.000001 */
	private double scale = 0.0;

	/** Art der Transformation*/
	private int type = 0;
	
	/**
	 * Negates the three shifts and three rotations and replaces the ppm scale s with (1/(1 +
	 * s/1e6) − 1)·1e6, so that the two scale factors multiply to one; for s = 2 this gives about
	 * −1.999996 ppm. The type is carried over unchanged, and a null argument throws
	 * NullPointerException at the first getter call.
	 */
	public static HelmertTransformationParameter getInverseHelmertTransformationParameter(HelmertTransformationParameter helmertTransParameter){
		
		HelmertTransformationParameter inverseHelmertTransParameter =
				new HelmertTransformationParameter(helmertTransParameter.getType(), -helmertTransParameter.getDX(),
						-helmertTransParameter.getDY(), -helmertTransParameter.getDZ(),
						-helmertTransParameter.getRotX(), -helmertTransParameter.getRotY(), -helmertTransParameter.getRotZ(),
						((1 / (1 + helmertTransParameter.getScale() / 1000000) -1) * 1000000));
		return inverseHelmertTransParameter;
	}
	
	public HelmertTransformationParameter() {
	
	}

	public HelmertTransformationParameter(int type, double dX, double dY, double dZ, double rotX, double rotY, double rotZ,
			double scale) {
		super();
		this.type = type;
		this.dX = dX;
		this.dY = dY;
		this.dZ = dZ;
		this.rotX = rotX;
		this.rotY = rotY;
		this.rotZ = rotZ;
		this.scale = scale;
	}

	public double getDX() {
		return dX;
	}

	public double getDY() {
		return dY;
	}

	public double getDZ() {
		return dZ;
	}

	public double getRotX() {
		return rotX;
	}

	public double getRotY() {
		return rotY;
	}

	public double getRotZ() {
		return rotZ;
	}

	public double getScale() {
		return scale;
	}

	public int getType() {
		return type;
	}

	/**
	 * Each setter takes an int that is widened into the double field, so only whole values can be
	 * set this way; fractional values need the full constructor.
	 */
	public void setDX(int newValue) {
		this.dX = newValue;
	}

	public void setDY(int newValue) {
		this.dY = newValue;
	}

	public void setDZ(int newValue) {
		this.dZ = newValue;
	}

	public void setRotX(int newValue) {
		this.rotX = newValue;
	}

	public void setRotY(int newValue) {
		this.rotY = newValue;
	}

	public void setRotZ(int newValue) {
		this.rotZ = newValue;
	}

	public void setScale(int newValue) {
		this.scale = newValue;
	}

	public void setType(int newValue) {
		this.type = newValue;
	}

	
}

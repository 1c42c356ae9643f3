/*
 * Converts a coordinate in two hops: toWgs84 brings it to geographic degrees, and fromWgs84 takes
 * it to the target, so WGS84 to WGS84 only copies x, y and z. The MVTT direction chains inverse
 * Gauss-Krueger on Bessel, geocentric cartesian, a Helmert datum shift and back to geographic, and
 * the opposite direction runs the same steps in reverse. The constructor checks the names once and
 * requires the datum parameters before any MVTT lookup.
 */
package com.ixvatro.efa.util.coords.transformation;

import com.ixvatro.efa.util.coords.GeocentricCoordinate;
import com.ixvatro.efa.util.coords.GeographicalCoordinateDecimal;
import com.ixvatro.efa.util.coords.transformation.helmert.HelmertTransformation;
import com.ixvatro.efa.util.coords.transformation.helmert.HelmertTransformationParameter;
import com.ixvatro.efa.util.coords.transformation.helmert.HelmertTransformationParameterHelper;

/**
 * Transforms coordinates between the map systems the journey planner names:
 * "WGS84[DD.ddddd]" (longitude/latitude in degrees), "MRCV" (spherical Mercator in metres) and the
 * Gauss-Krueger grid "MVTT" (zone 4, Bessel ellipsoid on the DHDN datum, reached from WGS84 by the
 * Helmert parameter set "DHDN_WGS84"), whose y grows southward as the map code draws it: y is
 * {@link #MVTT_NORTHING_OF_Y0} minus the northing. Every transformation goes through WGS84.
 */
public class CoordinateTransformer {

	/**
	 * Ellipsoids as semi-major axis in metres and flattening; each helper derives the squared
	 * eccentricity as f(2 - f).
	 */
	private static final double WGS84_A = 6378137.0;
	private static final double WGS84_F = 1 / 298.257223563;
	private static final double BESSEL_A = 6377397.155;
	private static final double BESSEL_F = 1 / 299.1528128;

	/** the northing of MVTT's y 0: the network (about 48.14 N) lies near y 827000 */
	private static final double MVTT_NORTHING_OF_Y0 = 6160000;

	private final String fromMapName;
	private final String toMapName;

	/** Throws IllegalArgumentException for a map system it does not know. */
	public CoordinateTransformer(String fromMapName, String toMapName) {
		this.fromMapName = check(fromMapName);
		this.toMapName = check(toMapName);
	}

	private static String check(String mapName) {
		if ("MVTT".equals(mapName)) {
			// Looking the datum up here makes a missing parameter set fail at construction instead
			// of in the middle of a transformation.
			if (HelmertTransformationParameterHelper.getHelmertTransformationParameter("DHDN_WGS84") == null) {
				throw new IllegalArgumentException("No datum parameters for " + mapName);
			}
			return mapName;
		}
		// Any name beginning with WGS84 is accepted, whatever bracketed format follows, and is
		// treated as plain degrees; a null name falls through to the exception.
		if (mapName != null && (mapName.startsWith("WGS84") || mapName.equals("MRCV"))) {
			return mapName;
		}
		throw new IllegalArgumentException("Unknown map system " + mapName);
	}

	public Coordinate transformCoordinate(Coordinate coordinate) {
		GeographicalCoordinateDecimal wgs84 = toWgs84(fromMapName, coordinate);
		return fromWgs84(toMapName, wgs84);
	}

	/** The levels of a point stay as they are: a change of map system keeps the floor. */
	public Coordinate transformCoordinate(Coordinate coordinate, short fromLevel, short toLevel) {
		return transformCoordinate(coordinate);
	}

	private static GeographicalCoordinateDecimal toWgs84(String mapName, Coordinate c) {
		if (mapName.equals("MRCV")) {
			// Inverse spherical Mercator with the WGS84 semi-major axis as radius; for y 0,
			// atan(1) is pi/4, so the latitude is 2 pi/4 - pi/2 = 0, the equator.
			double lon = Math.toDegrees(c.getX() / WGS84_A);
			double lat = Math.toDegrees(2 * Math.atan(Math.exp(c.getY() / WGS84_A)) - Math.PI / 2);
			return new GeographicalCoordinateDecimal(lon, lat, c.getZ());
		}
		if (mapName.equals("MVTT")) {
			// Turns MVTT y back into a northing before the inverse projection, undoing the flip
			// that fromWgs84 applies.
			GeographicalCoordinateDecimal bessel = inverseGaussKrueger(c.getX(), MVTT_NORTHING_OF_Y0 - c.getY(), c.getZ());
			GeocentricCoordinate geocentric = HelmertTransformation.helmertTransformation(
					toGeocentric(bessel, BESSEL_A, BESSEL_F), datum());
			return toGeographical(geocentric, WGS84_A, WGS84_F);
		}
		return new GeographicalCoordinateDecimal(c.getX(), c.getY(), c.getZ());
	}

	private static Coordinate fromWgs84(String mapName, GeographicalCoordinateDecimal g) {
		Coordinate out = new Coordinate();
		if (mapName.equals("MRCV")) {
			out.setX(WGS84_A * g.getRadLongitude());
			// At latitudes of ±90 degrees tan grows without bound, so y has no finite value there.
			out.setY(WGS84_A * Math.log(Math.tan(Math.PI / 4 + g.getRadLatitude() / 2)));
		} else if (mapName.equals("MVTT")) {
			GeocentricCoordinate geocentric = HelmertTransformation.inverseHelmertTransformation(
					toGeocentric(g, WGS84_A, WGS84_F), datum());
			out = gaussKrueger(toGeographical(geocentric, BESSEL_A, BESSEL_F));
			// Flips the northing so y grows southward; a northing of 5333000 m becomes y 6160000 -
			// 5333000 = 827000.
			out.setY(MVTT_NORTHING_OF_Y0 - out.getY());
		} else {
			out.setX(g.getLongitude());
			out.setY(g.getLatitude());
		}
		out.setZ(g.getHeight());
		return out;
	}

	private static HelmertTransformationParameter datum() {
		return HelmertTransformationParameterHelper.getHelmertTransformationParameter("DHDN_WGS84");
	}

	private static GeocentricCoordinate toGeocentric(GeographicalCoordinateDecimal g, double a, double f) {
		double e2 = f * (2 - f);
		double phi = g.getRadLatitude();
		double lambda = g.getRadLongitude();
		// n is the prime-vertical radius of curvature at phi; Z uses n(1 - e2) because the
		// ellipsoid is flattened toward the poles.
		double n = a / Math.sqrt(1 - e2 * Math.sin(phi) * Math.sin(phi));
		GeocentricCoordinate c = new GeocentricCoordinate();
		c.setX((n + g.getHeight()) * Math.cos(phi) * Math.cos(lambda));
		c.setY((n + g.getHeight()) * Math.cos(phi) * Math.sin(lambda));
		c.setZ((n * (1 - e2) + g.getHeight()) * Math.sin(phi));
		return c;
	}

	private static GeographicalCoordinateDecimal toGeographical(GeocentricCoordinate c, double a, double f) {
		double e2 = f * (2 - f);
		double p = Math.hypot(c.getX(), c.getY());
		// Starts from the latitude of a surface point (height 0) and refines latitude and height
		// together; six fixed passes are run instead of a convergence test.
		double phi = Math.atan2(c.getZ(), p * (1 - e2));
		double h = 0;
		for (int i = 0; i < 6; i++) {
			double n = a / Math.sqrt(1 - e2 * Math.sin(phi) * Math.sin(phi));
			h = p / Math.cos(phi) - n;
			phi = Math.atan2(c.getZ(), p * (1 - e2 * n / (n + h)));
		}
		GeographicalCoordinateDecimal g = new GeographicalCoordinateDecimal();
		g.setRadLatitude(phi);
		g.setRadLongitude(Math.atan2(c.getY(), c.getX()));
		g.setHeight(h);
		return g;
	}

	/**
	 * Zone 4 puts the central meridian at 3 * 4 = 12 degrees east and the false easting at 4 *
	 * 1000000 + 500000 = 4500000 m.
	 */
	private static final int ZONE = 4;

	/** Transverse Mercator (scale 1 on the zone's central meridian) on the Bessel ellipsoid. */
	private static Coordinate gaussKrueger(GeographicalCoordinateDecimal g) {
		double e2 = BESSEL_F * (2 - BESSEL_F), ep2 = e2 / (1 - e2);
		double phi = g.getRadLatitude();
		double sin = Math.sin(phi), cos = Math.cos(phi), tan = Math.tan(phi);
		double n = BESSEL_A / Math.sqrt(1 - e2 * sin * sin);
		double t = tan * tan, c = ep2 * cos * cos;
		// a is the longitude offset from the central meridian scaled by cos(phi); the series in a
		// give the easting offset x and the northing y.
		double a = (g.getRadLongitude() - Math.toRadians(3 * ZONE)) * cos;
		double x = n * (a + (1 - t + c) * Math.pow(a, 3) / 6
				+ (5 - 18 * t + t * t + 72 * c - 58 * ep2) * Math.pow(a, 5) / 120);
		double y = meridianArc(phi, e2) + n * tan * (a * a / 2 + (5 - t + 9 * c + 4 * c * c) * Math.pow(a, 4) / 24
				+ (61 - 58 * t + t * t + 600 * c - 330 * ep2) * Math.pow(a, 6) / 720);
		// A point on the central meridian has a = 0, so x is 0, the easting is 4500000 and y
		// equals the meridian arc.
		return new Coordinate(ZONE * 1000000 + 500000 + x, y);
	}

	private static GeographicalCoordinateDecimal inverseGaussKrueger(double easting, double northing, double height) {
		double e2 = BESSEL_F * (2 - BESSEL_F), ep2 = e2 / (1 - e2);
		double e4 = e2 * e2, e6 = e4 * e2;
		// mu is the rectifying latitude of the northing, built with the same leading coefficient
		// as meridianArc, so the footpoint latitude phi1 inverts that arc.
		double mu = northing / (BESSEL_A * (1 - e2 / 4 - 3 * e4 / 64 - 5 * e6 / 256));
		double e1 = (1 - Math.sqrt(1 - e2)) / (1 + Math.sqrt(1 - e2));
		double phi1 = mu + (3 * e1 / 2 - 27 * Math.pow(e1, 3) / 32) * Math.sin(2 * mu)
				+ (21 * e1 * e1 / 16 - 55 * Math.pow(e1, 4) / 32) * Math.sin(4 * mu)
				+ (151 * Math.pow(e1, 3) / 96) * Math.sin(6 * mu) + (1097 * Math.pow(e1, 4) / 512) * Math.sin(8 * mu);
		double sin = Math.sin(phi1), cos = Math.cos(phi1), tan = Math.tan(phi1);
		double c1 = ep2 * cos * cos, t1 = tan * tan;
		double n1 = BESSEL_A / Math.sqrt(1 - e2 * sin * sin);
		double r1 = BESSEL_A * (1 - e2) / Math.pow(1 - e2 * sin * sin, 1.5);
		// d is the offset from the false easting divided by n1; the series in d correct phi1 to
		// the latitude and add the longitude offset from 12 degrees.
		double d = (easting - ZONE * 1000000 - 500000) / n1;
		double phi = phi1 - (n1 * tan / r1) * (d * d / 2
				- (5 + 3 * t1 + 10 * c1 - 4 * c1 * c1 - 9 * ep2) * Math.pow(d, 4) / 24
				+ (61 + 90 * t1 + 298 * c1 + 45 * t1 * t1 - 252 * ep2 - 3 * c1 * c1) * Math.pow(d, 6) / 720);
		double lambda = Math.toRadians(3 * ZONE) + (d - (1 + 2 * t1 + c1) * Math.pow(d, 3) / 6
				+ (5 - 2 * c1 + 28 * t1 - 3 * c1 * c1 + 8 * ep2 + 24 * t1 * t1) * Math.pow(d, 5) / 120) / cos;
		GeographicalCoordinateDecimal g = new GeographicalCoordinateDecimal();
		g.setRadLatitude(phi);
		g.setRadLongitude(lambda);
		g.setHeight(height);
		return g;
	}

	/**
	 * Length in metres of the Bessel meridian from the equator to latitude phi in radians, as a
	 * series in the eccentricity; phi 0 gives 0.
	 */
	private static double meridianArc(double phi, double e2) {
		double e4 = e2 * e2, e6 = e4 * e2;
		return BESSEL_A * ((1 - e2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * phi
				- (3 * e2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * phi)
				+ (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * phi)
				- (35 * e6 / 3072) * Math.sin(6 * phi));
	}
}

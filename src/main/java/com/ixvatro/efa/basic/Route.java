/*
 * Route keeps an ordered list of RoutePoints in map coordinates, filled by parsing
 * whitespace-separated "x,y" text or by adding points one at a time. addPoint drops consecutive
 * duplicates and adds each new turn angle to deltaAngle. Several length measures are built on this
 * list: estimateLength converts to WGS84 for "MRCV" maps, getRouteLength is always planar, and
 * estimateLengthBetween and estimateLengthToIndex combine MathHelper's nearest route point lookups
 * with walks along indices. getPoints returns the live list, so edits made through it, setPoints
 * or addPoints skip the duplicate filter and the angle sum.
 */
package com.ixvatro.efa.basic;

import android.graphics.PointF;
import android.graphics.Rect;
import android.location.Location;
import android.util.Log;

import com.ixvatro.efa.util.MathHelper;
import com.ixvatro.efa.util.TwoReturnValues;
import com.ixvatro.efa.util.coords.transformation.Coordinate;
import com.ixvatro.efa.util.coords.transformation.CoordinateTransformer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class Route implements Serializable {
	
	public static String DEFAULT_MAP_TYPE = "WGS84[DD.ddddd]";//Default map`s id
	
	private final int color = 0x444444;
	private List<RoutePoint> points;
	/**
	 * Running sum of the angles between consecutive segments; it changes only in
	 * addPoint(RoutePoint), so addPoints, setPoints and direct list edits leave it stale.
	 */
	private double deltaAngle;
	private String mapName;
	
	public Route() {
		this.points = new ArrayList<RoutePoint>();
		this.deltaAngle = 0;
		this.mapName = "";
	}
	
	public Route(String mapName) {
		this.points = new ArrayList<RoutePoint>();
		this.deltaAngle = 0;
		this.mapName = "";
		this.mapName = mapName;
	}
	
	/**
	 * Euclidean distance truncated to an int, e.g. (0,0) to (3,4.9) is sqrt(33.01)=5.74, which
	 * returns 5.
	 */
	public static int distanceTo(float x1, float y1, float x2, float y2) {
		double dx = x1 - x2;
		double dy = y1 - y2;
		return (int) Math.sqrt(dx * dx + dy * dy);
	}
	
	/**
	 * Takes every skipNthPoint-th whitespace-separated token starting at token 0, with 0 treated
	 * as 1; e.g. "1,2 3,4 5,6" with 2 adds (1,2) and (5,6). Tokens without a comma are skipped
	 * silently, values after the second are ignored, and points go through addPoint, so repeats
	 * collapse. Null text adds nothing and logs nothing.
	 */
	public static void parseRoute(Route route, String innerText, int skipNthPoint) {
		long begin = System.currentTimeMillis();
		if (innerText != null) {
			String innerTextFinal = innerText.trim();
			String[] coords = innerTextFinal.split("\\s+");
			String[] values;
			Pattern splitRegex = Pattern.compile(",");
			if (skipNthPoint == 0) {
				skipNthPoint = 1;
			}
			for (int i = 0; i < coords.length; i = i + skipNthPoint) {
				if (i >= coords.length) {
					return;
				}
				String coord = coords[i];
				values = splitRegex.split(coord);
				if (values.length >= 2) {
					try {
						float x = Float.parseFloat(values[0]);
						float y = Float.parseFloat(values[1]);
						//Skip points with a -1 coordinate and the origin
						if (x != -1 && y != -1 && !(x == 0 && y == 0)) {
							route.addPoint(x, y);
						}
					} catch (Exception e) {
						Log.e("Route", "Route path's coordinate pair not wellformed: " + coord);
					}
				}
			}
			Log.i("Route", "Route with " 
										+ route.getNumRoutePoints() 
										+ " coordinates parsed in " 
										+ (System.currentTimeMillis() - begin) 
										+ "ms. skippedNthPoint: " 
										+ skipNthPoint);
		}
	}
	
	/**
	 * The route must end up with at least one point, because the level update reads point 0.
	 */
	public static void parseRoute(Route route,
																String innerText, 
																int skipNthPoint, 
																ArrayList<TurnInstruction> turnInstructions) {
		parseRoute(route, innerText, skipNthPoint);
		updateRouteLevelsUsingTurnInstructions(route, turnInstructions);
	}
	
	/**
	 * Handles instructions in list order. For each one it scans forward from the last matched
	 * index and gives each point the current level until a point matches the instruction's
	 * position. That point takes the instruction's level and becomes the next scan start. For
	 * points P0..P4 with one instruction at P2 at level 1, P0 and P1 keep point 0's level and P2
	 * gets 1.
	 */
	public static void updateRouteLevelsUsingTurnInstructions(Route route, 
																														ArrayList<TurnInstruction> turnInstructions) {
		int ix = 0;
		int level = route.getPoint(0).level;
		for (TurnInstruction ti : turnInstructions) {
			for (int i = ix; i < route.getNumRoutePoints(); i++) {
				RoutePoint rp = route.getPoint(i);
				// distanceTo returns an int, so "< 0.1" means the truncated distance is 0, i.e.
				// the two positions are less than one unit apart.
				if (Route.distanceTo(ti.getX(), ti.getY(), (float) rp.x, (float) rp.y) < 0.1f) {
					level = ti.getLevel();
					rp.level = (short) level;
					ix = i;
					break;
				} else {
					rp.level = (short) level;
				}
			}
		}
	}

	public void addPoint(double x, double y) {
		addPoint(new RoutePoint(x, y));
	}

	public void addPoint(double x, double y, short level) {
		addPoint(new RoutePoint(x, y, level));
	}

	/**
	 * The first point is always stored; a later one is stored only if its x or y differs from the
	 * previous point, and from the third stored point on, the angle between the last two segments
	 * is added to deltaAngle.
	 */
	public void addPoint(RoutePoint point) {
		if (this.points.size() > 0) {
			RoutePoint last = this.points.get(this.points.size() - 1);
			if (last.x != point.x || last.y != point.y) {
				this.points.add(point);
				if (this.points.size() > 2) {
					RoutePoint prevPoint = this.points.get(this.points.size() - 3);
					RoutePoint midPoint = this.points.get(this.points.size() - 2);
					RoutePoint nextPoint = this.points.get(this.points.size() - 1);
					double dx1 = midPoint.x - prevPoint.x;
					double dy1 = midPoint.y - prevPoint.y;
					double dx2 = nextPoint.x - midPoint.x;
					double dy2 = nextPoint.y - midPoint.y;
					double angle = MathHelper.getAngleBetweenVectors(dx1, dy1, dx2, dy2);
					this.deltaAngle += angle;
				}
			}
		} else {
			this.points.add(point);
		}
	}
	
	/**
	 * Appends the given points as they are, without the duplicate check or an angle update.
	 */
	public void addPoints(ArrayList<RoutePoint> points) {
		this.points.addAll(points);
	}

	/**
	 * Each point is copied and re-added through addPoint, which recomputes deltaAngle; mapName is
	 * not carried over, so the copy measures its length with the planar branch.
	 */
	public Route copy() {
		Route r = new Route();
		for (RoutePoint rp : this.points) {
			r.addPoint(rp.copy());
		}
		return r;
	}

	/**
	 * With fewer than two points the loops do not run and the result is 0.
	 */
	public double estimateLength() {
		double length = 0;
		
		if (this.mapName.equals("MRCV")) {
			//Transform MRCV coordinates to WGS84 to measure distances
			CoordinateTransformer trans = new CoordinateTransformer("MRCV", "WGS84[DD.ddddd]");

			// These holders are overwritten on every iteration; each interior point is transformed
			// twice, once as the end of one pair and once as the start of the next.
			Coordinate inputCoord1 = new Coordinate(-1, -1);
			Coordinate inputCoord2 = new Coordinate(-1, -1);
			Location loc1 = new Location("");
			Location loc2 = new Location("");
			
			for (int i = 0; i < points.size() - 1; i++) {
				inputCoord1.setX(points.get(i).getX());
				inputCoord1.setY(points.get(i).getY());
				Coordinate outputCoord1 = trans.transformCoordinate(inputCoord1);
				
				inputCoord2.setX(points.get(i + 1).getX());
				inputCoord2.setY(points.get(i + 1).getY());
				Coordinate outputCoord2 = trans.transformCoordinate(inputCoord2);
				
				//Update distance
				loc1.setLatitude(outputCoord1.getY());
				// Transformed Y is latitude and X is longitude; Location.distanceTo gives meters.
				loc1.setLongitude(outputCoord1.getX());
				
				loc2.setLatitude(outputCoord2.getY());
				loc2.setLongitude(outputCoord2.getX());
				
				length = length + loc1.distanceTo(loc2);
			}
		} else {
			for (int i = 0; i < this.points.size() - 1; i++) {
				RoutePoint start = this.points.get(i);
				RoutePoint end = this.points.get(i + 1);
				length = length + Math.hypot(start.x - end.x, start.y - end.y);
			}
		}

		return length;
	}
	
	/**
	 * Adds the straight leg from point1 to the nearest upcoming route point, the route segments
	 * from there to the nearest passed route point, and the straight leg from that point to
	 * point2. For indices 2 and 4 it sums point1→P2, P2→P3, P3→P4 and P4→point2. It returns 0 if
	 * either lookup gives null, and the direct distance when the first index comes after the last.
	 */
	public double estimateLengthBetween(Odv point1, Odv point2) {
		double length = 0;
		
		RoutePoint firstRoutePoint = MathHelper.getClosestUpcomingPointOnRoute(point1, this);
		RoutePoint lastRoutePoint = MathHelper.getClosestPassedPointOnRoute(point2, this);
		
		if (firstRoutePoint == null || lastRoutePoint == null) {
			return length;
		}
		
		int indexOfFirstRoutePoint = this.indexOf(firstRoutePoint);
		int indexOfLastRoutePoint = this.indexOf(lastRoutePoint);
		
		if(indexOfFirstRoutePoint > indexOfLastRoutePoint) {
			length += point1.distanceTo(point2);
		} else {
			//From the first point to the first routePoint
			length += point1.distanceTo(new Odv(firstRoutePoint.getX(), firstRoutePoint.getY()));
			//From last routePoint to the last point
			length += point2.distanceTo(new Odv(lastRoutePoint.getX(), lastRoutePoint.getY()));
			//From first routePoint to the last
			if(indexOfLastRoutePoint - indexOfFirstRoutePoint != 0) {
				for(int i = indexOfFirstRoutePoint; i < indexOfLastRoutePoint; i++ ) {
					Odv current = new Odv(this.getPoint(i).x, this.getPoint(i).y);
					Odv next = new Odv(this.getPoint(i + 1).x, this.getPoint(i + 1).y);
					
					length += current.distanceTo(next);
				}
			}
		} 
		
		return length;
	}
	
	/**
	 * Straight leg from point to its nearest upcoming route point, then the segments from that
	 * point up to index; an index past the end returns 0, and an index before the start point adds
	 * only the first leg.
	 */
	public double estimateLengthToIndex(Odv point, int index) {
		double length = 0;
		
		if(index < this.getNumRoutePoints()) {
			RoutePoint startRoutePoint = MathHelper.getClosestUpcomingPointOnRoute(point, this);
			
			length += point.distanceTo(new Odv(startRoutePoint.getX(), startRoutePoint.getY()));
			
			for(int i = this.getPoints().indexOf(startRoutePoint); i < index; i++) {
				Odv current = new Odv(this.getPoint(i).x, this.getPoint(i).y);
				Odv next = new Odv(this.getPoint(i + 1).x, this.getPoint(i + 1).y);
				
				length += current.distanceTo(next);
			}
		}
				
		return length;
	}

	public Rect getBoundingBox() {
		double minX = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE;
		double minY = Double.MAX_VALUE;
		double maxY = -Double.MAX_VALUE;

		for (RoutePoint rp : this.getPoints()) {
			minX = Math.min(minX, rp.x);
			maxX = Math.max(maxX, rp.x);
			minY = Math.min(minY, rp.y);
			maxY = Math.max(maxY, rp.y);
		}

		// Rect takes left, top, right, bottom, so top receives maxY and bottom minY; values are
		// truncated toward zero, and an empty route produces Integer.MAX_VALUE and
		// Integer.MIN_VALUE edges.
		return new Rect((int) minX, (int) maxY, (int) maxX, (int) minY);
	}

	/**
	 * Linear scan over int-truncated distances, so among points at the same whole-number distance
	 * the earliest wins; returns null for an empty route.
	 */
	public RoutePoint getClosestPointTo(float x, float y) {
		float closestDist = Float.MAX_VALUE;
		RoutePoint closest = null;

		for (int i = 0; i < this.getNumRoutePoints(); i++) {
			RoutePoint rp = this.getPoint(i);
			float dist = distanceTo(x, y, (float) rp.x, (float) rp.y);

			if (dist < closestDist) {
				closest = rp;
				closestDist = dist;
			}
		}

		return closest;
	}

	/**
	 * Projects the point onto each segment. For segment (0,0)-(10,0) and point (4,3), t=4 lies
	 * inside the segment, so the foot is (4,0) and d=3. For point (-2,0), t=-2 and the start point
	 * is used, giving 2. Zero-length segments are skipped, and fewer than two points return
	 * Double.MAX_VALUE.
	 */
	public double getDistanceTo(double x, double y) {
		double dist = Double.MAX_VALUE;

		for (int i = 0; i < this.getNumRoutePoints() - 1; i++) {
			RoutePoint start = this.points.get(i);
			RoutePoint end = this.points.get(i + 1);

			// Vector from start to current point.
			PointF v = new PointF((float) (x - start.x), (float) (y - start.y));
			// Vector from start to end, normalized below.
			PointF v12 = new PointF((float) (end.x - start.x), (float) (end.y - start.y));

			double segmentLength = start.distanceTo(end.x, end.y);

			if (segmentLength != 0) {
				v12.x = (float) (v12.x / segmentLength);
				v12.y = (float) (v12.y / segmentLength);

				float t = v.x * v12.x + v.y * v12.y; // dot product of our two
														// vectors.
				double d;

				if (t < 0) {
					d = start.distanceTo(x, y);
				} else if (t > segmentLength) {
					d = end.distanceTo(x, y);
				} else {
					v12.x *= t;
					v12.y *= t;

					RoutePoint closest = new RoutePoint(start.x + v12.x, start.y + v12.y);
					d = closest.distanceTo(x, y);
				}

				if (d < dist) {
					dist = d;
				}
			}
		}

		return dist;
	}

	/**
	 * Checks vertices only and ignores positions along segments; an empty route returns
	 * Double.MAX_VALUE.
	 */
	public double getEstimatedDistanceTo(double x, double y) {
		double dist = Double.MAX_VALUE;
		for (RoutePoint rp : this.points) {
			double dx = Math.abs(rp.getX() - x);
			double dy = Math.abs(rp.getY() - y);
			double d = Math.sqrt(dx * dx + dy * dy);
			if (d < dist) {
				dist = d;
			}
		}
		return dist;
	}

	public int getNumRoutePoints() {
		return this.points.size();
	}

	public RoutePoint getPoint(int index) {
		return this.points.get(index);
	}
	
	/**
	 * Finds the position a given fraction of the path length from rp1 toward rp2, matching points
	 * by reference. Segments of 4 and 6 with 0.5 give a target of 5; the first segment leaves 4,
	 * so the result lies 1/6 along the second. The result also carries the heading in degrees
	 * relative to (0,-1). It returns null if no segment after rp1 passes the target.
	 */
	public TwoReturnValues<Odv, Float> getRoutePointBetween(RoutePoint rp1, RoutePoint rp2, float percentage) {
		double totalDistance = 0;
		boolean firstPointReached = false;
		int i;
		RoutePoint rp;
				
		for (i = 0; i < this.getNumRoutePoints(); i++) {
			rp = this.getPoint(i);
			if (firstPointReached) {
				RoutePoint prev = this.getPoint(i - 1);
				totalDistance = totalDistance + prev.distanceTo(rp.x, rp.y);
			}
			// Checking rp2 before rp1 means that when rp2 equals or precedes rp1 the total stays
			// 0, and the second pass returns rp1's own position.
			if (rp2 == rp) { break; }
			if (rp1 == rp) { firstPointReached = true; }
		}
		
		firstPointReached = false;
		double dist = 0;
		double targetDist = totalDistance * percentage;
		for (i = 0; i < this.getNumRoutePoints(); i++) {
			rp = this.getPoint(i);
			if (firstPointReached) {
				RoutePoint prev = this.getPoint(i - 1);
				double thisDist = prev.distanceTo(rp.x, rp.y);
				if ((dist + thisDist) > targetDist) {
					double remainingDist = targetDist - dist;
					double dx = (rp.x - prev.x) / thisDist * remainingDist;
					double dy = (rp.y - prev.y) / thisDist * remainingDist;
					TwoReturnValues values = new TwoReturnValues<Odv, Float>();
					Odv odv = new Odv(prev.x + dx, prev.y + dy);
					values.firstValue = odv;
					float angle = (float) (MathHelper.getAngleBetweenVectors(dx, dy, 0, -1) * 180 / Math.PI);
					values.secondValue = angle;
					return values;
				} else {
					dist = dist + prev.distanceTo(rp.x, rp.y);
				}
			}
			if (rp1 == rp) { firstPointReached = true; }
		}
		
		return null;
	}
	
	public List<RoutePoint> getPoints() {
		return points;
	}

	/**
	 * Planar sum in float that ignores mapName, unlike estimateLength.
	 */
	public float getRouteLength() {
		float length = 0;
		for (int i = 0; i < this.points.size() - 1; i++) {
			RoutePoint rp1 = this.points.get(i);
			RoutePoint rp2 = this.points.get(i + 1);
			length = (float) (length + rp1.distanceTo(rp2.x, rp2.y));
		}
		return length;
	}
	
	public int indexOf(RoutePoint rp) {
		return this.points.indexOf(rp);
	}

	/**
	 * Shoelace sum over all edges, including the closing edge. A positive area is
	 * reported as clockwise.
	 */
	public boolean isClockwiseWinding() {
		int i;
		double area = 0;
		for (i = 0; i < this.getNumRoutePoints(); i++) {
			// The modulo wraps the last vertex back to 0, so the closing edge is counted; a
			// positive sum corresponds to clockwise when y grows downward.
			int j = (i + 1) % this.getNumRoutePoints();
			area += (this.getPoint(i).getX() * this.getPoint(j).getY()) - (this.getPoint(j).getX() * this.getPoint(i).getY());
		}
		area = area / 2;
		return (area > 0);
	}

	/**
	 * Compares the signs of the signed turn angles at interior vertices and reports concave at the
	 * first sign change. The closing edges are not checked, and a zero angle becomes the value the
	 * next angle is compared against.
	 */
	public boolean isConcavePolygon() {
		double angle;
		RoutePoint prevPoint;
		RoutePoint currentPoint;
		RoutePoint nextPoint;
		double lastAngle = 0;
		boolean isConcave;
		int i;
		for (i = 1; i < this.getPoints().size() - 1; i++) {
			prevPoint = this.getPoints().get(i - 1);
			currentPoint = this.getPoints().get(i);
			nextPoint = this.getPoints().get(i + 1);

			double ux = (currentPoint.x - prevPoint.x);
			double uy = (currentPoint.y - prevPoint.y);
			double vx = (nextPoint.x - currentPoint.x);
			double vy = (nextPoint.y - currentPoint.y);

			angle = MathHelper.getAngleBetweenVectors(ux, uy, vx, vy);
			if ((angle < 0 && lastAngle > 0) || (angle > 0 && lastAngle < 0)) {
				isConcave = true;
				return isConcave;
			}
			lastAngle = angle;
		}
		isConcave = false;
		return isConcave;
	}

	/**
	 * Replaces the list by reference without filtering, and keeps the old deltaAngle.
	 */
	public void setPoints(List<RoutePoint> points) {
		this.points = points;
	}
	
	/**
	 * Moves the stored RoutePoint objects in place, so lists that share them also see the shift;
	 * angles are unchanged, so deltaAngle stays valid.
	 */
	public void translate(double deltaX, double deltaY) {
		for (RoutePoint rp : this.getPoints()) {
			rp.x = rp.x + deltaX;
			rp.y = rp.y + deltaY;
		}
	}
	
}

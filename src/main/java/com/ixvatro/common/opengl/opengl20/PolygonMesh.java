package com.ixvatro.common.opengl.opengl20;

import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;

import java.util.ArrayList;
import java.util.List;

/**
 * The flat face of a closed route (an area outline) at height 0, cut into triangles (ear
 * clipping). clockwise gives the order the triangles are written in, so the same outline can be
 * shown from either side.
 */
public class PolygonMesh extends Mesh {

	public PolygonMesh(Route route, boolean clockwise) {
		List<RoutePoint> points = new ArrayList<RoutePoint>(route.getPoints());
		// a closed outline repeats its first point at the end
		if (points.size() > 1 && points.get(0).x == points.get(points.size() - 1).x
				&& points.get(0).y == points.get(points.size() - 1).y) {
			points.remove(points.size() - 1);
		}
		int n = points.size();
		float[] v = new float[n * 3];
		float[] nv = new float[n * 3];
		double area = 0;
		for (int i = 0; i < n; i++) {
			RoutePoint p = points.get(i);
			RoutePoint q = points.get((i + 1) % n);
			v[i * 3] = (float) p.x;
			v[i * 3 + 2] = (float) p.y;
			nv[i * 3 + 1] = 1f;
			area += p.x * q.y - q.x * p.y;
		}
		double orientation = area >= 0 ? 1 : -1;

		List<Integer> remaining = new ArrayList<Integer>();
		for (int i = 0; i < n; i++) {
			remaining.add(i);
		}
		List<Short> triangles = new ArrayList<Short>();
		int guard = 0;
		while (remaining.size() > 3 && guard < n * n) {
			guard++;
			int size = remaining.size();
			boolean clipped = false;
			for (int i = 0; i < size; i++) {
				int a = remaining.get((i + size - 1) % size), b = remaining.get(i), c = remaining.get((i + 1) % size);
				if (cross(points, a, b, c) * orientation <= 0 || containsPoint(points, remaining, a, b, c)) {
					continue;
				}
				addTriangle(triangles, a, b, c, clockwise);
				remaining.remove(i);
				clipped = true;
				break;
			}
			if (!clipped) {
				break; // self-intersecting outline: the rest is filled as a fan below
			}
		}
		for (int i = 1; i + 1 < remaining.size(); i++) {
			addTriangle(triangles, remaining.get(0), remaining.get(i), remaining.get(i + 1), clockwise);
		}
		short[] idx = new short[triangles.size()];
		for (int i = 0; i < idx.length; i++) {
			idx[i] = triangles.get(i);
		}
		setGeometry(v, nv, idx);
	}

	private static void addTriangle(List<Short> triangles, int a, int b, int c, boolean clockwise) {
		triangles.add((short) a);
		triangles.add((short) (clockwise ? b : c));
		triangles.add((short) (clockwise ? c : b));
	}

	private static double cross(List<RoutePoint> p, int a, int b, int c) {
		return (p.get(b).x - p.get(a).x) * (p.get(c).y - p.get(b).y) - (p.get(b).y - p.get(a).y) * (p.get(c).x - p.get(b).x);
	}

	/** true if another remaining corner lies inside the triangle a, b, c */
	private static boolean containsPoint(List<RoutePoint> p, List<Integer> remaining, int a, int b, int c) {
		for (int k : remaining) {
			if (k == a || k == b || k == c) {
				continue;
			}
			double d1 = side(p.get(k), p.get(a), p.get(b));
			double d2 = side(p.get(k), p.get(b), p.get(c));
			double d3 = side(p.get(k), p.get(c), p.get(a));
			boolean negative = d1 < 0 || d2 < 0 || d3 < 0;
			boolean positive = d1 > 0 || d2 > 0 || d3 > 0;
			if (!(negative && positive)) {
				return true;
			}
		}
		return false;
	}

	private static double side(RoutePoint p, RoutePoint a, RoutePoint b) {
		return (p.x - b.x) * (a.y - b.y) - (a.x - b.x) * (p.y - b.y);
	}
}

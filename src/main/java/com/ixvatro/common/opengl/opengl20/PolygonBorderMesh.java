/*
 * Builds one vertical wall for each pair of consecutive route points. Each wall has four corners
 * sharing one horizontal normal and is drawn as two triangles. The clockwise flag sets both the
 * triangle winding and the side the normal points to.
 */
package com.ixvatro.common.opengl.opengl20;

import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;

import java.util.List;

/**
 * The walls of an area: one upright quad from height 0 to height per edge of the route, facing
 * outwards for the given winding.
 */
public class PolygonBorderMesh extends Mesh {

	public PolygonBorderMesh(Route route, float height, boolean clockwise) {
		List<RoutePoint> points = route.getPoints();
		// Fewer than two points give zero edges and an empty mesh that draws nothing.
		int edges = Math.max(points.size() - 1, 0);
		float[] v = new float[edges * 12];
		float[] nv = new float[edges * 12];
		short[] idx = new short[edges * 6];
		for (int e = 0; e < edges; e++) {
			RoutePoint p = points.get(e), q = points.get(e + 1);
			float dx = (float) (q.x - p.x), dz = (float) (q.y - p.y);
			float length = (float) Math.sqrt(dx * dx + dz * dz);
			// (dz, -dx) turns the edge direction a quarter turn, and a zero-length edge gets a
			// zero normal instead of a division by zero; edge (1,0) gives normal (0,-1).
			float nx = length == 0 ? 0 : dz / length, nz = length == 0 ? 0 : -dx / length;
			if (!clockwise) {
				nx = -nx;
				nz = -nz;
			}
			float[] corners = { (float) p.x, 0, (float) p.y, (float) q.x, 0, (float) q.y,
					(float) q.x, height, (float) q.y, (float) p.x, height, (float) p.y };
			System.arraycopy(corners, 0, v, e * 12, 12);
			for (int k = 0; k < 4; k++) {
				nv[e * 12 + k * 3] = nx;
				nv[e * 12 + k * 3 + 2] = nz;
			}
			short base = (short) (e * 4);
			short[] quad = clockwise ? new short[] { base, (short) (base + 1), (short) (base + 2), base, (short) (base + 2), (short) (base + 3) }
					: new short[] { base, (short) (base + 2), (short) (base + 1), base, (short) (base + 3), (short) (base + 2) };
			System.arraycopy(quad, 0, idx, e * 6, 6);
		}
		setGeometry(v, nv, idx);
	}
}

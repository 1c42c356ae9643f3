/*
 * For each pair of consecutive route points, builds a quad with upward normals whose four corners
 * are offset sideways by half the width, drawn as two triangles.
 */
package com.ixvatro.common.opengl.opengl20;

import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;

import java.util.List;

/**
 * A route (street, path) as a flat band of the given width at height 0: one quad per segment.
 */
public class RouteMesh extends Mesh {

	public RouteMesh(Route route, float width) {
		List<RoutePoint> points = route.getPoints();
		// One point or none gives no segments and an empty mesh.
		int segments = Math.max(points.size() - 1, 0);
		float[] v = new float[segments * 12];
		float[] nv = new float[segments * 12];
		short[] idx = new short[segments * 6];
		float half = width / 2f;
		for (int s = 0; s < segments; s++) {
			RoutePoint p = points.get(s), q = points.get(s + 1);
			float dx = (float) (q.x - p.x), dz = (float) (q.y - p.y);
			float length = (float) Math.sqrt(dx * dx + dz * dz);
			// the side offset is perpendicular to the segment
			float ox = length == 0 ? 0 : -dz / length * half, oz = length == 0 ? 0 : dx / length * half;
			// Corners follow the quad's outline, so the index pattern 0,1,2 / 0,2,3 covers it;
			// segment (0,0)-(2,0) of width 2 gives offset (0,1) and corners (0,1), (0,-1), (2,-1),
			// (2,1).
			float[] corners = { (float) p.x + ox, 0, (float) p.y + oz, (float) p.x - ox, 0, (float) p.y - oz,
					(float) q.x - ox, 0, (float) q.y - oz, (float) q.x + ox, 0, (float) q.y + oz };
			System.arraycopy(corners, 0, v, s * 12, 12);
			for (int k = 0; k < 4; k++) {
				nv[s * 12 + k * 3 + 1] = 1f;
			}
			short base = (short) (s * 4);
			short[] quad = { base, (short) (base + 1), (short) (base + 2), base, (short) (base + 2), (short) (base + 3) };
			System.arraycopy(quad, 0, idx, s * 6, 6);
		}
		setGeometry(v, nv, idx);
	}
}

package com.ixvatro.common.opengl.opengl20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvatro.efa.basic.Route;

import org.junit.Test;

public class MeshesFromRouteTest {

	/** an L-shaped (concave) outline, closed */
	private static Route lShape() {
		Route r = new Route();
		double[][] p = { { 0, 0 }, { 4, 0 }, { 4, 1 }, { 1, 1 }, { 1, 3 }, { 0, 3 }, { 0, 0 } };
		for (double[] xy : p) {
			r.addPoint(xy[0], xy[1]);
		}
		return r;
	}

	/** signed area of triangle i in the x/z plane */
	private static double area(Mesh m, int i) {
		int a = m.indices[i * 3] * 3, b = m.indices[i * 3 + 1] * 3, c = m.indices[i * 3 + 2] * 3;
		return ((m.vertices[b] - m.vertices[a]) * (m.vertices[c + 2] - m.vertices[a + 2])
				- (m.vertices[c] - m.vertices[a]) * (m.vertices[b + 2] - m.vertices[a + 2])) / 2;
	}

	@Test
	public void concaveOutlineIsCutIntoTrianglesCoveringItInEitherWinding() {
		Mesh cw = new PolygonMesh(lShape(), true);
		Mesh ccw = new PolygonMesh(lShape(), false);
		assertEquals(4 * 3, cw.indices.length); // 6 corners give 4 triangles
		double sum = 0;
		for (int i = 0; i < 4; i++) {
			sum += Math.abs(area(cw, i));
			assertTrue(area(cw, i) * area(ccw, i) < 0); // the other winding turns every triangle
		}
		assertEquals(6.0, sum, 1e-6); // no overlap: the triangles add up to the outline's area
	}

	@Test
	public void streetBandAndWallsFollowTheRoute() {
		Route street = new Route();
		street.addPoint(0, 0);
		street.addPoint(10, 0);
		street.addPoint(10, 10);
		Mesh band = new RouteMesh(street, 2f);
		assertEquals(2 * 6, band.indices.length);
		assertEquals(1f, Math.abs(band.vertices[2]), 1e-6); // first corner 1 unit beside the street
		Mesh walls = new PolygonBorderMesh(lShape(), 5f, true);
		assertEquals(6 * 4 * 3, walls.vertices.length);
		assertEquals(5f, walls.vertices[7], 1e-6); // third corner of a wall is at the wall's height
	}
}

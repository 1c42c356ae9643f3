package com.ixvatro.common.opengl.opengl20;

/**
 * A flat disc at height 0 facing up, of segments sides, cut into rings concentric bands.
 */
public class Circle extends Mesh {

	public Circle(int radius, int segments, int rings) {
		int count = 1 + rings * segments;
		float[] v = new float[count * 3];
		float[] nv = new float[count * 3];
		short[] idx = new short[segments * 3 + (rings - 1) * segments * 6];
		for (int r = 1; r <= rings; r++) {
			float ringRadius = (float) radius * r / rings;
			for (int s = 0; s < segments; s++) {
				double angle = 2 * Math.PI * s / segments;
				int k = 1 + (r - 1) * segments + s;
				v[k * 3] = (float) (ringRadius * Math.cos(angle));
				v[k * 3 + 2] = (float) (ringRadius * Math.sin(angle));
			}
		}
		for (int k = 0; k < count; k++) {
			nv[k * 3 + 1] = 1f;
		}
		int i = 0;
		// the inner ring is a fan around the center, every further ring a band of quads
		for (int s = 0; s < segments; s++) {
			idx[i++] = 0;
			idx[i++] = (short) (1 + (s + 1) % segments);
			idx[i++] = (short) (1 + s);
		}
		for (int r = 1; r < rings; r++) {
			int inner = 1 + (r - 1) * segments, outer = 1 + r * segments;
			for (int s = 0; s < segments; s++) {
				int next = (s + 1) % segments;
				idx[i++] = (short) (inner + s);
				idx[i++] = (short) (inner + next);
				idx[i++] = (short) (outer + s);
				idx[i++] = (short) (inner + next);
				idx[i++] = (short) (outer + next);
				idx[i++] = (short) (outer + s);
			}
		}
		setGeometry(v, nv, idx);
	}
}

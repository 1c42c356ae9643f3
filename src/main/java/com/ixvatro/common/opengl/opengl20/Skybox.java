package com.ixvatro.common.opengl.opengl20;

/**
 * A box of width x height x depth around the origin whose faces point inwards, so it is seen from
 * the inside as the sky.
 */
public class Skybox extends Mesh {

	public Skybox(int width, int height, int depth) {
		float w = width / 2f, h = height / 2f, d = depth / 2f;
		// per face: four corners and the inward normal
		float[][] faces = {
				{ -w, -h, d, w, -h, d, w, h, d, -w, h, d, 0, 0, -1 },
				{ w, -h, -d, -w, -h, -d, -w, h, -d, w, h, -d, 0, 0, 1 },
				{ -w, -h, -d, -w, -h, d, -w, h, d, -w, h, -d, 1, 0, 0 },
				{ w, -h, d, w, -h, -d, w, h, -d, w, h, d, -1, 0, 0 },
				{ -w, h, d, w, h, d, w, h, -d, -w, h, -d, 0, -1, 0 },
				{ -w, -h, -d, w, -h, -d, w, -h, d, -w, -h, d, 0, 1, 0 } };
		float[] v = new float[6 * 12];
		float[] nv = new float[6 * 12];
		short[] idx = new short[6 * 6];
		for (int f = 0; f < 6; f++) {
			System.arraycopy(faces[f], 0, v, f * 12, 12);
			for (int k = 0; k < 4; k++) {
				System.arraycopy(faces[f], 12, nv, f * 12 + k * 3, 3);
			}
			short b = (short) (f * 4);
			// wound so the front side faces the inside
			short[] quad = { b, (short) (b + 2), (short) (b + 1), b, (short) (b + 3), (short) (b + 2) };
			System.arraycopy(quad, 0, idx, f * 6, 6);
		}
		setGeometry(v, nv, idx);
	}
}

package com.ixvatro.common.opengl.opengl20;

import android.opengl.GLES20;

/**
 * Lines of a grid of columns x rows cells over the unit square around the origin (height 0); scale
 * it to its size.
 */
public class Grid extends Mesh {

	public Grid(int columns, int rows) {
		int lines = columns + 1 + rows + 1;
		float[] v = new float[lines * 6];
		float[] nv = new float[lines * 6];
		short[] idx = new short[lines * 2];
		int l = 0;
		for (int c = 0; c <= columns; c++, l++) {
			float x = -0.5f + (float) c / columns;
			float[] line = { x, 0, -0.5f, x, 0, 0.5f };
			System.arraycopy(line, 0, v, l * 6, 6);
		}
		for (int r = 0; r <= rows; r++, l++) {
			float z = -0.5f + (float) r / rows;
			float[] line = { -0.5f, 0, z, 0.5f, 0, z };
			System.arraycopy(line, 0, v, l * 6, 6);
		}
		for (int i = 0; i < lines * 2; i++) {
			nv[i * 3 + 1] = 1f;
			idx[i] = (short) i;
		}
		setGeometry(v, nv, idx);
		drawMode = GLES20.GL_LINES;
	}
}

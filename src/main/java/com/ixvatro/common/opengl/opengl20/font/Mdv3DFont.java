package com.ixvatro.common.opengl.opengl20.font;

import com.ixvatro.common.opengl.opengl20.Mesh;

/**
 * A text label in the 3D scene, upright in the x/y plane: each character is a block one unit wide
 * and high with a gap of 0.2 units; spaces leave a gap. Scale it to the wanted size.
 */
public class Mdv3DFont extends Mesh {

	public Mdv3DFont(String text) {
		int blocks = text.replace(" ", "").length();
		float[] v = new float[blocks * 12];
		float[] nv = new float[blocks * 12];
		short[] idx = new short[blocks * 6];
		int b = 0;
		for (int c = 0; c < text.length(); c++) {
			if (text.charAt(c) == ' ') {
				continue;
			}
			float x = c * 1.2f;
			float[] corners = { x, 0, 0, x + 1, 0, 0, x + 1, 1, 0, x, 1, 0 };
			System.arraycopy(corners, 0, v, b * 12, 12);
			for (int k = 0; k < 4; k++) {
				nv[b * 12 + k * 3 + 2] = 1f;
			}
			short base = (short) (b * 4);
			short[] quad = { base, (short) (base + 1), (short) (base + 2), base, (short) (base + 2), (short) (base + 3) };
			System.arraycopy(quad, 0, idx, b * 6, 6);
			b++;
		}
		setGeometry(v, nv, idx);
	}
}

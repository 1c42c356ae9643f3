/*
 * Builds the eight corners of a box centred on the origin and twelve triangles over them, copies
 * both once into native-order direct buffers, and draws them with one glDrawElements call per
 * draw.
 */
package com.ixvatro.common.opengl.opengl10;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A box of the given width, height and depth around the origin, drawn with OpenGL ES 1.0.
 */
public class Cube {

	final float[] vertices;
	/**
	 * Six faces with two triangles each; indices 0-3 are the front corners (z = +d) and 4-7 the
	 * back corners (z = -d), following the vertex order below.
	 */
	final short[] indices = { 0, 1, 2, 0, 2, 3, // front
			4, 6, 5, 4, 7, 6, // back
			0, 4, 5, 0, 5, 1, // bottom
			3, 2, 6, 3, 6, 7, // top
			0, 3, 7, 0, 7, 4, // left
			1, 5, 6, 1, 6, 2 }; // right

	private final FloatBuffer vertexBuffer;
	private final ShortBuffer indexBuffer;

	public Cube(int width, int height, int depth) {
		// Halving puts the origin at the centre: width 4 gives x from -2 to 2.
		float w = width / 2f, h = height / 2f, d = depth / 2f;
		vertices = new float[] { -w, -h, d, w, -h, d, w, h, d, -w, h, d, // front corners
				-w, -h, -d, w, -h, -d, w, h, -d, -w, h, -d }; // back corners
		vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		// position(0) rewinds the buffer after put, so GL reads from the first value.
		vertexBuffer.put(vertices).position(0);
		indexBuffer = ByteBuffer.allocateDirect(indices.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		indexBuffer.put(indices).position(0);
	}

	public void draw(GL10 gl) {
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glDrawElements(GL10.GL_TRIANGLES, indices.length, GL10.GL_UNSIGNED_SHORT, indexBuffer);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}
}

/*
 * Holds a mesh's vertex, normal and index arrays, which subclasses set through setGeometry, along
 * with its color, position, scale and lighting flag. draw builds the GL buffers lazily on first
 * use and multiplies the parent, model, view and projection matrices. It then binds the arrays and
 * uniforms of the given Shader and issues one glDrawElements call. Setters only change fields, so
 * their effect shows on the next draw.
 */
package com.ixvatro.common.opengl.opengl20;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.ixvatro.common.opengl.opengl20.camera.Camera;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * A colored object of the OpenGL ES 2.0 scene: vertices (x, y, z), one normal per vertex and the
 * indices of its triangles (or lines), placed and scaled in the world. Map coordinates x/y become
 * world x/z; y is the height.
 */
public class Mesh {

	protected float[] vertices = new float[0];
	protected float[] normals = new float[0];
	protected short[] indices = new short[0];
	/**
	 * Subclasses may switch this to GL_LINES, as Grid does.
	 */
	protected int drawMode = GLES20.GL_TRIANGLES;

	private float[] color = { 1f, 1f, 1f };
	private float positionX, positionY, positionZ;
	private float scaleX = 1f, scaleY = 1f, scaleZ = 1f;
	private boolean useLight = true;

	/**
	 * Null means all three buffers are rebuilt from the arrays on the next draw.
	 */
	private FloatBuffer vertexBuffer;
	private FloatBuffer normalBuffer;
	private ShortBuffer indexBuffer;
	private final float[] modelMatrix = new float[16];
	private final float[] mvMatrix = new float[16];
	private final float[] mvpMatrix = new float[16];

	protected void setGeometry(float[] vertices, float[] normals, short[] indices) {
		this.vertices = vertices;
		this.normals = normals;
		this.indices = indices;
		// Only vertexBuffer is tested in draw, so clearing it makes draw rebuild the normal and
		// index buffers as well.
		vertexBuffer = null;
	}

	/**
	 * Draws the mesh with the shader's program: attributes aPosition and aNormal, uniforms
	 * uMVPMatrix, uModelMatrix, uColor (rgb), uLightVector and uUseLight (1 or 0).
	 */
	public void draw(float[] parentMatrix, Shader shader, Camera camera, float[] lightVector) {
		// An empty mesh draws nothing and creates no buffers; this covers no geometry set and a
		// route with fewer than two points.
		if (indices.length == 0) {
			return;
		}
		if (vertexBuffer == null) {
			vertexBuffer = floatBuffer(vertices);
			normalBuffer = floatBuffer(normals);
			indexBuffer = ByteBuffer.allocateDirect(indices.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
			indexBuffer.put(indices).position(0);
		}
		Matrix.setIdentityM(modelMatrix, 0);
		Matrix.translateM(modelMatrix, 0, positionX, positionY, positionZ);
		// translateM followed by scaleM gives T*S, so the mesh is scaled about its own origin and
		// then moved: scale 2 and position x 5 put vertex x 1 at 7.
		Matrix.scaleM(modelMatrix, 0, scaleX, scaleY, scaleZ);
		Matrix.multiplyMM(mvMatrix, 0, parentMatrix, 0, modelMatrix, 0);
		// modelMatrix now holds parent*model, the world transform sent as uModelMatrix; mvMatrix
		// is free to take view*world next.
		System.arraycopy(mvMatrix, 0, modelMatrix, 0, 16);
		Matrix.multiplyMM(mvMatrix, 0, camera.getViewMatrix(), 0, modelMatrix, 0);
		Matrix.multiplyMM(mvpMatrix, 0, camera.getProjectionMatrix(), 0, mvMatrix, 0);

		int position = shader.attribute("aPosition");
		int normal = shader.attribute("aNormal");
		GLES20.glEnableVertexAttribArray(position);
		GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);
		// The location is -1 when the linked program has no active aNormal, so normals are bound
		// only when present.
		if (normal >= 0) {
			GLES20.glEnableVertexAttribArray(normal);
			GLES20.glVertexAttribPointer(normal, 3, GLES20.GL_FLOAT, false, 0, normalBuffer);
		}
		GLES20.glUniformMatrix4fv(shader.uniform("uMVPMatrix"), 1, false, mvpMatrix, 0);
		GLES20.glUniformMatrix4fv(shader.uniform("uModelMatrix"), 1, false, modelMatrix, 0);
		GLES20.glUniform3fv(shader.uniform("uColor"), 1, color, 0);
		GLES20.glUniform3fv(shader.uniform("uLightVector"), 1, lightVector, 0);
		GLES20.glUniform1i(shader.uniform("uUseLight"), useLight ? 1 : 0);
		GLES20.glDrawElements(drawMode, indices.length, GLES20.GL_UNSIGNED_SHORT, indexBuffer);
		// Disabling the arrays again keeps the next draw from reading these buffers.
		GLES20.glDisableVertexAttribArray(position);
		if (normal >= 0) {
			GLES20.glDisableVertexAttribArray(normal);
		}
	}

	private static FloatBuffer floatBuffer(float[] values) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values).position(0);
		return buffer;
	}

	/** @param color red, green, blue from 0 to 1 */
	public void setColor(float[] color) {
		// The array itself is kept, not copied, so later changes to it show on the next draw.
		this.color = color;
	}

	public void setPosition(float x, float y, float z) {
		positionX = x;
		positionY = y;
		positionZ = z;
	}

	public void setPositionY(float y) {
		positionY = y;
	}

	public void setScale(float x, float y, float z) {
		scaleX = x;
		scaleY = y;
		scaleZ = z;
	}

	public void setScaleX(float x) {
		scaleX = x;
	}

	public void setScaleZ(float z) {
		scaleZ = z;
	}

	public void setUseLight(boolean useLight) {
		this.useLight = useLight;
	}
}

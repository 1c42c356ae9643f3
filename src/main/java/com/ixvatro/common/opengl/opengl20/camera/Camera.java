package com.ixvatro.common.opengl.opengl20.camera;

import android.opengl.Matrix;

/**
 * Looks from above and behind onto the scene's origin, with a perspective projection.
 */
public class Camera {

	private final float[] viewMatrix = new float[16];
	private final float[] projectionMatrix = new float[16];
	private final float eyeX = 0f, eyeY = 150f, eyeZ = 300f;
	private final float lookX = 0f, lookY = 0f, lookZ = 0f;

	public Camera() {
		Matrix.setIdentityM(viewMatrix, 0);
		Matrix.setIdentityM(projectionMatrix, 0);
	}

	public float[] getProjectionMatrix() {
		return projectionMatrix;
	}

	public float[] getViewMatrix() {
		return viewMatrix;
	}

	public void setPerspective(int width, int height, float near, float far) {
		Matrix.perspectiveM(projectionMatrix, 0, 45f, (float) width / height, near, far);
	}

	/** Updates the view for the current eye and target; called once per frame. */
	public void tick() {
		Matrix.setLookAtM(viewMatrix, 0, eyeX, eyeY, eyeZ, lookX, lookY, lookZ, 0f, 1f, 0f);
	}
}

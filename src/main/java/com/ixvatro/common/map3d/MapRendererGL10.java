package com.ixvatro.common.map3d;

import android.opengl.GLSurfaceView;

import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.opengl.opengl10.Cube;
import com.ixvatro.common.opengl.opengl10.Group;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.gis.GISBlock;
import com.ixvatro.efa.gis.GISObjectManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL ES 1.0 renderer that draws a fixed test cube in a tilted view. The GIS listener callbacks
 * do nothing.
 */
public class MapRendererGL10 implements GLSurfaceView.Renderer, GISObjectManager.GISObjectUpdateListener {

	private FloatBuffer ambientLightColor;
	private FloatBuffer diffLightColor;
	private FloatBuffer lightPosition;

	private final Group root = new Group();

	/**
	 * Camera tilt in degrees; 90 means looking straight down. onDrawFrame rotates by 90 - roll.
	 */
	private float roll = 75f;

	private final Odv center = new Odv();

	private final GISObjectManager gisMgr;

	public MapRendererGL10() {
		// The center is set, but this renderer draws nothing from it.
		center.setCoords(4471098.0, 827000.0);
		resetLights();
		gisMgr = GISObjectManager.getInstance();
		requestGIS();
	}

	public float getRoll() {
		return roll;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// The modelview stack is reset every frame, so changes to roll take effect on the next
		// draw.
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glMatrixMode(GL10.GL_MODELVIEW);

		gl.glLoadIdentity();
		float delroll = 90 - roll;
		// Moves the scene 4 units away, inside the 1..10 frustum range from onSurfaceChanged.
		gl.glTranslatef(0, -1.0f, -4);
		gl.glRotatef(delroll, 1, 0, 0);
		gl.glRotatef(0, 0, 1, 0);
		if (root != null)
			root.draw(gl);

	}

	@Override
	public void onActiveKeysUpdated(ArrayList<String> keys) {

	}

	@Override
	public void dataSetChange() {
	}

	@Override
	public void onNewGISObjects(GISBlock gisBlock) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);

		/*
		 * Set our projection matrix. This doesn't have to be done each time we
		 * draw, but usually a new projection needs to be set when the viewport
		 * is resized.
		 */
		float ratio = (float) width / height;
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glFrustumf(-ratio, ratio, -1, 1, 1, 10);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Only the ambient color is given to the light; the diffuse color and position buffers are
		// built but not passed to GL here.
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, ambientLightColor);
		gl.glEnable(GL10.GL_LIGHT0);

		/*
		 * By default, OpenGL enables features that improve quality but reduce
		 * performance. One might want to tweak that especially on software
		 * renderer.
		 */
		gl.glDisable(GL10.GL_DITHER);

		/*
		 * Some one-time OpenGL initialization can be made here probably based
		 * on features of this particular context
		 */
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);

		gl.glClearColor(0, 0, 0, 0);
		gl.glDisable(GL10.GL_CULL_FACE);
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glEnable(GL10.GL_LIGHTING);
	}

	public void setMapConfiguration(MapConfiguration mapCfg) {

	}

	public void setRoll(float roll) {
		this.roll = roll;
	}

	public void setViewport(int width, int height, int everyPixel) {
	}

	protected void requestGIS() {
		root.clear();
		Cube c = new Cube(2, 2, 2);
		root.add(c);
	}

	protected void resetLights() {

		float[] cVals = { 1f, 1f, 1f, 1f };
		// GL needs direct buffers in native byte order; with a heap or big-endian buffer, floats
		// are read wrongly on little-endian devices.
		ByteBuffer cbb = ByteBuffer.allocateDirect(cVals.length * 4); // 4 bytes per float
		cbb.order(ByteOrder.nativeOrder());
		ambientLightColor = cbb.asFloatBuffer();
		ambientLightColor.put(cVals);
		// Rewinds so GL reads from the first value and not past the end of the buffer.
		ambientLightColor.position(0);

		cVals = new float[] { 1f, 1f, 1f, 1f };
		cbb = ByteBuffer.allocateDirect(cVals.length * 4); // 4 bytes per float
		cbb.order(ByteOrder.nativeOrder());
		diffLightColor = cbb.asFloatBuffer();
		diffLightColor.put(cVals);
		diffLightColor.position(0);

		cVals = new float[] { 0f, 0f, 2f, 1f };
		cbb = ByteBuffer.allocateDirect(cVals.length * 4); // 4 bytes per float
		cbb.order(ByteOrder.nativeOrder());
		lightPosition = cbb.asFloatBuffer();
		lightPosition.put(cVals);
		lightPosition.position(0);
	}

}

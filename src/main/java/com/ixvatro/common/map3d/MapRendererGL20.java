/*
 * Renders a 3D map scene with OpenGL ES 2.0, using a shader and camera supplied from outside.
 * setShader and setCamera must be called before the surface is created, because surface creation
 * and every frame use them. Surface creation builds a fresh root group with a ground disc, a
 * skybox and a text label. It then requests GIS objects around a fixed centre, with this renderer
 * as the listener. Each delivered block becomes meshes added to the root: area outlines become
 * filled polygons and walls, and streets become flat route strips. All of them are shifted so the
 * centre sits at the scene origin.
 */
package com.ixvatro.common.map3d;

import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.ixvatro.common.opengl.opengl20.Circle;
import com.ixvatro.common.opengl.opengl20.Grid;
import com.ixvatro.common.opengl.opengl20.Group;
import com.ixvatro.common.opengl.opengl20.Mesh;
import com.ixvatro.common.opengl.opengl20.PolygonBorderMesh;
import com.ixvatro.common.opengl.opengl20.PolygonMesh;
import com.ixvatro.common.opengl.opengl20.RouteMesh;
import com.ixvatro.common.opengl.opengl20.Shader;
import com.ixvatro.common.opengl.opengl20.Skybox;
import com.ixvatro.common.opengl.opengl20.camera.Camera;
import com.ixvatro.common.opengl.opengl20.font.Mdv3DFont;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.gis.Area;
import com.ixvatro.efa.gis.GISBlock;
import com.ixvatro.efa.gis.GISHelper;
import com.ixvatro.efa.gis.GISObjectManager;
import com.ixvatro.efa.gis.Street;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MapRendererGL20 implements GLSurfaceView.Renderer, GISObjectManager.GISObjectUpdateListener {

	private Mesh grid;

	private Group root;

	private Camera camera;

	private Shader shader;

	private final GISObjectManager gisMGr = GISObjectManager.getInstance();

	private Mesh earth;

	private Odv center;

	private Skybox sky;

	private String fragmentShaderCode = null;

	/**
	 * Light direction passed to the root on every draw.
	 */
	private final float[] lightVector = { 1f / 3f, 2f / 3f, 0f };

	/**
	 * Set to identity on surface creation and used as the parent transform when drawing the root.
	 */
	float[] identityMatrix = new float[16];

	private String vertexShaderCode = null;

	/**
	 * Clip planes for the camera's perspective; the far plane of 2000 matches the size of the
	 * ground disc and skybox.
	 */
	private final float viewDistanceNear = 1.0f;
	private final float viewDistanceFar = 2000.0f;

	public Camera getCamera() {
		return camera;
	}

	public Shader getShader() {
		return shader;
	}

	@Override
	public void onActiveKeysUpdated(ArrayList<String> activeKeys) {

	}

	@Override
	public void dataSetChange() {

	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// The shader is activated and cleared before the camera advances and the scene is drawn.
		shader.use();
		shader.clearView();
		camera.tick();
		root.draw(identityMatrix, shader, camera, lightVector);
	}

	/**
	 * Each area adds a fill mesh raised to the area's height. Raised areas also get walls. Concave
	 * areas get each of these again with the opposite winding flag.
	 */
	public void onNewAreaObjects(ArrayList<Area> objects) {
		int s = objects.size();
		for (int i = 0; i < s; i++) {
			Area area = objects.get(i);
			float height = GISHelper.getHeight(area);
			Route r = area.getRoute().copy();
			// winding and concavity are checked on a shifted copy
			r.translate(-center.getCoordX() + 1000, -center.getCoordY() + 1000);
			boolean isClockwise = r.isClockwiseWinding();
			boolean isConcave = r.isConcavePolygon();
			// The net shift is minus the centre, the same as for streets, so areas and streets
			// share one local frame.
			r.translate(-1000, -1000);
			float[] color = GISHelper.getRGB(area);
			PolygonMesh m1 = new PolygonMesh(r, isClockwise);
			m1.setColor(color);
			m1.setPositionY(height);
			root.addChild(m1);
			if (isConcave) {
				PolygonMesh m12 = new PolygonMesh(r, !isClockwise);
				m12.setColor(color);
				m12.setPositionY(height);
				root.addChild(m12);
			}
			// Walls are built only for raised areas; flat areas get just the fill.
			if (height > 0) {
				PolygonBorderMesh m = new PolygonBorderMesh(r, height,
						isClockwise);
				m.setColor(color);
				root.addChild(m);
				if (isConcave) {
					PolygonBorderMesh m2 = new PolygonBorderMesh(r, height,
							!isClockwise);
					m2.setColor(color);
					root.addChild(m2);
				}
			}
		}
	}

	@Override
	public void onNewGISObjects(GISBlock gisBlock) {

		// Areas are added to the root before streets.
		onNewAreaObjects(gisBlock.getAreas());
		onNewLineObjects(gisBlock.getStreets());
	}

	public void onNewLineObjects(ArrayList<Street> objects) {
		int s = objects.size();
		for (int i = 0; i < s; i++) {
			Street street = objects.get(i);
			Route r = street.getRoute().copy();
			// Shifts the route so the map centre lands at the scene origin.
			r.translate(-center.getCoordX(), -center.getCoordY());
			RouteMesh rm = new RouteMesh(r, GISHelper.getWidth(street));
			rm.setColor(GISHelper.getRGB(street));
			// Lifts the strip by a tenth of its width; a width of 5 gives 0.5 above the ground.
			rm.setPositionY(GISHelper.getWidth(street) / 10f);
			rm.setUseLight(false);
			root.addChild(rm);
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		camera.setPerspective(width, height, viewDistanceNear, viewDistanceFar);
		Shader.setViewPort(width, height);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Matrix.setIdentityM(identityMatrix, 0);
		GISHelper.loadConfig();
		// Compiles the source strings stored by setShader, so a shader must already be set.
		shader.init(vertexShaderCode, fragmentShaderCode);
		// Each surface creation starts an empty root, so meshes added to an earlier root are no
		// longer drawn.
		root = new Group();
		grid = new Grid(200, 200);
		grid.setColor(new float[] { 0.4f, 0.4f, 0.4f });
		grid.setPosition(0, 0, 0);
		grid.setScaleX(2000);
		grid.setScaleZ(2000);
		grid.setUseLight(false);
		{
			// Placed at y = -1, just below the street and area meshes at y of 0 and above.
			earth = new Circle(2000, 20, 1);
			earth.setColor(new float[] { 0.3f, 0.74f, 0.2f });
			earth.setUseLight(false);
			earth.setPosition(0, -1, 0);
			root.addChild(earth);
		}
		{
			sky = new Skybox(2000, 2000, 2000);
			sky.setColor(new float[] { 0, 0.75f, 1f });
			sky.setPosition(0, 0, 0);
			root.addChild(sky);
		}
		Mdv3DFont test = new Mdv3DFont("AAA");
		test.setPosition(0, 10f, 0f);
		test.setScale(20f, 20f, 20f);
		test.setColor(new float[] { 1f, 0, 0 });
		root.addChild(test);
		center = new Odv();
		center.setCoords(4471098.0, 827000.0);
		// Delivered blocks come back through onNewGISObjects and are added to the root just built.
		gisMGr.loadGISObjects(center, 500.0, 500.0, 8, this);

	}

	public void setCamera(Camera camera) {
		this.camera = camera;
	}

	/**
	 * Only stores the shader and its source; compilation waits for onSurfaceCreated.
	 */
	public void setShader(Shader shader, String vertextShaderCode,
			String fragmentShaderCode) {
		this.shader = shader;
		this.vertexShaderCode = vertextShaderCode;
		this.fragmentShaderCode = fragmentShaderCode;
	}

}

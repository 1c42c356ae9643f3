package com.ixvatro.common.opengl.opengl20;

import com.ixvatro.common.opengl.opengl20.camera.Camera;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The meshes of a scene, drawn in the order they were added under one parent matrix. Meshes may be
 * added from another thread while the GL thread draws.
 */
public class Group {

	final List<Mesh> children = new CopyOnWriteArrayList<Mesh>();

	public void addChild(Mesh mesh) {
		children.add(mesh);
	}

	public void draw(float[] matrix, Shader shader, Camera camera, float[] lightVector) {
		for (Mesh child : children) {
			child.draw(matrix, shader, camera, lightVector);
		}
	}
}

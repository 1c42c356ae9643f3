package com.ixvatro.common.opengl.opengl10;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * The objects of an OpenGL ES 1.0 scene, drawn in the order they were added.
 */
public class Group {

	private final List<Cube> children = new ArrayList<Cube>();

	public synchronized void add(Cube cube) {
		children.add(cube);
	}

	public synchronized void clear() {
		children.clear();
	}

	public synchronized void draw(GL10 gl) {
		for (Cube child : children) {
			child.draw(gl);
		}
	}
}

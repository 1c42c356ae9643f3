/*
 * init compiles and links a vertex and a fragment shader into a program and throws
 * IllegalStateException with the GL info log on failure. It caches attribute and uniform locations
 * by name for Mesh.draw. use makes the program current before meshes draw, and clearView resets
 * the colour and depth buffers each frame.
 */
package com.ixvatro.common.opengl.opengl20;

import android.opengl.GLES20;

import java.util.HashMap;
import java.util.Map;

/**
 * An OpenGL ES 2.0 program built from a vertex and a fragment shader; see {@link Mesh#draw} for the
 * attribute and uniform names it must declare.
 */
public class Shader {

	private int program;
	/**
	 * One map serves both attribute and uniform names; a miss queries GL once and stores the
	 * result, including -1 for a name the program lacks.
	 */
	private final Map<String, Integer> locations = new HashMap<String, Integer>();

	public static void setViewPort(int width, int height) {
		GLES20.glViewport(0, 0, width, height);
	}

	public void init(String vertexShaderCode, String fragmentShaderCode) {
		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, vertexShaderCode));
		GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode));
		GLES20.glLinkProgram(program);
		int[] linked = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
		if (linked[0] == 0) {
			throw new IllegalStateException("shader program: " + GLES20.glGetProgramInfoLog(program));
		}
		// Cached locations belong to an earlier program, so they are dropped once a new one is
		// linked.
		locations.clear();
	}

	private static int compile(int type, String code) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, code);
		GLES20.glCompileShader(shader);
		int[] compiled = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
		if (compiled[0] == 0) {
			throw new IllegalStateException("shader: " + GLES20.glGetShaderInfoLog(shader));
		}
		return shader;
	}

	public void use() {
		GLES20.glUseProgram(program);
	}

	public void clearView() {
		GLES20.glClearColor(0f, 0f, 0f, 1f);
		// Depth testing is enabled and the depth buffer is cleared with the colour buffer, so
		// nearer surfaces hide farther ones whatever the draw order.
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
	}

	int attribute(String name) {
		Integer location = locations.get(name);
		if (location == null) {
			location = GLES20.glGetAttribLocation(program, name);
			locations.put(name, location);
		}
		return location;
	}

	int uniform(String name) {
		Integer location = locations.get(name);
		if (location == null) {
			location = GLES20.glGetUniformLocation(program, name);
			locations.put(name, location);
		}
		return location;
	}
}

// Stands in for the device's OpenGL ES 2.0 (android.opengl.GLES20 behind libGDX's GL20, and the GL10 handed to
// GLSurfaceView renderers), which these hosts lack: a GL that draws nothing. It hands out fresh object names and a
// location for every uniform and attribute asked for, reports shaders compiled and linked and frame buffers
// complete, answers the limits that libGDX asks for, and reads back nothing but zeros; every other call does
// nothing.
package com.badlogic.gdx.backends.headless.mock.graphics;

import com.badlogic.gdx.graphics.GL20;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;

public class MockGL20 implements InvocationHandler {
	private final AtomicInteger names = new AtomicInteger();

	public static GL20 create() {
		return (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[]{GL20.class}, new MockGL20());
	}

	public static GL10 createGL10() {
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, new MockGL20());
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		final String name = method.getName();
		switch (name) {
			case "glGenBuffer": case "glGenTexture": case "glGenFramebuffer": case "glGenRenderbuffer":
			case "glCreateShader": case "glCreateProgram": case "glGetUniformLocation": case "glGetAttribLocation":
				// Locations come from the same counter as object names, so asking twice for one
				// uniform gives two different locations and a name the shader lacks still gets
				// one, where a real GL repeats the location and answers -1 for unknown names.
				return names.incrementAndGet();
			case "glGenBuffers": case "glGenTextures": case "glGenFramebuffers": case "glGenRenderbuffers":
				for (int i = 0; i < (Integer) args[0] && args[1] instanceof IntBuffer; i++) {
					((IntBuffer) args[1]).put(((IntBuffer) args[1]).position() + i, names.incrementAndGet());
				}
				return null;
			case "glGetShaderiv": case "glGetProgramiv":
				put(args[2], (Integer) args[1] == GL20.GL_COMPILE_STATUS || (Integer) args[1] == GL20.GL_LINK_STATUS ? 1 : 0);
				return null;
			case "glGetIntegerv":
				put(args[1], limit((Integer) args[0]));
				return null;
			case "glCheckFramebufferStatus":
				return GL20.GL_FRAMEBUFFER_COMPLETE;
			case "glGetString":
				return (Integer) args[0] == GL20.GL_VERSION ? "OpenGL ES 2.0 stand-in" : (Integer) args[0] == GL20.GL_EXTENSIONS ? "" : "stand-in";
			case "hashCode":
				return System.identityHashCode(proxy);
			case "equals":
				return proxy == args[0];
			case "toString":
				return "MockGL20";
		}
		final Class<?> type = method.getReturnType();
		return type == boolean.class ? Boolean.FALSE : type == int.class ? 0 : type == float.class ? 0f : type == String.class ? "" : null;
	}

	private static int limit(int name) {
		switch (name) {
			case GL20.GL_MAX_TEXTURE_SIZE:
				return 2048;
			case GL20.GL_MAX_TEXTURE_IMAGE_UNITS: case GL20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS: case GL20.GL_MAX_VERTEX_ATTRIBS:
				return 8;
			default:
				// Any other limit, such as GL_MAX_VERTEX_UNIFORM_VECTORS, reads 0, where a real ES
				// 2.0 GL reports at least its required minimum.
				return 0;
		}
	}

	private static void put(Object buffer, int value) {
		if (buffer instanceof IntBuffer) {
			((IntBuffer) buffer).put(((IntBuffer) buffer).position(), value);
		} else if (buffer instanceof int[]) {
			((int[]) buffer)[0] = value;
		}
	}
}

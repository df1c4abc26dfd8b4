package com.galvera.Galvera.encoding;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

import com.galvera.Galvera.device.GalveraDeviceLog;

import java.util.HashMap;

/*
 * An encoder's input surface as an EGL window surface, drawn to with a context that shares the
 * objects of the game's EGL context. There is one per game context.
 */
@SuppressLint("NewApi")
@TargetApi(18)
public class InputSurface {

	/**
	 * EGL_RECORDABLE_ANDROID: the config can feed a video encoder.
	 */
	private static final int EGL_RECORDABLE_ANDROID = 0x3142;

	/**
	 * Keyed by the game's context; every access synchronizes on the map.
	 */
	private static final HashMap<EGLContext, InputSurface> instances = new HashMap<EGLContext, InputSurface>();

	private EGLDisplay _display = null;
	private EGLContext _context = null;
	private EGLSurface _surface = null;
	private Surface _codecSurface = null;

	/**
	 * What was current on the thread before makeCurrent, given back by swapBuffers.
	 */
	private EGLDisplay _savedDisplay = null;
	private EGLSurface _savedDraw = null;
	private EGLSurface _savedRead = null;
	private EGLContext _savedContext = null;

	private InputSurface(EGLContext sharedContext, Surface surface) {
		_codecSurface = surface;
		// The default display, the one the game uses, which is why removeInstance does not
		// terminate it.
		_display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		if (!EGL14.eglInitialize(_display, version, 0, version, 1)) {
			throw new RuntimeException("eglInitialize failed");
		}

		// The context must speak the client version of the context it shares objects with.
		int[] clientVersion = new int[1];
		EGL14.eglQueryContext(_display, sharedContext, EGL14.EGL_CONTEXT_CLIENT_VERSION, clientVersion, 0);
		// A version of 3 or more gives 3; anything less, including a failed query that leaves 0,
		// gives 2.
		int glVersion = clientVersion[0] >= 3 ? 3 : 2;

		int[] configAttributes = {
			EGL14.EGL_RED_SIZE, 8,
			EGL14.EGL_GREEN_SIZE, 8,
			EGL14.EGL_BLUE_SIZE, 8,
			EGL14.EGL_RENDERABLE_TYPE, glVersion == 3 ? EGLExt.EGL_OPENGL_ES3_BIT_KHR : EGL14.EGL_OPENGL_ES2_BIT,
			EGL_RECORDABLE_ANDROID, 1,
			EGL14.EGL_NONE
		};
		EGLConfig[] configs = new EGLConfig[1];
		int[] configCount = new int[1];
		// Only one config is asked for; none matching is a failure.
		if (!EGL14.eglChooseConfig(_display, configAttributes, 0, configs, 0, 1, configCount, 0) || configCount[0] < 1) {
			throw new RuntimeException("No recordable EGL config");
		}

		int[] contextAttributes = { EGL14.EGL_CONTEXT_CLIENT_VERSION, glVersion, EGL14.EGL_NONE };
		// Sharing the game's context lets this surface draw with the game's textures and buffers.
		_context = EGL14.eglCreateContext(_display, configs[0], sharedContext, contextAttributes, 0);
		checkEglError("eglCreateContext");

		int[] surfaceAttributes = { EGL14.EGL_NONE };
		_surface = EGL14.eglCreateWindowSurface(_display, configs[0], surface, surfaceAttributes, 0);
		checkEglError("eglCreateWindowSurface");
	}

	private static void checkEglError(String call) {
		int error = EGL14.eglGetError();
		if (error != EGL14.EGL_SUCCESS) {
			throw new RuntimeException(call + " failed: EGL error 0x" + Integer.toHexString(error));
		}
	}

	public static InputSurface getInstance(EGLContext eglContext) {
		synchronized (instances) {
			return instances.get(eglContext);
		}
	}

	/**
	 * Returns false when the context already has one or EGL refuses the surface.
	 */
	public static boolean createInstance(EGLContext eglContext, Surface surface) {
		synchronized (instances) {
			if (instances.containsKey(eglContext)) {
				return false;
			}
			try {
				// The constructor throws on any EGL failure, so a failed surface never gets an
				// entry.
				instances.put(eglContext, new InputSurface(eglContext, surface));
			} catch (RuntimeException e) {
				GalveraDeviceLog.error("Couldn't create input surface: " + e.getMessage());
				return false;
			}
		}
		return true;
	}

	/**
	 * Drops the context's input surface and releases its EGL objects and the codec surface. The
	 * display is shared with the game, so it is not terminated.
	 */
	public static void removeInstance(EGLContext eglContext) {
		InputSurface inputSurface;
		synchronized (instances) {
			inputSurface = instances.remove(eglContext);
		}
		// The EGL objects are released outside the lock, after the entry is gone, so no other
		// thread can find a half-released surface.
		if (inputSurface != null) {
			EGL14.eglDestroySurface(inputSurface._display, inputSurface._surface);
			EGL14.eglDestroyContext(inputSurface._display, inputSurface._context);
			if (inputSurface._codecSurface != null) {
				inputSurface._codecSurface.release();
			}
		}
	}

	/**
	 * Makes this surface the thread's draw target, remembering what was current.
	 */
	public boolean makeCurrent() {
		// What was current may be nothing; swapBuffers then leaves this surface current.
		_savedDisplay = EGL14.eglGetCurrentDisplay();
		_savedDraw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
		_savedRead = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
		_savedContext = EGL14.eglGetCurrentContext();
		return EGL14.eglMakeCurrent(_display, _surface, _surface, _context);
	}

	/**
	 * Hands the drawn frame to the encoder, then gives the thread back what was current before
	 * makeCurrent.
	 */
	public boolean swapBuffers() {
		boolean swapped = EGL14.eglSwapBuffers(_display, _surface);
		// Restored only when a context was current before makeCurrent.
		if (_savedContext != null && !_savedContext.equals(EGL14.EGL_NO_CONTEXT)) {
			EGL14.eglMakeCurrent(_savedDisplay, _savedDraw, _savedRead, _savedContext);
		}
		// Cleared so a second swap without makeCurrent doesn't restore stale state.
		_savedContext = null;
		return swapped;
	}

	/**
	 * The frame's time in microseconds, as the encoder's buffers take it; EGL wants nanoseconds.
	 */
	public void setPresentationTime(long timestampUs) {
		// 33333 µs becomes 33333000 ns.
		EGLExt.eglPresentationTimeANDROID(_display, _surface, timestampUs * 1000);
	}
}

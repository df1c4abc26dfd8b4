/*
 * Writes encoded media samples to a file through a muxer class chosen at runtime by reflection:
 * the platform android.media.MediaMuxer, or a bundled class of the same shape. prepareMuxer must
 * succeed first, because it finds the class and its (String, int) constructor and stores the
 * instance in _muxer, which every other method dereferences. Each wrapper looks its method up by
 * name on first use and caches the Method object. Lookup and invocation failures become log
 * entries and a false or -1 result instead of exceptions. For the platform muxer, tracks are added
 * before start, samples are written between start and stop, and release comes last.
 */
package com.galvera.Galvera.encoding;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.galvera.Galvera.device.GalveraDeviceLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

@TargetApi(16)
public class GalveraMuxer {

	/**
	 * Class chosen by prepareMuxer; it stays set across calls, so a second call with
	 * useGalveraMuxer true still keeps an earlier platform class.
	 */
	@SuppressWarnings("rawtypes")
	private Class _muxerCls = null;
	
	@SuppressWarnings("rawtypes")
	private Constructor _constructor = null;
	
	/**
	 * Each is resolved lazily by the wrapper of the same name and reused on later calls.
	 */
	private Method _startMethod = null;
	private Method _stopMethod = null;
	private Method _releaseMethod = null;
	private Method _addTrackMethod = null;
	private Method _writeSampleDataMethod = null;
	
	/**
	 * Muxer instance; null until prepareMuxer has constructed it.
	 */
	private Object _muxer = null;
	private String _fileName = null;
	
	public GalveraMuxer(String fileName){
		_fileName = fileName;
	}
	
	/**
	 * Prefers the platform MediaMuxer and falls back to the bundled com.galvera class when asked
	 * to or when the platform class is missing.
	 */
	public boolean prepareMuxer(boolean useGalveraMuxer){
		
		if(useGalveraMuxer == false){
			try {
				_muxerCls = Class.forName("android.media.MediaMuxer");
			} catch (Exception e){ }
		}
		
		if(_muxerCls == null){
			try {
				_muxerCls = Class.forName("com.galvera.Galvera.encoding.MediaMuxer");
			} catch (Exception e) { }
		}
		
		if(_muxerCls == null){
			GalveraDeviceLog.warning("Could not find muxer");
			return false;
		}
		
		/*
		 * Lets find the right constructor...
		 */
		if(_muxerCls != null){
			try {
				// Both muxer classes must declare a (String, int) constructor;
				// getDeclaredConstructor also finds non-public ones, which setAccessible then
				// opens.
				_constructor = _muxerCls.getDeclaredConstructor( new Class[] { String.class, int.class } );
			} catch (Exception e) {
				GalveraDeviceLog.error("Couldn't find proper constructor");
				return false;
			}
			
			if(_constructor != null){
				
				_constructor.setAccessible(true);
				
				
				/*
				 * ...and create a muxer instance with it
				 */
				try {
					// The file name goes in as the String argument, and the int argument is fixed
					// at 0 for either class.
					_muxer = _constructor.newInstance(_fileName,0);
				} catch (Exception e) {
					GalveraDeviceLog.error("Couldn't instantiate muxer " + _constructor.getName());
					return false;
				}
			}
			
			// A constructor call that returned normally always yields a non-null instance, so this
			// is the success path.
			if(_muxer != null) return true;
		}
		
		return false;
	}

	/**
	 * Methods are looked up by name on the actual muxer instance and cached, so the same code
	 * drives either muxer class. This assumes prepareMuxer succeeded, because _muxer is
	 * dereferenced here. Returns whether the muxer started.
	 */
	public boolean start() {
		if( _startMethod == null ){
			try {
				// getMethod searches public methods only, including inherited ones.
				_startMethod = _muxer.getClass().getMethod("start");
			} catch (Exception e) {
				GalveraDeviceLog.warning("Couldn't find method 'start': " + e.getMessage());
			}
		}
		
		/*
		 * Start the muxer
		 */
		if( _startMethod != null ) {
			try {
				_startMethod.setAccessible(true);
				_startMethod.invoke(_muxer);
				return true;
			} catch (IllegalArgumentException e) {
				GalveraDeviceLog.error("IllegalArgumentException: " + e.getCause().getMessage());
			} catch (IllegalAccessException e) {
				GalveraDeviceLog.error("IllegalAccessException" + e.getCause().getMessage());
			} catch (InvocationTargetException e) {
				GalveraDeviceLog.error("InvocationTargetException: " + e.getCause().getMessage());
			}
		}
		// Reached when the method is missing or invocation failed; the failure has already been
		// logged.
		return false;
	}
	
	/**
	 * Returns true only when the underlying stop call completed without throwing; release follows
	 * the same pattern.
	 */
	public boolean stop() {
		boolean ret = false;
		
		if( _stopMethod == null ){
			try {
				_stopMethod = _muxer.getClass().getMethod("stop");
			} catch (Exception e) {
				GalveraDeviceLog.warning("Couldn't find method 'stop': " + e.getMessage());
			}
		}
		
		if( _stopMethod != null ) {
			try {
				_stopMethod.invoke(_muxer);
				ret = true;
			} catch (IllegalArgumentException e) {
				GalveraDeviceLog.error("IllegalArgumentException");
			} catch (IllegalAccessException e) {
				GalveraDeviceLog.error("IllegalAccessException");
			} catch (InvocationTargetException e) {
				GalveraDeviceLog.error("InvocationTargetException: " + e.getCause().getMessage());
			}
		}
		
		return ret;
	}
	
	public boolean release() {
		boolean ret = false;
		
		if( _releaseMethod == null ){
			try {
				_releaseMethod = _muxer.getClass().getMethod("release");
			} catch (Exception e) {
				GalveraDeviceLog.warning("Couldn't find method 'release': " + e.getMessage());
			}
		}
		
		if( _releaseMethod != null ) {
			try {
				_releaseMethod.invoke(_muxer);
				ret = true;
			} catch (IllegalArgumentException e) {
				GalveraDeviceLog.error("IllegalArgumentException");
			} catch (IllegalAccessException e) {
				GalveraDeviceLog.error("IllegalAccessException");
			} catch (InvocationTargetException e) {
				GalveraDeviceLog.error("InvocationTargetException: " + e.getCause().getMessage());
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns -1, which is no track index, if lookup or invocation fails.
	 */
	public int addTrack(MediaFormat mediaFormat) {
		int ret = -1;
		
		if(_addTrackMethod == null ){
			try {
				_addTrackMethod = _muxer.getClass().getMethod("addTrack",MediaFormat.class);
			} catch (Exception e) {
				GalveraDeviceLog.warning("Couldn't find method 'addTrack': " + e.getMessage());
			}
		}
		
		if( _addTrackMethod != null ) {
			try {
				// The reflected call returns a boxed Integer, unboxed here into the track index
				// that writeSampleData later takes.
				ret = ((Integer) _addTrackMethod.invoke(_muxer,mediaFormat)).intValue();
			} catch (IllegalArgumentException e) {
				GalveraDeviceLog.error("IllegalArgumentException");
			} catch (IllegalAccessException e) {
				GalveraDeviceLog.error("IllegalAccessException");
			} catch (InvocationTargetException e) {
				GalveraDeviceLog.error("InvocationTargetException: " + e.getCause().getMessage());
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns nothing: invocation failures are logged, and a failed method lookup leaves no log
	 * entry, so callers cannot tell whether a sample was written.
	 */
	public void writeSampleData(int trackIndex, ByteBuffer encodedData, MediaCodec.BufferInfo bufferInfo) {
		
		if( _writeSampleDataMethod == null ){
			try {
				_writeSampleDataMethod = _muxer.getClass().getMethod("writeSampleData", new Class[] { int.class, ByteBuffer.class, MediaCodec.BufferInfo.class });
			} catch (Exception e) { }
		}
		
		if( _writeSampleDataMethod != null ) {

			try {
				_writeSampleDataMethod.setAccessible(true);
				_writeSampleDataMethod.invoke(_muxer, trackIndex, encodedData, bufferInfo);
			} catch (IllegalArgumentException e) {
				GalveraDeviceLog.error("IllegalArgumentException");
			} catch (IllegalAccessException e) {
				GalveraDeviceLog.error("IllegalAccessException");
			} catch (InvocationTargetException e) {
				GalveraDeviceLog.error("InvocationTargetException: " + e.getCause().getMessage());
			}
		}
	}
}

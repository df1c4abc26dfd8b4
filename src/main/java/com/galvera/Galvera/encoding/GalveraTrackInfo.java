/*
 * Wraps one MediaCodec encoder for a video or an audio track and keeps that track's timing and
 * end-of-stream state behind getters and setters. The expected call order is init, which builds
 * the MediaFormat from GalveraCodecInfo and GalveraNativeBridge values, then configure. When video
 * uses an input surface, createSurface runs next on the GL thread. Then come start, repeated
 * getInputBuffer, queueInputBuffer and resetInputIndex calls, signalEos, stop and release. In
 * surface mode frames reach the codec by swapping an InputSurface tied to the current EGL context,
 * while getInputBuffer returns a dummy buffer so both modes share one loop.
 */
package com.galvera.Galvera.encoding;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.view.Surface;

import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.device.GalveraDeviceLog;

import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/*
 * Contains information about an encoding track.
 */
@SuppressLint("NewApi")
@TargetApi(16)
public class GalveraTrackInfo {
	
	/**
	 * Track kinds accepted by init and testConfiguration; _type keeps -1 until init sees one of
	 * them.
	 */
	public static final int TYPE_VIDEO = 0;
	public static final int TYPE_AUDIO = 1;
	
	private int _index = 0;
	private int _type = -1;
	private boolean _prepared = false;
	private MediaCodec _encoder = null;
	private MediaCodec.BufferInfo _info = null;
	private ByteBuffer[] _inputBuffers = null;
	private ByteBuffer[] _outputBuffers = null;
	/**
	 * Index of the codec input buffer currently held; -1 means none, and surface mode pins it to
	 * 0.
	 */
	private int _inputIndex = -1;
	private MediaFormat _format = null;
	/**
	 * Format object built by init; configure points _format back at it, discarding anything passed
	 * to setFormat since.
	 */
	private MediaFormat _formatSaved = null;
	private MediaCodecInfo _codecInfo = null;
	private String _mimeType = null;
	/**
	 * -1 marks each timestamp as unset.
	 */
	private long _firstTimestamp = -1;
	private long _lastTimestamp = -1;
	private long _lastEncodedTimestamp = -1;
	private long _deltaTimestamp = 0;
	private boolean _eosSignaled = false;
	private boolean _eosReached = false;
	private boolean _seenSyncFrame = false;
	private WeakReference<GalveraEncoder> _galveraEncoder = null;
	private Object _sync = new Object();
	
	/**
	 * Set by init from the bridge key encoder-has-surface, for video only; audio stays in buffer
	 * mode.
	 */
	private boolean _useInputSurface = false;
	// Set by createSurface on another thread while start waits for it.
	private volatile InputSurface _inputSurface = null;
	private ByteBuffer _inputSurfaceDummy = null;
	
	public GalveraTrackInfo(GalveraEncoder encoder) {
		if(_galveraEncoder == null && encoder != null) {
			_galveraEncoder = new WeakReference<GalveraEncoder>(encoder);
		}
	}

	/**
	 * Probes a track type by running init, configure, configureSurface and release on a throwaway
	 * instance. Nothing is returned; only bridge keys and log entries remain as side effects.
	 */
	public static void testConfiguration(int type) {
		try {
			GalveraTrackInfo tmp = new GalveraTrackInfo(null);
			if(tmp != null) {
				if( tmp.init(type) == false ) {
					return;
				}
				tmp.setPrepared(false);
				tmp.configure();
				tmp.configureSurface();
				tmp.release();
			}
		} catch (Exception e) {
			GalveraDeviceLog.debug(e.toString());
		}
	}
	
	public boolean init(int type) {
		// Width, height, color format, stride and slice height default to 0 unless the bridge
		// supplies them; bitrate defaults to 3072000, frame rate to 30 and key-frame interval to
		// 1.
		if(type == GalveraTrackInfo.TYPE_VIDEO) {
			_type = type;
			
			_useInputSurface = GalveraNativeBridge.getBoolean("encoder-has-surface",false);
			
			if(GalveraCodecInfo.videoCodec != null && GalveraCodecInfo.videoCodec.codec != null) {
				_codecInfo = GalveraCodecInfo.videoCodec.codec;
				_mimeType = GalveraCodecInfo.videoCodec.mimeType;
			} else {
				GalveraDeviceLog.warning("Unable to find an appropriate codec for video");
				return false;
			}
			
			_format = MediaFormat.createVideoFormat(_mimeType, GalveraNativeBridge.getInt("width", 0), GalveraNativeBridge.getInt("height", 0));
		
		
			_format.setInteger(MediaFormat.KEY_COLOR_FORMAT, GalveraNativeBridge.getInt("color-format", 0));
			_format.setInteger(MediaFormat.KEY_BIT_RATE, GalveraNativeBridge.getInt("bitrate",3072000));
			_format.setInteger(MediaFormat.KEY_FRAME_RATE, GalveraNativeBridge.getInt("frame-rate", 30));
			_format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, GalveraNativeBridge.getInt("i-frame-interval", 1));
			_format.setInteger("stride", GalveraNativeBridge.getInt("stride", 0) );
			_format.setInteger("slice-height", GalveraNativeBridge.getInt("slice-height", 0) );
			
		} else if(type == GalveraTrackInfo.TYPE_AUDIO) {
			_type = type;
			// Audio takes only sample rate (default 44100) and channel count (default 2) from the
			// bridge; the AAC profile, 64000 bitrate and 16384 maximum input size are fixed.
			if(GalveraCodecInfo.audioCodec != null && GalveraCodecInfo.audioCodec.codec != null) {
				_codecInfo = GalveraCodecInfo.audioCodec.codec;
				_mimeType = GalveraCodecInfo.audioCodec.mimeType;
			} else {
				GalveraDeviceLog.warning("Unable to find an appropriate codec for audio");
				return false;
			}
			
			_format = MediaFormat.createAudioFormat(_mimeType, GalveraNativeBridge.getInt("sample-rate", 44100), GalveraNativeBridge.getInt("channel-count", 2));
			_format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectHE);
			_format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
			_format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384); 
		} else {
			return false;
		}
		
		GalveraDeviceLog.info("Initialized: type=" + _type + " codec=" + _codecInfo.getName() + " format=" + _format);
		_formatSaved = _format;
		
		return true;
	}
	
	public boolean configure() {
		try {
			// The codec is created only once; later calls reconfigure the existing instance.
			if(_encoder == null) _encoder = MediaCodec.createByCodecName(_codecInfo.getName());
			_format = _formatSaved;
			_encoder.configure(_format,null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			if(useInputSurface() == true) {
				// Tells the native side through this key that a surface may now be created;
				// createSurface sets it back to false.
				GalveraNativeBridge.setBoolean("ready-for-surface",true);
			}
		} catch (Exception e) {
			GalveraDeviceLog.debug("Error configuring " + _type + " MediaCodec: " + e.getCause() + ", " + e.getMessage());
			return false;
		}
		return true;
	}
	
	/**
	 * Probe counterpart of createSurface, used by testConfiguration: the surface is published
	 * under evaluate-surface, the key is removed and the surface released at once, so nothing is
	 * kept.
	 */
	public boolean configureSurface() {
		try {
			if(useInputSurface() == true) {
				Surface surface = _encoder.createInputSurface();
				if(surface != null) {
					GalveraNativeBridge.setObject("evaluate-surface", surface);
					GalveraNativeBridge.removeKey("evaluate-surface");
					surface.release();
				}
			}
		} catch (Exception e) {
			GalveraDeviceLog.error("Error configuring surface " + _type + " MediaCodec: " + e.getCause() + ", " + e.getMessage());
			return false;
		}
		return true;
	}
	
	public boolean createSurface() {
		try {
			if(useInputSurface() == true) {
				// MediaCodec allows createInputSurface only after configure and before start,
				// which is why start waits for _inputSurface.
				Surface surface = _encoder.createInputSurface();
				// Must run on a thread with a current EGL context, since the InputSurface is
				// registered under that context; a stale instance for the same context is removed
				// first.
				EGLContext eglContext = EGL14.eglGetCurrentContext();
				if(InputSurface.getInstance(eglContext) != null ) {
					InputSurface.removeInstance(eglContext);
				}
				InputSurface.createInstance(eglContext,surface);
				_inputSurface = InputSurface.getInstance(eglContext);
				_inputSurfaceDummy = ByteBuffer.allocateDirect(512); // Just a dummy buffer to keep consistency with code.
				GalveraNativeBridge.setBoolean("ready-for-surface",false);
			}
		} catch (Exception e) {
			GalveraDeviceLog.error("Error creating surface " + _type + " MediaCodec: " + e.getCause() + ", " + e.getMessage());
			return false;
		}
		return true;
	}
	
	public boolean start() {
		
		if(useInputSurface() == true) {
			// Surface mode polls for createSurface on the other thread: up to 100 checks 15 ms
			// apart, about 1.5 s, after which the encoder starts even if no surface arrived; an
			// interrupt ends the wait early.
			int counter = 0;
			int sleepTime = 15;
			while(_inputSurface == null && counter < 100) {
				GalveraDeviceLog.debug("WAITING inputSurface");
				++counter;
				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
					GalveraDeviceLog.debug("Sleep was interrupted");
					break;
				}
			}
		}
		
		try {
			_encoder.start();
		} catch (Exception e) {
			GalveraDeviceLog.debug("Error starting " + _type + " encoder: " + e.getCause() + ", " + e.getMessage());
			return false;
		}
		
		// Buffer arrays are captured once here; getInputBuffer indexes _inputBuffers directly, and
		// setOutputBuffers can replace the output array later.
		_inputBuffers = _encoder.getInputBuffers();
		_outputBuffers = null;
		try {
			_outputBuffers= _encoder.getOutputBuffers();
		} catch (Exception e){
			GalveraDeviceLog.debug("Weird error while getting outputbuffers from encoder");
			return false;
		}
		_info = new MediaCodec.BufferInfo();
		
		setEosSignaled(false);
		setEosReached(false);
		setSeenSyncFrame(false);
		setFirstTimestamp(-1);
		setLastTimestamp(-1);
		setLastEncodedTimestamp(-1);
		
		return true;
	}
	
	
	/**
	 * Timestamps must strictly increase: with lastTimestamp 1000, an input at 1000 or lower is
	 * logged and dropped. In buffer mode unsignedSize goes to the codec as the offset and
	 * sampleSize as the size. In surface mode the surface content is stamped and swapped, or end
	 * of input is signaled. _inputIndex is not cleared here, so callers use resetInputIndex before
	 * the next getInputBuffer.
	 */
	public void queueInputBuffer( int inputBufferId, int unsignedSize, int sampleSize, long currentTimeStamp, int sampleFlags ) {
		
		if(_encoder != null && !getEosSignaled()) {
			
			synchronized(_sync) {
				try {
					if(getLastTimestamp() < currentTimeStamp) {
						if(useInputSurface() == true ) {
							if(_inputSurface != null) {
								_inputSurface.setPresentationTime(currentTimeStamp);
								if(sampleFlags == MediaCodec.BUFFER_FLAG_END_OF_STREAM ) {
									_encoder.signalEndOfInputStream();
								} else {
									_inputSurface.swapBuffers();
								}
								setLastTimestamp(currentTimeStamp);
							}
						} else {
							_encoder.queueInputBuffer(inputBufferId, unsignedSize, sampleSize, currentTimeStamp, sampleFlags);
							setLastTimestamp(currentTimeStamp);
						}
					} else {
						GalveraDeviceLog.debug("queueInputBuffer " + _type + " timeStamp invalid: " + getLastTimestamp() + " > " + currentTimeStamp);
					}
				} catch (Exception e) {
					GalveraDeviceLog.debug("queueInputBuffer " + _type  + " MediaCodec: " + e.getCause() + ", " + e.getMessage());
				}
			}
		} else if(getEosSignaled()) {
			GalveraDeviceLog.debug("queueInputBuffer " + _type + " EOS was already signaled");
		}
	}
	
	public boolean signalEos() {
		
		// Runs only after at least one input was queued, and only once; otherwise it returns true
		// without doing anything.
		if(_encoder != null && _lastTimestamp != -1 && !getEosSignaled()) {
			try {
				if(useInputSurface()) {
					_inputIndex = 0;
				} else {
					// Waits up to 10000 microseconds for a free input buffer; a negative result
					// means none came, and EOS is then not signaled.
					_inputIndex = _encoder.dequeueInputBuffer(10000);
				}
			} catch (Exception e) {
				GalveraDeviceLog.debug("dequeueInputBuffer " + _type + " MediaCodec: " + e.getCause() + ", " + e.getMessage());
				return false;
			}
			
			if(_inputIndex >= 0) {
				
				try {
					// The empty EOS input is stamped 100000 after the last timestamp, so 2000000
					// becomes 2100000 and stays above it. queueInputBuffer catches codec errors
					// itself, so EOS is marked signaled once it returns.
					queueInputBuffer(_inputIndex,0,0,_lastTimestamp + 100000,MediaCodec.BUFFER_FLAG_END_OF_STREAM);
					setEosSignaled(true);
				} catch (Exception e) {
					GalveraDeviceLog.debug("Error queuing empty last frame!");
					return false;
				}
				
				GalveraDeviceLog.debug("Flushing " + _type + " encoder: firstTimestamp=" + _firstTimestamp + " lastTimestamp=" + _lastTimestamp);
			} else {
				GalveraDeviceLog.debug("Flushing " + _type + " encoder: _inputIndex not valid: " + _inputIndex);
			}
		}
			
		return true;
	}
	
	public boolean stop() {
		if(_encoder != null) {
			_encoder.stop();
			_inputIndex = -1;
		}
		
		return true;
	}
	
	public boolean release() {
		if(_encoder != null){
			_encoder.release();
			_encoder = null;
		}
		// Only the reference is dropped; the InputSurface stays registered for its EGL context
		// until createSurface removes it on that context.
		if(_inputSurface != null) {
			GalveraDeviceLog.debug("_inputSurface set to null with actual release postponed");
			_inputSurface = null;
		}
		if(_inputSurfaceDummy != null) {
			_inputSurfaceDummy = null;
		}
		return true;
	}
	
	
	public ByteBuffer getInputBuffer() {
		try {
			// In surface mode the result is null until createSurface has run; otherwise the
			// surface is made current for drawing and the dummy buffer is returned.
			if(useInputSurface()) {
				if(_inputSurface == null) {
					return null;
				} else {
					_inputSurface.makeCurrent();
					return _inputSurfaceDummy;
				}
			} else {
				
				// A buffer dequeued earlier and not yet cleared by resetInputIndex is handed out
				// again; otherwise the codec gets 10 ms to supply one.
				if(_inputIndex < 0) _inputIndex = _encoder.dequeueInputBuffer(10000);
				
				if(_inputIndex >= 0) {
					
					// The array from start is indexed directly, and clear then resets position to
					// 0 and limit to capacity so the caller writes from the start.
					ByteBuffer buffer = _inputBuffers[_inputIndex];
					
					((Buffer) buffer).clear();
					
					return buffer;
				}
			}
		} catch(Exception e) {
			GalveraDeviceLog.debug("dequeueInputBuffer " + _type + " MediaCodec: " + e.getCause() + ", " + e.getMessage());
		}
		
		return null;
	}

	public boolean isPrepared() {
		return _prepared;
	}
	
	public boolean useInputSurface() {
		return _useInputSurface;
	}
	
	public void setPrepared(boolean prepared) {
		_prepared = prepared;
	}
	
	public int getIndex() {
		return _index;
	}
	
	public void setIndex(int index) {
		_index = index;
	}
	
	public MediaFormat getFormat() {
		return _format;
	}
	
	public void setFormat(MediaFormat format) {
		_format = format;
	}

	public int getInputIndex() {
		
		if(useInputSurface() == true) {
			_inputIndex = 0;
		}
		
		return _inputIndex;
	}
	
	public void resetInputIndex() {
		_inputIndex = -1;
	}
	
	public long getFirstTimestamp() {
		return _firstTimestamp;
	}

	public void setFirstTimestamp(long first) {
		_firstTimestamp = first;
	}
	
	public long getLastTimestamp() {
		return _lastTimestamp;
	}

	public void setLastTimestamp(long last) {
		
		if(getFirstTimestamp() == -1) {
			setFirstTimestamp(last);
		}
		
		_lastTimestamp = last;
	}
	
	public long getLastEncodedTimestamp() {
		return _lastEncodedTimestamp;
	}

	public void setLastEncodedTimestamp(long lastEncoded) {
		_lastEncodedTimestamp = lastEncoded;
	}
	
	public long getDeltaTimestamp() {
		return _deltaTimestamp;
	}
	
	public void setDeltaTimestamp(long timestamp) {
		// Both branches leave _deltaTimestamp equal to the argument: from 0, setting 500 gives
		// 500, and then setting 800 adds a diff of 300, giving 800.
		if(_deltaTimestamp == 0){
			_deltaTimestamp += timestamp;
		} else {
			long diff = timestamp - _deltaTimestamp;
			_deltaTimestamp += diff;
		}
	}
	
	public boolean getEosSignaled() {
		return _eosSignaled;
	}
	
	public void setEosSignaled(boolean eosSignaled) {
		_eosSignaled = eosSignaled;
	}

	public boolean getEosReached() {
		return _eosReached;
	}
	
	public void setEosReached(boolean eosReached) {
		_eosReached = eosReached;
	}

	public boolean getSeenSyncFrame() {
		return _seenSyncFrame;
	}

	public void setSeenSyncFrame(boolean seenSyncFrame) {
		_seenSyncFrame = seenSyncFrame;
	}
	
	public MediaCodec getEncoder() {
		return _encoder;
	}

	public MediaCodec.BufferInfo getBufferInfo() {
		return _info;
	}

	public ByteBuffer[] getInputBuffers() {
		return _inputBuffers;
	}

	public ByteBuffer[] getOutputBuffers() {
		return _outputBuffers;
	}
	
	public void setOutputBuffers(ByteBuffer[] outputBuffers) {
		_outputBuffers = outputBuffers;
	}
	
	public int getType() {
		return _type;
	}
}

package com.galvera.Galvera.encoding;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.galvera.Galvera.communication.IGalveraEncoderListener;
import com.galvera.Galvera.data.session.GalveraSession;
import com.galvera.Galvera.data.session.GalveraSessionItemIdentifier;
import com.galvera.Galvera.device.GalveraDeviceLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

/*
 * Encodes one recording of a session: its tracks' output is muxed into a new item of the session.
 * Instances live in numbered slots, one per recording.
 */
@SuppressLint("NewApi")
@TargetApi(16)
public class GalveraEncoder {

	/**
	 * Keyed by slot id; every access synchronizes on the map.
	 */
	private static final HashMap<Integer, GalveraEncoder> instances = new HashMap<Integer, GalveraEncoder>();

	/**
	 * How long a stopping encoder waits for its tracks' end of stream to come out.
	 */
	private static final long EOS_TIMEOUT_MS = 3000;

	private final int _id;
	private GalveraSession _session = null;
	private IGalveraEncoderListener _listener = null;
	private final ArrayList<GalveraTrackInfo> _tracks = new ArrayList<GalveraTrackInfo>();
	private GalveraMuxer _muxer = null;
	private boolean _muxerStarted = false;
	/**
	 * Non-null from a successful start until stopEncoder has joined it, so it also marks a running
	 * encoder.
	 */
	private Thread _drainThread = null;
	/**
	 * 0 while encoding; once stopping, the time after which the drain gives up waiting.
	 */
	private volatile long _stopDeadline = 0;

	private GalveraEncoder(int id) {
		_id = id;
	}

	public static GalveraEncoder getInstance(int id) {
		synchronized (instances) {
			return instances.get(id);
		}
	}

	/**
	 * Fails when the slot is taken or the device has no video encoder to record with.
	 */
	public static boolean createInstance(int id) {
		if (GalveraCodecInfo.videoCodec == null) {
			GalveraDeviceLog.warning("No video encoder, can't create encoder " + id);
			return false;
		}
		synchronized (instances) {
			if (instances.containsKey(id)) {
				return false;
			}
			instances.put(id, new GalveraEncoder(id));
		}
		return true;
	}

	public void removeInstance() {
		synchronized (instances) {
			// Only removes the slot if it still holds this encoder, so a newer encoder in the same
			// slot is kept.
			if (instances.get(_id) == this) {
				instances.remove(_id);
			}
		}
	}

	public void setSession(GalveraSession session) {
		_session = session;
	}

	public void setListener(IGalveraEncoderListener listener) {
		_listener = listener;
	}

	/**
	 * The track of the given GalveraTrackInfo type, for the engine to queue its frames into; null
	 * when there is none.
	 */
	public GalveraTrackInfo getTrack(int type) {
		for (GalveraTrackInfo track : _tracks) {
			if (track.getType() == type) {
				return track;
			}
		}
		return null;
	}

	/**
	 * Builds and configures the video track, and the audio track when there is an audio encoder.
	 * Without a video track there is nothing to record, so no track is kept.
	 */
	public void prepareEncoder() {
		// Tracks of an earlier prepare are stopped and released first, so preparing again does not
		// keep old codecs.
		releaseTracks();
		// Video comes first: if it fails, the return leaves _tracks empty and startEncoder refuses
		// to start.
		for (int type : new int[] { GalveraTrackInfo.TYPE_VIDEO, GalveraTrackInfo.TYPE_AUDIO }) {
			GalveraTrackInfo track = new GalveraTrackInfo(this);
			if (track.init(type) && track.configure()) {
				_tracks.add(track);
			} else {
				track.release();
				if (type == GalveraTrackInfo.TYPE_VIDEO) {
					GalveraDeviceLog.error("Couldn't prepare the video track");
					return;
				}
			}
		}
	}

	/**
	 * Muxes into a new item of the session under identifier, from a drain thread that hands the
	 * muxer each track's format and encoded samples.
	 */
	public void startEncoder(GalveraSessionItemIdentifier identifier) {
		if (_drainThread != null) {
			GalveraDeviceLog.warning("Encoder " + _id + " already started");
			return;
		}
		if (_session == null || _tracks.isEmpty()) {
			GalveraDeviceLog.error("Encoder " + _id + " is not prepared");
			return;
		}

		// The item exists before the muxer does, so each failure below removes it again.
		String filename = _session.addItem(identifier);
		GalveraMuxer muxer = new GalveraMuxer(filename);
		boolean started = muxer.prepareMuxer(false);
		// Starting stops at the first track that fails.
		for (int i = 0; started && i < _tracks.size(); i++) {
			started = _tracks.get(i).start();
		}
		if (!started) {
			GalveraDeviceLog.error("Couldn't start encoder " + _id);
			muxer.release();
			_session.removeItem(identifier, filename);
			return;
		}

		_muxer = muxer;
		// Reset for this run; the drain thread reads these from its first pass.
		_muxerStarted = false;
		_stopDeadline = 0;
		_drainThread = new Thread(new Runnable() {
			@Override
			public void run() {
				drain();
			}
		}, "GalveraEncoder-" + _id);
		_drainThread.start();

		if (_listener != null) {
			_listener.onEncodingStarted(this);
		}
	}

	/**
	 * Ends the tracks' streams and waits for the drain to write what is left, then stops and
	 * releases muxer and tracks. A track that got no frame has no stream to end.
	 */
	public void stopEncoder() {
		if (_drainThread == null) {
			// Never started: nothing was written, and nobody was told it started.
			releaseTracks();
			removeInstance();
			return;
		}

		for (GalveraTrackInfo track : _tracks) {
			track.signalEos();
		}
		// Set after every stream has been ended, so the drain thread switches to stopping only
		// once no more input can arrive.
		_stopDeadline = System.currentTimeMillis() + EOS_TIMEOUT_MS;
		try {
			// The drain thread writes to the muxer, so the muxer is only stopped once that thread
			// has ended.
			_drainThread.join();
		} catch (InterruptedException e) {
			// The interrupt flag is restored for the caller; stopping continues anyway.
			Thread.currentThread().interrupt();
		}
		_drainThread = null;

		// Stopped only after it started, which needs every track's format and a first sample.
		if (_muxerStarted) {
			_muxer.stop();
		}
		_muxer.release();
		_muxer = null;
		releaseTracks();

		if (_listener != null) {
			_listener.onEncodingStopped(this);
		}
	}

	private void releaseTracks() {
		for (GalveraTrackInfo track : _tracks) {
			try {
				track.stop();
			} catch (Exception e) {
				// A codec that never started refuses to stop.
				GalveraDeviceLog.debug("Stopping track " + track.getType() + ": " + e.getMessage());
			}
			track.release();
		}
		_tracks.clear();
	}

	private void drain() {
		while (true) {
			// Read once per pass, so every track in a pass sees the same mode.
			long deadline = _stopDeadline;
			boolean pending = false;
			for (GalveraTrackInfo track : _tracks) {
				// Once stopping, only the tracks whose end of stream was queued have output to come.
				if (track.getEosReached() || (deadline != 0 && !track.getEosSignaled())) {
					continue;
				}
				pending = true;
				drainTrack(track);
			}
			if (deadline != 0) {
				// Stopping ends once every ended track has given its end of stream, or when the
				// deadline passes, whichever comes first.
				if (!pending || System.currentTimeMillis() > deadline) {
					break;
				}
			} else if (!pending) {
				try {
					// Only reached while encoding once every track has reached its end; the pause
					// keeps the loop from spinning. An interrupt ends the drain.
					Thread.sleep(10);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	}

	private void drainTrack(GalveraTrackInfo track) {
		MediaCodec codec = track.getEncoder();
		MediaCodec.BufferInfo info = track.getBufferInfo();
		try {
			// The timeout is in microseconds: 10000 waits up to 10 ms.
			int index = codec.dequeueOutputBuffer(info, 10000);
			if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				// The old output buffer array is no longer valid once the codec reports a change.
				track.setOutputBuffers(codec.getOutputBuffers());
			} else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				addToMuxer(track, codec.getOutputFormat());
			} else if (index >= 0) {
				// Written before the buffer goes back to the codec, which may reuse it right away.
				writeSample(track, track.getOutputBuffers()[index], info);
				codec.releaseOutputBuffer(index, false);
				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					track.setEosReached(true);
				}
			}
		} catch (Exception e) {
			GalveraDeviceLog.error("Draining track " + track.getType() + " failed: " + e.getMessage());
			// A track that fails is treated as ended, so the loop stops asking it and can finish.
			track.setEosReached(true);
		}
	}

	/**
	 * A track is prepared once the muxer has its format.
	 */
	private void addToMuxer(GalveraTrackInfo track, MediaFormat format) {
		// The muxer takes a track's format once; a later change is only logged.
		if (track.isPrepared()) {
			GalveraDeviceLog.warning("Track " + track.getType() + " changed format after muxing began");
			return;
		}
		track.setFormat(format);
		track.setIndex(_muxer.addTrack(format));
		track.setPrepared(true);
	}

	/**
	 * Codec config travels in the track's format. The muxer starts with the first sample once it
	 * has every track's format, so a recording that got no frame never starts it; earlier samples
	 * have nowhere to go. Video begins at its first sync frame.
	 */
	@SuppressWarnings("deprecation")
	private void writeSample(GalveraTrackInfo track, ByteBuffer data, MediaCodec.BufferInfo info) {
		// Empty buffers and codec config are skipped; the config reaches the muxer through the
		// track's format.
		if (info.size == 0 || (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
			return;
		}
		// Until every track has a format the muxer can't start, and samples arriving before then
		// are dropped.
		if (!_muxerStarted) {
			for (GalveraTrackInfo t : _tracks) {
				if (!t.isPrepared()) {
					return;
				}
			}
		}
		// Only video waits for a sync frame; audio samples that follow all formats are written
		// right away.
		if (track.getType() == GalveraTrackInfo.TYPE_VIDEO && !track.getSeenSyncFrame()) {
			if ((info.flags & MediaCodec.BUFFER_FLAG_SYNC_FRAME) == 0) {
				return;
			}
			track.setSeenSyncFrame(true);
		}
		if (!_muxerStarted) {
			// A failed start drops this sample and is tried again with the next one.
			_muxerStarted = _muxer.start();
			if (!_muxerStarted) {
				return;
			}
		}
		((Buffer) data).position(info.offset);
		((Buffer) data).limit(info.offset + info.size);
		_muxer.writeSampleData(track.getIndex(), data, info);
		track.setLastEncodedTimestamp(info.presentationTimeUs);
	}
}

package com.galvera.Galvera.data.session;

import com.galvera.Galvera.device.GalveraDeviceLog;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Cuts the time span [start, end] in seconds out of an identifier's first item into a new item
 * of the target identifier. The work runs on its own thread and the listener hears from that
 * thread, with the target identifier, since its list holds the new file.
 */
public class GalveraSessionItemTrimTask {

	private final GalveraSession session;
	private final GalveraSessionItemIdentifier identifier;
	private final GalveraSessionItemIdentifier targetIdentifier;
	private final double start;
	private final double end;
	private final IGalveraSessionItemTrimListener listener;

	public GalveraSessionItemTrimTask(GalveraSession session, GalveraSessionItemIdentifier identifier, GalveraSessionItemIdentifier targetIdentifier,
			double start, double end, IGalveraSessionItemTrimListener listener) {
		this.session = session;
		this.identifier = identifier;
		this.targetIdentifier = targetIdentifier;
		this.start = start;
		this.end = end;
		this.listener = listener;
	}

	/**
	 * The source and the new item are taken on the calling thread. A failed trim removes the new
	 * item again.
	 */
	public void execute() {
		List<String> sources = this.session.getItems(this.identifier);
		// An empty list leaves source null; that failure is reported from the worker thread, so
		// the listener always hears from there.
		final String source = sources.isEmpty() ? null : sources.get(0);
		// The new item exists before the thread starts, so every failure path below has to remove
		// it again.
		final String target = this.session.addItem(this.targetIdentifier);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (source == null) {
						throw new IOException("No " + identifier.name() + " item to trim");
					}
					trim(source, target, start, end);
				} catch (Throwable t) {
					GalveraDeviceLog.error("Trimming " + identifier.name() + " failed: " + t);
					session.removeItem(targetIdentifier, target);
					listener.onSessionItemTrimFailed(session, targetIdentifier, t instanceof Exception ? (Exception) t : new Exception(t));
					return;
				}
				// Outside the try, so a listener that throws on completion is not turned into a
				// failure that removes the finished item.
				listener.onSessionItemTrimCompleted(session, targetIdentifier, target);
			}
		}, "GalveraSessionItemTrimTask").start();
	}

	/**
	 * A track with sync samples (video) can only start on one, so the start moves back to the sync
	 * sample at or before it, and every track is cut from that time. Each track keeps the samples
	 * that start inside the span, plus the one running at its start.
	 */
	private static void trim(String source, String target, double start, double end) throws IOException {
		Movie movie = MovieCreator.build(GalveraIsoFile.openDataSource(source));
		List<Track> tracks = movie.getTracks();
		try {
			for (Track track : tracks) {
				long[] syncSamples = track.getSyncSamples();
				// Only the first track with sync samples moves the start; the break below ends the
				// search there.
				if (syncSamples != null && syncSamples.length > 0) {
					double timescale = track.getTrackMetaData().getTimescale();
					long[] startTimes = sampleStartTimes(track);
					int first = firstSample(startTimes, Math.round(start * timescale));
					int keyFrame = -1;
					for (long syncSample : syncSamples) {
						// Sync sample numbers count from 1, sample indices from 0. With sync
						// samples 1, 31 and 61 and first 45, keyFrame is 30.
						if (syncSample - 1 <= first) {
							keyFrame = Math.max(keyFrame, (int) syncSample - 1);
						}
					}
					if (keyFrame >= 0) {
						// This changes the shared start, so every track, audio too, is cut from
						// the key frame's time. At timescale 90000 with the key frame at 90000, a
						// start of 1.5 s becomes 1.0 s.
						start = startTimes[keyFrame] / timescale;
					}
					break;
				}
			}
			Movie trimmed = new Movie();
			for (Track track : tracks) {
				double timescale = track.getTrackMetaData().getTimescale();
				long[] startTimes = sampleStartTimes(track);
				int first = firstSample(startTimes, Math.round(start * timescale));
				long endTime = Math.round(end * timescale);
				int last = first;
				// last is exclusive. With 1000-unit samples at timescale 1000, a span from 2.5 to
				// 5 s gives first 2 and last 5, so samples 2 to 4 are kept.
				while (last < startTimes.length && startTimes[last] < endTime) {
					last++;
				}
				// A track with no sample in the span is left out, not added empty.
				if (last > first) {
					trimmed.addTrack(new CroppedTrack(track, first, last));
				}
			}
			if (trimmed.getTracks().isEmpty()) {
				throw new IOException("Nothing of " + source + " lies between " + start + " and " + end + " s");
			}
			writeMovie(trimmed, target);
		} finally {
			// The source tracks close only after writeMovie, since the cropped tracks read their
			// samples from them.
			for (Track track : tracks) {
				track.close();
			}
		}
	}

	/**
	 * Running sums of the durations. Durations 3000, 3000 and 3000 give 0, 3000 and 6000.
	 */
	private static long[] sampleStartTimes(Track track) {
		long[] durations = track.getSampleDurations();
		long[] startTimes = new long[durations.length];
		long time = 0;
		for (int i = 0; i < durations.length; i++) {
			startTimes[i] = time;
			time += durations[i];
		}
		return startTimes;
	}

	/**
	 * The last sample starting at or before the given time, in track units.
	 */
	private static int firstSample(long[] startTimes, long time) {
		int first = 0;
		// A time before the second sample gives 0, and a time past the end gives the last index.
		// An empty track gives 0, and trim then keeps nothing of it.
		while (first + 1 < startTimes.length && startTimes[first + 1] <= time) {
			first++;
		}
		return first;
	}

	static void writeMovie(Movie movie, String filename) throws IOException {
		FileOutputStream out = new FileOutputStream(filename);
		try {
			new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
		} finally {
			// Closed even when building or writing throws.
			out.close();
		}
	}
}

package com.galvera.Galvera.data.session;

import com.galvera.Galvera.data.GalveraFileUtils;
import com.galvera.Galvera.device.GalveraDeviceLog;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Appends an identifier's clips, in list order, into the identifier's merged file in the session
 * directory. The work runs on its own thread and the listener hears from that thread.
 */
public class GalveraSessionItemMergeTask {

	private final GalveraSession session;
	private final GalveraSessionItemIdentifier identifier;
	private final IGalveraSessionItemMergeListener listener;

	public GalveraSessionItemMergeTask(GalveraSession session, GalveraSessionItemIdentifier identifier, IGalveraSessionItemMergeListener listener) {
		this.session = session;
		this.identifier = identifier;
		this.listener = listener;
	}

	/**
	 * The clip list and the output path are taken on the calling thread, so later changes to the
	 * session do not reach a running merge.
	 */
	public void execute() {
		final List<String> clips = new ArrayList<String>(this.session.getItems(this.identifier));
		final String mergedFilename = this.session.getSessionDirectory() + "/" + this.identifier.getMergedFilename();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					merge(clips, mergedFilename);
				} catch (Throwable t) {
					// A partly written merged file is removed so a failed merge leaves no output
					// behind.
					GalveraFileUtils.removeFile(mergedFilename);
					GalveraDeviceLog.error("Merging " + identifier.name() + " failed: " + t);
					listener.onSessionItemsMergeFailed(session, identifier, t instanceof Exception ? (Exception) t : new Exception(t));
					return;
				}
				// Success is reported outside the try, so an exception thrown by the listener is
				// not reported as a merge failure and doesn't delete the file.
				listener.onSessionItemsMergeCompleted(session, identifier, mergedFilename);
			}
		}, "GalveraSessionItemMergeTask").start();
	}

	/**
	 * Tracks are matched by handler (video with video, sound with sound), in the order the first
	 * clip holding each handler lists them.
	 */
	private static void merge(List<String> clips, String mergedFilename) throws IOException {
		// An empty list fails the merge, and the listener hears a failure.
		if (clips.isEmpty()) {
			throw new IOException("No clips to merge");
		}
		ArrayList<Track> opened = new ArrayList<Track>();
		try {
			LinkedHashMap<String, ArrayList<Track>> tracksByHandler = new LinkedHashMap<String, ArrayList<Track>>();
			for (String clip : clips) {
				// The box layout is checked first, so a truncated clip throws instead of hanging
				// the parser.
				Movie movie = MovieCreator.build(GalveraIsoFile.openDataSource(clip));
				for (Track track : movie.getTracks()) {
					// Every opened track is kept so that finally closes them even when a later
					// clip fails.
					opened.add(track);
					if (!tracksByHandler.containsKey(track.getHandler())) {
						tracksByHandler.put(track.getHandler(), new ArrayList<Track>());
					}
					tracksByHandler.get(track.getHandler()).add(track);
				}
			}
			if (tracksByHandler.isEmpty()) {
				throw new IOException("The clips hold no tracks");
			}
			Movie merged = new Movie();
			for (ArrayList<Track> tracks : tracksByHandler.values()) {
				// A lone track is used as it is; several are joined in clip order. For example,
				// three clips each holding video and sound give two AppendTracks of three tracks
				// each.
				merged.addTrack(tracks.size() == 1 ? tracks.get(0) : new AppendTrack(tracks.toArray(new Track[tracks.size()])));
			}
			GalveraSessionItemTrimTask.writeMovie(merged, mergedFilename);
		} finally {
			for (Track track : opened) {
				// Tracks are closed only after writeMovie, since the written movie reads its
				// samples from them.
				track.close();
			}
		}
	}
}

/*
 * Represents one recording session, which keeps its files in its own folder under the sessions
 * directory. A data.json record in that folder stores the id, creation time, persist flag, status,
 * metadata and item file names. Callers run prepareEncoder before startRecording and
 * stopRecording, and the encoder reports back through onEncodingStarted and onEncodingStopped,
 * which save the record and notify session listeners. Each item identifier keeps an ordered list
 * of clip paths and a name counter. mergeItems joins a list into one file through a merge task and
 * may then cut it to the configured maximum length through a trim task before the queued merge
 * listeners get the result.
 */
package com.galvera.Galvera.data.session;

import com.galvera.Galvera.GalveraUtils;
import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.communication.IGalveraEncoderListener;
import com.galvera.Galvera.data.GalveraFileUtils;
import com.galvera.Galvera.device.GalveraDeviceLog;
import com.galvera.Galvera.encoding.GalveraEncoder;
import com.coremedia.iso.boxes.MovieHeaderBox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalveraSession implements IGalveraEncoderListener {

	/**
	 * OPEN and STOPPED allow startRecording, RECORDING allows stopRecording, and CLOSED makes
	 * close do nothing; the other values are only set through setStatus or a loaded record.
	 */
	public enum GalveraSessionStatus {
		OPEN,
		RECORDING,
		STOPPED,
		CLOSED,
		UPLOADING,
		UPLOADED,
		ERROR,
	}

	/**
	 * Shared by all instances; each draw hands out the current value as an encoder slot number and
	 * then advances it.
	 */
	private static int nextId = 0;
	/**
	 * Slot used to look up this session's encoder; it stays 0 when a session is built from an id
	 * alone, and stopRecording moves it to a fresh slot so the next prepareEncoder can create a
	 * new encoder.
	 */
	private int idNum = 0;
	/**
	 * Seconds kept from the last SCREEN file checked for trimming, or -1 before any; commentary
	 * trims read it so their cut matches the screen's.
	 */
	private double finalScreenLength = -1;
	private String id;
	/**
	 * Set by deserialize, even when parsing fails partway, and read by the constructor to decide
	 * whether to clean.
	 */
	private boolean loadedFromFS;
	private boolean persist;
	private GalveraEncoder sessionEncoder;
	/**
	 * Next number to use in a file name for each identifier; it is kept apart from the list size
	 * because trimming and removal shrink the list.
	 */
	private HashMap<GalveraSessionItemIdentifier, Integer> itemCounts;
	private HashMap<GalveraSessionItemIdentifier, ArrayList<String>> items;
	/**
	 * Listeners waiting on a merge of each identifier; the whole list is removed when that merge
	 * finishes or fails.
	 */
	private HashMap<GalveraSessionItemIdentifier, ArrayList<IGalveraSessionItemMergeListener>> mergeListeners;
	/**
	 * True while a merge task runs for the identifier; further mergeItems calls for it only queue
	 * their listeners.
	 */
	private HashMap<GalveraSessionItemIdentifier, Boolean> merging;
	private JSONObject clientMetadata;
	private JSONObject developerMetadata;
	private ArrayList <IGalveraSessionListener> listeners = new ArrayList<IGalveraSessionListener>();
	private GalveraSessionStatus status;
	private Date created;
	/**
	 * Once true, save writes nothing, so a removed directory gets no new data.json.
	 */
	private boolean cleaned;
	private Exception lastException;

	protected GalveraSession() {
		this(UUID.randomUUID().toString());
		// Only this constructor draws a slot number; the other two leave idNum at 0.
		this.idNum = GalveraSession.nextId++;
	}

	protected GalveraSession(JSONObject persistedData) throws JSONException {
		// The id is needed before delegating because the session directory, and so the load and
		// save done in that constructor, is named after it; the given record is then applied a
		// second time.
		this(persistedData.has("id") ? persistedData.getString("id") : UUID.randomUUID().toString());
		this.deserialize(persistedData);
	}

	protected GalveraSession(String id) {
		super();
		this.id = id;
		this.created = new Date();
		this.itemCounts = new HashMap<GalveraSessionItemIdentifier, Integer>();
		this.items = new HashMap<GalveraSessionItemIdentifier, ArrayList<String>>();
		this.mergeListeners = new HashMap<GalveraSessionItemIdentifier, ArrayList<IGalveraSessionItemMergeListener>>();
		this.merging = new HashMap<GalveraSessionItemIdentifier, Boolean>();
		this.status = GalveraSessionStatus.OPEN;
		this.clientMetadata = new JSONObject();
		this.developerMetadata = new JSONObject();
		this.loadedFromFS = false;

		// The directory must exist before load reads data.json from it and save writes data.json
		// into it.
		this.createSessionDirectory();
		this.load();
		this.checkIfSessionShouldBeCleaned();
		this.checkIfShouldRetryUpload();
		this.save();
	}

	private void checkIfShouldRetryUpload() {
	}

	/**
	 * Any session whose record was read gets cleaned here, so only a session with no stored record
	 * keeps its files; persist is cleared first because clean deletes nothing while it is true.
	 */
	private void checkIfSessionShouldBeCleaned() {
		if (this.isPersist()) {
			this.persist = false;
			this.clean();
		} else if (this.loadedFromFS) {
			this.clean();
		}
	}

	private void createSessionDirectory() {
		GalveraFileUtils.createDirectory(this.getSessionDirectory());
	}

	public GalveraSessionItemIdentifier getPreferredScreenIdentifier() {
		// Trimmed screen output wins over raw clips; returns null when neither list has a file.
		if (this.items.containsKey(GalveraSessionItemIdentifier.SCREEN_TRIMMED) && this.getItems(GalveraSessionItemIdentifier.SCREEN_TRIMMED).size() > 0 ) {
			return GalveraSessionItemIdentifier.SCREEN_TRIMMED;
		} else if (this.items.containsKey(GalveraSessionItemIdentifier.SCREEN) && this.getItems(GalveraSessionItemIdentifier.SCREEN).size() > 0) {
			return GalveraSessionItemIdentifier.SCREEN;
		} else {
			return null;
		}
	}

	public GalveraSessionItemIdentifier getPreferredCommentaryIdentifier() {
		// Order of preference is trimmed camera, camera, trimmed microphone, then microphone;
		// returns null when all four lists are empty.
		if (this.items.containsKey(GalveraSessionItemIdentifier.CAMERA_TRIMMED) && this.getItems(GalveraSessionItemIdentifier.CAMERA_TRIMMED).size() > 0 ) {
			return GalveraSessionItemIdentifier.CAMERA_TRIMMED;
		} else if (this.items.containsKey(GalveraSessionItemIdentifier.CAMERA) && this.getItems(GalveraSessionItemIdentifier.CAMERA).size() > 0) {
			return GalveraSessionItemIdentifier.CAMERA;
		} else if (this.items.containsKey(GalveraSessionItemIdentifier.MICROPHONE_TRIMMED) && this.getItems(GalveraSessionItemIdentifier.MICROPHONE_TRIMMED).size() > 0 ) {
			return GalveraSessionItemIdentifier.MICROPHONE_TRIMMED;
		} else if (this.items.containsKey(GalveraSessionItemIdentifier.MICROPHONE) && this.getItems(GalveraSessionItemIdentifier.MICROPHONE).size() > 0) {
			return GalveraSessionItemIdentifier.MICROPHONE;
		} else {
			return null;
		}
	}

	public GalveraSessionItemIdentifier getPreferredCommentaryIdentifier(GalveraSessionItemIdentifier screenIdentifier) {
		// Keeps the commentary in the same trim state as the screen: SCREEN_TRIMMED selects only
		// trimmed camera or microphone, and any other value, null included, selects only the raw
		// ones.
		if (screenIdentifier == GalveraSessionItemIdentifier.SCREEN_TRIMMED) {
			if (this.items.containsKey(GalveraSessionItemIdentifier.CAMERA_TRIMMED) && this.getItems(GalveraSessionItemIdentifier.CAMERA_TRIMMED).size() > 0 ) {
				return GalveraSessionItemIdentifier.CAMERA_TRIMMED;
			} else if (this.items.containsKey(GalveraSessionItemIdentifier.MICROPHONE_TRIMMED) && this.getItems(GalveraSessionItemIdentifier.MICROPHONE_TRIMMED).size() > 0) {
				return GalveraSessionItemIdentifier.MICROPHONE_TRIMMED;
			}
		} else {
			if (this.items.containsKey(GalveraSessionItemIdentifier.CAMERA) && this.getItems(GalveraSessionItemIdentifier.CAMERA).size() > 0 ) {
				return GalveraSessionItemIdentifier.CAMERA;
			} else if (this.items.containsKey(GalveraSessionItemIdentifier.MICROPHONE) && this.getItems(GalveraSessionItemIdentifier.MICROPHONE).size() > 0) {
				return GalveraSessionItemIdentifier.MICROPHONE;
			}
		}
		return null;
	}

	//////////////////////////////////////////////////////////
	// Encoder management
	//////////////////////////////////////////////////////////

	public GalveraEncoder getSessionEncoder() {
		return sessionEncoder;
	}

	public void setSessionEncoder(GalveraEncoder sessionEncoder) {
		this.sessionEncoder = sessionEncoder;
	}

	public void prepareEncoder () {
			// Does nothing when an encoder already sits in this slot, and sessionEncoder is only
			// set when a new instance is created here, so the slot number must move on after a
			// stop before a new encoder is made.
			if ( GalveraEncoder.getInstance(this.idNum) == null ) {
					if ( GalveraEncoder.createInstance(this.idNum) ) {
							this.sessionEncoder = GalveraEncoder.getInstance(this.idNum);
							if ( this.sessionEncoder != null ) {
									// The encoder gets a back reference and this session as its
									// listener, so its start and stop callbacks reach
									// onEncodingStarted and onEncodingStopped.
									this.sessionEncoder.setSession(this);
									this.sessionEncoder.setListener(this);
									this.sessionEncoder.prepareEncoder();
							}
					}
			}
	}

	public void startRecording() {
		// Recording may start from OPEN or STOPPED; status becomes RECORDING only when an encoder
		// is present, and the started event comes later from onEncodingStarted.
		if (this.status == GalveraSessionStatus.OPEN || this.status == GalveraSessionStatus.STOPPED) {
			if (this.sessionEncoder != null) {
				this.sessionEncoder.startEncoder(GalveraSessionItemIdentifier.SCREEN);
				this.status = GalveraSessionStatus.RECORDING;
			} else {
				GalveraDeviceLog.error("Encoder is NULL");
			}
		} else {
			GalveraDeviceLog.info("Can't start recording while session status is " + this.status.name().toLowerCase());
		}
	}

	public void stopRecording() {
		if (this.status == GalveraSessionStatus.RECORDING) {
			// The slot moves before the encoder stops, so the stopping encoder keeps its own slot
			// and the next prepareEncoder looks up a new one.
			this.idNum = GalveraSession.nextId++;

			if (this.sessionEncoder != null) {
				this.sessionEncoder.stopEncoder();

			} else {
				GalveraDeviceLog.error("Encoder is NULL");
			}

			// Status becomes STOPPED even when no encoder was attached.
			this.status = GalveraSessionStatus.STOPPED;

		} else {
			GalveraDeviceLog.info("Can't stop recording while session status is " + this.status.name().toLowerCase());
		}
	}

	//////////////////////////////////////////////////////////
	// Metadata management
	//////////////////////////////////////////////////////////

	public JSONObject getDeveloperMetadata() {
		return this.developerMetadata;
	}

	public void setDeveloperMetadata(JSONObject developerMetadata) {
		// The stored object and the new one are combined through mergeJSONObjects; the old object
		// is not simply replaced.
		this.developerMetadata = GalveraUtils.mergeJSONObjects(new JSONObject[] {this.developerMetadata, developerMetadata});
	}

	public JSONObject getClientMetadata() {
		return this.clientMetadata;
	}

	public void setClientMetadata (JSONObject clientMetadata) {
		this.clientMetadata = GalveraUtils.mergeJSONObjects(new JSONObject[] {this.clientMetadata, clientMetadata});
	}

	//////////////////////////////////////////////////////////
	// Item management
	//////////////////////////////////////////////////////////

	public String addItem(GalveraSessionItemIdentifier identifier) {
		// A limit of 0 keeps every clip.
		return this.addItem(identifier, 0);
	}

	public String addItem(GalveraSessionItemIdentifier identifier, int limit) {
		ArrayList<String> identifierItems;
		if (!this.items.containsKey(identifier)) {
			identifierItems = new ArrayList<String>();
			this.items.put(identifier, identifierItems);
		} else {
			identifierItems = this.items.get(identifier);
		}

		int itemCount = 0;
		if (this.itemCounts.containsKey(identifier)) {
			itemCount = this.itemCounts.get(identifier);
		}

		// This is the size before the new path is added, and the trim below compares it, so the
		// list holds up to limit + 1 paths; with limit 3, the fifth add sees 4 > 3, grows the list
		// to 5 and drops the oldest, leaving 4.
		int filesCount = identifierItems.size();
		String sessionDirectory = this.getSessionDirectory();
		// File names come from a per-identifier counter that only goes up. Only removeItems resets
		// it to 0 and only removeItem of the newest clip lowers it, so names are not reused while
		// clips exist.
		String filename = identifier.getFileName(itemCount);
		String fullFilename = sessionDirectory + "/" + filename;

		// Removes any file left at this name, so the new clip starts from an empty path.
		GalveraFileUtils.removeFile(fullFilename);

		identifierItems.add(fullFilename);
		this.itemCounts.put(identifier, itemCount + 1);

		GalveraDeviceLog.debug("Limit: " + limit + " filesCount: " + filesCount);

		if (limit > 0 && filesCount > limit) {
			String firstItem = identifierItems.get(0);
			// The oldest clip is deleted from disk as well as from the list, and the counter is
			// left unchanged.
			GalveraFileUtils.removeFile(firstItem);
			identifierItems.remove(0);
		}

		return fullFilename;
	}

	public ArrayList<String> getItems(GalveraSessionItemIdentifier identifier) {
		// A missing identifier yields a new detached list, so changes made to it are not kept; a
		// present identifier yields the live list.
		return this.items.containsKey(identifier) ? this.items.get(identifier) : new ArrayList<String>();
	}

	/**
	 * All listeners queued for this identifier are dropped, then notified once. The merging flag
	 * is cleared first so a listener can start a new merge, whose listeners queue anew.
	 */
	private void triggerOnSessionItemsMergeCompletedInternal (GalveraSessionItemIdentifier identifier, String filename) {
		this.merging.put(identifier, false);
		if (this.mergeListeners.containsKey(identifier)) {
			ArrayList<IGalveraSessionItemMergeListener> itemMergeListeners = this.mergeListeners.remove(identifier);
			for (IGalveraSessionItemMergeListener listener : itemMergeListeners) {
				listener.onSessionItemsMergeCompleted(this, identifier, filename);
			}
		}
	}

	private void triggerOnSessionItemsMergeCompleted (final GalveraSessionItemIdentifier identifier, final String filename) {
		final GalveraSessionItemIdentifier savedIdentifier = identifier;
		final String savedFilename = filename;
		// Trimming applies only when a positive maximum length is configured and the file is mp4
		// or m4a; m4a files go through MICROPHONE_TRIM_TMP and mp4 files through SCREEN_TRIM_TMP.
		int maxRecordingSecondsLength = GalveraNativeBridge.getInt("maxRecordingSecondsLength", 0);
		if (maxRecordingSecondsLength > 0 && savedFilename != null &&
				(savedIdentifier.getExtension().equals("mp4") ||
						savedIdentifier.getExtension().equals("m4a"))) {
			final GalveraSessionItemIdentifier targetIdentifier = savedIdentifier.getExtension().equals("m4a") ? GalveraSessionItemIdentifier.MICROPHONE_TRIM_TMP : GalveraSessionItemIdentifier.SCREEN_TRIM_TMP;

			GalveraIsoFile isoFile = null;
			try {
				// A file that cannot be opened skips trimming and completes with the untrimmed
				// file.
				isoFile = new GalveraIsoFile(savedFilename);
			} catch (IOException e) {
			}
			if (isoFile != null) {
				if (isoFile.getMovieBox() != null && isoFile.getMovieBox().getMovieHeaderBox() != null) {
					MovieHeaderBox headerBox = isoFile.getMovieBox().getMovieHeaderBox();
					// Length in seconds is the header duration divided by its timescale, for
					// example 90000 / 1000 = 90.
					double lengthInSeconds = (double)headerBox.getDuration() / (double)headerBox.getTimescale();
					try {
						isoFile.close();
					} catch (IOException e) {
					}
					// Keeps the last maxRecordingSecondsLength seconds: with a 90 second file and
					// a 60 second maximum, the cut runs from 30 to 90.
					double cutStartPoint = Math.max(lengthInSeconds - maxRecordingSecondsLength, 0);
					double cutEndPoint = lengthInSeconds;
					// A SCREEN pass records how much it keeps; for other items, when that stored
					// length is below the maximum, the cut keeps the same length from the end, so
					// a screen kept at 40 seconds makes a 45 second camera file cut from 5 to 45.
					// While the stored length is still -1, the start lands past the end, the trim
					// length is negative and nothing is cut.
					if (identifier == GalveraSessionItemIdentifier.SCREEN) {
						this.finalScreenLength = cutEndPoint - cutStartPoint;
					} else if (this.finalScreenLength < maxRecordingSecondsLength) {
						cutStartPoint = lengthInSeconds - this.finalScreenLength;
					}
					double trimLength = cutEndPoint - cutStartPoint;
					// Trims only when something is actually cut: a 40 second file under a 60
					// second maximum gives a trim length of 40, which is not below 40, so the file
					// completes untrimmed.
					if (trimLength > 0 && lengthInSeconds > trimLength) {
						GalveraSessionItemTrimTask task = new GalveraSessionItemTrimTask(this, identifier, targetIdentifier, cutStartPoint, cutEndPoint,  new IGalveraSessionItemTrimListener() {
							@Override
							public void onSessionItemTrimCompleted(GalveraSession session,
																   GalveraSessionItemIdentifier identifier, String filename) {
								GalveraDeviceLog.debug("Trimming finished successfully: " + filename);
								if (filename != null) {
									try {
										// The trimmed output replaces the original at the original
										// path, and its temporary entry is dropped under the
										// identifier the trim task reports, so listeners still
										// receive savedFilename.
										GalveraFileUtils.removeFile(savedFilename);
										GalveraFileUtils.renameFile(filename, savedFilename);
										GalveraSession.this.removeItem(identifier, filename);
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
								GalveraSession.this.triggerOnSessionItemsMergeCompletedInternal(savedIdentifier, savedFilename);
							}

							@Override
							public void onSessionItemTrimFailed(GalveraSession session,
																GalveraSessionItemIdentifier identifier, Exception e) {
								GalveraDeviceLog.debug("Trimming failed");
								// A failed trim still completes the merge and hands listeners the
								// untrimmed file.
								GalveraSession.this.triggerOnSessionItemsMergeCompletedInternal(savedIdentifier, savedFilename);
							}
						});
						task.execute();
						// Listeners are notified later from the trim callbacks, not here.
						return;
					}
				} else {
					try {
						// A file without a movie header is closed and completed untrimmed.
						isoFile.close();
					} catch (IOException e) {
					}
				}
			}
		}
		this.triggerOnSessionItemsMergeCompletedInternal(savedIdentifier, savedFilename);
	}

	/**
	 * Works like the completion path: the flag is cleared, the queued listeners are removed, and
	 * each one is told of the failure once.
	 */
	private void triggerOnSessionItemsMergeFailed (GalveraSessionItemIdentifier identifier, Exception e) {
		this.merging.put(identifier, false);
		if (this.mergeListeners.containsKey(identifier)) {
			ArrayList<IGalveraSessionItemMergeListener> itemMergeListeners = this.mergeListeners.remove(identifier);
			for (IGalveraSessionItemMergeListener listener : itemMergeListeners) {
				listener.onSessionItemsMergeFailed(this, identifier, e);
			}
		}
	}

	public void mergeItems (GalveraSessionItemIdentifier identifier, IGalveraSessionItemMergeListener listener) {
		ArrayList<IGalveraSessionItemMergeListener> itemMergeListeners;
		if (!this.mergeListeners.containsKey(identifier)) {
			itemMergeListeners = new ArrayList<IGalveraSessionItemMergeListener>();
			this.mergeListeners.put(identifier, itemMergeListeners);
		} else {
			itemMergeListeners = this.mergeListeners.get(identifier);
		}
		// The listener is queued before the checks, so whichever path completes notifies it,
		// including a merge that is already running.
		itemMergeListeners.add(listener);

		if (!this.merging.containsKey(identifier) || this.merging.get(identifier) != true) {

			// One clip, or a type that needs no merge, completes at once with the first path; this
			// branch calls get(0), so it needs at least one item.
			if (this.getItems(identifier).size() == 1 || !identifier.typeNeedsMerge()) {
				this.triggerOnSessionItemsMergeCompleted(identifier, this.getItems(identifier).get(0));
			} else {
				String mergedFile = this.getSessionDirectory() + "/" + identifier.getMergedFilename();
				// A merged file already on disk is reused instead of being merged again.
				if (GalveraFileUtils.getFileHandleFor(mergedFile).exists()) {
					this.triggerOnSessionItemsMergeCompleted(identifier, mergedFile);
				} else {
					this.merging.put(identifier, true);
					GalveraDeviceLog.debug("Starting item merge task");
					GalveraSessionItemMergeTask task = new GalveraSessionItemMergeTask(this, identifier, new IGalveraSessionItemMergeListener() {
						@Override
						public void onSessionItemsMergeFailed(GalveraSession session,
								GalveraSessionItemIdentifier identifier, Exception e) {
							GalveraSession.this.triggerOnSessionItemsMergeFailed(identifier, e);
						}

						@Override
						public void onSessionItemsMergeCompleted(GalveraSession session, GalveraSessionItemIdentifier identifier, String filename) {
							GalveraSession.this.merging.put(identifier, false);
							GalveraDeviceLog.debug("Completed item merge task: " + filename);
							// The clips are replaced by the merged file before the trim step and
							// before listeners see the result.
							GalveraSession.this.triggerOnSessionItemsMergeCompleted(identifier, GalveraSession.this.cleanClipsWithMergedFile(identifier, filename));
						}
					});
					task.execute();
				}
			}
		}
	}

	/**
	 * Deletes every clip file, empties the live list and restarts the numbering at 0.
	 */
	public void removeItems(GalveraSessionItemIdentifier identifier) {
		ArrayList<String> identifierItems = this.getItems(identifier);
		for (String clipFilename : identifierItems) {
			GalveraFileUtils.removeFile(clipFilename);
		}
		identifierItems.clear();
		this.itemCounts.put(identifier, 0);
	}

	public void removeItem(GalveraSessionItemIdentifier identifier, String itemFilename) {
		ArrayList<String> identifierItems = this.getItems(identifier);
		// The counter is lowered only when the file is the list's newest, the one that holds the
		// highest name.
		int index = identifierItems.indexOf(itemFilename);
		// Example: removing c from [a, b, c] finds index 2 and leaves a list of size 2, so the
		// counter drops from 3 to 2 and the next addItem uses number 2 again.
		if (index > -1) {
			GalveraFileUtils.removeFile(itemFilename);
			identifierItems.remove(itemFilename);
			if (index == identifierItems.size()) {
				int count = this.itemCounts.get(identifier);
				this.itemCounts.put(identifier, count - 1);
			}
		}
	}

	private String cleanClipsWithMergedFile(GalveraSessionItemIdentifier identifier, String filename) {
		// After removeItems the counter is 0, so addItem returns the identifier's first file name
		// and the merged output is renamed onto it; that path is returned even when the rename
		// throws.
		this.removeItems(identifier);

		String newFilename = this.addItem(identifier);
		try {
			GalveraFileUtils.renameFile(filename, newFilename);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return newFilename;
	}

	//////////////////////////////////////////////////////////
	// Misc
	//////////////////////////////////////////////////////////

	public GalveraSessionStatus getStatus() {
		return this.status;
	}

	public void setStatus(GalveraSessionStatus status) {
		this.status = status;
	}

	public boolean isCleaned() {
		return this.cleaned;
	}

	public boolean isPersist() {
		return this.persist;
	}

	public void setPersist(boolean persist) {
		this.persist = persist;
		// Saved at once so the new flag reaches data.json.
		this.save();
	}

	public Date getCreated() {
		return this.created;
	}

	//////////////////////////////////////////////////////////
	// Session Listeners
	//////////////////////////////////////////////////////////

	public void addSessionListener(IGalveraSessionListener listener) {
		this.listeners.add(listener);
	}

	public void removeSessionListener(IGalveraSessionListener listener) {
		this.listeners.remove(listener);
	}

	private void triggerOnUpdate() {
		for (IGalveraSessionListener listener : this.listeners) {
			listener.onUpdate(this);
		}
	}

	private void triggerOnRecordingStarted() {
		for (IGalveraSessionListener listener : this.listeners) {
			listener.onRecordingStarted(this);
		}
	}

	private void triggerOnRecordingStopped () {
		for (IGalveraSessionListener listener : this.listeners) {
			listener.onRecordingStopped(this);
		}
	}

	private void triggerOnClean() {
		for (IGalveraSessionListener listener : this.listeners) {
			listener.onClean(this);
		}
	}

	//////////////////////////////////////////////////////////
	// Persistence
	//////////////////////////////////////////////////////////

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void close() {
		// Repeated calls notify onClose only once, and a running recording is stopped before the
		// status changes.
		if (this.status != GalveraSessionStatus.CLOSED) {
			if (this.status == GalveraSessionStatus.RECORDING) {
				this.stopRecording();
			}

			this.status = GalveraSessionStatus.CLOSED;

			for (IGalveraSessionListener listener : listeners) {
				listener.onClose(this);
			}
		}
	}

	protected void save() {
		if (!this.cleaned) {
			String data = this.serialize().toString();
			GalveraFileUtils.writeFile(this.getSessionDirectory() + "/data.json", data);
		}
	}

	protected void load() {
		// A missing data.json leaves the fresh defaults, and text that fails to parse is logged
		// and also leaves them.
		String data = GalveraFileUtils.readFile(this.getSessionDirectory() + "/data.json", false);
		if (data != null) {
			try {
				this.deserialize(new JSONObject(data));
			} catch (JSONException e) {
				GalveraDeviceLog.info("Failed to deserialize session " + this.getId() + ". " + e.getMessage());
			}
		}
	}

	protected String getSessionDirectory() {
		return GalveraSessionManager.getSessionsDirectory() + "/" + this.getId();
	}

	protected JSONObject serialize() {
		JSONObject data = new JSONObject();

		try {
			data.put("id", this.getId());
			data.put("created", this.getCreated().getTime());
			data.put("persist", this.isPersist());
			data.put("status", this.status.name());
			data.put("client_metadata", this.clientMetadata);
			data.put("developer_metadata", this.developerMetadata);

			JSONObject itemsMap = new JSONObject();
			for (GalveraSessionItemIdentifier identifier: this.items.keySet()) {
				JSONArray fileArray = new JSONArray();
				for (String file: this.getItems(identifier)) {
					// Only base names are stored, and deserialize rebuilds full paths against the
					// current session directory; itemCounts and finalScreenLength are not written.
					fileArray.put(file.substring(file.lastIndexOf("/") + 1));
				}
				itemsMap.put(identifier.name(), fileArray);
			}
			data.put("items", itemsMap);

		} catch (JSONException e) {}

		return data;
	}

	private void deserialize(JSONObject data) {
		// Set before parsing, so even a record that fails to parse marks the session as loaded and
		// leads the constructor to clean it.
		this.loadedFromFS = true;
		try {
			this.created.setTime(data.getLong("created"));
			this.persist = data.getBoolean("persist");
			this.status = GalveraSessionStatus.valueOf(data.getString("status"));
			this.clientMetadata = data.getJSONObject("client_metadata");
			this.developerMetadata = data.getJSONObject("developer_metadata");

			// The value is unused; the call only makes an upload object required, and without one
			// the catch below runs before any items are read.
			data.getJSONObject("upload");

			JSONObject itemMap = data.getJSONObject("items");
			@SuppressWarnings("rawtypes")
			Iterator itemKeys = itemMap.keys();
			while (itemKeys.hasNext()) {
				String key = (String) itemKeys.next();
				GalveraSessionItemIdentifier identifier = GalveraSessionItemIdentifier.valueOf(key);
				ArrayList <String>files = new ArrayList <String> ();
				JSONArray filesArr = itemMap.getJSONArray(key);

				for (int i = 0; i < filesArr.length(); i++) {
					String file = filesArr.getString(i);
					file = file.substring(file.lastIndexOf("/")+1);
					// Any directory part in a stored name is dropped and the current session
					// directory is put in front of it.
					file = this.getSessionDirectory() + "/" + file;
					files.add(file);
				}

				this.items.put(identifier, files);
			}

		} catch (JSONException e) {
			GalveraDeviceLog.info("Failed to deserialize " + this.getId() + " from storage");
			e.printStackTrace();
			// After a failed parse the session counts as not persisted, so clean may delete its
			// files.
			this.persist = false;
		}
	}

	private void removeFiles() {
		GalveraFileUtils.removeDirectory(this.getSessionDirectory());
	}

	public void clean() {
		// An OPEN session is closed first, which notifies onClose; a persisted session is closed
		// but keeps its files and listeners.
		if (this.status == GalveraSessionStatus.OPEN) {
			this.close();
		}
		if (!this.persist) {
			GalveraDeviceLog.debug("Cleaning " + this.getId() + " files from storage");
			this.removeFiles();
			this.cleaned = true;
			this.triggerOnClean();
			// Listeners are dropped after onClean, so a cleaned session sends no more events.
			this.listeners.clear();
		}
	}

	//////////////////////////////////////////////////////////
	// GalveraEncoderListener methods
	//////////////////////////////////////////////////////////

	@Override
	public void onEncodingStopped(GalveraEncoder encoder) {
		// The finished encoder is detached and its instance removed; sessionEncoder is cleared
		// only when it is that same object, so a newer encoder stays attached.
		if ( encoder != null ) {
			encoder.setListener(null);
			encoder.removeInstance();
			if ( encoder == this.sessionEncoder ) {
				this.sessionEncoder = null;
			}
		}

		GalveraNativeBridge.setBoolean("encoding", false);

		// The keep-current-session flag suppresses the stopped event, while the save and update
		// still run.
		boolean keepCurrentSession = GalveraNativeBridge.getBoolean("keep-current-session", false);
		if (!keepCurrentSession) {
			this.triggerOnRecordingStopped();
		}
		this.save();
		this.triggerOnUpdate();
	}

	@Override
	public void onEncodingStarted(GalveraEncoder encoder) {
		GalveraNativeBridge.setBoolean("encoding", true);

		// The had-keep-current-session flag suppresses the started event in the same way.
		boolean hadKeepCurrentSession = GalveraNativeBridge.getBoolean("had-keep-current-session", false);
		if (!hadKeepCurrentSession) {
			this.triggerOnRecordingStarted();
		}

		this.save();
		this.triggerOnUpdate();
	}

	public String getOrGenerateThumbnailForSession () {

		String image;

		// An existing thumbnail is returned only when its first path still exists on disk.
		if (this.getItems(GalveraSessionItemIdentifier.THUMBNAIL).size() > 0) {
			image = this.getItems(GalveraSessionItemIdentifier.THUMBNAIL).get(0);
			if (image != null && GalveraFileUtils.fileExists(image))
				return image;
		}

		GalveraDeviceLog.debug("Galvera thumbnail not found, generating one from the video.");
		if (this.getItems(GalveraSessionItemIdentifier.SCREEN).size() > 0) {
			String screenFile = this.getItems(GalveraSessionItemIdentifier.SCREEN).get(0);
			if (screenFile != null && GalveraFileUtils.fileExists(screenFile)) {
				// A new THUMBNAIL path is made from the first SCREEN clip; if creation fails, the
				// path is removed from the list but the counter keeps its increase.
				String dstfilename = this.addItem(GalveraSessionItemIdentifier.THUMBNAIL);
				if (dstfilename != null) {

					boolean create_succeeded = GalveraUtils.createThumbnailFromVideo(screenFile, dstfilename);

					if (create_succeeded && GalveraFileUtils.fileExists(dstfilename)) {
						return dstfilename;
					}
					this.getItems(GalveraSessionItemIdentifier.THUMBNAIL).remove(dstfilename);
				}
			}
		}
		return null;
	}

}

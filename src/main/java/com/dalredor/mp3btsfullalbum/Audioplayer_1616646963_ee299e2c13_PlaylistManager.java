package com.dalredor.mp3btsfullalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p/>
 * Service that loads a serialized playlist from the filesystem, "expands"
 * the current playlist with the track lists read from string array
 * resources, and saves a playlist to the filesystem. Results are reported
 * through local broadcasts, and the current status is kept in
 * SharedPreferences.
 */
public class Audioplayer_1616646963_ee299e2c13_PlaylistManager extends IntentService {

	/**
	 * Extra key for the file name of the serialized Playlist data.
	 */
	static final String EXTRA_FILENAME_STR =
			"com.dalredor.mp3btsfullalbum"
			+ ".PlaylistManager.extra.FILENAME";

	/**
	 * Extra key for the resource identifier of the Files string array
	 * resource.
	 */
	private static final String EXTRA_FILES_RES_ID_STR =
			"com.dalredor.mp3btsfullalbum"
			+ ".PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Extra key for the resource identifier of the Titles string array
	 * resource.
	 */
	private static final String EXTRA_TITLES_RES_ID_STR =
			"com.dalredor.mp3btsfullalbum"
			+ ".PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Extra key for the resource identifier of the Descriptions string
	 * array resource.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID_STR =
			"com.dalredor.mp3btsfullalbum"
			+ ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Extra key for the resource identifier of the Track Types string array
	 * resource.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID_STR =
			"com.dalredor.mp3btsfullalbum"
			+ ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Extra key for the maximum acceptable age of the Playlist data on disk.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS_STR =
			"com.dalredor.mp3btsfullalbum"
			+ ".PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Extra key for the flag signaling whether a newly-expanded playlist should be persisted.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.dalredor.mp3btsfullalbum"
			+ ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Extra key for the unique identifier of a Playlist.
	 */
	private static final String EXTRA_PLAYLIST_ID =
			"com.dalredor.mp3btsfullalbum"
			+ ".PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Extra key for the name of the current PlaylistStatus.
	 */
	private static final String EXTRA_STATUS =
			"com.dalredor.mp3btsfullalbum"
			+ ".PlaylistManager.extra.STATUS";

	/**
	 * Intent action to cancel any pending loads and/or expansions. The
	 * service is stopped as soon as the cancellation is signalled.
	 */
	private static final String ACTION_CANCEL =
			"com.dalredor.mp3btsfullalbum"
			+ ".Audioplayer_1616646963_ee299e2c13.PlaylistManager.action.CANCEL";

	/**
	 * Intent action to load a serialized playlist from the filesystem.
	 */
	private static final String ACTION_LOAD =
			"com.dalredor.mp3btsfullalbum"
			+ ".Audioplayer_1616646963_ee299e2c13.PlaylistManager.action.LOAD";

	/**
	 * Intent action to expand the current playlist with the tracks listed in
	 * string array resources.
	 */
	private static final String ACTION_EXPAND =
			"com.dalredor.mp3btsfullalbum"
			+ ".Audioplayer_1616646963_ee299e2c13.PlaylistManager.action.EXPAND";

	/**
	 * Intent action to serialize the current playlist to the filesystem.
	 */
	private static final String ACTION_SAVE =
			"com.dalredor.mp3btsfullalbum"
			+ ".Audioplayer_1616646963_ee299e2c13.PlaylistManager.action.SAVE";

	/**
	 * Broadcast that a playlist was successfully read from disk.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED =
			"com.dalredor.mp3btsfullalbum"
			+ ".Audioplayer_1616646963_ee299e2c13.PlaylistManager.broadcast"
			+ ".PLAYLIST_LOADED";

	/**
	 * Broadcast that a playlist was successfully saved to disk.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.dalredor.mp3btsfullalbum"
			+ ".Audioplayer_1616646963_ee299e2c13.PlaylistManager.broadcast"
			+ ".PLAYLIST_SAVED";

	/**
	 * Broadcast that a playlist was successfully expanded.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.dalredor.mp3btsfullalbum"
			+ ".Audioplayer_1616646963_ee299e2c13.PlaylistManager.broadcast"
			+ ".PLAYLIST_EXPANDED";

	/**
	 * Broadcast that an operation failed or was cancelled.
	 */
	private static final String BROADCAST_ERROR =
			"com.dalredor.mp3btsfullalbum"
			+ ".Audioplayer_1616646963_ee299e2c13.PlaylistManager.broadcast"
			+ ".ERROR";

	/**
	 * Broadcast that no playlist could be read from disk.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED_STR =
			"com.dalredor.mp3btsfullalbum"
			+ ".Audioplayer_1616646963_ee299e2c13.PlaylistManager.broadcast"
			+ ".PLAYLIST_NOT_LOADED";

	/**
	 * The default maximum age, in msecs (24 hrs), that a Playlist serialization
	 * file on the filesystem can be before it is considered too old.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Common prefix of the action names; also the name of the
	 * SharedPreferences file holding the status.
	 */
	private static final String INTENT_ACTION_PREFIX =
			"com.dalredor.mp3btsfullalbum"
			+ ".Audioplayer_1616646963_ee299e2c13.PlaylistManager";

	/**
	 * SharedPreferences key of the status of this PlaylistManager.
	 */
	private static final String KEY_STATUS = "STATUS";

	/**
	 * The current playlist on which commands will act.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Instance of the Loader in use by this PlaylistManager.
	 */
	private volatile Playlist.Loader loader;

	/**
	 * Set when a cancel action has been received by this PlaylistManager.
	 */
	private volatile boolean cancelled;

	/**
	 * Reference to the Expander created by this service.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Instance of the LocalBroadcastManager used to send the results.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Status of the current operation, also persisted in SharedPreferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * IntentService handles queued intents one at a time on a single worker thread. The name
	 * passed here is only the name of that thread.
	 */
	public Audioplayer_1616646963_ee299e2c13_PlaylistManager() {
		super(Audioplayer_1616646963_ee299e2c13_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Creates an Intent that loads the given playlist file without checking
	 * its age.
	 *
	 * @param	context		Any Context instance.
	 * @param	filename	The name of the playlist file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1616646963_ee299e2c13_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME_STR, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so a file of any age is
		// accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS_STR, 0L);
		return intent;
	}

	/**
	 * Reads and returns a new Playlist at the provided location. Updates the
	 * value of the status field to store the reason the attempt to load a
	 * Playlist from the provided File location failed, if it failed.
	 *
	 * @param filename the name of the playlist
	 * @param maxAgeMillis the maximum age of a serialized playlist, in milliseconds
	 *
	 * @return	the loaded Playlist, or null if unavailable or not allowed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.Loader();
		if (loader != null) {

			try {
				// The time is taken before the file is opened, so the age is measured from the
				// start of this load.
				final long begin = System.currentTimeMillis();
				loader.open(this, filename);
				// If the loader was cancelled or failed while opening, no status is set here. The
				// status stays at the caller's LOADING and null is returned.
				if (!loader.isCancelled() && !loader.isFailed()) {
					// For example, if begin is 100000 and the timestamp is 40000, the age is 60000
					// ms, which the 86400000 ms default accepts.
					final long fileAge = begin - loader.timestamp;
					// A max age of zero or less accepts any file. Otherwise a negative age,
					// meaning a modification time later than begin, counts as STALE, just as an
					// age over the limit does.
					if (maxAgeMillis <= 0 || (fileAge >= 0 &&
							fileAge <= maxAgeMillis)) {

						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent publishes
						// it as currentPlaylist and sends the broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException ex) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// or this branch would never run.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns the status persisted by the PlaylistManager, or UNKNOWN if
	 * none was stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This uses the same preferences file and key as persistStatus. The status can therefore
		// be read from any Context, even when no service instance is running.
		SharedPreferences sp = context.getSharedPreferences(INTENT_ACTION_PREFIX, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(KEY_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(sp.getString(KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Tells the caller the prefix for constructing action-strings for intents.
	 */
	public static String getActionPrefix() {
		// The trailing dot lets callers append an action suffix directly.
		return INTENT_ACTION_PREFIX + ".";
	}

	/**
	 * Saves the provided Playlist object to the filesystem.
	 *
	 * @param	playlist	The Playlist to be saved.
	 * @param filename the name of the playlist file
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// Nothing is written in this case. The error broadcast carries ERROR_SAVING and the
		// filename, which may be null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The save loader replaces the field, and the status is SAVING at this point. That is why
		// onDestroy leaves the write running.
		loader = new Playlist.Loader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Sets the status field of this PlaylistManager and persists it in
	 * SharedPreferences.
	 *
	 * @param	status	The PlaylistStatus to be set.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(KEY_STATUS, status);
	}

	/**
	 * Sends a Broadcast Intent to signal the completion of a Save operation.
	 *
	 * @param	filename	The String filename of the newly-saved file.
	 */
	private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME_STR, filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Stores data in the SharedPreferences file associated with this
	 * PlaylistManager service.
	 *
	 */
	private void persistStatus(String key, PlaylistStatus status) {
		final SharedPreferences sp = getSharedPreferences(
				INTENT_ACTION_PREFIX, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				// commit() writes to disk synchronously on the calling thread, so every status
				// change costs a disk write. A reader in another component sees the new value once
				// this returns.
				ed.commit();
			}
		}
	}

	/**
	 * Sends a Broadcast signal indicating that an error occurred during an
	 * operation. Error-handling will be done by the Activity that receives
	 * this Intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The extra carries whatever status was set last, so callers must call setStatus before
		// broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME_STR, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sets the provided Playlist object to the static currentPlaylist member variable.
	 *
	 * @param	playlist	The current Playlist to be used in list operations.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Tells the caller whether a PlaylistManager is currently doing
	 * an Expand operation.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Tells the caller whether a PlaylistManager is currently doing
	 * LOAD or EXPAND operations.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Tells the caller whether a PlaylistManager is currently doing
	 * SAVE or EXPAND operations.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method relies on this instance. onCreate runs before onStartCommand and
		// onHandleIntent, so it is always set by then.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		//if the service is destroyed, send a cancel signal to the loader
		//and the expander so they stop cleanly.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.Loader.FileState.CANCELLED;
		}

		if (expander != null
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Parses the {@link Intent} for its action and arguments, performs the
	 * requested operation and issues the relevant broadcasts.
	 *
	 * @param intent The Intent supplied to {@link Context#startService},
	 *		       as given. This may be null.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME_STR);
				// An intent without this extra gets the 24 hour default. createLoadIntent always
				// passes 0, which disables the check.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS_STR, DEFAULT_MAX_AGE_MILLISECS);
				//If a required param is missing, we can't perform this operation.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename,
						maxAgeMillis);
				// Cancellation wins over the result. A playlist that was fully read before the
				// cancel arrived is discarded, and currentPlaylist keeps its old value.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						final Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only on a successful load that was not
						// cancelled.
						currentPlaylist = playlist;
						i.putExtra(EXTRA_FILENAME_STR, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(i);
					}
				} else {
					final Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED_STR);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing was loaded. It is STALE, NOT_FOUND or
					// ERROR_LOADING, or still LOADING if the loader was cancelled or failed while
					// opening.
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME_STR, filename);
					broadcastManager.sendBroadcast(i);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is read once, so the whole expansion works on one playlist even
				// if setCurrentPlaylist is called meanwhile.
				final Playlist current = currentPlaylist;
				if (current != null) {
					String playlistId = current.id;
				/*
				 * Resource identifiers of the string arrays holding the tracks.
				 */
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID_STR, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID_STR, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID_STR, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID_STR, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME_STR);
					// A save needs the flag and a filename other than "". A null filename passes
					// this test, but savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				/*
				 * If the operation was cancelled before it began, skip it.
				 */
					Playlist playlist = null;
					// A cancel received before this point skips reading resources entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if (current != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(current.id,
									current.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								//copy the existing playlist details from the current playlist
								expander.description = current.description;
								expander.artwork = current.artwork;
								expander.author = current.author;
								expander.genre = current.genre;
								playlist = expander.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
				/*
				 * Detect a cancellation request from an external source.
				 */
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only after a successful expansion that
							// was not cancelled.
							currentPlaylist = playlist;
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
						if (saveAfterExpanding) {
							// The save runs after the EXPANDED broadcast, so the persisted status
							// then moves on to SAVING, and finally to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// There is no current playlist to expand, so the error broadcast carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

			} else if (ACTION_SAVE.equals(action)) {
				// A null current playlist or a missing filename ends as ERROR_SAVING inside
				// savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME_STR));
			} else if (ACTION_CANCEL.equals(action)) {
				//cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * Handles a cancel request as soon as it arrives, before it is queued:
	 * flags the cancellation, signals the loader and the expander and stops
	 * the service.
	 *
	 * @param intent The Intent supplied to {@link Context#startService}.
	 * @param flags Additional data about this request.
	 * @param startId A unique integer representing this specific request to
	 *		       start.
	 *
	 * @return the value returned by {@link IntentService#onStartCommand}.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread as soon as the intent arrives, so it can reach a loader
			// or expander in the middle of an operation. The intent is still queued afterwards,
			// where onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action)) {
				// The flag is never cleared in this class. Any LOAD still queued on this instance
				// is therefore reported as CANCELLED_LOADING, and any EXPAND is skipped.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.Loader.FileState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() without a start id stops the service. IntentService then quits its
				// worker thread, so intents still waiting in the queue are dropped.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}

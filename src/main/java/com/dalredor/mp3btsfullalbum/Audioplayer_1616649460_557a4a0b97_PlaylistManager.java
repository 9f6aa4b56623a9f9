/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, and reports
 * each outcome as a local broadcast. Requests arrive as LOAD, EXPAND, SAVE or CANCEL actions, and
 * onHandleIntent handles them one at a time. onStartCommand sees CANCEL on the main thread as soon
 * as it arrives, sets the cancellation flag and cancels the current loader and expander. The
 * playlist is held in a static field: LOAD fills it, EXPAND reads it and replaces it with the
 * expanded version, and SAVE writes it out. Each status change goes both into a volatile field and
 * into a private preferences file, so the static queries can read progress from any
 * ContextWrapper.
 */
package com.dalredor.mp3btsfullalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1616649460_557a4a0b97_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives any one service instance. It is written by LOAD, EXPAND and
	 * setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread to cancel work.
	 */
	private volatile Playlist.Loader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last value written to preferences. sendError and the not-loaded broadcast copy
	 * its name so receivers learn the reason.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set by a CANCEL it stays true for this instance, so any later LOAD or EXPAND handled by
	 * the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Audioplayer_1616649460_557a4a0b97_PlaylistManager() {
		super("Audioplayer_1616649460_557a4a0b97_PlaylistManager");
	}
	
	/**
	 * Matches the start of the action names only; the extra keys use the shorter
	 * "com.dalredor.mp3btsfullalbum.PlaylistManager.extra." prefix.
	 */
	public static String getActionPrefix() {
		return "com.dalredor.mp3btsfullalbum.Audioplayer_1616649460_557a4a0b97.PlaylistManager.";
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and as busy in isBusy, so both return true during an
	 * expansion.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus currentStatus = getStatus(wrapper);
		return ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING));
	}
	
	static boolean isBusy(ContextWrapper wrapper) {
		PlaylistStatus currentStatus = getStatus(wrapper);
		return ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Reads the status from preferences rather than from the instance, so callers need no service
	 * reference. A missing key gives UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		SharedPreferences preferences = wrapper.getSharedPreferences("com.dalredor.mp3btsfullalbum.Audioplayer_1616649460_557a4a0b97.PlaylistManager", Context.MODE_PRIVATE);
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		return ((preferences == null) || !preferences.contains("STATUS")) ? defaultStatus : PlaylistStatus.valueOf(preferences.getString("STATUS", defaultStatus.name()));
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so the file is used however old it
	 * is. Without this extra, onHandleIntent falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent("com.dalredor.mp3btsfullalbum.Audioplayer_1616649460_557a4a0b97.PlaylistManager.action.LOAD", null, context, Audioplayer_1616649460_557a4a0b97_PlaylistManager.class);
		intent.putExtra("com.dalredor.mp3btsfullalbum.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.dalredor.mp3btsfullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns a playlist only when the file opens, the loader is neither cancelled nor failed, and
	 * the age test passes. Otherwise it returns null after setting STALE, NOT_FOUND or
	 * ERROR_LOADING, or it leaves LOADING in place when the loader reports cancelled or failed.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		this.loader = new Playlist.Loader();
		if (this.loader == null) {
			return null;
		}
		try {
			// Taken before open, so the time spent reading does not add to the age. With a max age
			// of 86400000, a file saved 2 hours earlier has age 7200000 and is used. A timestamp
			// later than now gives a negative age, which is rejected unless the max age is 0 or
			// less.
			long now = System.currentTimeMillis();
			this.loader.open(this, fileName);
			// In this branch the status stays unchanged, so onHandleIntent decides between a
			// cancelled and a not-loaded report by checking the loader again.
			if (!this.loader.isCancelled() && !this.loader.isFailed()) {
				long age = now - this.loader.timestamp;
				// a saved playlist older than the allowed age is not used
				if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
					Playlist playlist = this.loader.readPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist before onHandleIntent stores it in
					// currentPlaylist and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
				else {
					this.setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			else {
				return null;
			}
		}
		catch (FileNotFoundException notFound) {
			this.setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioError) {
			ioError.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}
	
	/**
	 * commit writes synchronously, so the stored status is current before the next step runs and
	 * getStatus sees it at once.
	 */
	private void savePreference(String key, PlaylistStatus value) {
		SharedPreferences preferences = this.getSharedPreferences("com.dalredor.mp3btsfullalbum.Audioplayer_1616649460_557a4a0b97.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * A null playlist or a null or empty name skips straight to ERROR_SAVING and an error
	 * broadcast, and so does a failed write. Success broadcasts PLAYLIST_SAVED with the file name.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist != null) && ((fileName != null) && !fileName.equals(""))) {
			// While the status is SAVING, onDestroy leaves this loader alone, so the write is not
			// marked cancelled partway.
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.Loader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, fileName);
				this.setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction("com.dalredor.mp3btsfullalbum.Audioplayer_1616649460_557a4a0b97.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.dalredor.mp3btsfullalbum.PlaylistManager.extra.FILENAME", fileName);
				this.broadcastManager.sendBroadcast(savedIntent);
				return;
			}
			catch (IOException ioError) {
				ioError.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.sendError(fileName, null);
	}
	
	/**
	 * Updates the field and the preference together, so the instance and getStatus agree.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		this.savePreference("STATUS", newStatus);
	}
	
	/**
	 * Filename and playlist id are added only when non-null. The status extra tells receivers
	 * which failure happened.
	 */
	private void sendError(String fileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.dalredor.mp3btsfullalbum.Audioplayer_1616649460_557a4a0b97.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.dalredor.mp3btsfullalbum.PlaylistManager.extra.STATUS", this.status.name());
		if (fileName != null) {
			errorIntent.putExtra("com.dalredor.mp3btsfullalbum.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.dalredor.mp3btsfullalbum.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(errorIntent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is not touched; any other pending or running loader is marked
		// cancelled.
		if ((this.status != PlaylistStatus.SAVING) && ((this.loader != null) && (this.loader.isPending() || this.loader.isRunning()))) {
			this.loader.state = Playlist.Loader.FileState.CANCELLED;
		}
		if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		else {
			String action = intent.getAction();
			if ("com.dalredor.mp3btsfullalbum.Audioplayer_1616649460_557a4a0b97.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.dalredor.mp3btsfullalbum.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the caller omits the extra; createLoadIntent always
				// sends 0.
				long maxAgeMillis = intent.getLongExtra("com.dalredor.mp3btsfullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if ((fileName == null) || fileName.equals("")) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.sendError(fileName, null);
					return;
				}
				else {
					Playlist loaded = this.loadPlaylist(fileName, maxAgeMillis);
					// Any of the three cancellation signals turns the result into
					// CANCELLED_LOADING, even when a playlist was read.
					if (!this.cancelled && ((this.loader == null) || !this.loader.isCancelled()) && ((this.expander == null) || !this.expander.isCancelled())) {
						if (loaded != null) {
							if (loaded != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction("com.dalredor.mp3btsfullalbum.Audioplayer_1616649460_557a4a0b97.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Audioplayer_1616649460_557a4a0b97_PlaylistManager.currentPlaylist = loaded;
								loadedIntent.putExtra("com.dalredor.mp3btsfullalbum.PlaylistManager.extra.FILENAME", fileName);
								loadedIntent.putExtra("com.dalredor.mp3btsfullalbum.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
								this.broadcastManager.sendBroadcast(loadedIntent);
							}
							return;
						}
						else {
							// Reached with status STALE, NOT_FOUND or ERROR_LOADING, or still
							// LOADING after a failed loader; the status extra tells which.
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction("com.dalredor.mp3btsfullalbum.Audioplayer_1616649460_557a4a0b97.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra("com.dalredor.mp3btsfullalbum.PlaylistManager.extra.STATUS", this.status.name());
							notLoadedIntent.putExtra("com.dalredor.mp3btsfullalbum.PlaylistManager.extra.FILENAME", fileName);
							this.broadcastManager.sendBroadcast(notLoadedIntent);
							return;
						}
					}
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.sendError(fileName, null);
					return;
				}
			}
			else {
				if ("com.dalredor.mp3btsfullalbum.Audioplayer_1616649460_557a4a0b97.PlaylistManager.action.EXPAND".equals(action)) {
					this.setStatus(PlaylistStatus.EXPANDING);
					// EXPAND needs a playlist already set by an earlier LOAD or by
					// setCurrentPlaylist.
					Playlist source = Audioplayer_1616649460_557a4a0b97_PlaylistManager.currentPlaylist;
					if (source == null) {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.sendError(null, null);
						return;
					}
					String playlistId = source.id;
					// Each id names a string array resource; the four arrays go to expand in this
					// order: files, titles, descriptions, track types.
					int filesResId = intent.getIntExtra("com.dalredor.mp3btsfullalbum.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.dalredor.mp3btsfullalbum.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.dalredor.mp3btsfullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.dalredor.mp3btsfullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.dalredor.mp3btsfullalbum.PlaylistManager.extra.FILENAME");
					// Saving needs both the flag and a name other than the empty string. A null
					// name passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.dalredor.mp3btsfullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expanded;
					// Checked before any resources are read, so a cancel that arrived earlier
					// skips the expansion entirely.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.sendError(null, source.id);
						return;
					}
					else if (source == null) {
						expanded = null;
					}
					else {
						Resources resources = this.getResources();
						if (resources == null) {
							expanded = null;
						}
						else {
							this.expander = new Playlist.PlaylistExpander(source.id, source.name);
							if (this.expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								this.expander.description = source.description;
								this.expander.artwork = source.artwork;
								this.expander.author = source.author;
								this.expander.genre = source.genre;
								expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
							}
							else {
								expanded = null;
							}
						}
					}
					// Cancellation takes priority over the result: a cancelled expander is
					// reported as cancelled even if it built a playlist.
					if ((this.expander != null) && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.sendError(null, playlistId);
						return;
					}
					else if (expanded == null) {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.sendError(null, playlistId);
						return;
					}
					else {
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first; currentPlaylist is replaced and
						// PLAYLIST_EXPANDED is broadcast afterwards.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.dalredor.mp3btsfullalbum.Audioplayer_1616649460_557a4a0b97.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audioplayer_1616649460_557a4a0b97_PlaylistManager.currentPlaylist = expanded;
							expandedIntent.putExtra("com.dalredor.mp3btsfullalbum.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							this.broadcastManager.sendBroadcast(expandedIntent);
						}
						// The save runs after the expanded broadcast, so receivers see EXPANDED
						// before SAVING and then SAVED or an error.
						if (saveAfterExpanding) {
							this.savePlaylist(expanded, fileName);
						}
						return;
					}
				}
				else {
					if ("com.dalredor.mp3btsfullalbum.Audioplayer_1616649460_557a4a0b97.PlaylistManager.action.SAVE".equals(action)) {
						// savePlaylist sets SAVING again itself; it reads the static playlist,
						// which may be null and leads to ERROR_SAVING.
						this.setStatus(PlaylistStatus.SAVING);
						this.savePlaylist(Audioplayer_1616649460_557a4a0b97_PlaylistManager.currentPlaylist, intent.getStringExtra("com.dalredor.mp3btsfullalbum.PlaylistManager.extra.FILENAME"));
						return;
					}
					else {
						// CANCEL was already acted on in onStartCommand, so nothing is left to do
						// here; unknown actions are also ignored.
						if ("com.dalredor.mp3btsfullalbum.Audioplayer_1616649460_557a4a0b97.PlaylistManager.action.CANCEL".equals(action)) {
							return;
						}
						else {
							return;
						}
					}
				}
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, while onHandleIntent work
		// queues behind the current job. Flagging the cancel here is what lets it reach a running
		// load or expansion. The intent is still passed to super, which queues it; onHandleIntent
		// later returns on it without doing any work.
		if ((intent != null) && "com.dalredor.mp3btsfullalbum.Audioplayer_1616649460_557a4a0b97.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.Loader.FileState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}

/*
 * Runs playlist loading, expansion and saving as queued requests on an IntentService worker
 * thread, and answers each request with local broadcasts carrying the filename, the playlist id or
 * the status name. Each step records a PlaylistStatus twice: in a volatile field for this
 * instance, and in private SharedPreferences, where the static readStatus and is* helpers can read
 * it without a service instance. The static loadedPlaylist ties the requests together: a
 * successful load sets it, an expand reads it and replaces it, and a save writes it out. An expand
 * or save therefore needs an earlier load or a setLoadedPlaylist call. Cancellation comes through
 * onStartCommand on the main thread, which flags the service and cancels the current loader or
 * expander while onHandleIntent may still be running.
 */
package com.dalredor.mp3btsfullalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1616642935_de9496df7f_PlaylistManager extends IntentService {
    // Static items
    private static final String KEY_PREFIX = "com.dalredor.mp3btsfullalbum.Audioplayer_1616642935_de9496df7f.PlaylistManager.";
    /**
     * Preferences file that holds only the STATUS key. saveStatus writes it and readStatus reads
     * it, so the status outlives this service instance.
     */
    private static final String PREFERENCES_NAME = "com.dalredor.mp3btsfullalbum.Audioplayer_1616642935_de9496df7f.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    private static final String EXTRA_PREFIX = "com.dalredor.mp3btsfullalbum.PlaylistManager.extra.";
    /**
     * Shared by every instance and by the static accessors. It is written on the worker thread by
     * a successful load or expand.
     */
    private static Playlist loadedPlaylist = null;

    // Maximum playlist age used when a load request does not give one (one day)
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Request actions, matched with equals in onHandleIntent and onStartCommand.
     */
    private static final String LOAD_PLAYLIST_ACTION = KEY_PREFIX + "action.LOAD";
    private static final String SAVE_PLAYLIST_ACTION = KEY_PREFIX + "action.SAVE";
    private static final String EXPAND_PLAYLIST_ACTION = KEY_PREFIX + "action.EXPAND";
    private static final String CANCEL_PLAYLIST_ACTION = KEY_PREFIX + "action.CANCEL";

    /**
     * Result actions, sent through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    private static final String PLAYLIST_LOADED_BROADCAST = KEY_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_SAVED_BROADCAST = KEY_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_ERROR_BROADCAST = KEY_PREFIX + "broadcast.ERROR";

    private static final String PLAYLIST_STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
    private static final String PLAYLIST_FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";

    private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * IDs of string-array resources for an expand request. They default to 0 when absent, so an
     * expand caller must supply all four.
     */
    private static final String PLAYLIST_FILES_RESOURCE_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String PLAYLIST_TITLES_RESOURCE_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String PLAYLIST_DESCRIPTIONS_RESOURCE_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_TRACK_TYPES_RESOURCE_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String PLAYLIST_SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Read with a default of DEFAULT_MAX_AGE_MILLISECS, so the one-day limit applies only when
     * this extra is missing entirely.
     */
    private static final String PLAYLIST_MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so the broadcast
     * helpers can use it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Set on the worker thread for the current operation and reached from the main thread by
     * onStartCommand and onDestroy to cancel that operation.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent in onStartCommand. Nothing here clears it, so it stays true for
     * the rest of this instance's life.
     */
    private volatile boolean cancelled;

    public Audioplayer_1616642935_de9496df7f_PlaylistManager() {
        // The name passed to super names the worker thread that runs onHandleIntent.
        super("Audioplayer_1616642935_de9496df7f_PlaylistManager");
    }

    /**
     * Builds an explicit Intent aimed at this class, so starting it delivers a LOAD request for
     * filename to onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_PLAYLIST_ACTION, null, context,
                Audioplayer_1616642935_de9496df7f_PlaylistManager.class);
        intent.putExtra(Audioplayer_1616642935_de9496df7f_PlaylistManager.PLAYLIST_FILENAME_EXTRA, filename);
        // A maximum age of zero disables the expiration check
        intent.putExtra(Audioplayer_1616642935_de9496df7f_PlaylistManager.PLAYLIST_MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    /**
     * Returns the playlist only if the file opens, is neither cancelled nor failed, and is young
     * enough. Every other path returns null, and the status tells the caller which case happened.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;

        // Stored in the field rather than a local variable, so a CANCEL arriving during the read
        // can mark this loader cancelled.
        loader = new Playlist.Loader();
        if (loader != null) {

            try {
                // Mark when we start the load
                long startMillis = System.currentTimeMillis();

                // Load the playlist header from file storage, if available
                loader.open(this, filename);

                // If the load was cancelled or failed, we're done
                if (loader.isCancelled() || loader.isFailed()) {
                    // The status is left as the caller set it (LOADING). onHandleIntent then
                    // detects a cancel from loader.isCancelled(), and a plain failure ends in a
                    // NOT_LOADED broadcast whose status extra is "LOADING".
                    return playlist;
                }

                // Has this playlist expired?
                long duration = startMillis - loader.timestamp;
                // For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms before
                // startMillis, the duration is 90,000,000, which exceeds the limit, so the
                // playlist is STALE. A timestamp later than startMillis gives a negative duration
                // and is also STALE.
                if (maxAgeMilliSecs > 0 && (duration < 0 || duration > maxAgeMilliSecs)) {
                    // Yes: mark it as stale
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // No: load the playlist's tracks from storage
                    playlist = loader.readPlaylist(this);

                    // The status becomes FRESH before AudioService is told, so a status read
                    // during that callback already sees the loaded state.
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // for NOT_FOUND to be distinguishable from ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, or UNKNOWN if none was written yet. The stored string always
     * comes from status.name(), which is what valueOf expects.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(preferences.getString(
                    STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getKeyPrefix() {
        return KEY_PREFIX;
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE request will use.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast. Otherwise the outcome is SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING
     * on an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set again here because the expand path calls this method after it has already set
        // EXPANDED.
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field. onDestroy leaves this loader alone while the status is
        // SAVING, so a write in progress is not marked cancelled.
        loader = new Playlist.Loader(playlist);
        if (loader == null) {
            return;
        }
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

    /**
     * Updates both copies: the field feeds broadcast extras and onDestroy, and the preferences
     * feed the static readers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the new status is stored by
                // the time setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * The status extra is taken from the current field, so every caller sets the failure status
     * before calling. The filename and ID extras are added only when they are non-null.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        // Tell our clients the bad news
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PLAYLIST_STATUS_EXTRA, status.name());
        if (playlistFilename != null) {
            broadcastIntent.putExtra(PLAYLIST_FILENAME_EXTRA, playlistFilename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as loading. isSaving below also counts it, so during an expand both methods
     * return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled by setting its state directly, as onStartCommand also does.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.Loader.FileState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        Playlist playlist;
        String action;

        // Ignore a null Intent
        if (workIntent == null) {
            return;
        }

        // Get the operation requested by the Intent
        action = workIntent.getAction();

        // Handle a load request
        if (LOAD_PLAYLIST_ACTION.equals(action)) {
            // LOADING is set before the filename is checked, so an empty filename moves the status
            // from LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            String filename = workIntent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
            long maxAgeMilliSecs = workIntent.getLongExtra(PLAYLIST_MAX_AGE_MILLISECS_EXTRA,
                    DEFAULT_MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Load the playlist from storage
            playlist = loadPlaylist(filename, maxAgeMilliSecs);

            // If we were cancelled during the load, inform all listeners (so
            // they can clean up) and stop
            if (cancelled ||
                    ((loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // If we didn't load a playlist from storage, inform interested
            // listeners
            if (playlist == null) {
                // Tell our clients that we couldn't load from private storage
                Intent informationIntent = new Intent();
                informationIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                informationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                informationIntent.putExtra(PLAYLIST_STATUS_EXTRA, status.name());
                informationIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
                broadcastManager.sendBroadcast(informationIntent);
                return;
            }

            // Tell all listeners that the playlist was loaded
            if (playlist != null) {
                // Tell our clients that the load succeeded
                Intent loadIntent = new Intent();
                loadIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before the broadcast, so receivers that call getLoadedPlaylist get the new
                // playlist.
                loadedPlaylist = playlist;
                loadIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
                loadIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                broadcastManager.sendBroadcast(loadIntent);
            }
            return;
        }

        // Handle an expand request
        if (EXPAND_PLAYLIST_ACTION.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Perform some additional error checking
            playlist = loadedPlaylist;
            String playlistId = playlist != null ? playlist.id : null;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // Get the ID of the string-array resources from the Intent
            int trackFilesResId = workIntent.getIntExtra(PLAYLIST_FILES_RESOURCE_ID_EXTRA, 0);
            int trackTitlesResId = workIntent.getIntExtra(PLAYLIST_TITLES_RESOURCE_ID_EXTRA, 0);
            int trackDescriptionsResId = workIntent.getIntExtra(
                    PLAYLIST_DESCRIPTIONS_RESOURCE_ID_EXTRA, 0);
            int trackTypesResId = workIntent.getIntExtra(PLAYLIST_TRACK_TYPES_RESOURCE_ID_EXTRA, 0);
            String filename = workIntent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
            // An empty filename disables the save. A null filename passes this test, and
            // savePlaylist then ends with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && workIntent
                    .getBooleanExtra(PLAYLIST_SAVE_AFTER_EXPANDING_EXTRA, false);

            Playlist expandedPlaylist;
            // Determine whether the user cancelled the operation
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                // Get the application resources
                Resources resources = getResources();
                if (resources == null) {
                    expandedPlaylist = null;
                } else {
                    // Create the expander
                    expander = new Playlist.PlaylistExpander(playlist.id,
                            playlist.name);
                    if (expander == null) {
                        expandedPlaylist = null;
                    } else {
                        // Get the track files, titles, descriptions, and types
                        String[] trackFiles = resources.getStringArray(trackFilesResId);
                        String[] trackTitles = resources.getStringArray(trackTitlesResId);
                        String[] trackDescriptions = resources
                                .getStringArray(trackDescriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // Build the expanded playlist from the tracks
                        expander.author = playlist.author;
                        expander.description = playlist.description;
                        expander.genre = playlist.genre;
                        expander.artwork = playlist.artwork;
                        expandedPlaylist = expander.expand(trackFiles, trackTitles, trackDescriptions,
                                trackTypes).build();
                    }
                }
            }

            // If we were cancelled during the previous operation, stop
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // Send broadcasts to all listeners that we're done with the
            // expansion
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    // Tell our clients that the expansion succeeded
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the save, so both this save and any later SAVE request write
                    // the expanded playlist.
                    loadedPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }

        // Handle a save request
        if (SAVE_PLAYLIST_ACTION.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = workIntent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
            // Saves whatever playlist is loaded right now. If none is loaded, savePlaylist ends
            // with ERROR_SAVING.
            savePlaylist(Audioplayer_1616642935_de9496df7f_PlaylistManager.getLoadedPlaylist(), filename);
            return;
        }

        // Handle a cancel request
        if (CANCEL_PLAYLIST_ACTION.equals(action)) {
            // Nothing to do: cancellation is handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the intent is null, do the default
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        // If this is a CANCEL operation, then set "cancelled" and cancel the
        // operation currently in progress
        if (CANCEL_PLAYLIST_ACTION.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.Loader.FileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // Every intent, CANCEL included, still passes to super, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}

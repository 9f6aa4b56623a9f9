/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each outcome goes out as a LocalBroadcastManager broadcast, and every status change is also
 * stored in SharedPreferences. A loaded or expanded playlist is kept in the static
 * currentPlaylist, so expand and save work on whatever the last load, expand or setCurrentPlaylist
 * left there, and one of those must come first. A cancel is caught in onStartCommand on the main
 * thread and sets volatile fields that the worker checks. The static status helpers read the
 * stored value, so any component with a Context can query it without the service.
 */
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

public class Audioplayer_1616406265_654838abca_PlaylistManager extends IntentService {
    /**
     * Holds only the last status, under KEY_STATUS; putStatus writes it and readStatus reads it,
     * so the status outlives each service instance.
     */
    private static final String PREFS_STATUS_FILENAME =
            "com.dalredor.mp3btsfullalbum.Audioplayer_1616406265_654838abca.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Actions routed in onHandleIntent; ACTION_CANCEL does its work in onStartCommand instead.
     */
    private static final String ACTION_LOAD =
        "com.dalredor.mp3btsfullalbum.Audioplayer_1616406265_654838abca.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
        "com.dalredor.mp3btsfullalbum.Audioplayer_1616406265_654838abca.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
        "com.dalredor.mp3btsfullalbum.Audioplayer_1616406265_654838abca.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
        "com.dalredor.mp3btsfullalbum.Audioplayer_1616406265_654838abca.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    private static final String PLAYLIST_LOADED =
        "com.dalredor.mp3btsfullalbum.Audioplayer_1616406265_654838abca.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED =
        "com.dalredor.mp3btsfullalbum.Audioplayer_1616406265_654838abca.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED =
        "com.dalredor.mp3btsfullalbum.Audioplayer_1616406265_654838abca.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED =
        "com.dalredor.mp3btsfullalbum.Audioplayer_1616406265_654838abca.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR =
        "com.dalredor.mp3btsfullalbum.Audioplayer_1616406265_654838abca.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.dalredor.mp3btsfullalbum.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.dalredor.mp3btsfullalbum.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dalredor.mp3btsfullalbum.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.dalredor.mp3btsfullalbum.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalredor.mp3btsfullalbum.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.dalredor.mp3btsfullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.dalredor.mp3btsfullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.dalredor.mp3btsfullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.dalredor.mp3btsfullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Used only when a load intent lacks the max age extra; the int product 86,400,000 stays below
     * Integer.MAX_VALUE.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours

    /**
     * Static so the playlist outlives the service, which the IntentService stops once its queue is
     * empty, and so getCurrentPlaylist and setCurrentPlaylist can reach it.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * uses these on the worker thread.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * In-memory copy of the stored status; broadcastError and the not-loaded broadcast send its
     * name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1616406265_654838abca_PlaylistManager() {
        super(Audioplayer_1616406265_654838abca_PlaylistManager.class.getSimpleName());
    }

    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, 
                                   Audioplayer_1616406265_654838abca_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the staleness check, so a saved playlist of any
        // age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the loader is cancelled or failed, the file is stale, missing or
     * unreadable; in the cancelled or failed case no status is set here, so the LOADING set by
     * onHandleIntent remains.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.Loader();
        if (loader != null) {
            try {
                // Taken before open so the time spent opening does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    return null;
                } else {
                    // A max age of 0 or less disables the staleness check
                    long age = now - loader.timestamp;
                    // Example: maxAge 86,400,000 and a timestamp 25 hours old gives age
                    // 90,000,000, which exceeds it, so STALE; a timestamp in the future gives a
                    // negative age and is also stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the playlist before onHandleIntent broadcasts
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException exception) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the key is absent; PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored text is not an enum constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences prefs;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        if ((prefs = context.getSharedPreferences(PREFS_STATUS_FILENAME, Context.MODE_PRIVATE)) != null && prefs.contains(KEY_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, status.name()));
        return status;
    }

    /**
     * Matches the start of the action and broadcast names, but not the extras, which use a shorter
     * prefix.
     */
    public static String getPrefix() {
        return "com.dalredor.mp3btsfullalbum.Audioplayer_1616406265_654838abca.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist value) { currentPlaylist = value; }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast
     * without writing; success ends in SAVED and PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set before the write so onDestroy leaves this loader running and the save can finish.
        setStatus(PlaylistStatus.SAVING);
        // Stored in the field so onStartCommand can still mark the save loader cancelled.
        loader = new Playlist.Loader(playlist);
        if (loader == null)
            return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException exception) {
            exception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Assigns the field and persists it in one step, so the in-memory and stored status stay
     * equal.
     */
    private void setStatus(PlaylistStatus value) { putStatus(KEY_STATUS, status = value); }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        if ((prefs = getSharedPreferences(PREFS_STATUS_FILENAME, Context.MODE_PRIVATE)) != null && (editor = prefs.edit()) != null) {
            editor.putString(key, value.name());
            // commit writes synchronously, so readStatus in another component sees the new value
            // as soon as setStatus returns.
            editor.commit();
        }
    }

    /**
     * Both filename and playlistId are optional extras; the status name lets receivers tell which
     * stage failed.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this; onCreate runs before any intent reaches
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Outside a save, a pending or running loader is marked cancelled and a busy expander is
        // cancelled as the service dies.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.Loader.FileState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent inputIntent) {
        if (inputIntent != null) {
            final String action = inputIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = inputIntent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default applies only when the extra is absent; loadIntent always
                // supplies 0.
                final long maxAge = inputIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after loading because a cancel can arrive from onStartCommand while the
                // loader is running.
                if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent outputIntent = new Intent();
                        outputIntent.setAction(PLAYLIST_LOADED);
                        outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers calling getCurrentPlaylist see
                        // the new playlist.
                        currentPlaylist = playlist;
                        outputIntent.putExtra(EXTRA_FILENAME, filename);
                        outputIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(outputIntent);
                    }
                } else {
                    Intent outputIntent = new Intent();
                    outputIntent.setAction(PLAYLIST_NOT_LOADED);
                    outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries why nothing loaded, such as STALE, NOT_FOUND or ERROR_LOADING, or
                    // LOADING when the loader was cancelled or failed.
                    outputIntent.putExtra(EXTRA_STATUS, status.name());
                    outputIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(outputIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static playlist from an earlier load, expand or
                // setCurrentPlaylist.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                // All four ids are needed; an absent one defaults to 0, not a valid resource id,
                // and getStringArray then throws Resources.NotFoundException.
                final int filesResId = inputIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = inputIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = inputIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = inputIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = inputIntent.getStringExtra(EXTRA_FILENAME);
                // "".equals(null) is false, so a missing filename with the flag set still reaches
                // savePlaylist, which reports ERROR_SAVING.
                final boolean save = !"".equals(filename) &&
                                     inputIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null &&
                        (expander = new Playlist.PlaylistExpander(playlist.id, playlist.name)) != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The expander constructor takes only id and name, so the remaining
                        // metadata is copied across by hand.
                        expander.description = playlist.description;
                        expander.artwork = playlist.artwork;
                        expander.author = playlist.author;
                        expander.genre = playlist.genre;
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
                // Cancellation wins over a finished result, so a cancelled expander reports
                // CANCELLED_EXPANDING even if a playlist was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    // Order: status EXPANDED, AudioService told, currentPlaylist replaced and
                    // broadcast, then an optional save that moves the status on to SAVING and
                    // SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent outputIntent = new Intent();
                        outputIntent.setAction(PLAYLIST_EXPANDED);
                        outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        outputIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(outputIntent);
                    }
                    if (save)
                        savePlaylist(expandedPlaylist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null currentPlaylist or filename makes savePlaylist report ERROR_SAVING.
                savePlaylist(currentPlaylist, inputIntent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so the cancel takes
        // effect while the worker is still busy; the intent is then queued too, and onHandleIntent
        // ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.Loader.FileState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Once the service stops, onDestroy cancels any loader or expander still pending or
            // running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * These read the stored status rather than the field, so a status left by an interrupted run
     * is still reported.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus value = readStatus(context);
        return value == PlaylistStatus.LOADING || value == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus value = readStatus(context);
        return value == PlaylistStatus.SAVING || value == PlaylistStatus.EXPANDING;
    }
}

/*
 * Loads, expands and saves a Playlist on an IntentService worker thread, and reports each outcome
 * through local broadcasts. The current step is also stored as a status name in private shared
 * preferences, so other components can query it through the static getStatus helpers. A load reads
 * a file through Playlist.Loader, rejects it when it is older than a given age, and puts the
 * result in a static field that expand and save then work from. An expand builds a new playlist
 * from four string-array resources whose ids arrive as extras, and it can save that playlist
 * afterwards. A cancel intent is handled in onStartCommand, which flags the current loader and
 * expander and then stops the service.
 */
package com.dalredor.mp3btsfullalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1616415492_69ae5bca2f_PlaylistManager extends IntentService {
    /**
     * These action names, broadcast names and extra keys are the whole intent protocol between
     * callers, this service and its receivers, so any change must be made on both sides.
     */
    private static final String ACTION_LOAD = "com.dalredor.mp3btsfullalbum.Audioplayer_1616415492_69ae5bca2f.PlaylistManager.action.LOAD";
    private static final String EXTRA_FILENAME = "com.dalredor.mp3btsfullalbum.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_LOADED_ACTION =
        "com.dalredor.mp3btsfullalbum.Audioplayer_1616415492_69ae5bca2f.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION =
        "com.dalredor.mp3btsfullalbum.Audioplayer_1616415492_69ae5bca2f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_EXPAND = "com.dalredor.mp3btsfullalbum.Audioplayer_1616415492_69ae5bca2f.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_EXPANDED_ACTION =
        "com.dalredor.mp3btsfullalbum.Audioplayer_1616415492_69ae5bca2f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR_ACTION =
        "com.dalredor.mp3btsfullalbum.Audioplayer_1616415492_69ae5bca2f.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_CANCEL = "com.dalredor.mp3btsfullalbum.Audioplayer_1616415492_69ae5bca2f.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.dalredor.mp3btsfullalbum.Audioplayer_1616415492_69ae5bca2f.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_SAVED_ACTION =
        "com.dalredor.mp3btsfullalbum.Audioplayer_1616415492_69ae5bca2f.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_PLAYLIST_ID = "com.dalredor.mp3btsfullalbum.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.dalredor.mp3btsfullalbum.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID =
        "com.dalredor.mp3btsfullalbum.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.dalredor.mp3btsfullalbum.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.dalredor.mp3btsfullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.dalredor.mp3btsfullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.dalredor.mp3btsfullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.dalredor.mp3btsfullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Static, so it outlives each service instance and is shared with callers through getPlaylist
     * and setPlaylist; expand and save read it, so a load or setPlaylist must run first.
     */
    private static Playlist sPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
     * worker thread, and a cancel writes into these same objects.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the status that setStatus also persists; broadcasts report this field's
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once a cancel sets this, it stays true for the rest of this service instance, so a later
     * load in the same instance reports CANCELLED_LOADING.
     */
    private volatile boolean cancelled;

    public Audioplayer_1616415492_69ae5bca2f_PlaylistManager() {
        // The name is passed to IntentService for its worker thread.
        super("Audioplayer_1616415492_69ae5bca2f_PlaylistManager");
    }

    /**
     * A max age of 0 switches off the staleness check in loadPlaylist, because that check requires
     * a positive limit; an intent without this extra gets a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1616415492_69ae5bca2f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, staleness or exception, and the caller tells these apart
     * through loader state and the status field.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.Loader();
        if (loader != null) {
            try {
                Playlist result = null;
                // The time is taken before open, so the age is measured from when the load
                // started, not from when reading finished.
                long loadedAt = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancelled or failed open returns without changing the status, which leaves it
                // at LOADING for the caller to replace or report.
                if (loader.isCancelled() || loader.isFailed()) return result;
                long age = loadedAt - loader.timestamp;
                // Example: started at 10,000,000 with a file timestamp of 9,000,000 gives an age
                // of 1,000,000 ms, which is under a day and so fresh; a timestamp in the future
                // gives a negative age and counts as stale.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                result = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist before onHandleIntent stores it in
                // sPlaylist and broadcasts.
                AudioService.onPlaylistLoaded(result);
                return result;
            } catch (FileNotFoundException fileNotFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    static Playlist getPlaylist() {
        return sPlaylist;
    }

    static void setPlaylist(Playlist playlist) {
        sPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status rather than the instance field, so they work with no
     * service running and reflect the last status any instance committed.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private static final String SHARED_PREFS_NAME =
        "com.dalredor.mp3btsfullalbum.Audioplayer_1616415492_69ae5bca2f.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        //Keep status for next time
        storeStatus(STATUS_KEY, status);
    }

    /**
     * A null or empty filename, or no playlist, ends as ERROR_SAVING before any write; otherwise
     * the playlist is wrapped in a new Loader that does the writing.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.Loader(playlist);

        if(loader == null) {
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

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the worker thread, so the status is stored before the step
     * that set it continues.
     */
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs == null) return;

        SharedPreferences.Editor editor = prefs.edit();
        if(editor == null) return;

        editor.putString(key, status.name());
        editor.commit();
    }

    /**
     * Returns UNKNOWN when nothing has been stored; valueOf throws IllegalArgumentException if the
     * stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus appStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(STATUS_KEY)) {
            String statusString = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            appStatus = PlaylistStatus.valueOf(statusString);
        }
        return appStatus;
    }

    /**
     * The status name is included so receivers can tell which step failed, for example NOT_FOUND
     * or CANCELLED_EXPANDING.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so none of them can run before onCreate.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so the file write can finish; pending or running
        // loads and expansions are marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.Loader.FileState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The action and broadcast names above all begin with this prefix plus a dot, but the extra
     * keys do not.
     */
    public static String getActionPrefix() {
        return SHARED_PREFS_NAME + ".";
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename is reported as ERROR_LOADING without touching any
                // file.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the load returns, because a cancel can arrive
                    // from the main thread while the load is in progress.
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(PLAYLIST_LOADED_ACTION);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is set before the broadcast, so a receiver
                                // that calls getPlaylist gets the new one.
                                setPlaylist(playlist);
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(loadedIntent);
                            }
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the status is STALE, NOT_FOUND or ERROR_LOADING, or still
                            // LOADING when the loader failed without an exception.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(notLoadedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand = getPlaylist();
                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;
                    Playlist playlist = null;
                    boolean saveAfterExpanding = false;
                    // A missing id extra defaults to 0, and getStringArray rejects that id with
                    // Resources.NotFoundException, so callers must supply all four ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename blocks saving here; a null filename still reads the
                    // flag and then ends in ERROR_SAVING inside savePlaylist.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander keeps the current playlist's id and name and copies its
                            // description, genre, author and artwork; the four arrays are passed
                            // to expand in files, titles, descriptions, track-types order.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = playlistToExpand.description;
                                expander.genre = playlistToExpand.genre;
                                expander.author = playlistToExpand.author;
                                expander.artwork = playlistToExpand.artwork;
                                playlist = expander
                                    .expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // An expansion cancelled from onStartCommand or onDestroy is reported as
                    // cancelled even if expand returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist before it replaces the
                            // static one and before the broadcast.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setPlaylist(playlist);
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(expandedIntent);
                            }
                            // Saving runs within the same intent, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if(saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // Without a loaded playlist there is nothing to expand, so the error broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The save uses whatever playlist the last load, expand or setPlaylist left in the
                // static field.
                savePlaylist(playlist, filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.Loader.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

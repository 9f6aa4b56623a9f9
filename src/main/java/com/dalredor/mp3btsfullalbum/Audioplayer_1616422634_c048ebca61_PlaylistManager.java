/*
 * An IntentService loads, expands and saves playlists on a worker thread, driven by action strings
 * in start intents, and announces each outcome through local broadcasts. Every step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so other components
 * can query progress through the static readStatus helpers without binding to the service. A
 * successful load or expand replaces the static current playlist, and a save writes that playlist
 * out. Cancel requests arrive on the main thread through onStartCommand and mark the active loader
 * or expander cancelled while a job runs. onHandleIntent checks for that cancellation after each
 * job finishes.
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

/**
 * IntentService runs onHandleIntent on one worker thread, handling one intent at a time, while
 * onStartCommand and onDestroy run on the main thread; the volatile fields below are what those
 * threads share.
 */
public class Audioplayer_1616422634_c048ebca61_PlaylistManager  extends IntentService {
    private static final String ACTION_PREFIX = "com.dalredor.mp3btsfullalbum.Audioplayer_1616422634_c048ebca61.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.dalredor.mp3btsfullalbum.PlaylistManager.extra.";
    private static final String NOTIFY_PREFIX = "com.dalredor.mp3btsfullalbum.Audioplayer_1616422634_c048ebca61.PlaylistManager.broadcast.";
    private static final String EXTRA_FILENAME = "com.dalredor.mp3btsfullalbum.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.dalredor.mp3btsfullalbum.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST = "com.dalredor.mp3btsfullalbum.PlaylistManager.extra.PLAYLIST_ID";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String NOTIFICATION_PLAYLIST_LOADED = NOTIFY_PREFIX + "PLAYLIST_LOADED";
    private static final String NOTIFICATION_PLAYLIST_NOT_LOADED = NOTIFY_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String NOTIFICATION_PLAYLIST_EXPANDED = NOTIFY_PREFIX + "PLAYLIST_EXPANDED";
    private static final String NOTIFICATION_PLAYLIST_SAVED = NOTIFY_PREFIX + "PLAYLIST_SAVED";
    private static final String NOTIFICATION_PLAYLIST_MANAGER_ERROR = NOTIFY_PREFIX + "ERROR";
    /**
     * Static, so it outlives a single service instance; a load or expand replaces it only on
     * success, and a save writes whatever it currently holds.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Replaced by each load and each save, so onStartCommand and onDestroy always reach the most
     * recent loader when they mark it CANCELLED.
     */
    private volatile Playlist.Loader playlistIo;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and never cleared in this class, so every later load or expand in
     * the same service instance reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * broadcastError and the NOT_LOADED broadcast read this field, so callers must call setStatus
     * before sending them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    public Audioplayer_1616422634_c048ebca61_PlaylistManager() {
        super("Audioplayer_1616422634_c048ebca61_PlaylistManager");
    }
    /**
     * Returns the parsed playlist, or null with the status telling why: STALE, NOT_FOUND or
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist retVal = null;
        playlistIo = new Playlist.Loader();
        if (playlistIo != null) {
            try {
                // The time is taken before open, so slow header reads do not add to the
                // measured age.
                long now = System.currentTimeMillis();
                playlistIo.open(this, filename);
                // If the loader ends cancelled or failed without throwing, neither branch runs:
                // retVal stays null and the status stays as the caller left it, which is LOADING
                // when called from onHandleIntent.
                if (!playlistIo.isCancelled() && !playlistIo.isFailed()) {
                    // Example with maxAge 5,000: timestamp 4,000 and now 10,000 give age 6,000,
                    // which is STALE; timestamp 12,000 gives age -2,000, also STALE; a maxAge of 0
                    // skips the check entirely.
                    long age = now - playlistIo.timestamp;
                    // a positive maxAge rejects playlists that are too old or dated in the future
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        retVal = null;
                    } else {
                        retVal = playlistIo.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for
                        // cancellation, so it can receive a playlist that is afterwards reported
                        // as cancelled and never made current.
                        AudioService.onPlaylistLoaded(retVal);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                retVal = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                retVal = null;
            }
        }
        return retVal;
    }
    /**
     * Null or empty input fails at once with ERROR_SAVING; otherwise a new loader wrapping the
     * playlist writes it, and success or failure is broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistIo = new Playlist.Loader(playlist);
            if (playlistIo == null) {
                return;
            }
            try {
                playlistIo.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Persisting each change lets readStatus see progress from outside the service.
        saveStatus("STATUS", status);
    }
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences mPrefs = getSharedPreferences("com.dalredor.mp3btsfullalbum.Audioplayer_1616422634_c048ebca61.PlaylistManager", MODE_PRIVATE);
        SharedPreferences.Editor ed;
        if (mPrefs != null){
            ed = mPrefs.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows setStatus, and a receiver calling readStatus sees the new value.
                ed.commit();
            }
        }
    }
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(NOTIFICATION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    /**
     * Always carries the current status name; the filename and playlist id are added only when
     * non-null, so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(NOTIFICATION_PLAYLIST_MANAGER_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }
    /**
     * Yields UNKNOWN until some status has been stored; it reads the same preferences file and key
     * that saveStatus writes.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences mPrefs = ctx.getSharedPreferences(
                "com.dalredor.mp3btsfullalbum.Audioplayer_1616422634_c048ebca61.PlaylistManager", MODE_PRIVATE);
    if (mPrefs != null && mPrefs.contains("STATUS")) {
            String savedStatus = mPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(savedStatus);
        }
        return status;
    }
    /**
     * These checks see only the last stored status, so a job that ended leaves its final state,
     * not LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }
    /**
     * A max age of 0 turns off the age check in loadPlaylist; an intent without this extra gets
     * one day as the limit instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1616422634_c048ebca61_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onHandleIntent and the broadcast helpers use it; the broadcasts
        // stay within the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so a write in progress is not marked cancelled;
        // an expander is cancelled in any state.
        if (status != PlaylistStatus.SAVING) {
            if (playlistIo != null && (playlistIo.isPending() || playlistIo.isRunning())) {
                playlistIo.state = Playlist.Loader.FileState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Missing extra means a one-day limit, while createLoadIntent passes 0 for no
                // limit.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS",
                                                              DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over a result: even if loadPlaylist returned a playlist,
                    // it is not made current and CANCELLED_LOADING is broadcast.
                    if (cancelled || (playlistIo != null && playlistIo.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(NOTIFICATION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist see the new one.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status here is whatever loadPlaylist left, so receivers can tell
                        // STALE, NOT_FOUND, ERROR_LOADING or a still-LOADING failure apart.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(NOTIFICATION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding builds on the current playlist; with none set, the branch at the end
                // reports ERROR_EXPANDING without ids.
                final Playlist oldPlaylist = getCurrentPlaylist();
                if (oldPlaylist != null) {
                    final String oldPlaylistId = oldPlaylist.id;
                    Playlist newPlaylist = null;
                    // Each absent resource id extra defaults to 0, which names no resource, so
                    // callers are expected to supply all four arrays.
                    int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is requested only when the flag is set and the filename is not empty;
                    // a null filename passes this test, and savePlaylist then answers with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);

                    Resources res;
                    // A cancel that arrived before this point stops the job before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist == null ||
                            (res = getResources()) == null ||
                            (expander =
                             new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name)) == null) {
                        newPlaylist = null;
                    } else {
                        // The four arrays are passed together to expand, which pairs their entries
                        // to build the tracks.
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);

                        // Artwork, author, description and genre are copied from the old playlist,
                        // while id and name go through the constructor.
                        expander.artwork = oldPlaylist.artwork;
                        expander.author = oldPlaylist.author;
                        expander.description = oldPlaylist.description;
                        expander.genre = oldPlaylist.genre;
                        newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                    // The expander may be cancelled from onStartCommand during expand; that check
                    // comes before the null test so cancellation is reported instead of
                    // ERROR_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } else if (newPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the new playlist before it replaces the old one.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(NOTIFICATION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(newPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs in the same worker call, so status moves from EXPANDED to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets status again, to SAVING or, for bad input, ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Cancel is handled here because this runs on the main thread while onHandleIntent may
            // still be busy with an earlier job; waiting in the queue would come too late.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistIo != null) {
                    playlistIo.state = Playlist.Loader.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service once the worker stops, and onDestroy then cancels
                // anything still pending.
                stopSelf();
            }
        }
        // The intent is still queued by super, so a cancel intent later reaches onHandleIntent,
        // which does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}

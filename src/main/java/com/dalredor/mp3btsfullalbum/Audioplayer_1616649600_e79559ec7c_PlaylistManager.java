/*
 * Runs playlist jobs one at a time on the IntentService worker thread: each queued intent loads a
 * playlist from a file, expands the loaded playlist with tracks from string array resources, or
 * saves it back to a file. Every step records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, so the static is...() checks can query progress from any
 * ContextWrapper. Outcomes go out as local broadcasts carrying the filename, playlist id or status
 * name. The latest loaded or expanded playlist sits in a static field, so expand and save only
 * work after a load has succeeded in the same process. A cancel intent is caught in onStartCommand
 * on the main thread, where it flags the running tasks so the worker reports cancellation.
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

/**
 * PlaylistManager is responsible for:
 * <ul>
 * <li>loading/reading a Playlist description from a file (and saving where necessary)
 * <li>expanding a loaded Playlist with the tracks listed in string array resources.
 * </ul>
 */
public class Audioplayer_1616649600_e79559ec7c_PlaylistManager extends IntentService {

    /**
     * Actions that callers send. onHandleIntent dispatches on LOAD, EXPAND and SAVE, while CANCEL
     * does its work in onStartCommand before the intent is queued.
     */
    static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    static final String ACTION_LOAD   = getPrefix() + "action.LOAD";
    static final String ACTION_SAVE   = getPrefix() + "action.SAVE";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    static final String BROADCAST_ERROR            = getPrefix() + "broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_EXPANDED =
            getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.dalredor.mp3btsfullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILENAME = "com.dalredor.mp3btsfullalbum.PlaylistManager.extra.FILENAME";
    /**
     * Private, so among the shown builders only createLoadIntent sets it, to 0, which turns the
     * age check off. Any other load intent gets the one-day default in onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.dalredor.mp3btsfullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID= "com.dalredor.mp3btsfullalbum.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.dalredor.mp3btsfullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID =		"com.dalredor.mp3btsfullalbum.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.dalredor.mp3btsfullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.dalredor.mp3btsfullalbum.PlaylistManager.extra.STATUS";
    static final String EXTRA_TITLES_RES_ID = "com.dalredor.mp3btsfullalbum.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * The prefix without its trailing dot, used as the SharedPreferences file that holds the
     * persisted status.
     */
    private static final String PREF_NAME = getPrefix().substring(0, getPrefix().length() - 1);
    private static final String PREF_STATUS = "STATUS";

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expandTask;
    private volatile Playlist.Loader loadTask;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so it outlives the service instance: an IntentService stops once its queue drains,
     * and a later expand or save intent reads the playlist that an earlier instance loaded.
     */
    private static Playlist loadedPlaylist;

    public Audioplayer_1616649600_e79559ec7c_PlaylistManager() {
        super("Audioplayer_1616649600_e79559ec7c_PlaylistManager");
    }

    /**
     * Create an intent to load a playlist from the file referenced by fileUri.
     * @param context The context
     * @param fileUri The file to load
     * @return The created intent
     */
    static Intent createLoadIntent(Context context, String fileUri) {
        // A maximum age of 0 makes loadPlaylist skip the staleness check, so the file is read
        // however old it is.
        Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1616649600_e79559ec7c_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, fileUri);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    // Called when loading a playlist
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Kept in a field so that onStartCommand and onDestroy can mark the running load as
        // cancelled from the main thread.
        loadTask = new Playlist.Loader();
        if (loadTask != null) {
            try {
                // The time is taken before the file is opened. Example: maxAge is one day (86 400
                // 000 ms) and the file timestamp is 90 000 000 ms old, so age > maxAge. The status
                // becomes STALE, playlist stays null, and onHandleIntent broadcasts NOT_LOADED
                // with STALE.
                long now = System.currentTimeMillis();
                loadTask.open(this, filename);
                // Don't do anything if loading couldn't be done
                if (!loadTask.isCancelled() && !loadTask.isFailed()) {
                    long age = now - loadTask.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // The file is older than maxAge (or dated in the future)
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // AudioService is told first; onHandleIntent then publishes the result as
                        // the loaded playlist and broadcasts it.
                        playlist = loadTask.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it must be caught first. That
                // gives NOT_FOUND rather than ERROR_LOADING, and the method returns null in both
                // cases.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any component,
     * even when no service instance exists. It returns UNKNOWN until a status has been written.
     * The stored text must be a PlaylistStatus name, as saveStatus writes it, for valueOf to
     * accept it.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        // Check if the preference has been created yet

        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusStr = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }
    /**
     * @return String The prefix shared by the Intent actions and broadcasts of this class.
     */
    public static String getPrefix() {
        // The trailing dot lets action names be appended directly; PREF_NAME strips it off.
        return "com.dalredor.mp3btsfullalbum.Audioplayer_1616649600_e79559ec7c.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audioplayer_1616649600_e79559ec7c_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast.
     * Otherwise the playlist is written through a Loader that wraps it, ending in SAVED with a
     * SAVED broadcast, or ERROR_SAVING on IOException. Because status is SAVING while loadTask
     * holds this writer, onDestroy leaves it running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A filename string of null should be treated the same as an empty string
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Save the playlist to file
            setStatus(PlaylistStatus.SAVING);
            loadTask = new Playlist.Loader(playlist);

            if (loadTask != null) {
                try {
                    loadTask.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Persisting every change is what lets readStatus and the is...() checks follow a job from
     * outside the service.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        //noinspection ConstantConditions
        broadcastManager.sendBroadcast(i);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, which is acceptable on the worker thread. Once it
                // returns, readStatus elsewhere sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The status field is read when the intent is built, so callers set the status first.
     * Receivers tell cancellation from failure by EXTRA_STATUS.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());

        // May be null, such as in the case of expanding a playlist
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }

        // May be null, such as when no playlist is loaded
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        //noinspection ConstantConditions
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Returns the most recently loaded or expanded playlist.
     */

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * Compares the persisted status, so the answer reflects the last step recorded by any
     * instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager; onCreate always runs before any onHandleIntent
        // call.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when the queue drains or after a cancel's stopSelf. A save in progress is left to
     * finish so the file is not cut short. A running or pending load or expansion is marked
     * cancelled, which is checked after loadPlaylist or expand returns.
     */
    @Override
    public void onDestroy() {
        // Cancel any loading still in progress, unless saving
        if (status != PlaylistStatus.SAVING && loadTask != null) {
            if (loadTask.isRunning() || loadTask.isPending()) {
                loadTask.state = Playlist.Loader.FileState.CANCELLED;
            }
        }

        // Cancel any playlist expansion still in progress
        if (expandTask != null) {
            if (expandTask.isRunning() || expandTask.isPending()) {
                expandTask.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            // LOADING is persisted first so that isLoadingOrExpanding reports true for the whole
            // load.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies to any load intent that lacks the extra, i.e. one
                // not built by createLoadIntent.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Checked after loading, because a cancel can arrive while the file is read.
                    // Any of the three flags turns the result into CANCELLED_LOADING even if a
                    // playlist was read. cancelled is never reset, so once set it marks every
                    // later load handled by this instance as cancelled.
                    if (cancelled
                            || (loadTask != null && loadTask.isCancelled())
                            || (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // Published in the static field before the broadcast, so receivers
                                // that call getLoadedPlaylist see the new playlist.
                                setLoadedPlaylist(playlist);
                                i.putExtra(EXTRA_FILENAME, filename);
                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                //noinspection ConstantConditions
                                broadcastManager.sendBroadcast(i);
                            }
                        } else {
                            // No playlist and no cancellation. EXTRA_STATUS tells receivers why,
                            // for example STALE, NOT_FOUND or ERROR_LOADING.
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            //noinspection ConstantConditions
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist from an earlier load. With none, it ends in
                // ERROR_EXPANDING with neither a filename nor an id.
                Playlist loadedPlaylist = getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    String playlistId = loadedPlaylist.id;
                    Playlist expandedPlaylist = null;

                    // Resource IDs of the string arrays that describe the tracks
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,	0);
                    // All four arrays are read unconditionally below, so an expand intent must
                    // carry every resource id.
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int mediaTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off. A null filename with the flag set
                    // still calls savePlaylist, which then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    //noinspection ConstantConditions
                    if (cancelled) {
                        // A cancel that arrived before this intent ran ends expansion early. The
                        // playlist id is sent so receivers know which playlist stayed unexpanded.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The expander takes the id and name. Genre, author, description and
                            // artwork are copied next, so the expanded playlist keeps the loaded
                            // playlist's metadata.
                            expandTask = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);

                            if (expandTask != null) {

                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] mediaTypes = resources.getStringArray(mediaTypesResId);

                                expandTask.genre = loadedPlaylist.genre;
                                expandTask.author = loadedPlaylist.author;
                                expandTask.description = loadedPlaylist.description;
                                expandTask.artwork = loadedPlaylist.artwork;

                                expandedPlaylist = expandTask.expand(files, titles, descriptions,
                                        mediaTypes).build();
                            }
                        }
                    }
                    // Expansion may have been cancelled while it was running
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Notified with the expanded playlist, before it replaces the loaded one
                            // below.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the loaded one before the
                                // broadcast, so receivers and later expand or save intents use it.
                                setLoadedPlaylist(expandedPlaylist);
                                i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                                //noinspection ConstantConditions
                                broadcastManager.sendBroadcast(i);
                            }

                            // Saving comes after the EXPANDED broadcast, moving the status on to
                            // SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With no playlist loaded, savePlaylist turns this into ERROR_SAVING and an error
                // broadcast.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getLoadedPlaylist(), intent.getStringExtra
                        (EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {}
        }
    }

    /**
     * Runs on the main thread for each start request, before IntentService queues the intent. That
     * is why a cancel takes effect while the worker is still busy with an earlier job.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Never reset on this instance, so any load or expand that this instance handles
                // afterwards reports cancellation.
                cancelled = true;

                if (loadTask != null) {
                    loadTask.state = Playlist.Loader.FileState.CANCELLED;
                }

                if (expandTask != null) {
                    expandTask.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

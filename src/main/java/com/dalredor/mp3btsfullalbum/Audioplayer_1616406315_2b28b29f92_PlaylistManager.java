/*
 * Runs playlist work in the background: loading a saved playlist file, building an expanded
 * playlist from string-array resources, and saving a playlist to a file. Intents are queued and
 * handled one at a time on a worker thread in onHandleIntent, while a cancel request is acted on
 * at once in onStartCommand on the main thread. Each step records a status both in a field and in
 * SharedPreferences, and reports its result through local broadcasts. A successful load or
 * expansion replaces the static current playlist, and an expansion needs one to exist already,
 * from an earlier load or from setCurrentPlaylist.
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

public class Audioplayer_1616406315_2b28b29f92_PlaylistManager extends IntentService
{
    /**
     * Serves as the base of every action and broadcast name, and also as the name of the
     * SharedPreferences file that holds the status.
     */
    private static final String PREFIX;
    private static final String ACTION_LOAD_PLAYLIST;
    private static final String ACTION_EXPAND_PLAYLIST;
    private static final String ACTION_SAVE_PLAYLIST;
    private static final String ACTION_CANCEL_LOADING_PLAYLIST;
    private static final String BROADCAST_PLAYLIST_LOADED;
    private static final String BROADCAST_PLAYLIST_EXPANDED;
    private static final String BROADCAST_PLAYLIST_NOT_LOADED;
    private static final String BROADCAST_PLAYLIST_SAVED;
    private static final String BROADCAST_ERROR;
    /**
     * Default maximum file age in milliseconds (86,400,000 ms, one day), used when a load intent
     * carries no max-age extra.
     */
    private static final int MAX_AGE;
    /**
     * Extra keys are built from a base string other than PREFIX, so they do not start with
     * getActionPrefix() and must be referenced through these constants.
     */
    private static final String EXTRA_FILENAME;
    private static final String EXTRA_FILES_RES_ID;
    private static final String EXTRA_TITLES_RES_ID;
    private static final String EXTRA_DESCRIPTIONS_RES_ID;
    private static final String EXTRA_TRACK_TYPES_RES_ID;
    private static final String EXTRA_PLAYLIST_ID;
    private static final String EXTRA_MAX_AGE_MILLISECS;
    private static final String EXTRA_STATUS;
    private static final String EXTRA_SAVE_AFTER_EXPANDING;
    public static final String PREF_STATUS;
    /**
     * Assigned in onCreate, which the service lifecycle runs before any intent reaches
     * onHandleIntent, so the broadcast helpers can rely on it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status set through setStatus; broadcastError puts its name in the
     * error extra, and onDestroy checks it.
     */
    private volatile PlaylistStatus status;
    /**
     * Set by a cancel request; checked after a load finishes and before an expansion starts.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance and other classes can read it through
     * getCurrentPlaylist without binding to the service.
     */
    private static Playlist currentPlaylist;
    
    static {
    	PREFIX = "com.dalredor.mp3btsfullalbum.Audioplayer_1616406315_2b28b29f92" + ".PlaylistManager";
    	ACTION_LOAD_PLAYLIST = Audioplayer_1616406315_2b28b29f92_PlaylistManager.PREFIX + ".action.LOAD";
    	ACTION_EXPAND_PLAYLIST = Audioplayer_1616406315_2b28b29f92_PlaylistManager.PREFIX + ".action.EXPAND";
    	ACTION_SAVE_PLAYLIST = Audioplayer_1616406315_2b28b29f92_PlaylistManager.PREFIX + ".action.SAVE";
    	ACTION_CANCEL_LOADING_PLAYLIST = Audioplayer_1616406315_2b28b29f92_PlaylistManager.PREFIX + ".action.CANCEL";
    	BROADCAST_PLAYLIST_LOADED = Audioplayer_1616406315_2b28b29f92_PlaylistManager.PREFIX + ".broadcast.PLAYLIST_LOADED";
    	BROADCAST_PLAYLIST_EXPANDED = Audioplayer_1616406315_2b28b29f92_PlaylistManager.PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    	BROADCAST_PLAYLIST_NOT_LOADED = Audioplayer_1616406315_2b28b29f92_PlaylistManager.PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    	BROADCAST_PLAYLIST_SAVED = Audioplayer_1616406315_2b28b29f92_PlaylistManager.PREFIX + ".broadcast.PLAYLIST_SAVED";
    	BROADCAST_ERROR = Audioplayer_1616406315_2b28b29f92_PlaylistManager.PREFIX + ".broadcast.ERROR";
    	MAX_AGE = 86400000;
    	EXTRA_FILENAME = "com.dalredor.mp3btsfullalbum.PlaylistManager" + ".extra.FILENAME";
    	EXTRA_FILES_RES_ID = "com.dalredor.mp3btsfullalbum.PlaylistManager" + ".extra.FILES_RES_ID";
    	EXTRA_TITLES_RES_ID = "com.dalredor.mp3btsfullalbum.PlaylistManager" + ".extra.TITLES_RES_ID";
    	EXTRA_DESCRIPTIONS_RES_ID = "com.dalredor.mp3btsfullalbum.PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
    	EXTRA_TRACK_TYPES_RES_ID = "com.dalredor.mp3btsfullalbum.PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";
    	EXTRA_PLAYLIST_ID = "com.dalredor.mp3btsfullalbum.PlaylistManager" + ".extra.PLAYLIST_ID";
    	EXTRA_MAX_AGE_MILLISECS = "com.dalredor.mp3btsfullalbum.PlaylistManager" + ".extra.MAX_AGE_MILLISECS";
    	EXTRA_STATUS = "com.dalredor.mp3btsfullalbum.PlaylistManager" + ".extra.STATUS";
    	EXTRA_SAVE_AFTER_EXPANDING = "com.dalredor.mp3btsfullalbum.PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";
    	PREF_STATUS = "STATUS";
    }

    //--------------------------------
    // Constructor
    //--------------------------------

    public Audioplayer_1616406315_2b28b29f92_PlaylistManager()
    {
        // The string names the worker thread; UNKNOWN here lives only in the field until the first
        // setStatus call persists a status.
        super("Audioplayer_1616406315_2b28b29f92" + "_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    //--------------------------------
    // Start Intents
    //--------------------------------

    static Intent createLoadIntent(Context context, String filename)
    {
        // a max age of 0 turns off the staleness check
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                Audioplayer_1616406315_2b28b29f92_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Overrides the MAX_AGE default that onHandleIntent would otherwise apply.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Ends with a dot, so it is the leading part of every ACTION_ and BROADCAST_ string. For
     * example, a receiver can use it to recognise this service's broadcasts.
     */
    public static String getActionPrefix()
    {
        return PREFIX + ".";
    }

    //--------------------------------
    // Loading, Expanding and Saving
    //--------------------------------

    /**
     * Calls loader to load the file with the fileName filename.  If the file is not older
     * than maxAge milliseconds (or maxAge is not positive), the loaded Playlist is returned.
     * If not, null is returned.  The Status is set to reflect the outcome.
     *
     * @param filename filename of file to load
     * @param maxAge the number of milliseconds maximum age of file allowed for load
     * @return Playlist the loaded Playlist or null if cancelled, error, or stale
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist result = null;
        loader = new Playlist.Loader();
        if(loader != null) {
            try {
                // Taken before open, so time spent opening the file does not add to the measured
                // age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // If the loader reports cancelled or failed without throwing, result stays null
                // and the status is left as the caller set it.
                if(!loader.isCancelled() && !loader.isFailed()) {
                    // set status STALE if older than maxAge
                    long age = now - loader.timestamp;
                    // Worked example: with maxAge 1000 and a timestamp 1500 ms before now, age is
                    // 1500 > 1000, so the playlist is STALE and is not read. A timestamp in the
                    // future gives a negative age and is also STALE; maxAge 0 skips both checks.
                    if(maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // or set status FRESH
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told after the status becomes FRESH, but before
                        // onHandleIntent stores the playlist as current and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch has to come before the IOException catch, since FileNotFoundException
                // is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;

    }

    // Saves the playlist to the file and broadcasts the outcome

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A missing playlist or a null or empty filename ends as ERROR_SAVING without touching any
        // file; broadcastError leaves out the filename extra when it is null.
        if((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is what onDestroy checks to let a write run to completion instead of
            // cancelling the loader.
            setStatus(PlaylistStatus.SAVING);
            // A Loader built around an existing playlist is used for writing, and is stored in the
            // shared field so cancellation code can see it.
            loader = new Playlist.Loader(playlist);
            if(loader != null) {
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
    }

    //--------------------------------
    // Statuses
    //--------------------------------

    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // Returns UNKNOWN when no status has been stored yet. Stored values are enum names parsed
        // with valueOf, so renaming a PlaylistStatus constant makes previously stored names fail
        // to parse.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Reads the same preferences file that putStatus writes, so callers outside the service
        // see the service's latest status.
        SharedPreferences settings = context.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if((settings != null) && settings.contains(PREF_STATUS)) {
            String statusName = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    private void setStatus(PlaylistStatus status)
    {
        // The field and the stored preference are updated together, so broadcasts from this
        // instance and static readers report the same value.
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus status)
    {
        SharedPreferences settings = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // already sees the new value.
                editor.commit();
            }
        }
    }

    //--------------------------------
    // Current Playlist
    //--------------------------------

    static Playlist getCurrentPlaylist()
    {
        // Null until a load or expansion succeeds or setCurrentPlaylist is called.
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    //--------------------------------
    // Broadcast Messages
    //--------------------------------

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Sent only after the status has become SAVED.
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status field, so each caller sets the specific error or cancel status just
        // before calling this; every call site in the class does so.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    //--------------------------------
    // Currently Working On
    //--------------------------------

    static boolean isExpanding(ContextWrapper context) {
        // These checks read the persisted status rather than the field, so they work from any
        // component without access to the running service.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));

    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING is counted here because an expansion may end by saving the new playlist.
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));

    }

    //--------------------------------
    // IntentService methods
    //--------------------------------

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Local broadcasts are delivered only to receivers registered in this app's process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * When the Service is destroyed, a running load or expansion is interrupted;
     * a running save is left to finish
     */
    @Override
    public void onDestroy()
    {
        if(status != PlaylistStatus.SAVING) {
            // stop loading
            if(loader != null) {
                // Only a pending or running load is switched to CANCELLED; a finished loader is
                // left as it is.
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.Loader.FileState.CANCELLED;
                }
            }
        }
        // stop expanding
        if(expander != null) {
            if(expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * A cancel request is handled here at once, since onHandleIntent runs the queued
     * intents one after another.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as soon as the intent arrives, while earlier intents may still
        // be running in onHandleIntent on the worker thread.
        if(intent != null) {
            // if cancelling, cancel the running work and stop the service
            final String action = intent.getAction();
            if (ACTION_CANCEL_LOADING_PLAYLIST.equals(action)) {
                cancelled = true;
                if(loader != null) {
                    // The loader's state is set directly, so the worker sees CANCELLED through
                    // isCancelled when loadPlaylist returns.
                    loader.state = Playlist.Loader.FileState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which also cancels any pending or
                // running loader or expander.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * onStartCommand should have been called before with
     * Param intent the Service Intent that was started
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null) {
            final String action = intent.getAction();

            // Load a saved file
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                String filename = null;
                long maxAge = MAX_AGE;
                Playlist playlist = null;

                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole time this intent is handled.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to MAX_AGE when the intent has no max-age extra; createLoadIntent
                // always supplies 0.
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
                if((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // load playlist from loader
                    playlist = loadPlaylist(filename, maxAge);
                    // quit if loading or expanding was cancelled
                    if (cancelled || ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(playlist != null) {
                        // broadcast that new playlist is loaded
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static current playlist is replaced only by a playlist read from
                            // a file that passed the age check.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // broadcast that no playlist was loaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status so receivers can tell STALE, NOT_FOUND,
                        // ERROR_LOADING, or a load that ended without either.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }

            // Expand the loaded file
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                Resources resources;
                Playlist playlist = null;
                // A local copy, so the whole expansion works from one playlist even if the static
                // field changes meanwhile.
                Playlist currentPlaylist = this.currentPlaylist;
                setStatus(PlaylistStatus.EXPANDING);
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    // Each resource id defaults to 0 when missing, and getStringArray is called on
                    // all four without checking them, so callers must supply every id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfter = false;
                    // Only an empty filename disables saving; a null filename passes this check,
                    // and savePlaylist then ends with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // quit if cancelled
                    if (cancelled) {
                        // A cancel that arrives before the expansion starts ends it here, before
                        // any expander is built.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        // expand list
                        if (currentPlaylist != null) {
                            resources = getResources();
                            if(resources != null) {
                                // The expander is given the current playlist's id and name, and
                                // the error broadcasts that follow use that id.
                                expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                                if(expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The description, artwork, author and genre are carried
                                    // over so the expanded playlist keeps the current one's
                                    // details.
                                    expander.description = currentPlaylist.description;
                                    expander.artwork = currentPlaylist.artwork;
                                    expander.author = currentPlaylist.author;
                                    expander.genre = currentPlaylist.genre;
                                    // expand returns the expander itself, so build follows it in
                                    // the same chain and produces the new playlist.
                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // again quit if cancelled
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the broadcast and before the static
                        // current playlist is replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            // broadcast that new playlist is expanded
							Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigns the static field by its class name, because a local variable
							// of the same name hides it in this method.
							Audioplayer_1616406315_2b28b29f92_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
                        // save file if requested
                        if (saveAfter) {
							// Runs on the same worker thread after the expanded broadcast, so the
							// status moves from EXPANDED to SAVING and then to SAVED or
							// ERROR_SAVING.
							savePlaylist(playlist, filename);
	                    }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no current playlist there is no id to report, so the error broadcast
                    // has neither a filename nor a playlist id.
                    broadcastError(null, null);
                }
            // Save the Current Playlist to a file
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static current playlist; if none is set, or the filename extra is
                // missing or empty, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            // Cancel loading or expanding and stop service
            } else if (ACTION_CANCEL_LOADING_PLAYLIST.equals(action)) {
                // Nothing to do here; happens in onStartCommand
            }
        }
    }
}

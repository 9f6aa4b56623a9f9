/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * as a local broadcast. It also stores progress as a PlaylistStatus name in private shared
 * preferences, which readStatus and the is… helpers read from any component. A successful load or
 * expand replaces the static current playlist, which later expand and save requests read, so these
 * need an earlier load or setCurrentPlaylist. Cancel intents are acted on in onStartCommand on the
 * main thread: they set a volatile flag and signal the live loader or expander. onDestroy signals
 * them too, but leaves a running save alone.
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

public class Audioplayer_1616409384_dc2de56c7a_PlaylistManager extends IntentService {
  /**
   * Actions handled by onHandleIntent; ACTION_CANCEL takes effect in onStartCommand, and its
   * queued copy is then ignored.
   */
  public static final String ACTION_LOAD =
      "com.dalredor.mp3btsfullalbum.Audioplayer_1616409384_dc2de56c7a.PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND =
      "com.dalredor.mp3btsfullalbum.Audioplayer_1616409384_dc2de56c7a.PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE =
      "com.dalredor.mp3btsfullalbum.Audioplayer_1616409384_dc2de56c7a.PlaylistManager.action.SAVE";
  public static final String ACTION_CANCEL =
      "com.dalredor.mp3btsfullalbum.Audioplayer_1616409384_dc2de56c7a.PlaylistManager.action.CANCEL";

  // intents:
  private static final String PLAYLIST_LOADED =
      "com.dalredor.mp3btsfullalbum.Audioplayer_1616409384_dc2de56c7a.PlaylistManager.broadcast.PLAYLIST_LOADED"
      ;
  /**
   * Sent when load returns null without a cancellation, for example a stale, missing or unreadable
   * file, with the status that caused it.
   */
  private static final String PLAYLIST_NOT_LOADED =
      "com.dalredor.mp3btsfullalbum.Audioplayer_1616409384_dc2de56c7a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
      ;
  private static final String PLAYLIST_SAVED =
      "com.dalredor.mp3btsfullalbum.Audioplayer_1616409384_dc2de56c7a.PlaylistManager.broadcast.PLAYLIST_SAVED"
      ;
  private static final String PLAYLIST_EXPANDED =
      "com.dalredor.mp3btsfullalbum.Audioplayer_1616409384_dc2de56c7a.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
      ;
  /**
   * Used by broadcastError for cancellations and for load, expand and save failures, always with
   * the current status name.
   */
  private static final String ERROR =
      "com.dalredor.mp3btsfullalbum.Audioplayer_1616409384_dc2de56c7a.PlaylistManager.broadcast.ERROR"
      ;

  // parameters:
  private static final String EXTRA_FILENAME =
      "com.dalredor.mp3btsfullalbum.PlaylistManager.extra.FILENAME";
  /**
   * A value of zero or less turns off the staleness check in load.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS =
      "com.dalredor.mp3btsfullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID =
      "com.dalredor.mp3btsfullalbum.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.dalredor.mp3btsfullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
      "com.dalredor.mp3btsfullalbum.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.dalredor.mp3btsfullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_STATUS =
      "com.dalredor.mp3btsfullalbum.PlaylistManager.extra.STATUS";
  /**
   * Only honoured when the filename extra is not the empty string.
   */
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.dalredor.mp3btsfullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_PLAYLIST_ID =
      "com.dalredor.mp3btsfullalbum.PlaylistManager.extra.PLAYLIST_ID";

  // preferences:
  private static final String PREF_PREFIX =
      "com.dalredor.mp3btsfullalbum.Audioplayer_1616409384_dc2de56c7a.PlaylistManager.";
  /**
   * Name of the preferences file that holds the STATUS key; PREF_PREFIX differs only by the
   * trailing dot and is used only by getPrefix.
   */
  private static final String PREF_NAME =
      "com.dalredor.mp3btsfullalbum.Audioplayer_1616409384_dc2de56c7a.PlaylistManager";
  private static final String STATUS = "STATUS";

  /**
   * Static, so it outlives this service instance: an expand or save handled in a later run of the
   * service still finds the playlist loaded earlier in the same process.
   */
  private static Playlist currentPlaylist = null;

  /**
   * In-memory copy of the persisted status; volatile because onDestroy reads it on the main thread
   * while the worker writes it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Shared by load and save, and replaced on each call; the main thread reads it to signal
   * cancellation.
   */
  private volatile Playlist.Loader loader;
  private volatile Playlist.PlaylistExpander expander;

  /**
   * Only ever set to true, so after a cancel every later load or expand handled by this instance
   * is reported as cancelled.
   */
  private volatile boolean cancelled;

  public static String getPrefix() {
    return PREF_PREFIX;
  }
  /**
   * A max age of 0 disables the stale check, so the file is read whatever its timestamp.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1616409384_dc2de56c7a_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
        0L // no maximum age.
    );
    return intent;
  }
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  /**
   * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
   * the stored string is not a PlaylistStatus constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences pref =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    if(pref != null && pref.contains(STATUS)) {
      status = PlaylistStatus.valueOf(
          pref.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  /**
   * These read the persisted status rather than the field, so they answer without a service
   * instance; after a save completes the status is SAVED and isSavingOrExpanding returns false.
   */
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING
        || status == PlaylistStatus.EXPANDING;
  }
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING
        || status == PlaylistStatus.EXPANDING;
  }


  public Audioplayer_1616409384_dc2de56c7a_PlaylistManager() {
    super("Audioplayer_1616409384_dc2de56c7a_PlaylistManager");
  }

  private LocalBroadcastManager broadcastManager;

  @Override
  public void onCreate() {
    super.onCreate();
    // Needed before any intent is handled, since every branch of onHandleIntent may broadcast.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save is allowed to finish, while a load in progress is only flagged CANCELLING through its
    // state field. The expander is cancelled whatever the status is.
    if(status != PlaylistStatus.SAVING) {
      // saving is allowed to finish.
      if(loader != null && (loader.isRunning() || loader.isPending())) {
        loader.state = Playlist.Loader.FileState.CANCELLING;
      }
    }
    if(expander != null) {
      if(expander.isRunning() || expander.isPending()) {
        expander.cancel(); // The expander can be simply cancelled.
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Set first so isLoadingOrExpanding reports true for the whole load.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The one-day default applies only when the extra is missing. createLoadIntent always
        // passes 0.
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            DateUtils.DAY_IN_MILLIS); // default of 1 day.
        // A null or empty filename skips loading and reports ERROR_LOADING.
        if(filename != null && !"".equals(filename)) {
          Playlist playlist = load(filename, maxAgeMillisecs);
          // Cancellation wins over any result. The expander checked here may be one left from an
          // earlier expand in this instance.
          if(cancelled
              || loader != null && loader.isCancelled()
              || expander != null && expander.isCancelled()
          ) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if(playlist == null) {
            Intent errorIntent = new Intent();
            errorIntent.setAction(PLAYLIST_NOT_LOADED);
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            errorIntent.putExtra(EXTRA_STATUS, status.name());
            errorIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(errorIntent);
          }
          else {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced only on success, so a failed or stale load keeps the previous playlist.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Works on a snapshot, so a load running later cannot change the source mid-expand.
        final Playlist sourcePlaylist = currentPlaylist;
        if(sourcePlaylist != null) {
          final String playlistId = sourcePlaylist.id;
          // Each id must name a string-array resource; the default 0 makes getStringArray throw
          // Resources.NotFoundException.
          final int filesResId = intent.getIntExtra(
              EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(
              EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(
              EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(
              EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename =
              intent.getStringExtra(EXTRA_FILENAME);
          // A missing filename gives null, which is not equal to the empty string, so the flag can
          // be true; save then rejects the null name and reports ERROR_SAVING.
          final boolean saveAfterExpanding =
              (!"".equals(filename)
                  && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

          Playlist playlist = null;
          // Returns before a new expander is created, so the expander field keeps any earlier one.
          if(cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          }
          else {
            if(sourcePlaylist != null) {
              Resources res = getResources();
              if(res != null) {
                // Stored in the field before expanding so onStartCommand and onDestroy can cancel
                // it while expand runs.
                expander = new Playlist.PlaylistExpander(
                    sourcePlaylist.id,
                    sourcePlaylist.name
                );
                if(expander != null) {
                  String[] filesArray = res.getStringArray(filesResId);
                  String[] titlesArray = res.getStringArray(titlesResId);
                  String[] descriptionsArray =
                      res.getStringArray(descriptionsResId);
                  String[] trackTypesArray =
                      res.getStringArray(trackTypesResId);
                  // Description, artwork, author and genre are carried over so the expanded
                  // playlist keeps the source's details.
                  expander.description = sourcePlaylist.description;
                  expander.artwork = sourcePlaylist.artwork;
                  expander.author = sourcePlaylist.author;
                  expander.genre = sourcePlaylist.genre;
                  // The arrays are passed in the order files, titles, descriptions, track types,
                  // and build produces the new playlist.
                  playlist = expander.expand(
                      filesArray, titlesArray, descriptionsArray,
                      trackTypesArray).build();
                }
              }
            }
          }

          // A cancel that arrives during expand discards the result, even a complete one.
          if(expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else {
            if(playlist != null) {
              // Order: EXPANDED, AudioService, broadcast, then the optional save, which leaves
              // SAVED or ERROR_SAVING as the final status.
              setStatus(PlaylistStatus.EXPANDED);

              // AudioService gets the expanded playlist, and gets it before currentPlaylist is
              // replaced.
              AudioService.onPlaylistExpanded(playlist);

              if(playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                    playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
              }

              if(saveAfterExpanding) {
                save(playlist, filename);
              }
            }
            else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        // Saves whatever playlist is current; with none, save reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = currentPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        save(playlist, filename);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // Cancel is handled in onStartCommand.
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread while onHandleIntent may be busy on the worker, so the cancel
    // reaches the running loader or expander at once instead of waiting in the queue.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if(loader != null) {
        loader.state = Playlist.Loader.FileState.CANCELLING;
      }
      if(expander != null) {
        expander.cancel(); // The expander can be simply cancelled.
      }
      // The status is not changed here.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * The age is measured from the time taken before open. With a max age of one day (86,400,000 ms)
   * and a timestamp two days old, the age is 172,800,000 ms, so the result is STALE and null. A
   * timestamp in the future gives a negative age, which is also treated as stale.
   */
  private Playlist load(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;
    loader = new Playlist.Loader();

    if(loader != null) {
      try {
        long millisecs = System.currentTimeMillis();
        loader.open(this, filename);
        if (!loader.isCancelled() && !loader.isFailed()) {
          long age = millisecs - loader.timestamp;
          if (maxAgeMillisecs > 0
              && (age < 0 || age > maxAgeMillisecs)
              ) {
            // Stale
            playlist = null;
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told here, before onHandleIntent checks for cancellation, so it can
            // receive a playlist that is then reported as cancelled.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException e) {
        // FileNotFoundException is a subclass of IOException, so it must be caught first to get
        // NOT_FOUND rather than ERROR_LOADING.
        playlist = null;
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) { // error loading
        e.printStackTrace();
        playlist = null;
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * error stays true unless loader.save returns normally, so a null playlist, a null or empty
   * name, or an IOException all end in ERROR_SAVING.
   */
  private void save(Playlist playlist, String filename) {
    boolean error = true;
    if(playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces any load loader in the field; onDestroy leaves it running because the status is
      // SAVING.
      loader = new Playlist.Loader(playlist);
      if(loader != null) {
        try {
          loader.save(this, filename);
          error = false;
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
        }
        catch(IOException e) {
          e.printStackTrace();
        }
      }
    }

    if(error) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Keeps the field and the persisted value in step; broadcastError reads the field, so this must
   * run before it.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    putStatus(STATUS, status);
  }

  private void broadcastSaved(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * The filename and playlist id extras are added only when non-null, so receivers must handle
   * either one being absent.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent errorIntent = new Intent();
    errorIntent.setAction(ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra(EXTRA_STATUS, status.name());
    if(filename != null) {
      errorIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if(playlistId != null) {
      errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(errorIntent);
  }

  /**
   * commit writes synchronously on the worker thread, so once setStatus returns, readStatus on
   * other threads sees the new value.
   */
  private void putStatus(String pref, PlaylistStatus value) {
    SharedPreferences sharedPref = getSharedPreferences(
      PREF_NAME, Context.MODE_PRIVATE
    );
    if(sharedPref != null) {
      SharedPreferences.Editor editor = sharedPref.edit();
      if(editor != null) {
        editor.putString(pref, value.name());
        editor.commit();
      }
    }
  }
}

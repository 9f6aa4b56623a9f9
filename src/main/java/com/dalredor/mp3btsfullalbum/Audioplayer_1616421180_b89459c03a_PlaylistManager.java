/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast carrying filename, playlist id or status extras.
 * Each request first records a PlaylistStatus both in the volatile status field and in a private
 * preferences file, so the static helpers can answer status queries from any context without the
 * service instance. The last loaded or expanded playlist is kept in the static currentPlaylist,
 * which EXPAND uses as input and SAVE writes out. Cancel requests are handled on the main thread
 * in onStartCommand, which flags the loader and expander that the worker thread checks after its
 * work.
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

/**
 * IntentService queues intents and calls onHandleIntent for them one after another on a single
 * background thread, so load, expand and save never overlap.
 */
public class Audioplayer_1616421180_b89459c03a_PlaylistManager extends IntentService {
	// Defaults
		private static final long SECS_PER_DAY = 86400L;  // Used for calculating the default max. age for loading
		/**
		 * 86,400 seconds times 1000 gives 86,400,000 ms, one day; it is used only when a load
		 * intent carries no max-age extra.
		 */
		private static final long DEFAULT_MAX_AGE = SECS_PER_DAY * 1000L;
		/**
		 * Any max age of zero or less skips the age check in loadPlaylist; createLoadIntent always
		 * sends this value.
		 */
		private static final long INFINITY_MAX_AGE = 0L;  // Don't discard loaded playlist, no matter how old it is.
		
		// Actions
		public static final String ACTION_LOAD = "com.dalredor.mp3btsfullalbum.Audioplayer_1616421180_b89459c03a.PlaylistManager.action.LOAD";
		/**
		 * Expects the four resource-id extras and, optionally, a filename plus the save-after
		 * flag.
		 */
		public static final String ACTION_EXPAND = "com.dalredor.mp3btsfullalbum.Audioplayer_1616421180_b89459c03a.PlaylistManager.action.EXPAND";
		public static final String ACTION_SAVE = "com.dalredor.mp3btsfullalbum.Audioplayer_1616421180_b89459c03a.PlaylistManager.action.SAVE";
		/**
		 * Checked in onStartCommand rather than onHandleIntent, so it takes effect at once instead
		 * of waiting behind queued work.
		 */
		public static final String ACTION_CANCEL = "com.dalredor.mp3btsfullalbum.Audioplayer_1616421180_b89459c03a.PlaylistManager.action.CANCEL";
		
		// Intent query parameters
		private static final String QUERY_PARAMETER_FILENAME = "com.dalredor.mp3btsfullalbum.PlaylistManager.extra.FILENAME";
		/**
		 * Read with getLongExtra, so a missing extra falls back to DEFAULT_MAX_AGE.
		 */
		private static final String QUERY_PARAMETER_MAX_AGE_MILLISECS = "com.dalredor.mp3btsfullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
		
		private static final String QUERY_PARAMETER_PLAYLIST_ID = "com.dalredor.mp3btsfullalbum.PlaylistManager.extra.PLAYLIST_ID";
		
		/**
		 * Each of these holds a string-array resource id; all four are read and passed to the
		 * expander in the order files, titles, descriptions, types.
		 */
		private static final String QUERY_PARAMETER_FILES_RES_ID = "com.dalredor.mp3btsfullalbum.PlaylistManager.extra.FILES_RES_ID";
		private static final String QUERY_PARAMETER_TITLES_RES_ID = "com.dalredor.mp3btsfullalbum.PlaylistManager.extra.TITLES_RES_ID";
		private static final String QUERY_PARAMETER_DESCRIPTIONS_RES_ID = "com.dalredor.mp3btsfullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		private static final String QUERY_PARAMETER_TRACK_TYPES_RES_ID = "com.dalredor.mp3btsfullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		
		/**
		 * Honoured only when the filename extra is not an empty string.
		 */
		private static final String QUERY_PARAMETER_SAVE_AFTER_EXPANDING = "com.dalredor.mp3btsfullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		
		/**
		 * Carries the PlaylistStatus name on error and not-loaded broadcasts.
		 */
		private static final String QUERY_PARAMETER_STATUS = "com.dalredor.mp3btsfullalbum.PlaylistManager.extra.STATUS";
		
		/**
		 * Only the loaded and expanded broadcast names are public; the not-loaded, saved and error
		 * names are private, so other classes cannot reference those constants directly.
		 */
		public static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.dalredor.mp3btsfullalbum.Audioplayer_1616421180_b89459c03a.PlaylistManager.broadcast.PLAYLIST_LOADED";
		private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.dalredor.mp3btsfullalbum.Audioplayer_1616421180_b89459c03a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.dalredor.mp3btsfullalbum.Audioplayer_1616421180_b89459c03a.PlaylistManager.broadcast.PLAYLIST_SAVED";
		public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.dalredor.mp3btsfullalbum.Audioplayer_1616421180_b89459c03a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		private static final String ACTION_BROADCAST_PLAYLIST_ERROR = "com.dalredor.mp3btsfullalbum.Audioplayer_1616421180_b89459c03a.PlaylistManager.broadcast.ERROR";
		
		/**
		 * File where setStatus persists the status and from which getStatus reads it back
		 * statically.
		 */
		private static final String PREFERENCES_NAME = "com.dalredor.mp3btsfullalbum.Audioplayer_1616421180_b89459c03a.PlaylistManager";
		private static final String PREF_STATUS = "STATUS";
		
		/**
		 * Created in onCreate; every broadcast helper dereferences it.
		 */
		private android.support.v4.content.LocalBroadcastManager broadcastManager;
		
		/**
		 * Static so it outlives each service instance and is shared with getCurrentPlaylist and
		 * setCurrentPlaylist; the worker thread writes it on load and expand.
		 */
		private static Playlist currentPlaylist;
		/**
		 * Volatile because onDestroy reads it on the main thread while the worker thread writes
		 * it.
		 */
		private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		/**
		 * Set by ACTION_CANCEL on the main thread; within this class it is only ever set to true.
		 */
		private volatile boolean cancelled;
		/**
		 * Holds whichever loader the last load or save created, so the cancel handling and
		 * onDestroy can reach it.
		 */
		private volatile Playlist.Loader loader;
	    private volatile Playlist.PlaylistExpander expander;
		
	  public Audioplayer_1616421180_b89459c03a_PlaylistManager() {
	    // The string names the worker thread.
	    super("Audioplayer_1616421180_b89459c03a_PlaylistManager");
	  }
	  
	//--------------------------------------------------------------------------------------------
	  //  Get the status of the current playlist.
	  //--------------------------------------------------------------------------------------------
	  static PlaylistStatus getStatus(ContextWrapper context) {
		  // Returned as-is when no status has been stored yet.
		  PlaylistStatus status = PlaylistStatus.UNKNOWN;
		    SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		    // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
		    // constant name; in this class the value is only written by putStatus from name().
		    if (preferences != null && preferences.contains(PREF_STATUS))
		         status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		   return status;
	  }
	  
	//--------------------------------------------------------------------------------------------
	  //  Set (and save) the status of the current playlist.
	  //--------------------------------------------------------------------------------------------
	  private void setStatus(PlaylistStatus status) {
		  // The field is updated first so a broadcast sent right after carries the new status; the
		  // preference write lets the static queries see it too.
		  this.status = status;
		  putStatus(PREF_STATUS, status);
	  }
	  
	//  Store a persistent string value in the playlist manager's preferences file.
	  //
	  //  @parm name   The key of the value to be stored.
	  //  @parm value  The value to be stored.
	  //--------------------------------------------------------------------------------------------
	  private void putStatus(String name, PlaylistStatus value) {
	    SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	    if (preferences != null) {
	      SharedPreferences.Editor editor = preferences.edit();
	      if (editor != null) {
	        editor.putString(name, value.name());
	        // commit blocks until the value is written; its result is ignored.
	        editor.commit();
	      }
	    }
	  }
		
		//  Called when playlist is successfully loaded.
	  //
	  //--------------------------------------------------------------------------------------------
	  private void broadcastPlaylistLoaded(Playlist playlist, String sourceFilename) {
	    // A null playlist sends nothing; onHandleIntent only calls this with a non-null playlist.
	    if (playlist != null) {
	      Intent intent = new Intent();
	      intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
	      intent.addCategory(Intent.CATEGORY_DEFAULT);
	      // Stored before sending, so a receiver that calls getCurrentPlaylist sees the new
	      // playlist.
	      currentPlaylist = playlist;
	      intent.putExtra(QUERY_PARAMETER_FILENAME, sourceFilename);
	      intent.putExtra(QUERY_PARAMETER_PLAYLIST_ID, playlist.id);
	      broadcastManager.sendBroadcast(intent);
	    }
	  }
	  
	//  Called when playlist is NOT successfully loaded.
	  //
	  //--------------------------------------------------------------------------------------------
	  private void broadcastPlaylistNotLoaded(String sourceFilename) {
	    Intent intent = new Intent();
	    intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    // Carries whatever status loadPlaylist left, for example STALE, NOT_FOUND or
	    // ERROR_LOADING.
	    intent.putExtra(QUERY_PARAMETER_STATUS, status.name());
	    intent.putExtra(QUERY_PARAMETER_FILENAME, sourceFilename);
	    broadcastManager.sendBroadcast(intent);
	  }
	  
	//  Called when playlist is successfully saved.
	  //
	//--------------------------------------------------------------------------------------------
	private void broadcastPlaylistSaved(String destFilename) {
		Intent intent = new Intent();
	     intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
	     intent.addCategory(Intent.CATEGORY_DEFAULT);
	     intent.putExtra(QUERY_PARAMETER_FILENAME, destFilename);
	     broadcastManager.sendBroadcast(intent);
	}

	  //  Called when loading, expanding or saving fails or is cancelled.
	  //
	  //--------------------------------------------------------------------------------------------
	  private void broadcastError(String filename, String playlistId) {
	    Intent intent = new Intent();
	    intent.setAction(ACTION_BROADCAST_PLAYLIST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    // Receivers tell load, expand and save failures and cancellations apart by this status
	    // name.
	    intent.putExtra(QUERY_PARAMETER_STATUS, status.name());
	    // Extras are left out when null, so receivers get null from getStringExtra for them.
	    if (filename != null)
	       intent.putExtra(QUERY_PARAMETER_FILENAME, filename);
	    if (playlistId != null)
	       intent.putExtra(QUERY_PARAMETER_PLAYLIST_ID, playlistId);
	    broadcastManager.sendBroadcast(intent);
	  }
	  //--------------------------------------------------------------------------------------------
	  static Intent createLoadIntent(Context context, String filename) {
	    // Action must be qualified, since it is application-defined
	    Intent intent = new Intent(Audioplayer_1616421180_b89459c03a_PlaylistManager.ACTION_LOAD,
	                   null, context, Audioplayer_1616421180_b89459c03a_PlaylistManager.class);
	    intent.putExtra(QUERY_PARAMETER_FILENAME, filename);
	    // Zero means no age limit, so a saved playlist loads however old it is.
	    intent.putExtra(QUERY_PARAMETER_MAX_AGE_MILLISECS, INFINITY_MAX_AGE);
	    return intent;
	  }
	  
	  //--------------------------------------------------------------------------------------------
	  public static String getActionPrefix() {
	    // Matches the start of every ACTION_ and broadcast action string here, but not the extra
	    // keys, which use a shorter prefix.
	    return "com.dalredor.mp3btsfullalbum.Audioplayer_1616421180_b89459c03a.PlaylistManager.";
	  }
	  
	  //--------------------------------------------------------------------------------------------
	  static Playlist getCurrentPlaylist() {
	    return currentPlaylist;
	  }
	  
	  //--------------------------------------------------------------------------------------------
	  static void setCurrentPlaylist(Playlist playlist) {
	    // Replaces the playlist that later EXPAND and SAVE requests will use.
	    currentPlaylist = playlist;
	  }
	  
	//--------------------------------------------------------------------------------------------
	  static boolean isExpanding(ContextWrapper context) {
	    // Read from preferences, so it reflects the last status any service instance stored.
	    return (getStatus(context) == PlaylistStatus.EXPANDING);
	  }
	  
	  //--------------------------------------------------------------------------------------------
	  static boolean isLoadingOrExpanding(ContextWrapper context) {
	    PlaylistStatus status = getStatus(context);
	    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	  }
	  
	  //--------------------------------------------------------------------------------------------
	  static boolean isSavingOrExpanding(ContextWrapper context) {
	    PlaylistStatus status = getStatus(context);
	    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	  }
	  
	//--------------------------------------------------------------------------------------------
	  public void onCreate() {
	    super.onCreate();
	    // Must be set before onHandleIntent runs, since every broadcast helper dereferences it.
	    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	  }
	  
	//--------------------------------------------------------------------------------------------
	  public void onDestroy() {
	    // Cancel the loader if a save isn't in progress
	    if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
	      // savePlaylist also stores its loader in this field, so the SAVING check keeps a destroy
	      // from marking a save's loader cancelled.
	      loader.state = Playlist.Loader.FileState.CANCELLED;
	    }
	    // Cancel the expander if necessary
	    if (expander != null && (expander.isPending() || expander.isRunning()))
	       expander.cancel();
	    super.onDestroy();
	  }
	  
	  //--------------------------------------------------------------------------------------------
	  public int onStartCommand(Intent intent, int flags, int startId) {
	    // A null intent carries nothing to cancel and is passed straight to the superclass.
	    if (intent != null) {
	      final String action = intent.getAction();
	    if (ACTION_CANCEL.equals(action)) {
	    // Runs on the main thread, so the worker thread sees it when it next checks cancelled or
	    // the loader and expander state.
	    cancelled = true;
	    // Setting this cancels the loader
	    if (loader != null)
	        loader.state = Playlist.Loader.FileState.CANCELLED;
	     if (expander != null)
	        expander.cancel();  // Cancel the expander if necessary
	     // The loader and expander are already flagged, so the work under way ends as cancelled.
	     this.stopSelf();
	  }
	} // if (intent != null) ...
	// The cancel intent is still queued here, which is why onHandleIntent has an empty
	// ACTION_CANCEL branch.
	return super.onStartCommand(intent, flags, startId);
	}
	//--------------------------------------------------------------------------------------------
	  protected void onHandleIntent(Intent intent) {
	    if (intent != null) {
	      final String action = intent.getAction();
	      if (ACTION_LOAD.equals(action)) {
	        // Loading is now in progress
	        setStatus(PlaylistStatus.LOADING);
	        String sourceFilename = intent.getStringExtra(QUERY_PARAMETER_FILENAME);
	        long maxAge = intent.getLongExtra(QUERY_PARAMETER_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
	        // No file name specified?
	        if (sourceFilename == null || "".equals(sourceFilename)) {
	          // Both null and empty names count as a load error; broadcastError omits the filename
	          // extra when it is null.
	          setStatus(PlaylistStatus.ERROR_LOADING);
	          broadcastError(sourceFilename, null);
	        } else {
	          // Load the named playlist
	          Playlist playlist = loadPlaylist(sourceFilename, maxAge);
	         // Cancelled while loading?
	         if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	           // Checked before the result, so a playlist read just before a cancel is dropped and
	           // not broadcast.
	           setStatus(PlaylistStatus.CANCELLED_LOADING);
	           broadcastError(sourceFilename, null);
	         } else if (playlist != null) {
	           // Broadcast a message indicating that the playlist has
	           // been loaded successfully
	           broadcastPlaylistLoaded(playlist, sourceFilename);
	         } else {
	           // Playlist not successfully loaded
	           broadcastPlaylistNotLoaded(sourceFilename);
	         }
	       } // if (source != null ...
	   } else if (ACTION_EXPAND.equals(action)) {
	     // Set before anything else, so isExpanding and isSavingOrExpanding report true while the
	     // work runs.
	     setStatus(PlaylistStatus.EXPANDING);
	     Playlist destPlaylist = null;
	  // Create a playlist, using the partial playlist that's already loaded
	    Playlist playlist = Audioplayer_1616421180_b89459c03a_PlaylistManager.currentPlaylist;
	    if (playlist != null) {
	       String playlistId = playlist.id;
	       // The default 0 is not a valid resource id, so callers must send all four ids or
	       // getStringArray throws Resources.NotFoundException.
	       int fileListResId = intent.getIntExtra(QUERY_PARAMETER_FILES_RES_ID, 0);
	       int titleListResId = intent.getIntExtra(QUERY_PARAMETER_TITLES_RES_ID, 0);
	       int descrListResId = intent.getIntExtra(QUERY_PARAMETER_DESCRIPTIONS_RES_ID, 0);
	       int typeListResId = intent.getIntExtra(QUERY_PARAMETER_TRACK_TYPES_RES_ID, 0);
	       String saveFile = intent.getStringExtra(QUERY_PARAMETER_FILENAME);
	       // A null filename passes this test, since "".equals(null) is false; savePlaylist later
	       // rejects it and reports ERROR_SAVING.
	       boolean saveAfter = (!"".equals(saveFile) &&
	             intent.getBooleanExtra(QUERY_PARAMETER_SAVE_AFTER_EXPANDING, false));
	       // Expansion is already cancelled?
	       if (cancelled) {
	          // The cancel arrived before expansion began, so the resources are not read at all.
	          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	          broadcastError(null, playlist.id);
	          return;
	       } else if (playlist != null) {
	         // Expand the playlist now
	         Resources resource = this.getResources();
	         if (resource != null) {
	           String [] fileArray = null, titleArray = null;
	           String [] descrArray = null, typeArray = null;
	           // The expander starts from the loaded playlist's id and name, then receives its
	           // description, artwork, author and genre below.
	           expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
	           if (expander != null) {
	             fileArray = resource.getStringArray(fileListResId);
	             titleArray = resource.getStringArray(titleListResId);
	                descrArray = resource.getStringArray(descrListResId);
	                typeArray = resource.getStringArray(typeListResId);
	                expander.description = playlist.description;
	                expander.artwork = playlist.artwork;
	                expander.author = playlist.author;
	                expander.genre = playlist.genre;
	                // Get the result from the expander
	                destPlaylist = expander.expand(fileArray, titleArray, descrArray, typeArray).build();
	           }
	         }
	       }
	       // Cancelled while expanding?
	       if (expander != null && expander.isCancelled()) {
	         // Checked before destPlaylist, so a cancelled expansion reports CANCELLED_EXPANDING
	         // even if expand returned a result.
	         setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	         broadcastError(null, playlistId);
	       } else if (destPlaylist != null) {
	          // Notify the audio service
	          setStatus(PlaylistStatus.EXPANDED);
	          // AudioService is told first; only then is currentPlaylist replaced and the expanded
	          // broadcast sent.
	          AudioService.onPlaylistExpanded(destPlaylist);
	          // Broadcast that the playlist has been expanded
	          if (destPlaylist != null) {
	             Intent msgIntent = new Intent();
	             msgIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
	             msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
	             // From here on, SAVE and later EXPAND requests use the expanded playlist instead
	             // of the partial one.
	             currentPlaylist = destPlaylist;
	             msgIntent.putExtra(QUERY_PARAMETER_PLAYLIST_ID, destPlaylist.id);
	             broadcastManager.sendBroadcast(msgIntent);
	          }
	          // Save the updated playlist now, if required
	          if (saveAfter) {
	             // Runs on the same worker thread before the next queued intent and sends its own
	             // saved or error broadcast.
	             savePlaylist(destPlaylist, saveFile);
	          }
	       } else {
	          // Playlist not successfully expanded
	          setStatus(PlaylistStatus.ERROR_EXPANDING);
	          broadcastError(null, playlistId);
	       } // if (destPlayList != null
	    } else {
	       // No playlist to expand
	       setStatus(PlaylistStatus.ERROR_EXPANDING);
	       // No playlist id is sent because there is no current playlist.
	       broadcastError(null, null);
	    } // if (playlist != null
	    } else if (ACTION_SAVE.equals(action)) {
	       // Saving is now in progress
	       setStatus(PlaylistStatus.SAVING);
	       // SAVE has no playlist extra; it writes whatever currentPlaylist holds, which may be
	       // null.
	       Playlist playlist = Audioplayer_1616421180_b89459c03a_PlaylistManager.currentPlaylist;
	       String sourcePlaylistFile = intent.getStringExtra(QUERY_PARAMETER_FILENAME);
	       // savePlaylist reports ERROR_SAVING for a null playlist or a missing filename.
	       savePlaylist(playlist, sourcePlaylistFile);
	    } else if (ACTION_CANCEL.equals(action)) {
	       // Cancelling is handled in onStartCommand()
	    }
	} // if (intent != null) ...
	}
	//--------------------------------------------------------------------------------------------
	  private void savePlaylist(Playlist playlist, String filename) {
	    boolean success = false;
	    // Don't save a null playlist
	    if (playlist != null && filename != null && !"".equals(filename)) {
	       // Set again because EXPAND calls this directly while the status is EXPANDED.
	       setStatus(PlaylistStatus.SAVING);
	       // Stored in the shared loader field, so onDestroy sees it but leaves it alone while the
	       // status is SAVING.
	       loader = new Playlist.Loader(playlist);
	       if (loader == null) {
	         return;
	       }
		 try {
	           loader.save(this, filename);
	           // The SAVED status and broadcast only follow a save that returned without an
	           // IOException.
	           setStatus(PlaylistStatus.SAVED);
	      broadcastPlaylistSaved(filename);
	      success = true;
	         } catch (IOException e) {
	           // The failure is still reported below through ERROR_SAVING.
	           e.printStackTrace();
	         }
	    }  // // if (playlist != null ...
	    // Reached for rejected arguments and for IOException alike; the early return above skips
	    // it.
	    if (success == false) {
	       setStatus(PlaylistStatus.ERROR_SAVING);
	       broadcastError(filename, null);
	    }
	  }

	//  Load a playlist from a saved playlist file.
	  //
	  //  @parm filename    The name of the playlist file.
	  //  @parm maxAge      The maximum age (in millisecs) of the file; 0 or less means any age.
	  //  @returns          The <code>Playlist</code> object, or null if the file could not be
	  //                    loaded, loading was cancelled, or the file is older than <code>maxAge</code>.
	  //--------------------------------------------------------------------------------------------
	  private Playlist loadPlaylist(String filename, long maxAge) {
	    Playlist playlist = null;
	    
	    // Replaces any earlier loader, so a cancel from now on flags this one.
	    loader = new Playlist.Loader();
	    if (loader != null) {
	      try {
	        // Taken before open, so the file's age is measured from when the load started.
	        final long startTime = System.currentTimeMillis();
	        loader.open(this, filename);
	        // User canceled?
	        if (loader.isCancelled() || loader.isFailed()) {
	          // Playlist loading canceled
	        } else {
	          // Example: with maxAge 86,400,000, a file modified 90,000,000 ms before start is
	          // STALE. A timestamp later than startTime gives a negative age, which is rejected
	          // unless maxAge <= 0.
	          final long milliSecsSyncAge = startTime - loader.timestamp;
	          // Verify that file's age is within specified limit
	          if (maxAge <= INFINITY_MAX_AGE ||
	             ((milliSecsSyncAge >= 0L) && (milliSecsSyncAge <= maxAge))) {
	            playlist = loader.readPlaylist(this);
	             // FRESH is set only after readPlaylist returns, so an IOException while reading
	             // leaves ERROR_LOADING instead.
	             setStatus(PlaylistStatus.FRESH);
	             // AudioService receives the playlist before onHandleIntent broadcasts it.
	             AudioService.onPlaylistLoaded(playlist);
	          } else {
	            // Playlist is "too old"
	            setStatus(PlaylistStatus.STALE);
	          } // if ((milliSecsSyncAge ...
	        } // if (loader.canceled == false) ...
	      } catch (FileNotFoundException e) {
	        // playlist is still null
	            setStatus(PlaylistStatus.NOT_FOUND);
	      } catch (IOException e) {
	            // This catch follows the FileNotFoundException one because that exception is a
	            // subclass of IOException; a missing file gives NOT_FOUND, any other read failure
	            // ERROR_LOADING.
	            e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	      }
	    } // if (loader != null) ...
	    // Null for cancelled, failed, stale, missing or unreadable files; onHandleIntent tells
	    // these apart by its cancel checks and the stored status.
	    return playlist;
	  }
	  
	//--------------------------------------------------------------------------------------------
}

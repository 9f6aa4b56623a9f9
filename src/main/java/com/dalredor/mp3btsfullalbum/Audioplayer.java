/*
 * An abstract activity that drives one album screen. onCreate registers for the manager's playlist
 * broadcasts, binds the audio cache service and asks the manager to load "<id>.playlist". A
 * not-loaded reply turns into an EXPAND request, and loaded or expanded replies refill the adapter
 * from the manager's static current playlist. Taps go through TrackFetcher, which exists only
 * while the cache service is bound, and end in AudioService. Long presses read tags on a worker
 * thread and hand results back on the UI thread. Managed dialog 3 shows progress and dialog 2
 * shows infoText.
 */
package com.dalredor.mp3btsfullalbum;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

/**
 * An album screen: asks its PlaylistManager for the album's playlist (expanding it from the
 * playlist arrays the first time), lists the tracks, plays a tapped track through the audio
 * cache and shows a long-pressed track's info. Each subclass joins one manager and its own
 * callbacks.
 */
public abstract class Audioplayer extends Activity {

    /**
     * The prefix shared by the extra names the manager's EXPAND request carries.
     */
    private static final String EXTRA = "com.dalredor.mp3btsfullalbum.PlaylistManager.extra.";

    private final TrackAdapter adapter = new TrackAdapter();
    private TextView statusView;
    /**
     * Built by fillTrackInfo and read by onCreateDialog when dialog 2 is created.
     */
    private String infoText = "";
    /**
     * Null until the service connects; getItem checks it before looking anything up.
     */
    private CacheApi cache;
    /**
     * Null before binding and after a disconnect; taps are ignored while it is null.
     */
    TrackFetcher trackFetcher;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            @SuppressWarnings("unchecked")
            LocalBinder<CacheApi> local = (LocalBinder<CacheApi>) binder;
            cache = local.getService();
            // Every screen switches the bound cache to the same file name.
            cache.changeFile("audio.cache");
            trackFetcher = new TrackFetcher(Audioplayer.this, cache);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the fetcher is cleared, so cache keeps the disconnected service object.
            trackFetcher = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Nothing is loaded yet, so an empty playlist named after the screen is set first. The
            // manager then expands it from the resource arrays and saves it to this screen's file.
            if (action.endsWith(".PLAYLIST_NOT_LOADED")) {
                setCurrentPlaylist(new Playlist(screenId(), getTitle().toString()));
                startService(managerIntent("EXPAND")
                        .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                        .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                        .putExtra(EXTRA + "FILENAME", playlistFile())
                        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            } else {
                // Both LOADED and EXPANDED land here, and the list is refilled from the manager's
                // static current playlist rather than from the intent.
                adapter.playlist = getCurrentPlaylist();
                adapter.notifyDataSetChanged();
            }
        }
    };

    // The joined manager's static members
    abstract Intent createLoadIntent(String filename);

    abstract String getActionPrefix();

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract boolean isLoadingOrExpanding();

    // The screen's own callbacks
    abstract TrackFetcher.FetchCallback createFetchCallback(AudioItem item);

    abstract TrackInfoCallback createTrackInfoCallback(AudioItem item);

    abstract Runnable createTrackInfoFallback(AudioItem item);

    abstract Runnable createTrackInfoFailure();

    // The fetch error message that the callback kept, and the info fields that it filled
    abstract String getFetchError();

    abstract String[] getInfoFields();

    /**
     * The simple class name minus "Audioplayer_"; for example, Audioplayer_1616409384_dc2de56c7a
     * gives "1616409384_dc2de56c7a". A subclass of a screen gets its own id.
     */
    String screenId() {
        return getClass().getSimpleName().substring("Audioplayer_".length());
    }

    private String playlistFile() {
        return screenId() + ".playlist";
    }

    private Intent managerIntent(String action) {
        Intent load = createLoadIntent(playlistFile());
        // Reuses the component of the load intent, so CANCEL or EXPAND reach the same manager. The
        // action is prefix + "action." + the word.
        return new Intent(getActionPrefix() + "action." + action).setComponent(load.getComponent());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        // the cache writes into the public Music folder
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, storage) != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous; onCreate carries on without waiting for the answer.
            ActivityCompat.requestPermissions(this, new String[]{storage}, 1);
        }
        statusView = findViewById(R.id.status);
        RecyclerView tracks = findViewById(R.id.tracks);
        tracks.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        tracks.setAdapter(adapter);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Broadcast actions are prefix + "broadcast." + name, so each screen only hears its own
        // manager.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_NOT_LOADED"}) {
            filter.addAction(getActionPrefix() + "broadcast." + name);
        }
        // The receiver is registered before the load starts, so no reply is missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
        startService(createLoadIntent(playlistFile()));
    }

    @Override
    protected void onDestroy() {
        // CANCEL is sent only while the manager is still busy, so no work is left running for a
        // closed screen.
        if (isLoadingOrExpanding()) {
            startService(managerIntent("CANCEL"));
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(connection);
        super.onDestroy();
    }

    // The track at the position, with its cached file if it is downloaded
    AudioItem getItem(int position) {
        // Needs a playlist in the adapter; files, titles and descriptions are indexed together, so
        // they must be the same length.
        Playlist playlist = adapter.playlist;
        AudioItem item = new AudioItem();
        item.title = playlist.titles[position];
        item.description = playlist.descriptions[position];
        item.url = playlist.files[position];
        item.album = playlist.name;
        item.albumId = playlist.id;
        if (cache != null && cache.isFileCached(item.url)) {
            item.path = cache.getFilePath(item.url);
            // The duration is read from the file on each call, on the caller's thread.
            item.duration = duration(item.path);
        }
        return item;
    }

    private static String duration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String millis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (millis == null) {
                return "";
            }
            // For example, "215000" ms gives 215 s, which is shown as "3:35".
            long seconds = Long.parseLong(millis) / 1000;
            return String.format("%d:%02d", seconds / 60, seconds % 60);
        } catch (RuntimeException e) {
            return "";
        } finally {
            try {
                // release() declares IOException here; it is caught so that the finally block
                // cannot replace the value already returned.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // Tap: fetch the track's file, then play it; a failure shows the message the callback kept
    void onTrackClicked(int position) {
        if (trackFetcher == null) {
            return;
        }
        AudioItem item = getItem(position);
        // The screen's callback runs first, and only then is its stored error message read; this
        // order is what lets the status show the new message.
        final TrackFetcher.FetchCallback callback = createFetchCallback(item);
        trackFetcher.fetch(item, new TrackFetcher.FetchCallback() {
            @Override
            public void onLoaded(LoadedTrack track) {
                callback.onLoaded(track);
            }

            @Override
            public void onError(String message, int code) {
                callback.onError(message, code);
                statusView.setText(getFetchError());
            }
        });
    }

    // What every screen does with a loaded track
    void playTrack(AudioItem item, LoadedTrack track) {
        startService(AudioService.createPlayIntent(this, track.path, item.title));
        statusView.setText(getString(R.string.status_playing, item.title));
    }

    // Long press: read a downloaded track's tag on a worker thread
    void onTrackLongClicked(int position) {
        final AudioItem item = getItem(position);
        // Progress dialog 3 is shown before either branch runs.
        showDialog(3);
        if (item.path.length() == 0) {
            // With no cached file there is no tag to read, so the fallback runs right away; it is
            // already on the UI thread.
            runOnUiThread(createTrackInfoFallback(item));
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // File reading stays off the UI thread, and the result is passed back to it
                    // because the callback updates views.
                    final TrackInfo info = TrackInfo.read(new File(item.path));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            createTrackInfoCallback(item).onTrackInfo(info);
                        }
                    });
                } catch (IOException e) {
                    runOnUiThread(createTrackInfoFailure());
                }
            }
        }).start();
    }

    // Before the fields are filled: the last info and its dialog are cleared
    void clearTrackInfo() {
        infoText = "";
        // Removing dialog 2 makes the next showDialog(2) build it again through onCreateDialog
        // with the new infoText, instead of reusing the old dialog.
        removeDialog(2);
    }

    // After the fields are filled: dialog 2 gets one line a non-empty field
    void fillTrackInfo() {
        StringBuilder text = new StringBuilder();
        for (String field : getInfoFields()) {
            if (field != null && field.length() > 0) {
                // Null and empty fields are skipped; for example, title "A", artist null and path
                // "/x" give "A\n/x".
                text.append(text.length() > 0 ? "\n" : "").append(field);
            }
        }
        infoText = text.toString();
    }

    // Shows the list again
    void refreshViews() {
        adapter.notifyDataSetChanged();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        if (id == 2) {
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Set by playlistReceiver; while it is null the list is empty.
         */
        Playlist playlist;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(playlist.titles[position]);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read when the click happens, not when the row was bound, so
                    // it stays right after the list changes.
                    onTrackClicked(holder.getAdapterPosition());
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    onTrackLongClicked(holder.getAdapterPosition());
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count comes from files while rows show titles; the two arrays are assumed to be
            // the same length.
            return playlist == null ? 0 : playlist.files.length;
        }
    }
}

/*
 * A started, unbound service that keeps at most one MediaPlayer. PLAY releases the current player
 * and prepares the given path, and the service goes to the foreground only once playback has
 * begun. STOP releases the player and ends the service. The managers' static setters give the
 * notification its title.
 */
package com.dalredor.mp3btsfullalbum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

// Plays one audio file at a time; the PlaylistManagers tell it which playlist is current
public class AudioService extends Service {

    static final String ACTION_PLAY = "com.dalredor.mp3btsfullalbum.AudioService.action.PLAY";
    static final String ACTION_STOP = "com.dalredor.mp3btsfullalbum.AudioService.action.STOP";
    static final String EXTRA_PATH = "com.dalredor.mp3btsfullalbum.AudioService.extra.PATH";
    static final String EXTRA_TITLE = "com.dalredor.mp3btsfullalbum.AudioService.extra.TITLE";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Static and volatile: shared by every instance and written by the managers from any thread;
     * it is only read for the notification title.
     */
    private static volatile Playlist playlist;
    /**
     * Replaced on each PLAY and released on STOP, on failure and on destroy; it is null when
     * nothing is playing.
     */
    MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Intent createPlayIntent(Context context, String path, String title) {
        return new Intent(ACTION_PLAY, null, context, AudioService.class)
                .putExtra(EXTRA_PATH, path).putExtra(EXTRA_TITLE, title);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null-checked; any other action is ignored and the service keeps its state.
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            play(intent.getStringExtra(EXTRA_PATH), intent.getStringExtra(EXTRA_TITLE));
        } else if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopPlaying();
            stopForeground(true);
            stopSelf();
        }
        // Not sticky: if the system kills the service, it is not restarted until a new command
        // arrives.
        return START_NOT_STICKY;
    }

    private void play(String path, String title) {
        // The old player is released first, so two tracks never play at once.
        stopPlaying();
        player = new MediaPlayer();
        try {
            player.setDataSource(path);
            // prepare() is synchronous and onStartCommand runs on the main thread, so this call
            // blocks until the file is ready.
            player.prepare();
            player.start();
            // Foreground is entered only after start() has succeeded.
            startForeground(NOTIFICATION_ID, buildNotification(title));
        } catch (IOException e) {
            e.printStackTrace();
            // On an IOException the player is released, but the service keeps running.
            stopPlaying();
        }
    }

    private void stopPlaying() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private Notification buildNotification(String title) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from API 26 on; creating a channel again with the same id
        // does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Playlist current = playlist;
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(current != null ? current.name : title)
                .setContentText(title)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .build();
    }

    @Override
    public void onDestroy() {
        stopPlaying();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

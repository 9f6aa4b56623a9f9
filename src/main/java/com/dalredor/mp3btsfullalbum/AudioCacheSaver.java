/*
 * An IntentService that runs each save in the foreground under the shared download notification
 * id. It looks up the map registered under the requested file name, serialises it into the private
 * app file of that name and reports the result by local broadcast. AudioCacheUpdater reuses its
 * notification builder.
 */
package com.dalredor.mp3btsfullalbum;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

// Writes the audio cache registered under FILENAME (AudioCacheService.setCacheFor) to the app
// file of that name, and answers SAVED or ERROR
public class AudioCacheSaver extends IntentService {

    static final String EXTRA_FILENAME = "com.dalredor.mp3btsfullalbum.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // The notification of a service that AudioCacheService starts in the foreground
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download).build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Foreground starts before any work, and the same notification id is used by
        // AudioCacheUpdater.
        startForeground(R.id.audio_download_notification, foregroundNotification(this));
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCacheFor(fileName);
        // ERROR is the default, so a name with no registered map is reported as ERROR and leaves
        // the file untouched.
        String result = "ERROR";
        if (cache != null) {
            // MODE_PRIVATE replaces any earlier contents of the file.
            try (OutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE)) {
                cache.writeTo(out);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent("com.dalredor.mp3btsfullalbum.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        // The notification is removed only after the reply has been broadcast.
        stopForeground(true);
    }
}

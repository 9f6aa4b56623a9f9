/*
 * An IntentService that records one finished download in a stored cache, working in the foreground
 * under the shared notification. It prefers the live registered map so that its holders and status
 * listener see the change, and falls back to reading the file, or to a new map. It then rewrites
 * the file and echoes every request extra in the reply broadcast.
 */
package com.dalredor.mp3btsfullalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Marks KEY as downloaded at PATH in the stored audio cache of AUDIO_CACHE_FILENAME (the
// registered map, else the app file), writes that file, and answers SAVED or ERROR with the
// extras it was given
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_download_notification, AudioCacheSaver.foregroundNotification(this));
        String fileName = intent.getStringExtra("com.dalredor.mp3btsfullalbum.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dalredor.mp3btsfullalbum.extra.KEY");
        String result = "SAVED";
        try {
            // A map read from the file here is not registered, so only the rewritten file carries
            // the change.
            AudioCacheMap cache = AudioCacheService.getCacheFor(fileName);
            if (cache == null) {
                cache = read(fileName);
            }
            // Each setter goes through item(), so a key new to the map can evict the oldest entry
            // and delete its file.
            cache.setFilePath(key, intent.getStringExtra("com.dalredor.mp3btsfullalbum.extra.PATH"));
            cache.setFlag(key, true);
            // setStatus also notifies the map's status listener, if one is set.
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            try (OutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE)) {
                cache.writeTo(out);
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent("com.dalredor.mp3btsfullalbum.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so receivers get KEY, PATH and the cache file name back.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        stopForeground(true);
    }

    private AudioCacheMap read(String fileName) throws IOException {
        try (InputStream in = openFileInput(fileName)) {
            return AudioCacheMap.readFrom(in, AudioCacheService.getMaxCacheSize());
        } catch (FileNotFoundException e) {
            return new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        }
    }
}

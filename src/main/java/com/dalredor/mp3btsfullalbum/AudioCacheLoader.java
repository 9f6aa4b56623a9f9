/*
 * An IntentService runs each load request on its own worker thread, one at a time. It parses the
 * private app file into an AudioCacheMap capped at the service's current maximum size and
 * registers it only after the whole file has been read. It then reports the outcome as a local
 * broadcast whose action ends in the result word.
 */
package com.dalredor.mp3btsfullalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

// Reads the audio cache stored in the app file FILENAME, registers it with
// AudioCacheService.setCacheFor and answers LOADED, FILE_NOT_FOUND or ERROR, echoing
// MERGE_AND_DELETE
public class AudioCacheLoader extends IntentService {

    static final String EXTRA_MERGE_AND_DELETE = "com.dalredor.mp3btsfullalbum.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result;
        try (InputStream in = openFileInput(fileName)) {
            // If readFrom throws partway through, setCacheFor is never reached, so no half-read
            // map is registered and the reply is ERROR.
            AudioCacheService.setCacheFor(fileName, AudioCacheMap.readFrom(in, AudioCacheService.getMaxCacheSize()));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent("com.dalredor.mp3btsfullalbum.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheSaver.EXTRA_FILENAME, fileName);
        // The flag is echoed unchanged and defaults to false, so the receiver can decide what to
        // do with the loaded map without keeping state of its own.
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}

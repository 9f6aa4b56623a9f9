/*
 * The IntentService worker thread handles request intents one at a time. onStartCommand runs first
 * on the main thread and marks a URL in the shared cancelled set, so the read loop of a download
 * already running sees the mark between reads. onHandleIntent decides the outcome and download
 * does the HTTP transfer. Every outcome goes out through reply and send as a local broadcast whose
 * action is BROADCAST plus the outcome name.
 */
package com.dalredor.mp3btsfullalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, asking for ACCEPT_HEADER and refusing the
 * UNACCEPTABLE_MIME_TYPES. Reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED (after its
 * CANCEL action) and ERROR, each with the request's extras.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.dalredor.mp3btsfullalbum.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.dalredor.mp3btsfullalbum.FileDownloader.broadcast.";
    private static final String EXTRA = "com.dalredor.mp3btsfullalbum.extra.";

    // URLs whose download is to stop; a CANCEL request clears its URL once it is handled in turn
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel reaches a download that the worker is running
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The mark is removed once the queue reaches the cancel, so a later request for the
            // same URL can download again.
            cancelled.remove(fromUri);
            return;
        }
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // Without OVERWRITE, an existing file is reported DOWNLOADED at once, with no connection
        // and no DOWNLOADING or PROGRESS broadcasts.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
            send(reply("DOWNLOADED", intent));
            return;
        }
        try {
            String result = download(intent, fromUri, file);
            // A CANCELLED transfer leaves a partial file, which is deleted here before the result
            // is sent.
            if (!"DOWNLOADED".equals(result)) {
                file.delete();
            }
            send(reply(result, intent));
        } catch (IOException e) {
            // The exception may come before the file was created, so this delete can find nothing;
            // a null exception message is sent as the text "null".
            file.delete();
            send(reply("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", String.valueOf(e.getMessage())));
        }
    }

    private String download(Intent intent, String fromUri, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status other than 200 throws, so it ends as an ERROR broadcast with the status
            // code in its message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(fromUri + ": HTTP " + connection.getResponseCode());
            }
            // Parameters after the first semicolon are dropped, so "audio/mpeg; charset=x" is
            // checked as "audio/mpeg", and a missing type becomes the string "null".
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            List<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type)) {
                throw new IOException(fromUri + ": unacceptable type " + type);
            }
            // getContentLengthLong gives -1 when the length is unknown, and that -1 is then sent
            // as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            file.getParentFile().mkdirs();
            send(reply("DOWNLOADING", intent));
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // The check comes before each write, so the chunk read when a cancel is seen
                    // is dropped and the transfer stops at once.
                    if (cancelled.contains(fromUri)) {
                        return "CANCELLED";
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // Example: a 20000-byte body read in full 8192-byte chunks gives
                    // PROGRESS_BYTES of 8192, 16384 and then 20000; shorter reads give more,
                    // smaller steps.
                    send(reply("PROGRESS", intent).putExtra(EXTRA + "PROGRESS_BYTES", done)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
            return "DOWNLOADED";
        } finally {
            connection.disconnect();
        }
    }

    // A result carrying the request's extras
    private static Intent reply(String result, Intent request) {
        // Receivers can match a reply to its request by FROM_URI and read TO_PATH from it;
        // CATEGORY_DEFAULT is added so that filters listing that category match.
        return new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent reply) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}

/*
 * Runs each album screen variant as an activity against an HTTP server on port 8765 that serves
 * track1.mp3 and track2.mp3. AudioCacheService is bound through AndroidSystem, so downloads,
 * playback intents and broadcasts flow as on a device. open builds a screen from its id and waits
 * until the track list has its three items and the fetcher exists. The tests then click or
 * long-press rows and wait on status text, dialogs, toasts or the player. The list's third track
 * is not served, so it exercises the failure paths.
 */
package com.dalredor.mp3btsfullalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

// The album screens as Android starts them, with the stand-in track server's files
// served on the port that the playlist arrays name
@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {

    // one screen of each kind: a subclass of another screen, one with access methods, one with named methods
    private static final String[] VARIANTS = {"1616406265_654838abca", "1616409384_dc2de56c7a", "1616642935_de9496df7f"};

    private final Context context = RuntimeEnvironment.getApplication();
    private final AndroidSystem system = new AndroidSystem();
    /**
     * Suffixes of playlist-manager broadcasts, in arrival order.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // A fixed port, unlike the cache test's free port, because downloadedPath and the screens'
        // URLs name port 8765.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
        for (String name : new String[]{"track1.mp3", "track2.mp3"}) {
            byte[] body = Files.readAllBytes(Paths.get("stubs/track-server", name));
            // Each path sends its whole file once per request.
            server.createContext("/" + name, exchange -> {
                exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
        }
        server.start();
        // The binder is registered before any screen opens, so a screen's bind gets the running
        // cache service.
        system.bindCache();
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        system.shutDown();
    }

    private Audioplayer open(String id) throws Exception {
        // Each variant is its own subclass of Audioplayer, found by name from the id.
        Class<? extends Audioplayer> type = Class.forName("com.dalredor.mp3btsfullalbum.Audioplayer_" + id)
                .asSubclass(Audioplayer.class);
        // setup takes the activity through create, start and resume.
        ActivityController<? extends Audioplayer> controller = Robolectric.buildActivity(type).setup();
        Audioplayer screen = controller.get();
        // Three items and a non-null trackFetcher mark the screen as ready for clicks.
        system.waitUntil(() -> tracks(screen).getAdapter().getItemCount() == 3 && screen.trackFetcher != null);
        return screen;
    }

    private static RecyclerView tracks(Audioplayer screen) {
        return screen.findViewById(R.id.tracks);
    }

    private static View track(Audioplayer screen, int position) {
        return tracks(screen).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String status(Audioplayer screen) {
        return ((TextView) screen.findViewById(R.id.status)).getText().toString();
    }

    private void listen(String id) {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The actions carry the variant's class name, so receivers left from earlier variants
        // never match a later variant's broadcasts.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            filter.addAction("com.dalredor.mp3btsfullalbum.Audioplayer_" + id + ".PlaylistManager.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Keeps the text after the last dot, e.g. PLAYLIST_SAVED.
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    private String downloadedPath(int track) {
        return new AudioCacheMap(1, null).buildFilePath("http://localhost:8765/track" + track + ".mp3");
    }

    @Test
    public void firstOpeningExpandsAndSavesThePlaylistTheNextLoadsIt() throws Exception {
        for (String id : VARIANTS) {
            broadcasts.clear();
            listen(id);
            Audioplayer screen = open(id);
            // The first opening expands the playlist and then saves it, and no other broadcast may
            // come first.
            system.waitUntil(() -> broadcasts.contains("PLAYLIST_SAVED"));
            assertEquals(id, List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
            assertEquals("Track 2", ((TextView) track(screen, 1)).getText().toString());
            assertTrue(context.getFileStreamPath(id + ".playlist").isFile());

            broadcasts.clear();
            // Clearing the current playlist makes the second opening read the saved file, which
            // must give PLAYLIST_LOADED only.
            screen.setCurrentPlaylist(null);
            Audioplayer again = open(id);
            assertEquals(id, List.of("PLAYLIST_LOADED"), broadcasts);
            assertEquals(screen.getTitle(), again.getCurrentPlaylist().name);
        }
    }

    @Test
    public void openingAScreenWithoutTheStoragePermissionAsksForIt() throws Exception {
        Audioplayer screen = open(VARIANTS[0]);
        // No permission is granted in this test, so the screen asks for write access.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(screen).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void tappingATrackDownloadsAndPlaysIt() throws Exception {
        // Media info for the path the cache gives track 1 lets the shadow player prepare the
        // downloaded file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(downloadedPath(1)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        for (String id : VARIANTS) {
            Audioplayer screen = open(id);
            track(screen, 0).performClick();
            system.waitUntil(() -> system.service(AudioService.class).player != null);
            MediaPlayer player = system.service(AudioService.class).player;
            assertEquals(id, ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
            assertEquals(DataSource.toDataSource(downloadedPath(1)), shadowOf(player).getDataSource());
            assertEquals(id, "Playing Track 1", status(screen));
            // Stopping clears the player, so the next variant's wait sees a new one.
            system.service(AudioService.class).onStartCommand(new Intent(AudioService.ACTION_STOP), 0, 1);
        }
    }

    private void download(Audioplayer screen, int position) throws Exception {
        track(screen, position).performClick();
        // Status text "Playing Track N", with N = position + 1, marks the download done and
        // playback begun.
        system.waitUntil(() -> status(screen).equals("Playing Track " + (position + 1)));
    }

    private static String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void longPressShowsTheTagTheFallbackOrTheFailure() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(downloadedPath(1)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(downloadedPath(2)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        for (String id : VARIANTS) {
            Audioplayer screen = open(id);
            download(screen, 0);
            track(screen, 0).performLongClick();
            // A progress dialog may be the latest one while the tag is read, so only a shown
            // dialog of another kind counts.
            system.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            String info = dialogText();
            // The sample track1.mp3 carries these artist and album names in its tag.
            assertTrue(id + ": " + info, info.contains("Stub Artist") && info.contains("Stub Album"));
            ShadowAlertDialog.getLatestAlertDialog().dismiss();

            // track 3 is not downloaded: the fallback shows the item's own fields
            track(screen, 2).performLongClick();
            system.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
            info = dialogText();
            assertTrue(id + ": " + info, !info.contains("Stub Artist") && info.length() > 0);
            ShadowAlertDialog.getLatestAlertDialog().dismiss();

            // a downloaded file that can't be read gives the toast
            download(screen, 1);
            // Three bytes can't hold the ten-byte ID3 header, so TrackInfo.read throws
            // EOFException.
            try (OutputStream out = new FileOutputStream(downloadedPath(2))) {
                out.write(new byte[3]);
            }
            // Reset so an earlier toast can't satisfy the wait.
            ShadowToast.reset();
            track(screen, 1).performLongClick();
            system.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(context.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void theCommentIsTheCommentFrameWithNoDescription() throws Exception {
        // Three COMM frames in a version 3 tag, each body prefixed by encoding 0 and language eng;
        // only the first has an empty description.
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        for (String body : new String[]{"\0Real comment", "iTunNORM\0 0000 1111", "Note\0"}) {
            byte[] bytes = ("\0eng" + body).getBytes(StandardCharsets.ISO_8859_1);
            frames.write("COMM".getBytes(StandardCharsets.ISO_8859_1));
            // The frame size takes four bytes with only the last one used, then come two flag
            // bytes. The bodies are 17, 23 and 9 bytes, all under 128, so the size reads the same
            // whether plain or syncsafe.
            frames.write(new byte[]{0, 0, 0, (byte) bytes.length, 0, 0});
            frames.write(bytes);
        }
        File file = File.createTempFile("comment", ".mp3");
        try (OutputStream out = new FileOutputStream(file)) {
            // Tag header: ID3, version 3, revision 0, no flags, and a syncsafe size in its last
            // byte; the frames total 27 + 33 + 19 = 79 bytes.
            out.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, (byte) frames.size()});
            frames.writeTo(out);
        }
        assertEquals("Real comment", TrackInfo.read(file).description);
    }

    @Test
    public void aFetchErrorKeepsItsMessageForCodesOneAndThreeAndShowsIt() throws Exception {
        for (String id : VARIANTS) {
            Audioplayer screen = open(id);
            // Track 3 is not served, so its fetch fails.
            track(screen, 2).performClick();
            system.waitUntil(() -> screen.getFetchError() != null);
            assertEquals(id, "Unable to download Track 3", screen.getFetchError());
            assertEquals(id, "Unable to download Track 3", status(screen));

            // A message with code -3 replaces the stored error, while one with -2 leaves it as it
            // was.
            screen.createFetchCallback(screen.getItem(0)).onError("No network connection", -3);
            assertEquals(id, "No network connection", screen.getFetchError());
            screen.createFetchCallback(screen.getItem(0)).onError("The download was cancelled", -2);
            assertEquals(id, "No network connection", screen.getFetchError());
        }
    }
}

/*
 * Runs every Audioplayer_<id>_PlaylistManager service through load, expand, save and cancel
 * requests and checks which broadcasts come back and which status each carries. For each id the
 * inner Manager finds the class by name, creates the service through Robolectric, and registers a
 * local receiver that adds every matching broadcast to the shared received list. Static members
 * are reached by reflection under several candidate names. handle calls onHandleIntent on the test
 * thread and then idles the main looper, so broadcasts are delivered before they are read.
 * Receivers from earlier managers stay registered, but their action prefixes hold a different id,
 * so they never match a later manager's broadcasts.
 */
package com.dalredor.mp3btsfullalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

// Each of the ten playlist services, driven by intents as the screens send them
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * Each id is spliced as it stands into a class name and an action prefix; the order only sets
     * the order in which the tests visit them.
     */
    static final String[] IDS = {"1616406265_654838abca", "1616406315_2b28b29f92",
            "1616409384_dc2de56c7a", "1616415492_69ae5bca2f", "1616421180_b89459c03a",
            "1616422634_c048ebca61", "1616642935_de9496df7f", "1616646963_ee299e2c13",
            "1616649460_557a4a0b97", "1616649600_e79559ec7c"};
    /**
     * Extra keys share this one prefix with no id in it, unlike actions and broadcasts, which use
     * each manager's own prefix.
     */
    private static final String EXTRA = "com.dalredor.mp3btsfullalbum.PlaylistManager.extra.";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Cleared at the start of each handle call. lastStatus reads its final entry, so it is only
     * valid after a handle that produced at least one broadcast.
     */
    private final List<Intent> received = new ArrayList<>();

    /** One manager: its class, its own static names, and a service built as Android builds it. */
    private final class Manager {
        final Class<?> type;
        final String prefix;
        final IntentService service;

        Manager(String id) throws Exception {
            // The class name joins the id and PlaylistManager with an underscore, while the prefix
            // below uses a dot. Class.forName throws ClassNotFoundException for an id with no
            // matching class.
            type = Class.forName("com.dalredor.mp3btsfullalbum.Audioplayer_" + id + "_PlaylistManager");
            prefix = "com.dalredor.mp3btsfullalbum.Audioplayer_" + id + ".PlaylistManager.";
            // create() runs onCreate as the system would, so the service is ready for the direct
            // onHandleIntent and onStartCommand calls below.
            service = (IntentService) Robolectric.buildService(type.asSubclass(IntentService.class)).create().get();
            LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    received.add(intent);
                }
            }, filter());
        }

        /**
         * Matches only this manager's five broadcast actions. The default category is added so
         * that broadcasts carrying it still pass the filter.
         */
        private IntentFilter filter() {
            IntentFilter filter = new IntentFilter();
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_NOT_LOADED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + name);
            }
            return filter;
        }

        Object call(String... names) throws Exception {
            return callWith(new Class<?>[0], new Object[0], names);
        }

        Object callWith(Class<?>[] types, Object[] args, String... names) throws Exception {
            for (String name : names) {
                try {
                    // getDeclaredMethod only sees methods declared on this class itself, including
                    // private ones, which is why setAccessible follows; an inherited method would
                    // not be found.
                    Method method = type.getDeclaredMethod(name, types);
                    method.setAccessible(true);
                    // A null receiver works only for static methods. An exception thrown inside
                    // the method comes out as InvocationTargetException and is not caught here, so
                    // only a missing name moves on to the next one.
                    return method.invoke(null, args);
                } catch (NoSuchMethodException e) {
                    // the next name
                }
            }
            // Reached only when no name matched, and reports the first name.
            throw new NoSuchMethodException(names[0]);
        }

        Playlist current() throws Exception {
            // The getter names are tried in order; for example, a class with only getPlaylist
            // fails the first lookup and succeeds on the second.
            return (Playlist) call("getCurrentPlaylist", "getPlaylist", "getLoadedPlaylist");
        }

        void setCurrent(Playlist playlist) throws Exception {
            callWith(new Class<?>[]{Playlist.class}, new Object[]{playlist},
                    "setCurrentPlaylist", "setPlaylist", "setLoadedPlaylist");
        }

        Intent loadIntent(String filename) throws Exception {
            // The intent comes from the manager's own static factory, so the test sends exactly
            // what a screen would.
            return (Intent) callWith(new Class<?>[]{Context.class, String.class}, new Object[]{context, filename},
                    "createLoadIntent", "loadIntent");
        }

        Intent action(String name) {
            // Targets the service class explicitly, with an action such as prefix + "action.LOAD".
            return new Intent(prefix + "action." + name, null, context, type);
        }

        Intent expandIntent(String filename) {
            // Expands from the app's shared playlist arrays and asks for a save afterwards, which
            // is why a successful expand yields both PLAYLIST_EXPANDED and PLAYLIST_SAVED.
            return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                    .putExtra(EXTRA + "FILENAME", filename)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        }

        /** Runs one intent as the IntentService's worker does and returns the broadcasts it sent. */
        List<String> handle(Intent intent) throws Exception {
            received.clear();
            // onHandleIntent is protected on IntentService, so it is looked up there and opened by
            // reflection. Calling it directly skips the worker thread and runs the work
            // synchronously.
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
            // Local broadcasts are delivered on the main looper, so idling it flushes them into
            // received.
            shadowOf(Looper.getMainLooper()).idle();
            List<String> names = new ArrayList<>();
            for (Intent broadcast : received) {
                // Strips the prefix and "broadcast." to leave the short name; for example, prefix
                // + "broadcast.ERROR" becomes "ERROR".
                names.add(broadcast.getAction().substring(prefix.length() + "broadcast.".length()));
            }
            return names;
        }

        String lastStatus() {
            // Throws IndexOutOfBoundsException if the last handle sent nothing.
            return received.get(received.size() - 1).getStringExtra(EXTRA + "STATUS");
        }
    }

    @Test
    public void expandsSavesAndLoadsEveryPlaylist() throws Exception {
        String[] titles = context.getResources().getStringArray(R.array.playlist_titles);
        // AudioService's static playlist field is read so the test can check that the expanded
        // playlist is also the very object the player holds.
        Field playing = AudioService.class.getDeclaredField("playlist");
        playing.setAccessible(true);
        for (String id : IDS) {
            Manager manager = new Manager(id);
            String file = id + ".playlist";

            // No file has yet been written under this name, so the load must report NOT_FOUND.
            assertEquals(id, List.of("PLAYLIST_NOT_LOADED"), manager.handle(manager.loadIntent(file)));
            assertEquals(id, "NOT_FOUND", manager.lastStatus());

            // Expansion works on the current playlist, so one has to be set first.
            manager.setCurrent(new Playlist(id, "Album " + id));
            assertEquals(id, List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), manager.handle(manager.expandIntent(file)));
            assertTrue(id, new File(context.getFilesDir(), file).isFile());
            assertArrayEquals(id, titles, manager.current().titles);
            assertSame(id, manager.current(), playing.get(null));

            // Clearing the current playlist makes the checks below see what the load read back
            // from the file, not the object left in memory.
            manager.setCurrent(null);
            assertEquals(id, List.of("PLAYLIST_LOADED"), manager.handle(manager.loadIntent(file)));
            Playlist loaded = manager.current();
            assertEquals(id, "Album " + id, loaded.name);
            assertArrayEquals(id, titles, loaded.titles);
            assertArrayEquals(id, context.getResources().getStringArray(R.array.playlist_files), loaded.files);
        }
    }

    @Test
    public void reportsStaleFilesSavesWithoutPlaylistAndCancels() throws Exception {
        for (String id : IDS) {
            Manager manager = new Manager(id);
            String file = id + ".playlist";
            manager.setCurrent(new Playlist(id, id));
            manager.handle(manager.expandIntent(file));
            // The 5 ms pause makes the saved file older than the 1 ms max age used below.
            Thread.sleep(5);

            // a file older than the max age that the intent gives is stale
            Intent stale = manager.action("LOAD").putExtra(EXTRA + "FILENAME", file)
                    .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
            assertEquals(id, List.of("PLAYLIST_NOT_LOADED"), manager.handle(stale));
            assertEquals(id, "STALE", manager.lastStatus());

            manager.setCurrent(null);
            // With no current playlist set, SAVE reports ERROR_SAVING.
            assertEquals(id, List.of("ERROR"), manager.handle(manager.action("SAVE").putExtra(EXTRA + "FILENAME", file)));
            assertEquals(id, "ERROR_SAVING", manager.lastStatus());

            // CANCEL goes through onStartCommand rather than handle. The assertions after it
            // expect the next load and the next expand to report cancellation, and the load to
            // leave no current playlist.
            manager.service.onStartCommand(manager.action("CANCEL"), 0, 1);
            assertEquals(id, List.of("ERROR"), manager.handle(manager.loadIntent(file)));
            assertEquals(id, "CANCELLED_LOADING", manager.lastStatus());
            assertNull(id, manager.current());

            manager.setCurrent(new Playlist(id, id));
            assertEquals(id, List.of("ERROR"), manager.handle(manager.expandIntent(file)));
            assertEquals(id, "CANCELLED_EXPANDING", manager.lastStatus());
        }
    }
}

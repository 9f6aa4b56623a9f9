/*
 * Runs one Audioplayer screen end to end under Robolectric. An AndroidSystem helper answers its
 * service starts and binds, and waitUntil stands between each step and the asynchronous work that
 * step sets off. The screen class is found from its id and its track list is awaited. The first
 * track's cache path is then registered with ShadowMediaPlayer so that playback can start. What
 * the screen shows is printed rather than asserted.
 */
package com.dalredor.mp3btsfullalbum;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start (see the README): launches the screen named by -Dscreen as Android would, plays the
 * system's part for the services that it starts or binds, taps the first track and prints what
 * the screen shows. Needs the stand-in track server up; not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

    @Test
    public void start() throws Exception {
        // Without -Dscreen, the id given here is opened.
        String id = System.getProperty("screen", "1616406315_2b28b29f92");
        AndroidSystem system = new AndroidSystem();
        system.bindCache();
        Audioplayer screen = Robolectric.buildActivity(Class.forName("com.dalredor.mp3btsfullalbum.Audioplayer_" + id)
                .asSubclass(Audioplayer.class)).setup().get();
        RecyclerView tracks = screen.findViewById(R.id.tracks);
        TextView status = screen.findViewById(R.id.status);
        // Both a filled adapter and a set trackFetcher are awaited, since the click below needs a
        // track and a fetcher.
        system.waitUntil(() -> tracks.getAdapter().getItemCount() > 0 && screen.trackFetcher != null);

        // the device plays whatever file the cache downloads
        String url = screen.getItem(0).url;
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new AudioCacheMap(1, null).buildFilePath(url)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        tracks.findViewHolderForAdapterPosition(0).itemView.performClick();
        // A non-empty status text is taken as the sign that the click's playback has started
        // reporting.
        system.waitUntil(() -> status.getText().length() > 0);

        System.out.println("== " + screen.getTitle());
        for (int i = 0; i < tracks.getAdapter().getItemCount(); i++) {
            System.out.println((i + 1) + ". " + screen.getItem(i).title);
        }
        System.out.println("status: " + status.getText());
        system.shutDown();
    }
}

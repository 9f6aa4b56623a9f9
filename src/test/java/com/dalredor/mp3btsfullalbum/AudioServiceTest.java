/*
 * Checks AudioService on its own, without the cache. A playlist reported through the static
 * onPlaylistExpanded names the notification, and a play intent prepares and starts a media player
 * for a file path. ACTION_STOP then releases the player and stops the service. The intents go
 * straight to onStartCommand, so the order of calls is set by the test.
 */
package com.dalredor.mp3btsfullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

// One file plays under the playlist that a manager reported, then stops
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    @Test
    public void playsAFileUnderThePlaylistNameAndStops() {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric's shadow player only prepares data sources it has media info for; this one
        // lasts 60 s.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/track1.mp3"),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Reported before the service is created; the notification title comes from the playlist's
        // second argument.
        AudioService.onPlaylistExpanded(new Playlist("album", "The Album"));

        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        AudioService service = controller.get();
        service.onStartCommand(AudioService.createPlayIntent(context, "/music/track1.mp3", "Track 1"), 0, 1);

        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("The Album", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        service.onStartCommand(new Intent(AudioService.ACTION_STOP, null, context, AudioService.class), 0, 2);
        assertNull(service.player);
        assertEquals(true, shadowOf(service).isStoppedBySelf());
    }
}

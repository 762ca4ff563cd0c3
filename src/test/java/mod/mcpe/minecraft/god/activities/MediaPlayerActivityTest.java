/*
 * Robolectric tests of MediaPlayerActivity and MusicPlayer with shadowed media. Every data source
 * reports a DURATION-ms clip, and each asset gets its own id as title metadata, so reading the
 * title shows which track is loaded. The first test drives the screen's buttons and the
 * notification broadcasts, then checks that finishing MainActivity removes the notification. The
 * second test uses a standalone MusicPlayer to check what happens when a track ends under each
 * repeat mode. The main looper's clock is advanced by hand so tracks can finish.
 */
package mod.mcpe.minecraft.god.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import mod.mcpe.minecraft.god.R;
import mod.mcpe.minecraft.god.db.tables.items.Sound;
import mod.mcpe.minecraft.god.mediaplayer.MusicPlayer;
import mod.mcpe.minecraft.god.mediaplayer.MusicPlayerHelper;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerActivityTest {

    private static final int DURATION = 1000;

    private final Application app = RuntimeEnvironment.getApplication();

    /** Each sound plays for DURATION ms, and its title is its id. */
    @Before
    public void describeSounds() throws Exception {
        // MediaInfo takes a duration and a preparation delay; a delay of 0 makes each source ready
        // at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // Any file descriptor is mapped to "asset@" plus its start offset. The player and the
        // retriever therefore resolve the same asset to the same key, and assets stored at
        // different offsets stay distinct.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (Sound sound : Sound.fromAssets(app.getAssets())) {
            // Registers the title under the same key that the transform above produces for this
            // asset.
            long offset = app.getAssets().openFd(sound.getValue()).getStartOffset();
            ShadowMediaMetadataRetriever.addMetadata("asset@" + offset,
                    MediaMetadataRetriever.METADATA_KEY_TITLE, sound.getSoundId());
        }
    }

    private static String title(MusicPlayer player) {
        return player.getMediaMetadataRetriever().extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
    }

    private static void playToEnd() {
        // One millisecond past DURATION, so the completion of the current track fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 1));
    }

    @Test
    public void playsChosenSoundAndTakesNotificationButtons() {
        Intent intent = new Intent(app, MediaPlayerActivity.class)
                .putExtra(MediaPlayerActivity.EXTRA_SOUND_ID, "tone_c.wav");
        MediaPlayerActivity activity = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get();
        MusicPlayer player = MusicPlayerHelper.getMusicPlayer();
        TextView shown = activity.findViewById(R.id.trackTitle);
        TextView play = activity.findViewById(R.id.playButton);

        // A new player given a sound id starts playing at once, and the play button offers Pause.
        assertTrue(player.isPlaying());
        assertEquals("tone_c.wav", shown.getText().toString());
        assertEquals("Pause", play.getText().toString());
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        Notification notification = notifications.getNotification(0);
        // The ongoing flag must be set, so the notification cannot be swiped away while playing.
        assertNotEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals("Now playing:", notification.extras.getString(Notification.EXTRA_TITLE));

        // The expected titles follow the order that Sound.fromAssets returns: next moves from
        // tone_c.wav to tone_e.wav, then to tone_a.wav, and back goes one step to tone_e.wav.
        activity.findViewById(R.id.nextButton).performClick();
        assertEquals("tone_e.wav", shown.getText().toString());
        activity.findViewById(R.id.nextButton).performClick();
        assertEquals("tone_a.wav", shown.getText().toString());
        activity.findViewById(R.id.backButton).performClick();
        assertEquals("tone_e.wav", shown.getText().toString());

        // These broadcasts are what the notification's buttons send. idle() delivers them on the
        // main looper before the view is checked.
        app.sendBroadcast(new Intent(MusicPlayer.WIDGET_BUTTON_NEXT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("tone_a.wav", shown.getText().toString());
        // The player was playing, so this toggle pauses it, and the listener turns the label back
        // to Play.
        app.sendBroadcast(new Intent(MusicPlayer.WIDGET_BUTTON));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.isPlaying());
        assertEquals("Play", play.getText().toString());

        // finish() runs before destroy(), so isFinishing is true in MainActivity.onDestroy; it
        // stops the player, which clears the notification.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().finish();
        main.destroy();
        assertEquals(0, notifications.size());
    }

    @Test
    public void completionFollowsRepeatMode() throws Exception {
        // Built directly, not through MusicPlayerHelper, so no activity is involved. The listener
        // is an empty one, set before init in the same order the activity uses.
        MusicPlayer player = new MusicPlayer(app);
        player.setSounds(Sound.fromAssets(app.getAssets()));
        player.setMusicPlayerListener(new MusicPlayer.MusicPlayerListener() {
            @Override
            public void onTrackChanged() {
            }

            @Override
            public void onStateChanged(boolean paused) {
            }
        });
        player.init("tone_e.wav");

        // In the default mode, the end of tone_e.wav loads tone_a.wav but leaves it stopped.
        playToEnd();
        assertEquals("tone_a.wav", title(player));
        assertFalse(player.isPlaying());

        // Under REPEATE_ALL, back returns to tone_e.wav; once it ends, tone_a.wav is loaded and
        // keeps playing.
        player.setRepeateMode(MusicPlayer.REPEATE_ALL);
        player.back();
        player.startPlay();
        playToEnd();
        assertEquals("tone_a.wav", title(player));
        assertTrue(player.isPlaying());

        // Under SINGLE_TRACK_REPEATE, tone_a.wav ends and the same track plays on, with no move to
        // the next.
        player.setRepeateMode(MusicPlayer.SINGLE_TRACK_REPEATE);
        playToEnd();
        assertEquals("tone_a.wav", title(player));
        assertTrue(player.isPlaying());
    }
}

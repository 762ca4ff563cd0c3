/*
 * Screen that drives the single MusicPlayer held by MusicPlayerHelper. onCreate creates the player
 * on first use and loads every asset sound into it, registers this screen as its listener, and
 * loads a track when one is named or when the player is new. The buttons call back, next,
 * play/pause, and cycle the repeat and shuffle modes; the player reports changes through
 * onTrackChanged and onStateChanged, which refresh the title, artist and play label. The last
 * three calls of onCreate fill the views once, so a player that was already running is shown
 * without waiting for a callback.
 */
package mod.mcpe.minecraft.god.activities;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;

import mod.mcpe.minecraft.god.R;
import mod.mcpe.minecraft.god.db.tables.items.Sound;
import mod.mcpe.minecraft.god.mediaplayer.MusicPlayer;
import mod.mcpe.minecraft.god.mediaplayer.MusicPlayerHelper;

/**
 * The player screen. Opened with EXTRA_SOUND_ID it plays that sound; opened from the notification
 * it attaches itself to the running player.
 */
public class MediaPlayerActivity extends Activity implements MusicPlayer.MusicPlayerListener {

    public static final String EXTRA_SOUND_ID = "sound_id";

    private MusicPlayer player;
    private TextView trackTitle;
    private TextView trackArtist;
    private Button playButton;
    private Button repeatButton;
    private Button shuffleButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player);
        trackTitle = findViewById(R.id.trackTitle);
        trackArtist = findViewById(R.id.trackArtist);
        playButton = findViewById(R.id.playButton);
        repeatButton = findViewById(R.id.repeatButton);
        shuffleButton = findViewById(R.id.shuffleButton);

        String id = getIntent().getStringExtra(EXTRA_SOUND_ID);
        // Read before initMusicPlayer, because once that runs getMusicPlayer is no longer null and
        // a new player could not be told apart from an existing one.
        boolean created = MusicPlayerHelper.getMusicPlayer() == null;
        try {
            if (created) {
                MusicPlayerHelper.initMusicPlayer(getApplicationContext());
                // Uses the application context rather than the activity, so the shared player does
                // not keep this screen alive after it closes.
                MusicPlayerHelper.getMusicPlayer().setSounds(Sound.fromAssets(getAssets()));
            }
            player = MusicPlayerHelper.getMusicPlayer();
            player.setMusicPlayerListener(this);
            // There are three cases. A new player is always initialised, with a null id when none
            // was passed. An existing player given an id is reset and then switched to that id. An
            // existing player with no id, as when the screen is opened from the notification,
            // keeps its current track.
            if (created || id != null) {
                // init does not reset, so a player that already had a track is reset first.
                if (!created) {
                    player.reset();
                }
                player.init(id);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                player.back();
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player.isPlaying()) {
                    player.stopPlay();
                } else {
                    player.startPlay();
                }
            }
        });
        findViewById(R.id.nextButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                player.next();
            }
        });
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles 0, 1, 2 and back to 0. showModes uses the value as an index into
                // repeat_modes, so that array needs at least three entries.
                player.setRepeateMode((player.getRepeateMode() + 1) % 3);
                showModes();
            }
        });
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the shuffle flag. The button text is refreshed right away rather than
                // through a listener callback.
                player.enableShuffleRepeate(!player.isShuffleEnabled());
                showModes();
            }
        });

        onTrackChanged();
        // onStateChanged expects "paused", which is the negation of isPlaying.
        onStateChanged(!player.isPlaying());
        showModes();
    }

    private void showModes() {
        // The mode indexes the string array directly; for example, mode 2 shows the third label.
        repeatButton.setText(getResources().getStringArray(R.array.repeat_modes)[player.getRepeateMode()]);
        shuffleButton.setText(player.isShuffleEnabled() ? R.string.shuffle_on : R.string.shuffle_off);
    }

    @Override
    public void onTrackChanged() {
        MediaMetadataRetriever mmr = player.getMediaMetadataRetriever();
        // Both fields come from the player's retriever, so they always describe the track the
        // player currently has loaded.
        trackTitle.setText(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        trackArtist.setText(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
    }

    @Override
    public void onStateChanged(boolean paused) {
        // When paused, the button offers Play; otherwise it offers Pause.
        playButton.setText(paused ? R.string.play : R.string.pause);
    }
}

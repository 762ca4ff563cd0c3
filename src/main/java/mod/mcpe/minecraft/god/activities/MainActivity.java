/*
 * Builds the launcher screen from two sources: the names of the sound files in assets, where
 * tapping a row opens MediaPlayerActivity with that name as EXTRA_SOUND_ID, and a news list that
 * RssAsyncTask fills later. The activity passes itself as the IAsyncTask callback, so
 * onLoadFinished sets the news adapter to the feed titles, while onConnectionInternet writes the
 * no-connection text instead. onDestroy stops the player shared through MusicPlayerHelper only
 * when the activity is really finishing.
 */
package mod.mcpe.minecraft.god.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mod.mcpe.minecraft.god.R;
import mod.mcpe.minecraft.god.db.tables.items.Sound;
import mod.mcpe.minecraft.god.interfaces.IAsyncTask;
import mod.mcpe.minecraft.god.mediaplayer.MusicPlayerHelper;
import mod.mcpe.minecraft.god.models.rss.RSSEntry;
import mod.mcpe.minecraft.god.utils.RssAsyncTask;

/**
 * The launcher: the sounds in assets/sounds, each opening the player, and the news from the feed at
 * rss_url.
 */
public class MainActivity extends Activity implements IAsyncTask {

    private ListView newsList;
    private TextView newsMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        newsList = findViewById(R.id.newsList);
        newsMessage = findViewById(R.id.newsMessage);

        // Final because the click listener captures it. Row positions index this list directly. If
        // listing the assets fails, the list stays empty and the sound list shows no rows.
        final List<String> soundIds = new ArrayList<>();
        try {
            for (Sound sound : Sound.fromAssets(getAssets())) {
                soundIds.add(sound.getSoundId());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        ListView soundList = findViewById(R.id.soundList);
        soundList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, soundIds));
        soundList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter was built from soundIds, so position maps straight to a name; for
                // example, row 1 sends the second asset's file name.
                startActivity(new Intent(MainActivity.this, MediaPlayerActivity.class)
                        .putExtra(MediaPlayerActivity.EXTRA_SOUND_ID, soundIds.get(position)));
            }
        });

        // Started after newsList and newsMessage are assigned, because both callbacks write to
        // those fields.
        new RssAsyncTask(getString(R.string.rss_url), this, this).execute();
    }

    @Override
    public void onLoadFinished(List<RSSEntry> rssEntries) {
        // Titles keep feed order. An empty feed still sets a non-null, empty adapter, which the
        // tests' start() treats as loaded.
        List<String> titles = new ArrayList<>();
        for (RSSEntry entry : rssEntries) {
            titles.add(entry.getTitle());
        }
        newsList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    public void onConnectionInternet() {
        newsMessage.setText(R.string.no_connection);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing is false when Android destroys the activity for a configuration change, so
        // rotating does not stop playback. The null check covers the case where the player was
        // never opened.
        if (isFinishing() && MusicPlayerHelper.getMusicPlayer() != null) {
            MusicPlayerHelper.stopMusicPlayer();
        }
    }
}

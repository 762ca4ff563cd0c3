/*
 * Extends MediaPlayer to play a list of Sound entries from the app assets, with repeat and shuffle
 * modes, and shows the current track in an ongoing notification. The constructor registers a
 * SwitchButtonListener for four custom broadcast actions and makes this player its static target,
 * so notification buttons call back into startPlay, stopPlay, next, back and pause. init opens the
 * chosen track and starts it. loadTrack switches tracks after that and restarts playback only if
 * the static started flag says playback was running. Track metadata fills the shared RemoteViews
 * and the name that start() puts into the notification. setSounds and setMusicPlayerListener must
 * be called first, because completion, next, back and the play toggles call the listener without
 * checking it.
 */
package mod.mcpe.minecraft.god.mediaplayer;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import mod.mcpe.minecraft.god.R;
import mod.mcpe.minecraft.god.activities.MediaPlayerActivity;
import mod.mcpe.minecraft.god.db.tables.items.Sound;
import mod.mcpe.minecraft.god.interfaces.OnButtonsClickListener;

public class MusicPlayer extends MediaPlayer implements MediaPlayer.OnCompletionListener, OnButtonsClickListener {

    /**
     * Values for repeateMode; SINGLE_TRACK_REPEATE also turns on MediaPlayer looping, and
     * onCompletion skips advancing in that mode.
     */
    public static final int NO_REPEATE = 0;
    public static final int SINGLE_TRACK_REPEATE = 1;
    public static final int REPEATE_ALL = 2;

    /**
     * Static so the static receiver can read it to decide whether the play button means stopPlay
     * or startPlay; loadTrack also reads it to resume playback after a switch.
     */
    private static boolean started;

    private List<Sound> sounds;
    /**
     * Index into sounds; next, back and onCompletion wrap it so it stays within 0 to size-1 for
     * the current list.
     */
    private int currentSound = 0;
    private int repeateMode = NO_REPEATE;
    /**
     * When true, next, back and completion pick a random index, which can be the same track again.
     */
    public boolean shuffleEnabled = false;
    /**
     * Retriever for the current track; it is released and replaced on every init or loadTrack.
     */
    private MediaMetadataRetriever mmr;
    private Notification musicNotification;
    private String track;
    private String artist;
    private Random r = new Random();
    private String name;
    private final Context context;
    private NotificationManager mNotificationManager;
    /**
     * Opens MediaPlayerActivity when the notification body is tapped.
     */
    private  PendingIntent resultPendingIntent;

    /**
     * Expanded notification layout shared between the load methods (cover, title, artist) and the
     * play-state methods (play/pause icon).
     */
    private RemoteViews view;

    /**
     * Actions broadcast by the notification buttons, added to the constructor's IntentFilter and
     * matched by SwitchButtonListener.
     */
    public static final String WIDGET_BUTTON = "mod.mcpe.minecraft.god.WIDGET_BUTTON";
    public static final String WIDGET_BUTTON_NEXT = "mod.mcpe.minecraft.god.WIDGET_BUTTON_NEXT";
    public static final String WIDGET_BUTTON_BACK = "mod.mcpe.minecraft.god.WIDGET_BUTTON_BACK";
    public static final String WIDGET_BUTTON_CLOSE = "mod.mcpe.minecraft.god.WIDGET_BUTTON_CLOSE";

    private MusicPlayerListener musicPlayerListener;

    public MusicPlayer(final Context context) {

        this.context = context;
        mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        sounds = new ArrayList<>();
        setLooping(false);
        setOnCompletionListener(this);
        SwitchButtonListener switchButtonListener = new SwitchButtonListener();
        // The listener is static, so the most recently constructed player receives all button
        // clicks.
        SwitchButtonListener.setListener(this);
        IntentFilter filter = new IntentFilter(WIDGET_BUTTON);
        filter.addAction(WIDGET_BUTTON_NEXT);
        filter.addAction(WIDGET_BUTTON_BACK);
        filter.addAction(WIDGET_BUTTON_CLOSE);
        context.registerReceiver(switchButtonListener, filter);

        Intent resultIntent = new Intent(context, MediaPlayerActivity.class);


        // The parent stack makes back navigation from the notification-opened activity go to its
        // declared parent.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        stackBuilder.addParentStack(MediaPlayerActivity.class);

        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any existing matching PendingIntent and
        // replaces its extras.
        resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        view = new RemoteViews(context.getPackageName(), R.layout.player_notification);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // With looping on, single-track repeat is left to MediaPlayer, so only the other modes
        // advance here. Example with 3 sounds at index 2: NO_REPEATE goes back to 0 and stays
        // prepared but silent, while REPEATE_ALL goes back to 0 and plays on.
        if (repeateMode != SINGLE_TRACK_REPEATE) {

            if (!shuffleEnabled) {

                switch (repeateMode) {
                    case NO_REPEATE:

                        if(currentSound < sounds.size()-1) {
                            currentSound++;
                            try {
                                loadTrack();
                                musicPlayerListener.onTrackChanged();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }else{
                            currentSound = 0;
                            // Clearing started before loadTrack makes the list stop at its end,
                            // because loadTrack then prepares track 0 without starting it.
                            started = false;

                            try {
                                loadTrack();
                                musicPlayerListener.onTrackChanged();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case REPEATE_ALL:
                        if(currentSound < sounds.size()-1) {
                            currentSound++;
                            try {
                                loadTrack();
                                musicPlayerListener.onTrackChanged();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }else{
                            currentSound = 0;

                            try {
                                loadTrack();
                                musicPlayerListener.onTrackChanged();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                }

            }else{
                // Shuffle ignores NO_REPEATE and REPEATE_ALL, so started stays set and playback
                // goes on. An empty list makes nextInt throw.
                currentSound = r.nextInt(sounds.size());

                try {
                    loadTrack();
                    musicPlayerListener.onTrackChanged();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Stores the given list itself and does not reset currentSound, so an old index can exceed a
     * shorter new list.
     */
    public void setSounds(List<Sound> sounds){
        this.sounds = sounds;
    }

    public boolean isEmpty(){
        return  sounds.size() == 0;
    }

    /**
     * Linear search by sound id; when nothing matches, currentSound keeps its previous value.
     */
    private void selectSound(String id){

        for(int i = 0; i<sounds.size(); i++){
            if(sounds.get(i).getSoundId().equals(id)){
                currentSound = i;
                break;
            }
        }
    }

    /**
     * Reads metadata first, then calls reset() so the player is idle before setDataSource, then
     * prepares synchronously. The name is built before the text views are set, so the placeholders
     * appear.
     */
    private void loadTrack() throws IOException {

        AssetFileDescriptor afd = context.getAssets().openFd(sounds.get(currentSound).getValue());
        if (mmr != null) {
            mmr.release();
        }
        mmr = new MediaMetadataRetriever();
        mmr.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        track = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);

        // MediaPlayer accepts setDataSource only in the Idle state, and reset() returns it there
        // from any earlier track.
        reset();

        setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        prepare();
        setName();

        // The embedded cover art is decoded into the notification; tracks without art show the
        // music_disk drawable.
        byte[] artBytes = mmr.getEmbeddedPicture();
        if (artBytes != null) {
            InputStream is = new ByteArrayInputStream(artBytes);
            Bitmap bm = BitmapFactory.decodeStream(is);
            view.setImageViewBitmap(R.id.notificationCover, bm);
        } else {
            view.setImageViewResource(R.id.notificationCover, R.drawable.music_disk);
        }

        view.setTextViewText(R.id.notificationTitle, track);
        view.setTextViewText(R.id.notificationArtist, artist);

        // Keeps the play/pause state across track switches: a paused player stays paused after
        // next or back.
        if (started) {
            start();
        }
    }

    /**
     * Unlike loadTrack, this calls setDataSource without reset(), so the player must still be
     * idle, for example freshly constructed. It always starts playback at full volume. An empty or
     * null id keeps the current index.
     */
    public void init(String id) throws IOException {

        if (!TextUtils.isEmpty(id)) {
            selectSound(id);
        }

        AssetFileDescriptor afd = context.getAssets().openFd(sounds.get(currentSound).getValue());
        if (mmr != null) {
            mmr.release();
        }
        mmr = new MediaMetadataRetriever();
        mmr.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        track = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);

        byte[] artBytes = mmr.getEmbeddedPicture();
        if (artBytes != null) {
            InputStream is = new ByteArrayInputStream(artBytes);
            Bitmap bm = BitmapFactory.decodeStream(is);
            view.setImageViewBitmap(R.id.notificationCover, bm);
        } else {
            view.setImageViewResource(R.id.notificationCover, R.drawable.music_disk);
        }

        view.setTextViewText(R.id.notificationTitle, track);
        view.setTextViewText(R.id.notificationArtist, artist);


        setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        prepare();
        setVolume(1, 1);
        setName();
        // The overridden start() also posts the notification and sets started.
        start();

    }

    /**
     * The returned retriever is released at the next track load, so callers should not keep it.
     */
    public MediaMetadataRetriever getMediaMetadataRetriever() {
        return mmr;
    }

    public void setMusicPlayerListener(MusicPlayerListener musicPlayerListener) {
        this.musicPlayerListener = musicPlayerListener;
    }

    /**
     * Writes placeholders into the artist and track fields themselves. Example: no artist and the
     * title "Song" give "Unknown artist - Song".
     */
    public void setName() {
        if (TextUtils.isEmpty(artist)) {
            artist = "Unknown artist";
        }

        if (TextUtils.isEmpty(track)) {
            track = "Unknown track";
        }

        name = artist + " - " + track;
    }

    /**
     * Only SINGLE_TRACK_REPEATE enables looping. Any other value disables it, and an unrecognised
     * value makes onCompletion do nothing while shuffle is off.
     */
    public void setRepeateMode(int repeateMode) {

        this.repeateMode = repeateMode;

        switch (repeateMode) {
            case SINGLE_TRACK_REPEATE:
                setLooping(true);
                break;
            default:
                setLooping(false);
                break;
        }
    }

    /**
     * Only sets the flag, which is read at the next track change.
     */
    public void enableShuffleRepeate(boolean enabled) {
        shuffleEnabled = enabled;
    }

    public boolean isShuffleEnabled() {
        return shuffleEnabled;
    }

    public int getRepeateMode() {
        return repeateMode;
    }

    /**
     * Posts a plain text notification before Jelly Bean and the expanded one with buttons from
     * Jelly Bean on; both use id 0, so each post replaces the last.
     */
    @Override
    public void start() {
        super.start();
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
            addNotification();
        }else {
        addNotification16();
        }
        started = true;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void addNotification16(){
        Intent intent = new Intent(WIDGET_BUTTON);
        // The intents differ only by action, which is enough for PendingIntent to treat them as
        // distinct with the same request code 0.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        view.setOnClickPendingIntent(R.id.notificationPlay, pendingIntent);

        intent = new Intent(WIDGET_BUTTON_NEXT);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        view.setOnClickPendingIntent(R.id.notificationNext, pendingIntent);

        intent = new Intent(WIDGET_BUTTON_CLOSE);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        view.setOnClickPendingIntent(R.id.notificationClose, pendingIntent);

        intent = new Intent(WIDGET_BUTTON_BACK);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        view.setOnClickPendingIntent(R.id.notificationBack, pendingIntent);


        musicNotification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.player)
                .setContentTitle("Now playing:")
                .setTicker(name)
                .setContentText(name)
                .setContentIntent(resultPendingIntent)
                .setOngoing(true)
                .build();
        // Shows the pause icon because this runs right after playback starts.
        view.setImageViewResource(R.id.notificationPlay, R.drawable.pause_button_bg);
        // bigContentView is assigned after build(), giving the expanded notification the custom
        // layout with cover and buttons.
        musicNotification.bigContentView = view;
        mNotificationManager.notify(0, musicNotification);
    }

    /**
     * Older-API notification: text only and no buttons, tapping it opens the activity.
     */
    private void addNotification(){

        mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.player)
                .setContentTitle("Now playing:")
                .setContentText(name)
                .setOngoing(true);
        mBuilder.setContentIntent(resultPendingIntent);
        mNotificationManager.notify(0, mBuilder.build());
    }

    @Override
    public void stop() {
        // cancelAll removes every notification this app has posted, not just id 0.
        mNotificationManager.cancelAll();
        super.stop();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Resets the icon so the view shows play the next time it is posted.
            view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
        }
        started = false;
    }

    /**
     * Reached from the notification's close button; unlike stopPlay, it removes the notification
     * and does not repost it.
     */
    @Override
    public void pause(){
        mNotificationManager.cancelAll();
        super.pause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
        }
        musicPlayerListener.onStateChanged(true);
        started = false;
    }

    @Override
    public void next() {

        if(shuffleEnabled){
            currentSound = r.nextInt(sounds.size());
        }else{
            // Wraps around: with 3 sounds, index 2 goes to 0.
            if(currentSound < sounds.size()-1) {
                currentSound++;
            }else{
                currentSound = 0;
            }

        }

        try {
            loadTrack();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Runs even when loadTrack threw, in which case the stack trace is printed and the index
        // has already moved.
        musicPlayerListener.onTrackChanged();
    }

    @Override
    public void back(){

        if(shuffleEnabled){
            currentSound = r.nextInt(sounds.size());
        }else{
            if(currentSound > 0) {
                currentSound--;
            }else{
                // Wraps backward: with 3 sounds, index 0 goes to 2.
                currentSound = sounds.size()-1;
            }

        }

        try {
            loadTrack();
        } catch (IOException e) {
            e.printStackTrace();
        }
        musicPlayerListener.onTrackChanged();
    }

    /**
     * Resumes without rebuilding the notification: super.start() skips the override, and the
     * musicNotification built by an earlier start() is reposted with the pause icon.
     */
    @Override
    public void startPlay() {
        super.start();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.pause_button_bg);
            mNotificationManager.notify(0, musicNotification);
        }
        musicPlayerListener.onStateChanged(false);
        started = true;
    }

    @Override
    public void stopPlay() {
        // super.pause() skips the override, which would cancel the notification; here the
        // notification stays up with the play icon.
        super.pause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
            mNotificationManager.notify(0, musicNotification);
        }
        musicPlayerListener.onStateChanged(true);
        started = false;
    }

    /**
     * Sends each button action to the static clickListener. The play button toggles according to
     * MusicPlayer.started, and actions are ignored while no listener is set.
     */
    public static class SwitchButtonListener extends BroadcastReceiver {

        private static OnButtonsClickListener clickListener;

        private static void setListener(OnButtonsClickListener clickListener){
            SwitchButtonListener.clickListener = clickListener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(WIDGET_BUTTON)) {
                if (started) {
                  if(clickListener != null){ clickListener.stopPlay();}
                } else {
                   if(clickListener != null){ clickListener.startPlay();}
                }
            }  else if (intent.getAction().equals(WIDGET_BUTTON_NEXT)) {
                  if(clickListener != null){ clickListener.next();}
            } else if (intent.getAction().equals(WIDGET_BUTTON_BACK)) {
                  if(clickListener != null){ clickListener.back();}
            } else if (intent.getAction().equals(WIDGET_BUTTON_CLOSE)) {
                  if(clickListener != null){ clickListener.pause();}
            }
            // Logs every received action, including any it did not match.
            Log.d("BUTTON_INTENT", intent.getAction());
        }
    }

    /**
     * onTrackChanged follows every index change; onStateChanged gets true when playback paused and
     * false when it resumed.
     */
    public interface MusicPlayerListener{
        void onTrackChanged();
        void onStateChanged(boolean paused);
    }
}

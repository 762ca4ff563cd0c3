/*
 * Holds one shared MusicPlayer in a static field; initMusicPlayer must run before getMusicPlayer
 * returns it or stopMusicPlayer is called.
 */
package mod.mcpe.minecraft.god.mediaplayer;

import android.content.Context;

public class MusicPlayerHelper {

    private static MusicPlayer musicPlayer;

    public static void initMusicPlayer(Context context){
        // Each call builds a new player, which registers another receiver and takes over the
        // notification buttons.
        musicPlayer = new MusicPlayer(context);
    }

    public static MusicPlayer getMusicPlayer(){
        return musicPlayer;
    }

    public static void stopMusicPlayer(){
        musicPlayer.stop();
    }
}

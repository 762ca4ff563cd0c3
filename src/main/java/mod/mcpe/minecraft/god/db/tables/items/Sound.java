package mod.mcpe.minecraft.god.db.tables.items;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One sound asset: its id is the file's name, its value the asset path that MusicPlayer opens.
 */
public class Sound {

    private static final String FOLDER = "sounds";

    private final String soundId;
    private final String value;

    public Sound(String soundId, String value) {
        this.soundId = soundId;
        this.value = value;
    }

    /**
     * One Sound for each file in assets/sounds, in the order that the assets list them.
     */
    public static List<Sound> fromAssets(AssetManager assets) throws IOException {
        List<Sound> sounds = new ArrayList<>();
        for (String file : assets.list(FOLDER)) {
            sounds.add(new Sound(file, FOLDER + "/" + file));
        }
        return sounds;
    }

    public String getSoundId() {
        return soundId;
    }

    public String getValue() {
        return value;
    }
}

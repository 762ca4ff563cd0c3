/*
 * Declares the five player actions that MusicPlayer implements and that its notification receiver
 * invokes.
 */
package mod.mcpe.minecraft.god.interfaces;

public interface OnButtonsClickListener {

    void startPlay();
    void stopPlay();
    void pause();
    void next();
    void back();
}

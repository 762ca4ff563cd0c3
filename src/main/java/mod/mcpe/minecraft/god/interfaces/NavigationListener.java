/*
 * Declares one callback that takes a screen tag and whether to add it to the back stack.
 */
package mod.mcpe.minecraft.god.interfaces;

public interface NavigationListener {

    void openScreen(String tag, boolean addToBackStack);
}

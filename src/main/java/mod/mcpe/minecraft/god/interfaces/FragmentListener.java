/*
 * Declares one callback that receives a fragment tag, a back-stack flag, a title and an id.
 */
package mod.mcpe.minecraft.god.interfaces;

public interface FragmentListener {

    void changeFragment(String tag, boolean addToBackStack, String title, String id);
}

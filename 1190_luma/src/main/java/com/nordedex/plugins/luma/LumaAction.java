/*
 * Defines how the plugin's send-data action appears in the host application: its label,
 * description and icons, its placement in the popup menu, main toolbar and Tools menu, and that
 * only Pro users get it.
 */
package com.nordedex.plugins.luma;

import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

public class LumaAction {
    private static final Icons ICONS = IconUtilities.getIconsFromPrefix("luma");

    public static final GeneiousActionOptions ACTION_OPTIONS = new GeneiousActionOptions(
            "Luma",
            "Send your data to Luma",
            ICONS)
            .setInPopupMenu(true, 0.26)
            .setInMainToolbar(true, 0.26)
            .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.16)
            .setProOnly(true)
            .setToolbarName("Luma");
}

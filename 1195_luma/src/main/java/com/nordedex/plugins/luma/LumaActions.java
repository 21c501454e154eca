/*
 * Defines the one action for sending data to Luma. It is shown in the popup menu, the main toolbar
 * and the Tools menu, uses icons loaded by the "luma" prefix and is marked pro only.
 */
package com.nordedex.plugins.luma;

import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

/**
 * @noinspection ALL
 */
class LumaActions {

    private static final Icons icons = IconUtilities.getIconsFromPrefix("luma");

    public static final GeneiousActionOptions lumaAction = new GeneiousActionOptions("Luma", "Send your data to Luma", icons )
            .setInPopupMenu(true, 0.26)
            .setInMainToolbar(true, 0.26)
            .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.16)
            .setProOnly(true)
            .setToolbarName("Luma");
}

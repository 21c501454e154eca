/*
 * Holds one shared Luma action definition, shown in the popup menu, the main toolbar and the Tools
 * main menu at the given ordering weights, and marked pro-only.
 */
package com.nordedex.plugins.luma;

import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

public class LumaMenu {

    private static final Icons LUMA_MENU_ICON = IconUtilities.getIconsFromPrefix("luma");
    public static final GeneiousActionOptions lumaActionOptions = new GeneiousActionOptions("Luma",
            "Send your data to Luma", LUMA_MENU_ICON)
            .setInPopupMenu(true, 0.26)
            .setInMainToolbar(true, 0.26)
            .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.16)
            .setProOnly(true)
            .setToolbarName("Luma");
}

package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;

import java.util.List;

import javax.swing.JPopupMenu;

/**
 * Builds popup menus from actions.
 */
public class PopupMenuUtilities {

    private PopupMenuUtilities() {
    }

    /**
     * @param separatorEvery put a separator before every this many actions; 0 for none
     * @see GuiUtils#makePopup(List, int)
     */
    public static JPopupMenu createPopupMenu(List<GeneiousAction> actions, int separatorEvery) {
        return GuiUtils.makePopup(actions, separatorEvery);
    }
}

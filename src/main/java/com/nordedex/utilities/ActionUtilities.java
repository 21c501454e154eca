package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;

import java.util.List;

import javax.swing.JPopupMenu;

/**
 * Helpers for presenting {@link GeneiousAction}s in Swing components.
 */
public class ActionUtilities {

    private ActionUtilities() {
    }

    /**
     * The tooltip for a button of the action: its description (or name) followed by its shortcut.
     *
     * @see GuiUtils#getToolTipTextForButton(GeneiousAction)
     */
    public static String getToolTipText(GeneiousAction action) {
        return GuiUtils.getToolTipTextForButton(action);
    }

    /**
     * A popup menu of the actions, with a separator before every separatorEvery-th one (0 for none).
     */
    public static JPopupMenu createPopupMenu(List<GeneiousAction> actions, int separatorEvery) {
        return GuiUtils.makePopup(actions, separatorEvery);
    }
}

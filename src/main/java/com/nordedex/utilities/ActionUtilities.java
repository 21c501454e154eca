package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;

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
}

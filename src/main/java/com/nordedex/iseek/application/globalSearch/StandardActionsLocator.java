package com.nordedex.iseek.application.globalSearch;

import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.iseek.application.ISeekFrame;
import com.nordedex.iseek.application.MenuManager;
import com.nordedex.iseek.application.StandardActions;

import java.awt.Frame;
import java.util.Optional;

/**
 * Finds the {@link StandardActions} of the main frame, if the main frame has been set up.
 */
class StandardActionsLocator {
    private StandardActionsLocator() {
    }

    /**
     * @return the main frame's standard actions, or empty if there is no main frame or menu yet
     */
    static Optional<StandardActions> find() {
        Frame mainFrame = GuiUtilities.getMainFrame();
        if (!(mainFrame instanceof ISeekFrame)) {
            return Optional.empty();
        }
        MenuManager menuManager = ((ISeekFrame) mainFrame).getMenuHelper();
        return menuManager == null ? Optional.empty() : Optional.ofNullable(menuManager.getStandardActions());
    }
}

package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;

import java.awt.Component;
import java.util.Map;

/**
 * Asking to save viewer changes before going on, and hearing when viewers are created, as used by
 * the menus and the help panel. The work is done by {@link ViewersPanelUtilities}.
 */
public class ConfirmationDialogs {
    private ConfirmationDialogs() {
    }

    /**
     * The window viewers are shown in.
     */
    public enum ViewerLocation {
        MAIN_FRAME,
        DOCUMENT_FRAME
    }

    /**
     * Told when a viewers panel has created its viewers.
     */
    public interface ViewerListener {
        void viewersChanged(Map<DocumentViewerFactory, DocumentViewerWrapper> viewers, ViewerLocation location);
    }

    public static void addViewerListener(final ViewerListener listener) {
        ViewersPanelUtilities.addViewerListener(new ViewersPanelUtilities.ViewerListener() {
            public void viewersChanged(Map<DocumentViewerFactory, DocumentViewerWrapper> viewers, ViewersPanelUtilities.ViewerLocation location) {
                listener.viewersChanged(viewers, ViewerLocation.valueOf(location.name()));
            }
        });
    }

    /**
     * Asks the user whether to save the viewers' changes first, if there are any.
     *
     * @param saveAction        the viewers' save action (enabled while there are unsaved changes), or null
     * @param message           why the changes should be saved
     * @param saveFailedMessage the question asked when saving fails: go on anyway?
     * @param owner             the owner of the dialogs, or null
     * @return true to go on, false to stop
     */
    public static boolean askToSaveChanges(GeneiousAction saveAction, String message, String saveFailedMessage, Component owner) {
        return ViewersPanelUtilities.saveChangesBeforeContinuing(saveAction, message, saveFailedMessage, owner);
    }
}

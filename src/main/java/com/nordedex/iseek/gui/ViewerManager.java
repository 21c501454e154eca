package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;

import java.awt.Component;
import java.util.Map;

/**
 * Hearing when viewers are created, and asking to save viewer changes before an operation runs,
 * as used by the action menus and document operations. The work is done by
 * {@link ViewersPanelUtilities}.
 */
public class ViewerManager {
    private ViewerManager() {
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
        void onViewersChanged(Map<DocumentViewerFactory, DocumentViewerWrapper> viewers, ViewerLocation location);
    }

    public static void addViewerListener(final ViewerListener listener) {
        ViewersPanelUtilities.addViewerListener(new ViewersPanelUtilities.ViewerListener() {
            public void viewersChanged(Map<DocumentViewerFactory, DocumentViewerWrapper> viewers, ViewersPanelUtilities.ViewerLocation location) {
                listener.onViewersChanged(viewers, ViewerLocation.valueOf(location.name()));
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
    public static boolean confirmSaveChanges(GeneiousAction saveAction, String message, String saveFailedMessage, Component owner) {
        return ViewersPanelUtilities.saveChangesBeforeContinuing(saveAction, message, saveFailedMessage, owner);
    }
}

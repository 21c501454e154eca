package com.nordedex.geneious.publicapi.plugin;

import java.awt.print.Printable;

import javax.swing.JComponent;

/**
 * A viewer for one or more documents, created by a {@link DocumentViewerFactory}. Only
 * {@link #getComponent()} is required; every other part is optional and null by default.
 */
public abstract class DocumentViewer {

    private DocumentViewerMessageHandler outgoingMessageHandler;

    /**
     * @return the component that displays the documents
     */
    public abstract JComponent getComponent();

    /**
     * @return the component to print, or null to print {@link #getComponent()}
     */
    public JComponent getPrintableComponent() {
        return null;
    }

    /**
     * @return the viewer's name, or null to use the factory's name
     */
    public String getName() {
        return null;
    }

    public Printable getPrintable() {
        return null;
    }

    public ExtendedPrintable getExtendedPrintable() {
        return null;
    }

    public Findable getFindable() {
        return null;
    }

    /**
     * @return the actions this viewer contributes to the toolbar and menus, or null
     */
    public ActionProvider getActionProvider() {
        return null;
    }

    /**
     * @return a listener told when the viewer is no longer shown, or null
     */
    public NoLongerViewedListener getNoLongerViewedListener() {
        return null;
    }

    /**
     * @return the handler that receives messages from the other viewers of the same documents, or null
     */
    public DocumentViewerMessageHandler getIncomingMessageHandler() {
        return null;
    }

    /**
     * Called by the program with the handler through which this viewer sends messages to the other viewers.
     */
    public void setOutgoingMessageHandler(DocumentViewerMessageHandler outgoingMessageHandler) {
        this.outgoingMessageHandler = outgoingMessageHandler;
    }

    /**
     * @return the handler set by {@link #setOutgoingMessageHandler}, or null if none was set
     */
    public DocumentViewerMessageHandler getOutgoingMessageHandler() {
        return outgoingMessageHandler;
    }

    /**
     * Called when editing of the viewed documents is allowed or forbidden. The default does nothing.
     *
     * @param editingEnabled whether editing is allowed
     * @param reason why editing is not allowed, shown to the user
     */
    public void setEditingEnabled(boolean editingEnabled, String reason) {
    }

    /**
     * Called when the viewer is placed in a split layout. The default does nothing.
     */
    public void setInSplitLayout(ViewerLocation location) {
    }

    /**
     * Where a viewer is shown when the viewers are split: beside another viewer (so its toolbar is
     * collapsed), above or below another viewer (so its toolbar labels are hidden), or neither.
     */
    public static final class ViewerLocation {
        private final boolean besideAnotherViewer;
        private final boolean aboveOrBelowAnotherViewer;
        private final String identifier;

        /**
         * @param besideAnotherViewer true if another viewer is shown to the left or right
         * @param aboveOrBelowAnotherViewer true if another viewer is shown above or below
         * @param identifier identifies the place in the split layout, e.g. for storing preferences per place
         */
        public ViewerLocation(boolean besideAnotherViewer, boolean aboveOrBelowAnotherViewer, String identifier) {
            this.besideAnotherViewer = besideAnotherViewer;
            this.aboveOrBelowAnotherViewer = aboveOrBelowAnotherViewer;
            this.identifier = identifier;
        }

        public boolean isBesideAnotherViewer() {
            return besideAnotherViewer;
        }

        public boolean isAboveOrBelowAnotherViewer() {
            return aboveOrBelowAnotherViewer;
        }

        public String getIdentifier() {
            return identifier;
        }
    }
}

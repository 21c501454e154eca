package com.nordedex.geneious.publicapi.plugin;


import org.jdom.Element;

/**
 * Passes messages and sequence selections between the viewers that show the same documents.
 */
public abstract class DocumentViewerMessageHandler {

    /**
     * @param message the message
     * @param senderName identifies the viewer that sent the message
     * @param focusReceiver true if the viewer that accepts the message should be brought to the front
     * @return true if the message was handled
     */
    public abstract boolean handleMessage(Element message, String senderName, boolean focusReceiver);

    /**
     * @param selection the new selection
     * @param senderName identifies the viewer whose selection changed
     * @return true if the selection was applied. The default applies nothing and returns false.
     */
    public boolean setSequenceSelection(SequenceSelection selection, String senderName) {
        return false;
    }
}

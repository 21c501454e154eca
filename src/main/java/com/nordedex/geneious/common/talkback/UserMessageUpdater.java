/*
 * Copies the text typed in the held text area, such as the one DialogContentTask stores, into the
 * incident's user message. The holder must already be filled, or get returns null and getText
 * throws.
 */
package com.nordedex.geneious.common.talkback;

import com.nordedex.geneious.common.talkback.shared.TalkbackIncident;

import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JTextArea;

class UserMessageUpdater implements Runnable {
    private final AtomicReference textAreaHolder;
    private final TalkbackIncident incident;

    public UserMessageUpdater(AtomicReference textAreaHolder, TalkbackIncident incident) {
        this.textAreaHolder = textAreaHolder;
        this.incident = incident;
    }

    public void run() {
        JTextArea textArea = (JTextArea) textAreaHolder.get();
        String userText = textArea.getText();
        // Only a completely empty box is skipped; text made only of spaces is still stored.
        if(!userText.equals("")) {
            incident.setUserMessage(userText);
        }
    }
}

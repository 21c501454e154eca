/*
 * Reacts to V's sibling callbacks in Y for a one-to-one chat. It forwards incoming messages to
 * ChatViewer.addMessage, which also brings the frame forward. It toggles the viewer's field and
 * Send button as the connection and contact status change. Every change is posted to the Swing
 * event thread. Status messages are written into the input field itself, so re-enabling has to
 * clear them.
 */
package com.nordedex.plugins.p2p.Chat;

import javax.swing.SwingUtilities;

class ChatViewerOneToOneListener extends Y {
    final ChatViewer viewer;

    ChatViewerOneToOneListener(ChatViewer viewer, ChatDocument chatDocument) {
        super(chatDocument);
        this.viewer = viewer;
    }

    @Override
    void c() { // reconnected
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // The text is cleared only if the field was disabled, meaning it holds a status
                // message. Text typed while the field was enabled is kept.
                if(!viewer.whereYouType.isEnabled()) {
                    viewer.whereYouType.setText("");
                }
                viewer.whereYouType.setEnabled(true);
                viewer.sendButton.setEnabled(true);
            }
        });
    }

    @Override
    void d() { // Contact is now offline
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Disabling both controls stops sending, and the status text sits in the field
                // until c() or a() clears it.
                viewer.whereYouType.setEnabled(false);
                viewer.sendButton.setEnabled(false);
                viewer.whereYouType.setText("This contact is offline.");
            }
        });
    }

    @Override
    void e() { // you have deleted this contact while having a chat session with him.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                viewer.whereYouType.setEnabled(false);
                viewer.sendButton.setEnabled(false);
                viewer.whereYouType.setText("This contact is no longer in your contact list.");
            }
        });
    }

    @Override
    void a(final ChatMessage message) { // message from another user

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                viewer.addMessage(message);
            }
        });
    }

    @Override
    void a() { // reconnected
        // Unlike c(), this clears the field unconditionally, discarding anything typed.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                viewer.whereYouType.setEnabled(true);
                viewer.sendButton.setEnabled(true);
                viewer.whereYouType.setText("");
            }
        });
    }

    @Override
    void b() { // you went offline.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                viewer.whereYouType.setEnabled(false);
                viewer.sendButton.setEnabled(false);
                viewer.whereYouType.setText("You are offline.");
            }
        });
    }
}

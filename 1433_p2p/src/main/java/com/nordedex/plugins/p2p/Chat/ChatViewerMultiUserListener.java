/*
 * Reacts to V's callbacks for a multi-user chat by forwarding messages to ChatViewer.addMessage
 * and by disabling or relabelling the viewer's input controls. Control changes are posted to the
 * Swing event thread with invokeLater. d() and e() reset the frame title from chatDocument.a()
 * directly.
 */
package com.nordedex.plugins.p2p.Chat;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

class ChatViewerMultiUserListener extends V {
    final JFrame frame;
    final ChatDocument chatDocument;
    final ChatViewer viewer;

    /**
     * The first document goes to super and the second is kept for titles; ChatViewer passes the
     * same document for both.
     */
    ChatViewerMultiUserListener(ChatViewer viewer, ChatDocument chatDocument, JFrame frame, ChatDocument chatDocument1) {
        super(chatDocument);
        this.viewer = viewer;
        this.frame = frame;
        this.chatDocument = chatDocument1;
    }

    @Override
    void c() { // we left the chat
        // Posted to the event dispatch thread because Swing components should be changed only
        // there.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                viewer.whereYouType.setEnabled(false);
                viewer.sendButton.setEnabled(false);
                viewer.whereYouType.setText("You have left this chat.");
            }
        });
    }

    @Override
    void d() {
        frame.setTitle(chatDocument.a());
    }

    @Override
    void e() {
        frame.setTitle(chatDocument.a());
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
    void a() { // we reconnected to the room.
        // Only the text changes here. The field and button stay disabled as b() or c() left them,
        // so typing is still impossible after reconnecting.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                viewer.whereYouType.setText("You cannot reconnect to a multi-user chat.");
            }
        });
    }

    @Override
    void b() { // we were disconnected
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                viewer.whereYouType.setEnabled(false);
                viewer.sendButton.setEnabled(false);
                viewer.whereYouType.setText("You are offline.");
            }
        });
    }
}

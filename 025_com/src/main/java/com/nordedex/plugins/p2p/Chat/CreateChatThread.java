/*
 * Creates a multi-user chat off the calling thread. It builds the document, queues its window for
 * the Swing thread, registers the document as open with the service and attaches the service's
 * event handler.
 */
package com.nordedex.plugins.p2p.Chat;

import com.nordedex.geneious.publicapi.components.Dialogs;

import java.util.Collection;

import javax.swing.SwingUtilities;

import org.jivesoftware.smack.XMPPException;

/**
 * Creates a new Multi-User chat with the specified contacts
 *
 */
class CreateChatThread extends Thread {
    final Collection contacts;
    final String chatName;
    final ChatService chatService;

    /**
     * Kick off a new thread to create a multi-user chat with the specified
     * parameters
     */
    CreateChatThread(ChatService chatService, String name, Collection contacts, String chatName) {
        super(name);
        this.chatService = chatService;
        this.contacts = contacts;
        this.chatName = chatName;
    }

    public void run() {
        try {
            // An XMPPException from the constructor skips everything below; the error is printed
            // and shown in a dialog, and nothing is added to openDocuments.
            final MultiUserChatDocument chatDocument = new MultiUserChatDocument(chatService.accountService, contacts, chatName);
            // The window is only queued, so it may appear before the document has been added to
            // openDocuments.
            SwingUtilities.invokeLater(new Runnable() {
                final MultiUserChatDocument document;

                {
                    document = chatDocument;
                }

                public void run() {
                    chatService.showChatWindow(document);
                }
            });
            chatService.canOpen(chatDocument);
            synchronized (chatService.openDocuments) {
                chatService.openDocuments.add(chatDocument);
            }
            chatDocument.addChatListener(chatService.createDocumentListener(chatDocument));
        } catch (XMPPException e) {
            e.printStackTrace();
            Dialogs.showMessageDialog("Could not create chat session. Reason: " + e.getMessage(),
                    "Could Not Start Chat", null, Dialogs.DialogIcon.ERROR);
        }
    }

}

package com.nordedex.plugins.p2p.Chat;

import com.nordedex.geneious.publicapi.components.Dialogs;

import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.jivesoftware.smack.XMPPException;

/**
 * A thread whose purpose is to join a multi-user chat.
 *
 * @see InvitationResponder
 */
class MultiUserChatJoinThread extends Thread {
    /**
     * The responder supplies the owning chat service, the roster entry and the inviter used to
     * join.
     */
    MultiUserChatJoinThread(InvitationResponder responder, String name) {
        super(name);
        this.responder = responder;
    }

    /**
     * Joining happens on this thread so the network work stays off the event thread; only the
     * window display is posted back to it.
     */
    @Override
    public void run() {
        // Declare an atomic reference that will store the new
        // MultiUserChatDocument so that the callback can reach it.
        final AtomicReference<MultiUserChatDocument> reference =
            new AtomicReference<MultiUserChatDocument>();

        // The listener is attached and the document registered before the window is shown, so no
        // event is missed by the display.
        try {
            // Join the multi-user chat.
            reference.set(new MultiUserChatDocument(
                responder.owner.chatService.accountService,
                responder.rosterEntry,
                responder.inviter));
            
            // Associate the new MultiUserChatDocument with a listener
            // created by the chat service.
            reference.get().addChatListener(
                responder.owner
                .chatService
                .createChatListener(reference.get()));

            // Add the new document to the list.
            synchronized(responder.owner.chatService.openDocuments) {
                // openDocuments is shared with other threads, so every add is done under its lock.
                responder.owner.chatService.openDocuments.add(reference.get());
            }
            
            // showChatWindow builds Swing components, so it is queued on the event thread.
            SwingUtilities.invokeLater(
                new Runnable() {
                    public void run() {
                        responder.owner.chatService.showChatWindow(
                            reference.get());
                    }
            });
        } catch (XMPPException e) {
            // On failure the reference stays null and the canOpen check below receives null.
            e.printStackTrace();
            Dialogs.showMessageDialog(
                "Could not join chat session. Reason: " + e.getMessage(),
                "Could Not Join Chat",
                null,
                Dialogs.DialogIcon.ERROR);
        }

        // Ask the chat service whether the document can be opened.
        if (!responder.owner.chatService.canOpen(reference.get())) {
            // The method ends here whether or not canOpen allows the document.
            return;
        }
    }
    
    final InvitationResponder responder;
}

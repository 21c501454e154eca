/*
 * Handles incoming multi-user chat invitations for the service's account. The inviter is looked up
 * among the account's roster entries, and only known inviters are passed on to an
 * InvitationResponder run on the Swing thread.
 */
package com.nordedex.plugins.p2p.Chat;

import com.nordedex.plugins.p2p.rosterEntry.RosterEntryService;

import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.InvitationListener;

/**
 * Listens for new multi-user chat invitations. Invitations from anyone who is not
 * one of the account's contacts are logged and ignored.
 */
class InvitationReceiver implements InvitationListener {

    final ChatService chatService;

    InvitationReceiver(ChatService chatService) {
        this.chatService = chatService;
    }

    public void invitationReceived(XMPPConnection conn, String room, String inviter,
                                   String reason, String password, Message message) {
        // A null result means the inviter is not a contact, so the invitation is logged as severe
        // and otherwise dropped.
        RosterEntryService contact = RosterLookup.findRosterEntry(chatService.accountService, inviter);
        if(contact == null){
            ChatService.log.severe(chatService.getParentService().getName()+" received a multi-user chat invitation from "+
                    inviter+". This jid does not belong to one of the account's contacts.");
            return;
        }

        // The reason's LESS_THAN and GREATER_THAN tokens are turned back into angle brackets; a
        // null reason stays null.
        final String theirReason = reason == null ? reason : ChatDocument.toAngledBrackets(reason);
        final String chatName = room;
        final XMPPConnection xmpp = conn;
        final RosterEntryService fround = contact;
        final AtomicReference<Boolean> result = new AtomicReference<Boolean>();
        // The AtomicReference starts empty; it is handed to the responder together with the room,
        // connection and inviter.
        SwingUtilities.invokeLater(new InvitationResponder(this, result, fround, theirReason, chatName, xmpp, inviter));
    }
}

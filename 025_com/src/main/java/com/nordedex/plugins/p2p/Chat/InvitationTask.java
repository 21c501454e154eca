/*
 * Handles one incoming multi-user chat invitation by showing an InvitationDialog and acting on the
 * choice. An accepted invitation starts a MultiUserChatJoiner, which is given this task. A
 * declined one sends the typed reason back to the inviter through Smack.
 */
package com.nordedex.plugins.p2p.Chat;

import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.plugins.p2p.rosterEntry.RosterEntryService;
import com.nordedex.utilities.GuiUtils;

import java.util.concurrent.atomic.AtomicReference;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;

class InvitationTask implements Runnable {
    /**
     * Raw reference shared with the creator of this task; it holds the InvitationDialog once run
     * starts, hence the casts on each read.
     */
    final AtomicReference reference;
    final RosterEntryService contact;
    final String reason;
    final String room;
    final XMPPConnection connection;
    final String inviter;
    final ChatService$6 owner;

    InvitationTask(ChatService$6 owner, AtomicReference top, RosterEntryService contact, String reason, String room, XMPPConnection connection, String inviter) {
        this.owner = owner;
        reference = top;
        this.contact = contact;
        this.reason = reason;
        this.room = room;
        this.connection = connection;
        this.inviter = inviter;
    }

    public void run() {
        reference.set(new InvitationDialog(contact.getName(), reason));
        // The main frame is notified before the dialog is shown.
        GuiUtils.notify(GuiUtilities.getMainFrame());
        ((InvitationDialog)reference.get()).show();
        if(((InvitationDialog)reference.get()).accepted) {
            new MultiUserChatJoiner(this, "Join multi-user chat").start();
        } else {
            // The decline reason passes through ChatDocument.fromAngledBrackets before being sent
            // for this room and inviter.
            MultiUserChat.decline(connection, room, inviter, ChatDocument.fromAngledBrackets(((InvitationDialog)reference.get()).declineReason));
        }
    }
}

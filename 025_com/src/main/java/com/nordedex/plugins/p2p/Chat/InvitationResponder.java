/*
 * Asks the user whether to join a multi-user chat they were invited to, then acts on the answer.
 * run stores the new ChatInvitationDialog in the shared AtomicReference, where other holders of
 * that reference can reach it, and shows it. If the user accepts, a MultiUserChatJoinThread is
 * started and given this responder, with its connection, roster entry and chat fields. If not, a
 * decline is sent through Smack.
 */
package com.nordedex.plugins.p2p.Chat;

import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.plugins.p2p.rosterEntry.RosterEntryService;
import com.nordedex.utilities.GuiUtils;

import java.util.concurrent.atomic.AtomicReference;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;

class InvitationResponder implements Runnable {

    final AtomicReference reference;
    final RosterEntryService rosterEntry;
    final String chatName;
    final String inviter;
    final XMPPConnection connection;
    final String password;

    InvitationResponder(AtomicReference reference, RosterEntryService rosterEntry, final String chatName, String inviter, XMPPConnection connection, String password ) {
        this.reference = reference;
        this.rosterEntry = rosterEntry;
        this.chatName = chatName;
        this.inviter = inviter;
        this.connection = connection;
        this.password = password;
    }

    public void run() {
        reference.set(new ChatInvitationDialog(rosterEntry.getName(), chatName));
        GuiUtils.notify(GuiUtilities.getMainFrame());
        ((ChatInvitationDialog)reference.get()).show();
        if (((ChatInvitationDialog)reference.get()).accepted) {
            new MultiUserChatJoinThread(this, "Join multi-user chat").start();
        } else {
            // The user's decline reason is passed through ChatDocument.fromAngledBrackets before
            // it is sent.
            MultiUserChat.decline(connection, inviter, password, ChatDocument.fromAngledBrackets(((ChatInvitationDialog)reference.get()).declineReason));
        }
    }
}

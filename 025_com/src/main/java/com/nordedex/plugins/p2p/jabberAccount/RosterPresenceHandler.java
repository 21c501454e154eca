/*
 * Answers contact subscription requests on an XMPP connection and keeps the roster in step with
 * them. The registered filter passes only error, subscribe, subscribed and unsubscribed presence
 * packets. Subscribe and subscribed packets move to the Swing event thread, where the user may be
 * asked and a subscribed or unsubscribed reply is sent with the matching roster change.
 * Unsubscribed removes the entry at once. The id of the last subscribed reply is kept so that an
 * error answering it triggers a resend.
 */
package com.nordedex.plugins.p2p.jabberAccount;

import com.nordedex.geneious.publicapi.components.Dialogs;

import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

class RosterPresenceHandler {

    private final XMPPConnection connection;
    private Roster roster;
    @SuppressWarnings({"CallToThreadDumpStack"})
    private static final Logger LOG = Logger.getLogger(RosterPresenceHandler.class.getName());

    RosterPresenceHandler(XMPPConnection connection) {
        this.connection = connection;
        this.roster = connection.getRoster();
        // Instance field initializers run before this constructor body, so presenceListener is
        // already set here even though it is declared below.
        connection.addPacketListener(presenceListener, presenceFilter);
    }

    private static final PacketFilter presenceFilter = new PacketFilter() {
        public boolean accept(Packet packet) {
            if (packet instanceof Presence) {
                return Presence.Type.ERROR.equals(((Presence) packet).getType()) || Presence.Type.SUBSCRIBE.equals(((Presence) packet).getType()) ||
                        Presence.Type.SUBSCRIBED.equals(((Presence) packet).getType()) || Presence.Type.UNSUBSCRIBED.equals(((Presence) packet).getType());
            }
            return false;
        }
    };

    private PacketListener presenceListener = new PacketListener() {
        public void processPacket(Packet packet) {
            // Drops any resource part, for example user@host/res becomes user@host, so the roster
            // is looked up by account.
            String jid = StringUtils.parseBareAddress(packet.getFrom());
            Presence.Type presenceType = ((Presence) packet).getType();

            // Fetches the roster again if it was unavailable when the handler was built.
            if (roster == null) {
                roster = connection.getRoster();
            }
            LOG.fine(jid + ":" + presenceType);
            if (Presence.Type.SUBSCRIBE.equals(presenceType) || Presence.Type.SUBSCRIBED.equals(presenceType)) {
                // Deferred because the reply may need a dialog, which must run on the Swing event
                // thread and should not block packet processing.
                handleLater(packet, jid);
            } else if (Presence.Type.UNSUBSCRIBED.equals(presenceType)) {
                // remove roster entry
                removeRosterEntry(jid);
            } else if (Presence.Type.ERROR.equals(presenceType)){
                if (packet.getPacketID() != null && packet.getPacketID().equals(lastPacketId)) {
                    // our last confirmation failed, send it again to the full address
                    sendPresence(packet, true, false);
                }
            }
        }
    };
    private String lastPacketId;

    private void removeRosterEntry(String jid) {
        try {
            roster.removeEntry(roster.getEntry(jid));
        } catch (XMPPException e) {
            e.printStackTrace();
        }
    }

    private void handleLater(final Packet packet, final String jid) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                handleSubscribe(jid, packet);
            }
        });
    }

    private void handleSubscribe(String jid, Packet packet) {
        // A contact already in the roster is accepted without asking. Otherwise the dialog answer
        // decides, and declining sends unsubscribed.
        boolean confirm = confirmAddContact(roster.getEntry(jid), jid);
        try {
            sendPresence(packet, confirm, true);
        } catch (IllegalStateException e) {
            reportUnsent(e, jid, confirm);
        }
    }

    private void reportUnsent(IllegalStateException e, String jid, boolean confirm) {
        // A dialog appears only for this exact message, and other exceptions pass silently. The
        // text becomes accepted or rejected.
        if("Not connected to server".equals(e.getMessage())) {
            String accepted = confirm ? "accept" : "reject";
            Dialogs.showMessageDialog("Confirmation not sent", "Contact "+jid+" not " + accepted + "ed because you went offline");
        }
    }

    private boolean confirmAddContact(RosterEntry entry, String jid) {
        boolean r;
        if(entry != null) {
             r = true;
        } else {
            r = Dialogs.showYesNoDialog("Allow " + jid + " as contact?", "Add Contact", null, Dialogs.DialogIcon.QUESTION);
        }
        return r;
    }

    /**
     * The roster parameter hides the field, so the field is read through this.roster. True
     * addresses the reply to the packet's from address; false, which is used for the resend,
     * addresses it to the full from address. Returns false when sendPacket throws.
     */
    private boolean sendPresence(Packet packet, boolean confirm, boolean roster) {
        String jid = packet.getFrom();
        RosterEntry entry = this.roster.getEntry(jid);
        // send subscription confirmation packet
        Presence confirmPacket;
        if (confirm) {
            confirmPacket = new Presence(Presence.Type.SUBSCRIBED);
            // Recorded before sending so the listener can recognise an error that answers this
            // packet.
            lastPacketId = confirmPacket.getPacketID();
            if (entry == null) {
                try {
                    // Names the entry after the local part of the address, for example user for
                    // user@host. If creation fails, it is logged and the reply is still sent.
                    this.roster.createEntry(jid, StringUtils.parseName(jid), null);
                } catch (XMPPException e) {
                    LOG.warning("Exception when creating roster entry " + jid + ": " + e);
                }
            }
        } else {
            confirmPacket = new Presence(Presence.Type.UNSUBSCRIBED);
            if (entry != null) {
                try {
                    this.roster.removeEntry(entry);
                } catch (XMPPException e) {
                    LOG.warning("Exception when removing roster entry " + entry + ": " + e);
                }
            }
        }
        confirmPacket.setTo(roster ? jid : ((Presence) packet).getFullFrom());
        confirmPacket.setFrom(connection.getUser());
        try {
            connection.sendPacket(confirmPacket);
            return true;
        } catch (IllegalStateException e1) {
            // thrown if not connected to server.
            e1.printStackTrace();
        }
        return false;
    }



}

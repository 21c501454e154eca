/*
 * Handles XMPP presence subscription traffic on a connection. A static filter lets through only
 * error, subscribe, subscribed and unsubscribed presences. The listener then accepts, asks the
 * user about, or removes roster contacts. respondToSubscription sends the SUBSCRIBED or
 * UNSUBSCRIBED reply and keeps the roster in step. It records the ID of the last acceptance in
 * pendingRequestId, so that an error presence carrying that ID makes the listener send the
 * acceptance again.
 */
package com.nordedex.plugins.p2p.jabberAccount;

import java.util.logging.Logger;

import javax.swing.JOptionPane;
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

public class SubscriptionManager {
    private final XMPPConnection connection;
    private Roster roster;
    private static final Logger logger = Logger.getLogger(SubscriptionManager.class.getName());
    /**
     * Shared by all instances. Any packet that is not a Presence is rejected, so the listener's
     * cast to Presence always succeeds.
     */
    private static final PacketFilter packetFilter = new PacketFilter() {
        public boolean accept(Packet packet) {
            if(packet instanceof Presence) {
                return Presence.Type.ERROR.equals(((Presence) packet).getType()) || Presence.Type.SUBSCRIBE.equals(((Presence) packet).getType()) || Presence.Type.SUBSCRIBED.equals(((Presence) packet).getType()) || Presence.Type.UNSUBSCRIBED.equals(((Presence) packet).getType());
            }
            return false;
        }
    };

    private PacketListener packetListener = new PacketListener() {
        public void processPacket(final Packet packet) {
            final String address = StringUtils.parseBareAddress(packet.getFrom());
            Presence.Type type = ((Presence)packet).getType();
            // The roster is fetched again if it was null at construction.
            if(roster == null) {
                roster = connection.getRoster();
            }
            logger.fine(address + ":" + type);
            if(Presence.Type.SUBSCRIBE.equals(type) || Presence.Type.SUBSCRIBED.equals(type)) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // Senders already on the roster are accepted without asking. Otherwise a
                        // Yes answer, which JOptionPane returns as 0, accepts. The dialog runs on
                        // the Swing event thread, not the packet thread.
                        boolean accept = roster.getEntry(address) != null || 0 == JOptionPane.showConfirmDialog(null, "Allow " + address + " as contact?", "Add Contact", JOptionPane.YES_NO_OPTION);
                        respondToSubscription(packet, accept, true);
                    }
                });
            } else if(Presence.Type.UNSUBSCRIBED.equals(type)) {
                try {
                    // Someone who withdraws their subscription is dropped from the local roster as
                    // well.
                    roster.removeEntry(roster.getEntry(address));
                } catch (XMPPException e) {
                    e.printStackTrace();
                }
            } else if(Presence.Type.ERROR.equals(type)) {
                // Matches an error only against the most recent acceptance. The retry then
                // addresses the full sender address instead of the plain one.
                if(packet.getPacketID().equals(pendingRequestId)) {
                    respondToSubscription(packet, true, false);
                }
            }
        }
    };
    /**
     * Set only when an acceptance is sent, so denials never trigger a retry.
     */
    private String pendingRequestId;

    public SubscriptionManager(XMPPConnection connection) {
        this.connection = connection;
        roster = connection.getRoster();
        connection.addPacketListener(packetListener, packetFilter);
    }

    /**
     * @param packet The packet to which to repond
     * @param accept true if this subscription should be accepted; false if it should be denied
     * @param rename true if the response should be sent to the packet's sender address instead of its full address
     * @return true if the response was sucsssfully sent
     */
    private boolean respondToSubscription(Packet packet, boolean accept, boolean rename) {
        String from = packet.getFrom();
        // Looked up with the full sender address, so a sender whose address carries a resource may
        // not match an existing entry.
        RosterEntry entry = roster.getEntry(from);
        Presence response;
        if(accept) {
            response = new Presence(Presence.Type.SUBSCRIBED);
            // Remembered before sending, so a quick error reply can already be matched.
            pendingRequestId = response.getPacketID();
            // A new contact is added to the roster, with the name part of the address as its
            // nickname. A failure is only logged and the reply is still sent.
            if(entry == null) {
                try {
                    roster.createEntry(from, StringUtils.parseName(from), null);
                } catch (XMPPException e) {
                    logger.warning("Exception when creating roster entry " + from + ": " + e);
                }
            }
        } else {
            response = new Presence(Presence.Type.UNSUBSCRIBED);
            if(entry != null) {
                try {
                    roster.removeEntry(entry);
                } catch (XMPPException e) {
                    logger.warning("Exception when removing roster entry " + entry + ": " + e);
                }
            }
        }
        // rename true replies to getFrom(). false replies to the full address from getFullFrom(),
        // which is what the error retry uses.
        response.setTo(rename ? from : ((Presence)packet).getFullFrom());
        response.setFrom(connection.getUser());
        try {
            connection.sendPacket(response);
            return true;
        } catch(IllegalStateException ise) {
            ise.printStackTrace();
            return false;
        }
    }
}

/*
 * Serves as the base for outgoing IQ queries whose XML child element comes from a subclass's
 * toXmlElement(). sendQuery addresses the query, attaches a listener filtered on this packet's ID
 * and sends it. The first reply without an error goes to the ResultListener, and after that the
 * listener removes itself. A 503 error triggers one resend if the recipient still shows as
 * available. Equality and hashing use only the namespace.
 */
package com.nordedex.plugins.p2p.peerService;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;
import com.nordedex.utilities.ResultListener;

import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

public abstract class QueryMessage<R extends IQ> extends IQ {
    private static final Logger logger = Logger.getLogger(QueryMessage.class.getName());
    /**
     * Accepts exactly what the ID filter accepts, so error replies still pass through to the
     * listener after their error is logged.
     */
    private static class ErrorLoggingIdFilter extends PacketIDFilter {
        private ErrorLoggingIdFilter(String packetId) {
            super(packetId);
        }

        @Override
        public boolean accept(Packet packet) {
            if(!super.accept(packet)) {
                return false;
            }
            if(packet.getError() != null) {
                Logs.severe("Packet " + packet.getPacketID() + " came in with error code "+packet.getError());
            }
            return true;
        }
    }
    private final String namespace;
    private final String elementName;

    public QueryMessage(String namespace, String elementName) {
        this.namespace = namespace;
        this.elementName = elementName;
    }

    @Override
    public final String getChildElementXML() {
        return toXmlElement();
    }

    /**
     * With a null connection nothing is sent and the listener is never called. The listener is
     * added before the send so a fast reply cannot be missed.
     */
    protected void sendQuery(final JabberAccount account, final XMPPConnection connection, final String to, final ResultListener<R> listener) {
        if(connection == null) {
            return;
        }
        setTo(to);

        // A mutable flag shared with the anonymous listener. A resent query keeps the same packet
        // ID, so this same listener gets its reply.
        final AtomicReference<Boolean> resent = new AtomicReference<Boolean>(false);
        PacketListener packetListener = new PacketListener() {
            @SuppressWarnings("unchecked")
            public void processPacket(Packet packet) {
                // Error replies return without removing the listener or calling the result
                // listener, so only a later non-error reply with this ID completes the query.
                if(packet.getError() != null) {
                    // 503: the recipient was unavailable; resend once if it is online again
                    if(packet.getError().getCode() == 503) {
                        Presence presence = account.getRoster().getPresence(StringUtils.parseBareAddress(to));
                        // Resends only when the bare address shows AVAILABLE and no resend has
                        // happened yet.
                        if(presence != null && presence.getType().equals(Presence.Type.AVAILABLE) && !resent.get()) {
                            resent.set(Boolean.TRUE);
                            Logs.severe("resending packet " + getPacketID());
                            connection.sendPacket(QueryMessage.this);
                        }
                        else if(resent.get()) {
                            Logs.severe("did not resend packet " + getPacketID() + " because it was already a resent");
                        }
                        else if(presence == null || !presence.getType().equals(Presence.Type.AVAILABLE)) {
                            Logs.severe("did not resend packet " + getPacketID() + " because the account had gone offline");
                        }
                    }

                    return;
                }
                logger.fine(packet.getClass().getName());
                // Unchecked cast: a reply that is not an R makes this throw a ClassCastException.
                listener.resultAccepted((R) packet);
                // Removing the listener after the first good reply means later packets with this
                // ID are ignored.
                connection.removePacketListener(this);
            }
        };

        try {
            connection.addPacketListener(packetListener, new ErrorLoggingIdFilter(getPacketID()));
            connection.sendPacket(QueryMessage.this);
        }
        catch(IllegalStateException e) {
            // the connection is no longer usable; the query is dropped
        }
    }

    public final String getNamespace() {
        return namespace;
    }

    public final String getElementName() {
        return elementName;
    }

    @Override
    public final String toXML() {
        return super.toXML();
    }

    public abstract String toXmlElement();

    /**
     * Equality and hashing ignore the element name and payload, so any two queries in one
     * namespace are equal.
     */
    @Override
    public int hashCode() {
        return getNamespace().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof QueryMessage)) {
            return false;
        }
        return ((QueryMessage) o).getNamespace().equals(getNamespace());
    }

    @Override
    public String toString() {
        return getNamespace();
    }
}

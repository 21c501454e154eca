package com.nordedex.plugins.p2p.peerService;

import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;

import java.util.logging.Logger;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;

/**
 * P2P system remote service.
 *
 * Defines action(s) that can be executed remotely, by passing data over XMPP.
 */
public abstract class PeerService {

    private final static Logger logger = Logger.getLogger(PeerService.class.getName());

    private final String namespace;
    private final String elementName;
    private final String version;
    private final PacketFilter packetFilter;
    private final IQProvider iqProvider;

    /**
     * The response to a particular message.  This should be implemented by the plugins so they can have their own
     * logic for what should happen for a certain service type.
     *
     * @param jabberAccount The account that has received the IQ and has generated the message.
     * @param requester The JID of the sender.
     * @param message The message which will be handled.
     * @return A response message if required, otherwise null.
     */
    public abstract IQ buildResponse(JabberAccount jabberAccount, String requester, QueryMessage message);

    /**
     * Replies are addressed back to the requester and reuse the request's packet ID so the
     * requester can match the response to its query.
     */
    public final IQ respond(JabberAccount jabberAccount, QueryMessage message) {
        logger.fine("Response to " + message.getFrom() + " from " + jabberAccount.jid());

        IQ response = buildResponse(jabberAccount, message.getFrom(), message);

        // A null response means no reply is sent; nothing is modified.
        if(response != null) {
            response.setTo(message.getFrom());
            response.setPacketID(message.getPacketID());
        }

        return response;
    }

    public PeerService(String elementName, String namespace, String version, IQProvider iqProvider, PacketFilter packetFilter) {
        this.elementName = elementName;
        this.namespace = namespace;
        this.version = version;
        this.packetFilter = packetFilter;
        this.iqProvider = iqProvider;
    }

    public String toString() {
        return "Service(" + this.namespace + "," + this.elementName + ")";
    }

    /**
     * Identity is the element name plus namespace, the same pair used as the provider key;
     * version, filter and provider are ignored.
     */
    public boolean equals(Object another) {
        if(!(another instanceof PeerService))
            return false;

        PeerService service = (PeerService)another;

        return elementName.equals(service.elementName) && namespace.equals(service.namespace);
    }

    public int hashCode() {
        // Consistent with equals: only element name and namespace contribute. Both must be
        // non-null or this throws.
        return elementName.hashCode() + 37 * namespace.hashCode();
    }

    public final String getElementName() {
        return elementName;
    }

    public final String getNamespace() {
        return namespace;
    }

    public final PacketFilter getPacketFilter() {
        return packetFilter;
    }

    public final IQProvider getIqProvider() {
        return iqProvider;
    }
}

/*
 * Defines a request-handling service that peers reach through one XML element name and namespace.
 * A subclass supplies handle(), and respond() wraps it so the reply goes back to the sender under
 * the request's packet ID. The constructor also fixes the parser provider and packet filter that
 * the service manager uses when it registers and listens for the service. equals and hashCode use
 * only the element name and namespace, so two services with the same pair count as one in a set.
 */
package com.nordedex.plugins.p2p.peerService;

import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;

import java.util.logging.Logger;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;

public abstract class PeerService<Q extends QueryMessage<R>, R extends IQ> {
    private static final Logger logger = Logger.getLogger(PeerService.class.getName());
    private final String namespace;
    private final String elementName;
    private final String description;
    private final PacketFilter filter;
    private final IQProvider provider;

    public abstract R handle(JabberAccount account, String from, Q request);

    /**
     * The reply gets the request's sender as its recipient and the request's packet ID, so the
     * requester's ID-based filter matches it; a null from handle() means no reply is addressed or
     * sent.
     */
    public final R respond(JabberAccount account, Q request) {
        logger.fine("Response to " + request.getFrom() + " from " + account.getJid());
        R response = PeerService.this.handle(account, request.getFrom(), request);
        if (response != null) {
            response.setTo(request.getFrom());
            response.setPacketID(request.getPacketID());
        }
        return response;
    }

    public PeerService(String elementName, String namespace, String description, IQProvider provider, PacketFilter filter) {
        this.elementName = elementName;
        this.namespace = namespace;
        this.description = description;
        this.filter = filter;
        this.provider = provider;
    }

    @Override
    public String toString() {
        return "Service(" + namespace + "," + elementName + ")";
    }

    @Override
    public boolean equals(Object o) {
        // Description, filter and provider play no part in equality.
        if(!(o instanceof PeerService)) {
            return false;
        }
        PeerService other = ((PeerService) o);
        return elementName.equals(other.elementName) && namespace.equals(other.namespace);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields that equals compares, so equal services always hash
        // alike.
        return elementName.hashCode() + 37*namespace.hashCode();
    }

    public final String getElementName() {
        return elementName;
    }

    public final String getNamespace() {
        return namespace;
    }

    public final PacketFilter getFilter() {
        return filter;
    }

    public final IQProvider getProvider() {
        return provider;
    }
}

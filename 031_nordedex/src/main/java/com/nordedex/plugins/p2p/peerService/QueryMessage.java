/*
 * Base for XMPP IQ query packets that send themselves to a peer and pass the matching reply to a
 * ResponseHandler. Subclasses supply their body through toXmlElement, which getChildElementXML
 * wraps and Smack's toXML places inside the IQ envelope. sendQuery registers a listener keyed by
 * this packet's ID before sending. It resends at most once on a 503 error while the recipient
 * still shows as available, and removes the listener after the first reply without an error.
 * Equality, hash and string form depend only on the namespace.
 */
package com.nordedex.plugins.p2p.peerService;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;
import com.nordedex.utilities.ResponseHandler;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import unnamed.Log;

abstract public class QueryMessage<R extends IQ> extends IQ {

    private static final Logger LOG = Logger.getLogger(QueryMessage.class.getName());
    private final String namespace;
    private final String elementName;

    public QueryMessage(String namespace, String elementName) {
        this.namespace = namespace;
        this.elementName = elementName;
    }

    /**
     * Final, so every subclass's body comes from toXmlElement; an XMLSerializationException is
     * rewrapped as XMPPException, keeping its message and cause, since that is the type this
     * method declares.
     */
    public final String getChildElementXML() throws XMPPException {
        try {
            return toXmlElement();
        } catch (XMLSerializationException e) {
            throw new XMPPException(e.getMessage(), e);
        }
    }

    protected void sendQuery(final JabberAccount account, final XMPPConnection connection, final String to, final ResponseHandler<R> responseHandler) {
        // With no connection nothing is sent, no listener is added and the handler is never
        // called.
        if(connection == null) {
            return;
        }

        // The recipient is stored on the packet itself, so a resend of this same object goes to
        // the same JID.
        setTo(to);

        // A mutable holder is used because the anonymous listener can only capture final locals;
        // it limits the 503 resend to one per sendQuery call.
        final AtomicReference<Boolean> resent = new AtomicReference<Boolean>(false);

        final PacketListener listener = new PacketListener() {
            public void processPacket(org.jivesoftware.smack.packet.Packet packet) {
                if(packet.getError() != null) {
                    // Only 503 (service unavailable) can trigger a resend; any other error code is
                    // ignored here after the filter has logged it.
                    if(packet.getError().getCode() == 503) {
                        // The resource part of the JID is stripped before the roster lookup.
                        final Presence presence = account.getRoster().getPresence(StringUtils.parseBareAddress(to));
                        if(presence != null && presence.getType().equals(Presence.Type.AVAILABLE) && !resent.get()) {
                            resent.set(true);
                            Log.error("resending packet " + QueryMessage.this.getPacketID());
                            // The same packet object, with the same packet ID, is sent again, so
                            // its reply still passes this listener's filter.
                            connection.sendPacket(QueryMessage.this);
                        } else if (resent.get()) {
                            Log.error("did not resend packet " + QueryMessage.this.getPacketID() + " because it was already a resent");
                        } else if (presence == null || !presence.getType().equals(Presence.Type.AVAILABLE)) {
                            Log.error("did not resend packet " + QueryMessage.this.getPacketID() + " because the account had gone offline");
                        }
                    }
                    // Returning before removal leaves the listener registered, which is what lets
                    // the reply to a resent packet still reach the handler.
                    return;
                }
                LOG.fine(packet.getClass().getName());
                // The handler runs before the listener is removed, so only the first error-free
                // reply with this ID is delivered.
                responseHandler.handle((IQ) packet);
                connection.removePacketListener(this);
            }
        };
        // An IllegalStateException from registering or sending is swallowed, and the handler is
        // then never called.
        try {
            // The listener is registered before sending so that a fast reply cannot arrive before
            // anything is listening for it.
            connection.addPacketListener(listener, new ErrorLoggingIdFilter(getPacketID()));
            connection.sendPacket(QueryMessage.this);
        } catch (IllegalStateException e) {
            // look the other way
        }
    }

    public final String getNamespace() {
        return namespace;
    }

    public final String getElementName() {
        return elementName;
    }

    /**
     * Rebuilds the current element's text from parser events, starting at the current event and
     * stopping after the first end tag named getElementName(). Only tag names and text are copied,
     * so with element name "a", <a x="1">hi</a> comes back as <a>hi</a>. On a parse or IO error
     * the stack trace is printed and the text gathered so far is returned.
     */
    protected String readElement(XmlPullParser parser) {
        StringBuffer buf = new StringBuffer();
        String goalElement = getElementName();
        try {
            int eventType = parser.getEventType();
            do {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        buf.append('<').append(parser.getName()).append('>');
                        break;
                    case XmlPullParser.END_TAG:
                        buf.append("</").append(parser.getName()).append('>');
                        break;
                    case XmlPullParser.TEXT:
                        buf.append(parser.getText());
                        break;
                }
                // Matching is by name only, so a nested element with the goal name ends the read
                // at its own end tag.
                if (eventType == XmlPullParser.END_TAG && parser.getName().equals(goalElement)) {    // stop after first sub-tree
                    break;
                }
                eventType = parser.next();
            } while (true);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buf.toString();
    }

    /**
     * Final, so subclasses cannot change the IQ envelope that wraps getChildElementXML.
     */
    @Override
    public final String toXML() throws XMPPException {
        return super.toXML();
    }

    abstract public String toXmlElement() throws XMLSerializationException;

    /**
     * Hash and equals use only the namespace, so two RpcMethodCall objects with different methods
     * or arguments are equal.
     */
    public int hashCode() {
        return getNamespace().hashCode();
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof QueryMessage))
            return false;
        QueryMessage other = (QueryMessage) obj;
        return other.getNamespace().equals(getNamespace());
    }

    //
    // DEBUG
    //

    public String toString() {
        return getNamespace();
    }


    /**
     * Matches packets by ID like its parent and logs any error they carry, but still accepts them
     * so the listener can decide whether to resend.
     */
    private static class ErrorLoggingIdFilter extends PacketIDFilter {
        private ErrorLoggingIdFilter(String pid) {
            super(pid);
        }

        public boolean accept(Packet packet) {
            if(!super.accept(packet)) {
                return false;
            }
            if(packet.getError() != null) {
                Log.error("Packet " + packet.getPacketID() + " came in with error code " + packet.getError());
            }
            return true;
        }
    }
}

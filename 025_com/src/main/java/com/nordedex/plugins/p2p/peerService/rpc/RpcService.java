/*
 * Receives RPC requests over XMPP and dispatches them to registered handlers by method name. The
 * iqProvider turns an incoming query element into either an RpcMethodCall or an RpcMethodResponse.
 * The packetFilter lets only GET-type calls through to handle, which wraps the handler's result in
 * a response. One lazily created instance holds the handler table, so handlers must be registered
 * on it before matching calls arrive; handle returns null for calls with no handler.
 */
package com.nordedex.plugins.p2p.peerService.rpc;

import com.nordedex.geneious.common.Program;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;
import com.nordedex.plugins.p2p.peerService.PeerService;
import com.nordedex.plugins.p2p.peerService.XmlUtilities;
import com.nordedex.plugins.p2p.peerService.rpc.methods.MethodName;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public final class RpcService extends PeerService<RpcMethodCall, RpcMethodResponse> {
    private static final Logger logger = Logger.getLogger(RpcService.class.getName());

    private static RpcService instance = null;

    /**
     * Keyed by RpcHandler.getName, which must equal the methodName text sent by the caller.
     */
    private Map<String, RpcHandler> handlers = new HashMap<String, RpcHandler>();

    /**
     * Responses also parse into packets, but only RpcMethodCall objects of the request type pass,
     * so parsed responses are not dispatched as calls.
     */
    static final PacketFilter packetFilter = new PacketFilter() {
        public boolean accept(Packet packet) {
            return packet instanceof RpcMethodCall && ((IQ)packet).getType().equals(RpcProtocol.requestType);
        }
    };

    private RpcService() {
        super("query", "jabber:iq:nordedex:rpc", Program.version(), iqProvider, packetFilter);
    }

    static private final IQProvider iqProvider = new IQProvider() {
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            String methodName = null;
            int e = parser.getEventType();
            String t = parser.getName();

            // Read before the parser advances, while it still sits on the query start tag; the
            // value is kept only for responses.
            String version = parser.getAttributeValue(null, "version");

            if (e == XmlPullParser.START_TAG && t.equals("query")) {
                parser.next();
                e = parser.getEventType();
                if (e != XmlPullParser.START_TAG) {
                    throw new Exception();
                }

                // Any child other than methodCall is treated as a response, and its name is then
                // checked against methodResponse.
                boolean isRequest = parser.getName().equals("methodCall");
                String top = isRequest ? "methodCall" : "methodResponse";
                XmlUtilities.expectEventNamed(parser, XmlPullParser.START_TAG, top);

                if (isRequest) {
                    XmlUtilities.expectEventNamed(parser, XmlPullParser.START_TAG, "methodName");
                    // The expect call has moved past the methodName start tag, so the current
                    // event is its text.
                    methodName = parser.getText();
                    XmlUtilities.expectEvent(parser, XmlPullParser.TEXT);
                    XmlUtilities.expectEventNamed(parser, XmlPullParser.END_TAG, "methodName");
                }

                RpcParams params = RpcParams.parseParams(parser);
                XmlUtilities.expectEventNamed(parser, XmlPullParser.END_TAG, top);

                logger.fine(Boolean.toString(isRequest));
                return (isRequest)?
                    new RpcMethodCall(new MethodName(methodName), params) :
                    new RpcMethodResponse(params, version);
            } else {
                throw new Exception("expected (" + XmlPullParser.START_TAG + ", query), got (" +e+", "+t+")");
            }
        }
    };

    public static RpcService getInstance() {
        if (instance == null)
            instance = new RpcService();
        return instance;
    }

    public boolean registerHandler(final RpcHandler handler) {
        if(handler == null)
            throw new IllegalArgumentException();

        final String methodName = handler.getName();
        // The first registration for a name wins; a later handler with the same name is rejected
        // and false is returned.
        if (handlers.containsKey(methodName)) {
            return false;
        }
        
        handlers.put(methodName, handler);
        return true;
    }

    @Override
    public RpcMethodResponse handle(final JabberAccount account, final String senderJid, final RpcMethodCall query) {
            final String method = query.getMethodName();

            final RpcHandler handler = handlers.get(method);
            // Returns null when the account is not connected or no handler has this name. A null
            // result from the handler becomes an ERROR response with empty params through
            // RpcMethodResponse's constructor.
            if (account.isConnected2() && handler != null) {
                final RpcParams result = handler.invoke(account, senderJid, query.getArguments());

                return new RpcMethodResponse(result);
            }
            return null;
    }
}

/*
 * RPC request sent as an IQ query in the jabber:iq:nordedex:rpc namespace, carrying a method name
 * and its arguments inside <methodCall>. send checks the account's connection, then either sends
 * through QueryMessage.sendQuery or skips sending when the same arguments were last sent for the
 * same account, recipient and method. That record is a static map shared by every instance.
 */
package com.nordedex.plugins.p2p.peerService.rpc;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;
import com.nordedex.plugins.p2p.peerService.QueryMessage;
import com.nordedex.plugins.p2p.peerService.rpc.methods.MethodName;
import com.nordedex.utilities.ResultListener;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.XMPPConnection;

final public class RpcMethodCall extends QueryMessage<RpcMethodResponse> {

    private final RpcArguments arguments;
    private final MethodName method;

    public RpcMethodCall(MethodName method, RpcArguments arguments) {
        super("jabber:iq:nordedex:rpc", "query");
        this.arguments = arguments;
        // escape ampersands in string arguments
        for (int i = 0; i < arguments.params.size(); i++) {
            Object o = arguments.params.get(i);
            if (o instanceof String) {
                arguments.params.set(i, ((String) o).replace("&", "&amp;"));
            }
        }
        this.method = method;
        // Sets the IQ type that RpcQuery defines instead of keeping Smack's default.
        setType(RpcQuery.type);
    }

    /**
     * Identifies a sent call by account, recipient JID and method, ignoring arguments; all three
     * must be non-null or hashCode throws.
     */
    private static class CacheKey {
        private final JabberAccount account;
        private final String jid;
        private final MethodName method;

        CacheKey(JabberAccount account, String jid, MethodName method) {
            this.account = account;
            this.jid = jid;
            this.method = method;
        }
        public int hashCode() {
            return 17 * (17 * account.hashCode() + jid.hashCode()) + method.hashCode();
        }

        public boolean equals(Object o) {
            if(!(o instanceof RpcMethodCall.CacheKey)) {
                return false;
            }
            CacheKey other = (CacheKey)o;
            return other.account.equals(account) && other.jid.equals(jid) && other.method.equals(method);
        }
    }

    /**
     * Static, so the record is shared across all instances and accounts; it holds the arguments
     * object itself, not a copy.
     */
    private static final Map<CacheKey, RpcArguments> lastSentArguments = new HashMap<CacheKey, RpcArguments>();

    public enum WhetherToSend {
        REGARDLESS,
        ONLY_IF_DIFFERENT

    }

    public boolean send(JabberAccount account, String user, RpcMethodCall.WhetherToSend whetherToSend) {
        return send(account, user, ResultListener.<RpcMethodResponse>ignoringListener(), whetherToSend);
    }

    /**
     * Returns false only when the account has no connected connection; a skipped send still
     * returns true. A null JID throws before anything else happens.
     */
    public boolean send(JabberAccount account, String recipientJID, ResultListener<RpcMethodResponse> responseHandler, RpcMethodCall.WhetherToSend whetherToSend) {
        if(recipientJID == null) {
            throw new IllegalArgumentException("recipient JID was null");
        }
        XMPPConnection connection = account.getConnection();
        if(connection == null || !connection.isConnected()) {
            return false;
        }

        CacheKey cacheKey = new CacheKey(account, recipientJID, method);
        // With ONLY_IF_DIFFERENT the call is sent the first time for a key, when the lookup gives
        // null, or when the arguments differ from those last sent; REGARDLESS always sends and
        // still updates the record.
        if(whetherToSend == WhetherToSend.REGARDLESS || !arguments.equals(lastSentArguments.get(cacheKey))) {
            super.sendQuery(account, account.getConnection(), recipientJID, responseHandler);
            lastSentArguments.put(cacheKey, arguments);
        }
        return true;
    }

    public RpcArguments getArguments() {
        return arguments;
    }

    public String getMethodName() {
        return method.name;
    }

    //
    // DEBUG
    //

    public String toString() {
        return method + "(" + arguments.toString() + ")";
    }

    /**
     * The closing </query> is written here, so it must match whatever RpcQuery.openTag() opens.
     */
    public String toXmlElement() throws XMLSerializationException {
        StringBuffer buf = new StringBuffer();

        buf.append(RpcQuery.openTag());
        buf.append("<methodCall>");
        buf.append("<methodName>").append(method.name).append("</methodName>");
        buf.append(arguments.toXmlElements());
        buf.append("</methodCall>");
        buf.append("</query>");
        return buf.toString();
    }
}

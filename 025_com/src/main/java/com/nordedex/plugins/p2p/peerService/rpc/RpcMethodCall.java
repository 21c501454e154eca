/*
 * Builds and sends an outgoing RPC request as an XMPP query in the jabber:iq:nordedex:rpc
 * namespace. send first checks the account's connection. It then passes this call to the inherited
 * sendQuery, or skips it when the same arguments were last sent for the same account, recipient
 * and method. That memory lives in a static map of last-sent arguments shared by every instance.
 * toXmlElement supplies the wire form: the common query opening tag, then the method name, then
 * the serialised params.
 */
package com.nordedex.plugins.p2p.peerService.rpc;

import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;
import com.nordedex.plugins.p2p.peerService.QueryMessage;
import com.nordedex.plugins.p2p.peerService.rpc.methods.MethodName;
import com.nordedex.utilities.ResultListener;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.XMPPConnection;

public final class RpcMethodCall extends QueryMessage<RpcMethodResponse> {
    private final RpcParams arguments;
    private final MethodName method;

    public RpcMethodCall(MethodName method, RpcParams arguments) {
        super("jabber:iq:nordedex:rpc", "query");
        this.arguments = arguments;
        this.method = method;

        this.setType(RpcProtocol.requestType);
    }

    /**
     * Identity of a call for duplicate suppression; equality and hash depend on the account, the
     * recipient and MethodName's own equals and hashCode.
     */
    private static class CallKey {
        private final JabberAccount account;
        private final String recipient;
        private final MethodName method;

        CallKey(JabberAccount a, String r, MethodName m) {
            account = a;
            recipient = r;
            method = m;
        }

        public int hashCode() {
            return 17 * (17 * account.hashCode() + recipient.hashCode()) + method.hashCode();
        }

        public boolean equals(Object o) {
            if(!(o instanceof CallKey))
                return false;

            CallKey other = (CallKey) o;

            return other.account.equals(account) && other.recipient.equals(recipient) && other.method.equals(method);
        }
    }

    /**
     * Entries are only ever put, never removed, so an entry lasts as long as the class is loaded
     * and a later identical call stays suppressed under ONLY_IF_DIFFERENT.
     */
    private static final Map<CallKey, RpcParams> lastSent = new HashMap<CallKey, RpcParams>();

    public enum WhetherToSend {
        REGARDLESS,
        ONLY_IF_DIFFERENT
    }

    public boolean send(final JabberAccount localAccount, final String remoteUser, final WhetherToSend whetherToSend) {
        return send(localAccount, remoteUser, ResultListener.<RpcMethodResponse>ignoringListener(), whetherToSend);
    }

    public boolean send(final JabberAccount localAccount, final String remoteUser, final ResultListener<RpcMethodResponse> listener, final WhetherToSend whetherToSend) {
        if (remoteUser == null) {
            throw new IllegalArgumentException("recipient JID was null");
        }

        XMPPConnection conn = localAccount.getXmppConnection();
        if (conn == null || !conn.isConnected()) {
            return false;
        }
        final CallKey callKey = new CallKey(localAccount, remoteUser, method);
        // On the first call for a key, get returns null and equals(null) is false, so the call is
        // sent. The record is updated only after sendQuery returns. The method returns true even
        // when sending is skipped.
        if(whetherToSend == WhetherToSend.REGARDLESS || !arguments.equals(lastSent.get(callKey))) {
            super.sendQuery(localAccount, localAccount.getXmppConnection(), remoteUser, listener);
            lastSent.put(callKey, arguments);
        }
        return true;
    }

    /**
     * @return The parameters of the call
     */
    public RpcParams getArguments() {
        return arguments;
    }

    /**
     * @return Name of the method to call
     */
    public String getMethodName() {
        return method.name;
    }

    public String toString() {
        return method + "(" + arguments.toString() + ")";
    }

    public String toXmlElement() {
        StringBuffer sb = new StringBuffer();
        sb.append(RpcProtocol.openQueryTag());
        sb.append("<methodCall>").append("<methodName>").append(method.name).append("</methodName>");
        sb.append(arguments.toXmlString2());
        sb.append("</methodCall>");
        sb.append("</query>");
        return sb.toString();
    }
}

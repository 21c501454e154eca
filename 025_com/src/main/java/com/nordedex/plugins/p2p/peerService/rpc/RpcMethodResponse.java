/*
 * Carries an RPC result back to the caller as an IQ whose child is a query element wrapping a
 * methodResponse and its params. A null argument list marks the response as ERROR and puts empty
 * params in its place, so getArguments never returns null; otherwise the type is RESULT. The
 * version is the sender's query version attribute when the response is parsed, or null when it is
 * built locally.
 */
package com.nordedex.plugins.p2p.peerService.rpc;

import org.jivesoftware.smack.packet.IQ;

public class RpcMethodResponse extends IQ {
    private final RpcParams arguments;
    private final String version;

    public RpcMethodResponse(final RpcParams args, final String version) {
        if(args != null) {
            arguments = args;
            setType(Type.RESULT);
        }
        else {
            arguments = new RpcParams();
            setType(Type.ERROR);
        }
        this.version = version;
    }

    public RpcMethodResponse(final RpcParams args) {
        if(args != null) {
            arguments = args;
            setType(Type.RESULT);
        }
        else {
            arguments = new RpcParams();
            setType(Type.ERROR);
        }
        this.version = null;
    }

    /**
     * @return The result of the call
     */
    public RpcParams getArguments() {
        return arguments;
    }

    public String getChildElementXML() {
        StringBuffer sb = new StringBuffer();
        sb.append(RpcProtocol.openQueryTag());

        sb.append("<methodResponse>");
        sb.append(arguments.toXmlString2());
        sb.append("</methodResponse>");

        sb.append("</query>");

        return sb.toString();
    }

    public String toString() {
        return "result = [" +arguments.toString() +"]";
    }

    public String getVersion() {
        return version;
    }
}

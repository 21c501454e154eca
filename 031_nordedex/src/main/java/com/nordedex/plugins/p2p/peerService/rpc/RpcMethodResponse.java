/*
 * Reply to an RpcMethodCall, carrying result arguments and an optional version string inside
 * <methodResponse>. Passing null arguments marks the IQ as ERROR and substitutes an empty
 * RpcArguments, so getArguments never returns null.
 */
package com.nordedex.plugins.p2p.peerService.rpc;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;

public class RpcMethodResponse extends IQ {
    private final RpcArguments arguments;
    private final String version;

    public RpcMethodResponse(RpcArguments arguments, String version) {
        if (arguments != null) {
            this.arguments = arguments;
            setType(IQ.Type.RESULT);
        } else {
            this.arguments = new RpcArguments();
            setType(IQ.Type.ERROR);
        }
        this.version = version;
    }

    /**
     * Behaves like the two-argument constructor with a null version.
     */
    public RpcMethodResponse(RpcArguments arguments) {
        if (arguments != null) {
            this.arguments = arguments;
            setType(IQ.Type.RESULT);
        } else {
            this.arguments = new RpcArguments();
            setType(IQ.Type.ERROR);
        }
        this.version = null;
    }

    public RpcArguments getArguments() {
        return arguments;
    }

    //
    // IQ
    //

    public String getChildElementXML() throws XMPPException {
        // Any XMLSerializationException from the arguments is rethrown as XMPPException, keeping
        // its message and cause.
        StringBuffer buf = new StringBuffer();
        buf.append(RpcQuery.openTag());
        buf.append("<methodResponse>");
        try {
            buf.append(arguments.toXmlElements());
        } catch (XMLSerializationException e) {
            throw new XMPPException(e.getMessage(), e);
        }
        buf.append("</methodResponse>");
        buf.append("</query>");
        return buf.toString();
    }

    //
    // Object methods
    //

    public String toString() {
        return "result = [" + arguments.toString() + "]";
    }

	public String getVersion() {
		return version;
	}
}

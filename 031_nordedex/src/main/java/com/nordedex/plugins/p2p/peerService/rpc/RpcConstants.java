/*
 * Holds the IQ type used for RPC requests and builds the opening RPC query tag carrying the local
 * program version, a fixed required version of 2.0, the RPC namespace and, only when a license key
 * exists, its hash as a key attribute.
 */
package com.nordedex.plugins.p2p.peerService.rpc;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;

import org.jivesoftware.smack.packet.IQ;

public final class RpcConstants
{
    /**
     * RpcPeerService's filter accepts an RpcMethodCall only when its IQ type equals this value.
     */
    public static final IQ.Type requestType = IQ.Type.GET;

    public static String buildQueryTag()
    {
        StringBuffer req = new StringBuffer("<");
        req.append("query");
        req.append(" version=\"");
        req.append(Program.getVersion());
        req.append("\"");
        req.append(" requiredVersion=\"");
        req.append("2.0");
        req.append("\"");
        req.append(" xmlns=\"");
        req.append("jabber:iq:nordedex:rpc").append("\"");

        if(PrivateApiUtilities.getUtilities().hasLicenseKey())
        {
            String key = PrivateApiUtilities.getUtilities().getLicenseKeyHash();
            req.append(" key=\"");
            req.append(key);
            req.append("\"");
        }
        // The tag is left open, so the body and the closing query tag must be appended after it.
        req.append(">");
        return req.toString();
    }
}

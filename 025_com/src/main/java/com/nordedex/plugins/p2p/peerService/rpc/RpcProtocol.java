/*
 * Shared protocol constants: requests use IQ type GET. openQueryTag builds the unclosed query
 * start tag with the local version, a fixed required version, the namespace and, only when a
 * licence key exists, its hash; callers close it with </query>.
 */
package com.nordedex.plugins.p2p.peerService.rpc;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;

import org.jivesoftware.smack.packet.IQ;

final class RpcProtocol {
    static final IQ.Type requestType = IQ.Type.GET;
    static String openQueryTag() {
        StringBuffer sb = new StringBuffer();
        sb.append("<").append("query");
        sb.append(" version=\"").append(Program.version()).append("\"");
        sb.append(" requiredVersion=\"").append("2.0").append("\"");
        sb.append(" xmlns=\"").append("jabber:iq:nordedex:rpc").append("\"");
        if(PrivateApiUtilities.hasLicenseKey()) {
            String hash = PrivateApiUtilities.getLicenseKeyHash();
            sb.append(" key=\"").append(hash).append("\"");
        }
        sb.append(">");
        return sb.toString();
    }
}

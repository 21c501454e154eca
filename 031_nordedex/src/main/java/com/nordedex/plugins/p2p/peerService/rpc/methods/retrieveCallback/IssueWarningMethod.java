/*
 * Forwards a warning header and message from a peer to the local RetrieveCallback stored under the
 * given callback id. An unknown id is ignored without error, and the reply is an empty
 * RpcMethodArguments either way, so no Action is sent back.
 */
package com.nordedex.plugins.p2p.peerService.rpc.methods.retrieveCallback;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;
import com.nordedex.plugins.p2p.peerService.PeerServiceManager;
import com.nordedex.plugins.p2p.peerService.rpc.RpcCallableMethod;
import com.nordedex.plugins.p2p.peerService.rpc.RpcMethodArguments;
import com.nordedex.plugins.p2p.peerService.rpc.methods.MethodName;

import java.util.Iterator;

public class IssueWarningMethod implements RpcCallableMethod {
    public String getName() {
        return methodName.name;
    }

    public static final MethodName methodName = new MethodName("IssueWarning");

    public RpcMethodArguments invoke(JabberAccount destAddress, String accountName, RpcMethodArguments arguments) {
        Iterator i = arguments.iterator();

        // Argument order is callback id, header, then message; each must be present and of the
        // cast type.
        Integer callbackId = (Integer) i.next();
        String header = (String) i.next();
        String message = (String) i.next();

        final RetrieveCallback callback = PeerServiceManager.getRemoteCallback(callbackId);

        if(callback != null) {
            callback.issueWarning(header, message);
        }
        return new RpcMethodArguments();
    }
}

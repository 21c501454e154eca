/*
 * Cancels a peer's pending document batch: reads the request id and sets the cancelled flag on the
 * matching batch in GetPluginDocumentMethod. Its queued and in-flight senders then stop and report
 * FAILED.
 */
package com.nordedex.plugins.p2p.peerService.rpc.methods;

import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;
import com.nordedex.plugins.p2p.peerService.rpc.RpcHandler;
import com.nordedex.plugins.p2p.peerService.rpc.RpcParams;

import java.util.Iterator;

public class NotifyCancelledRequestingFileMethod implements RpcHandler{
    public static final MethodName NAME = new MethodName("notifyCancelledRequestingFile");

    public String getName() {
        return NAME.name;
    }

    /**
     * Params hold only the request id, and the reply is empty.
     */
    public RpcParams handle(JabberAccount from, String resource, RpcParams params) {
        Iterator<Object> it = params.iterator();
        Integer requestId = (Integer) it.next();
        GetPluginDocumentMethod.cancelRequest(from, requestId);
        return new RpcParams();
    }
}

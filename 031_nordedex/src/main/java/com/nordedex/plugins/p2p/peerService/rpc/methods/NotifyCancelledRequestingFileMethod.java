/*
 * Handles a peer's notice that it cancelled a file request. The first argument, an Integer request
 * id, is passed with the account to GetPluginDocumentMethod.cancelRequest, and an empty result is
 * returned.
 */
package com.nordedex.plugins.p2p.peerService.rpc.methods;

import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;
import com.nordedex.plugins.p2p.peerService.rpc.RpcCallableMethod;
import com.nordedex.plugins.p2p.peerService.rpc.RpcMethodArguments;

import java.util.Iterator;

public class NotifyCancelledRequestingFileMethod implements RpcCallableMethod {
    public static final MethodName methodName = new MethodName("notifyCancelledRequestingFile");

    @Override
    public String getName() {
        return methodName.toString();
    }


    @Override
    public RpcMethodArguments invoke(JabberAccount jabberAccount, String source, RpcMethodArguments args) {
        Iterator iterator = args.iterator();
        // An empty argument list throws NoSuchElementException here; a non-Integer throws
        // ClassCastException.
        Integer requestId = (Integer) iterator.next();

        GetPluginDocumentMethod.cancelRequest(jabberAccount, requestId);

        return new RpcMethodArguments();
    }
}

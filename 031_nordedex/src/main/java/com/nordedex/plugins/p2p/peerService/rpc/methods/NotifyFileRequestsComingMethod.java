/*
 * Handles a peer's notice that file requests are coming. It reads an Integer request id and then a
 * List of request arguments, passes both with the account to
 * GetPluginDocumentMethod.expectFileRequests, and returns an empty result.
 */
package com.nordedex.plugins.p2p.peerService.rpc.methods;

import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;
import com.nordedex.plugins.p2p.peerService.rpc.RpcCallableMethod;
import com.nordedex.plugins.p2p.peerService.rpc.RpcMethodArguments;

import java.util.Iterator;
import java.util.List;

public class NotifyFileRequestsComingMethod implements RpcCallableMethod {
    public static final MethodName methodName = new MethodName("notifyFileRequestsComing");

    @Override
    public String getName() {
        return methodName.toString();
    }


    @Override
    public RpcMethodArguments invoke(JabberAccount jabberAccount, String source, RpcMethodArguments args) {
        Iterator iterator = args.iterator();
        Integer requestId = (Integer) iterator.next();
        // Order matters: the id must come first and the list second; any further arguments are
        // ignored.
        List requestArgsList = (List) iterator.next();

        GetPluginDocumentMethod.expectFileRequests(jabberAccount, requestId, requestArgsList);

        return new RpcMethodArguments();
    }
}

/*
 * Queued task that reports a count to the peer as a NoLongerListeningMethod call carrying the call
 * id and the count. If the request was cancelled, it sends nothing and returns ABORT, which ends
 * the queue's worker thread.
 */
package com.nordedex.plugins.p2p.peerService.rpc.methods.retrievedocumentmethod;

import com.nordedex.plugins.p2p.peerService.rpc.RpcMethodCall;
import com.nordedex.plugins.p2p.peerService.rpc.RpcParams;

import unnamed.NoLongerListeningMethod;
import com.nordedex.plugins.p2p.peerService.rpc.methods.retrievedocumentmethod.RetrieveDocumentMethod.Action;

class SendCountAction extends CallbackTask {
    private final Integer count;

    SendCountAction(RetrieveContext context, Integer count) {
        super(context);
        this.count = count;
    }

    @Override
    public Action execute() {
        if(context.cancelled.get()) {
            return Action.ABORT;
        }
        new RpcMethodCall(NoLongerListeningMethod.methodName, new RpcParams(context.limit, count)).send(context.account, context.jid, RpcMethodCall.WhetherToSend.ONLY_IF_DIFFERENT);
        return Action.CONTINUE;
    }

}

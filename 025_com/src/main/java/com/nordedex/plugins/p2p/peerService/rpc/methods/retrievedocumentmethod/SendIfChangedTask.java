/*
 * A queued task that sends the final-status RPC for a folder path and its recursive flag to the
 * peer, passing ONLY_IF_DIFFERENT to RpcMethodCall.
 */
package com.nordedex.plugins.p2p.peerService.rpc.methods.retrievedocumentmethod;

import com.nordedex.plugins.p2p.peerService.rpc.RpcMethodCall;
import com.nordedex.plugins.p2p.peerService.rpc.RpcParams;

import unnamed.SetFinalStatusMethod;

class SendIfChangedTask extends CallbackTask {
    private final String folderPath;
    private final boolean recursive;

    @Override
    Action execute() {
        // If the retrieval was cancelled while this task sat in the queue, the task returns ABORT
        // without sending anything.
        if(context.cancelled.get()) {
            return Action.ABORT;
        }

        RpcParams params = new RpcParams(context.limit, folderPath, recursive);
        new RpcMethodCall(SetFinalStatusMethod.methodName, params).send(context.account, context.jid, RpcMethodCall.WhetherToSend.ONLY_IF_DIFFERENT);
        return Action.CONTINUE;
    }

    SendIfChangedTask(RetrieveContext context, String folderPath, boolean recursive) {
        super(context);
        this.folderPath = folderPath;
        this.recursive = recursive;
    }
}

/*
 * A queued task that forwards a warning message and title to the peer through the issue-warning
 * RPC. DocumentRetrieveCallback queues it both for issueWarning and for its low-memory
 * cancellation.
 */
package com.nordedex.plugins.p2p.peerService.rpc.methods.retrievedocumentmethod;

import com.nordedex.plugins.p2p.peerService.rpc.RpcMethodCall;
import com.nordedex.plugins.p2p.peerService.rpc.RpcParams;

import unnamed.IssueWarningMethod;

class SendWarningTask extends CallbackTask {
    private final String message;
    private final String title;

    @Override
    Action execute() {
        // If the retrieval was cancelled before this task ran, the warning is not sent.
        if(context.cancelled.get()) {
            return Action.ABORT;
        }

        RpcParams params = new RpcParams(context.limit, message, title);
        new RpcMethodCall(IssueWarningMethod.methodName, params).send(context.account, context.jid, RpcMethodCall.WhetherToSend.ONLY_IF_DIFFERENT);
        return null;
    }

    SendWarningTask(RetrieveContext context, String message, String title) {
        super(context);
        this.message = message;
        this.title = title;
    }
}

/*
 * Queued task that sends one retrieved document to the peer as a RemoveMethod call, with the call
 * id first and then the document. A cancelled request sends nothing and returns ABORT, stopping
 * the queue's worker; otherwise the task returns CONTINUE.
 */
package com.nordedex.plugins.p2p.peerService.rpc.methods.retrievedocumentmethod;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.plugins.p2p.peerService.rpc.RpcMethodCall;
import com.nordedex.plugins.p2p.peerService.rpc.RpcParams;

import unnamed.RemoveMethod;
import com.nordedex.plugins.p2p.peerService.rpc.methods.retrievedocumentmethod.RetrieveDocumentMethod.Action;

class SendDocumentAction extends CallbackTask {
    private final AnnotatedPluginDocument document;

    SendDocumentAction(RetrieveContext context, AnnotatedPluginDocument document) {
        super(context);
        this.document = document;
    }

    @Override
    public Action execute() {
        if(context.cancelled.get()) {
            return Action.ABORT;
        }        
        new RpcMethodCall(RemoveMethod.methodName, new RpcParams(context.limit, document)).send(context.account, context.jid, RpcMethodCall.WhetherToSend.ONLY_IF_DIFFERENT);
        return Action.CONTINUE;
    }
}

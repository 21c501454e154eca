/*
 * A queued task that sends one annotated document and its property map to the remote peer as an
 * add-document RPC, unless the retrieval was cancelled before the task ran.
 */
package com.nordedex.plugins.p2p.peerService.rpc.methods.retrievedocumentmethod;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.plugins.p2p.peerService.rpc.RpcMethodCall;
import com.nordedex.plugins.p2p.peerService.rpc.RpcParams;

import java.util.Map;

import unnamed.AddAnnotatedPluginDocumentMethod;

class SendDocumentTask extends CallbackTask {
    private final AnnotatedPluginDocument document;
    private final Map<String, Object> properties;

    @Override
    public Action execute() {
        // Cancellation is checked when the task runs, not when it is queued, because the task may
        // wait in the queue after the client has cancelled.
        if(context.cancelled.get()) {
            return Action.ABORT;
        }
        // Uses REGARDLESS, unlike the warning and final-status tasks, which pass
        // ONLY_IF_DIFFERENT.
        new RpcMethodCall(AddAnnotatedPluginDocumentMethod.methodName, new RpcParams(context.limit, document, properties)).send(context.account, context.jid, RpcMethodCall.WhetherToSend.REGARDLESS);
        return Action.CONTINUE;
    }
    SendDocumentTask(RetrieveContext context, AnnotatedPluginDocument document, Map<String, Object> properties) {
        super(context);
        this.document = document;
        this.properties = properties;
    }
}

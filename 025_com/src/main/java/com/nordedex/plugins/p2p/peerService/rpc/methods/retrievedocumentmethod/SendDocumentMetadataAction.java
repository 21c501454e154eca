/*
 * Queued task that sends a plugin document to the peer as an AddPluginDocumentMethod call carrying
 * the call id and the document. It sends REGARDLESS of whether the call repeats an earlier one. It
 * returns CONTINUE in every case, so it never stops the queue's worker.
 */
package com.nordedex.plugins.p2p.peerService.rpc.methods.retrievedocumentmethod;

import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.plugins.p2p.peerService.rpc.RpcMethodCall;
import com.nordedex.plugins.p2p.peerService.rpc.RpcParams;

import java.util.Map;

import unnamed.AddPluginDocumentMethod;
import com.nordedex.plugins.p2p.peerService.rpc.methods.retrievedocumentmethod.RetrieveDocumentMethod.Action;

class SendDocumentMetadataAction extends CallbackTask {
    private final PluginDocument document;
    private final Map<String, Object> properties;

    SendDocumentMetadataAction(RetrieveContext context, PluginDocument document, Map<String, Object> metadata) {
        super(context);
        this.document = document;
        this.properties = metadata;
    }

    @Override
    public Action execute() {
        RpcParams params = new RpcParams(context.limit, document);
        new RpcMethodCall(AddPluginDocumentMethod.methodName, params).send(context.account, context.jid, RpcMethodCall.WhetherToSend.REGARDLESS);
        return Action.CONTINUE;
    }
}

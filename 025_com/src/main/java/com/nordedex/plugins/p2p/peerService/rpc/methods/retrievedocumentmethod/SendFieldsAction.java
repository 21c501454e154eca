/*
 * Queued task that sends the result's property fields and grouping field to the peer as a
 * SetPropertyFieldsMethod call, with the call id first. Nothing is sent when there are no fields
 * and no group field. A cancelled request returns ABORT; the other paths return null, and the
 * worker keeps running because it stops only on ABORT.
 */
package com.nordedex.plugins.p2p.peerService.rpc.methods.retrievedocumentmethod;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.plugins.p2p.peerService.rpc.RpcMethodCall;
import com.nordedex.plugins.p2p.peerService.rpc.RpcParams;

import java.util.List;

import unnamed.SetPropertyFieldsMethod;
import com.nordedex.plugins.p2p.peerService.rpc.methods.retrievedocumentmethod.RetrieveDocumentMethod.Action;

class SendFieldsAction extends CallbackTask {
    private final List<DocumentField> fields;
    private final DocumentField groupField;

    SendFieldsAction(RetrieveContext context, List<DocumentField> fields, DocumentField groupField) {
        super(context);
        this.fields = fields;
        this.groupField = groupField;
    }

    @Override
    Action execute() {
        if(context.cancelled.get()) {
            return Action.ABORT;
        }
        if(fields.isEmpty() && groupField == null) {
            return null;
        }
        RpcParams p = new RpcParams(context.limit, fields, groupField);
        new RpcMethodCall(SetPropertyFieldsMethod.methodName, p).send(context.account, context.jid, RpcMethodCall.WhetherToSend.ONLY_IF_DIFFERENT);
        return null;
    }

}

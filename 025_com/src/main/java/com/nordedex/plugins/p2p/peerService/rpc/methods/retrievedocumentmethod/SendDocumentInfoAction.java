/*
 * Queued task that sends file details for one document to the peer as a SetStatusMethod call.
 * Cancellation is checked first and yields ABORT with nothing sent.
 */
package com.nordedex.plugins.p2p.peerService.rpc.methods.retrievedocumentmethod;

import com.nordedex.plugins.p2p.peerService.rpc.RpcMethodCall;
import com.nordedex.plugins.p2p.peerService.rpc.RpcParams;

import unnamed.SetStatusMethod;
import com.nordedex.plugins.p2p.peerService.rpc.methods.retrievedocumentmethod.RetrieveDocumentMethod.Action;

class SendDocumentInfoAction extends CallbackTask {
    private final String fileName;
    private final long fileSize;
    private final boolean hidden;
    private final long modified;
    private final long created;
    private final long accessed;
    private final int flags;


    SendDocumentInfoAction(RetrieveContext context, String name, long fileSize, boolean hidden, long modified, long created, long accessed, int flags) {
        super(context);
        this.fileName = name;
        this.fileSize = fileSize;
        this.hidden = hidden;
        this.modified = modified;
        this.created = created;
        this.accessed = accessed;
        this.flags = flags;
    }

    @Override
    Action execute() {
        if(context.cancelled.get()) {
            return Action.ABORT;
        }
        // The parameters go out in a fixed order: call id, file name, size, hidden flag, modified,
        // created and accessed times, then flags, so the receiver must read them in this order.
        RpcParams p = new RpcParams(context.limit, fileName, fileSize, hidden, modified, created, accessed, flags);
        new RpcMethodCall(SetStatusMethod.methodName, p).send(context.account, context.jid, RpcMethodCall.WhetherToSend.ONLY_IF_DIFFERENT);
        return Action.CONTINUE;
    }
    
}

/*
 * Base of the queued tasks; each task shares one retrieve context and returns whether the worker
 * thread should continue.
 */
package com.nordedex.plugins.p2p.peerService.rpc.methods.retrievedocumentmethod;

import com.nordedex.plugins.p2p.peerService.rpc.methods.retrievedocumentmethod.RetrieveDocumentMethod.Action;

abstract class CallbackTask {
    protected final RetrieveContext context;

    CallbackTask(RetrieveContext context) {
        this.context = context;
    }

    abstract Action execute();
}

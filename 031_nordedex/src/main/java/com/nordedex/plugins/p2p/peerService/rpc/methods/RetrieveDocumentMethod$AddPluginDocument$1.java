/*
 * Response listener that logs, at info level through RetrieveDocumentMethod's logger, the
 * RetrieveCallback.Action a peer returns after a plain document is added; the final owner field is
 * set once by the constructor.
 */
package com.nordedex.plugins.p2p.peerService.rpc.methods;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.plugins.p2p.peerService.ResponseListener;
import com.nordedex.plugins.p2p.peerService.rpc.RpcMethodResponse;

public class RetrieveDocumentMethod$AddPluginDocument$1 extends ResponseListener {

    public final RetrieveDocumentMethod$AddPluginDocument owner;

    public RetrieveDocumentMethod$AddPluginDocument$1(RetrieveDocumentMethod$AddPluginDocument owner) {
        this.owner = owner;
    }

    @Override
    public void handleResponse(RpcMethodResponse response) {
        // Only the first argument is read; it must be an Action, and an empty response makes
        // next() throw NoSuchElementException.
        RetrieveCallback.Action action = (RetrieveCallback.Action) response.getArguments().iterator().next();
        RetrieveDocumentMethod.getLogger().info(action.toString());
    }

}

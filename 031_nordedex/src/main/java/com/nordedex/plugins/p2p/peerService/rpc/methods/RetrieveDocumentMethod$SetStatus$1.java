/*
 * Response listener that logs, at info level through RetrieveDocumentMethod's logger, the
 * RetrieveCallback.Action a peer returns for a status update; the final owner field is set once.
 */
package com.nordedex.plugins.p2p.peerService.rpc.methods;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.plugins.p2p.peerService.ResponseListener;
import com.nordedex.plugins.p2p.peerService.rpc.RpcMethodResponse;

public class RetrieveDocumentMethod$SetStatus$1 extends ResponseListener {

    public final RetrieveDocumentMethod$SetStatus owner;

    public RetrieveDocumentMethod$SetStatus$1(RetrieveDocumentMethod$SetStatus owner) {
        this.owner = owner;
    }

    @Override
    public void handleResponse(RpcMethodResponse response) {
        // Assumes at least one argument of type Action; an empty response throws
        // NoSuchElementException.
        RetrieveCallback.Action action = (RetrieveCallback.Action) response.getArguments().iterator().next();
        RetrieveDocumentMethod.getLogger().info(action.toString());
    }

}

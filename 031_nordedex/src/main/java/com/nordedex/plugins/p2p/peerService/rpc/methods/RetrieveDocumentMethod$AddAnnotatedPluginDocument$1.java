/*
 * Response listener that logs the RetrieveCallback.Action a peer sends back for an annotated
 * document, using RetrieveDocumentMethod's logger at info level; the constructor sets the final
 * owner reference once.
 */
package com.nordedex.plugins.p2p.peerService.rpc.methods;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.plugins.p2p.peerService.ResponseListener;
import com.nordedex.plugins.p2p.peerService.rpc.RpcMethodResponse;

public class RetrieveDocumentMethod$AddAnnotatedPluginDocument$1 extends ResponseListener {

    public final RetrieveDocumentMethod$AddAnnotatedPluginDocument owner;

    public RetrieveDocumentMethod$AddAnnotatedPluginDocument$1(RetrieveDocumentMethod$AddAnnotatedPluginDocument owner) {
        this.owner = owner;
    }

    @Override
    public void handleResponse(RpcMethodResponse response) {
        // Reads only the first response argument; an empty argument list makes next() throw
        // NoSuchElementException, and any other type fails the cast.
        RetrieveCallback.Action action = (RetrieveCallback.Action) response.getArguments().iterator().next();
        RetrieveDocumentMethod.getLogger().info(action.toString());
    }

}

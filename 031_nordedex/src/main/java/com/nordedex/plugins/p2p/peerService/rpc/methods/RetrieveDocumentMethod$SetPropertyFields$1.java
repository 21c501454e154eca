/*
 * Response listener for SetPropertyFields replies whose handleResponse has an empty body, so
 * nothing in the peer's response is read or logged; only the owner reference is kept.
 */
package com.nordedex.plugins.p2p.peerService.rpc.methods;

import com.nordedex.plugins.p2p.peerService.ResponseListener;
import com.nordedex.plugins.p2p.peerService.rpc.RpcMethodResponse;

public class RetrieveDocumentMethod$SetPropertyFields$1 extends ResponseListener {

    public final RetrieveDocumentMethod$SetPropertyFields owner;

    public RetrieveDocumentMethod$SetPropertyFields$1(RetrieveDocumentMethod$SetPropertyFields owner) {
        this.owner = owner;
    }

    @Override
    public void handleResponse(RpcMethodResponse response) {
    }

}

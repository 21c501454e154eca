/*
 * Response listener for IssueWarning replies whose handleResponse has an empty body, so nothing in
 * the response is read or logged; it only keeps the owner reference.
 */
package com.nordedex.plugins.p2p.peerService.rpc.methods;

import com.nordedex.plugins.p2p.peerService.ResponseListener;
import com.nordedex.plugins.p2p.peerService.rpc.RpcMethodResponse;

public class RetrieveDocumentMethod$IssueWarning$1 extends ResponseListener {

    public final RetrieveDocumentMethod$IssueWarning owner;

    public RetrieveDocumentMethod$IssueWarning$1(RetrieveDocumentMethod$IssueWarning owner) {
        this.owner = owner;
    }

    @Override
    public void handleResponse(RpcMethodResponse response) {
    }

}

/*
 * Base class for handling RPC responses. resultReceived treats any response whose IQ type is not
 * ERROR as a success and hands it to the subclass's handleResponse. When a remote folder service
 * was given, it then passes the response's result to that folder's roster entry service.
 */
package com.nordedex.plugins.p2p.peerService;

import com.nordedex.plugins.p2p.peerService.rpc.RpcMethodResponse;
import com.nordedex.plugins.p2p.rosterEntry.RemoteFolderService;
import com.nordedex.plugins.p2p.rosterEntry.RosterEntryService;
import com.nordedex.utilities.ResultListener;

import org.jivesoftware.smack.packet.IQ;

/**
 * The result listener is used to receive and handle responses.
 */
public abstract class ResponseListener extends ResultListener {

    /**
     * Null when no remote folder service was given, in which case results go only to
     * handleResponse.
     */
    private final RosterEntryService rosterEntryService;

    public ResponseListener() {
        this(null);
    }

    public ResponseListener(RemoteFolderService remoteFolderService) {
        rosterEntryService = remoteFolderService == null ? null : remoteFolderService.getRosterEntryService();
    }

    public final boolean resultReceived(RpcMethodResponse rpcMethodResponse) {
        boolean success;

        // Error responses return false without calling handleResponse or the roster entry service.
        success = !rpcMethodResponse.getType().equals(IQ.Type.ERROR);

        if(success) {
            handleResponse(rpcMethodResponse);

            if(rosterEntryService != null)
                rosterEntryService.processResult(rpcMethodResponse.getResult());
        }

        return success;
    }

    public abstract void handleResponse(RpcMethodResponse rpcMethodResponse);
}

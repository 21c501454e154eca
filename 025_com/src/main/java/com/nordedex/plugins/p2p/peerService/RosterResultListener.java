/*
 * Adapts ResultListener to RPC responses. An ERROR-type response makes resultAccepted return false
 * without calling handleResponse. Any other response is handed to handleResponse and then labels
 * the roster entry, if there is one, with the peer's reported version.
 */
package com.nordedex.plugins.p2p.peerService;

import com.nordedex.plugins.p2p.peerService.rpc.RpcMethodResponse;
import com.nordedex.plugins.p2p.rosterEntry.RemoteFolderService;
import com.nordedex.plugins.p2p.rosterEntry.RosterEntryService;
import com.nordedex.utilities.ResultListener;

import org.jivesoftware.smack.packet.IQ;

public abstract class RosterResultListener<R extends RpcMethodResponse> extends ResultListener<R> {
    private final RosterEntryService rosterEntry;

    public RosterResultListener() {
        this(null);
    }

    public RosterResultListener(RemoteFolderService service) {
        // The no-argument constructor passes null here, so no roster entry is ever labelled.
        rosterEntry = service == null ? null : service.getRosterEntryService();
    }

    @Override
    public final boolean resultAccepted(R response) {
        boolean accepted = !response.getType().equals(IQ.Type.ERROR);
        if(accepted) {
            handleResponse(response);
            if(rosterEntry != null) {
               rosterEntry.setCustomLabel(response.getVersion());
            }
        }
        return accepted;
    }

    public abstract void handleResponse(R response);
}

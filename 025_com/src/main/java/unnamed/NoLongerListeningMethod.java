/*
 * Handles the "NoLongerListening" call. It reads a callback id, looks up the matching
 * RetrieveCallback, passes it to RemoteDocumentRetriever.unregister and replies with empty
 * parameters.
 */
package unnamed;

import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;
import com.nordedex.plugins.p2p.peerService.PeerServiceManager;
import com.nordedex.plugins.p2p.peerService.rpc.RpcHandler;
import com.nordedex.plugins.p2p.peerService.rpc.RpcParams;
import com.nordedex.plugins.p2p.peerService.rpc.methods.MethodName;
import com.nordedex.plugins.p2p.rosterEntry.RemoteDocumentRetriever;

import java.util.Iterator;

/**
 * Unregisters the local retrieve callback once the remote side stops listening.
 */
public class NoLongerListeningMethod implements RpcHandler {
    public static final MethodName methodName = new MethodName("NoLongerListening");

    @Override
    public String getName() {
        return methodName.name;
    }

    @Override
    public RpcParams invoke(JabberAccount jabberAccount, String from, RpcParams collection) {
        Iterator iterator = collection.iterator();
        // Only the first parameter is read; any further elements are ignored.
        Integer callbackId = (Integer) iterator.next();

        // The lookup result goes to unregister without a null check, so an unknown id hands
        // unregister a null.
        RemoteDocumentRetriever.unregister(PeerServiceManager.getCallback(callbackId));
        return new RpcParams();
    }
}

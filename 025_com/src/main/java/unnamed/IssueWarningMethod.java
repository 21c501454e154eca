/*
 * Handles the "IssueWarning" call. It reads a callback id, a message and a location, and passes
 * the message and location to the matching RetrieveCallback's issueWarning. The reply is always
 * empty, whether or not a callback was found.
 */
package unnamed;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;
import com.nordedex.plugins.p2p.peerService.PeerServiceManager;
import com.nordedex.plugins.p2p.peerService.rpc.RpcHandler;
import com.nordedex.plugins.p2p.peerService.rpc.RpcParams;
import com.nordedex.plugins.p2p.peerService.rpc.methods.MethodName;

import java.util.Iterator;

/**
 * Passes a remotely sent warning on to the local retrieve callback.
 */
public class IssueWarningMethod implements RpcHandler{
    public static final MethodName methodName = new MethodName("IssueWarning");

    @Override
    public String getName() {
        return methodName.name;
    }

    @Override
    public RpcParams invoke(JabberAccount jabberAccount, String from, RpcParams collection) {
        Iterator iterator = collection.iterator();
        Integer callbackId = (Integer) iterator.next();
        String message = (String) iterator.next();
        String location = (String) iterator.next();

        // When no callback is registered for the id, the warning is discarded and the sender gets
        // the same empty reply as on success.
        RetrieveCallback callback = PeerServiceManager.getCallback(callbackId);
        if(callback != null) {
            callback.issueWarning(message, location);
        }
        return new RpcParams();
    }
}

/*
 * Handles the "SetFinalStatus" call. It reads a callback id, a status message and an error flag,
 * and passes the message and flag to the matching RetrieveCallback's setFinalStatus. Both branches
 * reply with empty parameters.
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
 * Passes a remotely sent final status on to the local retrieve callback.
 */
public class SetFinalStatusMethod implements RpcHandler {

    public static final MethodName methodName = new MethodName("SetFinalStatus");

    @Override
    public String getName() {
        return methodName.name;
    }

    @Override
    public RpcParams invoke(JabberAccount jabberAccount, String from, RpcParams in) {
        Iterator iterator = in.iterator();
        Integer callbackId = (Integer) iterator.next();
        String message = (String) iterator.next();
        // The third parameter must arrive as a Boolean. A missing element throws
        // NoSuchElementException, and another type throws ClassCastException before the lookup
        // happens.
        Boolean isError = (Boolean) iterator.next();

        RetrieveCallback callback = PeerServiceManager.getCallback(callbackId);
        // When no callback matches the id, the status is dropped and the reply is the same as on
        // success.
        if(callback == null){
            return new RpcParams();
        }
        callback.setFinalStatus(message, isError);
        return new RpcParams();
    }
}

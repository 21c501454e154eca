/*
 * Handles the "SetStatus" call. It reads seven positional parameters and passes all but the id to
 * the matching RetrieveCallback's setStatus. It then turns the boolean that setStatus returns into
 * an action for the sender, or answers ABORT when no callback exists for the id.
 */
package unnamed;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;
import com.nordedex.plugins.p2p.peerService.PeerServiceManager;
import com.nordedex.plugins.p2p.peerService.rpc.RpcHandler;
import com.nordedex.plugins.p2p.peerService.rpc.RpcParams;
import com.nordedex.plugins.p2p.peerService.rpc.methods.MethodName;
import com.nordedex.plugins.p2p.peerService.rpc.methods.retrievedocumentmethod.RetrieveDocumentMethod;

import java.util.Iterator;
import java.util.logging.Logger;

/**
 * Passes a remotely sent status on to the local retrieve callback and answers whether to go on.
 */
public class SetStatusMethod implements RpcHandler {
    private static final Logger logger = Logger.getLogger(SetStatusMethod.class.getName());
    public static final MethodName methodName = new MethodName("SetStatus");


    @Override
    public String getName() {
        return methodName.name;
    }

    @Override
    public RpcParams invoke(JabberAccount jabberAccount, String from, RpcParams input) {
        // This logs the sender's address, whereas the add and remove handlers log the local
        // account's user.
        logger.fine(from);
        // The order on the wire is id, text, number imported, indeterminate flag, run id,
        // progress, estimated completion. Each Long slot must hold a Long, so a number sent as an
        // Integer, for example 5 rather than 5L, fails with ClassCastException.
        Iterator iterator = input.iterator();
        Integer callbackId = (Integer) iterator.next();
        String text = (String) iterator.next();
        Long numImported = (Long) iterator.next();
        Boolean indeterminateProgress = (Boolean) iterator.next();
        Long uniqueRunID = (Long) iterator.next();
        Long progress = (Long) iterator.next();
        Long estimatedCompletion = (Long) iterator.next();

        RetrieveCallback callback = PeerServiceManager.getCallback(callbackId);

        if(callback == null){
            // An unknown id gets ABORT, the same answer the add handlers give.
            return new RpcParams(RetrieveDocumentMethod.Action.ABORT);

        }
        return new RpcParams(RetrieveDocumentMethod.Action.valueOf(callback.setStatus(text, numImported, indeterminateProgress, uniqueRunID, progress, estimatedCompletion)));
    }
}

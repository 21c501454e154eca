/*
 * Handles the "AddAnnotatedPluginDocument" call. It reads a callback id, an annotated document and
 * a header map from the parameters, looks up the matching RetrieveCallback and hands it the
 * document and headers. The reply is an action built from the callback's answer, or ABORT when no
 * callback is registered for the id.
 */
package unnamed;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;
import com.nordedex.plugins.p2p.peerService.PeerServiceManager;
import com.nordedex.plugins.p2p.peerService.rpc.RpcHandler;
import com.nordedex.plugins.p2p.peerService.rpc.RpcParams;
import com.nordedex.plugins.p2p.peerService.rpc.methods.MethodName;
import com.nordedex.plugins.p2p.peerService.rpc.methods.retrievedocumentmethod.RetrieveDocumentMethod;
import com.nordedex.plugins.p2p.rosterEntry.RemoteDocumentRetriever;

import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Adds a remotely sent annotated document to the local retrieve callback.
 */
public class AddAnnotatedPluginDocumentMethod implements RpcHandler {
    private static final Logger logger = Logger.getLogger(AddAnnotatedPluginDocumentMethod.class.getName());
    public static final MethodName methodName = new MethodName("AddAnnotatedPluginDocument");


    @Override
    public String getName() {
        return methodName.name;
    }

    @Override
    public RpcParams invoke(JabberAccount jabberAccount, String from, RpcParams collection) {

        logger.fine(jabberAccount.getXmppConnection().getUser());

        // Parameters are read by position in the order id, document, headers. A shorter list makes
        // next() throw NoSuchElementException, and a value of another type throws
        // ClassCastException.
        Iterator iterator = collection.iterator();
        Integer callbackId = (Integer) iterator.next();
        AnnotatedPluginDocument document = (AnnotatedPluginDocument) iterator.next();
        Map messageHeaders = (Map) iterator.next();

        RetrieveCallback callback = PeerServiceManager.getCallback(callbackId);
        if(callback == null){
            return new RpcParams(RetrieveDocumentMethod.Action.ABORT);

        }

        // The add call runs between register and detach for the same callback and this handler, so
        // keep the two calls paired around it.
        RemoteDocumentRetriever.register(callback, this);

        boolean result  = callback.add(document, messageHeaders);

        RemoteDocumentRetriever.detach(callback, this);

        // Action.valueOf turns the boolean returned by add into the action sent back.
        return new RpcParams(RetrieveDocumentMethod.Action.valueOf(result));
    }
}

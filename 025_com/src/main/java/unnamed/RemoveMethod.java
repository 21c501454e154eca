/*
 * Handles the "Remove" call. It reads a callback id and an annotated document and, if a
 * RetrieveCallback is registered under that id, asks it to remove the document. As in the
 * annotated add handler, the remove runs between RemoteDocumentRetriever.register and detach with
 * this handler. The reply is always empty, so the sender gets no action back.
 */
package unnamed;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;
import com.nordedex.plugins.p2p.peerService.PeerServiceManager;
import com.nordedex.plugins.p2p.peerService.rpc.RpcHandler;
import com.nordedex.plugins.p2p.peerService.rpc.RpcParams;
import com.nordedex.plugins.p2p.peerService.rpc.methods.MethodName;
import com.nordedex.plugins.p2p.rosterEntry.RemoteDocumentRetriever;

import java.util.Iterator;
import java.util.logging.Logger;

/**
 * Removes a document from the local retrieve callback on a remote request.
 */
public class RemoveMethod implements RpcHandler {
    private static final Logger logger = Logger.getLogger(RemoveMethod.class.getName());
    public static final MethodName methodName = new MethodName("Remove");

    @Override
    public String getName() {
        return methodName.name;
    }

    @Override
    public RpcParams invoke(JabberAccount jabberAccount, String from, RpcParams collection) {
        // This logs the local account's connection user, not the sender passed in from.
        logger.fine(jabberAccount.getXmppConnection().getUser());
        Iterator iterator = collection.iterator();
        Integer callbackId = (Integer) iterator.next();
        AnnotatedPluginDocument document = (AnnotatedPluginDocument) iterator.next();

        RetrieveCallback callback = PeerServiceManager.getCallback(callbackId);
        // An unknown id is ignored, and register and detach are skipped along with the remove.
        if (callback != null) {
            RemoteDocumentRetriever.register(callback, this);

            callback.remove(document);

            RemoteDocumentRetriever.detach(callback, this);
        }
        return new RpcParams();
    }
}

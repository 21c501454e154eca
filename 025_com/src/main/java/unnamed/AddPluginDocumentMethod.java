/*
 * Handles the "AddPluginDocument" call, the plain-document form of the annotated add. It reads a
 * callback id and a PluginDocument, passes the document to the matching RetrieveCallback and
 * returns the resulting action, or ABORT when no callback exists for the id.
 */
package unnamed;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;
import com.nordedex.plugins.p2p.peerService.PeerServiceManager;
import com.nordedex.plugins.p2p.peerService.rpc.RpcHandler;
import com.nordedex.plugins.p2p.peerService.rpc.RpcParams;
import com.nordedex.plugins.p2p.peerService.rpc.methods.MethodName;
import com.nordedex.plugins.p2p.peerService.rpc.methods.retrievedocumentmethod.RetrieveDocumentMethod;

import java.util.Collections;
import java.util.Iterator;

/**
 * Adds a remotely sent plugin document to the local retrieve callback.
 */
public class AddPluginDocumentMethod implements RpcHandler {
    public static final MethodName methodName = new MethodName("AddPluginDocument");

    @Override
    public String getName() {
        return methodName.name;
    }

    @Override
    public RpcParams invoke(JabberAccount jabberAccount, String from, RpcParams collection) {
        // Only two positional parameters are read, id then document; any later elements are
        // ignored.
        Iterator iterator = collection.iterator();
        Integer callbackId = (Integer) iterator.next();
        PluginDocument document = (PluginDocument) iterator.next();

        RetrieveCallback callback = PeerServiceManager.getCallback(callbackId);
        if(callback == null){
            return new RpcParams(RetrieveDocumentMethod.Action.ABORT);

        }
        // No header map comes with this call, so add receives Collections.emptyMap().
        return new RpcParams(RetrieveDocumentMethod.Action.valueOf(callback.add(document, Collections.emptyMap())));
    }
}

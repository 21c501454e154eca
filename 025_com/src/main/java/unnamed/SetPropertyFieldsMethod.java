/*
 * Handles the "setPropertyFields" call. Its registered name starts in lower case, unlike the other
 * handlers, so callers must use that exact spelling. It reads a callback id, a list and a
 * DocumentField, passes the list and field to the matching RetrieveCallback's setPropertyFields,
 * and always replies with empty parameters.
 */
package unnamed;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;
import com.nordedex.plugins.p2p.peerService.PeerServiceManager;
import com.nordedex.plugins.p2p.peerService.rpc.RpcHandler;
import com.nordedex.plugins.p2p.peerService.rpc.RpcParams;
import com.nordedex.plugins.p2p.peerService.rpc.methods.MethodName;

import java.util.Iterator;
import java.util.List;

/**
 * Passes remotely sent property fields on to the local retrieve callback.
 */
public class SetPropertyFieldsMethod implements RpcHandler{
    public static final MethodName methodName = new MethodName("setPropertyFields");


    @Override
    public String getName() {
        return methodName.name;
    }

    @Override
    public RpcParams invoke(JabberAccount jabberAccount, String from, RpcParams params) {
        Iterator iterator = params.iterator();
        Integer callbackId = (Integer) iterator.next();
        // The list is taken as a raw List, and its elements are not type-checked here.
        List collection =  (List)iterator.next();
        DocumentField documentField = (DocumentField) iterator.next();


        RetrieveCallback callback = PeerServiceManager.getCallback(callbackId);
        // Unknown ids are ignored, and the reply is the same empty result as on success.
        if (callback != null) {
            callback.setPropertyFields(collection, documentField);
        }
        return new RpcParams();
    }
}

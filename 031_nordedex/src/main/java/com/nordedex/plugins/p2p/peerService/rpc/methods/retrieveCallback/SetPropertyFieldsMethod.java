/*
 * Passes a list of values and a DocumentField from a peer to setPropertyFields on the
 * RetrieveCallback stored under the given callback id. Unknown ids are ignored, and an empty
 * RpcMethodArguments is returned either way.
 */
package com.nordedex.plugins.p2p.peerService.rpc.methods.retrieveCallback;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;
import com.nordedex.plugins.p2p.peerService.PeerServiceManager;
import com.nordedex.plugins.p2p.peerService.rpc.RpcCallableMethod;
import com.nordedex.plugins.p2p.peerService.rpc.RpcMethodArguments;
import com.nordedex.plugins.p2p.peerService.rpc.methods.MethodName;

import java.util.Iterator;
import java.util.List;

public class SetPropertyFieldsMethod implements RpcCallableMethod {

    /**
     * Unlike the other retrieval callback method names here, this one starts with a lower-case
     * letter, so callers must use this exact spelling.
     */
    public static final MethodName methodName = new MethodName("setPropertyFields");

    public String getName() {
        return methodName.name;
    }

    public RpcMethodArguments invoke(JabberAccount destAddress, String accountName, RpcMethodArguments arguments) {
        Iterator i = arguments.iterator();

        Integer callbackId = (Integer) i.next();

        // The values list precedes the field in the arguments, the same order in which
        // setPropertyFields takes them.
        List values = (List) i.next();
        DocumentField field = (DocumentField) i.next();        

        final RetrieveCallback callback = PeerServiceManager.getRemoteCallback(callbackId);

        if(callback != null) {
            callback.setPropertyFields(values, field);
        }
        return new RpcMethodArguments();
    }
}

/*
 * Relays a progress update from a peer to the RetrieveCallback stored under the given callback id,
 * and returns the callback's Action as the only reply argument. When no callback is known for the
 * id, the status is dropped and ABORT is returned instead.
 */
package com.nordedex.plugins.p2p.peerService.rpc.methods.retrieveCallback;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;
import com.nordedex.plugins.p2p.peerService.PeerServiceManager;
import com.nordedex.plugins.p2p.peerService.rpc.RpcCallableMethod;
import com.nordedex.plugins.p2p.peerService.rpc.RpcMethodArguments;
import com.nordedex.plugins.p2p.peerService.rpc.methods.MethodName;

import java.util.Iterator;
import java.util.logging.Logger;

public class SetStatusMethod implements RpcCallableMethod {
    private static final Logger logger = Logger.getLogger(SetStatusMethod.class.getName());
    public String getName() {
        return methodName.name;
    }

    public static final MethodName methodName = new MethodName("SetStatus");
    
    public RpcMethodArguments invoke(JabberAccount destAddress, String accountName, RpcMethodArguments arguments) {
        logger.fine(accountName);
        Iterator it = arguments.iterator();

        // Seven arguments in fixed order: id, status text, current progress, indeterminate flag,
        // processed items, total count, minimum progress increment; a missing one throws
        // NoSuchElementException, and a wrong type throws ClassCastException.
        Integer callbackId = (Integer) it.next();
        String statusString = (String) it.next();
        Long currentProgressValue = (Long) it.next();
        Boolean indeterminate = (Boolean) it.next();
        Long processedItems = (Long) it.next();
        Long totalNumber = (Long) it.next();
        Long minimumProgressIncrement = (Long) it.next();

        RetrieveCallback callback = PeerServiceManager.getRemoteCallback(callbackId);
        if(callback == null) {
            return new RpcMethodArguments(RetrieveCallback.Action.ABORT);
        }
        else {

            // The boxed values go to setStatus in the same order they were read.
            RetrieveCallback.Action retrieveCallbackAction = callback.setStatus(statusString, currentProgressValue, indeterminate, processedItems, totalNumber, minimumProgressIncrement);
            return new RpcMethodArguments(retrieveCallbackAction);
        }


    }
}

/*
 * Answers a peer's RPC request for the document count of one shared folder. The arguments are path
 * segments. The first is matched against each top-level shared service's local path, and the rest
 * lead down to a descendant, whose count is returned. The call waits up to ten seconds for the
 * local database service and throws if it is still unset. An empty path, or one that matches
 * nothing, yields an empty result.
 */
package com.nordedex.plugins.p2p.peerService.rpc.methods;

import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities$Utilities;
import com.nordedex.geneious.common.privateapi.SharedDatabase;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;
import com.nordedex.plugins.p2p.peerService.rpc.RpcCallableMethod;
import com.nordedex.plugins.p2p.peerService.rpc.RpcMethodArguments;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GetDocumentCountMethod implements RpcCallableMethod {
    public static final MethodName methodName = new MethodName("GetDocumentCount");

    @Override
    public String getName() {
        return methodName.toString();
    }

    @Override
    public RpcMethodArguments invoke(JabberAccount jabberAccount, String source, RpcMethodArguments args) {
        List<String> pathSegments = new ArrayList<String>();
        Iterator iterator = args.iterator();
        while (iterator.hasNext()) {
            // Each argument is cast to String, so a non-string argument ends the call with a
            // ClassCastException.
            pathSegments.add((String) iterator.next());
        }
        PrivateApiUtilities$Utilities utilities = PrivateApiUtilities.getUtilities();
        SharedDatabase localDatabaseService = null;
        long startTime = System.currentTimeMillis();
        // Polls every 100 ms and sleeps even after a successful fetch, so each call takes at least
        // 100 ms.
        while (localDatabaseService == null && System.currentTimeMillis() < startTime + 10000) {
            localDatabaseService = (SharedDatabase) utilities.getLocalDatabaseService();
            Utils.sleep(100);
        }
        if (localDatabaseService == null) {
            throw new RuntimeException("Ten seconds after peer asked for shared folders," +
                    "the local database still had not been set");
        }
        RpcMethodArguments arguments = new RpcMethodArguments();
        List<SharedDatabase> sharedServices = localDatabaseService.getServicesInGroup(SharedDatabase.SHARED, false);

        // This check comes after the wait, so even an empty request waits for the database.
        if(pathSegments.size() == 0) {
            //no folder path given, so there is nothing to count
            return arguments;
        }

        // For segments A, sub, x the start folder is A and the descendant path is sub, x.
        String startFolderPath = pathSegments.remove(0);
        // There is no break, so every shared service whose local path matches adds its own count
        // to the result.
        for(SharedDatabase sharedService : sharedServices) {
            if(sharedService.getPathToLocal().equals(startFolderPath)) {
                SharedDatabase requestedService = sharedService.getDescendantService(pathSegments);
                if(requestedService != null) {
                    arguments.add(requestedService.getDocumentCount());
                }
            }
        }
        return arguments;
    }
}

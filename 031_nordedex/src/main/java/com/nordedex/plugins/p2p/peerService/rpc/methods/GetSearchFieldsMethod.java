/*
 * Handles a peer's request for search fields, but answers by sending a separate SetSearchFields
 * RPC back to the requesting peer and returning an empty result. With no arguments it sends the
 * union of fields of all top-level shared services. With path segments it sends those segments
 * followed by the fields of the service they reach. It waits up to twenty seconds for the local
 * database service and throws if it is still unset.
 */
package com.nordedex.plugins.p2p.peerService.rpc.methods;

import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities$Utilities;
import com.nordedex.geneious.common.privateapi.SharedDatabase;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.plugins.p2p.global.NotAvailableException;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;
import com.nordedex.plugins.p2p.peerService.ResponseListener;
import com.nordedex.plugins.p2p.peerService.rpc.RpcCallableMethod;
import com.nordedex.plugins.p2p.peerService.rpc.RpcMethodArguments;
import com.nordedex.plugins.p2p.peerService.rpc.RpcMethodCall;
import com.nordedex.plugins.p2p.peerService.rpc.RpcMethodResponse;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

public class GetSearchFieldsMethod implements RpcCallableMethod {
    private static final Logger logger = Logger.getLogger(GetSearchFieldsMethod.class.getName());
    
    public static final MethodName methodName = new MethodName("getSearchFields");
    
    @Override
    public String getName() {
        return methodName.toString();
    }

    @Override
    public RpcMethodArguments invoke(final JabberAccount jabberAccount, final String source, RpcMethodArguments args) {
        List<String> pathSegments = new ArrayList<String>();
        Iterator iterator = args.iterator();
        while(iterator.hasNext()) {
            pathSegments.add((String) iterator.next());
        }
        PrivateApiUtilities$Utilities utilities = PrivateApiUtilities.getUtilities();
        SharedDatabase sharedDatabase = null;
        long startTime = System.currentTimeMillis();
        // The limit here is twenty seconds, twice that of the folder and count methods; polling is
        // every 100 ms.
        while(sharedDatabase == null && System.currentTimeMillis() < startTime + 20000) {
            sharedDatabase = (SharedDatabase) utilities.getLocalDatabaseService();
            Utils.sleep(100);
        }
        if(sharedDatabase == null) {
            throw new RuntimeException("Twenty seconds after peer asked for shared folders," +
                    "the local database still had not been set");
        }
        List<SharedDatabase> sharedServices = sharedDatabase.getServicesInGroup(SharedDatabase.SHARED, false);
        // Logs the connected user at FINE level, which needs getConnection to return a connection.
        logger.fine(jabberAccount.getConnection().getUser());
        RpcMethodArguments argsToReturn = new RpcMethodArguments();
        if (pathSegments.size() == 0) {
            // A HashSet merges equal fields across services; the send order follows the set's
            // undefined iteration order.
            Set<QueryField> allFields = new HashSet<QueryField>();
            for(SharedDatabase service : sharedServices) {
                allFields.addAll(Arrays.asList(service.getSearchFields()));
            }
            for(QueryField field : allFields.toArray(new QueryField[0])) {
                argsToReturn.add(field);
            }
        } else {
            String servicePath = pathSegments.remove(0);
            SharedDatabase service = null;
            // Without a break, the last service with a matching local path wins, even if its
            // descendant lookup returned null.
            for(SharedDatabase sharedService : sharedServices) {
                if(sharedService.getPathToLocal().equals(servicePath)) {
                    service = sharedService.getDescendantService(pathSegments);
                }
            }
            // The path is echoed before the fields so the reply names its folder. It is sent even
            // when no service matched, and then carries no fields.
            argsToReturn.add(servicePath);
            for(String segment : pathSegments) {
                argsToReturn.add(segment);
            }

            if (service != null) {
                for(QueryField field : service.getSearchFields()) {
                    argsToReturn.add(field);
                }
            }
        }
        // The fields travel to source by this call, not by the return value; a
        // NotAvailableException is printed and the empty result is still returned.
        RpcMethodCall setFieldsCall = new RpcMethodCall(SetSearchFieldsMethod.methodName, argsToReturn);
        try {
            setFieldsCall.send(jabberAccount, source, new ResponseListener() {
                @Override
                public void handleResponse(RpcMethodResponse response) {

                }
            });
        } catch (NotAvailableException e) {
            e.printStackTrace();
        }
        return new RpcMethodArguments();
    }
}

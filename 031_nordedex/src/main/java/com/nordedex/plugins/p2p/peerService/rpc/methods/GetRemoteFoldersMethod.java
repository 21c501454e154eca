/*
 * Answers a peer's request for the folders this client shares and registers listeners that tie
 * those folders to that peer. With no path arguments it returns the display path of each top-level
 * shared service. With a path it returns the displayable names of the children of the service that
 * path reaches. Each returned folder gets a RemoteFolderListener and a FieldsChangedListener bound
 * to the account and the requesting peer. The second of these pushes SetSearchFields calls to the
 * peer when search fields change. The call first waits up to ten seconds for the local database
 * service.
 */
package com.nordedex.plugins.p2p.peerService.rpc.methods;

import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities$Utilities;
import com.nordedex.geneious.common.privateapi.SharedDatabase;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.plugins.p2p.global.NotAvailableException;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;
import com.nordedex.plugins.p2p.peerService.ResponseListener;
import com.nordedex.plugins.p2p.peerService.rpc.RpcCallableMethod;
import com.nordedex.plugins.p2p.peerService.rpc.RpcMethodArguments;
import com.nordedex.plugins.p2p.peerService.rpc.RpcMethodCall;
import com.nordedex.plugins.p2p.peerService.rpc.RpcMethodResponse;
import com.nordedex.plugins.p2p.rosterEntry.RemoteFolderListener;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class GetRemoteFoldersMethod implements RpcCallableMethod {
    public static final MethodName methodName = new MethodName("GetRemoteFoldersMethod");

    @Override
    public String getName() {
        return methodName.toString();
    }

    @Override
    public RpcMethodArguments invoke(final JabberAccount jabberAccount, final String source, RpcMethodArguments args) {
        List<String> pathSegments = new ArrayList<String>();
        Iterator iterator = args.iterator();
        while (iterator.hasNext()) {
            pathSegments.add((String) iterator.next());
        }
        PrivateApiUtilities$Utilities utilities = PrivateApiUtilities.getUtilities();
        SharedDatabase localDatabaseService = null;
        long startTime = System.currentTimeMillis();
        // Polls every 100 ms for up to ten seconds, because the local database service may not be
        // set yet when the request arrives.
        while(localDatabaseService == null && System.currentTimeMillis() < startTime + 10000) {
            localDatabaseService = (SharedDatabase) utilities.getLocalDatabaseService();
            Utils.sleep(100);
        }
        if(localDatabaseService == null) {
            throw new RuntimeException("Ten seconds after peer asked for shared folders," +
                    "the local database still had not been set");
        }
        RpcMethodArguments arguments = new RpcMethodArguments();
        List<SharedDatabase> sharedServices = localDatabaseService.getServicesInGroup(SharedDatabase.SHARED, false);

        // The root service also gets a RemoteFolderListener for this peer, not only each listed
        // folder.
        if(pathSegments.size() == 0) {
            //most likely the peer is asking for folders this client has
            localDatabaseService.addRemoteListener(SharedDatabase.SHARED, new RemoteFolderListener(jabberAccount, source));
            for (SharedDatabase sharedService : sharedServices) {
                // Services for which isNestedShare is true are skipped, so only those for which it
                // is false are listed and watched.
                if(!sharedService.isNestedShare(SharedDatabase.SHARED)) {
                    // Top-level entries carry the full display path from buildDisplayPath, while
                    // child entries below carry only the displayable name.
                    arguments.add(buildDisplayPath(sharedService));
                    sharedService.addRemoteListener(SharedDatabase.SHARED, new RemoteFolderListener(jabberAccount, source));
                    sharedService.addDatabaseServiceListener(new FieldsChangedListener(jabberAccount, source, sharedService));
                }
            }
            return arguments;
        }
        
        // For segments A, sub, x the start folder is A and the descendant path is sub, x.
        String startFolderPath = pathSegments.remove(0);

        for(SharedDatabase sharedService : sharedServices) {
            if(sharedService.getPathToLocal().equals(startFolderPath)) {
                SharedDatabase requestedService = sharedService.getDescendantService(pathSegments);
                // A null descendant returns at once, skipping any later services with the same
                // local path.
                if(requestedService == null) {
                    return arguments;
                }
                // The raw cast treats each child as SharedDatabase; an element of another type
                // throws ClassCastException in the loop.
                List<SharedDatabase> childServices = (List<SharedDatabase>) (List) requestedService.getChildServices();
                for (SharedDatabase childService : childServices) {
                    arguments.add(childService.getDisplayableName());
                    childService.addRemoteListener(SharedDatabase.SHARED, new RemoteFolderListener(jabberAccount, source));
                    childService.addDatabaseServiceListener(new FieldsChangedListener(jabberAccount, source, childService));
                }
            }
        }
        return arguments;
    }

    /**
     * Sends search fields to one peer whenever the watched service reports a change to them.
     * folderPath receives invoke's source and is used as the destination of each call, not as a
     * folder path.
     */
    static class FieldsChangedListener extends DatabaseServiceListener {
        private final JabberAccount jabberAccount;
        private final String folderPath;
        private final SharedDatabase sharedDatabase;

        public FieldsChangedListener(JabberAccount jabberAccount, String folderPath, SharedDatabase sharedDatabase) {
            this.jabberAccount = jabberAccount;
            this.folderPath = folderPath;
            this.sharedDatabase = sharedDatabase;
        }

        /**
         * This will be fired on any service if the search fields have changed. So we need to find out all services across
         * the whole database and get their fields to send to the connected peer.
         */
        @Override
        public void fieldsChanged() {
            // Unlike invoke, this does not wait for the local database service; it is fetched at
            // once and used directly for the services lookup.
            SharedDatabase rootParent = (SharedDatabase) PrivateApiUtilities.getUtilities().getLocalDatabaseService();
            // Two calls go out per event. The first sends this service's fields prefixed with its
            // shared path, and the second sends the union of fields of all shared services with no
            // path prefix.
            sendFieldsFor(sharedDatabase);
            RpcMethodArguments args = new RpcMethodArguments();
            List<SharedDatabase> sharedServices = rootParent.getServicesInGroup(SharedDatabase.SHARED, false);
            // The HashSet merges fields that QueryField.equals treats as the same, and its
            // iteration order is not defined.
            Set<QueryField> allFields = new HashSet<QueryField>();
            for(SharedDatabase service : sharedServices) {
                allFields.addAll(Arrays.asList(service.getSearchFields())); 
            }
            for(QueryField field : allFields.toArray(new QueryField[0])) {
                args.add(field);
            }
            // Unlike sendFieldsFor, this call carries no path segments and is sent without
            // checking that the account is connected.
            RpcMethodCall setFieldsCall = new RpcMethodCall(SetSearchFieldsMethod.methodName, args);
            try {
                setFieldsCall.send(jabberAccount, folderPath, new ResponseListener() {
                    @Override
                    public void handleResponse(RpcMethodResponse response) {
                    }
                });
            } catch (NotAvailableException e) {
                e.printStackTrace();
            }
        }
        private void sendFieldsFor(SharedDatabase service) {
            // Returns without sending when the service is not in the SHARED group or the account
            // is not connected.
            if(!service.isInGroup(SharedDatabase.SHARED) || !jabberAccount.isConnected()) {
                return;
            }
            RpcMethodArguments args = new RpcMethodArguments();
            // Path segments come before the fields, e.g. shared path A, sub with fields f1, f2
            // gives A, sub, f1, f2.
            List<String> sharedPath = (List<String>) (List) service.getSharedPath();
            for(String pathSegment : sharedPath) {
                args.add(pathSegment);
            }
            for(QueryField field : service.getSearchFields()) {
                args.add(field);
            }

            RpcMethodCall setFieldsCall = new RpcMethodCall(SetSearchFieldsMethod.methodName, args);
            try {
                setFieldsCall.send(jabberAccount, folderPath, new ResponseListener() {
                    @Override
                    public void handleResponse(RpcMethodResponse response) {
                    }
                });
            } catch (NotAvailableException e) {
                e.printStackTrace();
            }

        }
    }

    public static int counter = 0;

    private String buildDisplayPath(SharedDatabase sharedService) {
        String path = sharedService.getDisplayableName();
        // Walks up through parent services, prepending each name with a slash: sub under A under R
        // gives R/A/sub.
        while(sharedService.getParentService() != null) {
            sharedService = sharedService.getParentService();
            path = sharedService.getDisplayableName() + "/" + path;
        }
        return path;
    }
}

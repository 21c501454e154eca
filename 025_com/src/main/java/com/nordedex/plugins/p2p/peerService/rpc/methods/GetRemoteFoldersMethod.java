/*
 * Answers a peer's request for shared folders on this side. With no path, it sends one
 * SetRemoteFolders call per shared root of every local database service and attaches a listener to
 * each root's service that pushes search-field changes. With a path, it sends one call per
 * writable child of that shared root. Each folder is sent as its own RPC, and the handler's own
 * reply is always empty.
 */
package com.nordedex.plugins.p2p.peerService.rpc.methods;

import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.plugins.p2p.global.ServicePath;
import com.nordedex.plugins.p2p.global.SharedFolderPath;
import com.nordedex.plugins.p2p.global.sharedfolders.SharedFolderManager;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;
import com.nordedex.plugins.p2p.peerService.rpc.RpcHandler;
import com.nordedex.plugins.p2p.peerService.rpc.RpcMethodCall;
import com.nordedex.plugins.p2p.peerService.rpc.RpcParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class GetRemoteFoldersMethod implements RpcHandler {
    public static final MethodName NAME = new MethodName("GetRemoteFoldersMethod");

    public String getName() {
        return NAME.name;
    }

    public RpcParams handle(JabberAccount from, String resource, RpcParams params) {
        // Blocks until service initialization finishes, so the shared-folder lookups below see the
        // services.
        ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
        
        Iterator<Object> iterator = params.iterator();

        // Every param is cast to String and taken as a path component.
        List<String> components = new ArrayList<String>();
        while(iterator.hasNext()) {
            components.add((String) iterator.next());
        }
        if(components.size() == 0) {
            // no path given: report every shared root folder and watch it for search field changes
            for(Object localService : PrivateApiUtilities.getLocalDatabaseServices()) {
                List<ServicePath> sharedFolderPaths = SharedFolderManager.getSharedFolderPaths((WritableDatabaseService) localService);
                for(ServicePath servicePath : sharedFolderPaths) {
                    RpcParams tempParams = new RpcParams();
                    String serviceTreeLabel = servicePath.toString();
                    tempParams.add(serviceTreeLabel);
                    WritableDatabaseService service = servicePath.getService();
                    // Every empty-path request adds another listener for this peer and resource to
                    // the service.
                    service.addDatabaseServiceListener(new SearchFieldsListener(from, resource, service));                    
                    // Root entries carry the label followed by true. Child entries below add the
                    // request's path components after those two values.
                    tempParams.add(true);
                    new RpcMethodCall(SetRemoteFoldersMethod.method, tempParams).send(from, resource, RpcMethodCall.WhetherToSend.REGARDLESS);
                }
            }

        }
        else {
            SharedFolderPath sfpath = new SharedFolderPath(components);
            WritableDatabaseService sharedRoot = sfpath.getSharedRoot();
            // When the path does not resolve to a shared root, nothing is sent, and the reply is
            // still empty.
            if(sharedRoot != null && SharedFolderManager.isShared(sharedRoot)) {
                List<GeneiousService> childServices = sharedRoot.getChildServices();
                for(GeneiousService child : childServices) {
                    // Children that are not writable database services are not reported.
                    if(child instanceof WritableDatabaseService) {
                        RpcParams tempParams = new RpcParams();
                        String serviceTreeLabel = child.getServiceTreeLabel(false, false);
                        tempParams.add(serviceTreeLabel);
                        tempParams.add(true);
                        tempParams.getValues().addAll(components);
                        new RpcMethodCall(SetRemoteFoldersMethod.method, tempParams).send(from, resource, RpcMethodCall.WhetherToSend.REGARDLESS);
                    }
                }
            }
        }
        return new RpcParams();
    }

    static int instanceCount = 0;
    /**
     * Tied to one peer, resource and service, and pushes that service's search fields whenever its
     * fields change.
     */
    private static class SearchFieldsListener extends DatabaseServiceListener {
        private final JabberAccount peer;
        /**
         * Holds the peer's resource, which the RPC sends target.
         */
        private final String sessionId;
        private final WritableDatabaseService service;

        private SearchFieldsListener(JabberAccount from, String resource, WritableDatabaseService service) {
            peer = from;
            sessionId = resource;
            this.service = service;
        }

        @Override
        public void fieldsChanged() {
            new Thread("Inform peer of changes search fields") {
                @Override
                public void run() {
                    ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
                    pushSearchFields(service);

                    RpcParams tempParams = new RpcParams();
                    List<ServicePath> paths = SharedFolderManager.getSharedFolderPaths(service);
                    // The set drops duplicate fields across paths, and its order is not stable.
                    Set<QueryField> fieldSet = new HashSet<QueryField>();
                    for(ServicePath path : paths) {
                        QueryField[] fields = path.getService().getSearchFields();
                        fieldSet.addAll(Arrays.asList(fields));
                    }
                    QueryField[] fields = fieldSet.toArray(new QueryField[0]);
                    for(QueryField field : fields) {
                        tempParams.add(field);
                    }
                    new RpcMethodCall(SetSearchFieldsMethod.NAME, tempParams).send(peer, sessionId, RpcMethodCall.WhetherToSend.ONLY_IF_DIFFERENT);
                }
            }.start();
        }

        /**
         * Sends only while the service is shared and the peer is connected. Params are the path
         * components followed by the fields, which is the layout SetSearchFieldsMethod splits.
         */
        private void pushSearchFields(WritableDatabaseService service) {
            if(SharedFolderManager.isShared(service) && peer.isConnected2()) {
                    RpcParams tempParams = new RpcParams();
                    SharedFolderPath path = SharedFolderManager.getSharedFolderPath(service);
                    List<String> components = path.getComponents();
                    for(String component : components) {
                        tempParams.add(component);
                    }
                    QueryField[] fields = service.getSearchFields();
                    for(QueryField field : fields) {
                        tempParams.add(field);
                    }

                    new RpcMethodCall(SetSearchFieldsMethod.NAME, tempParams).send(peer, sessionId, RpcMethodCall.WhetherToSend.ONLY_IF_DIFFERENT);
                }
        }
    }
}

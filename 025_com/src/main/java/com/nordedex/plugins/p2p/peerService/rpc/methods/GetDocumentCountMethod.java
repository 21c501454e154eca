/*
 * Answers a peer's request for the number of documents in one shared folder. The request
 * parameters are the folder's path components in order, and they are resolved to the shared root
 * service. The reply carries that service's document count only when the folder is currently
 * shared; otherwise the reply is empty.
 */
package com.nordedex.plugins.p2p.peerService.rpc.methods;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.plugins.p2p.global.SharedFolderPath;
import com.nordedex.plugins.p2p.global.sharedfolders.SharedFolderManager;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;
import com.nordedex.plugins.p2p.peerService.rpc.RpcHandler;
import com.nordedex.plugins.p2p.peerService.rpc.RpcParams;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GetDocumentCountMethod implements RpcHandler {
    public static final MethodName method = new MethodName("GetDocumentCount");

    public String getName() {
        return method.name;
    }

    public RpcParams invoke(JabberAccount account, final String user, RpcParams params) {
        Iterator<Object> iterator = params.iterator();
        List<String> path = new ArrayList<String>();

        while(iterator.hasNext()) {
            path.add((String) iterator.next());
        }

        RpcParams result = new RpcParams();
        // An empty path names no folder, so the reply is empty rather than a count.
        if(path.size() == 0) {
            return result;
        }
        SharedFolderPath p = new SharedFolderPath(path);
        WritableDatabaseService shared = p.getSharedRoot();
        if(shared != null && SharedFolderManager.isShared(shared)) {
            result.add(shared.getDocumentCount(false));
        }
        return result;
    }
}

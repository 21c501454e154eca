/*
 * Applies a peer-reported child count to the matching remote folder. Params are the count followed
 * by path components. It finds the account service whose account is the sender, then the first
 * roster entry in the client whose available resource matches the sender's resource, and sets the
 * count on the folder at that path.
 */
package com.nordedex.plugins.p2p.peerService.rpc.methods;

import com.nordedex.plugins.p2p.global.AccountSetService;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccountService;
import com.nordedex.plugins.p2p.peerService.rpc.RpcHandler;
import com.nordedex.plugins.p2p.peerService.rpc.RpcParams;
import com.nordedex.plugins.p2p.rosterEntry.RemoteFolderService;
import com.nordedex.plugins.p2p.rosterEntry.RosterEntryService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SetDocumentCountMethod implements RpcHandler {
    public static final MethodName NAME = new MethodName("SetDocumentCount");
    private AccountSetService accountService;

    public SetDocumentCountMethod(AccountSetService sharedFoldersService) {
        this.accountService = sharedFoldersService;
    }

    public String getName() {
        return NAME.name;
    }

    public RpcParams handle(JabberAccount from, String resource, RpcParams params) {
        Iterator<Object> iterator = params.iterator();
        // The first param is unboxed from Integer, so a null count throws here.
        int childCount = (Integer) iterator.next();
        List<String> components = new ArrayList<String>();
        while(iterator.hasNext()) {
            components.add((String) iterator.next());
        }
        for(JabberAccountService account : accountService.getAccountServices()) {
            // Matches by reference, so it must be the same JabberAccount instance that delivered
            // the call.
            if(account.getAccount() == from) {
                // Iterates a copy of the roster entry list.
                List<RosterEntryService> childServices = new ArrayList<RosterEntryService>(account.getRosterEntryServices());
                for(RosterEntryService rosterEntryService : childServices) {
                    // Resources are compared with equalsIgnoringResource rather than exact
                    // equality.
                    if(rosterEntryService.isInGeneiusClient() && JabberAccount.equalsIgnoringResource(rosterEntryService.getAvailableResource(), resource)) {
                        RemoteFolderService serviceAtPath = rosterEntryService.getServiceAtPath(components);
                        if(serviceAtPath != null) {
                            serviceAtPath.setChildCount(childCount);
                        }
                        // Stops at the first matching entry even when it has no folder at the
                        // path, so later entries are never tried.
                        return new RpcParams();
                    }
                }
            }
        }
        // The reply is empty whether or not a folder was updated.
        return new RpcParams();
    }
}

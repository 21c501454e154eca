/*
 * Applies a peer's notice that a child folder was added to or removed from one of its shared
 * folders. Parameters arrive as the child name, an added flag, then the parent path components,
 * which is the layout built by the shared-folder listeners in GetSearchFieldsMethod. The notice is
 * applied to the matching remote folder held under the sending peer's roster entry, within the
 * receiving account.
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

public class SetRemoteFoldersMethod implements RpcHandler{
    public static final MethodName method = new MethodName("SetRemoteFoldersMethod");
    private AccountSetService accountSetService;

    public SetRemoteFoldersMethod(AccountSetService accountSetService) {
        this.accountSetService = accountSetService;
    }

    public String getName() {
        return method.name;
    }

    public RpcParams invoke(final JabberAccount account, final String user, RpcParams parameters) {
        Iterator<Object> iterator = parameters.iterator();
        // At least two parameters are required; with fewer, next() throws NoSuchElementException.
        String childName = (String) iterator.next();
        Boolean added = (Boolean) iterator.next();
        List<String> path = new ArrayList<String>();
        while(iterator.hasNext()) {
            path.add((String)iterator.next());
        }

        for(JabberAccountService jabberAccountService : accountSetService.getAccountServices()) {
            // Accounts are matched by identity, not equals, so only the service wrapping this very
            // account object is searched.
            if(jabberAccountService.getAccount() == account) {
                for(RosterEntryService rosterEntryService : jabberAccountService.getChildServices()) {
                    if(!rosterEntryService.isInGeneiusClient()) {
                        continue;
                    }
                    // The sender is matched on bare address, ignoring resource. Entries not in a
                    // client are skipped, and a path with no matching remote folder is ignored.
                    if(JabberAccount.equalsIgnoringResource(rosterEntryService.getAvailableResource(), user)) {
                        RemoteFolderService service = rosterEntryService.findRemoteFolder(path);
                        if(service != null) {
                            service.updateChild(childName, added);
                        }                    
                    }
                }
            }
        }

        return new RpcParams();
    }
}

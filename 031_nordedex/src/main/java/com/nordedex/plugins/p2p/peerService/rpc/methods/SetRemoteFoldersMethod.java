/*
 * Handles an incoming RPC that adds, refreshes or removes a named subfolder under a remote folder
 * of a roster entry. invoke unpacks the arguments, finds the account service whose account is
 * destAddress, then takes the first available roster entry whose user address fromSameAccount
 * matches accountName, resolves the parent folder by path and changes it. The reply is an empty
 * RpcMethodArguments on every path, found or not.
 */
package com.nordedex.plugins.p2p.peerService.rpc.methods;

import com.nordedex.plugins.p2p.global.AccountSetService;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccountService;
import com.nordedex.plugins.p2p.peerService.rpc.RpcCallableMethod;
import com.nordedex.plugins.p2p.peerService.rpc.RpcMethodArguments;
import com.nordedex.plugins.p2p.rosterEntry.RemoteFolderService;
import com.nordedex.plugins.p2p.rosterEntry.RemoteSubfolderService;
import com.nordedex.plugins.p2p.rosterEntry.RosterEntryService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class SetRemoteFoldersMethod implements RpcCallableMethod {

    public static final MethodName methodName = new MethodName("SetRemoteFoldersMethod");
    private AccountSetService accountSetService;

    public SetRemoteFoldersMethod(AccountSetService accountSetService) {
        this.accountSetService = accountSetService;
    }

    public String getName() {
        return methodName.name;
    }

    public RpcMethodArguments invoke(JabberAccount destAddress, String accountName, RpcMethodArguments arguments) {
        Iterator iterator = arguments.iterator();

        // arguments: folder name, add/remove flag, then the path of the parent folder
        String folderName = (String) iterator.next();
        // True adds a subfolder (or refreshes an existing one), false removes it; it is unboxed in
        // the tests below, so a null flag throws NullPointerException.
        Boolean addresingFolder = (Boolean) iterator.next();

        List<String> address = new ArrayList<String>();
        // Each remaining argument is one path segment; for example ("B", true, "root", "A") gives
        // folderName B and address [root, A].
        while (iterator.hasNext()) {
            address.add((String) iterator.next());
        }

        for (JabberAccountService accountService : (Collection<JabberAccountService>) this.accountSetService.getAccountServices()) {
            // Compared by reference, so destAddress must be the same JabberAccount instance the
            // service holds.
            if(accountService.getAccount() == destAddress) {
                for (RosterEntryService entryService : (Collection<RosterEntryService>) accountService.getRosterEntries()) {
                    if(!entryService.isAvailable() || !JabberAccount.fromSameAccount(entryService.getUserAddress(), accountName)) {
                        continue;
                    }

                    RemoteFolderService topLevel =  entryService.getRemoteFolder(address);
                    if(topLevel != null) {
                        RemoteSubfolderService irs = topLevel.getSubfolder(folderName);
                        // An existing subfolder is refreshed instead of added again, and the
                        // method returns before addSubfolder is reached.
                        if (irs!= null && addresingFolder) {
                            irs.refresh();
                            return new RpcMethodArguments();
                        }

                        if(addresingFolder) {
                            topLevel.addSubfolder(folderName);
                        }else {
                            topLevel.removeSubfolder(folderName);
                        }
                    }
                    // Returns after the first matching entry even when its path did not resolve,
                    // so later entries of the same account are not visited.
                    return new RpcMethodArguments();
                }
            }
        }

        return new RpcMethodArguments();
    }

}

/*
 * Handles an incoming RPC that replaces the search fields of a remote folder of a roster entry.
 * The arguments are split into a leading run of String path segments and a trailing run of
 * QueryField values; then the account whose identity equals destAddress is found, and the first
 * available roster entry matching accountName gets the fields set on the folder at that path. An
 * empty RpcMethodArguments is returned in every case.
 */
package com.nordedex.plugins.p2p.peerService.rpc.methods;

import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.plugins.p2p.global.AccountSetService;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccountService;
import com.nordedex.plugins.p2p.peerService.rpc.RpcCallableMethod;
import com.nordedex.plugins.p2p.peerService.rpc.RpcMethodArguments;
import com.nordedex.plugins.p2p.rosterEntry.RemoteFolderService;
import com.nordedex.plugins.p2p.rosterEntry.RosterEntryService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class SetSearchFieldsMethod implements RpcCallableMethod {

    public static final MethodName methodName = new MethodName("SetSearchFieldsMethod");
    private AccountSetService accountSetService;

    public String getName() {
        return methodName.name;
    }

    public SetSearchFieldsMethod(AccountSetService accountSetService) {
        this.accountSetService = accountSetService;
    }

    public RpcMethodArguments invoke(JabberAccount destAddress, String accountName, RpcMethodArguments arguments) {
        Iterator iterator = arguments.iterator();

        // leading strings form the folder path, the remaining arguments are query fields
        List<String> paths = new ArrayList<String>();
        Object object = null;
        if (iterator.hasNext()) {
            object = iterator.next();
        }
        // Strings are taken until the first non-String; for example ("root", "A", f1, f2) gives
        // paths [root, A] and fields [f1, f2]. A null argument stops both loops, so anything after
        // it is ignored.
        while (object instanceof String) {
            paths.add((String)object);
            object = iterator.hasNext() ? iterator.next() : null;
        }

        List<QueryField> queryFields = new ArrayList<QueryField>();
        while (object != null) {
            // Each remaining argument must be a QueryField; a String after the first field fails
            // this cast with ClassCastException.
            queryFields.add((QueryField)object);
            object = iterator.hasNext() ? iterator.next() : null;
        }


        for (JabberAccountService accountService : (Collection<JabberAccountService>) this.accountSetService.getAccountServices()) {
            if(accountService.getAccount() == destAddress) {
                // Loops over a new list holding the roster entries rather than the collection
                // returned by getRosterEntries itself.
                for (RosterEntryService e : new ArrayList<RosterEntryService>(accountService.getRosterEntries())) {
                    if(!e.isAvailable() || !JabberAccount.fromSameAccount(e.getUserAddress(), accountName)) {
                        continue;
                    }

                    RemoteFolderService topLevel =  e.getRemoteFolder(paths);
                    if(topLevel != null) {
                        // With no query fields an empty array is passed, not null.
                        topLevel.setSearchFields(queryFields.toArray(new QueryField[0]));
                    }
                    // Returns after the first matching entry whether or not its folder path
                    // resolved.
                    return new RpcMethodArguments();
                }
            }
        }

        return new RpcMethodArguments();
    }

}

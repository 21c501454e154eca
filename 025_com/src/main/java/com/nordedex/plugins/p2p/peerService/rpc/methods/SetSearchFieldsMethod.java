/*
 * Receives search fields a peer pushes for one of its shared folders. It splits the params into
 * leading path strings and trailing query fields, finds the roster entry for the sending account
 * and resource in the same way as SetDocumentCountMethod, and sets the fields on the folder at
 * that path. It pairs with the pushes sent by GetRemoteFoldersMethod's listener.
 */
package com.nordedex.plugins.p2p.peerService.rpc.methods;

import com.nordedex.geneious.publicapi.databaseservice.QueryField;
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

public class SetSearchFieldsMethod implements RpcHandler {
    public static final MethodName NAME = new MethodName("SetSearchFieldsMethod");
    private AccountSetService accountService;

    public String getName() {
        return NAME.name;
    }

    public SetSearchFieldsMethod(AccountSetService sharedFoldersService) {
        this.accountService = sharedFoldersService;
    }

    public RpcParams handle(JabberAccount from, String resource, RpcParams params) {
        Iterator<Object> it = params.iterator();
        // leading strings are the folder path, the remaining values are query fields
        List<String> pathComponents = new ArrayList<String>();
        // Null marks the end of the iterator. For example, params a, b, f1, f2 give the path [a,
        // b] and the fields [f1, f2], and params that start with a field give an empty path.
        Object next = it.hasNext() ? it.next() : null;
        while(next instanceof String) {
            pathComponents.add((String) next);
            next = it.hasNext() ? it.next() : null;
        }
        List<QueryField> queryFields = new ArrayList<QueryField>();
        // A null value inside the params ends the field list early, and a value that is neither a
        // String nor a QueryField throws ClassCastException.
        while(next != null) {
            queryFields.add((QueryField) next);
            next = it.hasNext() ? it.next() : null;
        }
        for(JabberAccountService account : accountService.getAccountServices()) {
            // Like SetDocumentCountMethod, the account is matched by reference to the sender's
            // instance.
            if(account.getAccount() == from) {
                List<RosterEntryService> childServices = new ArrayList<RosterEntryService>(account.getRosterEntryServices());
                for(RosterEntryService rosterEntryService : childServices) {
                    if(rosterEntryService.isInGeneiusClient() && JabberAccount.equalsIgnoringResource(rosterEntryService.getAvailableResource(), resource)) {
                        RemoteFolderService serviceAtPath = rosterEntryService.getServiceAtPath(pathComponents);
                        if(serviceAtPath != null) {
                            // The fields replace the folder's fields as an array, possibly empty
                            // when only a path was sent.
                            serviceAtPath.setSearchFields(queryFields.toArray(new QueryField[0]));
                        }
                        // Returns after the first matching roster entry, whether or not the path
                        // resolved.
                        return new RpcParams();
                    }
                }
            }
        }
        return new RpcParams();
    }
}

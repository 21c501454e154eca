/*
 * Keeps Jabber accounts in a hash set and persists them as child nodes of a Preferences root. load
 * creates one account per child node. save clears the root and writes each account under a node
 * named from its username, host and port.
 */
package com.nordedex.plugins.p2p.global;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class AccountSet implements Iterable {

    private Set accounts = new HashSet();

    public void load(Preferences root)
    {
        String[] ids;
        try
        {
            ids = root.childrenNames();
        }
        catch (BackingStoreException e)
        {
            Logs.d("Could not load stored accounts");
            return;
        }

        for(String id : ids)
        {
            JabberAccount account = new JabberAccount();
            account.load(root.node(id));
            add(account);
        }
    }

    public void save(Preferences root) throws BackingStoreException
    {
        root.clear();
        Iterator it = accounts.iterator();
        while (it.hasNext())
        {
            JabberAccount account = (JabberAccount)it.next();
            // For example, user bob on host chat.local at port 5222 is stored under
            // bob_chat.local_5222, so accounts with the same three values share one node.
            account.save(root.node(account.getUsername() + '_' + account.getHost() + '_' + account.getPort()));
        }
    }

    public Iterator iterator()
    {
        // The iterator is read-only, so its remove throws UnsupportedOperationException; changes
        // go through add and remove.
        return Collections.unmodifiableCollection(accounts).iterator();
    }

    public void add(JabberAccount account)
    {
        // Duplicates are decided by JabberAccount's equals and hashCode.
        accounts.add(account);
    }

    public boolean contains(JabberAccount account)
    {
        return accounts.contains(account);
    }

    public void remove(JabberAccount account)
    {
        accounts.remove(account);
    }
}

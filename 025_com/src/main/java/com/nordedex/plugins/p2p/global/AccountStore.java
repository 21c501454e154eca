/*
 * In-memory set of JabberAccounts backed by a Preferences node, with one child node per account.
 * loadAccounts fills the set from the child nodes. addAccount and removeAccount change only the
 * set. flushInBackground starts a thread that, while holding the node's lock, deletes every child
 * node, writes each account back and flushes.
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

/** Stores users accounts */
public class AccountStore implements Iterable<JabberAccount> {

    /**
     * A HashSet, so an account equal to one already held is not added twice.
     */
    private Set<JabberAccount> accounts = new HashSet<JabberAccount>();
    private final Preferences preferences;
    
    public AccountStore(Preferences preferences) {
        this.preferences = preferences;
    }

    public void loadAccounts() {
        String[] nodes;

        try {
            nodes = preferences.childrenNames();
        } catch (BackingStoreException e) {
            Logs.warning("Could not load stored accounts");
            return;
        }
        
        for (final String sub : nodes) {
            Preferences subPrefs = preferences.node(sub);

            // Child nodes without a "username" key are not read as accounts.
            if( subPrefs.get("username", null) == null )
                continue;

            // Each account gets both the parent node and its own child node.
            JabberAccount account = new JabberAccount(preferences, subPrefs);
            addAccount(account);
        }
    }

    public void saveAccounts(Preferences preferenceNode) throws BackingStoreException {
        // clear removes only this node's own keys, not its children; flushPreferences deletes the
        // children beforehand.
        preferenceNode.clear();
        for (JabberAccount account : accounts) {
            account.saveAccount(preferenceNode);
        }
    }

    public Iterator<JabberAccount> iterator() {
        // The iterator is read-only; calling remove on it throws UnsupportedOperationException.
        return Collections.unmodifiableCollection(accounts).iterator();
    }

    void addAccount(JabberAccount account) {
        accounts.add(account);
    }

    public boolean containsAccount(JabberAccount account) {
        return accounts.contains(account);
    }

    void removeAccount(JabberAccount account) {
        accounts.remove(account);
    }

    void flushInBackground(String flushPrefs) {
        // Each call starts a new thread named with the given text. The lock in flushPreferences
        // stops two flushes from interleaving.
        new Thread(flushPrefs){

            @Override
            public void run() {
                flushPreferences();
            }
        }.start();
    }

    private void flushPreferences() {
        synchronized (preferences) {
            try {
                // Every child node is deleted first so that removed accounts disappear from
                // storage, and then the current set is written and flushed.
                for (String child : preferences.childrenNames()) {
                    Preferences childPrefs = preferences.node(child);
                    childPrefs.removeNode();
                }
                saveAccounts(preferences);
                preferences.flush();
            } catch (BackingStoreException e) {
                Logs.warning("Could not save preferences");
            }
        }
    }

    public Preferences getPreferences() {
        return preferences;
    }
}

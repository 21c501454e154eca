/*
 * Fans every account event out to a list of child listeners, calling each child in the order it
 * was added. Because it is itself an AccountListener, the roster listener from the inherited
 * createRosterListener feeds roster events straight into all children.
 */
package com.nordedex.plugins.p2p.jabberAccount.listeners;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.Presence;

public final class CompositeAccountListener extends AccountListener implements Iterable<AccountListener> {

    /**
     * Copy-on-write list: each dispatch loop walks a snapshot, so listeners can be added during a
     * dispatch without a ConcurrentModificationException, and a newly added listener first hears
     * the next event.
     */
    private final Collection<AccountListener> listeners = new CopyOnWriteArrayList<AccountListener>();

    public Collection<AccountListener> getListeners() {
        // Read-only view over the live list; listeners added later show through it.
        return Collections.unmodifiableCollection(listeners);
    }

    public Iterator<AccountListener> iterator() {
        return getListeners().iterator();
    }

    public void addListener(AccountListener listener) {
        // No duplicate check is made, so a listener added twice is notified twice for each event.
        listeners.add(listener);
    }

    public void entryAdded(RosterEntry entry) {
        for(AccountListener listener : listeners) {
            // An exception from one child is not caught here, so the children after it miss that
            // event.
            listener.entryAdded(entry);
        }
    }

    public void entryDeleted(String jid) {
        for(AccountListener listener : listeners)
            listener.entryDeleted(jid);
    }

    public void entryUpdated(RosterEntry entry) {
        for(AccountListener listener : listeners)
            listener.entryUpdated(entry);
    }

    public void presenceChanged2(String jid, Presence presence) {
        for(AccountListener listener : listeners)
            listener.presenceChanged2(jid, presence);
    }

    public void onConnected() {
        for(AccountListener listener : listeners)
            listener.onConnected();
    }

    public void onDisconnected() {
        for(AccountListener listener : listeners)
            listener.onDisconnected();
    }

    public void onReconnecting() {
        for(AccountListener listener : listeners)
            listener.onReconnecting();
    }

    public void onConnectionError() {
        for(AccountListener listener : listeners)
            listener.onConnectionError();
    }

    public void onAuthenticated() {
        for(AccountListener listener : listeners)
            listener.onAuthenticated();
    }

    public void onRosterLoaded() {
        for(AccountListener listener : listeners)
            listener.onRosterLoaded();
    }

    public void presenceRemoved(String jid) {
        for(AccountListener listener : listeners)
            listener.presenceRemoved(jid);
    }
}

/*
 * Passes each AccountListener event on to every registered listener, in the order they were added.
 * Because it is itself an AccountListener, one instance can be given to code that expects a single
 * listener, including the inherited createRosterListener, whose roster events then reach all
 * registered listeners. The listeners are kept in a copy-on-write list, so they can be added or
 * removed while events are being dispatched.
 */
package unnamed;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.Presence;

/**
 * Contains a list of account listeners and passes events on to all of them.
 */
public final class CompositeAccountListener extends AccountListener implements Iterable<AccountListener> {
    /**
     * Each dispatch loop walks a snapshot of this list. A listener added or removed during an
     * event takes effect from the next event, and no ConcurrentModificationException arises.
     * Duplicates are kept, so a listener added twice is called twice per event.
     */
    private final Collection<AccountListener> listeners = new CopyOnWriteArrayList<AccountListener>();

    /**
     * Returns a read-only view over the live list, not a copy; calling remove through it or its
     * iterator throws UnsupportedOperationException.
     */
    public Collection<AccountListener> getListeners() {
        return Collections.unmodifiableCollection(listeners);
    }

    @Override
    public Iterator<AccountListener> iterator() {
        return getListeners().iterator();
    }

    public void addListener(AccountListener accountListener) {
        listeners.add(accountListener);

    }

    /**
     * Removes only the first occurrence that matches by equals.
     */
    public void removeListener(AccountListener accountListener) {
        listeners.remove(accountListener);
    }

    /**
     * With no listeners registered, this and every other event is simply dropped.
     */
    @Override
    public void entryAdded(RosterEntry entry) {
        for (AccountListener listener : listeners) {
            listener.entryAdded(entry);
        }
    }

    @Override
    public void entryDeleted(String jid) {
        for (AccountListener listener : listeners) {
            listener.entryDeleted(jid);
        }
    }

    @Override
    public void entryUpdated(RosterEntry entry) {
        for (AccountListener listener : listeners) {
            listener.entryUpdated(entry);
        }
    }

    @Override
    public void presenceChanged2(String jid, Presence presence) {
        for (AccountListener listener : listeners) {
            listener.presenceChanged2(jid, presence);
        }
    }

    @Override
    public void connected() {
        for (AccountListener listener : listeners) {
            listener.connected();
        }
    }

    @Override
    public void disconnected() {
        for (AccountListener listener : listeners) {
            listener.disconnected();
        }
    }

    @Override
    public void loggedIn() {
        for (AccountListener listener : listeners) {
            listener.loggedIn();
        }
    }

    @Override
    public void loggedOut() {
        for (AccountListener listener : listeners) {
            listener.loggedOut();
        }
    }

    @Override
    public void reconnecting() {
        for (AccountListener listener : listeners) {
            listener.reconnecting();
        }
    }

    @Override
    public void reconnected() {
        for (AccountListener listener : listeners) {
            listener.reconnected();
        }
    }

    @Override
    public void resourceUnavailable(String resourceJid) {
        for (AccountListener listener : listeners) {
            listener.resourceUnavailable(resourceJid);
        }
    }

}

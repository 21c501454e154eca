package com.nordedex.geneious.publicapi.utilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds only weak references, so being in this list never keeps an element from being
 * garbage-collected. Every method that touches the backing list is synchronized on this instance.
 */
public class WeakReferenceList<E> implements Iterable<E> {
    private List<WeakReference<E>> references = null;

    /**
     * Copies only the elements of the other list that are still reachable when the copy is made.
     */
    public WeakReferenceList(WeakReferenceList<E> other) {
        for (Object reference : other) {
            add((E) reference);
        }
    }

    public WeakReferenceList() {
    }


    /**
     * Store a weak reference to the specified object in this list. Once the specified object
     * is garbage-collected or removed with the {@link #remove(Object)} method, this list no longer returns it.
     *
     * @param o the object to be stored
     */
    public synchronized void add(E o) {
        WeakReference<E> reference = new WeakReference<E>(o);
        if (references == null) {
            references = new ArrayList<WeakReference<E>>();
        }
        references.add(reference);
    }

    /**
     * Removes every entry that refers to the same instance as o (compared with ==, not equals),
     * and also purges entries whose referent has been collected. Doing nothing on an empty list is
     * fine.
     */
    public synchronized void remove(E o) {
        if (references == null)
            return;
        int count = references.size();
        // The index only advances when nothing was removed, so the entry that shifts into slot i
        // is still checked.
        for (int i = 0; i < count; ) {
            E e = references.get(i).get();
            if (e == null || e == o) {
                references.remove(i);
                count--;
            } else {
                i++;
            }
        }
    }

    /**
     * Returns an iterator over a snapshot of strong references, so callers may add or remove while
     * iterating without concurrent modification. As a side effect it purges collected entries.
     */
    public synchronized Iterator<E> iterator() {
        List<E> list = new ArrayList<E>();
        int count = references == null ? 0 : references.size();
        for (int i = 0; i < count;) {
            E e = references.get(i).get();
            if (e == null) {
                references.remove(i);
                count--;
            } else {
                list.add(e);
                i++;
            }
        }
        return list.iterator();
    }

    /**
     * Not synchronized itself; it relies on iterator() taking the lock while the snapshot is
     * built.
     */
    public List<E> toList() {
        List<E> c = new ArrayList<E>();
        for (E e : this) {
            c.add(e);
        }
        return c;
    }
}

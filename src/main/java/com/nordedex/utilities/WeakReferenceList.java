/*
 * Holds objects through weak references, so listing them does not keep them reachable. The
 * synchronized add, remove and iterator methods share one list, and remove and iterator also prune
 * entries whose referents were collected. iterator returns a snapshot of the live objects, so
 * later changes to the list do not affect an iteration already under way.
 */
package com.nordedex.utilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Class to hold a list of objects using weak references
 *
 */
public class WeakReferenceList implements Iterable {
    public WeakReferenceList() {

    }

    public synchronized void add(Object object) {
        WeakReference ref = new WeakReference(object);
        references.add(ref);
    }

    public synchronized void remove(Object object) {
        int size = references.size();
        for (int i = 0; i < size; i++) {
            WeakReference ref = (WeakReference)references.get(i);

            Object referenced = ref.get();
            // Compares by identity and removes every matching entry, not just the first, along
            // with any cleared ones.
            if (referenced == null || referenced == object) {
                // Stepping i back re-examines the element that shifted into this slot; removing
                // index 2 of 5 moves the old index 3 there.
                references.remove(i);

                // Adjust our counters.
                i--;
                size--;
            }
        }
    }

    @Override
	public synchronized Iterator iterator() {
        List newList = new ArrayList();
        int size = references.size();
        for (int i = 0; i < size; i++) {
            WeakReference ref = (WeakReference)references.get(i);

            Object object = ref.get();
            if (object == null) {
                references.remove(i);

                // Adjust our counters.
                i--;
                size--;
            } else {
                newList.add(object);
            }
        }
        return newList.iterator();
    }

    public List toList() {
        List result = new ArrayList();
        for (Object o : this)
            result.add(o);
        return result;
    }

    private List references = new ArrayList();
}

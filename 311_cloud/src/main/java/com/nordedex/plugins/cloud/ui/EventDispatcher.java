/*
 * Fans each event out to registered listeners, and deferred listeners are always called after all
 * regular ones. The dispatcher is itself a Listener, so it can be subscribed to another dispatcher
 * to forward events.
 */
package com.nordedex.plugins.cloud.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EventDispatcher<T> implements Listener<T> {
    private final List<Listener<T>> listeners;
    private final List<Listener<T>> deferredListeners;

    /**
     * Copies only the regular listeners of the given dispatcher; its deferred listeners are not
     * carried over.
     */
    public EventDispatcher(EventDispatcher<T> currentDispatcher) {
        this(currentDispatcher.listeners);
    }

    public EventDispatcher() {
        this(Collections.emptyList());
    }

    private EventDispatcher(List<Listener<T>> listeners) {
        this.listeners = new ArrayList<>(listeners);
        deferredListeners = new ArrayList<>();
    }

    public synchronized void addListener(Listener<T> listener) {
        listeners.add(listener);
    }

    public synchronized void addDeferredListener(Listener<T> listener) {
        deferredListeners.add(listener);
    }

    /**
     * Removes one occurrence from each list, so a listener added twice is still called once
     * afterwards.
     */
    public synchronized void removeListener(Listener<T> listener) {
        listeners.remove(listener);
        deferredListeners.remove(listener);
    }

    public void fire(T event) {
        List<Listener<T>> listeners;
        synchronized (this) {
            // Takes a snapshot under the lock and calls listeners outside it. A listener may then
            // add or remove listeners during dispatch without a ConcurrentModificationException,
            // and such changes apply from the next event.
            listeners = new ArrayList<>(this.listeners);
            listeners.addAll(deferredListeners);
        }
        for (Listener<T> listener : listeners) {
            listener.onEvent(event);
        }
    }

    public synchronized int listenerCount() {
        return listeners.size() + deferredListeners.size();
    }

    @Override
    public void onEvent(T event) {
        fire(event);
    }
}

package com.nordedex.plugins.cloud.database;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.virion.jam.util.SimpleListener;

/**
 * Keeps track of pending retrieve callbacks and their state.
 */
public final class RetrieveRegistry {
    /**
     * Every compound check-then-act below also locks this map itself.
     */
    private final Map<RetrieveCallback, CallbackState> callbackStates = Collections.synchronizedMap(new HashMap<>());

    /**
     * Register a retrieve callback for later flushing.
     *
     * @param deregister A callback which is invoked when this registration is no longer needed.
     *
     * @return ``true`` if registration succeeds, ``false`` if the callback is not suitable for registration.
     */
    public boolean register(RetrieveCallback callback, String retrieveDescription, DeregisterCallback deregister) {
        // Invoked when the listener is deregistered; removes any associated state from the registry.
        SimpleListener onSuccess = () -> {
            callbackStates.remove(callback);
            deregister.onDeregister();
        };
        synchronized (callbackStates) {
            // Called under the lock so the state exists before any notify can see the callback.
            boolean isRegistered = callback.acceptsChangesAfterRetrieveCompletes(onSuccess);
            if (isRegistered) {
                callbackStates.put(callback, new CallbackState(retrieveDescription));
            }
            return isRegistered;
        }
    }

    /**
     * Register only a deregister callback, without tracking the retrieve callback's state.
     *
     * @param deregister A callback which is invoked when this listener is no longer needed.
     *
     * @return ``true`` if registration succeeds, ``false`` if the callback is not suitable for registration.
     */
    public boolean registerListener(RetrieveCallback callback, DeregisterCallback deregister) {
        return callback.acceptsChangesAfterRetrieveCompletes(deregister::onDeregister);
    }

    /**
     * Dispatch any events queued for the retrieve callback. Later events are dispatched to it directly.
     */
    public void flushPending(RetrieveCallback callback) {
        List<DispatchAction> pending;
        synchronized (callbackStates) {
            CallbackState callbackState = callbackStates.get(callback);
            if (callbackState == null) {
                return;
            }
            callbackState.flushed = true;
            // Copied and dispatched outside the lock so callbacks cannot deadlock with the
            // registry.
            pending = List.copyOf(callbackState.pending);
            callbackState.pending.clear();
        }
        for (DispatchAction event : pending) {
            event.dispatchFor(callback);
        }
    }

    public void notifyAdded(AnnotatedPluginDocument document, Map<String, Object> folderAttributes) {
        dispatchOrQueue(it -> it.add(document, folderAttributes));
    }

    public void notifyRemoved(AnnotatedPluginDocument document) {
        dispatchOrQueue(it -> it.remove(document));
    }

    /**
     * Notified when a registered retrieve callback is deregistered.
     */
    @FunctionalInterface
    public interface DeregisterCallback {
        void onDeregister();
    }

    @FunctionalInterface
    public interface DispatchAction {
        void dispatchFor(RetrieveCallback callback);
    }

    private static final class CallbackState {
        private boolean flushed = false;
        private final List<DispatchAction> pending = new ArrayList<>();
        private final String label;

        CallbackState(String retrieveDescription) {
            this.label = retrieveDescription;
        }
    }

    /**
     * Dispatch the event to flushed retrieve callbacks and queue it for those not flushed yet.
     */
    private void dispatchOrQueue(DispatchAction event) {
        List<RetrieveCallback> readyCallbacks = new ArrayList<>();
        synchronized (callbackStates) {
            // Iterates over a copy because a dispatched callback can deregister and remove itself
            // from the live map.
            for (Map.Entry<RetrieveCallback, CallbackState> entry : Map.copyOf(callbackStates).entrySet()) {
                RetrieveCallback callback = entry.getKey();
                CallbackState callbackState = entry.getValue();

                // Events queue in order until the first flush; after that each goes straight to
                // the callback.
                if (!callbackState.flushed) {
                    callbackState.pending.add(event);
                } else {
                    readyCallbacks.add(callback);
                }
            }
        }
        for (RetrieveCallback callback : readyCallbacks) {
            event.dispatchFor(callback);
        }
    }
}

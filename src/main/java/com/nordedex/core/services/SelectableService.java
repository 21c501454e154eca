package com.nordedex.core.services;

import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A service in the service tree that can be selected. Changes anywhere in the tree are announced
 * through {@link #GLOBAL_LISTENER} (also reachable as {@link #listeners}) to the registered
 * {@link Listener}s.
 */
public interface SelectableService extends ServiceNode {

    /**
     * Told about services changing anywhere in the service tree.
     */
    interface Listener {
        default void serviceStatusChanged(SelectableService service, GeneiousService.ServiceStatus oldStatus, GeneiousService.ServiceStatus newStatus) {
        }

        default void serviceAdded(SelectableService parent, SelectableService child) {
        }

        default void serviceRemoved(SelectableService parent, SelectableService child) {
        }

        default void serviceChanged(SelectableService parent, SelectableService child) {
        }
    }

    /**
     * The tree-wide event hub: keeps the ids of services still initializing and passes tree changes
     * on to the listeners.
     */
    final class Events {
        private final List<Listener> serviceListeners = new CopyOnWriteArrayList<Listener>();
        private final Set<String> initializing = new LinkedHashSet<String>();

        Events() {
        }

        public void addServiceListener(Listener listener) {
            serviceListeners.add(listener);
        }

        public void removeServiceListener(Listener listener) {
            serviceListeners.remove(listener);
        }

        public void setInitializing(String uniqueId, boolean isInitializing) {
            synchronized (initializing) {
                if (isInitializing) {
                    initializing.add(uniqueId);
                } else {
                    initializing.remove(uniqueId);
                }
            }
        }

        /**
         * @return the ids of the services still initializing
         */
        public Set<String> getInitializingServices() {
            synchronized (initializing) {
                return new LinkedHashSet<String>(initializing);
            }
        }

        /**
         * The child finished initializing and is now part of the tree.
         */
        public void childServiceInitialized(SelectableService parent, SelectableService child) {
            for (Listener listener : serviceListeners) {
                listener.serviceAdded(parent, child);
            }
        }

        /**
         * The service was taken out of the tree; it is no longer initializing.
         */
        public void serviceRemoved(SelectableService service) {
            setInitializing(service.getUniqueId(), false);
        }

        public void childServiceRemoved(SelectableService parent, SelectableService child) {
            for (Listener listener : serviceListeners) {
                listener.serviceRemoved(parent, child);
            }
        }

        public void statusChanged(SelectableService service, GeneiousService.ServiceStatus oldStatus, GeneiousService.ServiceStatus newStatus) {
            for (Listener listener : serviceListeners) {
                listener.serviceStatusChanged(service, oldStatus, newStatus);
            }
        }
    }

    Events GLOBAL_LISTENER = new Events();
    Events listeners = GLOBAL_LISTENER;

    void initialize();

    String getUniqueId();

    String getName2();

    boolean canShutdown();

    void shutdown();

    void setParent(SelectableService parent);

    List<SelectableService> getChildServices();

    /**
     * @param doesNotExistIsOK true to only return a panel that was already created (or null)
     */
    ServicePanel getPanel(boolean doesNotExistIsOK, ServiceMenuHost menuHost, MainFrameHelper frameHelper);

    void removeAllChildServices();

    void removeListenerRecursively(ServiceListener listener);

    /**
     * @return the node of this subtree that wraps the given service, or null
     */
    SelectableService findNode(GeneiousService service);

    boolean isSearchable();

    String getSearchableStatusMessage();

    default List<SelectableService> getChildren() {
        return getChildServices();
    }

    default boolean hasServicePanel() {
        return getPanel(true, null, null) != null;
    }

    /**
     * @param actionContext the {@link ServiceMenuHost} of the main window
     */
    default ServicePanel getServicePanel(ActionContext actionContext, MainFrameHelper frameHelper) {
        return getPanel(false, (ServiceMenuHost) actionContext, frameHelper);
    }

    /** Same as {@link #shutdown()}. */
    default void disable() {
        shutdown();
    }

    /** @return {@link #getService()} */
    default GeneiousService getGeneiousService() {
        return getService();
    }

    /** @return {@link #getSearchableStatusMessage()} */
    default String getSearchableMessage() {
        return getSearchableStatusMessage();
    }
}

package com.nordedex.core.services;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Icons;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A node of the service tree that wraps one GeneiousService: its status, icons, children, tree
 * listeners and panel. Changes anywhere in the tree are also announced through the shared
 * {@link Notifications}, reachable under several names ({@link #notifications}, {@link #Notifier},
 * {@link #registry}, {@link #listeners}, {@link #startupTracker}).
 */
public interface ServiceHandle extends ServiceNode {

    /**
     * Told about services changing anywhere in the service tree.
     */
    interface Listener {
        default void serviceStatusChanged(ServiceHandle handle, GeneiousService.ServiceStatus oldStatus, GeneiousService.ServiceStatus newStatus) {
        }

        default void serviceAdded(ServiceHandle parent, ServiceHandle child) {
        }

        default void serviceRemoved(ServiceHandle parent, ServiceHandle child) {
        }
    }

    /**
     * The tree-wide notifier. It keeps the ids of services still initializing, tells action
     * listeners when none are left, and passes tree changes on to {@link Listener}s. While
     * disabled (during startup and while services are swapped) nothing is passed on; enabling it
     * again tells the action listeners if no service is initializing.
     */
    final class Notifications {
        private final List<Listener> serviceListeners = new CopyOnWriteArrayList<Listener>();
        private final List<ActionListener> actionListeners = new CopyOnWriteArrayList<ActionListener>();
        private final Set<String> busyServices = new LinkedHashSet<String>();
        private volatile boolean enabled = false;

        Notifications() {
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
            if (enabled) {
                fireIfIdle();
            }
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void addListener(Listener listener) {
            serviceListeners.add(listener);
        }

        public void removeListener(Listener listener) {
            serviceListeners.remove(listener);
        }

        /**
         * Adds a listener told whenever notifications are enabled and no service is initializing;
         * if that is already the case it is told at once.
         */
        public void addActionListener(ActionListener listener) {
            actionListeners.add(listener);
            if (enabled && getUninitialisedServices().isEmpty()) {
                listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "servicesInitialized"));
            }
        }

        /** Same as {@link #addActionListener(ActionListener)}. */
        public void addReadyListener(ActionListener listener) {
            addActionListener(listener);
        }

        /**
         * Adds a listener told about tree changes and, through
         * {@link ServiceWrapper#selectionNotifier}, about the selected service changing.
         */
        public void addServiceListener(final ServiceListener listener) {
            addListener(listener);
            ServiceWrapper.selectionNotifier.addListener(new ServiceSelection.Listener() {
                @Override
                public void onServiceSelected(ServiceWrapper oldSelection, ServiceWrapper selected) {
                    listener.onServiceSelected(oldSelection, selected);
                }

                @Override
                public void onServiceDeselected(ServiceWrapper oldSelection, ServiceWrapper deselected) {
                    listener.onServiceUnselected(oldSelection, deselected);
                }
            });
        }

        public void removeActionListener(ActionListener listener) {
            actionListeners.remove(listener);
        }

        /**
         * @return the ids of the services that are still initializing
         */
        public Set<String> getUninitialisedServices() {
            synchronized (busyServices) {
                return new LinkedHashSet<String>(busyServices);
            }
        }

        /**
         * Records that the service with the given id started or finished initializing.
         */
        public void setServiceBusy(String uniqueId, boolean busy) {
            synchronized (busyServices) {
                if (busy) {
                    busyServices.add(uniqueId);
                } else {
                    busyServices.remove(uniqueId);
                }
            }
            if (!busy) {
                fireIfIdle();
            }
        }

        private void fireIfIdle() {
            if (!enabled || !getUninitialisedServices().isEmpty()) {
                return;
            }
            ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "servicesInitialized");
            for (ActionListener listener : actionListeners) {
                listener.actionPerformed(event);
            }
        }

        public void onChildAdded(ServiceHandle parent, ServiceHandle child) {
            if (enabled) {
                for (Listener listener : serviceListeners) {
                    listener.serviceAdded(parent, child);
                }
            }
        }

        /**
         * The child has been taken out of the tree; it is no longer initializing.
         */
        public void onChildDetached(ServiceHandle child) {
            setServiceBusy(child.getUniqueId(), false);
        }

        public void onChildRemoved(ServiceHandle parent, ServiceHandle child) {
            if (enabled) {
                for (Listener listener : serviceListeners) {
                    listener.serviceRemoved(parent, child);
                }
            }
        }

        public void onStatusChanged(ServiceHandle handle, GeneiousService.ServiceStatus oldStatus, GeneiousService.ServiceStatus newStatus) {
            if (enabled) {
                for (Listener listener : serviceListeners) {
                    listener.serviceStatusChanged(handle, oldStatus, newStatus);
                }
            }
        }
    }

    Notifications notifications = new Notifications();
    Notifications Notifier = notifications;
    Notifications registry = notifications;
    Notifications listeners = notifications;
    Notifications startupTracker = notifications;

    GeneiousService getService();

    /**
     * @return the colour of the service in the tree, or null for the default
     */
    Color getColor();

    void initialize();

    boolean isInitialized();

    String getUniqueId();

    String getName();

    String getDescription();

    String getHelp();

    String getServiceTreeLabel(boolean multiline, boolean allowHTML);

    GeneiousService.ServiceStatus getStatus();

    Icons getIcons();

    boolean canShutdown();

    void shutdown();

    void setParent(ServiceHandle parent);

    ServiceHandle getParent();

    List<? extends ServiceHandle> getChildren();

    /**
     * @return the children, after adding the listener, so that no child added meanwhile is missed
     */
    List<? extends ServiceHandle> getChildren(TreeListener listener);

    void addChild(ServiceHandle child);

    void removeChild(ServiceHandle child);

    void removeAllChildren();

    /**
     * Re-announces the current status to the listeners.
     */
    void refresh();

    void addListener(TreeListener listener);

    void removeListener(TreeListener listener);

    /**
     * Removes the listener from this node and all its descendants.
     */
    void removeListenerRecursive(TreeListener listener);

    ServicePanel createPanel(ActionContext actionContext, MainFrameHelper frameHelper);

    /**
     * @param existingOnly true to only return a panel that was already created (or null)
     */
    ServicePanel createPanel(boolean existingOnly, ActionContext actionContext, MainFrameHelper frameHelper);

    boolean isAvailable();

    boolean isSearchable();

    /**
     * @return the message given with the last change of whether the service is searchable
     */
    String getSearchableMessage();

    /**
     * @return the node of this subtree that wraps the given service, or null
     */
    ServiceHandle findNode(GeneiousService service);

    GeneiousAction getShowFolderSizeAction();

    /** @return {@link #isInitialized()} */
    default boolean isReady() {
        return isInitialized();
    }

    /** Same as {@link #initialize()}. */
    default void start() {
        initialize();
    }

    /** Same as {@link #shutdown()}. */
    default void deactivate() {
        shutdown();
    }

    /** Same as {@link #shutdown()}. */
    default void disable() {
        shutdown();
    }

    /** @return true if the panel has already been created */
    default boolean hasPanel() {
        return createPanel(true, null, null) != null;
    }

    default boolean hasServicePanel() {
        return hasPanel();
    }

    /** @return the panel, creating it if needed */
    default ServicePanel getPanel(ActionContext actionContext, MainFrameHelper frameHelper) {
        return createPanel(actionContext, frameHelper);
    }

    default ServicePanel getServicePanel(ActionContext actionContext, MainFrameHelper frameHelper) {
        return createPanel(actionContext, frameHelper);
    }

    /** @return the extra action offered on database folders */
    default GeneiousAction getDatabaseAction() {
        return getShowFolderSizeAction();
    }

    default void addServiceTreeListener(ServiceTreeListener listener) {
        addListener(listener);
    }

    default void removeServiceTreeListener(ServiceTreeListener listener) {
        removeListener(listener);
    }
}

package com.nordedex.core.services;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceWithPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base for service tree nodes whose children are also ServiceWrappers, adding the conveniences the
 * main window and service tree use. Subclasses implement the {@link ServiceHandle} methods.
 */
public abstract class ServiceWrapper implements ServiceHandle {

    /** The tree-wide notifier (the same object as {@link ServiceHandle#notifications}). */
    public static final Notifications Notifications = ServiceHandle.notifications;
    /** The tree-wide notifier (the same object as {@link ServiceHandle#notifications}). */
    public static final Notifications listenerRegistry = ServiceHandle.notifications;
    /** Tells listeners when the selected service changes. */
    public static final ServiceSelection selectionNotifier = new ServiceSelection();

    private final Map<Listener, TreeListener> serviceListeners = new HashMap<Listener, TreeListener>();

    /**
     * Walks service trees.
     */
    public static final class Traversal {
        private Traversal() {
        }

        /**
         * @return the root's descendants, depth first, preceded by the root itself if includeRoot
         */
        public static List<ServiceWrapper> all(ServiceWrapper root, boolean includeRoot) {
            List<ServiceWrapper> all = new ArrayList<ServiceWrapper>();
            if (root == null) {
                return all;
            }
            if (includeRoot) {
                all.add(root);
            }
            for (ServiceWrapper child : root.getChildren()) {
                all.addAll(all(child, true));
            }
            return all;
        }
    }

    @Override
    public abstract List<ServiceWrapper> getChildren();

    @Override
    public abstract ServiceWrapper getParent();

    /**
     * @return the children as service nodes
     */
    public List<ServiceNode> getChildServices() {
        return new ArrayList<ServiceNode>(getChildren());
    }

    /**
     * @return all descendants of this node, depth first
     */
    public List<ServiceWrapper> getAllServices() {
        return Traversal.all(this, false);
    }

    /**
     * @return the wrapper of the given service in this subtree, or null
     */
    public ServiceWrapper findWrapper(GeneiousService service) {
        ServiceHandle node = findNode(service);
        return node instanceof ServiceWrapper ? (ServiceWrapper) node : null;
    }

    /**
     * Tells the listener about status changes of this service and children added or removed.
     */
    public synchronized void addServiceListener(final Listener listener) {
        if (serviceListeners.containsKey(listener)) {
            return;
        }
        TreeListener adapter = new ServiceTreeListener.Adapter() {
            @Override
            public void childAdded(ServiceHandle parent, ServiceHandle child) {
                listener.serviceAdded(parent, child);
            }

            @Override
            public void childRemoved(ServiceHandle parent, ServiceHandle child) {
                listener.serviceRemoved(parent, child);
            }

            @Override
            public void statusChanged(ServiceHandle node, GeneiousService.ServiceStatus oldStatus, GeneiousService.ServiceStatus newStatus) {
                listener.serviceStatusChanged(node, oldStatus, newStatus);
            }
        };
        serviceListeners.put(listener, adapter);
        addListener(adapter);
    }

    public synchronized void removeServiceListener(Listener listener) {
        TreeListener adapter = serviceListeners.remove(listener);
        if (adapter != null) {
            removeListener(adapter);
        }
    }

    /**
     * @return true if the service shows its own panel (database services and services with a
     *         panel) rather than the default one
     */
    public boolean hasOwnPanel() {
        GeneiousService service = getService();
        return service instanceof DatabaseService || service instanceof GeneiousServiceWithPanel;
    }

    public ServicePanel createServicePanel(ActionContext actionContext, MainFrameHelper frameHelper) {
        return createPanel(actionContext, frameHelper);
    }

    public String getHelpText() {
        return getHelp();
    }

    public String getLabel(boolean multiline, boolean allowHTML) {
        return getServiceTreeLabel(multiline, allowHTML);
    }

    public String getToolTipText() {
        return getDescription();
    }

    /**
     * @return true once the service has been initialized
     */
    public boolean isEnabled() {
        return isInitialized();
    }

    /** @return the action offered on writable database folders */
    public GeneiousAction getWriteAction() {
        return getShowFolderSizeAction();
    }

    /** Shuts the service down. */
    public void dispose() {
        shutdown();
    }

    public String toDebugString() {
        return getName() + " [" + getUniqueId() + ", " + getStatus() + (isInitialized() ? "" : ", not initialized") + "]";
    }
}

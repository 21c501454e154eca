package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <p>A service shown in the Geneious service tree.</p>
 * <p>Geneious services report their {@link ServiceStatus status} through their {@link GeneiousServiceListener}, may
 * have child services and may be restricted to the Pro version (see {@link #isProOnly()}).</p>
 */
public abstract class GeneiousService {


    /**
     * @return A unique id for this GeneiousService. This will be used to identify the service and should therefore never change.
     */
    public abstract String getUniqueID();

    /**
     * @return The display name of this GeneiousService.
     */
    public abstract String getName();

    /**
     * @param expanded If true, the returned label should be that shown when the service node is expanded
     * @param showAdditionalInformation If true additional information next to the label of the node may be appropriate. For instance show the number of children when the node is collapsed.
     * @return the String that will be used to label this GeneiousService in the navigation tree, or null to use {@link #getName()}.
     */
    public String getServiceTreeLabel(boolean expanded, boolean showAdditionalInformation) {
        return null;
    }

    /**
     * @return A description of this GeneiousService.
     */
    public abstract String getDescription();

    /**
     * Gets the full path of this service
     * @return The full path of this service in the navigation tree
     */
    public final String getFullPath() {
        // A service with no parent is the root and always has an empty path. A service directly
        // under the root gets just its own label, and deeper services join labels with "/", for
        // example "A/B" for B under A under the root.
        GeneiousService parent = getParentService();
        if(parent == null) {
            return "";
        }
        String parentPath = parent.getFullPath();
        if(parentPath.length() > 0) {
            parentPath += "/";
        }
        // The expanded form of the tree label is used. When the label is null, the name is used
        // instead.
        String myLabel = getServiceTreeLabel(true, false);
        if(myLabel == null) {
            myLabel = getName();
        }

        return parentPath+ myLabel;
    }
    
    /**
     * @return help for this GeneiousService.
     */
    public abstract String getHelp();

    /**
     * Returns information about this GeneiousService's appearance. Changes to the icons may be
     * {@link com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener#iconsChanged() broadcast}
     * through the service's listener.
     *
     * @return this GeneiousService's {@link Icons}.
     */
    public abstract Icons getIcons();


    /**
     * Returns a list of actions ({@link GeneiousAction}s) to perform when a GeneiousService is the top-most
     * selected node in the tree.
     *
     * @return a list of actions to perform when a GeneiousService is selected.  Cannot be null, empty list means no actions
     */
    public List<GeneiousAction> getActionsAlwaysEnabled() {
        return Collections.emptyList();
    }

    /**
     * Returns a list of all actions ({@link GeneiousAction}s) that will be enabled in the main Geneious menu when
     * this GeneiousService is selected in the Nav tree.
     *
     * @return a list of actions to perform when a GeneiousService is selected.  Cannot be null, empty list means no actions
     */
    public List<GeneiousAction> getActionsEnabledWhenServiceSelected() {
        return Collections.emptyList();
    }


    /**
     * The current status of the service - according to Geneious.
     */
    public enum ServiceStatus {
        /** The service is available for use. */
        AVAILABLE,
        /** The service is busy with other tasks. */
        BUSY,
        /** The service is not available. */
        UNAVAILABLE
    }

    /**
     * This method is an indication to the GeneiousService that it should perform its initialization. The listener
     * passed in should be used to set the GeneiousService's {@link ServiceStatus}. If no status is set during this
     * call, the service is made {@link ServiceStatus#AVAILABLE AVAILABLE} once it returns.
     *
     * <p>It is advisable to not perform any heavy initialization in the constructor of a GeneiousService; do
     * any lengthy set up in this method instead.
     * </p>
     *
     * @param listener the listener used to communicate changes in status and child services
     * @see com.nordedex.geneious.publicapi.plugin.GeneiousService#getGeneiousServiceListener() 
     */
    protected void initialize(GeneiousServiceListener listener) {}

    /**
     * Keeps references to all the children of this service. Used by {@link #getChildServices()} and by the listener for
     * removing the parent reference from the child.
     */
    private final List<GeneiousService> children = Collections.synchronizedList(new ArrayList<GeneiousService>());


    /**
     * This wrapper is the listener that initialize and subclasses are given. It updates this
     * service's own parent, children and status state first, and then forwards the event to every
     * registered listener.
     */
    private GeneiousServiceListenerWrapper listeners = new GeneiousServiceListenerWrapper() {
        @Override
        public void childServiceAdded(GeneiousService service) {
            // A service can have only one parent. Adding a service that is already attached
            // anywhere throws, and that includes adding it a second time to this same parent.
            if(service.parentService != null) {
                throw new IllegalArgumentException("service " + service.getName() + " already has parent service " + service.parentService.getName());
            }
            // The parent link is set before the listeners are notified, so getParentService and
            // getFullPath already give the new values inside their callbacks.
            service.parentService = GeneiousService.this;
            children.add(service);
            super.childServiceAdded(service);
        }

        @Override
        public void childServiceRemoved(GeneiousService service) {
            // Removing a service that is not a child of this one does nothing, and nothing is
            // broadcast.
            if(service.parentService != GeneiousService.this) {
                return;
            }
            service.parentService = null;
            children.remove(service);
            super.childServiceRemoved(service);
        }

        @Override
        public void statusChanged(ServiceStatus newStatus) {
            // The flag tells initializeService that a status was reported, so it will not
            // overwrite it with AVAILABLE. The status is stored before the broadcast, so listeners
            // that call getStatus see the new value.
            synchronized (statusLock) {
                statusChangedByService = true;
                status = newStatus;
            }
            super.statusChanged(newStatus);
        }
    };

    private final Object statusLock = new Object();
    /**
     * The status stays UNAVAILABLE until initialize or initializeService reports one.
     */
    private ServiceStatus status = ServiceStatus.UNAVAILABLE;
    private boolean statusChangedByService = false;

    /**
     * The latest status passed to the service's listener is taken to be the current status.
     *
     * @param returnUnavailableIfLicensePreventsUsage if true, UNAVAILABLE is returned for a Pro only service when
     * the application is not a Pro version
     * @return the current status of this GeneiousService.
     */
    public ServiceStatus getStatus(boolean returnUnavailableIfLicensePreventsUsage) {
        // When asked for, the license check overrides the stored status: a Pro only service
        // reports UNAVAILABLE in a non-Pro application whatever status it last set.
        if(returnUnavailableIfLicensePreventsUsage && isProOnly()&&!License.isProVersion()) {
            return ServiceStatus.UNAVAILABLE;

        }
        synchronized (statusLock) {
            return status;
        }
    }

    /**
     * Adds the given listener and calls {@link #initialize}. If initialize did not report a status, the service is
     * made available and the change is broadcast.
     *
     * @param listener the listener to add to this service
     */
    public final void initializeService(GeneiousServiceListener listener) {
        // The listener is added before initialize runs, so it receives any status or child events
        // fired during initialization.
        listeners.addListener(listener);
        initialize(listeners);
        // initialize may not have broadcast any status changes; if it hasn't then make the service available.
        ServiceStatus statusChangeToFire = null;
        // The check and the default are done under the same lock that statusChanged uses. The
        // event is fired after the lock is released, so listeners are never called while the lock
        // is held.
        synchronized (statusLock) {
            if(!statusChangedByService) {
                status = ServiceStatus.AVAILABLE;
                statusChangeToFire = status;
            }
        }
        if(statusChangeToFire != null) {
            listeners.statusChanged(statusChangeToFire);
        }
    }

    /**
     * Should only be called by GeneiousService implementations to get the listener used to communicate changes in
     * status, child services, etc. Changes are forwarded to all listeners registered with this service.
     *
     * @return this GeneiousService's GeneiousServiceListener.
     */
    protected GeneiousServiceListener getGeneiousServiceListener() {
        return listeners;
    }


    /**
     * Child services are registered through {@link GeneiousServiceListener#childServiceAdded} on this service's listener.
     * @return the currently active child services.
     */
    public final List<GeneiousService> getChildServices() {
        // Copying iterates the synchronized list, which needs the list's own lock. The returned
        // copy does not follow later additions or removals.
        synchronized(children) {
            return new ArrayList<GeneiousService>(children);
        }
    }

    /**
     * The field is volatile because it is written by the parent's listener and may be read from
     * other threads.
     */
    private volatile GeneiousService parentService = null;

    /**
     * @return The parent service or null if there is none
     */
    public final GeneiousService getParentService() {
        return parentService;
    }

    /**
     * Adds a GeneiousServiceListener to get change events specific to this GeneiousService.
     *
     * @param listener the GeneiousServiceListener to add.
     * @see GeneiousServiceListener
     */
    public final void addGeneiousServiceListener(GeneiousServiceListener listener) {
        listeners.addListener(listener);
    }

    /**
     * Removes a GeneiousServiceListener.
     *
     * @param listener the GeneiousServiceListener to remove.
     */
    public final void removeGeneiousServiceListener(GeneiousServiceListener listener) {
        listeners.removeListener(listener);
    }

    /**
     * @return whether the current service can be shutdown.
     */
    public boolean canShutdown() {
        return true;
    }

    /**
     * Shuts this GeneiousService down by calling {@link #_shutdown()}. Only the first call performs the shutdown;
     * every call waits until the shutdown has finished before returning.
     */
    public final void shutdown() {

        // getAndSet lets exactly one caller run _shutdown, even when several threads call shutdown
        // at the same time.
        if(!hasStartedShuttingDown.getAndSet(true)) {
            _shutdown();
            hasFinishedShuttingDown.set(true);
        }

        //Ensure that shutdown doesn't return until the service has shutdown, even if another thread is doing it.
        while(!hasFinishedShuttingDown.get()) {
            ThreadUtilities.sleep(50);
        }
    }

    /**
     * This hook for subclasses runs at most once, from the first call to shutdown.
     */
    protected void _shutdown() {

    }

    private final AtomicBoolean hasFinishedShuttingDown = new AtomicBoolean(false);
    private final AtomicBoolean hasStartedShuttingDown = new AtomicBoolean(false);
    /**
     * Will return true if this service has had shutdown() called, or if it is in the process of shutting down, or the
     * parent service has either started or completed shutting down.
     * @return True if this service is shutting down/has shutdown, false if it is still active.
     */
    public final boolean hasShutdownOrStartedShuttingDown() {
        GeneiousService parentService = getParentService();
        // The check walks up the parent chain, so shutting down any ancestor marks the whole
        // subtree as shutting down.
        return hasStartedShuttingDown.get() || (parentService != null && parentService.hasShutdownOrStartedShuttingDown());
    }


    public GeneiousPreferences getPreferences() {
        return null;
    }


    /**
     * This fans each event out to a snapshot of the registered listeners.
     */
    private static class GeneiousServiceListenerWrapper implements GeneiousServiceListener {

        private List<GeneiousServiceListener> listeners = new ArrayList<GeneiousServiceListener>();

        /**
         * Listeners are iterated over a copy taken under the lock. A listener can then add or
         * remove listeners during a callback, and callbacks run without the lock held.
         */
        private synchronized List<GeneiousServiceListener> getListeners() {
            return new ArrayList<GeneiousServiceListener>(listeners);
        }

        public synchronized void addListener(GeneiousServiceListener listener) {
            listeners.add(listener);
        }

        public synchronized void removeListener(GeneiousServiceListener listener) {
            listeners.remove(listener);
        }

        public void statusChanged(ServiceStatus newStatus) {
            for (GeneiousServiceListener listener : getListeners()) {
                listener.statusChanged(newStatus);
            }
        }

        public void nameChanged() {
            for (GeneiousServiceListener listener : getListeners()) {
                listener.nameChanged();
            }
        }

        public void serviceTreeLabelChanged() {
            for (GeneiousServiceListener listener : getListeners()) {
                listener.serviceTreeLabelChanged();
            }
        }

        public void iconsChanged() {
            for (GeneiousServiceListener listener : getListeners()) {
                listener.iconsChanged();
            }
        }

        public void childServiceAdded(GeneiousService service) {
            for (GeneiousServiceListener listener : getListeners()) {
                listener.childServiceAdded(service);
            }
        }

        public void setMessage(String message) {
            for (GeneiousServiceListener listener : getListeners()) {
                listener.setMessage(message);
            }
        }


        public void childServiceRemoved(GeneiousService service) {
            for (GeneiousServiceListener listener : getListeners()) {
                listener.childServiceRemoved(service);
            }
        }
    }

    /**
     * @return true if this service can only be used in the Pro version of the application.
     */
    public boolean isProOnly() {
        return false;
    }

    /**
     * Used to signal whether a service should be shown in service tree.
     * @return boolean, if service should be shown in the service tree
     */
    public boolean showInServiceTree() {
        return true;
    }
}

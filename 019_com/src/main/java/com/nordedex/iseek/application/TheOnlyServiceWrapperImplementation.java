/*
 * Adapts one GeneiousService to the Service interface and places it as a node in a tree of
 * services. The constructor checks the service's name, description and unique id, and rejects an
 * id that ServiceManager already knows. initialize then attaches a listener to the wrapped
 * service; that listener feeds status, name, icon and child events into this wrapper's state and
 * on to its own ServiceListeners. Child wrappers sit in the `services` list, guarded by the
 * wrapper's lock. Notifications are queued through Utils.invokeLaterReal on a copy of the listener
 * list, and the panel is built lazily and then cached.
 */
package com.nordedex.iseek.application;

import ca.odell.glazedlists.event.ListEvent;
import ca.odell.glazedlists.event.ListEventListener;

import com.nordedex.core.documents.DocumentList;
import com.nordedex.core.services.ServiceContext;
import com.nordedex.core.services.ServiceListener;
import com.nordedex.core.services.ServiceManager;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.Service;
import com.nordedex.core.services.ServiceViewController;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceWithPanel;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.iseek.databasepanel.DatabaseServiceModel;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.plugin.DefaultServicePanel;
import com.nordedex.iseek.plugin.GeneiousServicePanelWrapper;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.virion.jam.util.SimpleListener;

import unnamed.Task;
import unnamed.TaskRunner;

public class TheOnlyServiceWrapperImplementation implements Service, Comparable<Service> {

    /**
     * Builds the sort key for compareTo: writable database services get " AAA" in front and the
     * server connection service gets " AA". The leading space puts both ahead of names that start
     * with a letter or digit. Example: a writable "Local" becomes " AAALocal" and a server
     * "Shared" becomes " AAShared"; ignoring case, the fourth characters 'A' and 'S' put Local
     * first.
     */
    private String comparableName() {
        String name = service.getName();
        if(service instanceof WritableDatabaseService) {
            return " AAA" + name;
        } else if(service.getUniqueID().equals("ServerDatabaseConnectionService")) {
            return " AA" + name;
        }
        return name;
    }

    /**
     * The argument must be an instance of this class; any other Service implementation fails the
     * cast with ClassCastException.
     */
    public int compareTo(Service service) {
        TheOnlyServiceWrapperImplementation other = (TheOnlyServiceWrapperImplementation)(service);
        return comparableName().compareToIgnoreCase(other.comparableName());
    }


    /**
     * Cached panel; it stays null until getServicePanel is called with existingOnly false, and
     * after that it is returned unchanged.
     */
    private ServicePanel servicePanel = null;
    private final GeneiousService service;

    private Icons icons;
    /**
     * Set by the wrapped service's statusChanged callback; initialize reads it to decide whether
     * to default to AVAILABLE.
     */
    private boolean statusChangedByGeneiousService = false;
    /**
     * Updated by the database listener registered in initialize and copied into the panel when the
     * panel is first built.
     */
    private boolean currentlySearchable = true;
    private String searchableMessage = null;
    /**
     * Held so that shutdown can pass the same object to removeWeakLicenseTypeChangeListener; the
     * field also keeps a reference to it.
     */
    private SimpleListener licenseTypeChangeListener;

    private final String uniqueId;

    /**
     * Validates in order: name, description, then id. A second wrapper for an id that
     * ServiceManager can already find throws RuntimeException, so childServiceAdded fails for a
     * repeated child id.
     */
    public TheOnlyServiceWrapperImplementation(final GeneiousService service) {
        if (service.getName() == null) {
            throw new NullPointerException("GeneiousService cannot return null from getName().  Guilty service: " + service.getClass().getName());
        }
        if (service.getDescription() == null) {
            throw new NullPointerException("GeneiousService cannot return null from getDescription().  Guilty service: " + service.getClass().getName());
        }
        uniqueId = service.getUniqueID();
        if(uniqueId == null) {
            throw new NullPointerException("GeneiousService cannot return null from getUniqueID().  Guilty service: " + service.getClass().getName());
        } else {
            Service existing = ServiceManager.findService(uniqueId);
            if(existing != null) {
                throw new RuntimeException("Service already exists with id: " + uniqueId);
            }
        }
        this.service = service;
    }

    public GeneiousService getInternalService() {
        return service;
    }

    private boolean initialised = false;

    GeneiousServiceListener serviceListener;

    /**
     * Must run off the dispatch thread, as asserted before initializeService. Both listeners are
     * created before that call, so status or searchability reported during initialization is
     * captured.
     */
    public void initialize() {
        // Under performance testing, only local database services and ISeekServices are
        // initialized; the others return here with `initialised` false and status UNAVAILABLE.
        if(Utils.isPerformanceTesting() &&
                !service.getClass().getName().contains("LocalDatabaseService") &&
                !(service instanceof ISeekServices))
        {
            Logs.warning("Special test code: Not initializing service " + service.getName());
            return;
        }
        if (service instanceof DatabaseService) {
            DatabaseService databaseService = (DatabaseService)service;
            databaseService.addDatabaseServiceListener(new DatabaseServiceListener() {
                public void searchableStatusChanged(boolean searchable, String message) {
                    currentlySearchable = searchable;
                    searchableMessage = message;
                }
            });
        }
        this.serviceListener = new GeneiousServiceListener() {
            public void setMessage(String message) {
            }

            // realStatus keeps the service's own status apart from `status`, which the pro-only
            // license handling may force to UNAVAILABLE.
            public void statusChanged(GeneiousService.ServiceStatus newStatus) {
                statusChangedByGeneiousService = true;
                realStatus = newStatus;
                fireStatusChanged(newStatus);
            }

            public void serviceTreeLabelChanged() {
                fireStatusChanged();
            }

            public void nameChanged() {
                TheOnlyServiceWrapperImplementation.this.nameChanged();
            }

            public void iconsChanged() {
                synchronized(TheOnlyServiceWrapperImplementation.this) {
                    icons = null;
                }
                fireStatusChanged();
            }

            public void childServiceAdded(GeneiousService childService) {
                Service childw = new TheOnlyServiceWrapperImplementation(childService);
                addService(childw);
            }

            public void childServiceRemoved(GeneiousService childService) {
                TheOnlyServiceWrapperImplementation.this.childServiceRemoved(childService);
            }
        };
        Utils.assertIsNotDispatchThread();
        service.initializeService(serviceListener);
        initialised = true;

        // Pro-only services follow license changes: with a pro license the remembered realStatus
        // is fired, otherwise UNAVAILABLE. serviceTreeLabelChanged then fires the current status
        // again so labels refresh.
        if(service.isProOnly()) {
            licenseTypeChangeListener = new SimpleListener() {
                public void objectChanged() {
                    boolean proVersion = License.isProVersion();
                    fireStatusChanged(proVersion ? realStatus : GeneiousService.ServiceStatus.UNAVAILABLE);
                    serviceListener.serviceTreeLabelChanged();
                }
            };
            License.addWeakLicenseTypeChangeListener(licenseTypeChangeListener);
        }
        // If the service reported no status during initializeService, AVAILABLE is assumed.
        // Otherwise the recorded status is fired again. For a pro-only service without a pro
        // license, fireStatusChanged ignores AVAILABLE, so `status` stays UNAVAILABLE.
        if(!statusChangedByGeneiousService) {
            fireStatusChanged(GeneiousService.ServiceStatus.AVAILABLE);
            realStatus = GeneiousService.ServiceStatus.AVAILABLE;
        } else {
            fireStatusChanged();
        }
    }

    /**
     * The copy is taken under the lock so the queued loop is not affected by listeners added or
     * removed later; `parent` is null for a wrapper never passed to another wrapper's addService.
     */
    private synchronized void nameChanged() {
        final ArrayList<ServiceListener> copy = new ArrayList<ServiceListener>(listeners);
        Utils.invokeLaterReal(new Runnable() {
            public void run() {
                for (ServiceListener listener : copy) {
                    listener.serviceRenamed(parent, TheOnlyServiceWrapperImplementation.this);
                }
            }
        });
    }

    /**
     * Matches by identity on the wrapped service and removes only the first matching child.
     */
    private synchronized void childServiceRemoved(GeneiousService childService) {
        for (Service service : services) {
            if (service.getInternalService() == childService) {
                removeService(service);
                return;
            }
        }
    }

    /**
     * Returns false if the wrapped service or any direct child refuses. Children that are wrappers
     * of this class check their own subtrees the same way.
     */
    public synchronized boolean canShutdown() {
        if(!service.canShutdown()) {
            return false;
        } else {
            for(Service s : services) {
                if(!s.canShutdown()) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Shuts down non-writable children first, then writable database children, and the wrapped
     * service last. Iterating over copies keeps removals during child shutdown from disturbing the
     * loops.
     */
    public synchronized void shutdown() {
        if(licenseTypeChangeListener != null) {
            License.removeWeakLicenseTypeChangeListener(licenseTypeChangeListener);
        }
        List<Service> servicesCopy = new ArrayList<Service>(services);
        for(Service s : servicesCopy) {
            if (!(s.getInternalService() instanceof WritableDatabaseService)) {
                s.shutdown();
            }
        }
        for(Service s : servicesCopy) {
            if (s.getInternalService() instanceof WritableDatabaseService) {
                s.shutdown();
            }
        }
        service.shutdown();
    }

    public String getName() {
        return service.getName();
    }

    public String getDescription()
    {
        return service.getDescription();
    }

    /**
     * Falls back to the service name when no label is given and applies the pro-only decoration.
     * For an initialised, available, non-browsable database service with an existing panel, it
     * appends the document count: "Results" with 12 documents becomes "Results (12)", and a count
     * of zero adds nothing.
     */
    public String getServiceTreeLabel(boolean isSelected, boolean isExpanded) {
        String label = service.getServiceTreeLabel(isSelected, isExpanded);
        if(label == null) {
            label = service.getName();
        }
        if(service.isProOnly()) {
            label = License.proOnlyName(label);
        }

        if(initialised && getStatus() == GeneiousService.ServiceStatus.AVAILABLE && (service instanceof DatabaseService) && !((DatabaseService)service).isBrowsable()) {
            // existingOnly is true, so no panel is built just to draw a label; a DatabaseService
            // always gets a DatabaseServicePanel in getServicePanel, so the cast holds.
            DatabaseServicePanel panel = (DatabaseServicePanel)getServicePanel(true, null, null);
            if(panel != null) {
                DocumentList allDocuments = panel.getAllDocuments();
                int docCount = (allDocuments == null) ? 0 : allDocuments.size();
                if(docCount != 0) {
                    label += " (" + docCount + ')';
                }
            }
        }

        return label;
    }

    public String getHelp() {
        return service.getHelp();
    }

    public GeneiousService.ServiceStatus getStatus() {
        return status;
    }



    public static GeneiousService getInternalService(Service service){
        return service.getInternalService();
    }

    public void setParent(Service parent) {
        this.parent = parent;
    }

    public synchronized List<Service> getChildServices() {
        return new ArrayList<Service>(services);
    }

    /**
     * The snapshot is taken before the listener is added, and under the same lock, so the listener
     * sees every child added after the returned list. The listener is attached to this wrapper
     * only, not to its children.
     */
    public synchronized List<Service> getChildServices(ServiceListener listener) {
        List<Service> copy = new ArrayList<Service>(services);
        if (listener != null) {
            addServiceListener(listener);
        }
        return copy;
    }

    public Service getParentService() {
        return parent;
    }

    public String toString() {
        return getName();
    }

    /**
     * The contains check and add share one lock, so the same child cannot be added twice. Listener
     * notification, registry and initialization run outside the lock.
     */
    public void addService(final Service service) {
        synchronized(this) {
            if (services.contains(service)) {
                return;
            }
            services.add(service);
            service.setParent(this);
        }
        ISeekServices.potentiallyAddToLocalDatabases(service.getInternalService());
        final ArrayList<ServiceListener> copy = new ArrayList<ServiceListener>(listeners);
        Utils.invokeLaterReal(new Runnable() {
            public void run() {
                for (ServiceListener listener : copy) {
                    listener.serviceAdded(TheOnlyServiceWrapperImplementation.this, service);
                }
            }
        });
        // The name is registered with true before initialization starts; the queued call inside
        // the task registers false once initialize has returned.
        ServiceRegistry.registerServiceName(service.getWrapperUniqueId(), true);

        // Runs the child's initialize inside a Task, which keeps it off the calling thread as
        // initialize requires.
        TaskRunner.runImmediately(new Task(service.getName(), "Initializing", Task.HIGH) {
            @Override
            protected Result performTask() {
                service.initialize();
                Utils.invokeLater(new Runnable() {
                    public void run() {
                        ServiceRegistry.registerServiceName(service.getWrapperUniqueId(), false);
                    }
                });
                // ServiceRegistry hears about the child only after its initialize has finished,
                // unlike the ServiceListeners notified above.
                ServiceRegistry.fireServiceAdded(TheOnlyServiceWrapperImplementation.this, service);
                return COMPLETED;
            }
        });
    }

    /**
     * Empties the child's own subtree first, so every descendant is removed and announced.
     * Listener and registry notifications happen only when the service was actually in this
     * wrapper's list.
     */
    public synchronized void removeService(Service service) {
        service.removeAllServices();
        ISeekServices.potentiallyRemoveFromLocalDatabases(service.getInternalService());
        final ArrayList<ServiceListener> copy = new ArrayList<ServiceListener>(listeners);
        if(services.remove(service)) {
            ServiceRegistry.registerServiceName(service.getWrapperUniqueId(), false);

            Utils.invokeLaterReal(new Runnable() {
                public void run() {
                    for (ServiceListener listener : copy) {
                        listener.serviceRemoved(TheOnlyServiceWrapperImplementation.this, service);
                    }
                    ServiceRegistry.fireServiceRemoved(TheOnlyServiceWrapperImplementation.this, service);
                }
            });
        }
    }

    public synchronized void removeAllServices() {
        // Iterates over a copy because removeService modifies `services`.
        for (Service service : new ArrayList<Service>(services)) {
            removeService(service);
        }
    }

    public synchronized void fireStatusChanged() {
        fireStatusChanged(getStatus());
    }

    /**
     * When the license is not pro, a pro-only service accepts only UNAVAILABLE and other statuses
     * are dropped with `status` unchanged. oldStatus is captured under the lock so queued
     * listeners receive the exact transition.
     */
    public synchronized void fireStatusChanged(final GeneiousService.ServiceStatus newStatus) {
        if(License.isProVersion() || !this.service.isProOnly() || newStatus == GeneiousService.ServiceStatus.UNAVAILABLE) {
            final GeneiousService.ServiceStatus oldStatus = status;
            status = newStatus;
            final ArrayList<ServiceListener> copy = new ArrayList<ServiceListener>(listeners);
            Utils.invokeLaterReal(new Runnable() {
                public void run() {
                    for (ServiceListener listener : copy) {
                        listener.serviceChanged(TheOnlyServiceWrapperImplementation.this, oldStatus, newStatus);
                    }
                    ServiceRegistry.fireServiceChanged(TheOnlyServiceWrapperImplementation.this, oldStatus, newStatus);
                }
            });
        }
    }

    public synchronized void addServiceListener(ServiceListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeServiceListener(ServiceListener listener) {
        listeners.remove(listener);
    }

    /**
     * Walks the tree depth first using snapshots of each child list.
     */
    public void removeServiceListenerRecursive(ServiceListener listener) {
       removeServiceListener(listener);
        for(Service child : getChildServices()) {
            child.removeServiceListenerRecursive(listener);
        }
    }

    /**
     * Loaded lazily and cleared by iconsChanged. A null result, or one without a 16-pixel icon,
     * falls back to the standard folder icons.
     */
    public Icons getIcons() {
        if(icons != null) {
            return icons;
        }
        synchronized(this) {
            icons = service.getIcons();
            if (icons == null || icons.getIcon16() == null) {
                icons = StandardIcons.folder.getIcons();
            }
            return icons;
        }
    }

    public boolean isInitialised() {
        return initialised;
    }

    public String getWrapperUniqueId() {
        return uniqueId;
    }

    public ServicePanel getServicePanel(ServiceContext context, ServiceViewController viewController) {
        // The context must be a MenuHelper, or the cast throws ClassCastException.
        return getServicePanel(false, (MenuHelper)context, viewController);
    }

    /**
     * @param existingOnly If false, builds the ServicePanel object if it doesn't already exist.  If true, only the existing ServicePanel is returned.
     * @param helper The menu helper to be used in the DatabaseServicePanel
     * @param viewController The view controller to be used in the DatabaseServicePanel
     * @return the existing, or newly created ServicePanel
     */
    public ServicePanel getServicePanel(boolean existingOnly, MenuHelper helper, ServiceViewController viewController) {
        // Once built, the cached panel is returned whatever arguments are passed, so the helper
        // and view controller given at first creation stay in use.
        if(servicePanel != null) {
            return servicePanel;
        }
        if(existingOnly) {
            return null;
        }

        if (service instanceof DatabaseService) {
            DatabaseService dbService = (DatabaseService)service;
            servicePanel = new DatabaseServicePanel(dbService, helper, viewController);
            DatabaseServiceModel serviceModel = new DatabaseServiceModel(dbService);
            ((DatabaseServicePanel) servicePanel).setServiceModel(serviceModel);
            // Applies searchability reported before the panel existed; the default `true` needs no
            // call.
            if(!currentlySearchable) {
                ((DatabaseServicePanel) servicePanel).setSearchableStatus(currentlySearchable, searchableMessage);
            }
            assert(initialised);
            assert(serviceListener != null);
            // Each change to the document table fires the current status again, so tree labels
            // showing the document count are redrawn.
            ListEventListener listEventListener = new ListEventListener() {
                    public void listChanged(ListEvent listEvent) {
                        fireStatusChanged();
                    }
                };
            ((DatabaseServicePanel)servicePanel).getDocumentTablePanel().getDocumentTable().addListEventListener(listEventListener);
        } else if (service instanceof GeneiousServiceWithPanel) {
            servicePanel = new GeneiousServicePanelWrapper((GeneiousServiceWithPanel) service);
        } else {
            servicePanel = new DefaultServicePanel(service);
        }

        return servicePanel;
    }

    /**
     * @return true if the service is initialised and either available or busy
     */
    public boolean isAvailable() {
        return isInitialised() &&
                (status == GeneiousService.ServiceStatus.BUSY || status ==GeneiousService.ServiceStatus.AVAILABLE);
    }

    public boolean isCurrentlySearchable() {
        return currentlySearchable;
    }


    public String getNotSearchableMessage() {
        return searchableMessage;
    }

    /**
     * Depth-first search by identity, starting with this wrapper; returns null when no wrapper in
     * the subtree holds the given service.
     */
    public Service getChildWrapper(GeneiousService child) {
        if(service == child) {
            return this;
        }
        for(Service kid : getChildServices()) {
            Service kidKid = kid.getChildWrapper(child);
            if(kidKid != null) {
                return kidKid;
            }
        }
        return null;
    }

    /**
     * Starts as UNAVAILABLE until initialize fires a status; isAvailable reports true only for
     * BUSY or AVAILABLE after initialization.
     */
    private GeneiousService.ServiceStatus status = GeneiousService.ServiceStatus.UNAVAILABLE;
    private GeneiousService.ServiceStatus realStatus = GeneiousService.ServiceStatus.UNAVAILABLE;
    private final List<ServiceListener> listeners = new ArrayList<ServiceListener>();
    /**
     * A synchronized list, and most methods that read or change it also take the wrapper's lock.
     */
    protected final List<Service> services = new Vector<Service>();
    /**
     * Set by the parent's addService through setParent, and passed to listeners in serviceRenamed.
     */
    private Service parent = null;
}

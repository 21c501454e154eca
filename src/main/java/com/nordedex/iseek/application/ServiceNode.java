package com.nordedex.iseek.application;

import com.nordedex.core.documents.DocumentList;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.ServiceMenuHost;
import com.nordedex.core.services.ServiceManager;
import com.nordedex.core.services.SelectableService;
import com.nordedex.core.services.ServiceListener;
import com.nordedex.core.services.MainFrameHelper;
import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.NoteTypeStorage;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceWithPanel;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.plugin.DefaultServicePanel;
import com.nordedex.utilities.EdtUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;

import org.virion.jam.util.SimpleListener;

import unnamed.DebugLog;
import unnamed.PrioritizedTask;
import unnamed.TaskScheduler;

public class ServiceNode implements SelectableService, Comparable<SelectableService> {
    private ServicePanel panel = null;
    private final GeneiousService service;
    private com.nordedex.geneious.publicapi.plugin.Icons icons;
    private boolean hasStatus = false;
    private boolean searchable = true;
    private String searchableStatusMessage = null;
    private SimpleListener licenseListener;
    private final String uniqueId;

    GeneiousServiceListener serviceListener;

    /**
     * Leading spaces sort before letters, so writable databases come first, then
     * "ServerDatabaseConnectionService", then "OperationsTable", then everything else. The
     * deleted-items database is pushed to the end with a "ZZZ" prefix.
     */
    private String sortKey() {
        String sortName = service.getName();
        if (service instanceof WritableDatabaseService || service.getParentService() instanceof WritableDatabaseService) {
            if (service instanceof WritableDatabaseService) {
                // A writable database is ordered by its folder name rather than its display name.
                // Its child services keep their display name.
                sortName = ((WritableDatabaseService)service).getFolderName();
            } else {
                sortName = service.getName();
            }
            if (service.getUniqueID().equals(DeletedItemsManager.getDeletedItemsId())) {
                return "ZZZ"+sortName;
            } else {
                return " AAAA"+sortName;
            }
        }
        if (service.getUniqueID().equals("ServerDatabaseConnectionService")) {
            return " AAA"+sortName;
        }
        if (service.getUniqueID().equals("OperationsTable")) {
            return " AA"+sortName;
        }
        return sortName;
    }

    /**
     * The comparison ignores case and assumes the other node is a ServiceNode. Any other
     * SelectableService throws ClassCastException.
     */
    public int compareTo(SelectableService walkableService) {
        ServiceNode service = (ServiceNode)walkableService;
        return sortKey().compareToIgnoreCase(service.sortKey());
    }

    /**
     * Services with a null name, description or unique id are rejected here, as is an id that is
     * already registered. Each id can therefore appear only once in the tree.
     */
    public ServiceNode(GeneiousService service) {
        if (service.getName() == null) {
            throw new NullPointerException("GeneiousService cannot return null from getName().  Guilty service: " + service.getClass().getName());
        }
        if (service.getDescription() == null) {
            throw new NullPointerException("GeneiousService cannot return null from getDescription().  Guilty service: " + service.getClass().getName());
        }

        uniqueId = service.getUniqueID();

        if(uniqueId == null) {
            throw new NullPointerException("GeneiousService cannot return null from getUniqueID().  Guilty service: " + service.getClass().getName());
        }
        if(ServiceManager.findService(uniqueId) != null) {
            throw new RuntimeException("Service already exists with id: " + uniqueId);
        }
        this.service = service;
    }

    public Color getColor2() {
        if (service instanceof WritableDatabaseService) {
            return ((WritableDatabaseService)service).getColor(false);
        }
        return null;
    }

    public GeneiousService getService() {
        return service;
    }

    private boolean serviceInitialized = false;

    public void initialize() {
        // In test mode only the local database service and ISeekServices are initialized. Every
        // other node stays uninitialized with status UNAVAILABLE.
        if (EdtUtilities.isTestMode() && !service.getClass().getName().contains("LocalDatabaseService") && !(service instanceof ISeekServices)) {
            DebugLog.log("Special test code: Not initializing service " + service.getName());
            return;
        }

        if (service instanceof DatabaseService) {
            ((DatabaseService) service).addDatabaseServiceListener(new DatabaseServiceListener() {
                // Failures copying note types are reported at most once every 10 seconds, so a
                // burst of copies doesn't flood the error reporter.
                private long lastErrorTime = 0;
                public void searchableStatusChanged(boolean searchable, String message) {
                    ServiceNode.this.searchable = searchable;
                    ServiceNode.this.searchableStatusMessage = message;
                }

                public void documentCopyAboutToBeAdded(AnnotatedPluginDocument copy) {
                    if (service instanceof WritableDatabaseService) {
                        WritableDatabaseService writableDatabaseService = (WritableDatabaseService)service;
                        try {
                            NoteTypeStorage.getNoteTypeStorage().documentSavedOrCopiedTo(copy, writableDatabaseService.getDatabaseRoot());
                        } catch (DatabaseServiceException e) {
                            if (System.currentTimeMillis() - lastErrorTime > 10000) {
                                lastErrorTime = System.currentTimeMillis();
                                ErrorReporter.reportError("Failed to copy note type to database: "+writableDatabaseService.getDatabaseRoot().getUniqueID(), e);
                            }
                        }
                    }
                }
            });
        }

        serviceListener = new GeneiousServiceListener() {
            public void setMessage(String status) { }

            // hasStatus records that the service set its own status during initializeService, so
            // initialize() won't then force it to AVAILABLE.
            public void statusChanged(GeneiousService.ServiceStatus newStatus) {
                hasStatus = true;
                lastStatus = newStatus;
                setStatus(newStatus);
            }

            public void serviceTreeLabelChanged() {                
                fireStatusChanged();
            }

            public void nameChanged() {
                fireNameChanged();
            }

            public void iconsChanged() {
                // Clearing the cache makes the next getIcons() fetch the icons from the service
                // again.
                synchronized (ServiceNode.this) {
                    icons = null;
                }
                fireStatusChanged();
            }

            // Each child gets its own node, and that node's constructor rejects a duplicate unique
            // id.
            public void childServiceAdded(GeneiousService child) {
                SelectableService childNode = new ServiceNode(child);
                addChildService(childNode);
            }

            public void childServiceRemoved(GeneiousService child) {
                removeChildService(child);
            }
        };
        // This check comes before initializeService, which may call back into the listener
        // straight away.
        EdtUtilities.checkThread();

        service.initializeService(serviceListener);

        serviceInitialized = true;

        if(service.isProOnly()) {
            // When the license type changes, the last status the service reported is restored if
            // running pro, otherwise the node is forced to UNAVAILABLE. This works because
            // setStatus always accepts UNAVAILABLE.
            licenseListener = new SimpleListener() {
                public void objectChanged() {
                    boolean isProVersion = License.isProVersion();

                    // disable the service if its a pro-only service, and not running pro
                    setStatus(isProVersion ? lastStatus : GeneiousService.ServiceStatus.UNAVAILABLE);
                    serviceListener.serviceTreeLabelChanged();
                }
            };

            // The listener is registered weakly, so the licenseListener field keeps it alive until
            // shutdown removes it.
            License.addWeakLicenseTypeChangeListener(licenseListener);
        }

        // A service that never reported a status defaults to AVAILABLE. lastStatus is set too, so
        // a later license change can restore it.
        if (!hasStatus) {
            setStatus(GeneiousService.ServiceStatus.AVAILABLE);
            lastStatus = GeneiousService.ServiceStatus.AVAILABLE;
        }
        else {
            fireStatusChanged();
        }
    }

    private synchronized void fireNameChanged() {
        // The listeners are copied while the lock is held, so they can be notified later on the
        // event thread without holding the lock.
        final List<ServiceListener> snapshot = new ArrayList<ServiceListener>(this.listeners);

        EdtUtilities.invokeLater(new Runnable() {
            public void run() {
                for (ServiceListener next : snapshot) {
                    next.nameChanged(parent, ServiceNode.this);
                }
            }
        });
    }

    private synchronized void removeChildService(GeneiousService child) {
        //noinspection ForLoopReplaceableByForEach
        for (SelectableService childService : childServices) {
            if (childService.getService() == child) {
                removeChild(childService);
                return;
            }
        }
    }

    public synchronized boolean canShutdown() {
        if (!service.canShutdown()) {
            return false;
        }
        //noinspection ForLoopReplaceableByForEach
        for (SelectableService selectableService : childServices) {
            if (!selectableService.canShutdown()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Children are shut down in a fixed order. Ordinary children go first, then the
     * "sequenceSearchShutdownHookService" child, then writable database children. This node's own
     * service is shut down last, unless it is ISeekServices.
     */
    public synchronized void shutdown() {
        if(licenseListener != null) {
            License.removeWeakLicenseTypeChangeListener(licenseListener);
        }
        // Shutting down children may change childServices, so the loops run over a copy.
        List<SelectableService> childrenCopy = new ArrayList<SelectableService>(childServices);
        SelectableService shutdownService = null;
        for (SelectableService selectableService : childrenCopy) {
            if(selectableService.getService() instanceof WritableDatabaseService) {
                // child database services are shut down below
                continue;
            }
            if (selectableService.getService().getUniqueID().equals("sequenceSearchShutdownHookService")) {
                shutdownService = selectableService;
            } else {
                selectableService.shutdown();
            }

        }
        if(shutdownService != null) {
            shutdownService.shutdown();
        }
        for (SelectableService selectableService : childrenCopy) {
            if(selectableService.getService() instanceof WritableDatabaseService) {
                // always shutdown child database services last
                selectableService.shutdown();
            }
        }
        if(!(service instanceof ISeekServices)) {
            service.shutdown();
        }
    }

    public String getName2() {
        return service.getName();
    }

    public String getDescription2() {
        return service.getDescription();
    }

    public String getTreeLabel(boolean recursive, boolean deepest) {
        String label = service.getServiceTreeLabel(recursive, deepest);
        if (label == null) {
            label = service.getName();
        }
        if(service.isProOnly()) {
            // mark the label of a "pro only" service
            label = License.proOnlyName(label);
        }
        // A non-browsable database shows its document count, for example "Name (12)". The count
        // comes from an existing panel only; passing true means no panel is created here.
        if (serviceInitialized && getStatus() == GeneiousService.ServiceStatus.AVAILABLE && service instanceof DatabaseService && (! ((DatabaseService) service).isBrowsable())) {
            DatabaseServicePanel panel = (DatabaseServicePanel) getPanel(true, null, null);
            if (panel != null) {
                DocumentList docs = panel.getDocumentTablePanel().getDocuments();
                int size = (docs == null ? 0 : docs.size());
                if (size != 0) {
                    label = label + " (" + size + ")";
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

    public void setParent(SelectableService parent) {
        this.parent = parent;
    }

    public synchronized List<SelectableService> getChildServices() {
        return new ArrayList<SelectableService>(childServices);
    }

    public synchronized List<SelectableService> getChildServicesAndListen(ServiceListener listener) {
        ArrayList<SelectableService> copyList = new ArrayList<SelectableService>(childServices);
        if(listener != null) {
            addListener(listener);
        }
        return copyList;
    }

    public SelectableService getParent() {
        return parent;
    }

    @Override
    public String toString() {
        return getName2();
    }

    public void addChildService(SelectableService service) {
        synchronized (this) {
            // Adding the same child twice does nothing, so it is never registered or initialized a
            // second time.
            if(childServices.contains(service)) {
                return;
            }
            childServices.add(service);
            service.setParent(this);
        }

        ISeekServices.registerService(service.getService());

        final List<ServiceListener> snapshot = new ArrayList<ServiceListener>(this.listeners);
        final SelectableService finalService = service;
        EdtUtilities.invokeLater(new Runnable() {
            public void run() {
                for (ServiceListener next : snapshot) {
                    next.childServiceAdded(ServiceNode.this, finalService);
                }
            }
        });

        // The child is not marked as initializing while this node is shutting down. The
        // initialization task is still scheduled anyway.
        if(!getService().hasShutdownOrStartedShuttingDown()) {
            SelectableService.GLOBAL_LISTENER.setInitializing(service.getUniqueId(), true);
        }

        ServiceInitializationTask task = new ServiceInitializationTask(this, service.getName2(), "Initializing", PrioritizedTask.DEFAULT_PRIORITY, service);
        String groupName = null;
        String childUniqueId = service.getService().getUniqueID();
        // Unique ids shaped like "group/rest" run their initialization in the "group" task group.
        // For example, "abc/1" and "abc/2" share group "abc". Ids with no slash, or with a slash
        // at index 0, run immediately.
        int slash = childUniqueId.indexOf('/');
        if(slash > 0) {
            groupName = childUniqueId.substring(0, slash);
        }
        if(groupName == null) {
            TaskScheduler.runImmediately(task);
        }
        else {
            TaskScheduler.runInGroup(task, groupName);
        }
    }

    public synchronized void removeChild(final SelectableService child) {
        // Grandchildren are removed first, so the whole subtree is unregistered.
        child.removeAllChildServices();

        ISeekServices.unregisterService(child.getService());

        final List<ServiceListener> snapshot = new ArrayList<ServiceListener>(this.listeners);
        // Listeners are told only when the child was actually present. Removing a missing child
        // still unregisters its service.
        if(childServices.remove(child)) {

            SelectableService.GLOBAL_LISTENER.serviceRemoved(child);

            EdtUtilities.invokeLater(new Runnable() {
                public void run() {
                    for (ServiceListener next : snapshot) {
                        next.childServiceRemoved(ServiceNode.this, child);
                    }
                    SelectableService.GLOBAL_LISTENER.childServiceRemoved(ServiceNode.this, child);
                }
            });
        }
    }

    public synchronized void removeAllChildServices() {
        List<SelectableService> childrenCopy = new ArrayList<SelectableService>(childServices);
        for (SelectableService childService : childrenCopy) {
            removeChild(childService);
        }
    }

    /**
     * This re-sends the current status so listeners redraw the label or icon. For a pro-only
     * service while not running pro, the call is dropped unless the status is UNAVAILABLE.
     */
    public synchronized void fireStatusChanged() {
        setStatus(getStatus());
    }

    public synchronized void setStatus(GeneiousService.ServiceStatus status) {
        // when not running pro, a "pro only" service can only become unavailable
        if(!License.isProVersion() && service.isProOnly() && status!=GeneiousService.ServiceStatus.UNAVAILABLE) {
            return;
        }

        final GeneiousService.ServiceStatus oldStatus = this.status;
        final GeneiousService.ServiceStatus finalStatus = status;
        // Listener calls are deferred to the event thread and carry both the old and the new
        // status. Setting the same status again still notifies them.
        this.status = status;

        final List<ServiceListener> listenerCopy = new ArrayList<ServiceListener>(this.listeners);
        EdtUtilities.invokeLater(new Runnable() {
            public void run() {
                for (ServiceListener next : listenerCopy) {
                    next.statusChanged(ServiceNode.this, oldStatus, finalStatus);
                }
                SelectableService.GLOBAL_LISTENER.statusChanged(ServiceNode.this, oldStatus, finalStatus);
            }
        });
    }

    public synchronized void addListener(ServiceListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(ServiceListener listener) {
        listeners.remove(listener);
    }

    public void removeListenerRecursively(ServiceListener listener) {
        removeListener(listener);
        //noinspection ForLoopReplaceableByForEach
        for (SelectableService child : getChildServices()) {            
            child.removeListenerRecursively(listener);
        }
    }

    public com.nordedex.geneious.publicapi.plugin.Icons getIcons() {
        // The cache is read without the lock. A concurrent reset can make this fetch again, which
        // is harmless.
        if(icons != null) {
            return icons;
        }

        synchronized(this) {
            icons = service.getIcons();
            // A service with no icons, or no 16-pixel icon, gets the standard folder icon.
            if(icons == null || icons.getIcon16() == null) {
                icons = StandardIcons.folder.getIcons();
            }
            return icons;
        }
    }

    public boolean isInitialized() {
        return serviceInitialized;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public ServicePanel getPanel(ServiceMenuHost menuHandler, MainFrameHelper frameHelper) {
        return getPanel(false, menuHandler, frameHelper);
    }

    /**
     * The panel is created lazily and cached. With doesNotExistIsOK set, this only returns an
     * existing panel or null. menuHost must be a MenuManager, otherwise the cast fails.
     */
    public ServicePanel getPanel(boolean doesNotExistIsOK, ServiceMenuHost menuHost, MainFrameHelper frameHelper) {
        MenuManager menuManager = (MenuManager) menuHost;
        if(panel != null) {
            return panel;
        }
        else if(doesNotExistIsOK) {
            return null;
        }

        if(service instanceof DatabaseService) {
            assert serviceInitialized;
            assert serviceListener != null;

            DatabaseService service = (DatabaseService)this.service;

            panel = new DatabaseServicePanel(service, menuManager, frameHelper, searchable, searchableStatusMessage);

            // refresh the status when the table contents change (ie items added / removed)
            ((DatabaseServicePanel)panel).getDocumentTablePanel().addCountChangeListener(this::fireStatusChanged);
        }
        else if(service instanceof GeneiousServiceWithPanel) {
            JPanel servicePanel = ((GeneiousServiceWithPanel)service).getPanel();
            if(servicePanel != null) {
                panel = new ServicePanel();
                panel.setLayout(new BorderLayout());
                panel.add(servicePanel, BorderLayout.CENTER);
            }
            else {
                panel = new DefaultServicePanel(service, frameHelper);
            }
        }
        else {
            panel = new DefaultServicePanel(service, frameHelper);
        }
        return panel;
    }

    public boolean isAvailable() {
        // An uninitialized node is never available, whatever its status is.
        return isInitialized() && (status == GeneiousService.ServiceStatus.BUSY || status == GeneiousService.ServiceStatus.AVAILABLE);
    }

    public boolean isSearchable() {
        return searchable;
    }

    public String getSearchableStatusMessage() {
        return searchableStatusMessage;
    }

    public SelectableService findNode(GeneiousService childService) {
        if(service == childService) {
            return this;
        }
        //noinspection ForLoopReplaceableByForEach
        for(SelectableService node : getChildServices()) {
            SelectableService found = node.findNode(childService);
            if(found != null) {
                return found;
            }
        }
        return null;
    }

    private GeneiousService.ServiceStatus status = GeneiousService.ServiceStatus.UNAVAILABLE;
    private GeneiousService.ServiceStatus lastStatus = GeneiousService.ServiceStatus.UNAVAILABLE;
    private final List<ServiceListener> listeners = new ArrayList<ServiceListener>();
    protected final List<SelectableService> childServices = new Vector<SelectableService>();
    private SelectableService parent = null;
}

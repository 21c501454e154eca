/*
 * Wraps one service as a node in the service tree and keeps its status, children, listeners,
 * cached panel and an optional folder size. Children are added through addChild. This records the
 * parent link, tells tree listeners on the event thread, marks the child busy and queues an
 * InitializeServiceTask that later calls the child's initialize. Most mutations of the child list
 * and status take this node's monitor. The listener list is read while that lock is held, and the
 * listeners are called later on the event thread. Folder sizes are computed recursively on
 * request, shown as a label prefix and used first when sorting.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.services.ActionContext;
import com.nordedex.core.services.MainFrameHelper;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.ServiceHandle;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.core.services.ServiceWrapper;
import com.nordedex.core.services.TreeListener;
import com.nordedex.core.task.Task;
import com.nordedex.core.task.TaskRunner;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.log.ActivityLog;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.NoteTypeStorage;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceWithPanel;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.WeakReferenceList;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.plugin.DefaultServicePanel;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JPanel;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

public class ServiceTreeNode extends ServiceWrapper implements Comparable {

    /**
     * Soft reference, so the JVM may reclaim the panel under memory pressure; createPanel then
     * builds a new one.
     */
    private SoftReference<ServicePanel> cachedPanel = new SoftReference<ServicePanel>(null);
    private final GeneiousService service;
    private Icons icons;
    /**
     * Set by the service's status callback; initialize reads it to decide whether to default the
     * status to available.
     */
    private boolean statusReceived = false;
    private boolean searchable = true;
    private String searchableMessage = null;
    private SimpleListener licenseListener;
    private final String uniqueId;
    GeneiousServiceListener serviceListener;
    private boolean initialized = false;
    private AtomicBoolean shuttingDown = new AtomicBoolean(false);
    private boolean showInTree = true;
    /**
     * Null means no size is shown for this node. A value is the byte total from the last
     * calculation, which is not updated when contents change.
     */
    private Long folderSize = null;
    private GeneiousAction.ToggleAction showFolderSizeAction = new GeneiousAction.ToggleAction(
            new GeneiousActionOptions("Show Folder Size").setInPopupMenu(true, 0.9)) {
        @Override
        public void actionToggled(ActionEvent e, boolean toggledOn) {
            if (toggledOn) {
                // Cancelling the confirmation leaves sizes untouched. The dialog key lets the user
                // suppress it for later toggles.
                if (!Dialogs.showContinueCancelDialogWithDontShowAgain("<html><b>Temporarily prefix folder names with the current folder size.</b><br><br>" +
                        "Approximate size of this folder and all sub-folders will be calculated, and added to folder name as a prefix. " +
                        "This can be removed by unchecking <i>Show Folder Size</i>, or by restarting " + Geneious.getName() + "." +
                        "<br><br>Notes:<br>" +
                        "1. Folders will be automatically sorted by decreasing size when <i>Show Folder Size</i> is selected.<br>" +
                        "2. Folder size <b>will not</b> automatically update with changes to folder contents.<br>" +
                        "3. To show the folder size for all folders, select the <i>Show Folder Size</i> option on the <i>Local</i> folder.<br>" +
                        "4. Size may include documents not visible in the folder. For example, referenced documents (e.g. sequences in alignments, or documents with " +
                        "<a href=\"https://support.example/hc/en-us/articles/227533648-Can-I-have-multiple-synched-copies-of-the-same-document-in-my-database-\">aliases</a>) are not removed from the database when deleted, until the documents which reference them are also deleted." +
                        "<br></html>", "Show Folder Size", null, Dialogs.DialogIcon.INFORMATION, "calculateFolderSize")) {
                    return;
                }
                final ProgressFrame frame = new ProgressFrame("Calculating Folder Size", "Calculating...");
                // The recursive calculation queries databases, so it runs off the event thread.
                // The progress frame reports progress and can cancel it.
                new Thread(() -> {
                    try {
                        calculateFolderSize(frame);
                    } catch (DatabaseServiceException exception) {
                        // A failure still falls through to completing the frame and firing a
                        // change, so the tree repaints with whatever sizes were already set on the
                        // nodes.
                        Dialogs.showMessageDialog("Failed to calculate folder size: " + exception.getMessage());
                    }
                    frame.setComplete();
                    fireFolderSizeChanged();

                }).start();
            } else {
                // Turning the option off clears the size on this node and on every descendant, and
                // each of those nodes refreshes its label.
                clearFolderSize();
                fireFolderSizeChanged();
            }
        }
    };
    private GeneiousService.ServiceStatus status = GeneiousService.ServiceStatus.UNAVAILABLE;
    /**
     * The last status the service itself reported. It is kept apart from status so that a pro-only
     * service can be shown as unavailable and later restored.
     */
    private GeneiousService.ServiceStatus lastStatus = GeneiousService.ServiceStatus.UNAVAILABLE;

    /**
     * Builds the key used when sizes do not decide the order. Prefixes start with a space, which
     * sorts before letters, so writable databases and the named special services come ahead of
     * plain names. The deleted-items folder gets "ZZZ", which pushes it after names that begin
     * with letters.
     */
    private String sortName() {
        String name = service.getName();
        if (service instanceof WritableDatabaseService || service.getParentService() instanceof WritableDatabaseService) {
            String writableDatabaseName;
            if (service instanceof WritableDatabaseService) {
                writableDatabaseName = ((WritableDatabaseService)service).getFolderName();
            }
            else {
                writableDatabaseName = service.getName();
            }
            if(service.getUniqueID().equals(DeletedItemsManager.getDeletedItemsPath())) {
                return "ZZZ"+writableDatabaseName;
            }
            else {
                return " AAAAA"+writableDatabaseName;
            }
        } else if (service.getUniqueID().equals("ServerDatabaseConnectionService")) {
            return " AAAA" + name;
        } else if (service.getUniqueID().equals("GeneiousCloudService") || service.getUniqueID().equals("GeneiousCloudDBService")) {
            return " AAA" + name;
        } else if (service.getUniqueID().equals("OperationsTable")) {
            return " AA" + name;
        } else {
            return name;
        }
    }

    /**
     * Orders larger folder sizes first, and a node with a size before one without. Names decide
     * ties or the case where neither node has a size. For example, with sizes 5 and 8, diff = 8 -
     * 5 = 3 > 0, so the 5-byte node sorts after the 8-byte one. The argument must be a
     * ServiceTreeNode, otherwise the cast throws.
     */
    public int compareBySize(ServiceHandle other) {
        ServiceTreeNode o = (ServiceTreeNode)other;
        if (folderSize != null || o.folderSize != null) {
            if (folderSize == null) {
                return 1;
            }
            if (o.folderSize == null) {
                return -1;
            }
            long diff = o.folderSize - folderSize;
            if (diff > 0) {
                return 1;
            }
            else
            if (diff < 0) {
                return -1;
            }
        }
        return sortName().compareToIgnoreCase(o.sortName());
    }

    /**
     * Rejects services that return a null name, description or unique id. It also rejects an id
     * already known to ServiceRegistry, so adding a second node for the same id fails here with a
     * RuntimeException.
     */
    public ServiceTreeNode(GeneiousService s) {
        if(((GeneiousService)s).getName() == null) {
            throw new NullPointerException("GeneiousService cannot return null from getName().  Guilty service: "+s.getClass().getName());
        }
        if(((GeneiousService)s).getDescription() == null) {
            throw new NullPointerException("GeneiousService cannot return null from getDescription().  Guilty service: "+s.getClass().getName());
        }
        this.uniqueId = s.getUniqueID();
        if(uniqueId == null) {
            throw new NullPointerException("GeneiousService cannot return null from getUniqueID().  Guilty service: "+s.getClass().getName());
        }
        if(ServiceRegistry.getServiceById(uniqueId) != null) {
            throw new RuntimeException("Service already exists with id: "+uniqueId);
        }
        this.service = s;
    }

    @Override
    public Color getColor() {
        if (service instanceof WritableDatabaseService) {
            return ((WritableDatabaseService) service).getColor(false);
        }
        return null;
    }

    @Override
    public GeneiousService getService() {
        return service;
    }

    @Override
    public void initialize() {
        // In special test mode only the local database service and the root ISeekServices are
        // initialized. Other nodes keep initialized false and stay unavailable.
        if(Utils.isSpecialTestMode() && !service.getClass().getName().contains("LocalDatabaseService") && !(service instanceof ISeekServices)) {
            ActivityLog.warning("Special test code: Not initializing service "+service.getName());
            return;
        }
        if(service instanceof DatabaseService) {
            final DatabaseServiceListener listener = new DatabaseServiceListener() {
                // Per-listener timestamp, so note-type copy errors show at most one dialog every
                // 10 seconds, however many documents fail.
                private long lastErrorTime = 0;
                @Override
                public void searchableStatusChanged(boolean isSearchable, String message) {
                    searchable = isSearchable;
                    searchableMessage = message;
                }

                @Override
                public void documentCopyAboutToBeAdded(AnnotatedPluginDocument added) {
                    if(service instanceof WritableDatabaseService) {
                        WritableDatabaseService writableDatabaseService = ((WritableDatabaseService)service);
                        try {
                            // Before a document copy lands in a writable database, its note types
                            // are recorded against that database's root.
                            NoteTypeStorage.getNoteTypeStorage().documentSavedOrCopiedTo(added, writableDatabaseService.getDatabaseRoot());
                        } catch (DatabaseServiceException e) {
                            if(System.currentTimeMillis() - lastErrorTime > 10000) {
                                lastErrorTime = System.currentTimeMillis();
                                ErrorUtilities.displayExceptionMessage("Failed to copy note type to database: " + writableDatabaseService.getDatabaseRoot().getUniqueID(), e);
                            }
                        }
                    }
                }
            };
            ((DatabaseService)service).addDatabaseServiceListener(listener);
        }
        showInTree = service.showInServiceTree();
        serviceListener = new GeneiousServiceListener() {
            public void setMessage(String message) {
            }

            // Every reported status is stored as lastStatus. For a pro-only service without a pro
            // licence, setStatus then ignores anything other than UNAVAILABLE.
            public void statusChanged(GeneiousService.ServiceStatus status) {
                statusReceived = true;
                lastStatus = status;
                setStatus(status);
            }

            public void serviceTreeLabelChanged() {
                refresh();
            }

            public void nameChanged() {
                fireNameChanged();
            }

            public void iconsChanged() {
                synchronized (ServiceTreeNode.this) {
                    // The cached icons are dropped under the same monitor that getIcons uses to
                    // reload them, so the next call fetches fresh icons from the service.
                    icons = null;
                }
                refresh();
            }

            public void childServiceAdded(GeneiousService childService) {
                // The constructor throws if a service with the same unique id is already
                // registered, so a duplicate child is rejected before addChild runs.
                ServiceTreeNode handle = new ServiceTreeNode(childService);
                addChild(handle);
            }

            public void childServiceRemoved(GeneiousService childService) {
                removeChildService(childService);
            }
        };
        // Must run before initializeService, because the service may call back into
        // serviceListener, and add children, during that call.
        Utils.prepareServiceInitialization();
        service.initializeService(serviceListener);
        // Set only after initializeService returns. Until then isAvailable reports false and the
        // label never counts documents.
        initialized = true;

        if (service.isProOnly()) {
            // Kept in a field so the listener object stays reachable while registered, and so
            // shutdown can remove the same instance.
            licenseListener = new SimpleListener() {
                @Override
                public void objectChanged() {
                    boolean isPro = License.isProVersion();
                    //switching to pro restores the last reported status
                    setStatus(isPro ? lastStatus : GeneiousService.ServiceStatus.UNAVAILABLE);
                    serviceListener.serviceTreeLabelChanged();
                }
            };
            License.addWeakLicenseTypeChangeListener(licenseListener);
        }

        // A service that reported no status while initializing is treated as available.
        if(!statusReceived) {
            setStatus(GeneiousService.ServiceStatus.AVAILABLE);
            lastStatus = GeneiousService.ServiceStatus.AVAILABLE;
        }
        else {
            // A status was already applied by the callback, so this only re-applies it. That
            // notifies listeners again now that initialization has finished.
            refresh();
        }
    }

    private synchronized void fireNameChanged() {
        // The listener list is read under the lock, and the listeners run later on the event
        // thread with the parent known at that moment.
        final java.util.List<TreeListener> hard = listeners.toList();
        Utils.invokeLater(new Runnable() {
            public void run() {
                for (TreeListener listener : hard) {
                    listener.nameChanged(parent, ServiceTreeNode.this);
                }
            }
        });
    }

    /**
     * Matches by object identity and removes only the first matching child.
     */
    private void removeChildService(GeneiousService childService) {
        for (ServiceHandle child : getChildren()) {
            if (child.getService() == childService) {
                removeChild(child);
                return;
            }
        }
    }

    @Override
    public boolean canShutdown() {
        // Shutdown is allowed only if this service and, recursively, every descendant agree.
        if (!service.canShutdown()) {
            return false;
        }
        for (ServiceHandle handle : getChildren()) {
            if (!handle.canShutdown()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void shutdown() {
        if (licenseListener != null) {
            License.removeWeakLicenseTypeChangeListener(licenseListener);
        }
        // Set before the children are shut down, so a child added meanwhile through addChild is
        // not marked busy.
        shuttingDown.set(true);
        java.util.List<ServiceWrapper> children = getChildren();
        ServiceHandle sequenceSearchShutdownHookService = null;
        // Runs in three passes over one child list. Non-database children go first, except the
        // sequence-search shutdown hook, which goes after all the other non-database children.
        // Writable database children go last, so the services shut down earlier can still use
        // them.
        for (ServiceHandle handle : children) {
            if (!(handle.getService() instanceof WritableDatabaseService)) {
                if(handle.getService().getUniqueID().equals("sequenceSearchShutdownHookService")) {
                    sequenceSearchShutdownHookService = handle;
                }
                else {
                    handle.shutdown();
                }
            }
        }
        if(sequenceSearchShutdownHookService != null) {
            sequenceSearchShutdownHookService.shutdown();
        }
        //shutdown databases last
        for (ServiceHandle handle : children) {
            if (handle.getService() instanceof WritableDatabaseService) {
                handle.shutdown();
            }
        }
        // The root ISeekServices node shuts its children down but not its own service.
        if(!(service instanceof ISeekServices)) {
            service.shutdown();
        }
    }

    @Override
    public String getName() {
        return service.getName();
    }

    @Override
    public String getDescription() {
        return service.getDescription();
    }

    @Override
    public String getServiceTreeLabel(boolean multiline, boolean allowHTML) {
        String s = service.getServiceTreeLabel(multiline, allowHTML);

        if(s == null) {
            s = service.getName();
        }
        if (service.isProOnly()) {
            s = License.proOnlyName(s);
        }
        // Counts documents only from an already cached panel (existingOnly is true), so no panel
        // is built just to draw a label. This path returns at once and skips any folder-size
        // prefix.
        if (initialized && getStatus() == GeneiousService.ServiceStatus.AVAILABLE
                && service instanceof DatabaseService
                && !((DatabaseService) service).isBrowsable()) {
            DatabaseServicePanel panel = (DatabaseServicePanel) createPanel(true, null, null);
            if(panel != null) {
                java.util.List<?> documents1 = panel.getDocumentTablePanel().getDocuments();
                int documents = documents1 == null ? 0 : documents1.size();
                return (documents == 0 ? s : s + " (" + documents + ")");
            }
        }
        // Uses decimal units (10^6 bytes per MB, 10^3 MB per GB). For example, 2,500,000,000 bytes
        // is 2500 MB and 2.5 GB, giving "2.5 GB: name". 15,000,000,000 gives "15 GB". 500,000
        // gives "0.50 MB".
        if (allowHTML && folderSize != null) {
            double folderSizeInMB = folderSize / 1000000.0;
            double folderSizeInGB = folderSizeInMB / 1000;
            String prefix;
            if (folderSizeInGB > 10) {
                prefix = StringUtilities.commaFormat((long) folderSizeInGB) + " GB";
            } else if (folderSizeInGB > 1) {
                prefix = String.format("%1.1f", folderSizeInGB) + " GB";
            } else if (folderSizeInMB > 10) {
                prefix = StringUtilities.commaFormat((long) folderSizeInMB) + " MB";
            } else if (folderSizeInMB > 1) {
                prefix = String.format("%1.1f", folderSizeInMB) + " MB";
            } else {
                prefix = String.format("%1.2f", folderSizeInMB) + " MB";
            }
            s = prefix + ": " + s;
        }
        return s;
    }

    @Override
    public String getHelp() {
        return service.getHelp();
    }

    @Override
    public GeneiousService.ServiceStatus getStatus() {
        return status;
    }

    public static GeneiousService serviceOf(ServiceHandle h) {
        return h.getService();
    }

    private ServiceHandle parent = null;

    @Override
    public void setParent(ServiceHandle handle) {
        this.parent = handle;
    }

    /**
     * Guarded by this node's monitor in the methods here, although Vector also synchronizes each
     * call on its own.
     */
    protected final java.util.List<ServiceHandle> children = new Vector<ServiceHandle>();

    /**
     * Returns a new list, so callers can iterate or remove children without holding the lock.
     * Later changes to the tree are not reflected in it.
     */
    @Override
    public synchronized java.util.List<ServiceWrapper> getChildren() {
        // Children are service tree nodes, hence service wrappers.
        java.util.List<ServiceWrapper> copy = new ArrayList<ServiceWrapper>();
        for (ServiceHandle child : children) {
            copy.add((ServiceWrapper) child);
        }
        return copy;
    }

    /**
     * Thread-safe method for getting children.
     *
     * @param listener A TreeListener that will be added before returning the list of Services so there is no chance
     *                 of missing a child add event in cases where another thread might be modifying the list.
     * @return A copy of the children of this node. The listener will also be added as a listener.
     */
    @Override
    public synchronized java.util.List<ServiceHandle> getChildren(TreeListener listener) {
        // The copy and the listener registration happen under the same monitor that addChild holds
        // while adding and reading listeners. A concurrent add therefore either shows up in this
        // list or reaches the new listener, never neither.
        java.util.List<ServiceHandle> toReturn = new ArrayList<ServiceHandle>(children);
        if (listener != null) {
            addListener(listener);
        }
        return toReturn;
    }

    @Override
    public ServiceWrapper getParent() {
        return (ServiceWrapper) parent;
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public void addChild(final ServiceHandle child) {
        java.util.List<TreeListener> listeners;
        synchronized (this) {
            // Duplicates are detected with contains, which relies on the child's equals, and are
            // ignored without any events.
            if (children.contains(child)) {
                return;
            }
            children.add(child);
            listeners = this.listeners.toList();
            // The parent is set inside the lock, so any code that sees the child in the list also
            // sees its parent link.
            child.setParent(this);
        }
        ISeekServices.registerService(child.getService());
        Utils.invokeLater(new Runnable() {
                @Override
                public void run() {
                for (TreeListener listener : listeners) {
                    listener.childAdded(ServiceTreeNode.this, child);
                }
                }
            });


        // Skipped while this node or its service is shutting down. InitializeServiceTask clears
        // the flag once initialization ends.
        if(!getService().hasShutdownOrStartedShuttingDown() && !shuttingDown.get()) { // the child stays busy until its initialization task completes
            ServiceHandle.Notifier.setServiceBusy(child.getUniqueId(), true);
        }

        InitializeServiceTask initializeServiceTask = new InitializeServiceTask(this, child.getName(), "Initializing", Task.HIGH_PRIORITY, child);
        String childId = child.getService().getUniqueID();

        // Children whose ids share the prefix before the first '/' run in the same task group. For
        // example, "abc/def" gets group "abc". An id with no slash, or one starting with "/"
        // (split 0), runs as its own task.
        String groupKey = null;
        int split = childId.indexOf('/');
        if(split > 0) {
            groupKey =  childId.substring(0, split);
        }



        if(groupKey == null) {
            TaskRunner.runImmediately(initializeServiceTask);
        }
        else {
            TaskRunner.runInGroup(initializeServiceTask, groupKey);
        }

    }

    /**
     * Subtracts a removed child's size here and in every sized ancestor, clamping at zero. For
     * example, 100 minus 150 becomes 0 rather than -50.
     */
    private void subtractFolderSize(long removedChildSize) {
        if (folderSize != null) {
            folderSize -= removedChildSize;
            if (folderSize < 0) {
                folderSize = 0l;
            }
            if (parent != null) {
                ((ServiceTreeNode) parent).subtractFolderSize(removedChildSize);
            }
        }
        else {
            fireFolderSizeChanged();
        }
    }

    @Override
    public void removeChild(final ServiceHandle child) {
        // Descendants are removed first, depth first, so each one is unregistered and its
        // listeners told before this child goes.
        child.removeAllChildren();
        // Sizes are adjusted only when both this node and the child have one, because an unsized
        // child has no known total to subtract.
        if (folderSize != null && ((ServiceTreeNode) child).folderSize != null) {
            ActivityLog.debug("remove "+child.getName()+" from "+getName()+" size="+StringUtilities.commaFormat(((ServiceTreeNode)child).folderSize));
            subtractFolderSize(((ServiceTreeNode) child).folderSize);
        }
        ISeekServices.unregisterService(child.getService());
        synchronized (this) {
            final java.util.List<TreeListener> listenerList = listeners.toList();
                if (children.remove(child)) {
                // The detach notice is sent right away under the lock. Listener callbacks and
                // onChildRemoved follow later on the event thread, in that order, and only if the
                // child really was in the list.
                ServiceHandle.Notifier.onChildDetached(child);
                Utils.invokeLater(new Runnable() {
                    public void run() {
                    for (TreeListener listener : listenerList) {
                        listener.childRemoved(ServiceTreeNode.this, child);
                    }
                    ServiceHandle.Notifier.onChildRemoved(ServiceTreeNode.this, child);
                    }
                });
            }
        }
    }

    @Override
    public void removeAllChildren() {
        // Iterates over a copy, because removeChild changes the underlying list.
        java.util.List<ServiceWrapper> childrenToRemove = getChildren();
        for (ServiceHandle child : childrenToRemove) {
            removeChild(child);
        }
    }

    @Override
    public synchronized void refresh() {
        // Re-applying the current status is how the node asks listeners to redraw. It also
        // rechecks showInServiceTree on the event thread.
        setStatus(getStatus());
    }

    public synchronized void setStatus(final GeneiousService.ServiceStatus newStatus) {
        // Without a pro licence, a pro-only service can only become UNAVAILABLE; other values are
        // dropped here, though the status callback has already stored them in lastStatus.
        if (!License.isProVersion()) {
            if (service.isProOnly() && newStatus != GeneiousService.ServiceStatus.UNAVAILABLE) { //non-pro users can't have a status in pro only service
                return;
            }
        }
        final GeneiousService.ServiceStatus oldStatus = status;
        status = newStatus;
        final java.util.List<TreeListener> listenerList = listeners.toList();
        Utils.invokeLaterReal(new Runnable() {
            public void run() {
                // Compares the cached flag with the service's current answer. Listeners get
                // nodeChanged only when visibility flipped, and the Notifier hears of the status
                // after every listener has.
                boolean changed = showInTree != service.showInServiceTree();
                showInTree = service.showInServiceTree();
                for (TreeListener listener : listenerList) {
                    listener.statusChanged(ServiceTreeNode.this, oldStatus, newStatus);
                    if(changed) listener.nodeChanged(ServiceTreeNode.this); //Update tree based on whether service.showInTree may have changed
                }
                Notifier.onStatusChanged(ServiceTreeNode.this, oldStatus, newStatus);
            }
        });
    }

    private final WeakReferenceList<TreeListener> listeners = new WeakReferenceList<TreeListener>();

    @Override
    public synchronized void addListener(TreeListener listener) {
        // Duplicate registrations are ignored, so each listener receives each event once.
        if (listeners.toList().contains(listener)) {
            return;
        }
        listeners.add(listener);
    }

    @Override
    public synchronized void removeListener(TreeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void removeListenerRecursive(TreeListener listener) {
        // Removes the listener from this node and, recursively, from every descendant.
        removeListener(listener);
        java.util.List<ServiceWrapper> children = getChildren();
        for (ServiceHandle child : children) {
            child.removeListenerRecursive(listener);
        }
    }

    @Override
    public Icons getIcons() {
        // Read without the lock as a fast path. The locked block below reloads icons when
        // iconsChanged has cleared the field.
        if (icons != null) {
            return icons;
        }

        // Fall back to the folder icon when the service supplies none.
        synchronized (this) {
            icons = service.getIcons();
            // A missing icon set, or one without a 16-pixel icon, falls back to the standard
            // folder icon.
            if(icons == null || icons.getIcon16() == null) {
                icons = StandardIcons.folder.getIcons();
            }

            return icons;
        }

    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public String getUniqueId() {
        return uniqueId;
    }

    @Override
    public ServicePanel createPanel(ActionContext actionContext, MainFrameHelper frameHelper) {
        return createPanel(false, actionContext, frameHelper);
    }

    @Override
    public ServicePanel createPanel(boolean existingOnly, ActionContext actionContext, MainFrameHelper frameHelper) {
        // Callers must pass a MenuManager (or null) as the action context, because the cast throws
        // otherwise.
        MenuManager menuManager = (MenuManager) actionContext;
        ServicePanel panel = cachedPanel.get();
        if (panel != null) {
            return panel;
        }
        // With existingOnly, a panel is never built here; null means none is cached.
        // getServiceTreeLabel relies on this.
        if(existingOnly) {
            return null;
        }
        if (service instanceof DatabaseService) {
            assert initialized;
            assert serviceListener != null;
            DatabaseService dbService = (DatabaseService) service;
            panel = new DatabaseServicePanel(dbService, menuManager, frameHelper, searchable, searchableMessage);
            // Refreshing whenever the viewed documents change keeps the document count in the tree
            // label current.
            SimpleListener listener = new SimpleListener() {
                public void objectChanged() {
                    refresh();
                }
            };
            ((DatabaseServicePanel) panel).getDocumentTablePanel().getDocumentTable().addViewedDocumentsChangedListener(listener);
        } else if (service instanceof GeneiousServiceWithPanel) {
            JPanel p = ((GeneiousServiceWithPanel) service).getPanel();
            ExtendedPrintable printable = ((GeneiousServiceWithPanel) service).getExtendedPrintable();
            // A service that supplies no panel gets the default panel. The exportable component is
            // set only when the service also supplies a printable.
            if (p != null) {
                panel = new ServicePanel();
                panel.setLayout(new BorderLayout());
                GeneiousServiceWithPanelWrapper wrapper = new GeneiousServiceWithPanelWrapper((GeneiousServiceWithPanel) service, p, printable);
                panel.add(wrapper, BorderLayout.CENTER);
                if(printable != null) {
                    panel.setExportableComponent(wrapper);
                }
            } else {
                panel = new DefaultServicePanel(service, frameHelper);
            }
        } else {
            panel = new DefaultServicePanel(service, frameHelper);
        }

        cachedPanel = new SoftReference<ServicePanel>(panel);

        return panel;
    }

    @Override
    public boolean isAvailable() {
        // Requires initialization. BUSY counts as available, so a service doing work stays usable.
        return isInitialized() && (status == GeneiousService.ServiceStatus.BUSY || status == GeneiousService.ServiceStatus.AVAILABLE);
    }

    @Override
    public boolean isSearchable() {
        // Cache isSearchable until update event arrives
        return searchable;
    }

    /**
     * @return The message supplied with the last searchable status change
     */
    @Override
    public String getSearchableMessage() {
        return searchableMessage;
    }

    /**
     * Finds the ServiceHandle that corresponds to the GeneiousService, testing the root node and any descendants
     * scanning for identity. The test is for object identity, not equality.
     *
     * @param target Target GeneiousService to find
     * @return ServiceHandle corresponding to node. <CODE>null</CODE> if not found.
     */
    @Override
    public ServiceHandle findNode(GeneiousService target) {
        // Depth-first search by identity, so this node is checked before its children and the
        // first match wins.
        if (service == target) return this;
        for (ServiceHandle handle : getChildren()) {
            ServiceHandle node;
            node = handle.findNode(target);
            if (node != null) return node;
        }
        return null;
    }

    private void fireFolderSizeChanged() {
        final java.util.List<TreeListener> listenerList = listeners.toList();
        Utils.invokeLater(() -> {
                    for (TreeListener listener : listenerList) {
                        listener.nodeChanged(ServiceTreeNode.this);
                    }
                });
    }

    /**
     * Clears descendants first, then this node, and refreshes each one so its label loses the size
     * prefix.
     */
    private void clearFolderSize() {
        for (ServiceHandle child : getChildren()) {
            ((ServiceTreeNode) child).clearFolderSize();
        }
        folderSize = null;
        refresh();
    }

    /**
     * Sums the documents in a writable database node and recurses into its children. The result is
     * stored in folderSize on every node visited. Any other node stores 0 and is not descended
     * into. A cancel returns 0 and leaves this node's size unset, while child sizes already stored
     * remain.
     */
    private long calculateFolderSize(ProgressListener progress) throws DatabaseServiceException {
        long totalSize = 0;
        GeneiousService service = getService();
        if (progress.isCanceled()) {
            return 0;
        }
        if (service instanceof WritableDatabaseService) {
            WritableDatabaseService databaseService = (WritableDatabaseService)service;
            java.util.List<AnnotatedPluginDocument> docs = databaseService.retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY);
            long docSize = sumDocumentSizes(databaseService, docs);
            totalSize += docSize;
            java.util.List<ServiceWrapper> children = getChildren();
            // Splits the parent's progress into one equal subtask per child, labelled with the
            // child's plain tree label.
            CompositeProgressListener childProgress = new CompositeProgressListener(progress, children.size());
            for (ServiceHandle child : children) {
                childProgress.beginSubtask(child.getServiceTreeLabel(false, false));
                long childSize = ((ServiceTreeNode) child).calculateFolderSize(childProgress);
                totalSize += childSize;
                if (progress.isCanceled()) {
                    return 0;
                }
            }
        }
        folderSize = totalSize;
        refresh();
        return totalSize;
    }

    /**
     * Counts each document once. First it gathers every visible document and its followed
     * references into one URN set. Visible sizes are summed and their URNs removed from the set,
     * and the remaining referenced documents are added if they can still be fetched. For example,
     * visible A (10 bytes) referencing B (5 bytes) gives {A, B}, then 10 with {B} left, then 15.
     * If B is also visible, it is counted once.
     */
    private static long sumDocumentSizes(WritableDatabaseService databaseService, java.util.List<AnnotatedPluginDocument> visibleDocs) throws DatabaseServiceException {
        Set<URN> referencedDocuments = new HashSet<>();

        for (AnnotatedPluginDocument visibleDoc : visibleDocs) {
            collectReferencedDocuments(databaseService, referencedDocuments, visibleDoc);
        }

        long totalSize = 0;
        for (AnnotatedPluginDocument visibleDoc : visibleDocs) {
            long size = visibleDoc.getSize();
            totalSize += size;
            referencedDocuments.remove(visibleDoc.getURN());
        }

        for (URN referencedUrn : referencedDocuments) {
            AnnotatedPluginDocument referencedDoc = databaseService.getDocument(referencedUrn);
            if (referencedDoc != null) {
                totalSize += referencedDoc.getSize();
            }
        }
        return totalSize;
    }

    /**
     * Adds the document's URN and follows strong references depth first. The set stops cycles and
     * repeats. References for which getDocumentLocation returns a value are neither followed nor
     * added, and references that cannot be fetched are skipped.
     */
    private static void collectReferencedDocuments(WritableDatabaseService databaseService, Set<URN> includedDocuments, AnnotatedPluginDocument doc) throws DatabaseServiceException {
        if (includedDocuments.contains(doc.getURN())) {
            return;
        }
        includedDocuments.add(doc.getURN());
        for (URN urn : doc.getStronglyReferencedDocuments()) {
            if (includedDocuments.contains(urn)) {
                continue;
            }
            if (databaseService.getDocumentLocation(urn) != null) {
                continue;
            }
            AnnotatedPluginDocument doc2 = databaseService.getDocument(urn);
            if (doc2 != null) {
                collectReferencedDocuments(databaseService, includedDocuments, doc2);
            }
        }

    }

    @Override
    public GeneiousAction getShowFolderSizeAction() {
        // Syncs the toggle with whether this node currently shows a size before handing it to a
        // menu.
        showFolderSizeAction.setSelected(folderSize != null);
        return showFolderSizeAction;
    }

    @Override
    public int compareTo(Object o) {
        // Delegates to the size-then-name ordering; a non-node argument fails the cast.
        return compareBySize((ServiceHandle)o);
    }

}

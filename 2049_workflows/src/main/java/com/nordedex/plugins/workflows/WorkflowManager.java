/*
 * Holds the in-memory list of workflows and keeps it in step with the writable database services:
 * sample workflows read from bundled resource files, per-user hidden elements of one chosen
 * storage service, and per-user, shared or cloud hidden folders of the other services. Loads from
 * the other services run on a single background thread. Their results are merged on the Swing
 * event thread, where revision numbers decide which copy wins and which copy must be written back.
 * Per-user metadata (list order, trusted code names, drop-down ids) is stored as one hidden
 * element. The class also builds the non-modal Manage Workflows window, whose list model,
 * selection model, key handler and drag-and-drop handler work over header, placeholder and
 * workflow rows and map them back to the master list. Most changes to the master list synchronize
 * on the object returned by getLock, which outside code can share.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.F;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OverlayIcons;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.plugin.WorkflowSharingManager;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.FileUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.Nullable;
import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListSelectionModel;
import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;

import static com.nordedex.plugins.workflows.WorkflowManager.WorkflowListEntryType.HEADER;
import static com.nordedex.plugins.workflows.WorkflowManager.WorkflowListEntryType.PLACEHOLDER;
import static com.nordedex.plugins.workflows.WorkflowManager.WorkflowListEntryType.WORKFLOW;

/**
 * Shared state is the master workflows list, the set of tracked services, the metadata sets and
 * the list model. The constructor must finish before any load or save, because it chooses
 * storageService, which every per-user read and write goes through.
 */
public class WorkflowManager {

    /**
     * Imported workflows whose unique id starts with this prefix keep that id in
     * loadWorkflowsFromFile instead of being given a fresh one.
     */
    public static final String keepPrefix = "KEEP_";

    /**
     * Base name of the hidden folder that holds workflows; getStorageFolder appends "_shared" for
     * the shared folder of a non-cloud service.
     */
    private static final String workflowStorageFolder = "workflowStorage";
    static final Icons personIcons = IconUtilities.getIcons("person32.png");
    private static final Icons geneiousIcons = StandardIcons.geneious.getIcons();

    /**
     * Key of the hidden element that stores order, drop-down and trusted-code data;
     * loadHiddenWorkflows skips this key and warns about any other key that merely starts with it.
     */
    private static final String metaDataName = "metaData";
    /**
     * Used only to draw the drop-down marker icon inside the help text.
     */
    private static final Icons workflowIcons = new OverlayIcons(WorkflowIcons.loadIcons("workflows"), new Icons[]{StandardIcons.popupOverlay.getIcons()});
    private static final Icons eyeIcons = IconUtilities.getIconsFromPrefix("eye");
    private static final Icons closedEyeIcons = IconUtilities.getIconsFromPrefix("closedEye");

    private final WorkflowsPlugin plugin;
    private final PluginUtilities.WritableDatabaseServicesListener serviceListener;

    /**
     * Master list of every known workflow, including ones flagged deleted. removeStaleWorkflows
     * replaces the list object instead of editing it, so code that kept the old reference keeps
     * the old contents.
     */
    private List<Workflow> workflows = new ArrayList<Workflow>();
    private final Object lock = new Object();
    /**
     * Set by shutdown and checked before loading, merging, pruning and saving so that no work
     * starts once the plugin is stopping.
     */
    private final AtomicBoolean shuttingDown = new AtomicBoolean(false);

    /**
     * Values compared against each workflow's custom code class names by isTrusted; loaded from
     * and written back to the metadata element.
     */
    private final Set<String> trustedCodeHashes = new LinkedHashSet<String>();
    /**
     * Unique ids of workflows shown in the drop-down; a LinkedHashSet so saveMetaData writes them
     * in the order they were added.
     */
    private final Set<String> showInDropDownIds = new LinkedHashSet<String>();
    /**
     * Becomes true the first time the window is closed and is not reset, so after that
     * mergeLoadedWorkflows no longer re-sorts when workflows are added.
     */
    private boolean closed;
    /**
     * Non-null exactly while the Manage Workflows window is open; isWindowOpen reads it to decide
     * whether rows may be pruned or re-sorted.
     */
    @Nullable private Window editorWindow;
    /**
     * Read once when the class loads; when false, isServiceEnabled rejects every service, so only
     * the storage service is read and written.
     */
    private static final boolean useSharedDatabases = UserEditablePreferences.getBooleanSettingIfNotPresent(
            "Workflows.useSharedDatabases (restart Geneious if changed)", true);
    /**
     * Service whose per-user folder holds metadata and local workflows. Set in the constructor and
     * cleared when that service is removed, after which showWorkflowsWindow refuses to open.
     */
    private WritableDatabaseService storageService;

    /**
     * Returns false, so exportSampleWorkflow throws and saveWorkflow of a locally shared sample
     * workflow ends in an exception.
     */
    public static boolean canSaveSampleWorkflows() {
        return false;
    }


    /**
     * Order matters: pick the storage service, load samples and per-user workflows, read metadata
     * (which sorts), trust sample code, register the service listener, record the other enabled
     * roots and only then queue their loads on saveExecutor.
     */
    public WorkflowManager(WorkflowsPlugin plugin) {
        Logs.fine("create WorkflowManager");
        this.plugin = plugin;
        List<WritableDatabaseService> currentServices = PluginUtilities.getWritableDatabaseServiceRoots();
        // Keeps writableServices, loader caches and the workflow list in step as services come and
        // go; callbacks arrive on whatever thread the service registry uses.
        serviceListener = new PluginUtilities.WritableDatabaseServicesListener() {
            @Override
            public void serviceAdded(WritableDatabaseService service) {
                // A service that appears after shutdown is neither tracked nor loaded.
                if(shuttingDown.get()) {
                    return;
                }
                if(isServiceEnabled(service)) {
                    synchronized (writableServices) {
                        writableServices.add(service);
                    }
                    // Runs the load on the callback thread rather than on saveExecutor; the merge
                    // itself is still posted to the event thread.
                    loadWorkflowsFromService(service);
                }
            }

            @Override
            public void serviceRemoved(WritableDatabaseService service) {
                synchronized (writableServices) {
                    writableServices.remove(service);
                }
                // Forgetting the loader means a later re-add of the same id registers a fresh
                // hidden-elements listener in loadWorkflowsFromService.
                serviceCaches.remove(service.getUniqueID());
                synchronized (getLock()) {
                    List<Workflow> workflowsToDelete = new ArrayList<Workflow>();
                    // Every workflow loses its permission entry for the departing service;
                    // cloud-shared workflows are dropped altogether when a cloud service goes,
                    // since they live only there.
                    for(Workflow workflow : workflows) {
                        workflow.removePermission(service);
                        if(service.isCloud() && workflow.getCloudSharing().isSharedFlag()) {
                            workflowsToDelete.add(workflow);
                        }
                    }
                    removeWorkflows(workflowsToDelete);
                }
                // Prunes read-only copies that came from the removed service; the work is deferred
                // to the event thread and skipped while the window is open.
                removeStaleWorkflows();
                // Losing the storage service stops this manager listening for further service
                // changes.
                if(service == storageService) {
                    Logs.fine("shutdown WorkflowManager");
                    storageService = null;
                    PluginUtilities.removeWritableDatabaseServiceRootListener(this);
                }

            }
        };

        // With no writable roots a test run returns early, leaving storageService null and no
        // listener registered; outside tests construction fails.
        if(currentServices.isEmpty()) {
            if(TestGeneious.isRunningTest()) {
                return;
            } else {
                throw new RuntimeException("No writable database service roots");
            }
        }

        WritableDatabaseService storageService = null;
        // The first local root other than the search-results root is preferred; if none qualifies
        // the first root in the list is used even if it is not local.
        for(WritableDatabaseService service : currentServices) {
            if(service.isLocal() && !service.getUniqueID().equals("SearchResults")) {
                storageService = service;
                break;
            }
        }
        if(storageService == null) {
            storageService = currentServices.get(0);
        }
        this.storageService = storageService;

        // Rebuilt from scratch so the list holds only samples and the storage service's per-user
        // workflows before metadata sorting.
        workflows = new ArrayList<Workflow>();
        List<Workflow> sampleWorkflows = loadSampleWorkflows();
        workflows.addAll(sampleWorkflows);
        // Per-user workflows of the storage service are read synchronously here; the storage
        // service is never put in writableServices by this constructor, so it is not reloaded in
        // the background.
        workflows.addAll(loadHiddenWorkflows(storageService, true));
        // Must follow the two loads, because it sorts the list and seeds showInDropDownIds from
        // the expanded sample workflows it finds there.
        loadMetaData();


        // Bundled sample code is trusted up front; addTrustedCodeHashes writes metadata only when
        // this adds something new.
        for (Workflow workflow : sampleWorkflows) {
            addTrustedCodeHashes(workflow.getCustomCodeClassNames());
        }

        // Registered before the roots are scanned so a root added during the scan is still
        // reported through serviceAdded.
        PluginUtilities.addWritableDatabaseServiceRootListener(serviceListener);
        for(WritableDatabaseService root : PluginUtilities.getWritableDatabaseServiceRoots()) {
            if(root != storageService && isServiceEnabled(root)) {
                synchronized (writableServices) {
                    writableServices.add(root);
                }
            }
        }
        // Each tracked service is loaded as a separate task on the one-thread executor, so loads
        // run one after another and in submission order with any saves.
        for(final WritableDatabaseService service : getWritableServicesCopy()) {
            saveExecutor.execute(new Runnable() {
                public void run() {
                    loadWorkflowsFromService(service);
                }
            });
        }
    }


    /**
     * The search-results root is never treated as a place to store workflows.
     */
    private boolean isServiceEnabled(WritableDatabaseService service) {
        return useSharedDatabases && !service.getUniqueID().equals("SearchResults");
    }

    private File getSampleWorkflowDirectory() {
        return FileUtilities.getResourceForClass(getClass(), "/sampleWorkflows");
    }

    /**
     * Only visible, non-directory files ending in ".geneiousWorkflow" are read. A parse error is
     * fatal and reports up to 100 characters of the file; a read error only warns and moves on.
     * The result is sorted by display name ignoring case, and a missing directory yields an empty
     * list because listFiles returns null.
     */
    private List<Workflow> loadSampleWorkflows() {
        File[] workflowFiles = getSampleWorkflowDirectory().listFiles();
        List<Workflow> sampleWorkflows = new ArrayList<Workflow>();
        if (workflowFiles != null) {
            for (File workflowFile : workflowFiles) {
                if (!workflowFile.isDirectory() && !workflowFile.getName().startsWith(".") && workflowFile.getName().endsWith(".geneiousWorkflow")) {
                    try {
                        sampleWorkflows.addAll(loadWorkflowsFromFile(workflowFile, true));
                    } catch (DocumentImportException e) {
                        String contentsStart;
                        try {
                            contentsStart = FileUtilities.getTextFromFile(workflowFile);
                        } catch (IOException e1) {
                            contentsStart = "-IOException: " + e1.getMessage();
                        }
                        throw new RuntimeException("Failed to parse workflow '" + workflowFile.getName() + "': contentsStart=" +
                                StringUtilities.trimToLength(contentsStart, 100, true), e);
                    } catch (IOException e) {
                        ErrorUtilities.a(e, "Failed to load sample workflow from " + workflowFile, Dialogs.DialogIcon.WARNING);
                    }
                }
            }
        }
        Collections.sort(sampleWorkflows, new Comparator<Workflow>() {
            public int compare(Workflow o1, Workflow o2) {
                return o1.getDisplayName().compareToIgnoreCase(o2.getDisplayName());
            }
        });
        return sampleWorkflows;
    }

    /**
     * Builds a new grayed icon set on each call; used for workflows that are remotely shared and
     * for the matching checkbox.
     */
    private static Icons getGrayedPersonIcons() {
        return IconUtilities.createGrayedOutIcons(personIcons, 0.3f, 1);
    }

    /**
     * Deferred to the event thread and skipped while the window is open so visible rows do not
     * vanish under the user; closing the window calls this again.
     */
    private void removeStaleWorkflows() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if(shuttingDown.get()) {
                    return;
                }
                if(!isWindowOpen()) {
                    List<Workflow> snapshot = new ArrayList<Workflow>();
                    List<WritableDatabaseService> writableServicesCopy = getWritableServicesCopy();
                    boolean orderChanged = false;
                    synchronized (getLock()) {
                        for (Workflow workflow : workflows) {
                            // Only read-only copies from other users that are neither samples nor
                            // cloud-shared are pruned, and only when their service is no longer
                            // tracked or they are flagged deleted.
                            if (!workflow.isLocallyShared() && !workflow.getCloudSharing().isSharedFlag() && workflow.isRemotelyShared() &&
                                    (!writableServicesCopy.contains(workflow.getDatabaseService()) || workflow.isDeleted())) {
                                    continue;
                            }
                            snapshot.add(workflow);
                        }
                        // The list object is swapped and listeners notified only when at least one
                        // workflow was dropped.
                        if (snapshot.size() != workflows.size()) {
                            workflows = snapshot;
                            orderChanged = true;
                        }
                    }

                    if(orderChanged) {
                        notifyWorkflowsChanged();
                    }
                }
            }
        });
    }

    /**
     * The first call for a service registers a WorkflowLoader on its shared folder so later
     * changes trigger reloads. If the folder cannot be opened, nothing is cached and the method
     * returns, so the next call retries. Per-user then shared workflows are read on the calling
     * thread, and the merge is posted to the event thread.
     */
    private void loadWorkflowsFromService(WritableDatabaseService service) {
        Logs.fine("Loading workflows from " + service.getUniqueID());
        List<Workflow> loadedWorkflows = new ArrayList<Workflow>();
        if(!serviceCaches.containsKey(service.getUniqueID())) {
            Logs.fine("Loading workflows first time from " + service.getUniqueID());
            WorkflowLoader oldLoader = new WorkflowLoader(service);
            try {
                WritableDatabaseService storageFolder = getStorageFolder(service, false);
                // Cached only after the folder lookup succeeds, so a failing service is retried
                // each time.
                serviceCaches.put(service.getUniqueID(), oldLoader);
                storageFolder.addDatabaseServiceListener(oldLoader.hiddenElementsListener);
            } catch (DatabaseServiceException e) {
                if(!service.hasShutdownOrStartedShuttingDown()) {
                    ErrorUtilities.a("Failed to load workflows from " + service.getPrimaryDatabaseRoot().getName(), e);
                }
                return;
            }

        }
        // For a cloud service the per-user read returns an empty list, so only the shared read
        // contributes.
        loadedWorkflows.addAll(loadHiddenWorkflows(service, true));

        loadedWorkflows.addAll(loadHiddenWorkflows(service, false));
        Logs.fine("Loaded " + loadedWorkflows.size() + " workflows from " + service.getUniqueID());
        final List<Workflow> finalWorkflows = loadedWorkflows;
        // The merge touches the list model and listeners, so it runs on the event thread and is
        // dropped if either side began shutting down meanwhile.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if(!shuttingDown.get() && !service.hasShutdownOrStartedShuttingDown()) {
                    mergeLoadedWorkflows(finalWorkflows, service);
                }
            }
        });

    }

    /**
     * A cloud service uses "workflowStorage" for both modes. Other services use "workflowStorage"
     * for per-user and "workflowStorage_shared" for shared, e.g. isPerUser false gives the
     * "_shared" folder.
     */
    private static WritableDatabaseService getStorageFolder(WritableDatabaseService service, boolean isPerUser) throws DatabaseServiceException {
        if(service.isCloud()) {
            return service.getHiddenFolder(workflowStorageFolder, isPerUser);
        } else {
            return service.getHiddenFolder(workflowStorageFolder + (isPerUser ? "" : "_shared"), isPerUser);
        }
    }

    /**
     * Read-only and cloud-shared workflows are never written to a service's folders by this path;
     * a local service always takes the rest; a remote service takes a workflow when it is, or once
     * was, shared there, or when the StoreLocalWorkflowsInSharedDatabase preference is on.
     */
    private boolean shouldStoreInService(Workflow workflow, WritableDatabaseService service) {
        if(workflow.isRemotelyShared()) {
            return false;
        }
        if(workflow.getCloudSharing().isSharedFlag()) {
            return false;
        }
        if(service.isLocal()) {
            return true;
        }
        Workflow.SharingState sharingState = workflow.getSharingFor(service);
        return sharingState.isSharedFlag() || sharingState.wasEverSharedFlag() ||
                UserEditablePreferences.getBooleanSettingIfNotPresent("Workflows.StoreLocalWorkflowsInSharedDatabase", false);
    }

    /**
     * First pass over existing workflows (samples skipped): cloud-shared ones missing from a cloud
     * load are removed; ones this service should hold go to localOrKept; deleted or non-storable
     * ones that came from this service go to deleteNotInService. Second pass matches loaded
     * workflows by unique id, picks a winner and a copy to save. Leftovers in localOrKept are
     * saved to the service and leftovers in deleteNotInService are flagged deleted.
     */
    private void mergeLoadedWorkflows(List<? extends Workflow> loadedWorkflows, final WritableDatabaseService fromService) {
        // Nothing loaded and nothing held means there is nothing to merge or save.
        if(loadedWorkflows.isEmpty() && workflows.isEmpty()) {
            return;
        }
        Logs.fine("addLoadedWorkflowsToInternalList for " + loadedWorkflows.size() + " existing size=" + workflows.size());
        Set<Workflow> workflowsToSave = new HashSet<Workflow>();
        boolean anyAdded = false;
        boolean changedOrder = false;
        Map<String, Workflow> localOrKept = new LinkedHashMap<String, Workflow>();
        Map<String, Workflow> deleteNotInService = new LinkedHashMap<String, Workflow>();
        // The list is read and replaced under lock; the saves and notifications that follow happen
        // after it is released.
        synchronized (lock) {
            List<Workflow> workflowsToDelete = new ArrayList<Workflow>();
            for(Workflow workflow : workflows) {
                if(workflow.isLocallyShared()) {
                    continue;
                }
                if(workflow.getCloudSharing().isSharedFlag() && fromService.isCloud()) {
                    // Membership is decided by Workflow.equals, so a cloud-shared workflow stays
                    // only if an equal copy came back from this cloud service.
                    if(!loadedWorkflows.contains(workflow)) {
                        workflowsToDelete.add(workflow);
                    }
                }
                if(!workflow.isDeleted() && shouldStoreInService(workflow, fromService)) {
                    localOrKept.put(workflow.getUniqueId(), workflow);
                } else {
                    if(Objects.equals(workflow.getDatabaseService(), fromService)) {
                        deleteNotInService.put(workflow.getUniqueId(), workflow);
                    }
                }
            }
            // removeWorkflows re-enters the same monitor and notifies listeners while it is still
            // held.
            removeWorkflows(workflowsToDelete);
            for(Workflow loadedWorkflow : loadedWorkflows) {
                // A loaded workflow that belongs to its owner but should not live in this
                // non-cloud service is skipped entirely, so it neither updates the list nor
                // cancels a pending save or delete.
                boolean shouldBeInThisService = !loadedWorkflow.isRemotelyShared();
                if(shouldBeInThisService && !shouldStoreInService(loadedWorkflow, fromService) && !fromService.isCloud()) {
                    continue;
                }
                // The service already holds this id, so the existing copy does not need writing
                // and must not be flagged deleted.
                localOrKept.remove(loadedWorkflow.getUniqueId());
                deleteNotInService.remove(loadedWorkflow.getUniqueId());
                int idx;
                // Linear search by unique id; idx ends equal to the size when no match exists.
                for(idx = 0; idx < workflows.size(); idx++) {
                    Workflow existing = workflows.get(idx);
                    if(loadedWorkflow.getUniqueId().equals(existing.getUniqueId())) {
                        break;
                    }
                }
                boolean found = idx < workflows.size();
                if(found) {
                    Workflow existing = workflows.get(idx);
                    // Status describes the existing copy against the loaded one: existing revision
                    // 3 and loaded revision 5 give OLDER; equal revisions give SAME.
                    ExistingWorkflowStatus status = existing.getRevisionNumber() == loadedWorkflow.getRevisionNumber() ? ExistingWorkflowStatus.SAME :
                            (existing.getRevisionNumber() < loadedWorkflow.getRevisionNumber() ? ExistingWorkflowStatus.OLDER : ExistingWorkflowStatus.NEWER);
                    Workflow workflowToSave = pickWorkflowToSave(loadedWorkflow, existing, status);
                    if(workflowToSave != null) {
                        workflowsToSave.add(workflowToSave);
                    }

                    // A replaced entry takes over the permissions gathered on the copy it
                    // replaces, and the change counts as an order change for notification.
                    Workflow winningWorkflow = pickWinningWorkflow(loadedWorkflow, existing, status);
                    if(winningWorkflow != existing) {
                        changedOrder = true;
                        workflows.set(idx, winningWorkflow);
                        winningWorkflow.copyPermissionsFrom(existing);
                    }
                } else {
                    // Deleted workflows that are not already known are not added to the list.
                    if(!loadedWorkflow.isDeleted()) {
                        workflows.add(loadedWorkflow);
                        anyAdded = true;
                    }
                    // A newly seen owned, non-cloud workflow is saved so it spreads to the other
                    // services and the per-user folder.
                    if(shouldBeInThisService && !loadedWorkflow.isDeleted() && !loadedWorkflow.getCloudSharing().isSharedFlag()) {
                        workflowsToSave.add(loadedWorkflow);
                    }
                }
                // idx now points at the right entry in both branches: when found it is the
                // winner's slot, and when not found the add above placed the new workflow at the
                // old size, which equals idx.
                if(!loadedWorkflow.getCloudSharing().isSharedFlag() && !loadedWorkflow.isDeleted()) {
                    Workflow copiedWorkflow = workflows.get(idx);
                    if(loadedWorkflow.isRemotelyShared()) {
                        copiedWorkflow.setPermission(fromService, Workflow.WorkflowPermissions.READ);
                    } else {
                        copiedWorkflow.setPermission(fromService, Workflow.WorkflowPermissions.READ_WRITE);
                    }
                }
            }
            // Workflows this service used to hold but no longer returned are flagged deleted with
            // the second argument false.
            for (Workflow workflow : deleteNotInService.values()) {
                workflow.setDeleted(true, false);
            }
            // Owned workflows the service should hold but did not return are queued so the service
            // receives them.
            workflowsToSave.addAll(localOrKept.values());
            // Re-sorting is limited to the case where workflows were added and the window has
            // never been closed and is not open, so an open list is not reordered underneath the
            // user.
            if(anyAdded && !closed && !isWindowOpen()) {
                sortWorkflows(workflowOrder);
            }
        }
        if(!workflowsToSave.isEmpty()) {
            Logs.fine("On load " + loadedWorkflows.size() + " workflows from " + fromService.getUniqueID() + ", need to save " + workflowsToSave.size() + " workflows");
        }
        for (Workflow workflow : workflowsToSave) {
            Logs.fine("On load from " + fromService.getUniqueID() + " saving workflow " + workflow.getDisplayName() +
                    " because it is out of date in at least one database. Deleted=" + workflow.isDeleted() +
                    " revision=" + workflow.getRevisionNumber());
            // Each save may write synchronously and also queue background writes, so this runs
            // outside the lock.
            saveWorkflow(workflow);
        }
        if(anyAdded || changedOrder) {
            notifyWorkflowsChanged();
        }
        removeStaleWorkflows();
    }

    /**
     * Choices are indexed by status: OLDER 0, SAME 1, NEWER 2. When both copies are owned, the
     * loaded one wins only if the existing is older (existing rev 2, loaded rev 4 gives index 0,
     * the loaded copy). An owned copy beats a read-only one regardless of revision, and when both
     * are read-only the loaded copy wins only if newer.
     */
    private Workflow pickWinningWorkflow(Workflow loadedWorkflow, Workflow existing, ExistingWorkflowStatus status) {
        Workflow[] workflowChoices;
        if(existing.isRemotelyShared()) {
            if(loadedWorkflow.isRemotelyShared()) {
                workflowChoices = new Workflow[]{loadedWorkflow, existing, existing};
            } else {
                workflowChoices = new Workflow[]{loadedWorkflow, loadedWorkflow, loadedWorkflow};
            }
        } else {
            if(loadedWorkflow.isRemotelyShared()) {
                workflowChoices = new Workflow[]{existing, existing, existing};
            } else {
                workflowChoices = new Workflow[]{loadedWorkflow, existing, existing};
            }
        }
        return workflowChoices[status == ExistingWorkflowStatus.OLDER ? 0 : status == ExistingWorkflowStatus.SAME ? 1:2];
    }

    @Nullable
    private Workflow pickWorkflowToSave(Workflow loadedWorkflow, Workflow existing, ExistingWorkflowStatus status) {
        if(existing.isRemotelyShared()) {
            if(loadedWorkflow.isRemotelyShared()) {
                return null;    // Don't save anything
            }
            return loadedWorkflow;
        } else {
            if(loadedWorkflow.isRemotelyShared()) {
                if(status == ExistingWorkflowStatus.SAME) {
                    return null;   // No need to save
                }
                return existing;
            } else {
                if (status == ExistingWorkflowStatus.SAME) {
                    return null;   // No need to save
                } else  if(status == ExistingWorkflowStatus.NEWER) {
                    return existing;    // Prefer our own workflow
                } else {
                    return loadedWorkflow;
                }
            }
        }
    }

    /**
     * Relation of the in-memory copy to the loaded copy; OLDER means the in-memory revision number
     * is lower.
     */
    private enum ExistingWorkflowStatus {
        OLDER, SAME, NEWER
    }

    /**
     * Exposes the monitor that guards the master list so callers can combine reads with merges
     * safely.
     */
    public Object getLock() {
        return lock;
    }

    /**
     * Only raises the flag; the save executor keeps running and queued tasks check the flag where
     * they look at it.
     */
    public void shutdown() {
        shuttingDown.set(true);
    }

    /**
     * Coalesces bursts of hidden-element changes on one service into one reload. needsLoad means a
     * reload is requested and loading means one is running; both are read and written under this
     * loader's own lock.
     */
    class WorkflowLoader {
        final WritableDatabaseService service;
        final Object lock = new Object();
        boolean loading = false;
        boolean needsLoad = false;

        private WorkflowLoader(WritableDatabaseService service) {
            this.service = service;
        }

        /**
         * Clears the request, marks loading and hands the real load to saveExecutor. If another
         * change arrived while loading, it fires the listener again so a fresh reload is scheduled
         * once loading is false.
         */
        private final Runnable loadTask = new Runnable() {
            public void run() {
                Logs.fine("Loading workflows because of hidden elements changed for " + service.getUniqueID());
                synchronized (lock) {
                    if(!needsLoad) {
                        return;
                    }
                    loading = true;
                    needsLoad = false;
                }
                saveExecutor.execute(new Runnable() {
                    public void run() {
                        loadWorkflowsFromService(service);
                        // Sampled before loading is cleared; if a change set needsLoad during the
                        // load, the listener call below finds needsLoad already true and returns,
                        // so the rescheduling relies on needsLoad being false at this point.
                        boolean noChanges = !needsLoad;
                        synchronized (lock) {
                            loading = false;
                        }
                        if(!noChanges) {
                            Logs.fine("Changes in included while loading workflows");
                            hiddenElementsListener.hiddenElementsChanged();
                        }
                    }
                });
            }
        };
        /**
         * First change sets needsLoad and schedules loadTask with a 1000 delay unless a load is
         * running. Further changes before loadTask runs return early. A change during a running
         * load only sets needsLoad; the running task then re-triggers.
         */
        private final DatabaseServiceListener hiddenElementsListener = new DatabaseServiceListener() {
            public void hiddenElementsChanged() {
                Logs.fine("hiddenElementsChanged for " + service.getUniqueID());
                synchronized (lock) {
                    if (needsLoad) {
                        Logs.fine("Already need to load for " + service.getUniqueID());
                        return;
                    }
                    needsLoad = true;
                    if(!loading) {
                        Logs.fine("add pending load for " + service.getUniqueID());
                        CallSoon.add(loadTask, 1000, false);
                    }
                }
            }
        };

    }

    /**
     * Keyed by service unique id; presence means the hidden-elements listener is already attached
     * for that service.
     */
    private Map<String, WorkflowLoader> serviceCaches = new LinkedHashMap<String, WorkflowLoader>();

    /**
     * Reads every hidden element of one folder except metadata entries. Shared-folder workflows
     * that are not cloud-shared get their source service recorded. A cloud folder marks each
     * workflow cloud-shared, grants the highest permission the folder reports, removes any same-id
     * copy from the storage per-user folder, and drops deleted ones. A cloud-shared workflow found
     * in a non-cloud folder is skipped.
     */
    private List<Workflow> loadHiddenWorkflows(WritableDatabaseService service, boolean isPerUser) {
        if(service.hasShutdownOrStartedShuttingDown()) {
            return Collections.emptyList();
        }

        if(service.isCloud() && isPerUser) {
            return Collections.emptyList();
        }
        try {
            List<Workflow> loadedWorkflows = new ArrayList<Workflow>();
            WritableDatabaseService storageFolder = getStorageFolder(service, isPerUser);
            // Copied into a HashMap, so workflows come back in no particular order; sorting
            // happens later.
            HashMap<String, Element> hiddenElements = new HashMap<String, Element>(storageFolder.getHiddenElements(ProgressListener.EMPTY));
            for(Map.Entry<String, Element> entry : hiddenElements.entrySet()) {
                String workflowFileName = entry.getKey();
                Element element = entry.getValue();
                if(metaDataName.equals(workflowFileName)) {
                    continue;
                } else if(workflowFileName.startsWith(metaDataName)) {
                    // Keys such as metaData plus a suffix are skipped with a warning rather than
                    // parsed as workflows.
                    Logs.warning("Ignoring workflow file '" + workflowFileName + "' as it is probably a conflict file created by file synchronization software");
                    continue;
                }
                Logs.fine("for database " + service.getUniqueID() + " isPerUser=" + isPerUser + " name=" + workflowFileName);
                Workflow workflow = new Workflow(workflowFileName, element);
                if(!isPerUser && !workflow.getCloudSharing().isSharedFlag()) {
                    workflow.setDatabaseService(service);
                }

                if (storageFolder.isCloud()) {
                    workflow.getCloudSharing().setSharedFlag(true);
                    String workflowId = workflow.getUniqueId();
                    // Checked from strongest to weakest so the highest granted level is the one
                    // recorded; with none of them, no permission is set.
                    if (storageFolder.hasFullPermissionForWorkflow(workflowId)) {
                        workflow.setPermission(service, Workflow.WorkflowPermissions.FULL);
                    } else if (storageFolder.hasWritePermissionForWorkflow(workflowId)) {
                        workflow.setPermission(service, Workflow.WorkflowPermissions.READ_WRITE);
                    } else if (storageFolder.hasReadPermissionForWorkflow(workflowId)) {
                        workflow.setPermission(service, Workflow.WorkflowPermissions.READ);
                    }
                    // Keeps a single copy: the cloud copy replaces any same-id copy in the storage
                    // per-user folder.
                    getStorageFolder(storageService, true).removeHiddenElement(workflowId);

                    if (workflow.isDeleted()) {
                        // A deleted cloud workflow is removed from the cloud folder only when this
                        // user has full permission; either way it is not returned.
                        if (storageFolder.hasFullPermissionForWorkflow(workflowId)) {
                            storageFolder.removeHiddenElement(workflowId);
                        }
                        continue;
                    }
                }
                else if (workflow.getCloudSharing().isSharedFlag()) {
                    continue;
                }

                loadedWorkflows.add(workflow);
            }
            return loadedWorkflows;
        } catch (DatabaseServiceException e) {
            if(!service.hasShutdownOrStartedShuttingDown()) {
                ErrorUtilities.a("Failed to load workflows from " + service.getPrimaryDatabaseRoot().getName(), e);
            }
            return Collections.emptyList();
        }
    }

    /**
     * @return true if all of the Workflow's custom code hashes are trusted
     */
    public boolean isTrusted(Workflow workflow) {
        // A workflow with no custom code names is trusted, since containsAll of an empty set is
        // true.
        return trustedCodeHashes.containsAll(workflow.getCustomCodeClassNames());
    }

    /** Trusts the given code hashes and saves the meta data if any of them are new */
    public void addTrustedCodeHashes(Set<String> hashes) {
        // addAll returns true when at least one value was new, so repeated trusts do not rewrite
        // metadata.
        if(trustedCodeHashes.addAll(hashes)) {
            saveMetaData();
        }
    }

    /**
     * Workflow children give 1-based order numbers in document order; trusted and drop-down
     * children fill their sets. A missing element raises DatabaseServiceException and leaves all
     * three empty. Sample workflows that are expanded and have no stored order are then added to
     * the drop-down before sorting.
     */
    private void loadMetaData() {
        try {
            Element metadataElement = getStorageFolder(storageService, true).getHiddenElement(metaDataName, ProgressListener.EMPTY);
            int order = 1;
            for(Element e : (List<Element>) metadataElement.getChildren("workflow")) {
                String uniqueId = e.getAttributeValue("uniqueId");
                workflowOrder.put(uniqueId, order++);
            }
            for(Element e : (List<Element>) metadataElement.getChildren("trustedCodeHash")) {
                trustedCodeHashes.add(e.getText());
            }
            for(Element e : (List<Element>) metadataElement.getChildren("showInDropDownList")) {
                showInDropDownIds.add(e.getText());
            }
        } catch (DatabaseServiceException e) {
            // No metdadata
        }
        for(Workflow workflow : workflows) {
            // Only first-seen samples are auto-shown; once metadata records an order for a sample,
            // hiding it is respected.
            if(workflow.isLocallyShared() && !workflowOrder.containsKey(workflow.getUniqueId()) && workflow.isExpanded()) {
                showInDropDownIds.add(workflow.getUniqueId());
            }
        }
        sortWorkflows(workflowOrder);
    }

    /**
     * Workflows with an order come first, ascending; workflows without one follow, by display name
     * ignoring case. Example: order {A:2, B:1} with unordered C gives B, A, C.
     */
    private void sortWorkflows(final Map<String, Integer> workflowOrder) {
        Collections.sort(workflows, new Comparator<Workflow>() {
            public int compare(Workflow o1, Workflow o2) {
                Integer order1 = workflowOrder.get(o1.getUniqueId());
                Integer order2 = workflowOrder.get(o2.getUniqueId());
                if(order1 != null && order2 != null) {
                    return order1 - order2;
                } else if(order1 != null) {
                    return -1;
                } else if(order2 != null) {
                    return 1;
                }
                return o1.getDisplayName().compareToIgnoreCase(o2.getDisplayName());
            }
        });
    }

    /**
     * Writes the order of the current master list, then drop-down ids, then trusted values,
     * replacing the whole element in the storage per-user folder. Errors are reported only while
     * the storage service is running.
     */
    private void saveMetaData() {
        Element metadataElement = new Element("workflows");
        for(Workflow workflow : workflows) {
            Element workflowElement = new Element("workflow");
            workflowElement.setAttribute("uniqueId", workflow.getUniqueId());
            metadataElement.addContent(workflowElement);
        }

        for(String showInDropdown : showInDropDownIds) {
            metadataElement.addContent(new Element("showInDropDownList").setText(showInDropdown));
        }

        for(String hash : trustedCodeHashes) {
            metadataElement.addContent(new Element("trustedCodeHash").setText(hash));
        }

        try {
            getStorageFolder(storageService, true).addHiddenElement(metaDataName, metadataElement, ProgressListener.EMPTY);

        } catch (DatabaseServiceException e) {
            if(!storageService.hasShutdownOrStartedShuttingDown()) {
                ErrorUtilities.a("Failed to save workflow meta data", e);
            }
        }
    }

    /**
     * Saving is refused after shutdown. Samples go to exportSampleWorkflow and read-only workflows
     * throw. Cloud-shared workflows are written synchronously to each tracked cloud service.
     * Others are written synchronously to the storage service with metadata unless they were ever
     * cloud-shared, then written in the background to every tracked service that should hold them.
     */
    protected void saveWorkflow(final Workflow workflow) {
        if(shuttingDown.get()) {
            return;
        }
        if(workflow.isLocallyShared()) {
            exportSampleWorkflow(workflow);
        } else if(workflow.isRemotelyShared()) {
            throw new IllegalStateException("Shouldn't be saving read only workflow. Workflow ID: " + workflow.getUniqueId());
        }
        if(workflow.getCloudSharing().isSharedFlag()) {
            // Runs on the calling thread, one cloud service after another.
            getWritableServicesCopy().stream().filter(WritableDatabaseService::isCloud)
                    .forEach(service -> saveWorkflowToService(service, workflow));

        } else {
            final boolean wasEverShared = workflow.getCloudSharing().wasEverSharedFlag();
            if (!wasEverShared) {
                saveWorkflowToService(storageService, workflow);
                saveMetaData();
            }
            // With no tracked services the background step is not queued, so the was-ever-shared
            // branch below does not run.
            if (!getWritableServicesCopy().isEmpty()) {
                saveExecutor.execute(new Runnable() {
                    public void run() {
                        for (WritableDatabaseService service : getWritableServicesCopy()) {
                            if (shouldStoreInService(workflow, service)) {
                                saveWorkflowToService(service, workflow);
                            } else {
                                Logs.fine("Not saving workflow " + workflow.getDisplayName() + " in database " + service.getUniqueID());
                            }
                        }
                        // A workflow just moved out of the cloud gets the flag cleared and is
                        // written to the storage service only after the per-service writes, then
                        // the list entry and the list row are replaced.
                        if (wasEverShared) {
                            workflow.getCloudSharing().setWasEverShared(false);
                            saveWorkflowToService(storageService, workflow);
                            saveMetaData();
                            // Looks up the slot by unique id because the list may have been
                            // rebuilt since saveWorkflow was called.
                            workflows.set(indexOfWorkflow(workflow), workflow);
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    listModel.updateWorkflowReference(workflow);
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * Writes one workflow inside a "geneiousWorkflows" container to its sample file; reached only
     * when canSaveSampleWorkflows returns true.
     */
    private void exportSampleWorkflow(Workflow workflow) {
        if(!canSaveSampleWorkflows()) {
            throw new IllegalStateException("Shouldn't be saving sample workflow");
        }
        File workflowFile = getSampleFile(getSampleFileName(workflow));
        if(workflowFile == null) {
            return;
        }
        Element containerElement = new Element("geneiousWorkflows");
        containerElement.addContent(workflow.toXML());
        try {
            FileUtilities.writeTextToFile(workflowFile, StringUtilities.formatElementPreserveText(containerElement));
        } catch (IOException e) {
            e.printStackTrace();
            Dialogs.showMessageDialog("Failed to export sample: " + e.getMessage());
        }
    }

    /**
     * The "hide_" prefix for workflows not in the drop-down matches the check in
     * loadWorkflowsFromFile, where a file name starting with "hide" leaves the sample collapsed
     * and so out of the drop-down.
     */
    private String getSampleFileName(Workflow workflow) {
        String sampleName = FileUtilities.getLegalFileName(workflow.getName(), "_") + ".geneiousWorkflow";
        if(!isInDropDown(workflow)) {
            sampleName = "hide_" + sampleName;
        }
        return sampleName;
    }

    /**
     * Uses the existing bundled file, otherwise asks the user to pick one; returns null unless the
     * chosen file exists, so no new sample file is created.
     */
    private File getSampleFile(String sampleName) {
        File exampleWorkflowFile = new File(getSampleWorkflowDirectory(), sampleName);
        if(!FileUtilities.exists(exampleWorkflowFile)) {
            exampleWorkflowFile = FileUtilities.getUserSelectedSaveFile("Do it", "Find sample to overwrite", exampleWorkflowFile.getPath(),
                    ".geneiousWorkflow");
            if(exampleWorkflowFile == null || !FileUtilities.exists(exampleWorkflowFile)) {
                Dialogs.showMessageDialog("Didn't save it");
                return null;
            }
        }
        return exampleWorkflowFile;
    }

    /**
     * Snapshot taken under the list's monitor so callers can iterate and save without holding it.
     */
    private List<WritableDatabaseService> getWritableServicesCopy() {
        synchronized (writableServices) {
            return new ArrayList<WritableDatabaseService>(writableServices);
        }
    }

    /**
     * One worker thread runs every background load and save, so they never overlap and run in
     * submission order.
     */
    ExecutorService saveExecutor = Executors.newFixedThreadPool(1, new ThreadFactory() {
        public Thread newThread(Runnable r) {
            return new Thread(r, "Save or load workflows in shared databases");
        }
    });
    /**
     * Null until the window is first opened and replaced each time it opens.
     */
    private WorkflowListModel listModel;
    /**
     * Tracked services other than the storage one; guarded by its own monitor rather than lock.
     */
    private final List<WritableDatabaseService> writableServices = new ArrayList<WritableDatabaseService>();
    /**
     * Unique id to 1-based position as read from metadata; sortWorkflows uses it in the
     * constructor and when merges add workflows.
     */
    private final Map<String, Integer> workflowOrder = new HashMap<String, Integer>();
    /**
     * One instance is shared by every opening of the window.
     */
    private final ListSelectionModel selectionModel = new WorkflowListSelectionModel();

    /**
     * Refuses, with a once-per-service dialog, when the workflow cannot be written there. Writes
     * to the per-user folder first; cloud folders handle the cloud cases and stop. A local service
     * stops after the per-user write. Otherwise the shared folder is updated: written with owner
     * when shared, removed when cloud-shared and deleted, or removed if present when no longer
     * shared.
     */
    private void saveWorkflowToService(final WritableDatabaseService service, final Workflow workflowToSave) {
        if (!workflowToSave.canWrite(service)) {
            Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(
                    new String[]{"Ok"},
                    "Unable to Save Workflow",
                    null, Dialogs.DialogIcon.INFORMATION),
                    "<html><b>You cannot save a workflow that was created by another user on this computer</b><br><br>" +
                            "The workflow '" + workflowToSave.getDisplayName() +
                            "' was originally shared with you by another user but is unable to be saved. " +
                            "Please create a copy of this workflow if you wish to modify it.</html>",
                    WorkflowManager.class.getName() + ":workflow-save-multiple-user-accounts:" + service.getUniqueID(),
                    "Don't show again");
            return;
        }
        try {
            Logs.fine("Saving workflow " + workflowToSave.getDisplayName() + " in database " + service.getUniqueID() + " revision=" + workflowToSave.getRevisionNumber() + " deleted=" + workflowToSave.isDeleted() + " id=" + workflowToSave.getUniqueId() + " readOnly=" + workflowToSave.isRemotelyShared() + " shared=" + workflowToSave.isShared());
            WritableDatabaseService storageFolder = getStorageFolder(service, true);
            // For a cloud folder a shared, live workflow is written there and removed from the
            // storage per-user folder; one that was ever shared is removed from the cloud and
            // loses its permission for that service.
            if(storageFolder.isCloud()) {
                Workflow.SharingState cloudSharing = workflowToSave.getCloudSharing();
                if (cloudSharing.isSharedFlag() && !workflowToSave.isDeleted()) {
                    storageFolder.addHiddenElement(workflowToSave.getUniqueId(), workflowToSave.toXML(), ProgressListener.EMPTY);
                    getStorageFolder(storageService, true).removeHiddenElement(workflowToSave.getUniqueId());
                    return;
                }
                if(cloudSharing.wasEverSharedFlag()) {
                    storageFolder.removeHiddenElement(workflowToSave.getUniqueId());
                    workflowToSave.removePermission(service);
                    return;
                }
            }
            storageFolder.addHiddenElement(workflowToSave.getUniqueId(), workflowToSave.toXML(), ProgressListener.EMPTY);
            if(service.isLocal()) {
                return;
            }
            // Writing to a remote service's per-user folder grants this user read-write for it.
            workflowToSave.setPermission(service, Workflow.WorkflowPermissions.READ_WRITE);
            Workflow.SharingState shareState = workflowToSave.getSharingFor(service);
            WritableDatabaseService sharedStorageFolder = getStorageFolder(service, false);
            // Example: id "abc" is stored as "abc" in a cloud shared folder and as "shared_abc" in
            // any other shared folder, keeping it apart from the per-user entry.
            String elementId = null;
            if(sharedStorageFolder.isCloud()) {
                elementId = workflowToSave.getUniqueId();
            } else {
                elementId = "shared_" + workflowToSave.getUniqueId();
            }
            boolean cloudShared = workflowToSave.getCloudSharing().isSharedFlag();
            if(!cloudShared && shareState.isSharedFlag() && !workflowToSave.isDeleted()) {
                sharedStorageFolder.addHiddenElement(elementId, workflowToSave.toXMLWithOwner(getUserDisplayName(
                        service)), ProgressListener.EMPTY);
            } else if(cloudShared) {
                if(workflowToSave.isDeleted()) {
                    sharedStorageFolder.removeHiddenElement(elementId);
                }
            } else {
                boolean wasSharedEventually = false;
                try {
                    // Existence is probed by reading; a DatabaseServiceException is taken to mean
                    // the element is absent and nothing is removed.
                    sharedStorageFolder.getHiddenElement(elementId, ProgressListener.EMPTY);
                    wasSharedEventually = true;
                } catch (DatabaseServiceException e) {
                    Logs.fine("Workflow " + elementId + " is not in shared database location. No need to delete it");
                }
                if(wasSharedEventually) {
                    Logs.fine("Deleting workflow " + elementId + " from shared database location");
                    sharedStorageFolder.removeHiddenElement(elementId);
                }
            }
        } catch (DatabaseServiceException e) {
            // Save and delete failures are reported with the matching verb, except while the
            // service is shutting down.
            if (!service.hasShutdownOrStartedShuttingDown()) {
                ErrorUtilities.a("Failed to " + (workflowToSave.isDeleted() ? "delete" : "save") + " workflow " + workflowToSave.getDisplayName(), e);
            }
        }
    }

    /**
     * Takes the part of the service id before '@' and capitalizes it only when it is all lower
     * case: "user@host" gives "User", "McUser@host" stays "McUser". No '@', or '@' first, gives
     * null.
     */
    private String getUserDisplayName(WritableDatabaseService service) {
        String uniqueID = service.getUniqueID();
        int atIdx = uniqueID.indexOf('@');
        if(atIdx > 0) {
            String name = uniqueID.substring(0, atIdx);
            if(name.toLowerCase().equals(name)) {
                name = name.substring(0, 1).toUpperCase() + name.substring(1);
            }
            return name;
        }
        return null;
    }

    /**
     * The list model is rebuilt first when the window exists, then the plugin is told.
     */
    private void notifyWorkflowsChanged() {
        if(listModel != null) {
            listModel.settingsChanged();
        }
        plugin.workflowsChanged();
    }

    /**
     * The view wraps the list object current at the call; when removeStaleWorkflows later swaps in
     * a new list, the view keeps showing the old one.
     */
    public List<Workflow> getWorkflows() {
        return Collections.unmodifiableList(workflows);
    }

    /**
     * Flattens the master list into rows of three kinds: section headers, placeholder text and
     * workflows. getElementAt returns null for non-workflow rows, which callers use to tell rows
     * apart.
     */
    private final class WorkflowListModel extends AbstractListModel<Workflow> {
        private final GCheckBox showSampleWorkflows;
        private final GCheckBox showSharedWorkflows;
        private final List<WorkflowListEntry> workflowListEntries = new ArrayList<>();

        private WorkflowListModel(GCheckBox showSampleWorkflows, GCheckBox showSharedWorkflows) {
            this.showSampleWorkflows = showSampleWorkflows;
            this.showSharedWorkflows = showSharedWorkflows;
            initialize();
        }

        /**
         * Deleted workflows, hidden samples and, when unticked, other users' workflows are left
         * out. The Local header always appears, with a placeholder when empty; Shared Database
         * appears only when it has rows; Cloud always appears, with a connect or empty
         * placeholder. Example with one local and no cloud workflow and no cloud connection:
         * Local, w, Cloud, placeholder.
         */
        private void initialize() {
            workflowListEntries.clear();

            Collection<Workflow> localWorkflows = new ArrayList<>();
            Collection<Workflow> sharedWorkflows = new ArrayList<>();
            Collection<Workflow> cloudWorkflows = new ArrayList<>();

            for(Workflow workflow : workflows) {
                if (workflow.isDeleted()
                        || (workflow.isLocallyShared() && !showSampleWorkflows.isSelected())
                        || (!workflow.isLocallyShared() && workflow.isRemotelyShared() && !showSharedWorkflows.isSelected()))
                {
                    continue;
                }

                boolean isCloudWorkflow = workflow.getCloudSharing().isSharedFlag();
                // The shared-database section is used only when a shared non-cloud root exists;
                // otherwise a shared workflow is listed under Local.
                boolean isSharedDbWorkflow = workflow.getSharing().isSharedFlag() && hasSharedWritableDatabase();

                if (isCloudWorkflow) {
                    cloudWorkflows.add(workflow);
                } else if (isSharedDbWorkflow) {
                    sharedWorkflows.add(workflow);
                } else {
                    localWorkflows.add(workflow);
                }
            }

            workflowListEntries.add(WorkflowListEntry.headerEntry("Local Workflows"));
            if (localWorkflows.isEmpty()) {
                workflowListEntries.add(WorkflowListEntry.placeholderEntry("No workflows in this category"));
            } else {
                localWorkflows.forEach(w -> workflowListEntries.add(WorkflowListEntry.workflowEntry(w)));
            }

            if (!sharedWorkflows.isEmpty()) {
                workflowListEntries.add(WorkflowListEntry.headerEntry("Shared Database Workflows"));
                sharedWorkflows.forEach(w -> workflowListEntries.add(WorkflowListEntry.workflowEntry(w)));
            }

            workflowListEntries.add(WorkflowListEntry.headerEntry("Cloud Workflows"));

            WorkflowSharingManager workflowSharingManager = getCloudSharingManager();
            if (cloudWorkflows.isEmpty() && (workflowSharingManager == null || !workflowSharingManager.isCloudAvailable())) {
                workflowListEntries.add(WorkflowListEntry.placeholderEntry("Connect to Geneious Cloud to manage cloud stored workflows"));
            } else if (cloudWorkflows.isEmpty()) {
                workflowListEntries.add(WorkflowListEntry.placeholderEntry("No workflows in this category"));
            } else {
                cloudWorkflows.forEach(w -> workflowListEntries.add(WorkflowListEntry.workflowEntry(w)));
            }

        }

        /**
         * Rebuilds the rows on the event thread, waiting if called from another. Size changes are
         * reported as removals or additions at the tail, then the common prefix as changed: old 7
         * rows and new 5 give removed 5..6 and changed 0..4.
         */
        private void settingsChanged() {
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    int oldSize = getSize();
                    initialize();
                    int newSize = getSize();
                    if (newSize < oldSize) {
                        fireIntervalRemoved(WorkflowListModel.this, newSize, oldSize - 1);
                    } else if (newSize > oldSize) {
                        fireIntervalAdded(WorkflowListModel.this, oldSize, newSize - 1);
                    }
                    fireContentsChanged(0, Math.min(oldSize, newSize) - 1);

                    // Clear the selection if it was not cleared by an index change event
                    if (selectionModel.getMinSelectionIndex() >= newSize) {
                        selectionModel.clearSelection();
                    }
                }
            });
        }

        /**
         * Replaces the first workflow row with the same unique id so the row refers to the saved
         * object; does nothing when the id is not shown.
         */
        private void updateWorkflowReference(Workflow workflow) {
            for (int i = 0; i < workflowListEntries.size(); i++) {
                WorkflowListEntry entry = workflowListEntries.get(i);
                if (entry.type == WORKFLOW && entry.workflow.getUniqueId().equals(workflow.getUniqueId()))
                {
                    workflowListEntries.set(i, WorkflowListEntry.workflowEntry(workflow));
                    fireContentsChanged(this, i, i);
                    return;
                }
            }
        }

        @Override
        public int getSize() {
            return workflowListEntries.size();
        }

        @Nullable
        @Override
        public Workflow getElementAt(int index) {
            WorkflowListEntry entry = workflowListEntries.get(index);
            return entry.type == WORKFLOW ? entry.workflow : null;
        }

        /**
         * Reads the last numberAdded workflows of the master list and inserts each into its
         * section. Example: 10 workflows and numberAdded 2 read indices 8 and 9; when numberAdded
         * exceeds the size the start is negative and nothing is read.
         */
        private void workflowsAdded(int numberAdded) {
            int previousSize = workflowListEntries.size();
            // Iterate over the new workflows at the end of the master list and add them in the correct position
            // keeping in mind the section of the list they should appear in as well as hidden workflows
            for (int i = workflows.size() - numberAdded; i < workflows.size() && i >= 0; i++) {
                Workflow newWorkflow = workflows.get(i);
                if (newWorkflow.isDeleted() ||
                        (newWorkflow.isLocallyShared() && !showSampleWorkflows.isSelected())) {
                    continue;
                }

                boolean isCloudWorkflow = newWorkflow.getCloudSharing().isSharedFlag();
                boolean isSharedDbWorkflow = newWorkflow.getSharing().isSharedFlag();

                WorkflowListEntry newEntry = WorkflowListEntry.workflowEntry(newWorkflow);
                if (isCloudWorkflow) {
                    insertWorkflowInSection(newEntry, "Cloud Workflows");
                } else if (isSharedDbWorkflow) {
                    insertWorkflowInSection(newEntry, "Shared Database Workflows");
                } else {
                    insertWorkflowInSection(newEntry, "Local Workflows");
                }
            }
            fireIntervalAdded(this, previousSize, workflowListEntries.size() - 1);
        }

        /**
         * A missing section header is appended at the end of the rows. The entry goes right after
         * the header, skipping any directly following headers, so new workflows appear at the top
         * of their section.
         */
        private void insertWorkflowInSection(WorkflowListEntry newEntry, String sectionName) {
            int sectionHeaderIndex = findSectionIndex(sectionName);

            // Create the section if it doesn't exist
            if (sectionHeaderIndex == -1) {
                WorkflowListEntry sectionHeaderEntry = WorkflowListEntry.headerEntry(sectionName);
                workflowListEntries.add(sectionHeaderEntry);
                sectionHeaderIndex = workflowListEntries.size() - 1;
            }

            // Figure out where the workflow should be inserted in the section
            int insertIndex = sectionHeaderIndex + 1;
            while (insertIndex < workflowListEntries.size() && workflowListEntries.get(insertIndex).type == HEADER) {
                insertIndex++;
            }

            workflowListEntries.add(insertIndex, newEntry);
        }

        /**
         * First header whose text equals the name, or -1.
         */
        private int findSectionIndex(String name) {
            for (int index = 0; index < workflowListEntries.size(); index++) {
                WorkflowListEntry entry = workflowListEntries.get(index);
                if (entry.type == HEADER && entry.text.equals(name)) {
                    return index;
                }
            }
            return -1;
        }

        void fireContentsChanged(int start, int end) {
            fireContentsChanged(this, start, end);
        }

        /**
         * Header and placeholder rows cannot be removed through this method.
         */
        public void remove(int index) {
            if (workflowListEntries.get(index).type != WORKFLOW) {
                return;
            }

            workflowListEntries.remove(index);
            fireIntervalRemoved(this, index, index);
        }

        /**
         * Walks from the end towards the start so earlier indices stay valid while rows are
         * removed; non-workflow rows inside the range stay.
         */
        private void removeRange(int start, int end) {
            for (int i = end; i >= start; i--) {
                if (workflowListEntries.get(i).type == WORKFLOW) {
                    workflowListEntries.remove(i);
                }
            }
            fireIntervalRemoved(this, start, end);
        }

        /**
         * Sorts the caller's array in place. A target on a header is moved past it so drops land
         * inside the section. Selected rows are removed from the highest down and prepended to
         * keep their order, and the target shifts down for each one removed above it. Example:
         * sources 1 and 2 with insertAt 5 end at 3 and 4.
         */
        void moveWorkflows(int[] sourceIndices, int insertAt) {
            List<WorkflowListEntry> selectedWorkflows = new ArrayList<>();
            Arrays.sort(sourceIndices);

            int targetIndex = insertAt;
            while (targetIndex < workflowListEntries.size() && workflowListEntries.get(targetIndex).type == HEADER) {
                targetIndex++;
            }

            for (int i = sourceIndices.length - 1; i >= 0; i--) {
                int index = sourceIndices[i];
                if (workflowListEntries.get(index).type == WORKFLOW) {
                    selectedWorkflows.add(0, workflowListEntries.remove(index));
                    if (index < targetIndex) {
                        targetIndex--;
                    }
                }
            }

            workflowListEntries.addAll(targetIndex, selectedWorkflows);
            fireContentsChanged(
                    this,
                    Math.min(sourceIndices[0], targetIndex),
                    Math.max(sourceIndices[sourceIndices.length - 1], targetIndex + selectedWorkflows.size() - 1));
        }

        /**
         * Swaps two workflows at the given indices in the list model
         * If either index points to a list header then no swap takes place
         *
         * @param index1 The index of the first entry to swap
         * @param index2 The index of the second entry to swap
         */
        private void swap(int index1, int index2) {
            // The change event spans both indices whichever is larger, since ListDataEvent stores
            // the smaller and larger index.
            WorkflowListEntry entry1 = workflowListEntries.get(index1);
            WorkflowListEntry entry2 = workflowListEntries.get(index2);
            if (entry1.type != WORKFLOW || entry2.type != WORKFLOW) {
                return;
            }

            workflowListEntries.set(index1, entry2);
            workflowListEntries.set(index2, entry1);

            fireContentsChanged(this, index1, index2);
        }

        /**
         * @see #getSectionForIndex(int)
         */
        int getWorkflowIndex(int index) {
            WorkflowListEntry entry = workflowListEntries.get(index);
            assert entry.type == WORKFLOW : "Index " + index + " does not point to a workflow";
            return workflows.indexOf(entry.workflow);
        }

        /**
         * @return The section the workflow at the given index belongs to
         */
        @Nullable
        String getSectionForIndex(int index) {
            for (int i = index; i >= 0; i--) {
                WorkflowListEntry entry = workflowListEntries.get(i);
                if (entry.type == HEADER) {
                    return entry.text;
                }
            }
            return null;
        }

        /**
         * Serialization of the model is refused in both directions.
         */
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            throw new NotSerializableException("com.nordedex.plugins.workflows.WorkflowManager.WorkflowListModel");
        }
        private void writeObject(ObjectOutputStream out) throws IOException {
            throw new NotSerializableException("com.nordedex.plugins.workflows.WorkflowManager.WorkflowListModel");
        }

        List<WorkflowListEntry> getWorkflowListEntries() {
            return Collections.unmodifiableList(workflowListEntries);
        }

        /**
         * @param workflowList A JList of workflows
         * @return All the selected indices that point to actual workflows (not headers or placeholders)
         */
        private int[] getSelectedWorkflowIndices(JList<?> workflowList) {
            return Arrays.stream(workflowList.getSelectedIndices())
                    .filter(index -> getElementAt(index) != null)
                    .toArray();
        }
    }

    /**
     * The visible order is folded into the master list before rebuilding; rebuilding first would
     * redraw the old order and undo the move. Metadata is then saved and listeners told.
     */
    private void saveAndRefresh() {
        updateOrderFromModel(listModel);
        listModel.settingsChanged();
        saveMetaData();
        notifyWorkflowsChanged();
    }

    public void addWorkflow(Workflow workflow) {
        addWorkflows(Collections.singletonList(workflow), true);
    }

    /**
     * Appends under lock, then marks drop-down entries and saves each workflow, notifying
     * listeners once at the end.
     */
    public void addWorkflows(Collection<? extends Workflow> newWorkflows, boolean addToDropDown) {
        synchronized (lock) {
            workflows.addAll(newWorkflows);
        }

        for (Workflow newWorkflow : newWorkflows) {
            if (addToDropDown) {
                addToDropDown(newWorkflow);
            }
            saveWorkflow(newWorkflow);
        }

        notifyWorkflowsChanged();
    }

    /**
     * Removes by equals without saving anything, so copies held in databases are untouched.
     */
    public void removeWorkflows(Collection<Workflow> workflowsToRemove) {
        synchronized (lock) {
            workflows.removeAll(workflowsToRemove);
        }
        notifyWorkflowsChanged();
    }

    private void addToDropDown(Workflow newWorkflow) {
        showInDropDownIds.add(newWorkflow.getUniqueId());
    }

    boolean isInDropDown(Workflow workflow) {
        return showInDropDownIds.contains(workflow.getUniqueId());
    }

    /**
     * Stored in the Java user preferences node for this package, so the setting is per user, not
     * per database.
     */
    static boolean isRunJavaCodeShown() {
        return getPreferences().getBoolean("showRunJavaCodeOperation", false);
    }

    public static void setRunJavaCodeShown(boolean shown) {
        getPreferences().putBoolean("showRunJavaCodeOperation", shown);
    }

    private static Preferences getPreferences() {
        return Preferences.userNodeForPackage(WorkflowManager.class);
    }

    /**
     * Needs a storage service. A window that is already open is brought to front instead of
     * building a second one. Otherwise a new list model, list, buttons and listeners are built and
     * shown in a non-modal dialog.
     */
    public void showWorkflowsWindow() {
        Objects.requireNonNull(storageService, "Database storage not provided. Probably no database was " +
                "available during initialization of the plugin");
        if (editorWindow != null) {
            editorWindow.toFront();
            return;
        }

        final Preferences preferences = getPreferences();
        // Checkbox states are kept in preferences; the list model reads them each time it
        // rebuilds.
        final GCheckBox showSampleWorkflows = new GCheckBox("Show sample workflows", preferences.getBoolean("showSampleWorkflows", true));
        showSampleWorkflows.setToolTipText("Shows the sample workflows bundled with " + Geneious.getName() +
                " in the list in this window. Does not affect whether the workflows appear in the drop down list");
        final GCheckBox showSharedWorkflows = new GCheckBox("Show shared workflows", preferences.getBoolean("showSharedWorkflows", true));
        showSharedWorkflows.setToolTipText("Shows workflows shared by other users in the list in this window. " +
                "Does not affect whether the workflows appear in the drop down list");
        final GCheckBox showRunJavaCodeOperation = new GCheckBox("Show 'Run Java Code' menu item", isRunJavaCodeShown());
        showRunJavaCodeOperation.setToolTipText("Shows a button in the main " + F.d() + " toolbar for running custom Java code.");

        // Created after the checkboxes because its rows depend on their state.
        listModel = new WorkflowListModel(showSampleWorkflows, showSharedWorkflows);
        JList<Workflow> workflowList = new JList<>(listModel);

        // The custom selection model keeps headers and placeholders out of the selection; the key
        // handler moves between workflow rows only.
        workflowList.setSelectionModel(selectionModel);
        workflowList.addKeyListener(new WorkflowKeyHandler(workflowList));

        workflowList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        workflowList.setDragEnabled(true);
        // INSERT mode makes the drop location a gap between rows, which
        // WorkflowListTransferHandler turns into a move target.
        workflowList.setDropMode(DropMode.INSERT);
        workflowList.setTransferHandler(new WorkflowListTransferHandler(workflowList));

        // Each add appends a 3-pixel vertical strut after the component, spacing the stacked
        // buttons.
        GPanel rhs = new GPanel() {
            @Override
            public Component add(Component component) {
                Component toReturn = super.add(component);
                super.add(Box.createVerticalStrut(3));
                return toReturn;
            }
        };
        rhs.setLayout(new BoxLayout(rhs, BoxLayout.Y_AXIS));
        rhs.add(createNewButton(listModel, workflowList));

        JButton viewButton = new GButton("View/Edit", StandardIcons.edit.getIcons().getIcon16());

        viewButton.setToolTipText("Opens a window for editing the selected window (or just to look at what it does)");
        styleButton(viewButton);
        rhs.add(viewButton);
        JButton copyButton = createCopyButton(listModel, workflowList);
        rhs.add(copyButton);
        JButton deleteButton = createDeleteButton(listModel, workflowList);
        rhs.add(deleteButton);
        rhs.add(Box.createVerticalStrut(15));
        JButton showButton = createShowHideButton(listModel, workflowList, true);
        rhs.add(showButton);
        JButton hideButton = createShowHideButton(listModel, workflowList, false);
        rhs.add(hideButton);
        JButton moveUpButton = createMoveButton(listModel, workflowList, true);
        rhs.add(moveUpButton);
        JButton moveDownButton = createMoveButton(listModel, workflowList, false);
        rhs.add(moveDownButton);
        rhs.add(Box.createVerticalStrut(15));
        JButton exportButton = createExportButton(listModel, workflowList);
        rhs.add(exportButton);
        rhs.add(createImportButton(listModel, workflowList));
        rhs.add(createHelpButton());
        rhs.add(Box.createVerticalStrut(15));

        rhs.add(withIconLabel(geneiousIcons.getIcon16(), showSampleWorkflows));
        rhs.add(withIconLabel(getGrayedPersonIcons().getIcon16(), showSharedWorkflows));
        rhs.add(withIconLabel(CustomJavaCodeOperation.icon.getIcon16(), showRunJavaCodeOperation));

        rhs.add(Box.createGlue());

        rhs.setBorder(new EmptyBorder(0, 5, 0, 5));

        // Recomputes every button's enabled state from the selected workflow rows; with none
        // selected all selection buttons are disabled. View and copy need exactly one workflow not
        // from a newer version, move needs a contiguous block in one section with a workflow row
        // beyond it, and delete is refused if any selection is read-only.
        final Runnable enabler = new Runnable() {
            public void run() {
                int[] selectedIndices = listModel.getSelectedWorkflowIndices(workflowList);
                int size = listModel.getWorkflowListEntries().size();
                int[] validIndices = Arrays.stream(selectedIndices)
                        .filter(index -> index >= 0 && index < size && listModel.getElementAt(index) != null)
                        .toArray();

                if (validIndices.length == 0) {
                    moveUpButton.setEnabled(false);
                    moveDownButton.setEnabled(false);
                    viewButton.setEnabled(false);
                    exportButton.setEnabled(false);
                    copyButton.setEnabled(false);
                    deleteButton.setEnabled(false);
                    showButton.setEnabled(false);
                    hideButton.setEnabled(false);
                    return;
                }

                boolean singleSelection = validIndices.length == 1;
                Workflow firstSelectedWorkflow = workflows.get(listModel.getWorkflowIndex(validIndices[0]));
                boolean selectedWorkflowFromNewerVersion = firstSelectedWorkflow != null && firstSelectedWorkflow.isFromNewerVersion();
                boolean selectionContainsValidWorkflow = firstSelectedWorkflow != null;

                boolean contiguousAndInSameSection = isContiguous(selectedIndices) && allInSameSection(validIndices, listModel);
                // canMoveUp and canMoveDown return true when the move is blocked, hence the
                // negation. Example: a single selection at row 1 under a header at row 0 gives
                // blocked, so Move Up is disabled.
                boolean canMoveUp = contiguousAndInSameSection && !canMoveUp(listModel, validIndices);
                boolean canMoveDown = contiguousAndInSameSection && !canMoveDown(listModel, validIndices);

                moveUpButton.setEnabled(canMoveUp);
                moveDownButton.setEnabled(canMoveDown);
                viewButton.setEnabled(selectionContainsValidWorkflow && !selectedWorkflowFromNewerVersion && singleSelection);
                exportButton.setEnabled(selectionContainsValidWorkflow);
                copyButton.setEnabled(selectionContainsValidWorkflow && !selectedWorkflowFromNewerVersion && singleSelection); // Disable copy for multiple selection
                boolean selectionContainsWorkflowsInDropDown = false;
                boolean selectionContainsWorkflowsNotInDropDown = false;
                boolean selectionContainsReadOnlyWorkflows = false;
                // Show is enabled when any selected workflow is hidden, hide when any is shown, so
                // a mixed selection enables both.
                for (int selectedIndex : validIndices) {
                    Workflow selected = workflows.get(listModel.getWorkflowIndex(selectedIndex));
                    if(selected.isRemotelyShared()) {
                        selectionContainsReadOnlyWorkflows = true;
                    }
                    if(isInDropDown(selected)) {
                        selectionContainsWorkflowsInDropDown = true;
                    } else {
                        selectionContainsWorkflowsNotInDropDown = true;
                    }
                }
                deleteButton.setEnabled(selectionContainsValidWorkflow && !selectionContainsReadOnlyWorkflows); // Disable delete if selection contains a read-only workflow
                showButton.setEnabled(selectionContainsWorkflowsNotInDropDown);
                hideButton.setEnabled(selectionContainsWorkflowsInDropDown);
            }
        };

        // Persists both checkboxes, clears the selection so no hidden row stays selected, folds
        // the visible order into the list before rebuilding, and refreshes the buttons.
        ActionListener showCheckBoxListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                preferences.putBoolean("showSampleWorkflows", showSampleWorkflows.isSelected());
                preferences.putBoolean("showSharedWorkflows", showSharedWorkflows.isSelected());
                workflowList.setSelectedIndices(new int[0]);
                updateOrderFromModel(listModel);
                listModel.settingsChanged();
                enabler.run();
            }
        };
        showSampleWorkflows.addActionListener(showCheckBoxListener);
        showSharedWorkflows.addActionListener(showCheckBoxListener);
        // The Run Java Code item lives in the drop-down, so listeners are told to rebuild it.
        showRunJavaCodeOperation.addActionListener(e -> {
            boolean visible = showRunJavaCodeOperation.isSelected();
            setRunJavaCodeShown(visible);
            notifyWorkflowsChanged();
            if (visible) {
                Dialogs.showMessageDialog("A 'Run Java Code' item has been added to the Workflows drop down list for running custom Java code fragments.", "'Run Java Code' Added");
            }
        });

        ListSelectionListener selectionListener = new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Buttons update once a drag-selection settles rather than on each intermediate
                // event.
                if (e.getValueIsAdjusting()) {
                    return;
                }
                enabler.run();
            }
        };
        workflowList.addListSelectionListener(selectionListener);
        // Called once by hand to set the buttons for the initial empty selection.
        selectionListener.valueChanged(new ListSelectionEvent(workflowList, workflowList.getSelectedIndex(), workflowList.getSelectedIndex(), false));

        workflowList.setCellRenderer(new WorkflowIconListRenderer());
        final ActionListener editAction = createEditAction(listModel, workflowList);
        viewButton.addActionListener(editAction);
        addDoubleClickAction(workflowList, editAction);

        workflowList.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                // Characters 127 and 8 are delete and backspace; both go through the delete button
                // so the same confirmation and checks apply.
                if (e.getKeyChar()==(char)127 || e.getKeyChar()==(char)8) { // delete or backspace
                    deleteButton.doClick();
                }
            }
        });

        GPanel windowContent = new GPanel(new BorderLayout());
        windowContent.add(new GLabel("Workflows"), BorderLayout.NORTH);
        JScrollPane scrollPane = new JScrollPane(workflowList);
        // Width 400 and height of the list's preferred height plus 60, capped at 900.
        scrollPane.setPreferredSize(new Dimension(400, Math.min(900, workflowList.getPreferredSize().height + 60)));
        workflowList.setBackground(UI.General.getPanelContentBackgroundColor());
        windowContent.add(scrollPane, BorderLayout.CENTER);
        windowContent.add(rhs, BorderLayout.EAST);

        // Closing clears editorWindow and sets closed, then runs the pruning that was deferred
        // while the window was open.
        Dialogs.DialogAction done = new Dialogs.DialogAction("Close") {
            public boolean performed(GDialog dialog) {
                closed = true;
                editorWindow = null;
                removeStaleWorkflows();
                return true;
            }
        };
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new Dialogs.DialogAction[]{done}, "Manage Workflows");
        dialogOptions.setDefaultButton(done);
        dialogOptions.setModal(false);
        dialogOptions.setMaxHeight(1000);
        dialogOptions.setMaxWidth(800);
        dialogOptions.setTopLevelDialogWithTaskBarIcon(true);
        Dialogs.showDialog(dialogOptions, windowContent);
        // Kept so a later call to showWorkflowsWindow brings this window to front.
        editorWindow = (Window)windowContent.getTopLevelAncestor();
    }

    /**
     * An empty selection counts as not in one section, which keeps the move buttons disabled.
     */
    private boolean allInSameSection(int[] selectedIndices, WorkflowListModel listModel) {
        if (selectedIndices.length == 0) {
            return false;
        }
        String section = listModel.getSectionForIndex(selectedIndices[0]);
        return Arrays.stream(selectedIndices)
                .allMatch(index -> Objects.equals(section, listModel.getSectionForIndex(index)));
    }

    /**
     * True when the topmost row is at index 0 or below a header or placeholder, meaning the block
     * cannot go up; an empty array gives -1 and so true.
     */
    private boolean canMoveUp(WorkflowListModel model, int[] selectedIndices) {
        int min = Arrays.stream(selectedIndices)
                .min()
                .orElse(-1);

        return min <= 0 || model.getElementAt(min - 1) == null;
    }

    /**
     * Mirror of canMoveUp: true when the bottom row is last or above a non-workflow row.
     */
    private boolean canMoveDown(WorkflowListModel model, int[] selectedIndices) {
        int max = Arrays.stream(selectedIndices)
                .max()
                .orElse(-1);

        return max >= model.getSize() - 1 || model.getElementAt(max + 1) == null;
    }

    private boolean isWindowOpen() {
        return editorWindow != null;
    }

    /**
     * Visible rows get (row + 1) * 10000; a workflow not shown is placed relative to the last
     * visible one before it in the master list. Example: rows header, A, B give A 20000, B 30000;
     * master B, X, A gives X 30000 + 1 + 1 = 30002, so X stays right after B. Deleted workflows
     * get no order and sort last by name.
     */
    private void updateOrderFromModel(WorkflowListModel listModel) {
        Map<String, Integer> newWorkflowOrder = new LinkedHashMap<String, Integer>();
        for(int i = 0; i < listModel.getSize(); i++) {
            Workflow workflow = listModel.getElementAt(i);
            if(workflow != null) {
                newWorkflowOrder.put(workflow.getUniqueId(), (i + 1) * 10000);
            }
        }
        Integer lastOrderIndex = null;
        for(int i = 0; i < workflows.size(); i++) {
            Workflow workflow = workflows.get(i);
            if(workflow.isDeleted()) {
                continue;
            }
            String uniqueId = workflow.getUniqueId();
            Integer newOrderIndex = newWorkflowOrder.get(uniqueId);
            if(newOrderIndex == null) {
                // Before any visible workflow the master index is used, which sorts ahead of every
                // visible value.
                newOrderIndex = lastOrderIndex == null ? i : (lastOrderIndex + i + 1);
                newWorkflowOrder.put(uniqueId, newOrderIndex);
            } else if(lastOrderIndex == null || newOrderIndex > lastOrderIndex) {
                lastOrderIndex = newOrderIndex;
            }
        }
        sortWorkflows(newWorkflowOrder);
    }
    /**
     * Puts the icon to the left of the component and caps the panel's height at the taller of the
     * two current heights so BoxLayout does not stretch it vertically.
     */
    private static JComponent withIconLabel(Icon icon, JComponent component) {
        JPanel panel = new JPanel(new BorderLayout());
        JLabel iconLabel = new JLabel(icon);
        panel.add(iconLabel, BorderLayout.WEST);
        panel.add(component, BorderLayout.CENTER);
        panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Math.max(component.getHeight(), iconLabel.getHeight())));
        panel.setAlignmentX(component.getAlignmentX());
        panel.setAlignmentY(component.getAlignmentY());
        return panel;
    }

    /**
     * Static text only; the two icon tags show the drop-down marker and the grayed
     * shared-by-others marker.
     */
    private static JButton createHelpButton() {
        JButton help = new JButton("Help", StandardIcons.help.getIcons().getIcon16());
        styleButton(help);
        help.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Dialogs.showMessageDialog("<html>" +
                        "<b>Introduction</b><br>" +
                        "Workflows allow you to group operations together and specify options to run each of the " +
                        "operations with. Workflows can be shared with other people either by exporting and importing them," +
                        " or if you are connected to a shared database by ticking the option to share them. If you have any " +
                        "programming knowledge you can even write little code fragments in Java." +
                        "<br><br><b>Managing Workflows</b><br>Each workflow listed here with a " +
                        IconUtilities.createIconHtmlTag(workflowIcons, 12) + " icon next to it will be shown in the drop " +
                        "down menu from the Workflows menu item or the Workflows button in the main Geneious" +
                        " toolbar. Workflows shared by other users in a server database are indicated by a " +
                        IconUtilities.createIconHtmlTag(getGrayedPersonIcons(), 12) + " icon and these will not appear " +
                        "in the drop down menu unless you choose to show them.<br><br>" +
                        "The order in which workflows appear in the drop down menu can be controlled using the 'Move Up' " +
                        "and 'Move Down' buttons.<br><br>" +
                        "Multiple workflows can be exported or imported at once. Shift or ctrl-click to select multiple " +
                        "workflows.<br><br>" +
                        "Workflows shared by other users in a shared database are only editable by the creator, but you " +
                        "can use the copy button to create your own personal editable copy of any workflow.<br><br>" +
                        "<b>Creating/Editing Workflows</b>" +
                        "<br>For details on how to construct or edit a workflow, click the help button in the " +
                        "workflow creation/editing window." +
                        "</html>", "Workflows Help");

            }
        });
        return help;
    }

    /**
     * Lets the button fill the panel width in BoxLayout while keeping its preferred height, with
     * text aligned left.
     */
    private static void styleButton(JButton button) {
        button.setMaximumSize(new Dimension(Integer.MAX_VALUE, button.getPreferredSize().height));
        button.setHorizontalAlignment(SwingConstants.LEFT);
    }

    /**
     * The file filter accepts any name containing the workflow extension, ignoring case. Imported
     * workflows are added to the drop-down only when the file holds exactly one, and the last rows
     * are then selected.
     */
    private JButton createImportButton(final WorkflowListModel listModel, final JList workflowList) {
        JButton importButton = new GButton("Import", IconUtilities.getIconsFromPrefix("import").getIcon16());
        importButton.setToolTipText("Imports workflows exported and shared with you by other people");
        styleButton(importButton);
        importButton.addActionListener(e -> {
            File selectedFile = FileUtilities.getUserSelectedFile("Import Workflow", new FileUtils.c() {
                public String getDescription() {
                    return "Geneious Workflows";
                }

                @Override
                public boolean accept(File dir, String file) {
                    return file.toLowerCase().contains((".geneiousWorkflow").toLowerCase());
                }
            }, 0);
            if (selectedFile != null) {
                try {
                    List<Workflow> imported = loadWorkflowsFromFile(selectedFile, false);
                    listModel.workflowsAdded(imported.size());
                    addWorkflows(imported, imported.size() == 1);
                    int[] indices = new int[imported.size()];
                    for (int i = 0; i < imported.size(); i++) {
                        indices[i] = listModel.getSize() - imported.size() + i;
                    }
                    workflowList.setSelectedIndices(indices);
                } catch (DocumentImportException ex) {
                    ErrorUtilities.a("Can't install workflow", ex, null, null, Dialogs.DialogIcon.INFORMATION, true);
                } catch (IOException ex) {
                    ErrorUtilities.a("Can't install workflow", ex, null, null, Dialogs.DialogIcon.INFORMATION, true);
                }
            }

        });
        return importButton;
    }

    private static boolean isCustomCodeInstallEnabled() {
        return com.nordedex.utilities.c.b("enable-install-custom-code-workflows");
    }

    /**
     * The root element must be "geneiousWorkflows". For imports, a first pass gives each workflow
     * a new id (unless it carries keepPrefix) and a unique name, the text is rewritten with those
     * replacements and reparsed, so references between workflows in the file follow the new ids
     * and names. A second pass builds the result, enforcing the custom-code setting for imports
     * and clearing sharing.
     */
    public List<Workflow> loadWorkflowsFromFile(File file, boolean isSample) throws DocumentImportException, IOException {
        List<Workflow> result = new ArrayList<Workflow>();

        String fileText = FileUtilities.getTextFromFile(file);
        Element containerElement;
        try {
            containerElement = StringUtilities.parseElementPreserveText(fileText);
        } catch (JDOMException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
        if (!containerElement.getName().equals("geneiousWorkflows")) {
            throw new DocumentImportException("This isn't a valid Geneious workflow file (" + file.getName() + ")");
        }
        if (!isSample) {
            // Give the imported workflows new ids and unique names throughout the file text
            Map<String, String> replacementIds = new LinkedHashMap<String, String>();
            //noinspection unchecked
            for (Element workflowElement : (List<Element>) containerElement.getChildren()) {
                Workflow workflow = new Workflow(workflowElement);
                String oldName = workflow.getNameForXml();
                String oldId = workflow.getUniqueId();
                if(!oldId.startsWith(keepPrefix)) {
                    workflow.generateUniqueId();
                }
                makeNameUnique(workflow);
                replacementIds.put(oldName, workflow.getNameForXml());
                replacementIds.put(oldId, workflow.getUniqueId());
            }
            // Plain text replacement over the whole file, so any occurrence of an old id or name,
            // including inside other workflows, is rewritten.
            fileText = replaceIds(fileText, replacementIds);
            try {
                containerElement = StringUtilities.parseElementPreserveText(fileText);
            } catch (JDOMException e) {
                throw new DocumentImportException(e.getMessage(), e);
            }
        }

        //noinspection unchecked
        for (Element workflowElement : (List<Element>) containerElement.getChildren()) {
            Workflow workflow = new Workflow(workflowElement);
            // Samples are exempt; imports with custom code fail when installation of custom code
            // is turned off.
            if (!isSample && workflow.hasCustomCode() && !isCustomCodeInstallEnabled()) {
                throw new DocumentImportException("Your system administrator has disabled installation of " +
                        "workflows with custom code. If you are the administrator, you can enable this by removing " +
                        "the line enable-install-custom-code-workflows=false in geneious.properties " +
                        (SystemUtilities.isMac() ? "inside the " + Geneious.getName() + " application bundle." :
                                "in the Geneious install location."));
            }
            workflow.clearSharing();
            // Samples are flagged locally shared, and only files whose name does not start with
            // "hide" are expanded, which loadMetaData turns into drop-down entries.
            if (isSample) {
                workflow.setLocallyShared(true);
                if (!file.getName().startsWith("hide")) {
                    workflow.setExpanded(true);
                }
            } else {
                makeNameUnique(workflow);
            }
            result.add(workflow);
        }
        // A single imported workflow is added to the drop-down here as well as by the import
        // button.
        if (!isSample && result.size() == 1) {
            addToDropDown(result.get(0));
        }
        return result;
    }

    /**
     * Compares against non-deleted names ignoring case. "Run" taken gives "Run Copy"; if that is
     * taken too, "Run Copy 2", then "Run Copy 3", and so on.
     */
    private void makeNameUnique(Workflow workflow) {
        Set<String> existingWorkflowNames = new HashSet<String>();
        for(Workflow existingWorkflow : workflows) {
            if(!existingWorkflow.isDeleted()) {
                existingWorkflowNames.add(existingWorkflow.getName().toLowerCase());
            }
        }
        String name = workflow.getName();
        String baseName = name;
        int nameIdx = 1;
        while(existingWorkflowNames.contains(name.toLowerCase())) {
            name = baseName + " Copy";
            if(nameIdx > 1) {
                name += " " + nameIdx;
            }
            nameIdx++;
        }
        workflow.setName(name);
    }

    /**
     * Maps selected rows to master-list workflows and exports them with fresh ids, prompting for a
     * file.
     */
    private JButton createExportButton(final WorkflowListModel listModel, final JList workflowList) {
        JButton exportButton = new GButton("Export", IconUtilities.getIcons(new String[]{"export16.png", "export24.png",
                "export32.png", "export48.png", "export64.png"}).getIcon16());
        exportButton.setToolTipText("Exports the selected workflows so you can share them with other people");
        styleButton(exportButton);
        exportButton.addActionListener(e ->
                exportWorkflows(Arrays.stream(listModel.getSelectedWorkflowIndices(workflowList))
                        .mapToObj(index -> WorkflowManager.this.workflows.get(listModel.getWorkflowIndex(index)))
                        .collect(Collectors.toList()), null, false));

        return exportButton;
    }

    /**
     * Exports the given workflows for sharing with other people.
     * 
     * @param workflows Workflows to export
     * @param destination File to export the workflows to. May be null in which case a dialog will prompt the user to select the file
     * @param keepSameID If true will keep the same unique ID for any exported workflows and any dependencies.
     *   If false a new unique ID will be generated for all workflows
     */
    static void exportWorkflows(List<Workflow> workflows, @Nullable File destination, boolean keepSameID) {
        if (workflows.isEmpty()) {
            return;
        }
        List<Workflow> allToExport = includeDependencies(workflows);
        // Example: two selected workflows expanding to three in total give one dependency and the
        // message "These workflows depend on 1 other workflow".
        int dependencyCount = allToExport.size() - workflows.size();
        if(dependencyCount > 0) {
            String sPart = workflows.size() == 1 ? "This workflow " : "These workflows ";
            String s = dependencyCount > 1 ? "s" : "";
            if(!Dialogs.showContinueCancelDialog(sPart + "depend" + (workflows.size() == 1 ? "s" : "") +
                    " on " + dependencyCount + " other workflow" + s +
                    " which will also be exported to the same file.",
                    "Including Dependent Workflow" + s,
                    null, Dialogs.DialogIcon.INFORMATION)) {
                return;
            }
        }
        int numWorkflows = workflows.size();
        // Several workflows suggest a name like "3 workflows"; one suggests its name made
        // file-safe with "_".
        String suggestedFileName = (numWorkflows > 1) ? numWorkflows + " workflows" : FileUtilities.getLegalFileName(workflows.get(0).getName(), "_");

        File saveFile;
        if (destination != null) {
            saveFile = destination;
        } else {
            saveFile = FileUtilities.getUserSelectedSaveFile("Export", "Export Workflow" + (numWorkflows > 1 ? "s" : ""), suggestedFileName, ".geneiousWorkflow");
        }

        if (saveFile != null) {
            try {
                Element containerElement = new Element("geneiousWorkflows");
                Map<String, String> newIds = new LinkedHashMap<String, String>();
                for (Workflow workflow : allToExport) {
                    Workflow workflowCopy = new Workflow(workflow);
                    String oldID = workflowCopy.getUniqueId();

                    if(!keepSameID) {
                        workflowCopy.generateUniqueId();
                    }
                    newIds.put(oldID, workflowCopy.getUniqueId());
                    containerElement.addContent(workflowCopy.toXML());
                }

                FileUtilities.writeTextToFile(saveFile, replaceIds(StringUtilities.formatElementPreserveText(containerElement), newIds));
            } catch (IOException e) {
                ErrorUtilities.a("Can't save file", e);
            }
        }
    }

    /**
     * The LinkedHashSet keeps the given workflows first, in order, and drops duplicates when
     * several share a dependency.
     */
    private static List<Workflow> includeDependencies(List<Workflow> workflows) {
        Set<Workflow> set = new LinkedHashSet<Workflow>(workflows);
        for(Workflow workflow : workflows) {
            workflow.collectDependencies(set);
        }
        return new ArrayList<Workflow>(set);
    }

    /**
     * Replaces every occurrence of each key in map order; a later key can match text produced by
     * an earlier replacement.
     */
    private static String replaceIds(String fileText, Map<String, String> newIds) {
        for(Map.Entry<String, String> entry : newIds.entrySet()) {
            fileText = fileText.replace(entry.getKey(), entry.getValue());
        }
        return fileText;
    }

    private JButton createCopyButton(final WorkflowListModel listModel, final JList workflowList) {
        JButton copyButton = new GButton("Copy", StandardIcons.copy.getIcons().getIcon16());
        copyButton.setToolTipText("Duplicates the selected workflow and opens a new window for editing the copy");
        styleButton(copyButton);
        copyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                copyWorkflow(workflowList, listModel);
            }
        });
        return copyButton;
    }

    /**
     * Copies the first selected row with sharing cleared, a new id and a unique name, and opens
     * the editor; only a confirmed edit is added, then the last row is selected.
     */
    private void copyWorkflow(JList workflowList,
                              WorkflowListModel listModel) {
        int selectedIndex = workflowList.getSelectedIndex();
        if (selectedIndex < 0 || selectedIndex >= listModel.getSize()) {
            return;
        }
        Workflow toCopy = workflows.get(listModel.getWorkflowIndex(selectedIndex));
        Workflow copy = new Workflow(toCopy);
        copy.clearSharing();
        copy.generateUniqueId();
        makeNameUnique(copy);

        Workflow edited = WorkflowEditingDialog.open(copy, WorkflowManager.this, workflows, "Copy Workflow", null, null, null);
        if (edited != null) {
            listModel.workflowsAdded(1);
            addWorkflow(edited);
            workflowList.setSelectedIndex(listModel.getSize() - 1);
        }
    }

    /**
     * After confirmation, selected rows are handled from the bottom up so rows not yet handled
     * keep their indices, and adjacent rows are removed from the model in one range. Example: rows
     * 2, 3, 6 remove 6..6 then 2..3. Each workflow is flagged deleted and saved so the deletion
     * reaches the databases.
     */
    private JButton createDeleteButton(final WorkflowListModel listModel, final JList workflowList) {
        JButton deleteButton = new GButton("Delete", StandardIcons.delete.getIcons().getIcon16());
        deleteButton.setToolTipText("Deletes the selected workflows");
        styleButton(deleteButton);
        deleteButton.addActionListener(e -> {
            int selectedIndex = workflowList.getSelectedIndex();
            int[] selectedRows = listModel.getSelectedWorkflowIndices(workflowList);
            if (selectedIndex >= 0 && selectedIndex < listModel.getSize() && selectedRows.length >= 1)
            {
                Workflow selectedWorkflow = workflows.get(listModel.getWorkflowIndex(selectedIndex));
                String message = selectedRows.length == 1 ? "Are you sure you want to permanently delete the workflow '" +
                        selectedWorkflow.getName()  + "'?" :
                        "Are you sure you want to permanently delete these " + selectedRows.length + " workflows?";
                if (Dialogs.showOkCancelDialog(message,
                        selectedRows.length == 1 ? "Delete Workflow?" : "Delete Workflows?", null, Dialogs.DialogIcon.WARNING)) {
                    int[] selected = Arrays.copyOf(selectedRows, selectedRows.length);
                    Arrays.sort(selected);

                    int lastDeleted = -1;
                    int firstInContiguousGroup = -1;
                    for(int i = 0; i < selected.length; i++) {
                        int toDelete = selected[selected.length - 1 - i];
                        Workflow workflow = workflows.get(listModel.getWorkflowIndex(toDelete));
                        if (toDelete != lastDeleted - 1) {
                            if (lastDeleted >= 0) {
                                listModel.removeRange(lastDeleted, firstInContiguousGroup);
                            }
                            lastDeleted = -1;
                            firstInContiguousGroup = -1;
                        }
                        if (lastDeleted == -1) {
                            firstInContiguousGroup = toDelete;
                        }
                        lastDeleted = toDelete;
                        workflow.setDeleted(true, true);
                        saveWorkflow(workflow);
                    }
                    if(lastDeleted >= 0) {
                        listModel.removeRange(lastDeleted, firstInContiguousGroup);
                    }
                    saveMetaData();
                    notifyWorkflowsChanged();
                }
            }
        });
        return deleteButton;
    }

    /**
     * Adds or removes the selected ids in the drop-down set, saves metadata, notifies, and
     * reselects the same rows after the rebuild.
     */
    private JButton createShowHideButton(final WorkflowListModel listModel, final JList workflowList, final boolean show) {
        JButton showButton;
        if(show) {
            assert eyeIcons != null;
            showButton = new GButton("Show in Drop-Down List", eyeIcons.getIcon16());
        } else {
            assert closedEyeIcons != null;
            showButton = new GButton("Hide from Drop-Down List", closedEyeIcons.getIcon16());
        }
        styleButton(showButton);
        showButton.setToolTipText((show ? "Shows" : "Hides") + " the selected workflows in the drop down list in the main " + Geneious.getName() + " window");
        showButton.addActionListener(e -> {
            int selectedIndex = workflowList.getSelectedIndex();
            int[] selectedRows = listModel.getSelectedWorkflowIndices(workflowList);
            if (selectedIndex >= 0 && selectedIndex < listModel.getSize() && selectedRows.length >= 1)
            {
                for(int rowIdx : selectedRows) {
                    Workflow selectedWorkflow = workflows.get(listModel.getWorkflowIndex(rowIdx));

                    if(show) {
                        showInDropDownIds.add(selectedWorkflow.getUniqueId());
                    } else {
                        showInDropDownIds.remove(selectedWorkflow.getUniqueId());
                    }
                }
                saveMetaData();
                notifyWorkflowsChanged();
                workflowList.setSelectedIndices(selectedRows);
            }
        });
        return showButton;
    }

    /**
     * Swaps each selected row with its neighbour; swap refuses headers, and the enabler keeps the
     * button off at section edges.
     */
    private JButton createMoveButton(final WorkflowListModel listModel, final JList workflowList, final boolean up) {
        String label = up ? "Move Up" : "Move Down";
        JButton upButton = new GButton(label, (up ? StandardIcons.upArrow : StandardIcons.downArrow).getIcons().getIcon16());
        upButton.setToolTipText("Changes the order in which workflows will appear in the drop down list in the main " + Geneious.getName() + " window");
        styleButton(upButton);
        upButton.addActionListener(e -> {
            List<Integer> selectionIndices = IntStream.of(listModel.getSelectedWorkflowIndices(workflowList))
                    .boxed()
                    .collect(Collectors.toList());
            int[] newIndices = new int[selectionIndices.size()];

            // If moving down, we need to reverse selection to prevent swapping selected workflows together
            if (!up) {
                Collections.reverse(selectionIndices);
            }

            // Swap each selected row with its neighbour
            int i = 0;
            for (int row : selectionIndices) {
                int destination = up ? row - 1 : row + 1;
                listModel.swap(row, destination);
                newIndices[i++] = destination;
            }
            workflowList.setSelectedIndices(newIndices);

            saveAndRefresh();
        });
        return upButton;
    }

    /**
     * @param array An array of integers sorted in order
     * @return true if each integer in the array comes directly after the preceding integer
     */
    private boolean isContiguous(int[] array) {
        for (int i = 0; i < array.length - 1; i++) {
            if (array[i + 1] != array[i] + 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Opens an empty editor; only a confirmed result is added, then the last row is selected.
     */
    private JButton createNewButton(final WorkflowListModel listModel, final JList workflowList) {
        JButton newButton = new GButton("New Workflow", StandardIcons.plus.getIcons().getIcon16());
        styleButton(newButton);
        newButton.setToolTipText("Create a new workflow");
        newButton.addActionListener(e -> {
            Workflow edited = WorkflowEditingDialog.open(null, WorkflowManager.this, workflows, "Create Workflow", null, null, null);
            if (edited != null) {
                listModel.workflowsAdded(1);
                addWorkflow(edited);
                workflowList.setSelectedIndex(listModel.getSize() - 1);
            }
        });
        return newButton;
    }

    /**
     * The action is called with a null event, so the edit action must not read it.
     */
    private void addDoubleClickAction(final JList list, final ActionListener action) {
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && list.getSelectedIndex() >= 0) {
                    action.actionPerformed(null);
                }
            }
        });
    }

    /**
     * One editor window per unique id, tracked in windows and brought to front on repeat.
     * Workflows from newer versions are refused. Read-only ones offer view, copy or cancel. The
     * editor works on a copy; each save puts a fresh copy in the master list, saves the editor's
     * copy and refreshes.
     */
    private ActionListener createEditAction(final WorkflowListModel listModel, final JList workflowList) {
        return new ActionListener() {
            final Map<String, Window> windows = new LinkedHashMap<String, Window>();

            public void actionPerformed(ActionEvent e) {
                int selectedIndex = workflowList.getSelectedIndex();
                if (selectedIndex < 0 || selectedIndex >= listModel.getSize()) {
                    return;
                } else if(listModel.getElementAt(selectedIndex) == null) {
                    return;
                }

                int workflowIdx = listModel.getWorkflowIndex(selectedIndex);
                final Workflow workflow = workflows.get(workflowIdx);
                Window workflowWindow = windows.get(workflow.getUniqueId());
                if (workflowWindow != null) {
                    workflowWindow.toFront();
                    return;
                }
                if(workflow.isFromNewerVersion()) {
                    Dialogs.showMessageDialog("Sorry, but workflows from later versions of Geneious can't be edited or run.");
                    return;
                }
                final Workflow editable = copyForEditing(workflow);
                if (editable.isRemotelyShared()) {
                    String message;
                    if(editable.isLocallyShared()) {
                        message = "<html>Workflows bundled with " + Geneious.getName()+" are not editable, but you can still view their contents.<br>" +
                                "Alternatively you can create a copy of this workflow which you can edit.</html>";
                    } else {
                        message = "<html>Workflows shared by other users are not editable, but you can still view their contents.<br>" +
                                "Alternatively you can create a copy of this workflow which you can edit.</html>";
                    }
                    String saveLabel = "Create Editable Copy";
                    String viewLabel = "View Workflow";
                    String cancel = "Cancel";
                    String[] options = {viewLabel, saveLabel, cancel};
                    Object response = Dialogs.showDialog(new Dialogs.DialogOptions(
                            options,"Non-editable Workflow"), message);
                    // The reply is compared by reference against the option strings passed in; any
                    // other reply, including closing the dialog, cancels.
                    if(response == saveLabel) {
                        copyWorkflow(workflowList, listModel);
                        return;
                    } else if(response != viewLabel) {
                        return;
                    }
                }
                final AtomicReference<Workflow> lastSaved = new AtomicReference<Workflow>(workflow);
                final AtomicReference<Window> newWindow = new AtomicReference<Window>();
                WorkflowEditingDialog.open(editable, WorkflowManager.this, workflows, workflow.isRemotelyShared() ? "View Workflow" : "Edit Workflow", new Runnable() {
                    public void run() {
                        // Looked up by the unique id of the last saved copy, since the list may
                        // have been rebuilt since opening; a cloud workflow missing from the list
                        // is reported instead of saved.
                        int indexOfWorkflow = indexOfWorkflow(lastSaved.get());
                        if(indexOfWorkflow < 0) {
                            if(editable.getCloudSharing().isSharedFlag()) {
                                Dialogs.showMessageDialog("<html><b>Workflow Cannot be Saved</b><br/>" +
                                        "<br/>You must be connected to Geneious Cloud to save this workflow.</html>","Invalid Workflow");
                                return;
                            } else {
                                throw new IllegalStateException("Can't find workflow in original list");
                            }
                        }
                        // A separate copy goes into the list so later edits in the open editor do
                        // not change the listed object before the next save.
                        Workflow workflowCopy = copyForEditing(editable);
                        workflows.set(indexOfWorkflow, workflowCopy);
                        lastSaved.set(workflowCopy);
                        listModel.fireContentsChanged(0, listModel.getSize());
                        saveWorkflow(editable);
                        saveAndRefresh();
                    }
                }, new Runnable() {
                    public void run() {
                        windows.remove(workflow.getUniqueId());
                    }
                }, newWindow);
                // Stores the window that the open call placed in newWindow; the close callback
                // removes it again.
                windows.put(workflow.getUniqueId(), newWindow.get());
            }
        };
    }

    /**
     * Matches by unique id, not identity, so a replaced copy of the same workflow is found;
     * returns -1 when absent.
     */
    private int indexOfWorkflow(Workflow workflow) {
        int size = workflows.size();
        for (int i = 0; i < size; i++) {
            if(workflows.get(i).getUniqueId().equals(workflow.getUniqueId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The copy explicitly takes the source service, permissions, owner and sample flag of the
     * original.
     */
    private Workflow copyForEditing(Workflow workflow) {
        Workflow copy = new Workflow(workflow);
        copy.setDatabaseService(workflow.getDatabaseService());
        copy.copyPermissionsFrom(workflow);
        copy.setOwner(workflow.getOwner());
        copy.setLocallyShared(workflow.isLocallyShared());
        return copy;
    }

    /**
     * Carries list row indices of the dragged workflows, only meaningful within the same list.
     */
    private static class WorkflowIndexTransferable implements Transferable {

        int[] indices;

        WorkflowIndexTransferable(int[] indices) {
            this.indices = indices;
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] { workflowIndexFlavor };
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return flavor.equals(workflowIndexFlavor);
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            if (isDataFlavorSupported(flavor)) {
                return indices;
            }
            throw new UnsupportedFlavorException(flavor);
        }
    }

    /**
     * Kinds of row in the Manage Workflows list.
     */
    enum WorkflowListEntryType {
        HEADER,
        WORKFLOW,
        PLACEHOLDER
    }

    /**
     * Header and placeholder rows carry text and no workflow; workflow rows carry a workflow and
     * no text.
     */
    private static final class WorkflowListEntry {
        final WorkflowListEntryType type;
        final String text;

        final Workflow workflow;

        private WorkflowListEntry(WorkflowListEntryType type, @Nullable String text, @Nullable Workflow workflow) {
            this.type = type;
            this.text = text;
            this.workflow = workflow;
        }

        static WorkflowListEntry headerEntry(String sectionName) {
            return new WorkflowListEntry(HEADER, sectionName, null);
        }

        static WorkflowListEntry workflowEntry(Workflow workflow) {
            return new WorkflowListEntry(WORKFLOW, null, workflow);
        }

        static WorkflowListEntry placeholderEntry(String text) {
            return new WorkflowListEntry(PLACEHOLDER, text, null);
        }
    }

    /**
     * Flavor used only for drags within the workflow list, carrying an int array of row indices.
     */
    private static final DataFlavor workflowIndexFlavor = new DataFlavor(int[].class, "WorkflowIndexFlavor");

    /**
     * A DefaultListSelectionModel for use in the workflows dialog
     *
     * Only indices of workflow entries are selected; headers and placeholders are skipped.
     */
    private class WorkflowListSelectionModel extends DefaultListSelectionModel {

        /**
         * This method is called when a user clicks on a list item or holds ctrl or shift and clicks on a list item
         *
         * For a ranged selection (i.e. with shift) the range runs from the current selection anchor
         * and only the workflow entries within it are selected.
         */
        @Override
        public void setSelectionInterval(int targetAnchor, int targetLead) {

            // Different anchor and lead mean a shift-range, which starts from the existing anchor;
            // a single click uses the clicked row. Only workflow rows in the range are selected,
            // while anchor and lead are set to the requested rows even if they are headers.
            int anchor = (targetAnchor != targetLead) ? getAnchorSelectionIndex() : targetAnchor;
            if (anchor == -1) {
                // This handles the case when a selection was made from an external source
                anchor = targetAnchor;
            }

            super.clearSelection();
            getValidWorkflowIntervalsInRange(anchor, targetLead).forEach(range -> {
                super.addSelectionInterval(range.getFrom(), range.getToExclusive() - 1);
            });

            super.setAnchorSelectionIndex(targetAnchor);
            super.setLeadSelectionIndex(targetLead);
        }

        /**
         * Adds only the workflow entries within the given range to the selection.
         *
         * @param index0 One side of the range of indices for selection
         * @param index1 The other side of the range of indices for selection
         */
        @Override
        public void addSelectionInterval(int index0, int index1) {
            // Ctrl-click and programmatic additions also skip header and placeholder rows.
            getValidWorkflowIntervalsInRange(index0, index1).forEach(range -> {
                super.addSelectionInterval(range.getFrom(), range.getToExclusive() - 1);
            });
        }

        /**
         * Returns the continuous ranges of workflow entry indices between a given anchor and a target index,
         * skipping headers and placeholders.
         *
         * @param anchor The index of the anchor of the range
         * @param target The index of the other end of the range
         * @return A list of continuous ranges of selectable indices understanding range ends are exclusive
         */
        private List<Interval> getValidWorkflowIntervalsInRange(int anchor, int target) {
            int startIndex = Math.min(anchor, target);
            int endIndex = Math.max(anchor, target);
            List<Interval> validIntervals = new ArrayList<>();

            int currentInterval = -1;
            for (int i = startIndex; i <= endIndex; i++) {
                if (isWorkflow(i)) {
                    if (currentInterval == -1) {
                        currentInterval = i;
                    }
                } else if (currentInterval != -1) {
                    validIntervals.add(new Interval(currentInterval, i));
                    currentInterval = -1;
                }
            }

            if (currentInterval != -1) {
                // Add the last interval inclusive of the end index because we're
                // storing end indices as exclusive to match jlist indexes
                validIntervals.add(new Interval(currentInterval, endIndex + 1));
            }

            return validIntervals;
        }

        /**
         * Out-of-range indices count as non-workflow rows, so ranges past the end are safe.
         */
        private boolean isWorkflow(int index) {
            return index >= 0 && index < listModel.getWorkflowListEntries().size() &&
                    listModel.getWorkflowListEntries().get(index).type == WORKFLOW;
        }

        @Override
        public final WorkflowListSelectionModel clone() throws CloneNotSupportedException {
            throw new CloneNotSupportedException();
        }
    }

    /**
     * Moves the selection with the up and down keys to the next workflow entry, skipping headers and
     * placeholders and wrapping around at the ends of the list.
     */
    private final class WorkflowKeyHandler extends KeyAdapter {
        private final JList<Workflow> list;

        private WorkflowKeyHandler(JList<Workflow> list) {
            this.list = list;
        }

        /**
         * Up and down move to the next workflow row, wrapping at both ends, and the event is
         * consumed so the default handling does not also move the selection. With no workflow row
         * besides the current one the loop comes back to the start and nothing changes.
         */
        public void keyPressed(KeyEvent e) {
            int index = list.getSelectedIndex();
            if (index == -1) {
                return;
            }

            if (e.getKeyCode() == KeyEvent.VK_UP || e.getKeyCode() == KeyEvent.VK_DOWN) {
                e.consume();

                int currentSelection = index;
                int direction = e.getKeyCode() == KeyEvent.VK_DOWN ? 1 : -1;


                do {
                    index += direction;
                    if (index < 0) {
                        index = listModel.getSize() - 1;
                    } else if (index >= listModel.getSize()) {
                        index = 0;
                    }

                    if (listModel.getWorkflowListEntries().get(index).type == WORKFLOW) {
                        list.setSelectedIndex(index);
                        list.ensureIndexIsVisible(index);
                        return;
                    }

                } while (index != currentSelection);
            }
        }
    }

    /**
     * Handles drags within the list only; importData records movedTo so exportDone can select the
     * moved block.
     */
    private final class WorkflowListTransferHandler extends TransferHandler {

        private final JList<Workflow> jlist;
        private int movedTo;

        private WorkflowListTransferHandler(JList<Workflow> jlist) {
            this.jlist = jlist;
        }

        /**
         * Serialization of the handler is refused in both directions.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            throw new NotSerializableException("null");
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException  {
            throw new NotSerializableException("null");
        }

        /**
         * Only moves are offered; copying by drag is not.
         */
        @Override
        public int getSourceActions(JComponent c) {
            return TransferHandler.MOVE;
        }

        @Override
        @Nullable
        protected Transferable createTransferable(JComponent c) {
            int[] selectedIndices = listModel.getSelectedWorkflowIndices(jlist);
            if (selectedIndices.length == 0) {
                return null;
            }

            // Entries that are not workflows are skipped.
            // The drag is cancelled if the selected workflows belong to different sections.
            Collection<Integer> validWorkflowIndices = new ArrayList<>();
            String selectedSection = null;

            for (int index : selectedIndices) {
                if (listModel.getWorkflowListEntries().get(index).type != WORKFLOW) {
                    continue;
                }

                String index1Section = listModel.getSectionForIndex(index);
                if (selectedSection == null) {
                    selectedSection = index1Section;
                } else if (!selectedSection.equals(index1Section)) {
                    return null;
                }

                validWorkflowIndices.add(index);
            }

            if (validWorkflowIndices.isEmpty()) {
                return null;
            }

            int[] toTransfer = validWorkflowIndices.stream().mapToInt(i -> i).toArray();
            return new WorkflowIndexTransferable(toTransfer);
        }

        @Override
        public boolean canImport(TransferSupport support) {
            if(!support.getComponent().equals(jlist) || !support.isDataFlavorSupported(workflowIndexFlavor)) {
                return false;
            }

            int targetIndex = ((JList.DropLocation)support.getDropLocation()).getIndex();
            List<WorkflowListEntry> entries = listModel.getWorkflowListEntries();
            if (targetIndex < 0 || targetIndex > entries.size()) {
                return false;
            }

            int[] sourceIndices;
            try {
                sourceIndices = (int[])support.getTransferable().getTransferData(workflowIndexFlavor);
                if (sourceIndices.length == 0) {
                    return false;
                }

                String selectedSection = listModel.getSectionForIndex(sourceIndices[0]);
                if (selectedSection == null) {
                    return false;
                }

                // Allow indices in the range of the section of the entries being dragged
                // For workflows in the last section, allow all indices
                int startIndex = -1;
                int endIndex = entries.size();
                for (int i = 0; i < entries.size(); i++) {
                    WorkflowListEntry entry = entries.get(i);
                    if (entry.type == HEADER) {
                        if (selectedSection.equals(entry.text)) {
                            startIndex = i + 1;
                        } else if (startIndex != -1) {
                            endIndex = i;
                            break;
                        }
                    }
                }

                if (startIndex == -1) {
                    return false;
                }

                // Special handling for allowing dragging to the last item in the last section
                if (targetIndex == endIndex) {
                    // The gap after the final row, and the gap before the next section's header,
                    // are the only targets equal to endIndex that are accepted.
                    if (targetIndex == entries.size()) return true;
                    WorkflowListEntry entry = entries.get(targetIndex);
                    if (entry.type == HEADER) return true;
                }

                return targetIndex >= startIndex && targetIndex < endIndex;

            } catch (UnsupportedFlavorException | IOException ex) {
                return false;
            }
        }

        @Override
        protected void exportDone(JComponent source, Transferable data, int action) {
            if (action == TransferHandler.MOVE) {
                try {
                    int numWorkflows = ((int[])data.getTransferData(workflowIndexFlavor)).length;
                    int[] newSelection = IntStream.range(movedTo, movedTo + numWorkflows).toArray();
                    jlist.setSelectedIndices(newSelection);
                } catch (UnsupportedFlavorException | IOException ex) {
                    Logs.info("Failed to select indices, exception: " + ex);
                }
            }
        }

        @Override
        public boolean importData(TransferSupport support) {
            final int[] sourceIndices;
            try {
                sourceIndices = (int[])support.getTransferable().getTransferData(workflowIndexFlavor);
                JList.DropLocation dl = (JList.DropLocation)support.getDropLocation();

                // Once the items are moved, the target location will be affected by the number of entries
                // removed from above it
                int nrItemsBeforeTarget = (int)IntStream.of(sourceIndices).filter(i -> i < dl.getIndex()).count();
                movedTo = dl.getIndex() - nrItemsBeforeTarget;

                listModel.moveWorkflows(sourceIndices, dl.getIndex());
                saveAndRefresh();
                return true;
            } catch (UnsupportedFlavorException | IOException ex) {
                return false;
            }
        }
    }

    /**
     * @return The workflow sharing manager of the first writable Cloud database service if there is one else null.
     */
    @Nullable
    static WorkflowSharingManager<? extends Options> getCloudSharingManager() {
        WorkflowSharingManager<? extends Options> toReturn = null;
        for (WritableDatabaseService wds : PluginUtilities.getWritableDatabaseServiceRoots()) {
            if (wds.isCloud()) {
                toReturn = wds.getWorkflowSharingManager();
                break;
            }
        }
        return toReturn;
    }

    /**
     * True when any root is shared and not a cloud service; decides whether the shared-database
     * section is used.
     */
    private boolean hasSharedWritableDatabase() {
        for (WritableDatabaseService wds : PluginUtilities.getWritableDatabaseServiceRoots()) {
            if (wds.isShared() && !wds.isCloud()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws headers and placeholders itself and passes workflow rows to the base renderer, which
     * asks getIcons for slots 0 to 2 and getString for text.
     */
    private final class WorkflowIconListRenderer extends IconListRenderer<Workflow> {

        private WorkflowIconListRenderer() {
            super(16, 3);
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            List<WorkflowListEntry> entries = listModel.getWorkflowListEntries();
            if (index < 0 || index >= entries.size()) {
                return new JLabel(" ");
            }

            WorkflowListEntry entry = entries.get(index);
            switch (entry.type) {
                case HEADER:
                    JLabel label = new JLabel(entry.text);
                    label.setFont(label.getFont().deriveFont(Font.BOLD));
                    label.setOpaque(true);
                    label.setBackground(UI.General.getPanelDarkColor());
                    label.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
                    return label;
                case PLACEHOLDER:
                    JLabel placeholder = new JLabel(entry.text);
                    placeholder.setFont(placeholder.getFont().deriveFont(Font.ITALIC));
                    placeholder.setForeground(Color.GRAY);
                    placeholder.setBorder(BorderFactory.createEmptyBorder(5, 20, 5, 5));
                    return placeholder;
                case WORKFLOW:
                default:
                    return super.getListCellRendererComponent(list, entry.workflow, index, isSelected, cellHasFocus && isSelected);
            }
        }

        @Nullable
        public Icons getIcons(Workflow workflow, int index) {
            if (index == 2) {
                return workflow.getIcon();
            } else if (index == 1) {
                return isInDropDown(workflow) ? eyeIcons : null;
            }
            if (index == 0) {
                if (workflow.isLocallyShared()) {
                    return geneiousIcons;
                } else if (workflow.isShared()) {
                    if (workflow.isRemotelyShared()) {
                        return getGrayedPersonIcons();
                    } else {
                        return personIcons;
                    }
                }
                return null;
            }
            throw new IllegalArgumentException("Invalid icon index: " + index);
        }

        /**
         * The display name is the row text; sorting in this class uses the same name.
         */
        public String getString(Workflow workflow) {
            return workflow.getDisplayName();
        }
    }
}

/*
 * Keeps one in-memory list of workflows, built from the bundled sample files, from hidden folders
 * in the first writable database and from hidden folders in any other writable databases that pass
 * shouldUseService. Reloaded copies are merged by unique id and revision. Edits and deletions are
 * written back to every database, and a per-user metadata element stores list order, drop-down
 * membership and trusted code hashes. The constructor loads the samples, then the primary folder,
 * then the metadata, and queues loads of the other databases on saveExecutor. Change events are
 * coalesced per database by ServiceLoadState, and merges and pruning run on the Swing event
 * thread. showManager opens a dialog over the same list, with WorkflowListModel mapping visible
 * rows to list indices.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.b.b;
import com.nordedex.geneious.common.privateapi.p;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OverlayIcons;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.c;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.swing.AbstractListModel;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Manages reading, storing and manipulating of 'workflows'. On start-up loads the sample workflows and the 'workflows' from the workflowStorage folder in the default database
 */
public class WorkflowManager {

    /**
     * Base name of the hidden storage folders: getWorkflowStorage uses it unchanged for the
     * per-user folder and adds the "_shared" suffix for the folder that other users can read.
     */
    public static final String WORKFLOW_STORAGE_FOLDER = "workflowStorage";
    /**
     * parseWorkflowFile keeps the unique id of an imported workflow when the id starts with this
     * prefix; every other imported workflow gets a new id.
     */
    public static final String KEEP_PREFIX = "KEEP_";

    private final WorkflowsPlugin plugin;
    private final PluginUtilities.WritableDatabaseServicesListener databaseServicesListener;
    /**
     * Held while the list is replaced or bulk-changed in pruneWorkflows, mergeLoadedWorkflows,
     * addWorkflows and removeWorkflows. It is exposed through getWorkflowsLock so callers can
     * iterate under the same lock.
     */
    private final Object workflowsLock = new Object();
    /**
     * Holds sample, per-user and shared workflows in one list, ordered by sortWorkflows.
     * pruneWorkflows may assign a new list object, so a reference taken earlier from getWorkflows
     * can stop being the live list.
     */
    private List<Workflow> workflows = new ArrayList<Workflow>();

    /**
     * Ids from Workflow.getRequiredIds that the user has accepted. They are saved as
     * trustedCodeHash elements, and isTrusted needs every required id of a workflow to be in this
     * set.
     */
    private Set<String> trustedCodeHashes = new LinkedHashSet<String>();
    /**
     * Unique ids of the workflows shown in the main drop-down, kept in insertion order. They are
     * saved as showInDropDownList elements by saveMetaData.
     */
    private Set<String> dropDownWorkflowIds = new LinkedHashSet<String>();

    /**
     * The first writable root found at construction. Per-user workflows and the metadata live in
     * it. It is set to null when that service is removed, and showManager then refuses to open.
     */
    private WritableDatabaseService primaryService;
    /**
     * The other writable roots that shouldUseService accepts. Writers synchronize on the list
     * itself, and readers take a copy through getSharedServices.
     */
    private final List<WritableDatabaseService> sharedServices = new ArrayList<WritableDatabaseService>();

    /**
     * Hidden element name of the metadata in per-user storage. loadWorkflowsFromFolder skips it so
     * it is not read as a workflow.
     */
    private static final String META_DATA_NAME = "metaData";

    /**
     * The workflows icon with a popup overlay. It marks drop-down membership in the list renderer,
     * on the show/hide buttons and in the help text.
     */
    private static Icons workflowIcon = new OverlayIcons(WorkflowElementRegistry.getIcons("workflows"), new Icons[]{IconUtilities.getIcons("popup16.png", "popup24.png")});
    public static Icons personIcon = IconUtilities.getIcons("person32.png");
    public static Icons geneiousIcon = IconUtilities.getIcons("geneious_16.png");
    /**
     * Maps unique id to a 1-based position read from the metadata. Workflows with no entry sort
     * after all listed ones, by title.
     */
    private final Map<String, Integer> workflowOrder = new HashMap<String, Integer>();

    /**
     * Set once the manager dialog has been closed. After that, newly merged workflows are no
     * longer re-sorted by the stored order.
     */
    private boolean dialogShown = false;
    /**
     * True while the manager dialog is open. pruneWorkflows then does nothing and
     * mergeLoadedWorkflows does not sort, so the row-to-index mapping in WorkflowListModel stays
     * valid.
     */
    private boolean managingWorkflows = false;

    /**
     * Checked by database listener callbacks, queued event-thread tasks and saveWorkflow, which
     * all return early once it is set.
     */
    private AtomicBoolean shutdown = new AtomicBoolean(false);

    /**
     * Read once when the class loads. A changed value only takes effect after a restart, as the
     * preference label says.
     */
    private static boolean useSharedDatabases = UserEditablePreferences.getBooleanSettingIfNotPresent("Workflows.useSharedDatabases (restart Geneious if changed)", true);

    /**
     * saveWorkflow writes a sample workflow back to its file only when this returns true;
     * otherwise saving a sample throws IllegalStateException.
     */
    public static boolean isEnabledOverride() {
        // Development switch that allows sample workflows to be saved back to their files
        return false;
    }

    /**
     * Creates a new workflow manager for the main Geneious database.
     */
    public WorkflowManager(WorkflowsPlugin workflowsPlugin) {
        b.b("create WorkflowManager");
        this.plugin = workflowsPlugin;

        // The roots are captured before the listener exists, and the first one becomes the primary
        // service below.
        List<WritableDatabaseService> writableDatabaseServiceRoots = PluginUtilities.getWritableDatabaseServiceRoots();

        // Added services are loaded on the thread that delivers the event. loadWorkflowsFrom reads
        // there and then posts the merge to the event thread.
        databaseServicesListener = new PluginUtilities.WritableDatabaseServicesListener() {
            public void serviceAdded(WritableDatabaseService service) {
                if (shutdown.get()) {
                    return;
                }
                if (shouldUseService(service)) {
                    synchronized (sharedServices) {
                        sharedServices.add(service);
                    }
                    loadWorkflowsFrom(service);
                }
            }

            public void serviceRemoved(WritableDatabaseService service) {
                synchronized (sharedServices) {
                    sharedServices.remove(service);
                }
                // Dropping the load state means that if a service with the same id is added again,
                // its folder listeners are registered and it is loaded from scratch.
                serviceLoadStates.remove(service.getUniqueID());
                // pruneWorkflows drops the read-only workflows whose service is no longer in the
                // shared list.
                pruneWorkflows();
                // Losing the primary service stops this manager from reacting to further added or
                // removed services.
                if (service == primaryService) {
                    b.b("shutdown WorkflowManager");
                    primaryService = null;
                    PluginUtilities.removeWritableDatabaseServiceRootListener(databaseServicesListener);
                }
            }
        };

        // Under tests, the manager is left with no primary service and an empty list; outside
        // tests, having no writable root is fatal.
        if (writableDatabaseServiceRoots.isEmpty()) {
            if(TestGeneious.isRunningTest()) {
                return;
            }
            throw new RuntimeException("No writable database service roots");
        }
        primaryService = writableDatabaseServiceRoots.get(0);
        workflows = new ArrayList<Workflow>();
        // The samples go first, already sorted by title, and the primary per-user workflows
        // follow. Neither kind has a service set.
        List<Workflow> sampleWorkflows = loadSampleWorkflows();
        workflows.addAll(sampleWorkflows);
        workflows.addAll(loadWorkflowsFromFolder(primaryService, true));
        // Must come after the list is filled, because it checks which samples are new and then
        // sorts the whole list.
        loadMetaData();
        // The required ids of bundled samples are trusted automatically. The metadata is rewritten
        // only if this adds an id that was not stored yet.
        for (Workflow workflow : sampleWorkflows) {
            addTrustedCodeHashes(workflow.getRequiredIds());
        }

        PluginUtilities.addWritableDatabaseServiceRootListener(databaseServicesListener);

        // The primary root is skipped because its per-user folder was already loaded above.
        for (WritableDatabaseService root : PluginUtilities.getWritableDatabaseServiceRoots()) {
            if (root != primaryService && shouldUseService(root)) {
                synchronized (sharedServices) {
                    sharedServices.add(root);
                }
            }
        }
        // Loads are queued on the single-thread saveExecutor, so the databases are read one after
        // another and off the constructor's thread.
        for (final WritableDatabaseService sharedService : getSharedServices()) {
            saveExecutor.execute(() -> loadWorkflowsFrom(sharedService));
        }
    }

    /**
     * Shared databases can be turned off by a preference that is read once at class load. The
     * search results service and services whose class name starts with
     * com.nordedex.plugins.geneiouscloud.clouddb. are never used.
     */
    private boolean shouldUseService(WritableDatabaseService service) {
        boolean verifyServiceByName = service.getClass().getName().startsWith("com.nordedex.plugins.geneiouscloud.clouddb.");

        return useSharedDatabases && !service.getUniqueID().equals("SearchResults") && !verifyServiceByName;
    }

    /**
     * The resource directory next to this class. Samples are read from it, and written back to it
     * under the override.
     */
    private File getSampleWorkflowsDir() {
        return FileUtilities.getResourceForClass(getClass(), "/sampleWorkflows");
    }

    private List<Workflow> loadSampleWorkflows() {
        // listFiles returns null when the path is not a readable directory, and the result is then
        // an empty sample list.
        File[] files = getSampleWorkflowsDir().listFiles();
        List<Workflow> sampleWorkflows = new ArrayList<Workflow>();
        if(files != null) {
            for (File file : files) {
                // Subdirectories and dot-files such as hidden system files are not parsed.
                if (file.isDirectory() || file.getName().startsWith(".")) {
                    continue;
                }
                try {
                    // bundled=true keeps the ids unchanged and marks each parsed workflow as a
                    // sample.
                    sampleWorkflows.addAll(parseWorkflowFile(file, true));
                } catch (DocumentImportException e) {
                    // A bundled file that does not parse is fatal, and the exception carries up to
                    // about 100 characters of its text. A read failure only shows a warning and
                    // loading goes on.
                    String contentsStart;
                    try {
                        contentsStart = FileUtilities.getTextFromFile(file);
                    } catch (IOException e1) {
                        contentsStart = "-IOException: " + e1.getMessage();
                    }
                    throw new RuntimeException("Failed to parse workflow '" + file.getName() + "': contentsStart=" + StringUtilities.trimToLength(contentsStart, 100, true), e);
                } catch (IOException e) {
                    ErrorUtilities.a(e, false, "Failed to load sample workflow from " + file, Dialogs.DialogIcon.WARNING);
                }
            }
        }
        // Title order, ignoring case, is the fallback that loadMetaData's sort keeps for samples
        // with no stored position.
        Collections.sort(sampleWorkflows, new Comparator<Workflow>() {
            public int compare(Workflow a, Workflow b) {
                return a.getTitle().compareToIgnoreCase(b.getTitle());
            }
        });
        return sampleWorkflows;
    }

    /**
     * A faded person icon marks workflows shared by other users, which cannot be edited here.
     */
    private static Icons getSharedIcon() {
        return IconUtilities.createGrayedOutIcons(personIcon, 0.3f, 1);
    }

    /**
     * Runs later on the event thread. It removes non-sample read-only workflows whose service has
     * left the shared list or that are flagged deleted, then notifies the plugin only if something
     * was removed.
     */
    private void pruneWorkflows() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (shutdown.get()) {
                    return;
                }
                if (managingWorkflows) {
                    return;
                }
                List<Workflow> newWorkflows = new ArrayList<Workflow>();
                List<WritableDatabaseService> sharedServices = getSharedServices();
                boolean workflowsChanged = false;
                synchronized (getWorkflowsLock()) {
                    for (Workflow w : workflows) {
                        // Samples and editable workflows are always kept. For example, a read-only
                        // workflow from a database that was just removed fails the contains check
                        // and is dropped.
                        if (!w.isSample() && w.isReadOnly() && (!sharedServices.contains(w.getService()) || w.isDeleted())) {
                            continue;
                        }
                        newWorkflows.add(w);
                    }
                    // The filter can only remove entries, so a size change is enough to detect
                    // that something changed.
                    if (newWorkflows.size() != workflows.size()) {
                        workflows = newWorkflows;
                        workflowsChanged = true;
                    }
                }
                if (workflowsChanged) {
                    notifyWorkflowsChanged();
                }
            }
        });
    }

    /**
     * On the first call for a service, registers a ServiceLoadState whose listener watches both of
     * that service's storage folders. It then reads both folders on the calling thread and hands
     * the result to mergeLoadedWorkflows on the event thread.
     */
    final void loadWorkflowsFrom(final WritableDatabaseService service) {
        b.b("Loading workflows from " + service.getUniqueID());
        final List<Workflow> loaded = new ArrayList<Workflow>();
        // Load states are keyed by the service unique id. Later calls from
        // ServiceLoadState.loadTask skip the registration.
        if (!serviceLoadStates.containsKey(service.getUniqueID())) {
            b.b("Loading workflows first time from " + service.getUniqueID());
            ServiceLoadState state = new ServiceLoadState(service);
            try {
                WritableDatabaseService sharedStorage = getWorkflowStorage(service, false);
                WritableDatabaseService perUserStorage = getWorkflowStorage(service, true);
                // The state is stored only after both folders were obtained. If getting them
                // fails, nothing is stored and nothing is loaded, so the next call retries the
                // registration.
                serviceLoadStates.put(service.getUniqueID(), state);
                sharedStorage.addDatabaseServiceListener(state.listener);
                perUserStorage.addDatabaseServiceListener(state.listener);
            } catch (DatabaseServiceException e) {
                if (!service.hasShutdownOrStartedShuttingDown()) {
                    ErrorUtilities.a("Failed to load workflows from " + service.getPrimaryDatabaseRoot().getName(), e);
                }
                return;
            }
        }
        // Per-user workflows come first, then shared ones. Only the shared ones get this service
        // set on them in loadWorkflowsFromFolder.
        loaded.addAll(loadWorkflowsFromFolder(service, true));
        loaded.addAll(loadWorkflowsFromFolder(service, false));

        b.b("Loaded " + loaded.size() + " workflows from " + service.getUniqueID());
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (shutdown.get()) {
                    return;
                }
                mergeLoadedWorkflows(loaded, service);
            }
        });

    }

    /**
     * The per-user folder is "workflowStorage" and the shared one is "workflowStorage_shared",
     * with isPerUser also passed through to getHiddenFolder.
     */
    private static WritableDatabaseService getWorkflowStorage(WritableDatabaseService service, boolean isPerUser) throws DatabaseServiceException {
        return service.getHiddenFolder(WORKFLOW_STORAGE_FOLDER + (isPerUser ? "" : "_shared"), isPerUser);
    }

    private WritableDatabaseService getPerUserStorage() throws DatabaseServiceException {
        return getWorkflowStorage(primaryService, true);
    }

    /**
     * Runs on the event thread. Each loaded workflow is matched by unique id: a newer revision, or
     * an editable copy of a read-only entry, replaces the existing one. Editable workflows missing
     * from this database are saved into it, and read-only workflows of this service that were not
     * reloaded are flagged deleted.
     */
    private void mergeLoadedWorkflows(List<Workflow> loaded, WritableDatabaseService service) {
        boolean workflowsAdded = false;
        boolean workflowsChanged = false;
        if (!loaded.isEmpty() || !workflows.isEmpty()) {
            b.b("addLoadedWorkflowsToInternalList for " + loaded.size() + " existing size=" + workflows.size());
        }
        // Workflows gathered here are saved only after the lock is released, because saving writes
        // to databases.
        final List<Workflow> forceSave = new ArrayList<Workflow>();

        // Start as candidates: editable non-samples, and read-only workflows from this service.
        // Whatever a loaded id does not remove from them is handled after the loop.
        Map<String, Workflow> localWorkflows = new LinkedHashMap<String, Workflow>();
        Map<String, Workflow> serviceWorkflows = new LinkedHashMap<String, Workflow>();
        synchronized (getWorkflowsLock()) {
            for (Workflow workflow : workflows) {
                if (workflow.isSample()) continue;
                if (!workflow.isReadOnly()) {
                    localWorkflows.put(workflow.getUniqueId(), workflow);
                } else if (workflow.getService() == service){
                    serviceWorkflows.put(workflow.getUniqueId(), workflow);
                }
            }

            for (Workflow newWorkflow : loaded) {
                //workflow still exists, so it is neither marked as deleted nor force saved below
                localWorkflows.remove(newWorkflow.getUniqueId());
                serviceWorkflows.remove(newWorkflow.getUniqueId());

                boolean isUpdatedInternalWorkflow = false;
                // Linear search by unique id. The break below stops at the first match.
                for (int i = 0; i < workflows.size(); i++) {
                    Workflow existingWorkflow = workflows.get(i);
                    if (newWorkflow.getUniqueId().equals(existingWorkflow.getUniqueId())) {
                        isUpdatedInternalWorkflow = true;
                        // For example, existing revision 3 and loaded revision 5 means the list
                        // entry is replaced. Existing revision 5 and loaded revision 3 keeps the
                        // entry.
                        if (newWorkflow.getRevision() > existingWorkflow.getRevision() ||
                                (!newWorkflow.isReadOnly() && existingWorkflow.isReadOnly())) {
                            workflowsChanged = true;
                            workflows.set(i, newWorkflow);
                        }
                        // Continuing that example, if the loaded revision-3 copy is editable,
                        // workflows.get(i) is still the revision-5 entry. It is queued for saving
                        // so that the database holding revision 3 receives revision 5.
                        if (newWorkflow.getRevision() != existingWorkflow.getRevision() &&
                                (!newWorkflow.isReadOnly() || !existingWorkflow.isReadOnly())) {
                            //if the revisions differ and at least one is non read only (local or shared)
                            //we need to make sure all the databases containing that workflow have this most up to date
                            //version of the workflow so they can see our changes
                            forceSave.remove(existingWorkflow);
                            if (!newWorkflow.isReadOnly()) {
                                forceSave.add(workflows.get(i));
                            }
                        }
                        break;
                    }
                }
                // An unknown id is appended. An editable one is also added to the drop-down and
                // saved, so every database holds it.
                if (!isUpdatedInternalWorkflow) {
                    workflows.add(newWorkflow);
                    workflowsAdded = true;
                    if (!newWorkflow.isReadOnly()) {
                        addToDropDown(newWorkflow);
                    }

                    if (!newWorkflow.isReadOnly()) {
                        //newly discovered non read only workflow (ie stored in this database) we'll make sure it is in the saved state
                        forceSave.add(newWorkflow);
                    }
                }
            }
            // These read-only workflows disappeared from this service's folders. They are flagged
            // here, and pruneWorkflows removes them below.
            for (Workflow workflow : serviceWorkflows.values()) {
                workflow.setDeleted(true, false);
            }
            // Editable workflows this database did not return are pushed to it. saveWorkflow
            // writes to the primary and to every shared service.
            forceSave.addAll(localWorkflows.values());
            if(workflowsAdded) {
                // The stored order is reapplied only before the manager has been used.
                if (!dialogShown && !managingWorkflows) { //don't reorder them once the user has opened the manager
                    sortWorkflows(workflowOrder);
                }
            }
        }
        // saveWorkflow writes to the primary synchronously and queues the shared writes.
        for (Workflow workflow : forceSave) {
            b.b("On load saving workflow " + workflow.getTitle() + " because it is out of date in at least one database. Deleted=" + workflow.isDeleted() + " revision=" + workflow.getRevision());
            saveWorkflow(workflow);
        }
        if (workflowsAdded) {
            workflowsChanged = true;
        }
        if (workflowsChanged) {
            notifyWorkflowsChanged();
        }
        pruneWorkflows();
    }

    public Object getWorkflowsLock() {
        return workflowsLock;
    }

    /**
     * Only raises the flag; listeners, executor tasks and saves check it and return without doing
     * anything.
     */
    public void shutdown() {
        shutdown.set(true);
    }

     /**
      * Coalesces reloads for one service. loadRequested and loadInProgress are guarded by
      * loadLock. A change event schedules loadTask only when no load is running, and a running
      * load loops again if a request arrived meanwhile. For example, three change events during
      * one load cause exactly one more load.
      */
     class ServiceLoadState {
        final WritableDatabaseService service;
        final Object loadLock = new Object();
        boolean loadInProgress = false;
        boolean loadRequested = false;

        private ServiceLoadState(WritableDatabaseService service) {
            this.service = service;
        }

        private final Runnable loadTask = new Runnable() {
            public void run() {
                // The request flag is cleared before loading, so a change that arrives during the
                // load leaves it set and forces another pass.
                while (true) {
                    synchronized (loadLock) {
                        loadInProgress = true;
                        loadRequested = false;
                    }
                    loadWorkflowsFrom(service);
                    synchronized (loadLock) {
                        if (!loadRequested) {
                            loadInProgress = false;
                            return;
                        }
                    }
                }
            }
        };

        /**
         * Registered on both the shared and per-user folders of the service. Any change of hidden
         * elements in either folder requests a reload.
         */
        private final DatabaseServiceListener listener = new DatabaseServiceListener() {
            public void hiddenElementsChanged() {
                b.b("hiddenElementsChanged for " + service.getUniqueID());
                synchronized (loadLock) {
                   if (loadRequested) {
                       b.b("Already need to load for " + service.getUniqueID());
                       return; //there is already a pending load request
                   }
                   loadRequested = true;
                   if (!loadInProgress) {
                       b.b("add pending load for " + service.getUniqueID());
                       // The load is delayed by 1000 ms, so a burst of changes within that second
                       // is served by one load.
                       CallSoon.add(loadTask, 1L * 1000, false);
                   }
                }
            }
        };
    }

    /**
     * Presence of an entry means the folder listeners for that service id are registered.
     * serviceRemoved deletes the entry.
     */
    private Map<String, ServiceLoadState> serviceLoadStates = new LinkedHashMap<String, ServiceLoadState>();

    /**
     * Returns an empty list for a service that is shutting down. Each hidden element except the
     * metadata becomes a Workflow named by its element name. On a database error, the workflows
     * read so far are returned.
     */
    private List<Workflow> loadWorkflowsFromFolder(WritableDatabaseService service, boolean isPerUser) {
        if (service.hasShutdownOrStartedShuttingDown()) {
            return Collections.emptyList();
        }
        List<Workflow> newWorkflows = new ArrayList<Workflow>();
        try {
            WritableDatabaseService workflowStorage = getWorkflowStorage(service, isPerUser);
            for(String name : workflowStorage.getHiddenElementNames()){
                b.b("for database " + service.getUniqueID() + " isPerUser=" + isPerUser + " name=" + name);
                // && binds tighter than ||: an element is skipped if it is exactly "metaData", or
                // if it starts with "metaData" and p.a returns non-null for its name.
                if("metaData".equals(name) || name.startsWith(META_DATA_NAME) && p.a(name) != null) continue;
                Element elem = workflowStorage.getHiddenElement(name, ProgressListener.EMPTY);
                Workflow workflow = new Workflow(name, elem);
                // Only workflows read from the shared folder carry their service; per-user ones
                // keep none.
                if (!isPerUser) {
                    workflow.setService(service);
                }
                newWorkflows.add(workflow);
            }
        } catch (DatabaseServiceException e) {
            if (!service.hasShutdownOrStartedShuttingDown()) {
                ErrorUtilities.a("Failed to load workflows from " + service.getPrimaryDatabaseRoot().getName(), e);
            }
        }
        return newWorkflows;
    }

    /**
     * Needs every required id to be trusted, so a workflow with no required ids always counts as
     * trusted.
     */
    public boolean isTrusted(Workflow workflow) {
        return trustedCodeHashes.containsAll(workflow.getRequiredIds());
    }

    /**
     * addAll returns true only when at least one id is new, so unchanged sets cause no metadata
     * write.
     */
    public void addTrustedCodeHashes(Set<String> ids) {
       if (trustedCodeHashes.addAll(ids)) {
           saveMetaData();
       }
    }

    /**
     * Reads order, trusted hashes and drop-down ids from the per-user metadata element. A database
     * error leaves the defaults. Samples with no stored position are treated as new, and their
     * default drop-down setting is applied before the list is sorted.
     */
    private void loadMetaData() {
        try {
            WritableDatabaseService workflowStorage = getPerUserStorage();
            Element elem = workflowStorage.getHiddenElement(META_DATA_NAME, ProgressListener.EMPTY);
            int order = 1;
            // JDOM returns raw lists, hence the unchecked cast. Positions start at 1 in document
            // order.
            for (Element workflow : (List<Element>)elem.getChildren("workflow")) {
                String id = workflow.getAttributeValue("uniqueId");
                workflowOrder.put(id, order++);
            }
            for (Element codeHash : (List<Element>)elem.getChildren("trustedCodeHash")) {
                trustedCodeHashes.add(codeHash.getText());
            }
            for (Element show : (List<Element>)elem.getChildren("showInDropDownList")) {
                dropDownWorkflowIds.add(show.getText());
            }
        } catch (DatabaseServiceException e) {
            //ignore, we will come up with a default value
        }
        // Only samples missing from the stored order, such as on first run or when a sample is
        // newly bundled, get their default drop-down membership. Known samples keep the user's
        // saved choice.
        for (Workflow workflow : workflows) {
            if (workflow.isSample() && !workflowOrder.containsKey(workflow.getUniqueId())) {
                if (workflow.isDefaultInDropDown()) {
                    dropDownWorkflowIds.add(workflow.getUniqueId());
                }
            }
        }
        sortWorkflows(workflowOrder);
    }

    /**
     * Workflows with positions sort ascending and come before all unpositioned ones, which sort by
     * title ignoring case. For example, order {A:1, B:2} with C missing gives A, B, C.
     * Collections.sort is stable, so equal positions keep their relative order.
     */
    private void sortWorkflows(final Map<String, Integer> order) {
        Collections.sort(workflows, new Comparator<Workflow>() {
            public int compare(Workflow o1, Workflow o2) {
                Integer p1 = order.get(o1.getUniqueId());
                Integer p2 = order.get(o2.getUniqueId());
                if (p1 != null && p2 != null) {
                    return p1 - p2;
                }
                if(p1 != null) {
                    return -1;
                }
                if(p2 != null) {
                    return 1;
                }
                return o1.getTitle().compareToIgnoreCase(o2.getTitle());
            }
        });
    }

    /**
     * Rebuilds the whole element from the current list order, drop-down ids and trusted hashes. It
     * overwrites the single metadata element in the primary per-user storage.
     */
    private void saveMetaData() {
        Element elem = new Element("workflows");
        for (Workflow workflow : workflows) {
            Element workflowElem = new Element("workflow");
            workflowElem.setAttribute("uniqueId", workflow.getUniqueId());
            elem.addContent(workflowElem);
        }
        for (String dropDownId : dropDownWorkflowIds) {
            elem.addContent(new Element("showInDropDownList").setText(dropDownId));
        }
        for (String codeHash : trustedCodeHashes) {
            elem.addContent(new Element("trustedCodeHash").setText(codeHash));
        }
        try {
            WritableDatabaseService workflowStorage = getPerUserStorage();
            workflowStorage.addHiddenElement(META_DATA_NAME, elem, ProgressListener.EMPTY);
        } catch (DatabaseServiceException e) {
            if (!primaryService.hasShutdownOrStartedShuttingDown()) {
                ErrorUtilities.a("Failed to save workflow meta data", e);
            }
        }
    }

    /**
     * Samples are written to files only under the development override, and otherwise throw, as do
     * read-only workflows. For others, the primary copy and the metadata are written on the
     * calling thread and the shared databases on saveExecutor.
     */
    private void saveWorkflow(Workflow workflow) {
        if (shutdown.get()) {
            return;
        }
        if (workflow.isSample()) {
            if (isEnabledOverride()) {
                // The "hide_" prefix written here is what parseWorkflowFile checks when it decides
                // whether a bundled sample is marked shared.
                String fileName = FileUtilities.getLegalFileName(workflow.getName(), "_") + ".geneiousWorkflow";
                if (!isInDropDown(workflow)) {
                    fileName = "hide_" + fileName;
                }
                File file = new File(getSampleWorkflowsDir(), fileName);
                if (!file.exists()) {
                    // The user must pick a file that already exists; when the dialog is cancelled
                    // or the chosen file is missing, nothing is written.
                    file = FileUtilities.getUserSelectedSaveFile("Do it", "Find sample to overwrite", file.getPath(), ".geneiousWorkflow");
                    if (file == null || !file.exists()) {
                        Dialogs.showMessageDialog("Didn't save it");
                        return;
                    }
                }
                Element elem = new Element("geneiousWorkflows");
                elem.addContent(workflow.toXML());
                try {
                    FileUtilities.writeTextToFile(file, StringUtilities.formatElementPreserveText(elem));
                } catch (IOException e) {
                    e.printStackTrace();
                    Dialogs.showMessageDialog("Failed to export sample: " + e.getMessage());
                }
                return;
            } else {
                throw new IllegalStateException("Shouldn't be saving sample workflow");
            }
        }
        if (workflow.isReadOnly()) {
            throw new IllegalStateException("Shouldn't be saving read only workflow");
        }
        b.b("Save workflow " + workflow.getTitle() + " revision=" + workflow.getRevision() + " deleted=" + workflow.isDeleted() + " id=" + workflow.getUniqueId());

        saveToDatabase(primaryService, workflow);
        saveMetaData();
        if (!getSharedServices().isEmpty()) {
            // The shared writes share the single thread with shared loads, so they run in
            // submission order. The list of services is copied when the task runs, not when it is
            // queued.
            saveExecutor.execute(new Runnable() {
                public void run() {
                    for (WritableDatabaseService service : getSharedServices()) {
                        saveToDatabase(service, workflow);
                    }
                }
            });
        }
    }

    /**
     * Returns a copy taken under the list's own lock, so callers can iterate without holding it.
     */
    private List<WritableDatabaseService> getSharedServices() {
        synchronized (sharedServices) {
            return new ArrayList<WritableDatabaseService>(sharedServices);
        }
    }

    /**
     * A single-threaded pool. Constructor loads and shared saves therefore never run at the same
     * time as each other.
     */
    ExecutorService saveExecutor = Executors.newFixedThreadPool(1, new ThreadFactory() {
        public Thread newThread(Runnable r) {
            return new Thread(r, "Save or load workflows in shared databases");
        }
    });

    /**
     * Always writes the full XML, including a deleted flag, under the unique id in the per-user
     * folder. For non-primary services it also keeps a "shared_"-prefixed copy in the shared
     * folder when the workflow is shared and not deleted, and removes that copy otherwise.
     */
    private void saveToDatabase(WritableDatabaseService service, Workflow workflow) {
        b.b("Saving workflow " + workflow.getTitle() + " in database " + service.getUniqueID());
        boolean isPrimaryService = service == primaryService;
        try {
            WritableDatabaseService workflowStorage;
            if(isPrimaryService) {
                workflowStorage = getPerUserStorage();
            }
            else {
                workflowStorage = getWorkflowStorage(service, true);
            }
            workflowStorage.addHiddenElement(workflow.getUniqueId(), workflow.toXML(), ProgressListener.EMPTY);

            if(!isPrimaryService) {
                WritableDatabaseService sharedStorage = getWorkflowStorage(service, false);
                // The prefix keeps the shared copy's element name apart from the per-user element
                // of the same workflow.
                String uniqueId = "shared_" + workflow.getUniqueId();
                if (workflow.isShared() && !workflow.isDeleted()) {
                    String ownerName = null;
                    String uniqueID = service.getUniqueID();
                    // The owner name is the text before '@' in the service id, so "user@host"
                    // becomes "User". A name with uppercase letters is kept as it is. With no '@',
                    // or '@' first, toXML receives null.
                    int atIndex = uniqueID.indexOf('@');
                    if(atIndex > 0) {
                        ownerName = uniqueID.substring(0, atIndex);
                        //capitalise the first letter of an all lowercase name
                        if(ownerName.toLowerCase().equals(ownerName)) {
                            ownerName = ownerName.substring(0, 1).toUpperCase() + ownerName.substring(1);
                        }
                    }
                    sharedStorage.addHiddenElement(uniqueId, workflow.toXML(ownerName), ProgressListener.EMPTY);
                } else {
                    try {
                        //does it already exist?
                        sharedStorage.getHiddenElement(uniqueId, ProgressListener.EMPTY);
                        b.b("Deleting workflow " + uniqueId + " from shared database location");
                        sharedStorage.removeHiddenElement(uniqueId);
                    } catch (DatabaseServiceException e) {
                        b.b("Workflow " + uniqueId + " is not in shared database location. No need to delete it");
                        //all good
                    }
                }
            }
        } catch (DatabaseServiceException e) {
            // Errors are not reported while the service is shutting down.
            if (!service.hasShutdownOrStartedShuttingDown()) {
                ErrorUtilities.a("Failed to " + (workflow.isDeleted() ? "delete" : "save") + " workflow " + workflow.getTitle(), e);
            }
        }
    }

    private void notifyWorkflowsChanged() {
        plugin.workflowsChanged();
    }

    /**
     * Returns the live list, not a copy, and the manager dialog passes it to
     * WorkflowEditingDialog.
     */
    public List<Workflow> getWorkflows() {
        return workflows;
    }

    /**
     * A filtered view in which workflowIndices maps each row to an index in workflows. The indices
     * stay valid only while that list is not reordered or replaced, which is why managingWorkflows
     * blocks pruning and sorting while the dialog is open.
     */
    class WorkflowListModel extends AbstractListModel {
        private final GCheckBox showSampleWorkflows;
        private final GCheckBox showSharedWorkflows;

        private WorkflowListModel(GCheckBox showSampleWorkflows, GCheckBox showSharedWorkflows) {
            this.showSampleWorkflows = showSampleWorkflows;
            this.showSharedWorkflows = showSharedWorkflows;
            initialize();
        }

        private void initialize() {
            workflowIndices.clear();
            for (int i = 0; i < workflows.size(); i++) {
                if (showWorkflowInList(workflows.get(i))) {
                    workflowIndices.add(i);
                }
            }
        }

        /**
         * Fires a removal or addition for the tail whose size changed, then a change for the
         * common rows. For example, going from 10 rows to 6 fires removed 6..9 and then changed
         * 0..5.
         */
        public void settingsChanged() {
            int originalSize = getSize();
            initialize();
            int newSize = getSize();
            if (newSize < originalSize) {
                fireIntervalRemoved(this, newSize, originalSize - 1);
            } else if (newSize > originalSize) {
                fireIntervalAdded(this, originalSize, newSize - 1);
            }
            fireContentsChanged(0, Math.min(originalSize, newSize) - 1);
        }

        /**
         * Deleted workflows are always hidden. Read-only shared ones and samples are shown only
         * when their checkbox is ticked.
         */
        private boolean showWorkflowInList(Workflow workflow) {
            if (workflow.isDeleted()) {
                return false;
            }
            if (workflow.isShared() && workflow.isReadOnly()
                    && !showSharedWorkflows.isSelected()) {
                return false;
            }
            if (workflow.isSample() && !showSampleWorkflows.isSelected()) {
                return false;
            }
            return true;
        }

        List<Integer> workflowIndices = new ArrayList<Integer>();

        public int getSize() {
            return workflowIndices.size();
        }

        public Object getElementAt(int index) {
            return workflows.get(workflowIndices.get(index));
        }

        /**
         * Assumes the last n entries of workflows were just appended, as addWorkflow does, and
         * adds them without filtering. For example, with 12 workflows and n=1, index 11 becomes
         * the new last row.
         */
        public void workflowsAdded(int workflowsAdded) {
            for (int i = workflows.size() - workflowsAdded; i < workflows.size(); i++) {
                workflowIndices.add(i);
            }
            fireIntervalAdded(this, workflowIndices.size() - workflowsAdded, workflowIndices.size() - 1);
        }

        /**
         * Public wrapper so the dialog code can call the protected fire method with this model as
         * the source.
         */
        public void fireContentsChanged(int index0, int index1) {
            super.fireContentsChanged(this, index0, index1);
        }

        /**
         * Removes only the row; the workflows list is untouched, so the indices held by other rows
         * remain correct.
         */
        public void remove(int selectedIndex) {
            workflowIndices.remove(selectedIndex);
            fireIntervalRemoved(this, selectedIndex, selectedIndex);
        }

        /**
         * Swaps rows only. updateOrder later turns the row order into list order.
         */
        public void swap(int selectedIndex, int newIndex) {
            Integer tmp = workflowIndices.get(selectedIndex);
            workflowIndices.set(selectedIndex, workflowIndices.get(newIndex));
            workflowIndices.set(newIndex, tmp);
            fireContentsChanged(this, selectedIndex, newIndex);
        }

        public int getWorkflowIndex(int listIndex) {
            return workflowIndices.get(listIndex);
        }
    }

    /**
     * A single workflow is always shown in the drop-down.
     */
    public void addWorkflow(Workflow workflow) {
        addWorkflows(Collections.singletonList(workflow), true);
    }

    /**
     * Appends under the lock, then marks drop-down membership, saves each workflow and notifies
     * the plugin once.
     */
    public void addWorkflows(List<Workflow> workflows, boolean showInDropDown) {
        synchronized (getWorkflowsLock()) {
            this.workflows.addAll(workflows);
        }
        for (Workflow workflow : workflows) {
            if (showInDropDown) {
                addToDropDown(workflow);
            }
            saveWorkflow(workflow);
        }
        notifyWorkflowsChanged();
    }

    /**
     * Removes from memory only; nothing is deleted from any database and the metadata is not
     * rewritten.
     */
    public void removeWorkflows(List<Workflow> workflows) {
        synchronized (getWorkflowsLock()) {
            this.workflows.removeAll(workflows);
        }
        notifyWorkflowsChanged();
    }

    /**
     * Memory only; the change is persisted by the next saveMetaData.
     */
    public void addToDropDown(Workflow workflow) {
        dropDownWorkflowIds.add(workflow.getUniqueId());
    }

    public boolean isInDropDown(Workflow workflow) {
        return dropDownWorkflowIds.contains(workflow.getUniqueId());
    }

    /**
     * Sets managingWorkflows to freeze list order while the dialog is open. After the dialog
     * returns, it applies the row order, prunes, saves the metadata and notifies the plugin.
     */
    public void showManager() {
        if(primaryService == null) {
            throw new IllegalStateException("Database storage not provided. Probably no database was available during initialization of the plugin");
        }
        managingWorkflows = true;
        // The checkbox states are stored in the user preferences node of this package and restored
        // the next time the dialog opens.
        final Preferences prefs = Preferences.userNodeForPackage(getClass());
        final GCheckBox showSampleWorkflows = new GCheckBox("Show sample workflows", prefs.getBoolean("showSampleWorkflows", true));
        showSampleWorkflows.setToolTipText("Shows the sample workflows bundled with Geneious in the list in this window. Does not affect whether the workflows appear in the drop down list");

        final GCheckBox showSharedWorkflows = new GCheckBox("Show shared workflows", prefs.getBoolean("showSharedWorkflows", true));
        showSharedWorkflows.setToolTipText("Shows workflows shared by other users in the list in this window. Does not affect whether the workflows appear in the drop down list");

        final WorkflowListModel model = new WorkflowListModel(showSampleWorkflows, showSharedWorkflows);
        final JList list = new JList(model);
        // Delete, export and show/hide act on all selected rows; edit, copy and move need exactly
        // one.
        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);


        GPanel buttons = new GPanel();
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.Y_AXIS));

        {
            JButton newButton = createNewButton(model, list);
            buttons.add(newButton);
        }
        final JButton editButton;
        {
            editButton = new GButton("View/Edit", IconUtilities.getIcons("edit16.png", "edit24.png").getIcon16());
            editButton.setToolTipText("Opens a window for editing the selected window (or just to look at what it does)");
            limitHeight(editButton);
            buttons.add(editButton);
        }
        final JButton copyButton = createCopyButton(model, list);
        buttons.add(copyButton);
        final JButton deleteButton = createDeleteButton(model, list);
        buttons.add(deleteButton);

        buttons.add(Box.createVerticalStrut(15));

        final JButton showButton = createDropDownToggleButton(model, list, true);
        buttons.add(showButton);

        final JButton hideButton = createDropDownToggleButton(model, list, false);
        buttons.add(hideButton);

        final JButton moveUpButton = createMoveButton(model, list, true);
        buttons.add(moveUpButton);

        final JButton moveDownButton = createMoveButton(model, list, false);
        buttons.add(moveDownButton);

        buttons.add(Box.createVerticalStrut(15));

        final JButton exportButton = createExportButton(model, list);
        buttons.add(exportButton);

        buttons.add(createImportButton(model, list));

        buttons.add(createHelpButton());


        buttons.add(Box.createVerticalStrut(15));

        buttons.add(withIcon(geneiousIcon.getIcon16(), showSampleWorkflows));

        buttons.add(withIcon(getSharedIcon().getIcon16(), showSharedWorkflows));

        buttons.add(Box.createGlue());

        buttons.setBorder(new EmptyBorder(0, 5, 0, 5));


        // Recomputes which buttons are enabled from the selection. Move Up needs a single selected
        // row that is not first, and Move Down one that is not last. Edit and copy are off for
        // future-version workflows, and delete needs every selected workflow to be editable.
        final Runnable refreshButtons = new Runnable() {
            public void run() {
                int selectedIndex = list.getSelectedIndex();
                int[] selectedIndices = list.getSelectedIndices();
                boolean singleSelection = selectedIndices.length == 1;

                // Rows are mapped through the model because row numbers differ from list indices
                // whenever something is filtered out.
                Workflow selectedWorkflow = selectedIndex >= 0 ? workflows.get(model.getWorkflowIndex(selectedIndex)) : null;
                boolean futureVersion = selectedWorkflow != null && selectedWorkflow.isFutureVersion();

                moveUpButton.setEnabled(selectedIndex >= 1 && selectedIndices.length == 1);
                moveDownButton.setEnabled(selectedIndex >= 0 && selectedIndex < model.getSize() - 1 && singleSelection);

                boolean selection = selectedIndex >= 0;
                editButton.setEnabled(selection && !futureVersion && singleSelection);
                copyButton.setEnabled(selection && !futureVersion && singleSelection);

                deleteButton.setEnabled(selection && noneReadOnly(selectedIndices));

                exportButton.setEnabled(selection);

                boolean hasUndisplayed = false;
                boolean hasDisplayed = false;
                // For example, with two rows selected, one in the drop-down and one not, both the
                // show and the hide button are enabled.
                for (int selectedModelIndex : selectedIndices) {
                    Workflow workflow = workflows.get(model.getWorkflowIndex(selectedModelIndex));
                    if (isInDropDown(workflow)) {
                        hasDisplayed = true;
                    } else {
                        hasUndisplayed = true;
                    }
                }

                showButton.setEnabled(hasUndisplayed);
                hideButton.setEnabled(hasDisplayed);
            }


            private boolean noneReadOnly(int[] selectedIndices) {
                for (int selectedModelIndex : selectedIndices) {
                    final Workflow workflow = workflows.get(model.getWorkflowIndex(selectedModelIndex));
                    if(workflow.isReadOnly()) {
                        return false;
                    }
                }
                return true;
            }
        };

        // The selection is cleared because row numbers are about to change. updateOrder must run
        // before the model is rebuilt, because initialize reads list order, and row moves not yet
        // applied to the list would otherwise be lost.
        ActionListener settingsChanged = new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                prefs.putBoolean("showSampleWorkflows", showSampleWorkflows.isSelected());
                prefs.putBoolean("showSharedWorkflows", showSharedWorkflows.isSelected());
                list.setSelectedIndices(new int[0]);
                updateOrder(model);
                model.settingsChanged();

                refreshButtons.run();
            }
        };

        showSampleWorkflows.addActionListener(settingsChanged);
        showSharedWorkflows.addActionListener(settingsChanged);

        ListSelectionListener listener = new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Intermediate events during a drag selection are ignored; only the final one
                // updates the buttons.
                if (e.getValueIsAdjusting()) {
                    return;
                }
                refreshButtons.run();
            }
        };

        list.addListSelectionListener(listener);

        // A synthetic event sets the initial button states, with no row selected.
        listener.valueChanged(new ListSelectionEvent(list, list.getSelectedIndex(), list.getSelectedIndex(), false));

        setRenderer(list);

        ActionListener edit = createEditAction(model, list);

        editButton.addActionListener(edit);

        // A double-click reuses the edit action.
        addDoubleClickAction(list, edit);


        list.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent e) {
                // VK_DELETE and VK_BACK_SPACE equal the delete and backspace characters, so
                // comparing them with the typed key char works.
                if (e.getKeyChar() == KeyEvent.VK_DELETE || e.getKeyChar() == KeyEvent.VK_BACK_SPACE) {
                    deleteButton.doClick();
                }
            }
        });

        GPanel panel = new GPanel(new BorderLayout());
        panel.add(new GLabel("Workflows"), BorderLayout.NORTH);
        JScrollPane jScrollPane = new JScrollPane(list);
        jScrollPane.setPreferredSize(new Dimension(350, 600));
        panel.add(jScrollPane, BorderLayout.CENTER);

        panel.add(buttons, BorderLayout.EAST);

        // The code after this call treats the dialog as closed.
        Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Manage Workflows"), panel);
        updateOrder(model);
        dialogShown = true;
        managingWorkflows = false;
        pruneWorkflows();
        saveMetaData();
        notifyWorkflowsChanged();
    }

    /**
     * Visible rows get positions (row+1)*10000. Each hidden, non-deleted workflow before the first
     * visible one keeps its list index. A later one gets the largest visible position seen so far
     * plus its index plus one, which keeps it just after its visible neighbour. For example, list
     * [A, H] with A visible gives A:10000, H:10002.
     */
    private void updateOrder(WorkflowListModel model) {
        Map<String, Integer> newOrder = new LinkedHashMap<String, Integer>();
        for (int i = 0; i < model.getSize(); i++) {
            int workflowIndex = model.getWorkflowIndex(i);
            newOrder.put(workflows.get(workflowIndex).getUniqueId(), (i + 1) * 10000);
        }

        Integer lastPosition = null;
        for (int i = 0; i < workflows.size(); i++) {
            Workflow workflow = workflows.get(i);
            // Deleted workflows get no position and therefore sort after every positioned one, by
            // title.
            if(workflow.isDeleted()) continue;
            String uniqueId = workflow.getUniqueId();
            Integer p = newOrder.get(uniqueId);

            if(p == null) {
                if(lastPosition == null) {
                    p = i;
                }
                else {
                    p = lastPosition + i + 1;
                }
                newOrder.put(uniqueId, p);
            }
            else if(lastPosition == null || p > lastPosition) {
                lastPosition = p;
            }
        }
        sortWorkflows(newOrder);
    }

    /**
     * Puts the icon to the left of the component and copies the component's alignment so BoxLayout
     * lines it up with the buttons.
     */
    private static JComponent withIcon(Icon icon, JComponent rest) {
        JPanel panel = new JPanel(new BorderLayout());
        JLabel iconLabel = new JLabel(icon);
        panel.add(iconLabel, BorderLayout.WEST);
        panel.add(rest, BorderLayout.CENTER);
        panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Math.max(rest.getHeight(), iconLabel.getHeight())));
        panel.setAlignmentX(rest.getAlignmentX());
        panel.setAlignmentY(rest.getAlignmentY());
        return panel;
    }

    private static JButton createHelpButton() {
        JButton help = new JButton("Help", StandardIcons.help.getIcons().getIcon16());
        limitHeight(help);
        help.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Icon URLs are embedded as img sources in the HTML message.
                URL workflowIcon = IconUtilities.createIconUrl(WorkflowManager.workflowIcon.getIcon(12));
                URL sharedIcon = IconUtilities.createIconUrl(WorkflowManager.getSharedIcon().getIcon(12));
                Dialogs.showMessageDialog("<html><b>Introduction</b>" +
                        "<br>Workflows allow you to group operations together and specify options to run each of the operations with." +
                        " Workflows can be shared with other people either by exporting and importing them, or if you are connected to a shared" +
                        " database by ticking the option to share them." +
                        " If you have any programming knowledge you can even write little code fragments in Java." +
                        "<br><br><b>Managing Workflows</b>" +
                        "<br>If you are going to be using workflows, the first thing you'll probably want to do is add workflows to main Geneious the toolbar. To do this," +
                        " close the workflows manager and right click on the main Geneious toolbar and choose 'Customize...'" +
                        "<br><br>Each workflow listed here with a <img src=\"" + workflowIcon + "\"> icon next to it will be shown" +
                        " in the drop down menu from the Workflows menu item" +
                        " or the Workflows button in the main Geneious toolbar. Workflows shared by other users in a server database are indicated" +
                        " by a <img src=\"" + sharedIcon + "\"> icon and these will not appear in the drop down menu unless you choose to show them." +
                        "<br><br>The order in which workflows appear in the drop down menu can be controlled using the 'Move Up' and 'Move Down' buttons." +
                        "<br><br>Multiple workflows can be exported or imported at once. Shift or ctrl-click to select multiple workflows." +
                        "<br><br>Workflows shared by other users in a shared database are only editable by the creator, but you can use the copy button to create your own" +
                        " personal editable copy of any workflow." +
                        "<br><br><b>Creating/Editing Workflows</b>" +
                        "<br>For details on how to construct or edit a workflow, click the help button in the workflow creation/editing window." +
                        "</html>"
                        , "Workflows Help");
            }
        });
        return help;
    }

    /**
     * Stops BoxLayout from stretching the button vertically while still letting it fill the column
     * width.
     */
    private static void limitHeight(JButton button) {
        button.setMaximumSize(new Dimension(Integer.MAX_VALUE, button.getPreferredSize().height));
    }

    private JButton createImportButton(final WorkflowListModel model, final JList list) {
        JButton import2 = new GButton("Import", IconUtilities.getIcons("import_16.png").getIcon16());
        import2.setToolTipText("Imports workflows exported and shared with you by other people");
        limitHeight(import2);
        import2.addActionListener(new WorkflowImportHandler(this,model,list));
        return import2;
    }

    /**
     * Because "false".equalsIgnoreCase(null) is false, a null value from c.a allows installs; only
     * a value equal to "false", ignoring case, blocks them.
     */
    private static boolean isCustomCodeInstallAllowed() {
        //disabled only when enable-install-custom-code-workflows is set to false
        return !"false".equalsIgnoreCase(c.a("enable-install-custom-code-workflows"));
    }

    /**
     * Get workflows from a Geneious workflow file (ie created by {@link #exportWorkflows(List, File, boolean)}
     * @param file Geneious workflow file to read
     * @param bundled Is the file bundled in Geneious (ie sample workflow)
     * @return The one or more workflows in the Geneious workflow file
     * @throws DocumentImportException if the file isn't a valid workflow file or contains custom code that may not be installed
     * @throws IOException if the file can't be read
     */
    public List<Workflow> parseWorkflowFile(File file, boolean bundled) throws DocumentImportException, IOException {
        List<Workflow> newWorkflows = new ArrayList<Workflow>();
        String text = FileUtilities.getTextFromFile(file);
        Element root;
        try {
            root = StringUtilities.parseElementPreserveText(text);
        } catch (JDOMException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }

        if (!root.getName().equals("geneiousWorkflows")) {
            throw new DocumentImportException("This isn't a valid Geneious workflow file (" + file.getName() + ")");
        }

        // A first pass computes new ids, unless an id has the KEEP_ prefix, and unique names. The
        // old-to-new id map is then applied as plain text to the whole file, and the text is
        // parsed again, so references to those ids anywhere in the file follow the change.
        if (!bundled) {
            Map<String, String> idMap = new LinkedHashMap<String, String>();
            List<Element> workflows = root.getChildren();
            //first pass collects new ids and names, which are then substituted into the text before the final parse
            for (Element workflow : workflows) {
                Workflow workflow1 = new Workflow(workflow);
                String oldDatabaseId = workflow1.getDatabaseId();
                String oldUniqueId = workflow1.getUniqueId();
                if (!oldUniqueId.startsWith(KEEP_PREFIX)) {
                    workflow1.regenerateId();
                }
                makeNameUnique(workflow1);
                idMap.put(oldDatabaseId, workflow1.getDatabaseId());
                idMap.put(oldUniqueId, workflow1.getUniqueId());
            }
            String updatedText = replaceIds(text, idMap);
            try {
                root = StringUtilities.parseElementPreserveText(updatedText);
            } catch (JDOMException e) {
                throw new DocumentImportException(e.getMessage(), e);
            }
        }

        // Custom code is checked only for non-bundled files, and the first such workflow aborts
        // the whole import. Names are made unique again because the name from the first pass was
        // not written into the text.
        for (Element child : (List<Element>)root.getChildren()) {
            Workflow workflow = new Workflow(child);
            if(!bundled && workflow.hasCustomCode() && !isCustomCodeInstallAllowed()) {
                throw new DocumentImportException(
                        "Your system administrator has disabled installation of workflows with custom code." +
                                " If you are the administrator, you can enable this by removing the line enable-install-custom-code-workflows=false in geneious.properties " +
                                (SystemUtilities.isMac() ? "inside the Geneious application bundle." : "in the Geneious install location.")
                );
            }
            workflow.setNeedsSave(false);
            if(bundled) {
                workflow.setSample(true);
                // A bundled file whose name starts with "hide" yields samples that are not marked
                // shared.
                if(!file.getName().startsWith("hide")) {
                    workflow.setShared(true);
                }
            } else {
                makeNameUnique(workflow);
            }
            newWorkflows.add(workflow);
        }
        // A file with a single workflow adds it to the drop-down here; for files with several,
        // callers choose through addWorkflows.
        if(!bundled && newWorkflows.size() == 1) {
            addToDropDown(newWorkflows.get(0));
        }
        return newWorkflows;
    }

    /**
     * Compares names ignoring case against non-deleted workflows, and always appends to the
     * original name. For example, with "Align" and "Align Copy" taken, the loop tries "Align Copy"
     * and then "Align Copy 2".
     */
    private void makeNameUnique(Workflow workflow) {
        Set<String> usedNames = new HashSet<String>();
        for (Workflow existingWorkflow : workflows) {
            if(existingWorkflow.isDeleted()) continue;
            usedNames.add(existingWorkflow.getName().toLowerCase());
        }
        String name = workflow.getName();
        String originalName = name;
        int count = 1;
        while(usedNames.contains(name.toLowerCase())) {
            name = originalName + " Copy";
            if(count > 1) {
                name += " " + count;
            }
            count++;
        }
        workflow.setName(name);
    }

    private JButton createExportButton(final WorkflowListModel model, final JList list) {
        JButton export = new GButton("Export", IconUtilities.getIcons("export16.png").getIcon16());
        export.setToolTipText("Exports the selected workflows so you can share them with other people");
        limitHeight(export);
        export.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int selectedIndex = list.getSelectedIndex();
                int[] selectedIndices = list.getSelectedIndices();
                if (selectedIndex >= 0 && selectedIndex < workflows.size() && selectedIndices.length >= 1) {
                    // Selected rows are mapped through the model to list indices before the
                    // workflows are taken.
                    List<Workflow> selected = Arrays.stream(selectedIndices).map(model::getWorkflowIndex).mapToObj(workflows::get).collect(Collectors.toList());
                    exportWorkflows(selected, null, false);
                }
            }
        });
        return export;
    }

    /**
     * Does nothing for an empty selection, and asks for a file when none is given; cancelling that
     * dialog writes nothing. Copies are exported, so the stored workflows keep their ids. With
     * keepId false, every old id in the XML is replaced by its new one, so cross-references
     * between the exported workflows stay consistent.
     */
    static void exportWorkflows(List<Workflow> selected, @Nullable File file, boolean keepId) {
        if(selected.isEmpty()) return;

        int size = selected.size();
        String defaultName;
        if (size > 1) {
            // The default file name is "3 workflows" for three workflows, or the single workflow's
            // name made legal for a file name.
            defaultName = size + " workflows";
        } else {
            defaultName = (FileUtilities.getLegalFileName(selected.get(0).getName(), "_"));
        }

        File chosenFile = file != null ? file : FileUtilities.getUserSelectedSaveFile("Export", "Export Workflow" + (size > 1 ? "s" : ""), defaultName, ".geneiousWorkflow");
        if (chosenFile != null) {
            try {
                Element elem = new Element("geneiousWorkflows");
                Map<String, String> newIds = new LinkedHashMap<String, String>();
                for (Workflow workflow : selected) {
                    Workflow withNewId = new Workflow(workflow);
                    String oldUniqueId = withNewId.getUniqueId();
                    if(!keepId) {
                        withNewId.regenerateId();
                    }
                    newIds.put(oldUniqueId, withNewId.getUniqueId());
                    elem.addContent(withNewId.toXML());
                }
                String xml = StringUtilities.formatElementPreserveText(elem);
                String updated = replaceIds(xml, newIds);
                FileUtilities.writeTextToFile(chosenFile, updated);
            } catch (IOException e1) {
                ErrorUtilities.a("Can't save file", e1);
            }
        }
    }

    /**
     * Plain substring replacement in map order. Every occurrence of a key is replaced, wherever it
     * appears in the text.
     */
    private static String replaceIds(String text, Map<String, String> idMap) {
        for(Map.Entry<String, String> entry : idMap.entrySet()) {
            text = text.replace(entry.getKey(), entry.getValue());
        }
        return text;
    }

    private JButton createCopyButton(final WorkflowListModel model, final JList list) {
        JButton copy = new GButton("Copy", WorkflowElementRegistry.getIcons("workflowsCopy").getIcon16());
        copy.setToolTipText("Duplicates the selected workflow and opens a new window for editing the copy");
        limitHeight(copy);
        copy.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                copyWorkflow(list, model);
            }
        });
        return copy;
    }

    /**
     * Works on a copy with a fresh id and a unique name. Cancelling the editor stores nothing; on
     * OK the copy is added, saved and shown in the drop-down, and its new last row is selected.
     */
    private void copyWorkflow(JList list, WorkflowListModel model) {
        int selectedIndex = list.getSelectedIndex();
        if (selectedIndex >= 0 && selectedIndex < model.getSize()) {
            int modelIndex = model.getWorkflowIndex(selectedIndex);
            Workflow existingWorkflow = workflows.get(modelIndex);
            Workflow workflow = new Workflow(existingWorkflow);
            workflow.setNeedsSave(false);
            workflow.regenerateId();
            makeNameUnique(workflow);

            Workflow output = WorkflowEditingDialog.showWorkflowDialog(workflow, this, workflows, "Copy Workflow", false);
            if (output != null) {
                addWorkflow(output);
                model.workflowsAdded(1);
                list.setSelectedIndex(model.getSize() - 1);
            }
        }
    }

    /**
     * After confirmation, rows are processed from highest to lowest, so removing a row never
     * shifts a row still to be processed. For example, rows [1, 4] are handled as 4, then 1.
     * Workflows stay in the list flagged deleted, and each save records the deletion and removes
     * shared copies.
     */
    private JButton createDeleteButton(final WorkflowListModel model, final JList list) {
        JButton deleteButton = new GButton("Delete", StandardIcons.delete.getIcons().getIcon16());
        deleteButton.setToolTipText("Deletes the selected workflows");
        limitHeight(deleteButton);
        deleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int selectedIndex = list.getSelectedIndex();
                int[] selectedIndices = list.getSelectedIndices();
                if (selectedIndex >= 0 && selectedIndex < model.getSize() && selectedIndices.length >= 1) {
                    Workflow selected = workflows.get(model.getWorkflowIndex(selectedIndex));
                    // With one row, the confirmation names the workflow of the lead selection.
                    if (Dialogs.showOkCancelDialog(selectedIndices.length == 1 ? "Are you sure you want to permanently delete the workflow '" + selected.getName() + "'?"
                                    : "Are you sure you want to permanently delete these " + selectedIndices.length + " workflows?",
                            selectedIndices.length == 1 ? "Delete Workflow?" : "Delete Workflows?", null, Dialogs.DialogIcon.WARNING)) {
                        int[] toDelete = Arrays.copyOf(selectedIndices, selectedIndices.length);
                        Arrays.sort(toDelete);
                        for (int i = 0; i < toDelete.length; i++) {
                            int selectedModelIndex = toDelete[toDelete.length - 1 - i];
                            Workflow workflow = workflows.get(model.getWorkflowIndex(selectedModelIndex));
                            model.remove(selectedModelIndex);
                            workflow.setDeleted(true, true);
                            saveWorkflow(workflow);
                        }
                        saveMetaData();
                        notifyWorkflowsChanged();
                    }
                }
            }
        });
        return deleteButton;
    }

    private JButton createDropDownToggleButton(final WorkflowListModel model, final JList list, final boolean show) {
        JButton button = new GButton(show ? "Show in Drop-Down List" : "Hide from Drop-Down List", workflowIcon.getIcon16());
        limitHeight(button);
        button.setToolTipText((show ? "Shows" : "Hides") + " the selected workflows in the drop down list in the main Geneious window");
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int selectedIndex = list.getSelectedIndex();
                int[] selectedIndices = list.getSelectedIndices();
                if (selectedIndex >= 0 && selectedIndex < model.getSize() && selectedIndices.length >= 1) {
                    for (int selectedModelIndex : selectedIndices) {
                        Workflow workflow = workflows.get(model.getWorkflowIndex(selectedModelIndex));
                        if (show) {
                            dropDownWorkflowIds.add(workflow.getUniqueId());
                        } else {
                            dropDownWorkflowIds.remove(workflow.getUniqueId());
                        }
                    }
                    saveMetaData();
                    notifyWorkflowsChanged();
                    // Selecting the same rows again fires the selection listener, which refreshes
                    // which buttons are enabled.
                    list.setSelectedIndices(selectedIndices); //we need this to trigger an update of our button enabledness
                }
            }
        });
        return button;
    }

    /**
     * Swaps rows only; the row order reaches the list through updateOrder when a checkbox changes
     * or the dialog closes. refreshButtons enables each button only when the neighbouring row
     * exists.
     */
    private JButton createMoveButton(final WorkflowListModel model, final JList list, final boolean up) {
        JButton moveUpButton = new GButton(up ? "Move Up" : "Move Down", (up ? StandardIcons.upArrow : StandardIcons.downArrow).getIcons().getIcon16());
        moveUpButton.setToolTipText("Changes the order in which workflows will appear in the drop down list in the main Geneious window");
        limitHeight(moveUpButton);
        moveUpButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int selectedIndex = list.getSelectedIndex();
                int newIndex = up ? selectedIndex - 1 : selectedIndex + 1;
                model.swap(selectedIndex, newIndex);
                list.setSelectedIndex(newIndex);
            }
        });
        return moveUpButton;
    }

    private JButton createNewButton(final WorkflowListModel model, final JList list) {
        JButton newWorkflow = new GButton("New Workflow", IconUtilities.getIcons("plusOrange16.png").getIcon16());
        limitHeight(newWorkflow);
        newWorkflow.setToolTipText("Create a new workflow");
        newWorkflow.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The editor is started with no workflow, and the result is appended as the last
                // row and selected.
                Workflow workflow = WorkflowEditingDialog.showWorkflowDialog(null, WorkflowManager.this, workflows, "Create Workflow", false);
                if (workflow != null) {
                    addWorkflow(workflow);
                    model.workflowsAdded(1);
                    list.setSelectedIndex(model.getSize() - 1);
                }
            }
        });
        return newWorkflow;
    }

    private void setRenderer(final JList list) {
        // Three icon columns: index 0 shows origin (sample, read-only shared, or own shared),
        // index 1 marks drop-down membership, and index 2 shows the workflow's type icons. Any
        // other index throws.
        list.setCellRenderer(new IconListRenderer<Workflow>(16, 3) {
            public Icons getIcons(Workflow value, int index) {
                if (index == 2) {
                    return value.getTypeIcons();
                }
                if (index == 1) {
                    return isInDropDown(value) ? workflowIcon : null;
                }
                if (index == 0) {
                    return value.isSample() ? geneiousIcon : (value.isShared() ? (value.isReadOnly() ? getSharedIcon() : personIcon) : null);
                }
                throw new IllegalArgumentException();
            }

            public String getString(Workflow value) {
                return value.getDisplayName();
            }
        });
    }

    private void addDoubleClickAction(final JList list, final ActionListener listener) {
        list.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && list.getSelectedIndex() >= 0) {
                    // A null event is passed; the edit action never reads it.
                    listener.actionPerformed(null);
                }
            }
        });
    }

    /**
     * Edits a copy, so cancelling leaves the stored workflow untouched. Future-version workflows
     * are refused. Read-only ones first offer view, copy or cancel. A result replaces the entry at
     * the same index, which stays valid because the list order is frozen while the dialog is open.
     */
    private ActionListener createEditAction(final WorkflowListModel model, final JList list) {
        return new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int selectedIndex = list.getSelectedIndex();
                if (selectedIndex >= 0 && selectedIndex < model.getSize()) {
                    final int workflowIndex = model.getWorkflowIndex(selectedIndex);
                    Workflow workflow = workflows.get(workflowIndex);
                    workflow = new Workflow(workflow);
                    if(workflow.isFutureVersion()) {
                        Dialogs.showMessageDialog("Sorry, but workflows from later versions of Geneious can't be edited or run.");
                        return;
                    }
                    // Service, legacy value and sample flag are set from the stored workflow, so
                    // the checks below and the editor see the same state as the stored one.
                    workflow.setService(workflows.get(workflowIndex).getService());
                    workflow.setLegacyValue(workflows.get(workflowIndex).getLegacyValue());
                    workflow.setSample(workflows.get(workflowIndex).isSample());
                    if (workflow.isReadOnly()) {
                        String message;
                        if(workflow.isSample()) {
                            message = "<html>Workflows bundled with Geneious are not editable, but you can still view their contents.<br>" +
                                    "Alternatively you can create a copy of this workflow which you can edit.</html>";
                        }
                        else {
                            message = "<html>Workflows shared by other users are not editable, but you can still view their contents.<br>" +
                                    "Alternatively you can create a copy of this workflow which you can edit.</html>";
                        }
                        String copyText = "Create Editable Copy";
                        String viewText = "View Workflow";
                        String cancel = "Cancel";
                        Object response = Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{viewText, copyText, cancel}, "Non-editable Workflow"), message);
                        // The response is compared by reference with the option strings passed to
                        // the dialog.
                        if(response == copyText) {
                            copyWorkflow(list, model);
                            return;
                        }
                        if(response != viewText) {
                            return;
                        }
                    }

                    Workflow updated = WorkflowEditingDialog.showWorkflowDialog(workflow, WorkflowManager.this, workflows,  workflows.get(workflowIndex).isReadOnly() ? "View Workflow" : "Edit Workflow", true);
                    if (updated != null) {
                        // The workflow is replaced in place, its row is repainted and it is saved
                        // to every database.
                        workflows.set(workflowIndex, updated);
                        model.fireContentsChanged(selectedIndex, selectedIndex);
                        saveWorkflow(updated);

                        notifyWorkflowsChanged();
                    }
                }
            }
        };
    }

}

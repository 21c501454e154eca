/*
 * Keeps the in-memory list of workflows and mirrors it to databases. The list is built from sample
 * files bundled as resources, the user's own entries in the primary database's per-user hidden
 * folder, and workflows read from other writable databases on a one-thread background executor.
 * Each load is merged on the Swing thread by addLoadedWorkflows, which swaps in newer revisions,
 * flags vanished shared entries deleted and re-saves own workflows that a database lacks or holds
 * out of date. A metadata element in primary storage records list order, drop-down membership and
 * accepted code hashes, and saveMetaData rewrites it after changes. The manage dialog shows a
 * filtered view through WorkflowListModel, whose row-to-position index list depends on the list
 * keeping its order while the dialog is open.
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
import com.nordedex.geneious.publicapi.plugin.Geneious;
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
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.Nullable;
import javax.swing.AbstractListModel;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;

public class WorkflowManager {

    /**
     * Base name of the hidden folders holding workflows: per-user storage uses it as is, and
     * getWorkflowStorage appends "_shared" for the folder other users can read.
     */
    public static final String WORKFLOW_STORAGE_FOLDER = "workflowStorage";
    /**
     * readWorkflowFile keeps an imported workflow's unique ID only when the ID starts with this
     * prefix; every other imported ID is regenerated.
     */
    public static final String KEEP_PREFIX = "KEEP_";
    private final WorkflowsPlugin workflowsPlugin;
    private final PluginUtilities.WritableDatabaseServicesListener servicesListener;
    /**
     * Monitor returned by getLock(); the merge, stale-removal, add and remove paths hold it while
     * they read, modify or replace the workflows list.
     */
    private final Object lock = new Object();

    /**
     * WorkflowListModel stores positions into this list, so its order must not change while the
     * manage dialog is open; removeStaleWorkflows and the re-sort in addLoadedWorkflows both skip
     * while managingWorkflows is set. removeStaleWorkflows may also replace the whole list object.
     */
    private List<Workflow> workflows = new ArrayList<Workflow>();
    /**
     * Code hashes the user has accepted; written to metadata as trustedCodeHash elements and read
     * back by loadMetaData.
     */
    private Set<String> trustedCodeHashes = new LinkedHashSet<String>();
    /**
     * Unique IDs of workflows that go in the drop-down, kept in insertion order and persisted as
     * showInDropDownList elements.
     */
    private Set<String> dropDownIds = new LinkedHashSet<String>();
    /**
     * Workflow icon with a popup overlay; the renderer shows it in column 1 for drop-down members,
     * and the show and hide buttons use it.
     */
    private static Icons WORKFLOW_ICONS = new OverlayIcons(WorkflowIcons.loadIcons("workflows"), StandardIcons.popupOverlay.getIcons());
    public static Icons personIcon = IconUtilities.getIcons("person32.png");
    public static Icons geneiousIcons = IconUtilities.getIcons("geneious_16.png", "geneious_32.png", "geneious_48.png", "geneious_128.png");

    /**
     * Saved position per unique ID, numbered 1, 2, 3 in the order of the workflow elements in
     * metadata; sortByOrder uses it at startup and when loads add workflows before the dialog has
     * first closed.
     */
    private final Map<String, Integer> workflowOrder = new HashMap<String, Integer>();
    /**
     * Set once the manage dialog has closed; from then on, newly loaded workflows are appended to
     * the list and not re-sorted by the saved order.
     */
    private boolean initialized = false;
    /**
     * True while the manage dialog is open, so background merges neither re-sort nor replace the
     * list the dialog's model points into.
     */
    private boolean managingWorkflows = false;

    /**
     * First writable root; its per-user folder holds the user's workflows and the metadata
     * element. serviceRemoved sets it to null, after which showManageDialog throws.
     */
    private WritableDatabaseService primaryService;
    /**
     * Non-primary roots that pass shouldLoadService; guarded by its own monitor, and
     * getWritableServices hands out snapshot copies so callers can iterate without holding it.
     */
    private final List<WritableDatabaseService> writableServices = new ArrayList<WritableDatabaseService>();
    /**
     * Set by shutdown(); queued Swing tasks, saves and service additions check it and do nothing
     * once it is set.
     */
    private AtomicBoolean shuttingDown = new AtomicBoolean(false);
    /**
     * Read once when the class loads, so a change takes effect only after a restart; when false,
     * shouldLoadService rejects every non-primary service, so nothing is loaded from or copied to
     * shared databases.
     */
    private static boolean useSharedDatabases = UserEditablePreferences.getBooleanSettingIfNotPresent("Workflows.useSharedDatabases (restart Geneious if changed)", true);
    /**
     * Loader per service unique ID. An entry means listeners are already registered on that
     * service's folders, so repeat loads do not add them again; serviceRemoved deletes the entry
     * so a re-added service gets fresh listeners.
     */
    private Map<String, DatabaseLoader> loaders = new LinkedHashMap<String, DatabaseLoader>();
    /**
     * A single thread, so background loads and copies to other databases run one at a time in
     * submission order.
     */
    ExecutorService loadExecutor = Executors.newFixedThreadPool(1, new ThreadFactory() {
        public Thread newThread(Runnable r) {
            return new Thread(r, "Save or load workflows in shared databases");
        }
    });

    /**
     * Always false, so saveWorkflow throws IllegalStateException for a local-only workflow and the
     * branch that writes sample files never runs.
     */
    public static boolean canSaveSampleWorkflows() {
        return false;
    }

    public WorkflowManager(WorkflowsPlugin workflowsPlugin) {
        b.b("create WorkflowManager");
        this.workflowsPlugin = workflowsPlugin;
        // The first root becomes the primary service; the list is read here only to choose it, and
        // is read again after the listener is registered.
        @SuppressWarnings("deprecation") List<WritableDatabaseService> roots = PluginUtilities.getWritableDatabaseServiceRoots();
        servicesListener = new PluginUtilities.WritableDatabaseServicesListener() {
            public void serviceAdded(WritableDatabaseService service) {
                // Services that appear after shutdown are ignored.
                if (shuttingDown.get()) return;
                if (shouldLoadService(service)) {
                    synchronized (writableServices) {
                        writableServices.add(service);
                    }
                    // Runs on the calling thread, not loadExecutor; the Swing merge is still
                    // queued at the end of loadWorkflowsFrom.
                    loadWorkflowsFrom(service);
                }
            }

            public void serviceRemoved(WritableDatabaseService service) {
                synchronized (writableServices) {
                    writableServices.remove(service);
                }
                // Forgetting the loader means a later add of the same service registers new
                // listeners rather than being treated as already set up.
                loaders.remove(service.getUniqueID());
                // Queues a pass that drops publicly shared workflows whose service is no longer in
                // writableServices.
                removeStaleWorkflows();
                // Losing the primary service stops this manager listening for root changes at all.
                if (service == primaryService) {
                    b.b("shutdown WorkflowManager");
                    primaryService = null;
                    PluginUtilities.removeWritableDatabaseServiceRootListener(servicesListener);
                }
            }
        };
        // With no roots, a test run gets a manager with an empty list and a null primaryService;
        // outside tests construction fails.
        if(roots.isEmpty()) {
            if(TestGeneious.isRunningTest()) {
                return;
            }
            throw new RuntimeException("No writable database service roots");
        }
        primaryService = roots.get(0);
        WritableDatabaseService primaryStorage = primaryService;
        // Samples come first, then the user's own workflows from the primary per-user folder;
        // these get no database service attached because currentUserOnly is true.
        workflows = new ArrayList<Workflow>();
        List<Workflow> sample = loadSampleWorkflows();
        workflows.addAll(sample);
        workflows.addAll(getWorkflowsFromDatabase(primaryStorage, true));
        // Needs the list already filled, because it sorts the list and adds unhidden samples to
        // the drop-down.
        loadMetaData();
        // Code in bundled samples is accepted automatically; trustCodeHashes writes metadata only
        // when a hash is new.
        for (Workflow sampleWorkflow : sample) {
            trustCodeHashes(sampleWorkflow.getCustomCodeNames());
        }

        // The listener is registered before the roots are read again; matching non-primary
        // services are collected, and each is then loaded on loadExecutor.
        PluginUtilities.addWritableDatabaseServiceRootListener(servicesListener);
        for (WritableDatabaseService dbService : PluginUtilities.getWritableDatabaseServiceRoots()) {
            if (dbService != primaryService) {
                if(shouldLoadService(dbService)) {
                    synchronized (writableServices) {
                        writableServices.add(dbService);
                    }
                }
            }
        }
        // Iterates a snapshot, so services the listener adds concurrently are loaded by the
        // listener itself rather than here.
        for (WritableDatabaseService service : getWritableServices()) {
            loadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    loadWorkflowsFrom(service);
                }
            });
        }
    }

    /**
     * Rejects every service when shared databases are turned off, and otherwise rejects the
     * service with ID "SearchResults" and any service whose class name starts with the fixed
     * package prefix below.
     */
    private boolean shouldLoadService(WritableDatabaseService service) {
        boolean cloud = service.getClass().getName().startsWith("com.nordedex.plugins.geneiouscloud.clouddb.");
        return useSharedDatabases && !service.getUniqueID().equals("SearchResults") && !cloud;
    }

    private File getSampleWorkflowDirectory() {
        return FileUtilities.getResourceForClass(getClass(), "/sampleWorkflows");
    }

    /**
     * Reads each non-directory file whose name does not start with "." with restoreIds true, so
     * samples keep their IDs and become local-only. A parse failure aborts with RuntimeException
     * carrying up to 100 characters of the file, while an I/O error only warns and skips the file.
     * The result is sorted by display name, ignoring case.
     */
    private List<Workflow> loadSampleWorkflows() {
        final File[] fileArray = getSampleWorkflowDirectory().listFiles();
        List<Workflow> sample = new ArrayList<Workflow>();
        // listFiles returns null when the path is not a readable directory; then no samples load.
        if (fileArray != null) {
            for (File file : fileArray) {
                if (!file.isDirectory() && !file.getName().startsWith(".")) {
                    try {
                        sample.addAll(readWorkflowFile(file, true));
                    } catch (DocumentImportException e) {
                        String contents;
                        try {
                            contents = FileUtilities.getTextFromFile(file);
                        } catch (IOException e2) {
                            contents = "-IOException: " + e2.getMessage();
                        }
                        throw new RuntimeException("Failed to parse workflow '" + file.getName() + "': contentsStart=" + StringUtilities.trimToLength(contents, 100, true), e);
                    } catch (IOException e) {
                        ErrorUtilities.a(e, "Failed to load sample workflow from " + file, Dialogs.DialogIcon.WARNING);
                    }
                }
            }
        }

        // sort by name
        Collections.sort(sample, new Comparator<Workflow>() {
            public int compare(Workflow w1, Workflow w2) {
                return w1.getDisplayName().compareToIgnoreCase(w2.getDisplayName());
            }
        });

        return sample;
    }

    /**
     * Faint copy of the person icon, marking workflows shared by other users.
     */
    private static Icons getGreyedOutIcons() {
        return IconUtilities.createGrayedOutIcons(personIcon, .3f, 1);
    }

    /**
     * Runs on the Swing thread. Sample workflows and the user's own workflows are always kept; a
     * publicly shared workflow is kept only while its service is still in writableServices and it
     * is not flagged deleted. The list is replaced and listeners notified only when the count
     * drops; for example, removing a database whose 4 shared workflows are listed shrinks the list
     * by 4.
     */
    private void removeStaleWorkflows() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (shuttingDown.get()) {
                    return;
                }
                // The list is left alone while the manage workflows dialog is selecting and moving its elements
                if (!managingWorkflows) {
                    boolean changed = false;
                    List<Workflow> notStale = new ArrayList<Workflow>();
                    // The service snapshot is taken before the list lock, so the two monitors are
                    // never held together here.
                    List<WritableDatabaseService> writableServices = getWritableServices();
                    synchronized (getLock()) {
                        for (Workflow workflow : workflows) {
                            if (workflow.isLocalOnly() || !workflow.isPubliclyShared()) {
                                notStale.add(workflow);
                            } else if (writableServices.contains(workflow.getDatabaseService()) && !workflow.isDeleted()) {
                                notStale.add(workflow);
                            }
                        }
                        if (notStale.size() != workflows.size()) {
                            workflows = notStale;
                            changed = true;
                        }
                    }
                    if (changed) {
                        fireWorkflowsChanged();
                    }
                }
            }
        });
    }

    /**
     * Runs on loadExecutor from the constructor and DatabaseLoader, or on the caller's thread from
     * serviceAdded. On the first call for a service it creates a DatabaseLoader and attaches its
     * listener to both hidden folders, so later changes trigger reloads. It then reads both
     * folders and hands the combined list to addLoadedWorkflows on the Swing thread.
     */
    private void loadWorkflowsFrom(WritableDatabaseService dbService) {
        b.b("Loading workflows from " + dbService.getUniqueID());
        final List<Workflow> workflows = new ArrayList<Workflow>();
        final WritableDatabaseService service = dbService;
        if (!loaders.containsKey(dbService.getUniqueID())) {
            b.b("Loading workflows first time from " + dbService.getUniqueID());
            final DatabaseLoader loader = new DatabaseLoader(service);
            try {
                // By the storage flags, userStorage is the shared folder and primaryStorage is the
                // per-user folder of this service.
                WritableDatabaseService userStorage = getWorkflowStorage(service, false);
                WritableDatabaseService primaryStorage = getWorkflowStorage(service, true);
                // The loader is recorded only after both folders were obtained; if either lookup
                // throws, nothing is stored and the next call tries again.
                loaders.put(service.getUniqueID(), loader);
                userStorage.addDatabaseServiceListener(loader.listener);
                primaryStorage.addDatabaseServiceListener(loader.listener);
            } catch (DatabaseServiceException e2) {
                // Failures while the service is shutting down are dropped without a message, and
                // nothing is merged.
                if (service.hasShutdownOrStartedShuttingDown()) {
                    return;
                }
                String message = "Failed to load workflows from " + dbService.getPrimaryDatabaseRoot().getName();
                ErrorUtilities.a(message, e2);
                return;
            }
        }
        // Per-user entries come back without a database service, while shared-folder entries are
        // tagged with this service.
        workflows.addAll(getWorkflowsFromDatabase(service, true));
        workflows.addAll(getWorkflowsFromDatabase(service, false));
        b.b("Loaded " + workflows.size() + " workflows from " + dbService.getUniqueID());

        // The merge runs on the Swing thread and is skipped once shutdown has begun.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (shuttingDown.get()) {
                    return;
                }
                addLoadedWorkflows(workflows, service);
            }
        });
    }

    /**
     * perUserStorage true gives "workflowStorage" and false gives "workflowStorage_shared"; the
     * same flag is passed to getHiddenFolder as its second argument.
     */
    private static WritableDatabaseService getWorkflowStorage(WritableDatabaseService dbService, boolean perUserStorage) throws DatabaseServiceException {
        return dbService.getHiddenFolder(WORKFLOW_STORAGE_FOLDER + (perUserStorage ? "" : "_shared"), perUserStorage);
    }

    private WritableDatabaseService getPrimaryStorage() throws DatabaseServiceException {
        return getWorkflowStorage(primaryService, true);
    }

    /**
     * Merges one database's load into the list. Workflows are matched by unique ID: a loaded copy
     * replaces the listed one when its revision is higher, or when it is the user's own and the
     * listed one is a shared copy. Own workflows whose revision differs in the database, and own
     * workflows the database lacks, are re-saved everywhere. Shared workflows of this service that
     * no longer appear are flagged deleted. Saving happens after the lock is released.
     */
    private void addLoadedWorkflows(List<Workflow> addedWorkflows, WritableDatabaseService dbService) {
        boolean needsAdded = false;
        boolean changed = false;
        if(!addedWorkflows.isEmpty() || !workflows.isEmpty()) {
            b.b("addLoadedWorkflowsToInternalList for " + addedWorkflows.size() + " existing size=" + workflows.size());
        }
        List<Workflow> resave = new ArrayList<Workflow>();
        // Starts with every own workflow in the list; entries seen in this load are removed, so
        // what remains is missing from this database.
        Map<String, Workflow> onlyLocalLeft = new LinkedHashMap<String, Workflow>();
        // Starts with this service's publicly shared workflows; entries seen in this load are
        // removed, and what remains was deleted remotely.
        Map<String, Workflow> notInNewList = new LinkedHashMap<String, Workflow>();
        synchronized (getLock()) {
            for (Workflow workflow : workflows) {
                if(workflow.isLocalOnly()) continue; // keep all local workflows
                if(!workflow.isPubliclyShared()) {
                    onlyLocalLeft.put(workflow.getUniqueId(), workflow);
                    continue;
                }
                // Compared by reference, so only entries tagged with this exact service object are
                // considered.
                if(workflow.getDatabaseService() != dbService) {
                    continue; // don't care, some other database's workflows
                }
                notInNewList.put(workflow.getUniqueId(), workflow);
            }
            for(Workflow fromDb : addedWorkflows) {
                onlyLocalLeft.remove(fromDb.getUniqueId());
                notInNewList.remove(fromDb.getUniqueId());
                boolean match = false;
                for (int i=0; i<workflows.size(); i++) {
                    Workflow existing = workflows.get(i);
                    if(fromDb.getUniqueId().equals(existing.getUniqueId())) {
                        match = true;
                        // Example: listed own revision 3 against loaded revision 5 is replaced;
                        // listed revision 5 against loaded revision 3 stays, but the next check
                        // still queues a re-save.
                        if(fromDb.getRevisionNumber() > existing.getRevisionNumber() || (!fromDb.isPubliclyShared() && existing.isPubliclyShared())) {
                            changed = true;
                            workflows.set(i, fromDb);
                        }
                        // The entry is removed first so a workflow is queued once; after a
                        // replacement, the newer entry is the one saved. If the loaded copy is
                        // publicly shared, nothing is re-queued.
                        if(fromDb.getRevisionNumber() != existing.getRevisionNumber() && (!fromDb.isPubliclyShared() || !existing.isPubliclyShared())) {

                            resave.remove(existing);
                            if(!fromDb.isPubliclyShared()) {
                                resave.add(workflows.get(i)); // after replacement
                            }
                        }
                        break;
                    }
                }
                // New workflows are appended; the user's own ones also join the drop-down and are
                // re-saved, which copies them into the primary folder and every other database.
                if(!match) {
                    workflows.add(fromDb);
                    needsAdded = true;
                    if(!fromDb.isPubliclyShared()) {
                        addToDropDown(fromDb);
                    }
                    if(!fromDb.isPubliclyShared()) {
                        resave.add(fromDb);
                    }
                }
            }
            for (Workflow workflow : notInNewList.values()) {
                // The entry stays in the list flagged deleted; the removeStaleWorkflows pass
                // queued at the end drops it.
                workflow.setDeleted(true, false);
            }
            // Each own workflow absent from this database is written back to it; entries in this
            // list are never local-only or publicly shared, so saveWorkflow accepts them.
            resave.addAll(onlyLocalLeft.values()); // save own workflows missing from this database

            // Saved order is applied only before the dialog has ever closed and while it is not
            // open; after the user has ordered the list in the dialog, newcomers stay at the end.
            if(needsAdded && !initialized && !managingWorkflows) {
                sortByOrder(workflowOrder);
            }
        }
        // Each save writes the primary folder and metadata on this thread and queues copies to the
        // other databases.
        for (Workflow resaveWorkflow : resave) {
            b.b("On load saving workflow " + resaveWorkflow.getDisplayName() + " because it is out of date in at least one database. Deleted=" + resaveWorkflow.isDeleted() + " revision=" + resaveWorkflow.getRevisionNumber());
            saveWorkflow(resaveWorkflow);
        }
        if(needsAdded || changed) {
            fireWorkflowsChanged();
        }
        removeStaleWorkflows();
    }

    public Object getLock() {
        return lock;
    }

    /**
     * Sets the flag only; work already queued checks it when it runs.
     */
    public void shutdown() {
        shuttingDown.set(true);
    }

    /**
     * Returns one Workflow per hidden element, named by the element's key, skipping the metadata
     * element and keys that start with "metaData" and pass the check on the next lines. A service
     * that is shutting down yields an empty list. On a database error, the workflows read so far
     * are returned, and the error is reported unless the service is shutting down.
     */
    private List<Workflow> getWorkflowsFromDatabase(WritableDatabaseService dbService, boolean currentUserOnly) {
        if (dbService.hasShutdownOrStartedShuttingDown()) {
            return Collections.emptyList();
        }

        List<Workflow> workflows = new ArrayList<Workflow>();
        try {
            WritableDatabaseService storage = getWorkflowStorage(dbService, currentUserOnly);
            for (String workflowId : storage.getHiddenElementNames()) {
                b.b("for database " + dbService.getUniqueID() + " isPerUser=" + currentUserOnly + " name=" + workflowId);
                if (META_DATA_ELEMENT.equals(workflowId)) continue;
                if (workflowId.startsWith(META_DATA_ELEMENT) && p.e(workflowId) != null)
                    continue;
                final Element element = storage.getHiddenElement(workflowId, ProgressListener.EMPTY);
                final Workflow workflow = new Workflow(workflowId, element);
                if (!currentUserOnly) {
                    workflow.setDatabaseService(dbService);
                }
                workflows.add(workflow);
            }
        } catch (DatabaseServiceException e) {
            if (dbService.hasShutdownOrStartedShuttingDown()) {
                return workflows;
            }
            String message = "Failed to load workflows from " + dbService.getPrimaryDatabaseRoot().getName();
            ErrorUtilities.a(message, e);
        }
        return workflows;
    }

    /**
     * containsAll on an empty set is true, so a workflow without custom code names always passes.
     */
    public boolean isTrusted(Workflow workflow) {
        return trustedCodeHashes.containsAll(workflow.getCustomCodeNames());
    }

    /**
     * addAll reports whether the set grew, so repeating known hashes causes no metadata write.
     */
    public void trustCodeHashes(Set<String> trusted) {
        if(trustedCodeHashes.addAll(trusted)) {
            saveMetaData();    
        }
    }

    /**
     * Reads order, accepted hashes and drop-down IDs from the metadata element; a database error
     * leaves all three empty. A sample flagged modified (its file name does not start with "hide")
     * that the metadata does not mention is then added to the drop-down, so new unhidden samples
     * show up by default. Finally the list is sorted by the saved order.
     */
    private void loadMetaData() {
        try {
            Element metaData = getPrimaryStorage().getHiddenElement(META_DATA_ELEMENT, ProgressListener.EMPTY);
            int i = 1;
            for (Element workflow : (List<Element>)metaData.getChildren("workflow")) {
                String id = workflow.getAttributeValue("uniqueId");
                workflowOrder.put(id, i++);
            }
            for (Element trustedElement : (List<Element>)metaData.getChildren("trustedCodeHash")) {
               trustedCodeHashes.add(trustedElement.getText());
            }
            for (Element showInDropDown : (List<Element>)metaData.getChildren("showInDropDownList")) {
                dropDownIds.add(showInDropDown.getText());
            }

        } catch (DatabaseServiceException e) {
        }
        for (Workflow w : workflows) {
            if (w.isLocalOnly() && !workflowOrder.containsKey(w.getUniqueId()) && w.isModified()) {
                dropDownIds.add(w.getUniqueId());
            }
        }
        sortByOrder(workflowOrder);
    }

    /**
     * Sorts the live list in place. Workflows with a saved number come first in ascending order,
     * and the rest follow alphabetically ignoring case. Example: with A=1 and B=2 saved and C, D
     * unsaved, the result is A, B, C, D regardless of their earlier order.
     */
    private void sortByOrder(final Map<String, Integer> workflowOrder) {
        Collections.sort(workflows, new Comparator<Workflow>() {
            public int compare(Workflow o1, Workflow o2) {
                Integer i1 = workflowOrder.get(o1.getUniqueId());
                Integer i2 = workflowOrder.get(o2.getUniqueId());
                if (i1 != null && i2 != null) {
                    return i1 - i2;
                }
                if (i1 != null) {
                    return -1;
                }
                if (i2 != null) {
                    return 1;
                }

                return o1.getDisplayName().compareToIgnoreCase(o2.getDisplayName());
            }
        });
    }

    private static final String META_DATA_ELEMENT = "metaData";
    /**
     * Replaces the metadata element with one workflow entry per list element in current list
     * order, deleted and sample entries included, then the drop-down IDs and accepted hashes. The
     * entry order becomes workflowOrder in the next session.
     */
    private void saveMetaData() {
        Element metaData = new Element("workflows");
        for (Workflow workflow : workflows) {
            Element element = new Element("workflow");
            element.setAttribute("uniqueId", workflow.getUniqueId());
            metaData.addContent(element);
        }
        for (String idInDropDown : dropDownIds) {
            metaData.addContent(new Element("showInDropDownList").setText(idInDropDown));
        }
        for (String trustedId : trustedCodeHashes) {
            metaData.addContent(new Element("trustedCodeHash").setText(trustedId));
        }

        try {
            getPrimaryStorage().addHiddenElement(META_DATA_ELEMENT, metaData, ProgressListener.EMPTY);
        } catch (DatabaseServiceException e) {
            // Errors while the primary service is shutting down are not reported.
            if (primaryService.hasShutdownOrStartedShuttingDown()) {
                return;
            }
            ErrorUtilities.a("Failed to save workflow meta data", e);
        }
    }

    /**
     * Writes an own workflow to the primary per-user folder and the metadata on the calling
     * thread, then queues copies to every other database on loadExecutor. Local-only workflows are
     * written back to the sample folder only when canSaveSampleWorkflows allows it, and otherwise
     * raise IllegalStateException, as do publicly shared ones.
     */
    private void saveWorkflow(final Workflow workflow) {
        if (shuttingDown.get()) {
            return;
        }
        if (workflow.isLocalOnly()) {
            if(canSaveSampleWorkflows()) {
                String fileName = FileUtilities.getLegalFileName(workflow.getName(), "_") + ".geneiousWorkflow";
                // The "hide_" prefix matches readWorkflowFile, which leaves a sample flagged
                // unmodified when its file name starts with "hide", so it does not join the
                // drop-down on load.
                if(!isInDropDown(workflow)) {
                    fileName = "hide_"+fileName;
                }
                File output = new File(getSampleWorkflowDirectory(), fileName);
                // Only an existing file is overwritten; if the named file is absent, the user must
                // point to one, and cancelling or choosing a non-existent file aborts.
                if(!output.exists()) {
                    output = FileUtilities.getUserSelectedSaveFile("Do it", "Find sample to overwrite", output.getPath(), ".geneiousWorkflow");
                    if(output == null || !output.exists()) {
                        Dialogs.showMessageDialog("Didn't save it");
                        return;    
                    }
                }
                Element root = new Element("geneiousWorkflows");
                root.addContent(workflow.toXML());
                try {
                    FileUtilities.writeTextToFile(output, StringUtilities.formatElementPreserveText(root));
                } catch (IOException e) {
                    e.printStackTrace(); 
                    Dialogs.showMessageDialog("Failed to export sample: " + e.getMessage());
                }
                return;                
            }
            throw new IllegalStateException("Shouldn't be saving sample workflow");
        }

        if (workflow.isPubliclyShared()) {
            throw new IllegalStateException("Shouldn't be saving read only workflow");
        }
        b.b("Save workflow " + workflow.getDisplayName() + " revision=" + workflow.getRevisionNumber() + " deleted=" + workflow.isDeleted() + " id=" + workflow.getUniqueId());

        saveWorkflowTo(primaryService, workflow);
        saveMetaData();
        if (!getWritableServices().isEmpty()) {
            loadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // The service snapshot is taken when the task runs, so databases added after
                    // the save was queued also receive it.
                    for (WritableDatabaseService service : getWritableServices()) {
                        saveWorkflowTo(service, workflow);
                    }
                }
            });
        }
    }

    /**
     * Returns a fresh copy made under the list's monitor, so callers iterate without locking and
     * do not see later additions.
     */
    private List<WritableDatabaseService> getWritableServices() {
        synchronized (writableServices) {
            return new ArrayList<WritableDatabaseService>(writableServices);
        }
    }

    /**
     * The primary service gets only its per-user entry. Any other service gets a per-user entry
     * plus a shared-folder entry named "shared_" plus the unique ID, which is written with an
     * owner name while the workflow is shared and not deleted, and removed otherwise.
     */
    private void saveWorkflowTo(WritableDatabaseService dbService, Workflow workflow) {
        b.b("Saving workflow " + workflow.getDisplayName() + " in database " + dbService.getUniqueID());
        boolean primary = (dbService == primaryService);
        try {
            WritableDatabaseService storage = primary ? getPrimaryStorage() : getWorkflowStorage(dbService, true /* user */);
            storage.addHiddenElement(workflow.getUniqueId(), workflow.toXML(), ProgressListener.EMPTY);
            if (!primary) {
                WritableDatabaseService sharedStorage = getWorkflowStorage(dbService, false /* shared */);
                String sharedId = "shared_" + workflow.getUniqueId();
                if (workflow.isShared() && !workflow.isDeleted()) {
                    String ownerName = null;
                    // Owner name is the part of the service ID before '@', with its first letter
                    // capitalised when it is all lower case: "jdoe@server" gives "Jdoe",
                    // "JDoe@server" stays "JDoe", and an ID with no '@' or starting with '@' gives
                    // null.
                    String owner = dbService.getUniqueID();
                    int at = owner.indexOf('@');
                    if (at > 0) {
                        owner = owner.substring(0, at);
                        if (owner.toLowerCase().equals(owner)) {
                            owner = owner.substring(0, 1).toUpperCase()+owner.substring(1);
                        }
                        ownerName = owner;
                    }
                    sharedStorage.addHiddenElement(sharedId, workflow.toXmlWithOwner(ownerName), ProgressListener.EMPTY);
                } else {
                    try {
                        // The lookup serves as an existence check; any exception in this block,
                        // from the lookup or the removal, is logged as the entry being absent.
                        sharedStorage.getHiddenElement(sharedId, ProgressListener.EMPTY);
                        // delete shared workflow
                        b.b("Deleting workflow " + sharedId + " from shared database location");
                        sharedStorage.removeHiddenElement(sharedId);
                    } catch (DatabaseServiceException e) {
                        b.b("Workflow " + sharedId + " is not in shared database location. No need to delete it");
                    }
                }
            }
        } catch (DatabaseServiceException e) {
            // Failures on a service that is shutting down are dropped silently.
            if (dbService.hasShutdownOrStartedShuttingDown()) {
                return;
            }
            String message = "Failed to " + (workflow.isDeleted() ? "delete" : "save") + " workflow " + workflow.getDisplayName();
            ErrorUtilities.a(message, e);
        }

    }
    
    private void fireWorkflowsChanged() {
        workflowsPlugin.notifyWorkflowsChanged();
    }

    /**
     * Returns the list object itself; removeStaleWorkflows may replace the field, after which an
     * earlier returned reference no longer reflects the manager.
     */
    public List<Workflow> getWorkflows() {
        return workflows;
    }

    /**
     * A single added workflow always joins the drop-down.
     */
    public void addWorkflow(Workflow newWorkflow) {
        addWorkflows(Collections.singletonList(newWorkflow), true);
    }

    /**
     * New workflows are appended to the end, which WorkflowListModel.workflowsAdded relies on.
     * Each is saved separately, so metadata is rewritten once per workflow, and listeners are
     * notified once at the end.
     */
    public void addWorkflows(List<Workflow> newWorkflow, boolean show) {
        synchronized (getLock()) {
            workflows.addAll(newWorkflow);
        }
        for (Workflow workflow : newWorkflow) {
            if(show) {
                addToDropDown(workflow);
            }
            saveWorkflow(workflow);
        }
        fireWorkflowsChanged();
    }

    /**
     * Only the in-memory list changes; nothing is deleted from databases and metadata is not
     * rewritten.
     */
    public void removeWorkflows(List<Workflow> toRemove)
    {
        synchronized (getLock()) {
            workflows.removeAll(toRemove);
        }
        fireWorkflowsChanged();
    }

    private void addToDropDown(Workflow workflow) {
        dropDownIds.add(workflow.getUniqueId());
    }

    public boolean isInDropDown(Workflow workflow) {
        return dropDownIds.contains(workflow.getUniqueId());
    }

    /**
     * Builds the Manage Workflows window: a list backed by WorkflowListModel, a column of action
     * buttons and two filter checkboxes, whose states are remembered in user preferences. After
     * showDialog returns, the on-screen order is folded into the list, stale entries are pruned,
     * metadata is saved and listeners are notified.
     */
    public void showManageDialog() {
        if(primaryService == null) {
            throw new IllegalStateException("Database storage not provided. Probably no database was available during initialization of the plugin");    
        }
        // Set before the model captures list positions, so background merges leave the list's
        // order alone until the dialog closes.
        managingWorkflows = true;
        final Preferences prefs = Preferences.userNodeForPackage(getClass());


        final GCheckBox showSample = new GCheckBox("Show sample workflows", prefs.getBoolean("showSampleWorkflows", true));
        showSample.setToolTipText("Shows the sample workflows bundled with "+Geneious.getName() +" in the list in this window. Does not affect whether the workflows appear in the drop down list");
        final GCheckBox showShared = new GCheckBox("Show shared workflows", prefs.getBoolean("showSharedWorkflows", true));
        showShared.setToolTipText("Shows workflows shared by other users in the list in this window. Does not affect whether the workflows appear in the drop down list");

        final WorkflowListModel model = new WorkflowListModel(showSample, showShared);
        final JList jlist = new JList(model);


        jlist.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);


        // Dragging within the list reorders rows; the transfer carries selected row numbers rather
        // than workflows.
        jlist.setDragEnabled(true);
        jlist.setDropMode(DropMode.INSERT);
        jlist.setTransferHandler(new TransferHandler() {
            // Target row of the first moved item, set in importData and read in exportDone to
            // reselect the moved block.
            int movedTo;
            @Override
            public int getSourceActions( JComponent c ) {
                return TransferHandler.MOVE;
            }

            @Override
            protected Transferable createTransferable(JComponent comp) {
                return new WorkflowIndexTransferable(jlist.getSelectedIndices());
            }

            @Override
            public boolean canImport( TransferHandler.TransferSupport support ) {
                // Only drops coming from this same list are accepted.
                return support.getComponent().equals(jlist) && support.isDataFlavorSupported(WORKFLOW_INDEX_FLAVOR);
            }

            @Override
            protected void exportDone( JComponent c, Transferable t, int action ) {
                // Reselects the block at its new place: for instance 2 rows moved to start at row
                // 3 gives selection 3 and 4.
                if(action == MOVE) {
                    try {
                        int length = ((int[]) t.getTransferData(WORKFLOW_INDEX_FLAVOR)).length;
                        int[] indices = IntStream.range(movedTo, movedTo + length).toArray();
                        jlist.setSelectedIndices(indices);
                    } catch (UnsupportedFlavorException | IOException e) {
                        b.c("Failed to select indices, exception: " + e.toString());
                    }
                }
            }

            @Override
            public boolean importData( TransferHandler.TransferSupport support ) {
                try {
                    int[] toMove = (int[]) support.getTransferable().getTransferData(WORKFLOW_INDEX_FLAVOR);
                    JList.DropLocation dropLocation = (JList.DropLocation) support.getDropLocation();
                    // Rows taken from above the drop point shift it up. Example: rows 1 and 2
                    // dropped at index 5 gives 5 - 2 = 3, matching where moveWorkflows reinserts
                    // them.
                    movedTo = dropLocation.getIndex() - (int) IntStream.of(toMove).filter(i -> i < dropLocation.getIndex()).count();
                    model.moveWorkflows(toMove, dropLocation.getIndex());
                    return true;
                } catch (UnsupportedFlavorException | IOException ignored) {
                    return false;
                }
            }
        });
        
        final GPanel buttons = new GPanel();
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.Y_AXIS));
        buttons.add(createNewButton(model, jlist));
        JButton edit = new GButton("View/Edit", StandardIcons.edit.getIcons().getIcon16());
        edit.setToolTipText("Opens a window for editing the selected window (or just to look at what it does)");
        limitHeight(edit);
        buttons.add(edit);
        JButton copy = createCopyButton(model, jlist);
        buttons.add(copy);
        JButton delete = createDeleteButton(model, jlist);
        buttons.add(delete);

        buttons.add(Box.createVerticalStrut(15));
        JButton showInDropdown = createDropDownVisibilityButton(model, jlist, true);
        buttons.add(showInDropdown);
        JButton hideFromDropdown = createDropDownVisibilityButton(model, jlist, false);
        buttons.add(hideFromDropdown);
        JButton moveUp = createMoveButton(model, jlist, true);
        buttons.add(moveUp);
        JButton moveDown = createMoveButton(model, jlist, false);
        buttons.add(moveDown);

        buttons.add(Box.createVerticalStrut(15));
        JButton export = createExportButton(model, jlist);
        buttons.add(export);
        JButton importButton = createImportButton(model, jlist);
        buttons.add(importButton);
        buttons.add(createHelpButton());

        buttons.add(Box.createVerticalStrut(15));
        buttons.add(wrapWithIcon(geneiousIcons.getIcon16(), showSample));
        buttons.add(wrapWithIcon(getGreyedOutIcons().getIcon16(), showShared));
        buttons.add(Box.createGlue());
        buttons.setBorder(new EmptyBorder(0, 5, 0, 5));

        // Recomputes button states from the selection. Move Up needs a contiguous selection not
        // touching row 0, and Move Down one not touching the last row. Example in a 5-row list:
        // rows 2 and 3 enable both, rows 2 and 4 enable neither. Edit and Copy need exactly one
        // row that is not from a future version. Delete is disabled if any selected workflow is
        // publicly shared.
        final Runnable updateButtons = new Runnable() {
            @Override
            public void run() {
                int selectedIndex = jlist.getSelectedIndex();
                int[] selectedIndices = jlist.getSelectedIndices();
                OptionalInt maxSelectedIndex = IntStream.of(selectedIndices).max();
                boolean singleSelected = selectedIndices.length == 1;
                // getSelectedIndex gives the lowest selected row, which is mapped through the
                // model to its list position.
                Workflow selected = selectedIndex >= 0 ? workflows.get(model.getWorkflowIndex(selectedIndex)) : null;
                boolean selectedIsFuture = selected != null && selected.isFutureVersion();

                moveUp.setEnabled(selectedIndex >= 1 && selectedIndices.length >= 1 && isContiguous(selectedIndices));
                moveDown.setEnabled(selectedIndex >= 0 && maxSelectedIndex.isPresent() && maxSelectedIndex.getAsInt() < model.getSize() - 1 && isContiguous(selectedIndices));
                boolean selection = selectedIndex >= 0;
                edit.setEnabled(selection && !selectedIsFuture && singleSelected);
                export.setEnabled(selection);
                copy.setEnabled(selection && !selectedIsFuture && singleSelected);

                boolean inDropDown = false;
                boolean notInDropDown = false;

                boolean sharedSelected = false;
                for (int i : selectedIndices) {
                    Workflow workflow = workflows.get(model.getWorkflowIndex(i));
                    
                    if(workflow.isPubliclyShared()) {
                        sharedSelected = true;
                    }
                    if(isInDropDown(workflow)) {
                        inDropDown = true;    
                    }else {
                        notInDropDown = true;
                    }
                }
                delete.setEnabled(selection && !sharedSelected);
               
                // With a mixed selection both visibility buttons are enabled.
                showInDropdown.setEnabled(notInDropDown);
                hideFromDropdown.setEnabled(inDropDown);


            }
        };
        // Saves the filter choices, clears the selection because row numbers are about to change,
        // then folds the current on-screen order into the list before rebuilding the model, so
        // reordering done under the old filter survives.
        ActionListener settingsChangedListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                prefs.putBoolean("showSampleWorkflows", showSample.isSelected());
                prefs.putBoolean("showSharedWorkflows", showShared.isSelected());
                jlist.setSelectedIndices(new int[0]);
                updateWorkflowOrder(model);
                model.settingsChanged();
                updateButtons.run();
            }
        };
        showSample.addActionListener(settingsChangedListener);
        showShared.addActionListener(settingsChangedListener);

        ListSelectionListener selectionListener = new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent event) {
                // Waits until a drag-selection settles before updating the buttons.
                if (event.getValueIsAdjusting()) {
                    return;
                }
                updateButtons.run();
            }
        };
        jlist.addListSelectionListener(selectionListener);
        // Fires once by hand so the buttons start out in the state matching an empty selection.
        selectionListener.valueChanged(new ListSelectionEvent(jlist, jlist.getSelectedIndex(), jlist.getSelectedIndex(), false));
        setRenderer(jlist);

        final ActionListener editAction = createEditAction(model, jlist);
        edit.addActionListener(editAction);
        addDoubleClickAction(jlist, editAction);

        jlist.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent arg0) {
                // Key characters 127 (Delete) and 8 (Backspace) act like pressing the Delete
                // button.
                if(arg0.getKeyChar() == 127 || arg0.getKeyChar() == 8) {
                    delete.doClick();
                }
                
            }
        });

        GPanel holder = new GPanel(new BorderLayout());
        holder.add(new GLabel("Workflows"), BorderLayout.NORTH);
        JScrollPane jp = new JScrollPane(jlist);
        jp.setPreferredSize(new Dimension(350, 600));
        holder.add(jp, BorderLayout.CENTER);
        holder.add(buttons, BorderLayout.EAST);
        Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Manage Workflows"), holder);

        // The model's final row order becomes the list order; after that, loads no longer re-sort
        // by saved order.
        updateWorkflowOrder(model);
        initialized = true;
        managingWorkflows = false;
        removeStaleWorkflows();
        saveMetaData();
        fireWorkflowsChanged();

    }

    /**
     * Turns the dialog's row order into sort keys. Visible rows get (row + 1) * 10000. Each
     * hidden, non-deleted workflow gets a key just above the largest visible key met so far in
     * list order, so it stays after the visible workflow that preceded it. Example: list A, S, B
     * with S hidden and rows B, A gives B=10000, A=20000, S=20000+1+1=20002, sorted B, A, S. A
     * hidden workflow before any visible one gets its position, e.g. 0, and stays first.
     */
    private void updateWorkflowOrder(WorkflowListModel model) {
        Map<String, Integer> newOrder = new LinkedHashMap<String, Integer>();
        for (int i=0; i<model.getSize(); i++) {
            int workflowIndex = model.getWorkflowIndex(i);
            newOrder.put(workflows.get(workflowIndex).getUniqueId(), (i+1) * 10000); // display order in dialog
        }
        Integer lastOrder = null;
        for (int i=0; i<workflows.size(); i++) { // workflows order
           Workflow w = workflows.get(i);
            if(w.isDeleted()) continue;
            String id = w.getUniqueId();
            // Deleted workflows get no key, so sortByOrder puts them after all keyed ones,
            // alphabetically.
            Integer orderded = newOrder.get(id);
            if(orderded == null) {
                Integer next;
                if(lastOrder == null) {
                    next = i;
                }else {
                    next = lastOrder + i + 1;
                }
                newOrder.put(id, next);
            }else if(lastOrder == null || orderded > lastOrder){
                lastOrder = orderded;
            }
        }

        sortByOrder(newOrder);
    }

    /**
     * Places the icon left of the component in a panel that keeps the component's alignment and a
     * maximum height from the current heights of the two, so BoxLayout does not stretch it
     * vertically.
     */
    private static JComponent wrapWithIcon(Icon icon, JComponent component) {
        JPanel panel = new JPanel(new BorderLayout());

        JLabel label = new JLabel(icon);
        panel.add(label, BorderLayout.WEST);
        panel.add(component, BorderLayout.CENTER);
        panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Math.max(component.getHeight(), label.getHeight())));
        panel.setAlignmentX(component.getAlignmentX());
        panel.setAlignmentY(component.getAlignmentY());
        return panel;
    }

    /**
     * Help text is HTML whose inline images are URLs built from the drop-down icon and the faint
     * person icon, so it shows the same markers the list uses.
     */
    private static JButton createHelpButton() {
        JButton help = new JButton("Help", StandardIcons.help.getIcons().getIcon16());
        limitHeight(help);
        help.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                URL iconUrl = IconUtilities.createIconUrl(WORKFLOW_ICONS.getIcon(12));
                URL personUrl = IconUtilities.createIconUrl(getGreyedOutIcons().getIcon(12));
                Dialogs.showMessageDialog("<html><b>Introduction</b>" +
                                "<br>Workflows allow you to group operations together and specify options to run each of the operations with. " +
                                "Workflows can be shared with other people either by exporting and importing them, or if you are connected " +
                                "to a shared database by ticking the option to share them. If you have any programming knowledge " +
                                "you can even write little code fragments in Java." +

                                "<br><br><b>Managing Workflows</b>" +
                                "<br>Each workflow listed here with a <img src=\"" + iconUrl + "\"> icon next to it will be shown in the drop down menu from the " +
                                "Workflows menu item or the Workflows button in the main Geneious toolbar. " +
                                "Workflows shared by other users in a server database are indicated by a <img src=\"" + personUrl + "\"> icon and these " +
                                "will not appear in the drop down menu unless you choose to show them." +

                                "<br><br>The order in which workflows appear in the drop down menu can be controlled using the 'Move Up' and " +
                                "'Move Down' buttons." +
                                "<br><br>Multiple workflows can be exported or imported at once. Shift or ctrl-click to select multiple workflows." +
                                "<br><br>Workflows shared by other users in a shared database are only editable by the creator, but you can use " +
                                "the copy button to create your own personal editable copy of any workflow." +

                                "<br><br><b>Creating/Editing Workflows</b>" +
                                "<br>For details on how to construct or edit a workflow, click the help button in the workflow creation/editing window.</html>",
                        "Workflows Help");
            }
        });
        return help;
    }

    /**
     * Unbounded width with the preferred height, so the vertical BoxLayout widens buttons to the
     * column without making them taller.
     */
    private static void limitHeight(JButton button) {
        button.setMaximumSize(new Dimension(Integer.MAX_VALUE, button.getPreferredSize().height));
    }

    /**
     * Imports every workflow in the chosen file with fresh IDs and unique names; only a single
     * imported workflow joins the drop-down. The new rows are appended to the model and selected;
     * for example, 3 workflows into a 10-row model select rows 10, 11 and 12.
     */
    private JButton createImportButton(final WorkflowListModel model, final JList jlist) {
        JButton importButton = new GButton("Import", IconUtilities.getIcons("import_16.png", "import_24.png", "import_32.png", "import_48.png", "import_64.png").getIcon16());
        importButton.setToolTipText("Imports workflows exported and shared with you by other people");
        limitHeight(importButton);
        importButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                File workflowFile = FileUtilities.getUserSelectedFile("Import Workflow", new WorkflowFileFilter(this), JFileChooser.FILES_ONLY);
                if(workflowFile == null) {
                    return;
                }
                try {
                    final List<Workflow> loaded = readWorkflowFile(workflowFile, false);
                    addWorkflows(loaded, loaded.size() == 1);
                    model.workflowsAdded(loaded.size());
                    int[] selection = new int[loaded.size()];
                    for (int i = 0; i < loaded.size(); i++) {
                        selection[i] = model.getSize() - loaded.size() + i;
                    }
                    jlist.setSelectedIndices(selection);
                } catch (DocumentImportException e1) {
                    ErrorUtilities.a("Can't install workflow", e1, null, null, Dialogs.DialogIcon.INFORMATION, true);
                } catch (IOException e1) {
                    ErrorUtilities.a("Can't install workflow", e1, null, null, Dialogs.DialogIcon.INFORMATION, true);
                }
            }
        });
        return importButton;
    }

    /**
     * Any value other than "false", in any letter case, allows installation.
     */
    private static boolean isCustomCodeInstallAllowed() {
        // Administrators can disable installation of workflows containing custom code
        // by setting this property to false in geneious.properties
        return !"false".equalsIgnoreCase(c.a("enable-install-custom-code-workflows"));
    }

    /**
     * Parses a file whose root element must be geneiousWorkflows. For imports (restoreIds false) a
     * first pass computes new IDs and unique names, maps each old file name and unique ID to its
     * new value, rewrites the raw text with those pairs and reparses it, so references between
     * workflows in the same file follow the new IDs. The second pass builds the result, refusing
     * custom code when installation is disabled. Samples (restoreIds true) become local-only and,
     * unless the file name starts with "hide", flagged modified.
     */
    public List<Workflow> readWorkflowFile(File workflowFile, boolean restoreIds) throws DocumentImportException, IOException {
        List<Workflow> result = new ArrayList<Workflow>();

        String workflowText = FileUtilities.getTextFromFile(workflowFile);
        Element root;
        try {
            root = StringUtilities.parseElementPreserveText(workflowText);
        } catch (JDOMException p) {
            throw new DocumentImportException(p.getMessage(), p);
        }
        if (!root.getName().equals("geneiousWorkflows")) {
            throw new DocumentImportException("This isn't a valid Geneious workflow file ("+workflowFile.getName()+")");
        }

        if(!restoreIds) {
            Map<String, String> pairs = new LinkedHashMap<String, String>();
            for (Element child : (List<Element>) root.getChildren()) {
                Workflow workflow = new Workflow(child);
                String oldId = workflow.getFileName();
                String oldUniqueId = workflow.getUniqueId();
                if(!oldUniqueId.startsWith(KEEP_PREFIX)) {
                    workflow.regenerateUniqueId();   
                }
                // Renamed first so the mapping can record the file name after renaming.
                makeNameUnique(workflow);
                pairs.put(oldId, workflow.getFileName());
                pairs.put(oldUniqueId, workflow.getUniqueId());
            }

            String deDuplicatedXml = replaceIds(workflowText, pairs);
            try {
                root = StringUtilities.parseElementPreserveText(deDuplicatedXml);
            } catch (JDOMException p) {
                throw new DocumentImportException(p.getMessage(), p);
            }

        }
        for (Element child : (List<Element>) root.getChildren()) {
            Workflow workflow = new Workflow(child);
            if(!restoreIds) {
                if(workflow.containsCustomCode() && !isCustomCodeInstallAllowed()) {
                    throw new DocumentImportException("Your system administrator has disabled installation of workflows with custom code. If you are the administrator, you can enable this by removing the line enable-install-custom-code-workflows=false in geneious.properties " + (SystemUtilities.isMac() ? "inside the " + Geneious.getName() + " application bundle." : "in the Geneious install location."));
                }
            }

            // Every workflow read from a file starts out unshared.
            workflow.setShared(false);
            if(restoreIds) {
                workflow.setLocalOnly(true);
                if(!workflowFile.getName().startsWith("hide")) {
                    workflow.setModified(true);
                }
            }else {
                // The reparsed element still carries the original name, so renaming is applied
                // again against the current list.
                makeNameUnique(workflow);
            }
            result.add(workflow);
        }
        if(!restoreIds && result.size() == 1) {
            addToDropDown(result.get(0));
        }
        return result;
    }

    /**
     * Appends " Copy", then " Copy 2", " Copy 3" and so on until the name, compared ignoring case,
     * differs from every non-deleted workflow's name. Example: with "Align" and "align copy"
     * taken, "Align" becomes "Align Copy 2".
     */
    private void makeNameUnique(Workflow workflow) {
        Set<String> taken = new HashSet<String>();
        for (Workflow w : workflows) {
            if(!w.isDeleted()) {
                taken.add(w.getName().toLowerCase());
            }
        }
        String name = workflow.getName();
        String baseName = name;
        int i = 1;
        while(taken.contains(name.toLowerCase())) {
            name = baseName + " Copy";
            if(i > 1) {
                name += " " + i;
            }
            i++;
        }
        workflow.setName(name);
    }

    private JButton createExportButton(final WorkflowListModel model, final JList jlist) {
        JButton exportButton = new GButton("Export", IconUtilities.getIcons("export16.png", "export24.png", "export32.png", "export48.png", "export64.png").getIcon16());
        exportButton.setToolTipText("Exports the selected workflows so you can share them with other people");
        limitHeight(exportButton);
        exportButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int selectedIndex = jlist.getSelectedIndex();
                int[] indices = jlist.getSelectedIndices();
                if (selectedIndex < 0 || selectedIndex >= workflows.size()) {
                    return;
                }
                if (indices.length < 1) return;
                // Rows are mapped through the model to list positions before the workflows are
                // collected.
                List<Workflow> toExport = Arrays.stream(indices).map(model::getWorkflowIndex).mapToObj(workflows::get).collect(Collectors.toList());
                exportWorkflows(toExport, null, false);
            }
        });
        return exportButton;
    }

    /**
     * Writes copies of the workflows to one file, prompting for a location unless outputFile is
     * given. The suggested name is the single workflow's legal file name or a count such as "3
     * workflows". Unless keepIds is set, each copy gets a new ID and the formatted text is
     * rewritten with old-to-new pairs. Empty input or a cancelled prompt writes nothing.
     */
    static void exportWorkflows(List<Workflow> toExport, @Nullable File outputFile, boolean keepIds) {
        if(toExport.isEmpty()) return;
        final int count = toExport.size();
        String name;
        if(count > 1) {
            name = count + " workflows";
        }else {
            name = FileUtilities.getLegalFileName(toExport.get(0).getName(), "_");
        }
        File file = outputFile != null ? outputFile : FileUtilities.getUserSelectedSaveFile("Export", "Export Workflow" + (count > 1 ? "s" : ""), name, ".geneiousWorkflow");
        if (file == null) {
            return;
        }
        try {
            Element root = new Element("geneiousWorkflows");
            Map<String, String> pairs = new LinkedHashMap<String, String>();
            for (Workflow workflow : toExport) {
                Workflow copy = new Workflow(workflow);
                String oldUniqueId = copy.getUniqueId();
                if(!keepIds) {
                    copy.regenerateUniqueId();
                }
                pairs.put(oldUniqueId, copy.getUniqueId());
                root.addContent(copy.toXML());
            }
            String formattedXml = StringUtilities.formatElementPreserveText(root);
            String newText = replaceIds(formattedXml, pairs);
            FileUtilities.writeTextToFile(file, newText);
        } catch (IOException ex) {
            ErrorUtilities.a("Can't save file", ex);
        }
    }

    /**
     * Plain substring replacement over the whole text, applied pair by pair in the map's insertion
     * order.
     */
    private static String replaceIds(String workflowText, Map<String, String> pairs) {
        for (Map.Entry<String, String> entry : pairs.entrySet()) {
            workflowText = workflowText.replace(entry.getKey(), entry.getValue());
        }
        return workflowText;
    }

    private JButton createCopyButton(final WorkflowListModel model, final JList jlist) {
        JButton copy = new GButton("Copy", WorkflowIcons.loadIcons("workflowsCopy").getIcon16());
        copy.setToolTipText("Duplicates the selected workflow and opens a new window for editing the copy");
        limitHeight(copy);
        copy.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                copyWorkflow(jlist, model);
            }
        });
        return copy;
    }

    /**
     * The copy is unshared, gets a new ID and a unique name, and is added only if the editor
     * returns a result; it then becomes the last row and is selected.
     */
    private void copyWorkflow(JList jlist, WorkflowListModel model) {
        int selectedIndex = jlist.getSelectedIndex();
        if (selectedIndex < 0 || selectedIndex >= model.getSize()) {
            return;
        }
        int workflowIndex = model.getWorkflowIndex(selectedIndex);
        Workflow workflow = workflows.get(workflowIndex);
        Workflow copy = new Workflow(workflow);
        copy.setShared(false);
        copy.regenerateUniqueId();
        makeNameUnique(copy);
        Workflow result = WorkflowEditingDialog.editWorkflow(copy, this, workflows, "Copy Workflow", false);
        if(result != null) {
            addWorkflow(result);
            model.workflowsAdded(1);
            jlist.setSelectedIndex(model.getSize()-1);
        }
    }

    /**
     * Removes selected rows from highest to lowest, grouping consecutive rows so each block leaves
     * the model in one call and removing higher blocks first keeps lower row numbers valid.
     * Example rows 1, 2, 5: row 5 is removed as its own block, then rows 1 to 2. Each workflow is
     * flagged deleted and saved, so the deletion reaches every database; the entry itself stays in
     * the list.
     */
    private JButton createDeleteButton(final WorkflowListModel model, final JList jlist) {
        JButton delete = new GButton("Delete", StandardIcons.delete.getIcons().getIcon16());
        delete.setToolTipText("Deletes the selected workflows");
        limitHeight(delete);
        delete.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int selected = jlist.getSelectedIndex();
                int[] indices = jlist.getSelectedIndices();
                if (selected < 0 || selected >= model.getSize()) {
                    return;
                }
                if(indices.length < 1) return;
                Workflow toDelete = workflows.get(model.getWorkflowIndex(selected));
                // A single-row prompt names the workflow in the lowest selected row.
                boolean sure = Dialogs.showOkCancelDialog(indices.length == 1 ? "Are you sure you want to permanently delete the workflow '" + toDelete.getName() + "'?" : "Are you sure you want to permanently delete these " + indices.length + " workflows?", indices.length == 1 ? "Delete Workflow?" : "Delete Workflows?", null, Dialogs.DialogIcon.WARNING);
                if (sure) {
                    int lastRemoved = -1;
                    int firstRemoved = -1;
                    int[] indicesCopy = Arrays.copyOf(indices, indices.length);
                    Arrays.sort(indicesCopy);
                    for(int i = 0; i < indicesCopy.length; i++) {
                        int modelIndex = indicesCopy[indicesCopy.length - 1 - i];
                        Workflow workflow = workflows.get(model.getWorkflowIndex(modelIndex));
                        if(modelIndex != lastRemoved-1) {
                            if(lastRemoved >= 0) {
                                model.removeRange(lastRemoved, firstRemoved);
                            }
                            firstRemoved = -1;
                            lastRemoved = -1;
                        }
                        if(firstRemoved == -1) {
                            firstRemoved = modelIndex;
                        }
                        lastRemoved = modelIndex;
                        workflow.setDeleted(true, true);
                        saveWorkflow(workflow);
                    }
                    if(lastRemoved >= 0) {
                        model.removeRange(lastRemoved, firstRemoved);
                    }
                    saveMetaData();
                    fireWorkflowsChanged();
                }
            }
        });
        return delete;
    }

    /**
     * Adds or removes every selected workflow's ID in the drop-down set, saves metadata, notifies
     * listeners and restores the selection.
     */
    private JButton createDropDownVisibilityButton(final WorkflowListModel model, final JList jlist, final boolean show) {
        JButton showButton = new GButton(show ? "Show in Drop-Down List" : "Hide from Drop-Down List", WORKFLOW_ICONS.getIcon16());
        limitHeight(showButton);
        showButton.setToolTipText((show ? "Shows" : "Hides") + " the selected workflows in the drop down list in the main " + Geneious.getName() +" window");
        showButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int selectedIndex = jlist.getSelectedIndex();
                int[] indices = jlist.getSelectedIndices();
                if (selectedIndex < 0 || selectedIndex >= model.getSize()) {
                    return;
                }
                if(indices.length < 1) return;
                for (int i : indices) {
                    Workflow workflow = workflows.get(model.getWorkflowIndex(i));
                    if(show) {
                        dropDownIds.add(workflow.getUniqueId());    
                    }else {
                        dropDownIds.remove(workflow.getUniqueId());
                    }
                }
                saveMetaData();
                fireWorkflowsChanged();
                jlist.setSelectedIndices(indices);
            }
        });
        return showButton;
    }

    /**
     * Swaps each selected row with its neighbour. Moving down handles rows bottom-first so a block
     * shifts without rows crossing. Example up with rows 2 and 3: swap 2 with 1, then 3 with 2,
     * leaving the block at rows 1 and 2 and the displaced row at 3. Contiguity and bounds are
     * ensured by the button's enablement.
     */
    private JButton createMoveButton(final WorkflowListModel model, final JList jlist, final boolean up) {
        JButton moveButton = new GButton(up ? "Move Up" : "Move Down", (up ? StandardIcons.upArrow : StandardIcons.downArrow).getIcons().getIcon16());
        moveButton.setToolTipText("Changes the order in which workflows will appear in the drop down list in the main " + Geneious.getName() +" window");
        limitHeight(moveButton);
        moveButton.addActionListener(e -> {
            List<Integer> selectedIndices = IntStream.of(jlist.getSelectedIndices()).boxed().collect(Collectors.toList());
            int[] newSelection = new int[selectedIndices.size()];
            if (!up) Collections.reverse(selectedIndices);
            int listIndex = 0;
            for (int index : selectedIndices) {
                int toTarget = up ? index - 1 : index + 1;
                model.swap(index, toTarget);
                newSelection[listIndex++] = toTarget;
            }

            jlist.setSelectedIndices(newSelection);
        });
        return moveButton;
    }

    /**
     * True when each number is exactly one more than the previous; empty and single-element arrays
     * count as contiguous.
     */
    private boolean isContiguous(int[] numbers) {
        for(int i = 0; i < numbers.length-1; i++) {
            if(numbers[i+1] != numbers[i]+1) {
                return false;
            }
        }
        return true;
    }

    /**
     * A created workflow is appended, saved, shown in the drop-down, and selected as the last row.
     */
    private JButton createNewButton(final WorkflowListModel model, final JList jlist) {
        JButton newButton = new GButton("New Workflow", StandardIcons.plus.getIcons().getIcon16());
        limitHeight(newButton);
        newButton.setToolTipText("Create a new workflow");
        newButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Workflow created = WorkflowEditingDialog.editWorkflow(null, WorkflowManager.this, workflows, "Create Workflow", false);
                if(created != null) {
                    addWorkflow(created);
                    model.workflowsAdded(1);
                    jlist.setSelectedIndex(model.getSize()-1);
                }
            }
        });
        return newButton;
    }

    /**
     * Three icon columns: 0 marks the source (bundled sample, own shared or another user's
     * shared), 1 marks drop-down membership, and 2 is the workflow's own icon.
     */
    private void setRenderer(JList<Workflow> jlist) {
        jlist.setCellRenderer(new IconListRenderer<Workflow>(16, 3) {
            @Override
            public Icons getIcons(Workflow workflow, int column) {
                if (column == 2) {
                    return workflow.getIcon();
                } else if(column == 1) {
                    return isInDropDown(workflow) ? WORKFLOW_ICONS : null;
                } else if(column == 0) {
                    return workflow.isLocalOnly() ? geneiousIcons : (workflow.isShared() ? (workflow.isPubliclyShared() ? getGreyedOutIcons() : personIcon) : null);
                }
                throw new IllegalArgumentException();
            }

            @Override
            public String getString(Workflow workflow) {
                return workflow.getLabel();
            }
        });
    }

    private void addDoubleClickAction(final JList jlist, final ActionListener edit) {
        jlist.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && jlist.getSelectedIndex() >= 0) {
                    edit.actionPerformed(null);
                }
            }
        });
    }


    /**
     * Edits a copy so that cancelling leaves the listed workflow untouched; database service,
     * owner and local-only flag are copied across explicitly. Publicly shared workflows first
     * offer view, editable copy or cancel. An accepted edit replaces the list entry at the same
     * position, repaints that row, is saved and notifies listeners.
     */
    private ActionListener createEditAction(final WorkflowListModel model, final JList jlist) {
        return new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                int selectedIndex = jlist.getSelectedIndex();
                if (selectedIndex < 0 || selectedIndex >= model.getSize()) {
                    return;
                }
                int workflowIndex = model.getWorkflowIndex(selectedIndex);
                Workflow workflow = workflows.get(workflowIndex);
                Workflow copy = new Workflow(workflow);
                if(copy.isFutureVersion()) {
                    Dialogs.showMessageDialog("Sorry, but workflows from later versions of Geneious can't be edited or run.");
                    return;
                }
                copy.setDatabaseService(workflow.getDatabaseService());
                copy.setOwner(workflow.getOwner());
                copy.setLocalOnly(workflow.isLocalOnly());
                if(copy.isPubliclyShared()) {
                    String info;
                    if(copy.isLocalOnly()) {
                        info = "<html>Workflows bundled with " +Geneious.getName() +" are not editable, but you can still view their contents.<br>Alternatively you can create a copy of this workflow which you can edit.</html>";
                    }else {
                        info = "<html>Workflows shared by other users are not editable, but you can still view their contents.<br>Alternatively you can create a copy of this workflow which you can edit.</html>";
                    }

                    String copyString = "Create Editable Copy";
                    String view = "View Workflow";
                    String[] options = {view, copyString, "Cancel"};
                    Object result = Dialogs.showDialog(new Dialogs.DialogOptions(options, "Non-editable Workflow"), info);
                    // Compared by identity with the option strings passed in; any other result,
                    // including closing the dialog, cancels.
                    if(result == copyString) {
                        copyWorkflow(jlist, model);
                        return;
                    }else if(result != view) {
                        return;
                    }
                }
                Workflow edited = WorkflowEditingDialog.editWorkflow(copy, WorkflowManager.this, workflows, workflow.isPubliclyShared() ? "View Workflow" : "Edit Workflow", true);
                if(edited != null) {
                    workflows.set(workflowIndex, edited);
                    model.fireContentsChanged(selectedIndex, selectedIndex);
                    saveWorkflow(edited);
                    fireWorkflowsChanged();
                }
            }
        };
    }

    /**
     * Coalesces change notifications from one service into reloads. Each notification sets
     * loadPending; if no load is running, loadTask is scheduled with a delay of 1000. The
     * scheduled task runs loadWorkflowsFrom on loadExecutor as long as loadPending is set again by
     * the time a load ends. Example: five notifications arriving during one load result in exactly
     * one further load.
     */
    private class DatabaseLoader {
        final WritableDatabaseService service;
        final Object lock = new Object();
        /**
         * Both flags are read and written only under this loader's own lock.
         */
        boolean loadRunning = false;
        boolean loadPending = false;
        private DatabaseLoader(WritableDatabaseService service) {
            this.service = service;
        }

        final private Runnable loadTask = new Runnable() {
            @Override
            public void run() {
                b.b("start loadNow thread for " + service.getUniqueID());
                loadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        b.b("thread run for " + service.getUniqueID());
                        while(true) {
                            synchronized (lock) {
                                if(!loadPending) {
                                    break;
                                }
                                loadPending = false;
                                loadRunning = true;
                            }
                            b.b("load now for " + service.getUniqueID());
                            loadWorkflowsFrom(service);
                            b.b("done load for " + service.getUniqueID());
                            synchronized (lock) {
                                loadRunning = false;
                            }
                        }
                        b.b("thread done for " + service.getUniqueID());
                    }
                });
            }
        };
        final DatabaseServiceListener listener = new DatabaseServiceListener() {
            public void hiddenElementsChanged() {
                b.b("hiddenElementsChanged for " + service.getUniqueID());
                synchronized (lock) {
                    // A load is already queued, and it will read the latest state, so this
                    // notification adds nothing.
                    if(loadPending) {
                        b.b("Already need to load for " + service.getUniqueID());
                        return;
                    }
                    loadPending = true;
                    // While a load runs, the loop sees loadPending when that load ends, so no
                    // second task is scheduled.
                    if(!loadRunning) {
                        b.b("add pending load for " + service.getUniqueID());
                        CallSoon.add(loadTask, 1000, false);
                    }
                }
            }
        };
    }

    /**
     * List view over the filtered workflows: workflowIndices maps each row to a position in the
     * manager's list. Deleted workflows are never shown; publicly shared ones and samples are
     * hidden when their checkbox is cleared. Reordering rows changes only workflowIndices until
     * updateWorkflowOrder sorts the real list.
     */
    class WorkflowListModel extends AbstractListModel<Workflow> {
        private final GCheckBox showSampleWorkflows;
        private final GCheckBox showSharedWorkflows;
        List<Integer> workflowIndices = new ArrayList<Integer>();

        private WorkflowListModel(GCheckBox showSampleWorkflows, GCheckBox showSharedWorkflows) {
            this.showSampleWorkflows = showSampleWorkflows;
            this.showSharedWorkflows = showSharedWorkflows;
            initialize();
        }

        private void initialize() {
            workflowIndices.clear();
            for (int i=0; i<workflows.size(); i++) {
                if(showWorkflowInList(workflows.get(i))) {
                    workflowIndices.add(i);
                }
            }
        }

        /**
         * Rebuilds the row mapping and fires events for the size change plus a change over the
         * shared range. Example: 10 rows down to 7 fires removal of 7 to 9 and a change of 0 to 6;
         * when either size is 0 the change range is 0 to -1.
         */
        public void settingsChanged() {
            int previousSize = getSize();
            initialize();
            int currentSize = getSize();
            if(currentSize < previousSize) {
                fireIntervalRemoved(this, currentSize, previousSize-1);
            }else if(currentSize > previousSize) {
                fireIntervalAdded(this, previousSize, currentSize-1);
            }
            fireContentsChanged(0,Math.min(previousSize, currentSize)-1);
        }

        private boolean showWorkflowInList(Workflow workflow) {
            if(workflow.isDeleted()) {
                return false;
            }
            if(workflow.isShared() && workflow.isPubliclyShared() && !showSharedWorkflows.isSelected()) {
                return false;
            }
            if(workflow.isLocalOnly() && !showSampleWorkflows.isSelected()) {
                return false;
            }
            return true;
        }

        public int getSize() {
            return workflowIndices.size();
        }

        public Workflow getElementAt(int arg0) {
            return workflows.get(workflowIndices.get(arg0));
        }
        /**
         * Assumes the last "added" entries of the manager's list are the new workflows, as
         * addWorkflows appends them, and adds their positions as new rows at the end.
         */
        public void workflowsAdded(int added) {
            for (int i = workflows.size() - added; i < workflows.size(); i++) {
                workflowIndices.add(i);
            }
            fireIntervalAdded(this, workflowIndices.size() - added, workflowIndices.size()-1);
        }
        public void fireContentsChanged(int i1, int i2) {
            fireContentsChanged(WorkflowListModel.this, i1, i2);
        }
        public void remove(int index) {
            workflowIndices.remove(index);
            fireIntervalRemoved(this, index, index);
        }
        /**
         * Inclusive range removed from the top down so earlier removals do not shift rows still to
         * be removed.
         */
        public void removeRange(final int from, final int to) {
            for (int j = to; j >= from; j--) {
                workflowIndices.remove(j);
            }
            fireIntervalRemoved(this, from, to);
        }

        /**
         * Sorts the given array in place, lifts rows from highest to lowest while keeping their
         * original order, then reinserts them at the drop point minus the rows taken from above
         * it. Example: rows 1 and 2 dropped at 5 are reinserted at 3.
         */
        void moveWorkflows(int[] indexes, int dropLocation) {
            List<Integer> removed = new LinkedList<Integer>();
            int removedBeforeDrop = 0;
            Arrays.sort(indexes);
            for (int i = indexes.length - 1; i >= 0; i--) {
                int index = indexes[i];
                removed.add(0, workflowIndices.get(index));
                if (index < dropLocation) removedBeforeDrop++;
                workflowIndices.remove(index);
            }
            workflowIndices.addAll(dropLocation - removedBeforeDrop, removed);
            // Covers from the earliest of the drop point and first moved row to the later of the
            // last insertion row and last moved row.
            fireContentsChanged(Math.min(dropLocation, indexes[0]), Math.max(dropLocation + indexes.length - 1, indexes[indexes.length - 1]));
        }

        public void swap(int index1, int index2) {
            Integer removed = workflowIndices.get(index1);
            workflowIndices.set(index1, workflowIndices.get(index2));
            workflowIndices.set(index2, removed);
            fireContentsChanged(this, index1, index2);
        }

        /**
         * Translates a row number into a position in the manager's list; callers use it before
         * every list lookup.
         */
        public int getWorkflowIndex(int selectedIndex) {
            return workflowIndices.get(selectedIndex);
        }
    }


    /**
     * Flavor for an int array of row numbers; canImport accepts it only from the same list, where
     * those rows are meaningful.
     */
    private static final DataFlavor WORKFLOW_INDEX_FLAVOR = new DataFlavor(int[].class, "WorkflowIndexFlavor");
    /**
     * Holds the selected row numbers as given at drag start and returns them for this flavor only.
     */
    private static class WorkflowIndexTransferable implements Transferable {
        int[] indices;
        WorkflowIndexTransferable(int[] indices) {
            this.indices = indices;
        }
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] {WORKFLOW_INDEX_FLAVOR};
        }

        public boolean isDataFlavorSupported( DataFlavor flavor ) {
            return flavor.equals(WORKFLOW_INDEX_FLAVOR);
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            if(isDataFlavorSupported(flavor)) return indices;
            else throw new UnsupportedFlavorException(flavor);
        }

    }
}

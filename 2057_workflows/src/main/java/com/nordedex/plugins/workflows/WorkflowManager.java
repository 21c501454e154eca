/*
 * Keeps the plugin's list of workflows in memory and in step with the databases. It combines
 * bundled sample workflows, read from resource files, with workflows stored as hidden XML elements
 * in a primary writable database and, when the preference allows, in other writable databases.
 * Secondary databases are read on one background thread and the results are merged on the Swing
 * event thread, where duplicates are resolved by unique id and revision and stale copies are saved
 * again. A save writes to the primary database at once and queues writes to the other databases on
 * the same thread. A metadata element in the primary database's per-user folder holds display
 * order, drop-down membership and trusted code hashes. The non-modal Manage Workflows dialog edits
 * the shared list through a list model that maps visible rows to positions in it.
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
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.c;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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
import java.util.concurrent.atomic.AtomicReference;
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
import javax.swing.SwingConstants;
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
     * readWorkflows leaves an imported workflow's unique id unchanged when it starts with this
     * prefix; every other imported workflow gets a new id.
     */
    public static final String KEEP_PREFIX = "KEEP_";
    private final WorkflowsPlugin plugin;
    /**
     * Base name of the hidden storage folders: the per-user folder uses it as is and the shared
     * folder appends "_shared" (see getStorageService).
     */
    public static final String storageFolderName = "workflowStorage";
    /**
     * Drawn in the first icon column for shared workflows the user can edit; getGrayedIcons makes
     * a faded version of it for read-only shared ones.
     */
    public static final Icons personIcons = IconUtilities.getIcons("person32.png");
    /**
     * Marks sample workflows in the first icon column and sits in front of the "Show sample
     * workflows" checkbox.
     */
    public static final Icons geneiousIcons = StandardIcons.geneious.getIcons();

    /**
     * Because this returns false, saveWorkflow throws for any sample workflow, and the branch that
     * writes a sample back to the resource directory is never run.
     */
    public static boolean canSaveSamples(){
        return false;
    }

    /**
     * Workflow icon with the popup overlay; in this class it only appears in the help text, to
     * show which workflows are in the drop-down list.
     */
    private static final Icons workflowIcons = new OverlayIcons(
            PluginIcons.getIcons("workflows"),
            new Icons[] {StandardIcons.popupOverlay.getIcons()}
    );

    /**
     * Registered only after the initial load has finished, and unregistered by serviceRemoved when
     * the primary service goes away.
     */
    private final PluginUtilities.WritableDatabaseServicesListener servicesListener;
    /**
     * Guards structural changes to the workflows list; getLock exposes it so other code can hold
     * the same monitor.
     */
    private final Object lock = new Object();

    /**
     * Set by shutdown(). Service additions, refreshes, merges of loaded results and saves all
     * check it, so tasks queued earlier do nothing once it is set.
     */
    private final AtomicBoolean shuttingDown = new AtomicBoolean(false);

    /**
     * Order matters here: choose the primary service, load samples and then the primary's per-user
     * workflows, apply the metadata, trust the sample hashes, register for service changes,
     * collect the secondary services, and finally queue background loads. In tests with no
     * database it returns early, which leaves primaryService null and the list empty.
     */
    public WorkflowManager(WorkflowsPlugin plugin) {
        this.plugin = plugin;
        Logs.fine("create WorkflowManager");
        // The roots are read before the listener is registered; services added later reach the
        // manager only through serviceAdded.
        final Iterable<WritableDatabaseService> roots = PluginUtilities.getWritableDatabaseServiceRoots();

        servicesListener = new PluginUtilities.WritableDatabaseServicesListener() {
            @Override
            public void serviceAdded(WritableDatabaseService service) {
                // Services that appear after shutdown are ignored.
                if(shuttingDown.get()) {
                    return;
                }
                // A new secondary service is loaded on the thread that delivered the event, not on
                // the executor.
                if(shouldUseService(service)) {
                    synchronized (writableServices) {
                        writableServices.add(service);
                    }
                    loadWorkflowsFrom(service);
                }
            }

            @Override
            public void serviceRemoved(WritableDatabaseService service) {
                // Removal clears three things: the service entry, its DatabaseLoadState (so a
                // later re-add sets up listeners again), and the per-workflow state for it.
                // refreshWorkflowList then drops read-only workflows that came from it.
                synchronized (writableServices) {
                    writableServices.remove(service);
                }
                databaseStates.remove(service.getUniqueID());
                synchronized (getLock()) {
                    for (Workflow workflow : workflows) {
                        workflow.removeService(service);
                    }
                }
                refreshWorkflowList();
                // Losing the primary service stops database tracking. primaryService becomes null,
                // so showManageWindow will throw, and no further service events are received.
                if(service == primaryService) {
                    Logs.fine("shutdown WorkflowManager");
                    primaryService = null;
                    PluginUtilities.removeWritableDatabaseServiceRootListener(servicesListener);
                }
            }
        };
        final Iterator<WritableDatabaseService> iterator = roots.iterator();
        // With no writable root there is nowhere to store workflows, so this is fatal except under
        // tests.
        if(!iterator.hasNext()) {
            if(TestGeneious.isRunningTest()) {
                // In tests we may not actually have any database.  It's ok.
                return;
            }
            throw new RuntimeException("No writable database service roots");
        }
        // The first root becomes the primary. Its per-user folder holds the metadata, and
        // saveWorkflow always writes there first.
        primaryService = iterator.next();
        workflows = new ArrayList<Workflow>();
        // Samples come first and are already sorted by display name, and stored workflows are
        // appended after them; loadMetaData then re-sorts everything into the saved order.
        List<Workflow> sampleWorkflows = loadSampleWorkflows();
        workflows.addAll(sampleWorkflows);
        // Only the primary's per-user folder is read here, and it is read on the calling thread.
        workflows.addAll(loadStoredWorkflows(primaryService, true));

        //do this after adding workflows individually above, so that it does not overwrite the drop down ids
        loadMetaData();

        // Sample workflows are trusted by default. addTrustedHashes saves the metadata only when
        // this adds a hash that was not already known.
        for(Workflow sampleWorkflow : sampleWorkflows) {
            addTrustedHashes(sampleWorkflow.getCodeHashes());
        }

        PluginUtilities.addWritableDatabaseServiceRootListener(servicesListener);

        // The primary is kept out of writableServices because saveWorkflow writes to it
        // separately.
        for(WritableDatabaseService otherService : PluginUtilities.getWritableDatabaseServiceRoots()) {
            if(otherService != primaryService && shouldUseService(otherService)) {
                synchronized (writableServices) {
                    writableServices.add(otherService);
                }
            }
        }

        // Each secondary database is queued on the single-thread executor, so they load one after
        // another and the constructor returns before any of them finish.
        for(final WritableDatabaseService service : getWritableServices()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    loadWorkflowsFrom(service);
                }
            });
        }

    }

    /**
     * Secondary databases are used only when the shared-database preference is on, and the service
     * with id "SearchResults" is always skipped.
     */
    private boolean shouldUseService(WritableDatabaseService service) {
        return useSharedDatabases && !service.getUniqueID().equals("SearchResults");
    }

    /**
     * Bundled samples are read from the "/sampleWorkflows" resource directory located relative to
     * this class.
     */
    private File getSampleDirectory() {
        return FileUtilities.getResourceForClass(getClass(), "/sampleWorkflows");
    }

    /**
     * Returns the bundled samples sorted by display name, ignoring case. If the directory listing
     * returns null the result is an empty list. A file that fails to parse is fatal, while an
     * IOException on one file leaves the others to load.
     */
    private List<Workflow> loadSampleWorkflows() {
        final File workflowFileDirectory = getSampleDirectory();
        final File[] workflowFiles = workflowFileDirectory.listFiles();
        List<Workflow> result = new ArrayList<Workflow>();
        if(workflowFiles != null) {
            for(File workflowFile : workflowFiles) {
                // Subdirectories and dot-files (for example ".DS_Store") are skipped; only files
                // ending in ".geneiousWorkflow" are read.
                if(workflowFile.isDirectory() || workflowFile.getName().startsWith(".")) {
                    continue;
                }
                if(workflowFile.getName().endsWith(".geneiousWorkflow")) {
                    try {
                        result.addAll(readWorkflows(workflowFile, true));
                    }
                    catch (DocumentImportException e) {
                        // A bundled sample workflow that fails to parse is fatal
                        String fileContents;
                        try {
                            fileContents = FileUtilities.getTextFromFile(workflowFile);
                        }
                        catch (IOException e1) {
                            // When the file cannot even be read back, this text takes the place of
                            // its contents in the exception message.
                            fileContents = "-IOException: " + e1.getMessage();
                        }

                        // The message holds the file name and the first 100 characters of its
                        // text, so a broken bundled file can be identified.
                        throw new RuntimeException("Failed to parse workflow '" + workflowFile.getName() + "': contentsStart="
                                + StringUtilities.trimToLength(fileContents, 100, true), e);
                    }
                    catch (IOException e) {
                        ErrorUtilities.a(e, "Failed to load sample workflow from " + workflowFile, Dialogs.DialogIcon.WARNING);
                    }
                }
            }
        }
        // Case-insensitive order, so "alpha" sorts before "Beta".
        Collections.sort(result, new Comparator<Workflow>() {
            public int compare(Workflow o1, Workflow o2) {
                return o1.getDisplayName().compareToIgnoreCase(o2.getDisplayName());
            }
        });

        return result;
    }


    /**
     * Read once when the class loads, with a default of true, so changing it has no effect until
     * the application restarts.
     */
    private static final boolean useSharedDatabases = UserEditablePreferences.getBooleanSettingIfNotPresent("Workflows.useSharedDatabases (restart Geneious if changed)", true);

    /**
     * Null when the constructor returned early under tests, or after serviceRemoved has handled
     * the primary.
     */
    private WritableDatabaseService primaryService;

    /**
     * The faded person icons are built again on every call rather than cached.
     */
    private static Icons getGrayedIcons() {
        return IconUtilities.createGrayedOutIcons(personIcons, .3f, 1f);
    }

    /**
     * Queued on the event thread. It keeps samples and editable workflows, and keeps a read-only
     * workflow only while its source service is still listed and it is not deleted. For example,
     * with five workflows of which one is read-only from a removed database, newList holds four,
     * the list is replaced and listeners are notified.
     */
    private void refreshWorkflowList() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if(shuttingDown.get()) {
                    return;
                }
                // Not done while the manage dialog is open
                if(isDialogOpen()) {
                    return;
                }
                // Drop read-only workflows that were deleted or whose database is no longer available
                List<Workflow> newList = new ArrayList<Workflow>();
                final List<WritableDatabaseService> services = getWritableServices();
                boolean changed = false;
                synchronized(getLock()) {
                    for (Workflow workflow : workflows) {
                        if(workflow.isSample() || !workflow.isReadOnly()) {
                            newList.add(workflow);
                            continue;
                        }
                        if(services.contains(workflow.getSourceService())) {
                            if(!workflow.isDeleted()) {
                                newList.add(workflow);
                                continue;
                            }
                        }
                        changed = true;
                    }
                    // A workflow is dropped exactly when changed becomes true, so the list is
                    // replaced only when something was actually removed.
                    if(newList.size() != workflows.size()) {
                        workflows = newList;
                    }
                }
                if(changed) {
                    notifyChanged();
                }
            }
        });
    }

    /**
     * On the first call for a service it creates a DatabaseLoadState and listens to both storage
     * folders, so later changes trigger a reload. It then reads the per-user and shared folders on
     * the calling thread and posts the merge to the event thread. If the folders cannot be
     * obtained it returns without recording any state, so the next call tries again.
     */
    private void loadWorkflowsFrom(final WritableDatabaseService service) {
        Logs.fine("Loading workflows from " + service.getUniqueID());
        final List<Workflow> loaded = new ArrayList<Workflow>();
        if(!databaseStates.containsKey(service.getUniqueID())) {
            Logs.fine("Loading workflows first time from " + service.getUniqueID());
            DatabaseLoadState state = new DatabaseLoadState(service);
            try {
                final WritableDatabaseService sharedStorageService = getStorageService(service, false);
                final WritableDatabaseService perUserStorageService = getStorageService(service, true);
                // Both folders share one listener, so a change in either one schedules a single
                // reload of both.
                databaseStates.put(service.getUniqueID(), state);
                sharedStorageService.addDatabaseServiceListener(state.listener);
                perUserStorageService.addDatabaseServiceListener(state.listener);
            } catch (DatabaseServiceException e) {
                if(!service.hasShutdownOrStartedShuttingDown()) {
                    // ErrorUtilities.a is called only when the service is not shutting down, since
                    // failures during shutdown are expected.
                    ErrorUtilities.a("Failed to load workflows from " + service.getPrimaryDatabaseRoot().getName(), e);
                }
                return;
            }
        }

        // Per-user entries come first and shared entries second; only the shared ones get this
        // service set as their source in loadStoredWorkflows.
        loaded.addAll(loadStoredWorkflows(service, true));
        loaded.addAll(loadStoredWorkflows(service, false));

        Logs.fine("Loaded " + loaded.size() + " workflows from " + service.getUniqueID());
        // Merge into the in-memory list on the event dispatch thread
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The service may have shut down between the background read and this event-thread
                // task, in which case the results are dropped.
                if(shuttingDown.get() || service.hasShutdownOrStartedShuttingDown()) {
                    // The database has been removed in the meantime, there is nothing to do
                    return;
                }
                mergeLoadedWorkflows(loaded, service);
            }
        });
    }

    /**
     * The per-user folder is named "workflowStorage" and the shared one "workflowStorage_shared";
     * perUser is also passed on to getHiddenFolder.
     */
    private static WritableDatabaseService getStorageService(WritableDatabaseService service, boolean perUser) throws DatabaseServiceException {
        final String suffix = perUser ? "" : "_shared";
        final WritableDatabaseService storageService = service.getHiddenFolder(storageFolderName  + suffix, perUser);
        return storageService;
    }

    private boolean shouldStoreIn(Workflow workflow, WritableDatabaseService service) {
        // Read-only workflows are never stored. The primary and local databases always are used, other databases
        // only if the workflow is shared there or the preference allows it.
        if(workflow.isReadOnly()) {
            return false;
        }
        if(service == primaryService || service.isLocal()) {
            return true;
        }

        // Sharing is recorded per database, so the same workflow can be shared in one database and
        // private in another.
        Workflow.WorkflowSharing sharing = workflow.getSharing(service);
        if(sharing.isShared() || sharing.isStoredHere()) {
            return true;
        }
        // This last case covers an editable workflow in a secondary, non-local database where it
        // is neither shared nor stored; the preference's default is false.
        return UserEditablePreferences.getBooleanSettingIfNotPresent("Workflows.StoreLocalWorkflowsInSharedDatabase", false);
    }

    /**
     * Runs on the event thread; the parameter holds the workflows just read from the service. The
     * current non-sample workflows fall into two groups: ones that should be stored in this
     * service, and ones to mark deleted if the service no longer holds them. Each loaded workflow
     * either replaces or keeps its in-memory match by id, or is appended. Leftovers are then
     * marked deleted or saved again. Saves happen outside the lock.
     */
    private void mergeLoadedWorkflows(List<Workflow> existing, WritableDatabaseService service) {
        boolean isNewWorkflow = false;
        boolean replacedWorkflows = false;
        // Logs only when there is something to merge.
        if(!existing.isEmpty() || !workflows.isEmpty()) {
            Logs.fine("addLoadedWorkflowsToInternalList for " + existing.size() + " existing size=" + workflows.size());
        }

        Set<Workflow> needsResave = new HashSet<Workflow>();
        Map<String, Workflow> ignoreThese = new LinkedHashMap<String, Workflow>();
        Map<String, Workflow> needsReadOnly = new LinkedHashMap<String, Workflow>();
        synchronized (getLock()) {
            for(Workflow preExisting : workflows) {
                if(preExisting.isSample()) {
                    continue;
                }
                // A deleted workflow, or one that should not live in this service, is only noted
                // when this service is its source. If the service no longer returns it, it is
                // marked deleted below.
                if(preExisting.isDeleted() || !shouldStoreIn(preExisting, service)) {
                    if(preExisting.getSourceService() == service) {
                        needsReadOnly.put(preExisting.getUniqueId(), preExisting);
                    }
                    continue;
                }
                // Each entry here should exist in this service. It is taken out when the loaded
                // list contains it, and whatever remains is saved below.
                ignoreThese.put(preExisting.getUniqueId(), preExisting);
            }

            for(Workflow newWorkflow : existing) {
                // canStoreHere is true for a loaded copy that is not read-only.
                final boolean canStoreHere = !newWorkflow.isReadOnly();
                // An editable loaded copy that the policy keeps out of this service is skipped
                // without touching either map.
                if(canStoreHere && !shouldStoreIn(newWorkflow, service)) {
                    continue;
                }
                ignoreThese.remove(newWorkflow.getUniqueId());
                needsReadOnly.remove(newWorkflow.getUniqueId());

                // Matches are found by a linear search on unique id.
                int matchingIndex = -1;
                for(int i = 0; i < workflows.size(); i++) {
                    Workflow existingWorkflow = workflows.get(i);
                    if(newWorkflow.getUniqueId().equals(existingWorkflow.getUniqueId())) {
                        matchingIndex = i;
                        break;
                    }
                }

                if(matchingIndex >= 0) {
                    Workflow existingWorkflow = workflows.get(matchingIndex);

                    // signum(existing - loaded) is -1 when the loaded copy is newer, 0 when the
                    // revisions are equal and 1 when it is older; adding 1 turns that into index
                    // 0, 1 or 2. For example, existing revision 3 and loaded revision 5 give
                    // signum(-2) = -1, so the index is 0.
                    final int revisionComparison = Integer.signum(existingWorkflow.getRevision() - newWorkflow.getRevision());
                    int revisionIndex = revisionComparison + 1;

                    // Indexed by revisionIndex: 0 = loaded copy is newer, 1 = same revision, 2 = loaded copy is older
                    Workflow[] saveCopy = existingWorkflow.isReadOnly() ?     (newWorkflow.isReadOnly() ?     new Workflow[]{null, null, null} : new Workflow[]{newWorkflow, newWorkflow, newWorkflow}) :
                                                                     (newWorkflow.isReadOnly() ?     new Workflow[]{existingWorkflow, null, existingWorkflow} :
                                                                                            new Workflow[]{newWorkflow, null, existingWorkflow});
                    // keepCopy picks the instance to hold in the list. When both are read-only, or
                    // both are editable, the newer loaded copy wins and otherwise the existing one
                    // stays. An editable loaded copy always replaces a read-only existing one, and
                    // an editable existing copy always stays ahead of a read-only loaded one.
                    Workflow[] keepCopy = existingWorkflow.isReadOnly() ?     (newWorkflow.isReadOnly() ?     new Workflow[]{newWorkflow, existingWorkflow, existingWorkflow} :
                                                                                            new Workflow[]{newWorkflow, newWorkflow, newWorkflow}) :
                                                              newWorkflow.isReadOnly() ?     new Workflow[]{existingWorkflow, existingWorkflow, existingWorkflow} : new Workflow[]{newWorkflow, existingWorkflow, existingWorkflow};

                    // saveCopy picks what to write back. When both are editable, a newer loaded
                    // copy is saved (spreading it to the other databases), an older one causes the
                    // existing copy to be saved (updating this database), and equal revisions save
                    // nothing. When only the loaded copy is read-only, the existing copy is saved
                    // unless the revisions are equal. A read-only existing copy with an editable
                    // loaded one always saves the loaded copy, and two read-only copies save
                    // nothing.
                    final Workflow workflowCopyToSave = saveCopy[revisionIndex];
                    if(workflowCopyToSave != null) {
                        needsResave.add(workflowCopyToSave);
                    }

                    // When the kept instance changes, it takes the database state of the instance
                    // it replaces.
                    if(keepCopy[revisionIndex] != existingWorkflow) {
                        replacedWorkflows = true;
                        workflows.set(matchingIndex, keepCopy[revisionIndex]);
                        keepCopy[revisionIndex].copyDatabaseStateFrom(existingWorkflow);
                    }
                } else {
                    // A workflow not yet known is appended. Only editable ones join the drop-down
                    // list, and only editable, non-deleted ones are saved so that they spread to
                    // the primary and the other databases.
                    workflows.add(newWorkflow);
                    matchingIndex = workflows.size() - 1;
                    isNewWorkflow = true;
                    if (canStoreHere) {
                        addToDropDown(newWorkflow);
                    }
                    if(canStoreHere && !newWorkflow.isDeleted()) {
                        needsResave.add(newWorkflow);
                    }
                }
                // Whichever instance now sits at matchingIndex gets READ or READ_WRITE permission
                // for this service, depending on the loaded copy.
                Workflow finalWorkflow = workflows.get(matchingIndex);
                if(newWorkflow.isReadOnly()) {
                    finalWorkflow.setPermissions(service, Workflow.WorkflowPermissions.READ);
                } else {
                    finalWorkflow.setPermissions(service, Workflow.WorkflowPermissions.READ_WRITE);                    
                }
            }

            // These workflows named this service as their source but were not found in it any
            // more, so they are marked deleted.
            for(Workflow readOnlyWorkflow : needsReadOnly.values()) {
                readOnlyWorkflow.setDeleted(true, false);
            }

            // Workflows that belong in this service but were not found in it are saved again; for
            // example, one created while this database was unavailable.
            needsResave.addAll(ignoreThese.values());

            // dialogClosed is set once the dialog has been closed and is never reset, and
            // workflowOrder holds only the order loaded at startup. After the dialog has been
            // used, workflows added here therefore stay where they were appended and the order
            // arranged in the dialog is kept.
            if(isNewWorkflow && !dialogClosed && !isDialogOpen()) {
                sortByOrder(workflowOrder);
            }
        }


        if(!needsResave.isEmpty()) {
            Logs.fine("On load " + existing.size() + " workflows from " + service.getUniqueID() + ", need to save " + needsResave.size() + " workflows");

        }

        // Each save writes to the primary on this thread and queues the writes to secondary
        // databases on the executor.
        for(Workflow workflow : needsResave) {
            Logs.fine("On load from " + service.getUniqueID() + " saving workflow " + workflow.getDisplayName() + " because it is out of date in at least one database. Deleted=" + workflow.isDeleted() + " revision=" + workflow.getRevision());
            saveWorkflow(workflow);
        }

        if(isNewWorkflow || replacedWorkflows) {
            notifyChanged();
        }
        refreshWorkflowList();
    }

    public Object getLock() {
        return lock;
    }

    /**
     * Only sets the flag; the executor and any registered listeners are left as they are.
     */
    public void shutdown() {
        shuttingDown.set(true);
    }

    /**
     * Coalesces change notifications for one database into background reloads. needsLoad means a
     * reload has been requested and loadInProgress means one is running; both are guarded by this
     * state's own lock.
     */
    class DatabaseLoadState {
        final WritableDatabaseService service;

        final Object lock = new Object();
        boolean loadInProgress = false;
        boolean needsLoad = false;

        private DatabaseLoadState(WritableDatabaseService service) {
            this.service = service;
        }

        /**
         * Run by CallSoon after the delay; it hands the real work to the executor so the reload
         * runs on the shared background thread.
         */
        private final Runnable loadTask = new Runnable() {
            @Override
            public void run() {
                Logs.fine("start loadNow thread for " + service.getUniqueID());
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (lock) {
                            // Nothing to do when no reload is pending or when one is already
                            // running.
                            if(!needsLoad || loadInProgress) {
                                Logs.debug("No load needed=" + needsLoad + " for service " + service.getUniqueID());
                                return;
                            }
                            loadInProgress = true;
                            // needsLoad is cleared before the load starts, so a change reported
                            // during the load sets it again.
                            needsLoad = false;
                        }
                        Logs.info("reload workflows from " + service.getUniqueID());
                        loadWorkflowsFrom(service);
                        synchronized (lock) {
                            loadInProgress = false;
                        }
                        Logs.fine("finished reload workflows from " + service.getUniqueID() + " loadTask was run and needsLoad is now " + needsLoad);
                    }
                });
            }
        };

        /**
         * Reacts to changes in either storage folder. Several notifications in quick succession,
         * say three, set needsLoad once and schedule a single loadTask with a delay of 1000 in
         * CallSoon's units.
         */
        private final DatabaseServiceListener listener = new DatabaseServiceListener() {
            @Override
            public void hiddenElementsChanged() {
                Logs.fine("hiddenElementsChanged for " + service.getUniqueID());
                synchronized (lock) {
                    // A reload is already pending, so this notification adds nothing.
                    if(needsLoad) {
                        Logs.fine("Already need to load for " + service.getUniqueID());
                        return;
                    }
                    needsLoad = true;

                    // While a load is running, only the flag is set and no new task is scheduled.
                    if(!loadInProgress) {
                        Logs.fine("add pending load for " + service.getUniqueID());
                        CallSoon.add(loadTask, 1000, false);
                    }
                }
            }
        };
    }

    /**
     * Created anew each time the manage dialog opens, and used by saveAndRefresh and
     * updateOrderFrom.
     */
    private WorkflowListModel listModel;
    /**
     * Keyed by the service's unique ID; holding an entry means the folder listeners for that
     * service have been set up.
     */
    private Map<String, DatabaseLoadState> databaseStates = new LinkedHashMap<String, DatabaseLoadState>();

    /**
     * Secondary services only (the primary is never added). Guarded by its own monitor, and read
     * through the snapshot returned by getWritableServices.
     */
    private final List<WritableDatabaseService> writableServices = new ArrayList<WritableDatabaseService>();

    /**
     * Only returns workflows stored in the database, not sample workflows
     *
     * @param service The service to load workflows from
     * @param perUser true for the per-user storage folder, false for the shared one
     * @return list of workflows loaded from databaseService
     */
    private List<Workflow> loadStoredWorkflows(WritableDatabaseService service, boolean perUser) {
        // A service that is shutting down returns an empty list without being read.
        if(service.hasShutdownOrStartedShuttingDown()) {
            return Collections.emptyList();
        }
        try {
            List<Workflow> workflowList = new ArrayList<Workflow>();
            final WritableDatabaseService storageService = getStorageService(service, perUser);
            // The map of hidden elements is copied into a new HashMap and the loop runs over that
            // copy, so the order of entries is not fixed.
            for(Map.Entry<String, Element> workflowXml : new HashMap<String,Element>(storageService.getHiddenElements(ProgressListener.EMPTY)).entrySet()) {
                String name = workflowXml.getKey();
                final Element xmlElement = workflowXml.getValue();
                // The metadata element is not a workflow; names that merely start with "metaData",
                // such as "metaData (1)", are treated as copies left by file syncing and skipped.
                if(metaDataName.equals(name)) {
                    continue;
                }
                if(name.startsWith(metaDataName)) {
                    Logs.warning("Ignoring workflow file '" + name + "' as it is probably a conflict file created by file synchronization software");
                    continue;
                }
                Logs.fine("for database " + service.getUniqueID() + " isPerUser=" + perUser + " name=" + name);
                Workflow workflow = new Workflow(name, xmlElement);
                // Only entries from the shared folder record this service as their source;
                // per-user entries leave it unset.
                if(!perUser) {
                    workflow.setSourceService(service);
                }
                workflowList.add(workflow);
            }
            return workflowList;
        } catch (DatabaseServiceException e) {
            if(!service.hasShutdownOrStartedShuttingDown()) {
                ErrorUtilities.a("Failed to load workflows from " + service.getPrimaryDatabaseRoot().getName(), e);
            }
            return Collections.emptyList();
        }
    }

    /**
     * Name of the hidden element in the primary's per-user folder that holds order, drop-down ids
     * and trusted hashes.
     */
    private static final String metaDataName = "metaData";

    /**
     * A workflow is trusted only when every one of its code hashes is in this set, so a workflow
     * with no hashes counts as trusted because containsAll of an empty set is true.
     */
    private final Set<String> trustedCodeHashes = new LinkedHashSet<String>();
    /**
     * Unique ids of the workflows shown in the drop-down list. Insertion order is kept, and the
     * ids are persisted by saveMetaData.
     */
    private final Set<String> dropDownIds = new LinkedHashSet<String>();
    /**
     * Maps a unique id to its 1-based position from the stored metadata. It is filled only by
     * loadMetaData and is not updated when the dialog reorders the list.
     */
    private final Map<String, Integer> workflowOrder = new HashMap<String, Integer>();
    /**
     * Sorted in place by sortByOrder, replaced as a whole by refreshWorkflowList, and returned as
     * a live list by getWorkflows. Deleted workflows stay in it and are only hidden from view.
     */
    private List<Workflow> workflows = new ArrayList<Workflow>();
    
    public boolean isTrusted(Workflow workflow) {
        return trustedCodeHashes.containsAll(workflow.getCodeHashes());
    }

    /**
     * The metadata is saved only when at least one new hash was added.
     */
    public void addTrustedHashes(Set<String> codeHashes) {
        if(trustedCodeHashes.addAll(codeHashes)) {
            saveMetaData();
        }
    }
    
    /**
     * Reads the stored metadata: the workflow children give positions 1, 2, 3 and so on, and the
     * other children fill the hash and drop-down sets. saveMetaData writes every workflow into the
     * order, so a sample that is missing from it is new since the last save. Such a sample joins
     * the drop-down list if it is shown by default, while a sample the user hid earlier stays
     * hidden.
     */
    private void loadMetaData() {
        try {
            Element metaData = getStorageService(primaryService, true).getHiddenElement(metaDataName, ProgressListener.EMPTY);
            int i = 1;
            //noinspection unchecked
            for (Element workflowElement : (List<Element>) metaData.getChildren("workflow")) {
                String uniqueId = workflowElement.getAttributeValue("uniqueId");
                workflowOrder.put(uniqueId, i++);
            }
            //noinspection unchecked
            for (Element trustedHash : (List<Element>) metaData.getChildren("trustedCodeHash")) {
                trustedCodeHashes.add(trustedHash.getText());
            }
            //noinspection unchecked
            for (Element showInMenuElement : (List<Element>) metaData.getChildren("showInDropDownList")) {
                dropDownIds.add(showInMenuElement.getText());
            }
        } catch (DatabaseServiceException e) {
            // Ignore this, probably first run and there is no metaData
        }

        for (Workflow workflow : workflows) {
            if(workflow.isSample() && !workflowOrder.containsKey(workflow.getUniqueId()) && workflow.isShownInDropDownByDefault()) {
                dropDownIds.add(workflow.getUniqueId());
            }
        }
        sortByOrder(workflowOrder);
    }

    /**
     * Workflows with a position sort by it, before all workflows without one, which sort by
     * display name ignoring case. For example, with order {A:1, B:2}, the list [C, B, A, D]
     * becomes A, B, C, D.
     */
    private void sortByOrder(final Map<String, Integer> order) {
        Collections.sort(workflows, new Comparator<Workflow>() {
            @Override
            public int compare(Workflow o1, Workflow o2) {
                Integer o1Index = order.get(o1.getUniqueId());
                Integer o2Index = order.get(o2.getUniqueId());
                if(o1Index != null && o2Index != null) {
                    return o1Index - o2Index;
                } else if(o1Index != null) {
                    return -1;
                } else if(o2Index != null) {
                    return 1;
                } else {
                    return o1.getDisplayName().compareToIgnoreCase(o2.getDisplayName());
                }
            }
        });
    }

    /**
     * Builds the element from the current in-memory state: one workflow child per entry in the
     * list order (deleted ones included), then the drop-down ids, then the trusted hashes. It is
     * stored under metaDataName in the primary's per-user folder, which is why callers re-sort the
     * list before saving.
     */
    private void saveMetaData() {
        Element metaData = new Element("workflows");
        for (Workflow workflow : workflows) {
            Element workflowElement = new Element("workflow");
            workflowElement.setAttribute("uniqueId", workflow.getUniqueId());
            metaData.addContent(workflowElement);
        }
        for (String uniqueWorkflowId : dropDownIds)  {
            metaData.addContent(new Element("showInDropDownList").setText(uniqueWorkflowId));
        }

        for (String codeHash : trustedCodeHashes) {
            metaData.addContent(new Element("trustedCodeHash").setText(codeHash));
        }
        try {
            getStorageService(primaryService, true).addHiddenElement(metaDataName, metaData, ProgressListener.EMPTY);
        } catch (DatabaseServiceException e) {
            if(!primaryService.hasShutdownOrStartedShuttingDown()) {
                ErrorUtilities.a("Failed to save workflow meta data", e);
            }
        }
    }

    /**
     * Non-sample, editable workflows are written to the primary on the calling thread, then the
     * metadata is saved, then the secondary databases are updated on the executor. Deleted
     * workflows go through here too, so their deleted flag reaches every database. Samples and
     * read-only workflows cause an IllegalStateException, except for samples when canSaveSamples
     * allows them.
     */
    private void saveWorkflow(final Workflow workflow) {
        if(shuttingDown.get()) {
            return;
        }
        if(workflow.isSample()) {
            if(canSaveSamples()) {
                // The "hide_" prefix matches readWorkflows, which does not show a sample by
                // default when its file name starts with "hide".
                String fileName = FileUtilities.getLegalFileName(workflow.getName(), "_") + ".geneiousWorkflow";
                if(!isInDropDown(workflow)) {
                    fileName = "hide_" + fileName;
                }
                File file  = new File(getSampleDirectory(), fileName);
                // Only an existing file is overwritten; when the expected file is missing the user
                // must pick one, and otherwise nothing is written.
                if(!file.exists()) {
                    file = FileUtilities.getUserSelectedSaveFile("Do it", "Find sample to overwrite", file.getPath(), ".geneiousWorkflow");
                    if(file == null || !file.exists()) {
                        Dialogs.showMessageDialog("Didn't save it");
                        return;
                    }
                }
                Element root = new Element("geneiousWorkflows");
                root.addContent(workflow.toXML());
                try {
                    FileUtilities.writeTextToFile(file, StringUtilities.formatElementPreserveText(root));
                } catch (IOException e1) {
                    e1.printStackTrace();
                    Dialogs.showMessageDialog("Failed to export sample: " + e1.getMessage());
                }
                return;
            } else {
                throw new IllegalStateException("Shouldn't be saving sample workflow");
            }
        }
        if(workflow.isReadOnly()) {
            throw new IllegalStateException("Shouldn't be saving read only workflow");
        }
        saveToService(primaryService, workflow);
        saveMetaData();
        if(!getWritableServices().isEmpty()) {
            // The service list is read again when the task runs, so services added or removed in
            // the meantime are taken into account.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    for (WritableDatabaseService service : getWritableServices()) {

                        if(shouldStoreIn(workflow, service)) {
                            saveToService(service, workflow);
                        } else {
                            Logs.fine("Not saving workflow " + workflow.getDisplayName() + " in database " + service.getUniqueID());
                        }
                    }
                }
            });
        }
    }

    /**
     * Copies the list under its monitor so callers can loop over it without holding the lock.
     */
    private List<WritableDatabaseService> getWritableServices() {
        final ArrayList<WritableDatabaseService> result;
        synchronized (writableServices) {
            result = new ArrayList<WritableDatabaseService>(writableServices);
        }
        return result;
    }

    /**
     * One thread: background loads and saves for secondary databases run one at a time, in the
     * order they are submitted.
     */
    ExecutorService executor = Executors.newFixedThreadPool(1, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "Save or load workflows in shared databases");
        }
    });

    /**
     * When canSaveTo refuses, a dialog with a "Don't show again" option keyed per service is
     * shown. Otherwise the full XML is written under the unique id in the per-user folder, and for
     * the primary or a local database that is all. For other databases the workflow gets
     * READ_WRITE permission, and its shared copy is then written or removed to match its sharing
     * and deleted state.
     */
    private void saveToService(WritableDatabaseService service, Workflow workflow) {
        if(!workflow.canSaveTo(service)) {
            Dialogs.showDialogWithDontShowAgain(
                    new Dialogs.DialogOptions(new String[] {"Ok"}, "Unable to Save Workflow", null, Dialogs.DialogIcon.INFORMATION),
                    "<html><b>You cannot save a workflow that was created by another user on this computer</b><br><br>" +
                            "This workflow '"
                            + workflow.getDisplayName()
                            + "' was originally shared by another user and is unable to be saved." +
                            " Please create a copy of this workflow if you wish to modify it.</html>",
                    WorkflowManager.class.getName() + ":workflow-save-multiple-user-accounts:" + service.getUniqueID(),
                    "Don't show again"
            );
            return;
        }
        try {
            Logs.fine("Saving workflow " + workflow.getDisplayName() + " in database " + service.getUniqueID() + " revision=" + workflow.getRevision() + " deleted=" + workflow.isDeleted() + " id=" + workflow.getUniqueId() + " readOnly=" + workflow.isReadOnly() + " shared=" + workflow.isShared());
            getStorageService(service, true)
                    .addHiddenElement(workflow.getUniqueId(), workflow.toXML(), ProgressListener.EMPTY);
            if (service == primaryService || service.isLocal()) {
                return;
            }

            workflow.setPermissions(service, Workflow.WorkflowPermissions.READ_WRITE);

            final Workflow.WorkflowSharing workflowSharing = workflow.getSharing(service);
            final WritableDatabaseService sharedStorageService = getStorageService(service, false);
            // Shared copies are stored under "shared_" followed by the workflow's unique id.
            final String sharedEntryId = "shared_" + workflow.getUniqueId();
            if (workflowSharing.isShared() && !workflow.isDeleted()) {
                // The shared copy records the user name taken from the service's unique ID, which
                // may be null.
                sharedStorageService.addHiddenElement(sharedEntryId, workflow.toSharedXML(getServiceUserName(service)), ProgressListener.EMPTY);
            } else {
                boolean wasShared = false;
                try {
                    // Existence is tested by fetching the entry; a DatabaseServiceException means
                    // it is absent and nothing needs removing.
                    sharedStorageService.getHiddenElement(sharedEntryId, ProgressListener.EMPTY);
                    wasShared = true;
                } catch (DatabaseServiceException e) {
                    // The workflow is not in the shared database so we do not need to delete it.
                    Logs.fine("Workflow " + sharedEntryId + " is not in shared database location. No need to delete it");
                }
                if(wasShared) {
                    Logs.fine("Deleting workflow " + sharedEntryId + " from shared database location");
                    sharedStorageService.removeHiddenElement(sharedEntryId);
                }
            }
        } catch (DatabaseServiceException e) {
            // ErrorUtilities.a is called only when the service is not shutting down.
            if(!service.hasShutdownOrStartedShuttingDown()) {
                ErrorUtilities.a("Failed to " + (workflow.isDeleted() ? "delete" : "save") + " workflow " + workflow.getDisplayName(), e);
            }
        }
    }

    /**
     * Takes the part of the unique ID before the first '@' and capitalises its first letter when
     * it is all lower case: "user@server" gives "User" and "UsEr@server" stays "UsEr". With no
     * '@', or an '@' at position 0, the result is null.
     */
    private String getServiceUserName(WritableDatabaseService service) {
        String uniqueID = service.getUniqueID();
        int at = uniqueID.indexOf('@');
        if(at > 0) {
            String suggestedName = uniqueID.substring(0, at);
            if(suggestedName.toLowerCase().equals(suggestedName)) {
                suggestedName = suggestedName.substring(0, 1).toUpperCase() + suggestedName.substring(1);
            }
            return suggestedName;
        }
        return null;
    }

    private void notifyChanged() {
        plugin.workflowsChanged();
    }

    /**
     * Returns the live list rather than a copy, so callers see later sorting and additions.
     */
    public List<Workflow> getWorkflows() {
        return workflows;
    }

    /**
     * Each visible row maps through workflowIndices to a position in workflows, after filtering
     * out deleted workflows, read-only shared ones (unless that box is ticked) and samples (unless
     * that box is ticked). Any change to the order of workflows must be followed by initialize,
     * through settingsChanged, or rows will point at the wrong workflows.
     */
    private class WorkflowListModel extends AbstractListModel<Workflow> {
        private final GCheckBox showSampleWorkflows;
        List<Integer> workflowIndices = new ArrayList<Integer>();
        private final GCheckBox showSharedWorkflows;

        private WorkflowListModel(GCheckBox showSampleCheckBox, GCheckBox showSharedWorkflowsBox) {
            super();
            showSampleWorkflows = showSampleCheckBox;
            showSharedWorkflows = showSharedWorkflowsBox;
            initialize();
        }

        private void initialize() {
            workflowIndices.clear();
            for(int i = 0; i < workflows.size(); i++) {
                final Workflow workflow = workflows.get(i);
                if(showWorkflowInList(workflow)) {
                    workflowIndices.add(i);
                }
            }
        }

        /**
         * Rebuilds the mapping and fires events for the change in size plus the shared leading
         * rows: going from 5 rows to 3 removes rows 3..4 and reports 0..2 as changed.
         */
        public void settingsChanged() {
            int oldSize = getSize();
            initialize();
            int newSize = getSize();
            if(newSize < oldSize) {
                fireIntervalRemoved(this, newSize, oldSize - 1);
            } else if(newSize > oldSize) {
                fireIntervalAdded(this, oldSize, newSize - 1);
            }
            fireContentsChanged(0, Math.min(oldSize, newSize) - 1);
        }

        private boolean showWorkflowInList(Workflow workflow) {
            if(workflow.isDeleted()) {
                return false;
            }
            // Shared workflows the user can edit are always listed; the checkbox hides only
            // read-only shared ones.
            if(workflow.isShared() && workflow.isReadOnly() && (!showSharedWorkflows.isSelected())) {
                return false;
            }
            if(workflow.isSample() && (!showSampleWorkflows.isSelected())) {
                return false;
            }
            return true;
        }

        @Override
        public int getSize() {
            return workflowIndices.size();
        }

        @Override
        public Workflow getElementAt(int index) {
            return workflows.get(workflowIndices.get(index));
        }

        /**
         * Expects the new workflows to have been appended to the end of workflows and to pass the
         * filter. For example, with 10 workflows of which 2 are new, positions 8 and 9 are added
         * as the last two rows.
         */
        public void workflowsAdded(int numberNewWorkflows) {
            for(int i = workflows.size() - numberNewWorkflows; i < workflows.size(); i++) {
                workflowIndices.add(i);
            }
            fireIntervalAdded(this, workflowIndices.size() - numberNewWorkflows, workflowIndices.size() - 1);
        }

        public void fireContentsChanged(int start, int end) {
            fireContentsChanged(this, start, end);
        }

        public void remove(int index) {
            workflowIndices.remove(index);
            fireIntervalRemoved(this, index, index);
        }

        /**
         * Removes from the end backwards so that removing a row does not shift the ones still to
         * be removed.
         */
        public void removeRange(int start, int end) {
            for(int i = end; i >= start; i--) {
                workflowIndices.remove(i);
            }
            fireIntervalRemoved(this, start, end);
        }

        /**
         * Removes the dragged rows from the highest down, collecting them in ascending order, and
         * counts how many were above the drop point to correct the insert position. Rows
         * [a,b,c,d,e] with {0,1} dropped at 4 give [c,d,e], an insert at 4-2=2, and then
         * [c,d,a,b,e].
         */
        void moveWorkflows(int[] fromTo, int toIndex) {
            List<Integer> toMove = new LinkedList<Integer>();
            int indicesRemoved = 0;
            Arrays.sort(fromTo);
            for(int i = fromTo.length - 1; i >= 0; i--) {
                int index = fromTo[i];
                toMove.add(0, workflowIndices.get(index));
                if(index < toIndex) {
                    indicesRemoved++;
                }
                workflowIndices.remove(index);
            }
            workflowIndices.addAll(toIndex - indicesRemoved, toMove);
            // The changed range runs from the earlier of the drop point and the first moved row to
            // the later of the end of the moved block and the last moved row.
            fireContentsChanged(Math.min(toIndex, fromTo[0]), Math.max(toIndex + fromTo.length - 1, fromTo[fromTo.length - 1]));
        }

        public void swap(int fromIndex, int toIndex) {
            Integer fromWorkflowIndex = workflowIndices.get(fromIndex);
            workflowIndices.set(fromIndex, workflowIndices.get(toIndex));
            workflowIndices.set(toIndex, fromWorkflowIndex);
            fireContentsChanged(this, fromIndex, toIndex);
        }

        public int getWorkflowIndex(int i) {
            return workflowIndices.get(i);
        }
    }

    /**
     * The order of steps matters: the workflows are sorted to match the visible rows, the row
     * mapping is rebuilt for the new order, and only then is the metadata saved (it records list
     * order) and the plugin notified.
     */
    private void saveAndRefresh() {
        updateOrderFrom(listModel);
        listModel.settingsChanged();
        saveMetaData();
        notifyChanged();
    }

    public void addWorkflow(Workflow workflow) {
        addWorkflows(Collections.singletonList(workflow), true);
    }

    /**
     * Each workflow is added to the drop-down list before it is saved, because saveWorkflow also
     * saves the metadata and so stores its drop-down entry; the metadata is written once per
     * workflow.
     */
    public void addWorkflows(List<Workflow> workflows, boolean showInDropDown) {
        synchronized(getLock()) {
            this.workflows.addAll(workflows);
        }
        for (Workflow workflow : workflows) {
            if(showInDropDown) {
                addToDropDown(workflow);
            }
            saveWorkflow(workflow);
        }
        notifyChanged();
    }

    /**
     * Removes the workflows from memory only; nothing is deleted from the databases and the
     * metadata is not saved.
     */
    public void removeWorkflows(List<Workflow> workflows) {
        synchronized(getLock()) {
            this.workflows.removeAll(workflows);
        }
        notifyChanged();
    }

    private void addToDropDown(Workflow workflow) {
        dropDownIds.add(workflow.getUniqueId());
    }

    public boolean isInDropDown(Workflow workflow) {
        return dropDownIds.contains(workflow.getUniqueId());
    }

    /**
     * Stored in the Java Preferences user node for this package and false by default.
     */
    public static boolean isRunJavaCodeShown() {
        return getPreferences().getBoolean("showRunJavaCodeOperation", false);
    }

    public static void setRunJavaCodeShown(boolean newValue) {
        getPreferences().putBoolean("showRunJavaCodeOperation", newValue);
    }

    private static Preferences getPreferences() {
        return Preferences.userNodeForPackage(WorkflowManager.class);
    }

    /**
     * Non-null while the manage dialog is open; used to bring that dialog to the front and to hold
     * off refreshWorkflowList. dialogClosed becomes true at the first close and stays true.
     */
    private Window dialogWindow;
    private boolean dialogClosed = false;

    /**
     * Only one manage dialog exists at a time; asking again brings it to the front. Every control
     * reads and changes the shared workflows list through the new listModel.
     */
    public void showManageWindow() {
        if(primaryService == null) {
            throw new IllegalStateException("Database storage not provided. Probably no database was available during initialization of the plugin");
        }
        if(dialogWindow != null) {
            dialogWindow.toFront();
            return;
        }
        final Preferences prefs = getPreferences();
        // Both list filters are remembered in preferences and restored the next time the dialog
        // opens.
        final GCheckBox showSampleWorkflows = new GCheckBox("Show sample workflows", prefs.getBoolean("showSampleWorkflows", true));
        showSampleWorkflows.setToolTipText("Shows the sample workflows bundled with " + Geneious.getName()
                + " in the list in this window. Does not affect whether the workflows appear in the drop down list");
        final GCheckBox showSharedWorkflows = new GCheckBox("Show shared workflows", prefs.getBoolean("showSharedWorkflows", true));
        showSharedWorkflows.setToolTipText("Shows workflows shared by other users in the list in this window. Does not affect whether the workflows appear in the drop down list");
        final GCheckBox showRunJavaCode = new GCheckBox("Show 'Run Java Code' menu item", isRunJavaCodeShown());
        showRunJavaCode.setToolTipText("Shows a button in the main " + F.d() + " toolbar for running custom Java code.");
        listModel = new WorkflowListModel(showSampleWorkflows, showSharedWorkflows);
        final JList jlist = new JList(listModel);
        jlist.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        jlist.setDragEnabled(true);
        jlist.setDropMode(DropMode.INSERT);
        // Drag and drop moves rows within this list. The transferable carries the selected row
        // indices; importData moves them and saves the new order, and exportDone then selects the
        // moved block again.
        jlist.setTransferHandler(new TransferHandler() {
            int movedTo;
            @Override
            public int getSourceActions(JComponent c) {
                return TransferHandler.MOVE;
            }

            @Override
            protected Transferable createTransferable(JComponent c) {
                return new WorkflowIndexTransferable(jlist.getSelectedIndices());
            }

            @Override
            public boolean canImport(TransferHandler.TransferSupport support) {
                // Drops are accepted only on this same list and only with the row-index flavor.
                return support.getComponent().equals(jlist) &&  support.isDataFlavorSupported(indexFlavor);
            }

            @Override
            protected void exportDone(JComponent c, Transferable data, int action) {
                if (action == TransferHandler.MOVE) {
                    try {
                        // exportDone runs after importData, so movedTo already holds the first row
                        // of the moved block, which is selected again with the same length.
                        int length = ((int[])data.getTransferData(indexFlavor)).length;
                        int[] indices = IntStream.range(movedTo, movedTo + length).toArray();
                        jlist.setSelectedIndices(indices);
                    } catch (UnsupportedFlavorException | IOException e) {
                        Logs.info("Failed to select indices, exception: " + e.toString());
                    }
                }
            }

            @Override
            public boolean importData(TransferHandler.TransferSupport support) {
                try {
                    int[] fromTo = (int[])support.getTransferable().getTransferData(indexFlavor);
                    JList.DropLocation dropLocation = (JList.DropLocation)support.getDropLocation();
                    // movedTo is the drop index minus the dragged rows above it: dragging rows
                    // {0,1} to index 4 gives 4-2=2, so rows 2..3 become selected.
                    movedTo = (int)(dropLocation.getIndex() - IntStream.of(fromTo).filter(i -> i < dropLocation.getIndex()).count());
                    listModel.moveWorkflows(fromTo, dropLocation.getIndex());
                    saveAndRefresh();
                    return true;
                } catch (UnsupportedFlavorException | IOException e) {
                    return false;
                }
            }
        });

        // Every component added through this panel is followed by a 3-pixel vertical strut; the
        // strut itself goes through super.add, so it gets no strut of its own.
        GPanel buttonPanel = new GPanel() {
            @Override
            public Component add(Component component) {
                final Component returnValue = super.add(component);
                super.add(Box.createVerticalStrut(3));
                return returnValue;
            }
        };
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));

        final JButton newButton = createNewButton(listModel, jlist);
        buttonPanel.add(newButton);

        final GButton editButton = new GButton("View/Edit", StandardIcons.edit.getIcons().getIcon16());
        editButton.setToolTipText("Opens a window for editing the selected window (or just to look at what it does)");
        styleButton(editButton);
        buttonPanel.add(editButton);

        final JButton copyButton = createCopyButton(listModel, jlist);
        buttonPanel.add(copyButton);

        final JButton deleteButton = createDeleteButton(listModel, jlist);
        buttonPanel.add(deleteButton);

        buttonPanel.add(Box.createVerticalStrut(15));


        final JButton showButton = createShowHideButton(listModel, jlist, true);
        buttonPanel.add(showButton);

        final JButton hideButton = createShowHideButton(listModel, jlist, false);
        buttonPanel.add(hideButton);

        final JButton moveUpButton = createMoveButton(listModel, jlist, true);
        buttonPanel.add(moveUpButton);

        final JButton moveDownButton = createMoveButton(listModel, jlist, false);
        buttonPanel.add(moveDownButton);

        buttonPanel.add(Box.createVerticalStrut(15));

        final JButton exportButton = createExportButton(listModel, jlist);
        buttonPanel.add(exportButton);

        final JButton importButton = createImportButton(listModel, jlist);
        buttonPanel.add(importButton);

        final JButton helpButton = createHelpButton();
        buttonPanel.add(helpButton);

        buttonPanel.add(Box.createVerticalStrut(15));

        buttonPanel.add(withIconPrefix(geneiousIcons.getIcon16(), showSampleWorkflows));
        buttonPanel.add(withIconPrefix(getGrayedIcons().getIcon16(), showSharedWorkflows));
        buttonPanel.add(withIconPrefix(CustomJavaCodeOperation.ICONS.getIcon16(), showRunJavaCode));
        buttonPanel.add(Box.createGlue());

        buttonPanel.setBorder(new EmptyBorder(0, 5, 0, 5));

        // Sets each button's state from the selection. getSelectedIndex returns the lowest
        // selected row, so Move Up needs that row to be at least 1, while Move Down needs the
        // highest selected row to be above the last one. Both need a contiguous selection: with
        // rows 0..4 and {3,4} selected, only Move Up is enabled. Edit and Copy need exactly one
        // workflow that is not from a newer version, and Delete needs a selection with no
        // read-only workflows.
        final Runnable updateButtons = new Runnable() {
            @Override
            public void run() {
                int selectedIndex = jlist.getSelectedIndex();
                int[] selectedIndices = jlist.getSelectedIndices();
                OptionalInt maxIndex = IntStream.of(selectedIndices).max();
                boolean singleSelected = selectedIndices.length == 1;
                Workflow selectedWorkflow = selectedIndex >= 0 ? workflows.get(listModel.getWorkflowIndex(selectedIndex)) : null;
                boolean fromNewerVersion = selectedWorkflow != null && selectedWorkflow.isFromNewerVersion() ;
                moveUpButton.setEnabled(selectedIndex >= 1 && selectedIndices.length >= 1 && isContiguous(selectedIndices));
                moveDownButton.setEnabled(selectedIndex >= 0 && maxIndex.isPresent() && maxIndex.getAsInt() < listModel.getSize() - 1 && isContiguous(selectedIndices));
                boolean hasSelectedWorkflow = selectedIndex >= 0;
                editButton.setEnabled(hasSelectedWorkflow && !fromNewerVersion && singleSelected);
                exportButton.setEnabled(hasSelectedWorkflow);
                copyButton.setEnabled(hasSelectedWorkflow && !fromNewerVersion && singleSelected);
                boolean dropDownSelected = false;
                boolean minDropDownNotSelected = false;
                boolean hasReadOnly = false;
                for (int i : selectedIndices) {
                    Workflow workflow = workflows.get(listModel.getWorkflowIndex(i));
                    if(workflow.isReadOnly()) {
                        hasReadOnly = true;
                    }
                    // Show is enabled when any selected workflow is outside the drop-down list,
                    // and Hide when any selected workflow is in it, so both can be enabled for a
                    // mixed selection.
                    if(isInDropDown(workflow)) {
                        dropDownSelected = true;
                    } else {
                        minDropDownNotSelected = true;
                    }
                }
                deleteButton.setEnabled(hasSelectedWorkflow && !hasReadOnly);
                showButton.setEnabled(minDropDownNotSelected);
                hideButton.setEnabled(dropDownSelected);
            }
        };
        // Clears the selection because the rows are about to change, and calls updateOrderFrom
        // before settingsChanged so the order seen in the list is kept in workflows before the
        // filter changes.
        final ActionListener checkboxChanged = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                prefs.putBoolean("showSampleWorkflows", showSampleWorkflows.isSelected());
                prefs.putBoolean("showSharedWorkflows", showSharedWorkflows.isSelected());
                jlist.setSelectedIndices(new int[0]);
                updateOrderFrom(listModel);
                listModel.settingsChanged();
                updateButtons.run();
            }
        };
        showSampleWorkflows.addActionListener(checkboxChanged);
        showSharedWorkflows.addActionListener(checkboxChanged);
        // Notifying the plugin lets the drop-down list add or drop the 'Run Java Code' item at
        // once.
        showRunJavaCode.addActionListener(event -> {
            boolean checked = showRunJavaCode.isSelected();
            setRunJavaCodeShown(checked);
            notifyChanged();
            if (checked) {
                Dialogs.showMessageDialog("A 'Run Java Code' item has been added to the Workflows drop down list for running custom Java code fragments.", "'Run Java Code' Added");
            }
        });
        final ListSelectionListener selectionChanged = new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Buttons are updated only once a selection change has finished.
                if(e.getValueIsAdjusting()) {
                    return;
                }
                updateButtons.run();
            }
        };

        jlist.addListSelectionListener(selectionChanged);
        // Sets the initial button states for the empty selection.
        selectionChanged.valueChanged(new ListSelectionEvent(jlist, jlist.getSelectedIndex(), jlist.getSelectedIndex(), false));

        setRenderer(jlist);
        ActionListener editAction = createEditAction(listModel, jlist);
        editButton.addActionListener(editAction);
        addDoubleClickAction(jlist, editAction);
        jlist.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                // Delete and Backspace go through the Delete button, so the confirmation dialog
                // still appears.
                if (e.getKeyChar() == KeyEvent.VK_DELETE || e.getKeyChar() == KeyEvent.VK_BACK_SPACE) {
                    deleteButton.doClick();
                }
            }
        });

        final GPanel contentPanel = new GPanel(new BorderLayout());
        contentPanel.add(new GLabel("Workflows"), BorderLayout.NORTH);
        final JScrollPane scrollPane = new JScrollPane(jlist);
        // The list starts 400 pixels wide and as tall as its contents plus 60 pixels, but no
        // taller than 900.
        scrollPane.setPreferredSize(new Dimension(400, Math.min(900, jlist.getPreferredSize().height + 60)));
        jlist.setBackground(UI.General.getPanelContentBackgroundColor());
        contentPanel.add(scrollPane, BorderLayout.CENTER);
        contentPanel.add(buttonPanel, BorderLayout.EAST);

        // Closing clears dialogWindow and runs the refresh that was held off while the dialog was
        // open.
        Dialogs.DialogAction doneAction = new Dialogs.DialogAction("Close") {
            @Override
            public boolean performed(GDialog dialog) {
                dialogClosed = true;
                dialogWindow = null;
                refreshWorkflowList();
                return true;
            }
        };
        final Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(
                new Dialogs.DialogAction[]{doneAction},
                "Manage Workflows");
        dialogOptions.setDefaultButton(doneAction);
        // The dialog is non-modal; dialogWindow is taken from the panel's top-level ancestor after
        // showDialog has been called.
        dialogOptions.setModal(false);
        dialogOptions.setMaxHeight(1000);
        dialogOptions.setMaxWidth(800);
        dialogOptions.setTopLevelDialogWithTaskBarIcon(true);
        Dialogs.showDialog(dialogOptions, contentPanel);
        dialogWindow = (Window) contentPanel.getTopLevelAncestor();
    }

    private boolean isDialogOpen() {
        return dialogWindow != null;
    }

    /**
     * Gives visible row i the position (i+1)*10000, and gives each filtered-out, non-deleted
     * workflow a position just after the highest-ranked visible workflow before it in the list.
     * For [A, S, B] with rows [A, B], A gets 10000, S gets 10000+1+1=10002 and B gets 20000, so S
     * stays between them. A hidden workflow before every visible one keeps its own index. Deleted
     * workflows get no position and sort last, by name.
     */
    private void updateOrderFrom(WorkflowListModel listModel) {
        Map<String, Integer> newWorkflowOrder = new LinkedHashMap<String, Integer>();
        for(int i = 0; i < listModel.getSize(); i++) {
            int listIndex = listModel.getWorkflowIndex(i);
            newWorkflowOrder.put(workflows.get(listIndex).getUniqueId(), (i+1)*10000);
        }
        Integer lastListIndex = null;
        for(int i = 0; i < workflows.size(); i++) {
            Workflow workflow = workflows.get(i);
            if(workflow.isDeleted()) {
                continue;
            }
            String id = workflow.getUniqueId();
            final Integer containsIndex = newWorkflowOrder.get(id);
            if(containsIndex == null) {
                int insertAt;
                if(lastListIndex == null) {
                    insertAt = i;
                } else {
                    insertAt = lastListIndex + i + 1;
                }
                newWorkflowOrder.put(id, insertAt);
            } else {
                if(lastListIndex == null || containsIndex > lastListIndex) {
                    lastListIndex = containsIndex;
                }
            }
        }
        sortByOrder(newWorkflowOrder);
    }

    /**
     * The icon sits on the left and the component in the centre; the maximum height is the larger
     * of their current heights and the width is unbounded.
     */
    private static JComponent withIconPrefix(Icon icon, JComponent component) {
        JPanel panel = new JPanel(new BorderLayout());
        JLabel iconPanel = new JLabel(icon);
        panel.add(iconPanel, BorderLayout.WEST);
        panel.add(component, BorderLayout.CENTER);
        panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Math.max(component.getHeight(), iconPanel.getHeight())));
        panel.setAlignmentX(component.getAlignmentX());
        panel.setAlignmentY(component.getAlignmentY());
        return panel;
    }

    private static JButton createHelpButton() {
        final JButton helpButton = new JButton("Help", StandardIcons.help.getIcons().getIcon16());
        styleButton(helpButton);
        helpButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Dialogs.showMessageDialog("<html><b>Introduction</b><br>" +
                        "Workflows allow you to group operations together and specify options to run each of the operations with. " +
                        "Workflows can be shared with other people either by exporting and importing them, or if you are connected to a shared " +
                        "database by ticking the option to share them. If you have any programming knowledge you can even write little code fragments " +
                        "in Java.<br><br><b>Managing Workflows</b><br>Each workflow listed here with a "
                        + IconUtilities.createIconHtmlTag(workflowIcons, 12) + " icon next to it will be " +
                        "shown in the drop down menu from the Workflows menu item or the Workflows button in the main Geneious toolbar. " +
                        "Workflows shared by other users in a server database are indicated by a "
                        + IconUtilities.createIconHtmlTag(getGrayedIcons(), 12) +
                        " icon and these will not appear in the drop down menu unless you choose to show them." +
                        "<br><br>The order in which workflows appear in the drop down menu can be controlled using the " +
                        "'Move Up' and 'Move Down' buttons." +
                        "<br><br>Multiple workflows can be exported or imported at once. Shift or ctrl-click to select multiple workflows." +
                        "<br><br>Workflows shared by other users in a shared database are only editable by the creator, " +
                        "but you can use the copy button to create your own personal editable copy of any workflow." +
                        "<br><br><b>Creating/Editing Workflows</b><br>For details on how to construct or edit a workflow, click the help button in the workflow creation/editing window." +
                        "</html>", "Workflows Help");
            }
        });
        return helpButton;
    }

    /**
     * Lets the button stretch to the full width of the vertical BoxLayout while keeping its text
     * left-aligned.
     */
    private static void styleButton(JButton jButton) {
        jButton.setMaximumSize(new Dimension(Integer.MAX_VALUE, jButton.getPreferredSize().height));
        jButton.setHorizontalAlignment(SwingConstants.LEFT);
    }

    /**
     * Imported workflows get new ids and unique names, and they join the drop-down list only when
     * the file held a single workflow. The list model assumes they were appended to the end and
     * are visible, so the last rows are selected.
     */
    private JButton createImportButton(final WorkflowListModel listModel, final JList jlist) {
        final JButton importButton = new GButton("Import", IconUtilities.getIconsFromPrefix("import").getIcon16());
        importButton.setToolTipText("Imports workflows exported and shared with you by other people");
        styleButton(importButton);
        importButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                File file = FileUtilities.getUserSelectedFile("Import Workflow", new FileUtils.c() {
                    public String getDescription() {
                        return "Geneious Workflows";
                    }

                    @Override
                    public boolean accept(File dir, String name) {
                        // Matching is case-insensitive and only checks that the name contains the
                        // extension.
                        return name.toLowerCase().contains(".geneiousWorkflow".toLowerCase());
                    }
                }, JFileChooser.FILES_ONLY);
                if(file != null) {
                    try {
                        List<Workflow> workflows = readWorkflows(file, false);
                        addWorkflows(workflows, workflows.size() == 1);
                        listModel.workflowsAdded(workflows.size());
                        int[] newlyAddedIndices = new int[workflows.size()];
                        for (int i = 0; i < workflows.size(); i++) {
                            // With 7 rows after adding 2 workflows, rows 5 and 6 become selected.
                            newlyAddedIndices[i] = listModel.getSize() - workflows.size() + i;
                        }
                        jlist.setSelectedIndices(newlyAddedIndices);
                    } catch (DocumentImportException e1) {
                        ErrorUtilities.a("Can't install workflow", e1, null, null, Dialogs.DialogIcon.INFORMATION, true);
                    } catch (IOException e1) {
                        ErrorUtilities.a("Can't install workflow", e1, null, null, Dialogs.DialogIcon.INFORMATION, true);
                    }
                }
            }
        });
        return importButton;
    }

    private static boolean isCustomCodeInstallEnabled() {
        return c.b("enable-install-custom-code-workflows");
    }

    /**
     * Reads a file whose root element must be "geneiousWorkflows". For imports, a first pass works
     * out new ids and unique names, and every old name and id in the text is replaced so that
     * references between workflows in the same file follow the renaming; the text is then parsed
     * again. The second pass builds the workflows, clears their database state and marks samples.
     * A file with custom code fails as a whole when isCustomCodeInstallEnabled returns false.
     */
    public List<Workflow> readWorkflows(File file, boolean sample) throws DocumentImportException, IOException {
        List<Workflow> workflows = new ArrayList<Workflow>();
        final String workflowTextXml = FileUtilities.getTextFromFile(file);
        final Element root;
        try {
            root = StringUtilities.parseElementPreserveText(workflowTextXml);
        } catch (JDOMException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
        if(!root.getName().equals("geneiousWorkflows")) {
            throw new DocumentImportException("This isn't a valid Geneious workflow file (" + file.getName() + ")");
        }
        String updatedFileContents = workflowTextXml;
        Element updatedRoot = root;
        if(!sample) {
            // Imported workflows get new ids and unique names; references inside the file are rewritten to match
            Map<String, String> oldToNewMapping = new LinkedHashMap<String, String>();
            for (Element xml : (List<Element>) root.getChildren()) {
                Workflow workflow = new Workflow(xml);
                final String oldName = workflow.getNameInXml();
                final String oldUniqueId = workflow.getUniqueId();
                // Ids that start with KEEP_PREFIX survive the import, so a workflow that keeps
                // such an id matches its existing copy.
                if(!oldUniqueId.startsWith(KEEP_PREFIX)) {
                    workflow.assignNewUniqueId();
                }
                // Names are checked against the workflows already in the manager, ignoring case.
                makeNameUnique(workflow);

                oldToNewMapping.put(oldName, workflow.getNameInXml());
                oldToNewMapping.put(oldUniqueId, workflow.getUniqueId());
            }

            // Plain text replacement of every occurrence, in the order the mappings were added.
            updatedFileContents = replaceNames(workflowTextXml, oldToNewMapping);

            try {
                updatedRoot = StringUtilities.parseElementPreserveText(updatedFileContents);
            } catch (JDOMException e) {
                throw new DocumentImportException(e.getMessage(), e);
            }
        }

        for (Element xml : (List<Element>)updatedRoot.getChildren()) {
            Workflow workflow = new Workflow(xml);
            if(!sample && workflow.hasCustomCode() && !isCustomCodeInstallEnabled()) {
                throw new DocumentImportException("Your system administrator has disabled installation of workflows with custom code. If you are the administrator, you can enable this by removing the line enable-install-custom-code-workflows=false in geneious.properties " +
                        (SystemUtilities.isMac() ? "inside the " + Geneious.getName() + " application bundle." : "in the Geneious install location."));
            }
            // Database state from the file is dropped so the workflow starts with none.
            workflow.clearDatabaseState();
            if(sample) {
                workflow.setSample(true);
                // A sample file whose name starts with "hide" is not shown in the drop-down list
                // by default; saveWorkflow adds the matching "hide_" prefix.
                if(!file.getName().startsWith("hide")) {
                    workflow.setShownInDropDownByDefault(true);
                }
            } else {
                makeNameUnique(workflow);
            }
            workflows.add(workflow);
        }

        // A single imported workflow always joins the drop-down list.
        if(!sample && workflows.size() == 1) {
            final Workflow singleWorkflow = workflows.get(0);
            addToDropDown(singleWorkflow);
        }
        
        return workflows;
    }

    /**
     * Compares names against all non-deleted workflows, ignoring case, and tries "Name Copy", then
     * "Name Copy 2", "Name Copy 3", and so on. A name that is already free is kept.
     */
    private void makeNameUnique(Workflow workflow) {
        final Set<String> existingNames = new HashSet<String>();
        for (Workflow existingWorkflow : this.workflows) {
            if(existingWorkflow.isDeleted()) {
                continue;
            }
            existingNames.add(existingWorkflow.getName().toLowerCase());
        }
        String baseName = workflow.getName();
        String newName = baseName;
        int c = 1;
        while(existingNames.contains(newName.toLowerCase())) {
            newName = baseName + " Copy";
            if(c > 1) {
                newName += " " + c;
            }
            c++;
        }
        workflow.setName(newName);
    }

    private JButton createExportButton(final WorkflowListModel listModel, final JList jlist) {
        final JButton exportButton = new GButton("Export", IconUtilities.getIcons(new String[] {"export16.png", "export24.png", "export32.png", "export48.png", "export64.png"}).getIcon16());
        exportButton.setToolTipText("Exports the selected workflows so you can share them with other people");
        styleButton(exportButton);

        exportButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int index = jlist.getSelectedIndex();
                int[] indices = jlist.getSelectedIndices();
                // Selected rows are mapped through the list model to positions in workflows before
                // exporting.
                if(index >=0 && index < workflows.size() && indices.length >= 1) {
                    List<Workflow> exportedWorkflows = Arrays.stream(indices).map(listModel::getWorkflowIndex).mapToObj(i -> workflows.get(i)).collect(Collectors.toList());
                    exportWorkflows(exportedWorkflows, null, false);
                }
            }
        });
        return exportButton;
    }

    /**
     * Writes the workflows and the workflows they depend on to a file, asking the user for one if none is given.
     * @param workflows the workflows to export
     * @param requestedFile the file to write to, or null to ask the user
     * @param saveAsSharedWorkflow if true the workflows keep their unique ids
     */
    static void exportWorkflows(List<Workflow> workflows, @Nullable File requestedFile, boolean saveAsSharedWorkflow) {
        if(workflows.isEmpty()) {
            return;
        }
        // The chosen workflows come first, followed by the extra workflows found by
        // withDependencies; when there are extras the user must confirm, and cancelling exports
        // nothing.
        List<Workflow> allWorkflows = withDependencies(workflows);
        int numDeps = allWorkflows.size() - workflows.size();

        if(numDeps > 0) {
            String start = workflows.size() == 1 ? "This workflow " : "These workflows ";
            String numDepsString = numDeps > 1 ? "s" : "";
            boolean exportDependencies = Dialogs.showContinueCancelDialog(start + "depend" + (workflows.size() == 1 ? "s" : "") + " on " +
                            numDeps + " other workflow" + numDepsString + " which will also be exported to the same file.",
                    "Including Dependent Workflow" + numDepsString, null, Dialogs.DialogIcon.INFORMATION);
            if(!exportDependencies) {
                return;
            }
        }
        // The suggested file name is "3 workflows" for three, or the single workflow's name made
        // legal with "_".
        final int workflowsSize = workflows.size();
        final String proposedFileName;
        if(workflowsSize > 1) {
            proposedFileName = workflowsSize + " workflows";
        } else {
            proposedFileName = FileUtilities.getLegalFileName(workflows.get(0).getName(), "_");
        }

        final File file;
        if(requestedFile != null) {
            file = requestedFile;
        } else {
            file = FileUtilities.getUserSelectedSaveFile("Export", "Export Workflow" + (workflowsSize > 1 ? "s" : ""),
                    proposedFileName,
                    ".geneiousWorkflow");
        }

        // A null file, meaning the user cancelled, writes nothing. Each workflow is exported as a
        // copy, with a new id unless saveAsSharedWorkflow is set, and old ids in the finished text
        // are swapped for the new ones, so references between exported workflows stay consistent.
        if(file != null) {
            try {
                final Element root = new Element("geneiousWorkflows");
                Map<String, String> oldToNewMapping = new LinkedHashMap<String, String>();
                for (Workflow workflow : allWorkflows) {
                    final Workflow copyOfWorkflow = new Workflow(workflow);
                    final String originalId = copyOfWorkflow.getUniqueId();
                    if (!saveAsSharedWorkflow) {
                        copyOfWorkflow.assignNewUniqueId();
                    }
                    oldToNewMapping.put(originalId, copyOfWorkflow.getUniqueId());
                    Element element = copyOfWorkflow.toXML();
                    root.addContent(element);
                }
                String output = replaceNames(StringUtilities.formatElementPreserveText(root), oldToNewMapping);
                FileUtilities.writeTextToFile(file, output);
            } catch (IOException e1) {
                ErrorUtilities.a("Can't save file", e1);
            }
        }
    }

    /**
     * The LinkedHashSet keeps the chosen workflows first and lets addDependencies add more without
     * duplicates.
     */
    private static List<Workflow> withDependencies(List<Workflow> workflows) {
        LinkedHashSet<Workflow> allWorkflows = new LinkedHashSet<Workflow>(workflows);
        for (Workflow workflow : workflows) {
            workflow.addDependencies(allWorkflows);
        }
        return new ArrayList<Workflow>(allWorkflows);
    }

    /**
     * Each mapping is applied to the result of the previous one, so one mapping's output can be
     * changed by a later mapping.
     */
    private static String replaceNames(String workflowTextXml, Map<String, String> oldToNewMapping) {
        for(Map.Entry<String, String> oldToNew : oldToNewMapping.entrySet()) {
            workflowTextXml = workflowTextXml.replace(oldToNew.getKey(), oldToNew.getValue());
        }
        return workflowTextXml;
    }

    private JButton createCopyButton(final WorkflowListModel listModel, final JList jlist) {
        final JButton copyButton = new GButton("Copy", StandardIcons.copy.getIcons().getIcon16());
        copyButton.setToolTipText("Duplicates the selected workflow and opens a new window for editing the copy");
        styleButton(copyButton);
        copyButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                copySelected(jlist, listModel);
            }
        });
        return copyButton;
    }

    /**
     * The copy gets no database state, a new id and a unique name before the editor opens. Only a
     * confirmed editor result is added (to the drop-down list, then saved) and selected as the new
     * last row; cancelling discards it.
     */
    private void copySelected(JList jlist, WorkflowListModel listModel) {
        int index = jlist.getSelectedIndex();
        if(index >= 0 && index < listModel.getSize()) {
            Workflow toCopy = workflows.get(listModel.getWorkflowIndex(index));
            final Workflow newWorkflow = new Workflow(toCopy);
            newWorkflow.clearDatabaseState();
            newWorkflow.assignNewUniqueId();
            makeNameUnique(newWorkflow);

            Workflow finalWorkflow = WorkflowEditingDialog.showEditor(newWorkflow, this, workflows, "Copy Workflow", null, null, null);
            if(finalWorkflow != null) {
                this.addWorkflow(finalWorkflow);
                listModel.workflowsAdded(1);
                jlist.setSelectedIndex(listModel.getSize() - 1);
            }
        }
    }

    private JButton createDeleteButton(final WorkflowListModel listModel, final JList jlist) {
        final JButton deleteButton = new GButton("Delete", StandardIcons.delete.getIcons().getIcon16());
        deleteButton.setToolTipText("Deletes the selected workflows");
        styleButton(deleteButton);
        deleteButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int selected = jlist.getSelectedIndex();
                int[] indices = jlist.getSelectedIndices();
                if(selected >= 0 && selected < listModel.getSize() && indices.length >= 1) {
                    Workflow workflow = workflows.get(listModel.getWorkflowIndex(selected));
                    String message = indices.length == 1 ?
                            "Are you sure you want to permanently delete the workflow '" + workflow.getName() + "'?" :
                            "Are you sure you want to permanently delete these " + indices.length + " workflows?";
                    if(Dialogs.showOkCancelDialog(message, indices.length == 1 ? "Delete Workflow?" : "Delete Workflows?", null, Dialogs.DialogIcon.WARNING)) {
                        // The copy is sorted ascending and read from its end, so rows are handled
                        // from the highest down and earlier row numbers stay valid while rows are
                        // removed.
                        int[] descendingOrder = Arrays.copyOf(indices, indices.length);
                        Arrays.sort(descendingOrder);
                        int rangeStart = -1;
                        int rangeEnd = -1;
                        // Walk from the highest index down, removing contiguous ranges from the list model
                        for(int i = 0; i < descendingOrder.length; i++) {
                            int index = descendingOrder[descendingOrder.length - 1 - i];
                            Workflow selectedWorkflow = workflows.get(listModel.getWorkflowIndex(index));
                            // Runs of adjacent rows are removed together. For the selection
                            // {1,2,5}: 5 starts a run, 2 is not 4 so 5..5 is removed and a new run
                            // starts at 2, 1 extends it, and the loop's end removes 1..2.
                            if(index != rangeStart - 1) {
                                if(rangeStart >= 0) {
                                    listModel.removeRange(rangeStart, rangeEnd);
                                }
                                rangeEnd = -1;
                                rangeStart = -1;
                            }
                            if(rangeStart == -1) {
                                rangeEnd = index;
                            }
                            rangeStart = index;

                            // Deleted workflows stay in workflows with the deleted flag set and
                            // are saved, so the deletion reaches every database.
                            selectedWorkflow.setDeleted(true, true);
                            saveWorkflow(selectedWorkflow);
                        }
                        if(rangeStart >= 0) {
                            listModel.removeRange(rangeStart, rangeEnd);
                        }
                        saveMetaData();
                        notifyChanged();
                    }
                }
            }
        });
        return deleteButton;
    }

    private static final Icons eyeIcons = IconUtilities.getIconsFromPrefix("eye");
    private static final Icons closedEyeIcons = IconUtilities.getIconsFromPrefix("closedEye");

    private JButton createShowHideButton(final WorkflowListModel listModel, final JList jlist, final boolean show) {
        final JButton hideOrShowButton;
        if(show) {
            hideOrShowButton = new GButton("Show in Drop-Down List", eyeIcons.getIcon16());
        } else {
            hideOrShowButton = new GButton("Hide from Drop-Down List", closedEyeIcons.getIcon16());
        }
        styleButton(hideOrShowButton);
        hideOrShowButton.setToolTipText( (show ? "Shows" : "Hides") + " the selected workflows in the drop down list in the main " + Geneious.getName() + " window");
        hideOrShowButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                final int selectedIndex = jlist.getSelectedIndex();
                int[] selectedIndices = jlist.getSelectedIndices();
                if (selectedIndex >= 0 && selectedIndex < listModel.getSize() && selectedIndices.length >= 1) {
                    // Every selected workflow is added to or removed from the drop-down ids, and
                    // the result is saved to the metadata straight away.
                    for (int i : selectedIndices) {
                        Workflow workflow = workflows.get(listModel.getWorkflowIndex(i));
                        if(show) {
                            dropDownIds.add(workflow.getUniqueId());
                        } else {
                            dropDownIds.remove(workflow.getUniqueId());
                        }
                    }
                    saveMetaData();
                    notifyChanged();
                    jlist.setSelectedIndices(selectedIndices);
                }
            }
        });
        return hideOrShowButton;
    }

    /**
     * Each selected row swaps with its neighbour. Going up, rows are handled in ascending order,
     * so {2,3} swaps 2 with 1 and then 3 with 2. Going down, the order is reversed so that {2,3}
     * swaps 3 with 4 and then 2 with 3. Either way the block moves by one and stays together.
     */
    private JButton createMoveButton(final WorkflowListModel listModel, final JList jlist, final boolean up) {
        final JButton moveReorderButton = new GButton(up ? "Move Up" : "Move Down", (up ? StandardIcons.upArrow : StandardIcons.downArrow).getIcons().getIcon16());
        moveReorderButton.setToolTipText("Changes the order in which workflows will appear in the drop down list in the main " + Geneious.getName() + " window");
        styleButton(moveReorderButton);
        moveReorderButton.addActionListener(e -> {
            List<Integer> selectedIndices = IntStream.of(jlist.getSelectedIndices()).boxed().collect(Collectors.toList());
            int[] newSelectedIndices = new int[selectedIndices.size()];
            if(!up) {
                Collections.reverse(selectedIndices);
            }
            int newSelectedIndex = 0;
            for (int selectedIndex : selectedIndices) {
                int newIndex = selectedIndex + (up ? -1 : 1);
                listModel.swap(selectedIndex, newIndex);
                newSelectedIndices[newSelectedIndex++] = newIndex;
            }
            jlist.setSelectedIndices(newSelectedIndices);

            saveAndRefresh();
        });
        return moveReorderButton;
    }

    /**
     * Expects ascending indices, as getSelectedIndices returns them; an empty or single-element
     * array counts as contiguous.
     */
    private boolean isContiguous(int[] selectedIndices) {
        for(int i = 0; i < selectedIndices.length - 1; i++) {
            if(selectedIndices[i + 1] != selectedIndices[i] + 1) {
                return false;
            }
        }
        return true;
    }

    private JButton createNewButton(final WorkflowListModel listModel, final JList jlist) {
        final JButton button = new GButton("New Workflow", StandardIcons.plus.getIcons().getIcon16());
        styleButton(button);
        button.setToolTipText("Create a new workflow");
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A new workflow is added only if the editor returns one; it is then appended,
                // selected as the last row and put in the drop-down list.
                Workflow workflow = WorkflowEditingDialog.showEditor(null, WorkflowManager.this, workflows, "Create Workflow", null, null, null);
                if(workflow != null) {
                    addWorkflow(workflow);
                    listModel.workflowsAdded(1);
                    jlist.setSelectedIndex(listModel.getSize() - 1);
                }
            }
        });
        return button;
    }

    /**
     * Three icon columns: 0 shows where the workflow comes from (sample, editable shared, faded
     * read-only shared, or nothing), 1 shows the eye when it is in the drop-down list, and 2 shows
     * the workflow's own icons.
     */
    private void setRenderer(final JList<Workflow> jlist) {
        jlist.setCellRenderer(new IconListRenderer<Workflow>(16, 3) {
            @Override
            public Icons getIcons(Workflow value, int index) {
                if (index == 2) {
                    return value.getIcons();
                } else if (index == 1) {
                    return isInDropDown(value) ? eyeIcons : null;
                } else if (index == 0) {
                    return value.isSample() ? geneiousIcons : value.isShared() ? (value.isReadOnly() ? getGrayedIcons() : personIcons) : null;
                }
                throw new IllegalArgumentException();
            }
            @Override
            public String getString(Workflow value) {
                return value.getLabel();
            }
        });
    }

    /**
     * Double-clicking a selected row runs the edit action with a null event; the edit action does
     * not use its event.
     */
    private void addDoubleClickAction(final JList jlist, final ActionListener actionListener) {
        jlist.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if(e.getClickCount() == 2) {
                    int index = jlist.getSelectedIndex();
                    if(index >= 0) {
                        actionListener.actionPerformed(null);
                    }
                }
            }
        });
    }

    /**
     * One editor window per workflow id, so editing again brings the open window to the front. The
     * editor works on a copy, and a read-only workflow first asks whether to view it or copy it.
     * Each save puts a fresh copy into the list, saves it and re-sorts; closing the editor clears
     * the window entry.
     */
    private ActionListener createEditAction(final WorkflowListModel listModel, final JList jlist) {
        return new ActionListener() {
            final Map<String, Window> openWindows = new LinkedHashMap<String, Window>();

            @Override
            public void actionPerformed(ActionEvent e) {
                int index = jlist.getSelectedIndex();
                if(index >= 0 && index < listModel.getSize()) {
                    int workflowIndex = listModel.getWorkflowIndex(index);
                    final Workflow original = workflows.get(workflowIndex);
                    Window dialog = openWindows.get(original.getUniqueId());
                    if(dialog != null) {
                        dialog.toFront();
                        return;
                    }
                    if(original.isFromNewerVersion()) {
                        Dialogs.showMessageDialog("Sorry, but workflows from later versions of Geneious can't be edited or run.");
                        return;
                    }
                    final Workflow workflowCopy = copyOfWorkflow(original);
                    if(workflowCopy.isReadOnly()) {
                        String message;
                        if(workflowCopy.isSample()) {
                            message = "<html>Workflows bundled with " + Geneious.getName() + " are not editable, but you can still view their contents.<br>Alternatively you can create a copy of this workflow which you can edit.</html>";
                        } else {
                            message = "<html>Workflows shared by other users are not editable, but you can still view their contents.<br>Alternatively you can create a copy of this workflow which you can edit.</html>";
                        }
                        final String option1 = "Create Editable Copy";
                        final String option2 = "View Workflow";
                        final String[] options = new String[] {option2, option1, "Cancel"};
                        Object result = Dialogs.showDialog(
                                new Dialogs.DialogOptions(
                                        options,
                                        "Non-editable Workflow"),
                                message
                        );
                        if(result == option1) {
                            // Choosing the editable copy hands off to copySelected, which opens
                            // its own editor.
                            copySelected(jlist, listModel);
                            return;
                        }
                        if(result != option2) {
                            return;
                        }
                    }
                    final AtomicReference<Workflow> originalAtomic = new AtomicReference<Workflow>(original);
                    final AtomicReference<Window> dialogWindow = new AtomicReference<Window>(null);
                    WorkflowEditingDialog.showEditor(workflowCopy, WorkflowManager.this, workflows, original.isReadOnly() ? "View Workflow" : "Edit Workflow", new Runnable() {
                        @Override
                        public void run() {
                            // The workflow is looked up by id because saveAndRefresh may have
                            // re-sorted the list since the editor opened, and originalAtomic
                            // follows the instance that each save puts in place.
                            int workflowIndex = indexOfWorkflow(originalAtomic.get());
                            if(workflowIndex < 0) {
                                throw new IllegalStateException("Can't find workflow in original list");
                            }
                            // The list gets its own copy, separate from workflowCopy, which the
                            // editor keeps changing.
                            Workflow updatedWorkflow = copyOfWorkflow(workflowCopy);
                            workflows.set(workflowIndex, updatedWorkflow);
                            originalAtomic.set(updatedWorkflow);
                            listModel.fireContentsChanged(0, listModel.getSize());
                            saveWorkflow(workflowCopy);
                            saveAndRefresh();
                        }
                    }, new Runnable() {
                        public void run() {
                            openWindows.remove(original.getUniqueId());
                        }
                    }, dialogWindow);

                    // The window reference given to showEditor is read after it returns and stored
                    // under the original's id.
                    openWindows.put(original.getUniqueId(), dialogWindow.get());
                }
            }
        };
    }

    /**
     * Compares unique ids rather than instances and returns -1 when none matches.
     */
    private int indexOfWorkflow(Workflow workflow) {
        int length = workflows.size();
        for(int i = 0; i < length; i++) {
            if(workflows.get(i).getUniqueId().equals(workflow.getUniqueId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Unlike copySelected, this keeps the source service, database state, origin and sample flag,
     * so the copy stands in for the original.
     */
    private Workflow copyOfWorkflow(Workflow original) {
        Workflow workflowCopy = new Workflow(original);
        workflowCopy.setSourceService(original.getSourceService());
        workflowCopy.copyDatabaseStateFrom(original);
        workflowCopy.setOrigin(original.getOrigin());
        workflowCopy.setSample(original.isSample());
        return workflowCopy;
    }

    /**
     * Carries view row indices, not positions in workflows, and is only accepted by this same
     * list.
     */
    private static class WorkflowIndexTransferable implements Transferable {
        int[] indices;

        WorkflowIndexTransferable(int[] indices) {
            super();
            this.indices = indices;
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[]{indexFlavor};
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return flavor.equals(indexFlavor);
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            if(isDataFlavorSupported(flavor)) {
                return indices;
            }
            throw new UnsupportedFlavorException(flavor);
        }
    }

    /**
     * A DataFlavor built from int[] and a readable name; only WorkflowIndexTransferable offers it
     * and only the list's TransferHandler accepts it.
     */
    private static final DataFlavor indexFlavor = new DataFlavor(int[].class, "WorkflowIndexFlavor");
}

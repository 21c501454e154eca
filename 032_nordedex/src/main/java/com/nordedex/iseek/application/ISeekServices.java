/*
 * Keeps a static registry of top-level writable database services, chooses a primary local one
 * (local and not the clipboard service) as the local database, and tells registered listeners
 * about each addition and removal. Choosing a new local database reloads note types, displayable
 * fields, deleted items and operations, while adding or removing a primary local service starts an
 * agent reload on its own thread. It also runs a one-off document upgrade on a low-priority
 * thread, and can select a viewer in the current database panel by waiting for it. The monitor of
 * writableDatabaseServices guards the service list, the listener list and the auto-select flag,
 * and listeners are always called outside that lock.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.background.BackgroundThread;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.DisplayableFieldsManager;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.common.operations.OperationManager;
import com.nordedex.geneious.common.privateapi.ClipboardAccess;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.NoteTypeStorage;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.doctable.DocumentTablePanel;
import com.nordedex.iseek.gui.AbstractViewersPanel;
import com.nordedex.iseek.gui.SplittableViewersPanel;
import com.nordedex.iseek.standard.agents.AgentManager;
import com.nordedex.utilities.DataLocation;
import com.nordedex.utilities.FilePreferences;
import com.nordedex.utilities.FilePreferencesFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JComponent;

/**
 * The only instance state is the listener given to initialize, which notifyChildServiceAdded and
 * notifyChildServiceRemoved call, so initialize must run first or those calls hit a null field.
 */
public class ISeekServices extends GeneiousService {
    @Override
    public String getName() {
        return "Root";
    }

    @Override
    public String getDescription() {
        return "Contains all services";
    }

    @Override
    public String getHelp() {
        return "";
    }

    @Override
    public Icons getIcons() {
        return null;
    }

    @Override
    public String getUniqueID() {
        return "rootService";
    }

    /**
     * Stays null until a primary local service registers, and is written outside the list lock by
     * setLocalDatabaseService.
     */
    private static WritableDatabaseService localDatabaseService = null;
    /**
     * True while no local database has been chosen; the first primary local registration clears
     * it, and it is set again when the local service is removed and no other primary local
     * remains.
     */
    private static boolean autoSelectLocalDatabase = true;
    /**
     * Besides holding the services, its monitor also guards the listener list and
     * autoSelectLocalDatabase.
     */
    private static final List<WritableDatabaseService> writableDatabaseServices = new ArrayList<WritableDatabaseService>();
    private GeneiousServiceListener serviceListener;

    /** Gets the local database service.
     * @return The local database service
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public static WritableDatabaseService getLocalDatabaseService() {
        // May be null before any primary local service registers; after the local service is
        // unregistered with no replacement it still holds the removed service.
        return localDatabaseService;
    }

    /**
     * Gets a copy of the list of registered services that implement {@link WritableDatabaseService}.
     *
     * @return A list of the services
     */
    public static List<WritableDatabaseService> getWritableDatabaseServices() {
        // Returns a snapshot taken under the lock, so callers can iterate while other threads
        // register or unregister.
        synchronized (writableDatabaseServices) {
            return new ArrayList<WritableDatabaseService>(writableDatabaseServices);
        }
    }

    /**
     * Guarded by the writableDatabaseServices monitor rather than by its own.
     */
    private static List<PluginUtilities.WritableDatabaseServicesListener> writableDatabaseServicesListeners = new ArrayList<PluginUtilities.WritableDatabaseServicesListener>();

    public static void addWritableDatabaseServicesListener(PluginUtilities.WritableDatabaseServicesListener listener) {
        synchronized (writableDatabaseServices) {
            writableDatabaseServicesListeners.add(listener);
        }
    }

    public static void removeWritableDatabaseServicesListener(PluginUtilities.WritableDatabaseServicesListener listener) {
        synchronized (writableDatabaseServices) {
            writableDatabaseServicesListeners.remove(listener);
        }
    }

    /**
     * Uses the listener from initialize.
     */
    public void notifyChildServiceAdded(GeneiousService service) {
        serviceListener.childServiceAdded(service);
    }


    /**
     * Registers a service with the root service.
     * @param service the service to register
     */
    public static void registerService(GeneiousService service) {
        // Non-writable services are ignored, and so are writable services whose parent is also
        // writable. There is no duplicate check, so registering the same service twice adds it
        // twice and notifies listeners twice.
        if (service instanceof WritableDatabaseService && !(service.getParentService() instanceof WritableDatabaseService)) {
            // only top-level writable database services are registered
            WritableDatabaseService logicalService = (WritableDatabaseService)service;
            boolean setAsLocalService = false;
            List<PluginUtilities.WritableDatabaseServicesListener> listeners;
            synchronized (writableDatabaseServices) {
                writableDatabaseServices.add(logicalService);
                // The test and the clearing happen under one lock, so when two primary local
                // services register at once only one becomes the local database.
                if(autoSelectLocalDatabase && isPrimaryLocal(logicalService)) {
                    setAsLocalService = true;
                    autoSelectLocalDatabase = false;
                }
                // Copying the listeners lets them add or remove listeners during the callback
                // without changing the list being iterated, and keeps the lock free while they
                // run.
                listeners = new ArrayList<PluginUtilities.WritableDatabaseServicesListener>(writableDatabaseServicesListeners);
            }

            // listeners are notified outside of the synchronized block
            for (PluginUtilities.WritableDatabaseServicesListener listener : listeners) {
                listener.serviceAdded(logicalService);
            }
            if(setAsLocalService) {
                // The local database switches only after listeners have been told about the new
                // service.
                setLocalDatabaseService(logicalService);
            }
            // Runs for every primary local registration, not only for the one chosen as the local
            // database.
            if (isPrimaryLocal(logicalService)) {
                reloadAgents();
            }
        }
    }

    /**
     * Also writes a debug line each time the answer is false, so every call may log.
     */
    private static boolean isPrimaryLocal(WritableDatabaseService service) {
        boolean primaryLocal = service.isLocal() && !ClipboardAccess.isClipboardService((GeneiousService) service);
        if (!primaryLocal) {
            ActivityLog.debug("Not considering " + service.getFolderName() + " as primary local database.");
        }
        return primaryLocal;
    }

    /**
     * Null services are ignored. Without an existing preferences file, or when the creating
     * version is known, the data is new, so the current document version is recorded and flushed.
     * Otherwise a background upgrade runs unless that version is already recorded.
     */
    public static void upgradeDocumentsIfNeeded(final WritableDatabaseService service) {
        if(service == null) {
            return;
        }
        final Preferences preferences = FilePreferences.getRootPreferences();
        final String upgradeDoneFor = "documentVersionUpgradeDoneFor";
        final String doneVersion = preferences.get(upgradeDoneFor, "");
        final boolean successfullyFoundAndLoadedFromExistingUserRootPreferencesFile = FilePreferencesFactory.isSuccessfullyFoundAndLoadedFromExistingUserRootPreferencesFile();
        final String createdVersion = DataLocation.getCreatingVersion();
        if (successfullyFoundAndLoadedFromExistingUserRootPreferencesFile && createdVersion == null) {
            // the upgrade is needed unless it was already done for the current document version
            if(doneVersion.equals(AnnotatedDocumentImplementation.getCurrentVersion())) {
                return;
            }
            ActivityLog.info("doing document upgrade now");
            // When the build cannot upgrade, this throws on the caller's thread before any worker
            // thread starts.
            if(!AppBuild.supportsDocumentUpgrade()) {
                throw new IllegalStateException("This should only happen if you are upgrading from a Geneious data folder that was last used in version 4.5 (from early 2009) " +
                        "or earlier. i.e. never for developers unless you are testing really old stuff. doneVersion=" + doneVersion + ". " +
                        "This can also happen if you start up a version of Geneious prior to 6.0 on an empty database and shut it down immediately after " +
                        "startup before it has finished this document upgrade check code.");
            }

            // The worker runs at minimum priority so the application stays usable while documents
            // are rewritten.
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    final AtomicBoolean complete = new AtomicBoolean(false);
                    // wait until the background thread has run this task before modifying the database
                    BackgroundThread.invokeLater(new Runnable() {
                        public void run() {
                            complete.set(true);
                        }
                    });
                    while (!complete.get()) {
                        ThreadUtilities.sleep(1000);
                    }
                    String message = "Your documents are being upgraded to " + AppBuild.getVersion() + ".<br><b>You may continue to use " + AppBuild.getApplicationName() + " while this is happening</b>.";
                    ProgressFrame frame = new ProgressFrame("Upgrading documents", message);
                    frame.setCancelButtonLabel("Hide");
                    Map<String, Object> options = new HashMap<String, Object>();
                    options.put("includeSubfolders", true);
                    BasicSearchQuery query = Query.Factory.createExtendedQuery("", options);
                    // The total is passed to the callback so it can report progress against it.
                    final int totalNumber = service.getDocumentCount(true);
                    ActivityLog.info("Upgrading " + totalNumber + " documents");
                    // The version is recorded before retrieval begins, so a failed or interrupted
                    // retrieval still counts as done and does not rerun. It is not flushed here,
                    // unlike the else branch.
                    preferences.put(upgradeDoneFor, AnnotatedDocumentImplementation.getCurrentVersion());
                    // The callback receives the enclosing Runnable as its first argument, plus the
                    // total, message and frame it uses to report progress.
                    DocumentUpgradeCallback accumulator = new DocumentUpgradeCallback(this, totalNumber, message, frame);
                    try {
                        service.retrieve(query, accumulator, new URN[0]);
                    } catch (DatabaseServiceException e) {
                        // A retrieval failure is only printed, and the frame is still marked
                        // complete and the finish still logged.
                        e.printStackTrace();
                    }
                    frame.setComplete();
                    ActivityLog.info("Finished upgrade");
                }
            }, "Upgrade documents");
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        } else {
            // Recording the current version here stops a later call from treating this data as
            // needing an upgrade.
            ActivityLog.debug("successfullyFoundAndLoadedFromExistingUserRootPreferencesFile=" + successfullyFoundAndLoadedFromExistingUserRootPreferencesFile + " geneiousVersionThatCreatedThisDataDirectoryIfKnown=" + createdVersion);
            preferences.put(upgradeDoneFor, AnnotatedDocumentImplementation.getCurrentVersion());
            try {
                preferences.flush();
            } catch (BackingStoreException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unregisters a service from the root service.
     * @param service the service to unregister
     */
    public static void unregisterService(GeneiousService service) {
        // Unlike registerService there is no parent check, but only services that are actually in
        // the list lead to any action.
        if (service instanceof WritableDatabaseService) {
            WritableDatabaseService logicalService = (WritableDatabaseService)service;
            boolean notified = false;
            WritableDatabaseService newLocal = null;
            List<PluginUtilities.WritableDatabaseServicesListener> listeners = Collections.emptyList();
            synchronized (writableDatabaseServices) {
                // Removing a service that was never registered leaves the listeners uncalled and
                // the agents untouched.
                if (writableDatabaseServices.remove(logicalService)) {
                    if(localDatabaseService == logicalService) {
                        // The replacement is the first remaining primary local service in
                        // registration order.
                        for (int j = 0; j < writableDatabaseServices.size(); j++) {
                            if(isPrimaryLocal(writableDatabaseServices.get(j))) {
                                newLocal = writableDatabaseServices.get(j);
                                break;
                            }
                        }
                        // With no replacement, auto-selection turns back on so the next primary
                        // local registration becomes the local database. localDatabaseService is
                        // left unchanged until then.
                        if(newLocal == null) {
                            autoSelectLocalDatabase = true;
                        }
                    }
                    notified = true;
                    listeners = new ArrayList<PluginUtilities.WritableDatabaseServicesListener>(writableDatabaseServicesListeners);
                }
            }
            // The new local database is set before listeners hear of the removal.
            if(newLocal != null) {
                setLocalDatabaseService(newLocal);
            }
            for (PluginUtilities.WritableDatabaseServicesListener listener : listeners) {
                listener.serviceRemoved(logicalService);
            }
            // Only a service that was actually removed triggers an agent reload.
            if (notified && isPrimaryLocal(logicalService)) {
                reloadAgents();
            }
        }
    }

    /**
     * Not synchronized; the field is assigned first so the dependants reinitialized next already
     * see the new service.
     */
    private static void setLocalDatabaseService(WritableDatabaseService service) {
        ActivityLog.debug("Setting localDatabaseService to " + service.getFolderName());
        localDatabaseService = service;
        ISeekServices.initializeLocalDatabaseDependants();
    }

    /**
     * Note types are reloaded before getAllNoteTypes reads them; the numbered debug lines mark how
     * far initialization got.
     */
    public static void initializeLocalDatabaseDependants() {
        ActivityLog.debug("initializeLocalDatabaseDependants.1");
        NoteTypeStorage.getNoteTypeStorage().reloadNoteTypes();
        ActivityLog.debug("initializeLocalDatabaseDependants.2");
        DocumentNoteUtilities.getAllNoteTypes();
        ActivityLog.debug("initializeLocalDatabaseDependants.3");
        DisplayableFieldsManager.reload();
        DeletedItemsManager.initialize();

        OperationManager.initialize();
    }

    /**
     * True while a reload thread is waiting for service initialization.
     */
    private static final AtomicBoolean agentReloadRunning = new AtomicBoolean(false);
    /**
     * Reloads the agents on a new thread once service initialization has completed.
     */
    public static void reloadAgents() {
        // Every call starts a thread, but one that finds another already waiting exits at once.
        // The flag is cleared after the wait and before AgentManager.reset, so a call made during
        // the reset starts another wait and reset.
        new Thread("Start/reload agents") {
            public void run() {
                if(agentReloadRunning.getAndSet(true)) {
                    return;
                }
                ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
                agentReloadRunning.set(false);
                ActivityLog.debug("performing agent reload now");
                AgentManager.reset();
            }
        }.start();
    }

    public void notifyChildServiceRemoved(GeneiousService service) {
        serviceListener.childServiceRemoved(service);
    }

    /**
     * Must run before either notify method, since both call the stored listener.
     */
    public void initialize(GeneiousServiceListener listener) {
        this.serviceListener = listener;
    }

    /**
     * Selects a viewer in the selected database service panel after expanding the viewer and loading all documents,
     * and returns the viewer component.
     *
     * @param viewerId the viewer to select
     * @return The viewer, or null if the selected service panel is not a database service panel.
     */
    public static JComponent selectViewer(final String viewerId) {
        // If the selected panel is not a DatabaseServicePanel this returns null at once. Otherwise
        // the calling thread polls every 100 ms until the deferred task has run, so it must not be
        // the thread that runs that task.
        ServicePanel servicePanel = ServiceRegistry.getHost().getSelectedServicePanel();
        final AtomicReference<JComponent> result = new AtomicReference<JComponent>();
        if (servicePanel instanceof DatabaseServicePanel) {
            DocumentTablePanel documentTablePanel = ((DatabaseServicePanel)servicePanel).getDocumentTablePanel();
            final SplittableViewersPanel viewersPanel = documentTablePanel.getViewersPanel();
            final AtomicBoolean finished = new AtomicBoolean(false);
            documentTablePanel.invokeAfterExpandingViewerAndLoadingAllDocuments(new Runnable() {
                    public void run() {
                        // The result is whatever setSelectedViewer returns; finished is set after
                        // it, so the caller never reads result before it is stored.
                        result.set(((AbstractViewersPanel) viewersPanel).setSelectedViewer(viewerId));
                        finished.set(true);
                    }
                });
            while (!finished.get()) {
                ThreadUtilities.sleep(100);
            }
        }
        return result.get();
    }

}

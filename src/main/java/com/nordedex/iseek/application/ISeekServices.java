/*
 * Keeps a process-wide registry of writable database services and chooses one local, non-secondary
 * service as the primary local database, re-initialising note types, displayable fields,
 * operations and recent history whenever that choice changes. registerService and
 * unregisterService update the shared list under its monitor and copy the listener list there,
 * then notify listeners, switch the primary database and schedule agent reloads outside the lock.
 * upgradeDocumentsIfNeeded runs at most one background pass over a service's documents per
 * document version string, recorded in root preferences. The instance acts as the root service and
 * forwards child add and remove events to the listener given to initialize, which must be called
 * first. selectViewer blocks its caller until the selected panel has switched viewer.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.locks.FileLockWaiter;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.DisplayableFieldsManager;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.ServicePanelManager;
import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.common.logging.ApplicationLog;
import com.nordedex.geneious.common.operations.AllOperationsPluginInitializer;
import com.nordedex.geneious.common.privateapi.PrivateServiceUtilities;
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
import com.nordedex.geneious.publicapi.plugin.PluginUtilities.WritableDatabaseServicesListener;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.globalSearch.RecentHistory;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.doctable.DocumentTablePanel;
import com.nordedex.iseek.gui.AbstractViewersPanel;
import com.nordedex.iseek.gui.SplittableViewersPanel;
import com.nordedex.iseek.standard.agents.AgentReloader;
import com.nordedex.utilities.DataDirectoryInfo;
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
 * The root service
 */
public class ISeekServices extends GeneiousService {

    /**
     * Assigned only by initialize; notifyChildServiceAdded and notifyChildServiceRemoved
     * dereference it, so calling them before initialize throws NullPointerException.
     */
    private GeneiousServiceListener serviceListener;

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
     * Assigned only through setLocalDatabaseService and read without any lock.
     */
    private static WritableDatabaseService localDatabaseService = null;
    /**
     * True while no primary local database has been adopted; registerService clears it when it
     * adopts a candidate, and unregisterService sets it again when the primary is removed with no
     * replacement. Accessed under the writableDatabaseServices monitor.
     */
    private static boolean needsPrimaryDatabase = true;
    /**
     * Its monitor also guards writableDatabaseListeners and needsPrimaryDatabase. Kept in
     * registration order, which unregisterService relies on when choosing a replacement primary.
     */
    private static final List<WritableDatabaseService> writableDatabaseServices = new ArrayList<WritableDatabaseService>();

    /**
     * @return The local database service or <code>null</code> if it does not exist
     */
    public static WritableDatabaseService getLocalDatabaseService() {
        return localDatabaseService;
    }

    /**
     * Same as {@link #getLocalDatabaseService()}: the primary local database, or null before it exists.
     */
    public static WritableDatabaseService getPrimaryLocalDatabase() {
        return localDatabaseService;
    }

    public static List<WritableDatabaseService> getWritableDatabaseServices() {
        // Returns a snapshot copy, so callers can iterate without holding the lock and later
        // registrations do not appear in it.
        synchronized (writableDatabaseServices) {
            return new ArrayList<WritableDatabaseService>(writableDatabaseServices);
        }
    }

    /**
     * Guarded by the writableDatabaseServices monitor, not its own, so listener changes are
     * ordered with the snapshots taken during registration. A listener added twice is notified
     * twice, and remove drops one occurrence.
     */
    private static List<WritableDatabaseServicesListener> writableDatabaseListeners = new ArrayList<WritableDatabaseServicesListener>();

    public static void addWritableDatabaseServicesListener(WritableDatabaseServicesListener listener) {
        synchronized (writableDatabaseServices) {
            writableDatabaseListeners.add(listener);
        }
    }

    public static void removeWritableDatabaseServicesListener(WritableDatabaseServicesListener listener) {
        synchronized (writableDatabaseServices) {
            writableDatabaseListeners.remove(listener);
        }
    }

    public void notifyChildServiceAdded(GeneiousService newService) {
        serviceListener.childServiceAdded(newService);
    }

    /** Adds the service (same as {@link #notifyChildServiceAdded}). */
    public synchronized void addService(GeneiousService service) {
        notifyChildServiceAdded(service);
    }

    /** Removes the service (same as {@link #notifyChildServiceRemoved}). */
    public void removeService(GeneiousService service) {
        notifyChildServiceRemoved(service);
    }

    public static void registerService(GeneiousService service) {
        // Only top-level writable services are tracked: anything not writable, or writable but
        // nested under another writable service, returns at once. There is no duplicate check, so
        // registering a service twice lists it twice.
        if(!(service instanceof WritableDatabaseService) || service.getParentService() instanceof WritableDatabaseService) {
            return;
        }
        WritableDatabaseService writableService = (WritableDatabaseService)service;
        boolean notifyDatabaseInitialization = false;
        List<WritableDatabaseServicesListener> listeners;
        synchronized (writableDatabaseServices) {
            writableDatabaseServices.add(writableService);
            // Only the first local candidate while the flag is set becomes primary. Example:
            // remote R registers, then local L1, then local L2; R is listed only, L1 becomes
            // primary and clears the flag, and L2 is listed but does not replace L1.
            if(needsPrimaryDatabase && isPrimaryLocalCandidate(writableService)) {
                notifyDatabaseInitialization = true;
                needsPrimaryDatabase = false;
            }
            // Listeners are copied inside the lock and called outside it, so a callback can
            // register services or change listeners without ConcurrentModificationException or
            // holding the monitor.
            listeners = new ArrayList<WritableDatabaseServicesListener>(writableDatabaseListeners);
        }
        for (WritableDatabaseServicesListener listener : listeners) {
            listener.serviceAdded(writableService);
        }
        if(notifyDatabaseInitialization) {
           // Runs after listeners have heard of the service, on the calling thread, and outside
           // the lock because it calls into several other subsystems.
           setLocalDatabaseService(writableService);
        }
        // A reload is scheduled for every local candidate, including ones that did not become
        // primary, such as L2 in the example above.
        if(isPrimaryLocalCandidate(writableService)) {
            scheduleAgentReload();
        }
    }

    /**
     * Some local database services are not the main database which we want to load.
     * @param service The service to consider
     * @return true if this service should be initialized as the primary local database.
     */
    private static boolean isPrimaryLocalCandidate(WritableDatabaseService service) {
        // Logs each rejection at debug level, so one service can be logged several times since
        // this check is repeated during registration and removal.
        boolean isPrimaryCandidate = service.isLocal() && !PrivateServiceUtilities.isSecondaryLocalService((GeneiousService)service);
        if(!isPrimaryCandidate) {
            ApplicationLog.debug("Not considering "+service.getFolderName() + " as primary local database.");
        }
        return isPrimaryCandidate;
    }

    public static void upgradeDocumentsIfNeeded(final WritableDatabaseService service) {
        if(service == null) {
            return;
        }
        final Preferences preferences = FilePreferences.getRootPreferences();
        final String doneVersionKey = "documentVersionUpgradeDoneFor";
        final String doneVersion = preferences.get(doneVersionKey, "");
        boolean successfullyFoundAndLoadedFromExistingUserRootPreferencesFile = FilePreferencesFactory.isSuccessfullyFoundAndLoadedFromExistingUserRootPreferencesFile();
        final String geneiousVersionThatCreatedThisDataDirectoryIfKnown = DataDirectoryInfo.getVersionThatCreatedDataDirectoryIfKnown();
        // A preferences file not loaded from an existing one, or a data directory that records its
        // creating version, counts as needing no upgrade; the current version is stored and
        // flushed so later calls take the same shortcut.
        if(!successfullyFoundAndLoadedFromExistingUserRootPreferencesFile || geneiousVersionThatCreatedThisDataDirectoryIfKnown != null) {
            // No upgrade is needed here, so record the current version as already upgraded
            ApplicationLog.debug("successfullyFoundAndLoadedFromExistingUserRootPreferencesFile="+ successfullyFoundAndLoadedFromExistingUserRootPreferencesFile + " geneiousVersionThatCreatedThisDataDirectoryIfKnown=" + geneiousVersionThatCreatedThisDataDirectoryIfKnown);
            preferences.put(doneVersionKey, AnnotatedDocumentImplementation.getVersionString());
            try {
                preferences.flush();
            } catch (BackingStoreException e) {
                e.printStackTrace();
            }
            return;
        }
        // The empty default means existing preferences with no recorded version always start an
        // upgrade; a matching recorded version skips everything.
        if (!doneVersion.equals(AnnotatedDocumentImplementation.getVersionString())) {
            ApplicationLog.info("doing document upgrade now");

            // Thrown on the caller's thread before any upgrade thread is started.
            if(!ApplicationInfo.isDocumentUpgradeAllowed()) {
                throw new IllegalStateException("This should only happen if you are upgrading from a Geneious data folder that was last used in version 4.5 (from early 2009) or earlier. i.e. never for developers unless you are testing really old stuff. doneVersion=" + doneVersion + ". This can also happen if you start up a version of Geneious prior to 6.0 on an empty database and shut it down immediately after startup before it has finished this document upgrade check code.");
            }

            Runnable upgrader = new Runnable() {
                public void run() {
                    // The callback may run on another thread, hence the AtomicBoolean; the loop
                    // polls once a second until all file locks are reported finished.
                    AtomicBoolean fileLocksFinished = new AtomicBoolean(false);
                    FileLockWaiter.invokeWhenFinished(new Runnable() {
                        @Override
                        public void run() {
                            fileLocksFinished.set(true);
                        }
                    });
                    while (!fileLocksFinished.get()) {
                        ThreadUtilities.sleep(1000);
                    }
                    final String description = "Your documents are being upgraded to "+ApplicationInfo.getVersionedName()+".<br><b>You may continue to use "+ ApplicationInfo.getApplicationName() + " while this is happening</b>.";
                    final ProgressFrame frame = new ProgressFrame("Upgrading documents", description);
                    frame.setCancelButtonLabel("Hide");
                    Map<String, Object> options = new HashMap<String, Object>();
                    options.put("includeSubfolders", true);
                    // Empty search text with includeSubfolders set; the query, the callback and an
                    // empty URN array are what retrieve receives below.
                    BasicSearchQuery query = Query.Factory.createExtendedQuery("", options);
                    // The count is passed to the progress callback, and true is passed as the
                    // getDocumentCount argument.
                    int count = service.getDocumentCount(true);
                    ApplicationLog.info("Upgrading "+count+" documents");
                    // The done key is set before retrieval, so a DatabaseServiceException, which
                    // is only printed, leaves it set; it is not flushed here.
                    preferences.put(doneVersionKey, AnnotatedDocumentImplementation.getVersionString());
                    UpgradeProgressCallback callback = new UpgradeProgressCallback(count, description, frame);
                    try {
                        service.retrieve(query, callback, new URN[0]);
                    } catch (DatabaseServiceException e) {
                        e.printStackTrace();
                    }
                    // Reached whether or not retrieval threw, so the progress frame is always
                    // marked complete.
                    frame.setComplete();
                    ApplicationLog.info("Finished upgrade");
                }
            };
            Thread t = new Thread(upgrader, "Upgrade documents");
            // The caller returns as soon as the thread starts; minimum priority lets the upgrade
            // yield to other threads.
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
        }
    }


    public static void unregisterService(GeneiousService service) {
        if(!(service instanceof WritableDatabaseService)) {
            return;
        }
        WritableDatabaseService writableService = (WritableDatabaseService)service;
        boolean serviceRemoved = false;
        WritableDatabaseService newLocalDatabase = null;
        List<WritableDatabaseServicesListener> listeners = Collections.emptyList();
        synchronized(writableDatabaseServices) {
            // Removing a service that is not listed does nothing: no listeners run and no reload
            // is scheduled.
            if(writableDatabaseServices.remove(writableService)) {
                if(localDatabaseService == writableService) {
                    // See if we can find a new local database service to use
                    for (int i = 0; i < writableDatabaseServices.size(); i++) {
                        if (isPrimaryLocalCandidate(writableDatabaseServices.get(i))) {
                            newLocalDatabase = writableDatabaseServices.get(i);
                            break;
                        }
                    }
                    if (newLocalDatabase == null) {
                        needsPrimaryDatabase = true;
                    }
                }
                serviceRemoved = true;
                listeners = new ArrayList<WritableDatabaseServicesListener>(writableDatabaseListeners);
            }
        }

        // The replacement primary is installed before listeners hear of the removal.
        if(newLocalDatabase != null) {
            setLocalDatabaseService(newLocalDatabase);
        }

        for (WritableDatabaseServicesListener listener : listeners) {
            listener.serviceRemoved(writableService);
        }

        // serviceRemoved guards this, so only a service that was really listed triggers a reload.
        if(serviceRemoved && isPrimaryLocalCandidate(writableService)) {
            scheduleAgentReload();
        }
    }

    private static void setLocalDatabaseService(WritableDatabaseService newLocalDatabase) {
        ApplicationLog.debug("Setting localDatabaseService to "+newLocalDatabase.getFolderName());
        localDatabaseService = newLocalDatabase;
        // The field is assigned first so the dependants re-initialised below see the new database.
        initializeLocalDatabaseDependants();
    }

    public static void initializeLocalDatabaseDependants() {
        // Runs synchronously on the caller's thread; the numbered debug lines mark progress
        // through the steps.
        ApplicationLog.debug("initializeLocalDatabaseDependants.1");
        NoteTypeStorage.getNoteTypeStorage().reloadNoteTypes();
        ApplicationLog.debug("initializeLocalDatabaseDependants.2");
        DocumentNoteUtilities.getAllNoteTypes();
        ApplicationLog.debug("initializeLocalDatabaseDependants.3");
        DisplayableFieldsManager.reload();
        DisplayableFieldsInitializer.initialize();
        AllOperationsPluginInitializer.initialize();
        ReferenceFeaturesInitializer.start2();
        RecentHistory.clearCurrent();
    }


    /**
     * Set while an agent reload is waiting for service initialization to complete.
     */
    private static final AtomicBoolean agentReloadPending = new AtomicBoolean(false);
    /**
     * Each call starts a thread, but getAndSet lets only one wait at a time; calls arriving while
     * one waits exit at once, so a burst of registrations gives one reload. The flag is cleared
     * before reloading, so a call made during the reload schedules another.
     */
    public static void scheduleAgentReload() {
        new Thread("Start/reload agents") {
            @Override
            public void run() {
                if(agentReloadPending.getAndSet(true)) {
                    return;
                }

                // Blocks this background thread, not the caller, until service initialisation has
                // completed.
                ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
                agentReloadPending.set(false);
                ApplicationLog.debug("performing agent reload now");
                AgentReloader.reload();
            }
        }.start();
    }

    public void notifyChildServiceRemoved(GeneiousService oldService) {
        serviceListener.childServiceRemoved(oldService);
    }

    public void initialize(GeneiousServiceListener serviceListener) {
        this.serviceListener = serviceListener;
    }

    /**
     * @param viewerName The name of the viewer to select
     * @return A panel with all of the selected viewer components.  <code>null</code> if not successful
     */
    public static JComponent selectViewer(final String viewerName) {
        // If the selected panel is not a DatabaseServicePanel, null is returned without waiting.
        ServicePanel selectedServicePanel = ServicePanelManager.getInstance().getSelectedServicePanel();
        AtomicReference<JComponent> viewerComponent = new AtomicReference<JComponent>();
        if(selectedServicePanel instanceof DatabaseServicePanel) {
            DocumentTablePanel dtp = ((DatabaseServicePanel) selectedServicePanel).getDocumentTablePanel();
            final SplittableViewersPanel viewersPanel = dtp.getViewersPanel();
            final AtomicBoolean done = new AtomicBoolean(false);
            // The runnable runs after the viewer is expanded and all documents are loaded; the
            // AtomicReference and AtomicBoolean carry its result and completion back to this
            // thread.
            dtp.invokeAfterExpandingViewerAndLoadingAllDocuments(new Runnable() {
                public void run() {
                    viewerComponent.set(((AbstractViewersPanel) viewersPanel).setSelectedViewer(viewerName));
                    done.set(true);
                }
            });
            // Polls every 100 ms until the runnable has run, then returns whatever
            // setSelectedViewer produced, which may be null.
            while(!done.get()) {
                ThreadUtilities.sleep(100);
            }
        }
        return viewerComponent.get();
    }
}

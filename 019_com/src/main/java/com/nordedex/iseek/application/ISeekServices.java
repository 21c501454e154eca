/*
 * Acts as the root GeneiousService: it hands child additions and removals to the listener given in
 * initialize, and it keeps a static registry of top-level writable databases, one of which is
 * primary. potentiallyAddToLocalDatabases and potentiallyRemoveFromLocalDatabases change the
 * registry while holding the localDatabaseServices lock. They notify listeners from a copy taken
 * outside that lock, move the primary role when needed, and restart agents on a background thread.
 * documentUpgradeCheck starts a low-priority thread that retrieves every document of a database
 * behind a progress window, at most once per document version recorded in preferences.
 * selectViewer blocks until the selected database panel has loaded, then switches its viewer tab.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.DisplayableFieldsManager;
import com.nordedex.core.services.ServiceManager;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.NoteTypeStorage;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities.WritableDatabaseServicesListener;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.doctable.DocumentTablePanel;
import com.nordedex.iseek.gui.DefaultDocumentPanel;
import com.nordedex.iseek.standard.agents.AgentStore;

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

import org.virion.jam.util.SimpleListener;

import unnamed.ListenerManager;
import unnamed.PreferenceTools;

/**
 * Root service that contains all services and keeps track of the local databases.
 */
public class ISeekServices extends GeneiousService {
    /**
     * Set by initialize; addService and removeService dereference it, so initialize must be called
     * before either of them.
     */
    private GeneiousServiceListener listener;

    /** {@inheritDoc} */
    @Override
    public String getName() {
        return "Root";
    }

    /** {@inheritDoc} */
    @Override
    public String getDescription() {
        return "Contains all services";
    }

    /** {@inheritDoc} */
    @Override
    public String getHelp() {
        return "";
    }

    /** {@inheritDoc} */
    @Override
    public Icons getIcons() {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public String getUniqueID() {
        return "rootService";
    }

    /**
     * Changed only through setPrimaryLocalDatabaseService; read here without taking the
     * localDatabaseServices lock.
     */
    private static WritableDatabaseService localDatabaseService = null;
    /**
     * Stays true until a database other than "SearchResults" is added and made primary. It becomes
     * true again when the primary is removed and no non-"SearchResults" database remains, so the
     * next added database takes over.
     */
    private static boolean assignNextDatabaseAsPrimaryOne = true;

    /**
     * Its monitor also guards localDatabaseServicesListeners and assignNextDatabaseAsPrimaryOne.
     */
    private static final List<WritableDatabaseService> localDatabaseServices = new ArrayList<WritableDatabaseService>();

    /**
     * @return the primary local database, or null if none has been assigned yet.
     */
    public static WritableDatabaseService getLocalDatabaseService() {
        return localDatabaseService;
    }

    /**
     * Returns a snapshot taken under the lock, so callers can iterate it while databases are being
     * added or removed.
     */
    public static List<WritableDatabaseService> getLocalDatabaseServices() {
        synchronized (localDatabaseServices) {
            return new ArrayList<WritableDatabaseService>(localDatabaseServices);
        }
    }

    /**
     * Guarded by the localDatabaseServices monitor, not by its own. Being an ArrayList, a listener
     * added twice is notified twice.
     */
    private static List<PluginUtilities.WritableDatabaseServicesListener> localDatabaseServicesListeners =
            new ArrayList<PluginUtilities.WritableDatabaseServicesListener>();

    public static void addLocalDatabaseSevicesListener(PluginUtilities.WritableDatabaseServicesListener listener) {
        synchronized (localDatabaseServices) {
            localDatabaseServicesListeners.add(listener);
        }
    }

    public static void removeLocalDatabaseSevicesListener(PluginUtilities.WritableDatabaseServicesListener listener) {
        synchronized (localDatabaseServices) {
            localDatabaseServicesListeners.remove(listener);
        }
    }

    /**
     * Adds the service.
     *
     * @param service the service
     */
    public synchronized void addService(GeneiousService service) {
        // The root holds no child list of its own; it only forwards to the listener.
        listener.childServiceAdded(service);
    }

    /**
     * Tracks only top-level writable databases. A writable service whose parent is also a
     * WritableDatabaseService is skipped, and so are services that are not writable.
     */
    public static void potentiallyAddToLocalDatabases(GeneiousService service) {
        if (service instanceof WritableDatabaseService && !(service.getParentService() instanceof WritableDatabaseService)) {
            WritableDatabaseService storage = (WritableDatabaseService)service;
            boolean shouldInitialize = false;

            List<WritableDatabaseServicesListener> localDatabaseServicesListenersCopy;
                                                                                                        
            synchronized (localDatabaseServices) {
                localDatabaseServices.add(storage);
                // "SearchResults" is listed but never made primary here; only the first other
                // database that arrives while the flag is set becomes primary.
                if (assignNextDatabaseAsPrimaryOne && !("SearchResults".equals(service.getUniqueID()))) {
                    shouldInitialize = true;
                    assignNextDatabaseAsPrimaryOne = false;
                }
                // Listeners are copied under the lock and called after it is released, so a
                // listener can add or remove listeners without deadlocking.
                localDatabaseServicesListenersCopy = new ArrayList<WritableDatabaseServicesListener>(localDatabaseServicesListeners);
            }
            for(WritableDatabaseServicesListener listener : localDatabaseServicesListenersCopy) {
                listener.serviceAdded(storage);
            }
            // The primary is assigned outside the lock, after the listeners are told, because it
            // reloads note types and displayable fields.
            if (shouldInitialize) {
                setPrimaryLocalDatabaseService(storage);
            }
            // Agents are reloaded for each top-level writable database that is added.
            reloadAgents();
        }
    }

    /**
     * On a clean install the current document version is stored and flushed, and nothing is
     * retrieved. If the stored version already equals the current one, the method returns.
     * Otherwise it starts the upgrade thread and returns at once.
     */
    public static void documentUpgradeCheck(final WritableDatabaseService service) {
        final Preferences prefs = PreferenceTools.getDocumentUpgradeCheckPreferences();
        String lastDocumentVersionUpgradeDoneFor = prefs.get("documentVersionUpgradeDoneFor", "");
        if (PrivateApiUtilities.isCleanInstall()) {
            Logs.temp("Clean install");
            prefs.put("documentVersionUpgradeDoneFor", AnnotatedDocumentImplementation.documentVersion());
            try {
                // Writes the version to the backing store at once; a failure is only printed.
                prefs.flush();
            } catch (BackingStoreException e) {
                e.printStackTrace();
            }
            return;
        }


        if (lastDocumentVersionUpgradeDoneFor.equals(AnnotatedDocumentImplementation.documentVersion())) {
            //don't need to do the upgrade if we already have been upgraded
            return;
        }

        Runnable runnable = new Runnable() {
            public void run() {
                // Polls once a second until the SimpleListener registered with ListenerManager has
                // fired at least once.
                AtomicBoolean newPreferencesInitialized = new AtomicBoolean(false);
                ListenerManager.addListener(new SimpleListener() {
                    public void objectChanged() {
                        newPreferencesInitialized.set(true);
                    }
                });

                while(!newPreferencesInitialized.get()) {
                    ThreadUtilities.sleep(1000);
                }

                String progressMessage =
                        "Your documents are being upgraded to " + Program.nameAndVersion() + ".<br>" +
                                "<b>You may continue to use " + Program.name() + " while this is happening</b>.";

                final ProgressFrame progressFrame = new ProgressFrame("Upgrading documents", progressMessage, 0, true);
                progressFrame.setCancelButtonLabel("Hide");
                Map<String, Object> queryParameters = new HashMap<String, Object>();
                // Makes the retrieve cover subfolders as well as the top level of the database.
                queryParameters.put("includeSubfolders", true);
                final BasicSearchQuery searchQuery = Query.Factory.createExtendedQuery("", queryParameters);

                // Used only for progress text and fraction.
                final int docCount = service.getDocumentCount(true);
                Logs.temp("Upgrading " + docCount + " documents");
                // The version is recorded before retrieval starts, so it is marked done even if
                // the retrieve throws.
                prefs.put("documentVersionUpgradeDoneFor", AnnotatedDocumentImplementation.documentVersion());
                RetrieveCallback callback = new RetrieveCallback() {

                    int docsFound = 0;
                    // Plain PluginDocuments are ignored; only annotated documents count toward
                    // progress.
                    protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                    }

                    protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                        docsFound++;
                        // Logs at the 1st, 101st, 201st and so on documents.
                        if(docsFound % 100 == 1) {
                            Logs.temp("Upgraded " + docsFound + " of " + docCount + " documents");
                        }
                        // For example, 500 of 1000 gives 0.5. 1000 of 1000 gives 1.0, which is
                        // capped at 0.999, so the bar reaches the end only through setComplete.
                        // With docCount 0 the division gives Infinity, which the cap also turns
                        // into 0.999.
                        double portionComplete = (double) docsFound / (double) docCount;
                        if(portionComplete >= 0.999) {
                            portionComplete = 0.999;
                        }
                        int minMegsFree = 300;
                        
                        String message = progressMessage + "<br>Status: Upgraded " + docsFound + " of " + docCount + " documents.";
                        // Blocks the retrieve callback, checking every 5 seconds, while less than
                        // 300 MB is available. Retrieval stays paused until memory frees up.
                        while(SystemUtilities.isAvailableMemoryLessThan(minMegsFree)) {
                            Logs.info("Waiting for at least " + minMegsFree + "MB free memory to continue document upgrading...");
                            progressFrame.setMessage(message + "<br>Running low on memory, so pausing upgrade until more memory is available...");
                            ThreadUtilities.sleep(5000);
                        }

                        progressFrame.setMessage(message);
                        progressFrame.setProgress(portionComplete);

                    }

                };
                try {
                    // A DatabaseServiceException is printed, and the frame is still marked
                    // complete afterwards.
                    service.retrieve(searchQuery, callback, new URN[0]);
                } catch (DatabaseServiceException e) {
                    e.printStackTrace();
                }
                progressFrame.setComplete();
                Logs.temp("Finished upgrade");
            }
        };
        Thread upgradeThread = new Thread(runnable, "Upgrade documents");
        // Priority 1 is Thread.MIN_PRIORITY.
        upgradeThread.setPriority(1);
        upgradeThread.start();
    }

    /**
     * If the removed database was primary, the first remaining non-"SearchResults" database in
     * list order becomes primary. If there is none, the flag is set so the next added database
     * becomes primary.
     */
    public static void potentiallyRemoveFromLocalDatabases(GeneiousService service) {
        if (service instanceof WritableDatabaseService) {
            WritableDatabaseService storage = (WritableDatabaseService)service;
            boolean shouldReloadAgents = false;
            WritableDatabaseService reinitializeNow = null;
            // Starts empty so the notification loop does nothing when the service was not
            // registered.
            List<WritableDatabaseServicesListener> localDatabaseServicesListenersCopy = Collections.emptyList();
            synchronized (localDatabaseServices) {
                // Listeners and agents are touched only if the service was actually in the list.
                if (localDatabaseServices.remove(storage)) {
                    if (localDatabaseService == storage) {
                        for (int i = 0; i < localDatabaseServices.size(); i++) {
                            if (!"SearchResults".equals(localDatabaseServices.get(i).getUniqueID())) {
                                reinitializeNow = localDatabaseServices.get(i);
                                break;
                            }
                        }
                        if (reinitializeNow == null) {
                            assignNextDatabaseAsPrimaryOne = true;
                        }
                    }
                    shouldReloadAgents = true;
                    localDatabaseServicesListenersCopy = new ArrayList<WritableDatabaseServicesListener>(localDatabaseServicesListeners);
                }
            }
            if (reinitializeNow != null) {
                setPrimaryLocalDatabaseService(reinitializeNow);
            }
            for(WritableDatabaseServicesListener listener : localDatabaseServicesListenersCopy) {
                listener.serviceRemoved(storage);
            }
            if (shouldReloadAgents) {
                reloadAgents();
            }
        }
    }

    private static void setPrimaryLocalDatabaseService(WritableDatabaseService localDatabaseService) {
        ISeekServices.localDatabaseService = localDatabaseService;
        initializeLocalDatabaseDependants();
    }

    /**
     * Runs three steps in this order: reloads note types from storage, fetches all note types,
     * then initialises displayable fields. The fine-level logs mark how far it got.
     */
    public static void initializeLocalDatabaseDependants() {
        Logs.fine("initializeLocalDatabaseDependants.1");
        NoteTypeStorage.getNoteTypeStorage().reloadNoteTypes();
        Logs.fine("initializeLocalDatabaseDependants.2");
        DocumentNoteUtilities.getAllNoteTypes();
        Logs.fine("initializeLocalDatabaseDependants.3");
        DisplayableFieldsManager.initialize();
    }

    /**
     * Each call starts a new thread that waits for service initialisation to finish before calling
     * AgentStore.reset, so the caller never blocks.
     */
    public static void reloadAgents() {
        new Thread("Start/reload agents") {
            @Override
            public void run() {
                ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
                AgentStore.reset();
            }
        }.start();
    }

    /**
     * Removes the service.
     *
     * @param service the service
     */
    public void removeService(GeneiousService service) {
        listener.childServiceRemoved(service);
    }

    /** {@inheritDoc} */
    public void initialize(GeneiousServiceListener listener) {
        this.listener = listener;
    }

    /**
     * Returns null without waiting if the selected panel is not a DatabaseServicePanel. Otherwise
     * it blocks the caller, polling every 100 ms, until the table panel has run the callback that
     * selects the tab.
     */
    public static JComponent selectViewer(String viewerTitle) {

        final ServicePanel servicePanel = ServiceManager.getServiceView().getSelectedServicePanel();
        // Carries the tab component from the thread that runs the callback back to the caller.
        AtomicReference<JComponent> component = new AtomicReference<JComponent>();

        if(servicePanel instanceof DatabaseServicePanel) {

            DatabaseServicePanel dsp = (DatabaseServicePanel)servicePanel;
            final DocumentTablePanel tablePanel = dsp.getDocumentTablePanel();
            final DefaultDocumentPanel webViewerPanel  = tablePanel.getDocumentPanel();

            final AtomicBoolean called = new AtomicBoolean(false);
            tablePanel.invokeAfterExpandingViewerAndLoadingAllDocuments(new Runnable() {
                public void run() {
                    component.set(webViewerPanel.selectViewerTab(viewerTitle));
                    called.set(true);
                }
            });
            while(!called.get()) {
                ThreadUtilities.sleep(100);
            }
        }
        return component.get();

    }
}

/*
 * Root GeneiousService plus a static registry of top-level writable database services.
 * registerService and unregisterService keep that list and choose the current database service,
 * which is the first non-"SearchResults" service available. They call the writable-service
 * listeners after leaving the lock, then restart agents on a background thread. Each change of
 * current service re-runs initializeLocalDatabaseDependants. upgradeDocumentsIfNeeded uses a
 * version string in user preferences to decide whether to start a low-priority thread that
 * retrieves every document through an upgrade progress callback.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.DocumentIndexes;
import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.common.privateapi.PrivateServices;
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
import com.nordedex.iseek.standard.agents.AgentManager;
import com.nordedex.utilities.PreferencesProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.virion.jam.util.SimpleListener;

import unnamed.ChangeNotifier;
import unnamed.DebugLog;

public class ISeekServices extends GeneiousService {

    /**
     * Set by initialize. The notifyChildService methods dereference it, so initialize must run
     * before either of them is called.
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
     * Written only by setCurrentDatabaseService and read without taking the writableServices lock.
     */
    private static WritableDatabaseService currentDatabaseService = null;
    private static boolean defaultPending = true; //true while no database service has been made current
    private static final List<WritableDatabaseService> writableServices = new ArrayList<WritableDatabaseService>(); //Access to this list is synchronized on itself
    public static WritableDatabaseService getCurrentDatabaseService() {
        return currentDatabaseService;
    }

    public static List<WritableDatabaseService> getWritableServices() {
        synchronized(writableServices) {
            // Returns a copy made under the lock, so callers can iterate it without holding the
            // lock or seeing later changes.
            return new ArrayList<WritableDatabaseService>(writableServices);
        }
    }

    /**
     * Guarded by the writableServices lock rather than its own, so one lock covers the service
     * list, this list and defaultPending together.
     */
    private static List<PluginUtilities.WritableDatabaseServicesListener> serviceListeners = new ArrayList<PluginUtilities.WritableDatabaseServicesListener>();
    public static void addWritableServicesListener(PluginUtilities.WritableDatabaseServicesListener listener) {
        synchronized(writableServices) {
            serviceListeners.add(listener);
        }
    }

    public static void removeWritableServicesListener(PluginUtilities.WritableDatabaseServicesListener listener) {
        synchronized(writableServices) {
            serviceListeners.remove(listener);
        }
    }

    public synchronized void notifyChildServiceAdded(GeneiousService service) {
        serviceListener.childServiceAdded(service);
    }

    public void notifyChildServiceRemoved(GeneiousService service) {
        serviceListener.childServiceRemoved(service);
    }

    public static void registerService(GeneiousService service) {
        // Only writable services whose parent is not itself writable are tracked, so nested
        // writable services are ignored here.
        if (service instanceof WritableDatabaseService && !(service.getParentService() instanceof WritableDatabaseService)) {
            final WritableDatabaseService writableService = (WritableDatabaseService)service;
            List<PluginUtilities.WritableDatabaseServicesListener> list;
            boolean setAsCurrent = false;
            synchronized(writableServices) {
                writableServices.add(writableService);
                // "SearchResults" is never chosen as the default. For example, registering
                // SearchResults and then Local adds both, but only Local becomes current, which
                // clears defaultPending.
                if(defaultPending && !"SearchResults".equals(service.getUniqueID())) {
                    setAsCurrent = true;
                    defaultPending = false;
                }
                // Listeners are copied under the lock and called after it is released. A listener
                // can therefore add or remove listeners without changing the list being iterated.
                list = new ArrayList<PluginUtilities.WritableDatabaseServicesListener>(serviceListeners);
            }
            for(PluginUtilities.WritableDatabaseServicesListener listener : list) {
                listener.serviceAdded(writableService);
            }

            if(setAsCurrent) {
                // The new current service is set only after every listener has heard about it.
                setCurrentDatabaseService(writableService);
            }

            reloadAgents();
        }
    }

    /**
     * Upgrades documents in the given database service to the current version of Geneious
     * if needed (ie the documents have not yet been upgraded to the current version)
     *
     * @param service the service to upgrade the documents in for.
     */
    public static void upgradeDocumentsIfNeeded(final WritableDatabaseService service) {
        if(service == null) {
            return;
        }
        final Preferences preferences = PreferencesProvider.getPreferences();
        // Holds the document version the last upgrade was recorded for.
        String lastVersion = preferences.get("documentVersionUpgradeDoneFor", "");
        // On a clean install there is nothing to upgrade: the current version is recorded and
        // flushed, and a flush failure is only printed.
        if(PrivateServices.isCleanInstall()) {
            DebugLog.log("Clean install");
            preferences.put("documentVersionUpgradeDoneFor", AnnotatedDocumentImplementation.getVersionString());
            try {
                preferences.flush();
            } catch (BackingStoreException e) {
                e.printStackTrace();
            }
            return;
        }
        else if(lastVersion.equals(AnnotatedDocumentImplementation.getVersionString())) {
            return;
        }

        Runnable upgrader = new Runnable() {
            public void run() {
                // The thread polls once a second and waits for the first ChangeNotifier event
                // after the listener is added before it begins the upgrade.
                final AtomicBoolean ab = new AtomicBoolean(false);
                ChangeNotifier.addListener(new SimpleListener() {
                    public void objectChanged() {
                        ab.set(true);
                    }
                });
                while(!ab.get()) {
                    ThreadUtilities.sleep(1000);
                }

                String message = "Your documents are being upgraded to " + ApplicationInfo.getNameAndVersion() + ".<br>" +
                        "<b>You may continue to use " + ApplicationInfo.getApplicationName() + " while this is happening</b>.";

                final ProgressFrame frame = new ProgressFrame("Upgrading documents", message, 0, true);
                frame.setCancelButtonLabel("Hide");

                Map<String,Object> map = new HashMap<String,Object>();
                map.put("includeSubfolders", true);
                // Builds an extended query with empty text and includeSubfolders set. The count
                // from getDocumentCount(true) gives the callback its total for progress.
                BasicSearchQuery query = Query.Factory.createExtendedQuery("", map);
                int documentCount = service.getDocumentCount(true);
                DebugLog.log("Upgrading " + documentCount + " documents");
                // The version is recorded before retrieve runs, so an exception from retrieve does
                // not make the next call attempt the upgrade again.
                preferences.put("documentVersionUpgradeDoneFor", AnnotatedDocumentImplementation.getVersionString());
                UpgradeProgressCallback callback = new UpgradeProgressCallback(this, documentCount, message, frame);
                try {
                    service.retrieve(query, callback, new URN[0]);
                } catch (DatabaseServiceException e) {
                    e.printStackTrace();
                }
                // Reached whether or not retrieve threw, so the progress frame is always
                // completed.
                frame.setComplete();
                DebugLog.log("Finished upgrade");
            }


        };

        Thread thread = new Thread(upgrader, "Upgrade documents");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    public static void unregisterService(GeneiousService service) {
        if(service instanceof WritableDatabaseService) {
            WritableDatabaseService writableService = (WritableDatabaseService)service;
            // Starts empty so the notify loop below does nothing when the service was not in the
            // list.
            List<PluginUtilities.WritableDatabaseServicesListener> listeners = Collections.emptyList();
            WritableDatabaseService newCurrentService = null;
            boolean changedList = false;
            synchronized (writableServices) {
                if(writableServices.remove(writableService)) {
                    // Only removing the current service triggers a new choice. The first remaining
                    // non-"SearchResults" entry wins: with [SearchResults, A, B] left, A becomes
                    // current.
                    if(currentDatabaseService == writableService) {
                        for(int i=0; i < writableServices.size(); i++) {
                            if(!"SearchResults".equals(writableServices.get(i).getUniqueID())) {
                                newCurrentService = writableServices.get(i);
                                break;
                            }
                        }
                        //if only the search results remain, the next registered service becomes the current one
                        if(newCurrentService == null) {
                            // When no other candidate remains, currentDatabaseService keeps its
                            // old value and the next registerService call makes its service
                            // current.
                            defaultPending = true;
                        }
                    }
                    changedList = true;
                    listeners = new ArrayList<PluginUtilities.WritableDatabaseServicesListener>(serviceListeners);
                }
            }
            if(newCurrentService != null){
                setCurrentDatabaseService(newCurrentService);
            }
            for(PluginUtilities.WritableDatabaseServicesListener listener : listeners) {
                listener.serviceRemoved(writableService);
            }
            // Agents are reloaded only when the service was actually in the list.
            if(changedList) {
                reloadAgents();
            }
        }
    }

    private static void setCurrentDatabaseService(WritableDatabaseService service) {
        currentDatabaseService = service;
        initializeLocalDatabaseDependants();
    }


    public static void initializeLocalDatabaseDependants() {
        DebugLog.trace("initializeLocalDatabaseDependants.1");
        NoteTypeStorage.getNoteTypeStorage().reloadNoteTypes();
        DebugLog.trace("initializeLocalDatabaseDependants.2");
        DocumentNoteUtilities.getAllNoteTypes();
        DebugLog.trace("initializeLocalDatabaseDependants.3");
        DocumentIndexes.initialize();
        DeletedItemsManager.initialize();
    }

    public static void reloadAgents() {
        // Each call starts its own thread, which waits until service initialization has finished
        // before agents are started or reloaded.
        new Thread("Start/reload agents") {
            @Override
            public void run() {
                ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
                AgentManager.startOrReloadAgents();
            }
        }.start();
    }

    public void initialize(GeneiousServiceListener serviceListener) {
        this.serviceListener = serviceListener;
    }
}

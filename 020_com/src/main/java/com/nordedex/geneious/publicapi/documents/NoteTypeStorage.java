/*
 * Keeps an in-memory registry of document note types, keyed by code, together with where each one
 * is stored as XML in the hidden "annotationDefinitions" folder of every writable database
 * service. The first lookup triggers loading from all writable services. A root-services listener
 * then loads or unloads services as they come and go, and a per-service hidden-folder listener
 * reloads when stored elements change. When the same code appears more than once, the copy with
 * the latest modified date wins, and older stored copies are rewritten through setNoteType. Writes
 * run on one single-thread executor per service. Saving a document copies any note types its notes
 * use into the destination database.
 */
package com.nordedex.geneious.publicapi.documents;

import com.nordedex.core.documents.NoteType;
import com.nordedex.geneious.common.privateapi.PrivateServices;
import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import jebl.util.ProgressListener;

import org.jdom.Element;

import unnamed.DebugLog;

/**
 * Core class for storing document note types.
 * <p/>
 * Document note types are stored as XML and are saved in the local database.
 * They are given versions so that when imported, we can choose the latest version
 */
public class NoteTypeStorage implements DocumentNoteUtilities.Implementation {
    
    /**
     * Keyed by note type code; each wrapper records which services hold the type and under which
     * hidden element name.
     */
    private HashMap<String, NoteTypeWrapper> noteTypeWrappers = new HashMap<String, NoteTypeWrapper>();
    /**
     * Set during initialise; brand new note types are saved here, and a search-results destination
     * resolves to it.
     */
    private WritableDatabaseService mainService;
    /**
     * Services whose note types have been loaded and are tracked; guarded by its own lock. It
     * stops a service being loaded twice, and unloadService only clears wrappers for services
     * found here.
     */
    private final List<WritableDatabaseService> loadingServices = new ArrayList<WritableDatabaseService>();
    /**
     * One listener per loaded service, attached to that service's hidden folder on first load and
     * detached in unloadService.
     */
    private final Map<WritableDatabaseService, NoteTypeHiddenFolderListener> hiddenFolderListeners = new HashMap<WritableDatabaseService, NoteTypeHiddenFolderListener>();

    /**
     * Reset by reloadNoteTypes to force a fresh load.
     */
    private boolean initialised = false;

    /**
     * Name of the hidden folder in which the note types are stored.
     */
    public static final String KEY_NOTE_TYPES = "annotationDefinitions";

    /**
     * The root listener is registered before the loop, so a service added meanwhile goes through
     * serviceAdded; loadingServices keeps it from being loaded twice. The merged result is then
     * pushed back so every database holding a type gets the newest version.
     */
    private synchronized void initialise() {
        if(initialised)
            return;
        // Set before loading because setNoteTypes calls setNoteType, which calls initialise again
        // on the same thread; the reentrant lock lets it in, and this flag makes it return at once
        // instead of recursing.
        initialised = true;
        mainService = PrivateServices.getMainService();
        PluginUtilities.addWritableDatabaseServiceRootListener(rootServicesListener);
        List<NoteTypeWrapper> noteTypes = new ArrayList<NoteTypeWrapper>();
        for (WritableDatabaseService service : PrivateServices.getWritableDatabaseServices()) {
            noteTypes.addAll(loadNoteTypes(service, true));
        }
        setNoteTypes(noteTypes);
    }

    /**
     * Each wrapper already holds this exact type, so setNoteType never takes its older-date early
     * return and queues an XML rewrite in every service recorded for that code.
     */
    private void setNoteTypes(List<NoteTypeWrapper> noteTypes) {
        for (NoteTypeWrapper unule : noteTypes) {
            setNoteType(unule.noteType);
        }
    }

    /**
     * Static, so shared by all instances; it throttles error reports to at most one per 10000 ms.
     */
    private static long lastErrorLogTime = 0;
    /**
     * Parses every hidden element of the service into a NoteType and merges it into
     * noteTypeWrappers by code. It returns wrappers that got a newer version or whose copy in this
     * service is older, so the caller can rewrite them. With firstTime it registers the service
     * and its listener, or returns empty if the service is already registered. Without it, the
     * call is a reload for a service that is already registered.
     */
    private List<NoteTypeWrapper> loadNoteTypes(WritableDatabaseService service, boolean firstTime) {
        // The search-results service is never loaded or tracked.
        if(isSearchResults(service)) {
            return Collections.emptyList();
        }

        if (firstTime) {
            synchronized (loadingServices) {
                if (loadingServices.contains(service)) {
                    return Collections.emptyList();
                } else {
                    loadingServices.add(service);
                }
            }
        }
        else {
            assert loadingServices.contains(service);
        }

        // May hold the same wrapper more than once when a code is read several times.
        List<NoteTypeWrapper> changed = new ArrayList<NoteTypeWrapper>();

        try {
            WritableDatabaseService hiddenFolder = getHiddenNoteTypeFolder(service);
            if(firstTime) {
                // Keyed by the root service but attached to its hidden folder; the listener maps
                // back through getDatabaseRoot when it fires.
                NoteTypeHiddenFolderListener listener = new NoteTypeHiddenFolderListener(hiddenFolder);
                hiddenFolderListeners.put(service, listener);
                hiddenFolder.addDatabaseServiceListener(listener);
            }

            for (String name : hiddenFolder.getHiddenElementNames()) {
                Element xml;
                try {
                    xml = hiddenFolder.getHiddenElement(name, ProgressListener.EMPTY);
                } catch (DatabaseServiceException e) {
                    // The bad element is skipped. Nothing is reported while the service is
                    // shutting down or within 10 s of the last report.
                    if (!service.hasShutdownOrStartedShuttingDown() && System.currentTimeMillis() > lastErrorLogTime + 10000) {
                        lastErrorLogTime = System.currentTimeMillis();
                        ErrorReporter.reportError("Failed to load note type '" + name + "' from database " + service.getUniqueID(), e);
                    }
                    continue;
                }
                NoteType type = new NoteType();
                try {
                    type.fromXML(xml);
                } catch (XMLSerializationException e) {
                    if(System.currentTimeMillis() > lastErrorLogTime + 10000) {
                        lastErrorLogTime = System.currentTimeMillis();
                        ErrorReporter.reportError("Failed to load note type", e);
                    }
                    continue;
                }
                // Merge by modified date. Example: stored 100 and read 200 gives 200 and marks the
                // wrapper changed. Read 50 keeps 100 and marks it changed so this database's stale
                // copy is rewritten. Read 100 keeps the stored type and leaves it unchanged.
                NoteTypeWrapper existingWrapper = this.noteTypeWrappers.get(type.getCode());
                if (existingWrapper == null) {
                    existingWrapper = new NoteTypeWrapper(type);
                    this.noteTypeWrappers.put(type.getCode(), existingWrapper);
                } else {
                    if(type.getModifiedDate() > existingWrapper.noteType.getModifiedDate()) {
                        // Newer version, use it!
                        if(firstTime && existingWrapper.elementNamesByService.get(service) != null) {
                            // Delete duplicate entries in same database
                            DebugLog.warn("duplicate note type exists in one database " + service.getUniqueID() + " type=" + type.getCode());
                            String elementToDelete = existingWrapper.elementNamesByService.get(service);
                            DebugLog.log("delete1 " + elementToDelete);
                            hiddenFolder.removeHiddenElement(elementToDelete);
                        }
                        existingWrapper.noteType = type;
                        changed.add(existingWrapper);
                    } else {
                        // Existing note type is the same or newer, use it...

                        if(type.getModifiedDate() < existingWrapper.noteType.getModifiedDate()) {
                             // Add so it gets saved in other Geneious...
                             changed.add(existingWrapper);
                        }

                        // Here the element just read is the older or equal duplicate, so it is
                        // deleted instead and never recorded.
                        if(firstTime && existingWrapper.elementNamesByService.get(service) != null) {
                            // Delete duplicate entries in same database
                            DebugLog.warn("duplicate note type exists in one database " + service.getUniqueID() + " type=" + type.getCode());

                            // Delete duplicate entry...
                            String elementToDelete = name;
                            DebugLog.log("delete2 " + elementToDelete);
                            hiddenFolder.removeHiddenElement(elementToDelete);
                            continue; // Do not add this duplicate deleted entry to the map...
                        }
                    }
                }
                // After the deletions above, a first load never leaves two recorded elements of
                // one service for the same code.
                assert !firstTime || existingWrapper.elementNamesByService.get(service) == null : "duplicate note type exists in one database " + service.getUniqueID() + " type=" + type.getCode();
                // This will overwrite old entries from this database in case of duplicate CodeVersions
                existingWrapper.elementNamesByService.put(service, name);
            }

        } catch (DatabaseServiceException e) {
            // Failing to open or list the hidden folder ends this load. Wrappers already merged
            // stay, the service stays registered, and the partial changed list is returned.
            if (!service.hasShutdownOrStartedShuttingDown() && System.currentTimeMillis() > lastErrorLogTime + 10000) {
                lastErrorLogTime = System.currentTimeMillis();
                ErrorReporter.reportError("Failed to load note types from database " + service.getUniqueID(), e);
            }
        }
        return changed;
    }

    /**
     * Detaches the folder listener and stops the service's update executor. It then drops the
     * service from every wrapper and removes wrappers that no longer have any service.
     */
    private void unloadService(WritableDatabaseService service) {
        if(isSearchResults(service)) {
            return;
        }
        hiddenFolderListeners.get(service).removeListenerFromHiddenFolder();

        synchronized (updateExecutors) {
            ExecutorService serviceUpdateExecutor = updateExecutors.get(service);
            if(serviceUpdateExecutor != null) {
                // Already queued updates still run, but new ones are refused; a later
                // getUpdateExecutor call for this service builds a fresh executor.
                serviceUpdateExecutor.shutdown();
                updateExecutors.remove(service);
            }
        }

        // A service that was never loaded leaves the wrappers untouched.
        synchronized (loadingServices) {
            if (!loadingServices.contains(service)) {
                return;
            } else{
                loadingServices.remove(service);
            }
        }
        // Codes are collected first so the map is not changed while its entry set is being
        // iterated.
        List<String> toRemove = new ArrayList<String>();
        for (Map.Entry<String, NoteTypeWrapper> entry : noteTypeWrappers.entrySet()) {
            NoteTypeWrapper wrapper = entry.getValue();
            wrapper.elementNamesByService.remove(service);
            if (wrapper.elementNamesByService.isEmpty()) {
                toRemove.add(wrapper.noteType.getCode());
            }
        }
        for (String code : toRemove) {
            noteTypeWrappers.remove(code);
        }
    }

    /**
     * Copies each note type used by the document's notes into the destination database, unless it
     * is already recorded there. Codes with no known type are skipped with a warning.
     */
    @Override
    public void documentSavedOrCopiedTo(AnnotatedPluginDocument doc, WritableDatabaseService destService)
            throws DatabaseServiceException
    {
        final WritableDatabaseService service = resolveService(destService);
        for (DocumentNote note : doc.getDocumentNotes(false).getAllNotes()) {
            NoteTypeWrapper noteType = getNoteTypeWrapper(note.getNoteTypeCode());
            if(noteType == null) {
                DebugLog.warn("Note type code not found: " + note.getNoteTypeCode() +
                        ". This should only happen for server database documents created in Geneious 4.7 and earlier.");
                continue;
            }
            if (noteType.elementNamesByService.containsKey(service)) {
                continue;
            }
            Element xmlVersion = noteType.noteType.toXML();

            WritableDatabaseService hiddenFolder;
            hiddenFolder = getHiddenNoteTypeFolder(service);
            String elementName = hiddenFolder.addHiddenElement(xmlVersion, ProgressListener.EMPTY);
            // If another element was recorded for this service first, the new name is not in the
            // map, so the element just added is removed again and one copy stays.
            noteType.elementNamesByService.putIfAbsent(service, elementName);
            if(!noteType.elementNamesByService.containsValue(elementName)) {
                hiddenFolder.removeHiddenElement(elementName);
            }
        }
    }

    /**
     * Only validates and builds the type; nothing is stored until setNoteType is called.
     */
    @Override
    public DocumentNoteType createNewNoteType(String name, String code, String description,
            List<DocumentNoteField> fields, boolean visible) {
        if(name == null) {
            throw new IllegalArgumentException("name cannot be null");
        }
        if (description == null) {
            throw new IllegalArgumentException("description cannot be null");
        }
        if (code == null) {
            throw new IllegalArgumentException("code cannot be null");   
        }
        if(fields == null || fields.size() == 0) {
            throw new IllegalArgumentException("fields cannot be null or empty, must have atleast one field");
        }
        NoteType noteType = new NoteType(name, description, code, fields);
        noteType.setVisible(visible);
        return noteType;

    }

    /**
     * RESERVED FOR INTERNAL USE ONLY
     */
    public void reloadNoteTypes() {
        // Removing the root listener keeps initialise from registering it a second time.
        noteTypeWrappers.clear(); 
        loadingServices.clear();
        PluginUtilities.removeWritableDatabaseServiceRootListener(rootServicesListener);
        initialised = false;
        initialise();
    }

    /**
     * The wrapper is recorded only after the main database accepts the element. On failure the
     * type stays unknown in memory, and no report is made during shutdown.
     */
    private void saveNewNoteType(NoteType noteType) {
        Element xmlVersion = noteType.toXML();

        try {
            String elementName = getHiddenNoteTypeFolder(mainService).addHiddenElement(xmlVersion, ProgressListener.EMPTY);
            NoteTypeWrapper unule = new NoteTypeWrapper(noteType);
            unule.elementNamesByService.put(mainService, elementName);
            this.noteTypeWrappers.put(noteType.getCode(), unule);
        } catch (DatabaseServiceException e) {
            if (!mainService.hasShutdownOrStartedShuttingDown())
                ErrorReporter.reportError("Failed to save new note type to " + mainService.getUniqueID(), e);
        }
    }

    public synchronized NoteType getNoteType(String code) {
        final NoteTypeWrapper wrapper = getNoteTypeWrapper(code);
        return wrapper == null ? null : wrapper.noteType;
    }

    /**
     * Every lookup triggers the one-time load first.
     */
    public synchronized NoteTypeWrapper getNoteTypeWrapper(String code) {
        initialise();
        return noteTypeWrappers.get(code);
    }

    /**
     * Ignores a version older than the stored one. Otherwise it replaces the in-memory type and
     * queues a rewrite of every recorded element; an unknown code is saved to the main database
     * only. Example: stored 200 and given 150 does nothing, while given 200 or 300 replaces it and
     * queues the writes.
     */
    public synchronized void setNoteType(DocumentNoteType newType) {
        if(newType == null) {
            throw new IllegalArgumentException("Note type cannot be null");
        }
        if(!(newType instanceof NoteType)) {
            throw new IllegalArgumentException("Note type is not a recognized implementation of DocumentNoteType." +
                    "Plugins should not implement DocumentNoteType");
        }
        if(newType.getFields().size() < 1) {
            throw new IllegalArgumentException("note type must have at least one field");
        }
        NoteType noteType = (NoteType)newType;
        
        // Validation runs before loading, so bad input throws without touching storage.
        initialise();
        String code = noteType.getCode();
        NoteTypeWrapper existingWrapper = noteTypeWrappers.get(code);
        if (existingWrapper != null) {
            // Shouldn't save this one.
            if(noteType.getModifiedDate() < existingWrapper.noteType.getModifiedDate()) {
                return;
            }
            existingWrapper.noteType = noteType;

            // Built once and shared by all queued tasks for this call.
            final Element newElement = noteType.toXML();

            // If found in many databases, update in all
            for (final Map.Entry<WritableDatabaseService,String> entry : existingWrapper.elementNamesByService.entrySet()) {
                final String elementName = entry.getValue();
                final WritableDatabaseService databaseService = entry.getKey();

                // Element name and service are captured now, so the task writes to the element
                // recorded at queue time.
                Runnable updateNoteTypeTask = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            getHiddenNoteTypeFolder(databaseService).updateHiddenElement(elementName, newElement, ProgressListener.EMPTY);
                        } catch (DatabaseServiceException e) {
                            ErrorReporter.reportError("Failed to save note type to " + databaseService.getUniqueID(), e);
                        }
                    }
                };
                // Each service has its own single-thread executor, so updates to one database run
                // in the order they were queued.
                getUpdateExecutor(databaseService).execute(updateNoteTypeTask); // We update in a background thread because we are holding the lock on NoteTypeStorage.
                    //The fact that this is run on a separate thread means the config file won't necessarily be updated if the user quits shortly after setting.
            }
        } else {
            saveNewNoteType(noteType);
        }
    }

    /**
     * One single-thread executor per service, created lazily and guarded by its own lock;
     * unloadService shuts it down and removes it.
     */
    private final Map<WritableDatabaseService, ExecutorService> updateExecutors = new HashMap<WritableDatabaseService, ExecutorService>();

    private ExecutorService getUpdateExecutor(final WritableDatabaseService service) {
        synchronized (updateExecutors) {
            ExecutorService exectuor = updateExecutors.get(service);
            if(exectuor == null) {
                // Threads are named after the service and run one step below normal priority.
                exectuor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread thread = new Thread(r, "Update note type in " + service.getUniqueID());
                        thread.setPriority(Thread.NORM_PRIORITY - 1);
                        return thread;
                    }
                });
                updateExecutors.put(service, exectuor);
            }

            return exectuor;
        }
    }


    private static WritableDatabaseService getHiddenNoteTypeFolder(WritableDatabaseService databaseService) throws DatabaseServiceException {
        return databaseService.getHiddenFolder(KEY_NOTE_TYPES, false);
    }

    /**
     * A new list, but the NoteType objects in it are the ones held by the wrappers.
     */
    public synchronized List<DocumentNoteType> getAllNoteTypes() {
        initialise();
        List<DocumentNoteType> types = new ArrayList<DocumentNoteType>();
        for (NoteTypeWrapper wrapper : this.noteTypeWrappers.values()) {
            types.add(wrapper.noteType);
        }
        return types;
    }

    private static NoteTypeStorage instance;

    /**
     * Replaces the singleton and registers it with DocumentNoteUtilities; getNoteTypeStorage
     * returns null until this has run.
     */
    public static void setImplementation() {
        instance = new NoteTypeStorage();
        DocumentNoteUtilities.setImplementation(instance);
    }

    public static NoteTypeStorage getNoteTypeStorage() {
        return instance;
    }

    /**
     * Not synchronized; it only reports the flag.
     */
    public boolean isInitialised() {
        return initialised;
    }

    /**
     * True if any service recording this type reports itself as not local; calling it triggers the
     * one-time load.
     */
    public boolean isStoredInConnectedNonLocalDatbase(NoteType noteType) {
        NoteTypeWrapper wrapper = getNoteTypeWrapper(noteType.getCode());
        if(wrapper == null) {
            return false;
        } else {
            for (WritableDatabaseService service : wrapper.elementNamesByService.keySet()) {
                if(!service.isLocal()){
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * noteType is swapped when a newer version is merged or set. The concurrent map lets
     * documentSavedOrCopiedTo record names with putIfAbsent, and it holds at most one element name
     * per service.
     */
    private final static class NoteTypeWrapper {

        private NoteType noteType;

        private final ConcurrentHashMap<WritableDatabaseService, String> elementNamesByService = new ConcurrentHashMap<WritableDatabaseService, String>();

        private NoteTypeWrapper(NoteType noteType) {
            this.noteType = noteType;
        }

    }

    /**
     * An added service is loaded as on first start, and newer versions are pushed out; a removed
     * service is unloaded.
     */
    final PluginUtilities.WritableDatabaseServicesListener rootServicesListener = new PluginUtilities.WritableDatabaseServicesListener() {
        @Override
        public void serviceAdded(WritableDatabaseService service) {
            List<NoteTypeWrapper> noteTypes = loadNoteTypes(service, true);
            setNoteTypes(noteTypes);
        }

        @Override
        public void serviceRemoved(WritableDatabaseService service) {
            unloadService(service);
        }
    };

    /**
     * Holds the hidden folder itself, not the root service.
     */
    private final class NoteTypeHiddenFolderListener extends DatabaseServiceListener {

        private final WritableDatabaseService service;

        private NoteTypeHiddenFolderListener(WritableDatabaseService service) {
            this.service = service;
        }

        @Override
        public void hiddenElementsChanged() {
            // Reloads the owning root service without re-registering it or deleting duplicates,
            // then rewrites any changed types.
            List<NoteTypeWrapper> legacyNoteTypes = loadNoteTypes(service.getDatabaseRoot(), false);
            setNoteTypes(legacyNoteTypes);
        }

        public void removeListenerFromHiddenFolder() {
            service.removeDatabaseServiceListener(this);
        }
    }

    private WritableDatabaseService resolveService(final WritableDatabaseService destService) {
        return isSearchResults(destService) ? mainService : destService;
    }

    /**
     * Matched by unique ID only.
     */
    private boolean isSearchResults(final WritableDatabaseService service) {
        return service.getUniqueID().equals("SearchResults");
    }
}

/*
 * Keeps an in-memory registry of note types keyed by code, loaded lazily from hidden elements in a
 * hidden folder of each root writable database service, and writes changes back to those
 * databases. The first call needing types runs loadNoteTypes, which registers a root-service
 * listener and, for each root service, runs loadNoteTypesFrom to parse elements, merge copies by
 * modified date, record which element holds each type in each service and attach a folder listener
 * that reloads on change. setNoteType replaces a cached type unless the incoming one is older and
 * queues XML updates per service on single-thread executors, while unknown codes are saved to the
 * root service. Removing a service detaches its listener, stops its executor and forgets types
 * held nowhere else.
 */
package com.nordedex.geneious.publicapi.documents;

import com.nordedex.core.documents.NoteType;
import com.nordedex.geneious.common.privateapi.ServiceWaitThread;
import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.CallSoon;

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

import unnamed.Log;

/**
 * The note types are stored in hidden elements in a hidden folder in all the root databases.
 */
public class NoteTypeStorage implements DocumentNoteUtilities.Implementation {
    
    /**
     * Code to wrapper holding the newest known version plus the element name per service; filled
     * by loads, updateNoteType and saveNewNoteType, pruned in removeService.
     */
    private HashMap<String, NoteTypeWrapper> noteTypesByCode = new HashMap<String, NoteTypeWrapper>();
    /**
     * Root service fetched at first load; receives brand-new types and stands in for the search
     * results service.
     */
    private WritableDatabaseService rootService;
    /**
     * Services already loaded with tracking, so no service is loaded or listened to twice; guarded
     * by its own monitor in loadNoteTypesFrom and removeService.
     */
    private final List<WritableDatabaseService> rootServices = new ArrayList<WritableDatabaseService>();
    /**
     * Kept so removeService can detach the listener it attached.
     */
    private final Map<WritableDatabaseService, NoteTypeHiddenFolderListener> hiddenFolderListeners = new HashMap<WritableDatabaseService, NoteTypeHiddenFolderListener>();
    /**
     * Set before loading starts, so setNoteTypes calling setNoteType and then loadNoteTypes during
     * the first load returns at once instead of recursing.
     */
    private boolean initialised = false;

    private synchronized void loadNoteTypes() {
        if(initialised) {
            return;
        }
        initialised = true;

        rootService = ServiceWaitThread.getRootService();
        // The listener is registered before the current roots are read; a service seen both here
        // and through serviceAdded is loaded once because the rootServices check turns the second
        // tracked load away.
        PluginUtilities.addWritableDatabaseServiceRootListener(rootServicesListener);

        List<NoteTypeWrapper> changedNoteTypes = new ArrayList<NoteTypeWrapper>();

        for (WritableDatabaseService rootService : ServiceWaitThread.getRootServices()) {
            changedNoteTypes.addAll(loadNoteTypesFrom(rootService, true));
        }
        // Pushing changed wrappers through setNoteType spreads versions: if one database held an
        // older copy, updateNoteType rewrites every recorded element with the newer XML.
        setNoteTypes(changedNoteTypes);
    }

    /**
     * Each wrapper's current noteType is passed, which after merging is always the newest seen.
     */
    private void setNoteTypes(List<NoteTypeWrapper> changedNoteTypes) {
        for (NoteTypeWrapper changedNoteType : changedNoteTypes) {
            setNoteType(changedNoteType.noteType);
        }
    }
    
    /**
     * Static, so shared by all instances; errors are reported at most once per 10000 ms, e.g. a
     * failure at t is reported, one at t+5000 is dropped, one at t+10001 is reported.
     */
    private static long lastErrorLogTime = 0;

    /**
     * @param trackSinceThisIsAResortService whether to consider the given database one that would have been passed to {@link PluginUtilities#addWritableDatabaseServiceRootListener(com.nordedex.geneious.publicapi.plugin.PluginUtilities.WritableDatabaseServicesListener)}.
     * @return The loaded note types whose versions differed from the ones already known
     */
    private List<NoteTypeWrapper> loadNoteTypesFrom(final WritableDatabaseService service, final boolean trackSinceThisIsAResortService) {
        // Early exits return this immutable empty list; a mutable list replaces it only once the
        // service passes every check.
        List<NoteTypeWrapper> hasUpdatedNoteType = Collections.emptyList();//only return note types if they have not been seen already
        if(isSearchResultsService(service)) {
            return hasUpdatedNoteType;
        }
        if(service.hasShutdownOrStartedShuttingDown()) {
            return hasUpdatedNoteType;
        }
        // A tracked load registers the service on first sight and returns empty on a repeat; an
        // untracked refresh expects the service already registered, otherwise it logs the known
        // roots and trips the assertion when assertions are enabled, then loads anyway.
        if(trackSinceThisIsAResortService) {
            synchronized (rootServices) {
                if(!rootServices.contains(service)) {
                    rootServices.add(service);
                } else {
                    return hasUpdatedNoteType;
                }
            }
        } else {
            if(!rootServices.contains(service)) {
                Log.info("noteTypeRootServiceChanged=" + service.getUniqueID());
                Log.info("roots=" + rootServices.size());
                for (WritableDatabaseService rootService : rootServices) {
                    Log.info("root=" + rootService.getUniqueID());
                }
                assert false;
            }
        }
        
        hasUpdatedNoteType = new ArrayList<NoteTypeWrapper>();
        try {
            WritableDatabaseService noteTypeFolder = getNoteTypeFolder(service);
            
            // Only tracked loads attach a folder listener; refreshes triggered by that listener
            // reuse it.
            if(trackSinceThisIsAResortService) {
                NoteTypeHiddenFolderListener hiddenFolderListener = new NoteTypeHiddenFolderListener(noteTypeFolder);
                hiddenFolderListeners.put(service, hiddenFolderListener);
                noteTypeFolder.addDatabaseServiceListener(hiddenFolderListener);
            }

            for(String elementName : noteTypeFolder.getHiddenElementNames()) {
                Element element;
                try {
                    element = noteTypeFolder.getHiddenElement(elementName, ProgressListener.EMPTY);
                } catch (DatabaseServiceException e1) {
                    if(service.hasShutdownOrStartedShuttingDown()) {
                        //ignore - probably thrown because the database was shut down
                    } else if(System.currentTimeMillis() > lastErrorLogTime + 10000) {
                        lastErrorLogTime = System.currentTimeMillis();
                        ErrorReporter.report("Failed to load note type '"+elementName+"' from database "+service.getUniqueID(), e1);
                    }
                    continue;
                }
                // Each element is parsed into a fresh NoteType; an element that fails to parse is
                // skipped with a throttled report.
                NoteType removedNoteType = new NoteType();
                try {
                    removedNoteType.fromXML(element);
                } catch (XMLSerializationException e) {
                    if(System.currentTimeMillis() > lastErrorLogTime + 10000) {
                        lastErrorLogTime = System.currentTimeMillis();
                        ErrorReporter.report("Failed to load note type", e);
                    }
                    continue;
                }
                // Merge by modified date: an unknown code gets a new wrapper, a newer copy
                // replaces the cached one, and an older copy keeps the cached one but flags the
                // wrapper so setNoteTypes rewrites stale elements.
                NoteTypeWrapper noteType = noteTypesByCode.get(removedNoteType.getCode());
                if (noteType == null) {
                    noteType = new NoteTypeWrapper(removedNoteType);
                    noteTypesByCode.put(removedNoteType.getCode(), noteType);
                } else if (removedNoteType.getModifiedDate() > noteType.noteType.getModifiedDate()) {
                    if(trackSinceThisIsAResortService) {
                        // An entry for this service already on the wrapper means this folder holds
                        // two elements for one code; the older recorded element is deleted and the
                        // newer one recorded below.
                        boolean found = noteType.elementNamesByService.get(service) != null;
                        if(found) {
                            Log.warn("duplicate note type exists in one database " + service.getUniqueID() + " type=" + removedNoteType.getCode());
                            //the older duplicate is removed from the database
                            String elementId = (String) noteType.elementNamesByService.get(service);
                            Log.info("delete1 " + elementId);
                            noteTypeFolder.removeHiddenElement(elementId);
                        }
                    }
                    noteType.noteType = removedNoteType;
                    hasUpdatedNoteType.add(noteType);
                } else  if (removedNoteType.getModifiedDate() <= noteType.noteType.getModifiedDate()){
                    if(removedNoteType.getModifiedDate() < noteType.noteType.getModifiedDate()) {
                        hasUpdatedNoteType.add(noteType);
                    }
                    // On a tracked load a second, not newer, element for the same code in this
                    // folder is deleted and not recorded.
                    if(trackSinceThisIsAResortService) {
                        boolean found = noteType.elementNamesByService.get(service) != null;
                        if(found) {
                            //the loaded duplicate is removed from the database
                            Log.warn("duplicate note type exists in one database " + service.getUniqueID() + " type=" + removedNoteType.getCode());
                            Log.info("delete2 " + elementName);
                            noteTypeFolder.removeHiddenElement(elementName);
                            continue;
                        }
                    }
                }
                assert !trackSinceThisIsAResortService || noteType.elementNamesByService.get(service) == null : "duplicate note type exists in one database " + service.getUniqueID() + " type=" + removedNoteType.getCode();
                // Records where this service keeps the type, overwriting any earlier name;
                // refreshes rely on the overwrite.
                noteType.elementNamesByService.put(service, elementName);
            }
        } catch (DatabaseServiceException e) {
            if(service.hasShutdownOrStartedShuttingDown()) {
                //ignore - probably thrown because the database was shut down
            } else if(System.currentTimeMillis() > lastErrorLogTime + 10000) {
                lastErrorLogTime = System.currentTimeMillis();
                ErrorReporter.report("Failed to load note types from database "+service.getUniqueID(), e);
            }
        }
        return hasUpdatedNoteType;
    }

    /**
     * Undoes a tracked load: detaches the folder listener, stops the service's writer and drops
     * its element records.
     */
    private void removeService(final WritableDatabaseService service) {
        if(isSearchResultsService(service)) {
            return;
        }
        NoteTypeHiddenFolderListener hiddenFolderListener = hiddenFolderListeners.get(service);
        // Services never loaded with tracking have no listener, so there is nothing to undo.
        if(hiddenFolderListener == null) {
            return;
        }
        hiddenFolderListener.removeListenerFromHiddenFolder();
        synchronized (executorsByService) {
            ExecutorService executor = executorsByService.get(service);
            if(executor != null) {
                // shutdown lets already queued writes run but accepts no new tasks; removing the
                // entry lets getExecutor make a fresh one later.
                executor.shutdown();
                executorsByService.remove(service);
            }
        }
        synchronized (rootServices) {
            if(!rootServices.contains(service)) {
                return;
            }
            rootServices.remove(service);
        }
        // Codes are collected first so the HashMap is not modified while its entry set is being
        // iterated.
        List<String> toRemove = new ArrayList<String>();
        for(Map.Entry<String, NoteTypeWrapper> entry : noteTypesByCode.entrySet()) {
            NoteTypeWrapper noteTypeWrapper = entry.getValue();
            noteTypeWrapper.elementNamesByService.remove(service);
            // A type only held by the removed service is forgotten; one held in services A and B
            // survives losing A but not then losing B.
            if(noteTypeWrapper.elementNamesByService.isEmpty()) {
                toRemove.add(noteTypeWrapper.noteType.getCode());
            }
        }
        for(String remove : toRemove) {
            noteTypesByCode.remove(remove);
        }
    }

    /**
     * If a new note type is used, add it to the database root.
     */
    public void documentSavedOrCopiedTo(AnnotatedPluginDocument doc, WritableDatabaseService savedTo) throws DatabaseServiceException {
        // Saves into the search results service are recorded against the root service.
        savedTo = resolveWritableService(savedTo);
        for(DocumentNote note : doc.getDocumentNotes(false).getAllNotes()) {
            // This call also triggers the first load if it has not happened yet.
            NoteTypeWrapper old = getNoteTypeWrapper(note.getNoteTypeCode());
            if (old == null) {
                Log.warn("Note type code not found: " + note.getNoteTypeCode() + ". This should only happen for server database documents created in Geneious 4.7 and earlier.");
                continue;
            }
            // Only a service with no element for this code gets a new copy of the type.
            if(!old.elementNamesByService.containsKey(savedTo)) {
                Element xml = old.noteType.toXML();
                WritableDatabaseService noteTypeFolder = getNoteTypeFolder(savedTo);
                String elementId = noteTypeFolder.addHiddenElement(xml, ProgressListener.EMPTY);
                // If another element was recorded for savedTo in the meantime, putIfAbsent keeps
                // that one and the just-added element is deleted, leaving one element per code in
                // the service.
                old.elementNamesByService.putIfAbsent(savedTo, elementId);
                if(!old.elementNamesByService.containsValue(elementId)) {
                    noteTypeFolder.removeHiddenElement(elementId);
                }
            }
        }
    }

    /**
     * Note: This method does not register or persist the new type in any way.
     */
    public DocumentNoteType createNewNoteType(String name, String code, String description, List<DocumentNoteField> fields, boolean isVisible) {
        // All of name, description and code must be non-null and at least one field is needed;
        // visibility is set after construction.
        if(name == null) {
            throw new IllegalArgumentException("name cannot be null");
        }
        if(description == null) {
            throw new IllegalArgumentException("description cannot be null");
        }
        if(code == null) {
            throw new IllegalArgumentException("code cannot be null");
        }
        if(fields == null || fields.size() == 0) {
            throw new IllegalArgumentException("fields cannot be null or empty, must have atleast one field");
        }
        NoteType type = new NoteType(name,description,code,fields);
        type.setVisible(isVisible);
        return type;
    }


    /**
     * Erases the known note types and loads them again from all databases.
     */
    public void reloadNoteTypes() {
        // Clears cache and tracked services and detaches the root listener; resetting the flag
        // lets loadNoteTypes run fully and register the listener again.
        noteTypesByCode.clear();
        rootServices.clear();
        PluginUtilities.removeWritableDatabaseServiceRootListener(rootServicesListener);
        initialised = false;
        loadNoteTypes();
    }

    /**
     * Writes only to rootService, and the wrapper enters the cache only if the write succeeds.
     */
    private void saveNewNoteType(NoteType noteType) {
        //This is saving a note type that did not previously exist on the server.  Add it.
        Element e = noteType.toXML();
        try {
            WritableDatabaseService noteTypeFolder = getNoteTypeFolder(rootService);
            String elementId = noteTypeFolder.addHiddenElement(e, ProgressListener.EMPTY);
            NoteTypeWrapper wrapper = new NoteTypeWrapper(noteType);
            wrapper.elementNamesByService.put(rootService, elementId);
            noteTypesByCode.put(noteType.getCode(), wrapper);
        } catch (DatabaseServiceException e1) {
            if(rootService.hasShutdownOrStartedShuttingDown()) {
                //ignore - probably thrown because the database was shut down
            } else {
                ErrorReporter.report("Failed to save new note type to " + rootService.getUniqueID(), e1);
            }
        }
    }

    /**
     * @param code The code
     * @return The note type, in order to add note types, see {@link #createNewNoteType(String, String, String, java.util.List, boolean)}
     */
    public synchronized NoteType getNoteType(String code) {
        // Unknown codes give null.
        NoteTypeWrapper noteTypeWrapper = getNoteTypeWrapper(code);
        if (noteTypeWrapper == null) {
            return null;
        }
        return noteTypeWrapper.noteType;
    }

    /**
     * @return The note type holder keeps track of the database this note type was loaded from so we can write changes back to that database
     */
    public synchronized NoteTypeWrapper getNoteTypeWrapper(String code) {
        //might not have been loaded yet
        loadNoteTypes();

        // Calling synchronized loadNoteTypes here is fine because Java monitors are reentrant.
        return noteTypesByCode.get(code);
    }

    /**
     * Takes the root service lock before this object's monitor, which updateNoteType takes; with
     * no root service only the monitor is taken.
     */
    public void setNoteType(DocumentNoteType t) {
        loadNoteTypes();

        if(rootService != null) {
            synchronized (rootService.getLock()) {
                updateNoteType(t);
            }
        }
        else {
            updateNoteType(t);
        }
    }

    /**
     * Incoming types must be this package's NoteType with at least one field.
     */
    private synchronized void updateNoteType(DocumentNoteType t) {
        if(t == null) {
            throw new IllegalArgumentException("Note type cannot be null");
        }
        if(!(t instanceof NoteType)) {
            throw new IllegalArgumentException("Note type is not a recognized implementation of DocumentNoteType." +
                    "Plugins should not implement DocumentNoteType");
        }
        if (t.getFields().size() < 1) {
            throw new IllegalArgumentException("note type must have at least one field");
        }

        final NoteType codeNoteType = (NoteType)t;
        String noteTypeCode = codeNoteType.getCode();
        final NoteTypeWrapper existing = noteTypesByCode.get(noteTypeCode);   //if we have a record...

        if (existing != null) {
            // E.g. cached date 200: incoming 150 is ignored, incoming 200 or 300 replaces it and
            // is written out.
            if (codeNoteType.getModifiedDate() < existing.noteType.getModifiedDate()) {
                //This note type is older than the note type we already have - ignore it
                return;
            }

            // The cache is updated at once; the database writes below run later, so a failed write
            // is reported while the cache keeps the new version.
            existing.noteType = codeNoteType;
            final Element e = codeNoteType.toXML();

            // One queued update per service that holds an element for this code, all sharing the
            // XML built once above.
            for(Map.Entry<WritableDatabaseService, String> entry : existing.elementNamesByService.entrySet()) {
                final String elementName = entry.getValue();
                final WritableDatabaseService service = entry.getKey();
                Runnable task = new Runnable() {
                    public void run() {
                        try {
                            WritableDatabaseService noteTypeFolder = getNoteTypeFolder(service);
                            noteTypeFolder.updateHiddenElement(elementName, e, ProgressListener.EMPTY);
                        } catch (DatabaseServiceException e1) {
                            ErrorReporter.report("Failed to save note type to " + service.getUniqueID(), e1);
                        }
                    }
                };
                // Each service has one writer thread, so updates to a service are applied in the
                // order they were queued.
                ExecutorService executor = getExecutor(service);
                executor.execute(task);
            }
        } else {
            //This is saving a note type that did not previously exist on the server.  Add it.
            saveNewNoteType(codeNoteType);
        }
    }

    private final Map<WritableDatabaseService, ExecutorService> executorsByService = new HashMap<WritableDatabaseService, ExecutorService>();
    /**
     * Created lazily per service under the map's lock; threads are named after the service and run
     * one below normal priority.
     */
    private ExecutorService getExecutor(final WritableDatabaseService service) {
        synchronized(executorsByService) {
            ExecutorService executor = executorsByService.get(service);
            if(executor == null) {
                executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                    public Thread newThread(Runnable r) {
                        Thread thread = new Thread(r, "Update note type in " + service.getUniqueID());
                        thread.setPriority(Thread.NORM_PRIORITY - 1);
                        return thread;
                    }
                });
                executorsByService.put(service, executor);
            }
            return executor;
        }
    }

    /**
     * Queued updates still run, but no further tasks are accepted.
     */
    public void shutdown() {
        for(ExecutorService e : executorsByService.values()) {
            e.shutdown();
        }
    }

    /**
     * All note type elements live in the service's hidden folder named KEY_NOTE_TYPES.
     */
    private static WritableDatabaseService getNoteTypeFolder(WritableDatabaseService databaseService) throws DatabaseServiceException {
        return databaseService.getHiddenFolder(KEY_NOTE_TYPES, false);
    }

    /**
     * @return A list of all the {@link com.nordedex.core.documents.NoteType} that have been loaded from the databases
     */
    public synchronized List<DocumentNoteType> getAllNoteTypes() {
        // Returns a new list, so changing it leaves the cache alone, though its elements are the
        // cached objects.
        loadNoteTypes();
        List<DocumentNoteType> all = new ArrayList<DocumentNoteType>();
        for(NoteTypeWrapper noteTypeWrapper : noteTypesByCode.values()) {
            all.add(noteTypeWrapper.noteType);
        }
        return all;
    }

    /**
     * setImplementation both stores the instance and registers it with DocumentNoteUtilities;
     * setInstance only replaces the stored reference.
     */
    private static NoteTypeStorage instance;

    public static void setImplementation() {
        instance = new NoteTypeStorage();
        DocumentNoteUtilities.setImplementation(instance);
    }

    static void setInstance(NoteTypeStorage instance) {
        NoteTypeStorage.instance = instance;
    }

    public static NoteTypeStorage getNoteTypeStorage() {
        return instance;
    }

    /**
     * True from the start of the first load until reloadNoteTypes resets it.
     */
    public boolean isInitialised() {
        return initialised;
    }
    
    /**
     * True when any service holding this type reports itself non-local; triggers loading first.
     */
    public boolean isStoredInConnectedNonLocalDatbase(NoteType type) {
        NoteTypeWrapper wrapper = getNoteTypeWrapper(type.getCode());
        if(wrapper == null) {
            return false;
        }
        for(WritableDatabaseService service : wrapper.elementNamesByService.keySet()) {
            if(!service.isLocal()) {
                return true;
            }
        }
        return false;
    }

    /**
     * noteType is replaced on every accepted update; the element map is concurrent because
     * documentSavedOrCopiedTo reads and writes it without holding this object's monitor.
     */
    private static final class NoteTypeWrapper {

        private NoteType noteType;
        private final ConcurrentHashMap<WritableDatabaseService, String> elementNamesByService = new ConcurrentHashMap<WritableDatabaseService, String>();

        private NoteTypeWrapper(NoteType noteType) {
            this.noteType = noteType;
        }
    }

    public static final String KEY_NOTE_TYPES = "annotationDefinitions";

    /**
     * Additions get a tracked load followed by pushing changed types; removals go through
     * removeService.
     */
    final PluginUtilities.WritableDatabaseServicesListener rootServicesListener = new PluginUtilities.WritableDatabaseServicesListener() {
        public void serviceAdded(final WritableDatabaseService writableDatabaseService) {
            List<NoteTypeWrapper> hasUpdatedNoteType = loadNoteTypesFrom(writableDatabaseService, true);
            setNoteTypes(hasUpdatedNoteType);
        }

        public void serviceRemoved(WritableDatabaseService writableDatabaseService) {
            removeService(writableDatabaseService);
        }
    };

    /**
     * Listens on the hidden note type folder, not the root service, so its refresh asks the folder
     * for its database root, the key held in rootServices.
     */
    private final class NoteTypeHiddenFolderListener extends DatabaseServiceListener {

        private final WritableDatabaseService service;

        private NoteTypeHiddenFolderListener(WritableDatabaseService service) {
            this.service = service;
        }

        @Override
        public void hiddenElementsChanged() {
            // Each change notification schedules the refresh through CallSoon with a delay of 100.
            CallSoon.add(refreshTask, 100, true);
        }

        private Runnable refreshTask = new Runnable() {
            @Override
            public void run() {
                // Untracked load: no new listener is attached and the root must already be
                // registered.
                List<NoteTypeWrapper> changedNoteTypes = loadNoteTypesFrom(service.getDatabaseRoot(), false);
                setNoteTypes(changedNoteTypes);
            }
        };

        public void removeListenerFromHiddenFolder() {
            service.removeDatabaseServiceListener(this);
        }
    }
    
    /**
     * Only the search results service is swapped for the root service; every other service passes
     * through unchanged.
     */
    private WritableDatabaseService resolveWritableService(WritableDatabaseService writableDatabaseService) {
        if(isSearchResultsService(writableDatabaseService)) {
            writableDatabaseService = rootService;
        }
        return writableDatabaseService;
    }
    
    private boolean isSearchResultsService(WritableDatabaseService writableDatabaseService) {
        // The search results service is recognised solely by its unique ID "SearchResults".
        return writableDatabaseService.getUniqueID().equals("SearchResults");
    }
}

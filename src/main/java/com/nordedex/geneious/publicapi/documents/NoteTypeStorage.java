package com.nordedex.geneious.publicapi.documents;

import com.nordedex.core.documents.NoteType;
import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.common.privateapi.ClipboardAccess;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Arrays;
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

/**
 * Stores NoteTypes in the hidden folders of Geneious databases.
 * Responsible for:
 * - loading note types from Geneious Databases (DatabaseServiceRoots)
 * - saving note types to the local root and to any databases that documents with notes are saved or copied into.
 * - keeping note types synchronized between databases: the most recently modified note type is kept,
 *   older copies are overwritten and duplicate types within one database are deleted.
 */
public class NoteTypeStorage implements DocumentNoteUtilities.Implementation {

    /**
     * Maps note type codes to the current NoteType and the ids of its hidden elements in each
     * root database it was loaded from or saved to
     */
    private HashMap<String, NoteTypeWrapper> noteTypeWrappers = new HashMap<String, NoteTypeWrapper>();
    private final Object lock = new Object();
    //the local root
    private WritableDatabaseService localService;
    private final List<WritableDatabaseService> rootServices = new ArrayList<WritableDatabaseService>();
    private final Map<WritableDatabaseService, NoteTypeHiddenFolderListener> hiddenFolderListeners = new HashMap<WritableDatabaseService, NoteTypeHiddenFolderListener>();

    /**
     * Initialised the first time a NoteType is referenced.
     */
    private boolean initialised = false;

    /**
     * Name of the hidden folder that holds the note types.
     */
    public static final String KEY_NOTE_TYPES = "annotationDefinitions";

    /**
     * Runs once per instance until reloadNoteTypes resets the flag. The flag is set before
     * loading, so a getNoteType call made during loading returns at once instead of loading again.
     * Loading merges every connected root, then writes the winning definitions back to the
     * databases that hold older copies.
     */
    private synchronized void initialise() {
        if (initialised) {
            return;
        }
        initialised = true;
        localService = ClipboardAccess.getLocalRoot();
        PluginUtilities.addWritableDatabaseServiceRootListener(rootServiceListener);
        List<NoteTypeWrapper> wrappers = new ArrayList<NoteTypeWrapper>();
        for (WritableDatabaseService root : ClipboardAccess.getRootServices()) {
            wrappers.addAll(loadNoteTypesFromService(root, true));
        }
        // Each wrapper here holds the newest definition found. setNoteType pushes it to every root
        // that recorded an id for it.
        setNoteTypes(wrappers); //save the changed note types to their respective databases
        // This must run after loading, so an existing primerInfo type found in any database is
        // extended instead of being created again.
        addPrimerInfoNoteType();
    }

    private static void addPrimerInfoNoteType() {
        // create the default note type for Primer, or add the direction field to an existing one that lacks it
        DocumentNoteType primerType = DocumentNoteUtilities.getNoteType("primerInfo");
        DocumentNoteField directionField = DocumentNoteField.createEnumeratedNoteField(new String[]{"Forward", "Reverse"},
                "Direction", "Direction of the primer", "direction", true);
        if(primerType == null) {
            List<DocumentNoteField> fields = new ArrayList<DocumentNoteField>();
            fields.add(DocumentNoteField.createTextNoteField("Gene", null, "gene", Collections.emptyList(), true));
            fields.add(directionField);
            fields.add(DocumentNoteField.createTextNoteField("Box", null, "box", Collections.emptyList(), true));
            fields.add(DocumentNoteField.createTextNoteField("Row", null, "row", Collections.emptyList(), true));
            fields.add(DocumentNoteField.createTextNoteField("Column", null, "column", Collections.emptyList(), true));
            fields.add(DocumentNoteField.createTextNoteField("Purification Method", null, "purificationMethod", Collections.emptyList(), true));
            fields.add(DocumentNoteField.createTextNoteField("PMOL", null, "pmol", Collections.emptyList(), true));
            fields.add(DocumentNoteField.createBooleanNoteField("In Stock", null, "inStock", true));
            fields.add(DocumentNoteField.createTextNoteField("Notes", null, "notes", Collections.emptyList(), true));

            primerType = DocumentNoteUtilities.createNewNoteType("Primer Info", "primerInfo", "Information on a primer", fields, true);
            DocumentNoteUtilities.setNoteType(primerType);
        } else if(primerType.getField("direction") == null) {
            // Only the missing direction field is added; other fields of an existing type are left
            // as they are.
            primerType.setField(directionField);
            DocumentNoteUtilities.setNoteType(primerType);
        }

    }

    private void setNoteTypes(List<NoteTypeWrapper> wrappers) {
        for (NoteTypeWrapper wrapper : wrappers) {
            setNoteType(wrapper.noteType);
        }
    }

    /**
     * Errors are reported at most once every 10 seconds across all roots, so a failing database
     * that fires many change events cannot flood the error reports.
     */
    private static long lastErrorLogTime = 0;

    /**
     * @param root the root to load from
     * @param isAdd TRUE if called when a new root service has been connected, FALSE if called when one of the roots has changed
     * @return a list of note type wrappers that we may need to save.
     */
    private List<NoteTypeWrapper> loadNoteTypesFromService(WritableDatabaseService root, boolean isAdd) {
        ActivityLog.debug("noteTypeRootServiceChanged for " + root.getUniqueID() + " added=" + isAdd);

        // The local root is never loaded from or tracked here; its types reach the map only
        // through saveNewNoteType.
        if (ClipboardAccess.isLocalRoot((GeneiousService) root)) {
            return Collections.emptyList();
        }
        if (root.hasShutdownOrStartedShuttingDown()) {
            return Collections.emptyList();
        }
        // With isAdd, a root already in rootServices returns an empty list, so a second add
        // neither loads twice nor registers a second folder listener.
        if (isAdd) {
            synchronized (rootServices) {
                if (rootServices.contains(root)) {
                    return Collections.emptyList(); //we've already loaded from this root
                }
                rootServices.add(root);
            }
        } else {
            // A change event for a root that was never added trips the assertion when assertions
            // are on. Otherwise loading still goes ahead, but no folder listener is registered for
            // it.
            if (!rootServices.contains(root)) {
                ActivityLog.info("noteTypeRootServiceChanged=" + root.getUniqueID());
                ActivityLog.info("roots=" + rootServices.size());
                for (WritableDatabaseService anotherRoot : rootServices) {
                    ActivityLog.info("root=" + anotherRoot.getUniqueID());
                }
                assert false;
            }
            //we intentionally continue on.
        }
        List<NoteTypeWrapper> typesNeedingSave = new ArrayList<NoteTypeWrapper>();
        try {
            WritableDatabaseService noteTypeFolder = getNoteTypeFolder(root);
            if (isAdd) {
                NoteTypeHiddenFolderListener listener = new NoteTypeHiddenFolderListener(noteTypeFolder);
                hiddenFolderListeners.put(root, listener);
                noteTypeFolder.addDatabaseServiceListener(listener);
            }
            String[] hiddenIds = noteTypeFolder.getHiddenElementNames();
            for (String id : hiddenIds) {
                Element element = null;
                try {
                    element = noteTypeFolder.getHiddenElement(id, ProgressListener.EMPTY);
                } catch (DatabaseServiceException e) {
                    // Failures while a database is shutting down are expected and are not
                    // reported. Either way the element is skipped and loading goes on with the
                    // rest.
                    if (root.hasShutdownOrStartedShuttingDown()) {
                        //server might be disconnecting
                    } else if(System.currentTimeMillis() > lastErrorLogTime + 10000) {
                        lastErrorLogTime = System.currentTimeMillis();
                        String message = "Failed to load note type '"+ id+"' from database " + root.getUniqueID();
                        if(noteTypeFolder.isLocal()) {
                            ErrorUtilities.displayExceptionMessage(message, e);
                        } else {
                            ActivityLog.warning(message);
                        }
                    }
                    continue;
                }
                // An element that will not parse is skipped, so one bad element does not stop the
                // other types from loading.
                NoteType newNoteType = new NoteType();
                try {
                    newNoteType.fromXML(element);
                } catch (XMLSerializationException e) {
                    if(System.currentTimeMillis() > lastErrorLogTime + 10000) {
                        lastErrorLogTime = System.currentTimeMillis();
                        ErrorUtilities.displayExceptionMessage("Failed to load note type", e);
                    }
                    continue;
                }
                NoteTypeWrapper existingWrapper = findWrapper(newNoteType.getCode());
                if (existingWrapper == null) {
                    //add the type to the map and keep track of all the hidden ids for it
                    existingWrapper = new NoteTypeWrapper(newNoteType);
                    synchronized (lock) {
                        noteTypeWrappers.put(newNoteType.getCode(), existingWrapper);
                    }
                } else if (newNoteType.getModifiedDate() > existingWrapper.noteType.getModifiedDate()) {

                    // the newly loaded note type is more modified than the one that is in memory,
                    // so it replaces the one in memory
                    if (isAdd) {
                        //this database already holds the note type under another id.
                        //The remedy in this case is to delete the older one.
                        if (existingWrapper.hiddenIdsByService.get(root) != null) {
                            ActivityLog.error("duplicate note type exists in one database " + root.getUniqueID() + " type=" + newNoteType.getCode());
                            String id1 = existingWrapper.hiddenIdsByService.get(root);
                            ActivityLog.info("delete1 " + id1);
                            noteTypeFolder.removeHiddenElement(id1);
                        }
                    }
                    existingWrapper.noteType = newNoteType;
                    typesNeedingSave.add(existingWrapper);
                } else if (newNoteType.getModifiedDate() <= existingWrapper.noteType.getModifiedDate()) {
                    //the new note type is not newer than the one in memory.
                    if (newNoteType.getModifiedDate() < existingWrapper.noteType.getModifiedDate()) {
                        //the older copy in this database needs the current note type saved over it
                        typesNeedingSave.add(existingWrapper);

                    }
                    if (isAdd) {
                        //this database already holds the note type under another id.
                        //The remedy in this case is to delete the one just read.
                        if (existingWrapper.hiddenIdsByService.get(root) != null) {
                            ActivityLog.error("duplicate note type exists in one database " + root.getUniqueID() + " type=" + newNoteType.getCode());
                            ActivityLog.info("delete2 " + id);
                            noteTypeFolder.removeHiddenElement(id);
                            continue;
                        }
                    }
                }
                // When this is reached with isAdd, the root already has an id for this code and
                // the element just read was kept, so two hidden elements share one code in one
                // database. Non-release builds throw with every element's XML so the case is seen;
                // release builds log it and let this id overwrite the earlier one.
                if (isAdd && existingWrapper.hiddenIdsByService.get(root) != null) {
                    //this database still holds the note type under another id.
                    String msg = "duplicate note type exists in one database " + root.getUniqueID() + " type=" + newNoteType.getCode() + " of " + hiddenIds.length;
                    if (!AppBuild.isReleaseBuild()) {//only non-release builds throw for this
                        StringBuilder debugInfo = new StringBuilder(msg);
                        debugInfo.append(" reading id ").append(id).append(" of ").append(Arrays.toString(hiddenIds)).append("\n");
                        for (String hiddenId : hiddenIds) {
                            debugInfo.append("For ").append(hiddenId).append(": ");
                            try {
                                debugInfo.append(StringUtilities.formatElement(noteTypeFolder.getHiddenElement(hiddenId, ProgressListener.EMPTY)));
                            } catch (DatabaseServiceException e) {
                                debugInfo.append("Failed to load : ").append(e.getMessage());
                            }
                            debugInfo.append("\n");
                        }
                        throw new IllegalStateException(debugInfo.toString());
                    } else {
                        ActivityLog.error(msg);
                    }
                }
                // Recording this root's id for the type is what later lets updateNoteType rewrite
                // the element in place here, and what lets an isAdd pass spot a second copy of the
                // same code in one database. Every branch above either records its id here or
                // deletes its element first.
                existingWrapper.hiddenIdsByService.put(root, id);
            }
        } catch (DatabaseServiceException e) {
            if (root.hasShutdownOrStartedShuttingDown()) {
                //server might be disconnecting
            } else if(System.currentTimeMillis() > lastErrorLogTime + 10000) {
                lastErrorLogTime = System.currentTimeMillis();
                ErrorUtilities.displayExceptionMessage("Failed to load note types from database " + root.getUniqueID(), e);
            }
        }
        return typesNeedingSave;
    }

    /**
     * Unregisters the listener and drops queued writes for this root, then removes the root from
     * every wrapper. A wrapper left with no database at all is removed from the map, so its type
     * is no longer available.
     */
    private void removeNoteTypesFromService(WritableDatabaseService root) {
        if (ClipboardAccess.isLocalRoot((GeneiousService) root)) {
            return;
        }
        final NoteTypeHiddenFolderListener listener = hiddenFolderListeners.get(root);
        // No listener means this root was never loaded here, or was already removed, so there is
        // nothing to undo.
        if (listener == null) {
            return;
        }
        listener.removeListenerFromHiddenFolder();
        hiddenFolderListeners.remove(root);

        synchronized (updateExecutors) {
            ExecutorService executor = updateExecutors.get(root);
            if(executor != null) {
                executor.shutdown(); //the root has been removed, so queued updates for it are dropped
                updateExecutors.remove(root);
            }
        }
        synchronized (rootServices) {
            if (!rootServices.contains(root)) {
                return;
            }
            rootServices.remove(root);
        }

        synchronized (lock) {
            List<String> toRemove = new ArrayList<String>();
            for (Map.Entry<String, NoteTypeWrapper> entry : noteTypeWrappers.entrySet()) {
                NoteTypeWrapper wrapper = entry.getValue();
                wrapper.hiddenIdsByService.remove(root);
                if (wrapper.hiddenIdsByService.isEmpty()) {
                    toRemove.add(wrapper.noteType.getCode());
                }
            }
            for (String code : toRemove) {
                noteTypeWrappers.remove(code);
            }
        }
    }

    /**
     * @param doc The doc that is being saved or copied
     * @param databaseRoot The database root being saved to
     */
    public void documentSavedOrCopiedTo(AnnotatedPluginDocument doc, WritableDatabaseService databaseRoot) throws DatabaseServiceException {
        // The local root may be passed in as a different object than the one held here; mapping it
        // to localService keeps one key per database in hiddenIdsByService.
        databaseRoot = resolveRootService(databaseRoot);

        List<DocumentNote> notes = doc.getDocumentNotes(false).getAllNotes();
        for (DocumentNote note : notes) {
            NoteTypeWrapper wrapper = getNoteTypeWrapper(note.getNoteTypeCode());
            if (wrapper == null) {
                ActivityLog.error("Note type code not found: " + note.getNoteTypeCode() + ". This should only happen for shared database documents created in Geneious 4.7 and earlier.");
                continue;
            }
            // A type already stored in this database is not written again. Only types missing from
            // the target are copied there, so a document's notes stay readable in that database.
            if (wrapper.hiddenIdsByService.containsKey(databaseRoot)) {
                //the note type is already stored in this database
                continue;
            }
            Element element = wrapper.noteType.toXML();
            WritableDatabaseService noteTypeFolder = getNoteTypeFolder(databaseRoot);
            String id = noteTypeFolder.addHiddenElement(element, ProgressListener.EMPTY);
            // putIfAbsent and the containsValue check guard against another thread saving the same
            // type to this root at once. If that thread's id won the map entry, the element just
            // added is a duplicate and is removed again.
            wrapper.hiddenIdsByService.putIfAbsent(databaseRoot, id);
            if(!wrapper.hiddenIdsByService.containsValue(id)) {
                noteTypeFolder.removeHiddenElement(id); //something else already saved it.
            }
        }
    }

    /**
     * Builds a type only in memory; it reaches any database only when passed to setNoteType.
     */
    public DocumentNoteType createNewNoteType(String name, String code, String description, List<DocumentNoteField> fields, boolean showInDefaultGui) {
        if(name == null) {
            throw new IllegalArgumentException("name cannot be null");
        }
        if(description == null) {
            throw new IllegalArgumentException("description cannot be null");
        }
        if(code == null){
            throw new IllegalArgumentException("code cannot be null");
        }
        if(fields == null || fields.size() == 0) {
            throw new IllegalArgumentException("fields cannot be null or empty, must have atleast one field");
        }
        NoteType noteType = new NoteType(name, description, code, fields);
        noteType.setVisible(showInDefaultGui);
        return noteType;
    }

    /**
     * Drops all loaded state and loads again from every connected root. The listener is removed
     * first because initialise adds it back.
     */
    public void reloadNoteTypes() {
        synchronized (lock) {
            noteTypeWrappers.clear();
        }
        rootServices.clear();
        PluginUtilities.removeWritableDatabaseServiceRootListener(rootServiceListener);
        initialised = false;
        initialise();
    }

    /**
     * New types are written only to the local root. Other databases get them when a document using
     * the type is saved or copied there.
     */
    private void saveNewNoteType(NoteType newNoteType) {
        Element element = newNoteType.toXML();
        try {
            String id = getNoteTypeFolder(localService).addHiddenElement(element, ProgressListener.EMPTY);
            NoteTypeWrapper wrapper = new NoteTypeWrapper(newNoteType);
            wrapper.hiddenIdsByService.put(localService, id);

            synchronized (lock) {
                noteTypeWrappers.put(newNoteType.getCode(), wrapper);
            }
        } catch (DatabaseServiceException e) {
            if (localService.hasShutdownOrStartedShuttingDown()) {
                //server might be disconnecting
            } else {
                ErrorUtilities.displayExceptionMessage("Failed to save new note type to " + localService.getUniqueID(), e);
            }
        }
    }

    @Override
    public synchronized NoteType getNoteType(String noteTypeCode) {
        NoteTypeWrapper wrapper = getNoteTypeWrapper(noteTypeCode);
        if (wrapper == null) {
            return null;
        }
        return wrapper.noteType;
    }

    public synchronized NoteTypeWrapper getNoteTypeWrapper(String noteTypeCode) {
        initialise();
        return findWrapper(noteTypeCode);
    }

    private NoteTypeWrapper findWrapper(String noteTypeCode) {
        synchronized (lock) {
            return noteTypeWrappers.get(noteTypeCode);
        }
    }

    /**
     * Updates the note type in every database that holds it, or saves it to the local root if it is new.
     *
     * @param newDocumentNoteType a new or changed note type definition
     */
    public void setNoteType(DocumentNoteType newDocumentNoteType) {
        initialise();
        // Holding the local root's lock while updating keeps saves of note types in step with
        // other work done under that lock.
        if (localService != null) {
            synchronized (localService.getLock()) {
                updateNoteType(newDocumentNoteType);
            }
        } else {
            updateNoteType(newDocumentNoteType);
        }
    }

    private synchronized void updateNoteType(DocumentNoteType newDocumentNoteType) {
        if (newDocumentNoteType == null) {
            throw new IllegalArgumentException("Note type cannot be null");
        }
        if (!(newDocumentNoteType instanceof NoteType)) {
            throw new IllegalArgumentException("Note type is not a recognized implementation of DocumentNoteType.Plugins should not implement DocumentNoteType");
        }
        if (newDocumentNoteType.getFields().size() < 1) {
            throw new IllegalArgumentException("note type must have at least one field");
        }
        final NoteType newNoteType = (NoteType) newDocumentNoteType;
        NoteTypeWrapper existingWrapper = findWrapper(newNoteType.getCode());
        if (existingWrapper != null) {
            // An older definition never replaces a newer one, which is how the most recently
            // modified type wins across databases. An equal date is still written out.
            if (newNoteType.getModifiedDate() < existingWrapper.noteType.getModifiedDate()) {
                return;
            }
            // The in-memory type is replaced at once, while the writes to each database happen
            // later on that database's single-thread executor. Writes to one database keep the
            // order they were queued in, and a slow database does not hold up the caller.
            existingWrapper.noteType = newNoteType;
            final Element element = newNoteType.toXML();
            for (Map.Entry<WritableDatabaseService, String> ids : existingWrapper.hiddenIdsByService.entrySet()) {
                final String id = ids.getValue();
                final WritableDatabaseService service = ids.getKey();
                //do the actual update of the note type in another thread so that the lock on the database wont block the caller.
                Runnable updateRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            getNoteTypeFolder(service).updateHiddenElement(id, element, ProgressListener.EMPTY);
                        } catch (DatabaseServiceException e) {
                            if (service.hasShutdownOrStartedShuttingDown()) {
                                //server might be disconnecting
                            } else {
                                ErrorUtilities.displayExceptionMessage("Failed to save note type to " + service.getUniqueID(), e);
                            }
                        }
                    }
                };
                synchronized (updateExecutors) {
                    getUpdateExecutor(service).execute(updateRunnable);
                }
            }
        } else {
            saveNewNoteType(newNoteType);
        }
    }

    private final Map<WritableDatabaseService, ExecutorService> updateExecutors = new HashMap<WritableDatabaseService, ExecutorService>();
    private static NoteTypeStorage implementation;

    /**
     * Creates an executor for a particular service. If one already exists for a given service then the already existing one is returned.
     *
     * @param service the service to retrieve the executor for
     * @return a executor which guarantees a sequential order of tasks to save note types to the given service
     */
    private ExecutorService getUpdateExecutor(final WritableDatabaseService service) {
        synchronized (updateExecutors) {
            ExecutorService existingExecutor = updateExecutors.get(service);
            if (existingExecutor == null) {
                existingExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                    public Thread newThread(Runnable runnable) {
                        Thread thread = new Thread(runnable, "Update note type in " + service.getUniqueID());
                        thread.setPriority(Thread.NORM_PRIORITY - 1);
                        return thread;
                    }
                });
                updateExecutors.put(service, existingExecutor);
            }
            return existingExecutor;
        }
    }

    public void shutdown() {
        synchronized (updateExecutors) {
            for (ExecutorService updateExecutor : updateExecutors.values()) {
                updateExecutor.shutdown();
            }
            updateExecutors.clear();
        }
    }

    private static WritableDatabaseService getNoteTypeFolder(WritableDatabaseService remoteRoot) throws DatabaseServiceException {
        return remoteRoot.getHiddenFolder(KEY_NOTE_TYPES, false);
    }

    /**
     * Gets a list of all recorded NoteTypes.
     * No particular order of the list is guaranteed.
     *
     * @return a list of all currently available note types
     */
    public synchronized List<DocumentNoteType> getAllNoteTypes() {
        initialise();
        List<DocumentNoteType> types = new ArrayList<DocumentNoteType>();
        synchronized (lock) {
            for (NoteTypeWrapper wrapper : noteTypeWrappers.values()) {
                types.add(wrapper.noteType);
            }
        }
        return types;
    }

    public static void setImplementation() {
        implementation = new NoteTypeStorage();
        DocumentNoteUtilities.setImplementation2(implementation);
    }

    static void setInstance(NoteTypeStorage instance) {
        implementation = instance;
    }

    public static NoteTypeStorage getNoteTypeStorage() {
        return implementation;
    }

    /**
     * @return TRUE if the note types have been loaded at some point.
     */
    public boolean isInitialised() {
        return initialised;
    }


    /**
     * True only when some database that holds this type and is still connected is not the local
     * one.
     */
    public boolean isStoredInConnectedNonLocalDatbase(NoteType noteType) {
        NoteTypeWrapper wrapper = getNoteTypeWrapper(noteType.getCode());
        if (wrapper == null) {
            return false;
        }
        for (WritableDatabaseService database : wrapper.hiddenIdsByService.keySet()) {
            if(!database.isLocal()) {
                return true;
            }
        }
        return false;
    }

    private static final class NoteTypeWrapper {
        private NoteType noteType;

        /**
         * The map values are the ids of the note type in each hidden folder, The keys are the Databases it came from.
         */
        private final ConcurrentHashMap<WritableDatabaseService, String> hiddenIdsByService = new ConcurrentHashMap<WritableDatabaseService, String>();

        private NoteTypeWrapper(NoteType noteType) {
            this.noteType = noteType;
        }
    }

    final PluginUtilities.WritableDatabaseServicesListener rootServiceListener = new PluginUtilities.WritableDatabaseServicesListener() {

        public void serviceAdded(WritableDatabaseService remoteRoot) {
            List<NoteTypeWrapper> typesNeedingSave = loadNoteTypesFromService(remoteRoot, true);
            setNoteTypes(typesNeedingSave);
        }

        public void serviceRemoved(WritableDatabaseService remoteRoot) {
            removeNoteTypesFromService(remoteRoot);
        }
    };

    private WritableDatabaseService resolveRootService(WritableDatabaseService remoteRoot) {
        if (ClipboardAccess.isLocalRoot((GeneiousService) remoteRoot)) {
            remoteRoot = localService;
        }
        return remoteRoot;
    }

    private final class NoteTypeHiddenFolderListener extends DatabaseServiceListener {
        private final WritableDatabaseService hiddenFolder;

        private NoteTypeHiddenFolderListener(WritableDatabaseService noteTypeHiddenFolder) {
            this.hiddenFolder = noteTypeHiddenFolder;
        }

        @Override
        public void hiddenElementsChanged() {
            // Coalesces bursts of change events into one reload about 100 ms later.
            CallSoon.add(hiddenElementsChangedTask, 100, true);
        }

        private Runnable hiddenElementsChangedTask = new Runnable() {

            public void run() {
                //run on another thread
                new Thread("Update note types") {
                    @Override
                    public void run() {
                        // load from the database root of the hidden folder
                        List<NoteTypeWrapper> typesNeedingSave = loadNoteTypesFromService(hiddenFolder.getDatabaseRoot(), false);
                        setNoteTypes(typesNeedingSave);
                    }
                }.start();
            }
        };


        public void removeListenerFromHiddenFolder() {
            hiddenFolder.removeDatabaseServiceListener(this);
        }
    }
}

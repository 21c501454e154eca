/*
 * Caches note types in memory by code, backed by hidden XML elements in one hidden folder of the
 * primary local database. The cache loads lazily on first use from every hidden element in that
 * folder and records each element's repository ID so that later updates overwrite the stored XML
 * in place. setNoteType appends a type with a new code as a new hidden element; for an existing
 * code it updates the cache at once and rewrites storage on a background thread. Deleting only
 * hides a type and saves it again, and reloadNoteTypes clears the cache and loads again right
 * away. setImplementation creates and registers the static instance.
 */
package com.nordedex.geneious.publicapi.documents;

import com.nordedex.core.documents.NoteType;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Class responsible for storing all the NoteType objects in the 'Annotation Definitions' folder within this Database
 */
public class NoteTypeStorage implements DocumentNoteUtilities.Implementation {
    /**
     * Simple copy of the note types
     */
    private HashMap<String, NoteType> noteTypes = new HashMap<String, NoteType>();

    /**
     * Maps a note type code to the ID of its hidden element, which setNoteType needs to update
     * that element in place.
     */
    private HashMap<String, String> noteTypeRepositoryIDs = new HashMap<String, String>();
    /**
     * Assigned only by initialise; getStorage dereferences it, so every storage access happens
     * after initialise.
     */
    private WritableDatabaseService localRepository;

    /**
     * Set before loading begins, so a failed or partial load is not retried until reloadNoteTypes.
     */
    private boolean isInitialised = false;

    /**
     * Name of the hidden folder that holds the note type elements.
     */
    public static final String KEY_NOTE_TYPES = "annotationDefinitions";

    /**
     * Each hidden element in the folder is parsed into a NoteType and cached under its code. An
     * element that fails to parse is reported and skipped. Database errors are reported only while
     * the repository is not shutting down, and an error on one element still lets later elements
     * load.
     */
    private synchronized void initialise() {
        if(isInitialised) {
            return;
        }
        isInitialised = true;
        localRepository = PrivateApiUtilities.getPrimaryLocalDatabaseService();
        try {
            WritableDatabaseService noteTypeFolder = getStorage();
            String[] elements = noteTypeFolder.getHiddenElementNames();

            for(String id : elements) {
                try {
                    Element xmlAnnotationDefinition = noteTypeFolder.getHiddenElement(id, ProgressListener.EMPTY);
                    NoteType noteType = new NoteType();
                    try {
                        noteType.fromXML(xmlAnnotationDefinition);
                    } catch (XMLSerializationException e) {
                        ErrorUtilities.displayExceptionMessage("Failed to load note type", e);
                        continue;
                    }
                    // Codes must be unique across stored elements. With assertions disabled, a
                    // later element with the same code replaces the earlier one in both maps.
                    assert !noteTypes.containsKey(noteType.getCode()) : "Duplicate note types exists in your database. " +
                            "Remove these duplicates or delete all note types from file system (" + noteType.getCode() + "). "+
                            "id="+id+" xml=" + StringUtilities.formatElement(xmlAnnotationDefinition);

                    NoteType previous = noteTypes.put(noteType.getCode(), noteType);
                    assert previous == null : "Two note types with the same code exists";
                    noteTypeRepositoryIDs.put(noteType.getCode(), id);
                } catch (DatabaseServiceException e) {
                    if(!localRepository.hasShutdownOrStartedShuttingDown()) {
                        ErrorUtilities.displayExceptionMessage("Failed to load note types", e);
                    }
                }
            }
        } catch (DatabaseServiceException e) {
            if(!localRepository.hasShutdownOrStartedShuttingDown()) {
                ErrorUtilities.displayExceptionMessage("Failed to load note types", e);
            }
        }
    }

    /**
     * Only validates and builds the type with the given visibility; nothing is stored until the
     * result is passed to setNoteType.
     */
    public DocumentNoteType createNewNoteType(String name, String code, String description, List<DocumentNoteField> fields, boolean visibility) {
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

        NoteType newNoteType = new NoteType(name, description, code, fields);
        newNoteType.setVisible(visibility);
        return newNoteType;
    }

    /**
     * This re-inits the map. it is used by the plugins import/export to refresh.
     */
    public void reloadNoteTypes() {
        // Clearing both maps and the flag makes the following initialise read every stored element
        // again.
        noteTypes.clear();
        noteTypeRepositoryIDs.clear();
        isInitialised = false;
        initialise();
    }

    /**
     * setNoteType calls this only when no type with the code is cached. The XML is added as a new
     * hidden element and its returned ID is recorded. On a database failure the error goes to
     * ErrorUtilities and the cache is left unchanged.
     */
    private void saveNewNoteType(NoteType newNoteType) {
        if(noteTypes.keySet().contains(newNoteType.getCode())) {
            boolean notVisible = !noteTypes.get(newNoteType.getCode()).isVisible();
            // A cached hidden type with the same code blocks the save.
            if(notVisible) {
                return;
            }
        }
        Element newXmlElement = newNoteType.toXML();
        try {
            String id = getStorage().addHiddenElement(newXmlElement, ProgressListener.EMPTY);
            NoteType previous = noteTypes.put(newNoteType.getCode(), newNoteType);
            assert previous == null : "Two note types with the same code exists";
            noteTypeRepositoryIDs.put(newNoteType.getCode(), id);
        } catch (DatabaseServiceException e) {
            ErrorUtilities.handleException(e);
        }
    }

    /**
     * Loads the cache on first use; an unknown code gives null.
     */
    public synchronized NoteType getNoteType(String code) {
        initialise();
        return noteTypes.get(code);
    }

    /**
     * With includeHidden false, an existing type with the same code can only be replaced by that
     * same object. An existing type has its stored element rewritten on a new thread, and a
     * failure there is reported while the cache keeps the new value. A type with a new code is
     * stored through saveNewNoteType.
     */
    public synchronized void setNoteType(DocumentNoteType newNoteType, boolean includeHidden) {
        if(newNoteType == null) {
            throw new IllegalArgumentException("newNoteType cannot be null");
        }
        if(!(newNoteType instanceof NoteType)) {
            throw new IllegalArgumentException("newNoteType is not a recognized implementation of DocumentNoteType." +
                "Plugins should not implement DocumentNoteType");
        }
        if(newNoteType.getFields().size() < 1) {
            throw new IllegalArgumentException("note type must have atleast one field");
        }
        initialise();
        final String code = newNoteType.getCode();
        NoteType newNote = (NoteType)newNoteType;
        final Element newElement = newNote.toXML();

        final NoteType existingNote = noteTypes.get(code);
        if(!includeHidden && existingNote != null && existingNote != newNoteType) {
            throw new IllegalArgumentException("note with code \""+code+"\" already exists. To update this note type, setNoteType" +
                    "must be called with the existing DocumentNoteType object.");
        }
        if (existingNote != null) {
            final String repositoryId = noteTypeRepositoryIDs.get(code);
            Runnable r = new Runnable() {
                public void run() {
                    try {
                        getStorage().updateHiddenElement(repositoryId, newElement, ProgressListener.EMPTY);
                    } catch (DatabaseServiceException e) {
                        ErrorUtilities.displayExceptionMessage("Failed to load note type", e);
                    }
                }
            };
            Thread t = new Thread(r, "Update note type document in hidden repository");
            t.start();
            noteTypes.put(code, newNote); // replace the value while t is running
        } else {
            saveNewNoteType(newNote);
        }
    }

    private WritableDatabaseService getStorage() throws DatabaseServiceException {
        return localRepository.getHiddenFolder(KEY_NOTE_TYPES, false);
    }

    /**
     * The code must already be cached, since setVisible is called on the result without a null
     * check. The type is hidden rather than removed and saved again with includeHidden set.
     */
    public synchronized void deleteNoteType(String code) {
        initialise();
        NoteType annotationDefinition = noteTypes.get(code);
        annotationDefinition.setVisible(false);
        setNoteType(annotationDefinition, true);
    }

    /**
     * Returns a new list, so callers can change it without touching the cache; the order follows
     * HashMap iteration.
     */
    public synchronized List<DocumentNoteType> getAllNoteTypes() {
        initialise();
        List<DocumentNoteType> list = new ArrayList<DocumentNoteType>();
        for (String key : noteTypes.keySet()) {
            list.add(noteTypes.get(key));
        }
        return list;
    }

    private static NoteTypeStorage noteTypeStorage;

    /**
     * Unlike DocumentUtilitiesImplementation, each call creates and registers a new, not yet
     * loaded instance.
     */
    public static void setImplementation() {
        noteTypeStorage = new NoteTypeStorage();
        DocumentNoteUtilities.setImplementation(noteTypeStorage);
    }

    public static NoteTypeStorage getNoteTypeStorage() {
        return noteTypeStorage;
    }

    /**
     * True once loading has started, even if it failed or loaded nothing.
     */
    public boolean isInitialised() {
        return isInitialised;
    }

}

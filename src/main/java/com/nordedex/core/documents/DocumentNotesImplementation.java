/*
 * Gives access to a document's notes, either read-only or as an editable copy that saveNotes
 * writes back. For editing, the constructor copies the notes by turning them into XML and back
 * under the document's field lock. setNote and removeNote change only that copy and record that
 * something changed. saveNotes then replaces the contents of the original list with the copy and
 * saves the document.
 */
package com.nordedex.core.documents;

import com.nordedex.core.io.XmlSerializationHelper;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * @param originalNotes The actual notes
 * @param forEditing if set to true, the notes will be copied so you can edit/permanently write them using {@link #saveNotes()}
 */
public class DocumentNotesImplementation implements AnnotatedPluginDocument.DocumentNotes {

    private List<Note> originalNotes;
    private boolean forEditing;
    private AnnotatedDocumentImplementation document;

    private List<Note> notes;
    /**
     * Lets saveNotes skip the write-back and the document save when no note was set or removed.
     */
    boolean anythingChanged = false;

    @SuppressWarnings({"unchecked"})
    public DocumentNotesImplementation(List<Note> originalNotes, boolean forEditing, AnnotatedDocumentImplementation document) {
        this.originalNotes = originalNotes;
        if(forEditing) {
            Element e = null;
            synchronized(document.getFieldLock()) {
                e = XmlSerializationHelper.listToElement("notes", "note", originalNotes);
            }
            try {
                // The XML round trip yields notes separate from the original list; if it fails,
                // the object falls back to read-only and notes then shares the original list.
                originalNotes = (List<Note> )XmlSerializationHelper.elementToList(e, Note.class);
            } catch (XMLSerializationException e1) {
                forEditing = false;
                ErrorUtilities.handleException(e1);
            }
        }
        this.forEditing = forEditing;
        this.document = document;
        // notes is the copy when editing and the original list otherwise; this.originalNotes
        // always keeps the original list.
        notes = originalNotes;
    }



    public DocumentNote getNote(String noteTypeCode) {
        synchronized (document.getFieldLock()) {
            for(Note note : notes) {
                if(note.getNoteTypeCode().equals(noteTypeCode)) {
                    return note;
                }
            }
            return null;
        }
    }

    /**
     * Removes the first note with the same type code before adding, so setting a note of a type
     * already present replaces it.
     */
    public void setNote(DocumentNote note) {
        if(!forEditing) {
            throw new IllegalArgumentException("document notes were not obtained with editing permission");
        }
        if(!(note instanceof Note)) {
            throw new IllegalArgumentException("unrecognized implementation of DocumentNote. Plugins should not implement DocumentNote");
        }

        anythingChanged = true;
        synchronized (document.getFieldLock()) {
            removeNote(note.getNoteTypeCode());
            notes.add((Note) note);
        }
    }

    public void removeNote(String noteTypeCode) {
        if(!forEditing) {
            throw new IllegalArgumentException("document notes were not obtained with editing permission");
        }
        synchronized (document.getFieldLock()) {
            Note note = (Note) getNote(noteTypeCode);
            if(note != null) {
                anythingChanged = true;
                notes.remove(note);
            }
        }
    }

    public List<DocumentNote> getAllNotes() {
        synchronized (document.getFieldLock()) {
            // Returns a snapshot, so later edits to the notes do not show in the returned list.
            return new ArrayList<DocumentNote>(notes);    
        }
        
    }

    public void saveNotes() {
        if(!forEditing) {
            throw new IllegalArgumentException("document notes were not obtained with editing permission");
        }
        if(!anythingChanged) {
            return;
        }
        anythingChanged = false;
        synchronized (document.getFieldLock()) {
            // Copies the edited notes back into the original list in place under the field lock,
            // then saves the document outside the lock.
            originalNotes.clear();
            originalNotes.addAll(notes);    
        }
        
        document.save();
    }
}

/*
 * Gives read or edit access to a document's notes, with every list access synchronized on the
 * document's field lock. For editing, the notes are copied through an XML round trip and changes
 * are made on that copy. saveNotes then writes them back into the original list and saves the
 * document. Without edit permission the original list is read directly and every change method
 * throws.
 */
package com.nordedex.core.documents;

import com.nordedex.core.io.XMLSerializerImplementation;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class DocumentNotesImplementation implements AnnotatedPluginDocument.DocumentNotes {
    /**
     * The list passed in; in editing mode notes is a separate copy, and this list changes only in
     * saveNotes.
     */
    private List originalNotes;
    private boolean forEditing;
    private AnnotatedDocumentImplementation document;
    private List notes;
    /**
     * Set by setNote, and by removeNote when a note was actually removed; saveNotes does nothing
     * while it is false.
     */
    public boolean anythingChanged = false;

    public DocumentNotesImplementation(List originalNotes, boolean forEditing, AnnotatedDocumentImplementation document) {
        this.originalNotes = originalNotes;
        if(forEditing) {
            Element e;
            synchronized(document.getFieldLock()) {
                e = XMLSerializerImplementation.listToElement("notes", "note", originalNotes);
            }
            try {
                // Reassigns the parameter, not the field, so the field keeps the original list
                // while notes gets the copy.
                originalNotes = (List)XMLSerializerImplementation.listFromElement(e, Note.class);
            } catch (XMLSerializationException x) {
                // If the copy fails, the notes fall back to read-only access on the original list.
                forEditing = false;
                ErrorUtilities.reportException(x);
            }
        }
        this.forEditing = forEditing;
        this.document = document;
        this.notes = originalNotes;
    }

    public DocumentNote getNote(String noteTypeCode) {
        synchronized(document.getFieldLock()) {
            for(Object o : notes) {
                Note note = (Note)o;
                if(note.getNoteTypeCode().equals(noteTypeCode)) {
                    return note;
                }
            }
        }
        return null;
    }

    public void setNote(DocumentNote note) {
        if(!forEditing) {
            throw new IllegalArgumentException("document notes were not obtained with editing permission");
        }
        if(!(note instanceof Note)) {
            throw new IllegalArgumentException("unrecognized implementation of DocumentNote. Plugins should not implement DocumentNote");
        }
        anythingChanged = true;
        synchronized(document.getFieldLock()) {
            // Removing first keeps one note per type code among notes added through setNote.
            removeNote(note.getNoteTypeCode());
            notes.add((Note)note);
        }
    }

    public void removeNote(String noteTypeCode) {
        if(!forEditing) {
            throw new IllegalArgumentException("document notes were not obtained with editing permission");
        }
        synchronized(document.getFieldLock()) {
            Note doomedNote = (Note) getNote(noteTypeCode);
            if(doomedNote != null) {
                anythingChanged = true;
                notes.remove(doomedNote);
            }
        }
    }

    public List getAllNotes() {
        ArrayList<Note> tmpNotes;
        synchronized(document.getFieldLock()) {
            // Returns a snapshot, so callers can iterate without holding the lock.
            tmpNotes = new ArrayList<Note>(notes);
        }
        return tmpNotes;
    }

    public void saveNotes() {
        if(!forEditing) {
            throw new IllegalArgumentException("document notes were not obtained with editing permission");
        }
        if(!anythingChanged) {
            return;
        }
        anythingChanged = false;
        synchronized(document.getFieldLock()) {
            // The original list is refilled in place, so the document keeps the same list object.
            originalNotes.clear();
            originalNotes.addAll(notes);
        }
        document.save();
    }
}

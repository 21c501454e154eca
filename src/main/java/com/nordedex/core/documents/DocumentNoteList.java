/*
 * Gives editing access to a document's notes through a working list, and pushes changes back to
 * the document's own note list only when saveNotes is called. In editable mode the constructor
 * deep-copies the notes through an XML round trip; otherwise the working list is the original
 * list, and every mutating method throws. Every read or write of the lists holds the document's
 * lock, and dirty records whether saving has anything to write.
 */
package com.nordedex.core.documents;

import com.nordedex.core.io.IoHelper;
import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class DocumentNoteList implements AnnotatedPluginDocument.DocumentNotes{
    private boolean editable;

    private AnnotatedDocumentImplementation document;
    private List<Note> workingNotes;
    private List<Note> notes;
    boolean dirty = false;

    public DocumentNoteList(List<Note> notes, boolean editable, AnnotatedDocumentImplementation document) {
        this.notes = notes;
        List<Note> workingNotes;
        if(editable) {
            // clone notes so that changes only reach the original list in saveNotes
            Element elem;
            // Serializing under the document lock keeps the note list from changing while it is
            // copied.
            synchronized (document.getLock()) {
                elem = IoHelper.listToXML("notes", "note", notes);
            }
            try {
                workingNotes = IoHelper.xmlToList(elem, Note.class);
            } catch (XMLSerializationException e) {
                // If the XML copy fails, the object falls back to read-only over the original
                // notes and the error is reported.
                editable = false;
                workingNotes = notes;
                ErrorReporter.report(e);
            }
        }
        else {
            workingNotes = notes;
        }
        this.editable = editable;
        this.document = document;
        this.workingNotes = workingNotes;
    }

    public DocumentNote getNote(String noteTypeCode) {
        synchronized (document.getLock()) {
            for (Note workingNote : workingNotes) {
                // Returns the first note with a matching type code, or null if none matches.
                if(workingNote.getNoteTypeCode().equals(noteTypeCode)) {
                    return workingNote;
                }
            }
        }
        return null;
    }

    public void setNote(DocumentNote note) {
        if(!editable) {
            throw new IllegalArgumentException("document notes were not obtained with editing permission");
        }
        if(!(note instanceof Note)) {
            throw new IllegalArgumentException("unrecognized implementation of DocumentNote. Plugins should not implement DocumentNote");
        }
        dirty = true;
        synchronized (document.getLock()) {
            // Removing first keeps at most one note per type code. Java monitors are reentrant, so
            // the nested locks in removeNote and getNote do not block.
            removeNote(note.getNoteTypeCode());
            workingNotes.add((Note) note);
        }
    }

    public void removeNote(String noteTypeCode) {
        if(!editable) {
            throw new IllegalArgumentException("document notes were not obtained with editing permission");
        }
        synchronized (document.getLock()) {
            Note existing = (Note) getNote(noteTypeCode);
            if(existing != null) {
                // dirty is set only when a note was actually removed.
                dirty = true;
                workingNotes.remove(existing);
            }
        }
    }

    public List<DocumentNote> getAllNotes() {
        synchronized (document.getLock()) {
            // Returns a copy, so callers cannot alter the working list.
            return new ArrayList<DocumentNote>(workingNotes);
        }
    }

    public void saveNotes() {
        if(!editable) {
            throw new IllegalArgumentException("document notes were not obtained with editing permission");
        }
        if(!dirty) {
            return;
        }
        // The original list is refilled in place under the lock, and then the document is saved
        // outside it.
        dirty = false;
        synchronized (document.getLock()) {
            notes.clear();
            notes.addAll(workingNotes);
        }
        document.save();
    }
}

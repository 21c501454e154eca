/*
 * Gives read access to a document's notes and, when obtained as editable, lets them be changed and
 * saved later. Editable instances work on a copy made by a round trip through XML, so edits stay
 * in workingNotes until saveNotes replaces the contents of the original notes list and saves the
 * owner. Every list access runs under the owner's lock. If the copy fails, the instance falls back
 * to read-only.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializerImplementation;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

public class DocumentNotesImpl implements AnnotatedPluginDocument.DocumentNotes {
    /**
     * The XML copy when editable; otherwise the very list passed to the constructor.
     */
    private List<Note> workingNotes;

    private List<Note> notes;
    private boolean editable;
    private AnnotatedDocumentImplementation owner;
    /**
     * Set by setNote and by successful removals; saveNotes returns at once while this is false, so
     * saving an unchanged view never touches the owner.
     */
    boolean modified = false;

    public DocumentNotesImpl(List<Note> notes, boolean editable, AnnotatedDocumentImplementation owner) {
        // Stored before the parameter is reassigned below, so this.notes keeps the caller's list,
        // which is the list saveNotes overwrites.
        this.notes = notes;
        if (editable) {
            // Work on a serialized copy so changes only reach the owner's notes when saved
            Element xml;
            synchronized (owner.getLock()) {
                xml = XMLSerializerImplementation.listToXML(Geneious.getMajorVersion(), "notes", "note", notes);
            }
            try {
                notes = XMLSerializerImplementation.listFromXML(xml, Note.class);
            } catch (XMLSerializationException e) {
                // The parameter was not reassigned, so workingNotes becomes the original list, and
                // every editing method then throws.
                editable = false;
                ErrorUtilities.handleException(e);
            }
        }
        this.editable = editable;
        this.owner = owner;
        workingNotes = notes;
    }

    @Override
    public DocumentNote getNote(String typeCode) {
        // Linear scan that returns the first note with an equal type code, or null if none
        // matches.
        synchronized (owner.getLock()) {
            for (Note n : workingNotes) {
                if (n.getNoteTypeCode().equals(typeCode))
                    return n;
            }
            return null;
        }
    }

    @Override
    public void setNote(DocumentNote note) {
        if (!editable)
            throw new IllegalArgumentException("document notes were not obtained with editing permission");

        if (!(note instanceof Note))
            throw new IllegalArgumentException("unrecognized implementation of DocumentNote. Plugins should not implement DocumentNote");

        modified = true;

        // removeNote takes the same monitor again, which Java allows because monitors are
        // reentrant. A note with an existing type code therefore replaces the first such note and
        // is appended at the end of the list.
        synchronized (owner.getLock()) {
            removeNote(note.getNoteTypeCode());
            workingNotes.add((Note) note);
        }
    }

    @Override
    public void removeNote(String typecode) {
        if (!editable)
            throw new IllegalArgumentException("document notes were not obtained with editing permission");

        synchronized (owner.getLock()) {
            Note note = (Note) getNote(typecode);
            if (note != null) {
                modified = true;
                workingNotes.remove(note);
            }
        }
    }

    @Override
    public List<DocumentNote> getAllNotes() {
        synchronized (owner.getLock()) {
            // Returns a snapshot, so callers can iterate it while other threads edit.
            return new ArrayList<DocumentNote>(workingNotes);
        }
    }

    @Override
    public void saveNotes() {
        saveNotes(true);
    }

    public void saveNotes(boolean updateModifiedDate) {
        saveNotes(updateModifiedDate, true);
    }

    public void saveNotes(boolean updateModifiedDate, boolean saveToDatabase) {
        if (!editable)
            throw new IllegalArgumentException("document notes were not obtained with editing permission");
        if (!modified)
            return;
        // Cleared before copying, so a later edit marks the view dirty again.
        modified = false;
        
        synchronized (owner.getLock()) {
            // Clears and refills the list in place rather than replacing it, so every holder of
            // the owner's list sees the saved notes.
            notes.clear();
            notes.addAll(workingNotes);
        }
        
        // With saveToDatabase false, only the modified date is stamped when requested; with both
        // flags false, only the in-memory list changes.
        if (saveToDatabase) {
            owner.save(updateModifiedDate);
        } else if (updateModifiedDate) {
            owner.setFieldValue(PluginDocument.MODIFIED_DATE_FIELD, new Date());
        }
    }
}

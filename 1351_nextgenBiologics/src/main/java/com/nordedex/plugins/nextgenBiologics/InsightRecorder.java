/*
 * Collects info and warning messages, logs each one and forwards it to a progress listener as it
 * arrives. Later, writeNotes appends the collected messages to a dedicated note on a document. The
 * lists are never cleared, so each writeNotes call appends every message recorded so far. Calling
 * it again on the same document therefore repeats earlier messages.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Logs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Records info and warning messages, passes them to a progress listener and writes them out as notes on documents.
 */
public class InsightRecorder {

    private List<String> infoMessages = new ArrayList<>();
    private List<String> warningMessages = new ArrayList<>();
    private final ProgressListener progress;
    private static final String INFO_FIELD = "Info";
    private static final String WARNING_FIELD = "Warning";
    /**
     * Type name of the document note that holds both the Info and the Warning text fields.
     */
    private static final String NOTE_TYPE_NAME = "BiologicsAnnotatorInsights";

    public InsightRecorder(ProgressListener progress)
    {
        this.progress = progress;
    }

    public void addInfo(String message) throws DocumentOperationException.Canceled 
    {
        Logs.info("Insight Info: " + message);
        // The message is stored before it is forwarded, so it is kept even if the progress
        // listener throws.
        infoMessages.add(message);
        progress.addInfo(message);
    }
    public void addWarning(String message) throws DocumentOperationException.Canceled 
    {
        Logs.info("Insight Warning: " + message);
        warningMessages.add(message);
        progress.addWarning(message);
    }

    public void writeNotes(AnnotatedPluginDocument document) 
    {
        // Returns without touching the document when nothing was recorded, so no empty note is
        // created.
        if(infoMessages.isEmpty() && warningMessages.isEmpty()) return;

        AnnotatedPluginDocument.DocumentNotes documentNotes = document.getDocumentNotes(true);
        DocumentNote note = documentNotes.getNote(NOTE_TYPE_NAME);
        // On first use for a document, this creates the note type with Warning and Info text
        // fields and registers it before making the note.
        if(note == null)
        {
            List<DocumentNoteField> fields = new ArrayList<>();
            fields.add(DocumentNoteField.createTextNoteField(WARNING_FIELD, "", WARNING_FIELD, Collections.emptyList(), false));
            fields.add(DocumentNoteField.createTextNoteField(INFO_FIELD, "", INFO_FIELD, Collections.emptyList(), false));
            DocumentNoteType noteType = DocumentNoteUtilities.createNewNoteType(NOTE_TYPE_NAME, NOTE_TYPE_NAME, "", fields, true);
            DocumentNoteUtilities.setNoteType(noteType);
            note = noteType.createDocumentNote();
        }
        appendField(note, INFO_FIELD, infoMessages);
        appendField(note, WARNING_FIELD, warningMessages);

        // The note is set back and saved explicitly; only then do the edits reach the document.
        documentNotes.setNote(note);
        documentNotes.saveNotes();
    }

    /**
     * Joins the messages onto the field's current text with newlines, without a leading blank
     * line. For example, existing "a" plus messages b and c gives "a\nb\nc".
     */
    private void appendField(DocumentNote note, String field, List<String> messages)
    {
        if(messages.isEmpty()) return;
        String current = (String)note.getFieldValue(field);
        if(current == null) current = "";
        StringBuilder result = new StringBuilder(current);
        for (String message : messages) 
        {
            if(result.length() > 0)
            {
                result.append("\n");
            }
            result.append(message);
        }
        note.setFieldValue(field, result.toString());
    }
}

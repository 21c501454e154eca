/*
 * Reads and writes one field of a document note, addressing it on annotated documents with the key
 * "noteTypeCode.fieldCode"; bare sequence documents give no note value here and yield null.
 */
package com.nordedex.plugins.batchRename.renamefield;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import org.jdom.Element;

/**
 * For renaming by a note field
 *
 * @noinspection ProtectedField
 */
class NoteRenameField extends RenameField {
    private String noteFieldCode;
    private String noteTypeCode;

    protected NoteRenameField(Element xmlElement) throws XMLSerializationException {
        super(xmlElement);
    }

    /**
     * The label reads like "NoteName: FieldName", but the option name is the field code alone.
     * compareTo therefore treats fields that share a code across different note types as equal,
     * and the factory's set keeps only the first of them.
     */
    public NoteRenameField(DocumentNoteField field, DocumentNote note) {
        super(field.getCode(), note.getName() + ": " + field.getName());
        noteTypeCode = note.getNoteTypeCode();
        noteFieldCode = field.getCode();
    }

    public String getValue(AnnotatedPluginDocument document) throws DocumentOperationException {
        Object val = document.getFieldValue(noteTypeCode + "." + noteFieldCode);
        return val == null ? null : val.toString();
    }

    /**
     * Always null, because notes are only read through annotated documents.
     */
    public String getValue(SequenceDocument document) throws DocumentOperationException {
        return null;
    }

    public void setValue(AnnotatedPluginDocument document, String value) {
        document.setFieldValue(DocumentField.createStringField("", "", noteTypeCode + "." + noteFieldCode), value);
    }
}

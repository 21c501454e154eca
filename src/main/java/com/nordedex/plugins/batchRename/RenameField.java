package com.nordedex.plugins.batchRename;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A choice of document property that provides a value to rename a document with.
 */
class RenameField extends Options.OptionValue implements Comparable<RenameField> {

    /**
     * Describes different field types useable for renaming
     */
    public enum Type {
        displayableField, noteField, created, name, sourceAnnotation, none
    }

    private String noteTypeName;
    private String noteFieldName;
    private Type type;
    private String sourceQualifierKey;

    public RenameField(String name, String description, Type type) {
        super(name, description);
        this.type = type;
    }

    /**
     * Sets the notes required to search for note based fields
     *
     * @param noteName the type of note the field you are interested in is attached to
     * @param fieldName the name of the field
     */
    public void setNoteTypeName(String noteName, String fieldName) {
        this.noteTypeName = noteName;
        this.noteFieldName = fieldName;
    }

    /**
     * Sets the qualifier key for a source field
     * @param qualifierKey the key to use
     */
    public void setSourceAnnotationQualifier(String qualifierKey) {
        this.sourceQualifierKey = qualifierKey;
    }

    /**
     * Gets the value of this field for a document
     *
     * @param document the document to get the value from
     * @return the value of the field as a string. Null if the field doesn't exist
     * @throws DocumentOperationException if any errors occur
     */
    public String getValue(AnnotatedPluginDocument document) throws DocumentOperationException {
        // The switch covers every Type constant. The default branch is only reached if a new
        // constant is added without a case here.
        switch(type) {
            case displayableField:
                return getFieldValue(document);
            case created:
                return getCreatedValue(document);
            case name:
                return document.getName();
            case none:
                return null;
            case noteField:
                return getNoteValue(document);
            case sourceAnnotation:
                return getSourceValue(document);
            default:
                throw new IllegalArgumentException("Nonexistant field");
        }
    }

    /**
     * A source annotation here is any annotation with one interval covering the whole sequence.
     * Documents that are not sequences give an empty list.
     */
    static List<SequenceAnnotation> getSourceAnnotations(AnnotatedPluginDocument document) throws DocumentOperationException {
        List<SequenceAnnotation> results = new ArrayList<SequenceAnnotation>();
        if (SequenceDocument.class.isAssignableFrom(document.getDocumentClass())) {
            SequenceDocument sequence = (SequenceDocument) document.getDocument();
            for (SequenceAnnotation annotation : sequence.getSequenceAnnotations()) {
                if (annotation.getIntervals().size() == 1 && annotation.getIntervals().get(0).getLength() == sequence.getSequenceLength()) {
                    results.add(annotation);
                }
            }
        }
        return results;
    }

    private String getSourceValue(AnnotatedPluginDocument document) throws DocumentOperationException {
        if (sourceQualifierKey == null) {
            // Fields of this type must have setSourceAnnotationQualifier called first.
            // RenameFieldFactory does this.
            throw new RuntimeException("Qualifier key not set");
        }
        List<SequenceAnnotation> sourceAnnotations = getSourceAnnotations(document);
        for (SequenceAnnotation annotation : sourceAnnotations) {
            String value = annotation.getQualifierValue(sourceQualifierKey);
            // An empty qualifier value is skipped so a later annotation can supply one. Returns
            // null if none of them has a value.
            if (value.length() != 0) {
                return value;
            }
        }
        return null;
    }

    private String getNoteValue(AnnotatedPluginDocument document) {
        if(noteTypeName == null) {
            throw new RuntimeException("Note names not set");
        }
        List<? extends DocumentNote> notes = document.getDocumentNotes(false).getAllNotes();
        for(DocumentNote note : notes) {
            // Notes are matched by name and fields by field name, not by code. The first matching
            // field wins, even if its value is null.
            if(!note.getName().equals(noteTypeName)) {
                continue;
            }
            List<DocumentNoteField> fields = note.getFields();
            for(DocumentNoteField field : fields) {
                if(field.getName().equals(noteFieldName)) {
                    Object value = note.getFieldValue(field.getCode());
                    return value != null ? value.toString() : null;
                }
            }
        }
        return null;
    }

    private String getFieldValue(AnnotatedPluginDocument document) {
        // The option name holds the field code. RenameFieldFactory builds displayable fields with
        // the code as the name.
        Object value = document.getFieldValue(getName());

        return value != null ? value.toString() : null;
    }

    private String getCreatedValue(AnnotatedPluginDocument document) {
        Date creationDate = document.getCreationDate();
        return creationDate != null ? creationDate.toString() : null;
    }

    /**
     * Ordering and TreeSet equality use the option name only. Two fields with the same name count
     * as duplicates, and only the first one added is kept.
     */
    public int compareTo(RenameField o) {
        return getName().compareTo(o.getName());
    }
}

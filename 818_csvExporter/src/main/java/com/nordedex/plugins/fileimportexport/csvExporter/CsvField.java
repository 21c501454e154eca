/*
 * Describes one exportable column and extracts its cell text from a document. Column sets are
 * built either from every field and note type the host knows or from the fields actually present
 * in a selection. Both paths feed createFields, which returns the columns sorted by name. At
 * export time getValue resolves each column on a document according to its Type, matching
 * displayable and note fields by display name.
 */
package com.nordedex.plugins.fileimportexport.csvExporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Class that represents field of the CSV file
 *
 */
class CsvField implements Comparable {
    /**
     * This is the column header text and also the sole key for ordering and equality in the sorted
     * sets, as well as the lookup key for displayable fields.
     */
    private String name;
    private Type type;
    /**
     * Used only for note columns: index 0 holds the note name and index 1 the note field name. It
     * stays null for every other type.
     */
    private String[] noteNames;

    /**
     * Builds the full column list from all registered note types and displayable fields, always
     * including the Sequence column.
     */
    public static Set<CsvField> getAllFields() {
        Multimap<DocumentNoteType, DocumentNoteField> noteTypeFields = HashMultimap.create();
        for (DocumentNoteType documentNoteType : DocumentNoteUtilities.getAllNoteTypes()) {
            for (DocumentNoteField field : documentNoteType.getFields()) {
                noteTypeFields.put(documentNoteType, field);
            }
        }
        return createFields(DocumentUtilities.getAllDisplayableFields(), noteTypeFields, true);
    }

    public CsvField(String name, Type type) {
        this.name = name;
        this.type = type;
    }

    public void setNoteNames(String noteName, String fieldName) {
        this.noteNames = new String[2];
        this.noteNames[0] = noteName;
        this.noteNames[1] = fieldName;
    }

    public String getName() {
        return name;
    }

    /*
     * Extract fields from the List of Documents
     * @param docs List of documents
     */
    static Set<CsvField> getFields(AnnotatedPluginDocument[] docs) {
        Set<DocumentField> fields = new HashSet<DocumentField>();
        Multimap<DocumentNoteType, DocumentNoteField> noteTypeFields = HashMultimap.create();
        boolean containsSequence = false;

        for (AnnotatedPluginDocument doc : docs) {
            // The flag stays true once any document is a sequence, so a single sequence in the
            // selection adds the Sequence column.
            containsSequence = containsSequence || DocumentType.isSequence(doc);

            for (DocumentField field : doc.getDisplayableFields()) {
                // Fields are collected per document, so a column appears if at least one document
                // holds a non-null value for it.
                if (doc.getFieldValue(field.getCode()) == null) {
                    continue;
                }
                fields.add(field);
            }
            for (DocumentNote note : doc.getDocumentNotes(false).getAllNotes()) {
                for (DocumentNoteField field : note.getFields()) {
                    if (note.getFieldValue(field.getCode()) == null) {
                        continue;
                    }
                    new CsvField(note.getName() + ": " + field.getName(), Type.noteField).setNoteNames(note.getName(), field.getName());
                    // Note fields are grouped by their registered note type; a note whose type
                    // code resolves to null contributes no columns.
                    DocumentNoteType noteType = DocumentNoteUtilities.getNoteType(note.getNoteTypeCode());
                    if(noteType != null) {
                        noteTypeFields.put(noteType, field);
                    }
                }
            }
        }
        return createFields(fields, noteTypeFields, containsSequence);
    }

    /**
     * The TreeSet orders by name only, so a later column whose name equals an earlier one is
     * dropped. Displayable fields go in first, so a displayable field named Name would keep the
     * dedicated Name column out.
     */
    private static Set<CsvField> createFields(Collection<DocumentField> documentFields, Multimap<DocumentNoteType, DocumentNoteField> noteTypeFields, boolean containsSequence) {
        Set<CsvField> fields = new TreeSet<CsvField>();
        
        for(DocumentField field : documentFields) {
            // These three are skipped because the name and summary columns below, and the sequence
            // column when requested, cover them.
            if(!field.equals(DocumentField.NAME_FIELD) && !field.equals(DocumentField.DESCRIPTION_FIELD) && !field.equals(DocumentField.FIRST_SEQUENCE_RESIDUES)) {
                fields.add(new CsvField(field.getName(), Type.displayableField));
            }
        }
        for (Object noteTypeObject : noteTypeFields.keySet()) {
            DocumentNoteType noteType = (DocumentNoteType) noteTypeObject;
            for (DocumentNoteField noteField : noteTypeFields.get(noteType)) {
                // The header reads as note type name, colon, field name; for example, type Primer
                // with field Tm gives "Primer: Tm".
                CsvField csvField = new CsvField(noteType.getName() + ": " + noteField.getName(), Type.noteField);
                csvField.setNoteNames(noteType.getName(), noteField.getName());
                fields.add(csvField);
            }
        }

        if(containsSequence) {
            fields.add(new CsvField("Sequence", Type.sequence));
        }
        fields.add(new CsvField("Name", Type.name));
        fields.add(new CsvField("Description", Type.summary));
        fields.add(new CsvField("Created Date", Type.created));
        return fields;
    }

    /*
     * Get fields value for given document
     * @param doc document
     * @return fields value
     */
    public Object getValue(AnnotatedPluginDocument doc) throws IOException {
        // The value starts as null, so any case that finds nothing yields an empty cell.
        Object value = null;
        switch (this.type) {
            case name :
                value = doc.getName();
                break;
            case sequence:
                if(DocumentType.isSequence(doc)) {
                    // Sequence residues are returned directly, skipping the null check and
                    // escaping applied at the end; non-sequence documents fall through to an empty
                    // cell.
                    return ((SequenceDocument)doc.getDocumentOrThrow(IOException.class)).getCharSequence();
                }
                break;
            case summary:
                Object summary = doc.getFieldValue(DocumentField.DESCRIPTION_FIELD);
                if (summary != null){
                    value = summary.toString();
                }
                break;
            case displayableField:
                List<DocumentField> fields = doc.getDisplayableFields();
                for (DocumentField field : fields) {
                    // Matches on display name rather than field code, and takes the first match.
                    if (field.getName().equals(this.name)) {
                        value = doc.getFieldValue(field.getCode());
                        break;
                    }
                }
                break;
            case noteField:
                // A note column built without setNoteNames cannot be resolved, so it fails loudly.
                if (noteNames == null) {
                    throw new RuntimeException("Note names not set");
                }
                for (DocumentNote note : doc.getDocumentNotes(false).getAllNotes()) {
                    // Notes are searched in order. A note with the right name but without the
                    // wanted field does not end the search, because only a found field breaks the
                    // outer loop.
                    if (!note.getName().equals(this.noteNames[0])) {
                        continue;
                    }
                    boolean found = false;
                    for (DocumentNoteField noteField : note.getFields()) {
                        if (noteField.getName().equals(this.noteNames[1])) {
                            value = note.getFieldValue(noteField.getCode());
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        break;
                    }
                }
                break;
            case created:
                value = doc.getCreationDate();
        }
        // Any non-null value, dates included, is turned into text with toString and then
        // CSV-escaped.
        return value == null ? "" : CSVExporter.escape(value.toString());
    }

    public String toString() {
        return name;
    }

    public int compareByName(CsvField o) {
        return this.name.compareTo(o.name);
    }

    public int compareTo(Object o) {
        return this.compareByName((CsvField)o);
    }

    /**
     * Selects which branch of getValue reads the cell.
     */
    public static enum Type {
        displayableField,
        noteField,
        name,
        summary,
        sequence,
        created
    }
}

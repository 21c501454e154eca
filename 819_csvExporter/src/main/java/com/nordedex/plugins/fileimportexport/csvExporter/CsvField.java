/*
 * Describes one export column and reads its value from a document. collectFields scans the
 * documents for displayable fields and note fields, and buildFieldSet turns them into a column set
 * with Name first and the rest sorted by name. getAllFields builds the same kind of set from every
 * displayable field and note type the application knows. During export, getValueFor looks up a
 * column's value by its Type and returns it escaped, or an empty string when there is no value.
 */
package com.nordedex.plugins.fileimportexport.csvExporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.FieldWithName;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * A column of the export: a {@link com.nordedex.geneious.publicapi.documents.DocumentField}, a {@link com.nordedex.geneious.publicapi.documents.DocumentNoteField}
 * or a built-in document property.
 */
class CsvField implements FieldWithName, Comparable {

    /**
     * Chooses the lookup in getValueFor. parentName has no case there, so it yields "".
     * CSVExporter.formatRow instead fills that column by matching its name.
     */
    public enum Type {
        displayableField,
        noteField, name, summary, sequence, created, urn, parentName
    };

    /**
     * CSVExporter.formatRow matches this name to put the containing list's name into expanded
     * rows.
     */
    final static String SEQUENCE_LIST_NAME = "Sequence List Name";
    final static CsvField SEQUENCE_FIELD = new CsvField("Sequence", Type.sequence);
    final static CsvField PARENT_NAME_FIELD = new CsvField(SEQUENCE_LIST_NAME, Type.parentName);

    private String name;
    /**
     * Set only through setNoteNameAndField. getValueFor throws for a noteField column that lacks
     * it.
     */
    private String[] noteNameAndField;  // noteNameAndField[0] = note name, noteNameAndField[1] = field name
    private Type type;

    /**
     * Passes true for both sequence flags, so the Sequence and Sequence List Name columns are
     * always offered.
     */
    public static Set<CsvField> getAllFields(){
        Multimap<DocumentNoteType, DocumentNoteField> noteTypeFieldMultimap = HashMultimap.create();
        for(DocumentNoteType type : DocumentNoteUtilities.getAllNoteTypes()) {
            for(DocumentNoteField field : type.getFields()) {
                noteTypeFieldMultimap.put(type, field);
            }
        }
        return buildFieldSet(DocumentUtilities.getAllDisplayableFields(), noteTypeFieldMultimap, true, true);
    }

    public CsvField(String name, Type type){
        this.name = name;
        this.type = type;
    }

    public void setNoteNameAndField(String noteName, String fieldName){
        noteNameAndField = new String[2];
        noteNameAndField[0] = noteName;
        noteNameAndField[1] = fieldName;
    }

    public String getName() {
        return name;
    }

    /**
     * With checkAssociatedDocs set, a sequence list contributes every displayable field of its
     * member sequences, whether or not it holds a value. Any other document contributes only
     * fields whose value is non-null. Note fields are gathered per note type, and a note whose
     * type code is unknown adds nothing. The flag is also passed on as hasSequenceLists.
     */
    static Set<CsvField> collectFields(AnnotatedPluginDocument[] adocs, boolean checkAssociatedDocs) {
        Collection<DocumentField> displayableFields = new HashSet<DocumentField>();

        boolean hasSequences = false;

        Multimap<DocumentNoteType, DocumentNoteField> noteTypeFieldMultimap = HashMultimap.create();
        for(AnnotatedPluginDocument adoc : adocs) {
            if(checkAssociatedDocs && DocumentType.isSequenceList(adoc)) {
                hasSequences = true;
                SequenceListDocument slDoc = (SequenceListDocument) adoc.getDocumentOrNull();
                if(slDoc != null) {
                    for(SequenceDocument doc : slDoc.getNucleotideSequences()) {
                        List<DocumentField> fields = doc.getDisplayableFields();
                        if(fields != null) {
                            displayableFields.addAll(fields);
                        }
                    }
                    for(SequenceDocument doc : slDoc.getAminoAcidSequences()) {
                        List<DocumentField> fields = doc.getDisplayableFields();
                        if(fields != null) {
                            displayableFields.addAll(fields);
                        }
                    }
                }
            } else {
                for (DocumentField field : adoc.getDisplayableFields()) {
                    Object o = adoc.getFieldValue(field.getCode());
                    if (o == null) {
                        continue;
                    }
                    displayableFields.add(field);
                }
            }

            // The |= keeps hasSequences true once any document has set it.
            hasSequences |= DocumentType.isSequence(adoc);

            for (DocumentNote note : adoc.getDocumentNotes(false).getAllNotes()) {
                for (DocumentNoteField field : note.getFields()) {
                    Object o = note.getFieldValue(field.getCode());
                    if (o == null) {
                        continue;
                    }

                    CsvField csvField = new CsvField(note.getName() + ": " + field.getName(), Type.noteField);
                    csvField.setNoteNameAndField(note.getName(), field.getName());
                    DocumentNoteType type = DocumentNoteUtilities.getNoteType(note.getNoteTypeCode());
                    if(type != null) {
                        noteTypeFieldMultimap.put(type, field);
                    }
                }
            }
        }

        return buildFieldSet(displayableFields, noteTypeFieldMultimap, hasSequences, checkAssociatedDocs);

    }

    /**
     * The TreeSet orders columns by name and drops any later column whose name matches an earlier
     * one. Name and Description are skipped here because they are added as fixed columns. The
     * first-sequence-residues field is skipped in favour of the Sequence column. Note columns are
     * named "type name: field name", for example "Primer: Tm".
     */
    private static Set<CsvField> buildFieldSet(Collection<DocumentField> displayableFields, Multimap<DocumentNoteType, DocumentNoteField> noteTypeFieldMultimap, boolean hasSequences, boolean hasSequenceLists) {
        Set<CsvField> filteredFields = new TreeSet<CsvField>();

        for (DocumentField displayableField : displayableFields) {
            if (displayableField.equals(DocumentField.NAME_FIELD)
                    || displayableField.equals(DocumentField.DESCRIPTION_FIELD)) {
                continue;
            }
            if(displayableField.equals(DocumentField.FIRST_SEQUENCE_RESIDUES)) {
                // a separate sequence field is added below
                continue;
            }

            filteredFields.add(new CsvField(displayableField.getName(), Type.displayableField));
        }

        for (DocumentNoteType type : noteTypeFieldMultimap.keySet()) {
            for (DocumentNoteField field : noteTypeFieldMultimap.get(type)) {
                CsvField csvField = new CsvField(type.getName() + ": " + field.getName(), Type.noteField);
                csvField.setNoteNameAndField(type.getName(), field.getName());
                filteredFields.add(csvField);
            }
        }
        if(hasSequences){
            filteredFields.add(SEQUENCE_FIELD);
        }
        if(hasSequenceLists){
            filteredFields.add(PARENT_NAME_FIELD);
        }



        filteredFields.add(new CsvField("Description", Type.summary));

        filteredFields.add(new CsvField("Created Date", Type.created));
        filteredFields.add(new CsvField("URN", Type.urn));

        // Always put the name first
        final Set<CsvField> result = new LinkedHashSet<CsvField>();
        result.add(new CsvField("Name", Type.name));
        result.addAll(filteredFields);
        return result;
    }

    /**
     * Returns the value as an escaped string, or "" when there is none. A displayableField is
     * matched by display name, and the first match wins. A noteField keeps searching past notes
     * that have the right name but lack the field, and stops at the first note that has it. A
     * sequence column on a non-sequence document yields "".
     */
    public Object getValueFor(AnnotatedPluginDocument adoc) throws IOException {
        Object o = null;

        switch(type){
            case name:
                o = adoc.getName();
                break;
            case sequence:
                if(DocumentType.isSequence(adoc)) {
                    // The residues are returned directly, so they skip escapeField and are written
                    // unquoted.
                    return ((SequenceDocument) adoc.getDocumentOrThrow(IOException.class)).getCharSequence();
                }
                break;
            case summary:
                o = adoc.getFieldValue(DocumentField.DESCRIPTION_FIELD);
                o = o != null ? o.toString() : null;
                break;
            case displayableField:
                for(DocumentField field : adoc.getDisplayableFields()) {
                    if(field.getName().equals(name)) {
                        o = adoc.getFieldValue(field.getCode());
                        break;
                    }
                }
                break;
            case noteField:
                if(noteNameAndField == null){
                    throw new RuntimeException("Note names not set");
                }

                for (DocumentNote note : adoc.getDocumentNotes(false).getAllNotes()) {
                    if (!note.getName().equals(noteNameAndField[0])) {
                        continue;
                    }

                    boolean foundField = false;
                    for (DocumentNoteField field : note.getFields()) {
                        if (field.getName().equals(noteNameAndField[1])) {
                            o = note.getFieldValue(field.getCode());
                            foundField = true;
                            break;
                        }
                    }

                    if (foundField) {
                        break;
                    }
                }
                break;
            case created:
                o = adoc.getCreationDate();
                break;

            case urn:
                o = adoc.getFieldValue(DocumentField.URN_FIELD);
                break;

            default:
                break;
        }

        return o != null ? CSVExporter.escapeField(o.toString()) : "";
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Both the sort order and the set's duplicate check rely on this name-only comparison.
     */
    public int compareByName(CsvField other) {
        return name.compareTo(other.name);
    }

    @Override
    public int compareTo(Object o) {
        return compareByName((CsvField)o);
    }
}

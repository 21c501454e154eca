/*
 * Describes the columns a delimited export can hold and reads each column's value from a document
 * or from a single sequence. getFieldsFor gathers columns from the displayable and note fields
 * present in the given documents, and getAllFields gathers them from every known field and note
 * type. Both pass through buildFieldSet, which puts Name first and sorts the rest by name. Each
 * column's Type picks the branch getValue takes, and every value except raw sequence text is
 * escaped by CSVExporter.escapeValue, with null giving an empty string.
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
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * A column that can be exported, taken from a document field, a note field or a document property.
 */
class CsvField implements FieldWithName, Comparable {
    /**
     * CSVExporter.buildRow recognises the parent-name column by this label rather than by its Type
     * and fills it with the owning list's name.
     */
    static final String SEQUENCE_LIST_NAME_LABEL = "Sequence List Name";
    /**
     * Shared instances that buildFieldSet adds when sequence data or parent names apply.
     */
    static final CsvField SEQUENCE_FIELD = new CsvField("Sequence", Type.sequence);
    static final CsvField PARENT_NAME_FIELD = new CsvField(SEQUENCE_LIST_NAME_LABEL, Type.parentName);

    /**
     * Collects the fields of every registered note type into a multimap and builds the full column
     * set from all displayable fields, always including the Sequence and Sequence List Name
     * columns.
     */
    public static Set<CsvField> getAllFields() {
        Multimap<DocumentNoteType, DocumentNoteField> allNoteFields = HashMultimap.create();
        for(DocumentNoteType type : DocumentNoteUtilities.getAllNoteTypes()) {
            for (DocumentNoteField field : type.getFields()) {
                allNoteFields.put(type, field);
            }
        }

        return buildFieldSet(DocumentUtilities.getAllDisplayableFields(), allNoteFields, true, true);
    }

    /**
     * Each value selects a branch in both getValue methods; parentName, and noteField for
     * sequences, have no branch there, so those columns read as an empty string.
     */
    public enum Type {displayableField, noteField, name, summary, sequence, created, urn, parentName}

    private String name;
    /**
     * Index 0 holds the note name and index 1 the note field name; these are set only for
     * noteField columns, and getValue throws without them.
     */
    private String[] noteNames;
    private Type type;

    public CsvField(String name, Type type) {
        this.name = name;
        this.type = type;
    }

    public void setNoteNames(String noteName, String noteFieldName) {
        this.noteNames = new String[2];
        noteNames[0] = noteName;
        noteNames[1] = noteFieldName;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns only the columns relevant to the given documents. With includeSequences, sequence
     * lists and alignments contribute the displayable fields of their member sequences and mark
     * the set as holding sequence data; any other document contributes only the fields that have a
     * value for that document.
     */
    static Set<CsvField> getFieldsFor(AnnotatedPluginDocument[] documents, boolean includeSequences) {
        Set<DocumentField> fieldSet = new HashSet<DocumentField>();
        Multimap<DocumentNoteType, DocumentNoteField> noteTypes = HashMultimap.create();


        boolean containsSequenceData = false;
        for (AnnotatedPluginDocument document : documents) {
            if (includeSequences && DocumentType.isSequenceList(document)) {
                SequenceListDocument doc = (SequenceListDocument)document.getDocumentOrNull();
                if(doc != null) {
                    containsSequenceData = true;
                    for (SequenceDocument nucleotideSequences : doc.getNucleotideSequences()) {
                        List<DocumentField> displayableFields = nucleotideSequences.getDisplayableFields();
                        if(displayableFields != null) {
                            fieldSet.addAll(displayableFields);
                        }
                    }
                    for (SequenceDocument aminoAcidSequences : doc.getAminoAcidSequences()) {
                        List<DocumentField> displayableFields = aminoAcidSequences.getDisplayableFields();
                        if(displayableFields != null) {
                            fieldSet.addAll(displayableFields);
                        }
                    }
                }
            } else if (includeSequences && DocumentType.isAlignment(document)) {
                SequenceAlignmentDocument doc = (SequenceAlignmentDocument)document.getDocumentOrNull();
                if(doc != null) {
                    containsSequenceData = true;
                    for (SequenceDocument seq : doc.getSequences()) {
                        List<DocumentField> displayableFields = seq.getDisplayableFields();
                        if(displayableFields != null) {
                            fieldSet.addAll(displayableFields);
                        }
                    }
                }
            } else {
                // Don't throw away a field if it has a null value for some documents but a non-null value for others
                // so we can at least write out the column headings.
                for(DocumentField field : document.getDisplayableFields()) {
                    if(document.getFieldValue(field.getCode()) == null) {
                        continue;
                    }
                    fieldSet.add(field);
                }
            }

            // A document that is itself a sequence also earns the Sequence column, whatever
            // includeSequences says.
            containsSequenceData |= DocumentType.isSequence(document);

            // Note fields are collected per note type, skipping empty values and notes whose type
            // code does not resolve to a type.
            for (DocumentNote note : document.getDocumentNotes(false).getAllNotes()) {
                for (DocumentNoteField field : note.getFields()) {
                    if(note.getFieldValue(field.getCode()) == null) {
                        continue;
                    }
                    CsvField generatedField = new CsvField(note.getName()+": "+field.getName(), Type.noteField);
                    generatedField.setNoteNames(note.getName(), field.getName());
                    DocumentNoteType type = DocumentNoteUtilities.getNoteType(note.getNoteTypeCode());
                    if(type != null) {
                        noteTypes.put(type, field);
                    }
                }
            }
        }



        // The Sequence List Name column is included only when sequences are expanded.
        return buildFieldSet(fieldSet, noteTypes, containsSequenceData, includeSequences);
    }

    /**
     * The TreeSet orders columns by name through compareTo and drops any later column whose name
     * equals an earlier one; the LinkedHashSet then puts Name ahead of that sorted run.
     */
    private static Set<CsvField> buildFieldSet(Collection<DocumentField> displayableFields, Multimap<DocumentNoteType, DocumentNoteField> noteTypes, boolean containsSequenceData, boolean includeParentName) {
        Set<CsvField> fieldSet = new TreeSet<CsvField>();
        for(DocumentField field : displayableFields) {
            // Name and Description are skipped because dedicated Name and Description columns are
            // added below; the first-residues field is skipped as well.
            if (field.equals(DocumentField.NAME_FIELD) || field.equals(DocumentField.DESCRIPTION_FIELD) || field.equals(DocumentField.FIRST_SEQUENCE_RESIDUES)) {
                continue;
            }
            fieldSet.add(new CsvField(field.getName(), Type.displayableField));
        }
        for(DocumentNoteType type : noteTypes.keySet()) {
            for (DocumentNoteField field : noteTypes.get(type)) {
                // Note columns are labelled as type name, colon, field name, e.g. Comment: Text,
                // and keep both parts for the lookup in getValue.
                CsvField generatedField = new CsvField(type.getName()+": "+field.getName(), Type.noteField);
                generatedField.setNoteNames(type.getName(), field.getName());
                fieldSet.add(generatedField);
            }
        }
        if(containsSequenceData) {
            fieldSet.add(SEQUENCE_FIELD);
        }
        if(includeParentName) {
            fieldSet.add(PARENT_NAME_FIELD);
        }

        // These three columns are always present and are sorted among the others; String order is
        // case-sensitive, so Created Date comes before Description, and URN after both.
        fieldSet.add(new CsvField("Description", Type.summary));
        fieldSet.add(new CsvField("Created Date", Type.created));
        fieldSet.add(new CsvField("URN", Type.urn));
        Set<CsvField> fieldsSet = new LinkedHashSet<CsvField>();
        fieldsSet.add(new CsvField("Name", Type.name));

        fieldsSet.addAll(fieldSet);

        return fieldsSet;
    }

    /**
     * Displayable fields are matched by display name, and the first match wins. Note fields take
     * the first note whose name equals noteNames[0] and that has a field named noteNames[1],
     * skipping same-named notes that lack that field.
     */
    public Object getValue(AnnotatedPluginDocument annotatedDocument) throws IOException{
        Object value = null;
        switch (type) {
            case name:
                value = annotatedDocument.getName();
                break;
            case sequence:
                // Sequence text is returned unescaped, and a document that is not a sequence
                // leaves the cell empty.
                if(DocumentType.isSequence(annotatedDocument)) {
                    SequenceDocument document = (SequenceDocument)annotatedDocument.getDocumentOrThrow(IOException.class);
                    return document.getCharSequence();
                }
                break;
            case summary:
                Object summary = annotatedDocument.getFieldValue(DocumentField.DESCRIPTION_FIELD);
                value = summary != null ? summary.toString() : null;
                break;
            case displayableField:
                for (DocumentField field : annotatedDocument.getDisplayableFields()) {
                    if(!field.getName().equals(this.name)) {
                        continue;
                    }
                    value = annotatedDocument.getFieldValue(field.getCode());
                    break;
                }
                break;
            case noteField:
                if(noteNames == null) {
                    throw new RuntimeException("Note names not set");
                }
                for (DocumentNote note : annotatedDocument.getDocumentNotes(false).getAllNotes()) {
                    if(!note.getName().equals(noteNames[0])) {
                        continue;
                    }
                    boolean found = false;
                    for (DocumentNoteField field : note.getFields()) {
                        if(field.getName().equals(noteNames[1])) {
                            value = note.getFieldValue(field.getCode());
                            found = true;
                            break;
                        }
                    }
                    if(found) {
                        break;
                    }
                }
                break;
            case created:
                value = annotatedDocument.getCreationDate();
                break;
            case urn:
                value = annotatedDocument.getFieldValue(DocumentField.URN_FIELD);
                break;
        }
        return value != null ? CSVExporter.escapeValue(value.toString()) : "";
    }

    /**
     * Does the same lookup for one member sequence of a list or alignment, reading name,
     * description, creation date and URN straight from the sequence. A sequence without
     * displayable fields gives empty cells for those columns.
     */
    public Object getValue(SequenceDocument document) throws IOException{
        Object value = null;
        switch (type) {
            case name:
                value = document.getName();
                break;
            case sequence:
                if(DocumentType.isSequence(document)) {
                    return document.getCharSequence();
                }
                break;
            case summary:
                value = document.getDescription();
                break;
            case displayableField:
                if(document.getDisplayableFields() != null) {
                    for (DocumentField field : document.getDisplayableFields()) {
                        if(!field.getName().equals(this.name)) {
                            continue;
                        }
                        value = document.getFieldValue(field.getCode());
                        break;
                    }
                }
                break;
            case created:
                value = document.getCreationDate();
                break;
            case urn:
                value = document.getURN();
                break;
        }
        return value != null ? CSVExporter.escapeValue(value.toString()) : "";
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Order is String.compareTo on names, so sorting is case-sensitive and two columns with the
     * same name compare as equal.
     */
    public int compareToField(CsvField o) {
        return name.compareTo(o.name);
    }

    @Override
    public int compareTo(Object o) {
        return compareToField((CsvField)o);
    }
}

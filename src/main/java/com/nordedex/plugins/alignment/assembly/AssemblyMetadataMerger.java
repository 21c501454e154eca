/*
 * Copies metadata shared by a set of source documents onto a result document such as a contig.
 * propagateMetadata first runs mergeCommonFields, which keeps the displayable field values that
 * are equal across all sources and fills only empty fields of the result. It then runs
 * mergeCommonNotes, which keeps notes that are identical across all sources and adds a partly
 * merged sequencing primer note through createCommonPrimerNote. getUniqueReferencedDocuments lists
 * the distinct source documents behind a contig's rows. Both merges narrow a map seeded from the
 * first document, then write to the result and save it once.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.google.common.collect.HashMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AssemblyMetadataMerger {
    public static void propagateMetadata(AnnotatedPluginDocument resultDocument, List<AnnotatedPluginDocument> sequences) throws DocumentOperationException {
        // Passes no permissible codes, so fields already set on the result are never overwritten.
        mergeCommonFields(resultDocument, sequences, Collections.<String>emptySet());
        mergeCommonNotes(resultDocument, sequences);
    }

    /**
     * Skips the contig reference row and returns an empty list as soon as any other row has no
     * referenced document; otherwise each document appears once, in first-seen row order.
     */
    public static List<AnnotatedPluginDocument> getUniqueReferencedDocuments(AnnotatedPluginDocument contig) throws DocumentOperationException {
        Set<AnnotatedPluginDocument> references = new LinkedHashSet<AnnotatedPluginDocument>();

        SequenceAlignmentDocument contigDocument = (SequenceAlignmentDocument) contig.getDocument();
        for (int i = 0; i < contigDocument.getNumberOfSequences(); i++) {
            if(i == contigDocument.getContigReferenceSequenceIndex()) {
                continue;
            }
            AnnotatedPluginDocument unwrapped = contigDocument.getReferencedDocument(i);
            if(unwrapped == null) {
                return Collections.emptyList();
            } else {
                references.add(unwrapped);
            }
        }
        return new ArrayList<AnnotatedPluginDocument>(references);
    }

    // Copies to the result document the notes that are identical in all the given documents. The sequencing primer
    // note is also propagated with those of its fields that have a single value across the documents.
    public static void mergeCommonNotes(AnnotatedPluginDocument resultDocument, List<AnnotatedPluginDocument> sequences) throws DocumentOperationException {
        Map<String, DocumentNote> noteCommonToDocuments = null;
        for (AnnotatedPluginDocument sequence : sequences) {
            // The first document seeds the map with all its notes keyed by type code; a later note
            // with the same code replaces an earlier one.
            if(noteCommonToDocuments == null) {
                noteCommonToDocuments = new LinkedHashMap<String, DocumentNote>();
                List<DocumentNote> existingNotes = sequence.getDocumentNotes(false).getAllNotes();
                for(DocumentNote existingNote : existingNotes){
                    noteCommonToDocuments.put(existingNote.getNoteTypeCode(), existingNote);
                }
            } else {
                // Iterates over a copy so entries can be removed from the map inside the loop. A
                // note is dropped when this document lacks that type or any field differs.
                Set<Map.Entry<String, DocumentNote>> common = new LinkedHashSet<Map.Entry<String, DocumentNote>>(noteCommonToDocuments.entrySet());
                for (Map.Entry<String, DocumentNote> documentNoteEntry : common) {
                    DocumentNote existingNote = sequence.getDocumentNotes(false).getNote(documentNoteEntry.getKey());
                    if(!notesMatch(existingNote, documentNoteEntry.getValue())) {
                        noteCommonToDocuments.remove(documentNoteEntry.getKey());
                    }
                }
            }
        }
        if(noteCommonToDocuments == null) {
            return; // Maybe there were no content documents
        }

        DocumentNote primerNote = noteCommonToDocuments.get(SEQUENCING_PRIMER_NOTE);
        // the primer note merger is less strict, will try to keep the primer info for the constructed sequences
        if (primerNote == null) {
            // Built only when no identical primer note survived. It is added even if every field
            // conflicted and none was set.
            primerNote = createCommonPrimerNote(sequences);
            if(primerNote != null) {
                noteCommonToDocuments.put(primerNote.getNoteTypeCode(), primerNote);
            }
        }

        if (noteCommonToDocuments.isEmpty()) {
            return; // Nothing to propagate :-(
        }
        // Notes are written into the result's editable notes and saved once, after all have been
        // set.
        AnnotatedPluginDocument.DocumentNotes documentNotes = resultDocument.getDocumentNotes(true);
        for (Map.Entry<String, DocumentNote> documentNote : noteCommonToDocuments.entrySet()) {
            documentNotes.setNote(documentNote.getValue());
        }
        documentNotes.saveNotes();
    }

    /**
     * Gathers the distinct non-null values for each field code of the registered primer note type,
     * from every document that has a primer note; null documents and documents without a primer
     * note are skipped. A field is set on the new note only when exactly one distinct value was
     * seen: if all reads agree on one field but two values appear for another, only the first
     * field is set. Returns null when the note type is not registered or no primer field value
     * exists.
     */
    private static DocumentNote createCommonPrimerNote(List<AnnotatedPluginDocument> sequences) {
        DocumentNoteType noteType = DocumentNoteUtilities.getNoteType(SEQUENCING_PRIMER_NOTE);
        if (noteType == null) {
            return null;
        }

        HashMultimap<String, Object> primerFields = HashMultimap.create();
        for (AnnotatedPluginDocument sequence : sequences) {
            if (sequence == null) {
                continue;
            }
            DocumentNote primerNote = sequence.getDocumentNotes(false).getNote(SEQUENCING_PRIMER_NOTE);
            if (primerNote == null) {
                continue;
            }
            for (DocumentNoteField field : noteType.getFields()) {
                Object fieldValue = primerNote.getFieldValue(field.getCode());
                if (fieldValue != null) {
                    primerFields.put(field.getCode(), fieldValue);
                }
            }
        }

        if (primerFields.isEmpty()) {
            return null;
        }

        DocumentNote result = noteType.createDocumentNote();
        for (Map.Entry<String, Collection<Object>> entry : primerFields.asMap().entrySet()) {
            Collection<Object> value = entry.getValue();
            if (value.size() == 1) {
                result.setFieldValue(entry.getKey(), value.iterator().next());
            }
        }
        return result;
    }

    /**
     * False if either note is missing or their type codes differ; otherwise each field of note1 is
     * compared with note2's value under the same code, and any difference gives false.
     */
    private static boolean notesMatch(final DocumentNote note1, final DocumentNote note2) {
        if(note1 == null || note2 == null) {
            return false;
        }
        if(!note1.getNoteTypeCode().equals(note2.getNoteTypeCode())) {
            return false;
        }
        for(DocumentNoteField field : note1.getFields()){
            if(!GeneralUtilities.safeEquals(note1.getFieldValue(field.getCode()), note2.getFieldValue(field.getCode()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Type code of the sequencing primer note, used both as a map key and for the note type
     * lookup.
     */
    static final String SEQUENCING_PRIMER_NOTE = "sequencingPrimer";

    // This tries to propagate fields.  If those fields already have values on the result document, they will not be
    // propagated unless their code is in permissibleDiffFieldCodes.  If all documents have the same value, it is propagated.
    public static void mergeCommonFields(AnnotatedPluginDocument resultDocument, List<AnnotatedPluginDocument> sequences, Set<String> permissibleDiffFieldCodes) throws DocumentOperationException {
        Map<DocumentField, Object> fieldsCommonToDocuments = null;
        for (AnnotatedPluginDocument sequence : sequences) {
            // The first document seeds the map with every displayable field not in
            // EXCLUDED_FIELD_CODES, so with a single document all such fields count as common.
            if(fieldsCommonToDocuments == null) {
                fieldsCommonToDocuments = new LinkedHashMap<DocumentField, Object>();
                Iterable<DocumentField> fields = sequence.getDisplayableFields();
                for(DocumentField field : fields){
                    if(!EXCLUDED_FIELD_CODES.contains(field.getCode())) {
                        fieldsCommonToDocuments.put(field, sequence.getFieldValue(field));
                    }
                }
            } else {
                Set<Map.Entry<DocumentField, Object>> common = new LinkedHashSet<Map.Entry<DocumentField, Object>>(fieldsCommonToDocuments.entrySet());
                for (Map.Entry<DocumentField, Object> documentFieldObjectEntry : common) {
                    Object documentFieldValue = sequence.getFieldValue(documentFieldObjectEntry.getKey());
                    // A field is dropped when a later document has no value for it or a different
                    // one.
                    if(documentFieldValue == null || !documentFieldValue.equals(documentFieldObjectEntry.getValue())) {
                        fieldsCommonToDocuments.remove(documentFieldObjectEntry.getKey());
                    }
                }
            }
        }
        // Nothing is written or saved when there were no documents or no field survived.
        if(fieldsCommonToDocuments == null || fieldsCommonToDocuments.isEmpty()) {
            return;
        }

        for (Map.Entry<DocumentField, Object> documentFieldObjectEntry : fieldsCommonToDocuments.entrySet()) {
            DocumentField field = documentFieldObjectEntry.getKey();
            // Fields already set on the result keep their value unless their code is listed as
            // permissible.
            if(resultDocument.getFieldValue(field) == null || permissibleDiffFieldCodes.contains(field.getCode())) {
                resultDocument.setFieldValue(field, documentFieldObjectEntry.getValue());
            }
        }
        resultDocument.save();
    }

    /**
     * Codes of fields that mergeCommonFields never copies, including the name, length, count,
     * quality and date fields.
     */
    public static final List<String> EXCLUDED_FIELD_CODES = Arrays.asList(
            DocumentField.AMBIGUITIES.getCode(),
            DocumentField.BIN.getCode(),
            DocumentField.BIN_REASON.getCode(),
            DocumentField.CREATED_FIELD.getCode(),
            DocumentField.DESCRIPTION_FIELD.getCode(),
            DocumentField.FIRST_SEQUENCE_RESIDUES.getCode(),
            DocumentField.HIGH_QUALITY_PERCENT.getCode(),
            DocumentField.LOW_QUALITY_PERCENT.getCode(),
            DocumentField.MEDIMUM_QUALITY_PERCENT.getCode(),
            DocumentField.NAME_FIELD.getCode(),
            DocumentField.POST_TRIM_LENGTH.getCode(),
            DocumentField.SEQUENCE_LENGTH.getCode(),
            DocumentField.TOPOLOGY_FIELD.getCode(),
            DocumentField.UNREAD_FIELD.getCode(),
            DocumentField.MINIMUM_SEQUENCE_LENGTH.getCode(),
            DocumentField.MAXIMUM_SEQUENCE_LENGTH.getCode(),
            DocumentField.NUCLEOTIDES_COUNT.getCode(),
            PluginDocument.MODIFIED_DATE_FIELD.getCode(),
            "document_size",
            DocumentField.SEQUENCE_COUNT.getCode()
    );

}

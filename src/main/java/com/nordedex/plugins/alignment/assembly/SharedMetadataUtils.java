/*
 * Copies metadata that every read in an assembly agrees on onto the contig document. Fields are
 * intersected with CommonFieldCollector: the first map seeds it, minus EXCLUDED_FIELD_CODES, and
 * each later map removes fields that are missing or differ. For a sequence-list read, the member
 * sequences chosen in the index map are intersected first and their result is added to the list's
 * own fields. Notes are matched by type code and field values; if no sequencing-primer note is
 * shared whole, one is rebuilt from the primer fields that have a single value.
 * mergeFieldsWithPrefix instead joins differing values with semicolons. Target documents are saved
 * after writing.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Provides methods for putting shared metadata on assemblies
 */
public class SharedMetadataUtils {

    /**
     * Finds common metadata between reads making up a contig and copies them to the contig (alignment) document
     *
     * @param contig         contig (or any alignment document) to propagate the fields to
     * @param otherDocs      full list of documents in the same assembly
     */
    public static void propagateSharedFields(AnnotatedPluginDocument contig, List<AnnotatedPluginDocument> otherDocs,
                                             Map<AnnotatedPluginDocument, Collection<Integer>> fieldsToMerge) throws DocumentOperationException {

        // With an empty overwrite set, only fields still empty on the contig are filled.
        propagateCommonFields(contig, otherDocs, Collections.<String>emptySet(), fieldsToMerge);
        propagateSharedNotes(contig, otherDocs);
    }

    public static List<AnnotatedPluginDocument> getOtherReferencedDocuments(AnnotatedPluginDocument contig) throws DocumentOperationException {
        // A linked set drops reads referenced by more than one row while keeping row order.
        Set<AnnotatedPluginDocument> allOtherDocs = new LinkedHashSet<AnnotatedPluginDocument>();
        SequenceAlignmentDocument alignmentDocument = (SequenceAlignmentDocument)contig.getDocument();
        for (int i = 0; i < alignmentDocument.getNumberOfSequences(); i++) {
            // The consensus reference row is not a read, so it is left out.
            if(i == alignmentDocument.getContigReferenceSequenceIndex()) {
                continue;
            }
            AnnotatedPluginDocument referenced = alignmentDocument.getReferencedDocument(i);
            if(referenced == null) {
                // A single unresolved reference yields an empty list rather than a partial one.
                return Collections.emptyList();
            }
            allOtherDocs.add(referenced);
        }
        return new ArrayList<AnnotatedPluginDocument>(allOtherDocs);
    }

    public static void propagateSharedNotes(AnnotatedPluginDocument contig, List<AnnotatedPluginDocument> allOtherDocs) throws DocumentOperationException {
        // Null means no read has been seen yet, which is different from an empty map meaning
        // nothing is in common.
        Map<String, DocumentNote> commonNotes = null;
        for(AnnotatedPluginDocument readDoc : allOtherDocs) {
            if(commonNotes == null) {
                commonNotes = new LinkedHashMap<String, DocumentNote>();
                for(DocumentNote readNote : readDoc.getDocumentNotes(false).getAllNotes()) {
                    commonNotes.put(readNote.getNoteTypeCode(), readNote);
                }
            }else {
                // Iterating over a copy lets entries be removed from commonNotes inside the loop
                // without a ConcurrentModificationException.
                for (Entry<String, DocumentNote> entry : new LinkedHashSet<Entry<String, DocumentNote>>(commonNotes.entrySet())) {
                    // A read without the note, or with different values, drops that note type.
                    if(!notesMatch(readDoc.getDocumentNotes(false).getNote(entry.getKey()), entry.getValue())) {
                        commonNotes.remove(entry.getKey());
                    }
                }
            }
        }

        if(commonNotes == null) {
            return;
        }

        // When the primer note is not shared whole, a partial note is built from the primer fields
        // on which the reads agree.
        if(commonNotes.get(SEQUENCING_PRIMER_CODE) == null) {
            DocumentNote primerNote = buildPrimerNote(allOtherDocs);
            if(primerNote != null) {
               commonNotes.put(primerNote.getNoteTypeCode(), primerNote);
            }
        }
        if(commonNotes.isEmpty()) {
            return;
        }

        AnnotatedPluginDocument.DocumentNotes notes = contig.getDocumentNotes(true);
        for (Entry<String, DocumentNote> entry : commonNotes.entrySet()) {
            notes.setNote(entry.getValue());
        }
        // Notes are set one by one and then saved once.
        notes.saveNotes();
    }

    final static String SEQUENCING_PRIMER_CODE = "sequencingPrimer";
    private static DocumentNote buildPrimerNote(List<AnnotatedPluginDocument> readDocs) {
        // If the sequencing-primer note type is not registered, no primer note is built.
        DocumentNoteType type = DocumentNoteUtilities.getNoteType(SEQUENCING_PRIMER_CODE);
        if(type == null) {
            return null;
        }
        // A set multimap collapses equal values, so one value per code means every read that
        // carries that field agrees. Reads lacking the note or the field are ignored rather than
        // counted as disagreeing.
        HashMultimap<String, Object> fieldsToReads = HashMultimap.create();
        for (AnnotatedPluginDocument readDoc : readDocs) {
            if(readDoc == null) {
                continue;
            }
            DocumentNote note = readDoc.getDocumentNotes(false).getNote(SEQUENCING_PRIMER_CODE);
            if(note == null) {
                continue;
            }
            for (DocumentNoteField field : type.getFields()) {
                Object value = note.getFieldValue(field.getCode());
                if(value != null) {
                    fieldsToReads.put(field.getCode(), value);
                }
            }
        }
        if(fieldsToReads.isEmpty()) {
            return null;
        }
        // The note is created even if every field ends up with several values; in that case it
        // comes back with no values set.
        DocumentNote primerNote = type.createDocumentNote();
        for (Entry<String, Collection<Object>> entry : fieldsToReads.asMap().entrySet()) {
            Collection<Object> values = entry.getValue();
            if(values.size() == 1) {
                primerNote.setFieldValue(entry.getKey(), values.iterator().next());
            }
        }
        return primerNote;
    }

    /**
     * Fields are compared over note1's field list; a null note on either side counts as a
     * mismatch.
     */
    private static boolean notesMatch(DocumentNote note1, DocumentNote note2) {
        if(note1 == null || note2 == null) {
            return false;
        }
        if(!note1.getNoteTypeCode().equals(note2.getNoteTypeCode())) {
            return false;
        }
        for (DocumentNoteField field : note1.getFields()) {
            if(!GeneralUtilities.safeEquals(note1.getFieldValue(field.getCode()), note2.getFieldValue(field.getCode()))) {
                return false;
            }
        }
        return true;
    }

    public static void propagateCommonFields(AnnotatedPluginDocument docToAddTo, List<AnnotatedPluginDocument> allOtherDocs, Set<String> allowedOverwriteCodes,
                                             @Nonnull Map<AnnotatedPluginDocument, Collection<Integer>> fieldsToKeep)
            throws DocumentOperationException {
        CommonFieldCollector commonFields = new CommonFieldCollector();
        for (AnnotatedPluginDocument readDoc : allOtherDocs) {
            Map<DocumentField, Object> allDocFields = new LinkedHashMap<DocumentField, Object>();
            readDoc.getDisplayableFields().forEach(f -> allDocFields.put(f, readDoc.getFieldValue(f)));
            // Only sequence lists named in fieldsToKeep contribute member-level fields.
            if (SequenceListDocument.class.isAssignableFrom(readDoc.getDocumentClass()) && fieldsToKeep.containsKey(readDoc)) {
                // Member fields whose code already exists on the list document are skipped, so
                // that putAll cannot overwrite list-level values.
                Set<String> docLevelFields = allDocFields.keySet().stream().map(DocumentField::getCode).collect(Collectors.toSet());
                Collection<Integer> subDocIndexes = fieldsToKeep.get(readDoc);
                CommonFieldCollector commonSubFields = new CommonFieldCollector();
                List<NucleotideSequenceDocument> subDocs = ((SequenceListDocument) readDoc.getDocument()).getNucleotideSequences();
                for (int i=0; i < subDocs.size(); i++) {
                    // Only members whose position is in the index collection take part.
                    if (subDocIndexes.contains(i)) {
                        NucleotideSequenceDocument subDoc = subDocs.get(i);
                        List<DocumentField> fields = subDoc.getDisplayableFields();
                        if (fields == null) {
                            continue;
                        }
                        LinkedHashMap<DocumentField, Object> subDocFields = new LinkedHashMap<DocumentField, Object>();
                        fields.stream()
                                .filter(f -> !docLevelFields.contains(f.getCode()))
                                .forEach(f -> subDocFields.put(f, subDoc.getFieldValue(f.getCode())));
                        commonSubFields.intersectWith(subDocFields);
                    }
                }
                // If no listed member had fields, getCommonFields returns an empty map and nothing
                // is added.
                allDocFields.putAll(commonSubFields.getCommonFields());
            }
            commonFields.intersectWith(allDocFields);
        }
        Map<DocumentField, Object> fieldsToAdd = commonFields.getCommonFields();
        if(fieldsToAdd == null || fieldsToAdd.isEmpty()) {
            return;
        }

        for (Entry<DocumentField, Object> entry : fieldsToAdd.entrySet()) {
            DocumentField field = entry.getKey();
            // Existing values are kept unless their code is explicitly allowed to be overwritten.
            if(docToAddTo.getFieldValue(field) == null || allowedOverwriteCodes.contains(field.getCode())) {
                docToAddTo.setFieldValue(field, entry.getValue());
            }
        }
        docToAddTo.save();
    }

    public static void mergeFieldsWithPrefix(AnnotatedPluginDocument docToAddTo, List<AnnotatedPluginDocument> allOtherDocs, String fieldCodePrefix,
                                             @Nonnull Map<AnnotatedPluginDocument, Collection<Integer>> fieldsToKeep) throws DocumentOperationException {
        // A list multimap keeps repeated values in read order, so the joined string lists every
        // occurrence.
        ArrayListMultimap<DocumentField, Object> values = ArrayListMultimap.create();
    	
        for (AnnotatedPluginDocument readDoc : allOtherDocs) {
            // Every sequence-list read here must have an entry in fieldsToKeep, because its index
            // collection is used without a presence check.
            if (SequenceListDocument.class.isAssignableFrom(readDoc.getDocumentClass())) {
                List<NucleotideSequenceDocument> subDocs = ((SequenceListDocument) readDoc.getDocument()).getNucleotideSequences();
                Collection<Integer> subDocIndexes = fieldsToKeep.get(readDoc);
                for (int i=0; i < subDocs.size(); i++) {
                    if (subDocIndexes.contains(i)) {
                        NucleotideSequenceDocument subDoc = subDocs.get(i);
                        List<DocumentField> fields = subDoc.getDisplayableFields();
                        if (fields == null) {
                            continue;
                        }
                        fields.forEach(f -> {
                            if (f.getCode().startsWith(fieldCodePrefix)) {
                                values.put(f, subDoc.getFieldValue(f.getCode()));
                            }
                        });
                    }
                }
            } else {
                readDoc.getDisplayableFields().forEach(f -> {
                    if(f.getCode().startsWith(fieldCodePrefix)) {
                        values.put(f, readDoc.getFieldValue(f));
                    }
                });
            }
        }

        values.asMap().forEach((field, allValues) -> {
            // Only fields with more than one distinct value are written; for example, values a, a,
            // b become "a;a;b". Fields on which all reads agree are left as they are on the
            // target.
            if (allValues.stream().distinct().count() != 1) {
                docToAddTo.setFieldValue(field, StringUtilities.join(";", allValues));
            }
        });
        // The target is saved even if no field was written.
        docToAddTo.save();
    }

    /**
     * Codes dropped when the collector is seeded, mostly values that describe each single
     * sequence, such as name, length, quality and dates. Later intersections only remove fields,
     * so these codes never come back.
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
            DocumentField.SEQUENCE_COUNT.getCode());
    private static class CommonFieldCollector implements Consumer<Map<DocumentField, Object>> {

        /**
         * Null until the first map arrives; after that it only shrinks.
         */
        private Map<DocumentField, Object> commonFields;
        public void intersectWith(Map<DocumentField, Object> allFieldsMap) {
            if(commonFields == null) {
                commonFields = new LinkedHashMap<DocumentField, Object>();
                for (DocumentField documentField : allFieldsMap.keySet()) {
                    if (!SharedMetadataUtils.EXCLUDED_FIELD_CODES.contains(documentField.getCode())) {
                        commonFields.put(documentField, allFieldsMap.get(documentField));
                    }
                }
            }else {
                // A copy of the entry set is iterated so that entries can be removed from
                // commonFields during the loop.
                for (Entry<DocumentField, Object> entry : new LinkedHashSet<Entry<DocumentField, Object>>(commonFields.entrySet())) {
                    assert allFieldsMap != null;
                    Object thisFieldValue = allFieldsMap.get(entry.getKey());
                    // A field whose value in the seed is null is dropped when a second map
                    // arrives, but it survives if only one map is ever intersected.
                    if(thisFieldValue == null || !thisFieldValue.equals(entry.getValue())) {
                        commonFields.remove(entry.getKey());
                    }
                }
            }
        }

        private Map<DocumentField, Object> getCommonFields() {
            // Returns an empty map when nothing has been intersected, so callers never see null.
            return commonFields != null ? commonFields : Collections.<DocumentField, Object>emptyMap();
        }

        @Override
        public void accept(Map<DocumentField, Object> allFields) {
            // Lets the collector be passed wherever a Consumer of field maps is expected.
            intersectWith(allFields);
        }
    }
}

/*
 * Builds the values used to index an annotated document for search, returning a map from each
 * DocumentField to the values collected for it. collectFieldValues records the document type and
 * passes each non-null stored displayable field value along. Unless fieldsOnly is set, it also
 * loads the plugin document and adds its HTML converted to text, any additional search content,
 * and sequence names and annotations from sequences, sequence lists, alignments and alignment
 * lists. Each value passes through addFieldValue, which adjusts or drops mismatched types before
 * IndexAccumulator sorts it into per-field text accumulators or plain lists. User preferences cap
 * how many sequences may have their names indexed.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.common.documents.DocumentTypeManager;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.documents.AdditionalSearchContent;
import com.nordedex.geneious.publicapi.documents.Author;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.HtmlTextExtractor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

import unnamed.Log;

public class DocumentIndexer {
    /**
     * Receives the text extracted from the document's HTML; being String-typed, its values are
     * gathered in a TextAccumulator.
     */
    public static final DocumentField CONTENT_FIELD = DocumentField.createStringField("Content", "text contents of a document", "content");
    /**
     * Collects annotation names and types, and visible qualifier names and values, from every
     * indexed sequence.
     */
    public static final DocumentField SEQUENCE_ANNOTATIONS_FIELD = DocumentField.createStringField("Sequence Annotations", "sequence annotation text", "sequenceAnnotations");

    /**
     * Returns fields in first-seen order, with non-String fields first and String fields after.
     * Each text accumulator is finished before it is returned. With fieldsOnly true the plugin
     * document is never loaded, so only the type field and stored field values appear. IOException
     * comes from loading the document or from the low-memory checks.
     */
    static Map<DocumentField, List<Object>> collectFieldValues(AnnotatedDocument document, boolean fieldsOnly) throws IOException{
        // A document with exactly this name makes indexing throw before anything is collected.
        if("documentThatWillMakeTheIndexerCrash".equals(document.getName())) {
            throw new IllegalStateException("documentThatWillMakeTheIndexerCrash");
        }
        IndexAccumulator accumulator = new IndexAccumulator();
        addFieldValue(accumulator, DocumentTypeManager.getDocumentTypeField(), DocumentTypeManager.getValueToIndexForDocumentTypeField(document), document);

        List<DocumentField> documentFields = document.getExtendedDisplayableFields();
        for (DocumentField documentField : documentFields) {
            // Fields without a stored value are skipped, so addFieldValue never receives a null
            // from this loop.
            Object value = document.getStoredFieldValue(documentField.getCode());
            if(value == null) {
                continue;
            }
            addFieldValue(accumulator, documentField, value, document);
        }
        if(!fieldsOnly) {
            PluginDocument pluginDocument = document.getDocumentOrThrow(false, ProgressListener.EMPTY, IOException.class);
            // Checked right after the full document is loaded, so indexing stops with an
            // IOException before the HTML is rendered and converted when memory is low.
            if(SystemUtilities.isAvailableMemoryLessThan(50)) {
                throw new IOException("Not enough available memory to index document");
            }
            String content = pluginDocument.toHTML();
            // A null HTML rendering is treated as empty text, so the content field still receives
            // a value.
            if(content == null) {
                content = "";
            }
            long start = System.currentTimeMillis();
            int originalLength = content.length();
            content = HtmlTextExtractor.extract(content);
            long e = System.currentTimeMillis()-start;
            // Only conversions slower than 100 ms are logged, along with the text lengths before
            // and after extraction.
            if(e > 100) {
                Log.log("took "+e+" to convert html to text "+originalLength+","+ content.length()+". but if another thread is running at the same time, this can take a while.");
            }
            addFieldValue(accumulator, CONTENT_FIELD, content, document);
            if(pluginDocument instanceof AdditionalSearchContent) {
                AdditionalSearchContent additionalSearchContent = (AdditionalSearchContent) pluginDocument;
                for (AdditionalSearchContent.Result result : additionalSearchContent.getSearchContent()) {
                    DocumentField field = result.searchField;
                    // Results that name no target field are indexed under DocumentField.ALL.
                    if(field == null) {
                        field = DocumentField.ALL;
                    }
                    addFieldValue(accumulator, field, result.text, document);
                }
            }

            if(DocumentType.isSequence(pluginDocument)) {
                indexSequence((SequenceDocument)pluginDocument, accumulator, document, true);
            }
            if(DocumentType.isSequenceList(pluginDocument)) {
                SequenceListDocument sequenceList = (SequenceListDocument) pluginDocument;
                List<NucleotideSequenceDocument> nucleotides = sequenceList.getNucleotideSequences();
                // Names are indexed only when the list is within the preference limit, which is
                // 10000 by default. For example, 12000 nucleotide sequences skip their names, and
                // then skip the annotation pass as well if shouldIndexSequenceAnnotations finds
                // nothing beyond trimmed annotations. Nucleotide and amino acid lists are judged
                // separately.
                indexSequences(nucleotides, accumulator, document, shouldIndexNamesInSequenceLists(nucleotides.size()));
                List<AminoAcidSequenceDocument> aminoAcids = sequenceList.getAminoAcidSequences();
                indexSequences(aminoAcids, accumulator, document, shouldIndexNamesInSequenceLists(aminoAcids.size()));
            }
            if(DocumentType.isAlignment(pluginDocument)) {
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) pluginDocument;
                indexAlignment(document, accumulator, alignment);
            }
            // Each alignment in an alignment list is indexed with the same rules as a single
            // alignment.
            if(pluginDocument instanceof SequenceAlignmentListDocument) {
                SequenceAlignmentListDocument alignmentList = (SequenceAlignmentListDocument)pluginDocument;
                List<SequenceAlignmentDocument> alignments = alignmentList.getAlignments();
                for (SequenceAlignmentDocument alignment : alignments) {
                    indexAlignment(document, accumulator, alignment);
                }
            }
        }
        // A second memory check, run after all sequence content has been added.
        if(SystemUtilities.isAvailableMemoryLessThan(50)) {
            throw new IOException("Not enough available memory to index document");
        }

        Map<DocumentField, List<Object>> indexValues = new LinkedHashMap<DocumentField, List<Object>>();
        // Non-text values are copied first, so they precede the text fields in the returned map's
        // order.
        indexValues.putAll(accumulator.listValues);
        for (Map.Entry<DocumentField, TextAccumulator> documentFieldTextAccumulatorEntry : accumulator.textValues.entrySet()) {
            TextAccumulator t = documentFieldTextAccumulatorEntry.getValue();
            // finish is called once per text field before the accumulator is stored as that
            // field's value list.
            t.finish();
            indexValues.put(documentFieldTextAccumulatorEntry.getKey(), (List)t);
        }

        return indexValues;
    }

    /**
     * Indexes an alignment's sequences. Whether names are indexed follows
     * shouldIndexAlignmentSequences, except for the contig reference sequence, whose name is
     * always included.
     */
    private static void indexAlignment(AnnotatedDocument document, IndexAccumulator accumulator, SequenceAlignmentDocument alignment) throws IOException {
        boolean indexNames = shouldIndexAlignmentSequences(alignment);
        SequenceListOnDisk.AlignmentData data = null;
        // Only a DefaultAlignmentDocument can supply sequences held on disk; for any other
        // alignment, data stays null and the in-memory loop runs.
        if(alignment instanceof DefaultAlignmentDocument) {
            data = ((DefaultAlignmentDocument) alignment).getAlignmentDataForSequencesNotInMemory();
        }
        if(data != null) {
            int contigReferenceSequenceIndex = alignment.getContigReferenceSequenceIndex();
            if(contigReferenceSequenceIndex >= 0) {
                // With on-disk data, the reference sequence is fetched from the alignment and
                // indexed with its name before the disk-held sequences.
                indexSequence(alignment.getSequence(contigReferenceSequenceIndex), accumulator, document, true);
            }
            List<? extends SequenceDocument> sequences = (List<? extends SequenceDocument>) data.getSequences();
            indexSequences(sequences, accumulator, document, indexNames);
        }
        else {
            for(int i=0; i<alignment.getNumberOfSequences(); i++) {
                // In memory, name indexing is forced when i equals the contig reference index; a
                // negative index matches no sequence.
                indexSequence(alignment.getSequence(i), accumulator, document, indexNames || alignment.getContigReferenceSequenceIndex() == i);
            }
        }
    }

    private static void indexSequences(List<? extends SequenceDocument> sequences, IndexAccumulator accumulator, AnnotatedDocument document, boolean indexNames) throws IOException {
        // Returns early only when names are off and a summary shows nothing beyond trimmed
        // annotations, since indexSequence would then add nothing for any sequence.
        if(!indexNames && !shouldIndexSequenceAnnotations(sequences)) {
            return;
        }
        for(SequenceDocument s : sequences) {
            indexSequence(s, accumulator, document, indexNames);
        }
    }

    private static boolean shouldIndexSequenceAnnotations(List<? extends SequenceDocument> sequences) {
        // Only lists that provide a summary can be skipped: the total number of annotations must
        // exceed the number of type trimmed. For example, 5 annotations of which 5 are trimmed
        // gives false. Any other list returns true.
        if(sequences instanceof SequenceListSummary.Provider) {
            return (((SequenceListSummary.Provider) sequences).getSummary().getNumberOfAnnotations()) > ((SequenceListSummary.Provider) sequences).getSummary().getNumberOfAnnotationsOfType("trimmed");
        }
        return true;
    }

    private static boolean shouldIndexAlignmentSequences(SequenceAlignmentDocument alignment) {
        // Non-contig alignments always index names. Contigs index names only up to the preference
        // limit, which defaults to 0, so by default a contig with any sequences leaves its names
        // out.
        return !alignment.isContig() || shouldIndexNamesInContigs(alignment.getNumberOfSequences());
    }

    private static void indexSequence(SequenceDocument sequence, IndexAccumulator accumulator, AnnotatedDocument document, boolean includeName) throws IOException {
        if(includeName) {
            String name = sequence.getName();
            if(name != null) {
                addFieldValue(accumulator, DocumentField.NAME_FIELD, name, document);
            }
        }
        List<SequenceAnnotation> annotations = SequenceUtilities.getSequenceAndTrackAnnotations(sequence);
        for (SequenceAnnotation annotation : annotations) {
            // Annotations whose type is trimmed, in any letter case, are left out along with their
            // qualifiers.
            if("trimmed".equalsIgnoreCase(annotation.getType())) {
                continue;
            }
            addFieldValue(accumulator, SEQUENCE_ANNOTATIONS_FIELD, annotation.getName(), document);
            addFieldValue(accumulator, SEQUENCE_ANNOTATIONS_FIELD, annotation.getType(), document);
            for (SequenceAnnotationQualifier sequenceAnnotationQualifier : annotation.getQualifiers()) {
                // Hidden qualifiers are left out of the index.
                if(sequenceAnnotationQualifier.isHidden()) {
                    continue;
                }
                addFieldValue(accumulator, SEQUENCE_ANNOTATIONS_FIELD, sequenceAnnotationQualifier.getName(), document);
                addFieldValue(accumulator, SEQUENCE_ANNOTATIONS_FIELD, sequenceAnnotationQualifier.getValue(), document);
            }
        }
    }

    /**
     * Set by the first type mismatch that has no conversion rule; from then on, later such
     * mismatches are dropped without a report.
     */
    private static boolean invalidDocumentReported = false;
    
    /**
     * Converts the value to the field's declared type where a rule exists, then adds it to the
     * accumulator; mismatches without a rule are dropped. The value must be non-null, since its
     * class is read.
     */
    private static void addFieldValue(IndexAccumulator accumulator, DocumentField field, Object value, final AnnotatedDocument document) throws IOException {
        // Integer-typed longitude and latitude fields are replaced by Double fields with the same
        // code, so their values are stored as doubles.
        if("biocode_collecting_event.DecimalLongitude".equals(field.getCode()) && field.getValueType() == Integer.class) {
            field = new DocumentField("Longitude", "", "biocode_collecting_event.DecimalLongitude", Double.class, false, false);
        }
        else if("biocode_collecting_event.DecimalLatitude".equals(field.getCode()) && field.getValueType() == Integer.class) {
            field = new DocumentField("Latitude", "", "biocode_collecting_event.DecimalLatitude", Double.class, false, false);
        }
        if(!field.getValueType().isAssignableFrom(value.getClass())) {
            // An Author field given a String value is skipped.
            if(Author.class.equals(field.getValueType()) && String.class.equals(value.getClass())) {
                return;
            }
            else if(String.class.equals(field.getValueType()) && Author.class.equals(value.getClass())) {
                value = value.toString();
            }
            else if(("biocode_collecting_event.DecimalLongitude".equals(field.getCode()) || "biocode_collecting_event.DecimalLatitude".equals(field.getCode()))
                    && value instanceof Integer && field.getValueType() == Double.class) {
                // For example, an Integer 174 for longitude becomes 174.0 to match the replacement
                // Double field.
                value = Double.valueOf(((Integer)value).doubleValue());
            }
            else {
                if(invalidDocumentReported) {
                    return;
                }
                invalidDocumentReported = true;
                final DocumentField fieldFinal = field;
                final Object valueFinal = value;
                // The report is raised on a separate thread, whose uncaught RuntimeException
                // carries the field, the value's class, the document name, folder path and URN.
                // Meanwhile this call returns and indexing continues without the value.
                new Thread("Throw invalid document exception") {
                    public void run() {
                        String enginesRegistry = "none";
                        DatabaseService database = document.getDatabase();
                        if(database != null) {
                            enginesRegistry = database.getFullPath();
                        }
                        String message = "An invalid document has been encountered and it cannot be indexed:\n" +
                                "Name: " + document.getName() + "\n" +
                                "Folder: " + enginesRegistry + "\n" +
                                "URN: " + document.getURN() + "\n\n" +
                                "Details: Field: " + fieldFinal + "\nActual value class: " + valueFinal.getClass();
                        throw new RuntimeException(message);
                    }
                }.start();
                return;
            }
        }
        accumulator.addValue(field, value);

    }

    /**
     * Groups values by field in first-seen order: each String-typed field gets one
     * TextAccumulator, and every other field gets a list of raw values.
     */
    private static class IndexAccumulator {
        Map<DocumentField, List<Object>> listValues = new LinkedHashMap<DocumentField, List<Object>>();
        Map<DocumentField, TextAccumulator> textValues = new LinkedHashMap<DocumentField, TextAccumulator>();

        public void addValue(DocumentField field, Object value) throws IOException {
            if(String.class.isAssignableFrom(field.getValueType())) {
                TextAccumulator t = textValues.get(field);
                if(t == null) {
                    t = new TextAccumulator();
                    textValues.put(field, t);
                }
                t.append(value.toString());
            }
            else {
                List<Object> tester = listValues.get(field);
                if(tester == null) {
                    tester = new ArrayList<Object>();
                    listValues.put(field, tester);
                }
                tester.add(value);
            }
        }
    }

    /**
     * Compares the count against a user preference, which defaults to 10000 when unset.
     */
    private static boolean shouldIndexNamesInSequenceLists(int numSequences) {
        return numSequences <= UserEditablePreferences.getIntSettingIfNotPresent("DocumentSearching.indexNamesInSequenceListsLimit", 10000);
    }

    /**
     * Applies the same rule to contigs, with a default limit of 0.
     */
    private static boolean shouldIndexNamesInContigs(int numSequences) {
        return numSequences <= UserEditablePreferences.getIntSettingIfNotPresent("DocumentSearching.indexNamesInContigsLimit", 0);
    }
}

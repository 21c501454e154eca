/*
 * Extracts annotations chosen by user criteria from selected sequences, sequence lists and
 * alignments, and returns them as new documents. performOperation copies the input, uses
 * buildSequenceMap to group sequences by source document, and runs extractFrom on each sequence.
 * It then gathers the results of each source into one yUNoOb build, except oligo sequences, which
 * become separate documents. Progress is split into an extraction half and a document-building
 * half. A cancel returns null. A run that yields nothing throws with a hint to switch to "Match
 * any".
 */
package com.nordedex.plugins.extractAnnotations;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ConcatenatedList;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import unnamed.yUNoOb;

class ExtractAnnotationsOperation extends DocumentOperation {
    static final String DESCRIPTION = "Extracts named or typed annotations from sequences and alignments";

    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Extract Annotations...", DESCRIPTION, IconUtilities.getIcons("extract16.png"))
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.32)
                .setProOnly(true);
    }

    public String getHelp() {
        return DESCRIPTION;
    }

    /**
     * Two selection signatures are offered, and the operation is available when the selection fits
     * either one.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forNucleotideAndProteinSequences(0, Integer.MAX_VALUE, 1, Integer.MAX_VALUE, true),
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE, true)
        };
    }

    /**
     * Options are built from the nucleotide and protein sequences of the selection, and the count
     * decides whether entire-sequence choices are enabled.
     */
    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        List<? extends SequenceDocument> sequences = getSequences(documents);
        return new ExtractAnnotationsOptions(sequences, sequences.size());
    }

    /**
     * General options have no sequences and a count of zero, so they take the same path as a
     * multi-sequence selection.
     */
    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        return new ExtractAnnotationsOptions(Collections.<SequenceDocument>emptyList(), 0);
    }

    /**
     * Nucleotide sequences come first, then protein sequences, joined into one list.
     */
    private List<? extends SequenceDocument> getSequences(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return ConcatenatedList.create(
            SequenceUtilities.getSequences(documents, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY),
            SequenceUtilities.getSequences(documents, SequenceDocument.Alphabet.PROTEIN, ProgressListener.EMPTY)
        );
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // From here on, all work uses the duplicates in allDocuments, never annotatedDocuments.
        final AnnotatedPluginDocument[] allDocuments = new AnnotatedPluginDocument[annotatedDocuments.length];
        for (int i=0; i<annotatedDocuments.length; i++) {
            allDocuments[i] = DocumentUtilities.duplicateDocument(annotatedDocuments[i], false);
        }

        ExtractAnnotationsOptions optionsCast = (ExtractAnnotationsOptions)options;

        final List<? extends SequenceDocument> sequences = getSequences(allDocuments);
        // Half of the progress goes to extraction, with one subtask per sequence, and half to
        // building output documents, with one subtask per source document.
        List<ProgressListener> extractionSplitProgress = ProgressListener.createSplitProgress(progressListener, 2);
        CompositeProgressListener extractListener = new CompositeProgressListener(extractionSplitProgress.get(0), sequences.size());
        List<AnnotatedPluginDocument> toReturn = new ArrayList<AnnotatedPluginDocument>();
        final Map<AnnotatedPluginDocument, List<? extends SequenceDocument>> documentToSequences = buildSequenceMap(allDocuments, optionsCast);
        final CompositeProgressListener createDocumentsProgress = new CompositeProgressListener(extractionSplitProgress.get(1), documentToSequences.size());
        for (Map.Entry<AnnotatedPluginDocument, List<? extends SequenceDocument>> entry : documentToSequences.entrySet()) {
            // A fresh yUNoOb for each source document keeps each source's extractions in their own
            // output.
            final yUNoOb createSequenceList = new yUNoOb(yUNoOb.CreateSequenceListAction.CreateSequenceList);
            // Cancelling at the start of any source document returns null rather than a partial
            // result.
            if(extractListener.isCanceled()) {
                return null;
            }
            List<OligoSequenceDocument> primerSequences = new ArrayList<OligoSequenceDocument>();
            for (SequenceDocument sequenceDocument : entry.getValue()) {
                extractListener.beginSubtask("Searching " + sequenceDocument.getName());
                // Whether the source is an alignment is passed on, because extraction from an
                // aligned sequence can differ from extraction from a plain one.
                final List<SequenceDocument> sequencesFromDocument = extractFrom(sequenceDocument, DocumentType.isAlignment(entry.getKey()), optionsCast, extractListener);
                for (SequenceDocument sequence : sequencesFromDocument) {
                    if(sequence instanceof NucleotideSequenceDocument) {
                        // Oligo sequences, such as extracted primers, are held back so they can be
                        // returned one document each.
                        if(sequence instanceof OligoSequenceDocument) {
                            primerSequences.add((OligoSequenceDocument) sequence); //kept out of the sequence list
                        }
                        else {
                            createSequenceList.a(sequence);
                        }
                    }
                    else {
                        createSequenceList.a(sequence);
                    }
                }
            }
            String sourceDocumentDescription = "Extractions from " + entry.getKey().getName();
            createDocumentsProgress.beginSubtask("Building " + sourceDocumentDescription);
            List<AnnotatedPluginDocument> sequenceListOutputs = new ArrayList<AnnotatedPluginDocument>(createSequenceList.a(false, sourceDocumentDescription, yUNoOb.b.a(), null, createDocumentsProgress, entry.getKey().getName() + " annotations"));
            // Exactly one output document means something was built, and zero means this source
            // produced no sequences for the list.
            if(1 == sequenceListOutputs.size()) {
                // Make the description of a sequence list output equal to its name
                AnnotatedPluginDocument outputDocument = sequenceListOutputs.get(0);
                if(SequenceListDocument.class.isAssignableFrom(outputDocument.getDocumentClass())) {
                    // Only sequence-list outputs get their description overwritten; a single other
                    // document keeps its own.
                    outputDocument.setFieldValue(DocumentField.DESCRIPTION_FIELD, outputDocument.getName());
                }
                toReturn.addAll(sequenceListOutputs);
            }
            else {
                assert sequenceListOutputs.isEmpty(); //no annotations were found in this one.
            }
            if(!primerSequences.isEmpty()) {
                //oligo sequences are returned as separate documents
                toReturn.addAll(DocumentUtilities.createAnnotatedPluginDocuments(primerSequences));
            }
        }
        // Empty output is reported as an exception, so the user sees the criteria hint instead of
        // an empty result.
        if(toReturn.isEmpty()) {
            throw new DocumentOperationException("No annotations were found matching your criteria\n\nIf you have multiple criteria selected you may want to select \"Match any of the following\"");
        }
        return toReturn;
    }

    /**
     * Maps each input document to the sequences to search. A lone sequence maps to itself, a
     * sequence list maps to its nucleotide then protein sequences, and an alignment maps to its
     * rows. Documents of other types are left out, so they produce no output.
     */
    public static Map<AnnotatedPluginDocument, List<? extends SequenceDocument>> buildSequenceMap(AnnotatedPluginDocument[] allDocuments, ExtractAnnotationsOptions options) throws DocumentOperationException {
        // Sequences without annotations may still match when inverting or when a trim annotation matches the criteria
        boolean searchAllSequences = options.isInverse() || options.a(SequenceAnnotation.createTrimAnnotation(1, 2), null);
        Map<AnnotatedPluginDocument, List<? extends SequenceDocument>> documentToSequences = new HashMap<AnnotatedPluginDocument, List<? extends SequenceDocument>>(); //Keyed on the AnnotatedPluginDocument of the SequenceDocument.
        if(allDocuments.length == 0) {
            return documentToSequences; 
        }
        for (AnnotatedPluginDocument annotatedPluginDocument : allDocuments) {
            PluginDocument pluginDocument = annotatedPluginDocument.getDocument();
            if(DocumentType.isSequence(pluginDocument)) {
                documentToSequences.put(annotatedPluginDocument, Collections.singletonList((SequenceDocument)pluginDocument));
            }
            else if(DocumentType.isSequenceList(pluginDocument)) {
                documentToSequences.put(annotatedPluginDocument, getAllSequences((SequenceListDocument)pluginDocument));
            }
            else if(DocumentType.isAlignment(pluginDocument)) {
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)pluginDocument;
                SequenceListSummary alignmentSummary = null;
                if(alignment instanceof SequenceListSummary.Provider) {
                    alignmentSummary = ((SequenceListSummary.Provider)alignment).getSummary();
                }
                List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();
                SequenceDocument.Alphabet alphabet = SequenceUtilities.getAlphabet(alignment.getSequence(0));
                // Only the reference row is searched when the alignment summary reports zero
                // annotations and no full search is needed. Otherwise every row is searched. With
                // no summary, every row is searched.
                boolean hasReferenceSequence = alignmentSummary != null && !searchAllSequences && alignmentSummary.getNumberOfAnnotations() == 0;
                if(hasReferenceSequence) {
                    int referenceIndex = alignment.getContigReferenceSequenceIndex();
                    // A negative index means the alignment has no reference sequence, so the
                    // alignment contributes an empty list.
                    if(referenceIndex >= 0) {
                        sequences.add(getSequenceOrReference(alignment, alphabet, referenceIndex));
                    }
                }
                else {
                    for(int i = 0; i < alignment.getNumberOfSequences(); i++) {
                        sequences.add(getSequenceOrReference(alignment, alphabet, i));
                    }
                }
                documentToSequences.put(annotatedPluginDocument, sequences);
            }
        }
        return documentToSequences;
    }

    /**
     * Prefers the original sequence that an alignment row refers to, fetched in the alignment's
     * alphabet. It falls back to the aligned row when there is no reference or the reference
     * yields no sequence.
     */
    private static SequenceDocument getSequenceOrReference(SequenceAlignmentDocument alignment, SequenceDocument.Alphabet alphabet, int index) throws DocumentOperationException {
        SequenceAlignmentDocument.ReferencedSequence referenced = alignment.getReferencedSequence(index);
        SequenceDocument referencedSequence = referenced == null ? null : referenced.getSequenceDocument(alphabet);
        return referencedSequence == null ? alignment.getSequence(index) : referencedSequence;
    }

    private static List<? extends SequenceDocument> getAllSequences(SequenceListDocument sequenceListDocument) {
        return ConcatenatedList.create(sequenceListDocument.getNucleotideSequences(), sequenceListDocument.getAminoAcidSequences());
    }


    /**
     * Orders annotations by the minimum index of their first interval. An annotation with no
     * intervals is given Integer.MIN_VALUE as its start.
     */
    private static final Comparator<SequenceAnnotation> ANNOTATION_ORDER = new Comparator<SequenceAnnotation>() {
        public int compare(SequenceAnnotation annotation1, SequenceAnnotation annotation2) {
            return getStartIndex(annotation1) - getStartIndex(annotation2);
        }

        private int getStartIndex(SequenceAnnotation annotation) {
            List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
            if(intervals.isEmpty()) {
                return Integer.MIN_VALUE;
            }
            else {
                return intervals.get(0).getMinimumIndex();
            }
        }
    };

    /**
     * Counts annotations stored directly on the sequence plus those on each of its tracks; a
     * sequence without a track manager counts only its own.
     */
    private static int countAnnotations(SequenceDocument sequence) {
        int count = sequence.getSequenceAnnotations().size();
        for(SequenceTrack track : getTracks(sequence)) {
            count += track.getSequenceAnnotationCount();
        }
        return count;
    }

    /**
     * Two steps share the progress: the first call on anExtractor must return true, and the user
     * must not have cancelled, before the second call produces the sequences. Otherwise the result
     * is an empty list.
     */
    private static List<SequenceDocument> extractFrom(SequenceDocument sequence, boolean fromAlignment, ExtractAnnotationsOptions options, ProgressListener progressListener) throws DocumentOperationException {
        final d anExtractor = d.a(sequence, fromAlignment, options);
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, 2);
        if(anExtractor.a(sequence, options, progress) && !progressListener.isCanceled()) {
            progress.beginNextSubtask();
            return anExtractor.a(progress);
        }
        return Collections.emptyList();
    }

    private static List<SequenceTrack> getTracks(SequenceDocument sequence) {
        SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(sequence);
        if(trackManager == null) {
            return Collections.emptyList();
        }
        else {
            return trackManager.getTracks();
        }
    }
}

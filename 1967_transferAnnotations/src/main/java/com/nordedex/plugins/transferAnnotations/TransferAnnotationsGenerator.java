/*
 * Implements the transfer-annotations action on a single selected alignment. It picks a target,
 * which is either the reference row or the sequence returned by c.a over the alignment. Every
 * annotation on every other row is scored against that target with SimilarityScorer, and those
 * meeting the minimum similarity are handed to an AnnotationCollector. getOptions builds
 * TransferAnnotationsOptions, generate checks the target and wraps the collector's output, and
 * collectAnnotations does the per-row filtering and scoring. Cancellation is checked per row and
 * per annotation.
 */
package com.nordedex.plugins.transferAnnotations;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.consensusSequence.c;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationGroup;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.util.List;
import java.util.Set;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import unnamed.AnnotationCollector;

class TransferAnnotationsGenerator extends SequenceAnnotationGenerator {
    /**
     * The modifier key named in the text depends on the operating system the class is loaded on.
     */
    public static final String HELP = "<html><b>Transferring Annotations</b><br><br>This transfers annotations from other sequences to the reference sequence if the region covered by the annotation has at least the specified minimum similarity when compared to the reference sequence." +
            "<br><br>To set a sequence as a reference sequence " + (SystemUtilities.isMac() ? " Ctrl-click" : "right click") + " on it and choose 'Set as reference sequence'<br><br>" +
            "All transferred annotations will be annotated with a '" + "Transferred From" + "' qualifier indicating the names of the sequences it came from (sorted in order of decreasing similarity)" +
            " and a '" + "Transferred Similarity" + "' qualifier will indicate the percentage similarity of the most similar sequence it was transferred from.<br><br>" +
            "Annotations of the same type and covering the same interval that would be transferred from multiple sequences are merged together such that the name of " +
            "the transferred annotation will consist of the names of all contributing annotations sorted in order of decreasing similarity. " +
            "Similarly, if contributing annotations have different qualifier values, the resulting qualifier value will consist of all contributing " +
            "qualifier values sorted in order of decreasing similarity.<br><br>" +
            "The percentage similarity is the sum of the similarity values for each position as a fraction of the sum of the maximum similarity values of the bases/residues in each position. " +
            "For example if one sequence is LLK and the other is LIK using the Blosum62 matrix, L/L scores 4, I/I scores 4, L/I scores 2, K/K scores 5. " +
            "Therefore the total score is 4+2+5=11 out of a maximum of 4+maximum(4,4)+5=13 for a percentage similarity of 85%. Gaps (if allowed) are scored " +
            "as the lowest value from the score matrix (e.g. -4 for Blosum62)<br><br>" +
            "Similarity calculations are performed over the full length of the annotation. So for example, if the annotation is twice as long as the sequence to be annotated, then " +
            "you will need to lower the minimum similarity to 50% in order for the annotation to be transferred.</html>";

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Transfer Annotations...", "Transfers annotations covering similar regions to the reference sequence in an alignment").setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict, 0.27).setProOnly(true);
    }

    @Override
    public String getHelp() {
        return HELP;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Exactly one alignment must be selected (minimum and maximum both 1), which is why
        // generate and getOptions read only annotatedDocuments[0].
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1)};
    }

    public Options getOptions(AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange) throws DocumentOperationException {
        // The alphabet is nucleotide only when the document reports a positive nucleotide sequence
        // count; a missing or non-Integer value falls back to protein. Passing one alphabet
        // creates a single cost matrix option, which getCostMatrix requires.
        Object value = annotatedDocuments[0].getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
        boolean isNucleotide = value instanceof Integer && ((Integer)value) > 0;
        return new TransferAnnotationsOptions(isNucleotide ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN);
    }

    public Options getGeneralOptions() throws DocumentOperationException {
        // A null alphabet creates both the nucleotide and protein matrix options, each with a
        // label prefix.
        return new TransferAnnotationsOptions(null);
    }

    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange, ProgressListener progressListener, Options options) throws DocumentOperationException {
        TransferAnnotationsOptions transferOptions = (TransferAnnotationsOptions)options;
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)annotatedDocuments[0].getDocument();
        // -1 means the alignment has no reference row.
        int reference = alignment.getContigReferenceSequenceIndex();
        // Without a reference the action fails unless consensus transfer is on. With consensus
        // transfer on, any reference is dropped to -1 so that collectAnnotations takes the
        // consensus path.
        if(reference == -1 && !transferOptions.isTransferToConsensus()) {
            throw new DocumentOperationException("You need to set a reference sequence ("+(SystemUtilities.isMac() ? "Ctrl-click" : "right click")+" on one in the alignment view) to transfer annotations to. Or turn on 'transfer to consensus'");
        } else if(transferOptions.isTransferToConsensus()) {
            reference = -1;
        }

        AnnotationGeneratorResult result = new AnnotationGeneratorResult();
        for (SequenceAnnotation annotation : collectAnnotations(alignment, reference, transferOptions, progressListener)) {
            result.addAnnotationToAdd(annotation);
        }
        // The consensus target takes the index just past the last row, matching the row count plus
        // one passed below. With 3 rows the results cover 4 slots and go to slot 3.
        if(reference == -1) {
            reference = alignment.getNumberOfSequences();
        }
        return new AnnotationGeneratorResultsOnSingleSequence(alignment.getNumberOfSequences() + 1, reference, result);
    }

    /**
     * Builds the target sequence and gathers its existing annotations, then scores each qualifying
     * annotation of every non-target row; the returned list comes from the collector's build.
     * reference must be -1 for the consensus path or else a valid row index.
     */
    @SuppressWarnings({"SuspiciousMethodCalls"})
    private List<SequenceAnnotation> collectAnnotations(SequenceAlignmentDocument alignment, int reference, TransferAnnotationsOptions options, ProgressListener progress) throws DocumentOperationException {
        // A single scorer serves every row because its tables depend only on the options and the
        // alignment's sequence type.
        SimilarityScorer scorer = new SimilarityScorer(options, alignment.getSequenceType());

        boolean limitTypes = options.isLimitTypes();
        Set<String> allowedTypes = options.getLimitTypes();
        // A value of 0 means no length limit.
        int minimumTransferredLength = options.getMinimumLength();
        AnnotationCollector annotationCollector = new AnnotationCollector();
        SequenceDocument referenceSequence;
        // The consensus branch splits progress in two: the first part goes to c.a. Afterwards
        // progress is replaced by subProgress and advanced, so the per-row loop reports into the
        // second part.
        if(reference == -1) {
            ConsensusOptions consensusOptions = new ConsensusOptions(alignment);
            CompositeProgressListener subProgress = new CompositeProgressListener(progress, 2);
            referenceSequence = c.a(alignment, consensusOptions, subProgress);
            // Annotations already on the consensus, and those on the alignment's tracks, go into
            // the collector before any transfer takes place.
            annotationCollector.addAll(alignment.getAnnotationsOnConsensus());

            SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(alignment);
            if(trackManager != null) {
                for (SequenceTrack sequenceTrack : trackManager.getTracks()) {
                    annotationCollector.addAll(sequenceTrack.getSequenceAnnotations(ProgressListener.EMPTY));
                }
            }

            progress = subProgress;
            subProgress.beginNextSubtask();
        }
        else {
            referenceSequence = alignment.getSequence(reference);
        }
        // Checked once before scoring starts, so that time spent building the target can be
        // cancelled.
        if(progress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        SequenceCharSequence refSequenceChars = referenceSequence.getCharSequence();

        // The target's own sequence and track annotations also go into the collector ahead of the
        // transferred ones.
        annotationCollector.addAll(SequenceUtilities.getSequenceAndTrackAnnotations(referenceSequence));

        // One subtask per row, including the reference row. beginSubtask is called before the
        // reference is skipped, so the count of started subtasks matches the row count.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, alignment.getNumberOfSequences());
        for(int sequenceNum = 0; sequenceNum < alignment.getNumberOfSequences(); sequenceNum++) {
            compositeProgress.beginSubtask();
            if(compositeProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }

            // On the consensus path reference is -1, so no row is skipped and every row acts as a
            // source.
            if(sequenceNum == reference) {
                continue;
            }
            SequenceDocument immediateSequence = alignment.getSequence(sequenceNum);
            SequenceCharSequence immediateSequenceChars = immediateSequence.getCharSequence();

            List<SequenceAnnotation> annotations = SequenceUtilities.getSequenceAndTrackAnnotations(immediateSequence);

            int counter = 0;
            for (SequenceAnnotation annotation : annotations) {
                //Each sequence is set to be worth 1000 tasks
                if(compositeProgress.setProgress(counter, counter+1000)) {
                    throw new DocumentOperationException.Canceled();
                }
                String annotationType = annotation.getType();
                // Skips invisible and editing-history types. When a type list is set, it skips any
                // type whose lowercase form is not in the list; with no list it skips "source" and
                // "Search Hit". It also skips annotations whose interval lengths sum to less than
                // a non-zero minimum length.
                if (SequenceAnnotation.isInvisibleAnnotationType(annotationType) ||
                        SequenceAnnotationGroup.EDITING_HISTORY.getAnnotationTypes().contains(annotationType) ||
                        (limitTypes && !allowedTypes.contains(annotationType.toLowerCase())) ||
                        (!limitTypes && "source".equals(annotationType)) ||
                        (!limitTypes && "Search Hit".equals(annotationType)) ||
                        (minimumTransferredLength > 0 && getAnnotationLength(annotation) < minimumTransferredLength)) {
                    continue;
                }
                AnnotatedPluginDocument documentReferencedBy = alignment.getReferencedDocument(sequenceNum);
                // For a row backed by an oligo document, a primer-binding annotation is replaced
                // by a new SequenceAnnotation built from it and named after the row, which is then
                // passed with the oligo to the primer-design call. The row's own annotation object
                // is not the one changed.
                if(documentReferencedBy != null && OligoSequenceDocument.class.isAssignableFrom(documentReferencedBy.getDocumentClass())) {
                    if("primer_bind".equals(annotationType) || "primer_bind_reverse".equals(annotationType)) {
                        annotation = new SequenceAnnotation(annotation);
                        annotation.setName(immediateSequence.getName());

                        com.nordedex.plugins.primerDesign.extension.c.a(annotation, (OligoSequenceDocument)documentReferencedBy.getDocument());
                    }
                }
                // calculateSimilarity returns 0 or a positive ratio, so a minimum of 0 lets
                // through every annotation that passed the filters.
                double similarity = scorer.calculateSimilarity(refSequenceChars, immediateSequenceChars, annotation);
                if(similarity >= options.getMinimumSimilarity()) {
                    // Each accepted annotation is recorded with its source row's name and its
                    // score.
                    annotationCollector.add(annotation, immediateSequence.getName(), similarity);
                }
            }
        }

        return annotationCollector.build();
    }

    /**
     * Adds the lengths of all intervals, so a split annotation counts every piece.
     */
    private static int getAnnotationLength(SequenceAnnotation annotation) {
        int toReturn = 0;
        for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
            toReturn += interval.getLength();
        }
        return toReturn;
    }

    public String getNameInSequenceViewer() {
        return "Transfer Annotations";
    }
}

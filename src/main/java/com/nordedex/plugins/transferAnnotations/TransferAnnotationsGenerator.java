/*
 * Performs the transfer: for one alignment it scores each qualifying annotation on the other
 * sequences against the target, which is either the chosen reference sequence or a freshly built
 * consensus. Annotations at or above the threshold are kept. generate validates the target, calls
 * collectAnnotations, and returns one result per aligned sequence plus one for the consensus, with
 * new annotations only in the target's slot. collectAnnotations filters candidates, skips those
 * whose AnnotationKey already exists on the target, and groups the rest by key in MergedMatches.
 * buildAnnotations then turns each group into one annotation with merged names and qualifiers.
 */
package com.nordedex.plugins.transferAnnotations;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class TransferAnnotationsGenerator extends SequenceAnnotationGenerator {
    /**
     * Built once in the static block because the click wording depends on the operating system at
     * class load.
     */
    public static final String helpText;

    static {
        helpText = "<html><b>Transferring Annotations</b><br><br>" +
                "This transfers annotations from other sequences to the reference sequence if the region covered by the annotation has at least the specified minimum similarity when compared to the reference sequence." +
                 "<br><br>To set a sequence as a reference sequence " + (SystemUtilities.isMac() ? " Ctrl-click" : "right click") + " on it and choose 'Set as reference sequence'<br><br>" +
                "All transferred annotations will be annotated with a '" + "Transferred From" + "' qualifier indicating the names of the sequences it came from (sorted in order " +
                "of descreasing similarity)" + " and a '" + "Transferred Similarity" + "' qualifier will indicate the percentage similarity of the most similar sequence " +
                "it was transferred from.<br><br>" +
                "Annotations of the same type and covering the same interval that would be transferred from multiple sequences are merged together such that the name of " +
                "the transferred annotation will consist of the names of all contributing annotations sorted in order of decreasing similarity. " +
                "Similarly, if contributing annotations have different qualifier values, the resulting qualifier value will consist of all contributing " +
                "qualifier values sorted in order of decreasing similarity.<br><br>" +
                "The percentage similarity is the sum of the similarity values for each position as a fraction of the sum of the maximum similarity values of the bases/residues in each position. " +
                "For example if one sequence is LLK and the other is LIK using the Blosum62 matrix, L/L scores 4, I/I scores 4, L/I scores 2, K/K scores 5. " +
                "Therefore the total score is 4+2+5=11 out of a maximum of 4+maximum(4,4)+5=13 for a percentage similarity of 85%. Gaps (if allowed) are scored " +
                "as the lowest value from the score matrix (e.g. -4 for Blosum62)" +
                "</html>";
    }

    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Transfer Annotations", "Transfers annotations covering similar regions to the reference sequence in an alignment")
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict, 0.27).setProOnly(true);
    }

    public String getHelp() {
        return helpText;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts exactly one alignment document, so getOptions and generate read index 0 without
        // checking the array length.
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1)
        };

    }

    public Options getOptions(AnnotatedPluginDocument[] documents, SelectionRange selectionRange) throws DocumentOperationException {
        // A missing or non-Integer field value is treated as no nucleotides, and that flag decides
        // what the options offer for the similarity matrix.
        Object nucleotideSequenceCount = documents[0].getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
        boolean hasNucleotides = nucleotideSequenceCount instanceof Integer && ((Integer) nucleotideSequenceCount).intValue() > 0;
        final Options options = new TransferAnnotationsOptions(hasNucleotides);
        return options;
    }

    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange, ProgressListener progressListener, Options options) throws DocumentOperationException {
        final TransferAnnotationsOptions transferAnnotationsOptions = (TransferAnnotationsOptions) options;

        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) annotatedDocuments[0].getDocument();
        int reference = alignment.getContigReferenceSequenceIndex();
        // A missing reference is an error only when consensus transfer is off. With consensus on,
        // any reference is overridden to -1 just below, which makes the consensus the target.
        if (reference == -1 && !transferAnnotationsOptions.isTransferToConsensus()) {
            throw new DocumentOperationException("You need to set a reference sequence (" + (SystemUtilities.isMac() ? "Ctrl-click" : "right click") + " on one in the alignment view) to transfer annotations to. Or turn on 'transfer to consensus'");
        }
        if (transferAnnotationsOptions.isTransferToConsensus()) {
            reference = -1;
        }


        List<AnnotationGeneratorResult> results = new ArrayList<AnnotationGeneratorResult>();
        // Adds one result per sequence in alignment order, so result i lines up with sequence i;
        // only the reference's slot receives annotations.
        for (int i = 0; i < alignment.getNumberOfSequences(); i++) {
            AnnotationGeneratorResult result = new AnnotationGeneratorResult();
            if (progressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            if (i == reference) {
                List<SequenceAnnotation> newAnnotations = collectAnnotations(alignment, reference, transferAnnotationsOptions, progressListener);
                for (SequenceAnnotation annotation : newAnnotations) {
                    result.addAnnotationToAdd(annotation);
                }
            }
            results.add(result);
        }
        // The trailing result belongs to the consensus. It carries the annotations when
        // transferring to the consensus and is empty otherwise, so the list length is always the
        // sequence count plus one.
        if (reference == -1) {
            AnnotationGeneratorResult result = new AnnotationGeneratorResult();
            for (SequenceAnnotation annotation : collectAnnotations(alignment, reference, transferAnnotationsOptions, progressListener)) {
                result.addAnnotationToAdd(annotation);
            }
            results.add(result);
        } else {
            results.add(new AnnotationGeneratorResult());
        }
        return results;
    }


    /**
     * Collects every candidate for one AnnotationKey: the source annotations with their scores,
     * and the contributing sequence names with their scores. The linked sets keep insertion order
     * and drop exact duplicates of a pairing and its score.
     */
    private static class MergedMatches {
        Set<ScoredAnnotation> annotations;
        Set<NamedSimilarity> similarities;

        private MergedMatches() {
            annotations = new LinkedHashSet<ScoredAnnotation>();
            similarities = new LinkedHashSet<NamedSimilarity>();
        }

        public void add(SequenceAnnotation annotation, String name, double similarity) {
            annotations.add(new ScoredAnnotation(annotation, similarity));
            similarities.add(new NamedSimilarity(name, similarity));
        }

        /**
         * Returns a sorted copy with the highest similarity first, so index 0 is the best match;
         * the stored set itself is left in insertion order.
         */
        public List<NamedSimilarity> getSimilarities() {
            List<NamedSimilarity> results = new ArrayList<NamedSimilarity>(similarities);
            GeneralUtilities.sort(results);
            return results;
        }
    }


    private List<SequenceAnnotation> collectAnnotations(SequenceAlignmentDocument alignment, int reference, TransferAnnotationsOptions options, ProgressListener progressListener) throws DocumentOperationException {

        AnnotationSimilarityCalculator scoringSystem = new AnnotationSimilarityCalculator(options);

        boolean limitTypesEnabled = options.isLimitTypesEnabled();
        Set<String> limitedTypes = options.getLimitedTypes();

        int minimumLength = options.getMinimumLength();

        // A linked map, so output annotations follow the order in which their keys were first
        // matched.
        Map<AnnotationKey, MergedMatches> matches = new LinkedHashMap<AnnotationKey, MergedMatches>();

        // Keys already present on the target; a candidate whose key is found here is not
        // transferred, so annotations the target already has are not added again.
        Set<AnnotationKey> existingAnnotations = new HashSet<AnnotationKey>();

        SequenceDocument sequenceDoc;
        // In consensus mode the target document is built here, and existing keys are also gathered
        // from the alignment's consensus annotations and from every annotation track when a track
        // manager exists.
        if (reference == -1) { // Transfer to consensus
            ConsensusOptions consensusOptions = new ConsensusOptions(false, "", false, false);
            // Progress is split in two: building the consensus uses the first part, and after
            // beginNextSubtask the scoring loop reports into the second by replacing
            // progressListener.
            CompositeProgressListener consensusListener = new CompositeProgressListener(progressListener, 2);
            sequenceDoc = com.nordedex.geneious.common.consensusSequence.ConsensusGenerator.generateConsensus(alignment, consensusOptions, consensusListener);

            for (SequenceAnnotation consensusAnnotation : alignment.getAnnotationsOnConsensus()) {
                existingAnnotations.add(new AnnotationKey(consensusAnnotation));
            }
            SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(alignment);
            if (trackManager != null) {
                for (SequenceTrack track : trackManager.getTracks()) {
                    for (SequenceAnnotation annotation : track.getSequenceAnnotations(ProgressListener.EMPTY)) {
                        existingAnnotations.add(new AnnotationKey(annotation));
                    }
                }
            }
            consensusListener.beginNextSubtask();
            progressListener = consensusListener;
        } else {
            sequenceDoc = alignment.getSequence(reference);
        }
        if (progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        SequenceCharSequence referenceCharSequence = sequenceDoc.getCharSequence();

        // Annotations on the target document itself, from both the sequence and its tracks, count
        // as existing in both modes.
        for (SequenceAnnotation newAnnotation : SequenceUtilities.getSequenceAndTrackAnnotations(sequenceDoc)) {
            existingAnnotations.add(new AnnotationKey(newAnnotation));
        }

        // One subtask per aligned sequence, including the skipped reference, so the loop below
        // calls beginSubtask once per index.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, alignment.getNumberOfSequences());
        for (int i = 0; i < alignment.getNumberOfSequences(); i++) {
            compositeProgressListener.beginSubtask();
            if (compositeProgressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            if (i == reference) {
                continue;
            }
            SequenceDocument fromSequence = alignment.getSequence(i);
            SequenceCharSequence fromCharSequence = fromSequence.getCharSequence();
            int progressIncrement = 0;
            Iterable<SequenceAnnotation> annotationsFromSequence = SequenceUtilities.getSequenceAndTrackAnnotations(fromSequence);
            for (SequenceAnnotation fromAnnotation : annotationsFromSequence) {
                if (compositeProgressListener.setProgress(progressIncrement, progressIncrement + 1000)) {
                    throw new DocumentOperationException.Canceled();
                }
                String type = fromAnnotation.getType();
                // Region markers and editing-history types are skipped outright, whatever the type
                // limit says.
                if ("extracted region".equals(type) || "translated region".equals(type) ||
                        "Editing History Deletion".equals(type) || "Editing History Insertion".equals(type) || "Editing History Replacement".equals(type)) {
                    continue;
                }
                // Limited types are stored in lower case, so the candidate type is lower-cased
                // before lookup; for example, 'CDS' matches a limit entry 'cds'.
                if (limitTypesEnabled && !limitedTypes.contains(type.toLowerCase())) {
                    continue;
                }
                // 'source' annotations are dropped even when that type is listed among the limited
                // types.
                if ("source".equals(type)) {
                    continue;
                }
                // A minimum length of 0 turns this filter off. Otherwise the summed interval
                // lengths must reach the minimum: intervals of 4 and 5 total 9 and are skipped
                // against a minimum of 10.
                if (minimumLength > 0 && getIntervalLength(fromAnnotation) < minimumLength) {
                    continue;
                }
                double similarity = scoringSystem.calculateSimilarity(referenceCharSequence, fromCharSequence, fromAnnotation);
                // The threshold is a fraction from 0 to 1, so a 100% setting keeps only candidates
                // whose similarity is at least 1.0.
                if (similarity >= options.getSimilarityThreshold()) {
                    AnnotationKey annotationKey = new AnnotationKey(fromAnnotation);
                    if (existingAnnotations.contains(annotationKey)) {
                        continue;
                    }
                    // Candidates from different sequences with equal keys share one MergedMatches,
                    // and this sharing is what merges them into a single output annotation.
                    MergedMatches mergedMatches = matches.get(annotationKey);
                    if (mergedMatches == null) {
                        mergedMatches = new MergedMatches();
                        matches.put(annotationKey, mergedMatches);
                    }
                    mergedMatches.add(fromAnnotation, fromSequence.getName(), similarity);
                }
            }
        }
        return buildAnnotations(matches);
    }

    private static int getIntervalLength(SequenceAnnotation fromAnnotation) {
        // Sums the lengths of all intervals, so a split annotation counts its pieces together and
        // does not count the gaps between them.
        int total = 0;
        for (SequenceAnnotationInterval interval : fromAnnotation.getIntervals()) {
            total += interval.getLength();
        }
        return total;
    }

    private List<SequenceAnnotation> buildAnnotations(Map<AnnotationKey, MergedMatches> matches) {
        List<SequenceAnnotation> resultAnnotations = new ArrayList<SequenceAnnotation>();
        for (Map.Entry<AnnotationKey, MergedMatches> keyMergedMatchesEntry : matches.entrySet()) {
            AnnotationKey entryKey = keyMergedMatchesEntry.getKey();
            MergedMatches entryMatches = keyMergedMatchesEntry.getValue();

            // Holds annotation names paired with their scores; uniqueSortedNames later collapses a
            // name repeated across sources into one entry.
            Set<NamedSimilarity> namedSimilarities = new LinkedHashSet<NamedSimilarity>();
            QualifierMerger qualifierMerger = new QualifierMerger();
            for (ScoredAnnotation entryMatch : entryMatches.annotations) {
                namedSimilarities.add(new NamedSimilarity(entryMatch.annotation.getName(), entryMatch.similarity));
                for (SequenceAnnotationQualifier qualifier : entryMatch.annotation.getQualifiers()) {
                    // Each qualifier is handed to the merger tagged with its source annotation's
                    // similarity.
                    qualifierMerger.addQualifier(qualifier, entryMatch.similarity);
                }
            }
            final List<String> uniqueSortedAnnotationNames = NamedSimilarity.uniqueSortedNames(namedSimilarities);
            // Joins names best first; for example, 'gag' at 0.95 and 'Gag' at 0.90 give 'gag;
            // Gag'.
            String name = StringUtilities.join("; ", uniqueSortedAnnotationNames);
            SequenceAnnotationInterval[] intervals = entryKey.getIntervals();
            // The new annotation takes its type and intervals from the key rather than from any
            // single source annotation.
            SequenceAnnotation newAnnotation = new SequenceAnnotation(name, entryKey.getType(), intervals);
            newAnnotation.addQualifiers(qualifierMerger.getMergedQualifiers());
            List<NamedSimilarity> namedSimilarityList = entryMatches.getSimilarities();
            List<String> names = new ArrayList<String>();
            for (NamedSimilarity similarity : namedSimilarityList) {
                names.add(similarity.name);
            }
            // Lists the names of contributing sequences, highest similarity first.
            newAnnotation.addQualifier("Transferred From", StringUtilities.join(", ", names));
            // Reports the top score as a percentage with two decimals, so 0.8461 becomes 84.61%.
            // Index 0 always exists, because a MergedMatches is created only immediately before an
            // add.
            newAnnotation.addQualifier("Transferred Similarity", String.format("%1.2f%%", namedSimilarityList.get(0).similarity * 100.0));
            resultAnnotations.add(newAnnotation);
        }
        return resultAnnotations;
    }

    public String getNameInSequenceViewer() {
        return "Transfer Annotations";
    }
}

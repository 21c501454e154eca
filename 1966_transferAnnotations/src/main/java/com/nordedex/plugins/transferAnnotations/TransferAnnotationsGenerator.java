/*
 * Copies annotations from the other rows of one selected alignment onto its reference sequence, or
 * onto a consensus computed from the alignment. generate checks the options and picks the target
 * row. transferAnnotations then walks every other row's own annotations and track annotations. It
 * filters them by type, aligned range and length, and scores each one against the target. Accepted
 * annotations are adjusted by extendLastInterval and trimGapsAtEnds and handed to an
 * AnnotationCollector, which also holds the target's existing annotations. The collector's result
 * is returned as a single-sequence result addressed to the target row.
 */
package com.nordedex.plugins.transferAnnotations;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.consensusSequence.ConsensusCalculator;
import com.nordedex.geneious.common.annotations.AnnotationCollector;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationGroup;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.primerDesign.extension.PrimerAnnotationUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Annotation generator for one alignment; it keeps no per-run fields, so each generate call builds
 * all of its state locally.
 */
class TransferAnnotationsGenerator extends SequenceAnnotationGenerator {
    
    private static final String ACTION_NAME = "Transfer Annotations";

    /**
     * Built once when the class loads; the Mac check picks "Ctrl-click" over "right click" in the
     * instructions.
     */
    private static final String HELP_TEXT = "" +
            "<html>" +
            "<b>Transferring Annotations</b><br><br>" +
            "This transfers annotations from other sequences to the reference sequence if the region covered by the annotation has at least the specified minimum similarity when compared to the reference sequence.<br><br>" +
            "To set a sequence as a reference sequence " + (SystemUtilities.isMac()?" Ctrl-click":"right click") + " on it and choose 'Set as reference sequence'<br><br>" +
            "All transferred annotations will be annotated with a 'Transferred From' qualifier indicating the names of the sequences it came from (sorted in order of decreasing similarity) and a " +
            "'Transferred Similarity' qualifier will indicate the percentage similarity of the most similar sequence it was transferred from.<br><br>" +
            "Annotations of the same type and covering the same interval that would be transferred from multiple sequences are merged together such that the name of the transferred annotation will consist " +
            "of the names of all contributing annotations sorted in order of decreasing similarity. Similarly, if contributing annotations have different qualifier values, the resulting qualifier value will " +
            "consist of all contributing qualifier values sorted in order of decreasing similarity.<br><br>" +
            "The percentage similarity is the sum of the similarity values for each position as a fraction of the sum of the maximum similarity values of the bases/residues in each position. For example if one sequence is LLK and the other is LIK using the Blosum62 matrix, L/L scores 4, I/I scores 4, L/I scores 2, K/K scores 5. " +
            "Therefore the total score is 4+2+5=11 out of a maximum of 4+maximum(4,4)+5=13 for a percentage similarity of 85%. Gaps (if allowed) are scored as the lowest value from the score matrix (e.g. -4 for Blosum62)<br><br>" +
            "Similarity calculations are performed over the full length of the annotation. So for example, if the annotation is twice as long as the sequence to be annotated, then you will need to lower the minimum similarity to 50% in order for the annotation to be transferred.<br><br>" +
            "When there is a gap on either end of a transferred annotation in the target sequence, the annotation on the target sequence will either be extended to include the correct number of missing residues, " +
            "or it will show as truncated. Annotations will be extended if either a) the extra residues match the missing residues from the corresponding position in source annotation, " +
            "or b) there is a mismatch between the aligned source and target sequences at the extended position. If the source annotation ends with an N (or X for amino acids), no extension is performed " +
            "and the annotation is not shown as truncated. " +
            "</html>";

    public GeneiousActionOptions getActionOptions() {
        // Listed in the Annotate & Predict main menu at position 0.02 and flagged as pro-only.
        return new GeneiousActionOptions("Transfer Annotations...", "Transfers annotations covering similar regions to the reference sequence in an alignment").setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict, 0.02).setProOnly(true);
    }

    public String getHelp() {
        return HELP_TEXT;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts exactly one alignment document, which is why getOptions and generate read only
        // index 0.
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1)
        };
    }

    public Options getOptions(AnnotatedPluginDocument[] documents, SelectionRange selectionRange) throws DocumentOperationException {
        // The count field may be absent or non-Integer; anything other than a positive Integer
        // falls through to the protein alphabet.
        Object seqCount = documents[0].getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
        boolean isNuc = seqCount instanceof Integer && ((Integer)seqCount) > 0;
        return new TransferAnnotationsOptions(isNuc ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN);
    }

    public Options getGeneralOptions() throws DocumentOperationException {
        // General options are built with a null alphabet because no document is known at this
        // point.
        return new TransferAnnotationsOptions(null);
    }

    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange, ProgressListener progressListener, Options options) throws DocumentOperationException {
        TransferAnnotationsOptions operationOptions = (TransferAnnotationsOptions)options;
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)annotatedDocuments[0].getDocument();
        int refIndex = alignment.getContigReferenceSequenceIndex();
        // A reference row is required only when the consensus is not the target.
        if(refIndex == -1 && !operationOptions.isTransferToConsensus()) {
            throw new DocumentOperationException("You need to set a reference sequence (" + (SystemUtilities.isMac()?"Ctrl-click":"right click") + " on one in the alignment view) to transfer annotations to. Or turn on 'transfer to consensus'");
        }
        // Transfer-to-consensus wins even when a reference is set; -1 is the marker for
        // "consensus" from here on.
        if(operationOptions.isTransferToConsensus()) {
            refIndex = -1;
        }
        AnnotationGeneratorResult annotationsResult = transferAnnotations(alignment, refIndex, operationOptions, progressListener).getResult();
        annotationsResult.setMergeTracksWithExistingTracks(true);
        // The consensus occupies the slot just past the last row, so a 5-row alignment gives a
        // 6-slot result with the consensus at index 5.
        int sequenceToAnnotate = refIndex == -1 ? alignment.getNumberOfSequences() : refIndex;
        return new AnnotationGeneratorResultsOnSingleSequence(alignment.getNumberOfSequences() + 1, sequenceToAnnotate, annotationsResult);
    }

    private AnnotationCollector transferAnnotations(SequenceAlignmentDocument alignment, int refIndex, TransferAnnotationsOptions options, ProgressListener progressListener) throws DocumentOperationException {
        AnnotationSimilarityScorer annotationSimilarityScorer = new AnnotationSimilarityScorer(options, alignment.getSequenceType());
        boolean limitTypes = options.isLimitTypesEnabled();
        Set<String> includedTypes = options.getLimitTypes();
        int minimumLength = options.getMinimumLength();
        // The merge flag and overlap fraction come from the options and control how the collector
        // combines overlapping transfers.
        AnnotationCollector resultCollection = new AnnotationCollector("Transfer Annotations", options.isMergeBestMatch(), options.getMergeOverlapFraction(), -1, SequenceUtilities.getAlphabet(alignment.getSequenceType()));
        SequenceDocument referenceSequence;
        // In consensus mode the progress is split into two halves: computing the consensus, then
        // the transfer loop.
        if(refIndex == -1) {
            ConsensusOptions consensusOptions = new ConsensusOptions(alignment);
            CompositeProgressListener subProgress = new CompositeProgressListener(progressListener, 2);
            referenceSequence = ConsensusCalculator.calculateConsensus(alignment, consensusOptions, subProgress);
            // The alignment's consensus annotations and the tracks it exposes are registered as
            // existing annotations of the target before any transfer is added.
            resultCollection.addExistingAnnotations(alignment.getAnnotationsOnConsensus());
            SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(alignment);
            if(trackManager != null) {
                for (SequenceTrack track : trackManager.getTracks()) {
                    resultCollection.addExistingAnnotations(track.getSequenceAnnotations(ProgressListener.EMPTY));
                }
            }
            // The loop below reports into the second half of the split progress.
            subProgress.beginNextSubtask();
            progressListener = subProgress;
        } else {
            referenceSequence = alignment.getSequence(refIndex);
        }
        if(progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        SequenceCharSequence refSeq = referenceSequence.getCharSequence();
        // The target's own and track annotations are also registered, in both modes.
        resultCollection.addExistingAnnotations(SequenceUtilities.getSequenceAndTrackAnnotations(referenceSequence));
        CompositeProgressListener loopProgress = new CompositeProgressListener(progressListener, alignment.getNumberOfSequences());
        // Gives the 1-based inclusive span of non-gap columns in the target; for "--ACGT-" there
        // are 2 leading gaps, so min is 3, and trailing gaps start at index 6, so max is 6.
        SequenceAnnotationInterval refAlignedInterval = new SequenceAnnotationInterval(SequenceUtilities.getLeadingGapsLength(refSeq) + 1, SequenceUtilities.getTrailingGapsStartIndex(refSeq));
        // Row 0 alone decides the alphabet, which later selects N or X as the unsequenced
        // character.
        boolean isNuc = alignment.getSequence(0) instanceof NucleotideSequenceDocument;
        for (int i = 0; i < alignment.getNumberOfSequences(); i++) {
            // The subtask is begun before the reference row is skipped, so every row, including
            // the target, consumes one progress step.
            loopProgress.beginSubtask();
            if (loopProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }

            if (i == refIndex) {
                continue;
            }
            SequenceDocument candidateSeq = alignment.getSequence(i);
            SequenceCharSequence candidateCharSeq = candidateSeq.getCharSequence();
            // The transfer window is the overlap of the target's and the candidate's non-gap
            // spans, in the same 1-based inclusive terms.
            int minAlignedIndex = Math.max(refAlignedInterval.getMinimumIndex(), SequenceUtilities.getLeadingGapsLength(candidateCharSeq) + 1); //inclusive
            int maxAlignedIndex = Math.min(refAlignedInterval.getMaximumIndex(), SequenceUtilities.getTrailingGapsStartIndex(candidateCharSeq)); //inclusive

            {

                // Progress within a row counts the row's own annotations plus those of every
                // track, so all of them share one 0..total scale.
                int progressSoFar = 0;
                SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(candidateSeq);
                int trackCount = trackManager != null ? trackManager.getTracks().size() : 0;
                int totalToProcess = candidateSeq.getSequenceAnnotations().size();
                if(trackManager != null) {
                    for(SequenceTrack t : trackManager.getTracks()) {
                        totalToProcess += t.getSequenceAnnotationCount();
                    }
                }
                // Index -1 stands for the row's own annotations, which carry an empty track name;
                // 0 and up are its tracks in manager order.
                for(int trackIndex = -1; trackIndex < trackCount; trackIndex++) {                       
                    List<SequenceAnnotation> annotationsToConsider;
                    String trackName;
                    if(trackIndex == -1) {
                        annotationsToConsider = candidateSeq.getSequenceAnnotations();
                        trackName = "";
                    } else {
                        SequenceTrack track = trackManager.getTracks().get(trackIndex);
                        annotationsToConsider = track.getSequenceAnnotations(ProgressListener.EMPTY);
                        trackName = track.getName();
                    }
                    for(SequenceAnnotation candidateAnnotation : annotationsToConsider) {
                        if(loopProgress.setProgress(progressSoFar++, totalToProcess)) {
                            throw new DocumentOperationException.Canceled();
                        }
                        String type = candidateAnnotation.getType();
                        // Skips invisible and editing-history types. With a type limit, the
                        // lower-cased type must be in the allowed set; without one, "source" and
                        // "Search Hit" are dropped.
                        if (SequenceAnnotation.isInvisibleAnnotationType(type) || SequenceAnnotationGroup.EDITING_HISTORY.getAnnotationTypes().contains(type) ||
                                (limitTypes && !includedTypes.contains(type.toLowerCase())) ||
                                (!limitTypes && "source".equals(type)) ||
                                (!limitTypes && "Search Hit".equals(type))) {
                            continue;
                        }

                        // A circular length of 0 means a linear alignment, where intervals are
                        // clipped to the window; circular alignments take the wrap-around branch
                        // instead.
                        int circularLength = alignment.getCircularLength();
                        boolean cdsWithStop = false;
                        boolean stopIsTruncated = false;
                        if (circularLength == 0) {
                            boolean truncated = false;
                            List<SequenceAnnotationInterval> truncatedIntervals = new ArrayList<SequenceAnnotationInterval>();
                            List<SequenceAnnotationInterval> intervals = candidateAnnotation.getIntervals();
                            for (int j = 0; j < intervals.size(); j++) {
                                SequenceAnnotationInterval interval = intervals.get(j);
                                boolean lastInterval = j == intervals.size() - 1;
                                // Marks a forward CDS whose last interval ends at the window's
                                // last column or one past it. Its current max-end truncation flag
                                // is remembered for the later extension.
                                if (options.isCdsStopCodonHandling() && "CDS".equals(candidateAnnotation.getType()) && !interval.getDirection().isDirectedLeft() && lastInterval &&
                                        (interval.getMaximumIndex() == maxAlignedIndex || interval.getMaximumIndex() == maxAlignedIndex + 1)) {
                                    cdsWithStop = true;
                                    stopIsTruncated = interval.isTruncatedAtMaximumIndex();
                                }
                                // Clipping to the window may shorten an interval, or remove it
                                // when nothing is left (null).
                                SequenceAnnotationInterval truncatedInterval = interval.truncate(minAlignedIndex, maxAlignedIndex);
                                if (truncatedInterval != null) {
                                    truncatedIntervals.add(truncatedInterval);
                                }
                                // Any removed or shortened interval makes the whole annotation
                                // count as truncated.
                                if (truncatedInterval == null || !truncatedInterval.equals(interval)) {
                                    truncated = true;
                                }
                            }

                            if (truncated) {
                                // Drops the annotation when nothing survives clipping, or when its
                                // type is not allowed to survive truncation.
                                if (truncatedIntervals.isEmpty() || !SequenceExtractionUtilities.annotationTypeSurvivesTruncation(candidateAnnotation.getType())) {
                                    continue;
                                }
                                // Works on a copy so the candidate row's own annotation is left
                                // unchanged.
                                candidateAnnotation = new SequenceAnnotation(candidateAnnotation);
                                candidateAnnotation.setIntervals(truncatedIntervals);
                            }
                        } else if (refAlignedInterval.getMaximumIndex() > circularLength) {
                            for (SequenceAnnotationInterval interval : candidateAnnotation.getIntervals()) {
                                if (!interval.intersectsWith(refAlignedInterval) && interval.intersectsWithInCircularSequence(refAlignedInterval, circularLength)) {
                                    candidateAnnotation = new SequenceAnnotation(candidateAnnotation, circularLength);
                                    break;
                                }
                            }
                        }
                        // The minimum length is checked after clipping, against the summed
                        // interval lengths.
                        if (minimumLength > 0 && getTotalLength(candidateAnnotation) < minimumLength) {
                            continue;
                        }
                        // Primer annotations taken from an oligo row are copied, renamed to that
                        // row's name and given the oligo's primer details before scoring.
                        AnnotatedPluginDocument underlyingDocument = alignment.getReferencedDocument(i);
                        if (underlyingDocument != null && OligoSequenceDocument.class.isAssignableFrom(underlyingDocument.getDocumentClass())
                                && ("primer_bind".equals(type) || "primer_bind_reverse".equals(type))) {
                            candidateAnnotation = new SequenceAnnotation(candidateAnnotation);
                            candidateAnnotation.setName(candidateSeq.getName());
                            PrimerAnnotationUtilities.addPrimerDetails(candidateAnnotation, (OligoSequenceDocument)underlyingDocument.getDocument());
                        }
                        // Similarity is a fraction compared directly with the option's threshold;
                        // equal values pass.
                        double similarity = annotationSimilarityScorer.calculateSimilarity(refSeq, candidateCharSeq, candidateAnnotation, circularLength);
                        if (similarity >= options.getSimilarityFraction()) {
                            // The stop-codon extension happens after scoring, so the added column
                            // never affects the similarity.
                            if(cdsWithStop) {
                                extendLastInterval(candidateAnnotation, stopIsTruncated);
                            }
                            // End-gap trimming is applied last. The collector receives the row
                            // name, the source document URN when there is one, the track name and
                            // the similarity as the score.
                            resultCollection.addAnnotation(trimGapsAtEnds(candidateAnnotation, refSeq, candidateCharSeq, minAlignedIndex, maxAlignedIndex, isNuc), candidateSeq.getName(), underlyingDocument != null ? underlyingDocument.getURN() : null, trackName, new com.nordedex.geneious.common.annotations.AnnotationScore(similarity, null), false);
                        }
                    }
                }
            }
        }
        return resultCollection;
    }

    /**
     * Rebuilds the final interval one column longer at its maximum end. The min-end truncation
     * flag is kept, and the max-end flag is set to preserveTruncation. The caller only invokes it
     * when a last interval exists.
     */
    private void extendLastInterval(SequenceAnnotation candidateAnnotation, boolean preserveTruncation) {
        List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>(candidateAnnotation.getIntervals());
        SequenceAnnotationInterval lastInterval = intervals.get(intervals.size() - 1);
        SequenceAnnotationInterval extendedInterval = new SequenceAnnotationInterval(lastInterval.getMinimumIndex(), lastInterval.getMaximumIndex() + 1, lastInterval.getDirection(), lastInterval.isTruncatedAtMinimumIndex(), preserveTruncation);
        intervals.set(intervals.size() - 1, extendedInterval);
        candidateAnnotation.setIntervals(intervals);
    }

    /**
     * Extends interval ends across gaps in the reference sequence, or marks them as truncated; returns a copy if anything changed
     */
    private static SequenceAnnotation trimGapsAtEnds(SequenceAnnotation annotation, SequenceCharSequence referenceSeq, SequenceCharSequence annotatedSeq, int minAlignedIndex, int maxAlignedIndex, boolean isNucleotide) {
        // Intervals use 1-based inclusive indices, while charAt takes 0-based ones, so "min - 1"
        // is the character at an interval's first column. changed records whether any interval was
        // rebuilt.
        boolean changed = false;
        // Columns holding the unsequenced character (N or X, any case) end the gap count, so
        // unknown bases are never used to extend.
        char unsequencedNucleotide = isNucleotide ? 'N' : 'X';
        List<SequenceAnnotationInterval> newIntervals = new ArrayList<SequenceAnnotationInterval>();
        for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
            int leadingGapsToTrim = 0;
            // Remembers the interval's original 0-based start, because the interval itself is
            // replaced while extending.
            int refLeadingGapsToTrim = interval.getMinimumIndex() - 1;
            // Counts the consecutive columns, starting at the interval's first column, where the
            // target has a gap but the source row has a real residue.
            while (interval.getMinimumIndex() - 1 + leadingGapsToTrim >= minAlignedIndex
                    && interval.getMinimumIndex() - 1 + leadingGapsToTrim < maxAlignedIndex
                    && referenceSeq.charAt(interval.getMinimumIndex() - 1 + leadingGapsToTrim) == '-'
                    && !charsMatchIgnoreCase(unsequencedNucleotide, annotatedSeq.charAt(interval.getMinimumIndex() - 1 + leadingGapsToTrim))) {
                leadingGapsToTrim++;
            }

            // Each counted gap column is one source residue that the target lacks inside the
            // interval. For each, the start moves left to the nearest target residue, or stops at
            // the window edge, while the interval still starts after minAlignedIndex.
            while(leadingGapsToTrim > 0 && interval.getMinimumIndex() - 1 > minAlignedIndex) {
                //lets see if we could/should extend the annotation
                int ctr = interval.getMinimumIndex() - 1;
                while(referenceSeq.charAt(--ctr) == '-' && ctr > minAlignedIndex);

                changed = true;
                // Example: target "ACGTA--GG", source "ACGTATTGG", interval starting at column 6.
                // There are 2 gaps, and the scan lands on target 'A' at index 4. That 'A' is
                // compared with source 'T' at index 6 and fails; the target and source both hold
                // 'A' at index 4, so the start is only marked truncated.
                if(!charsMatchIgnoreCase(referenceSeq.charAt(ctr), annotatedSeq.charAt(refLeadingGapsToTrim + leadingGapsToTrim - 1)) && charsMatchIgnoreCase(referenceSeq.charAt(ctr), annotatedSeq.charAt(ctr))) {
                    //the extra residue neither matches the missing one nor differs from the aligned one, so show as truncated instead
                    interval = new SequenceAnnotationInterval(interval.getMinimumIndex(), interval.getMaximumIndex(), interval.getDirection(), true, interval.isTruncatedAtMaximumIndex());
                    break;
                } else {
                    // Otherwise the start moves to ctr + 1, converting the 0-based index back to
                    // 1-based. Here that happens when the target residue equals the missing source
                    // residue, or differs from the source at its own column.
                    interval = new SequenceAnnotationInterval(ctr + 1, interval.getMaximumIndex(), interval.getDirection(), interval.isTruncatedAtMinimumIndex(), interval.isTruncatedAtMaximumIndex());
                }

                // Later iterations compare against gap columns nearer the original start, moving
                // outward one residue per step.
                leadingGapsToTrim--;
            }

            int trailingGapsToTrim = 0;
            // Remembers the original 0-based end column for the trailing pass.
            int refTrailingGapsToTrim = interval.getMaximumIndex() - 1;
            // Mirrors the leading count, walking inward from the interval's last column while the
            // target has gaps and the source has real residues.
            while (interval.getMaximumIndex() - 1 - trailingGapsToTrim >= minAlignedIndex
                    && interval.getMaximumIndex() - 1 - trailingGapsToTrim < maxAlignedIndex
                    && referenceSeq.charAt(interval.getMaximumIndex() - 1 - trailingGapsToTrim) == '-'
                    && !charsMatchIgnoreCase(unsequencedNucleotide, annotatedSeq.charAt(interval.getMaximumIndex() - 1 - trailingGapsToTrim))) {
                trailingGapsToTrim++;
            }

            // Extends rightward under the same rules, but stops once the end reaches the column
            // before maxAlignedIndex.
            while (trailingGapsToTrim > 0 && interval.getMaximumIndex() - 1 < maxAlignedIndex - 1) {
                int ctr = interval.getMaximumIndex() - 1;
                while(referenceSeq.charAt(++ctr) == '-' && ctr < maxAlignedIndex - 1);
                changed = true;
                // Matches the first extension against the leftmost trailing gap column, then moves
                // right one column per step. As before, an exact match or a target/source mismatch
                // at the new column allows extension; otherwise the end is marked truncated.
                if (!charsMatchIgnoreCase(referenceSeq.charAt(ctr), annotatedSeq.charAt(refTrailingGapsToTrim - (trailingGapsToTrim - 1))) && charsMatchIgnoreCase(referenceSeq.charAt(ctr), annotatedSeq.charAt(ctr))) {
                    interval = new SequenceAnnotationInterval(interval.getMinimumIndex(), interval.getMaximumIndex(), interval.getDirection(), interval.isTruncatedAtMinimumIndex(), true);
                    break;
                } else {
                    // ctr + 1 turns the 0-based target residue into the new 1-based inclusive end.
                    interval = new SequenceAnnotationInterval(interval.getMinimumIndex(), ctr + 1, interval.getDirection(), interval.isTruncatedAtMinimumIndex(), interval.isTruncatedAtMaximumIndex());
                }

                trailingGapsToTrim--;
            }

            newIntervals.add(interval);
        }

        // A copy is made whenever any extension or truncation mark was applied; otherwise the same
        // instance is returned.
        if(changed) {
            annotation = new SequenceAnnotation(annotation);
            annotation.setIntervals(newIntervals);
        }
        return annotation;
    }

    /**
     * Case-insensitive single-character comparison, so lower-case residues match upper-case ones.
     */
    private static boolean charsMatchIgnoreCase(char c1, char c2) {
        return Character.toLowerCase(c1) == Character.toLowerCase(c2);
    }

    /**
     * Sums interval lengths; an annotation with no intervals totals 0, so it fails any positive
     * minimum length.
     */
    private static int getTotalLength(SequenceAnnotation candidateAnnotation) {
        int length = 0;
        for (SequenceAnnotationInterval interval : candidateAnnotation.getIntervals()) {
            length += interval.getLength();
        }
        return length;
    }

    /**
     * Name shown for this generator in the sequence viewer.
     */
    public String getNameInSequenceViewer() {
        return "Transfer Annotations";
    }
}

/*
 * Copies annotations from the other sequences of one alignment onto a target, which is either the
 * alignment's reference sequence or a consensus built from the alignment. generate checks that a
 * target exists, runs transferAnnotations and wraps the result so it lands on the target row. The
 * consensus gets the row after the last sequence. transferAnnotations walks every other sequence
 * and each of its tracks. For each annotation it filters by type, clips it to the columns both
 * sequences cover, drops short ones, scores it against the target and keeps those at or above the
 * minimum similarity. Each kept annotation then passes through alignIntervals, which may stretch
 * its ends across target gaps or flag them as truncated.
 */
package com.nordedex.plugins.transferAnnotations;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.consensusSequence.g;
import com.nordedex.geneious.common.d.d;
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
import com.nordedex.plugins.primerDesign.extension.a;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class TransferAnnotationsGenerator extends SequenceAnnotationGenerator {
    /**
     * The click wording inside the text is chosen once, when the class loads, from
     * SystemUtilities.isMac().
     */
    private static final String HELP = "<html><b>Transferring Annotations</b><br><br>" +
            "This transfers annotations from other sequences to the reference sequence if the region covered by the " +
            "annotation has at least the specified minimum similarity when compared to the reference sequence." +
            "<br><br>To set a sequence as a reference sequence " + (SystemUtilities.isMac() ? " Ctrl-click" : "right click") +
            " on it and choose 'Set as reference sequence'<br><br>All " +
            "transferred annotations will be annotated with a '" + "Transferred From" + "' qualifier " +
            "indicating the names of the sequences it came from (sorted in order of decreasing similarity) and a '" +
            "Transferred Similarity" + "' qualifier will indicate the " +
            "percentage similarity of the most similar sequence it was transferred from.<br><br>Annotations of the same " +
            "type and covering the same interval that would be transferred from multiple sequences are merged together " +
            "such that the name of the transferred annotation will consist of the names of all contributing annotations " +
            "sorted in order of decreasing similarity. Similarly, if contributing annotations have different qualifier " +
            "values, the resulting qualifier value will consist of all contributing qualifier values sorted in order of " +
            "decreasing similarity.<br><br>The percentage similarity is the sum of the similarity values for each " +
            "position as a fraction of the sum of the maximum similarity values of the bases/residues in each position. " +
            "For example if one sequence is LLK and the other is LIK using the Blosum62 matrix, L/L scores 4, I/I scores 4, " +
            "L/I scores 2, K/K scores 5. Therefore the total score is 4+2+5=11 out of a maximum of 4+maximum(4,4)+5=13 " +
            "for a percentage similarity of 85%. Gaps (if allowed) are scored as the lowest value from the score " +
            "matrix (e.g. -4 for Blosum62)<br><br>Similarity calculations are performed over the full length of the " +
            "annotation. So for example, if the annotation is twice as long as the sequence to be annotated, then you " +
            "will need to lower the minimum similarity to 50% in order for the annotation to be transferred." +
            "<br><br>When there is a gap on either end of a transferred annotation in the target sequence, the annotation on " +
            "the target sequence will either be extended to include the correct number of missing residues, or it will " +
            "show as truncated. Annotations will be extended if either a) the extra residues match the missing " +
            "residues from the corresponding position in source annotation, or b) there is a mismatch between the " +
            "aligned source and target sequences at the extended position. If the source annotation ends with an " +
            "N (or X for amino acids), no extension is performed and the annotation is not shown as truncated. </html>";


    @Override
    public GeneiousActionOptions getActionOptions() {
        // Placed in the Annotate and Predict main menu at position 0.27 and offered only with
        // setProOnly(true).
        return new GeneiousActionOptions("Transfer Annotations...",  TransferAnnotationsPlugin.DESCRIPTION)
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict, 0.27)
                .setProOnly(true);
    }

    @Override
    public String getHelp() {
        return HELP;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Minimum and maximum are both 1, so exactly one alignment document must be selected.
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1)
        };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documents, SelectionRange selectionRange) throws DocumentOperationException {
        //Treat the alignment as nucleotide if it contains any nucleotide sequences
        Object nucleotideCount = documents[0].getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
        // A missing or non-Integer count, or a count of zero, falls through to protein, so a mixed
        // alignment with a single nucleotide sequence counts as nucleotide.
        boolean isNucleotide = nucleotideCount instanceof Integer && ((Integer)nucleotideCount).intValue() > 0;
        return new TransferAnnotationsOptions(isNucleotide ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN);
    }


    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        // No documents are passed here, so the options are built with a null alphabet instead of
        // one read from a selection.
        return new TransferAnnotationsOptions(null);
    }

    @Override
    public String getNameInSequenceViewer() {
        return "Transfer Annotations";
    }

    @Override
    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] documents, SelectionRange selectionRange, ProgressListener progressListener, Options o) throws DocumentOperationException {
        TransferAnnotationsOptions options = (TransferAnnotationsOptions) o;
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)documents[0].getDocument();

        int referenceIndex = alignment.getContigReferenceSequenceIndex();

        // With no reference (index -1), the consensus is the only possible target. Once consensus
        // is requested, any reference that is set is ignored by forcing the index to -1.
        if(referenceIndex == -1 && !options.isToConsensus()) {
            throw new DocumentOperationException("You need to set a reference sequence (" + (SystemUtilities.isMac() ? "Ctrl-click" : "right click") + " on one in the alignment view) to transfer annotations to. Or turn on 'transfer to consensus'");
        } else if(options.isToConsensus()) {
            referenceIndex = -1;
        }

        d draft = transferAnnotations(alignment, referenceIndex, options, progressListener);
        AnnotationGeneratorResult result = draft.a();
        result.setMergeTracksWithExistingTracks(true);
        // The result targets one more row than there are sequences, and the extra last row stands
        // for the consensus. For example, with 5 sequences and no reference, annotations go to row
        // 5 of rows 0 to 5.
        int sequenceIndex = referenceIndex == -1 ? alignment.getNumberOfSequences() : referenceIndex;
        return new AnnotationGeneratorResultsOnSingleSequence(alignment.getNumberOfSequences() + 1, sequenceIndex, result);
    }

    private d transferAnnotations(SequenceAlignmentDocument alignment,
                                                             int referenceIndex,
                                                             TransferAnnotationsOptions options,
                                                             ProgressListener progress) throws DocumentOperationException {
        // Built once from the options and alignment type and reused for every annotation scored in
        // the loop below.
        b scorer = new b(options, alignment.getSequenceType());

        boolean filterTypes = options.useTypeFilter();
        Set<String> allowedTypes = options.getAllowedTypes();
        int minimumDescriptionThreshold = options.getMinimumLength();

        d draft = new d(options.getOutputOptions());

        SequenceDocument referenceSequence;

        // In consensus mode the progress is split into two halves: the first covers building the
        // consensus and the second the transfer loop. Reassigning progress makes all later
        // listeners nest under the second half.
        if(referenceIndex == -1) {//we are transferring to the consensus
            ConsensusOptions consensusOptions = new ConsensusOptions(alignment);
            CompositeProgressListener consensusProgress = new CompositeProgressListener(progress, 2);
            SequenceDocument consensus = (SequenceDocument) g.a(alignment, consensusOptions, consensusProgress);

            //include the annotations already on the consensus
            draft.a(alignment.getAnnotationsOnConsensus());
            SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(alignment);
            if(trackManager != null) {
                for(SequenceTrack track : trackManager.getTracks()) {
                    draft.a(track.getSequenceAnnotations(ProgressListener.EMPTY));
                }
            }

            referenceSequence = consensus;
            consensusProgress.beginNextSubtask();
            progress = consensusProgress;
        } else {
            referenceSequence = alignment.getSequence(referenceIndex);
        }

        // Checked here so a cancel during consensus building stops the work before any annotation
        // is examined.
        if(progress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }

        SequenceCharSequence reference = referenceSequence.getCharSequence();

        // The target's own sequence and track annotations are handed over as well, alongside the
        // transferred ones.
        draft.a(SequenceUtilities.getSequenceAndTrackAnnotations(referenceSequence));

        // One subtask per alignment row, the target row included. beginSubtask runs before the
        // target is skipped, so the sub-task count still matches the rows.
        CompositeProgressListener childProgress = new CompositeProgressListener(progress, alignment.getNumberOfSequences());


        // The columns where the target has residues, as 1-based indices: from one past its leading
        // gap count up to its trailing-gap start index. For example, a target with 2 leading gaps
        // allows annotations from index 3.
        SequenceAnnotationInterval allowableIndicesForAnnotations = new SequenceAnnotationInterval(SequenceUtilities.getLeadingGapsLength(reference) + 1, SequenceUtilities.getTrailingGapsStartIndex(reference));
        // Only the first sequence decides the alphabet. That choice picks N or X as the
        // missing-residue character in alignIntervals.
        boolean isNucleotide = alignment.getSequence(0) instanceof NucleotideSequenceDocument;
        for(int i = 0; i < alignment.getNumberOfSequences(); i++) {
            childProgress.beginSubtask();
            if(childProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            // In consensus mode referenceIndex is -1, so no row is skipped and every sequence is a
            // source.
            if(i == referenceIndex) {
                continue;
            }
            SequenceDocument sequence = alignment.getSequence(i);
            SequenceCharSequence sequenceCharSequence = sequence.getCharSequence();
            // Narrows the target's span to the part this source also covers, so the bounds are the
            // columns where both have residues.
            int minimumBoundingIndexInclusive = Math.max(allowableIndicesForAnnotations.getMinimumIndex(), SequenceUtilities.getLeadingGapsLength(sequenceCharSequence) + 1);
            int maximumBoundingIndexInclusive = Math.min(allowableIndicesForAnnotations.getMaximumIndex(), SequenceUtilities.getTrailingGapsStartIndex(sequenceCharSequence));

            int taskNumber = 0;

            //very rough approximation
            SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(sequence);
            // The count of own annotations plus the count on every track matches the number of
            // taskNumber increments in the loop below, so progress reaches the total.
            int minorTaskCount = trackManager != null ? trackManager.getTracks().size() : 0;
            int majorTaskCount = sequence.getSequenceAnnotations().size();
            if(trackManager != null) {
                for(SequenceTrack track : trackManager.getTracks()) {
                    majorTaskCount += track.getSequenceAnnotationCount();
                }  
            }

            // trackNum -1 stands for the sequence's own annotations, which get an empty track
            // name; 0 and up index the tracks in order.
            for(int trackNum = -1; trackNum < minorTaskCount; trackNum++) {
                List<SequenceAnnotation> annotations;
                String trackName;
                if(trackNum == -1) {
                    annotations = sequence.getSequenceAnnotations();
                    trackName = "";
                } else {
                    SequenceTrack track = trackManager.getTracks().get(trackNum);
                    annotations = track.getSequenceAnnotations(ProgressListener.EMPTY);
                    trackName = track.getName();
                }

                for(SequenceAnnotation annotation : annotations) {
                    // setProgress returns true when the user has cancelled, and that is turned
                    // into a Canceled exception.
                    if(childProgress.setProgress(taskNumber++, majorTaskCount)) {
                        throw new DocumentOperationException.Canceled();
                    }
                    String type = annotation.getType();
                    // Skips invisible and editing-history types. With the filter on, it also skips
                    // any type whose lower-cased name is not in the allowed set, so that set must
                    // hold lower-case names. With the filter off, it skips "source" and "Search
                    // Hit".
                    if(SequenceAnnotation.isInvisibleAnnotationType(type) ||
                            SequenceAnnotationGroup.EDITING_HISTORY.getAnnotationTypes().contains(type) ||
                            (filterTypes && !allowedTypes.contains(type.toLowerCase())) ||
                            (!filterTypes && "source".equals(type))  ||
                            (!filterTypes && "Search Hit".equals(type))
                            ) {
                        continue;
                    }

                    //truncate annotations that stick off the ends of the region covered by both sequences
                    int circularLength = alignment.getCircularLength();
                    // A circular length of 0 takes the clipping path. Any other value takes the
                    // wrap-around check.
                    if(circularLength == 0) {
                        boolean needToTruncate = false;
                        List<SequenceAnnotationInterval> truncatedIntervals = new ArrayList<SequenceAnnotationInterval>();
                        for(SequenceAnnotationInterval interval : annotation.getIntervals()) {
                            // Each interval is clipped to the shared span. A null result means the
                            // interval lay wholly outside and is dropped.
                            SequenceAnnotationInterval truncatedInterval = interval.truncate(minimumBoundingIndexInclusive, maximumBoundingIndexInclusive);
                            if(truncatedInterval != null) {
                                truncatedIntervals.add(truncatedInterval);
                            }
                            // Flags the annotation when any interval was dropped or shortened.
                            // Untouched annotations keep their original object.
                            if(truncatedInterval == null || !truncatedInterval.equals(interval)) {
                                needToTruncate = true;
                            }
                        }
                        if(needToTruncate) {
                            if(truncatedIntervals.isEmpty() || !SequenceExtractionUtilities.annotationTypeSurvivesTruncation(annotation.getType())) {
                                continue;//throw away annotations that are now empty or whose type does not survive truncation
                            }
                            // A new annotation is built from the original before the clipped
                            // intervals are set on it.
                            annotation = new SequenceAnnotation(annotation);
                            annotation.setIntervals(truncatedIntervals);
                        }
                    } else if(allowableIndicesForAnnotations.getMaximumIndex() > circularLength){
                        for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                            if (!interval.intersectsWith(allowableIndicesForAnnotations) && interval.intersectsWithInCircularSequence(allowableIndicesForAnnotations, circularLength)) {//we are in a circular alignment - have to treat it as linear
                                annotation = new SequenceAnnotation(annotation, circularLength);
                                break;
                            }
                        }
                    }

                    // A threshold of 0 or less turns the filter off. The length is summed over the
                    // intervals left after clipping.
                    if (minimumDescriptionThreshold > 0) {
                        if (totalIntervalLength(annotation) < minimumDescriptionThreshold) {
                            continue;//throw away annotations that are below the length threshold
                        }
                    }

                    AnnotatedPluginDocument referencedDocument = alignment.getReferencedDocument(i);
                    // Primer-binding annotations whose source row refers to an oligo document are
                    // renamed after the source sequence before being passed on together with that
                    // oligo.
                    if(referencedDocument != null && OligoSequenceDocument.class.isAssignableFrom(referencedDocument.getDocumentClass())) {
                        if("primer_bind".equals(type) || "primer_bind_reverse".equals(type)) {
                            annotation = new SequenceAnnotation(annotation);
                            annotation.setName(sequence.getName());
                            a.a(annotation, (OligoSequenceDocument) referencedDocument.getDocument());
                        }
                    }

                    double score = scorer.score(reference, sequenceCharSequence, annotation, circularLength);

                    // The comparison is inclusive, so a score exactly at the minimum is
                    // transferred.
                    if(score >= options.getMinimumSimilarity()) {
                        // Only annotations that pass are realigned, so failed ones never have
                        // their ends altered.
                        annotation = alignIntervals(annotation, reference, sequenceCharSequence, minimumBoundingIndexInclusive, maximumBoundingIndexInclusive, isNucleotide);

                        draft.a(annotation, sequence.getName(), trackName, score, false);
                    }
                }
            }
        }
        return draft;
    }

    /**
     *
     * @param annotation the annotation to align
     * @param reference reference sequence
     * @param sequence the sequence the annotation is transferred from
     * @param minimumIndex the lowest index the annotation may be extended to
     * @param maximumIndex the highest index the annotation may be extended to
     * @param isNucleotide whether or not the sequence is nucleotide
     * @return the annotation, with new intervals if any were changed
     */
    private static SequenceAnnotation alignIntervals(SequenceAnnotation annotation, SequenceCharSequence reference, SequenceCharSequence sequence, int minimumIndex, int maximumIndex, boolean isNucleotide) {
        boolean changedIntervals = false;
        // A source residue equal to this character, in either case, stops the gap count, so ends
        // over N or X are never extended, matching the help text.
        char missingChar = isNucleotide ? 'N' : 'X';
        List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
        for(SequenceAnnotationInterval interval : annotation.getIntervals()) {
            int gapsOnStart = 0;
            // The original 0-based start is saved because interval is replaced below, and the
            // source residues under the gap run are read relative to it.
            int intervalStart = interval.getMinimumIndex() - 1;
            // Counts the target gaps running inward from the interval start, stopping at the
            // bounds or at a missing-residue source character. For example, a start of 10 with
            // target columns 9 and 10 (0-based) both '-' gives gapsOnStart 2.
            while(interval.getMinimumIndex() - 1 + gapsOnStart >= minimumIndex &&  //make sure we don't go out of bounds on either end
                  interval.getMinimumIndex() - 1 + gapsOnStart < maximumIndex   &&
                  reference.charAt(interval.getMinimumIndex() - 1 + gapsOnStart) == '-' &&
                  !charsMatch((char)missingChar, sequence.charAt(interval.getMinimumIndex() - 1 + gapsOnStart))) {
                gapsOnStart++;
            }
            // Each pass moves the start one target residue further left. It runs at most
            // gapsOnStart times and only while the start is above minimumIndex.
            while(gapsOnStart > 0 && interval.getMinimumIndex() - 1 > minimumIndex) {
                int indexInIntervalOnReference = interval.getMinimumIndex() - 1;
                // Steps left at least once, passing over target gaps, but never below
                // minimumIndex.
                do {
                    indexInIntervalOnReference--;
                } while(reference.charAt(indexInIntervalOnReference) == '-' && indexInIntervalOnReference > minimumIndex);
                // Set even when the truncation branch follows, since setting the truncated flag
                // also changes the interval.
                changedIntervals = true;

                //The extra base does not match the missing base on the source but does match the source at its own
                //position, so stop extending and mark the interval as truncated
                if(!charsMatch(reference.charAt(indexInIntervalOnReference), sequence.charAt(intervalStart + gapsOnStart - 1)) &&
                        charsMatch(reference.charAt(indexInIntervalOnReference), sequence.charAt(indexInIntervalOnReference))) {
                    // The start stays where it is; only the truncated-at-minimum flag is set, and
                    // extension ends.
                    interval = new SequenceAnnotationInterval(interval.getMinimumIndex(), interval.getMaximumIndex(), interval.getDirection(), true, interval.isTruncatedAtMaximumIndex());
                    break;
                }
                // The residue just found becomes the new 1-based start, and one fewer missing
                // residue remains to cover.
                interval = new SequenceAnnotationInterval(indexInIntervalOnReference + 1, interval.getMaximumIndex(), interval.getDirection(), interval.isTruncatedAtMinimumIndex(), interval.isTruncatedAtMaximumIndex());
                gapsOnStart--;
            }

            int gapsOnEnd = 0;
            // The original 0-based end is saved for reading the source residues under the trailing
            // gap run.
            int intervalEnd = interval.getMaximumIndex() - 1;
            // Mirrors the start scan, counting target gaps inward from the interval end within the
            // same bounds.
            while(interval.getMaximumIndex() - 1 - gapsOnEnd >= minimumIndex &&  //make sure we don't go out of bounds on either end
                  interval.getMaximumIndex() - 1 - gapsOnEnd < maximumIndex   &&
                  reference.charAt(interval.getMaximumIndex() - 1 - gapsOnEnd) == '-' &&
                  !charsMatch((char)missingChar, sequence.charAt(interval.getMaximumIndex() - 1 - gapsOnEnd))) {
                gapsOnEnd++;
            }

            // The end moves right only while it is below maximumIndex - 1, which keeps the
            // do-while below in range.
            while(gapsOnEnd > 0 && interval.getMaximumIndex() - 1 < maximumIndex - 1) {
                int indexInIntervalOnReference = interval.getMaximumIndex() - 1;
                do {
                    indexInIntervalOnReference++;
                } while(reference.charAt(indexInIntervalOnReference) == '-' && indexInIntervalOnReference < maximumIndex - 1);

                changedIntervals = true;

                //The extra base does not match the missing base on the source but does match the source at its own
                //position, so stop extending and mark the interval as truncated
                if(!charsMatch(reference.charAt(indexInIntervalOnReference), sequence.charAt(intervalEnd - (gapsOnEnd - 1))) &&
                        charsMatch(reference.charAt(indexInIntervalOnReference), sequence.charAt(indexInIntervalOnReference))) {
                    interval = new SequenceAnnotationInterval(interval.getMinimumIndex(), interval.getMaximumIndex(), interval.getDirection(), interval.isTruncatedAtMinimumIndex(), true);
                    break;
                }
                // The residue just found becomes the new 1-based end.
                interval = new SequenceAnnotationInterval(interval.getMinimumIndex(), indexInIntervalOnReference + 1, interval.getDirection(), interval.isTruncatedAtMinimumIndex(), interval.isTruncatedAtMaximumIndex());
                gapsOnEnd--;
            }

            intervals.add(interval);
        }
        // A new annotation is built only when some interval changed; otherwise the annotation that
        // was passed in is returned as is.
        if(changedIntervals) {
            annotation = new SequenceAnnotation(annotation);
            annotation.setIntervals(intervals);
        }
        return annotation;
    }

    private static boolean charsMatch(char c1, char c2) {
        // A plain case-insensitive comparison of single characters, so ambiguity codes match only
        // themselves.
        return Character.toLowerCase(c1) == Character.toLowerCase(c2);
    }

    private static int totalIntervalLength(SequenceAnnotation annotation) {
        int baseCount = 0;
        for(SequenceAnnotationInterval interval: annotation.getIntervals()) {
            // Overlapping intervals are each counted in full, so shared positions add to the total
            // more than once.
            baseCount += interval.getLength();
        }
        return baseCount;
    }
}

/*
 * Builds variant sequences by writing the nucleotides of variant annotation tracks into a
 * reference sequence, from an alignment's reference row, a single sequence or each sequence of a
 * list. performOperation sends each reference to applyVariantsToDocument, which picks the variant
 * tracks and calls applyTracks once or twice. applyTracks calls applyVariantAnnotations per track,
 * which sorts and merges the annotations in mergeVariantAnnotations and then splices them into the
 * sequence. Two parallel strings, gapsRemoved and gapsInserted, record each edit; they carry
 * annotations and tracks over to the new coordinates and, with the shared maxGapLengths array, pad
 * every row so an optional output alignment lines up.
 */
package com.nordedex.plugins.mutationFinder;

import com.nordedex.geneious.common.consensusSequence.g;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceBuilder;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.SequenceGapInformation;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * A document operation whose output is either one new sequence per applied track or one alignment
 * per reference holding the reference row plus one row per track.
 */
public class ApplyVariantsOperation extends DocumentOperation {
    static final String FREE_BAYES_NAME = "FreeBayes";

    public String getUniqueId() {
        return "ApplyVariantsOperation";
    }

    /**
     * Kept out of the main menu but offered to workflows, so it runs from a workflow or another
     * entry point rather than from the menu bar.
     */
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Apply Variants to Reference Sequence")
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.NotPresent)
                .setAvailableToWorkflows(true);
    }
    public String getHelp() {
        return "Applies all variant annotations to a reference sequence to generate the variant sequence";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more nucleotide alignments, or one or more nucleotide sequences; sequence
        // lists reach performOperation through the sequence signature.
        return new DocumentSelectionSignature[] {
                DocumentSelectionSignature.forNucleotideAlignments(1, Integer.MAX_VALUE),
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE)
        };
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        return new ApplyVariantsOptions();
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        return new ApplyVariantsOptions();
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options _options) throws DocumentOperationException {
        // The cast holds because getOptions and getGeneralOptions both return
        // ApplyVariantsOptions.
        ApplyVariantsOptions options = (ApplyVariantsOptions)_options;

        List<AnnotatedPluginDocument> toReturn = new ArrayList<AnnotatedPluginDocument>();

        {
            // Progress is split evenly, one subtask per selected document.
            CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, annotatedDocuments.length);
            // Passed down so a lone input may fall back to every variant track when none match its
            // track source.
            boolean singleDocument = annotatedDocuments.length == 1;
            for (AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {
                compositeProgress.beginSubtask();
                PluginDocument currentDocument = annotatedDocument.getDocument();
                if (currentDocument instanceof SequenceAlignmentDocument) {
                    final SequenceAlignmentDocument alignmentDoc = (SequenceAlignmentDocument)currentDocument;
                    int referenceSequenceIndex = alignmentDoc.getContigReferenceSequenceIndex();
                    // A negative index means the alignment has no reference row, and without one
                    // there is nothing to apply variants to.
                    if (referenceSequenceIndex < 0) {
                        throw new DocumentOperationException("Apply Variants can only be applied to contigs or alignments with a reference sequence");
                    }
                    // The reference row is ungapped first so annotation positions are plain
                    // sequence coordinates; the alignment's URN becomes the track source, so only
                    // tracks visible by default on this alignment (or on no document) are used,
                    // and a positive circular length marks the result circular.
                    applyVariantsToDocument(toReturn, compositeProgress, SequenceExtractionUtilities.removeGaps(alignmentDoc.getSequence(referenceSequenceIndex)), alignmentDoc.getReferencedSequence(referenceSequenceIndex),
                            annotatedDocument.getURN(), options, alignmentDoc.getCircularLength() > 0, singleDocument);
                } else if (currentDocument instanceof SequenceDocument) {
                   // A standalone sequence has no alignment position, hence index -1, and a null
                   // track source, which lets every variant track on it apply.
                   applyVariantsToDocument(toReturn, compositeProgress, (SequenceDocument)currentDocument, new SequenceAlignmentDocument.ReferencedSequence(annotatedDocument, -1), null,
                           options, false, singleDocument);
                } else if (currentDocument instanceof SequenceListDocument) {
                    // Each nucleotide sequence of a list is processed on its own, and index i
                    // records where the reference came from inside the list.
                    final List<NucleotideSequenceDocument> sequences = ((SequenceListDocument)currentDocument).getNucleotideSequences();
                    CompositeProgressListener seqListProgress = new CompositeProgressListener(compositeProgress, sequences.size());
                    for (int i = 0; i < sequences.size(); i++) {
                        NucleotideSequenceDocument seq = sequences.get(i);
                        seqListProgress.beginSubtask();
                        applyVariantsToDocument(toReturn, compositeProgress, seq, new SequenceAlignmentDocument.ReferencedSequence(annotatedDocument, i), null,
                           options, false, singleDocument);
                    }
                } else {
                    // Only alignments, sequences and sequence lists are expected here given the
                    // selection signatures.
                    throw new IllegalStateException("Apply Variants called with invalid document type: " + currentDocument.getClass());
                }
            }
        }

        // Reached when nothing was produced, for example when a sequence list holds no nucleotide
        // sequences.
        if (toReturn.isEmpty()) {
            throw new DocumentOperationException("No variant tracks found");
        }

        return toReturn;
    }

    /**
     * Selects the variant tracks for one reference and runs applyTracks; when an alignment is
     * wanted from more than one track it runs a gap-measuring pass first so every row can be
     * padded to the same layout.
     */
    static void applyVariantsToDocument(List<AnnotatedPluginDocument> outputList, ProgressListener progressListener, SequenceDocument sequence,
                                        SequenceAlignmentDocument.ReferencedSequence referenceInAlignment, URN trackSource, ApplyVariantsOptions options, boolean sourceIsCircular,
                                        boolean haveOnlyOneSequence) throws DocumentOperationException
    {
        SequenceTrack.Manager trackManager;

        // The manager can be null when the sequence carries no tracks, which is reported with the
        // same hint as finding no variant track.
        trackManager = SequenceTrack.getTrackManager(sequence);

        final String trackNotFoundError = "No variant tracks found on sequence " + sequence.getName() + ". Try running '" +
                GeneiousActionOptions.MainMenu.AnnotateAndPredict.toString() + " -> Find Variations/SNPs' first.";
        if(trackManager == null) {
            throw new DocumentOperationException(trackNotFoundError);
        }
        List<SequenceTrack> allVariantTracks = new ArrayList<SequenceTrack>();
        List<SequenceTrack> tracksToApply = new ArrayList<SequenceTrack>();
        // Every variant track is kept as a fallback, while tracksToApply holds those matching
        // trackSource.
        for(SequenceTrack track : trackManager.getTracks()) {
            if(!isVariantTrack(track)) {
                continue;
            }
            allVariantTracks.add(track);
            // A track applies when no source was given, when the track names no default document,
            // or when that document is the source.
            if(trackSource == null || track.getDocumentVisibleByDefaultOn() == null || track.getDocumentVisibleByDefaultOn().equals(trackSource)) {
                tracksToApply.add(track);
            }
        }
        // With a single input document, tracks visible on other documents are still applied rather
        // than failing.
        if(tracksToApply.isEmpty() && haveOnlyOneSequence) {
            tracksToApply = allVariantTracks;
        }

        if(tracksToApply.isEmpty()) {
            throw new DocumentOperationException(trackNotFoundError);
        }

        boolean produceAlignment = options.isCreateAlignment();
        // Padding is only needed between several variant rows; a single track's row already
        // matches the reference row by itself.
        boolean twoPasses = produceAlignment && tracksToApply.size() > 1;
        int[] maxGapLengths;
        try {
           // One slot per reference base plus a trailing slot for gaps after the last base; for a
           // 4-base reference the array has 5 entries. A very long reference can exhaust memory,
           // which is turned into an operation error.
           maxGapLengths = twoPasses ? new int[sequence.getSequenceLength() + 1] : null;
        } catch (OutOfMemoryError e) {
            throw new DocumentOperationException(e);
        }
        // The first pass only fills maxGapLengths and adds no output; the second pass reuses the
        // same array to pad every row.
        if(twoPasses) {
            CompositeProgressListener compositeListener = new CompositeProgressListener(progressListener, 2);
            // First pass - compute the gaps only
            applyTracks(outputList, sequence, options, sourceIsCircular, tracksToApply, true, maxGapLengths, true, referenceInAlignment, compositeListener);
            compositeListener.beginNextSubtask();
            // The second pass reports into the second half of the same composite listener.
            progressListener = compositeListener;

        }
        // Second pass - actually output the aligned documents
        applyTracks(outputList, sequence, options, sourceIsCircular, tracksToApply, produceAlignment, maxGapLengths, false, referenceInAlignment, progressListener);
    }

    /**
     * Finds the first track on a document's track manager with a matching name
     *
     * @param annotatedDocument The document to look for tracks on
     * @param trackName The name of the track to find
     * @return The track, or null if none could be found
     */
    private static SequenceTrack findTrackByName(SequenceDocument annotatedDocument, String trackName) {
        // Returns the first track whose name equals trackName exactly.
        SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(annotatedDocument);
        for(SequenceTrack track : trackManager.getTracks()) {
            if(track.getName().equals(trackName)) {
                return track;
            }
        }
        return null;
    }

    /**
     * Removes a leading "Variants: " and, when stripFreeBayes is set, a following second tool
     * prefix; "Variants: sample1" becomes "sample1".
     */
    private static String stripTrackPrefixes(String trackName, boolean stripFreeBayes) {
        final String variantsPrefix = "Variants: ";
        if(trackName.startsWith(variantsPrefix)) {
            trackName = trackName.substring(variantsPrefix.length());
        }
        if (stripFreeBayes) {
            final String freeBayesPrefix = "FreeBayes: ";
            if(trackName.startsWith(freeBayesPrefix)) {
                trackName = trackName.substring(freeBayesPrefix.length());
            }
        }
        return trackName;
    }

    /**
     * Coverage tracks are recognised by name alone.
     */
    private static boolean isCoverageTrack(SequenceTrack track) {
        return track.getName().startsWith("Coverage:");
    }

    /**
     * Pairs a variant track with its coverage track by name: "Variants: sample1" maps to
     * "Coverage: sample1".
     */
    private static String coverageTrackName(String variantTrackName) {
        return "Coverage: " + stripTrackPrefixes(variantTrackName, true);
    }

    /**
     * Replaces every base under a low-coverage annotation of the matching coverage track with 'N',
     * returning a new document; when no such track exists the input is returned as it is.
     */
    private static DefaultNucleotideSequence maskLowCoverage(DefaultNucleotideSequence annotatedDocument, String trackName) {
        SequenceTrack coverageTrack = findTrackByName(annotatedDocument, coverageTrackName(trackName));
        if(coverageTrack != null) {
            SequenceCharSequence seq = annotatedDocument.getCharSequence();
            // One flag per base of the variant sequence, all false at first.
            boolean[] mask = new boolean[(int)seq.length()];
            for(SequenceAnnotation annotation : coverageTrack.getSequenceAnnotations(ProgressListener.EMPTY)) {
                // Only the two low-coverage annotation types mask bases; other coverage
                // annotations are skipped.
                if (!annotation.getType().equals("Coverage - Low") && !annotation.getType().equals("Low")) {
                    continue;
                }
                for(SequenceAnnotationInterval interval : annotation.getIntervals()) {
                    // Annotation indices are 1-based and inclusive, so interval 3..5 marks mask
                    // slots 2, 3 and 4; slots outside the sequence are ignored.
                    for(int index = interval.getMinimumIndex() - 1; index <= interval.getMaximumIndex() - 1; index++) {
                        if (index >= 0  && index < mask.length) {
                            mask[index] = true;
                        }
                    }
                }
            }
            // Output length equals input length, so positions recorded in the gap strings stay
            // valid after masking.
            StringBuilder maskedSeq = new StringBuilder((int)seq.length());
            for(int index = 0; index < seq.length(); index++) {
                if(mask[index]) {
                    maskedSeq.append('N');
                } else {
                    maskedSeq.append(seq.charAt(index));
                }
            }
            SequenceCharSequence charSequence = SequenceCharSequence.valueOf(maskedSeq);
            // An editable copy receives the masked residues while keeping the annotations it
            // already had.
            DefaultNucleotideSequence seqCopy = (DefaultNucleotideSequence) SequenceUtilities.createSequenceCopyEditable(annotatedDocument);
            seqCopy.setSequenceAndAnnotations(charSequence, seqCopy.getSequenceAnnotations());
            return seqCopy;
        }
        // Couldn't find a corresponding coverage track, so just return the sequence un-modified
        return annotatedDocument;
    }

    /**
     * Applies each selected track to the reference; in the measuring pass it only records the
     * longest inserted run before each reference base, otherwise it emits one sequence per track
     * or collects rows for a single alignment.
     */
    private static void applyTracks(List<AnnotatedPluginDocument> outputList, SequenceDocument sequence, ApplyVariantsOptions options, boolean sourceIsCircular,
                                    List<SequenceTrack> tracksToApply, boolean produceAlignment, int[] maxGapLengths, boolean firstPassGapEstimation,
                                    SequenceAlignmentDocument.ReferencedSequence referenceInAlignment, ProgressListener progressListener) throws DocumentOperationException
    {
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, tracksToApply.size());

        List<SequenceDocument> alignedDocuments = new ArrayList<SequenceDocument>();
        // Default alignment name, replaced below when only one track is applied.
        String alignmentName = sequence.getName() + " & applied variants";

        for(SequenceTrack track : tracksToApply) {
            compositeProgressListener.beginSubtask();
            if (compositeProgressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            // The track's annotations are read without progress reporting; their count goes into
            // the description.
            List<SequenceAnnotation> sequenceAnnotations = track.getSequenceAnnotations(ProgressListener.EMPTY);
            // Both strings are filled by applyVariantAnnotations: gapsRemoved holds reference
            // bases with dashes where variant bases were inserted, gapsInserted holds variant
            // bases with dashes where reference bases were deleted.
            StringBuilder gapsRemoved = new StringBuilder();
            StringBuilder gapsInserted = new StringBuilder();
            // Hidden annotations are only removed when no alignment is produced, so the measuring
            // pass, which always asks for an alignment, keeps them.
            DefaultNucleotideSequence sequenceWithVariants = applyVariantAnnotations(sequence, track.getName(), sequenceAnnotations,
                    sourceIsCircular, options, gapsRemoved, gapsInserted, !produceAlignment, compositeProgressListener);

            // Measuring pass: record gap runs and produce nothing for this track.
            if(firstPassGapEstimation) {
                updateMaxGapLengths(maxGapLengths, gapsRemoved);
                continue;
            }
            // Only "Variants: " is stripped here, so a tool prefix stays in the output name.
            String trackNameToUse = stripTrackPrefixes(track.getName(), false);
            // Masking changes bases but not length, so the non-dash characters of gapsInserted are
            // rewritten in order from the masked sequence; without this the alignment row would
            // show unmasked bases.
            if(options.isMaskLowCoverage()) {
                sequenceWithVariants = maskLowCoverage(sequenceWithVariants, track.getName());
                SequenceCharSequence charSequence = sequenceWithVariants.getCharSequence();
                int index = 0;
                for(int k = 0; k < gapsInserted.length(); k++) {
                    if(gapsInserted.charAt(k) != '-') {
                        gapsInserted.setCharAt(k, charSequence.charAt(index++));
                    }
                }
            }

            // The count is that of the track's raw annotations, before merging or filtering.
            String description = "Applied " + StringUtilities.commaFormat(sequenceAnnotations.size()) + " variant annotations from " +
                    trackNameToUse + " to " + sequence.getName();
            sequenceWithVariants.setName(trackNameToUse);
            sequenceWithVariants.setDescription(description);
            if(produceAlignment) {
                // The reference row is built once, from the first track's gapsRemoved used as both
                // inputs, so its own insertion slots appear as dashes and are padded to
                // maxGapLengths.
                if(alignedDocuments.isEmpty()) {
                    alignedDocuments.add(buildGapAdjustedSequence(maxGapLengths, gapsRemoved, gapsRemoved, sequence, false));
                }
                // The variant row takes its bases from gapsInserted at the positions laid out by
                // gapsRemoved, so it has the same length as the reference row.
                alignedDocuments.add(buildGapAdjustedSequence(maxGapLengths, gapsRemoved, gapsInserted, sequenceWithVariants, true));
                // A single applied track names the alignment after the reference and that track.
                if(tracksToApply.size() == 1) {
                    alignmentName = sequence.getName() + " & " + trackNameToUse;
                }
            } else {
                // Without an alignment each variant sequence is returned as its own document.
                outputList.add(DocumentUtilities.createAnnotatedPluginDocument(sequenceWithVariants));
            }
        }

        // The alignment is built only on the output pass and holds the reference row followed by
        // one row per track.
        if(produceAlignment && !firstPassGapEstimation) {
            DefaultAlignmentDocument alignment = new DefaultAlignmentDocument(alignmentName, alignedDocuments.toArray(new SequenceDocument[alignedDocuments.size()]));
            // Row 0 is the reference and is linked back to where it came from.
            alignment.setContigReferenceSequenceIndex(0);
            alignment.setReferencedSequence(0, referenceInAlignment);

            AnnotatedPluginDocument aligned = DocumentUtilities.createAnnotatedPluginDocument(alignment);
            outputList.add(aligned);
        }
    }

    /**
     * Each run of dashes in gapsRemoved precedes one reference base, so the run length is stored
     * against that base's index, keeping the largest seen over all tracks. For "AC--GT" the slots
     * become 0, 0, 2, 0, and the trailing slot stays 0.
     */
    private static void updateMaxGapLengths(int[] maxGapLengths, StringBuilder gapsRemoved) {
        int index = 0;
        for(int i = 0; i < gapsRemoved.length(); i++) {
            int currentLength = 0;
            // Consumes the dash run; the for-loop increment then steps over the reference base
            // that ends it.
            while(i < gapsRemoved.length() && gapsRemoved.charAt(i) == '-') {
                i++;
                currentLength += 1;
            }
            currentLength = Math.max(currentLength, maxGapLengths[index]);
            maxGapLengths[index++] = currentLength;
        }
    }

    /**
     * Lays out one alignment row: for each reference base, copies the gapsInserted characters
     * under gapsRemoved's dashes, pads with dashes up to maxGapLengths for that base, then appends
     * the base's own character. With reference "ACGT" and C replaced by "CTT", gapsRemoved is
     * "AC--GT" and gapsInserted "ACTTGT", giving row "ACTTGT" for the variant and "AC--GT" for the
     * reference.
     */
    private static SequenceDocument buildGapAdjustedSequence(final int[]  maxGapLengths, StringBuilder gapsRemovedString, StringBuilder gapsInsertedString, SequenceDocument sequence, boolean addIntervals) {
        int index = 0;
        StringBuilder gappedString = new StringBuilder();
        for(int i = 0; i <= gapsRemovedString.length(); i++) {
            int currentLength = 0;
                // Copy existing gaps
            while(i < gapsRemovedString.length() && gapsRemovedString.charAt(i) == '-') {
                gappedString.append(gapsInsertedString.charAt(i));
                i++;
                currentLength += 1;
            }
            // A null array means a single track, where no extra padding is needed.
            int gapLengthNeeded = maxGapLengths == null ? 0 : maxGapLengths[index] - currentLength;
            // A run longer than the recorded maximum means maxGapLengths was not measured from
            // this track.
            if(gapLengthNeeded < 0) {
                throw new IllegalStateException();
            }
            if(gapLengthNeeded > 0) {
                // Insert Gaps
                gappedString.append(repeatDashes(gapLengthNeeded));
            }
            // The extra iteration at i equal to the length only handles gaps after the last base.
            if(i == gapsRemovedString.length()) {
                break;
            }
            gappedString.append(gapsInsertedString.charAt(i));
            index++;
        }

        // The library copy takes the gapped layout in place of the ungapped residues.
        SequenceDocument copyAdjustedForGapInsertion = SequenceUtilities.createSequenceCopyAdjustedForGapInsertion(sequence, gappedString, true);
        return copyAdjustedForGapInsertion;
    }

    /**
     * A track counts as a variant track by its name prefix or by holding at least one polymorphism
     * annotation.
     */
    private static boolean isVariantTrack(SequenceTrack track) {
        return track.getName().startsWith("Variants:") ||
                        track.getSequenceAnnotationTypeCount("Polymorphism") > 0;
    }

    /**
     * Builds the variant sequence for one track by walking the merged annotations in position
     * order, copying unchanged stretches and substituting each variant's nucleotides, while
     * recording the edit in gapsRemoved and gapsInserted; buildAppliedSequence then moves
     * annotations and tracks onto the result.
     */
    private static DefaultNucleotideSequence applyVariantAnnotations(SequenceDocument doc, String trackName, List<SequenceAnnotation> sequenceAnnotations, boolean sourceIsCircular,
                                                   ApplyVariantsOptions options, StringBuilder gapsRemoved, StringBuilder gapsInserted, boolean removeHiddenAnnotations,
                                                   ProgressListener progressListener) throws DocumentOperationException {
        if(!(doc instanceof NucleotideSequenceDocument)) {
            throw new DocumentOperationException("Can only apply to nucleotide sequences");
        }
        // With no annotations the result is an editable copy of the reference with no
        // substitutions.
        if(sequenceAnnotations.isEmpty()) {
            return (DefaultNucleotideSequence)SequenceUtilities.createSequenceCopyEditable(doc);                        //Create a copy for the documents to be safe.
        }

        SequenceCharSequence oldSequence = doc.getCharSequence();

        CompositeProgressListener compositeProgress;
        SequenceCharSequence newCharSequence;
        try {
            StringBuilder newSequenceString = new StringBuilder();

            // last is the 0-based index just past the reference bases already copied.
            int last = 0;
            int count = 0;
            compositeProgress = new CompositeProgressListener(progressListener, 2);
            // The merged list is sorted, and for each start position holds one annotation whose
            // span does not overlap the previous one in the list.
            List<SequenceAnnotation> sortedVariants = mergeVariantAnnotations(doc, sequenceAnnotations, options);

            while(count < sortedVariants.size()) {
                // Check for cancellation and update progress
                if (compositeProgress.setProgress(count, sortedVariants.size())) {
                    throw new DocumentOperationException.Canceled();
                }

                SequenceAnnotation v1 = sortedVariants.get(count++);
                String originalNucleotidesAll = getVariantNucleotides(v1);

                // Variant strings may only hold nucleotide codes; the message names the offending
                // annotation and its start.
                String invalidNucleotidesMessage = SequenceUtilities.containsInvalidResidues(originalNucleotidesAll, SequenceDocument.Alphabet.NUCLEOTIDE, true, false);
                if (invalidNucleotidesMessage != null) {
                    throw new DocumentOperationException("In annotation '" + v1.getName() + "' at position " + v1.getInterval(0).getMinimumIndex() + ": " + invalidNucleotidesMessage);
                }

                // The variant spans from the lowest interval start to the highest interval end,
                // 1-based inclusive.
                int newMax = Integer.MIN_VALUE;
                int newMin = Integer.MAX_VALUE;
                for(SequenceAnnotationInterval interval : v1.getIntervals()) {
                    newMin = Math.min(newMin, interval.getMinimumIndex());
                    newMax = Math.max(newMax, interval.getMaximumIndex());
                }
                // Copies the unchanged reference between the previous variant and this one; with
                // last = 0 and a variant starting at 3, bases 0 and 1 are copied.
                SequenceCharSequence sub = oldSequence.subSequence(last, newMin - 1);
                newSequenceString.append(sub);
                gapsRemoved.append(sub);
                gapsInserted.append(sub);
                int oldRemovedLength = newMax - newMin + 1;
                // The reference bases being replaced go into gapsRemoved, the replacement into
                // gapsInserted.
                gapsRemoved.append(oldSequence.subSequence(newMin - 1, newMax));
                gapsInserted.append(originalNucleotidesAll);
                // Positive for insertions, negative for deletions; replacing "CG" with "C" gives
                // -1, so one dash goes into gapsInserted and both strings keep equal length.
                int removedLengthOffset = originalNucleotidesAll.length() - oldRemovedLength;
                if(removedLengthOffset > 0) {
                    gapsRemoved.append(repeatDashes(removedLengthOffset));

                } else if(removedLengthOffset < 0) {
                    //Insert gaps
                    gapsInserted.append(repeatDashes(-removedLengthOffset));
                }

                newSequenceString.append(originalNucleotidesAll);
                // Resumes after the variant: a span ending at 1-based position 5 leaves last at
                // 0-based 5.
                last = newMax - 1 + 1;
            }

            // Copies the reference after the last variant.
            if(last < oldSequence.length()) {
                SequenceCharSequence sub = oldSequence.subSequence(last, oldSequence.length());
                newSequenceString.append(sub);
                gapsRemoved.append(sub);
                gapsInserted.append(sub);
            }

            newCharSequence = SequenceBuilder.createCompactCharSequence(newSequenceString, false);
        } catch (DocumentOperationException e) {
            throw new DocumentOperationException("In Sequence: " + doc.getName() +
                ": Track: "+ trackName + ": " + e.getMessage(), e);
        }
        catch (OutOfMemoryError r) {
            throw new DocumentOperationException(r.getMessage(), r);
        }
        compositeProgress.beginNextSubtask();

        // The two gap strings let annotations be moved from reference to variant coordinates.
        DefaultNucleotideSequence newSequenceDocument = buildAppliedSequence(doc, gapsRemoved, gapsInserted,
                compositeProgress, newCharSequence, trackName, removeHiddenAnnotations);

        // The result is circular when the reference or the source alignment is.
        if(doc.isCircular() || sourceIsCircular) {
            newSequenceDocument.setCircular(true);
        }
        return newSequenceDocument;
    }

    /**
     * Filters a track's annotations to real polymorphisms, sorts them, and merges overlapping ones
     * so that consecutive spans never overlap; overlapping variants are split into a front part, a
     * combined middle and a queued tail. A frequency threshold, when set, then rebuilds the string
     * of each variant below it from the reference bases and the variant.
     */
    private static List<SequenceAnnotation> mergeVariantAnnotations(SequenceDocument doc, List<SequenceAnnotation> sequenceAnnotations, ApplyVariantsOptions options) throws DocumentOperationException {
        // The no-change character fills positions where combined variants cannot be lined up.
        char gapChar = options.getNoChangeCharacter();
        g caseEnhancingGappedMap =
                g.a(SequenceUtilities.getSequenceType(doc), gapChar);

        List<SequenceAnnotation> sortedVariants = new ArrayList<SequenceAnnotation>();

        for(SequenceAnnotation sequenceAnnotation : sequenceAnnotations) {
            // Only polymorphism annotations with at least one interval and an actual change are
            // kept.
            if(!sequenceAnnotation.getType().equals("Polymorphism")) {
                continue;
            }
            if(sequenceAnnotation.getNumberOfIntervals() < 1) {
                continue;
            }
            if(isNoChangeAnnotation(sequenceAnnotation)) {
                continue;
            }
            String v = getVariantNucleotides(sequenceAnnotation);
            // Combined strings such as "A/G" cannot be spliced in, so the variants must be one per
            // annotation.
            if(v.contains("/")) {
                throw new DocumentOperationException("Sorry, but in order to apply variants, the variants must have been found with the " +
                        "'Use separate annotations for each variant at a position' setting on");
            }
            sortedVariants.add(new SequenceAnnotation(sequenceAnnotation));
        }

        // Orders by first interval start, then by last interval end; at start 10, span 10..10
        // sorts before 10..12.
        Comparator<SequenceAnnotation> comparator = (o1, o2) -> {
            int result = o1.getInterval(0).getMinimumIndex() - o2.getInterval(0).getMinimumIndex();
            if(result == 0) {
                int result2 = o1.getInterval(o1.getNumberOfIntervals() - 1).getMaximumIndex() -
                        o2.getInterval(o2.getNumberOfIntervals() - 1).getMaximumIndex();
                result = result2;
            }
            return result;
        };
        sortedVariants.sort(comparator);

        List<SequenceAnnotation> newVariants = new ArrayList<SequenceAnnotation>();
        List<SequenceAnnotation> fixedSizeAnnotationsAtThisStartPosition = new ArrayList<SequenceAnnotation>();
        int current = 0;
        // Loops until both the sorted list and the queue of split-off tails are used up.
        while(current < sortedVariants.size() || fixedSizeAnnotationsAtThisStartPosition.size() > 0) {
            SequenceAnnotation annotation = current < sortedVariants.size() ? sortedVariants.get(current) : null;

            boolean foundFixedSizeAnnotationAtThisStartPosition = false;
            // Add any variant annotations that have been pushed to the back of the queue
            for(SequenceAnnotation fixedInterval : fixedSizeAnnotationsAtThisStartPosition) {
                // A queued tail that sorts before the next sorted annotation is taken first,
                // keeping starts in order.
                if(annotation == null || comparator.compare(fixedInterval, annotation) < 0) {
                    annotation = fixedInterval;
                    foundFixedSizeAnnotationAtThisStartPosition = true;
                }
            }

            if(foundFixedSizeAnnotationAtThisStartPosition) {
                fixedSizeAnnotationsAtThisStartPosition.remove(annotation);
            } else {
                // The sorted index advances only when its annotation was taken instead of a queued
                // one.
                current++;                  // If we didn't find an annotation at this start position, increment the index
            }

            if(annotation == null) {
                throw new IllegalStateException();
            }

            // Intervals must lie within 1 and the sequence length.
            for(SequenceAnnotationInterval interval : annotation.getIntervals()) {
                if(interval.getMinimumIndex() < 1 || interval.getMaximumIndex() > doc.getSequenceLength()) {
                    throw new DocumentOperationException("Annotation extends outside sequence: " + annotation);
                }
            }
            // Intervals must be in increasing order without overlap.
            for(int i = 0; i < annotation.getIntervals().size() - 1; i++) {
                SequenceAnnotationInterval interval1 = annotation.getIntervals().get(i);
                SequenceAnnotationInterval interval2 = annotation.getIntervals().get(i + 1);
                if(interval1.getMaximumIndex() >= interval2.getMinimumIndex()) {
                    throw new DocumentOperationException("Can't apply when intervals aren't in forward direction or non-overlapping. Annotation: " + annotation);
                }
            }

            if(newVariants.isEmpty()) {
                newVariants.add(annotation);
            } else {

                SequenceAnnotation lastVariant = newVariants.get(newVariants.size() -1);
                // An annotation with the same intervals and nucleotides as the previous one but a
                // different CDS Position is dropped.
                if(haveSameVariant(lastVariant, annotation) &&
                        differInCdsPosition(lastVariant, annotation)) {
                    continue;
                }
                int lastVariantMin = getMinIndex(lastVariant);
                int lastVariantMax = getMaxIndex(lastVariant);
                int newVariantMin = getMinIndex(annotation);
                int newVariantMax = getMaxIndex(annotation);
                // Overlap with the previous merged variant, including the identical span case.
                if(lastVariantMax >= newVariantMin ||
                        (lastVariantMin == newVariantMin && lastVariantMax == newVariantMax)) {
                    String originalNucleotides = getVariantNucleotides(lastVariant);
                    String newNucleotides = getVariantNucleotides(annotation);
                    // Identical spans are merged in place: the previous variant's string is
                    // rebuilt from both strings and its frequency becomes the sum of both.
                    if(lastVariantMin == newVariantMin && lastVariantMax == newVariantMax) {
                        // We have 2 variants with exactly the same size and position.
                        // E.g. "A/C" and "A/G", "AC/GT" and "AC/AT".  Combine these into a single variant if we can

                        lastVariant.setQualifier("Variant Nucleotide(s)", buildVariantString(caseEnhancingGappedMap, originalNucleotides, newNucleotides, gapChar));
                        combineVariantFrequencies(lastVariant, annotation, lastVariant);
                    } else {
                        // For previous 10..12 "ACG" and new 11..13 "TTA", frontOffset and
                        // endOffset are both 1.
                        int frontOffset = newVariantMin - lastVariantMin;
                        int endOffset = newVariantMax - lastVariantMax;
                        newVariants.remove(newVariants.size() - 1);
                        // Splits off 10..10 "A" as its own variant; the previous variant now
                        // starts at 11 with "CG".
                        if(lastVariantMin < newVariantMin && frontOffset <= originalNucleotides.length()) {
                            // Split the front off the existing variant to merge it with the new one
                            newVariants.add(createVariantAnnotation(lastVariantMin, newVariantMin - 1, originalNucleotides.substring(0, frontOffset), lastVariant, null));
                            lastVariantMin = newVariantMin;
                            originalNucleotides = originalNucleotides.substring(frontOffset);
                        }

                        // Queues 13..13 "A" from the new variant's end; the new variant is cut to
                        // "TT" ending at 12.
                        if(lastVariantMax < newVariantMax && endOffset <= newNucleotides.length()) {
                            // Split variant at end
                            SequenceAnnotation fixedVariant = createVariantAnnotation(lastVariantMax + 1, newVariantMax,
                                    newNucleotides.substring(newNucleotides.length() - endOffset), annotation, null);
                            // Queue the split-off end to be processed later
                            fixedSizeAnnotationsAtThisStartPosition.add(fixedVariant);
                            // The remaining middle, 11..12, now has one span for both variants.
                            newNucleotides = newNucleotides.substring(0, newNucleotides.length() - endOffset);
                            newVariantMax = lastVariantMax;
                        }

                        // The middle gets the combined string of "CG" and "TT" and the summed
                        // frequency of both sources.
                        newVariants.add(createVariantAnnotation(lastVariantMin, newVariantMax,
                                buildVariantString(caseEnhancingGappedMap, originalNucleotides, newNucleotides, gapChar),
                                lastVariant, annotation));
                    }
                } else {
                    // No overlap, so the annotation is kept as it is.
                    newVariants.add(annotation);
                }
            }
        }

        double filter = options.getFrequencyThreshold();
        for (SequenceAnnotation newVariant : newVariants) {
            // With a threshold set, every variant must have a readable frequency or an error is
            // thrown.
            if (filter > 0 && getVariantFrequency(newVariant, true) < filter) {
                // The variant string is rebuilt from the reference bases in its span and the
                // variant.
                newVariant.setQualifier("Variant Nucleotide(s)",
                        buildVariantString(caseEnhancingGappedMap, doc.getCharSequence().subSequence(getMinIndex(newVariant) - 1, getMaxIndex(newVariant)).toString(),
                                getVariantNucleotides(newVariant), gapChar));
            }
        }

        return newVariants;
    }

    /**
     * An annotation with a "Variant Nucleotide(s)" qualifier is never treated as no-change,
     * whatever its Change qualifier says.
     */
    private static boolean isNoChangeAnnotation(SequenceAnnotation sequenceAnnotation) {
        for(SequenceAnnotationQualifier qualifier : sequenceAnnotation.getQualifiers()) {
            if(qualifier.getName().equals("Variant Nucleotide(s)")) {
                return false;
            }
        }
        if("no change".equalsIgnoreCase(sequenceAnnotation.getQualifierValue("Change"))) {
            return true;
        }
        return false;
    }

    /**
     * gets qualifier value for the given annotation for the variant nucleotide qualifier.
     * @param sequenceAnnotation - get value from
     * @return qualifier value for the given annotation.
     *
     * Note; if the qualifier does not exist in the given annotation, then it will throw DocumentOperationException.
     */
    private static String getVariantNucleotides(SequenceAnnotation sequenceAnnotation) throws  DocumentOperationException{
        return getQualifierValue(sequenceAnnotation, "Variant Nucleotide(s)");
    }

    /**
     * Returns the value of the first qualifier with this name and throws if there is none.
     */
    private static String getQualifierValue(SequenceAnnotation sequenceAnnotation, String qualifierName) throws DocumentOperationException {
        for(SequenceAnnotationQualifier qualifier : sequenceAnnotation.getQualifiers()) {
            if(qualifier.getName().equals(qualifierName)) {
                return qualifier.getValue();
            }
        }
        throw new DocumentOperationException("Can't find " + qualifierName + " in annotation: " + sequenceAnnotation);
    }

    /**
     * reads variant frequency from given annotation.
     * @param variantAnnotation the annotation to read the frequency from
     * @param thrownOnError whether to throw if no frequency can be determined, rather than return null
     * @return variant frequency from given annotation.
     */
    private static Double getVariantFrequency(SequenceAnnotation variantAnnotation, boolean thrownOnError) throws DocumentOperationException{
        // The value may contain "-> "; only the part after it is parsed
        String freq = variantAnnotation.getQualifierValue("Variant Frequency");
        // Reads the text after "-> " when present and drops a trailing '%': "40% -> 55%" gives
        // 55.0.
        if(freq.length() > 0) {
            //parse
            int i = freq.indexOf("-> ");
            if(i >= 0 ){
                freq = freq.substring(i + 3);
            }
            if(freq.endsWith("%")) {
                freq = freq.substring(0, freq.length() - 1);
            }
            try {
                return Double.parseDouble(freq);
            } catch(NumberFormatException e) {
                //data not found here
            }
        }

        // Otherwise an allele count n gives 100 / n, so 4 alleles give 25.0; zero or unparsable
        // counts fall through.
        freq = variantAnnotation.getQualifierValue("Number of alleles");
        if(freq.length() > 0) {
            try{
                int alleleCount = Integer.parseInt(freq);
                if(alleleCount > 0) {
                    return 100 /(double)alleleCount;
                }
            } catch(NumberFormatException e) {
                //data not found here, continue parsings
            }
        }

        // Otherwise a genotype gives 100 divided by the number of '/'-separated parts: "A/C/G"
        // gives about 33.3.
        freq = variantAnnotation.getQualifierValue("Genotype");
        if(freq.length() > 0){
            return 100 / (1  + (double)CharSequenceUtilities.count('/', freq));
        }

        if(thrownOnError){
            throw new DocumentOperationException("Can't find variant frequency for " + variantAnnotation);
        }
        //else
        return null;
    }

    /**
     * With no intervals the result stays Integer.MAX_VALUE.
     */
    private static int getMinIndex(SequenceAnnotation annotation) {
        int min = Integer.MAX_VALUE;
        for(SequenceAnnotationInterval interval : annotation.getIntervals()) {
            min = Math.min(min, interval.getMinimumIndex());
        }
        return  min;
    }

    /**
     * With no intervals the result stays Integer.MIN_VALUE.
     */
    private static int getMaxIndex(SequenceAnnotation annotation) {
        int max = Integer.MIN_VALUE;
        for(SequenceAnnotationInterval interval : annotation.getIntervals()) {
            max = Math.max(max, interval.getMaximumIndex());
        }
        return  max;
    }

    /**
     * Builds the variant string over the reference span. Equal lengths map each reference/new pair
     * through the map; otherwise a common prefix or suffix is kept and the rest handled
     * recursively. "AC" against "ACTT" keeps "AC", and the leftover "" against "TT" becomes two
     * no-change characters.
     */
    private static String buildVariantString(g gappedNucleotideMap, String refString, String newString, char noChangeChar) {
        if (refString.length() != newString.length())   {
            // Lengths differ: keep any common prefix or suffix and handle the rest recursively.
            String commonPrefix = commonPrefix(refString, newString);
            if (commonPrefix.length() > 0) {
                return commonPrefix + buildVariantString(gappedNucleotideMap, refString.substring(commonPrefix.length()), newString.substring(commonPrefix.length()), noChangeChar);
            }
            String commonSuffix = commonSuffix(refString, newString);
            if (commonSuffix.length() > 0) {
                return buildVariantString(gappedNucleotideMap, refString.substring(0, refString.length() - commonSuffix.length()), newString.substring(0, newString.length() - commonSuffix.length()), noChangeChar)  + commonSuffix;
            }
            // If it's different lengths and there's no common prefix or suffix, fill the longer length with the no-change character
            int length = Math.max(refString.length(), newString.length());
            // Covers the longer of the two, so the result is never shorter than either input.
            return CharSequenceUtilities.repeatedCharSequence(""+noChangeChar, length).toString();
        }
        StringBuilder ret = new StringBuilder();
        for(int i = 0; i < refString.length(); i++) {
            // One output character per position, from the code the map returns for the reference
            // and new characters.
            ret.append(gappedNucleotideMap.a(refString.charAt(i), newString.charAt(i)).getCode());
        }
        return ret.toString();
    }

    /**
     * "ACG" and "ACT" share "AC".
     */
    private static String commonPrefix(String v1String, String v2String) {
        int i = 0;
        while(i < v1String.length() && i < v2String.length() && v1String.charAt(i) == v2String.charAt(i)) {
            i++;
        }
        return v1String.substring(0, i);
    }

    /**
     * "GTA" and "CTA" share "TA"; the suffix is cut from the first string.
     */
    private static String commonSuffix(String v1String, String v2String) {
        int i = 0;
        while (i < v1String.length() && i < v2String.length() && v1String.charAt(v1String.length() - 1 - i) == v2String.charAt(v2String.length() - 1 - i)) {
            i++;
        }
        return v1String.substring(v1String.length() - i);
    }

    // Creates a polymorphism annotation over the given range. The frequency is taken from v1, or combined from v1 and v2 when both are given.
    private static SequenceAnnotation createVariantAnnotation(int minIndex, int maxIndex, String variantString, SequenceAnnotation v1, SequenceAnnotation v2) throws DocumentOperationException {
        // The variant string doubles as the annotation name; the single interval has no direction.
        SequenceAnnotation sequenceAnnotation = new SequenceAnnotation(variantString, "Polymorphism");
        sequenceAnnotation.addInterval(new SequenceAnnotationInterval(minIndex, maxIndex, SequenceAnnotationInterval.Direction.none));
        sequenceAnnotation.addQualifier("Variant Nucleotide(s)", variantString);
        if(v1 != null) {
            if(v2 == null) {
                Double freq = getVariantFrequency(v1, false);
                if(freq != null) {
                    sequenceAnnotation.addQualifier("Variant Frequency", freq + "%");
                }
            } else {
                combineVariantFrequencies(v1, v2, sequenceAnnotation);
            }
        }
        return sequenceAnnotation;
    }

    /**
     * Sums both frequencies: 30% and 20% give "50.0%". When either is unreadable the target's
     * frequency is left unchanged.
     */
    private static void combineVariantFrequencies(SequenceAnnotation v1, SequenceAnnotation v2, SequenceAnnotation sequenceAnnotation) throws DocumentOperationException {
        Double freq1 = getVariantFrequency(v1, false);
        Double freq2 = getVariantFrequency(v2, false);
        if(freq1 == null || freq2 == null) {
            return;
        }
        sequenceAnnotation.setQualifier("Variant Frequency", (freq1 + freq2) + "%");
    }

    /**
     * Same interval list and same variant nucleotides.
     */
    private static boolean haveSameVariant(SequenceAnnotation v1, SequenceAnnotation v2) throws DocumentOperationException {
        return v1.getIntervals().equals(v2.getIntervals()) && getVariantNucleotides(v1).equals(getVariantNucleotides(v2));
    }

    private static boolean differInCdsPosition(SequenceAnnotation v1, SequenceAnnotation v2) {
        return !v1.getQualifierValue("CDS Position").equals(
                v2.getQualifierValue("CDS Position"));
    }

    /**
     * Wraps the new residues in a sequence document and moves annotations onto it: first into the
     * gapped coordinates of gapsRemoved, then out of the gapped coordinates of gapsInserted.
     * Variant and coverage tracks are carried over only when they belong to this track.
     */
    private static DefaultNucleotideSequence buildAppliedSequence(SequenceDocument doc, StringBuilder gappedStringRemovedGaps, StringBuilder gappedStringInsertedGaps,
                                           ProgressListener progressListener, SequenceCharSequence newSequence, String trackName,
                                           boolean removeHiddenAnnotations) throws DocumentOperationException {
        // Five steps: two gap layouts, annotations, tracks and final gap removal.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 5);
        compositeProgressListener.beginSubtask();
        SequenceGapInformation oldGapInformation = new SequenceGapInformation(gappedStringRemovedGaps, compositeProgressListener);
        compositeProgressListener.beginSubtask();
        SequenceGapInformation newGapInformation = new SequenceGapInformation(gappedStringInsertedGaps, compositeProgressListener);
        if(compositeProgressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        compositeProgressListener.beginSubtask();
        DefaultNucleotideSequence newSequenceDocument = new DefaultNucleotideSequence(doc.getName(), newSequence);
        // Document annotations are only moved when no alignment is produced; extracted-region
        // annotations are dropped.
        if(removeHiddenAnnotations) {
            List<SequenceAnnotation> newAnnotations = new ArrayList<SequenceAnnotation>();
            for(SequenceAnnotation annotation : doc.getSequenceAnnotations()) {
                if (annotation.getType().equals("extracted region")) {
                    continue;
                }
                newAnnotations.add(annotation);
            }
            // Insertion and removal must run in this order: the first places reference positions
            // in the shared gapped layout, the second maps that layout onto the variant.
            newSequenceDocument.setAnnotations(newGapInformation.adjustAnnotationsForGapRemoval(oldGapInformation.adjustAnnotationsForGapInsertion(newAnnotations)));
        }

        SequenceTrack.Manager originalTrackManager = SequenceTrack.getTrackManager(doc);
        compositeProgressListener.beginSubtask();
        if(originalTrackManager != null) {
            SequenceTrack.Manager newTrackManager = newSequenceDocument.getTrackManager(false);
            List<SequenceTrack> list = originalTrackManager.getTracks();
            for (int i = 0; i < list.size(); i++) {
                SequenceTrack track = list.get(i);
                // Need to update any tracks left over
                if (compositeProgressListener.setProgress(i, list.size())) {
                    throw new DocumentOperationException.Canceled();
                }
                boolean isVariantTrack = isVariantTrack(track);
                boolean isCoverageTrack = isCoverageTrack(track);
                // When building an alignment, only variant and coverage tracks are carried over.
                if(!removeHiddenAnnotations && !isVariantTrack && !isCoverageTrack) {
                    continue;
                }
                // Only the applied variant track and its paired coverage track are copied; other
                // variant and coverage tracks are skipped.
                if (isVariantTrack && !track.getName().equals(trackName)) {
                    continue;
                }
                if (isCoverageTrack && !track.getName().equals(coverageTrackName(trackName))) {
                    continue;
                }

                // The copy keeps the track's settings and receives the moved annotations.
                SequenceTrack emptyTrack = track.createCopyWithoutAnnotations();
                // Adjust the annotations
                List<SequenceAnnotation> oldAnnotations = oldGapInformation.adjustAnnotationsForGapInsertion(track.getSequenceAnnotations(ProgressListener.EMPTY));
                List<SequenceAnnotation> newAnnotations = newGapInformation.adjustAnnotationsForGapRemoval(oldAnnotations);

                if (isVariantTrack) {
                    // Indels get a single interval spanning the variant nucleotides; other annotations keep their intervals without direction.
                    for (SequenceAnnotation newAnnotation : newAnnotations) {
                        List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
                        if (!isNoChangeAnnotation(newAnnotation)) {
                            // An indel is detected when the variant and reference strings differ
                            // in length; a missing reference qualifier throws.
                            int variantNucleotidesLength = getVariantNucleotides(newAnnotation).length();
                            boolean indel = variantNucleotidesLength != getQualifierValue(newAnnotation, "Reference Nucleotide(s)").length();
                            if (indel && newAnnotation.getNumberOfIntervals() > 0) {
                                int min = Integer.MAX_VALUE;
                                for (SequenceAnnotationInterval interval : newAnnotation.getIntervals()) {
                                    min = Math.min(min, interval.getMinimumIndex());
                                }
                                // The indel gets one interval the length of its variant bases from
                                // its lowest start: "C" to "CTT" at 5 gives 5..7.
                                intervals.add(new SequenceAnnotationInterval(min, min + variantNucleotidesLength - 1, SequenceAnnotationInterval.Direction.none));
                            }
                        }
                        // Other annotations keep their intervals but lose direction.
                        if (intervals.isEmpty()) {
                            for (SequenceAnnotationInterval interval : newAnnotation.getIntervals()) {
                                intervals.add(new SequenceAnnotationInterval(interval.getMinimumIndex(), interval.getMaximumIndex(), SequenceAnnotationInterval.Direction.none));
                            }
                        }
                        newAnnotation.setIntervals(intervals);
                    }
                }
                emptyTrack.setAnnotations(newAnnotations);
                newTrackManager.addTrack(emptyTrack);
            }
        }
        compositeProgressListener.beginSubtask();
        // The result is returned ungapped.
        return (DefaultNucleotideSequence) SequenceExtractionUtilities.removeGaps(newSequenceDocument);
    }

    /**
     * Builds a run of n dashes, the gap character used in both gap strings.
     */
    private static CharSequence repeatDashes(int gapLengthNeeded) {
        return CharSequenceUtilities.repeatedCharSequence("-", gapLengthNeeded);
    }
}

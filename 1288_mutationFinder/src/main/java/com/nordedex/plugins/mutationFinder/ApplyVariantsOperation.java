/*
 * Builds variant nucleotide sequences by applying the Polymorphism annotations on variant tracks
 * to a reference sequence, either as standalone sequences or as one alignment with the reference.
 * performOperation turns each selected alignment, sequence or sequence list into an ungapped
 * reference and passes it to applyVariantTracks. That method picks the tracks and, when several
 * tracks share one alignment, first runs actuallyApplyTracks as a measuring pass that records the
 * longest insertion at each reference base. For each track, buildVariantSequence collapses the
 * annotations into sorted, merged edits and splices them into the reference, while building a
 * gapped reference string and a gapped variant string of equal length. Those two strings then move
 * annotations, tracks and alignment padding into the new coordinates, and the per-base gap array
 * is the only state shared between tracks.
 */
package com.nordedex.plugins.mutationFinder;

import com.nordedex.geneious.common.consensusSequence.h;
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
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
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
 * Holds no instance state; every helper is static, so applyVariantTracks can also be called
 * directly within the package with a prepared reference and options.
 */
public class ApplyVariantsOperation extends DocumentOperation {

    public String getUniqueId() {
        return "ApplyVariantsOperation";
    }

    public GeneiousActionOptions getActionOptions() {
        // The action is kept out of the main menu but stays available to workflows.
        return new GeneiousActionOptions("Apply Variants to Reference Sequence").setMainMenuLocation(GeneiousActionOptions.MainMenu.NotPresent).setAvailableToWorkflows(true);
    }

    public String getHelp() {
        return "Applies all variant annotations to a reference sequence to generate the variant sequence";
    }

    /**
     * Accepts one or more nucleotide alignments or one or more nucleotide sequences.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forNucleotideAlignments(1, Integer.MAX_VALUE),
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE)
        };
    }

    /**
     * Each call returns a new ApplyVariantsOptions; performOperation casts its options argument to
     * that type.
     */
    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        return new ApplyVariantsOptions();
    }

    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return new ApplyVariantsOptions();
    }

    /**
     * Turns each input into a reference sequence plus a ReferencedSequence and appends every
     * result document to one shared list. Any failure on one input aborts the whole run.
     */
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options _options) throws DocumentOperationException {
        ApplyVariantsOptions options = (ApplyVariantsOptions) _options;
        List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();

        // Each input document gets an equal share of the progress bar, and a sequence list splits
        // its share again per sequence.
        final CompositeProgressListener operationProgress = new CompositeProgressListener(progressListener, annotatedDocuments.length);

        // Passed on so that a single selected input can fall back to all of its variant tracks
        // when the URN filter keeps none.
        boolean singleDocument = annotatedDocuments.length == 1;
        for (AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {
            operationProgress.beginSubtask();

            PluginDocument untypedDocument = annotatedDocument.getDocument();
            if (untypedDocument instanceof SequenceAlignmentDocument) {
                SequenceAlignmentDocument document = (SequenceAlignmentDocument) untypedDocument;
                int typicalSequenceIndex = document.getContigReferenceSequenceIndex();
                // A negative index means the alignment has no reference row to apply variants to.
                if (typicalSequenceIndex < 0) {
                    throw new DocumentOperationException("Apply Variants can only be applied to contigs or alignments with a reference sequence");
                }
                SequenceDocument sequence = (SequenceDocument) document.getSequence(typicalSequenceIndex);
                SequenceAlignmentDocument.ReferencedSequence referencedSequence = document.getReferencedSequence(typicalSequenceIndex);
                // Gaps are stripped so that annotation indices refer to the ungapped reference,
                // while referencedSequence, taken from the alignment itself, still records where
                // that reference came from.
                sequence = SequenceExtractionUtilities.removeGaps(sequence);
                // The alignment URN restricts tracks to those shown by default on this alignment,
                // and a circular length above zero marks the result as circular.
                applyVariantTracks(documents, operationProgress, sequence, referencedSequence, annotatedDocument.getURN(), options, document.getCircularLength() > 0, singleDocument);
            } else if (untypedDocument instanceof SequenceDocument) {
                // A bare sequence passes a null URN, which turns off track filtering, and uses
                // index -1 in its ReferencedSequence.
                applyVariantTracks(documents, operationProgress, (SequenceDocument) untypedDocument, new SequenceAlignmentDocument.ReferencedSequence(annotatedDocument, -1), null, options, false, singleDocument);
            } else if (untypedDocument instanceof SequenceListDocument) {
                List<NucleotideSequenceDocument> sequences = (((SequenceListDocument) untypedDocument).getNucleotideSequences());
                // Each sequence in a list is processed on its own, with its list index stored in
                // the ReferencedSequence.
                CompositeProgressListener subtasks = new CompositeProgressListener(operationProgress, sequences.size());
                for (int i = 0; i < sequences.size(); i++) {
                    SequenceDocument sequence = sequences.get(i);
                    subtasks.beginSubtask();
                    applyVariantTracks(documents, subtasks, sequence, new SequenceAlignmentDocument.ReferencedSequence(annotatedDocument, i), null, options, false, singleDocument);
                }
            } else {
                throw new IllegalStateException("Apply Variants called with invalid document type: " + untypedDocument.getClass());
            }
        }

        // An empty result is reported as an error instead of returning nothing.
        if (documents.isEmpty()) {
            throw new DocumentOperationException("No variant tracks found");
        }

        return documents;
    }

    /**
     * Selects the variant tracks of one reference and produces either one document per track or
     * one alignment holding the reference plus every variant. Throws when the sequence has no
     * track manager or no usable variant track.
     */
    static void applyVariantTracks(List<AnnotatedPluginDocument> documents, ProgressListener progressListener, SequenceDocument sequence, SequenceAlignmentDocument.ReferencedSequence referencedSequence, URN originalDocumentUrn, ApplyVariantsOptions options, boolean enforceCircular, boolean singleDocument) throws DocumentOperationException {
        SequenceTrack.Manager manager = SequenceTrack.getTrackManager(sequence);
        String noTracksErrorMessage = "No variant tracks found on sequence " + sequence.getName() + ". Try running 'Annotate & Predict -> Find Variations/SNPs' first.";
        if (manager == null) {
            throw new DocumentOperationException(noTracksErrorMessage);
        }

        List<SequenceTrack> trackList = new ArrayList<SequenceTrack>();
        List<SequenceTrack> filteredTracks = new ArrayList<SequenceTrack>();
        // trackList gathers every variant track, and filteredTracks keeps only those whose
        // default-visible document is null or equals originalDocumentUrn, or all of them when no
        // URN was given.
        for (SequenceTrack track : manager.getTracks()) {
            if (isVariantTrack(track)) {
                trackList.add(track);
                if (originalDocumentUrn == null || track.getDocumentVisibleByDefaultOn() == null || track.getDocumentVisibleByDefaultOn().equals(originalDocumentUrn)) {
                    filteredTracks.add(track);
                }
            }
        }

        // With one input document, an empty filter result falls back to every variant track, so an
        // alignment whose tracks are shown elsewhere still works.
        if(filteredTracks.isEmpty() && singleDocument) {
            filteredTracks = trackList;
        }

        if (filteredTracks.isEmpty()) {
            throw new DocumentOperationException(noTracksErrorMessage);
        }
        trackList = filteredTracks;

        boolean createAlignment = options.isCreateAlignment();
        // Padding is needed only when several variant rows share an alignment, because a single
        // row can be aligned with its own gapped strings.
        boolean addGapsForIndels = createAlignment && trackList.size() > 1;

        int[] maxGapLengthsAtEachBase;
        try {
            // The array has one slot per ungapped reference base, and an allocation failure on a
            // long sequence becomes an operation error.
            maxGapLengthsAtEachBase = addGapsForIndels ? new int[sequence.getSequenceLength()] : null;
        } catch (OutOfMemoryError e) {
            throw new DocumentOperationException(e);
        }

        if (addGapsForIndels) {
            // First pass only measures the longest insertion at each base so all sequences can be padded alike
            CompositeProgressListener measureThenApplyProgress = new CompositeProgressListener(progressListener, 2);
            // Runs with createAlignment true, so no annotations are adjusted. The measure flag
            // makes every track stop after recording gap lengths, so this pass adds no documents.
            actuallyApplyTracks(documents, sequence, options, enforceCircular, trackList, true, maxGapLengthsAtEachBase, true, referencedSequence, measureThenApplyProgress);
            measureThenApplyProgress.beginNextSubtask();
            // The second pass reports through the second half of the two-part progress listener.
            progressListener = measureThenApplyProgress;
        }

        // maxGapLengthsAtEachBase is null unless the first pass ran, and actuallyApplyTracks then
        // adds no padding.
        actuallyApplyTracks(documents, sequence, options, enforceCircular, trackList, createAlignment, maxGapLengthsAtEachBase, false, referencedSequence, progressListener);
    }

    /**
     * Builds a variant sequence per track. In measure mode it only updates
     * maxGapLengthsAtEachBase. Otherwise it either adds each variant as a document or gathers the
     * reference and all variants into one alignment whose row 0 is the reference.
     */
    private static void actuallyApplyTracks(List<AnnotatedPluginDocument> documents, SequenceDocument sequence, ApplyVariantsOptions options, boolean enforceCircular, List<SequenceTrack> trackList, boolean createAlignment, int[] maxGapLengthsAtEachBase, boolean measureGapLengths, SequenceAlignmentDocument.ReferencedSequence referencedSequence, ProgressListener progressListener) throws DocumentOperationException {
        CompositeProgressListener progressListeners = new CompositeProgressListener(progressListener, trackList.size());
        List<SequenceDocument> sequencesForAlignment = new ArrayList<SequenceDocument>();
        String alignmentName = sequence.getName() + " & applied variants";
        for (int i = 0, trackListSize = trackList.size(); i < trackListSize; i++) {
            SequenceTrack track = trackList.get(i);
            progressListeners.beginSubtask();
            if (progressListeners.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            // These are the raw track annotations, before collapsing, and their count is what the
            // description reports.
            List<SequenceAnnotation> annotations = track.getSequenceAnnotations(ProgressListener.EMPTY);
            StringBuilder originalGappedSequenceString = new StringBuilder();
            StringBuilder mutatedGappedSequenceString = new StringBuilder();
            // Annotations are adjusted only for standalone output, because alignment rows get
            // their tracks from createGapAdjustedCopy.
            DefaultNucleotideSequence newSequence = buildVariantSequence(sequence, track.getName(), annotations, enforceCircular, options, originalGappedSequenceString, mutatedGappedSequenceString, !createAlignment, progressListeners);

            if(measureGapLengths) {
                recordMaxGapLengths(maxGapLengthsAtEachBase, originalGappedSequenceString);
                continue;
            }

            String trackName = track.getName();
            // For example, a track named "Variants: Sample1" gives a sequence named "Sample1".
            if (trackName.startsWith("Variants: ")) {
                trackName = trackName.substring("Variants: ".length());
            }
            String description = "Applied " + StringUtilities.commaFormat(annotations.size()) + " variant annotations from " + trackName + " to " + sequence.getName();
            newSequence.setName(trackName);
            newSequence.setDescription(description);
            if (createAlignment) {
                // The reference row is added once, built from the first track's gapped reference
                // string. Padding to the per-base maxima makes it line up with every variant row.
                if (sequencesForAlignment.isEmpty()) {
                    SequenceDocument originalSequenceWithGapsAdded = createGapAdjustedCopy(maxGapLengthsAtEachBase, originalGappedSequenceString, originalGappedSequenceString, sequence, false);
                    sequencesForAlignment.add(originalSequenceWithGapsAdded);
                }
                SequenceDocument mutatedSequenceWithGapsAdded = createGapAdjustedCopy(maxGapLengthsAtEachBase, originalGappedSequenceString, mutatedGappedSequenceString, newSequence, true);
                sequencesForAlignment.add(mutatedSequenceWithGapsAdded);
                // A lone track names the alignment after the reference and that track instead of
                // the generic " & applied variants" name.
                if(trackList.size() == 1) {
                    alignmentName = sequence.getName() + " & " + trackName;
                }
            } else {
                documents.add(DocumentUtilities.createAnnotatedPluginDocument(newSequence));
            }
        }
        if (createAlignment && !measureGapLengths) {
            SequenceDocument[] sequencesArray = sequencesForAlignment.toArray(new SequenceDocument[sequencesForAlignment.size()]);
            DefaultAlignmentDocument alignment = new DefaultAlignmentDocument(alignmentName, sequencesArray);
            // Row 0 is the padded reference, marked as the contig reference and linked back to the
            // source through referencedSequence.
            alignment.setContigReferenceSequenceIndex(0);
            alignment.setReferencedSequence(0, referencedSequence);
            documents.add(DocumentUtilities.createAnnotatedPluginDocument(alignment));
        }
    }

    /**
     * Charges each run of gaps to the base that follows it and keeps the largest run seen per base
     * across tracks. For example, "AC--GT" records 2 at base index 2 (the G) and 0 at the other
     * three bases.
     */
    private static void recordMaxGapLengths(int[] maxGapLengthsAtEachBase, StringBuilder originalGappedSequenceString) {
        int position = 0;
        for (int i=0; i<originalGappedSequenceString.length(); i++) {
            int gapLength = 0;
            while(i < originalGappedSequenceString.length() && originalGappedSequenceString.charAt(i) == '-') {
                i++;
                gapLength++;
            }
            // A run of gaps at the very end has no following base, so it is not recorded.
            if(i == originalGappedSequenceString.length()) {
                break;
            }
            maxGapLengthsAtEachBase[position] = Math.max(gapLength, maxGapLengthsAtEachBase[position]);
            position++;
        }
    }

    /**
     * Copies newGappedSequenceString character by character at the indices of
     * originalGappedSequenceString, so both strings must be the same length. Before each reference
     * base it adds enough '-' characters to bring that base's gap run up to the recorded maximum.
     */
    private static SequenceDocument createGapAdjustedCopy(int[] maxGapLengthsAtEachBase, StringBuilder originalGappedSequenceString, StringBuilder newGappedSequenceString, SequenceDocument sequence, boolean isMutatedSequence) {
        int base = 0;
        StringBuilder newString = new StringBuilder();
        for(int i=0; i<originalGappedSequenceString.length(); i++) {
            int gapLength = 0;
            while(i < originalGappedSequenceString.length() && originalGappedSequenceString.charAt(i) == '-') {
                newString.append(newGappedSequenceString.charAt(i));
                i++;
                gapLength++;
            }
            if(i == originalGappedSequenceString.length()) {
                break;
            }
            // For example, if one track inserts two bases before base 2 and another inserts none,
            // the second track's "ACGT" gets two gaps there and becomes "AC--GT". A negative count
            // means the maxima were not measured from this track's strings.
            int gapsToAdd = maxGapLengthsAtEachBase != null ? maxGapLengthsAtEachBase[base] - gapLength : 0;
            if(gapsToAdd < 0) {
                throw new IllegalStateException();
            }
            if(gapsToAdd > 0) {
                newString.append(repeatGap(gapsToAdd));
            }
            newString.append(newGappedSequenceString.charAt(i));
            base++;
        }
        // newString still holds any trailing gap run, which is copied inside the inner loop before
        // the break.
        DefaultSequenceDocument document = (DefaultSequenceDocument) SequenceUtilities.createSequenceCopyAdjustedForGapInsertion(sequence, newString);

        // Only variant rows get tracks, copied from the variant sequence, with every annotation
        // moved to the padded coordinates of newString.
        boolean doCopyTracks = isMutatedSequence;
        if(doCopyTracks) {
            SequenceTrack.Manager originalTrackManager = SequenceTrack.getTrackManager(sequence);
            SequenceTrack.Manager newTrackManager = SequenceTrack.getTrackManager(document, false);
            for (SequenceTrack sequenceTrack : originalTrackManager.getTracks()) {
                SequenceTrack newTrack = sequenceTrack.createCopyWithoutAnnotations();
                List<SequenceAnnotation> sequenceAnnotations = sequenceTrack.getSequenceAnnotations(ProgressListener.EMPTY);
                sequenceAnnotations = SequenceExtractionUtilities.adjustAnnotationsForGaps(newString, sequenceAnnotations);
                newTrack.setAnnotations(sequenceAnnotations);
                newTrackManager.addTrack(newTrack);
            }
        }
        return document;
    }

    /**
     * A track counts as a variant track if its name starts with "Variants:" or it holds at least
     * one Polymorphism annotation.
     */
    private static boolean isVariantTrack(SequenceTrack track) {
        return track.getName().startsWith("Variants:") || track.getSequenceAnnotationTypeCount("Polymorphism") > 0;
    }

    /**
     * Splices the collapsed variants into the reference, left to right. It also appends to the two
     * caller-supplied gapped strings, in step: wherever the variant is shorter, the variant string
     * gets gaps, and wherever it is longer, the reference string gets gaps. Both therefore always
     * end up the same length.
     */
    private static DefaultNucleotideSequence buildVariantSequence(SequenceDocument document, String trackName, List<SequenceAnnotation> annotations, boolean isCircular, ApplyVariantsOptions options, StringBuilder originalGappedSequenceString, StringBuilder mutatedGappedSequenceString, boolean doAdjustAnnotations, ProgressListener progressListenerSuperTask) throws DocumentOperationException {
        if (!(document instanceof NucleotideSequenceDocument)) {
            throw new DocumentOperationException("Can only apply to nucleotide sequences");
        }

        // With no annotations, the result is an editable copy and both gapped strings stay empty.
        if (annotations.isEmpty()) {
            return (DefaultNucleotideSequence) SequenceUtilities.createSequenceCopyEditable(document);
        }

        CompositeProgressListener progressListener;
        SequenceCharSequence newSequence;
        try {
            SequenceCharSequence originalSequence = document.getCharSequence();
            StringBuilder builder = new StringBuilder();
            int position = 0;

            int collapsedAnnotationCount = 0;


            
            // The first half of this listener covers the splicing loop, and the second half is
            // handed to buildSequenceWithGaps.
            progressListener = new CompositeProgressListener(progressListenerSuperTask, 2);

            List<SequenceAnnotation> collapsedAnnotations = collapseVariantAnnotations(document, annotations, options);
            while(collapsedAnnotationCount < collapsedAnnotations.size()) {
                if(progressListener.setProgress(collapsedAnnotationCount, collapsedAnnotations.size())) {
                    throw new DocumentOperationException.Canceled();
                }
                SequenceAnnotation variantAnnotation = collapsedAnnotations.get(collapsedAnnotationCount++);
                String variantSequence = getVariantNucleotides(variantAnnotation);

                // Variant text is checked against the nucleotide alphabet before it is spliced in,
                // and the error names the annotation and its start.
                String alphabetError = SequenceUtilities.containsInvalidResidues(variantSequence, SequenceDocument.Alphabet.NUCLEOTIDE, true, false);
                if (alphabetError != null) {
                    throw new DocumentOperationException("In annotation '" + variantAnnotation.getName() + "' at position " + variantAnnotation.getInterval(0).getMinimumIndex() + ": " + alphabetError);
                }

                // An annotation with several intervals is replaced as one block running from its
                // lowest to its highest index.
                int maxIndex = Integer.MIN_VALUE;
                int minIndex = Integer.MAX_VALUE;
                for (SequenceAnnotationInterval interval : variantAnnotation.getIntervals()) {
                    minIndex = Math.min(minIndex, interval.getMinimumIndex());
                    maxIndex = Math.max(maxIndex, interval.getMaximumIndex());
                }
                // Annotation indices are 1-based and inclusive, while position is the 0-based
                // index of the first reference character not yet copied.
                SequenceCharSequence charsBeforeVariant = originalSequence.subSequence(position, minIndex - 1);
                builder.append(charsBeforeVariant); //append characters up to start of annotation
                originalGappedSequenceString.append(charsBeforeVariant);
                mutatedGappedSequenceString.append(charsBeforeVariant);

                // Example: for reference "ACGTA" and a variant "T" over 2..3, the reference string
                // gets "A"+"CG" and the variant string gets "A"+"T"+"-". The difference is 1-2 =
                // -1, so one gap pads the variant.
                int variantLength = maxIndex - minIndex + 1;
                originalGappedSequenceString.append(originalSequence.subSequence(minIndex - 1, maxIndex));
                mutatedGappedSequenceString.append(variantSequence);
                int lengthDiff = variantSequence.length() - variantLength;
                if (lengthDiff > 0) {
                    //pad the original with gaps where the variant is longer than the bases it replaces
                    originalGappedSequenceString.append(repeatGap(lengthDiff));
                } else if (lengthDiff < 0) {
                    mutatedGappedSequenceString.append(repeatGap(-lengthDiff));
                }

                builder.append(variantSequence);
                // This moves past the replaced bases. In the example position becomes 3, the tail
                // "TA" is copied, and the results are "ATTA", "ACGTA" and "AT-TA".
                position = maxIndex - 1 + 1;

            }
            if (position < originalSequence.length()) {
                SequenceCharSequence charsAfterVariant = originalSequence.subSequence(position, originalSequence.length());
                builder.append(charsAfterVariant); //append the rest of the sequence after the last variant
                originalGappedSequenceString.append(charsAfterVariant);
                mutatedGappedSequenceString.append(charsAfterVariant);
            }
            newSequence = SequenceBuilder.createCompactCharSequence(builder, false);

        } catch (DocumentOperationException e) {
            // Adds the sequence and track names to the error message so that failures in
            // multi-track runs can be traced.
            throw new DocumentOperationException("In Sequence: " + document.getName() + ": Track: " + trackName + ": " + e.getMessage(), e);
        }
        catch(OutOfMemoryError e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }

        progressListener.beginNextSubtask();
        // Put the gap-adjusted stuff back onto the NucleotideSequenceDocument
        DefaultNucleotideSequence doc = buildSequenceWithGaps(document, originalGappedSequenceString, mutatedGappedSequenceString, progressListener, newSequence, trackName, doAdjustAnnotations);
        // The result is circular if either the source sequence is circular or the caller forces
        // it.
        if (document.isCircular() || isCircular) {
            doc.setCircular(true);
        }
        return doc;
    }

    /**
     * Keeps the Polymorphism annotations that carry a change, sorts them by start, and merges
     * overlapping ones into a list ordered by start. It then turns any variant below the minimum
     * frequency into a blend of the reference bases and the variant. Overlapping parts are joined
     * with buildVariantString and their frequencies are added together.
     */
    private static List<SequenceAnnotation> collapseVariantAnnotations(SequenceDocument document, List<SequenceAnnotation> annotations, ApplyVariantsOptions options) throws DocumentOperationException {
        char ambiguousValue = options.getAmbiguousValue();
        // codes is built from the sequence type and ambiguousValue, and it is passed to every
        // buildVariantString call below.
        h codes = h.a(SequenceUtilities.getSequenceType(document), ambiguousValue);

        List<SequenceAnnotation> allSequenceAnnotations = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotation annotation : annotations) {
            // Annotations of other types, and those with no interval, are ignored.
            if (!annotation.getType().equals("Polymorphism") || annotation.getNumberOfIntervals() < 1) {
                continue;
            }
            if (!isUnchangedVariant(annotation)) {
                // A "/" means several alternatives share one annotation, and this code cannot
                // split them.
                if (getVariantNucleotides(annotation).contains("/")) {
                    throw new DocumentOperationException("Sorry, but in order to apply variants, the variants must have been found with the 'Use separate annotations for each variant at a position' setting on");
                }

                allSequenceAnnotations.add(new SequenceAnnotation(annotation));
            }
        }

        // Orders by the start of the first interval, then by the end of the last interval, so that
        // when starts tie, the shorter span comes first.
        Comparator<SequenceAnnotation> sortByIntervalThenLength = new
                Comparator<SequenceAnnotation>() {
                    public int compare(SequenceAnnotation annotation1, SequenceAnnotation annotation2) {
                        int comparison = annotation1.getInterval(0).getMinimumIndex() - annotation2.getInterval(0).getMinimumIndex();
                        if (comparison == 0) {
                            // Order by end of final interval
                            comparison = annotation1.getInterval(annotation1.getNumberOfIntervals() - 1).getMaximumIndex() - annotation2.getInterval(annotation2.getNumberOfIntervals() - 1).getMaximumIndex();
                        }
                        return comparison;
                    }
                };
        allSequenceAnnotations.sort(sortByIntervalThenLength);

        int nextAnnotationIndex = 0;
        List<SequenceAnnotation> merged = new ArrayList<SequenceAnnotation>();
        List<SequenceAnnotation> takenFromBack = new ArrayList<SequenceAnnotation>();
        // takenFromBack holds the right-hand leftovers produced by splits. On each step the
        // smallest entry under the comparator, among the next sorted annotation and all leftovers,
        // is taken, so the output stays ordered by start.
        while (nextAnnotationIndex < allSequenceAnnotations.size() || takenFromBack.size() > 0) {
            SequenceAnnotation sequenceAnnotation = null;
            if (nextAnnotationIndex < allSequenceAnnotations.size()) {
                sequenceAnnotation = allSequenceAnnotations.get(nextAnnotationIndex);
            }
            boolean useFromBack = false;
            // Any leftover that sorts before the current candidate replaces it, so after the loop
            // the candidate is the minimum.
            for (SequenceAnnotation back : takenFromBack) {
                if (sequenceAnnotation == null || sortByIntervalThenLength.compare(back, sequenceAnnotation) < 0) {
                    useFromBack = true;
                    sequenceAnnotation = back;
                }
            }
            if (useFromBack) {
                takenFromBack.remove(sequenceAnnotation);
            } else {
                nextAnnotationIndex++;
            }
            //sequenceAnnotation will always be non-null because of the while condition
            if (sequenceAnnotation == null) {
                throw new IllegalStateException();
            }

            // Intervals must lie within 1..sequence length, and multiple intervals must be
            // strictly increasing without overlap.
            for (SequenceAnnotationInterval interval : sequenceAnnotation.getIntervals()) {
                if (interval.getMinimumIndex() < 1 || interval.getMaximumIndex() > document.getSequenceLength()) {
                    throw new DocumentOperationException("Annotation extends outside sequence: " + sequenceAnnotation);
                }
            }
            for (int i = 0; i < sequenceAnnotation.getIntervals().size() - 1; i++) {
                SequenceAnnotationInterval i1 = sequenceAnnotation.getIntervals().get(i);
                SequenceAnnotationInterval i2 = sequenceAnnotation.getIntervals().get(i + 1);
                if (i1.getMaximumIndex() >= i2.getMinimumIndex()) {
                    throw new DocumentOperationException("Can't apply when intervals aren't in forward direction or non-overlapping. Annotation: " + sequenceAnnotation);
                }
            }

            if (merged.isEmpty()) {
                merged.add(sequenceAnnotation);
                continue;
            }

            int indexToMergeWith = merged.size() - 1;

            SequenceAnnotation mergeWith = merged.get(indexToMergeWith);
            // The same span and bases, with differing CDS Position values, are treated as one
            // change reported at two places in a protein, so the second copy is dropped.
            if (hasSameVariant(mergeWith, sequenceAnnotation) && differsInCdsPosition(mergeWith, sequenceAnnotation)) {
                //two identical variants in different places in a protein
                continue;
            }

            // At this point, firstVarStart is always <= secondVarStart because of the sort order
            int firstVarStart = getMinIndex(mergeWith);
            int firstVarEnd = getMaxIndex(mergeWith);
            int secondVarStart = getMinIndex(sequenceAnnotation);
            int secondVarEnd = getMaxIndex(sequenceAnnotation);
            // No overlap with the last merged annotation, so it is added unchanged.
            if (firstVarEnd < secondVarStart && !(firstVarStart == secondVarStart && firstVarEnd == secondVarEnd)) {
                merged.add(sequenceAnnotation);
                continue;
            }

            String seq1 = getVariantNucleotides(mergeWith);
            String seq2 = getVariantNucleotides(sequenceAnnotation);
            // Identical spans are merged in place: the variant strings are combined and the two
            // frequencies summed, for example 30% and 25% give "55.0%".
            if (firstVarStart == secondVarStart && firstVarEnd == secondVarEnd) {
                String finalRightSeqPart = buildVariantString(codes, seq1, seq2, ambiguousValue);
                mergeWith.setQualifier("Variant Nucleotide(s)", finalRightSeqPart);
                combineFrequencies(mergeWith, sequenceAnnotation, mergeWith);
            } else {
                // length1 is the number of bases of the first variant before the second starts,
                // and length2 is the number of bases of the second past the end of the first.
                // Example: first 10..12 "ACG" and second 11..14 "TTAA" give length1 1 and length2
                // 2.
                int length1 = secondVarStart - firstVarStart;
                int length2 = secondVarEnd - firstVarEnd;

                merged.remove(merged.size() - 1);

                // In the example this emits 10..10 "A" with the first variant's frequency and
                // leaves "CG" starting at 11.
                if (firstVarStart < secondVarStart && length1 <= seq1.length()) {
                    String newStr = seq1.substring(0, length1);
                    // Add this annotation and keep going
                    SequenceAnnotation unsplitFirstAnnotation = createVariantAnnotation(firstVarStart, secondVarStart - 1, newStr, mergeWith, null);
                    merged.add(unsplitFirstAnnotation);
                    seq1 = seq1.substring(length1);
                    firstVarStart = secondVarStart;
                }
                // In the example 13..14 "AA" goes to takenFromBack with the second variant's
                // frequency, so it is ordered again against later annotations, and "TT" is left
                // ending at 12.
                if (firstVarEnd < secondVarEnd && length2 <= seq2.length()) {
                    String newStr = seq2.substring(seq2.length() - length2);
                    SequenceAnnotation postSplitSecondAnnotation = createVariantAnnotation(firstVarEnd + 1, secondVarEnd, newStr, sequenceAnnotation, null);
                    takenFromBack.add(postSplitSecondAnnotation);
                    seq2 = seq2.substring(0, seq2.length() - length2);
                    secondVarEnd = firstVarEnd;
                }
                String finalRightSeqPart = buildVariantString(codes, seq1, seq2, ambiguousValue);
                SequenceAnnotation newAnnotation;
                // The overlap, 11..12 in the example, combines "CG" with "TT" and takes the sum of
                // both frequencies.
                newAnnotation = createVariantAnnotation(firstVarStart, secondVarEnd, finalRightSeqPart, mergeWith, sequenceAnnotation);
                merged.add(newAnnotation);
            }
        }

        // For example, with a minimum of 50 and a variant "G" at 30% over reference "A", the
        // variant becomes the combination of "A" and "G" built by buildVariantString.
        double minimumVariantFrequency = options.getMinimumVariantFrequency();
        for (SequenceAnnotation annotation : merged) {
            double variantFrequency = getVariantFrequency(annotation);
            if (variantFrequency < minimumVariantFrequency) {
                String currentSequence = document.getCharSequence().subSequence(getMinIndex(annotation) - 1, getMaxIndex(annotation)).toString();
                annotation.setQualifier("Variant Nucleotide(s)", buildVariantString(codes,currentSequence, getVariantNucleotides(annotation), ambiguousValue));
            }
        }

        return merged;
    }

    /**
     * True only when the annotation has no "Variant Nucleotide(s)" qualifier and its Change
     * qualifier reads "no change" in any case. Annotations that have neither later fail in
     * getVariantNucleotides.
     */
    private static boolean isUnchangedVariant(SequenceAnnotation annotation) {
        for (SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
            if (qualifier.getName().equals("Variant Nucleotide(s)")) {
                return false;
            }
        }
        if("no change".equalsIgnoreCase(annotation.getQualifierValue("Change"))) {
            return true;
        }
        return false;
    }

    private static String getVariantNucleotides(SequenceAnnotation annotation) throws DocumentOperationException {
        return getRequiredQualifier(annotation, "Variant Nucleotide(s)");
    }

    /**
     * Returns the value of the first qualifier with that exact name, or throws with the annotation
     * in the message.
     */
    private static String getRequiredQualifier(SequenceAnnotation annotation, String qualifierName) throws DocumentOperationException {
        for (SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
            if (qualifier.getName().equals(qualifierName)) {
                return qualifier.getValue();
            }
        }
        throw new DocumentOperationException("Can't find " + qualifierName + " in annotation: " + annotation);
    }

    /**
     * Reads the last frequency after any "-> " and drops a trailing "%", so "12.5% -> 40%" gives
     * 40.0. If that does not parse, it falls back to 100 divided by "Number of alleles", so 4
     * alleles give 25.0.
     */
    private static double getVariantFrequency(SequenceAnnotation sequenceAnnotation) throws DocumentOperationException {
        String frequencyString = sequenceAnnotation.getQualifierValue("Variant Frequency");
        if (frequencyString.length() > 0) {
            int arrowIndex = frequencyString.indexOf("-> ");
            if (arrowIndex >= 0) {
                frequencyString = frequencyString.substring(arrowIndex + 3);
            }

            if (frequencyString.endsWith("%")) {
                frequencyString = frequencyString.substring(0, frequencyString.length() - 1);
            }

            try {
                return Double.parseDouble(frequencyString);
            } catch (NumberFormatException e) {
                //do nothing - we are trying again below...
            }
        }

        String allelesString = sequenceAnnotation.getQualifierValue("Number of alleles");
        if (allelesString.length() > 0) {
            try {
                int allelesCount = Integer.parseInt(allelesString);
                if (allelesCount > 0) {
                    return 100.0 / allelesCount;
                }
            } catch (NumberFormatException e) {
                //do nothing - falls through to the error below
            }
        }

        throw new DocumentOperationException("Can't find variant frequency for " + sequenceAnnotation);
    }

    private static int getMinIndex(SequenceAnnotation sequenceAnnotation) {
        int min = Integer.MAX_VALUE;
        for (SequenceAnnotationInterval interval : sequenceAnnotation.getIntervals()) {
            min = Math.min(min, interval.getMinimumIndex());
        }
        return min;
    }

    private static int getMaxIndex(SequenceAnnotation sequenceAnnotation) {
        int max = Integer.MIN_VALUE;
        for (SequenceAnnotationInterval interval : sequenceAnnotation.getIntervals()) {
            max = Math.max(max, interval.getMaximumIndex());
        }
        return max;
    }

    // Combines two variant strings base by base into ambiguity codes; differing parts of unequal length become ambiguousValue
    private static String buildVariantString(h codes, String seq1, String seq2, char ambiguousValue) {

        // Example: "ACGT" against "AT" keeps the prefix "A", then keeps the suffix "T" of "CGT"
        // versus "T", and leaves "CG" against "". That gives "A", two copies of ambiguousValue,
        // and "T". Every recursive call works on shorter strings, so the recursion ends.
        if (seq1.length() != seq2.length()) {
            String commonPrefix = commonPrefix(seq1, seq2);
            if (commonPrefix.length() > 0) {
                return commonPrefix + buildVariantString(codes, seq1.substring(commonPrefix.length()), seq2.substring(commonPrefix.length()), ambiguousValue);
            }
            String commonSuffix = commonSuffix(seq1, seq2);
            if (commonSuffix.length() > 0) {
                return buildVariantString(codes, seq1.substring(0, seq1.length() - commonSuffix.length()), seq2.substring(0, seq2.length() - commonSuffix.length()), ambiguousValue) + commonSuffix;
            }

            // With no shared prefix or suffix, the whole differing region becomes ambiguousValue,
            // as long as the longer input.
            int outputLength = Math.max(seq1.length(), seq2.length());
            return CharSequenceUtilities.repeatedCharSequence(ambiguousValue + "", outputLength).toString();
        }

        StringBuilder finalRightSeqPart = new StringBuilder();
        // Equal lengths are combined position by position through codes.
        for (int i = 0; i < seq1.length(); i++) {
            finalRightSeqPart.append(codes.a(seq1.charAt(i), seq2.charAt(i)).getCode());
        }
        return finalRightSeqPart.toString();
    }

    /**
     * Walks forward until the first mismatch or the end of the shorter string, and returns that
     * prefix taken from str1.
     */
    private static String commonPrefix(String str1, String str2) {
        int pos = 0;
        while (pos < str1.length() && pos < str2.length()) {
            if (str1.charAt(pos) != str2.charAt(pos)) {
                break;
            }
            pos++;
        }

        return str1.substring(0, pos);
    }

    /**
     * Same as commonPrefix but compares from the ends, and returns the suffix taken from str1.
     */
    private static String commonSuffix(String str1, String str2) {
        int pos = 0;
        while (pos < str1.length() && pos < str2.length()) {
            if (str1.charAt(str1.length() - 1 - pos) != str2.charAt(str2.length() - 1 - pos)) {
                break;
            }
            pos++;
        }

        return str1.substring(str1.length() - pos);
    }

    /**
     * Creates a Polymorphism annotation named after its variant text, with one undirected interval
     * min..max. It copies annotationToLeft's frequency when it is the only source, and sums both
     * frequencies when both sources are given.
     */
    private static SequenceAnnotation createVariantAnnotation(int min, int max, String newStr, SequenceAnnotation annotationToLeft, SequenceAnnotation annotationToRight) throws DocumentOperationException {
        SequenceAnnotation newAnnotation;

        newAnnotation = new SequenceAnnotation(newStr, "Polymorphism");
        newAnnotation.addInterval(new SequenceAnnotationInterval(min, max, SequenceAnnotationInterval.Direction.none));
        newAnnotation.addQualifier("Variant Nucleotide(s)", newStr);
        if (annotationToLeft != null) {
            if (annotationToRight == null) {
                newAnnotation.addQualifier("Variant Frequency", getVariantFrequency(annotationToLeft) + "%");
            } else {
                combineFrequencies(annotationToLeft, annotationToRight, newAnnotation);
            }
        }
        return newAnnotation;
    }

    /**
     * The frequencies are added with no cap, and the result is stored as the number followed by
     * "%".
     */
    private static void combineFrequencies(SequenceAnnotation annotationToLeft, SequenceAnnotation annotationToRight, SequenceAnnotation newAnnotation) throws DocumentOperationException {
        double freqSum = getVariantFrequency(annotationToLeft) + getVariantFrequency(annotationToRight);
        newAnnotation.setQualifier("Variant Frequency", freqSum + "%");
    }

    /**
     * Needs both equal interval lists and identical variant text.
     */
    private static boolean hasSameVariant(SequenceAnnotation annotation1, SequenceAnnotation annotation2) throws DocumentOperationException {
        return annotation1.getIntervals().equals(annotation2.getIntervals()) && getVariantNucleotides(annotation1).equals(getVariantNucleotides(annotation2));
    }

    /**
     * Compares the CDS Position qualifier values of the two annotations as strings.
     */
    private static boolean differsInCdsPosition(SequenceAnnotation annotation1, SequenceAnnotation annotation2) throws DocumentOperationException {

        return !annotation1.getQualifierValue("CDS Position").equals(annotation2.getQualifierValue("CDS Position"));
    }

    /**
     * Moves annotations into variant coordinates in two steps. First it inserts the gaps of the
     * gapped reference string, then it removes the gaps of the gapped variant string. Example:
     * with "AC--GT" against "ACTTGT", an annotation on reference base 3 (G) ends on variant base
     * 5.
     */
    private static DefaultNucleotideSequence buildSequenceWithGaps(SequenceDocument sequence, StringBuilder originalGappedSequenceString, StringBuilder mutatedGappedSequenceString, ProgressListener progressListener, SequenceCharSequence newSequence, String trackName, boolean doAdjustAnnotations) throws DocumentOperationException {
        // Generate extractedGaps info, adjusted to the originalGappedSequenceString
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, 5);

        progress.beginSubtask();
        SequenceGapInformation originalGappedSequenceStringGapInfo = new SequenceGapInformation(originalGappedSequenceString, progress);
        progress.beginSubtask();
        SequenceGapInformation gappedConsensusGapInfo = new SequenceGapInformation(mutatedGappedSequenceString, progress);

        if (progress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }

        progress.beginSubtask();


        // newSequence already holds the spliced bases; the adjustments below only add annotations
        // and tracks.
        DefaultNucleotideSequence newDoc = new DefaultNucleotideSequence(sequence.getName(), newSequence);

        // Only standalone output keeps the reference's own annotations, except "extracted region"
        // annotations.
        if(doAdjustAnnotations) {
            List<SequenceAnnotation> oldAnnotationsWithGaps = new ArrayList<SequenceAnnotation>();
            for (SequenceAnnotation annotation : sequence.getSequenceAnnotations()) {
                if (annotation.getType().equals("extracted region")) {
                    continue;
                }
                oldAnnotationsWithGaps.add(annotation);
            }
            List<SequenceAnnotation> updatedAnnotations = gappedConsensusGapInfo.adjustAnnotationsForGapRemoval(originalGappedSequenceStringGapInfo.adjustAnnotationsForGapInsertion(oldAnnotationsWithGaps));

            newDoc.setAnnotations(updatedAnnotations);
        }

        SequenceTrack.Manager oldTrackManager = SequenceTrack.getTrackManager(sequence);

        progress.beginSubtask();
        if (oldTrackManager != null) {
            SequenceTrack.Manager newTrackManager = newDoc.getTrackManager(false);

            List<SequenceTrack> tracks = oldTrackManager.getTracks();

            for (int i = 0; i < tracks.size(); i++) {
                SequenceTrack sequenceTrack;
                if (progress.setProgress(i, tracks.size())) {
                    throw new DocumentOperationException.Canceled();
                }
                sequenceTrack = tracks.get(i);
                boolean isVariantTrack = isVariantTrack(sequenceTrack);
                // In alignment mode, tracks that are not variant tracks are skipped.
                if (!(doAdjustAnnotations || isVariantTrack)) {
                    continue;
                }
                // Only the variant track being applied is carried over, and other variant tracks
                // are dropped from this result.
                if(isVariantTrack && !sequenceTrack.getName().equals(trackName)) {
                    continue;
                }
                SequenceTrack newTrack = sequenceTrack.createCopyWithoutAnnotations();
                List<SequenceAnnotation> newAnnotations = sequenceTrack.getSequenceAnnotations(ProgressListener.EMPTY);
                newAnnotations = gappedConsensusGapInfo.adjustAnnotationsForGapRemoval(originalGappedSequenceStringGapInfo.adjustAnnotationsForGapInsertion(newAnnotations));
                if(isVariantTrack) {
                    for (SequenceAnnotation annotation : newAnnotations) {
                        List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
                        if (!isUnchangedVariant(annotation)) {
                            int variantLength = getVariantNucleotides(annotation).length();
                            // A variant whose length differs from its "Reference Nucleotide(s)"
                            // becomes one interval starting at its earliest index and spanning the
                            // variant's length. For example, reference "CG" replaced by "T" at 2
                            // becomes 2..2.
                            boolean isFrameshift = variantLength != getRequiredQualifier(annotation, "Reference Nucleotide(s)").length();
                            if (isFrameshift && annotation.getNumberOfIntervals() > 0) {
                                int start = Integer.MAX_VALUE;
                                for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                                    start = Math.min(start, interval.getMinimumIndex());
                                }
                                intervals.add(new SequenceAnnotationInterval(start, start + variantLength - 1, SequenceAnnotationInterval.Direction.none));
                            }
                        }
                        // Variants of unchanged length keep their intervals, and every interval is
                        // rewritten as undirected.
                        if (intervals.isEmpty()) {
                            for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                                intervals.add(new SequenceAnnotationInterval(interval.getMinimumIndex(), interval.getMaximumIndex(), SequenceAnnotationInterval.Direction.none));
                            }
                        }
                        annotation.setIntervals(intervals);
                    }
                }
                newTrack.setAnnotations(newAnnotations);
                newTrackManager.addTrack(newTrack);
            }
        }
        progress.beginSubtask();
        // Passes the finished document through removeGaps and casts the returned sequence to
        // DefaultNucleotideSequence.
        DefaultNucleotideSequence removedGaps = (DefaultNucleotideSequence) SequenceExtractionUtilities.removeGaps(newDoc);
        return removedGaps;
    }

    /**
     * Gives a run of lengthDiff '-' characters, used to pad the gapped strings.
     */
    private static CharSequence repeatGap(int lengthDiff) {
        return CharSequenceUtilities.repeatedCharSequence("-", lengthDiff);
    }
}

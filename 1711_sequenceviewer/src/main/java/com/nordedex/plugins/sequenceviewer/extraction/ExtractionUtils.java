/*
 * Static helpers used by extraction. They convert zero-based Intervals to one-based annotation
 * intervals, wrapping them on circular sequences, and check sequence text for gap-only ranges.
 * Others find a common document name, resolve a translation frame from codon_start on full-length
 * CDS or ORF annotations, and make sure an annotation is present in a document. The rest decide
 * whether two selected annotations are a cut-site or primer pair bounding the selected interval.
 * Cut-site pairing calls hasCutSiteMatch, which runs the recognition site's regex patterns over
 * the sequence text to reject selections that contain a further site. The only shared state is the
 * constant sentinel frame option.
 */
package com.nordedex.plugins.sequenceviewer.extraction;

import com.nordedex.geneious.common.TranslationOptions.FrameOptionValue;
import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.CutSiteDefinition;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.cloning.CutSiteUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions;
import com.nordedex.utilities.IntList;
import com.google.common.collect.Iterables;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jebl.util.ProgressListener;

public class ExtractionUtils {

    private ExtractionUtils() {
    }

    /**
     * toAnnotationInterval returns null for an interval lying past the end of a linear sequence,
     * and those results are added to a NullIgnoringList.
     */
    public static List<SequenceAnnotationInterval> toAnnotationIntervals(List<Interval> intervals, int docLength, boolean isCircular) {
        List<SequenceAnnotationInterval> res = new NullIgnoringList<SequenceAnnotationInterval>();
        for (Interval interval : intervals) {
            res.add(toAnnotationInterval(interval, docLength, isCircular));
        }
        return res;
    }

    /**
     * Convert a zero-based Interval to a one-based interval.
     *
     * @param interval    Zero-based interval to convert. May be off end, for circular sequences only.
     * @param docLength   length of the sequence. Bounds are checked with this value.
     * @param isCircular  is the sequence circular? If false, bounds are checked with docLength.
     * @return  Converted one-based interval, with the direction of the original interval. Null if the interval occurs past the last character of a non-circular sequence.
     */
    public static SequenceAnnotationInterval toAnnotationInterval(Interval interval, int docLength, boolean isCircular) {
        // Direction is rightToLeft only when from is greater than toInclusive; a single-position
        // interval counts as leftToRight.
        SequenceAnnotationInterval.Direction dir =
                interval.getFrom() > interval.getToInclusive() ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight;
        if(interval.getMin() >= docLength) {
            if (isCircular) {
                // interval occurs wholly beyond sequence, for a circular sequence
                // translate it to start in standard sequence coordinates.
                int mod = interval.getMin() % docLength;
                int currentDifference = interval.getMin() - mod;
                interval = new Interval(mod, interval.getMaxExclusive() - currentDifference);
            } else {
                return null;
            }
        }
        int maxExclusive = interval.getMaxExclusive();
        // Linear sequences have the end clamped to docLength; circular sequences keep an end past
        // the length, so an interval can still run over the origin.
        if(!isCircular && maxExclusive > docLength) {
            maxExclusive = (int)docLength;
        }
        // A zero-based half-open range [0, 10) becomes the one-based interval 1..10.
        return new SequenceAnnotationInterval(
                interval.getMin()+1,        // translate 0-based to 1-based interval coordinates
                maxExclusive,               // note the off-by-1 difference in SequenceAnnotationInterval - it uses Interval's 0-based inclusive 'to' coordinate
                dir);
    }

    /**
     * Returns null for a null annotation. With preferProduct it returns the value of the first
     * qualifier named exactly "product", falling back to the annotation name when there is none.
     */
    public static String getNameOrProduct(SequenceAnnotation annotation, boolean preferProduct) {
        if(annotation == null) {
            return null;
        }
        String name = annotation.getName();
        if(preferProduct) {
            for(SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
                if(qualifier.getName().equals("product")) {
                    return qualifier.getValue();
                }
            }
        }
        return name;
    }

    /**
     * Returns true if the interval has only gaps outside it.
     */
    public static boolean isOnlyGapsOutside(Interval interval, CharSequence seqChars) {
        // Both the part before the interval, [0, min), and the part after it, [maxExclusive,
        // length), must be gap-only.
        return isGapRange(0, interval.getMin(), seqChars) && isGapRange(interval.getMaxExclusive(), seqChars.length(), seqChars);
    }

    /**
     * Returns true if there are only gaps between the start and end.
     */
    public static boolean isGapRange(int start, int end, CharSequence seqChars) {
        int min = start;
        // For a SequenceCharSequence, the scan is narrowed past the known leading and trailing gap
        // runs, so those characters are not read one by one. For example, a range 0..10 with 4
        // leading gaps is scanned from 4.
        if(seqChars instanceof SequenceCharSequence) {
            SequenceCharSequence seqChars1 = (SequenceCharSequence) seqChars;
            min = Math.max(min, seqChars1.getLeadingGapsLength());
            end = Math.min(end, seqChars1.getTrailingGapsStartIndex());
        }
        // Both bounds are clamped to the text length, and an empty or inverted range returns true.
        min = Math.min(seqChars.length(), min);
        end = Math.min(seqChars.length(), end);
        for(int i = min; i < end; i++) {
            if(seqChars.charAt(i) != '-') {
                return false;
            }
        }
        return true;
    }

    /**
     * Walks positions in order and compares documents by identity. It returns the first document's
     * name at once when the lookup has a single source, null as soon as a different document
     * appears, and null when there are no positions.
     */
    public static String getCommonDocumentName(DocumentLookup lookup, SelectedRegions.RegionPositions positions) {
        AnnotatedPluginDocument commonMatching = null;
        IntList matches = positions.getPositions();
        for (int i = 0; i < matches.size(); i++) {
            AnnotatedPluginDocument doc = lookup.getDocument(matches.get(i));
            if (commonMatching == null) {
                commonMatching = doc;
                if (lookup.isSingleSource()) {
                    return commonMatching.getName();
                }
            } else if (doc != commonMatching) {
                return null;
            }
        }
        return commonMatching == null ? null : commonMatching.getName();
    }

    /**
     * Shows a message if only some of the sequences have a codon start.
     *
     * @param saveGlobalOption if true, the message is shown when only some of the sequences have a codon start
     * @return the frame option value found in the sequences, null if none is found, or
     * {@link FrameOptionValue#BY_ANNOTATION} if there is no consistent option
     */
    public static FrameOptionValue resolveFrameOption(SequenceViewerManager viewer, boolean saveGlobalOption) {
        // Returns null at once if any sequence lacks a full-length CDS or ORF annotation.
        // Sequences whose full-length annotations give the sentinel count as having no frame.
        // Distinct frames are collected by key, and the result is the single frame only when every
        // sequence agrees on it; otherwise it is BY_ANNOTATION. For example, with three sequences
        // where two give frame X and one gives the sentinel, the map holds one entry but the set
        // is inconsistent, so BY_ANNOTATION is returned.
        Map<String, FrameOptionValue> map = new HashMap<String, FrameOptionValue>();
        int sequencesWithOption = 0;
        for (int i = 0; i < viewer.getSequenceCount(true); i++) {
            FrameOptionValue value = findCodingFrameOption(viewer.getSequence(i), false);
            if (value == null) {
                return null;
            } else if (value != noFrameOption) {
                map.put(value.getKey(), value);
                sequencesWithOption++;
            }
        }
        // Inconsistent means at least one sequence has a frame but not all do; the message is
        // shown only then, and only when saveGlobalOption is set outside tests and headless runs.
        boolean inconsistent = sequencesWithOption >= 1 && sequencesWithOption != viewer.getSequenceCount(true);
        if (inconsistent && saveGlobalOption && !TestGeneious.isRunningTest() && !Geneious.isHeadless()) {
            Dialogs.showMessageDialog(
                    "<html><b>Only some sequences are annotated with <tt>codon_start</tt> properties.</b>" +
                            "<br><br>You are attempting to translate sequences in a list. Some (but not all) sequences contain full-length " +
                            "annotations with <tt>codon_start</tt> properties to specify where the first codon begins. If you select the " +
                            "\"By annotation\" translation frame, the annotated <tt>codon_start</tt> will be used if available, " +
                            "but other sequences will be translated beginning with the first base.</html>",
                    "Codon Start Found for Some Sequences", null, Dialogs.DialogIcon.INFORMATION
            );
        }
        // The sentinel is never put in the map, so it is never returned from this method.
        return map.isEmpty() ? null : (map.size() == 1 && !inconsistent ? Iterables.getOnlyElement(map.entrySet()).getValue() : FrameOptionValue.BY_ANNOTATION);
    }

    public static FrameOptionValue getFrameOption(SequenceDocument document) {
        // With frameRequired true, a document with full-length annotations but no codon start
        // gives null rather than the sentinel.
        return findCodingFrameOption(document, true);
    }

    /**
     * Compared by identity to mark full-length annotations without a codon start.
     */
    private static final FrameOptionValue noFrameOption = new FrameOptionValue("none", "none", "");

    /**
     * @param frameRequired if false, {@link #noFrameOption} is returned instead of null when full-length annotations
     *                      (such as CDS or ORF) are found, but none of them has a codon start
     * @return the frame given by the codon start of a full-length CDS or ORF annotation, otherwise as described for frameRequired
     */
    private static FrameOptionValue findCodingFrameOption(SequenceDocument document, boolean frameRequired) {
        // CDS annotations are searched before ORF, and the first covering annotation with a codon
        // start decides the frame. Covering means a first one-based index of at most 1 and a last
        // index of at least the sequence length.
        boolean foundFullLengthAnnotation = false;
        for (String type : Arrays.asList("CDS", "ORF")) {
            for (SequenceAnnotation annotation : SequenceUtilities.getAnnotationsOfType(document, type, true)) {
                int codonStart = annotation.getCodonStart();
                boolean covers = ExtractionUtils.getFirstIndex(annotation) <= 1 &&
                        ExtractionUtils.getLastIndex(annotation) >= document.getSequenceLength();
                foundFullLengthAnnotation |= covers;
                // A codon start of -1 means none is set. The frame list depends on whether all
                // intervals point left, and the one-based codon start indexes it, so codon start 2
                // picks the second option.
                if (codonStart != -1 && covers) {
                    List<FrameOptionValue> options = FrameOptionValue.getFrameOptions(annotation.getIntervals().stream().allMatch(i -> i.getDirection().isDirectedLeft()));
                    return options.get(codonStart - 1);
                }
            }
        }
        if(foundFullLengthAnnotation && !frameRequired) {
            return noFrameOption;
        }
        return null;
    }


    /**
     * Smallest one-based start over all intervals. The MAX_VALUE fallback makes an annotation with
     * no intervals fail the "starts at or before 1" test.
     */
    private static int getFirstIndex(SequenceAnnotation annotation) {
        OptionalInt min = annotation.getIntervals().stream().mapToInt(SequenceAnnotationInterval::getMinimumIndex).min();
        if (min.isPresent()) {
            return min.getAsInt();
        }

        // Only reached when the annotation has no intervals
        return Integer.MAX_VALUE;
    }

    /**
     * Largest one-based end over all intervals. The MIN_VALUE fallback makes an annotation with no
     * intervals fail the "reaches the sequence end" test.
     */
    private static int getLastIndex(SequenceAnnotation annotation) {
        OptionalInt min = annotation.getIntervals().stream().mapToInt(SequenceAnnotationInterval::getMaximumIndex).max();
        if (min.isPresent()) {
            return min.getAsInt();
        }
        // Only reached when the annotation has no intervals
        return Integer.MIN_VALUE;
    }

    /**
     * Returns the document itself when the annotation is in its annotation list or in any track
     * holding annotations of that type. Otherwise it returns an editable copy with the annotation
     * added, leaving the given document untouched.
     */
    public static SequenceDocument ensureAnnotationInDocument(SequenceDocument doc, SequenceAnnotation annotation) {
        List<SequenceAnnotation> annos = doc.getSequenceAnnotations();
        if (annos.contains(annotation) ){
            return doc;
        }
        SequenceTrack.Manager manager = SequenceTrack.getTrackManager(doc);

        if (manager != null) {
            for (SequenceTrack track : manager.getTracks()) {
                // Tracks with no annotations of this type are skipped without loading their
                // annotations.
                if (track.getSequenceAnnotationTypeCount(annotation.getType()) > 0) {
                    List<SequenceAnnotation> annosInTrack = track.getSequenceAnnotations(ProgressListener.EMPTY);
                    if (annosInTrack.contains(annotation)) {
                        return doc;
                    }
                }
            }
        }

        // The annotation is not in the document, so it is added to an editable copy of the document
        DefaultSequenceDocument copy = SequenceUtilities.createSequenceCopyEditable(doc);
        copy.addSequenceAnnotation(annotation);
        return copy;
    }

    public static SequenceAnnotation adjustForGapRemoval(SequenceDocument sequence,
                                                         SequenceAnnotation ann) {
        // The single annotation is wrapped in a list for the batch utility, and the first adjusted
        // result is returned.
        return ((SequenceAnnotation)SequenceExtractionUtilities.adjustAnnotationsForGapRemoval(sequence, Collections.singletonList(ann)).get(0));
    }

    public static boolean canExtractDirectly(ExtractType type, SequenceViewerManager viewer, SelectedRegions regions) {
        // Direct extraction needs all three: plain extract, regions covering the whole sequence,
        // and a single sequence.
        return regions.coversWholeSequence(viewer) && type == ExtractType.extract && viewer.isSingleSequence(true);
    }

    public static boolean containsOnlyIndex(IntList matches, int index) {
        // True only for exactly two entries, -1 and the index, in either order; for example [-1,
        // 3] and [3, -1] match index 3, while [3, 3] does not.
        return matches.size() == 2 && matches.contains(-1) && (matches.get(0) == -1 ? matches.get(1) == index : matches.get(0) == index);
    }

    /**
     * An empty list returns true.
     */
    public static boolean allRightToLeft(List<SequenceAnnotationInterval> intervals) {
        for (SequenceAnnotationInterval interval : intervals) {
            if (interval.getDirection() != SequenceAnnotationInterval.Direction.rightToLeft) {
                return false;
            }
        }
        return true;
    }

    /**
     * Needs exactly two selected wrappers, both cut sites, and one non-empty selected interval. A
     * single-interval wrapper becomes the left end when the selection starts right after its cut
     * index. It becomes the right end when the selection ends at its cut index plus the repeat
     * offset. Returns [left, right] when both are found, otherwise an empty list.
     */
    public static List<SequenceAnnotationWrapper> findCutSitePair (SequenceViewerManager viewer, SelectedRegions.SingleSelection selection, boolean allowNonCutSiteMatches) {
        List<SequenceAnnotationWrapper> selectedWrappers = viewer.annotationSelection.getSelectedWrappers();

        if (selectedWrappers.size() != 2 || !selectedWrappers.stream().allMatch(SequenceAnnotationWrapper::isCutSite)) {
            return Collections.emptyList();
        }

        int positionNumber = selection.getPosition();
        List<Interval> intervals = selection.getIntervals();
        if (intervals.size() != 1 || intervals.get(0).getLength() == 0) {
            return Collections.emptyList();
        }
        SequenceAnnotationInterval selectedInterval = new SequenceAnnotationInterval(intervals.get(0));
        SequenceAnnotationWrapper left = null, right = null;
        // When the circular repeat is shown and the selection ends past the first copy, right cut
        // indexes are shifted by one sequence length. For example, with length 1000, a cut at 50
        // matches a selection ending at 1050.
        boolean isOnSecondRepeatUnit = viewer.isCircularRepeatShown() && selectedInterval.getMaximumIndex() > viewer.sequences.getLength(0);

        for(SequenceAnnotationWrapper wrapper : selectedWrappers) {
            if (wrapper.getNumberOfIntervals() != 1) {
                continue;
            }

            // wrappers with a further cut site match inside the selection are skipped
            if (allowNonCutSiteMatches || !hasCutSiteMatch(wrapper.getSequenceAnnotation(), selectedInterval.getMinimumIndex() - 1, selectedInterval.getMaximumIndex(), viewer, positionNumber)) {

                try {
                    CutSiteDefinition cutSiteSelector = CutSiteUtilities.getCutSite(wrapper.getSequenceAnnotation());
                    CutPosition position = (CutPosition) cutSiteSelector.getCutPositions().get(0);

                    int offset = isOnSecondRepeatUnit ? viewer.sequences.getLength(0) : 0;
                    int leftCutIndex = cutPositionIndex(wrapper.getInterval(0), position);
                    int rightCutIndex = leftCutIndex + offset;

                    // The else-if lets one wrapper fill only one end, and the loop stops once both
                    // ends are set.
                    if (selectedInterval.getMinimumIndex() == leftCutIndex + 1) {
                        left = wrapper;
                        if (right != null) {
                            break;
                        }
                    } else if (selectedInterval.getMaximumIndex() == rightCutIndex) {
                        right = wrapper;
                        if (left != null) {
                            break;
                        }
                    }
                } catch (DocumentOperationException e) {
                    // A wrapper whose cut site cannot be read is logged and left unpaired.
                    Logs.info(e.getMessage());
                }
            }
        }

        if (left == null || right == null) {
            return Collections.emptyList();
        } else {
            return Arrays.asList(left, right);
        }
    }

    /**
     * A left-directed site counts backwardIndex back from its maximum, so max 20 with
     * backwardIndex 3 gives 17. Otherwise forwardIndex counts on from its minimum, so min 10 with
     * forwardIndex 3 gives 12.
     */
    private static int cutPositionIndex(SequenceAnnotationInterval interval, CutPosition position) {
        if (interval.getDirection().isDirectedLeft()) {
            return interval.getMaximumIndex() - position.backwardIndex;
        } else {
            return interval.getMinimumIndex() + position.forwardIndex - 1;
        }
    }

    /**
     * Returns true when the site's forward pattern matches at a start in [leftIndex, rightIndex]
     * that is not ignored. Failing that, the reverse pattern is tried the same way, except for
     * palindromic sites. Returns false when the cut site cannot be read from the annotation.
     */
    public static boolean hasCutSiteMatch(SequenceAnnotation annotation, int leftIndex, int rightIndex, SequenceViewerManager viewer, int positionNumber) {

        int seqLength = viewer.sequences.getLength(positionNumber);
        final CutSiteDefinition cutSiteSelector;
        try {
            cutSiteSelector = CutSiteUtilities.getCutSite(annotation);
        } catch (DocumentOperationException e) {
            Logs.info(e.getMessage());
            return false;
        }
        String sequenceToMatch;

        // For a circular sequence with rightIndex at or past its length, the residues are followed
        // by their wrapped prefix. For example, length 100 and rightIndex 120 give the 100
        // residues plus the first 20. Otherwise the text is cut off at rightIndex.
        if (viewer.isCircular(positionNumber) && rightIndex >= seqLength) { //for circular with a cut position on 2nd repeat unit, we need to superimpose the sequence for searching
            String sequence = viewer.sequences.getResidues(positionNumber).toUpperCase();
            sequenceToMatch = sequence + sequence.substring(0, rightIndex - seqLength);
        } else {
            sequenceToMatch = viewer.sequences.getCharSequence(positionNumber).subSequence(0, rightIndex).toString().toUpperCase();
        }

        Set<Integer> forwardIgnorePositions = new HashSet<Integer>();
        Set<Integer> reverseIgnorePositions = new HashSet<Integer>();
        SequenceAnnotationInterval interval = annotation.getInterval();
        // The ignored starts come from the first cut position and the site interval's length. They
        // place the recognition site so that it cuts at leftIndex or rightIndex, so the sites
        // bounding the selection themselves are not counted as further matches.
        reverseIgnorePositions.add((((CutPosition) cutSiteSelector.getCutPositions().get(0)).backwardIndex + leftIndex - interval.getLength())); //to stop match at leftmost part
        reverseIgnorePositions.add((((CutPosition) cutSiteSelector.getCutPositions().get(0)).backwardIndex + rightIndex - interval.getLength())); //to prevent match beginning at the cut site (unless cutting within the sequence itself)
        forwardIgnorePositions.add(rightIndex - ((CutPosition) cutSiteSelector.getCutPositions().get(0)).forwardIndex); //to stop match at rightmost part
        forwardIgnorePositions.add(leftIndex - ((CutPosition) cutSiteSelector.getCutPositions().get(0)).forwardIndex); //to prevent match beginning at the cut site (unless cutting within the sequence itself)
        if(!findMatchOutside(cutSiteSelector.getRecognitionSite().getForwardPattern(), leftIndex, rightIndex+1, sequenceToMatch, forwardIgnorePositions)) {
            // Palindromic sites skip the reverse search, since the forward pattern already finds
            // them on both strands.
            if (cutSiteSelector.getRecognitionSite().isPalindromic() || !findMatchOutside(cutSiteSelector.getRecognitionSite().getReversePattern(), leftIndex, rightIndex + 1, sequenceToMatch, reverseIgnorePositions)) {
                return false;
            }
        }

        return true;

    }

    /**
     * Finds regex matches starting from start and returns true at the first whose start is below
     * end and not in the ignore set. After an ignored match it restarts one past that match's
     * start, so overlapping matches are still found.
     */
    private static boolean findMatchOutside(String pattern, int start, int end, String sequence, Set<Integer> startPositionsToIgnore) {
        Matcher floatingReverseComplementMatcher = Pattern.compile(pattern).matcher(sequence);
        while (floatingReverseComplementMatcher.find(start) && floatingReverseComplementMatcher.start() < end) {
            int matchStart = floatingReverseComplementMatcher.start();
            if (!startPositionsToIgnore.contains(matchStart)) {
                return true;
            }
            start = matchStart + 1;
        }
        return false;
    }

    /**
     * Needs exactly two selected primer wrappers and at most one selected interval. The start is a
     * right-directed single-interval primer whose minimum equals the selection's minimum. The end
     * is a left-directed one whose maximum, plus the repeat offset, equals the selection's
     * maximum. Returns [start, end] or an empty list.
     */
    public static List<SequenceAnnotationWrapper> findEndToEndPair(SequenceViewerManager viewer, SelectedRegions.SingleSelection selection) {
        List<SequenceAnnotationWrapper> selectedWrappers = viewer.annotationSelection.getSelectedWrappers();
        if (selectedWrappers.size() != 2 || !selectedWrappers.stream().allMatch(SequenceAnnotationWrapper::isPrimer)) {
            return Collections.emptyList();
        }
        List<Interval> intervals = selection.getIntervals();
        if (intervals.size() > 1) {
            return Collections.emptyList();
        }
        SequenceAnnotationInterval selectedInterval = new SequenceAnnotationInterval(intervals.get(0));
        SequenceAnnotationWrapper start = null, end = null;

        if(selectedWrappers.size() != 2) {
            return Collections.emptyList();
        }
        boolean isOnSecondRepeatUnit = viewer.isCircularRepeatShown() && selectedInterval.getMaximumIndex() > viewer.sequences.getLength(0);
        for(SequenceAnnotationWrapper wrapper : selectedWrappers) {
            if (wrapper.getNumberOfIntervals() != 1) {
                continue;
            }

            int offset = isOnSecondRepeatUnit ? viewer.sequences.getLength(0) : 0;
            int rightCutIndex = wrapper.getInterval(0).getMaximumIndex() + offset;
            if (selectedInterval.getMinimumIndex() == wrapper.getInterval(0).getMinimumIndex() && wrapper.getAnnotationDirection().isDirectedRight())
            {
                start = wrapper;
                if (end != null) {
                    break;
                }
            } else if(selectedInterval.getMaximumIndex() == rightCutIndex && wrapper.getAnnotationDirection().isDirectedLeft())
            {
                end = wrapper;
                if (start != null) {
                    break;
                }
            }
        }

        if (start == null || end == null) {
            return Collections.emptyList();
        } else {
            return Arrays.asList(start, end);
        }
    }

    /**
     * Maps region positions to documents; isSingleSource lets getCommonDocumentName return after
     * the first position.
     */
    public interface DocumentLookup {
        boolean isSingleSource();
        AnnotatedPluginDocument getDocument(int index);
    }
}

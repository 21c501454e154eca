/*
 * Static helpers for extracting regions from the sequence viewer. They convert 0-based selection
 * intervals to 1-based annotation intervals, test whether stretches of a gapped sequence hold only
 * gaps, and name the documents behind a selection or choose a translation frame for them.
 * findCommonFrameOption and findFrameOption share findFrameOptionFromAnnotations, whose private
 * noFrameOption sentinel separates "a full-length CDS/ORF without codon_start" from "no
 * full-length CDS/ORF". findCutPairs and findPairedAnnotations recognise a selection bounded
 * exactly by two cut-site or two primer annotations; findCutPairs uses isCutSiteAvailable and
 * hasUnexcludedMatch to reject enzymes that would also cut inside it. No state is kept beyond the
 * sentinel.
 */
package com.nordedex.plugins.sequenceviewer.extraction;

import com.nordedex.geneious.common.TranslationOptions;
import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.CutSite;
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
import com.nordedex.plugins.cloning.CloningUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions;
import com.nordedex.utilities.IntegerList;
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

/**
 * Utilities for the extraction functionality.
 */
public class ExtractionUtils {

    /**
     * Private constructor so the class is never instantiated; it only holds static helpers.
     */
    private ExtractionUtils() {}

    /**
     * Converts each interval with toAnnotationInterval. Intervals lying wholly past the end of a
     * linear sequence come back as null and are passed to a NullIgnoringList rather than a plain
     * list.
     */
    public static List<SequenceAnnotationInterval> toAnnotationIntervals(List<Interval> intervals,
                                                                           int sequenceLength, boolean circular) {
        List<SequenceAnnotationInterval> result = new NullIgnoringList<>();
        for(Interval interval : intervals) {
            result.add(toAnnotationInterval(interval, sequenceLength, circular));
        }
        return result;
    }

    /**
     * Maps a 0-based interval (min inclusive, maxExclusive exclusive) to a 1-based
     * SequenceAnnotationInterval whose end is maxExclusive, since a 0-based exclusive end equals
     * the 1-based inclusive end. Direction is taken from the original from/to order before any
     * shifting. Example on a linear sequence of length 100: min 20, maxExclusive 30 gives 21..30;
     * min 95, maxExclusive 110 is clamped to 96..100; a min of 100 or more gives null.
     */
    public static SequenceAnnotationInterval toAnnotationInterval(Interval interval, int sequenceLength, boolean circular) {
        SequenceAnnotationInterval.Direction direction = interval.getFrom() > interval.getToInclusive() ?
                SequenceAnnotationInterval.Direction.rightToLeft :
                SequenceAnnotationInterval.Direction.leftToRight;
        // If the interval starts past the end of the sequence then send this to the left side of the sequence.
        if((interval.getMin()) >= sequenceLength) {
            if(!circular) {
                return null;
            } else {
                // Folds a start lying past the origin back onto the sequence and moves the end by
                // the same amount. With length 100, min 105 and maxExclusive 110, offset is 5 and
                // the second argument is 110 - (105 - 5) = 10. A start of 250 is moved back by
                // 200, so any number of whole turns is removed. The end may still exceed the
                // length.
                int offset = interval.getMin() % sequenceLength;
                int newLength = interval.getMaxExclusive() - (interval.getMin() - offset);
                interval = new Interval(offset, newLength);
            }
        }
        int maxExclusive = interval.getMaxExclusive();
        // Only linear sequences are clamped; on a circular sequence an end past the length stands
        // for a region wrapping across the origin.
        if(!circular && maxExclusive > sequenceLength) {
            maxExclusive = sequenceLength;
        }
        return new SequenceAnnotationInterval(interval.getMin() + 1, maxExclusive, direction);
    }


    /**
     * Returns the annotation's name. When showProduct is set, it returns the value of the first
     * "product" qualifier instead, if there is one. A null annotation yields null.
     */
    public static String getLabel(SequenceAnnotation annotation, boolean showProduct) {
        if(annotation == null) {
            return null;
        }
        String label = annotation.getName();
        if(showProduct) {
            for(SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
                if(qualifier.getName().equals("product")) {
                    label = qualifier.getValue();
                    break;
                }
            }
        }
        return label;
    }

    /**
     * True when every character before the interval's min, and from its maxExclusive to the end of
     * the sequence, is a gap. In other words, the interval covers every non-gap residue. Empty
     * outer ranges count as gap-only.
     */
    public static boolean isOutsideGapOnly(Interval interval, CharSequence sequence) {
        return isGapOnlyBetween(0, interval.getMin(), sequence) &&
                isGapOnlyBetween(interval.getMaxExclusive(), sequence.length(), sequence);
    }

    /**
     * Checks for '-' across [start, end). For a SequenceCharSequence the range is first narrowed
     * to exclude the leading and trailing gap runs it reports, so those are not read character by
     * character. Both bounds are then clamped to the sequence length, so a range that is empty or
     * lies past the end returns true.
     */
    public static boolean isGapOnlyBetween(int start, int end, CharSequence sequence) {
        if(sequence instanceof SequenceCharSequence) {
            SequenceCharSequence gappedSequence = (SequenceCharSequence) sequence;
            start = Math.max(start, gappedSequence.getLeadingGapsLength());
            end = Math.min(end, gappedSequence.getTrailingGapsStartIndex());
        }
        start = Math.min(sequence.length(), start);
        end = Math.min(sequence.length(), end);
        for(int i = start; i < end; i++) {
            char c = sequence.charAt(i);
            if(c != Character.valueOf('-')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the name of the one document behind every index of the region set. It returns null
     * if the indices map to different documents (compared by reference) or if there are no
     * indices. When the lookup reports a single document, the first index decides the answer
     * without scanning the rest.
     */
    public static String getCommonDocumentName(DocumentLookup lookup, SelectedRegions.RegionSet regionSet) {
        AnnotatedPluginDocument doc = null;
        IntegerList indices = regionSet.getIndices();
        for (int i = 0; i < indices.size(); i++) {
            AnnotatedPluginDocument d = lookup.getDocument(indices.get(i));
            if(doc == null) {
                doc = d;
                if(lookup.isSingleDocument()) {
                    return doc.getName();
                }
            } else if(d != doc) {
                return null;
            }
        }
        return doc == null ? null : doc.getName();
    }

    /**
     * Picks one translation frame for all sequences in the viewer. Any sequence with no
     * full-length CDS or ORF annotation makes the result null. A sequence with such an annotation
     * but no codon_start only clears all; the others add their frame, keyed by option key so equal
     * frames collapse. Example: two forward sequences both with codon_start 2 give a map of size 1
     * and that frame. Codon_start 1 and 3, or one sequence lacking codon_start, give
     * BY_ANNOTATION. If no sequence has codon_start, the map is empty and the result is null.
     */
    public static TranslationOptions.FrameOptionValue findCommonFrameOption(SequenceViewerManager viewer, boolean showDialog) {
        boolean all = true;
        Map<String, TranslationOptions.FrameOptionValue> map = new HashMap<>();
        for (int i = 0; i < viewer.getSequenceCount(true); i++) {
            TranslationOptions.FrameOptionValue option = findFrameOptionFromAnnotations(viewer.getDocument(i), false);
            if(option == null) {
                return null;
            } else if(option == noFrameOption) {
                all = false;
            } else {
                map.put(option.getKey(), option);
            }
        }
        // The notice appears only for a mixed list (at least one sequence with codon_start and at
        // least one without), and never during tests or headless runs.
        if(showDialog && !all && map.size() >= 1 && !TestGeneious.isRunningTest() && !Geneious.isHeadless()) {
            Dialogs.showMessageDialog(
                    "<html><b>Only some sequences are annotated with <tt>codon_start</tt> properties.</b><br><br>You are attempting to translate sequences in a list. Some (but not all) sequences contain full-length annotations with <tt>codon_start</tt> properties to specify where the first codon begins. If you select the \"By annotation\" translation frame, the annotated <tt>codon_start</tt> will be used if available, but other sequences will be translated beginning with the first base.</html>",
                    "Codon Start Found for Some Sequences", null, Dialogs.DialogIcon.INFORMATION);
        }
        if(map.isEmpty()) {
            return null;
        } else if(map.size() == 1 && all) {
            return Iterables.getOnlyElement(map.entrySet()).getValue();
        } else {
            return TranslationOptions.FrameOptionValue.BY_ANNOTATION;
        }
    }

    /**
     * Frame for one document from its full-length CDS/ORF codon_start. Because validate is true it
     * never returns the noFrameOption sentinel, only a frame or null.
     */
    public static TranslationOptions.FrameOptionValue findFrameOption(SequenceDocument doc) {
        return findFrameOptionFromAnnotations(doc, true);
    }

    /**
     * Sentinel for "full-length CDS/ORF present but no codon_start". It is compared by identity
     * (==) in findCommonFrameOption.
     */
    private static final TranslationOptions.FrameOptionValue noFrameOption = new TranslationOptions.FrameOptionValue(
              "none", "none", "");
    /**
     * Scans CDS annotations before ORF ones and returns the frame of the first full-length
     * annotation carrying a codon_start. Full length means its intervals reach from index 1 or
     * lower to the sequence length or beyond. The frame list is chosen by strand (reverse when
     * every interval is directed left) and indexed by codonStart - 1, so codon_start 1, 2 and 3
     * select entries 0, 1 and 2. A codonStart of -1 is treated as absent.
     */
    private static TranslationOptions.FrameOptionValue findFrameOptionFromAnnotations(SequenceDocument doc,
                                                                                      boolean validate) {
        boolean foundFullLengthAnnotation = false;
        for(String type : Arrays.asList("CDS", "ORF")) {
            for(SequenceAnnotation annotation : SequenceUtilities.getAnnotationsOfType(doc, type, true)) {
                int codonStart = annotation.getCodonStart();
                boolean fullLength = getMinIndex(annotation) <= 1 &&
                        getMaxIndex(annotation) >= doc.getSequenceLength();
                foundFullLengthAnnotation |= fullLength;
                if(codonStart != -1 && fullLength) {
                    return TranslationOptions.FrameOptionValue.getFrameValues(
                            annotation.getIntervals().stream().allMatch(
                                    i -> i.getDirection().isDirectedLeft())).get(codonStart - 1);
                }
            }
        }
        // Without validation, a full-length annotation lacking codon_start is reported through the
        // sentinel. This lets findCommonFrameOption tell it apart from having no full-length
        // annotation at all.
        if(foundFullLengthAnnotation && !validate) {
            return noFrameOption;
        }
        return null;
    }

    /**
     * Smallest interval start. With no intervals it returns Integer.MAX_VALUE, so the full-length
     * test in findFrameOptionFromAnnotations fails.
     */
    private static int getMinIndex(SequenceAnnotation annotation) {
        OptionalInt min = annotation.getIntervals().stream()
                .mapToInt(SequenceAnnotationInterval::getMinimumIndex).min();
        if(min.isPresent()) {
            return min.getAsInt();
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Largest interval end, or Integer.MIN_VALUE when there are no intervals, which likewise fails
     * the full-length test.
     */
    private static int getMaxIndex(SequenceAnnotation annotation) {
        OptionalInt max = annotation.getIntervals().stream()
                .mapToInt(SequenceAnnotationInterval::getMaximumIndex).max();
        if(max.isPresent()) {
            return max.getAsInt();
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Returns the sequence itself if the annotation is already one of its own annotations or
     * belongs to any of its annotation tracks. Otherwise it returns an editable copy with the
     * annotation added, so callers must use the returned document rather than the one passed in.
     */
    public static SequenceDocument ensureAnnotationInDocument(SequenceDocument sequence, SequenceAnnotation annotation) {
        if(sequence.getSequenceAnnotations().contains(annotation)) {
            return sequence;
        }

        SequenceTrack.Manager manager = SequenceTrack.getTrackManager(sequence);
        if(manager != null) {
            for (SequenceTrack track : manager.getTracks()) {

                // Tracks with no annotations of this type are skipped before fetching all of the
                // track's annotations.
                if (track.getSequenceAnnotationTypeCount(annotation.getType()) <= 0) continue;
                if (!track.getSequenceAnnotations(ProgressListener.EMPTY).contains(annotation)) {
                    continue;
                }

                return sequence;
            }
        }

        // The annotation we have is not conected to the sequence we are annotating. Copy the sequence and add the
        // annotation.
        DefaultSequenceDocument newSequence = SequenceUtilities.createSequenceCopyEditable(sequence);
        newSequence.addSequenceAnnotation(annotation);
        return newSequence;
    }

    /**
     * Runs the library's gap-removal adjustment on a one-element list and returns its first
     * result, the adjusted form of originalAnnotation.
     */
    public static SequenceAnnotation adjustForGapRemoval(SequenceDocument original, SequenceAnnotation originalAnnotation) {
        return SequenceExtractionUtilities.adjustAnnotationsForGapRemoval(original, Collections.singletonList(originalAnnotation)).get(0);
    }

    /**
     * Direct extraction needs all three conditions: the selection forms a single range, the type
     * is plain extract, and viewer.isFrameSupported(true) holds.
     */
    public static boolean canExtractDirectly(ExtractType type, SequenceViewerManager viewer, SelectedRegions region) {
        return region.isSingleRange(viewer) && type == ExtractType.extract && viewer.isFrameSupported(true);
    }

    /**
     * True only when indices has exactly two entries, one of them -1, and the other equals index;
     * e.g. [-1, 4] or [4, -1] with index 4. If both entries are -1, the result is whether index is
     * -1.
     */
    public static boolean isPairWith(IntegerList indices, int index) {
        if(indices.size() == 2 && indices.contains(-1)) {
            Integer otherDoc = indices.get(0);
            if(otherDoc == -1) {
                otherDoc = indices.get(1);
            }
            return otherDoc == index;
        }
        return false;
    }

    /**
     * True when every interval is directed right to left; an empty list also gives true.
     */
    public static boolean allRightToLeft(List<SequenceAnnotationInterval> intervals) {
        for (SequenceAnnotationInterval interval : intervals) {
            if(interval.getDirection() != SequenceAnnotationInterval.Direction.rightToLeft) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns [leftCut, rightCut] when two conditions hold: the viewer's annotation model has
     * exactly two cut-site annotations, and the span is one non-empty interval that starts just
     * after one enzyme's cut and ends at the other's. Otherwise it returns an empty list. Unless
     * ignoreCut is set, an enzyme that would also cut elsewhere inside the selection is skipped.
     * Annotations with more than one interval, or whose cut site cannot be read, are skipped too.
     */
    public static List<SequenceAnnotationWrapper> findCutPairs(SequenceViewerManager viewer, SelectedRegions.RegionSpan span, boolean ignoreCut) {
        List<SequenceAnnotationWrapper> wrappers = viewer.annotationModel.getAnnotationWrappers();
        if(wrappers.size() != 2 || !wrappers.stream().allMatch(SequenceAnnotationWrapper::isCutSiteAnnotation)) {
            return Collections.emptyList();
        }
        int globalSpanStart = span.getStart();
        List<Interval> localIntervals = span.getIntervals();
        if(localIntervals.size() != 1 || localIntervals.get(0).getLength() == 0) {
            return Collections.emptyList();
        }
        SequenceAnnotationInterval fullInterval = new SequenceAnnotationInterval(localIntervals.get(0));
        SequenceAnnotationWrapper leftCut = null;
        SequenceAnnotationWrapper rightCut = null;
        // The selection wraps the origin of a circular sequence when its end lies beyond the
        // length of the first sequence. In that case the right cut is matched one sequence length
        // further on.
        boolean circular = viewer.isCircular() && fullInterval.getMaximumIndex() > viewer.sequenceData.getLength(0);
        for (SequenceAnnotationWrapper wrapper : wrappers) {
            if(wrapper.getNumberOfIntervals() != 1) {
                continue;
            }
            // Skip enzymes that also match elsewhere within the region
            if(!ignoreCut && isCutSiteAvailable(wrapper.getSequenceAnnotation(),
                    fullInterval.getMinimumIndex() - 1, fullInterval.getMaximumIndex(), viewer, globalSpanStart
            )) {
                continue;
            }
            try {
                CutSite cutSite = CloningUtilities.getCutSite(wrapper.getSequenceAnnotation());
                CutPosition cutPosition = cutSite.getCutPositions().get(0);
                int cutLocation = computeCutIndex(wrapper.getInterval(0), cutPosition);
                int rightLocalIndex = cutLocation + (circular ? viewer.sequenceData.getLength(0) : 0);
                // A left cut must fall just before the first selected base: with cutLocation 10
                // the selection must start at 11. A right cut must equal the selection's last
                // index. Each wrapper is tested as a left cut first, so one wrapper fills at most
                // one side, and the loop stops once both sides are filled.
                if(fullInterval.getMinimumIndex() == cutLocation + 1) {
                    leftCut = wrapper;
                    if(rightCut != null) {
                        break;
                    }
                } else if(fullInterval.getMaximumIndex() == rightLocalIndex) {
                    rightCut = wrapper;
                    if(leftCut != null) {
                        break;
                    }
                }
            } catch (DocumentOperationException e) {
                // Ignore
                Logs.info(e.getMessage());
            }
        }

        if(leftCut == null || rightCut == null) {
            return Collections.emptyList();
        }
        return Arrays.asList(leftCut, rightCut);
    }

    /**
     * Turns a cut position into an index: forward annotations count forwardCut from the minimum
     * index, and left-directed ones count reverseCut back from the maximum. Example: a forward
     * interval starting at 10 with forwardCut 1 gives 10; a reverse interval ending at 20 with
     * reverseCut 3 gives 17.
     */
    private static int computeCutIndex(SequenceAnnotationInterval interval, CutPosition position) {
        if(interval.getDirection().isDirectedLeft()) {
            return interval.getMaximumIndex() - position.reverseCut;
        } else {
            return interval.getMinimumIndex() + position.forwardCut - 1;
        }
    }

    /**
     * Returns true if the annotation's recognition pattern matches somewhere in the range other than at the
     * excluded cut positions.
     */
    public static boolean isCutSiteAvailable(SequenceAnnotation annotation, int start, int end,
                                             SequenceViewerManager viewer, int documentStart) {

            int seqLength = viewer.sequenceData.getLength(documentStart);
            CutSite rec;
            // If the cut site cannot be read, the enzyme is reported as not matching elsewhere, so
            // findCutPairs does not skip it on this test.
            try {
                rec = CloningUtilities.getCutSite(annotation);
            } catch (DocumentOperationException e) {
                Logs.info(e.getMessage());
                return false;
            }
            String sequence;
            // When the viewer reports an overhang and the range reaches the end, the sequence is
            // extended by its own first end - seqLength characters so that matches across the
            // origin can be found; length 100 and end 104 append the first 4 bases. Otherwise only
            // the first end characters are searched.
            if(viewer.hasOverhang(documentStart) && end >= seqLength) {
                String base = viewer.sequenceData.getSequenceString(documentStart).toUpperCase();
                sequence =  base + base.substring(0, end - seqLength);
            } else {
                sequence = viewer.sequenceData.getSequenceChars(documentStart).subSequence(0, end).toString().toUpperCase();
            }

            // Match starts that correspond to this enzyme cutting exactly at start or at end are
            // excluded, so only recognition sites other than the selection's own boundary cuts
            // count. Forward starts are shifted back by forwardCut, and reverse starts by the
            // annotation length minus reverseCut.
            Set<Integer> excludedForwardMatches = new HashSet<>();
            Set<Integer> excludedBackwordMatches = new HashSet<>();
            SequenceAnnotationInterval interval = annotation.getInterval();
            excludedBackwordMatches.add(rec.getCutPositions().get(0).reverseCut + start - interval.getLength());
            excludedBackwordMatches.add(rec.getCutPositions().get(0).reverseCut + end - interval.getLength());
            excludedForwardMatches.add(end - rec.getCutPositions().get(0).forwardCut);
            excludedForwardMatches.add(start - rec.getCutPositions().get(0).forwardCut);
            // Palindromic sites read the same on both strands, so only the forward pattern is
            // searched for them; other sites also try the reverse pattern. Match starts from start
            // through end are tested, with end + 1 as the exclusive bound.
            if(!hasUnexcludedMatch(rec.getRecognitionSite().getForwardPattern(), start, end + 1, sequence, excludedForwardMatches) &&
                    !(!rec.getRecognitionSite().isPalindromic() && hasUnexcludedMatch(rec.getRecognitionSite().getReversePattern(), start, end + 1, sequence, excludedBackwordMatches))) {
                return false;
            }
        return true;
    }

    /**
     * Looks for a regex match starting in [start, end) whose start is not in excluded. After an
     * excluded hit the search resumes one character later, so overlapping matches are still found;
     * find(int) resets the matcher each time.
     */
    private static boolean hasUnexcludedMatch(String pattern, int start, int end, String sequence, Set<Integer> excluded) {
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(sequence);

        while(m.find(start) && m.start() < end) {
            if(!excluded.contains(m.start())) {
                return true;
            }
            start = m.start() + 1;
        }
        return false;
    }

    /**
     * Returns [forward, reverse] when two conditions hold: the viewer's annotation model has
     * exactly two primer annotations, and the single selected interval starts where a
     * right-directed primer starts and ends where a left-directed primer ends. Otherwise it
     * returns an empty list. Only single-interval primers count. As in findCutPairs, the reverse
     * primer's end is moved one sequence length on when the selection wraps a circular origin.
     */
    public static List<SequenceAnnotationWrapper> findPairedAnnotations(SequenceViewerManager viewer, SelectedRegions.RegionSpan span) {
        List<SequenceAnnotationWrapper> wrappers = viewer.annotationModel.getAnnotationWrappers();
        if(wrappers.size() != 2 || !wrappers.stream().allMatch(SequenceAnnotationWrapper::isPrimerAnnotation)) {
            return Collections.emptyList();
        }
        List<Interval> localIntervals = span.getIntervals();
        if(localIntervals.size() > 1 || wrappers.size() != 2) {
            return Collections.emptyList();
        }
        SequenceAnnotationInterval fullInterval = new SequenceAnnotationInterval(localIntervals.get(0));
        SequenceAnnotationWrapper forward = null;
        SequenceAnnotationWrapper reverse = null;
        boolean circular = viewer.isCircular() && fullInterval.getMaximumIndex() > viewer.sequenceData.getLength(0);
        for (SequenceAnnotationWrapper wrapper : wrappers) {
            if(wrapper.getNumberOfIntervals() != 1) {
                continue;
            }
            int rightLocalIndex = wrapper.getInterval(0).getMaximumIndex() +
                    (circular ? viewer.sequenceData.getLength(0) : 0);
            if(fullInterval.getMinimumIndex() == wrapper.getInterval(0).getMinimumIndex() &&
                    wrapper.getDirection().isDirectedRight()) {
                forward = wrapper;
                if(reverse != null) {
                    break;
                }
            } else if(fullInterval.getMaximumIndex() == rightLocalIndex && wrapper.getDirection().isDirectedLeft()) {
                reverse = wrapper;
                if(forward != null) {
                    break;
                }
            }
        }

        if(forward == null || reverse == null) {
            return Collections.emptyList();
        }
        return Arrays.asList(forward, reverse);
    }


    /**
     * Maps a region index to its document for getCommonDocumentName; isSingleDocument lets that
     * method stop at the first index.
     */
    public interface DocumentLookup {
        public boolean isSingleDocument();
        public AnnotatedPluginDocument getDocument(int i);
    }
}

/*
 * Holds stateless helpers shared by the extraction code: converting zero-based intervals to
 * one-based annotation intervals, inspecting RegionGroup lists, testing for gap-only ranges,
 * building result names, and deciding whether a selection covers whole documents. Here a region's
 * columns index documents and its rows index positions along the sequence, as coversWholeSequence
 * and RegionGroup.allOutsideGaps use them.
 */
package com.nordedex.plugins.sequenceviewer.extraction;

import com.nordedex.geneious.common.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.SequenceRegion;

public class ExtractionUtils {

    private ExtractionUtils() { }

    /**
     * Converts the given Intervals representing ranges in DNA sequences, into SequenceAnnotationIntervals
     * translating zero-index to base people numbering and handling points and circular DNA regions
     *
     * @param segments the Interval ranges to convert
     * @param sequenceLength the length of the sequence from which the ranges originate
     * @param circular true if the interval originates from a circular DNA sequence
     * @return a List of SequenceAnnotationIntervals representing the segment ranges
     */
    public static List<SequenceAnnotationInterval> toAnnotationIntervals(List<Interval> segments, int sequenceLength, boolean circular) {
        // Out-of-range intervals come back as null from toAnnotationInterval and are handed to a
        // NullIgnoringList.
        List<SequenceAnnotationInterval> result = new NullIgnoringList<SequenceAnnotationInterval>();
        for (Interval interval : segments) {
            result.add(toAnnotationInterval(interval, sequenceLength, circular));
        }
        return result;
    }

    public static SequenceAnnotationInterval toAnnotationInterval(Interval interval, int sequenceLength, boolean circular) {
        SequenceAnnotationInterval.Direction direction = SequenceAnnotationInterval.Direction.leftToRight;
        // A reversed interval (from above toInclusive) is marked rightToLeft; the bounds below
        // come from min and max, so they stay ordered.
        if (interval.getFrom() > interval.getToInclusive()) {
            direction = SequenceAnnotationInterval.Direction.rightToLeft;
        }
        // An interval starting past the end is dropped for linear sequences; for circular ones it
        // is shifted back by whole sequence lengths, e.g. length 100 with min 105 and maxExclusive
        // 110 gives 5 and 10.
        if (interval.getMin() >= sequenceLength) {
            if (!circular) return null;
            int newMin = interval.getMin() % sequenceLength;
            int offset = interval.getMin() - newMin;
            int newLength = interval.getMaxExclusive() - offset;
            interval = new Interval(newMin, newLength);
        }
        int maxExclusive = interval.getMaxExclusive();
        // Linear sequences clip the end at the sequence length.
        if (!circular && maxExclusive > sequenceLength) {
            maxExclusive = sequenceLength;
        }
        // Converts zero-based half-open bounds to one-based inclusive ones, e.g. [4, 10) becomes 5
        // to 10.
        return new SequenceAnnotationInterval(interval.getMin() + 1, maxExclusive, direction);
    }

    public static List<Integer> collectPositions(List<RegionGroup> groups) {
        Set<Integer> positions = new LinkedHashSet<Integer>();
        for (RegionGroup rg : groups) {
            // Groups with a zero-length interval add no positions; the LinkedHashSet removes
            // repeats and keeps first-seen order.
            if (rg.getInterval().getLength() > 0) positions.addAll(rg.getPositions());
        }
        return new ArrayList<Integer>(positions);
    }

    public static boolean isSingleColumn(List<RegionGroup> groups) {
        Set<Integer> positions = new HashSet<Integer>();
        for (RegionGroup rg : groups) {
            positions.addAll(rg.getPositions());
            // Stops early once a second distinct position appears; an empty list, or groups with
            // no positions, give false.
            if (positions.size() > 1) return false;
        }
        return positions.size() == 1;
    }

    public static boolean isTrivial(List<RegionGroup> annotationGroups) {
        return isEmptySelection(annotationGroups) || isSingleColumn(annotationGroups);
    }

    public static boolean isEmptySelection(List<RegionGroup> annotationGroups) {
        // Empty means no groups, or a single group whose interval has length zero.
        return annotationGroups.isEmpty() || (annotationGroups.size() == 1 && annotationGroups.get(0).getInterval().getLength() == 0);
    }

    public static int countPositions(List<RegionGroup> annotationGroups) {
        return collectPositions(annotationGroups).size();
    }

    public static String labelFor(SequenceAnnotation annotation, boolean concatenated) {
        // For concatenated output the first "product" qualifier's value replaces the annotation
        // name; a null annotation gives null.
        if (annotation == null) return null;

        String name = annotation.getName();
        if (concatenated) {
            for (SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
                if (qualifier.getName().equals("product")) {
                    return qualifier.getValue();
                }
            }
        }
        return name;
    }

    public static long totalArea(List<SequenceRegion> blockList) {
        long result = 0;
        for (SequenceRegion block : blockList) {
            // Adds columns times rows for every block, e.g. a 3-column by 100-row block adds 300.
            result += block.getColumns().getLength() * block.getRows().getLength();
        }
        return result;
    }

    public static Map<Integer,SequenceDocument> documentsByIndex(SequenceViewer2 manager) {
        Map<Integer,SequenceDocument> docMap = new HashMap<Integer,SequenceDocument>();

        // Alignments also map key -1 to whatever the viewer returns for index -1, alongside
        // indexes 0 to count-1.
        if (manager.isAlignment()) {
            docMap.put(-1, manager.getDocument(-1));
        }
        for (int i = 0; i < manager.getDocumentCount(); i++) {
            SequenceDocument doc = manager.getDocument(i);
            docMap.put(i, doc);
        }

        return docMap;
    }

    public static boolean isGapOutside(Interval interval, CharSequence sequence) {
        // True when everything before the interval's min and from its maxExclusive to the end is
        // '-'.
        return isGapRange(0, interval.getMin(), sequence) && isGapRange(interval.getMaxExclusive(), sequence.length(), sequence);
    }

    public static boolean isGapRange(int from, int inclusiveTo, CharSequence seq) {
        // For a SequenceCharSequence the range is narrowed to the part between its leading-gap
        // length and its trailing-gap start.
        if (seq instanceof SequenceCharSequence) {
            from = Math.max(from, ((SequenceCharSequence)seq).getLeadingGapsLength());
            inclusiveTo = Math.min(inclusiveTo, ((SequenceCharSequence)seq).getTrailingGapsStartIndex());
        }

        // Both ends are clamped to the sequence length and the loop treats the end as exclusive;
        // an empty range, e.g. from 12 on a 10-character sequence, returns true.
        int min = Math.min(seq.length(), from);
        int max = Math.min(seq.length(), inclusiveTo);
        for (int i = min; i < max; i++) {
            if (seq.charAt(i) != '-') return false;
        }
        return true;
    }

    /**
     * @return name of common document, or null if there is no common document
     */
    public static String commonDocumentName(DocumentSource docs, RegionGroup block) {
        AnnotatedPluginDocument commonDoc = null;
        for (int pos : block.getPositions()) {
            AnnotatedPluginDocument doc = docs.getDocument(pos);
            if (commonDoc == null) {
                commonDoc = doc;
            } else if (doc != commonDoc) {
                return null;
            }
        }
        return commonDoc == null ? null : commonDoc.getName();
    }

    public static String resultName(int sequences, String commonSequenceName, ExtractType type) {
        String extractedSequenceName = type.getExtractedSequenceName();
        String nameSuffix = type.getExtractedSequenceNameSuffix();

        if(nameSuffix == null) {
            nameSuffix = "";
        }
        // Without a common name the result counts sequences, e.g. extract with 3 gives "Extraction
        // of 3 sequences"; reverse complement on "seq1" gives "seq1 extraction (reversed)".
        if(commonSequenceName == null) {            
            String capitalisedName = Character.toUpperCase(extractedSequenceName.charAt(0)) + extractedSequenceName.substring(1);
            return capitalisedName + " of " + sequences + " sequences" + nameSuffix;
        } else {
            return commonSequenceName + " " + extractedSequenceName + nameSuffix;
        }
    }

    public static boolean isWholeDocumentSelection(ExtractType type, SequenceViewer2 viewer, List<RegionGroup> blocks) {
        // Translations never count as whole-document selections; otherwise there must be one
        // block, every document must be the same sequence list, and the block must span all of it.
        return blocks.size() == 1 && type != ExtractType.translate && allSequenceLists(viewer) && coversWholeSequence(viewer, blocks.get(0));
    }

    private static boolean allSequenceLists(SequenceViewer2 viewer) {
        AnnotatedPluginDocument aDoc = null;
        for (int i = 0; i < viewer.getDocumentCount(); i++) {
            AnnotatedPluginDocument doc = viewer.getAnnotatedDocument(i, false);
            // Every index must resolve to the same annotated document, which must hold a
            // SequenceListDocument; with no documents this returns true.
            if (!SequenceListDocument.class.isAssignableFrom(doc.getDocumentClass())) return false;
            if (aDoc == null) aDoc = doc;
            else if (aDoc != doc) return false;
        }
        return true;
    }

    private static boolean coversWholeSequence(SequenceViewer2 viewer, RegionGroup block) {
        Interval interval = block.getInterval();
        // The block must list as many positions as there are documents, and its interval must
        // reach from 0 or below to at least the sequence length.
        return block.getPositions().size() == viewer.getDocumentCount()
                && interval.getMin() <= 0
                && interval.getMaxExclusive() >= viewer.getSequenceLength();
    }

    /**
     * Supplies the document for a position index so commonDocumentName can work without a viewer.
     */
    public interface DocumentSource {
        public AnnotatedPluginDocument getDocument(int row);
    }

}

/*
 * Gathers BLAST hits lying close together on one subject sequence so they can be fetched as a
 * single range. Each added hit's range is widened by the group's padding and folded into span, the
 * union from the lowest start to the highest end, and overlap, the intersection. canMerge accepts
 * a hit only if the new union would extend beyond the new intersection by at most maxDistance in
 * total across both ends. Hits are stored under their hit label, and findDocumentInGroups looks a
 * label, or its normalized accession, up across groups and returns the first hit stored under it.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast.progress;

import com.nordedex.plugins.ncbi.Interval2;
import com.nordedex.plugins.ncbi.SequenceIdUtils;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class HitGroup {
    private Map<String, List<AbstractBlastHitDocument>> documentsById = new HashMap<String, List<AbstractBlastHitDocument>>();
    /**
     * These start values are neutral for min/max and for intersection, so the first added hit sets
     * both intervals to its padded range.
     */
    private Interval2 span = new Interval2(Integer.MAX_VALUE, -1);
    private Interval2 overlap = new Interval2(-1, Integer.MAX_VALUE);
    private final int padding;
    private final int maxDistance;

    HitGroup(int padding, int maxDistance) {
        this.padding = padding;
        this.maxDistance = maxDistance;
    }

    void add2(AbstractBlastHitDocument document) {
        String id = document.getHitLabel();
        // Hits sharing a label are kept together in one list.
        List<AbstractBlastHitDocument> orAdd = documentsById.computeIfAbsent(id, k -> new ArrayList<>());
        orAdd.add(document);
        Interval2 range = paddedRange(document, padding);
        this.span = extendSpan(range);
        this.overlap = intersectOverlap(range);
    }

    boolean canMerge(AbstractBlastHitDocument document) {
        Interval2 range = paddedRange(document, padding);
        Interval2 newSpan = extendSpan(range);
        Interval2 newOverlap = intersectOverlap(range);
        // With padding 0, a group holding 100-200 and a hit at 150-400 give span 100-400 and
        // overlap 150-200, so distance is 50 + 200 = 250 and the hit merges; a hit at 1500-1600
        // gives overlap 1500-200 and distance 1400 + 1400 = 2800, above 1000.
        int distance = Math.abs(newOverlap.getStart() - newSpan.getStart()) + Math.abs(newSpan.getEnd() - newOverlap.getEnd());
        return distance <= maxDistance;
    }

    private Interval2 extendSpan(Interval2 range) {
        return new Interval2(Math.min(this.span.getStart(), range.getStart()), Math.max(this.span.getEnd(), range.getEnd()));
    }

    private Interval2 intersectOverlap(Interval2 range) {
        return new Interval2(Math.max(this.overlap.getStart(), range.getStart()), Math.min(this.overlap.getEnd(), range.getEnd()));
    }

    Interval2 getSpan() {
        // A group made with padding -1 asks for the whole sequence rather than a range.
        return this.padding == -1 ? Interval2.WHOLE_SEQUENCE : span;
    }

    List<String> getIds() {
        // Returns a fresh list in the map's iteration order.
        return new ArrayList<String>(documentsById.keySet());
    }

    private static com.nordedex.plugins.ncbi.Interval2 paddedRange(AbstractBlastHitDocument document, int padding) {
        int a = document.getHitRange().getStart();
        int b = document.getHitRange().getEnd();
        // The start is clamped to 1 but the end is left unbounded.
        int start = Math.max(1, Math.min(a, b) - padding);
        int end = Math.max(a, b) + padding;
        return new com.nordedex.plugins.ncbi.Interval2(start, end);
    }

    private AbstractBlastHitDocument findDocument(String id, Interval2 searchInterval) {
        List<AbstractBlastHitDocument> found = documentsById.get(id);
        if (found == null) {
            // Falls back to the normalized accession when the raw id is not a stored label.
            found = documentsById.get(SequenceIdUtils.normalizeAccession(id));
        }
        // The range is compared by reference, so a group matches only the whole-sequence constant
        // or its own span object.
        if (found != null && (searchInterval == Interval2.WHOLE_SEQUENCE || this.span == searchInterval)) {
            // Only the first hit stored under the label is returned.
            return found.get(0);
        }
        return null;
    }

    static AbstractBlastHitDocument findDocumentInGroups(List<HitGroup> groups, String id, Interval2 range) {
        for (HitGroup group : groups) {
            AbstractBlastHitDocument document = group.findDocument(id, range);
            if (document != null) {
                return document;
            }
        }
        return null;
    }
}

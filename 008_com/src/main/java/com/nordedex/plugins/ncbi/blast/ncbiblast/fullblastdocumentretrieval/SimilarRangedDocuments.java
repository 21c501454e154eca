/*
 * Groups BLAST hits whose padded hit ranges are close enough to be fetched together in one ranged
 * query, keyed by GID. Each added hit is widened by extendRange on both sides and merged into an
 * outer range, the union of the ranges, and an inner range, their intersection. fits reports
 * whether a new hit would keep the summed distance between the two ranges' ends within
 * rangeVariation. The static getHitDocument later matches retrieved results back to queued hits
 * across a list of groups.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast.fullblastdocumentretrieval;

import com.nordedex.plugins.ncbi.IntRange;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SimilarRangedDocuments {
    private Map<String, List<AbstractBlastHitDocument>> ids = new HashMap<String, List<AbstractBlastHitDocument>>();
    /**
     * These start at opposite extremes, so the first added hit becomes both the outer and the
     * inner range exactly.
     */
    private IntRange outerRange = new IntRange(Integer.MAX_VALUE, -1);
    private IntRange innerRange = new IntRange(-1, Integer.MAX_VALUE);

    private final int extendRange;
    private final int rangeVariation;

    SimilarRangedDocuments(int extendRange, int rangeVariation) {
        this.extendRange = extendRange;
        this.rangeVariation = rangeVariation;
    }

    /**
     * Adds a hit document to this collection of document which may be retrieved as a ranged query (set the range to be extendRange of both flanks of the hit)
     *
     * @param hit The blast hit document to add
     */
    void add(AbstractBlastHitDocument hit) {
        // Hits sharing a GID are queued in one list in insertion order; getDocument later removes
        // them from the front.
        String gid = AbstractBlastHitDocument.getGID(hit.getId());
        List<AbstractBlastHitDocument> docs = ids.get(gid);
        if(docs == null) {
            docs = new ArrayList<AbstractBlastHitDocument>();
            ids.put(gid, docs);
        }
        docs.add(hit);

        IntRange range = getLeftToRightRange(hit, extendRange);
        outerRange = getNewOuterRange(range);
        innerRange = getNewInnerRange(range);
    }

    boolean fits(AbstractBlastHitDocument hit) {
        IntRange range = getLeftToRightRange(hit, extendRange);
        IntRange newOuterRange = getNewOuterRange(range);
        IntRange newInnerRange = getNewInnerRange(range);

        // Example: a group holding 100..200 with extendRange 0 and a new hit 110..205 gives outer
        // 100..205 and inner 110..200, so the difference is 10 + 5 = 15, which fits when
        // rangeVariation is at least 15.
        int difference = Math.abs(newInnerRange.getStart() - newOuterRange.getStart()) + Math.abs(newOuterRange.getEnd() - newInnerRange.getEnd());
        return difference <= rangeVariation;
    }

    private IntRange getNewOuterRange(IntRange range) {
        return new IntRange(Math.min(this.outerRange.getStart(), range.getStart()), Math.max(this.outerRange.getEnd(), range.getEnd()));
    }

    private IntRange getNewInnerRange(IntRange range) {
        return new IntRange(Math.max(this.innerRange.getStart(), range.getStart()), Math.min(this.innerRange.getEnd(), range.getEnd()));
    }

    IntRange getIntervalToRetrieve() {
        // An extendRange of -1 returns IntRange.EMPTY instead of the merged range.
        return extendRange == -1 ? IntRange.EMPTY : outerRange;
    }

    List<String> getIds() {
        return new ArrayList<String>(ids.keySet());
    }

    private static IntRange getLeftToRightRange(AbstractBlastHitDocument hit, int extendRange) {
        int left = hit.getHitRange().getStart();
        int right = hit.getHitRange().getEnd();
        // A hit may run right to left, so min and max order the ends; the start is clamped to 1
        // but the end is not clamped.
        int start = Math.max(1, Math.min(left, right) - extendRange);
        int end = Math.max(left, right) + extendRange;
        return new IntRange(start, end);
    }

    private AbstractBlastHitDocument getDocument(String gid, IntRange range) {
        // The range is compared by identity, so only the very object returned by
        // getIntervalToRetrieve, or EMPTY, matches. The GID must then have a queued hit here,
        // otherwise ids.get returns null or remove(0) throws.
        if(range == IntRange.EMPTY || outerRange == range) {
            return ids.get(gid).remove(0);
        }
        return null;
    }

    /**
     * Returns the hit from the first group that accepts the range, or null when none does.
     */
    static AbstractBlastHitDocument getHitDocument(List<SimilarRangedDocuments> queries, String gid, IntRange range) {
        for (SimilarRangedDocuments current : queries) {
            AbstractBlastHitDocument doc = current.getDocument(gid, range);
            if (doc != null) {
                return doc;
            }
        }
        return null;
    }
}

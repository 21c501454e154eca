/*
 * Groups BLAST hits whose extended ranges overlap closely. Each group tracks the union and the
 * intersection of its members' ranges, widened by the extension. isWithinTolerance lets a caller
 * check a candidate against a group before calling addHit. findHit then locates a hit by GID
 * within the group whose union range object was requested.
 */
package unnamed;

import com.nordedex.plugins.ncbi.SequenceRange;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class BlastHitGroup {

    /**
     * Keyed by GID, so a second hit with the same GID replaces the first one, although its range
     * still widens the union.
     */
    private Map<String, AbstractBlastHitDocument> hitsByGid = new HashMap<String, AbstractBlastHitDocument>();
    /**
     * Starts as an empty sentinel, with start at MAX_VALUE and end at -1, so the first added range
     * becomes the union exactly.
     */
    private SequenceRange unionRange = new SequenceRange(Integer.MAX_VALUE, -1);
    /**
     * Starts as the inverse sentinel, so the first added range also becomes the intersection
     * exactly.
     */
    private SequenceRange intersectionRange = new SequenceRange(-1, Integer.MAX_VALUE);
    private final int rangeExtension;
    private final int tolerance;

    BlastHitGroup(int rangeExtension, int tolerance) {
        this.rangeExtension = rangeExtension;
        this.tolerance = tolerance;
    }

    void addHit(AbstractBlastHitDocument hit) {
        this.hitsByGid.put(AbstractBlastHitDocument.getGID(hit.getId()), hit);
        SequenceRange extendedRange = extendedRange(hit, rangeExtension);
        // Each call replaces the range object, so identities held earlier by callers stop matching
        // getHitForGid.
        unionRange = unionWith(extendedRange);
        intersectionRange = intersectWith(extendedRange);
    }

    boolean isWithinTolerance(AbstractBlastHitDocument hit) {
        SequenceRange extendedRange = extendedRange(hit, rangeExtension);
        SequenceRange unionIfAdded = unionWith(extendedRange);
        SequenceRange intersectionIfAdded = intersectWith(extendedRange);

        // Sums how far the union would reach beyond the intersection at each end. For example,
        // with an extension of 10, a group holding 100..200 (90..210) and a candidate at 120..230
        // (110..240) gives |110-90| + |240-210| = 50.
        return Math.abs(intersectionIfAdded.getStart() - unionIfAdded.getStart())
                + Math.abs(unionIfAdded.getEnd() - intersectionIfAdded.getEnd()) <= tolerance;
    }

    private SequenceRange unionWith(SequenceRange otherRange) {
        return new SequenceRange(
                Math.min(unionRange.getStart(), otherRange.getStart()),
                Math.max(unionRange.getEnd(), otherRange.getEnd())
        );
    }

    private SequenceRange intersectWith(SequenceRange otherRange) {
        return new SequenceRange(
                Math.max(intersectionRange.getStart(), otherRange.getStart()),
                Math.min(intersectionRange.getEnd(), otherRange.getEnd())
        );
    }

    SequenceRange getUnionRange() {
        // With an extension of -1, NONE is returned instead of the tracked union.
        return rangeExtension == -1 ? SequenceRange.NONE : unionRange;
    }

    List<String> getGids() {
        return new ArrayList<String>(hitsByGid.keySet());
    }

    private static SequenceRange extendedRange(AbstractBlastHitDocument hit, int rangeToExtend) {
        int originalStart = hit.getHitRange().getStart();
        int originalEnd = hit.getHitRange().getEnd();
        // Order-independent: a hit at 200..100 with an extension of 10 gives 90..210, and the
        // start is clamped to 1.
        int extendedStart = Math.max(1, Math.min(originalStart, originalEnd) - rangeToExtend);
        int extendedEnd = Math.max(originalStart, originalEnd) + rangeToExtend;
        return new SequenceRange(extendedStart, extendedEnd);
    }

    private AbstractBlastHitDocument getHitForGid(String gid, SequenceRange unionRange) {
        // Compares by reference, so only the exact object this group currently holds as its union
        // matches.
        if (this.unionRange == unionRange) {
            return hitsByGid.get(gid);
        }
        return null;
    }

    static AbstractBlastHitDocument findHit(List<BlastHitGroup> hitGroups, String gid, SequenceRange unionRange) {
        for (BlastHitGroup hitGroup : hitGroups) {
            AbstractBlastHitDocument hit = hitGroup.getHitForGid(gid, unionRange);
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }
}

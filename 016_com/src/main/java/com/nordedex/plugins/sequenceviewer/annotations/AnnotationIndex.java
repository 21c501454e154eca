/*
 * Indexes non-overlapping annotation records of a sequence so they can be looked up by position.
 * The constructor sorts the records in the reverse of AnnotationRecord2.COMPARATOR order. It then
 * inserts each record that overlaps none already inserted, so records earlier in that order take
 * precedence. getAnnotationAt maps a position to an index, finds its block, and returns the first
 * record there that covers it.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.util.Comparator;
import java.util.List;

public class AnnotationIndex extends AnnotationGroupBase {


    Comparator<? super AnnotationRecord2> reverseOrder = new Comparator<AnnotationRecord2>() {
        public int compare(AnnotationRecord2 o1, AnnotationRecord2 o2) {
            return -AnnotationRecord2.COMPARATOR.compare(o1, o2);
        }
    };

    public AnnotationIndex(List<AnnotationRecord2> records, int length, boolean circular) {

        super(!records.isEmpty(), length, circular);
        if(records.isEmpty()) {
            return;
        }

        GeneralUtilities.sort(records, reverseOrder);

        // records overlapping an already inserted one are skipped
        for(AnnotationRecord2 record: records) {
            if (canInsert(record)) {
                insert(record);
            }
        }
    }


    public AnnotationRecord2 getAnnotationAt(int pos) {
        int index = positionToIndex(pos);

        if(index < 0 ) {
            return null;
        }
        int block = blockFor(index);
        if(blocks[block] == null) {
            return null;
        }
        for(AnnotationRecord2 record : blocks[block]) {
            // Coverage is tested at index + 1. The sequence length is passed only for circular
            // sequences; otherwise -1 is passed.
            if(record.covers(index+1, circular ? length : -1)) {
                return record;
            }
        }
        return null;
    }
    public boolean overlaps(int min, int max) {
        return findOverlap(min, max, null) != null;
    }

    boolean canInsert(AnnotationRecord2 record) {

        for(SequenceAnnotationInterval interval : record.getIntervals()) {
            // Interval bounds are lowered by one, the reverse of the + 1 used in getAnnotationAt.
            if(findOverlap(interval.getMinimumIndex()-1, interval.getMaximumIndex()-1, null) != null) {
               return false;
            }
        }
        return true;
    }

}

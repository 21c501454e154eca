/*
 * Builds a bucketed index over one sequence, so the annotation covering a base can be found
 * without scanning every annotation. The constructor sorts annotations by reverse DETAIL_ORDER. It
 * admits each one only if none of its intervals overlaps an annotation already indexed, so the
 * index holds a non-overlapping subset in which earlier-sorted annotations win. Each admitted
 * annotation is stored in every bucketSize-wide bucket its intervals touch. getAnnotationAt and
 * overlaps then examine only the buckets a position or interval falls in, wrapping around the
 * origin when the sequence is circular.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AnnotationIndex {
    /**
     * One array per bucket, listing annotations in the order they were admitted. A bucket that no
     * annotation touches stays null, and the whole array stays null when the index is built from
     * an empty list.
     */
    private EditableAnnotation[][] buckets;
    private final int sequenceLength;
    private final boolean circular;

    private int bucketIndex(int i) {
        return i / bucketSize;
    }
    /**
     * Shared by every index. Buckets are laid out with the value current at construction, so
     * changing it afterwards misaligns lookups on indexes that already exist.
     */
    public static int bucketSize = 100;
    public AnnotationIndex(List<EditableAnnotation> annotations, int sequenceLength, boolean circular) {
        this.sequenceLength = sequenceLength;
        this.circular = circular;
        if(annotations.isEmpty()) {
            return;
        }
        // Sorts the caller's list in place.
        Collections.sort(annotations, new Comparator<EditableAnnotation>() {
            public int compare(EditableAnnotation o1, EditableAnnotation o2) {
                return -EditableAnnotation.DETAIL_ORDER.compare(o1, o2);
            }
        });
        // One bucket per started block of bucketSize bases: a length of 250 with size 100 gives
        // bucketIndex(249)+1 = 3 buckets.
        buckets = new EditableAnnotation[bucketIndex(sequenceLength-1)+1][];
        for(EditableAnnotation toAdd : annotations) {
            if(isFree(toAdd)) {
                addToBuckets(toAdd);
            }
        }
    }

    /**
     * Maps a 0-based index into range. Circular sequences wrap (with length 250, -1 becomes 249
     * and 250 becomes 0); linear ones clamp to 0 or length-1. The circular form only corrects
     * values down to one full length below zero.
     */
    private int wrapIndex(int i) {
        if(circular) {
            return (i + sequenceLength)%sequenceLength;
        } else if(i < 0) {
            return 0;
        } else if(i >= sequenceLength) {
            return sequenceLength-1;
        }
        return i;
    }

    /**
     * Does not support multiple frames!!!
     *
     * Returns the annotation at base i. i should be zero based.
     *
     * @param i
     * @return the annotation at i
     */
    public EditableAnnotation getAnnotationAt(int i) {
        i = wrapIndex(i);
        // Reached only when wrapping still yields a negative value, for example a circular index
        // more than one length below zero.
        if(i < 0) {
            return null;
        }
        int bucket = bucketIndex(i);
        if(buckets[bucket] == null) {
            return null;
        }

        for(EditableAnnotation a : buckets[bucket]) {
            // The index is 0-based but annotation coordinates are 1-based, hence i + 1; passing -1
            // tells the overlap test that the sequence is not circular. The first match in
            // admission order is returned.
            if(a.overlapsWithTolerance(i + 1, circular ? sequenceLength : -1)) {
                return a;
            }
        }
        return null;
    }

    public boolean overlaps(int start, int end) {
        return overlapsAnyBucket(new SequenceAnnotationInterval(start, end));
    }

    private boolean isFree(EditableAnnotation a) {
        for(SequenceAnnotationInterval candidate : a.getIntervals()) {
            if(overlapsAnyBucket(candidate)) {
                return false;
            }
        }
        return true;
    }

    private boolean overlapsAnyBucket(SequenceAnnotationInterval candidate) {
        // Interval bounds are 1-based, so they are shifted down before wrapping. An end bucket
        // before the start bucket means the interval crosses the origin: 240..10 on a circular
        // 250-base sequence gives start bucket 2 and end bucket 0, so bucket 0 and then buckets 2
        // through the last are checked.
        int start = bucketIndex(wrapIndex(candidate.getMinimumIndex() - 1));
        int end = bucketIndex(wrapIndex(candidate.getMaximumIndex() - 1));
        if(end < start) {
            for(int i=0;i <= end;i++) {
                if(overlapsBucket(candidate, i)) {
                    return true;
                }
            }
            for(int i=start;i <= buckets.length -1;i++) {
                if(overlapsBucket(candidate, i)) {
                    return true;
                }
            }

        } else {
            for(int i=start;i<=end;i++) {
                if(overlapsBucket(candidate, i)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean overlapsBucket(SequenceAnnotationInterval candidate, int bucket) {
        if(buckets[bucket] != null) {
            for(EditableAnnotation annotation : buckets[bucket]) {
                for(SequenceAnnotationInterval interval : annotation.getIntervals()) {
                    // Circular sequences use the circular intersection test, so intervals spanning
                    // the origin compare correctly.
                    if(circular) {
                        if(interval.intersectsWithInCircularSequence(candidate, sequenceLength)) {
                            return true;
                        }
                    } else {
                        if(interval.intersectsWith(candidate)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Uses the same bucket range as overlapsAnyBucket, so every bucket a lookup can scan holds the
     * annotation. An annotation with several intervals can be added to one bucket more than once.
     * Always returns true.
     */
    private boolean addToBuckets(EditableAnnotation toAdd) {
        for(SequenceAnnotationInterval candidate : toAdd.getIntervals()) {
            int start = bucketIndex(wrapIndex(candidate.getMinimumIndex() - 1));
            int end = bucketIndex(wrapIndex(candidate.getMaximumIndex() - 1));
            if(end < start) {
                for(int i=0;i <= end;i++) {
                    addToBucket(toAdd, i);
                }
                for(int i=start;i <= buckets.length -1;i++) {
                    addToBucket(toAdd, i);
                }

            } else {
                for(int i=start;i<=end;i++) {
                    addToBucket(toAdd, i);
                }
            }
        }
        return true;
    }

    /**
     * Grows the bucket array by exactly one slot per addition and places the new annotation last,
     * which preserves admission order.
     */
    private void addToBucket(EditableAnnotation toAdd, int bucket) {
        if(buckets[bucket] == null) {
            buckets[bucket] = new EditableAnnotation[1];
        } else {
            EditableAnnotation[] old = buckets[bucket];
            EditableAnnotation[] a = new EditableAnnotation[old.length + 1];
            System.arraycopy(old, 0, a, 0, old.length);
            buckets[bucket] = a;
        }
        buckets[bucket][buckets[bucket].length - 1] = toAdd;
    }
}

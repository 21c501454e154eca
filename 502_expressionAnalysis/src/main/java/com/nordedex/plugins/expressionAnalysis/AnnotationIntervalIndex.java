/*
 * Indexes sequence annotations by position so that the annotations overlapping a query range can
 * be found without scanning all of them. The constructor splits the sequence into buckets of
 * BUCKET_SIZE positions and places each annotation in every bucket one of its intervals touches.
 * findAnnotations then reads only the buckets spanned by the query range and checks each
 * candidate's intervals exactly. On circular sequences, ranges that cross the origin are split
 * into a tail part and a head part. A separate pair of static helpers tests whether an
 * annotation's intervals contain a position.
 */
package com.nordedex.plugins.expressionAnalysis;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Groups annotations into fixed-size position buckets so the annotations overlapping a region can be found quickly.
 */
public class AnnotationIntervalIndex<T extends AnnotationIntervalIndex.AnnotationProvider> {
    /**
     * One array of annotation providers per bucket, grown one slot at a time; a slot is null until
     * something is added to it, and the whole array is null when the index was built from an empty
     * list.
     */
    private T[][] buckets;
    private final int length;
    private final boolean circular;
    /**
     * bucketIndex reads this value on every call, so it must hold the same value while the index
     * is built and while it is queried.
     */
    public static int BUCKET_SIZE = 1000;

    private AnnotationIntervalIndex(boolean hasMappings, int length, boolean isCircular) {
        this.length = length;
        this.circular = isCircular;
        // The bucket count covers positions 0 to length - 1; for example, a length of 2500 gives
        // bucketIndex(2499) + 1 = 3 buckets.
        buckets = (T[][])(hasMappings ? new AnnotationProvider[bucketIndex(length - 1) + 1][] : null);
    }

    public AnnotationIntervalIndex(List<T> annotations, int sequenceLength, boolean isCircular) {
        this(!annotations.isEmpty(), sequenceLength, isCircular);
        if(annotations.isEmpty()) {
            return;
        }
        for(T s : annotations) {
            addAnnotation(s);
        }
    }

    int bucketIndex(int position) {
        return position/BUCKET_SIZE;
    }

    /**
     * On circular sequences this maps positions between -length and 2*length - 1 back into range,
     * for example -1 becomes 2499 when length is 2500; on linear sequences it clamps to 0 and
     * length - 1.
     */
    int wrapPosition(int position) {
        if(circular) {
            if(length == 0) {
                return 0;
            }
            return (position + length)%length;
        }
        if(position < 0) {
            return 0;
        }
        if(position >= length) {
            return length - 1;
        }
        return position;
    }

    private boolean addAnnotation(T annotation) {
        for(SequenceAnnotationInterval interval : annotation.getAnnotation().getIntervals()) {
            // Interval bounds are taken as 1-based and shifted to 0-based before bucketing.
            int startIntervalBucket = bucketIndex(wrapPosition(interval.getMinimumIndex() - 1));
            int endIntervalBucket = bucketIndex(wrapPosition(interval.getMaximumIndex() - 1));
            // An end bucket before the start bucket means the interval wraps the origin; for
            // example, 2400..100 on a 2500-long circular sequence covers buckets 0 and 2 but not
            // bucket 1.
            if(endIntervalBucket < startIntervalBucket) {
                for(int b = 0; b <= endIntervalBucket; b++) {
                    addToBucket(annotation, b);
                }
                for(int b = startIntervalBucket; b <= buckets.length - 1; b++) {
                    addToBucket(annotation, b);
                }
            } else {
                for(int b = startIntervalBucket; b <= endIntervalBucket; b++) {
                    addToBucket(annotation, b);
                }
            }
        }
        return true;
    }

    private void addToBucket(T annotation, int b) {
        if(buckets[b] == null) {
            buckets[b] = (T[])new AnnotationProvider[1];
        } else {
            // The identity check stores an annotation only once per bucket, even when several of
            // its intervals fall in that bucket.
            for(AnnotationProvider existing : buckets[b]) {
                if(existing == annotation) {
                    return;
                }
            }
            T[] newBucket = (T[])new AnnotationProvider[buckets[b].length + 1];
            System.arraycopy(buckets[b], 0, newBucket, 0, buckets[b].length);
            buckets[b] = newBucket;
        }
        buckets[b][buckets[b].length - 1] = annotation;
    }

    /**
     * Both bounds are 0-based and inclusive. Buckets only narrow down the candidates, and the
     * HashSet removes annotations found in more than one bucket.
     */
    public Set<T> findAnnotations(int startMinimum0Index, int endMaximum0Index) {
        if(buckets == null) {
            return Collections.emptySet();
        }
        int startBucket = bucketIndex(wrapPosition(startMinimum0Index));
        int endBucket = bucketIndex(wrapPosition(endMaximum0Index));
        Set<T> annotations = new HashSet<T>();
        // This handles a query range that wraps the origin, in the same way addAnnotation does.
        if(endBucket < startBucket) {
            for(int b = 0; b <= endBucket; b++) {
                collectBucket(startMinimum0Index, endMaximum0Index, annotations, b);
            }
            for(int b = startBucket; b <= buckets.length - 1; b++) {
                collectBucket(startMinimum0Index, endMaximum0Index, annotations, b);
            }
        } else {
            for(int b = startBucket; b <= endBucket; b++) {
                collectBucket(startMinimum0Index, endMaximum0Index, annotations, b);
            }
        }
        return annotations;
    }

    private void collectBucket(int startMinimum0Index, int endMaximum0Index, Set<T> annotations, int b) {
        if(buckets[b] != null) {
            for(T mapping : buckets[b]) {
                List<SequenceAnnotationInterval> intervals = mapping.getAnnotation().getIntervals();
                for (int i = 0; i < intervals.size(); i++) {
                    SequenceAnnotationInterval intv = intervals.get(i);
                    if (circular) {
                        // The query bounds are shifted back to the 1-based coordinates used by the
                        // intervals.
                        if (intv.intersectsWithInCircularSequence(startMinimum0Index + 1,
                                                                  endMaximum0Index + 1, length)) {
                            annotations.add(mapping);
                            // One matching interval is enough, so the remaining intervals of this
                            // annotation are skipped.
                            break;
                        }
                    } else {
                        if (intv.intersectsWith(startMinimum0Index + 1, endMaximum0Index + 1)) {
                            annotations.add(mapping);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true as soon as any interval passes intervalContains, and false for an annotation
     * with no intervals.
     */
    public static boolean annotationContains(SequenceAnnotation annotation, int minimum0Index, int maximum0Index) {
        for(SequenceAnnotationInterval i : annotation.getIntervals()) {
            if(intervalContains(i, minimum0Index, maximum0Index)) {
                return true;
            }
        }
        return false;
    }

    public static boolean intervalContains(SequenceAnnotationInterval i, int minimum0Index, int maximum0Index) {
        if(i.contains(minimum0Index)) {
            return true;
        }
        // Also test positions offset by up to three multiples of the second argument in either direction
        if(maximum0Index >= 1) {
            for(int x = -3; x <= 3; x++) {
                if(i.contains(minimum0Index + maximum0Index * x)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Lets the index hold any wrapper type, as long as it can supply the annotation whose
     * intervals are bucketed.
     */
    public static interface AnnotationProvider {
        public SequenceAnnotation getAnnotation();
    }
}

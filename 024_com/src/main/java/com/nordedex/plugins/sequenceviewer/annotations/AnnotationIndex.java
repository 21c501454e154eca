package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.util.Comparator;
import java.util.List;

public class AnnotationIndex {

    TrackedAnnotation[][] buckets;
    final int sequenceLength;
    final boolean circular;
    final int bucketSize;
    public static int defaultBucketSize = 0;

    /**
     * Fewer than 10 documents gives a single bucket spanning the whole sequence; otherwise buckets
     * cover 100 positions each. A positive defaultBucketSize overrides both. With no documents,
     * buckets stays null, and add or findBest would then fail.
     */
    public AnnotationIndex(int documentCount, int sequenceLength, boolean circular) {
        this.sequenceLength = sequenceLength;
        this.circular = circular;
        int bucketSize;
        if (defaultBucketSize > 0) bucketSize = defaultBucketSize;
        else if (documentCount < 10) { // Just have a single bucket
            bucketSize = sequenceLength + 1; // otherwise, at position sequenceLength computed bucket would be out of range
        } else {
            bucketSize = 100;
        }
        this.bucketSize = bucketSize;
        buckets = documentCount > 0 ? new TrackedAnnotation[bucketOf(Math.max(0, sequenceLength - 1)) + 1][] : null;
    }

    int bucketOf(int position) {
        return position / bucketSize;
    }

    /**
     * Takes a 0-based index. Circular sequences wrap it, which is correct only for i at or above
     * -sequenceLength: with length 100, -1 gives 99. Linear sequences clamp it to 0..length-1.
     */
    int normalizeIndex(int i) {
        if (circular) {
            if (sequenceLength == 0) return 0;
            return (i + sequenceLength) % sequenceLength;
        } else {
            if (i<0) return 0;
            if (i>=sequenceLength) return Math.max(0, sequenceLength - 1);
            return i;
        }
    }

    /**
     * Adds this annotation to the buckets covered by its intervals, so that future calls
     * to {@link #findBest(int, int, java.util.Comparator)} will be correspondingly faster. Does not lock.
     */
    protected boolean add(TrackedAnnotation annotation) {
        annotation.checkNotDeleted();
        for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
            int minBucket = bucketOf(normalizeIndex(interval.getMinimumIndex() - 1));
            int maxBucket = bucketOf(normalizeIndex(interval.getMaximumIndex() - 1));
            if (maxBucket < minBucket) {
                for (int i = 0; i <= maxBucket; i++) {
                    addToBucket(annotation, i);
                }
                for (int i = minBucket; i <= buckets.length - 1; i++) {
                    addToBucket(annotation, i);
                }
            } else {
                for (int i = minBucket; i <= maxBucket; i++) {
                    addToBucket(annotation, i);
                }
            }
        }
        return true;
    }

    private void addToBucket(TrackedAnnotation annotation, int bucket) {
        TrackedAnnotation[] a;
        if (buckets[bucket] == null) {
            a = new TrackedAnnotation[1];
            buckets[bucket] = a;
        } else {
            a = buckets[bucket];
            // Only consecutive duplicates are caught, which covers several intervals of the same
            // annotation landing in one bucket. Each add grows the array by one copy.
            if (a[a.length - 1] == annotation) return;
            TrackedAnnotation[] a2 = new TrackedAnnotation[a.length + 1];
            System.arraycopy(a, 0, a2, 0, a.length);
            a = a2;
            buckets[bucket] = a;
        }
        a[a.length - 1] = annotation;
    }

    /**
     * Retrieves the 'best' matching annotation, that overlaps the specified
     * range. 'Best' is well-defined only by specifying the comparator
     * parameter, otherwise the first one encountered is returned. Does not
     * lock.
     *
     * @param minPos the min position (0-based index)
     * @param maxPos the max position (0-based index)
     * @param comparator the comparator used to determine the 'best' annotation
     * that is returned
     * @return the best overlapping annotation, or null if none overlaps
     */
    public TrackedAnnotation findBest(int minPos, int maxPos, Comparator<? super TrackedAnnotation> comparator) {

        TrackedAnnotation best = null;

        int minBucket = bucketOf(normalizeIndex(minPos));
        int maxBucket = bucketOf(normalizeIndex(maxPos));
        // A range that wraps the origin scans the low buckets and then the high ones. With no
        // comparator, the first bucket scanned is returned even if it yields null, so a hit in a
        // later bucket can be missed.
        if (maxBucket < minBucket) {
            for (int i = 0; i <= maxBucket; i++) {
                TrackedAnnotation candidate = findInBucket(minPos, maxPos, comparator, i);
                if (comparator == null) {
                    // then we return the first one found
                    return candidate;
                } else {
                    if (candidate != null) {
                        // Only a strictly greater candidate replaces best, so among ties the
                        // earliest one found is kept.
                        if (best == null || comparator.compare(candidate, best) > 0) {
                            best = candidate;
                        }
                    }
                }
            }

            for (int i = minBucket; i <= buckets.length - 1; i++) {
                TrackedAnnotation candidate = findInBucket(minPos, maxPos, comparator, i);
                if (comparator == null) {
                    // then we return the first one found
                    return candidate;
                } else {
                    if (candidate != null) {
                        if (best == null || comparator.compare(candidate, best) > 0) {
                            best = candidate;
                        }
                    }
                }
            }
        } else {
            for (int i = minBucket; i <= maxBucket; i++) {
                TrackedAnnotation candidate = findInBucket(minPos, maxPos, comparator, i);
                if (comparator == null) {
                    // then we return the first one found
                    return candidate;
                } else {
                    if (candidate != null) {
                        if (best == null || comparator.compare(candidate, best) > 0) {
                            best = candidate;
                        }
                    }
                }
            }
        }
        return best;
    }

    private TrackedAnnotation findInBucket(int minPos, int maxPos, Comparator<? super TrackedAnnotation> comparator, int i) {
        TrackedAnnotation best = null;
        if (buckets[i] != null) {
            for (TrackedAnnotation annotation : buckets[i]) {
                List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
                for (int j = 0; j < intervals.size(); j++) {
                    SequenceAnnotationInterval interval = intervals.get(j);
                    if (circular) {
                        // Search positions are 0-based and intervals are 1-based, hence the +1.
                        if (interval.intersectsWithInCircularSequence(minPos + 1, maxPos + 1, sequenceLength)) {
                            if (comparator == null) {
                                // then we return the first one found
                                return annotation;
                            } else if (best != null && comparator.compare(annotation, best) <= 0) {
                                //short circuit
                                break;
                            } else {
                                best = annotation;
                                break;
                            }
                        }
                    } else {
                        if (interval.intersectsWith(minPos + 1, maxPos + 1)) {
                            if (comparator == null) {
                                // then we return the first one found
                                return annotation;
                            } else if (best != null && comparator.compare(annotation, best) <= 0) {
                                //short circuit
                                break;
                            } else {
                                best = annotation;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return best;
    }

}

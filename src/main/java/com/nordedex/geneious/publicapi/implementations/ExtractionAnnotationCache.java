/*
 * Indexes a sequence document's annotations into fixed-size residue blocks so that an interval
 * lookup scans only the blocks it touches instead of every annotation. rebuild is the single entry
 * point: it drops or rebuilds one CacheList for all of the document's annotations and one per
 * sequence track, and callers then read them through the getters and query with
 * CacheList.getAnnotations. Each block is held either as an in-memory set or as a temporary file
 * of serialized annotations, chosen by annotation counts. The static globalForceCache is shared by
 * every instance and, like the per-instance forceCache, makes caching happen even for short
 * sequences.
 */
package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectInputStream;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectOutputStream;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.ProgressListener;

/**
 * State is replaced as a whole by rebuild; both caches are null whenever the document is not
 * cached.
 */
class ExtractionAnnotationCache {
    /**
     * Compared by reference in rebuild to decide whether the caches are still current.
     */
    private SequenceDocument document;

    // This will contain everything
    private CacheList allAnnotationsCache;

    // The Map is null if the annotations are not cached
    private Map<SequenceTrack, CacheList> trackCaches;

    private boolean forceCache = false;

    /**
     * Static, so one setGlobalForceCache call affects every instance, including ones already built
     * the next time they rebuild.
     */
    private static boolean globalForceCache = false;

    void setForceCache(boolean forceCache) {
        this.forceCache = forceCache;
    }

    /**
     * If called with 'true', all ExtractionAnnotationCaches will be set to forceCache
     *
     * @param globalForceCache true or false
     */
    static void setGlobalForceCache(boolean globalForceCache) {
        ExtractionAnnotationCache.globalForceCache = globalForceCache;
    }

    private boolean shouldCache() {
        return forceCache || globalForceCache;
    }

    /**
     * Identity, not equality, is checked, so passing the same instance again keeps the existing
     * caches even if its annotations changed.
     */
    void rebuild(SequenceDocument document, SequenceGapInformation gapInformation) {
        if(this.document == document) {
            // Nothing has changed, no need to rebuild
            return;
        }
        // Recorded before building, so after an IOException a later call with the same instance
        // returns early and leaves both caches null.
        this.document = document;
        // Sequences under 100000 residues are left uncached unless forced, and getters then return
        // null.
        if(shouldCache() || document.getSequenceLength() >= 100000) {
            try {
                List<SequenceAnnotation> anns = SequenceUtilities.getSequenceAnnotationsIncludingImmutableSequencesTrims(document);
                SequenceTrack.Manager manager = SequenceTrack.getTrackManager(document);
                // A document without a track manager counts as having zero tracks, which raises
                // the disk threshold for the main list.
                int trackCount = manager == null ? 0 : manager.getTracks().size();
                int sequenceLength = document.getSequenceLength();
                // Example: 5000 annotations with no tracks stay in memory (limit 10000), but with
                // two tracks they go to disk (limit 1000).
                allAnnotationsCache = CacheList.create(sequenceLength, document.isCircular(), anns, storeOnDisk(anns, trackCount == 0), shouldCache(), gapInformation);
                trackCaches = new HashMap<SequenceTrack, CacheList>();
                if(manager != null) {
                    for(SequenceTrack s : manager.getTracks()) {
                        List<SequenceAnnotation> annotations = s.getSequenceAnnotations(ProgressListener.EMPTY);
                        // The higher disk limit applies to a track only when it is the sole track
                        // and the main list is empty.
                        trackCaches.put(s, CacheList.create(sequenceLength, document.isCircular(), annotations, storeOnDisk(annotations, anns.isEmpty() && trackCount == 1), shouldCache(), gapInformation));
                    }
                }
            } catch (IOException e) {
                // Both are cleared together, so callers treat a failed build exactly like an
                // uncached document.
                allAnnotationsCache = null;
                trackCaches = null;
            }
        } else {
            allAnnotationsCache = null;
            trackCaches = null;
        }
    }

    CacheList getAllAnnotationsCache() {
        return allAnnotationsCache;
    }

    Map<SequenceTrack, CacheList> getTrackCaches() {
        return trackCaches;
    }

    SequenceDocument getDocument() {
        return document;
    }

    /**
     * More than 10000 annotations go to disk when there are no tracks, more than 1000 otherwise;
     * exactly 1000 with tracks stays in memory.
     */
    protected boolean storeOnDisk(List<SequenceAnnotation> annotations, boolean noTracks) {
        return annotations.size() > (noTracks ? 10000 : 1000);
    }

    /**
     * A composite iterator over annotations from a bunch of other iterators.
     */
    static class CompositeAnnotationIterator implements Iterator<SequenceAnnotation> {
        /**
         * Iterables are walked in list order; index always points at the one that current came
         * from.
         */
        private final List<Iterable<SequenceAnnotation>> lists;
        private Iterator<SequenceAnnotation> current;
        private int index = 0;
        CompositeAnnotationIterator(List<Iterable<SequenceAnnotation>> lists) {
            this.lists = lists;
            // An empty list yields an iterator with nothing in it, so hasNext returns false
            // straight away.
            current = lists.isEmpty() ? Collections.<SequenceAnnotation>emptyList().iterator() : lists.get(0).iterator();
        }
        /**
         * Skips any empty iterables, so it returns false only when every remaining iterable is
         * exhausted.
         */
        public boolean hasNext() {
            if(current.hasNext()) {
                return true;
            }
            while(++index < lists.size()) {
                current = lists.get(index).iterator();
                if(current.hasNext()) {
                    return true;
                }
            }
            return false;
        }
        /**
         * Does not move to the next iterable itself, so at a boundary hasNext must be called first
         * or current.next() throws.
         */
        public SequenceAnnotation next() {
            return current.next();
        }
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Splits residues 1..sequenceLength into blocks of blockSize; every block holds each
     * annotation that has an interval touching it, so one annotation can sit in several blocks.
     */
    static abstract class CacheList {
        private final List<AnnotationCache> caches;
        static final int MIN_BLOCK_SIZE = 10000;

        private int sequenceLength;
        private boolean circular;
        private int blockSize;
        private SequenceGapInformation gapInformation;

        CacheList(List<SequenceAnnotation> annotations, int sequenceLength, boolean circular, SequenceGapInformation gapInformation) throws IOException {
            // Example: a 2000000-residue sequence gets blocks of 20000 (100 blocks); a
            // 100000-residue one gets 10000 (10 blocks).
            this(annotations, sequenceLength, circular, Math.max(MIN_BLOCK_SIZE, sequenceLength / 100), gapInformation);
        }

        CacheList(List<SequenceAnnotation> annotations, int sequenceLength, boolean circular, int blockSize, SequenceGapInformation gapInformation) throws IOException {
            this.sequenceLength = sequenceLength;
            this.circular = circular;
            this.blockSize = blockSize;
            this.gapInformation = gapInformation;
            this.caches = new ArrayList<AnnotationCache>();
            // Ceiling division; 25000 residues with blocks of 10000 gives 24999/10000+1 = 3
            // blocks, and a zero length still gives one block.
            int blockCount = (sequenceLength - 1) / blockSize + 1; // Ensure that all of a sequence is contained in blocks.
            for(int i = 0; i < blockCount; i++) {
                this.caches.add(createCache());
            }
            // An annotation is added once per interval per block, so in-memory sets hold it once
            // but on-disk lists hold every addition; getAnnotations collapses results through a
            // set.
            for(SequenceAnnotation annotation : annotations) {
                for(SequenceAnnotationInterval interval : annotation.getIntervals()) {
                    int start = blockIndexStart(interval);
                    int end = blockIndexEnd(interval);
                    for(int i = start; i <= end; i++) {
                        caches.get(i).add(annotation);
                    }
                }
            }
            // Must follow all adds, since on-disk blocks write their file here.
            finishAdding();
        }

        private int blockIndexEnd(SequenceAnnotationInterval interval) {
            // Clamps to the last block, so an interval running past the sequence end still maps
            // inside the list.
            return Math.min(caches.size() - 1, blockIndex(interval.getMaximumIndex()));
        }
        private int blockIndexStart(SequenceAnnotationInterval interval) {
            // Clamps to block 0; index -10000 gives -10001/blockSize = -1 before clamping.
            return Math.max(0, blockIndex(interval.getMinimumIndex()));
        }
        private int blockIndex(int residueIndex) {
            // Residue indices are 1-based: with blockSize 10000, residues 1..10000 map to block 0
            // and 10001 to block 1.
            return (residueIndex - 1) / blockSize;
        }
        abstract AnnotationCache createCache() throws IOException;

        void finishAdding() throws IOException {
            for(AnnotationCache cache : caches) {
                cache.finishedAdding();
            }
        }
        private static CacheList create(int sequenceLength, boolean circular, List<SequenceAnnotation> annotations, final boolean onDisk, final boolean alwaysCache, SequenceGapInformation gapInformation) throws IOException {
            // Under 100 annotations without forcing, blocks stay in memory and onDisk is ignored.
            if(annotations.size() < 100 && !alwaysCache) {
                return new CacheList(annotations, sequenceLength, circular, gapInformation) {
                    AnnotationCache createCache() {
                        return new AnnotationCacheInMemory();
                    }
                };
                // Don't write lists of less then 100 to disk (simply add them to the iterator)
            } else {
                return new CacheList(annotations, sequenceLength, circular, gapInformation) {
                    // Each on-disk block creates its own temporary file.
                    AnnotationCache createCache() throws IOException {
                        if(onDisk) {
                            return new AnnotationCacheOnDisk();
                        }
                        return new AnnotationCacheInMemory();
                    }
                };
            }
        }

        /**
         * Returns every annotation in the blocks touched, so results can include annotations near
         * but outside the requested intervals; the LinkedHashSet keeps first-seen order while
         * dropping repeats.
         */
        List<SequenceAnnotation> getAnnotations(List<SequenceAnnotationInterval> intervals) {
            intervals = adjustIntervals(intervals);

            Set<SequenceAnnotation> annotations = new LinkedHashSet<SequenceAnnotation>();
            for(SequenceAnnotationInterval interval : intervals) {
                int start = blockIndexStart(interval);
                int end = blockIndexEnd(interval);
                for(int i = start; i <= end; i++) {
                    for(SequenceAnnotation a : caches.get(i)) {
                        annotations.add(a);
                    }
                }
            }

            return new ArrayList<SequenceAnnotation>(annotations);
        }

        private List<SequenceAnnotationInterval> adjustIntervals(List<SequenceAnnotationInterval> intervals) {
            // Only circular sequences have their intervals passed through adjustIntervalsForGaps
            // over the range 0..sequenceLength; linear ones are used as given.
            if(!circular) {
                return intervals;
            }

            return SequenceExtractionUtilities.adjustIntervalsForGaps(0, sequenceLength, intervals, gapInformation);
        }
    }

    /**
     * Call add for each entry, then finishedAdding once, and only then iterate.
     */
    private interface AnnotationCache extends Iterable<SequenceAnnotation> {
        void add(SequenceAnnotation annotation) throws IOException;
        void finishedAdding() throws IOException;
    }
    private static class AnnotationCacheInMemory implements AnnotationCache {
        /**
         * A HashSet, so repeated adds of one annotation collapse and iteration order is
         * unspecified.
         */
        private final Set<SequenceAnnotation> annotations;
        AnnotationCacheInMemory() {
            annotations = new HashSet<SequenceAnnotation>();
        }
        public Collection<SequenceAnnotation> get() {
            return annotations;
        }
        public void add(SequenceAnnotation annotation) {
            annotations.add(annotation);
        }
        public void finishedAdding() {
        }
        public Iterator<SequenceAnnotation> iterator() {
            return annotations.iterator();
        }
    }
    /**
     * Annotations wait in pending until finishedAdding writes them out; reads reload from the file
     * and are held only through a SoftReference, so the garbage collector may drop them and the
     * next iteration reads the file again.
     */
    static class AnnotationCacheOnDisk implements AnnotationCache {
        List<SequenceAnnotation> pending = new ArrayList<SequenceAnnotation>();
        private SoftReference<List<SequenceAnnotation>> cachedList = null;
        /**
         * Counts every add, duplicates included, so readAnnotations reads back exactly as many
         * objects as were written.
         */
        private int count = 0;
        private final File tempFile;

        AnnotationCacheOnDisk() throws IOException {
            tempFile = FileUtilities.createTempFile("annotations", ".out", true);
        }

        private List<SequenceAnnotation> readAnnotations() throws IOException {
            // A cleared reference returns null, which triggers a fresh read from the file.
            List<SequenceAnnotation> anns = cachedList == null ? null : cachedList.get();
            if(anns == null) {
                GeneiousObjectInputStream in = new GeneiousObjectInputStream(new BufferedInputStream(new FileInputStream(tempFile)));
                anns = new ArrayList<SequenceAnnotation>();
                for(int i = 0; i < count; i++) {
                    anns.add(SequenceAnnotation.readObject(in));

                }
                in.close();
                cachedList = new SoftReference<List<SequenceAnnotation>>(anns);
            }
            // Wrapped unmodifiable, so removing through the returned iterator throws.
            return Collections.unmodifiableList(anns);
        }
        public void add(SequenceAnnotation annotation) throws IOException {
            pending.add(annotation);
            count++;
        }

        public void finishedAdding() throws IOException {
            FileOutputStream fout = new FileOutputStream(tempFile);
            GeneiousObjectOutputStream out = new GeneiousObjectOutputStream(fout, 100);
            for(SequenceAnnotation annotation : pending) {
                annotation.writeObject(out);
            }
            out.close();
            // Cleared after writing so the annotations are no longer held in memory.
            pending.clear();
        }

        public Iterator<SequenceAnnotation> iterator() {
            try {
                return readAnnotations().iterator();
            } catch (IOException e) {
                // Iterable.iterator cannot throw checked exceptions, so read failures surface as
                // unchecked ones.
                throw new RuntimeException(e);
            }
        }
    }
}

/*
 * Keeps at most one ReadIndex in static state, filed under a key made of the reference sequences'
 * identities and four assembly options. A caller builds a ReadSetKey with ReadSetKey.of and asks
 * getCached; on a miss it builds the index and stores it with put, which replaces any earlier
 * entry. The value is held through a SoftReference, so the garbage collector may drop it under
 * memory pressure, and a matching key can still return null. All access to the shared fields goes
 * through one lock.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import unnamed.ReadIndex;

/**
 * A place we can cache a read set keyed by its reference sequences and associated options.
 */
public class ReferenceCache {

    public static class AssemblyOptionsKey {

        /**
         * Only these four options take part in equality, so runs that differ only in other
         * settings share an entry.
         */
        private final int minOverlap;
        private final int maxGap;
        private final int minIdentity;
        private final int gapPenalty;

        public AssemblyOptionsKey(FastAssemblyOptions options) {
            this.minOverlap = options.getMinOverlap();
            this.maxGap = options.getMaxGap();
            this.minIdentity = options.getMinIdentity();
            this.gapPenalty = options.getGapPenalty();
        }

        public int getMinOverlap() {
            return minOverlap;
        }

        public int getMaxGap() {
            return maxGap;
        }

        public int getMinIdentity() {
            return minIdentity;
        }

        public int getGapPenalty() {
            return gapPenalty;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AssemblyOptionsKey that = (AssemblyOptionsKey) o;

            if (minIdentity != that.minIdentity) return false;
            if (minOverlap != that.minOverlap) return false;
            if (maxGap != that.maxGap) return false;
            return gapPenalty == that.gapPenalty;

        }

        @Override
        public int hashCode() {
            int result = minOverlap;
            result = 31 * result + maxGap;
            result = 31 * result + minIdentity;
            result = 31 * result + gapPenalty;
            return result;
        }
    }

    public static class ReadSetKey {
        private List<ReferenceRef> references;
        private AssemblyOptionsKey parameters;

        private ReadSetKey(List<ReferenceRef> references, AssemblyOptionsKey parameters) {
            this.references = references;
            this.parameters = parameters;
        }

        /**
         * Returns null when any reference sequence or its document is missing, and such a key
         * never hits the cache. Each reference is identified by document URN, revision number and
         * position in its sequence list, so an edit that changes the revision misses. The list
         * keeps input order, so the same references in a different order give a different key.
         * With no reference sequences the list is empty, and any such input with equal options
         * matches.
         */
        public static ReadSetKey of(AssemblerInput input, AssemblyOptionsKey parameters) throws DocumentOperationException {
            List<ReferenceRef> references = new ArrayList<ReferenceRef>();
            for (int i = 0; i < input.getNumberOfReferenceSequences(); i++) {
                SequenceAlignmentDocument.ReferencedSequence ref = input.getReferenceSequenceReference(i);
                if (ref == null || ref.getReferencedDocument() == null) return null;
                AnnotatedPluginDocument parent = ref.getReferencedDocument();
                references.add(new ReferenceRef(parent.getURN().toString(), parent.getInternalPluginDocumentRevisionNumber(), ref.getIndexInSequenceListDocument()));
            }
            return new ReadSetKey(references, parameters);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ReadSetKey that = (ReadSetKey) o;

            if (!parameters.equals(that.parameters)) return false;
            return references.equals(that.references);

        }

        @Override
        public int hashCode() {
            int result = references.hashCode();
            result = 31 * result + parameters.hashCode();
            return result;
        }
    }

    private static class ReferenceRef {
        private final String urn;
        private final int revision;
        private final int index;

        public ReferenceRef(String urn, int revision, int index) {
            this.urn = urn;
            this.revision = revision;
            this.index = index;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ReferenceRef that = (ReferenceRef) o;

            if (index != that.index) return false;
            if (revision != that.revision) return false;
            return urn.equals(that.urn);

        }

        @Override
        public int hashCode() {
            int result = urn.hashCode();
            result = 31 * result + revision;
            result = 31 * result + index;
            return result;
        }
    }

    private static final Object lock = new Object();

    /**
     * put and clear set or reset lastKey and lastValue together under the lock, so lastValue is
     * non-null whenever lastKey is.
     */
    private static ReadSetKey lastKey = null;
    private static SoftReference<ReadIndex> lastValue = null;

    /**
     * Returns null for a null key, for a key unequal to the stored one, or when the soft reference
     * has been cleared.
     */
    public static ReadIndex getCached(ReadSetKey key) {
        synchronized (lock) {
            if (key != null && key.equals(lastKey)) {
                return lastValue.get();
            }
            return null;
        }
    }

    /**
     * Replaces the single entry; with a null key the value is stored, but getCached can never
     * return it.
     */
    public static void put(ReadSetKey key, ReadIndex value) {
        synchronized (lock) {
            lastKey = key;
            lastValue = new SoftReference<ReadIndex>(value);
        }
    }

    /**
     * Returns the cost reported by the cached value, or 0 if nothing is cached.
     */
    public static long getCachedCost() {
        // Looks only at the stored value, whatever its key, and reads the cost from
        // ReadIndex.getCost.
        synchronized (lock) {
            if (lastValue != null) {
                ReadIndex value = lastValue.get();
                if (value != null) return value.getCost();
            }
        }
        return 0;
    }

    /**
     * Drops both the key and the value reference, so getCached misses and getCachedCost returns 0
     * until the next put.
     */
    public static void clear() {
        synchronized (lock) {
            lastKey = null;
            lastValue = null;
        }
    }
}

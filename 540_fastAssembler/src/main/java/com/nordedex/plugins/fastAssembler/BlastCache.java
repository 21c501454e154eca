/*
 * Remembers a single GeneiousBlast instance together with the key it was built for, so a later run
 * with the same references and parameters can reuse it. A key combines the option values copied
 * into BlastParams with one ReferenceEntry per reference sequence, and forInput builds it from an
 * AssemblerInput. The static key and blastRef are shared by all callers and are only read or
 * written while holding lock. Storing a new pair replaces the old one. The instance is held
 * through a SoftReference, so the garbage collector may drop it, and lookup then yields null.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.blast.GeneiousBlast;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Caches the result of a call to Blast if possible, keyed by the reference sequences and the blast parameters.
 */
public class BlastCache {
    /**
     * Snapshot of the four option values that affect the cached result; two snapshots are equal
     * only when all four ints match, so changing any one of them misses the cache.
     */
    public static class BlastParams {
        private final int wordSize;
        private final int maxHits;
        private final int threshold;
        private final int minLength;

        public BlastParams(FastAssemblyOptions o) {
            this.wordSize = o.getWordSize();
            this.maxHits = o.getMaxHits();
            this.threshold = o.getThreshold();
            this.minLength = o.getMinLength();
        }

        public int getWordSize() {
            return wordSize;
        }

        public int getMaxHits() {
            return maxHits;
        }

        public int getThreshold() {
            return threshold;
        }

        public int getMinLength() {
            return minLength;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            BlastParams that = (BlastParams) o;

            if (threshold != that.threshold) return false;
            if (wordSize != that.wordSize) return false;
            if (maxHits != that.maxHits) return false;
            if (minLength != that.minLength) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = wordSize;
            result = 31 * result + maxHits;
            result = 31 * result + threshold;
            result = 31 * result + minLength;
            return result;
        }
    }

    /**
     * Cache key; equality needs equal params and an equal reference list compared in order, so the
     * same references listed in a different order give a different key.
     */
    public static class BlastCacheKey {
        private List<ReferenceEntry> references;
        private BlastParams params;

        private BlastCacheKey(List<ReferenceEntry> references, BlastParams params) {
            this.references = references;
            this.params = params;
        }

        /**
         * Returns null when any reference sequence cannot be resolved to a document, which lookup
         * treats as a miss. Each entry records the document URN as text, its internal revision
         * number and the index within its sequence list, so a new revision of the document or
         * another sequence from the same list changes the key. With no reference sequences the key
         * holds an empty list and still compares normally.
         */
        public static BlastCacheKey forInput(AssemblerInput input, BlastParams params) throws DocumentOperationException {
            List<ReferenceEntry> entries = new ArrayList<ReferenceEntry>();
            for(int i = 0; i < input.getNumberOfReferenceSequences(); ++i) {
                SequenceAlignmentDocument.ReferencedSequence refRef = input.getReferenceSequenceReference(i);
                if (refRef == null || refRef.getReferencedDocument() == null) {
                    return null;
                }
                AnnotatedPluginDocument doc = refRef.getReferencedDocument();
                entries.add(new ReferenceEntry(doc.getURN().toString(), doc.getInternalPluginDocumentRevisionNumber(), refRef.getIndexInSequenceListDocument()));
            }
            return new BlastCacheKey(entries, params);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            BlastCacheKey that = (BlastCacheKey) o;

            if (!params.equals(that.params)) return false;
            if (!references.equals(that.references)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = references.hashCode();
            result = 31 * result + params.hashCode();
            return result;
        }

    }

    /**
     * Identity of one reference sequence; all three fields must match for two entries to be equal.
     */
    private static class ReferenceEntry {
        private final String urn;
        private final int revision;
        private final int index;

        public ReferenceEntry(String urn, int revision, int index) {
            this.urn = urn;
            this.revision = revision;
            this.index = index;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ReferenceEntry that = (ReferenceEntry) o;

            if (index != that.index) return false;
            if (revision != that.revision) return false;
            if (!urn.equals(that.urn)) return false;

            return true;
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
    private static BlastCacheKey key = null;
    private static SoftReference<GeneiousBlast> blastRef = null;

    public static GeneiousBlast lookup(BlastCacheKey key) {
        synchronized (lock) {
            // A null key never matches. On a match the soft reference may already be cleared, and
            // then null is returned just as for a miss; blastRef is non-null here because store
            // and clear set it together with key.
            if (key != null && key.equals(BlastCache.key)) {
                return blastRef.get();
            }
        }
        return null;
    }

    /**
     * A null key may be stored, but later lookups never match it.
     */
    public static void store(BlastCacheKey key, GeneiousBlast blast) {
        synchronized (lock) {
            BlastCache.key = key;
            blastRef = new SoftReference<GeneiousBlast>(blast);
        }
    }

    /**
     * Returns c() of the cached instance, or 0 when nothing was stored, after clear, or once the
     * instance has been collected.
     */
    public static long getCachedCost() {
        synchronized (lock) {
            if (blastRef != null) {
                GeneiousBlast b = blastRef.get();
                if (b != null) {
                    return b.c();
                }
            }
            return 0;
        }
    }

    public static void clear() {
        synchronized (lock) {
            blastRef = null;
            key = null;
        }
    }

}

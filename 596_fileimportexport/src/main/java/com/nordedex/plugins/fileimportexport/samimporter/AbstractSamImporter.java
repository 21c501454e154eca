/*
 * Gathers aligned reads into an AlignmentBuilder, holding back paired reads until their mate
 * arrives so that a concrete subclass can join the two through addMatedDocuments. Reads come in
 * through addRead, which sends each one either straight to the builder or into a pending-pair
 * store. The store is a single slot when the input is sorted and a map keyed by pair name
 * otherwise. Subclasses turn each AlignedRead into a document with createDocument and build the
 * final reference document with createReferenceDocument. addReferenceDocument moves every
 * still-pending read into the builder, creates the reference document and hands it to the import
 * callback.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.fileimportexport.builder.AlignmentBuilder;
import com.nordedex.geneious.plugins.Canceller;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public abstract class AbstractSamImporter {

    /**
     * Created in the constructor with a nucleotide alphabet; every read that leaves the pending
     * store ends up here.
     */
    protected AlignmentBuilder alignmentBuilder;
    private final DocumentFileImporter.ImportCallback importCallback;
    private final Canceller cancelChecker;
    private PendingPairStore pending;


    /**
     * Counts reads already in the builder plus reads still waiting for a mate, so a pending entry
     * counts once.
     */
    int getDocumentCount() {
        return alignmentBuilder.getSequenceCount() + pending.size();
    }

    AbstractSamImporter(int maxAlignmentHeight, boolean temp,
                        int diskPageSize,
                        long inMemoryPerPage,
                        DocumentFileImporter.ImportCallback importCallback,
                        boolean isSorted,
                        Canceller canceller) throws DocumentImportException {
        super();
        this.importCallback = importCallback;
        this.cancelChecker = canceller;
        try {
            alignmentBuilder = AlignmentBuilder.create(maxAlignmentHeight, diskPageSize, inMemoryPerPage, SequenceDocument.Alphabet.NUCLEOTIDE, temp);
        }
        catch (DocumentOperationException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
        // Sorted input gets a single-slot store, unsorted input a store keyed by pair name.
        pending = createPairStore(isSorted);
    }

    /**
     * Adds a read without any mate handling; the cancel check comes after the conversion, so a
     * cancelled import stops before the read reaches the builder.
     */
    protected void importRead(AlignedRead read) throws DocumentImportException {
        List<SequenceDocument> reads = toDocuments(read);
        if(cancelChecker.isCanceled()) {
            throw new DocumentImportException.Canceled();
        }
        addDocuments(reads);
    }

    private void addDocuments(List<SequenceDocument> reads) throws DocumentImportException {
        for (SequenceDocument read : reads) {
            addDocument(read);
        }
    }

    /**
     * Null entries are skipped silently; builder failures are rethrown as import exceptions
     * carrying the same message.
     */
    private void addDocument(SequenceDocument read) throws DocumentImportException {
        if(read == null) {
            return;
        }
        try
        {
            alignmentBuilder.addSequence(read, ProgressListener.EMPTY);
        }
        catch (DocumentOperationException ex)
        {
            throw new DocumentImportException(ex.getMessage(), ex);
        }
    }


    /**
     * Adds any leftover read still waiting in the pending buffer without waiting for its mate.
     */
    public void flushPending() throws DocumentImportException {
        // Only the sorted store returns anything here; the map-based store always yields null, so
        // in unsorted mode leftovers are added by addReferenceDocument instead.
        PendingPair last = pending.takeLeftover();
        if(last != null && !last.documents.isEmpty()) {
            addDocuments(last.documents);
        }
    }

    /**
     * The documents of a read kept back until the read with the same pair name arrives, together
     * with the read group's expected distance and the stored read's paired flag and orientation.
     */
    static class PendingPair {
        protected final List<SequenceDocument> documents;
        private final int expectedDistance;
        protected final Boolean paired;
        protected final Orientation orientation;

        public PendingPair(List<SequenceDocument> documents, int expectedDistance, Boolean paired, Orientation orientation) {
            this.documents = documents;
            this.expectedDistance = expectedDistance;
            this.paired = paired;
            this.orientation = orientation;
        }

        /**
         * Returns the expected distance signed by direction: with expectedDistance 300,
         * missedForward true gives 300 and false gives -300. Zero is rejected with an exception
         * before the assert, so callers never receive 0.
         */
        int getDistance(boolean missedForward) throws DocumentOperationException
        {
            if (expectedDistance == 0) {
                throw new DocumentOperationException("Adding pair with expected distance 0. To fix this bug, we need to see a file which causes it.  If you can help, " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON);
            }
            assert expectedDistance > 0;

            return expectedDistance * (missedForward ? 1 : -1);
        }
    }

    /**
     * Storage of reads that could not be entered into the assemblies yet, since we are still waiting for their mates.
     */
    abstract static class PendingPairStore {
        abstract int size();
        abstract PendingPair take(String pairName);
        abstract PendingPair takeLeftover();
        abstract Collection<PendingPair> values();
        abstract void put(String pairName, PendingPair orientation);
    }

    /**
     * Note that reads are first queued here then transferred to alignmentBuilder as appropriate
     *
     * @return a store used to hold reads until the second member of the pair is found
     */
    private static PendingPairStore createPairStore(boolean isSorted) {
        if(isSorted) {
           // Sorted store holding at most one pending read: take ignores the requested name,
           // returns whatever is held and empties the slot, and put replaces any read already
           // held.
           return new PendingPairStore() {
               private PendingPair single = null;
                @Override
                int size() {
                    return single == null ? 0 : 1;
                }

                @Override
                PendingPair take(String pairName) {
                    PendingPair p = single;
                    single = null;
                    return p;
                }

                @Override
                PendingPair takeLeftover() {
                    PendingPair p = single;
                    single = null;
                    return p;
                }

                @Override
                Collection<PendingPair> values() {
                    return single == null ? Collections.<PendingPair>emptySet() : Collections.singleton(single);
                }

                @Override
                void put(String pairName, PendingPair orientation) {
                    single = orientation;
                }
            };
        }
        // Unsorted store: take removes and returns the entry for the pair name, and takeLeftover
        // is always null because leftovers are reached through values().
        return new PendingPairStore() {
            private Map<String, PendingPair> pairs = new HashMap<String, PendingPair>();

            @Override
            int size() {
                return pairs.size();
            }

            @Override
            PendingPair take(String pairName) {
                return pairs.remove(pairName);
            }

            @Override
            PendingPair takeLeftover() {
                return null;
            }

            @Override
            Collection<PendingPair> values() {
                return pairs.values();
            }

            @Override
            void put(String pairName, PendingPair orientation) {
                pairs.put(pairName, orientation);
            }
        };
    }

    /**
     * Order matters here: cancellation is checked first, reads without an alignment are dropped,
     * then the read is converted. A read group distance of -1 or a missing orientation means there
     * is no mate information, so the read goes straight in. Otherwise the first read of a pair is
     * parked under its pair name and the second one triggers the join.
     */
    public void addRead(ReadGroupInfo readGroupInfo, AlignedRead read) throws DocumentImportException {
        if(cancelChecker.isCanceled()) {
            throw new DocumentImportException.Canceled();
        }
        if (read.alignment == null) {
            return; // don't add unaligned reads
        }
        List<SequenceDocument> reads = toDocuments(read);
        int expectedDistance = readGroupInfo.getExpectedDistance();

        if(expectedDistance == -1 || read.orientation == null) {   // no mate pair info
            addDocuments(reads);
        }
        else {
            PendingPair other = pending.take(read.pairName);
            if(other != null) {
                try {
                    // If either side converted to no document (createDocument returned null),
                    // there is nothing to mate, so the remaining side is added on its own.
                    if(other.documents.isEmpty()) {
                        addDocuments(reads);
                        return;
                    }
                    if(reads.isEmpty()) {
                        addDocuments(other.documents);
                        return;
                    }
                    // Both sides have documents, so the subclass places the pair using the stored
                    // PendingPair for the earlier read's distance and orientation.
                    addMatedDocuments(readGroupInfo, reads, other, ProgressListener.EMPTY);
                }
                catch (DocumentOperationException e) {
                    throw new DocumentImportException(e.getMessage(), e);
                }
            }
            else {
                // First read seen for this pair name; in the sorted store this replaces any read
                // already pending.
                pending.put(read.pairName, new PendingPair(reads, expectedDistance, read.paired, read.orientation));
            }
        }
    }

    protected abstract void addMatedDocuments(ReadGroupInfo readGroupInfo, List<SequenceDocument> reads, PendingPair other, ProgressListener progressListener)
            throws DocumentOperationException;

    /**
     * Wraps the subclass result in a list of zero or one document; a null from createDocument
     * becomes an empty list, which addRead treats as a missing side.
     */
    protected List<SequenceDocument> toDocuments(AlignedRead read) throws DocumentImportException {
        final SequenceDocument document = createDocument(read);
        return document != null ? Collections.singletonList(document) : Collections.<SequenceDocument>emptyList();
    }

    protected abstract SequenceDocument createDocument(AlignedRead read) throws DocumentImportException;

    protected abstract PluginDocument createReferenceDocument(SequenceAlignmentDocument.ReferencedSequence builderResult, ProgressListener progress) throws DocumentOperationException;

    AnnotatedPluginDocument addReferenceDocument(SequenceAlignmentDocument.ReferencedSequence referencedSequence, ProgressListener progress) throws DocumentImportException {
        try {
            // Every read still waiting for a mate is added to the builder unpaired before the
            // reference document is made.
            for(PendingPair pending : pending.values()) {
                addDocuments(pending.documents);
            }

            // Progress is split into two subtasks: building the reference document, then adding it
            // through the callback.
            CompositeProgressListener sub = new CompositeProgressListener(progress, 2);
            sub.beginSubtask();
            // With no reads in the builder, no reference document is created and null is returned,
            // so callers must handle null.
            if(alignmentBuilder.getSequenceCount() == 0) {
                return null;
            }
            PluginDocument reference = createReferenceDocument(referencedSequence, sub);
            sub.beginSubtask();
            AnnotatedPluginDocument result = importCallback.addDocument(reference);
            // Hook for subclasses, called with the document returned by the callback; the default
            // does nothing.
            onDocumentAdded(result);
            return result;
        }
        catch (DocumentOperationException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    protected void onDocumentAdded(AnnotatedPluginDocument result) throws DocumentOperationException
    {
    }
}

/*
 * Collects reads into an on-disk sequence list, pairing mates along the way. processRead adds a
 * read alone when its statistics give an insert size of -1. Otherwise the first mate waits in
 * pendingSequences until the second arrives, and the pair is then joined through the subclass's
 * mergePair. finish adds any mates still waiting, builds the document through buildDocument when
 * at least one sequence exists, and hands it to the import callback. Subclasses supply toSequence,
 * mergePair and buildDocument.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.plugins.SubtaskProgress;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.HashMap;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Accepts reads and sorts them into pairs so they can be imported into an appropriate document on {@link #finish(jebl.util.ProgressListener)}.
 */
public abstract class SequenceImporter {
    private final DocumentFileImporter.ImportCallback callback;
    private final SubtaskProgress progress;
    /**
     * Mates waiting for their partner, keyed by the pair name of the read that arrived first.
     */
    private Map<String, PendingSequence> pendingSequences = new HashMap<String, PendingSequence>();
    protected SequenceListOnDisk.Builder<NucleotideSequenceDocument> sequenceBuilder;

    /**
     * A waiting mate is found only when this read's own sequence name equals the pairName its mate
     * stored. The lookup removes the entry, so each pending mate is used at most once.
     */
    public void processRead(PairStatistics source, ReadRecord request) throws DocumentImportException {
        final String name = request.sequence.getName();
        ImmutableSequence newSequence = toSequence(request);
        int insertSize = source.estimateLength();
        PendingSequence pendingSequence = pendingSequences.remove(name);
        // An insert size of -1 means the statistics give no estimate, so the read is added alone.
        if(insertSize == -1) {
            addSequence(newSequence);
        }else if(pendingSequence != null){ //merge paired
            try {
                // When one mate's sequence is null, the other is added unmerged; when both are
                // null, nothing is added.
                if(pendingSequence.sequence == null) {
                    if(newSequence != null) {
                        sequenceBuilder.addSequence(newSequence, progress);
                    }
                }else if(newSequence == null){
                    sequenceBuilder.addSequence(pendingSequence.sequence, progress);
                }else{
                    mergePair(source, newSequence, pendingSequence, progress);
                    // Progress is incremented only after a real merge, not for reads added singly.
                    progress.increment();
                }
            } catch (DocumentOperationException e) {
                throw new DocumentImportException(e.getMessage(), e);
            }

        } else {
            // The insert size estimate is kept in the pending entry's order field, together with
            // the first-of-pair flag and orientation.
            pendingSequences.put(request.pairName, new PendingSequence(newSequence, insertSize, request.firstOfPair, request.orientation));
        }
    }

    protected abstract void mergePair(PairStatistics source, ImmutableSequence newSequence, PendingSequence pendingSequence, ProgressListener progressListener) throws DocumentOperationException;

    protected abstract ImmutableSequence toSequence(ReadRecord request) throws DocumentImportException.Canceled;

    protected abstract PluginDocument buildDocument(final ProgressListener progressListener) throws DocumentOperationException;

    protected static class PendingSequence {
        protected final ImmutableSequence sequence;
        protected final int order;
        protected final Boolean firstOfPair;
        protected final Orientation orientation;
        public PendingSequence(ImmutableSequence sequence, int order, Boolean firstOfPair, Orientation orientation) {
            this.sequence = sequence;
            this.order = order;
            this.firstOfPair = firstOfPair;
            this.orientation = orientation;
        }
    }


    SequenceImporter(boolean preload, DocumentFileImporter.ImportCallback callback, SubtaskProgress progress) throws DocumentImportException {
        this.callback = callback;
        this.progress = progress;
        try {
            // preload is passed straight through to the on-disk list builder; a failure to create
            // it becomes a DocumentImportException.
            sequenceBuilder = new SequenceListOnDisk.Builder<NucleotideSequenceDocument>(true, SequenceDocument.Alphabet.NUCLEOTIDE, preload);
        } catch (DocumentOperationException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }

    }

    /**
     * Null sequences from toSequence are skipped by addSequence.
     */
    protected void addFromRead(ReadRecord request) throws DocumentImportException {
        addSequence(toSequence(request));
    }

    private void addSequence(ImmutableSequence sequenceFromRequest) throws DocumentImportException {
        if(sequenceFromRequest == null) {
            return;
        }
        try {
            sequenceBuilder.addSequence(sequenceFromRequest, progress);
        } catch (DocumentOperationException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }


    void finish(ProgressListener progress) throws DocumentImportException {
        try {
            // Mates whose partner never arrived are added as single sequences before the document
            // is built.
            for (PendingSequence pending : pendingSequences.values()) {
                sequenceBuilder.addSequence(pending.sequence, this.progress);
            }

            // The caller's progress is split into two subtasks: building the document, then
            // handing it to the callback. With no sequences the callback is never called.
            CompositeProgressListener composite = new CompositeProgressListener(progress, 2);
            composite.beginSubtask();
            if(sequenceBuilder.getNumberOfSequences() != 0) {
                PluginDocument document = buildDocument(composite);
                composite.beginSubtask();
                callback.addDocument(document);
            }

        } catch (DocumentOperationException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }
}

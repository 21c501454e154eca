/*
 * Importer that turns unmapped reads into a plain sequence list instead of an assembly, named
 * after the source when one is given. Each read's sequence is optionally copied through the
 * supplied builder. Mates arrive as single documents on each side and are added as a pair, with
 * distances derived from the read group's orientation.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.plugins.ImportPlugin;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.List;

import jebl.util.ProgressListener;

public class UnmappedReadsImporter extends AbstractSamImporter {
    private final String sourceName;
    private ImmutableSequence.Builder sequenceBuilder;

    UnmappedReadsImporter(int count, DocumentFileImporter.ImportCallback importer, ImportPlugin plugin, String sourceName, ImmutableSequence.Builder sequenceBuilder, boolean c2v2)
            throws DocumentImportException {
        super(count, false, Integer.MAX_VALUE, -1L, importer, c2v2, plugin);
        this.sourceName = sourceName;
        this.sequenceBuilder = sequenceBuilder;
    }

    @Override
    protected PluginDocument createAssembly(SequenceAlignmentDocument.ReferencedSequence refSequenceDoc, ProgressListener progressListener) throws DocumentOperationException {
        DefaultSequenceListDocument assembly = alignment.createSequenceList(progressListener);
        // Example: source "sample" gives "Unmapped sequences from sample"; an empty source gives
        // just "Unmapped sequences".
        assembly.setName("Unmapped sequences" + (sourceName.length() > 0 ? " from " + sourceName : ""));
        return assembly;
    }

    @Override
    protected SequenceDocument createDocument(AlignedRead read) throws DocumentImportException.Canceled {
        // Without a builder, or when the read has no sequence, the read's own sequence (possibly
        // null) is returned uncopied.
        return (sequenceBuilder == null || read.sequence == null) ? read.sequence : sequenceBuilder.createCopyOf(read.sequence, true);
    }

    @Override
    protected void addMatedDocuments(ReadGroupInfo readGroupInfo, List<SequenceDocument> sequences, PendingPair pending, ProgressListener progressListener) throws DocumentOperationException {
        // Each side of a pair must be exactly one document here; any other sizes throw an
        // exception naming both counts.
        if (sequences.size() != 1 || pending.documents.size() != 1) {
            throw new IllegalStateException("shouldn't split for unmapped reads. sizes=" + sequences.size() + "/" + pending.documents.size());
        }
        // The second distance uses the inverse of the second read's forward flag, while the first
        // uses the first read's flag as is.
        alignment.addMatePair(pending.documents.get(0), sequences.get(0),
                pending.getDistance(readGroupInfo.getOrientation().firstForward),
                pending.getDistance(!readGroupInfo.getOrientation().secondForward),
                progressListener);
    }
}

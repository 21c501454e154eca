/*
 * Collects reads without an alignment into a sequence list document named after the source file.
 * Reads are passed through unchanged, with a cancellation check before each one. The two reads of
 * a pair are joined with strand signs taken from the orientation in the pair statistics. The same
 * SubtaskProgress is handed to the base class and kept here for those checks.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.plugins.SubtaskProgress;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import jebl.util.ProgressListener;

public class UnmappedImporter extends SequenceImporter {

    /**
     * Kept so toSequence can check for cancellation on each read.
     */
    private final SubtaskProgress progress3;
    private final String fileName;

    UnmappedImporter(DocumentFileImporter.ImportCallback callback, SubtaskProgress progress, String fileName) throws DocumentImportException {
        super(false, callback, progress);
        this.progress3 = progress;
        this.fileName = fileName;
    }


    @Override
    protected PluginDocument buildDocument(ProgressListener progress) throws DocumentOperationException {
        DefaultSequenceListDocument document = sequenceBuilder.toSequenceListDocument(progress);
        document.setName("Unmapped sequences from " + fileName);
        return document;
    }

    @Override
    protected ImmutableSequence toSequence(PendingRead read) throws DocumentImportException.Canceled {
        // Checked once per read, so cancelling takes effect between reads.
        if(progress3.checkCanceled()) {
            throw new DocumentImportException.Canceled();
        }
        return read.sequence;
    }

    @Override
    protected void mergePair(PairStatistics pairStats, ImmutableSequence sequence, PendingSequence first, ProgressListener progress) throws DocumentOperationException {
        // The first read's order is positive when the expected first mate is forward, and the
        // mate's order is negative when the second mate is forward. Order 3 with both mates
        // forward gives 3 and -3.
        sequenceBuilder.addSequenceWithMate(
                first.sequence,
                sequence,
                first.order * (pairStats.getOrientation().firstForward ? 1 : -1),
                first.order * (pairStats.getOrientation().secondForward ? -1 : 1), progress);
    }
}

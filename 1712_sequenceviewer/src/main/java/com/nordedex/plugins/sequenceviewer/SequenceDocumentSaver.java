/*
 * Writes the sequences held in a SequenceViewerContext to on-disk storage, either as a sequence
 * list document or as alignment data, and then frees their in-memory copies. Each public save
 * method first checks that its source exists and has not already been saved. It then runs a
 * builder on the context's task runner with a progress dialog, and collects any
 * DocumentOperationException through an AtomicReference because the task's call method cannot
 * throw it. Both builders pass sequences through addSequence, which writes each mate pair once. On
 * failure a warning dialog is shown and false is returned; on success the result is stored on the
 * context before documents are released.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.components.ProgressTask;
import com.nordedex.geneious.common.ErrorDialogs;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.concurrent.atomic.AtomicReference;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class SequenceDocumentSaver {

    /**
     * Returns true once the list document is stored on the context, and false, after a warning
     * dialog, if building failed or was cancelled. Throws IllegalStateException if there is no
     * document source, if a document was already saved, or if the task gave null without recording
     * a failure.
     */
    public static boolean saveDocument(final SequenceViewerContext context) {
        if(context.getDocumentSource() == null) {
            throw new IllegalStateException();
        }
        if(context.getSavedDocument() != null) {
            throw new IllegalStateException();
        }

        final AtomicReference<DocumentOperationException> failure = new AtomicReference<DocumentOperationException>(null);
        DefaultSequenceListDocument document = context.taskRunner.runWithProgress("Preparing to save", true, new ProgressTask<DefaultSequenceListDocument>() {
            public DefaultSequenceListDocument call(ProgressListener progressListener) {
                try {
                    DefaultSequenceListDocument doc = buildDocument(context, progressListener);
                    // Checked again after building, so a cancel requested after the last
                    // setProgress check is still reported as Canceled instead of giving back a
                    // document.
                    if(progressListener.isCanceled()) {
                        throw new DocumentOperationException.Canceled();
                    }
                    return doc;
                } catch(DocumentOperationException e) {
                    failure.set(e);
                    return null;
                } catch (RuntimeException e) {
                    // Runtime exceptions are printed and rethrown unchanged out of the task.
                    e.printStackTrace();
                    throw e;
                }
            }
        });
        DocumentOperationException e = failure.get();
        if(e != null) {
            ErrorDialogs.showError(e, false, "Can't Save", Dialogs.DialogIcon.WARNING);
            return false;
        }
        if(document == null) {
            throw new IllegalStateException();
        }
        // Set before the loop below, because the in-memory copies are dropped on the basis that
        // this saved document now stands in for them.
        context.setSavedDocument(document);

        /* now release the document from memory - we now rely on the new saved document. */
        for (int i = 0; i < context.getSequenceCount(); i++) {
            context.documentList.releaseDocument(i);
        }

        return true;
    }

    private static DefaultSequenceListDocument buildDocument(SequenceViewerContext context, ProgressListener progressListener) throws DocumentOperationException {
        // Progress is split 9:1, with the per-sequence loop filling the first 90% and
        // toSequenceListDocument the last 10%. For example, with 100 sequences, reaching i = 50
        // reports 0.5 × 0.9 = 45% overall.
        CompositeProgressListener composite = new CompositeProgressListener(progressListener, new double[] {9, 1});
        SequenceListOnDisk.Builder<SequenceDocument> builder = new SequenceListOnDisk.Builder<SequenceDocument>(false, context.getStorageLocation(), false);

        int n = context.getSequenceCount();

        for(int i = 0; i < n; i++) {
            // setProgress returns true when the user has cancelled, which aborts with Canceled
            // before the next sequence is added.
            if(composite.setProgress(i, n)) {
                throw new DocumentOperationException.Canceled();
            }
            addSequence(context, builder, i);
        }
        // Switches to the second subtask so that the conversion reports into its 10% share.
        composite.beginNextSubtask();

        return builder.toSequenceListDocument(composite);
    }

    /**
     * Same flow as saveDocument but for alignment data; afterwards the sequence at the reference
     * index is the one document left loaded.
     */
    public static boolean saveAlignment(final SequenceViewerContext context) {
        if(context.getAlignmentSource() == null) {
            throw new IllegalStateException();
        }
        if(context.getSavedAlignmentData() != null) {
            throw new IllegalStateException();
        }

        final AtomicReference<DocumentOperationException> failure = new AtomicReference<DocumentOperationException>(null);
        SequenceListOnDisk.AlignmentData alignmentData = context.taskRunner.runWithProgress("Preparing to save", true,
                new ProgressTask<SequenceListOnDisk.AlignmentData>() {
            public SequenceListOnDisk.AlignmentData call(ProgressListener progressListener) {
                try {
                    SequenceListOnDisk.AlignmentData doc = buildAlignmentData(context, progressListener);
                    if(progressListener.isCanceled()) {
                        throw new DocumentOperationException.Canceled();
                    }
                    return doc;
                } catch(DocumentOperationException e) {
                    failure.set(e);
                    return null;
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    throw e;
                }
            }
        });
        DocumentOperationException e = failure.get();
        if(e != null) {
            ErrorDialogs.showError(e, false, "Can't Save", Dialogs.DialogIcon.WARNING);
            return false;
        }
        if(alignmentData == null) {
            throw new IllegalStateException();
        }
        context.setSavedAlignmentData(alignmentData);

        /* now release the document from memory - we now rely on the new file */
        int refSeqIndex = context.alignmentReference.getReferenceIndex();
        for (int i = 0; i < context.getSequenceCount(); i++) {
            if(i == refSeqIndex) {
                continue;
            }
            context.documentList.releaseDocument(i);
        }

        return true;
    }

    private static SequenceListOnDisk.AlignmentData buildAlignmentData(SequenceViewerContext context, ProgressListener progressListener) throws DocumentOperationException {
        // Two equal progress halves: adding sequences, then building the alignment document.
        CompositeProgressListener composite = new CompositeProgressListener(progressListener, 2);
        SequenceListOnDisk.Builder<SequenceDocument> builder = new SequenceListOnDisk.Builder<SequenceDocument>(false, context.getStorageLocation(), true);

        int n = context.getSequenceCount();
        int refSeqIndex = context.alignmentReference.getReferenceIndex();
        // Only a reference at index 0 or no reference (a negative index) is accepted; any later
        // index throws IllegalStateException with the index in its message.
        if(refSeqIndex > 0) {
            throw new IllegalStateException("refSeqIndex=" + refSeqIndex);
        }
        // The reference is added first as the alignment reference, and the loop below skips it so
        // it is not written a second time.
        if(refSeqIndex == 0) {
            SequenceDocument doc = context.getReferenceDocument(refSeqIndex);
            builder.addAlignmentReferenceSequence(doc, ProgressListener.EMPTY);
        }
        for(int i = 0; i < n; i++) {
            if(composite.setProgress(i, n)) {
                throw new DocumentOperationException.Canceled();
            }
            if(i != refSeqIndex) {
                addSequence(context, builder, i);
            }
        }
        composite.beginNextSubtask();

        // Only the alignment data for sequences not in memory is returned; the built alignment
        // document itself is not kept.
        return builder.toAlignmentDocument(composite).getAlignmentDataForSequencesNotInMemory();
    }

    /**
     * Adds sequence i, writing a mate pair as one entry from the mate with the lower index. For
     * example, if sequences 3 and 7 are mates, i = 3 adds both with their expected distances and i
     * = 7 returns without adding anything. A negative mate index means sequence i is added alone.
     */
    private static void addSequence(SequenceViewerContext context, SequenceListOnDisk.Builder<SequenceDocument> builder, int i) throws DocumentOperationException {
        SequenceDocument seq = context.documentList.getDocument(i);
        int mateIndex = context.mateInfo.getMateIndex(i);
        if(mateIndex >= 0) {
            if(mateIndex < i) {
                /* skip the mate since it has already been added */
                return;
            }
            SequenceDocument mate = context.documentList.getDocument(mateIndex);
            builder.addSequenceWithMate(seq, mate, context.mateInfo.getMateExpectedDistance(i),
                            context.mateInfo.getMateExpectedDistance(mateIndex), ProgressListener.EMPTY);
        } else {
            builder.addSequence(seq, ProgressListener.EMPTY);
        }


    }
}

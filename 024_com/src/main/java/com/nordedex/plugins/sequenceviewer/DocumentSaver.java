/*
 * Writes the viewer's current sequences to new on-disk storage and swaps the result back into the
 * viewer, either as a plain sequence list or as alignment data. Each public save method checks
 * that the viewer holds a document and has no pending replacement. It then runs the matching build
 * method under the viewer's task runner with progress. A checked failure is reported as a warning;
 * otherwise the result is installed and per-sequence modified flags are cleared. Both builders
 * feed rows through addSequenceToBuilder, which keeps mate pairs together.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.components.ProgressTask;
import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.concurrent.atomic.AtomicReference;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * contains static methods for saving a document into a sequence viewer
 * the sequence viewer must be in the right state to receive the new data
 */
public class DocumentSaver {

    /**
     * Requires a loaded sequence list document and no replacement already pending; either
     * violation throws IllegalStateException before any work starts. Returns false only when
     * building failed with a DocumentOperationException, cancellation included, which is shown as
     * a warning.
     */
    public static boolean saveDocument(final SequenceViewer viewer) {
        if (viewer.getSequenceListDocument() == null) {
            throw new IllegalStateException();
        }
        if (viewer.getReplacementSequenceListDocument() != null) {
            throw new IllegalStateException();
        }

        // The task's run method cannot throw the checked exception, so a failure is parked here
        // and read back on the calling side after runWithProgress returns.
        final AtomicReference<DocumentOperationException> failure = new AtomicReference<DocumentOperationException>(null);

        DefaultSequenceListDocument newDoc = viewer.taskRunner.runWithProgress("Preparing to save", true, false, new ProgressTask<DefaultSequenceListDocument>() {
            @Override
            public DefaultSequenceListDocument run(ProgressListener l) {
                try {
                    DefaultSequenceListDocument result = buildSequenceDocument(viewer, l);
                    if(l.isCanceled()) {
                        throw new DocumentOperationException.Canceled();
                    }
                    return result;
                }
                catch (DocumentOperationException e) {
                    failure.set(e);
                    return null;
                }
                catch (RuntimeException e) {
                    // Unchecked exceptions are printed and rethrown so they propagate out of
                    // runWithProgress instead of becoming a warning dialog.
                    e.printStackTrace();
                    throw e;
                }
            }
        });
        DocumentOperationException documentOperationException = failure.get();
        if(documentOperationException != null) {
            ErrorReporter.report(documentOperationException, false, "Can't Save", Dialogs.DialogIcon.WARNING);
            return false;
        }
        // A null result with no recorded failure means the task returned nothing unexpectedly,
        // which is treated as a broken invariant.
        if(newDoc == null) {
            throw new IllegalStateException();
        }

        viewer.setSequenceListDocument(newDoc, true);

        // Runs only after the new document is installed, so every row's modified flag is cleared
        // to match what was just saved.
        for (int i = 0; i < viewer.getSequenceCount(); i++) {
            viewer.sequenceStore.clearModified(i);
        }
        return true;
    }

    private static DefaultSequenceListDocument buildSequenceDocument(SequenceViewer viewer, ProgressListener progress) throws DocumentOperationException {
        // Weights 9 and 1 give the per-sequence loop 90% of the bar and final assembly 10%; at
        // i=50 of 100 sequences the overall progress is about 45%. A true return from setProgress
        // is treated as cancellation.
        CompositeProgressListener main = new CompositeProgressListener(progress, 9, 1);

        SequenceListOnDisk.Builder builder = new SequenceListOnDisk.Builder(false, viewer.getSequenceType(), false);
        int sequenceCount = viewer.getSequenceCount();
        for(int i=0; i<sequenceCount; ++i) {
            if (main.setProgress(i, sequenceCount)) {
                throw new DocumentOperationException.Canceled();
            }
            addSequenceToBuilder(viewer, builder, i);
        }
        main.beginNextSubtask();
        return builder.toSequenceListDocument(main);
    }

    /**
     * Same flow as saveDocument but for alignments, with a status bar message shown while the task
     * runs and cleared once it returns, whether it succeeded or failed.
     */
    public static boolean saveAlignment(final SequenceViewer viewer) {
        if (viewer.getAlignmentDocument() == null) {
            throw new IllegalStateException();
        }
        if (viewer.getReplacementAlignmentDocument() != null) {
            throw new IllegalStateException();
        }

        final AtomicReference<DocumentOperationException> failure = new AtomicReference<DocumentOperationException>(null);

        viewer.statusBar.showMessage("Preparing to save");

        SequenceListOnDisk.AlignmentData newAlignmentData = viewer.taskRunner.runWithProgress("Preparing to save", true, false, new ProgressTask<SequenceListOnDisk.AlignmentData>() {
            @Override
            public SequenceListOnDisk.AlignmentData run(ProgressListener progress) {
                try {
                    SequenceListOnDisk.AlignmentData result = buildAlignmentData(viewer, progress);
                    if(progress.isCanceled()) {
                        throw new DocumentOperationException.Canceled();
                    }
                    return result;
                }
                catch (DocumentOperationException e) {
                    failure.set(e);
                    return null;
                }
                catch (RuntimeException e) {
                    e.printStackTrace();
                    throw e;
                }
            }
        });
        viewer.statusBar.clearMessage();

        DocumentOperationException documentOperationException = failure.get();
        if(documentOperationException != null) {
            ErrorReporter.report(documentOperationException, false, "Can't Save", Dialogs.DialogIcon.WARNING);
            return false;
        }
        if(newAlignmentData == null) {
            throw new IllegalStateException();
        }

        viewer.setAlignmentData(newAlignmentData);

        // The reference row is skipped below, so its modified flag survives the save; a negative
        // index matches no row and every flag is cleared.
        int refSeq = viewer.referenceSequence.getIndex();

        for (int i = 0; i < viewer.getSequenceCount(); i++) {
            if(i!=refSeq) {
                viewer.sequenceStore.clearModified(i);
            }
        }
        return true;
    }

    private static SequenceListOnDisk.AlignmentData buildAlignmentData(SequenceViewer viewer, ProgressListener progress) throws DocumentOperationException {
        // Two equal subtasks: adding sequences takes the first half of the bar, building the
        // alignment document the second half.
        CompositeProgressListener main = new CompositeProgressListener(progress, 2);

        SequenceListOnDisk.Builder builder = new SequenceListOnDisk.Builder(false, viewer.getSequenceType(), true);
        int sequenceCount = viewer.getSequenceCount();

        // Only a positive length is passed on, so zero or a negative value leaves the builder's
        // circular length untouched.
        int alignmentLength = viewer.getCircularAlignmentLength();
        if(alignmentLength>0) {
            builder.setCircularAlignmentLength(alignmentLength);
        }

        // The reference, when present, must be row 0; any positive index throws, and a negative
        // index means there is no reference and nothing is added for it.
        int referenceSequenceIndex = viewer.referenceSequence.getIndex();
        if(referenceSequenceIndex>0) {
            throw new IllegalStateException("refSeqIndex="+referenceSequenceIndex);
        }
        if(referenceSequenceIndex == 0) {
            // The reference residues go in through addAlignmentReferenceSequence, and the loop
            // below skips this index so the row is not added twice.
            builder.addAlignmentReferenceSequence(new DefaultNucleotideSequence("dummyRef", viewer.residueSource.getResidues(referenceSequenceIndex)),
                    ProgressListener.EMPTY);
        }

        for(int i=0; i<sequenceCount; ++i) {
            if (main.setProgress(i, sequenceCount)) {
                throw new DocumentOperationException.Canceled();
            }
            if(i!=referenceSequenceIndex) {
                addSequenceToBuilder(viewer, builder, i);
            }
        }
        main.beginNextSubtask();
        // Only the alignment data is returned; saveAlignment hands it to the viewer instead of
        // replacing the whole document.
        return builder.toAlignmentDocument(main).getAlignmentDataForSequencesNotInMemory();
    }

    /**
     * Adds one row, or a mate pair exactly once. With rows 3 and 7 as mates, i=3 sees mateIndex 7
     * and adds both with each one's expected distance; i=7 sees mateIndex 3, which is lower, and
     * returns. A negative mate index adds the sequence alone.
     */
    private static void addSequenceToBuilder(SequenceViewer viewer, SequenceListOnDisk.Builder<SequenceDocument> builder, int sequenceIndex) throws DocumentOperationException {
        SequenceDocument sequence = viewer.sequenceStore.getSequence(sequenceIndex);
        int mateIndex = viewer.mateInformation.getMateIndex(sequenceIndex);
        if (mateIndex >= 0){
            if(mateIndex <  sequenceIndex) {
                // the mate was already added together with this sequence
                return;
            }
            SequenceDocument mate = viewer.sequenceStore.getSequence(mateIndex);
            builder.addSequenceWithMate(sequence, mate, viewer.mateInformation.getMateExpectedDistance(sequenceIndex), viewer.mateInformation.getMateExpectedDistance(mateIndex), ProgressListener.EMPTY);
        }
        else {
            builder.addSequence(sequence, ProgressListener.EMPTY);
        }
    }
}

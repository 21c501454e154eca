/*
 * Turns the sequences shown in a SequenceViewer2 into an on-disk sequence list, either as a plain
 * list document (saveDocument) or as alignment data (saveAlignment). Each save runs its builder
 * through the viewer's task runner with cancellable progress. Any DocumentOperationException,
 * including cancellation, is caught inside the task and kept in an AtomicReference so it can be
 * shown as a warning dialog after the task returns. On success the result goes back to the viewer
 * and unsaved edits are cleared. Both builders add sequences through addSequenceToBuilder, which
 * adds each mate pair once.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.components.RunnableWithProgress;
import com.nordedex.geneious.common.ErrorDialogs;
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
 * A utility class to extract logic to do with saving the data in a SequenceViewer2.
 *
 */
public class SequenceSaveUtil {
    /**
     * Bundle up the contents of the viewer into a new on-disk sequence list document for saving.  Progress is
     * reported while the document is built and the task can be cancelled.
     *
     * @param viewer the viewer we are saving the data for.
     * @return true if saved.
     */
    public static boolean saveDocument(final SequenceViewer2 viewer) {
        // Plain-list saving needs a sequence list and no alignment; saveAlignment checks the
        // opposite pair of conditions.
        if (viewer.getSequenceListDocument() == null) throw new IllegalStateException();
        if (viewer.getAlignmentDocument() != null) throw new IllegalStateException();

        // The runnable's run method cannot throw the checked exception, so it is stored here and
        // read once runWithProgress returns.
        final AtomicReference<DocumentOperationException> error = new AtomicReference<DocumentOperationException>(null);
        DefaultSequenceListDocument document = viewer.taskRunner.runWithProgress("Preparing to save", true, false, new RunnableWithProgress<DefaultSequenceListDocument>() {
            public DefaultSequenceListDocument run(ProgressListener progress) {
                try {
                    DefaultSequenceListDocument sequences = buildDocument(viewer, progress);
                    // Cancellation may also be reported during the builder's final conversion, so
                    // progress is checked again to avoid storing a cancelled result.
                    if (progress.isCanceled()) {
                        throw new DocumentOperationException.Canceled();
                    }
                    return sequences;
                } catch (DocumentOperationException e) {
                    error.set(e);
                    return null;
                } catch (RuntimeException e){
                    // Runtime failures are printed and rethrown rather than shown as a "Can't
                    // Save" dialog.
                    e.printStackTrace();
                    throw e;
                }
            }
        });
        DocumentOperationException e = error.get();
        if (e != null) {
            ErrorDialogs.showError(e, false, "Can't Save", Dialogs.DialogIcon.WARNING);
            return false;
        }
        // A null result with no recorded error is treated as an illegal state.
        if (document == null) {
            throw new IllegalStateException();
        }
        viewer.setSavedDocument(document, true);
        // After the document is stored, every sequence's edits count as saved.
        for (int i = 0; i < viewer.getSequenceCount(); i++) {
            viewer.editor.clearUnsavedEdits(i);
        }
        return true;
    }

    private static DefaultSequenceListDocument buildDocument(SequenceViewer2 viewer, ProgressListener progress) throws DocumentOperationException {
        // Weights 9 and 1 give the add loop 90% of the bar and the final conversion 10%; with 50
        // sequences, reaching i = 25 reports 0.45 overall.
        CompositeProgressListener progresses = new CompositeProgressListener(progress, new double[] {9, 1});
        SequenceListOnDisk.Builder<SequenceDocument> builder = new SequenceListOnDisk.Builder<SequenceDocument>(false, viewer.getSequenceType(), false);
        int count = viewer.getSequenceCount();
        for (int i = 0; i < count; i++) {
            // setProgress returns true once the user cancels, which stops the loop at the current
            // sequence.
            if (progresses.setProgress(i, count)) {
                throw new DocumentOperationException.Canceled();
            }
            addSequenceToBuilder(viewer, builder, i);
        }
        // Moves to the second sub-task so the conversion's progress fills the remaining share.
        progresses.beginNextSubtask();
        return builder.toSequenceListDocument(progresses);
    }

    public static boolean saveAlignment(final SequenceViewer2 viewer) {
        if (viewer.getAlignmentSequenceList() == null) throw new IllegalStateException();
        if (viewer.getNonAlignmentSequenceList() != null) throw new IllegalStateException();

        final AtomicReference<DocumentOperationException> documentOpError = new AtomicReference<DocumentOperationException>(null);
        // The status message is cleared once the task returns.
        viewer.statusPanel.showMessage("Preparing to save");
        final SequenceListOnDisk.AlignmentData data = viewer.taskRunner.runWithProgress("Preparing to save", true, false, new RunnableWithProgress<SequenceListOnDisk.AlignmentData>() {
            public SequenceListOnDisk.AlignmentData run(ProgressListener progress) {
                try {
                    SequenceListOnDisk.AlignmentData data = buildAlignmentData(viewer, progress);
                    if (progress.isCanceled()) {
                        throw new DocumentOperationException.Canceled();
                    }
                    return data;
                } catch (DocumentOperationException e) {
                    documentOpError.set(e);
                    return null;
                } catch (RuntimeException e){
                    e.printStackTrace();
                    throw e;
                }
            }
        });
        viewer.statusPanel.clearMessage();
        DocumentOperationException opError = documentOpError.get();
        if (opError != null) {
            ErrorDialogs.showError(opError, false, "Can't Save", Dialogs.DialogIcon.WARNING);
            return false;
        }
        if (data == null) {
            throw new IllegalStateException();
        }
        // The reference sequence's unsaved edits are kept, because it is stored only as residues
        // under a placeholder name.
        viewer.setSavedAlignment(data);
        // Gotta clear unsaved edits on all seqs except the reference.
        int refIndex = viewer.referenceSequence.getIndex();
        for (int i = 0; i < viewer.getSequenceCount(); i++) {
            if (i != refIndex) {
                viewer.editor.clearUnsavedEdits(i);
            }
        }
        return true;
    }

    private static SequenceListOnDisk.AlignmentData buildAlignmentData(SequenceViewer2 viewer, ProgressListener progress) throws DocumentOperationException {
        // Two equal sub-tasks, so adding sequences covers the first half of the bar and the
        // conversion covers the second.
        CompositeProgressListener progresses = new CompositeProgressListener(progress, 2);
        SequenceListOnDisk.Builder<SequenceDocument> builder = new SequenceListOnDisk.Builder<SequenceDocument>(false, viewer.getSequenceType(), true);
        int count = viewer.getSequenceCount();
        // A circular length is set only when it is positive; otherwise the builder keeps its
        // default.
        int circularLength = viewer.getCircularAlignmentLength();
        if (circularLength > 0) {
            builder.setCircularAlignmentLength(circularLength);
        }
        int refIndex = viewer.referenceSequence.getIndex();
        // The reference may only be absent (a negative index) or sequence 0; any later index is
        // rejected.
        if (refIndex > 0) throw new IllegalStateException("refSeqIndex=" + refIndex);
        if (refIndex == 0) {
            // Only the reference's residues are copied, so its annotations and name do not reach
            // the saved alignment.
            builder.addAlignmentReferenceSequence(new DefaultNucleotideSequence("dummyRef", viewer.sequenceData.getResidues(refIndex)), ProgressListener.EMPTY);
        }
        for (int i = 0; i < count; i++) {
            if (progresses.setProgress(i, count)) {
                throw new DocumentOperationException.Canceled();
            }
            // The reference was already added above, so it is skipped here to avoid adding it
            // twice.
            if (i != refIndex) {
                addSequenceToBuilder(viewer, builder, i);
            }
        }
        progresses.beginNextSubtask();
        SequenceListOnDisk document = builder.toAlignmentDocument(progresses);
        // Only the alignment data is returned; the viewer stores it through setSavedAlignment.
        return document.getAlignmentDataForSequencesNotInMemory();
    }

    private static void addSequenceToBuilder(SequenceViewer2 viewer, SequenceListOnDisk.Builder<SequenceDocument> builder, int i) throws DocumentOperationException {
        SequenceDocument seq = viewer.editor.getSequence(i);
        // A negative mate index means the sequence is unpaired and is added alone.
        int mateIndex = viewer.mates.getMateIndex(i);
        // For mates 3 and 7, the pair is added at i = 3 and skipped at i = 7.
        if (mateIndex >= 0) {
            //If we are the second sequence then we just need to return with the first call
            if (mateIndex < i) return;
            // Each expected distance is looked up by its own sequence index and passed in the same
            // order as the two sequences.
            builder.addSequenceWithMate(seq, viewer.editor.getSequence(mateIndex), viewer.mates.getMateExpectedDistance(i), viewer.mates.getMateExpectedDistance(mateIndex), ProgressListener.EMPTY);
        } else {
            builder.addSequence(seq, ProgressListener.EMPTY);
        }
    }
}

/*
 * Saves the manager's sequences either as a sequence list or as alignment data, building the
 * result under a progress dialog and then installing it back into the manager. Each public save
 * checks the manager's state and runs a builder over every sequence index. A
 * DocumentOperationException, cancellation included, is shown in a warning dialog and the save
 * returns false; on success the result is installed and the sequences are marked saved. Paired
 * reads go through the shared entry helper, which writes each pair once.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.RunnableWithProgress;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.concurrent.atomic.AtomicReference;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Handles saving a list of sequences, updating the manager accordingly.
 *
 */
public class SequenceSaver {
    /**
     * Build a new document, and set it as {@link SequenceViewerManager#setSequenceListDocument(DefaultSequenceListDocument, boolean)}.
     * It does the saving in the background (with progress).
     * @param manager manager whose sequences are saved
     */
    public static boolean saveSequenceList(final SequenceViewerManager manager) {
        // Saving a list requires an original list document and fails if a document field is
        // already set; either violation is treated as a caller error.
        if(manager.getOriginalSequenceListDocument() == null) {
            throw new IllegalStateException();
        }
        if(manager.getSequenceListDocumentField() != null) {
            throw new IllegalStateException();
        }
        // The progress task cannot throw checked exceptions, so failures are carried out of it
        // through this reference and handled after the task returns.
        final AtomicReference<DocumentOperationException> failure = new AtomicReference<DocumentOperationException>(null);
        DefaultSequenceListDocument document = manager.sequenceLoader.runWithProgress("Preparing to save", true, false, new RunnableWithProgress<DefaultSequenceListDocument>() {
            public DefaultSequenceListDocument buildDocument(ProgressListener progress) {
                try {
                    DefaultSequenceListDocument document = buildSequenceDocument(manager, progress);
                    // A cancel noticed after building still counts as a failure, so a document
                    // built after cancellation is not installed.
                    if(progress.isCanceled()) throw new DocumentOperationException.Canceled();
                    return document;
                }
                catch (DocumentOperationException e) {
                    failure.set(e);
                    return null;
                }
                catch (RuntimeException ex) {
                    // Runtime errors are printed and rethrown rather than recorded as a save
                    // failure.
                    ex.printStackTrace();
                    throw ex;
                }
            }

            public DefaultSequenceListDocument run(ProgressListener progress) {
                return buildDocument(progress);
            }
        });
        DocumentOperationException exception = failure.get();
        if (exception != null) {
            // Cancellation also arrives here as a Canceled exception and is shown as a warning
            // like any other failure.
            ErrorUtilities.showErrorDialog(exception, "Can't Save", Dialogs.DialogIcon.WARNING);
            return false;
        }
        // No failure was recorded, yet no document came back; this is treated as an illegal state.
        if(document == null) throw new IllegalStateException();
        manager.setSequenceListDocument(document, true);

        for (int i = 0; i < manager.getSequenceCount(); i++) {
            manager.editing.markSaved(i); // mark all sequences as saved, even if not edited
        }
        return true;
    }

    private static DefaultSequenceListDocument buildSequenceDocument(SequenceViewerManager manager, ProgressListener progress) throws DocumentOperationException {
        // Weights 9:1 give adding entries 90% of the progress bar and writing the document the
        // last 10%; setProgress returning true means the user cancelled.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progress, new double[]{9, 1});
        SequenceListOnDisk.Builder<SequenceDocument> builder = new SequenceListOnDisk.Builder<SequenceDocument>(false, manager.getAlphabet(), false);
        int count = manager.getSequenceCount();
        for (int i = 0; i < count; i++) {
            // Checked before each index, so a cancel stops the loop before the next entry is
            // added.
            if(compositeProgressListener.setProgress(i, count)) {
                throw new DocumentOperationException.Canceled();
            }
            addSequenceEntry(manager, builder, i);
        }
        // Switches to the second weighted part before the list document is written out.
        compositeProgressListener.beginNextSubtask();
        return builder.toSequenceListDocument(compositeProgressListener);
    }

    /**
     * Build a new document, and set it as {@link SequenceViewerManager#setAlignmentData(SequenceListOnDisk.AlignmentData)}.
     * It does the saving in the background (with both status messages and progress).
     * @param manager manager to save alignment data and residues from
     */
    public static boolean saveAlignment(final SequenceViewerManager manager) {
        // Same preconditions as the list save, applied to the alignment data and its field.
        if(manager.getOriginalAlignmentData() == null) {
            throw new IllegalStateException();
        }
        if(manager.getAlignmentDataField() != null) {
            throw new IllegalStateException();
        }
        final AtomicReference<DocumentOperationException> failure = new AtomicReference<DocumentOperationException>(null);
        manager.statusMessages.showMessage("Preparing to save");
        SequenceListOnDisk.AlignmentData document = manager.sequenceLoader.runWithProgress("Preparing to save", true, false, new RunnableWithProgress<SequenceListOnDisk.AlignmentData>() {
            public SequenceListOnDisk.AlignmentData buildData(ProgressListener progress) {
                try {
                    SequenceListOnDisk.AlignmentData document = buildAlignmentData(manager, progress);
                    if(progress.isCanceled()) throw new DocumentOperationException.Canceled();
                    return document;
                }
                catch (DocumentOperationException e) {
                    failure.set(e);
                    return null;
                }
                catch (RuntimeException ex) {
                    ex.printStackTrace();
                    throw ex;
                }
            }

            public SequenceListOnDisk.AlignmentData run(ProgressListener progress) {
                return buildData(progress);
            }
        });
        // Cleared once the task returns, so the message is gone before any error dialog appears.
        manager.statusMessages.clearMessage();
        DocumentOperationException exception = failure.get();
        if (exception != null) {
            ErrorUtilities.showErrorDialog(exception, "Can't Save", Dialogs.DialogIcon.WARNING);
            return false;
        }
        if(document == null) throw new IllegalStateException();
        manager.setAlignmentData(document);
        // The reference sequence stays unmarked, matching buildAlignmentData, which writes it as a
        // separate dummy entry rather than a normal one.
        int refSeqIndex = manager.referenceSequence.getIndex();
        for (int i = 0; i < manager.getSequenceCount(); i++) {
            // mark all sequences as saved, even if not edited, except the reference sequence
            if(i != refSeqIndex) manager.editing.markSaved(i);
        }
        return true;
    }

    private static SequenceListOnDisk.AlignmentData buildAlignmentData(SequenceViewerManager manager, ProgressListener progress) throws DocumentOperationException {
        // Two equally weighted subtasks: adding entries, then building the alignment document.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progress, 2);
        SequenceListOnDisk.Builder<SequenceDocument> builder = new SequenceListOnDisk.Builder<SequenceDocument>(false, manager.getAlphabet(), true);
        int count = manager.getSequenceCount();

        // Only a positive circular length is passed to the builder; zero or negative sets nothing.
        int circularLength = manager.getCircularLength();
        if(circularLength > 0) {
            builder.setCircularAlignmentLength(circularLength);
        }
        int refSeqIndex = manager.referenceSequence.getIndex();
        // Only the first sequence may be the reference; it is stored as a dummy reference sequence and not added again below
        if(refSeqIndex > 0) {
            throw new IllegalStateException("refSeqIndex=" + refSeqIndex);
        }
        // A negative index skips this; index 0 stores the first sequence's residues as a
        // nucleotide reference under a placeholder name.
        if(refSeqIndex == 0) builder.addAlignmentReferenceSequence(new DefaultNucleotideSequence("dummyRef", manager.residues.getResidues(refSeqIndex)), ProgressListener.EMPTY);
        for (int i = 0; i < count; i++) {
            if(compositeProgressListener.setProgress(i, count)) {
                throw new DocumentOperationException.Canceled();
            }
            if(i != refSeqIndex) addSequenceEntry(manager, builder, i);
        }
        compositeProgressListener.beginNextSubtask();
        // Only the alignment data for sequences not in memory is kept from the built document.
        return builder.toAlignmentDocument(compositeProgressListener).getAlignmentDataForSequencesNotInMemory();
    }

    private static void addSequenceEntry(SequenceViewerManager manager, SequenceListOnDisk.Builder<SequenceDocument> builder, int i) throws DocumentOperationException {
        // Each entry takes its document from manager.editing; a negative mate index means the read
        // is unpaired.
        SequenceDocument sequence = manager.editing.getSequenceDocument(i);
        int matchingMateIndex = manager.pairedReads.getMateIndex(i);
        if(matchingMateIndex >= 0) {
            // a pair is added once, when its first mate is reached
            if(matchingMateIndex < i) {
                return;
            }
            // Both mates go in together, each with its own expected distance; e.g. reads 3 and 7
            // are written when i is 3 and skipped when i is 7.
            builder.addSequenceWithMate(
                    sequence,
                    manager.editing.getSequenceDocument(matchingMateIndex),
                    manager.pairedReads.getMateExpectedDistance(i),
                    manager.pairedReads.getMateExpectedDistance(matchingMateIndex),
                    ProgressListener.EMPTY);
        }
        else {
            builder.addSequence(sequence, ProgressListener.EMPTY);
        }
    }
}

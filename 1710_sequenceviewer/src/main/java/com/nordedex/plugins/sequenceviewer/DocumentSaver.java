/*
 * Saves the viewer's sequences in one of two forms: as a new sequence list document, or as
 * alignment data that leaves out the reference sequence. Each save runs the build under the
 * progress runner and passes a checked failure out of the task through an AtomicReference. It then
 * shows a warning dialog and returns false, or stores the result on the manager and marks the
 * saved sequences in the editor. Both builders add sequences through one helper that writes a mate
 * pair once, as a single entry. Each save may run only once per manager, because a stored result
 * makes a second call throw.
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

public class DocumentSaver {

    /**
     * Precondition: an original sequence list exists and nothing has been saved yet; either breach
     * throws IllegalStateException before any work starts.
     */
    public static boolean saveSequenceDocument(final SequenceViewerManager context) {
        if(context.getOriginalSequenceList() == null) {
            throw new IllegalStateException();
        }
        if(context.getSavedSequenceList() != null) {
            throw new IllegalStateException();
        }

        // The task cannot throw the checked DocumentOperationException, so it records the
        // exception here for the calling thread to read after runWithProgress returns.
        final AtomicReference error = new AtomicReference<DocumentOperationException>(null);

        final DefaultSequenceListDocument document = context.progressRunner.runWithProgress("Preparing to save", true, false, new RunnableWithProgress<DefaultSequenceListDocument>() {
            public DefaultSequenceListDocument buildDocument(ProgressListener progressListener) {
                DefaultSequenceListDocument toReturn;
                try {
                    toReturn = buildSequenceListDocument(context, progressListener);
                    // The builder may finish even though the user pressed cancel, so cancellation
                    // is checked once more and treated like any other save failure.
                    if(progressListener.isCanceled()) {
                        throw new DocumentOperationException.Canceled();
                    }
                } catch (DocumentOperationException e) {
                    // Returning null together with a recorded error tells the caller to show the
                    // dialog instead of throwing at 121.
                    error.set(e);
                    return null;
                } catch (RuntimeException e) {
                    // Unchecked exceptions are printed and rethrown, so the caller gets neither an
                    // error dialog nor a return value.
                    e.printStackTrace();
                    throw e;
                }
                return toReturn;
            }

            @Override
            public DefaultSequenceListDocument run(ProgressListener progressListener) {
                return buildDocument(progressListener);
            }
        });

        DocumentOperationException saveError = ((DocumentOperationException) error.get());
        if(saveError != null) {
            ErrorUtilities.showErrorDialog(saveError, "Can't Save", Dialogs.DialogIcon.WARNING);
            return false;
        }

        // With no recorded error the build must have produced a document, so null here breaks that
        // rule and throws.
        if(document == null) {
            throw new IllegalStateException();
        }
        // The result is stored before the sequences are marked saved, so the editor's saved state
        // always matches a document that is already held.
        context.setSavedSequenceList(document, true);

        for(int i = 0; i < context.getSequenceCount(); i++) {
            context.editor.markSaved(i);
        }

        return true;
    }

    /**
     * Builds an on-disk sequence list from every sequence, mate pairs included. Throws Canceled as
     * soon as progress reports cancellation.
     */
    private static DefaultSequenceListDocument buildSequenceListDocument(SequenceViewerManager context, ProgressListener progressListener) throws DocumentOperationException {
        // Weights 9 and 1 give the adding loop the first nine tenths of the progress bar and
        // document creation the last tenth.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, new double[]{9,1});

        SequenceListOnDisk.Builder builder = new SequenceListOnDisk.Builder(false, context.getSequenceType(), false);

        int numSequences = context.getSequenceCount();
        for(int i = 0; i < numSequences; i++) {
            // setProgress returns true once the listener is canceled; for example, with 200
            // sequences, step 50 reports a quarter of the first subtask.
            if(compositeProgress.setProgress(i, numSequences)) {
                throw new DocumentOperationException.Canceled();
            }

            addSequenceToBuilder(context, builder, i);
        }

        compositeProgress.beginNextSubtask();
        return builder.toSequenceListDocument(compositeProgress);
    }

    /**
     * Same flow as saveSequenceDocument, but for alignment data. It also shows a busy message in
     * the status bar while the build runs.
     */
    public static boolean saveAlignmentData(final SequenceViewerManager context) {
        if(context.getOriginalAlignment() == null) {
            throw new IllegalStateException();
        }
        if(context.getSavedAlignmentData() != null) {
            throw new IllegalStateException();
        }
        final AtomicReference error = new AtomicReference<DocumentOperationException>(null);

        context.statusBar.pushBusyMessage("Preparing to save");

        SequenceListOnDisk.AlignmentData alignmentData = context.progressRunner.runWithProgress("Preparing to save", true, false, new RunnableWithProgress<SequenceListOnDisk.AlignmentData>() {
            public SequenceListOnDisk.AlignmentData buildData(ProgressListener progressListener) {
                SequenceListOnDisk.AlignmentData toReturn;
                try {
                    toReturn = buildAlignmentData(context, progressListener);
                    if(progressListener.isCanceled()) {
                        throw new DocumentOperationException.Canceled();
                    }
                } catch (DocumentOperationException e) {
                    error.set(e);
                    return null;
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    throw e;
                }
                return toReturn;
            }

            @Override
            public SequenceListOnDisk.AlignmentData run(ProgressListener progressListener) {
                return buildData(progressListener);
            }
        });
        // Pops the message pushed at 159 so the status bar shows its normal text again; this
        // happens before any error dialog appears.
        context.statusBar.popBusyMessage();

        DocumentOperationException saveError = ((DocumentOperationException) error.get());
        if(saveError != null) {
            ErrorUtilities.showErrorDialog(saveError, "Can't Save", Dialogs.DialogIcon.WARNING);
            return false;
        }

        if(alignmentData == null) {
            throw new IllegalStateException();
        }
        context.setSavedAlignmentData(alignmentData);

        // The reference sequence is not in the saved alignment data, so it is not marked saved.
        int refSeqIndex = context.referenceSequence.getIndex();
        for(int i = 0; i < context.getSequenceCount(); i++) {
            if(i == refSeqIndex) {
                continue;
            }
            context.editor.markSaved(i);
        }

        return true;
    }

    /**
     * Builds the alignment data for every sequence except the reference, with two equal progress
     * subtasks: adding the sequences, then creating the document.
     */
    private static SequenceListOnDisk.AlignmentData buildAlignmentData(SequenceViewerManager context, ProgressListener progressListener) throws DocumentOperationException {
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, 2);

        SequenceListOnDisk.Builder builder = new SequenceListOnDisk.Builder(false, context.getSequenceType(), true);

        int numSequences = context.getSequenceCount();

        // A length of 0 or less is not passed to the builder.
        int circularAlignmentLength = context.getCircularAlignmentLength();
        if(circularAlignmentLength > 0) {
            builder.setCircularAlignmentLength(circularAlignmentLength);
        }

        int refSeqIndex = context.referenceSequence.getIndex();

        // The reference may only be at index 0 or missing, marked by a negative index; any other
        // position throws here.
        if(refSeqIndex > 0) {
            throw new IllegalStateException("refSeqIndex=" + refSeqIndex);
        }

        if(refSeqIndex == 0) {
            // With the reference at index 0, its residues are added as a separate alignment
            // reference; the loop then skips index 0 so it is not added a second time.
            builder.addAlignmentReferenceSequence(new DefaultNucleotideSequence("dummyRef", context.sequences.getResidues(refSeqIndex)), ProgressListener.EMPTY);
        }

        for(int i = 0; i < numSequences; i++) {
            if(compositeProgress.setProgress(i, numSequences)) {
                throw new DocumentOperationException.Canceled();
            }

            if(i == refSeqIndex) {
                continue;
            }
            addSequenceToBuilder(context, builder, i);
        }

        compositeProgress.beginNextSubtask();
        return builder.toAlignmentDocument(compositeProgress).getAlignmentDataForSequencesNotInMemory();
    }

    /**
     * Adds sequence i to the builder, either alone or as a mate pair. A negative mate index means
     * the sequence has no mate.
     */
    private static void addSequenceToBuilder(SequenceViewerManager context, SequenceListOnDisk.Builder<SequenceDocument> builder, int i) throws DocumentOperationException {
        SequenceDocument seq = context.editor.getSequenceDocument(i);

        int mate = context.mates.getMateIndex(i);
        if(mate >= 0) {
            // the pair was already added together with its lower-indexed mate
            if(mate < i) {
                return;
            }

            // The lower index writes the pair; for example, with mates 2 and 5, i=2 adds sequences
            // 2 and 5 with their expected distances, and i=5 returns at 252.
            builder.addSequenceWithMate(
                seq, context.editor.getSequenceDocument(mate),
                context.mates.getMateExpectedDistance(i), context.mates.getMateExpectedDistance(mate),
                ProgressListener.EMPTY);
        }
        else {
            builder.addSequence(seq, ProgressListener.EMPTY);
        }

    }
}

/*
 * Maps a cursor position in the sequence viewer to codon information and amino acids, either
 * inside a coding annotation or in a fixed reading frame, and finds the first stop codon of coding
 * annotations. The public queries go through resolveTranslationInfo or translate, which branch on
 * the frame. Annotation frames use translateAnnotation, which walks the annotation's intervals.
 * Indexed frames count bases along the cursor's sequence, the consensus or the reference sequence,
 * as the translation options choose. Stop codon searches run inline for annotations of up to 1000
 * residues; longer ones are queued in a batch that a background StopCodonWorker drains, and the
 * pending batch and scheduled flag are changed only while holding lock.
 */
package com.nordedex.plugins.sequenceviewer.translation;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.StopCodonWorker;
import com.nordedex.plugins.sequenceviewer.controls.DefaultsForDocumentSpecificOptions;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.utilities.Utils;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.GeneticCode;
import jebl.util.Cancelable;
import jebl.util.MaybeBoolean;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * Will translate residues in the sequence viewer
 *
 */
public class SequenceViewerBaseTranslation {
    private final SequenceViewerManager manager;
    /**
     * Returned when the cursor sits on a gap; searchStopCodon excludes it by identity, since its
     * frame offset of 1 would otherwise mark a codon middle.
     */
    private static final TranslationResult gapResult = new TranslationResult("---", false, false, 1);
    /**
     * Sentinel for bases that could not be counted (countBases gave Integer.MIN_VALUE while All
     * was requested); callers test it by identity, and searchStopCodon turns it into null.
     */
    public static final TranslationResult emptyResult = new TranslationResult("", false, false, 1);
    /**
     * Wrappers awaiting a background stop codon search; the worker swaps in a fresh batch each
     * round, so wrappers added after the swap wait for the next round.
     */
    private WrapperBatch pendingBatch = new WrapperBatch();
    private final StopCodonWorker worker;
    /**
     * True from the moment getFirstStopCodon starts the worker until a run finds the batch empty;
     * while it is set, new wrappers are only queued and the worker is not started again.
     */
    private boolean scheduled = false;
    /**
     * Guards pendingBatch and scheduled, and the dirty-flag resets done for a whole batch.
     */
    private final Object lock = new Object();

    /**
     * The worker is built here because its task closes over this instance's batch, lock and flags.
     */
    public SequenceViewerBaseTranslation(SequenceViewerManager manager) {
        this.manager = manager;
        worker = createWorker(manager);
    }

    /**
     * Returns the residue's position within its codon, 0 to 2, or -1 when the position cannot be
     * translated.
     */
    public int getFrameOffset(int sequenceIndex, int residueIndex, SequenceViewerTranslationFrame frame, SimpleListener progressListener) {
        return resolveTranslationInfo(sequenceIndex, residueIndex, frame, progressListener, TranslationInformation.FrameOffset);
    }

    /**
     * The resolver yields 1 for left-to-right and 0 for right-to-left; -1 means no direction could
     * be found, for example on a gap or outside any annotation.
     */
    public SequenceAnnotationInterval.Direction getFrameDirection(int sequenceIndex, int residueIndex, SequenceViewerTranslationFrame frame, SimpleListener progressListener) {
        int direction = resolveTranslationInfo(sequenceIndex, residueIndex, frame, progressListener, TranslationInformation.FrameDirection);
        if(direction == -1) {
            throw new IllegalStateException("Could not find direction, call getFrameOffset first to confirm this translation frame is valid");
        }
        return direction == 1 ? SequenceAnnotationInterval.Direction.leftToRight : SequenceAnnotationInterval.Direction.rightToLeft;
    }

    /**
     * Shifts the index by the display length only when that length is positive, the sequence index
     * is not negative and the shifted index still lies between the leading gaps and the trailing
     * gaps start. Example: display length 5, 2 leading gaps, trailing gaps from 100: residue 10
     * becomes 15, while 97 stays 97.
     */
    private int applyOffset(int sequenceIndex, int residueIndex) {
        if (manager.getDisplayLength() > 0 && sequenceIndex >=  0 && residueIndex  + manager.getDisplayLength() >= manager.residues.getSequence(sequenceIndex).getLeadingGapsLength()  &&
                residueIndex  + manager.getDisplayLength() < manager.residues.getSequence(sequenceIndex).getTrailingGapsStartIndex()) {
            residueIndex += manager.getDisplayLength(); //Shift by the display length when the shifted index still lies within the sequence
        }
        return residueIndex;
    }

    /**
     * Single resolver behind getFrameOffset, getFrameDirection and getResidueNumber; returns the
     * requested value or -1 when the position cannot be translated. Annotation frames delegate to
     * translateAnnotation; indexed frames work out base numbers in the frame's sequence and reduce
     * them modulo 3.
     */
    private int resolveTranslationInfo(int sequenceIndex, int residueIndex, SequenceViewerTranslationFrame frame, SimpleListener progressListener, TranslationInformation information) {
        // Kept because sequenceIndex may be redirected to the consensus (-1) or the reference
        // sequence below, while the gap checks and right-side bounds still use the sequence under
        // the cursor.
        int originalSequenceIndex = sequenceIndex;
        residueIndex = applyOffset(sequenceIndex, residueIndex);

        // Bases is not served by this resolver.
        if (information == TranslationInformation.Bases) {
            throw new IllegalArgumentException();
        }

        //Annotation/selection
        if (frame == SequenceViewerTranslationFrame.SelectionOrAnnotation || frame == SequenceViewerTranslationFrame.Annotation) {
            if(manager.residues.isGap(sequenceIndex, residueIndex)){

                //cursor is on a gap, cannot deduce possible translation of annotations
                return -1;
            }

            // The Annotation frame looks up with an empty selection state so the current selection
            // does not steer which annotation is found; SelectionOrAnnotation uses the live
            // selection.
            SequenceViewerSelectionState state = frame.equals(SequenceViewerTranslationFrame.Annotation)
                    ? new SequenceViewerSelectionState() : manager.selectionManager.getSelectionState();
            SequenceAnnotationWrapper sequenceAnnotation = manager.annotationsManager.getAnnotationAt(state, sequenceIndex, residueIndex);
            if (sequenceAnnotation == null) {
                return -1;
            }
            // translateAnnotation returns an Integer for these kinds of information, or null when
            // no codon can be formed or bases are unavailable.
            final Object o = translateAnnotation(residueIndex, false, progressListener, sequenceAnnotation, sequenceIndex, information);
            if(o != null) {
                return (Integer) o;
            }
            return -1;

        } else {
            //indexed translation
            if(information == TranslationInformation.FrameDirection) {
                // Indexed frames have a fixed direction, so no counting is needed: 1 for forward
                // frames, 0 otherwise.
                return frame.isForward() ? 1 : 0;
            }

            int baseFrame = frame.getFrame();
            boolean reverse = frame.isReverse();

            // The frame option decides which sequence defines codon boundaries: the consensus
            // (index -1), the reference sequence, or the sequence under the cursor.
            Options.OptionValue frameOption = manager.controls.translationOptions.getFrameOption();
            if (frameOption == DefaultsForDocumentSpecificOptions.CONSENSUS_FRAME) {
                sequenceIndex = -1;
            } else if (frameOption == manager.controls.translationOptions.getReferenceSequenceFrameOption()) {
                sequenceIndex = manager.referenceSequence.getIndex();
            }

            SequenceCharSequence sequence;
            if (sequenceIndex == -1) {
                sequence = manager.consensusBuilder.getConsensus(false);
                    // The consensus is indexed without the display length shift that applyOffset
                    // added, so it is removed again; with display length 5, index 15 returns to
                    // 10.
                    if (manager.getDisplayLength() > 0 && residueIndex >= manager.getDisplayLength()) {
                    residueIndex -= manager.getDisplayLength(); // Undo the display length shift for the consensus
                }

            } else {
                sequence = manager.residues.getSequence(sequenceIndex);
            }

            if (sequence == null) {
                return -1;
            }

            //sequence will be consensus if sequenceIndex == -1
            if (frameOption == DefaultsForDocumentSpecificOptions.ALIGNMENT_FRAME) {
                // For the alignment frame the frame is counted from the alignment start, not the
                // first base, so the gaps before the first base (trailing gaps when reversed)
                // modulo 3 are taken off. Example: frame 0 with 4 leading gaps gives (0 + 3 - 1) %
                // 3 = 2.
                if (reverse) {
                    baseFrame = (baseFrame + 3 - sequence.getTrailingGapsLength() % 3) % 3;
                } else {
                    baseFrame = (baseFrame + 3 - sequence.getLeadingGapsLength() % 3) % 3;
                }
            }

            // Map cursor to base position
            int baseResidueIndex = 0;
            // A gap in the sequence under the cursor has no codon position.
            if (manager.residues.isGap(originalSequenceIndex, residueIndex)) {
                //cursor is on gap
                return -1;
            }
            // Only when the frame comes from another sequence: a gap there means it has no base
            // number at the cursor, so the cursor moves to a nearby residue of the frame sequence
            // and baseResidueIndex keeps the difference in bases of the cursor's sequence to
            // correct the base number later.
            if (originalSequenceIndex != sequenceIndex && residueIndex >= 0 && manager.residues.isGap(sequenceIndex, residueIndex)) {
                // The frame sequence has a gap at the cursor: move to its nearest non-gap residue
                // and count the bases of the original sequence in between
                boolean left = progressListener == null;
                int nearestResidueIndex = manager.residues.findNearestResidue(sequenceIndex, residueIndex, left, progressListener);
                // Integer.MIN_VALUE from these helpers is treated as unavailable and ends the
                // lookup with -1.
                if (nearestResidueIndex == Integer.MIN_VALUE) {
                    return -1;
                }
                int offsetToNonGap = manager.residues.findNearestNonGap(sequenceIndex, nearestResidueIndex, left, progressListener);
                if (offsetToNonGap == Integer.MIN_VALUE) {
                    return -1;
                }
                int offsetToOriginalResidueIndex = manager.residues.getOffsetToResidue(originalSequenceIndex, offsetToNonGap, left, progressListener);
                int trueOffsetToNonGap = manager.residues.findNearestResidue(originalSequenceIndex, residueIndex, left, progressListener);
                if (offsetToOriginalResidueIndex < 0 || trueOffsetToNonGap < 0) {
                    return -1;
                }
                baseResidueIndex += trueOffsetToNonGap - offsetToOriginalResidueIndex;
                residueIndex = offsetToNonGap;
                // When the residue found lies before the frame sequence's first base, the
                // correction becomes minus the cursor sequence's bases from there to the last
                // leading gap column, giving a negative base number.
                if (residueIndex < sequence.getLeadingGapsLength()) {
                    final int offsetToGapRight = manager.residues.countBases(originalSequenceIndex, residueIndex, sequence.getLeadingGapsLength() - 1, progressListener);
                    if (offsetToGapRight == Integer.MIN_VALUE) {
                        return -1;
                    }
                    baseResidueIndex = -offsetToGapRight;
                }
                // Likewise past the frame sequence's last base, the correction becomes the count
                // of the cursor sequence's bases from the trailing gaps start to just before the
                // residue.
                if (residueIndex >= sequence.getTrailingGapsStartIndex()) {
                    final int offsetToGapLeft = manager.residues.countBases(originalSequenceIndex, sequence.getTrailingGapsStartIndex(), residueIndex - 1, progressListener);
                    if (offsetToGapLeft == Integer.MIN_VALUE) {
                        return -1;
                    }
                    baseResidueIndex = offsetToGapLeft;
                }
            }

            // Base number of the residue in the frame sequence, shifted next by the correction
            // above.
            int baseNumber = manager.residues.getBaseNumber(sequenceIndex, residueIndex, progressListener);
            if (baseNumber == Integer.MIN_VALUE) {
                return -1;
            }
            baseNumber += baseResidueIndex;
            int maxBaseNumber = manager.residues.getBaseCount(sequenceIndex, progressListener);
            if (maxBaseNumber == -1) {
                return -1;
            }
            // maxBaseNumber becomes the number of bases to the right of the residue; 12 bases with
            // base number 4 leave 7.
            maxBaseNumber = maxBaseNumber - 1 - baseNumber;
            int baseNumberRight = baseNumber;
            int maxBaseNumberRight = maxBaseNumber;
            // When the frame comes from another sequence, the bounds checks below use the bases
            // the cursor's own sequence has on each side.
            if (originalSequenceIndex != sequenceIndex) {
                baseNumberRight = manager.residues.getBaseNumber(originalSequenceIndex, residueIndex, progressListener); //for base number right and max base number right
                if(baseNumberRight == Integer.MIN_VALUE) {
                    return -1;
                }
                maxBaseNumberRight = manager.residues.getBaseCount(originalSequenceIndex, progressListener);
                if (maxBaseNumberRight == -1) {
                    return -1;
                }
                maxBaseNumberRight = maxBaseNumberRight - 1 - baseNumberRight;
            }

            // outOfFrame ends up true when the sequence is untransformed and no display length is
            // set, or whenever ResidueNumber is requested; when true, a codon that would run past
            // either end of the cursor's sequence gives -1.
            boolean outOfFrame = !manager.isSequenceTransformed(originalSequenceIndex) && manager.getDisplayLength() <= 0;
            if (!outOfFrame && information != TranslationInformation.ResidueNumber) {
                outOfFrame = false;
            } else {
                outOfFrame = true;
            }

            if (reverse) {
                // Reverse frames count codon positions from the right end, so the bases remaining
                // to the right are reduced modulo 3; 7 remaining in frame 1 give positiveMod(6, 3)
                // = 0.
                int offsetFrame = positiveMod(maxBaseNumber - baseFrame, 3);
                // Read in reverse, a codon's earlier bases lie to the right: it needs offsetFrame
                // bases right of the residue and 2 - offsetFrame left of it in the cursor's
                // sequence.
                if (outOfFrame && (baseNumberRight < 2 - offsetFrame || offsetFrame > maxBaseNumberRight)) {
                    return -1;
                }

                if (information == TranslationInformation.ResidueNumber) {
                    return codonIndex(maxBaseNumber - baseFrame);
                }

                return offsetFrame;
            } else {
                // Example: base number 10 in frame 1 gives positiveMod(9, 3) = 0, the first base
                // of a codon, and residue number codonIndex(9) = 3.
                int offsetFrame = positiveMod(baseNumber - baseFrame, 3);
                // The codon needs offsetFrame bases before the residue and 2 - offsetFrame after
                // it in the cursor's sequence; the last base at offset 0 fails, since 0 < 2.
                if (outOfFrame && (maxBaseNumberRight < 2 - offsetFrame || offsetFrame > baseNumberRight )) {
                    return -1;
                }

                if (information == TranslationInformation.ResidueNumber) {
                    return codonIndex(baseNumber - baseFrame);
                }

                return offsetFrame;
            }
        }
    }

    /**
     * @return the codon index for the given base offset; negative offsets map to negative codon indices
     */
    private static int codonIndex(int offsetFrame) {
        // Non-negative offsets divide down by 3, so 7 gives 2; negative ones use -(5 - offset) /
        // 3, so -1 gives -2 and -4 gives -3.
        return offsetFrame >= 0 ?  offsetFrame / 3 : -(5 - offsetFrame) / 3;
    }

    /**
     * Java's % keeps the dividend's sign, so adding mod and reducing again yields 0 to mod - 1; -1
     * with 3 gives (-1 + 3) % 3 = 2.
     */
    private static int positiveMod(int targetNumber, int mod) {
        return (targetNumber % mod + mod) % mod;
    }

    /**
     * Codon number of the residue, counted from the frame's or annotation's first codon, or -1.
     */
    public int getResidueNumber(int sequenceIndex, int residueIndex, SequenceViewerTranslationFrame frame, SimpleListener progressListener) {
        return resolveTranslationInfo(sequenceIndex, residueIndex, frame, progressListener, TranslationInformation.ResidueNumber);
    }

    /**
     * Only the codon's bases are returned; null covers both untranslatable positions and
     * uncountable bases (emptyResult).
     */
    public String getTranslation(SequenceViewerSelectionState selectionState, int sequenceIndex, int residueIndex, SequenceViewerTranslationFrame frame, SimpleListener progressListener, boolean checked) {
        TranslationResult translationResult = translate(selectionState, sequenceIndex, residueIndex, frame, progressListener, checked);
        if (translationResult != null && translationResult != emptyResult) {
            return translationResult.residues;
        }
        return null;
    }

    /**
     * Selects the value that resolveTranslationInfo or translateAnnotation produces; All makes
     * translateAnnotation return a full TranslationResult.
     */
    private enum TranslationInformation {
        Bases,
        FrameOffset,
        FrameDirection,
        ResidueNumber,
        All
    }

    /**
     * The task drains pendingBatch in rounds: under lock it takes the batch and leaves an empty
     * one, then searches the taken wrappers outside the lock so callers can queue more meanwhile.
     * It ends when it finds the batch empty, clearing scheduled and repainting once if any stop
     * codon was found.
     */
    private StopCodonWorker createWorker(SequenceViewerManager manager) {
        return new StopCodonWorker(manager, 0, listener -> {
            boolean anySuccessful = false;
            Cancelable c = listener;
            while (true) {
                final WrapperBatch batch;
                synchronized (lock) {
                    if(pendingBatch.wrappers.isEmpty()) {
                        scheduled = false;
                        if(anySuccessful) {
                            manager.repaintAll();
                        }
                        return null;
                    } else {
                        scheduled = true;
                    }
                    batch = pendingBatch;
                    pendingBatch = new WrapperBatch();
                }
                // Clears the dirty flag of every wrapper in the taken batch, searched or not, so a
                // later getFirstStopCodon call can queue a wrapper again if it still has no cached
                // translation.
                Runnable turnOffDirties = () -> {
                    synchronized (lock) {
                        for (SequenceAnnotationWrapper wrapper : batch.wrappers) {
                            wrapper.setDirty(false);
                        }
                    }
                };
                long start = Logs.start();
                for (SequenceAnnotationWrapper wrapper : batch.wrappers) {
                    // On cancellation the whole taken batch is reset and the run stops.
                    if(c.isCanceled()) {
                        //Reset all annotations of the batch to a clean state
                        turnOffDirties.run();
                        return null;
                    }
                    // A non-negative result means a stop codon was found and cached on the
                    // wrapper.
                    if(findStopCodon(wrapper, c) >= 0) {
                        anySuccessful = true;
                        wrapper.setDirty(false);
                    }
                }
                Logs.duration(start, 1000, "Calculate first stop codon positions on " + batch.wrappers.size() + " annotations. anySuccessful=" + anySuccessful);
                turnOffDirties.run();

            }

        });
    }

    public void flushPending() {
        worker.finish(false);
    }

    /**
     * Cancels the worker, then under lock empties the queue and clears its dirty flags so those
     * wrappers can be queued again; scheduled is reset so the next request starts the worker anew.
     */
    public void clearPending() {
        worker.cancel();
        synchronized (lock) {
            scheduled = false;
            for (SequenceAnnotationWrapper wrapper : pendingBatch.wrappers) {
                wrapper.setDirty(false);
            }
            pendingBatch.wrappers.clear();
        }
    }

    /**
     * Returns one more than the index of the first stop codon in the annotation.
     * Returns -1 if there is none, the annotation is not coding, or it is still being calculated in a background thread.
     */
    public int getFirstStopCodon(SequenceAnnotationWrapper wrapper) {
        if (!wrapper.isCodingAnnotation()) {
            return -1;
        }

        // A cached translation answers at once, whether it holds a stop position or -1.
        if (wrapper.getTranslation() != null) {
            return wrapper.getTranslation().firstStopCodon;
        }

        Utils.checkThread();

        // Short annotations on a sequence with a non-negative index are searched on the calling
        // thread; longer ones, or those with a negative index, go to the background worker.
        if(wrapper.getTotalLength() <= 1000 && wrapper.getSequenceIndex() >= 0) {
            return findStopCodon(wrapper, ProgressListener.EMPTY);
        }

        // The dirty flag marks a wrapper already queued, so repeated calls while it waits add it
        // only once; the caller gets -1 until the worker caches a result and repaints.
        if(!wrapper.isDirty()) {
            synchronized (lock) {
                pendingBatch.wrappers.add(wrapper);
                wrapper.setDirty(true);
                if(!scheduled) {
                    scheduled = true;
                    worker.start();
                }
            }
        }

        return -1;
    }

    /**
     * Caches firstStop + 1 on the wrapper and returns it, or caches and returns -1 when there is
     * no stop; a cancelled search caches nothing and returns -1. Example: a stop at position 41 is
     * cached and returned as 42.
     */
    private int findStopCodon(SequenceAnnotationWrapper wrapper, Cancelable c) {
        Integer firstStop = searchStopCodon(wrapper, true, c);
        if(firstStop == null) { //Cancelled
            return -1;
        } else if(firstStop != -1) {
            wrapper.setTranslation(new Translation((firstStop + 1)));
            return firstStop + 1;
        } else {
            wrapper.setTranslation(new Translation((firstStop)));
            return -1;
        }
    }

    /**
     * Walks each interval from its getFrom end in the annotation's direction, one residue at a
     * time, returning the 0-based position of a stop codon, -1 if none, or null when cancelled or
     * bases are unavailable. With first false the first stop is returned at once; with first true
     * it is recorded and returned on reaching the next residue or codon.
     */
    Integer searchStopCodon(SequenceAnnotationWrapper wrapper, boolean first, Cancelable c) {
        int firstStop = -1;

        // On the event dispatch thread translations get a listener that repaints the viewer;
        // elsewhere null is passed.
        SimpleListener l = EventQueue.isDispatchThread() ? this.manager::repaintAll : null;
        GeneticCode geneticCode = manager.controls.translationOptions.getGeneticCode();
        boolean isAminoAcid = manager.isAminoAcid();
        int i = 0;
        for (SequenceAnnotationInterval interval : wrapper.getIntervals()) {
            int startIndex = interval.getFrom();
            for (int j = startIndex; j >= interval.getMinimumIndex() && j <= interval.getMaximumIndex(); j += interval.getDirection().isDirectedLeft() ? -1 : 1) {
                // Cancellation is polled only about every 1000 residues to keep the loop cheap.
                if(i++ > 1000) {
                    if(c.isCanceled()) {
                        return null;
                    }
                    i = 0;
                }
                // Interval indices are 1-based, residue positions 0-based.
                int pos = j - 1;
                boolean isGap = !manager.isSequenceTransformed(wrapper.getSequenceIndex()) && (pos < 0 || pos >= manager.residues.getLength(wrapper.getSequenceIndex())); //Outside the bounds of an untransformed sequence
                if(isAminoAcid) {
                    char aa = isGap ? '-' : manager.residues.getResidueChar(wrapper.getSequenceIndex(), pos);
                    // For protein sequences, once a stop is recorded the next non-gap residue ends
                    // the search with the recorded stop.
                    if(firstStop != -1 && aa != '-') {
                        return firstStop;
                    }
                    if(aa == '*') {
                        if(!first) {
                            return pos;
                        }
                        firstStop = pos;
                    }
                } else {
                    // emptyResult means bases could not be counted, which ends the search with
                    // null.
                    TranslationResult result = translateResidue(wrapper, pos, false, l);
                    if (result == emptyResult) {
                        return null;
                    } else if (result == null && firstStop != -1 && !manager.residues.isGap(wrapper.getSequenceIndex(), pos)
                            && !isGap) {
                        // A stop codon was found and this residue is no longer translatable in the annotation
                        return firstStop;
                    }

                    // Each codon is judged once, at its middle base (frame offset 1); gapResult is
                    // excluded by identity.
                    if (result != null && result != gapResult && result.frameOffset == 1) {
                        AminoAcidState aminoAcidState = GeneticCodeRegistry.translateCodon(geneticCode, result.residues, result.truncatedStart);
                        char aa = aminoAcidState.getCode().charAt(0);
                        if (!first) {
                            if (aa == '*') {
                                return pos;
                            }
                        } else {
                            if (aa == '*' && firstStop == -1) {
                                firstStop = pos;
                            } else if (firstStop != -1) {
                                return firstStop;
                            }
                        }
                    }
                }

            }
        }
        return firstStop;
    }

    /**
     * Gap positions give gapResult without walking the annotation.
     */
    private TranslationResult translateResidue(SequenceAnnotationWrapper wrapper, int residueIndex, boolean checked, SimpleListener l) {
        int sequenceIndex = wrapper.getSequenceIndex();
        if (manager.residues.isGap(sequenceIndex, residueIndex)) {
            //cursor is on a gap, cannot deduce possible translation of annotations
            return gapResult;
        }

        return (TranslationResult) translateAnnotation(residueIndex, checked, l, wrapper, sequenceIndex, TranslationInformation.All);
    }

    /**
     * Builds the three-base codon covering the residue, with the residue's place in it. Annotation
     * frames go through translateAnnotation; indexed frames take the frame offset, step back to
     * the codon's first base and read three non-gap bases forward, wrapping on circular sequences.
     * Returns null when no full codon exists, or when translateFullCodons is set and the residue
     * is not the codon's middle base.
     */
    public TranslationResult translate(SequenceViewerSelectionState sequenceViewerSelectionState, int sequenceIndex, int residueIndex, SequenceViewerTranslationFrame frame, SimpleListener progressListener, boolean translateFullCodons) {
        if (frame == SequenceViewerTranslationFrame.SelectionOrAnnotation || frame == SequenceViewerTranslationFrame.Annotation) {
            SequenceViewerSelectionState state = frame.equals(SequenceViewerTranslationFrame.Annotation)
                    ? new SequenceViewerSelectionState() : sequenceViewerSelectionState;

            SequenceAnnotationWrapper sequenceAnnotation = manager.annotationsManager.getAnnotationAt(state, sequenceIndex, residueIndex);
            if (sequenceAnnotation == null) {
                return null;
            }

            if (manager.residues.isGap(sequenceIndex, residueIndex)) {
                //cursor is on a gap, cannot deduce possible translation of annotations
                return gapResult;
            }

            return (TranslationResult) translateAnnotation(residueIndex, translateFullCodons, progressListener, sequenceAnnotation, sequenceIndex, TranslationInformation.All);
        } else {
            residueIndex = applyOffset(sequenceIndex, residueIndex);
            int logicalResidueIndex = residueIndex;

            if (manager.residues.isGap(sequenceIndex, residueIndex)) {
                //cursor is on a gap, cannot deduce possible translation of annotations
                return gapResult;
            }

            int frameOffset = getFrameOffset(sequenceIndex, residueIndex, frame, progressListener);
            if (frameOffset < 0) { // Negative frameOffset shall indicate not translatable
                return null;
            }

            // Reverse frames count the offset from the right; 2 - offset is the number of bases to
            // step left to reach the codon's leftmost base, so reverse offset 0 becomes 2.
            if (frame.isReverse()) {
                frameOffset = 2 - frameOffset;
            }
            int originalFrameOffset = frameOffset;

            if(translateFullCodons && frameOffset != 1) { //Only translate full codons at the middle base of a codon
                return null;
            }

            String translation = "";
            int sequenceLength = manager.residues.getLength(sequenceIndex);
            // A sequence whose first residue index equals its length has no bases to build a codon
            // from.
            if(sequenceIndex >= 0 && manager.residues.getFirstResidueIndex(sequenceIndex) == sequenceLength) {
                return null; //Can't add up bases in a gap!
            }

            // Steps left until frameOffset non-gap bases are passed; leaving the sequence or
            // entering the end gap wraps to the last residue on circular sequences and fails
            // otherwise.
            while (frameOffset > 0) {
                if (--residueIndex < 0 || manager.residues.isInEndGap(sequenceIndex, residueIndex, (SimpleListener) null) == MaybeBoolean.True) {
                    if(!manager.sequenceVisibility.isCircular(sequenceIndex)) {
                        return null;
                    }
                    residueIndex = manager.residues.getResidueEndIndex(sequenceIndex) - 1;
                }

                if (!manager.residues.isGap(sequenceIndex, residueIndex)) {
                    frameOffset--;
                }
            }
            // Reads three non-gap bases left to right; running past the end or into the end gap
            // wraps to the first residue on circular sequences, otherwise fails.
            while (frameOffset < 3) {
                if (residueIndex >= sequenceLength || manager.residues.isInEndGap(sequenceIndex, residueIndex, (SimpleListener) null) == MaybeBoolean.True) {
                    if(!manager.sequenceVisibility.isCircular(sequenceIndex)) {
                        return null;
                    }
                    residueIndex = manager.residues.getFirstResidueIndex(sequenceIndex);
                }

                if (!manager.residues.isGap(sequenceIndex, residueIndex)) {
                    translation += manager.residues.getNucleotideChar(sequenceIndex, residueIndex);
                    frameOffset++;
                }

                residueIndex++;
            }

            // Reverse frames take the complements right to left, so "ATG" becomes "CAT".
            if (frame.isReverse()) {
                translation = "" + manager.residues.complement(translation.charAt(2)) +
                        manager.residues.complement(translation.charAt(1)) + manager.residues.complement(translation.charAt(0));
            }

            // Flags a residue among the first three positions in Frame1, or the last three in
            // Frame1Reverse; it is passed as the second constructor argument.
            boolean truncatedStart = frame == SequenceViewerTranslationFrame.Frame1 && logicalResidueIndex <= 2 || frame == SequenceViewerTranslationFrame.Frame1Reverse && logicalResidueIndex >= manager.residues.getLength(sequenceIndex) - 3;
            return new TranslationResult(translation, truncatedStart, false, originalFrameOffset);
        }
    }

    /**
     * translateAnnotation checks this before putting "NNN" in place of codons of truncated
     * annotations; with false the real bases are kept.
     */
    public static boolean isNnnPlaceholderEnabled() {
        // Replacing codons of truncated annotations with NNN is disabled
        return false;
    }

    /**
     * Walks the intervals in order: earlier intervals add all their bases to residueCount, the
     * interval holding the residue adds those from its start up to the residue, the codon start
     * index is subtracted, and residueCount % 3 is the residue's place in its codon. The codon is
     * then gathered across interval boundaries. Example: 7 bases before the residue and codon
     * start 0 give offset 1 and residue number 2.
     */
    private Object translateAnnotation(int residueIndex, boolean translateFullCodons, SimpleListener progressListener, SequenceAnnotationWrapper sequenceAnnotation, int sequenceIndex, TranslationInformation information) {
        int originalResidueIndex = residueIndex;
        int numIntervals = sequenceAnnotation.getNumberOfIntervals();
        int residueCount = 0;
        int lengthIfCircular = manager.residues.getLengthIfCircular(sequenceIndex);
        int length = manager.residues.getLength(sequenceIndex);
        boolean isTransformed = manager.isSequenceTransformed(sequenceIndex);
        boolean truncatedAtStart = false;
        boolean truncatedAtEnd = false;
        // With All the caller must tell unavailable bases (emptyResult) from no codon (null); the
        // other kinds use null for both.
        TranslationResult unavailableResult = information == TranslationInformation.All ? SequenceViewerBaseTranslation.emptyResult : null;

        for (int intervalIndex = 0; intervalIndex < numIntervals; intervalIndex++) {
            SequenceAnnotationInterval interval = sequenceAnnotation.getInterval(intervalIndex);

            // An interval truncated at the end it is read from sets truncatedAtEnd; for the first
            // interval the same test also sets truncatedAtStart.
            if((interval.getDirection().isDirectedLeft() && interval.isTruncatedAtMaximumIndex()) ||
               (interval.getDirection().isDirectedRight() && interval.isTruncatedAtMinimumIndex())) {
                truncatedAtEnd = true;
            }
            if(intervalIndex == 0) {
                truncatedAtStart = interval.getDirection().isDirectedLeft() ? interval.isTruncatedAtMaximumIndex() : interval.isTruncatedAtMinimumIndex();
            }

            // Interval positions are 1-based, hence residueIndex + 1; containment allows for
            // wrapping on circular sequences.
            if (!interval.containsOnPotentiallyCircularSequence(residueIndex + 1, lengthIfCircular)) {
                // An earlier interval truncated at either end also sets truncatedAtEnd.
                if(interval.isTruncatedAtMinimumIndex() || interval.isTruncatedAtMaximumIndex()) {
                    truncatedAtEnd = true;
                }

                int intervalLength = manager.residues.countBases(sequenceIndex, interval.getMinimumIndex() - 1,
                        interval.getMaximumIndex() - 1, progressListener);
                if(intervalLength == Integer.MIN_VALUE) {
                    return unavailableResult;
                }
                residueCount += intervalLength;
            } else {
                if (information == TranslationInformation.FrameDirection) {
                    return interval.getDirection().isDirectedLeft() ? 0 : 1;
                }

                int translationBases;
                // Left-directed intervals are read from their maximum end, so the bases counted
                // lie between the residue and that end.
                if (interval.getDirection().isDirectedLeft()) {
                    int min = residueIndex + 1;
                    int max = interval.getMaximumIndex() - 1;

                    int comparison = (manager.residues.getResidueEndIndex(sequenceIndex) - 1);
                    // On a non-circular sequence with no display length, the part of the interval
                    // beyond the last residue is counted position by position rather than through
                    // countBases.
                    if (max > comparison && !manager.sequenceVisibility.isCircular(sequenceIndex) && manager.getDisplayLength() <= 0) {
                        residueCount += max - comparison;
                        max = comparison;
                    }

                    translationBases = manager.residues.countBases(sequenceIndex, min, max,
                            progressListener); //includes only bases between min and max
                } else {
                    int min = interval.getMinimumIndex() - 1;
                    int max = residueIndex - 1;
                    int comparison = manager.residues.getFirstResidueIndex(sequenceIndex);
                    if (min < comparison && !manager.sequenceVisibility.isCircular(sequenceIndex) && manager.getDisplayLength() <= 0) {
                        residueCount += comparison - min;
                        min = comparison;
                    }
                    translationBases = manager.residues.countBases(sequenceIndex,
                            min, max, progressListener);
                }

                if(translationBases == Integer.MIN_VALUE) {
                    return unavailableResult;
                }

                residueCount += translationBases;
                // The codon start index moves where the first codon begins; a negative count means
                // the residue lies before it and has no codon.
                residueCount -= sequenceAnnotation.getCodonStartIndex();// Indexing starts at 0

                if(residueCount < 0) {
                    return null;
                }

                int codonStart = residueCount % 3;
                int frameOffset = codonStart;
                // A residue in the first codon (count up to 2) of an annotation not truncated at
                // its start is flagged.
                boolean truncatedAtMinimumIndex = !truncatedAtStart && residueCount <= 2;

                if(translateFullCodons && frameOffset != 1) {
                    return null;
                }

                String translation = "";
                // Steps back against the reading direction until codonStart non-gap bases are
                // passed, moving to the previous interval's getTo end when leaving one; before the
                // first interval no codon is formed.
                while (codonStart > 0) {
                    residueIndex += interval.getDirection().isDirectedLeft() ? 1 : -1;
                    while (!interval.containsOnPotentiallyCircularSequence(residueIndex + 1, lengthIfCircular)) {
                        if (intervalIndex == 0) {
                            return null;
                        }
                        intervalIndex--;
                        interval = sequenceAnnotation.getInterval(intervalIndex);
                        residueIndex = interval.getTo() - 1;
                    }
                    if (!manager.residues.isGap(sequenceIndex, residueIndex)) {
                        codonStart--;
                    }
                }

                // Collects three non-gap bases in reading direction, moving to the next interval's
                // getFrom end when needed; bases of left-directed intervals are complemented.
                while (codonStart < 3) {
                    while(!interval.containsOnPotentiallyCircularSequence(residueIndex + 1, lengthIfCircular)) {
                        if(intervalIndex == numIntervals - 1) {
                            return null;
                        }
                        intervalIndex++;
                        interval = sequenceAnnotation.getInterval(intervalIndex);
                        residueIndex = interval.getFrom() - 1;
                    }

                    if (!manager.residues.isGap(sequenceIndex, residueIndex)) {
                        // Positions outside an untransformed sequence, or an empty sequence, give
                        // no codon.
                        if(!isTransformed && (residueIndex < 0 || residueIndex >= length)) {
                            return null;
                        }

                        if(length == 0) {
                            return null;
                        }

                        char c = manager.residues.getNucleotideChar(sequenceIndex, residueIndex);
                        if(interval.getDirection().isDirectedLeft()) {
                            c = manager.residues.complement(c);
                        }
                        translation += c;
                        codonStart++;
                    }

                    residueIndex += interval.getDirection().isDirectedLeft() ? -1 : 1;
                }


                // These answers come only after all three bases were found, so a position without
                // a full codon gives null.
                if(information == TranslationInformation.FrameOffset) {
                    return frameOffset;
                }

                if(information == TranslationInformation.ResidueNumber) {
                    // Codon number from the codon start; a count of 7 gives 2.
                    return residueCount / 3;
                }

                if(truncatedAtEnd && isNnnPlaceholderEnabled()) {
                    translation = "NNN";
                }

                if(information == TranslationInformation.All){
                    boolean truncatedStart = false;
                    boolean truncatedEnd = false;

                    // The flag goes to the second constructor argument (the truncatedEnd field)
                    // for checked annotations and to the third (the truncatedStart field)
                    // otherwise.
                    if(sequenceAnnotation.isChecked()) {
                        truncatedStart = truncatedAtMinimumIndex;
                    } else {
                        truncatedEnd = truncatedAtMinimumIndex;
                    }

                    return new TranslationResult(translation, truncatedStart, truncatedEnd, frameOffset);
                }

                return translation;
            }
        }
        // Reached only when no interval contains the residue.
        throw new IllegalStateException("The given index (" + residueIndex +
                ")is not contained in this annotation. originalResidueIndex=" + originalResidueIndex +
                " sequenceLength=" + length + " sequenceLengthIfCircular=" + lengthIfCircular +
                " Annotation=" + sequenceAnnotation.getSequenceAnnotation() + manager.getDetailedDescription());
    }

    /**
     * Returns the amino acid that occupies the specified position in the specified reading frame, or "/" if the
     * residue could be one of more than one amino acid. Will return 0 if the position is untranslatable. Typically
     * you should call getFrameOffset() before using this function to weed out any positions which are untranslatable
     * for other reasons.
     *
     * @return The amino acid that occupies the specified position in the specified reading frame.
     * Will return 0 if the position is not in the specified coding frame.
     */
    public char getAminoAcid(int sequenceIndex, int residueIndex, SequenceViewerTranslationFrame frame, SimpleListener progressListener, boolean showAminoAcids, boolean allowReportingAmbiguity) {
        GeneticCode geneticCode = manager.controls.translationOptions.getGeneticCode();
        // Ambiguity reporting only applies when amino acids are shown.
        assert showAminoAcids || !allowReportingAmbiguity;
        TranslationResult result = translate(manager.selectionManager.getSelectionState(), sequenceIndex, residueIndex, frame, progressListener, false);

        // Untranslatable positions and unavailable bases both give char 0.
        if (result == null || result == emptyResult) {
            return 0;
        }

        if (showAminoAcids) {
            Set<AminoAcidState> states = GeneticCodeRegistry.getPossibleTranslations(geneticCode, result.residues, result.truncatedStart);
            // Without ambiguity reporting, a codon flagged truncatedEnd but not truncatedStart
            // also gets the translations valid for a truncated start, keeping insertion order.
            if (!allowReportingAmbiguity && result.truncatedEnd && !result.truncatedStart) {
                // Also add the possibilities when the start is treated as truncated
                states = new LinkedHashSet<AminoAcidState>(states);
                states.addAll(GeneticCodeRegistry.getPossibleTranslations(geneticCode, result.residues, true));
            }

            // In ambiguity mode several candidates collapse into one ambiguity state.
            if (allowReportingAmbiguity) {
                //if there is more than one possibility, reduce it to a single ambiguity state
                if (states.size() > 1) {
                    states = Collections.singleton(result.getAminoAcidState());
                }
            } else {
                //There can only be at most two possible AA states when reporting ambiguity. So if there are more,
                //reduce it to only return one state.
                if (states.size() > 2) {
                    states = Collections.singleton(result.getAminoAcidState());
                }
            }

            Iterator<AminoAcidState> stateIterator = states.iterator();

            // Two alternatives are spread over the codon: the first base shows the first, the
            // middle base '/', the third base the second.
            if (states.size() > 1) {
                if (result.frameOffset == 0) {
                    return stateIterator.next().getCode().charAt(0);
                } else if (result.frameOffset == 1) {
                    return '/';
                } else if (result.frameOffset == 2) {
                    stateIterator.next();
                    return stateIterator.next().getCode().charAt(0);
                } else {
                    throw new IllegalStateException();
                }
            } else {
                // A single state appears on the middle base, or on every base when ambiguity is
                // reported; other bases return the frame offset cast to a char, 0 or 2.
                if (result.frameOffset == 1 || allowReportingAmbiguity) {
                    return stateIterator.next().getCode().charAt(0);
                } else {
                    return (char) result.frameOffset;
                }
            }
        }

        // Without showAminoAcids the codon is translated directly to one state.
        AminoAcidState aaState = GeneticCodeRegistry.translateCodon(geneticCode, result.residues, result.truncatedStart);
        return aaState.getCode().charAt(0);
    }

    /**
     * Holds a codon's bases, the residue's place in it (frameOffset), and the truncation flags
     * passed on to the genetic code lookups.
     */
    public static class TranslationResult {
        public final String residues;
        public final boolean truncatedStart;
        public final boolean truncatedEnd;
        public final int frameOffset;

        /**
         * The second argument sets truncatedEnd and the third truncatedStart; both true is
         * rejected.
         */
        public TranslationResult(String residues, boolean truncatedEnd, boolean truncatedStart, int frameOffset) {
            if (truncatedEnd && truncatedStart) {
                throw new IllegalArgumentException();
            }
            this.residues = residues;
            this.truncatedEnd = truncatedEnd;
            this.truncatedStart = truncatedStart;
            this.frameOffset = frameOffset;
        }

        /**
         * Fallback when several translations are reduced to one: unknown if any base is '?',
         * otherwise X.
         */
        public AminoAcidState getAminoAcidState() {
            return residues.contains("?") ? AminoAcids.UNKNOWN_STATE : AminoAcids.X_STATE;
        }
    }

    /**
     * Wrappers queued together; a fresh instance replaces the pending one each time the worker
     * takes a batch.
     */
    private static class WrapperBatch {
        private final List<SequenceAnnotationWrapper> wrappers = new ArrayList<>();
    }
}

/*
 * Reads htsjdk CIGARs to measure clips and insertions at the ends of a read and to turn a CIGAR
 * into gap blocks for an AlignmentBlockSet. The clip helpers look past at most one hard clip at
 * either end before checking for a soft clip. The block builders look up each operator in a shared
 * table that gives it a referenceAction and a queryAction: add sequence, add gaps or do nothing.
 * Gap lengths build up in a running counter that is flushed as one block when the next
 * sequence-adding element is reached, and once more after the last element.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.common.MapUtilities;
import com.nordedex.geneious.common.alignment.AlignmentBlockSet;

import htsjdk.samtools.Cigar;
import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;

import java.util.Map;

import static htsjdk.samtools.CigarOperator.*;

public class CigarUtilities {
    private CigarUtilities() {}

    /**
     * Returns the length of the soft clip found by indexOfLeadingSoftClip, or 0 when there is
     * none; for 2H5S10M this is 5.
     */
    public static int getLeadingSoftClipLength(final Cigar cigar) {
        final int i = indexOfLeadingSoftClip(cigar);
        return i == -1 ? 0 : cigar.getCigarElement(i).getLength();
    }

    /**
     * Only the first element is checked, so 3H gives 3 and 5S3H gives 0; an empty CIGAR gives 0.
     */
    public static int getLeadingHardClipLength(final Cigar cigar) {
        if (cigar.getCigarElements().isEmpty()) {
            return 0;
        }
        return cigar.getCigarElements().get(0).getOperator() == H ? cigar.getCigarElements().get(0).getLength() : 0;
    }

    /**
     * Mirrors getLeadingHardClipLength using the last element: 10M4H gives 4, and an empty CIGAR
     * gives 0.
     */
    public static int getTrailingHardClipLength(final Cigar cigar) {
        if (cigar.getCigarElements().isEmpty()) {
            return 0;
        }
        final CigarElement cigarElement = cigar.getCigarElements().get(cigar.getCigarElements().size() - 1);
        return cigarElement.getOperator() == H ? cigarElement.getLength() : 0;
    }

    /**
     * Returns the index of a soft clip at the start, allowing one hard clip before it, or -1. For
     * 2H5S10M the H is skipped and index 1 is returned; a lone H or an empty CIGAR leaves nothing
     * to check, so -1.
     */
    private static int indexOfLeadingSoftClip(final Cigar cigar) {
        int size = cigar.getCigarElements().size();
        if(size == 0) {
            return -1;
        }
        int candidate = 0;
        if(cigar.getCigarElement(candidate).getOperator() == H) {
            if(size == 1) {
                return -1;
            } else {
                candidate++;
            }
        }
        return cigar.getCigarElement(candidate).getOperator() == S ? candidate : -1;
    }

    /**
     * Counts a trailing soft clip even when it is the same element as the leading one.
     */
    static int getTrailingSoftClipLength(final Cigar cigar) {
        return getTrailingSoftClipLengthUnlessLeading(cigar, false);
    }

    /**
     * @param cigar which might be clippy
     * @param noDoubleDip whether to be sure we're not counting a leading trailing soft clip which was already counted as a leading soft clip
     * @return the clip amount
     */
    static int getTrailingSoftClipLengthUnlessLeading(final Cigar cigar, final boolean noDoubleDip) {
        // For 5S or 2H5S1H the leading and trailing searches find the same S element; with
        // noDoubleDip set, that case returns 0, so a caller adding both clips counts those 5 bases
        // once.
        final int i = indexOfTrailingSoftClip(cigar);
        if(i == -1) {
            return 0;
        } else if(noDoubleDip && indexOfLeadingSoftClip(cigar) == i) {
            return 0;
        } else {
            return cigar.getCigarElement(i).getLength();
        }
    }

    /**
     * Mirrors indexOfLeadingSoftClip from the end: for 10M5S2H the H is skipped and index 1 is
     * returned, and a lone H or an empty CIGAR gives -1.
     */
    private static int indexOfTrailingSoftClip(final Cigar cigar) {
        int size = cigar.getCigarElements().size();
        if(size == 0) {
            return -1;
        }
        int candidate = size - 1;
        if(cigar.getCigarElement(candidate).getOperator() == H) {
            if(size == 1) {
                return -1;
            } else {
                candidate = size - 2;
            }
        }
        return cigar.getCigarElement(candidate).getOperator() == S ? candidate : -1;
    }


    /**
     * @param cigar the cigar string to find the leading insertion length for
     * @param softClippedRead when not positive, a leading soft clip is skipped before looking for the insertion
     */
    static int getLeadingInsertionLength(final Cigar cigar, final int softClippedRead) {
        // Walks past at most one leading H and, when softClippedRead is not positive, at most one
        // S, then reports the length of the element reached if it is an I. With 3S4I10M this gives
        // 4 when softClippedRead is 0 and 0 when it is 1, since the S is then not skipped. Running
        // out of elements after a clip gives 0.
        if (cigar.getCigarElements().size() == 0) return 0;
        int index = 0;
        CigarElement cigarElement = cigar.getCigarElement(index);
        if (cigarElement.getOperator() == H) {
            if (cigar.getCigarElements().size() == index + 1) {
                return 0;
            } else {
                index++;
                cigarElement = cigar.getCigarElement(index);
            }

        }
        if (softClippedRead <= 0 && cigarElement.getOperator() == S) {
            if (cigar.getCigarElements().size() == index + 1) {
                return 0;
            } else {
                index++;
                cigarElement = cigar.getCigarElement(index);
            }
        }
        return cigarElement.getOperator() == I ? cigarElement.getLength() : 0;
    }

    /**
     * Effect of an operator in the block builders: AddSequence moves a position forward, AddGaps
     * adds to the pending gap, and DoNothing skips the element.
     */
    private enum Action {
        AddGaps,
        AddSequence,
        DoNothing
    }

    /**
     * Pairs the two effects of one operator; buildAlignmentBlocksWithFlag reads both fields, while
     * buildTrimmedAlignmentBlocks reads only queryAction.
     */
    private static class OperatorActions {
        private Action referenceAction;
        private Action queryAction;

        OperatorActions(final Action referenceAction, final Action queryAction) {
            this.referenceAction = referenceAction;
            this.queryAction = queryAction;
        }
    }

    private static final Map<CigarOperator, OperatorActions> operatorActions =
            MapUtilities.combine(new Map[]{
                    MapUtilities.singletonMap(M, new OperatorActions(Action.AddSequence, Action.AddSequence)),
                    MapUtilities.singletonMap(X, new OperatorActions(Action.AddSequence, Action.AddSequence)),
                    MapUtilities.singletonMap(I, new OperatorActions(Action.AddSequence, Action.AddGaps)),
                    MapUtilities.singletonMap(D, new OperatorActions(Action.AddGaps, Action.AddSequence)),
                    MapUtilities.singletonMap(N, new OperatorActions(Action.AddGaps, Action.AddSequence)),
                    MapUtilities.singletonMap(S, new OperatorActions(Action.AddSequence, Action.AddSequence)),
                    MapUtilities.singletonMap(H, new OperatorActions(Action.DoNothing, Action.DoNothing)),
                    MapUtilities.singletonMap(P, new OperatorActions(Action.AddGaps, Action.AddGaps)),
                    MapUtilities.singletonMap(EQ, new OperatorActions(Action.AddSequence, Action.AddSequence))
            });

    /**
     * Builds gap blocks in query coordinates from queryAction alone. With isFirstRead, readOffset
     * trims the leading soft clip: with a 5-base clip and readOffset 2, a 3-base gap is placed at
     * 0 and counting starts at 2; with readOffset 7, no gap is added and counting starts at 5.
     */
    static AlignmentBlockSet buildTrimmedAlignmentBlocks(Cigar cigar, boolean isFirstRead, int readOffset, int readEnd) {
        Action action;
        CigarOperator operator;
        int currentQueryPosition = 0;
        int currentGap = 0;
        AlignmentBlockSet.Builder alignmentBlockSet = new AlignmentBlockSet.Builder();
        if (isFirstRead) {
            int leadingSoftClipLength = getLeadingSoftClipLength(cigar);
            int trimmedLeadingSoftClip = leadingSoftClipLength - readOffset;
            if (trimmedLeadingSoftClip > 0) {
                alignmentBlockSet.addGap(0, trimmedLeadingSoftClip);
            }
            currentQueryPosition = leadingSoftClipLength - Math.max(0, trimmedLeadingSoftClip);
        }
        for (CigarElement cigarElement : cigar.getCigarElements()) {
            operator = cigarElement.getOperator();
            // Soft clips never reach the table here; with isFirstRead, the leading one was already
            // handled above.
            if (operator == S) continue;
            action = operatorActions.get(operator).queryAction;
            if (action == Action.AddSequence) {
                if (currentGap != 0) {
                    // When isFirstRead is false, a gap whose absolute position readOffset +
                    // currentQueryPosition is 0 or equals readEnd is not added, though the counter
                    // is still cleared.
                    if (isFirstRead || (readOffset + currentQueryPosition != 0 && readOffset + currentQueryPosition != readEnd)) {
                        alignmentBlockSet.addGap(currentQueryPosition, currentGap);
                    }
                    currentGap = 0;
                }
                // D and N also take this branch, since their queryAction is AddSequence, so they
                // advance the position by their length.
                currentQueryPosition += cigarElement.getLength();
                continue;
            }
            if (action == Action.AddGaps) {
                if (cigarElement.getOperator() == P) {
                    if (readOffset + currentQueryPosition >= readEnd) {
                        currentGap += cigarElement.getLength();
                    }
                    continue;
                }
                currentGap += cigarElement.getLength();
            }
        }
        // When isFirstRead is set and nothing advanced the position, the trailing soft clip is
        // folded into the final gap.
        if (isFirstRead && currentQueryPosition == 0) {
            currentGap += getTrailingSoftClipLength(cigar);
        }
        // Flushes the gap left after the last element, under the same end-position rule as inside
        // the loop.
        if (currentGap != 0 && (isFirstRead || (readOffset + currentQueryPosition != 0 && readOffset + currentQueryPosition != readEnd))) {
            alignmentBlockSet.addGap(currentQueryPosition, currentGap);
        }
        return alignmentBlockSet.build();
    }

    /**
     * In this mode only P elements become gaps, and the readOffset and readEnd of -1 are never
     * consulted.
     */
    static AlignmentBlockSet buildReferenceAlignmentBlocks(Cigar cigar) {
        return buildAlignmentBlocksWithFlag(cigar, -1, -1, true);
    }

    /**
     * In this mode D and N become gaps, and P does so only once readOffset plus the query position
     * reaches readEnd.
     */
    static AlignmentBlockSet buildAlignmentBlocks(Cigar cigar, int readOffset, int readEnd) {
        return buildAlignmentBlocksWithFlag(cigar, readOffset, readEnd, false);
    }

    /**
     * Places gaps by currentReferencePosition, which advances on elements whose referenceAction is
     * AddSequence; currentQueryPosition advances on queryAction and only feeds the P test. With
     * isReference false and 5M2D3M, M moves the position to 5, D adds 2 to the gap, and the second
     * M flushes a 2-base gap at 5 and moves the position to 8.
     */
    private static AlignmentBlockSet buildAlignmentBlocksWithFlag(Cigar cigar, int readOffset, int readEnd, boolean isReference) {
        AlignmentBlockSet.Builder alignmentBlockSet = new AlignmentBlockSet.Builder();
        int currentReferencePosition = 0;
        int currentQueryPosition = 0;
        int currentGap = 0;
        for (CigarElement cigarElement : cigar.getCigarElements()) {
            CigarOperator operator = cigarElement.getOperator();
            Action referenceAction = operatorActions.get(operator).referenceAction;
            Action queryAction = operatorActions.get(operator).queryAction;
            int length = cigarElement.getLength();
            if (queryAction == Action.AddSequence) {
                currentQueryPosition += length;
            }
            if (referenceAction == Action.AddSequence) {
                if (currentGap != 0) {
                    alignmentBlockSet.addGap(currentReferencePosition, currentGap);
                    currentGap = 0;
                }
                currentReferencePosition += length;
                continue;
            }
            if (referenceAction == Action.AddGaps) {
                // For reads, P counts only when readOffset plus the query position reached so far
                // is at least readEnd.
                if (!isReference && operator == P) {
                    if (readOffset + currentQueryPosition >= readEnd) {
                        currentGap += length;
                    }
                    continue;
                }
                // True for P when isReference is set and for D and N when it is not; the other
                // combinations add nothing.
                if (isReference == (operator == P)) {
                    currentGap += length;
                }
            }
        }
        // Flushes a gap that trails the last sequence-adding element.
        if (currentGap != 0) {
            alignmentBlockSet.addGap(currentReferencePosition, currentGap);
        }
        return alignmentBlockSet.build();
    }
}

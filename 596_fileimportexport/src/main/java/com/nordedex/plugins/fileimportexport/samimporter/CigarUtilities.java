package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.common.MapUtilities;
import com.nordedex.geneious.common.ranges.RangeList;

import java.util.Map;

import net.sf.samtools.Cigar;
import net.sf.samtools.CigarElement;
import net.sf.samtools.CigarOperator;

/**
 * Utility methods for computing information from SAM CIGAR strings (which define how a read is aligned to a reference).
 */
@SuppressWarnings({"UtilityClass"})
public class CigarUtilities {

    /**
     * Hidden constructor.
     */
    private CigarUtilities() {
    }

    // Returns the length of a soft clip at the read start, looking past one leading hard clip; 0
    // if there is none.
    public static int getLeadingClipLength(Cigar cigar) {
        int index = findLeadingClip(cigar);
        return index == -1 ? 0 : cigar.getCigarElement(index).getLength();
    }

    private static int findLeadingClip(Cigar cigar) {
        int size = cigar.getCigarElements().size();
        if(size == 0) {
            return -1;
        }

        int index = 0;
        // A CIGAR that is only H is treated as having no clip.
        if(cigar.getCigarElement(index).getOperator() == CigarOperator.H) { // Ignore beginning Hard Clipping
            if(size == 1) {
                return -1;
            } //It is possible for a CIGAR to be a simple H.  We should treat this as no CIGAR
            index = 1;
        }

        return cigar.getCigarElement(index).getOperator() == CigarOperator.S ? index : -1;
    }

    /**
     * Compute number of bases that are softclipped at end of read (taking into account hard clipping).
     *
     * @param cigar cigar for read
     * @return number of bases softclipped at the end of the read
     */
    static int getTrailingClipLength(Cigar cigar) {
        return getSoftClipLength(cigar, false);
    }

    // With forLeading set, a soft clip that is both first and last is counted once as leading and
    // returns 0 here.
    static int getSoftClipLength(Cigar cigar, boolean forLeading) {
        int index = findTrailingClip(cigar);
        if(index == -1) {
            return 0;
        }

        return forLeading && findLeadingClip(cigar) == index ? 0 : cigar.getCigarElement(index).getLength();
    }

    private static int findTrailingClip(Cigar cigar) {
        int size = cigar.getCigarElements().size();
        if(size == 0) {
            return -1;
        }

        int index = size -1;
        if(cigar.getCigarElement(index).getOperator() == CigarOperator.H) { // Ignore trailing hard clipping
            if(size == 1) {
                return -1;
            } //It is possible for a CIGAR to be a simple H.  We should treat this as no CIGAR
            index = size - 2;
        }

        CigarElement element = cigar.getCigarElement(index);
        return element.getOperator() == CigarOperator.S ? index : -1;
    }

    /**
     * Get the size of any insertion that appears at the begining of the read. Ignores any hard clipping at the
     * beginning, and any soft clipping at the beginning when leadingClip is not positive.
     *
     * @param cigar     the cigar for the read
     * @param leadingClip the size of the leading clip according to {@link #getLeadingClipLength(net.sf.samtools.Cigar)}
     * @return size of any insertion at the begining of the read; zero if none
     */
    static int getLeadingInsertionLength(Cigar cigar, int leadingClip) {
        if (cigar.getCigarElements().size() == 0) { return 0; }
        
        int index = 0;
        CigarElement cigarElement = cigar.getCigarElement(index);

        if(cigarElement.getOperator() == CigarOperator.H) { // Ignore beginning Hard Clipping
            if(cigar.getCigarElements().size() == (index + 1)) {
                return 0;
            } //It is possible for a CIGAR to be a simple H.  We should treat this as no CIGAR
            index++;
            cigarElement = cigar.getCigarElement(index);
        }

        // A leading soft clip is skipped only when no clip length was supplied; with a positive
        // leadingClip an S element yields 0.
        if(leadingClip <= 0 && cigarElement.getOperator() == CigarOperator.S) { // Ignore beginning Soft Clipping
            if(cigar.getCigarElements().size() == (index + 1)) {
                return 0;
            } //It is possible for a CIGAR to be a simple S.  We should treat this as no CIGAR
            index++;
            cigarElement = cigar.getCigarElement(index);
        }
        return cigarElement.getOperator() == CigarOperator.I ? cigarElement.getLength() : 0;
    }

    /**
     * Get ranges that are not clipped on the read aligned to the reference.
     * @param cigar The cigar of the read.
     * @param shiftFirstRegion If true, then the first region of the read will have its start point shifted to accomodate
     * the soft clipping.  This is useful when selecting the unclipped regions of multiple reads that are clipped at the
     * beginning, so that the unclipped regions line up properly.
     * @return A set of ranges, relative to the sequence where the clipping has been removed from the sequence.
     * @see #getSequenceRanges(net.sf.samtools.Cigar, int, int)
     */
    static RangeList getAlignedRanges(
            Cigar cigar,
            boolean shiftFirstRegion,
            int readStartInSequence,
            int readEndInSequence
    ) {
        // Builds gap ranges on the read where it has no bases against the reference; a gap only
        // becomes a range when sequence follows it, or at the end.
        RangeList.Builder builder = new RangeList.Builder();

        int sequencePosition = 0;
        int pendingGap = 0;

        if(shiftFirstRegion) {
            int leadingClip = getLeadingClipLength(cigar);
            // Example: leading clip 10 with the read starting at 4 gives overhang 6; range 0 to 6
            // is added and positions start at 4.
            int clipOverhang = leadingClip - readStartInSequence;

            if(clipOverhang > 0) { // Only add range if leading clip extends before 0 of the sequence
                builder.addRange(0, clipOverhang);
            }

            sequencePosition = leadingClip - Math.max(0, clipOverhang);
        }

        for(CigarElement element : cigar.getCigarElements()) {
            CigarOperator operator = element.getOperator();

            if(operator == CigarOperator.S) {continue; } // Clips handled by the shift first piece thing, no others supported

            Action action = operationActions.get(operator).secondAction; // Interested in if we are deleting bases or have an insertion

            if(action == Action.AddSequence) {
                if(pendingGap != 0) {
                    // Unless shifting, gaps exactly at the sequence start or read end are dropped.
                    if(shiftFirstRegion || (readStartInSequence + sequencePosition != 0 && readStartInSequence + sequencePosition != readEndInSequence)) {
                        builder.addRange(sequencePosition, pendingGap);
                    }
                    pendingGap = 0;
                }

                sequencePosition += element.getLength();
            } else if(action == Action.AddGaps) {
                if(operator == CigarOperator.P) {
                    // Padding counts only once the read has reached its end on the sequence.
                    if(readStartInSequence + sequencePosition >= readEndInSequence) {
                        pendingGap += element.getLength();
                    } 
                } else {
                    pendingGap += element.getLength();
                }
            }
        }

        if(shiftFirstRegion && sequencePosition == 0) { // If shifted, the trailing clip is counted as gap
            pendingGap += getTrailingClipLength(cigar);
        }

        if(pendingGap != 0 && (shiftFirstRegion || (readStartInSequence + sequencePosition != 0 && readStartInSequence + sequencePosition != readEndInSequence))) {
            builder.addRange(sequencePosition, pendingGap);
        }

        return builder.build();
    }

    /**
     * Get the ranges on the read that are padding gaps
     * @param cigar The cigar of the read to find the padding for
     * @return The ranges in the sequence that are padding gaps
     */
    static RangeList getPaddingRanges(Cigar cigar) {
        return computeRanges(cigar, -1, -1, true);
    }

    /**
     * Convert a range on the reference, to a range on the reads. Ranges that are out of the requested range are included
     * to accomodate gaps
     *
     * @param cigar The cigar of the sequence
     * @param refStart The start of the range on the reference
     * @param refEnd The end of the range on the reference
     * @return A set of ranges on the reads corresponding to the range provided
     */
    static RangeList getSequenceRanges(Cigar cigar, int refStart, int refEnd) {
        return computeRanges(cigar, refStart, refEnd, false);
    }

    // Walks the CIGAR tracking read and reference positions; with findPadding only P gaps are
    // collected, otherwise D and N gaps plus P gaps past refEnd.
    private static RangeList computeRanges(Cigar cigar, int refStart, int refEnd, boolean findPadding) {
        RangeList.Builder builder = new RangeList.Builder();

        int sequencePosition = 0;
        int referencePosition = 0;
        int pendingGap = 0;

        for(CigarElement e : cigar.getCigarElements()) {
            CigarOperator operator = e.getOperator();
            // An operator missing from the table, such as B, throws a NullPointerException here.
            Action action = operationActions.get(operator).firstAction;
            Action action2 = operationActions.get(operator).secondAction;

            int length = e.getLength();

            if(action2 == Action.AddSequence) {
                referencePosition += length;
            }

            if(action == Action.AddSequence) {
                if(pendingGap != 0) {
                    builder.addRange(sequencePosition, pendingGap);
                    pendingGap = 0;
                }

                sequencePosition += length;
            } else if(action == Action.AddGaps) {
                if(!findPadding && operator == CigarOperator.P) {
                    if(refStart + referencePosition >= refEnd) {
                        pendingGap += length;
                    }
                } else if(findPadding == (operator == CigarOperator.P)) {
                    pendingGap += length;
                }
            }
        }

        if(pendingGap != 0) {
            builder.addRange(sequencePosition, pendingGap);
        }

        return builder.build();
    }

    private enum Action { AddGaps, AddSequence, DoNothing }

    private static class ActionPair {
        private Action firstAction;
        private Action secondAction;
        ActionPair(Action a, Action b) {
            firstAction = a;
            secondAction = b;
        }
    }

    /* Maps each CIGAR operator to its effect on the read (first action) and on the reference (second action). */

    private static final Map<CigarOperator, ActionPair> operationActions = MapUtilities.combine(new Map[]{
        MapUtilities.entry(CigarOperator.M, new ActionPair(Action.AddSequence, Action.AddSequence)),
        MapUtilities.entry(CigarOperator.X, new ActionPair(Action.AddSequence, Action.AddSequence)),
        MapUtilities.entry(CigarOperator.I, new ActionPair(Action.AddSequence, Action.AddGaps)),
        MapUtilities.entry(CigarOperator.D, new ActionPair(Action.AddGaps, Action.AddSequence)), // Missing bases are not in read
        MapUtilities.entry(CigarOperator.N, new ActionPair(Action.AddGaps, Action.AddSequence)), // Missing bases are not in read
        MapUtilities.entry(CigarOperator.S, new ActionPair(Action.AddSequence, Action.AddSequence)),
        MapUtilities.entry(CigarOperator.H, new ActionPair(Action.DoNothing, Action.DoNothing)),
        MapUtilities.entry(CigarOperator.P, new ActionPair(Action.AddGaps, Action.AddGaps)),
        MapUtilities.entry(CigarOperator.EQ, new ActionPair(Action.AddSequence, Action.AddSequence))
    });
}

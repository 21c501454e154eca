/*
 * Reads CIGAR element lists to measure soft clips and leading insertions and to turn an alignment
 * into gap maps built with SequenceMap.Builder. The operatorActions table drives both map builders
 * by keeping two actions per operator: toSequenceMap reads gapAction, and buildMap, shared by
 * toMap and toTrimmedMap, reads sequenceAction. toSequenceMap can also fold a leading soft clip
 * and the start offset into its map. A single hard clip at either end is stepped over when soft
 * clips are located.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.common.MapUtils;

import java.util.Map;

import net.sf.samtools.Cigar;
import net.sf.samtools.CigarElement;
import net.sf.samtools.CigarOperator;

import unnamed.SequenceMap;

public class CigarUtils {
    private CigarUtils() {
    }

    /**
     * Length of the element found by leadingSoftClipIndex, or 0 when there is none.
     */
    public static int leadingSoftClipLength(Cigar cigar) {
        int idx = leadingSoftClipIndex(cigar);
        return idx == -1 ? 0 : cigar.getCigarElement(idx).getLength();
    }

    /**
     * Returns the index of a soft clip that opens the CIGAR, allowing one hard clip before it, or
     * -1; e.g. 2H5S10M gives 1, 10M gives -1, and a lone H gives -1 instead of reading past the
     * end.
     */
    private static int leadingSoftClipIndex(Cigar cigar) {
        int count = cigar.getCigarElements().size();
        if(count == 0) {
            return -1;
        }
        int index = 0;
        if(cigar.getCigarElement(index).getOperator() == CigarOperator.H) {
            if(count == 1) {
                return -1;
            }
            index++;
        }
        return cigar.getCigarElement(index).getOperator() == CigarOperator.S ? index : -1;
    }

    /**
     * Counts the trailing clip even when it is the same element as the leading one.
     */
    static int trailingSoftClipLength(Cigar cigar) {
        return trailingClipLength(cigar, false);
    }

    /**
     * When ignoreLeadingClip is set and one soft clip is both first and last, as in 5S or 2H5S3H,
     * it is already counted as leading, so 0 is returned to avoid counting it twice.
     */
    static int trailingClipLength(Cigar cigar, boolean ignoreLeadingClip) {
        int index = trailingSoftClipIndex(cigar);
        if(index == -1) {
            return 0;
        }
        return ignoreLeadingClip && leadingSoftClipIndex(cigar) == index ? 0 : cigar.getCigarElement(index).getLength();
    }

    private static int trailingSoftClipIndex(Cigar cigar) {
        int count = cigar.getCigarElements().size();
        if(count == 0) {
            return -1;
        }
        int index = count - 1;
        if(cigar.getCigarElement(index).getOperator() == CigarOperator.H) {
            if(count == 1) {
                return -1;
            }
            index--;
        }
        return cigar.getCigarElement(index).getOperator() == CigarOperator.S ? index : -1;
    }

    static int leadingInsertionAfterClip(Cigar cigar, int leadingClip) {
        if(cigar.getCigarElements().size() == 0) {
            return 0;
        }
        int index = 0;
        CigarElement element = cigar.getCigarElement(index);
        if(element.getOperator() == CigarOperator.H) {
            if(cigar.getCigarElements().size() == index + 1) {
                return 0;
            }
            element = cigar.getCigarElement(++index);
        }
        if(leadingClip <= 0 && element.getOperator() == CigarOperator.S) {
            if(cigar.getCigarElements().size() == index + 1) {
                return 0;
            }
            element = cigar.getCigarElement(++index);
        }
        return element.getOperator() == CigarOperator.I ? element.getLength() : 0;
    }

    static SequenceMap toSequenceMap(Cigar cigar, boolean includeFirstInsertionOnlyMappedReads, int startOffset, int refSeqLength) {
        SequenceMap.Builder builder = new SequenceMap.Builder();
        int sequenceLength = 0;
        int gapLength = 0;
        if(includeFirstInsertionOnlyMappedReads) {
            int leadingClipLength = leadingSoftClipLength(cigar);
            // The amount by which the leading clip exceeds startOffset becomes a gap at 0 and the
            // rest counts as sequence: a 5-base clip with startOffset 2 gives add(0, 3) and
            // sequenceLength 2, while a 1-base clip with startOffset 4 gives no gap and
            // sequenceLength 1.
            int hiddenGap = leadingClipLength - startOffset;
            if(hiddenGap > 0) {
                builder.add(0, hiddenGap);
            }
            sequenceLength = leadingClipLength - Math.max(0, hiddenGap);
        }
        for (CigarElement element : cigar.getCigarElements()) {
            if(element.getOperator() == CigarOperator.S) {
                //if we did not put these before, these then cannot affect the map
                continue;
            }
            Action action = operatorActions.get(element.getOperator()).gapAction;
            if(action == Action.AddSequence) {
                if(gapLength != 0) {
                    // With the flag off, a gap whose position startOffset + sequenceLength is 0 or
                    // exactly refSeqLength is dropped, so gaps at either end of the reference are
                    // not recorded; the pending length is reset either way.
                    if (includeFirstInsertionOnlyMappedReads || (startOffset + sequenceLength != 0 && startOffset + sequenceLength != refSeqLength)) {
                        builder.add(sequenceLength, gapLength);
                    }
                    gapLength = 0;
                }
                sequenceLength += element.getLength();
            }
            else if(action == Action.AddGaps) {
                // Padding counts as a gap only once startOffset + sequenceLength has reached
                // refSeqLength; before that it is ignored.
                if(element.getOperator() == CigarOperator.P) {
                    //padding only introduces a gap.  The paddded bases only belong to the reference
                    if(startOffset + sequenceLength >= refSeqLength) {
                        gapLength += element.getLength();
                    }
                }
                else {
                    gapLength += element.getLength();
                }
            }
        }
        // A read whose only non-clip elements add gaps, such as 4S3I2S, also has its trailing soft
        // clip added to the pending gap.
        if(includeFirstInsertionOnlyMappedReads && sequenceLength == 0) {
            gapLength += trailingSoftClipLength(cigar);
        }
        if(gapLength != 0) {
            if (includeFirstInsertionOnlyMappedReads || (startOffset + sequenceLength != 0 && startOffset + sequenceLength != refSeqLength)) {
                builder.add(sequenceLength, gapLength);
            }
        }
        return builder.build();
    }

    /**
     * With ignoreTerminalGaps set, only P becomes a gap in buildMap and D and N are ignored:
     * 4M2P3M gives add(4, 2), while 4M2D3M gives no gap.
     */
    static SequenceMap toTrimmedMap(Cigar cigar) {
        return buildMap(cigar, -1, -1, true);
    }

    static SequenceMap toMap(Cigar cigar, int startOffset, int referenceSequenceLength) {
        return buildMap(cigar, startOffset, referenceSequenceLength, false);
    }

    /**
     * M, X, I, S and EQ advance sequenceLength and first flush any pending gap at that position,
     * while D, N and P accumulate a gap. The trailing gap is flushed whatever its position; e.g.
     * toMap on 4M2D3M gives add(4, 2).
     */
    private static SequenceMap buildMap(Cigar cigar, int startOffset, int referenceSequenceLength, boolean ignoreTerminalGaps) {
        SequenceMap.Builder builder = new SequenceMap.Builder();
        int sequenceLength = 0;
        int gapLength = 0;
        // Counts positions that the gapAction column treats as sequence (M, X, S, EQ, D, N), so
        // padding can be tested against referenceSequenceLength from startOffset.
        int totalSequenceLength = 0;
        for (CigarElement element : cigar.getCigarElements()) {
            Action sequenceAction = operatorActions.get(element.getOperator()).sequenceAction;
            Action gapAction = operatorActions.get(element.getOperator()).gapAction;
            int length = element.getLength();
            if(gapAction == Action.AddSequence) {
                totalSequenceLength += length;
            }
            if(sequenceAction == Action.AddSequence) {
                if(gapLength != 0) {
                    builder.add(sequenceLength, gapLength);
                    gapLength = 0;
                }
                sequenceLength += length;
            }
            else if(sequenceAction == Action.AddGaps) {
                if(!ignoreTerminalGaps && element.getOperator() == CigarOperator.P) {
                    //padding only introduces a gap.  The paddded bases only belong to the reference
                    if(startOffset + totalSequenceLength >= referenceSequenceLength) {
                        gapLength += length;
                    }
                }
                else if(ignoreTerminalGaps == (element.getOperator() == CigarOperator.P)) {
                    gapLength += length;
                }
            }
        }
        if(gapLength != 0) {
            builder.add(sequenceLength, gapLength);
        }
        return builder.build();
    }

    /**
     * sequenceAction is read by buildMap, and gapAction by toSequenceMap and by buildMap's
     * totalSequenceLength count.
     */
    private static class OperatorActions {
        private Action sequenceAction;
        private Action gapAction;

        OperatorActions(Action sequenceAction, Action gapAction) {
            this.sequenceAction = sequenceAction;
            this.gapAction = gapAction;
        }
    }

    private enum Action {
        AddGaps,
        AddSequence,
        DoNothing
    }
    /**
     * M, X, I, D, N, S, H, P and EQ each have one entry; both builders read fields of the
     * looked-up value directly, so every operator they meet needs an entry here.
     */
    private static final Map<CigarOperator, OperatorActions> operatorActions = MapUtils.merge(
            MapUtils.singleEntryMap(CigarOperator.M, new OperatorActions(Action.AddSequence, Action.AddSequence)),
            MapUtils.singleEntryMap(CigarOperator.X, new OperatorActions(Action.AddSequence, Action.AddSequence)),
            MapUtils.singleEntryMap(CigarOperator.I, new OperatorActions(Action.AddSequence, Action.AddGaps)),
            MapUtils.singleEntryMap(CigarOperator.D, new OperatorActions(Action.AddGaps, Action.AddSequence)),
            MapUtils.singleEntryMap(CigarOperator.N, new OperatorActions(Action.AddGaps, Action.AddSequence)),
            MapUtils.singleEntryMap(CigarOperator.S, new OperatorActions(Action.AddSequence, Action.AddSequence)),
            //hard clips have no effect
            MapUtils.singleEntryMap(CigarOperator.H, new OperatorActions(Action.DoNothing, Action.DoNothing)),
            MapUtils.singleEntryMap(CigarOperator.P, new OperatorActions(Action.AddGaps, Action.AddGaps)),
            MapUtils.singleEntryMap(CigarOperator.EQ, new OperatorActions(Action.AddSequence, Action.AddSequence))
    );
}

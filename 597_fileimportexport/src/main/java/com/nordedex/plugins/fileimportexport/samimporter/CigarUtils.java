/*
 * Interprets SAM CIGAR strings to find soft clips, leading insertions and reference-side gaps, and
 * to lay a read into a gapped alignment. The operatorActions table drives both getAlignedBlocks
 * and applyCigar. For each operator it says whether the read gets bases or gaps (primary) and
 * whether the reference or coverage side advances or gains gaps (secondary). applyCigar then
 * combines that table with a ReferenceGaps coverage, so a read receives the gap columns opened by
 * other reads. It also trims leading and trailing soft clips.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.common.MapUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.utilities.IntList;

import java.util.Map;

import net.sf.samtools.Cigar;
import net.sf.samtools.CigarElement;
import net.sf.samtools.CigarOperator;

import unnamed.GappedPositionMap;
import unnamed.ReferenceGaps;

/**
 * Utility methods for CIGAR operations.
 */
public class CigarUtils {
    private CigarUtils() {
    }

    /**
     * Returns the length of a leading S element, else 0; e.g. 5S20M gives 5 and 20M5S gives 0. The
     * cigar needs at least one element, which is why SortingSamImporter checks isEmpty before
     * calling it.
     */
    static int leadingSoftClip(Cigar cigar) {
        CigarElement cigarElement = cigar.getCigarElement(0);
        return cigarElement.getOperator() == CigarOperator.S ? cigarElement.getLength() : 0;
    }

    /**
     * Find the number of soft clipped bases at the end of an alignment.
     */
    static int trailingSoftClip(Cigar cigar) {
        // Looks only at the last element; e.g. 20M3S gives 3, while 3S20M gives 0.
        CigarElement cigarElement = cigar.getCigarElement(cigar.getCigarElements().size() - 1);
        return cigarElement.getOperator() == CigarOperator.S ? cigarElement.getLength() : 0;
    }

    /**
     * Find length of an insertion that is before the beginning of an alignment.
     */
    static int leadingInsertion(Cigar cigar) {
        // Examples: 3I10M gives 3, 4H3I10M gives 3, and 2S3I10M gives 0, because only the first
        // element, or the second when the first is H, is inspected.
        CigarElement cigarElement = cigar.getCigarElement(0);
        if (cigarElement.getOperator() == CigarOperator.H) { // Hard clipping indicates that the sequence is already trimmed
            // skip to the next element
            cigarElement = cigar.getCigarElement(1);
        }
        return cigarElement.getOperator() == CigarOperator.I ? cigarElement.getLength() : 0;
    }

    /**
     * Get all gaps (insertion and padding operations) that an alignment adds relative to the reference.
     */
    static GappedPositionMap getAlignedBlocks(Cigar cigar) {
        GappedPositionMap.Builder builder = new GappedPositionMap.Builder();
        int position = 0;
        int accumulatedGaps = 0;

        for (CigarElement element : cigar.getCigarElements()) {
            // Soft-clipped bases are not part of the aligned blocks, so they neither move position
            // nor open gaps.
            if (element.getOperator() == CigarOperator.S) {
                continue;
            }
            OperatorActions actions = operatorActions.get(element.getOperator());
            Action action = actions.secondaryAction;
            if (action == Action.AddSequence) {
                if (accumulatedGaps != 0) {
                    builder.addGap(position, accumulatedGaps);
                    accumulatedGaps = 0;
                }
                position += element.getLength();
            } else if (action == Action.AddGaps) {
                accumulatedGaps += element.getLength();
            }
        }

        // Covers insertions at the very end, e.g. 5M2I yields a gap of 2 at position 5.
        if (accumulatedGaps != 0) {
            builder.addGap(position, accumulatedGaps);
        }

        return builder.build();
    }

    /**
     * This describes the effect of a Cigar operation on a read.
     */
    private static final Map<CigarOperator, OperatorActions> operatorActions = MapUtilities.merge(new Map[]{
            MapUtilities.singletonMap(CigarOperator.M, new OperatorActions(Action.AddSequence, Action.AddSequence)),
            MapUtilities.singletonMap(CigarOperator.I, new OperatorActions(Action.AddSequence, Action.AddGaps)),
            MapUtilities.singletonMap(CigarOperator.D, new OperatorActions(Action.AddGaps, Action.AddSequence)),
            MapUtilities.singletonMap(CigarOperator.N, new OperatorActions(Action.AddGaps, Action.AddSequence)),
            MapUtilities.singletonMap(CigarOperator.S, new OperatorActions(Action.AddSequence, Action.AddSequence)),
            MapUtilities.singletonMap(CigarOperator.H, new OperatorActions(Action.DoNothing, Action.DoNothing)),
            MapUtilities.singletonMap(CigarOperator.P, new OperatorActions(Action.AddGaps, Action.AddGaps)),
            MapUtilities.singletonMap(CigarOperator.EQ, new OperatorActions(Action.AddSequence, Action.AddSequence))
    });

    private static class OperatorActions {
        private Action primaryAction;
        private Action secondaryAction;

        OperatorActions(Action primaryAction, Action secondaryAction) {
            this.primaryAction = primaryAction;
            this.secondaryAction = secondaryAction;
        }
    }

    /**
     * DoNothing is used only for H, which neither consumes read bases nor affects positions.
     */
    enum Action {AddGaps, AddSequence, DoNothing}

    /**
     * Add gaps to a sequence according to a cigar, checking the existing gaps in the coverage.
     *
     * @param cigar the combined Cigar string
     * @param sequence current sequenceDocument
     * @param coverage current coverage information
     * @param soft if true, gaps from the coverage are only applied inside soft clipped regions
     * @param offset start offset of the alignment in the coverage
     * @return Sequence with gaps inserted
     */
    public static ImmutableSequence applyCigar(Cigar cigar, ImmutableSequence sequence, ReferenceGaps coverage, boolean soft, int offset) {
        // referenceIndex counts read bases consumed and is the position where gaps are inserted
        // into the read. sequenceIndex is the coverage column, starting at offset. Gaps found in
        // coverage are placed as leading gaps, trailing gaps or positioned internal gaps, and all
        // of them are applied at the end in one insertGaps call.
        IntList referenceGapPositions = new IntList();
        IntList referenceGapLengths = new IntList();
        int sequenceIndex = offset;
        int referenceIndex = 0;
        int leadingGaps = 0;
        int trailingGaps = 0;
        // Remembers how many gap columns the immediately preceding insertion already filled,
        // including the read's own inserted bases, so a following deletion does not count the same
        // coverage gap twice.
        int previousBlockLength = 0;
        int elementCount = cigar.numCigarElements();
        for (int c = 0; c < elementCount; c++) {
            CigarElement element = cigar.getCigarElement(c);
            CigarOperator operator = element.getOperator();
            OperatorActions operatorAction = operatorActions.get(operator);
            Action seconderyAction = operatorAction.secondaryAction;

            int elementLength = element.getLength();
            Action action = operatorAction.primaryAction;

            switch (action) {
                case AddSequence:
                    boolean isSoftClip = operator == CigarOperator.S;
                    if(!soft || isSoftClip) {
                        int initialReferenceIndex = referenceIndex;
                        int firstGapAsPartOfIndel = 0;
                        for (; referenceIndex < initialReferenceIndex + elementLength; referenceIndex++) {
                            // Coverage is not checked before the very first base of the alignment,
                            // or at the first base of an element that directly follows an I,
                            // because that column's gap was already handled while processing the
                            // insertion.
                            if ((referenceIndex != 0 || sequenceIndex != offset) && !(c != 0 && initialReferenceIndex == referenceIndex &&
                                    cigar.getCigarElement(c - 1).getOperator() == CigarOperator.I)) {
                                int gapAfter = coverage.gapLengthAt(sequenceIndex);


                                if (gapAfter != 0) {
                                    // A coverage gap met right after a leading D belongs before
                                    // the read, so it joins leadingGaps instead of being inserted
                                    // inside it.
                                    if (referenceIndex == initialReferenceIndex && c == 1 && cigar.getCigarElement(0).getOperator() == CigarOperator.D) {
                                        leadingGaps += gapAfter;
                                    } else {
                                        // Coverage gaps inside a trailing or middle soft clip are
                                        // dropped; only a clip in the first element turns them
                                        // into leading gaps.
                                        if (isSoftClip) {
                                            if(c == 0) { //gaps inside a leading soft clip become leading gaps
                                                leadingGaps += gapAfter;
                                            }
                                        } else {
                                            boolean isTrailingGapAfterIndel = false;
                                            if (referenceIndex == initialReferenceIndex) {
                                                for (int cigarIndex = c; cigarIndex >= 0; cigarIndex--) {
                                                    CigarElement gapElement = cigar.getCigarElement(cigarIndex);
                                                    OperatorActions gapElementAction = operatorActions.get(gapElement.getOperator());
                                                    if (gapElementAction.secondaryAction == Action.AddGaps) {
                                                        isTrailingGapAfterIndel = c == elementCount - 1 ||
                                                                (c == elementCount - 2 && cigar.getCigarElement(elementCount - 1).getOperator() == CigarOperator.H);

                                                        gapAfter -= gapElement.getLength();

                                                    } else if (cigarIndex != c) {
                                                        break;
                                                    }
                                                }

                                            }
                                            if (gapAfter > 0) {
                                                // An insertion that ends the cigar, or is followed
                                                // only by H, puts its leftover gap after the read
                                                // instead of at an internal position.
                                                if (isTrailingGapAfterIndel) {
                                                    trailingGaps += gapAfter;
                                                } else {
                                                    referenceGapPositions.add(referenceIndex);
                                                    referenceGapLengths.add(gapAfter);
                                                    firstGapAsPartOfIndel += gapAfter;
                                                }
                                            }
                                        }
                                    }

                                }
                            }
                            if (seconderyAction == Action.AddSequence) {
                                sequenceIndex++;
                                previousBlockLength = 0;
                            }else if(seconderyAction == Action.AddGaps){
                                // Insertions are checked against coverage only at their first
                                // base; referenceIndex then skips to the element end and
                                // sequenceIndex stays put, because inserted bases occupy no
                                // coverage column.
                                referenceIndex += (initialReferenceIndex + elementLength) - referenceIndex; //finish immediately
                                previousBlockLength = elementLength + firstGapAsPartOfIndel;
                                break;
                            }
                        }
                    } else {
                        // In soft mode, non-clipped elements are stepped over without reading
                        // coverage, so only clipped regions receive coverage gaps.
                        referenceIndex += elementLength;
                        if(seconderyAction == Action.AddSequence){
                            sequenceIndex += elementLength;
                        }
                    }
                    break;
                case AddGaps:
                    int gap = elementLength;
                    if (seconderyAction == Action.AddSequence) {
                        int addSequenceIndex =0;
                        if(c == 0) { //skip the preceding base
                            sequenceIndex++;
                            addSequenceIndex++;
                        }
                        for (int addIndex = addSequenceIndex; addIndex < elementLength; addIndex++) {
                            if(!soft){
                                // Each deleted column also takes the coverage gap recorded there.
                                // On the first deleted column the preceding insertion's
                                // previousBlockLength is subtracted, because those columns are
                                // already filled.
                                gap += coverage.gapLengthAt(sequenceIndex) - (addIndex == addSequenceIndex ? previousBlockLength : 0);
                            }
                            sequenceIndex++;
                        }
                    }
                    // A deletion becomes leading or trailing gaps when it is the first or last
                    // element. Here the value is assigned, not added, so any gaps accumulated
                    // earlier for that end are replaced.
                    if(c == 0){
                        leadingGaps = gap;
                    }else if(c == elementCount - 1) {
                        trailingGaps = gap;
                    }else{
                        referenceGapPositions.add(referenceIndex);
                        referenceGapLengths.add(gap);
                    }
                    previousBlockLength =0;
                    break;
                case DoNothing:
                    break;
            }
        }

        // The soft-clipped lengths at both ends are trimmed, and the collected leading, trailing
        // and internal gaps are inserted in one step; positions refer to read indices counted
        // before gaps were added.
        return sequence.withTrimLengths(softClipLength(cigar.getCigarElement(0)), softClipLength(cigar.getCigarElement(cigar.getCigarElements().size() - 1)))
                .insertGaps(leadingGaps, trailingGaps, toIntArray(referenceGapPositions), toIntArray(referenceGapLengths));
    }

    private static int[] toIntArray(IntList list) {
        return list.toArray();
    }


    private static int softClipLength(CigarElement leadingCigar) {
        return leadingCigar.getOperator() == CigarOperator.S ? leadingCigar.getLength() : 0;
    }
}

/*
 * Parses a SAM CIGAR string into run-length elements and uses them to place a read in a contig.
 * Each operator carries one action on the read and one on the reference. The read and reference
 * lengths add up the runs whose action adds sequence. applyToSequence walks the read and the
 * reference together to insert gaps into the read, and toContigGaps turns reference-side gap runs
 * into a ContigGaps. The constructor fills the elements array once, and the other methods only
 * read it.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.common.contig.ContigGaps;
import com.nordedex.geneious.common.contig.ContigWithReferenceSequenceBuilder;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.utilities.ArrayListInteger;

/**
 * POJO and helper for CIGAR strings.
 */
class CigarString {
    /**
     * Runs in the order they appear in the CIGAR text; the array is sized by counting letters
     * before parsing.
     */
    private final CigarElement[] elements;

    static class CigarElement {
        final Type operator;
        final int length;

        public CigarElement(Type operator, int length) {
            this.operator = operator;
            this.length = length;
        }

        enum Type {
            M(Action.AddSequence, Action.AddSequence),
            I(Action.AddSequence, Action.AddGaps),
            D(Action.AddGaps, Action.AddSequence),
            N(Action.AddGaps, Action.AddSequence),
            S(Action.AddSequence, Action.AddSequence),
            H(Action.DoNothing, Action.DoNothing),
            P(Action.DoNothing, Action.AddGaps);
            private Action actionOnRead;
            Action actionOnReference;

            Type(Action actionOnRead, Action actionOnReference) {
                this.actionOnRead = actionOnRead;
                this.actionOnReference = actionOnReference;
            }
        }

        enum Action {
            AddGaps,
            AddSequence,
            DoNothing
        }
    }

    /**
     * Only a soft clip in the very first run counts. This reads elements[0], so the CIGAR must
     * hold at least one operator.
     */
    int getLeadingSoftClip() {
        return elements[0].operator == CigarElement.Type.S ? elements[0].length : 0;
    }

    /**
     * Each run is digits followed by one letter. For "6M1D27M", numStart 0 and charPos stops at M,
     * giving 6; then come 1 D and 27 M, and the trailing charPos++ steps past each letter.
     * Malformed text surfaces as unchecked exceptions from charAt, valueOf or parseInt.
     */
    CigarString (String cigar) {
        // 6M1D27M
        elements = new CigarElement[countOperators(cigar)];
        int charPos = 0;
        int arrPos = 0;

        while(charPos < cigar.length()) {
            int numStart = charPos;
            charPos++;
            while(charPos < cigar.length() && Character.isDigit(cigar.charAt(charPos))) {
                charPos++;
            }
            CigarElement.Type type = CigarElement.Type.valueOf(""+cigar.charAt(charPos));
            elements[arrPos++] = new CigarElement(type, Integer.parseInt(cigar.substring(numStart, charPos++)));
        }
    }

    /**
     * Counts letters, which equals the number of runs for well-formed input.
     */
    private static int countOperators(String cigarString) {
        int count = 0;
        for(int i = 0; i < cigarString.length(); i++) {
            if(Character.isLetter(cigarString.charAt(i))) {
                count++;
            }
        }
        return count;
    }

    int getReadLength() {
        int length = 0;
        for (CigarElement element : elements) {
            if (element.operator.actionOnRead == CigarElement.Action.AddSequence) {
                length += element.length;
            }
        }
        return length;
    }

    /**
     * The reference span counts M, D, N and S runs, so soft clips are included; "6M1D27M" spans
     * 34.
     */
    int getReferenceLength() {
        int length = 0;
        for (CigarElement element : elements) {
            if (element.operator.actionOnReference == CigarElement.Action.AddSequence) {
                length += element.length;
            }
        }
        return length;
    }

    /**
     * Returns the read with gaps inserted so it lines up with the contig from reference position
     * refPos. i tracks the reference position and j the read index, and gaps already in the contig
     * at i widen the read's gaps. Inner gaps are stored as read-index and length pairs in
     * gapPositions and gapLengths; D or N runs at the very start or end become leading or trailing
     * padding instead.
     */
    ImmutableSequence applyToSequence(ImmutableSequence sequence, ContigWithReferenceSequenceBuilder contigBuilder, int refPos) {
        ArrayListInteger gapPositions = new ArrayListInteger();
        ArrayListInteger gapLengths = new ArrayListInteger();
        int i = refPos;
        int j = 0;
        int leadingPadding = 0;
        int trailingPadding = 0;
        boolean first = true;
        int index = 0;
        for(CigarElement element : elements) {
            boolean last = index == elements.length - 1;
            switch(element.operator.actionOnRead) {
                case AddSequence:
                    boolean softClipped = element.operator == CigarElement.Type.S;

                    int j2 = j;
                    // this is what to do if it's an M, I or S
                    for( ; j - element.length < j2; ++j) {
                        if(j != 0 && (first || j != j2 ||
                                elements[index - 1].operator != CigarElement.Type.I)) {
                            // if is part of a gap in the consensus sequence
                            int gapSize = contigBuilder.getGapSizeAtPosition(i);
                            if (gapSize != 0) {
                                if(j == 0) {
                                    ++leadingPadding;
                                } else if(softClipped) {

                                    // Soft-clipped bases opposite contig gaps add to leading
                                    // padding only when the clip is the first run; otherwise they
                                    // add no gap.
                                    if (element == elements[0]) {
                                        leadingPadding += gapSize;
                                    }
                                } else {
                                    if(j == j2) {
                                        /*
                                         * If the previous element was an I element, then the gap will have been
                                         * accounted for by the special handling of it (i.e., it will have added gaps
                                         * and not advanced over reference).  So we reduce this gap size accordingly
                                         */
                                        for(int k = index; k >= 0; --k) {
                                            if(elements[k].operator.actionOnReference == CigarElement.Action.AddGaps) {
                                                gapSize -= elements[k].length;
                                            } else if(k != index) {
                                                break;
                                            }
                                        }
                                    }

                                    // A gap wholly taken up by earlier insertions is dropped.
                                    if(gapSize > 0) {
                                        gapPositions.add(j);
                                        gapLengths.add(gapSize);
                                    }
                                }
                            }
                        }
                        // M and S runs advance the reference one base per read base.
                        if(element.operator.actionOnReference == CigarElement.Action.AddSequence) {
                            i++;
                        } else if(element.operator.actionOnReference == CigarElement.Action.AddGaps) {
                            j += j2 + element.length - j;
                            break;
                        }
                    }
                    break;
                // For a D or N run, the read gets one gap per reference base skipped plus any
                // contig gaps inside that span. For example, 2D over positions whose contig gaps
                // are 0 and 1 gives a gap of 3 at read index j.
                case AddGaps:
                    int elementLength = element.length;
                    if(element.operator.actionOnReference == CigarElement.Action.AddSequence) {
                        for(int k = 0; k < element.length; ++k) {
                            elementLength += contigBuilder.getGapSizeAtPosition(i);
                            i++;
                        }
                    }
                    // A lone D or N run counts as first, so it becomes leading padding.
                    if(first) {
                        leadingPadding = elementLength;
                    } else if(last) {
                        trailingPadding = elementLength;
                    } else {
                        gapPositions.add(j);
                        gapLengths.add(elementLength);
                    }
                    break;
            }
            // H and P runs match no case yet still clear first, so a D after a leading H is
            // treated as an inner gap, not padding.
            first = false;
            index++;
        }

        // With no inner gaps and no leading padding, the same sequence object is returned.
        if(gapPositions.size() == 0 && leadingPadding == 0) {
            return sequence;
        } else {
            return sequence.insertGaps(leadingPadding, trailingPadding, toIntArrayOrEmpty(gapPositions), toIntArrayOrEmpty(gapLengths));
        }
    }

    private static int[] toIntArrayOrEmpty(ArrayListInteger arrayListInteger) {
        return arrayListInteger.isEmpty() ? new int[0] : arrayListInteger.toIntArray();
    }


    ContigGaps toContigGaps() {
        return new GapCollector() {
            @Override
            CigarElement.Action getAction(CigarElement element) {
                return element.operator.actionOnReference;
            }
        }.collectGaps();
    }
     /**
      * Walks the runs with an action chosen per run by the subclass. Consecutive gap runs merge,
      * and each gap sits at the base-pair count reached so far. For "3M2I1P4M" this gives one gap
      * of 3 at position 3; a gap run at the end is flushed after the loop.
      */
     abstract class GapCollector {
         ContigGaps collectGaps() {
             ContigGaps.Builder gapsBuilder = new ContigGaps.Builder();
             int basePairPos = 0;
             int gapSize = 0;
             for (CigarElement element : elements) {
                 CigarElement.Action action = getAction(element);
                 if(action == CigarElement.Action.AddSequence) {
                     if (gapSize != 0) {
                         gapsBuilder.addGap(basePairPos, gapSize);
                         gapSize = 0;
                     }
                     basePairPos += element.length;

                 } else if(action == CigarElement.Action.AddGaps) {
                     gapSize += element.length;
                 }

             }
             if(gapSize != 0) {
                 gapsBuilder.addGap(basePairPos, gapSize);
             }
             return gapsBuilder.toGaps();
         }

        abstract CigarElement.Action getAction(CigarElement element);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Rebuilds the CIGAR text from the runs, so "6M1D27M" comes back unchanged.
        for(CigarElement element : elements) {
            sb.append(element.length).append(element.operator);
        }
        return sb.toString();
    }
}

/*
 * Maps sequences onto a reference through two ReferenceBuilder objects, and spills reads to a
 * temporary file so they can be replayed. Reads go in through addRead and come back either all at
 * once through loadReads or one at a time through readNext, rewindInput and closeInput; cleanup
 * closes both streams and deletes the file. When consensusMappingConsensusGaps is set, the first
 * mapSequence call aligns referenceAssembly and consensusAssembly against each other, fixes their
 * start offsets and gap lists, and sets adjusted; later calls reuse that state. For circular
 * references, each sequence is rotated by circularOriginOffset before mapping and rotated back in
 * gapped coordinates afterwards.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.documents.sequence.ByteBackedCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectInputStream;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectOutputStream;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

import unnamed.AlignmentResult;
import unnamed.DebugLog;
import unnamed.GapList;
import unnamed.ReferenceBuilder;

class ReadMapper {
    int[] positions;

    /**
     * Stays null until loadReads fills it with readCount records in the order they were written.
     */
    List<AssemblySequencePosition> reads = null;
    /**
     * Counts only the records whose write succeeded in addRead, and is the exact number of records
     * that loadReads and the overhang scan in mapSequence read back.
     */
    int readCount = 0;
    ReferenceBuilder referenceAssembly;
    ReferenceBuilder consensusAssembly;
    /**
     * Stays open for writing until the first read call, and is deleted by loadReads or cleanup.
     */
    private final File tempFile;
    /**
     * Set to null once closed, which is how loadReads and readNext tell that writing has finished
     * and the buffered data is flushed.
     */
    private GeneiousObjectOutputStream tempOutput;
    private GeneiousObjectInputStream tempInput;

    // for circularity
    public final int referenceLength;
    /**
     * Starts equal to referenceLength but can be changed from outside, because it sizes the
     * real-reference side of the setup in mapSequence while referenceLength sizes the consensus
     * side.
     */
    public int realReferenceLength;
    public final boolean circular;
    public final int circularOriginOffset;
    public int reverseCircularOriginOffsetWithGaps; // if the output contig is being rotated from the reference to the origin offset, this corresponds to the number of gaps needed to achieve this
    /**
     * Overwritten on every mapSequence call that uses a consensus mapping, with the length of the
     * rotated result.
     */
    public int consensusLength;

    /**
     * When null, mapSequence skips all consensus handling and delegates to
     * referenceAssembly.mapSequence; when set, it holds the gaps inserted into the consensus, and
     * a last entry at referenceLength marks trailing gaps that wrap around a circular reference.
     */
    public GapList consensusMappingConsensusGaps;
    /**
     * Gaps inserted into the real reference sequence by the consensus mapping; for non-circular
     * references mapSequence removes a leading entry at position 0 and turns it into a start
     * offset.
     */
    public GapList consensusMappingReferenceSequenceGaps;
    /**
     * Guards the one-time builder setup in mapSequence and the one-time overhang scan; it is set
     * after the first mapped sequence.
     */
    private boolean adjusted = false;
    /**
     * Carried from the setup into every later mapPosition call, and reported in its exception
     * message.
     */
    private int adjustmentToGappedPosition = 0;
    /**
     * The start of the real reference within the consensus as first computed, kept because the
     * working copy inside the setup is adjusted several more times.
     */
    private int originalRefSeqPositionInConsensus = 0;

    /**
     * The three lists below stay EMPTY unless the setup finds the two sequences ending or starting
     * at different gapped columns.
     */
    GapList gapsInRealReferenceSequenceOverhang = GapList.EMPTY;
    GapList gapsInRealReferenceSequenceUnderhang = GapList.EMPTY;
    GapList gapsInConsensusOverhang = GapList.EMPTY;

    /**
     * Zero for non-circular references; for circular ones, it is added to each result's leading
     * gaps and taken off its offset.
     */
    private int extraCircularGapsBeforeStart;

    /**
     * Every call with a consensus mapping maps through mapPosition on referenceAssembly, using the
     * start and gap adjustment fixed on the first call. It then widens the result with the
     * overhang and underhang gaps and rotates it back to the circular origin. Only the first call
     * builds that state, and it depends on consensusAssembly being set and on the reads already
     * written through addRead.
     */
    public AlignmentResult mapSequence(SequenceCharSequence sequence) throws DocumentOperationException {
        // Clearing per-call state here means each sequence is aligned from a fresh builder state;
        // the gap settings applied during the first call's setup are what persist.
        referenceAssembly.reset();

        if(circularOriginOffset > 0) {
            // Moves the first circularOriginOffset bases to the end: with offset 3, "ACGTTGA"
            // becomes "TTGA" + "ACG" = "TTGAACG". The offset must not exceed the sequence length.
            String rotatedSequenceString = sequence.subSequence(circularOriginOffset, sequence.length()).toString() + sequence.subSequence(0, circularOriginOffset).toString();
            sequence = SequenceCharSequence.valueOf(new ByteBackedCharSequence(rotatedSequenceString));
        }

        if(consensusMappingConsensusGaps != null) {
            if(!adjusted) {
                int refSeqPositionInConsensus = 0;
                int adjustmentToGappedPositionForRealRefSeqBuilder = 0;
                // A real-reference gap at position 0 means the real reference starts that many
                // columns into the consensus. Non-circular references turn it into a positive
                // start and drop it from the list; circular ones keep it and record it as a
                // negative gapped adjustment instead.
                if(consensusMappingReferenceSequenceGaps.size() > 0 && consensusMappingReferenceSequenceGaps.positionAt(0) == 0) {
                    if(!circular) {
                        refSeqPositionInConsensus = consensusMappingReferenceSequenceGaps.lengthAt(0);
                        consensusMappingReferenceSequenceGaps = consensusMappingReferenceSequenceGaps.slice(1, Integer.MAX_VALUE);
                    } else {
                        adjustmentToGappedPositionForRealRefSeqBuilder = -consensusMappingReferenceSequenceGaps.lengthAt(0);
                    }
                }
                // A consensus gap at position 0 pushes the start back the other way. For example,
                // leading gaps of 4 in the reference list and 1 in the consensus list give
                // refSeqPositionInConsensus = 4 - 1 = 3 for a non-circular reference.
                if(consensusMappingConsensusGaps.size() > 0 && consensusMappingConsensusGaps.positionAt(0) == 0) {
                    if(!circular) {
                        refSeqPositionInConsensus -= consensusMappingConsensusGaps.lengthAt(0);
                        consensusMappingConsensusGaps = consensusMappingConsensusGaps.slice(1, Integer.MAX_VALUE);
                    } else {
                        adjustmentToGappedPosition = -consensusMappingConsensusGaps.lengthAt(0);
                        if(IterativeConsensusBuilder.DEBUG) {
                            DebugLog.log("set1 adjustmentToGappedPosition=" + adjustmentToGappedPosition);
                        }
                    }
                }


                // These runs of A only supply lengths (realReferenceLength and referenceLength);
                // what is kept from aligning them is the gap pattern, taken through
                // GapList.fromSequence.
                CharSequence consensusGap = CharSequenceUtilities.repeatedCharSequence("A", realReferenceLength);

                CharSequence dummyReference = CharSequenceUtilities.repeatedCharSequence("A", referenceLength);

                if(IterativeConsensusBuilder.DEBUG) {
                    DebugLog.log("consensusMappingReferenceSequenceGaps="+consensusMappingReferenceSequenceGaps);
                    DebugLog.log("consensusMappingConsensusGaps="+consensusMappingConsensusGaps);
                    DebugLog.log("refSeqPositionInConsensus="+refSeqPositionInConsensus);
                    DebugLog.log("adjustmentToGappedPosition="+adjustmentToGappedPosition);
                    DebugLog.log("adjustmentToGappedPositionForRealRefSeqBuilder="+adjustmentToGappedPositionForRealRefSeqBuilder);
                }

                // Kept separately because refSeqPositionInConsensus is moved again below to place
                // the builders, while every mapping call must start from this first value.
                originalRefSeqPositionInConsensus = refSeqPositionInConsensus;

                if(circular) {
                    // Doubles the circular builder's length before any of the alignments below
                    // run.
                    referenceAssembly.setLength(referenceAssembly.getLength()*2);
                }

                // For a circular reference this takes the leading gaps that consensusAssembly
                // reports for a single base at 0, plus the negative real-reference adjustment. For
                // example, 5 leading gaps with a reference gap of 2 at position 0 give 3.
                extraCircularGapsBeforeStart = circular ?
                        (adjustmentToGappedPositionForRealRefSeqBuilder + consensusAssembly.alignPosition(0, 0, GapList.EMPTY, "G", -1).leadingGaps)
                        : 0;

                if(IterativeConsensusBuilder.DEBUG) {
                    DebugLog.log("extraCircularGapsBeforeStart="+extraCircularGapsBeforeStart);
                }

                // Aligns a sequence of realReferenceLength bases in referenceAssembly with the
                // mapping's two gap lists; its gaps are the extra gaps the real reference needs on
                // top of the consensus.
                GapList gapsInRealReferenceSequenceBuilder1 = GapList.fromSequence(referenceAssembly.alignPosition(
                        refSeqPositionInConsensus, adjustmentToGappedPosition, consensusMappingReferenceSequenceGaps, consensusMappingConsensusGaps, consensusGap, -1)
                        .sequence());

                // The mirror of the call above: consensusAssembly aligns referenceLength bases
                // with the gap lists swapped and the start negated, giving the extra gaps the
                // consensus needs.
                GapList extraGapsForConsBuilder1 = GapList.fromSequence(consensusAssembly.alignPosition(
                        -refSeqPositionInConsensus, adjustmentToGappedPositionForRealRefSeqBuilder, consensusMappingConsensusGaps, consensusMappingReferenceSequenceGaps, dummyReference, -1)
                        .sequence());
                if(IterativeConsensusBuilder.DEBUG) {
                    DebugLog.log("extraGapsForConsBuilder1="+extraGapsForConsBuilder1);
                    DebugLog.log("replacementExtraGapsForRealRefSeqBuilder1="+gapsInRealReferenceSequenceBuilder1);
                }
                // The two calls pass the same builder-1 lists with their roles and the sign of the
                // start swapped, so each removes the gaps counted twice on its own side.
                GapList extraGapsForRealRefSeqBuilder1 = removeExtraGaps(gapsInRealReferenceSequenceBuilder1, refSeqPositionInConsensus, extraGapsForConsBuilder1, consensusMappingConsensusGaps, consensusMappingReferenceSequenceGaps);
                GapList extraGapsForConsBuilder2 = removeExtraGaps(extraGapsForConsBuilder1, -refSeqPositionInConsensus, gapsInRealReferenceSequenceBuilder1, consensusMappingReferenceSequenceGaps, consensusMappingConsensusGaps);
                
                if(IterativeConsensusBuilder.DEBUG) {
                    DebugLog.log("extraGapsForConsBuilder2="+extraGapsForConsBuilder2);
                    DebugLog.log("replacementExtraGapsForRealRefSeqBuilder2="+extraGapsForRealRefSeqBuilder1);
                }

                // Lengths are split at the end of the original sequence: gaps at or after
                // realReferenceLength (or referenceLength) are tail gaps outside it, and the rest
                // count as within.
                int realReferenceSequenceLength = realReferenceLength + consensusMappingReferenceSequenceGaps.totalLength();
                int realReferenceSequenceLengthOutsideOriginalReference = consensusMappingReferenceSequenceGaps.totalLengthIn(realReferenceLength, Integer.MAX_VALUE);
                int realReferenceSequenceLengthWithinOriginalReference = realReferenceSequenceLength - realReferenceSequenceLengthOutsideOriginalReference;

                int consensusLength = referenceLength + consensusMappingConsensusGaps.totalLength();
                int consensusLengthOutsideOriginalReference = consensusMappingConsensusGaps.totalLengthIn(referenceLength, Integer.MAX_VALUE);
                int consensusLengthWithinOriginalReference = consensusLength - consensusLengthOutsideOriginalReference;

                // For example, realReferenceLength 100 with 6 gaps, 2 of them past the end, gives
                // 104 within. A start of 3 then ends at 107; against a consensus of 100 with 5
                // gaps, none past the end, that is an overhang of 2.
                int realReferenceSequenceEnd = realReferenceSequenceLengthWithinOriginalReference + refSeqPositionInConsensus;
                if(realReferenceSequenceEnd > consensusLengthWithinOriginalReference) {
                    int overhang = realReferenceSequenceEnd - consensusLengthWithinOriginalReference;
                    // One extra base beyond the overhang is aligned: for an overhang of 2 and
                    // realReferenceLength 100, 3 bases go in at position 97, and only the gaps
                    // from 97 on are kept.
                    CharSequence dummySequence = CharSequenceUtilities.repeatedCharSequence("A", overhang + 1);
                    gapsInRealReferenceSequenceOverhang = consensusAssembly
                            .alignPosition(realReferenceLength - overhang - 1, 0, GapList.EMPTY, dummySequence, -1).gaps;
                    gapsInRealReferenceSequenceOverhang = gapsInRealReferenceSequenceOverhang.slice(realReferenceLength - overhang - 1);
                    if(IterativeConsensusBuilder.DEBUG) {
                        DebugLog.log("overhang="+overhang+" gapsInRealReferenceSequenceOverhang="+gapsInRealReferenceSequenceOverhang);
                    }
                } else if(consensusLengthWithinOriginalReference > realReferenceSequenceEnd) {
                    // The consensus runs past the real reference, so the same measurement is made
                    // on referenceAssembly, and the gaps land in gapsInConsensusOverhang.
                    int overhang = consensusLengthWithinOriginalReference - realReferenceSequenceEnd;
                    CharSequence dummySequence = CharSequenceUtilities.repeatedCharSequence("A", overhang + 1);
                    gapsInConsensusOverhang = referenceAssembly
                            .alignPosition(referenceLength - overhang - 1, 0, GapList.EMPTY, dummySequence, -1).gaps;
                    gapsInConsensusOverhang = gapsInConsensusOverhang.slice(referenceLength - overhang - 1);
                }

                // Underhang counts only gaps at position 0, plus whichever side the start offset
                // pushes later: a positive start adds to the real reference, a negative one to the
                // consensus.
                int realReferenceSequenceUnderhang = consensusMappingReferenceSequenceGaps.totalLengthIn(0, 0);
                int consensusUnderhang = consensusMappingConsensusGaps.totalLengthIn(0, 0);
                if(refSeqPositionInConsensus > 0) {
                    realReferenceSequenceUnderhang += refSeqPositionInConsensus;
                }
                if(refSeqPositionInConsensus < 0) {
                    consensusUnderhang += -refSeqPositionInConsensus;
                }
                if(realReferenceSequenceUnderhang > consensusUnderhang) {
                    CharSequence dummySequence = CharSequenceUtilities.repeatedCharSequence("A", realReferenceSequenceUnderhang - consensusUnderhang + 1);
                    GapList underhangGaps = referenceAssembly
                            .alignPosition(0, 0, GapList.EMPTY, dummySequence, -1).gaps;
                    // Gaps for the real reference's longer start are merged into
                    // gapsInConsensusOverhang, the same list as the end overhang, so the consensus
                    // builder later gets both as trailing gaps.
                    gapsInConsensusOverhang = gapsInConsensusOverhang.merge(underhangGaps);
                } else if(consensusUnderhang > realReferenceSequenceUnderhang) {
                    CharSequence dummySequence = CharSequenceUtilities.repeatedCharSequence("A", consensusUnderhang - realReferenceSequenceUnderhang + 1);
                    gapsInRealReferenceSequenceUnderhang = consensusAssembly
                            .alignPosition(0, 0, GapList.EMPTY, dummySequence, -1).gaps;
                }

                if(IterativeConsensusBuilder.DEBUG) {
                    DebugLog.log("gapsInRealReferenceSequenceOverhang="+gapsInRealReferenceSequenceOverhang);
                    DebugLog.log("gapsInRealReferenceSequenceUnderhang="+gapsInRealReferenceSequenceUnderhang);
                    DebugLog.log("gapsInConsensusOverhang="+gapsInConsensusOverhang);

                    DebugLog.log("** extraGapsForRealRefSeqBuilder1="+extraGapsForRealRefSeqBuilder1);

                    DebugLog.log("** originalRefSeqPositionInConsensus="+originalRefSeqPositionInConsensus);
                }


                // ### first builder: real reference sequence (on top of consensus sequence) ###
                if(extraGapsForRealRefSeqBuilder1.size() > 0 && extraGapsForRealRefSeqBuilder1.positionAt(0) == 0 && !circular) {
                    // For a non-circular reference, a leading extra gap replaces the original
                    // start. For example, a gap of 5 with an original start of 3 moves the start
                    // by 2, to 5.
                    int gapSize1 = extraGapsForRealRefSeqBuilder1.lengthAt(0);
                    int adjustmentToPosition = gapSize1 - originalRefSeqPositionInConsensus;
                    if(IterativeConsensusBuilder.DEBUG) {
                        DebugLog.log("*** adjustmentToPosition1="+adjustmentToPosition+" gapSize="+gapSize1+" originalRefSeqPositionInConsensus="+ originalRefSeqPositionInConsensus);
                    }
                    refSeqPositionInConsensus += adjustmentToPosition;
                }

                GapList extraGapsForRealRefSeqBuilder2 = extraGapsForRealRefSeqBuilder1.slice(circular ? 0 : 1, realReferenceLength - 1);
                // Adds zero for non-circular references.
                refSeqPositionInConsensus += extraCircularGapsBeforeStart;

                // ### second builder: consensus sequence
                if(extraGapsForConsBuilder2.size() > 0 && extraGapsForConsBuilder2.positionAt(0) == 0) {
                    if(circular) {
                        adjustmentToGappedPosition = -extraGapsForConsBuilder2.lengthAt(0);
                        if(IterativeConsensusBuilder.DEBUG) {
                            DebugLog.log("adjustmentToGappedPosition2="+adjustmentToGappedPosition);
                        }
                    } else {
                        refSeqPositionInConsensus -= (extraGapsForConsBuilder2.lengthAt(0) + this.originalRefSeqPositionInConsensus);
                    }
                }
                if(IterativeConsensusBuilder.DEBUG) {
                    DebugLog.log("refSeqPositionInConsensus1="+refSeqPositionInConsensus);
                }
                if(circular) {
                    // Circular placement is measured from the consensus builder's own start
                    // position.
                    refSeqPositionInConsensus -= consensusAssembly.getStartPosition();

                }
                if(circular) {
                    // The difference is nonzero only when the consensus gaps end at
                    // referenceLength, because getCircularConsensusGaps then moves those trailing
                    // gaps to position 0. Those gaps are trimmed from the front of the extra list,
                    // and the consensus builder's start shifts by the same amount.
                    int gapsPushedBackToTheStart = getCircularConsensusGaps().totalLengthIn(0,0) - consensusMappingConsensusGaps.totalLengthIn(0,0);
                    if(IterativeConsensusBuilder.DEBUG) {
                        DebugLog.log("gapsPushedBackToTheStart="+gapsPushedBackToTheStart);
                    }
                    if(gapsPushedBackToTheStart > 0) {
                        extraGapsForConsBuilder2 = extraGapsForConsBuilder2.trimFront(0, gapsPushedBackToTheStart);
                        consensusAssembly.shiftStart(gapsPushedBackToTheStart,0);
                    }
                }

                if(IterativeConsensusBuilder.DEBUG) {
                    DebugLog.log("refSeqPositionInConsensus2="+refSeqPositionInConsensus);
                }
                // The sign picks which builder moves: -4 shifts referenceAssembly's start by 4,
                // while 0 or more shifts consensusAssembly's.
                if(refSeqPositionInConsensus < 0) {
                    referenceAssembly.shiftStart(-refSeqPositionInConsensus, 0);
                } else {
                    consensusAssembly.shiftStart(refSeqPositionInConsensus, 0);
                }

                extraGapsForConsBuilder2 = extraGapsForConsBuilder2.slice(circular ? 0 : 1, referenceLength - 1);

                if(IterativeConsensusBuilder.DEBUG) {
                    DebugLog.log("adjustmentToGappedPosition2="+adjustmentToGappedPosition);
                    DebugLog.log("extraGapsForRealRefSeqBuilder2="+extraGapsForRealRefSeqBuilder2);
                    DebugLog.log("extraGapsForConsBuilder2="+extraGapsForConsBuilder2);
                    DebugLog.log("refSeqPositionInConsensus="+refSeqPositionInConsensus+" adjustmentToGappedPosition="+adjustmentToGappedPosition);
                }

                // Each builder receives the extra gap list derived from the other builder's
                // alignment.
                referenceAssembly.setGaps(extraGapsForConsBuilder2);
                consensusAssembly.setGaps(extraGapsForRealRefSeqBuilder2);

                int lengthPadForRealRefSeq = 0;
                int lengthPadForConsensus = 0;

                if(IterativeConsensusBuilder.DEBUG) {
                    DebugLog.log("gapsInRealReferenceSequenceUnderhang="+gapsInRealReferenceSequenceUnderhang);
                    DebugLog.log("gapsInRealReferenceSequenceOverhang="+gapsInRealReferenceSequenceOverhang);
                    DebugLog.log("gapsInConsensusOverhang="+gapsInConsensusOverhang);

                }
                // Circular references add the overhang gaps as trailing gaps; non-circular ones
                // instead pad the consensus length used for the common length below.
                if(circular) {
                    if(IterativeConsensusBuilder.DEBUG) {
                        DebugLog.log("gapsInRealReferenceSequenceOverhang.getTotalLengthOfGaps()="+gapsInRealReferenceSequenceOverhang.totalLength());
                        DebugLog.log("gapsInConsensusOverhang.getTotalLengthOfGaps()="+gapsInConsensusOverhang.totalLength());
                    }

                    referenceAssembly.addTrailingGaps(gapsInRealReferenceSequenceOverhang.totalLength());
                    consensusAssembly.addTrailingGaps(gapsInConsensusOverhang.totalLength());

                } else {
                    lengthPadForConsensus += gapsInRealReferenceSequenceOverhang.totalLength();
                    lengthPadForConsensus += gapsInRealReferenceSequenceUnderhang.totalLength();
                }

                // lengthPadForRealRefSeq stays 0 here; both builders are set to the larger padded
                // length so that they cover the same columns.
                int maxPositionsToSearch = Math.max(referenceAssembly.getLength() + lengthPadForRealRefSeq, consensusAssembly.getLength() + lengthPadForConsensus);

                referenceAssembly.setLength(maxPositionsToSearch);
                consensusAssembly.setLength(maxPositionsToSearch);

                if(IterativeConsensusBuilder.DEBUG) {
                    DebugLog.log("consensusMappingReferenceSequenceGaps="+consensusMappingReferenceSequenceGaps);
                    DebugLog.log("consensusMappingConsensusGaps="+consensusMappingConsensusGaps);
                    DebugLog.log("refLen="+referenceLength);
                    DebugLog.log("originalRefSeqPositionInConsensus="+originalRefSeqPositionInConsensus);
                    DebugLog.log("adjustmentToGappedPosition="+adjustmentToGappedPosition);
                    DebugLog.log("gapsInRealReferenceSequenceUnderhang="+gapsInRealReferenceSequenceUnderhang);
                    DebugLog.log("gapsInRealReferenceSequenceOverhang="+gapsInRealReferenceSequenceOverhang);
                    DebugLog.log("extraCircularGapsBeforeStart="+extraCircularGapsBeforeStart);
                }

            }

            // Passing false maps onto referenceAssembly; every call uses the stored first start,
            // not the one adjusted during setup.
            AlignmentResult result1 = mapPosition(false, originalRefSeqPositionInConsensus, adjustmentToGappedPosition, consensusMappingReferenceSequenceGaps, consensusMappingConsensusGaps, sequence, -1);
            if(IterativeConsensusBuilder.DEBUG) {
                DebugLog.log("result1="+result1.sequence()+"/"+result1.trailingGapLength());
            }
            // The result is widened with the real reference's end and start gaps, and its offset
            // moves left by their total. For example, totals of 2 and 1 lower the offset by 3.
            result1.gaps = result1.gaps.merge(gapsInRealReferenceSequenceOverhang).merge(gapsInRealReferenceSequenceUnderhang);
            result1.offset -= gapsInRealReferenceSequenceOverhang.totalLength() + gapsInRealReferenceSequenceUnderhang.totalLength();

            result1.leadingGaps += extraCircularGapsBeforeStart;
            result1.offset -= extraCircularGapsBeforeStart;

            if(IterativeConsensusBuilder.DEBUG) {
                DebugLog.log("result2="+result1.sequence()+"/"+result1.trailingGapLength());
            }

            // Zero when there is no origin offset, which makes the rotation below return the same
            // character order.
            reverseCircularOriginOffsetWithGaps = reverseOffsetWithGaps(result1, circularOriginOffset);
            if(IterativeConsensusBuilder.DEBUG) {
                DebugLog.log("circularOriginOffset="+circularOriginOffset+" reverseCircularOriginOffsetWithGaps=" + reverseCircularOriginOffsetWithGaps);
            }

            // The result returned is a new AlignmentResult built from the rotated text; later
            // changes, such as the offset below, apply to that object.
            result1 = rotateSequence(result1, reverseCircularOriginOffsetWithGaps);

            consensusLength = result1.length();
            // Runs once, on the first call with a nonzero origin offset: it replays every stored
            // read through FastReferenceSequenceAssembly.mapRead and keeps the largest negative
            // offset as the left overhang.
            if(!adjusted && circularOriginOffset > 0) {
                // we need to add space for the reads that don't map to the left side
                int maxOverhang = Integer.MIN_VALUE;
                if(IterativeConsensusBuilder.DEBUG) {
                    DebugLog.log("calculate max overhang...");
                }
                for(int i = 0; i < readCount; i++) {
                    AssemblySequencePosition nextSequence = readNext();
                    int overhang = -FastReferenceSequenceAssembly.mapRead(this, nextSequence).offset;
                    if(overhang > maxOverhang) {
                        maxOverhang = overhang;
                    }
                }
                if(IterativeConsensusBuilder.DEBUG) {
                    DebugLog.log("****** max overhang1 = " + maxOverhang);
                }
                // Because this comparison always runs, maxOverhang ends no lower than
                // -trailingGapLength, even when readCount is 0.
                int realReferenceSequenceGapsUnderhang = -result1.trailingGapLength();
                if(realReferenceSequenceGapsUnderhang > maxOverhang) {
                    maxOverhang = realReferenceSequenceGapsUnderhang;
                }
                if(IterativeConsensusBuilder.DEBUG) {
                    DebugLog.log("****** max overhang2 = " + maxOverhang);
                }
                // Needs the input stream that readNext opened in the loop above, so that later
                // readers start again from the first record.
                rewindInput();

                // now pad the left hand side with the max overhang, if necessary
                if(maxOverhang != 0) {
                    // Both builders grow by the same amount, keeping their columns aligned; the
                    // shift is added to this result's offset, and both builders are locked
                    // afterwards.
                    referenceAssembly.growTo(referenceAssembly.getLength() + maxOverhang);
                    consensusAssembly.growTo(consensusAssembly.getLength() + maxOverhang);
                    result1.offset += maxOverhang;
                    referenceAssembly.lock(true);
                    consensusAssembly.lock(true);
                }
            }
            adjusted = true;
            return result1;
        } else {
            return referenceAssembly.mapSequence(sequence);
        }
    }
    
    /**
     * Moves the last k characters before the trailing gaps to the front and keeps the trailing
     * gaps at the end. With T = getTrailingGapsStartIndex(), "ABCDE--" (T = 5) and k = 2 becomes
     * "DE" + "ABC" + "--" = "DEABC--". k must lie between 0 and T.
     */
    private static AlignmentResult rotateSequence(AlignmentResult result, int reverseCircularOriginOffsetWithGaps) {
        SequenceCharSequence sequence = result.sequence();
        String rotatedSequenceString = sequence.subSequence(sequence.getTrailingGapsStartIndex() - reverseCircularOriginOffsetWithGaps, sequence.getTrailingGapsStartIndex()).toString()
                + sequence.subSequence(0, sequence.getTrailingGapsStartIndex() - reverseCircularOriginOffsetWithGaps).toString()
                +sequence.subSequence(sequence.getTrailingGapsStartIndex(), sequence.length()).toString();
        if(IterativeConsensusBuilder.DEBUG) {
            GeneralUtilities.println("Was: "+sequence.toString());
            GeneralUtilities.println("Now: "+rotatedSequenceString);
        }
        AlignmentResult rotatedResult = new AlignmentResult(SequenceCharSequence.valueOf(new ByteBackedCharSequence(rotatedSequenceString)));
        return rotatedResult;
    }

    /**
     * Walks back from the last character and counts every character, gaps included, until
     * circularOriginOffset non-gap characters have passed and another non-gap is reached. For
     * "AC-GT-" and offset 2: '-', T, G and '-' are passed, then C stops the walk, so 4 is
     * returned. The loop has no bound of its own, so the result needs more than
     * circularOriginOffset non-gap characters.
     */
    private static int reverseOffsetWithGaps(AlignmentResult result, int circularOriginOffset) {
        if(circularOriginOffset == 0) {
            return 0;
        }
        int nonGapCount = circularOriginOffset;
        int position = result.length()-1;
        int i = 0;
        for(; ; i++, position--) {
            if(result.charAt(position)=='-') {
                continue;
            }
            if(nonGapCount == 0) {
                break;
            }
            nonGapCount--;
        }
        return i;
    }

    /**
     * Walks the consensus mapping gaps in order. Each one must match an extra consensus gap at the
     * same position that is at least as long, or the method throws IllegalStateException. Any
     * excess is converted into the other sequence's coordinates, capped by the gap found there,
     * and recorded for removal. For example, a mapping gap of 2 at 10 against an extra gap of 5
     * gives an excess of 3; with a start of 0, position 10, and a gap of 2 there, 2 gaps are
     * removed.
     */
    private GapList removeExtraGaps(GapList gapsInRealReferenceSequenceBuilder1, int refSeqPositionInConsensus, GapList extraGapsForConsensusBuilder1, GapList consensusMappingConsensusGaps, GapList consensusMappingReferenceSequenceGaps) {
        GapList.Builder builder = new GapList.Builder();

        int gapsIndexConsensusMapping1 = 0;
        int gapsIndexConsensusMapping2 = 0;
        // Running total of the mapping gaps already passed (added per entry, reduced when
        // other-side gaps are skipped), used to shift positions into the other coordinate system.
        int gapsCountConsensusMapping2 = 0;

        int extraGapsForConsensusBuilder1Index = 0;

        for(int i = 0; i < consensusMappingConsensusGaps.size(); i++) {
            int position1 = consensusMappingConsensusGaps.positionAt(i);
            int size1 = consensusMappingConsensusGaps.lengthAt(i);

            // All lists are scanned in one forward pass, so each GapList is expected to be sorted
            // by position.
            while(extraGapsForConsensusBuilder1Index < extraGapsForConsensusBuilder1.size() && extraGapsForConsensusBuilder1.positionAt(extraGapsForConsensusBuilder1Index) < position1) {
                extraGapsForConsensusBuilder1Index++;
            }
            if(extraGapsForConsensusBuilder1Index == extraGapsForConsensusBuilder1.size() || extraGapsForConsensusBuilder1.positionAt(extraGapsForConsensusBuilder1Index) != position1 || extraGapsForConsensusBuilder1.lengthAt(extraGapsForConsensusBuilder1Index) < size1) {
                throw new IllegalStateException("gapPosition="+position1+" gapSize="+size1+" refSeqPositionInConsensus="+refSeqPositionInConsensus+" circ="+circular+" len="+referenceLength+"/"+realReferenceLength+" consensusMappingConsensusGaps="+this.consensusMappingConsensusGaps+" consensusMappingReferenceSequenceGaps="+consensusMappingReferenceSequenceGaps
                        +" extraGapsForConsBuilder="+extraGapsForConsensusBuilder1+" extraGapsForRealRefSeqBuilder="+gapsInRealReferenceSequenceBuilder1+" gapsToRemove="+builder);
            }
            int gapDifference = extraGapsForConsensusBuilder1.lengthAt(extraGapsForConsensusBuilder1Index++) - size1;
            if(gapDifference > 0) {
                // there is a gap in the extraGapsForConsensusBuilder that corresponds to a gap in the consensus mapping
                // so find the extra gaps in the extraGapsForRealRefSeqBuilder that should be removed
                int position2 = position1 - refSeqPositionInConsensus + gapsCountConsensusMapping2;

                // remove the gaps in consensusMappingReferenceSequenceGaps from this position
                while(gapsIndexConsensusMapping2 < consensusMappingReferenceSequenceGaps.size() && consensusMappingReferenceSequenceGaps.positionAt(gapsIndexConsensusMapping2) + consensusMappingReferenceSequenceGaps.lengthAt(gapsIndexConsensusMapping2) < position2) {
                    int size2 = consensusMappingReferenceSequenceGaps.lengthAt(gapsIndexConsensusMapping2);
                    position2 -= size2;
                    gapsCountConsensusMapping2 -= size2;
                    gapsIndexConsensusMapping2++;
                }

                while(gapsIndexConsensusMapping1 < gapsInRealReferenceSequenceBuilder1.size() && gapsInRealReferenceSequenceBuilder1.positionAt(gapsIndexConsensusMapping1) < position2) {
                    gapsIndexConsensusMapping1++;
                }
                int gapsAtThisPosition1 = 0;
                if(gapsIndexConsensusMapping1 < gapsInRealReferenceSequenceBuilder1.size() && gapsInRealReferenceSequenceBuilder1.positionAt(gapsIndexConsensusMapping1) == position2) {
                    gapsAtThisPosition1 = gapsInRealReferenceSequenceBuilder1.lengthAt(gapsIndexConsensusMapping1);
                }
                // Never removes more gaps than the other builder actually has at this column.
                if(gapDifference > gapsAtThisPosition1) { // allow for gaps at this position moved from the consensus to the realRefSeq mapping
                    gapDifference = gapsAtThisPosition1;
                }
                if(gapDifference > 0) {
                    // need to remove the number of gaps specified by gapDifference from this position
                    builder.add(position2, gapDifference);
                }
            }
            gapsCountConsensusMapping2 += size1;
        }

        // The removal counts are collected first and taken off in one subtract call at the end.
        return gapsInRealReferenceSequenceBuilder1.subtract(builder.build());
    }

    /**
     * Records are appended to the temporary file, so this must precede the first loadReads or
     * readNext call, which closes the output stream.
     */
    public void addRead(AssemblySequencePosition pos) throws DocumentOperationException {
        try {
            pos.write(tempOutput);
            readCount++;
        } catch(IOException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }

    /**
     * number only distinguishes the temporary file name; length sets both referenceLength and
     * realReferenceLength. IOException from creating the file or stream is rethrown as
     * DocumentOperationException.
     */
    ReadMapper(int number, int length, boolean circular, int circularOriginOffset) throws DocumentOperationException {
        this.referenceLength = length;
        realReferenceLength = length;
        this.circular = circular;
        this.circularOriginOffset = circularOriginOffset;
        try {
            referenceAssembly = new ReferenceBuilder(length, false);
            if(this.circular) {
                referenceAssembly.setCircular(true);
            }
            tempFile = FileUtilities.createTempFile("readMapper_"+number+"_", ".bin", false);
            tempOutput = new GeneiousObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)), 100);
        } catch(IOException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }

    /**
     * Closing the output first flushes the buffered records before they are read back. Progress is
     * reported every 1000 reads; a true return from setProgress cancels with
     * DocumentOperationException.Canceled. The file is deleted afterwards, so the reads then live
     * only in the reads list.
     */
    public void loadReads(ProgressListener progressListener) throws DocumentOperationException {
        try {
            if (tempOutput != null) {
                tempOutput.close();
                tempOutput = null;
            }
            tempInput = new GeneiousObjectInputStream(new BufferedInputStream(new FileInputStream(tempFile)));
            reads = new ArrayList<AssemblySequencePosition>(readCount);
            for(int i = 0; i < readCount; i++) {
                if(i > 0 && i % 1000 == 0) {
                    progressListener.setMessage(String.format("Loaded %,d of %,d", i, readCount));
                    if(progressListener.setProgress(i, readCount)) {
                        throw new DocumentOperationException.Canceled();
                    }
                }
                reads.add(AssemblySequencePosition.read(tempInput));
            }
            tempInput.close();
            tempFile.delete();
        } catch(IOException e) {
            e.printStackTrace();
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }

    /**
     * The first call closes the writer and opens the file lazily; later calls continue from the
     * same stream. Callers must stop after readCount records.
     */
    public AssemblySequencePosition readNext() throws DocumentOperationException {
        try {
            if (tempOutput != null) {
                tempOutput.close();
                tempOutput = null;
            }
            if (tempInput==null) {
                tempInput = new GeneiousObjectInputStream(new BufferedInputStream(new FileInputStream(tempFile)));
            }
            return AssemblySequencePosition.read(tempInput);
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
    }

    /**
     * Does nothing when no input is open, and nulls the field so that readNext reopens from the
     * start.
     */
    public void closeInput() throws DocumentOperationException {
        if (tempInput==null) {
            return;
        }
        try {
            tempInput.close();
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
        tempInput = null;
    }

    /**
     * Reopens the file from its first record; it expects an input stream already opened by
     * readNext or loadReads.
     */
    public void rewindInput() throws DocumentOperationException {
        try {
            tempInput.close();
            tempInput = new GeneiousObjectInputStream(new BufferedInputStream(new FileInputStream(tempFile)));
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
    }

    /**
     * Closes whichever streams are still open and deletes the temporary file; it can run after
     * loadReads.
     */
    public void cleanup() throws DocumentOperationException {
        try {
            if(tempOutput != null) {
                tempOutput.close();
            }
            tempOutput = null;
            if(tempInput != null) {
                tempInput.close();
            }
            tempInput = null;
            this.tempFile.delete();
        } catch(IOException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }


    /**
     * The flag picks the builder: true aligns against consensusAssembly, false against
     * referenceAssembly. For circular references whose consensus gaps end at referenceLength, the
     * result's leading gaps must be at least that trailing gap length, which is then subtracted.
     * For example, 10 leading gaps with 4 trailing gaps give 6; fewer than 4 throws
     * IllegalStateException.
     */
    public AlignmentResult mapPosition(boolean mappedToOriginalReferenceSequenceInsteadOfConsensus, int positionInReferenceSequence, int adjustmentToGappedPosition, GapList internalGaps, GapList gapsToInsertIntoReferenceSequence, CharSequence sequence, int sequenceNumberOfSequenceRequestingTheGapInsertion) throws DocumentOperationException {
        AlignmentResult result = (mappedToOriginalReferenceSequenceInsteadOfConsensus ? consensusAssembly : referenceAssembly)
                .alignPosition(
                        positionInReferenceSequence,
                        adjustmentToGappedPosition,
                        internalGaps,
                        gapsToInsertIntoReferenceSequence,
                        sequence,
                        sequenceNumberOfSequenceRequestingTheGapInsertion);
        if(circular) {
            if(consensusMappingConsensusGaps != null && consensusMappingConsensusGaps.size() > 0 && consensusMappingConsensusGaps.lastPosition() == referenceLength) {
                int trailingCircularGaps = consensusMappingConsensusGaps.lengthAt(consensusMappingConsensusGaps.size() - 1);
                if(result.leadingGaps < trailingCircularGaps) {
                    // it should never be possible to have the mapped sequence overlapping the pulled back circular gaps

                    throw new IllegalStateException(""
                            +"result.leadingGapsLength="+result.leadingGaps + " but trailingCircularGaps=" + trailingCircularGaps + " mappedToOriginalReferenceSequenceInsteadOfConsensus=" + mappedToOriginalReferenceSequenceInsteadOfConsensus
                            +" positionInReferenceSequence=" + positionInReferenceSequence + " adjustmentToGappedPosition=" + adjustmentToGappedPosition
                            + " this.adjustmentToGappedPosition="+this.adjustmentToGappedPosition+" originalRefSeqPositionInConsensus=" + originalRefSeqPositionInConsensus + " realReferenceSequenceLength="+realReferenceLength
                            + " referenceSequenceLength=" + referenceLength+" realReferenceSequenceLength="+realReferenceLength+" numberOfSequencesInContig="+readCount+" sequenceNumberOfSequenceRequestingTheGapInsertion="+sequenceNumberOfSequenceRequestingTheGapInsertion+" internalUngappedSequence.length="+sequence.length()+" internalLength="+result.ungapped.length()
                            + " consensusMappingConsensusGaps="+consensusMappingConsensusGaps+" consensusMappingReferenceSequenceGaps="+consensusMappingReferenceSequenceGaps
                            + " internalGaps="+internalGaps+" gapsToInsertIntoReferenceSequence="+gapsToInsertIntoReferenceSequence+" result.gaps="+result.gaps);
                }
                result.leadingGaps -= trailingCircularGaps;
            }
        }
        return result;
    }

    /**
     * For circular references whose last consensus gap sits at referenceLength, its length is
     * added at position 0, either onto an existing gap there or as a new entry, while the trailing
     * entry itself is kept. For example, (0,2),(5,1),(L,3) becomes (0,5),(5,1),(L,3). In all other
     * cases the list is returned unchanged, and the field must be non-null when circular.
     */
    public GapList getCircularConsensusGaps() {
        if(circular) {
            if(consensusMappingConsensusGaps.size() == 0 || consensusMappingConsensusGaps.lastPosition() != referenceLength) {
                return consensusMappingConsensusGaps;
            }
            int trailingCircularGaps = consensusMappingConsensusGaps.lengthAt(consensusMappingConsensusGaps.size() - 1);
            GapList.Builder builder = new GapList.Builder();
            for(int i = 0; i < consensusMappingConsensusGaps.size(); i++) {
                int position = consensusMappingConsensusGaps.positionAt(i);
                int length = consensusMappingConsensusGaps.lengthAt(i);
                if(i == 0) {
                    if(position == 0) {
                        length += trailingCircularGaps;
                    } else {
                        builder.add(0, trailingCircularGaps);
                    }
                }
                builder.add(position, length);
            }
            return builder.build();
        } else {
            return consensusMappingConsensusGaps;
        }
    }
}

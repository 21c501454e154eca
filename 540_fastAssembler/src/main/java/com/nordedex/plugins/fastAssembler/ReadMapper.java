/*
 * Spools reads for one reference to a temporary file and turns each ungapped read into a gapped
 * alignment against a consensus, using two assemblers and the mapping gap sets between consensus
 * and reference. addRead writes reads through a lazily opened stream; loadReads, or nextRead with
 * reopenInput, reads them back once writing is over. buildAlignment rotates a read whose reference
 * has a circular origin offset. On its first call with consensusMappingGaps set, it computes the
 * offsets, overhang gaps and extra gaps that line the two assemblers up. The adjusted flag then
 * keeps that state, and every later call reuses it through alignPosition.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.common.a.e;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.ByteBackedCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectInputStream;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectOutputStream;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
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

/**
 * Mutable per-reference state with no synchronization: the first buildAlignment call rewrites the
 * gap fields, offsets and both assemblers, and every later call reads them.
 */
class ReadMapper {
    @SuppressWarnings({"MismatchedReadAndWriteOfArray"})
    int[] gapPositions;

    /**
     * Stays null until loadReads replaces it with a list holding numReads entries.
     */
    List<AssemblyTask> mappedReads = null;

    int startIndex = 0;
    /**
     * Counts reads written by addRead and sets how many reads loadReads and the overhang scan in
     * buildAlignment pull back.
     */
    int numReads = 0;

    /**
     * The constructor builds consensusAssembler; referenceAssembler is not set in this class, and
     * buildAlignment's mapping branch calls it, so it must be assigned before that branch runs.
     */
    e consensusAssembler;
    e referenceAssembler;

    /**
     * The file is created once by openTempFile. The first read-side call closes tempOutput and
     * sets it to null, so every addRead must come before any nextRead or loadReads.
     */
    private File tempFile;
    private GeneiousObjectOutputStream tempOutput;
    private GeneiousObjectInputStream tempInput;
    private final int mapperId;

    /**
     * realReferenceLength starts equal to referenceLength but is public and mutable, and
     * checkReferenceUnchanged compares against it.
     */
    public final int referenceLength;
    public int realReferenceLength;

    public final boolean circular;
    /**
     * Number of leading characters that buildAlignment moves to the end of each read; zero
     * disables rotation and the overhang scan.
     */
    public final int circularOriginOffset;
    /**
     * Recomputed on each mapping call by findUngappedOffset; it counts gapped positions from the
     * end of the result.
     */
    public int circularOffsetWithGaps;

    /**
     * Overwritten on every mapping call of buildAlignment from the rotated result.
     */
    public int resultLength;

    /**
     * A null consensusMappingGaps sends buildAlignment down the plain path. For a linear
     * reference, the first setup may replace both fields with trimmed copies.
     */
    public com.nordedex.geneious.common.a.a consensusMappingGaps;
    public com.nordedex.geneious.common.a.a referenceMappingGaps;

    /**
     * Set true at the end of the first mapping call of buildAlignment, so the setup block and the
     * overhang scan run once per instance.
     */
    private boolean adjusted = false;
    /**
     * Written only in the circular case during setup; passed to alignPosition on every call and
     * reported in its exception text.
     */
    private int gappedAdjustment = 0;


    /**
     * Keeps the start adjustment as it was before the later shifts in setup; every alignPosition
     * call from buildAlignment uses this value.
     */
    private int originalRefPosition = 0;


    /**
     * These start as the shared constant a.a.a and are replaced only during the one-time setup;
     * each later result combines its gaps with overhangGaps and underhangGaps.
     */
    com.nordedex.geneious.common.a.a overhangGaps = com.nordedex.geneious.common.a.a.a;
    com.nordedex.geneious.common.a.a underhangGaps = com.nordedex.geneious.common.a.a.a;
    com.nordedex.geneious.common.a.a consensusOverhangGaps = com.nordedex.geneious.common.a.a.a;

    /**
     * Stays zero for a linear reference; in the circular case it is added to each result's a field
     * and taken off its b field.
     */
    private int extraCircularGapsBeforeStart;
    /**
     * Generated once per instance, when the object is created.
     */
    private URN localUrn = URN.generateUniqueLocalURN();

    @SuppressWarnings({"RedundantIfStatement", "UnnecessaryLocalVariable"})
    public com.nordedex.geneious.common.a.f buildAlignment(SequenceCharSequence readSequence) throws DocumentOperationException {
        consensusAssembler.a();
        // Moves the first circularOriginOffset characters to the end: with offset 2, "ACGTT"
        // becomes "GTT" + "AC" = "GTTAC".
        if(circularOriginOffset > 0) {
            String offsetUngapped = readSequence.subSequence(circularOriginOffset, readSequence.length()).toString() +
                    readSequence.subSequence(0, circularOriginOffset).toString();
            readSequence = SequenceCharSequence.valueOf(new ByteBackedCharSequence(offsetUngapped));
        }
        if(consensusMappingGaps != null) {
            if(!adjusted) {
                int adjustmentToPosition = 0;

                int adjustmentToGappedPositionForRealRefSeqBuilder = 0;
                // A first entry at position 0 is handled by topology. A linear reference folds
                // d(0) into adjustmentToPosition and replaces the gap set with c(1,
                // Integer.MAX_VALUE). A circular one only records -d(0) for the reference builder
                // and leaves the set unchanged.
                if(referenceMappingGaps.d() > 0 && referenceMappingGaps.c(0) == 0) {
                    // Make sure we put any leading gaps in the consensus
                    if(!circular) {
                        adjustmentToPosition = referenceMappingGaps.d(0);
                        referenceMappingGaps = referenceMappingGaps.c(1, Integer.MAX_VALUE);
                    } else {
                        adjustmentToGappedPositionForRealRefSeqBuilder = -referenceMappingGaps.d(0);
                    }
                }

                if(consensusMappingGaps.d() > 0 && consensusMappingGaps.c(0) == 0) {
                    // Make sure we put any leading gaps in the real ref
                    if(!circular) {
                        // The consensus side counts the other way, so with a reference leading
                        // value 3 and a consensus leading value 5, adjustmentToPosition ends at 3
                        // - 5 = -2.
                        adjustmentToPosition -= consensusMappingGaps.d(0);
                        consensusMappingGaps = consensusMappingGaps.c(1, Integer.MAX_VALUE);
                    } else {
                        gappedAdjustment = -(int)consensusMappingGaps.d(0);
                        if(FastAssemblerDebug.enabled) {
                            com.nordedex.geneious.common.b.b.a("set1 adjustmentToGappedPosition=" + gappedAdjustment);
                        }
                    }
                }

                // Sequences of repeated "A" as long as each reference are run through the
                // assemblers below; only the values wrapped by a.a(...) from those results are
                // kept.
                CharSequence referenceMappingGapSequence = CharSequenceUtilities.repeatedCharSequence("A", realReferenceLength);
                CharSequence mappingGapSequence = CharSequenceUtilities.repeatedCharSequence("A", referenceLength);

                if(FastAssemblerDebug.enabled) {
                    com.nordedex.geneious.common.b.b.a("consensusMappingReferenceSequenceGaps=" + referenceMappingGaps);
                    com.nordedex.geneious.common.b.b.a("consensusMappingConsensusGaps=" + consensusMappingGaps);
                    com.nordedex.geneious.common.b.b.a("refSeqPositionInConsensus=" + adjustmentToPosition);
                    com.nordedex.geneious.common.b.b.a("adjustmentToGappedPosition=" + gappedAdjustment);
                    com.nordedex.geneious.common.b.b.a("adjustmentToGappedPositionForRealRefSeqBuilder=" + adjustmentToGappedPositionForRealRefSeqBuilder);
                }
                originalRefPosition = adjustmentToPosition;

                if(circular) {
                    // start large but we will reduce it later
                    consensusAssembler.a(consensusAssembler.b() * 2);
                }

                // Computed only for circular references, as the recorded reference adjustment plus
                // the a field of a one-character probe on the reference assembler.
                extraCircularGapsBeforeStart = circular ? (int) (adjustmentToGappedPositionForRealRefSeqBuilder + referenceAssembler.a(0,0, com.nordedex.geneious.common.a.a.a, "G", -1).a) : 0;
                if(FastAssemblerDebug.enabled) {
                    com.nordedex.geneious.common.b.b.a("extraCircularGapsBeforeStart=" + extraCircularGapsBeforeStart);
                }

                // The two main probes mirror each other: opposite signs of adjustmentToPosition,
                // swapped gap arguments and the other reference length. The two baseline probes
                // below pass zero offsets and the a.a.a constant.
                com.nordedex.geneious.common.a.a initialExtraGapsForRealRefSeqBuilder1 = com.nordedex.geneious.common.a.a.a(consensusAssembler.a(adjustmentToPosition, gappedAdjustment, referenceMappingGaps, consensusMappingGaps, referenceMappingGapSequence, -1).a());

                com.nordedex.geneious.common.a.a extraGapsForConsBuilder1 = com.nordedex.geneious.common.a.a.a(referenceAssembler.a(-adjustmentToPosition, adjustmentToGappedPositionForRealRefSeqBuilder, consensusMappingGaps, referenceMappingGaps, mappingGapSequence, -1).a());

                com.nordedex.geneious.common.a.a returnedGapsForRealRefAdjustment = com.nordedex.geneious.common.a.a.a(referenceAssembler.a(0, 0, com.nordedex.geneious.common.a.a.a, com.nordedex.geneious.common.a.a.a, referenceMappingGapSequence, -1).a());
                com.nordedex.geneious.common.a.a returnedGapsForConsAdjustment = com.nordedex.geneious.common.a.a.a(consensusAssembler.a(0, 0, com.nordedex.geneious.common.a.a.a, com.nordedex.geneious.common.a.a.a, mappingGapSequence, -1).a());

                if(FastAssemblerDebug.enabled) {
                    com.nordedex.geneious.common.b.b.a("extraGapsForConsBuilder1=" + extraGapsForConsBuilder1);
                }

                if(FastAssemblerDebug.enabled) {
                    com.nordedex.geneious.common.b.b.a("replacementExtraGapsForRealRefSeqBuilder1=" + initialExtraGapsForRealRefSeqBuilder1);
                }


                // The reference side is matched with +adjustmentToPosition and gaps in (consensus,
                // reference) order; the consensus side below uses the negation and the swapped
                // order.
                com.nordedex.geneious.common.a.a extraGapsForConsumerReferenceSequence = computeGapMatch(
                            initialExtraGapsForRealRefSeqBuilder1,
                            adjustmentToPosition,
                            returnedGapsForRealRefAdjustment,
                            consensusMappingGaps,
                            referenceMappingGaps);


                com.nordedex.geneious.common.a.a extraGapsForConsumerConsensus = computeGapMatch(
                            extraGapsForConsBuilder1,
                            -adjustmentToPosition,
                            returnedGapsForConsAdjustment,
                            referenceMappingGaps,
                            consensusMappingGaps);



                if(FastAssemblerDebug.enabled) {
                    com.nordedex.geneious.common.b.b.a("extraGapsForConsBuilder2=" + extraGapsForConsumerConsensus);
                }

                if(FastAssemblerDebug.enabled) {
                    com.nordedex.geneious.common.b.b.a("replacementExtraGapsForRealRefSeqBuilder2=" + extraGapsForConsumerReferenceSequence);
                }

                // End extent of each side. Example: realReferenceLength 100,
                // referenceMappingGaps.c() 10, a(100, MAX) 4 and adjustmentToPosition 2 give 108.
                // referenceLength 100, consensusMappingGaps.c() 6 and a(100, MAX) 0 give 106.
                int overhangInRRS = realReferenceLength + referenceMappingGaps.c()-referenceMappingGaps.a(realReferenceLength, Integer.MAX_VALUE) + adjustmentToPosition;
                int overhangInCS = referenceLength + consensusMappingGaps.c() - consensusMappingGaps.a(referenceLength, Integer.MAX_VALUE);

                // With the numbers above, overhang is 2, so a probe of length 3 starts at 100 - 2
                // - 1 = 97, and its a_3 is passed through b(97). When both extents are equal,
                // neither field changes.
                if(overhangInRRS > overhangInCS) {
                    int overhang = overhangInRRS - overhangInCS;
                    CharSequence subReferenceMappingGapSequence = CharSequenceUtilities.repeatedCharSequence("A", overhang + 1);
                    overhangGaps =  referenceAssembler.a(this.realReferenceLength - overhang - 1, 0, com.nordedex.geneious.common.a.a.a, subReferenceMappingGapSequence, -1).a_3;
                    overhangGaps = overhangGaps.b(this.realReferenceLength - overhang - 1);
                    if(FastAssemblerDebug.enabled) {
                        com.nordedex.geneious.common.b.b.a("overhang=" + overhang + " gapsInRealReferenceSequenceOverhang=" + overhangGaps);
                    }
                } else if(overhangInCS > overhangInRRS) {
                    int underhang = overhangInCS - overhangInRRS;
                    CharSequence subMappingGapSequence = CharSequenceUtilities.repeatedCharSequence("A", underhang + 1);
                    consensusOverhangGaps = consensusAssembler.a(referenceLength - underhang - 1, 0, com.nordedex.geneious.common.a.a.a, subMappingGapSequence, -1).a_3;
                    consensusOverhangGaps = consensusOverhangGaps.b(referenceLength - underhang - 1);
                }
                {
                    // Start-side extents: only one of the two ifs below can fire. Example:
                    // adjustmentToPosition -2 with a(0, 0) values 1 and 0 gives overhang1 1 and
                    // overhang2 2, so underhangGaps comes from a probe of length 2.
                    int overhang1 = referenceMappingGaps.a(0, 0);
                    int overhang2 = consensusMappingGaps.a(0, 0);
                    if(adjustmentToPosition > 0) {
                        overhang1 += adjustmentToPosition;
                    }

                    if(adjustmentToPosition < 0) {
                        overhang2 += -adjustmentToPosition;
                    }

                    if(overhang1 > overhang2) {
                        CharSequence subMappingGapSequence = CharSequenceUtilities.repeatedCharSequence("A", overhang1 - overhang2 + 1);
                        // consensusOverhangGaps is combined through b(...) rather than replaced,
                        // so it can carry both an end and a start contribution; underhangGaps
                        // below is replaced outright.
                        consensusOverhangGaps = consensusOverhangGaps.b(consensusAssembler.a(0, 0, com.nordedex.geneious.common.a.a.a, subMappingGapSequence, -1).a_3);
                    } else if(overhang2 > overhang1) {
                        CharSequence subMappingGapSequence = CharSequenceUtilities.repeatedCharSequence("A", overhang2 - overhang1 + 1);
                        underhangGaps = referenceAssembler.a(0, 0, com.nordedex.geneious.common.a.a.a, subMappingGapSequence, -1).a_3;
                    }
                }

                if(FastAssemblerDebug.enabled) {
                    com.nordedex.geneious.common.b.b.a("gapsInRealReferenceSequenceOverhang=" + overhangGaps);
                    com.nordedex.geneious.common.b.b.a("gapsInRealReferenceSequenceUnderhang=" + underhangGaps);
                    com.nordedex.geneious.common.b.b.a("gapsInConsensusOverhang=" + consensusOverhangGaps);
                    com.nordedex.geneious.common.b.b.a("** extraGapsForRealRefSeqBuilder1=" + extraGapsForConsumerReferenceSequence);
                    com.nordedex.geneious.common.b.b.a("** originalRefSeqPositionInConsensus=" + originalRefPosition);
                }

                // Linear only: a leading entry in the reference extra gaps adds gapSize -
                // originalRefPosition, so gapSize 4 with originalRefPosition -2 adds 6.
                if(extraGapsForConsumerReferenceSequence.d() > 0 && extraGapsForConsumerReferenceSequence.c(0) == 0 && !circular) {
                    int gapSize = (int) extraGapsForConsumerReferenceSequence.d(0);
                    int adjustmentToPosition1 = gapSize - originalRefPosition;
                    if(FastAssemblerDebug.enabled) {
                        com.nordedex.geneious.common.b.b.a("*** adjustmentToPosition1=" + adjustmentToPosition1 + " gapSize=" + gapSize + " originalRefSeqPositionInConsensus=" + originalRefPosition);
                    }
                    adjustmentToPosition += adjustmentToPosition1;
                }
                int actualRealRefSeqSpan = !circular ? 1 : 0;

                extraGapsForConsumerReferenceSequence = extraGapsForConsumerReferenceSequence.c(actualRealRefSeqSpan, this.realReferenceLength-1);

                int refSeqPositionInConsensus = adjustmentToPosition + extraCircularGapsBeforeStart;

                if(extraGapsForConsumerConsensus.d() > 0 && extraGapsForConsumerConsensus.c(0) == 0) {
                    // The circular case overwrites the earlier gappedAdjustment; the linear case
                    // moves the position back by d(0) plus originalRefPosition.
                    if(circular) {
                        gappedAdjustment = -(int)extraGapsForConsumerConsensus.d(0);
                        if(FastAssemblerDebug.enabled) {
                            com.nordedex.geneious.common.b.b.a("adjustmentToGappedPosition2=" + gappedAdjustment);
                        }
                    } else {
                        refSeqPositionInConsensus -= (extraGapsForConsumerConsensus.d(0) + originalRefPosition);
                    }
                }


                if(FastAssemblerDebug.enabled) {
                    com.nordedex.geneious.common.b.b.a("refSeqPositionInConsensus1=" + refSeqPositionInConsensus);
                }

                if(circular) {
                    refSeqPositionInConsensus -= referenceAssembler.c();
                }

                if(circular) {
                    // Compares the leading a(0, 0) of the gap set from
                    // getConsensusGapsWithCircularEnds with that of the plain set. Only a positive
                    // difference changes the consensus extra gaps and shifts the reference
                    // assembler.
                    int gapsPushedBackToTheStart = getConsensusGapsWithCircularEnds().a(0,0) - consensusMappingGaps.a(0,0);
                    if(FastAssemblerDebug.enabled) {
                        com.nordedex.geneious.common.b.b.a("gapsPushedBackToTheStart=" + gapsPushedBackToTheStart);
                    }
                    if(gapsPushedBackToTheStart > 0) {
                        extraGapsForConsumerConsensus = extraGapsForConsumerConsensus.g(0, gapsPushedBackToTheStart);
                        referenceAssembler.a(gapsPushedBackToTheStart, 0);
                    }
                }

                if(FastAssemblerDebug.enabled) {
                    com.nordedex.geneious.common.b.b.a("refSeqPositionInConsensus2=" + refSeqPositionInConsensus);
                }

                // The sign picks which assembler is shifted: a negative position moves the
                // consensus assembler by its absolute value, while zero or positive moves the
                // reference assembler.
                if(refSeqPositionInConsensus < 0) {
                    consensusAssembler.a(-refSeqPositionInConsensus, 0);
                } else {
                    referenceAssembler.a(refSeqPositionInConsensus, 0);
                }

                extraGapsForConsumerConsensus = extraGapsForConsumerConsensus.c(actualRealRefSeqSpan, this.referenceLength-1);


                if(FastAssemblerDebug.enabled) {
                    com.nordedex.geneious.common.b.b.a("adjustmentToGappedPosition2=" + gappedAdjustment);
                    com.nordedex.geneious.common.b.b.a("extraGapsForRealRefSeqBuilder2=" + extraGapsForConsumerReferenceSequence);
                    com.nordedex.geneious.common.b.b.a("extraGapsForConsBuilder2=" + extraGapsForConsumerConsensus);
                    com.nordedex.geneious.common.b.b.a("refSeqPositionInConsensus=" + refSeqPositionInConsensus + " adjustmentToGappedPosition=" + gappedAdjustment);
                }


                // Applied only after all positional shifts above, so the extra gaps land on the
                // shifted coordinates.
                consensusAssembler.a(extraGapsForConsumerConsensus);
                referenceAssembler.a(extraGapsForConsumerReferenceSequence);


                int addToConsensus = 0;
                int addToReference = 0;
                if(FastAssemblerDebug.enabled) {
                    com.nordedex.geneious.common.b.b.a("gapsInRealReferenceSequenceUnderhang=" + underhangGaps);
                    com.nordedex.geneious.common.b.b.a("gapsInRealReferenceSequenceOverhang=" + overhangGaps);
                    com.nordedex.geneious.common.b.b.a("gapsInConsensusOverhang=" + consensusOverhangGaps);
                }
                // In the circular case each assembler receives the other side's c() total; the
                // linear case instead adds both hang totals to the reference length used below.
                if(circular) {
                    if(FastAssemblerDebug.enabled) {
                        com.nordedex.geneious.common.b.b.a("gapsInRealReferenceSequenceOverhang.getTotalLengthOfGaps()=" + overhangGaps.c());
                        com.nordedex.geneious.common.b.b.a("gapsInConsensusOverhang.getTotalLengthOfGaps()=" + consensusOverhangGaps.c());
                    }
                    consensusAssembler.c(overhangGaps.c());
                    referenceAssembler.c(consensusOverhangGaps.c());
                } else {
                    addToReference = overhangGaps.c() + underhangGaps.c();
                }

                // Both assemblers are set to the larger figure. Example: consensus 120 against
                // reference 115 + 3 gives 120 for both.
                int maxLength = Math.max(consensusAssembler.b() + addToConsensus, referenceAssembler.b() + addToReference);

                consensusAssembler.a(maxLength);
                referenceAssembler.a(maxLength);

                if(FastAssemblerDebug.enabled) {
                    com.nordedex.geneious.common.b.b.a("consensusMappingReferenceSequenceGaps=" + referenceMappingGaps);
                    com.nordedex.geneious.common.b.b.a("consensusMappingConsensusGaps=" + consensusMappingGaps);
                    com.nordedex.geneious.common.b.b.a("refLen=" + referenceLength);
                    com.nordedex.geneious.common.b.b.a("originalRefSeqPositionInConsensus=" + originalRefPosition);
                    com.nordedex.geneious.common.b.b.a("adjustmentToGappedPosition=" + gappedAdjustment);
                    com.nordedex.geneious.common.b.b.a("gapsInRealReferenceSequenceUnderhang=" + underhangGaps);
                    com.nordedex.geneious.common.b.b.a("gapsInRealReferenceSequenceOverhang=" + overhangGaps);
                    com.nordedex.geneious.common.b.b.a("extraCircularGapsBeforeStart=" + extraCircularGapsBeforeStart);
                }
            }

            // Every mapping call aligns against the consensus assembler at originalRefPosition,
            // not at the shifted working position from setup.
            com.nordedex.geneious.common.a.f result1 = alignPosition(false, originalRefPosition, gappedAdjustment, referenceMappingGaps, consensusMappingGaps, readSequence, -1);
            if(FastAssemblerDebug.enabled) {
                com.nordedex.geneious.common.b.b.a("result1=" + result1.a() + "/" + result1.d());
            }
            // Worked example: with extraCircularGapsBeforeStart 3, the a field gains 3 and the b
            // field loses 3, on top of the hang totals subtracted from b.
            result1.a_3 = result1.a_3.b(overhangGaps).b(underhangGaps);
            result1.b = (int)(result1.b - (overhangGaps.c()) - underhangGaps.c());
            result1.a += extraCircularGapsBeforeStart;
            result1.b -= extraCircularGapsBeforeStart;

            if(FastAssemblerDebug.enabled) {
                com.nordedex.geneious.common.b.b.a("result2=" + result1.a() + "/" + result1.d());
            }

            circularOffsetWithGaps = findUngappedOffset(result1, circularOriginOffset);
            if(FastAssemblerDebug.enabled) {
                com.nordedex.geneious.common.b.b.a("circularOriginOffset=" + circularOriginOffset + " reverseCircularOriginOffsetWithGaps=" + circularOffsetWithGaps);
            }

            com.nordedex.geneious.common.a.f rotated = rotateSequence(result1, circularOffsetWithGaps);

            resultLength = rotated.b();
            // Runs once, and only for an offset origin. It reads all numReads spooled reads
            // through nextRead, so the input stream must sit at the first read. reopenInput then
            // rewinds it. With numReads 0, only the current result's value counts.
            if(!adjusted && circularOriginOffset > 0) {
                int largestNegative = Integer.MIN_VALUE;
                if(FastAssemblerDebug.enabled) {
                    com.nordedex.geneious.common.b.b.a("calculate max overhang...");
                }
                for(int i = 0; i < numReads; i++) {
                    AssemblyTask t = nextRead();

                    int pos = (int)-FastReferenceSequenceAssembly.alignRead(this, t).b;
                    if(pos > largestNegative) {
                        largestNegative = pos;
                    }
                }

                if(FastAssemblerDebug.enabled) {
                    com.nordedex.geneious.common.b.b.a("****** max overhang1 = " + largestNegative);
                }

                int pos = (int) -rotated.d();
                if(pos > largestNegative) {
                    largestNegative = pos;
                }

                if(FastAssemblerDebug.enabled) {
                    com.nordedex.geneious.common.b.b.a("****** max overhang2 = " + largestNegative);
                }

                reopenInput();

                // A zero maximum leaves both assemblers and the result untouched.
                if(largestNegative != 0) {
                    consensusAssembler.b(consensusAssembler.b() + largestNegative);
                    referenceAssembler.b(referenceAssembler.b() + largestNegative);
                    
                    rotated.b += largestNegative;
                    
                    consensusAssembler.b(true);
                    referenceAssembler.b(true);
                }
            }
            // Set even when no calibration was needed, so linear and zero-offset mappers also skip
            // setup on later calls.
            adjusted = true;

            return rotated;
        } else {
            return consensusAssembler.a(readSequence);
        }
    }

    /**
     * Moves the last circularOffsetWithGaps characters before the trailing gaps to the front,
     * keeping trailing gaps in place. Example: "ACGT--" with offset 1 gives "T" + "ACG" + "--" =
     * "TACG--". Only the rotated characters are passed to the new object; zero returns the input
     * unchanged.
     */
    private static com.nordedex.geneious.common.a.f rotateSequence(com.nordedex.geneious.common.a.f result, int circularOffsetWithGaps) {
        if(circularOffsetWithGaps == 0) {
            return result;
        }
        SequenceCharSequence value = result.a();
        String rotatedValue = value.subSequence(value.getTrailingGapsStartIndex() - circularOffsetWithGaps, value.getTrailingGapsStartIndex()).toString() +
                value.subSequence(0, value.getTrailingGapsStartIndex() - circularOffsetWithGaps).toString() +
                value.subSequence(value.getTrailingGapsStartIndex(), value.length()).toString();
        if(FastAssemblerDebug.enabled) {
            GeneralUtilities.println("Was: " + value.toString(), new Object[0]);
            GeneralUtilities.println("Now: " + rotatedValue, new Object[0]);
        }
        return new com.nordedex.geneious.common.a.f(
                SequenceCharSequence.valueOf(new ByteBackedCharSequence(rotatedValue)));
    }

    /**
     * Walks backwards from index b() - 1, skipping gaps, until it has passed circularOriginOffset
     * non-gap characters and reached the next one. The loop has no other stop, so at least offset
     * + 1 non-gap characters are required. Example: characters A,C,-,G,T with offset 2 count T, G,
     * the gap, then stop at C, returning 3.
     */
    private static int findUngappedOffset(com.nordedex.geneious.common.a.f result, int circularOriginOffset) {
        if(circularOriginOffset == 0) {
            return 0;
        }
        int circularOriginOffset2 = circularOriginOffset;
        int pos = result.b() - 1;
        int posInRawString = 0;
        while(true) {
            if(result.a(pos) != '-') {
                if(circularOriginOffset2 == 0) {
                    break;
                }
                circularOriginOffset2--;
            }
            pos--;
            posInRawString++;
        }
        return posInRawString;
    }

    // Adds to replacementExtraGapsForRealRefSeqBuilder1 the gaps at each gap of gapsFromA that are
    // both already present there and found in replacementExtraGapsForRealRefSeqBuilder2
    private com.nordedex.geneious.common.a.a computeGapMatch(com.nordedex.geneious.common.a.a replacementExtraGapsForRealRefSeqBuilder1,
                                                         int refSeqPositionInConsensus,
                                                         com.nordedex.geneious.common.a.a replacementExtraGapsForRealRefSeqBuilder2,
                                                         com.nordedex.geneious.common.a.a gapsFromA,
                                                         com.nordedex.geneious.common.a.a gapsFromB) {
        // Both cursors below only move forward and are never reset, so each gap set is walked once
        // across the whole outer loop.
        com.nordedex.geneious.common.a.a.a_2 result = new com.nordedex.geneious.common.a.a.a_2();
        int currGappedPos = 0;

        int gapsFromBIndex = 0;
        int gapsFromCache = 0;

        com.nordedex.geneious.common.a.a.b gapLookup = new com.nordedex.geneious.common.a.a.b(replacementExtraGapsForRealRefSeqBuilder2);

        for(int currGapCount = 0; currGapCount < gapsFromA.d(); currGapCount++) {
            int posA = gapsFromA.c(currGapCount);
            int lengthA = gapsFromA.d(currGapCount);
            // Example: posA 10 with refSeqPositionInConsensus 2 and currGappedPos 0 gives
            // gappedOffset 8; passed B entries then pull both values back by their lengths.
            int gappedOffset = posA - refSeqPositionInConsensus + currGappedPos;

            while(gapsFromBIndex < gapsFromB.d() && (gapsFromB.c(gapsFromBIndex) + gapsFromB.d(gapsFromBIndex)) < gappedOffset) {
                int dec = gapsFromB.d(gapsFromBIndex);
                gappedOffset -= dec;
                currGappedPos -= dec;
                gapsFromBIndex++;
            }

            while(gapsFromCache < replacementExtraGapsForRealRefSeqBuilder1.d()
                    && replacementExtraGapsForRealRefSeqBuilder1.c(gapsFromCache) < gappedOffset) {
                gapsFromCache++;
            }

            // A nonzero size needs an entry at exactly gappedOffset in the first set; an entry at
            // any other position counts as 0.
            int existingCachedGapSize = gapsFromCache >= replacementExtraGapsForRealRefSeqBuilder1.d()
                    || replacementExtraGapsForRealRefSeqBuilder1.c(gapsFromCache) != gappedOffset
                    ? 0 : (int)replacementExtraGapsForRealRefSeqBuilder1.d(gapsFromCache);

            // Measured over gappedOffset + 1 to gappedOffset + lengthA, so lengthA 3 at offset 8
            // covers 9..11. In tests it is checked against the direct call on the same range, and
            // a mismatch throws IllegalStateException.
            int newGapSize = gapLookup.a(gappedOffset + 1, gappedOffset + lengthA);
            if(testMode) {
                int slowVersion = replacementExtraGapsForRealRefSeqBuilder2.a(gappedOffset + 1, gappedOffset + lengthA);
                if(newGapSize != slowVersion) {
                    throw new IllegalStateException("got " + newGapSize + " and " + slowVersion);
                }
            }

            // Capped at the existing size: existing 2 with a lookup value of 5 records 2, and an
            // existing 0 records nothing.
            if(newGapSize > existingCachedGapSize) {
                newGapSize = existingCachedGapSize;
            }

            if(newGapSize > 0) {
                result.a(gappedOffset, (int)newGapSize);
            }

            // Advances the running gapped position by each A entry, since later A positions are
            // measured before those gaps.
            currGappedPos += lengthA;
        }
        com.nordedex.geneious.common.a.a extraGapsWithUnmatchedSkipped = result.a();
        // The matched extras are combined into the first set through a(...), not returned on their
        // own.
        return replacementExtraGapsForRealRefSeqBuilder1.a(extraGapsWithUnmatchedSkipped);
    }

    /**
     * Opens the spool on first use; numReads grows only after a successful write, and an
     * IOException becomes a DocumentOperationException.
     */
    public void addRead(AssemblyTask task) throws DocumentOperationException {
        try {
            openTempFile();
            task.writeTo(tempOutput);
            ++numReads;
        } catch (IOException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }

    /**
     * realReferenceLength starts at referenceLength, and only circular mappers call a(true) on the
     * new consensus assembler.
     */
    ReadMapper(int id, int referenceLength, boolean circular, int circularOriginOffset) throws DocumentOperationException {
        this.mapperId = id;
        this.referenceLength = referenceLength;
        this.realReferenceLength = referenceLength;
        this.circular = circular;
        this.circularOriginOffset = circularOriginOffset;

        consensusAssembler = new e(referenceLength, false);

        if(this.circular) {
            consensusAssembler.a(true);
        }
    }

    /**
     * Does nothing once tempFile is set, so the file and its output stream are created only on the
     * first addRead.
     */
    private void openTempFile() throws DocumentOperationException {
        if(tempFile != null) {
            return;
        }
        try {
            tempFile = FileUtilities.createTempFile("readMapper_" + mapperId + "_", ".bin", false);
            tempOutput = new GeneiousObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)), 100);
        } catch (IOException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }

    /**
     * Reads every spooled read into mappedReads, reporting progress every 1000 reads and throwing
     * Canceled when the listener asks to stop. Example: 2500 reads report at 1000 and 2000. With
     * no spool file the list stays empty. After reading, the stream is closed and the file
     * deleted.
     */
    public void loadReads(ProgressListener progress) throws DocumentOperationException {
        try {
            if(tempOutput != null) {
                tempOutput.close();
                tempOutput = null;
            }
            mappedReads = new ArrayList<AssemblyTask>(numReads);
            if(tempFile != null) {
                tempInput = new GeneiousObjectInputStream(new BufferedInputStream(new FileInputStream(tempFile)));
                for(int i=0; i < numReads; i++) {
                    if(i > 0 && i % 1000 == 0) {
                        progress.setMessage(String.format("Loaded %,d of %,d", i, numReads));
                        if(progress.setProgress(i, numReads)) {
                            throw new DocumentOperationException.Canceled();
                        }
                    }
                    mappedReads.add(AssemblyTask.readFrom(tempInput));
                }
                tempInput.close();
                tempFile.delete();
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }

    /**
     * Each call returns the next spooled read. The first call closes the writer and opens the
     * input, so reads come back in the order addRead wrote them.
     */
    public AssemblyTask nextRead() throws DocumentOperationException {

        try {
            if(tempOutput != null) {
                tempOutput.close();
                tempOutput = null;
            }
            if(tempInput == null) {
                tempInput = new GeneiousObjectInputStream(new BufferedInputStream(new FileInputStream(tempFile)));
            }
            return AssemblyTask.readFrom(tempInput);
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
    }

    /**
     * Setting the field to null makes the next nextRead reopen the file from its first read.
     */
    public void closeInput() throws DocumentOperationException {
        if(tempInput != null) {
            try {
                tempInput.close();
            } catch (IOException e) {
                throw new DocumentOperationException(e);
            }
            tempInput = null;
        }
    }

    /**
     * Needs an open tempInput; it rewinds by closing it and opening a new stream on the same file.
     */
    public void reopenInput() throws DocumentOperationException {
        try {
            tempInput.close();
            tempInput = new GeneiousObjectInputStream(new BufferedInputStream(new FileInputStream(tempFile)));
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
    }

    /**
     * Closes whichever streams are open and deletes the file; tempFile itself keeps its value.
     */
    public void deleteTempFiles() throws DocumentOperationException {
        try {
            if(tempOutput != null) {
                tempOutput.close();
            }
            tempOutput = null;
            if(tempInput != null) {
                tempInput.close();
            }
            tempInput = null;
            if(tempFile != null) {
                tempFile.delete();
            }
        } catch (IOException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }

    public com.nordedex.geneious.common.a.f alignPosition(boolean mappedToOriginalReferenceSequenceInsteadOfConsensus,
                                                    int positionInReferenceSequence,
                                                    int adjustmentToGappedPosition,
                                                    com.nordedex.geneious.common.a.a internalGaps,
                                                    com.nordedex.geneious.common.a.a gapsToInsertIntoReferenceSequence,
                                                    CharSequence internalUngappedSequence,
                                                    int sequenceNumberOfSequenceRequestingTheGapInsertion) throws DocumentOperationException {
        // The flag picks the reference assembler when true and the consensus assembler otherwise;
        // the call arguments pass through unchanged.
        com.nordedex.geneious.common.a.f result = (mappedToOriginalReferenceSequenceInsteadOfConsensus ?
                referenceAssembler : consensusAssembler).a(
                        positionInReferenceSequence,
                        adjustmentToGappedPosition,
                        internalGaps, gapsToInsertIntoReferenceSequence, internalUngappedSequence,
                        sequenceNumberOfSequenceRequestingTheGapInsertion);
        if(circular && consensusMappingGaps != null) {
            if(consensusMappingGaps.d() > 0) {
                // Only when consensusMappingGaps.b() equals referenceLength is the last entry's d
                // value taken off result.a. Example: trailing 3 turns 5 into 2, while 2 throws
                // with the full state in the message.
                if(consensusMappingGaps.b() == referenceLength) {
                    // circular reference
                    int trailingCircularGaps = (int)consensusMappingGaps.d(
                            consensusMappingGaps.d() - 1);
                    if(result.a < trailingCircularGaps) {
                        throw new IllegalStateException(
                                "result.leadingGapsLength=" + result.a +
                                        " but trailingCircularGaps=" + trailingCircularGaps +
                                        " mappedToOriginalReferenceSequenceInsteadOfConsensus=" + mappedToOriginalReferenceSequenceInsteadOfConsensus +
                                        " positionInReferenceSequence=" + positionInReferenceSequence +
                                        " adjustmentToGappedPosition=" + adjustmentToGappedPosition +
                                        " this.adjustmentToGappedPosition=" + gappedAdjustment +
                                        " originalRefSeqPositionInConsensus=" +
                                        originalRefPosition +
                                        " realReferenceSequenceLength=" + realReferenceLength +
                                        " referenceSequenceLength=" + referenceLength +
                                        " realReferenceSequenceLength=" + realReferenceLength +
                                        " numberOfSequencesInContig=" + numReads +
                                        " sequenceNumberOfSequenceRequestingTheGapInsertion=" + sequenceNumberOfSequenceRequestingTheGapInsertion +
                                        " internalUngappedSequence.length=" + internalUngappedSequence.length() +
                                        " internalLength=" + result.a_4.length() +
                                        " consensusMappingConsensusGaps=" + consensusMappingGaps +
                                        " consensusMappingReferenceSequenceGaps=" + referenceMappingGaps +
                                        " internalGaps=" + internalGaps +
                                        " gapsToInsertIntoReferenceSequence=" + gapsToInsertIntoReferenceSequence +
                                        " result.gaps=" + result.a_3
                        );
                    }
                    result.a -= (int)trailingCircularGaps;
                }
            }
        }
        return result;
    }

    public com.nordedex.geneious.common.a.a getConsensusGapsWithCircularEnds() {
        // When the condition holds, the last entry's d value is added at position 0. Example:
        // entries (0,2),(50,1),(100,3) become (0,5),(50,1),(100,3), and (10,1),(100,3) become
        // (0,3),(10,1),(100,3). Otherwise the same object is returned.
        if (circular && consensusMappingGaps.d() != 0 && consensusMappingGaps.b() == referenceLength) {
            int trailingCircularGaps = (int) consensusMappingGaps.d(consensusMappingGaps.d() - 1);
            com.nordedex.geneious.common.a.a.a_2 result = new com.nordedex.geneious.common.a.a.a_2();
            for (int currGapCount = 0; currGapCount < consensusMappingGaps.d(); currGapCount++) {
                int posA = (int) consensusMappingGaps.c(currGapCount);
                int lengthA = (int)consensusMappingGaps.d(currGapCount);
                if (currGapCount == 0) {
                    if (posA == 0) {
                        lengthA += trailingCircularGaps;
                    } else {
                        result.a(0, trailingCircularGaps);
                    }
                }
                result.a(posA, lengthA);
            }
            return result.a();
        }
        return consensusMappingGaps;
    }

    public URN getLocalUrn() {
        return localUrn;
    }

    /**
     * Compares only lengths, so an edit that keeps the sequence length passes this check.
     */
    public void checkReferenceUnchanged(SequenceDocument sequence) throws DocumentOperationException {
        if (sequence.getSequenceLength() != realReferenceLength) {
            throw new DocumentOperationException("Unfortunately reference sequence '" + sequence.getName() + "' was edited while map to reference was in progress. Geneious can't create the results when this happens.");
        }
    }

    /**
     * Evaluated once when the class loads; it turns on the cross-check in computeGapMatch.
     */
    private static final boolean testMode = TestGeneious.isRunningTest();
}

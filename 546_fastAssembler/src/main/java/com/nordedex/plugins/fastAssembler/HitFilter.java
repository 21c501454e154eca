/*
 * Decides, for the BlastOutput hit search, whether a candidate hit between two reads is skipped.
 * While pauseSignal is clear, isFiltered rejects hits whose offsets exceed a read's previousIndex
 * or nextIndex allowance. It also rejects short-overlap hits that would fall on the wrong side of
 * a read flagged fromLeft or fromRight. It then filters hits inside one contig unless the assembly
 * is finished and the contig is not circular, and accepts everything else when the reads flag is
 * set. Otherwise the contigs trial a circularise, merge or read add, and the hit is filtered when
 * that trial fails.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.utilities.BooleanFlag;

import unnamed.BlastOutput;

class HitFilter implements BlastOutput.HitSearch.Filter {

    /**
     * When set, hits that survive the position checks are accepted without trying any contig
     * operation.
     */
    final BooleanFlag reads;
    private BooleanFlag pauseSignal;
    /**
     * Indexed by read number: the int argument of isFiltered selects the source read and
     * hit.sequenceNumber selects the destination.
     */
    final ContigRead[] contigs;
    final AssemblyStatistics stats;
    final AssemblyState context;
    private int overlapTolerance;

    HitFilter(BooleanFlag reads, BooleanFlag pauseSignal, ContigRead[] contigs, AssemblyStatistics stats, AssemblyState context, int overlapTolerance)
    {
        this.reads = reads;
        this.pauseSignal = pauseSignal;
        this.contigs = contigs;
        this.stats = stats;
        this.context = context;
        this.overlapTolerance = overlapTolerance;
    }

    /**
     * Returning true skips the hit. Returning false lets it through, either because the reads flag
     * is set or because a trial operation on the contigs succeeded.
     */
    @Override public boolean isFiltered(int ignored, ContigBlastResult hit) {
        // Check destination.
        //          dir: >
        //          match: >>>>>>>>>   -->
        //          ref:     >          -->

        int si = ignored;
        int di = hit.sequenceNumber;

        ContigRead src = contigs[si];
        ContigRead dest = contigs[di];

        Contig srcContig = src.contig;
        Contig destContig = dest.contig;

        // While pauseSignal is set, all offset and end checks are skipped and only the
        // contig-level rules below apply.
        if (!pauseSignal.isSet()) {

            // A negative previousIndex or nextIndex switches that check off. For a reverse hit,
            // the roles of the two measures swap. Example: previousIndex 2 and a forward offset of
            // 3 filter the hit.
            if (src.previousIndex >= 0) {
                if (!hit.isReverseHit) {
                    int offset = hit.getOffsetBetween(src, dest);
                    if (offset > src.previousIndex) {
                        // match is preceded by too many gaps.
                        return true;
                    }
                } else {
                    int gapCount = -hit.getRelativeOffset();
                    if (gapCount > src.previousIndex) {
                        // reverse match is followed by too many gaps.
                        return true;
                    }
                }
            }

            if (src.nextIndex >= 0) {
                if (!hit.isReverseHit) {
                    int gapCount = -hit.getRelativeOffset();
                    if (gapCount > src.nextIndex) {
                        // match s followed by too many gaps.
                        return true;
                    }
                } else {
                    int offset = hit.getOffsetBetween(src, dest);
                    if (offset > src.nextIndex) {
                        // reverse match is preceded by too many gaps.
                        return true;
                    }
                }
            }

            if (dest.previousIndex >= 0) {
                int gapCount = -hit.getOffsetBetween(src, dest);
                if (gapCount > dest.previousIndex) {
                    // match is followed by too many gaps.
                    return true;
                }
            }

            if (dest.nextIndex >= 0) {
                int gapCount = hit.getRelativeOffset();
                if (gapCount > dest.nextIndex) {
                    return true;
                    // match is preceded by too many gaps.
                }
            }

            // End checks apply only to short overlaps. Example: overlapTolerance 3 tests hits
            // whose aligned end is at most 4.
            int alignedEnd = hit.getAlignedEnd(src.getUngappedLength(), dest.getUngappedLength());
            if (alignedEnd < overlapTolerance+2) {

                // ---------->
                //              >-------

                if (src.fromLeft) {
                    if (!hit.isReverseHit) {
                        int offset = hit.getRelativeOffset();
                        if (offset < 0) return true;
                    } else {
                        int offset = hit.getOffsetBetween(src, dest);
                        if (offset > 0) return true;
                    }
                }

                // -----------<
                //              <------


                if (src.fromRight) {
                    if (!hit.isReverseHit) {
                        int offset = hit.getOffsetBetween(src, dest);
                        if (offset > 0) return true;
                    } else {
                        int offset = hit.getRelativeOffset();
                        if (offset < 0) return true;
                    }
                }

                //              >--------

                // ---------->

                if (dest.fromLeft) {
                    int offset = hit.getOffsetBetween(src, dest);
                    if (offset > 0) return true;
                }

                //              <------

                // -----------<

                if (dest.fromRight) {
                    int offset = hit.getRelativeOffset();
                    if (offset < 0) return true;
                }
            }


        }

        // Hits where both reads are outside any contig are accepted here, even when the reads flag
        // is clear.
        if (srcContig == null && destContig == null) return false;

        // if they're from the same contig, it's filtered unless the assembly is finished and the contig isn't circular.
        if (srcContig == destContig) {
            // Both contigs are non-null at this point, because the both-null case has already
            // returned.
            if (!context.finished || srcContig.isCircular()) return true;
        }

        if (reads.isSet()) return false;

        return isRejectedPair(src, dest, srcContig, destContig, hit);
    }

    /**
     * Plain matches are never filtered.
     */
    public boolean isFiltered(int ignored, BlastOutput.Match hit) {
        return false;
    }

    /**
     * If both reads are in the same contig, that contig trials circularising. If both are in
     * different contigs, the contig with more sequences trials merging the other, and a tie goes
     * to the reference contig. If only one read is placed, its contig trials adding the other
     * read. isFiltered has already ruled out both contigs being null. The checked
     * DocumentOperationException is rethrown unchecked, because isFiltered declares no exceptions.
     */
    private boolean isRejectedPair(ContigRead query, ContigRead reference, Contig queryContig, Contig referenceContig, ContigBlastResult hit) {
        try {
            if (queryContig != null && referenceContig == queryContig) {
                return !queryContig.tryCircularise(context, query, reference, hit, true);
            } else if (queryContig != null && referenceContig != null) {
                stats.testContigAddCounter++;
                if (queryContig.getSequenceCount() > referenceContig.getSequenceCount()) {
                    return !queryContig.tryMerge(context, referenceContig, query, reference, true, true, hit);
                } else {
                    return !referenceContig.tryMerge(context, queryContig, reference, query, false, true, hit);
                }
            } else if (queryContig != null) {
                stats.testSequenceAddCounter++;
                return !queryContig.tryAddSequence(context, query, reference, true, true, hit);
            } else {
                return !referenceContig.tryAddSequence(context, reference, query, false, true, hit);
            }
        } catch (DocumentOperationException e) {
            throw new RuntimeException(e);
        }
    }
}

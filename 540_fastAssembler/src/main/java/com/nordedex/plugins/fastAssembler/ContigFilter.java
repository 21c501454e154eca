/*
 * Decides, for each blast hit between two reads, whether the hit is dropped before assembly uses
 * it. Unless abortCheck's a() returns true, shouldSkip first rejects hits whose overlap exceeds a
 * read's active left or right bound. It also rejects hits near the consensus position that point
 * the wrong way for reads already visited or excluded. Then, when either read belongs to a contig,
 * mergeContigs asks the contigs whether joining the two reads would succeed. reads, counters and
 * table are shared with the caller and are read or updated in place.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.blast.GeneiousBlast;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

/**
* Filter used to remove blast hits which cannot be used to join two reads, and to test whether the
* remaining hits are compatible with the contigs of the reads involved.
*/
class ContigFilter implements GeneiousBlast.b.a {
    final com.nordedex.utilities.l cancelCheck;
    private com.nordedex.utilities.l abortCheck;
    final AssemblyRead[] reads;
    final AssemblyStats counters;
    final AssemblyContext table;
    private int overlapThreshold;

    ContigFilter(com.nordedex.utilities.l cancelCheck, com.nordedex.utilities.l abortCheck, AssemblyRead[] reads, AssemblyStats counters, AssemblyContext table, int overlapThreshold) {
        this.cancelCheck = cancelCheck;
        this.abortCheck = abortCheck;
        this.reads = reads;
        this.counters = counters;
        this.table = table;
        this.overlapThreshold = overlapThreshold;
    }

    /**
     * Returns true to drop the hit; queryNumber and result.sequenceNumberOfBestHit both index
     * reads. A negative bound disables that side's check. Otherwise the overlap comes from
     * overlapOffset or from the negated relative position, depending on hit direction. For
     * example, a leftBound of 5 with an overlap of 7 drops the hit, while an overlap of 5 keeps
     * it.
     */
    public boolean shouldSkip(int queryNumber, ContigBlastResult result) {
        AssemblyRead leftRead = reads[queryNumber];
        AssemblyRead rightRead = reads[result.sequenceNumberOfBestHit];
        FastDeNovoAssemblyContig leftContig = leftRead.contig;
        FastDeNovoAssemblyContig rightContig = rightRead.contig;

        if (!abortCheck.a()) {
            if (leftRead.leftBound >= 0) {
                if (!result.isReverseHit) {
                    int overlap = result.overlapOffset(leftRead, rightRead);
                    if (overlap > leftRead.leftBound) {
                        return true;
                    }
                } else {
                    int overlap = -result.getRelativePosition();
                    if (overlap > leftRead.leftBound) {
                        return true;
                    }
                }
            }
            if (leftRead.rightBound >= 0) {
                if (!result.isReverseHit) {
                    int overlap = -result.getRelativePosition();
                    if (overlap > leftRead.rightBound) {
                        return true;
                    }
                } else {
                    int overlap = result.overlapOffset(leftRead, rightRead);
                    if (overlap > leftRead.rightBound) {
                        return true;
                    }
                }
            }
            if (rightRead.leftBound >= 0) {
                int overlap = -result.overlapOffset(leftRead, rightRead);
                if (overlap > rightRead.leftBound) {
                    return true;
                }
            }
            if (rightRead.rightBound >= 0) {
                int overlap = result.getRelativePosition();
                if (overlap > rightRead.rightBound) {
                    return true;
                }
            }

            // The visited and excluded checks apply only when consensusPosition is below
            // overlapThreshold + 2; with a threshold of 20, positions up to 21 are checked.
            if (result.consensusPosition(leftRead.getOffset(), rightRead.getOffset()) < overlapThreshold + 2) {
                if (leftRead.visited) {
                    if (!result.isReverseHit) {
                        if (result.getRelativePosition() < 0) {
                            return true;
                        }
                    } else {
                        if (result.overlapOffset(leftRead, rightRead) > 0) {
                            return true;
                        }
                    }
                }
                if (leftRead.excluded) {
                    if (!result.isReverseHit) {
                        if (result.overlapOffset(leftRead, rightRead) > 0) {
                            return true;
                        }
                    } else {
                        if (result.getRelativePosition() < 0) {
                            return true;
                        }
                    }
                }
                if (rightRead.visited) {
                    if (result.overlapOffset(leftRead, rightRead) > 0) {
                        return true;
                    }
                }
                if (rightRead.excluded) {
                    int position = result.getRelativePosition();
                    if (position < 0) {
                        return true;
                    }
                }
            }
        }

        // With neither read in a contig nothing more is checked and the hit is kept. Since at
        // least one contig is non-null, equal contigs here means both reads sit in the same
        // contig.
        if (leftContig != null || rightContig != null) {
            if (leftContig == rightContig) {
                // Within one contig the hit is dropped until table.finished is set, and is always
                // dropped once the contig is circular; otherwise it falls through to the
                // circularisation attempt in mergeContigs.
                if (!table.finished || leftContig.isCircular()) {
                    return true;
                }
            }
            // When cancelCheck's a() returns true, the remaining hits are kept without asking the
            // contigs.
            if (cancelCheck.a()) {
                return false;
            }
            return mergeContigs(leftRead, rightRead, leftContig, rightContig, result);
        }
        return false;
    }

    /**
     * Returns false for every hit passed this way, so nothing is rejected through this method.
     */
    public boolean a(int queryNumber, GeneiousBlast.c blastHit) {
        return false;
    }

    /**
     * Helper method that determines whether two reads can be joined through their {@link FastDeNovoAssemblyContig}s.
     *
     * @param query    first read in the pair
     * @param hit      second read in the pair
     * @param contig1  contig associated with the query read, if any
     * @param contig2  contig associated with the hit read, if any
     * @param blastHit holds sequence alignment information
     * @return true if the hit should NOT be merged
     */
    private boolean mergeContigs(AssemblyRead query, AssemblyRead hit, FastDeNovoAssemblyContig contig1, FastDeNovoAssemblyContig contig2, ContigBlastResult blastHit) {
        // The larger contig by sequence count receives the smaller one; on a tie contig2 receives
        // contig1, with the read arguments swapped and the first boolean set to false. The last
        // branch is reached only with contig2 non-null, because shouldSkip calls this only when at
        // least one contig exists and contig1 is null there.
        try {
            if (contig1 != null && contig2 == contig1) {
                return !contig1.tryCircularise(table, query, hit, blastHit, true);
            } else if (contig1 != null && contig2 != null) {
                counters.testContigAddCounter++;
                if (contig1.getSequenceCount() > contig2.getSequenceCount()) {
                    return !contig1.tryMergeContigs(table, contig2, query, hit, true, true, blastHit);
                } else {
                    return !contig2.tryMergeContigs(table, contig1, hit, query, false, true, blastHit);
                }
            } else if (contig1 != null) {
                counters.testSequenceAddCounter++;
                return !contig1.tryAddSequence(table, query, hit, true, true, blastHit);
            } else {
                return !contig2.tryAddSequence(table, hit, query, false, true, blastHit);
            }
        } catch (DocumentOperationException e) {
            // The checked exception is wrapped because shouldSkip cannot declare it.
            throw new RuntimeException(e);
        }
    }

}

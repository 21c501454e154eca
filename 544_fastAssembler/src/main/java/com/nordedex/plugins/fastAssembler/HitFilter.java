/*
 * Decides, for each search hit between two reads from the same reads array, whether the search
 * should drop it, and combines the reads' contigs along the way. A hit between two different
 * contigs triggers a merge into the larger one. A hit between a contig read and a free read
 * triggers an add. filter and ignoreResult run the same triage; ignoreResult first wraps the raw
 * result in an Alignment.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.blast.GeneiousBlast;
import com.nordedex.utilities.BooleanReference;

class HitFilter implements GeneiousBlast.BlastOptions.IgnoreResultCallback {
    final BooleanReference cancelled;
    final ContigRead[] reads;
    final AssemblyStatistics statistics;
    final AssemblyContext context;
    HitFilter(BooleanReference cancelled, ContigRead[] reads, AssemblyStatistics statistics, AssemblyContext context) {
        this.cancelled = cancelled;
        this.reads = reads;
        this.statistics = statistics;
        this.context = context;
    }

    public boolean filter(int s1, Alignment result) {
        ContigRead r1 = reads[s1];
        ContigRead r2 = reads[result.targetIndex];

        Contig c1 = r1.contig;
        Contig c2 = r2.contig;

        // neither is in a contig
        if(c1==null && c2==null) {
            // Both reads are free. Returning false keeps the hit.
            return false;
        }

        // both reads are already in the same contig
        if(c1==c2) {
            // The both-null case was handled above, so equality here means both reads already sit
            // in the same contig.
            return true;
        }

        if(cancelled.get()) {
            return false;
        }

        return handleOverlap(r1, r2, c1, c2, result);
    }

    @Override
    public boolean ignoreResult(int s1, GeneiousBlast.BlastResult result) {
        ContigRead r1 = reads[s1];
        ContigRead r2 = reads[result.sequenceID];

        Contig c1 = r1.contig;
        Contig c2 = r2.contig;

        // neither is in a contig
        if(c1==null && c2==null) {
            return false;
        }

        // both reads are already in the same contig
        if(c1==c2) {
            return true;
        }

        if(cancelled.get()) {
            return false;
        }
        Alignment m = new Alignment(result, context, r1.sequenceIndex);

        return handleOverlap(r1, r2, c1, c2, m);
    }

    private boolean handleOverlap(ContigRead r1, ContigRead r2, Contig c1, Contig c2, Alignment m) {
        // both are in different contigs
        if(c1!=null && c2!=null) {
            statistics.testContigAddCounter++;

            // The larger contig receives, and on equal sizes c2 receives. The receiving contig's
            // read is passed first, and the fifth argument is true only when that read is r1, the
            // query read. The result is the negation of what mergeWith or addSequence returns.
            if(c1.getSize()>c2.getSize()) {
                return !c1.mergeWith(context, c2, r1, r2, true, true, m);
            } else {
                return !c2.mergeWith(context, c1, r2, r1, false, true, m);
            }
        } else if(c1!=null) {
            statistics.testSequenceAddCounter++;
            return !c1.addSequence(context, r1, r2, true, true, m);
        } else {
            return !c2.addSequence(context, r2, r1, false, true, m);
        }
    }
}

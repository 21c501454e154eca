/*
 * Runs ConsensusBuilder for one lead read at a time. buildContig feeds every hit alignment into a
 * builder and stores the variant column indices on the lead's AssemblyRead, plus its covered
 * positions when checks are on. filterResults, only under checks, drops hits that show a mismatch
 * in the overlap or a shared difference with the lead. markOverlaps tallies the hit bases that
 * hang past the lead, stores the left and right break columns on the read, and flags each hit by
 * side and strand.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.List;

public class ContigAssembler {
    public static void buildContig(AssemblyContext state, int leadIndex, List<ContigBlastResult> work) throws DocumentOperationException {
        // An empty list returns before any builder is made, leaving read.positions as it was.
        if (work.isEmpty())
            return;
        AssemblyRead read = state.reads[leadIndex];
        // GAP_SCORE is negated because the constructor rejects negative scores.
        ConsensusBuilder builder = new ConsensusBuilder(state.blast.getSequenceBytes(leadIndex),
                -FastDeNovoAssembly.GAP_SCORE, FastDeNovoAssembly.MATCH_SCORE, state.getMinOverlap(), state.getMaxOverlap(), state, leadIndex);
        for (ContigBlastResult result : work) {
            builder.addAlignment(result, state.blast.getSequenceBytes(result.sequenceNumberOfBestHit));
        }
        read.positions = builder.getVariantIndices();
        if (DebugFlags.checksEnabled) {
            read.coverage = builder.getCoveredPositions();
        }
    }

    public static List<ContigBlastResult> filterResults(AssemblyContext state, int leadIndex, List<ContigBlastResult> work) {
        // With checks off, the same list object is returned rather than a copy.
        if (!DebugFlags.checksEnabled)
            return work;
        AssemblyRead read = state.reads[leadIndex];
        List<ContigBlastResult> results = new ArrayList<ContigBlastResult>();
        for (ContigBlastResult result : work) {
            AssemblyRead hit = state.reads[result.sequenceNumberOfBestHit];
            if (result.hasMismatchInOverlap(state, read, hit, true))
                continue;
            if (result.hasSharedDifference(state, read, hit))
                continue;
            results.add(result);
        }
        return results;
    }

    /**
     * Find the break points of a lead and mark the hits on either side of them.
     */

    public static void markOverlaps(AssemblyContext state, int leadIndex, List<ContigBlastResult> work) throws DocumentOperationException {
        ConsensusBuilder builder = new ConsensusBuilder(state.blast.getSequenceBytes(leadIndex),
                -FastDeNovoAssembly.GAP_SCORE, FastDeNovoAssembly.MATCH_SCORE, state.getMinOverlap(), state.getMaxOverlap(), state, leadIndex);
        for (ContigBlastResult result : work) {
            builder.recordBases(result, state.blast.getSequenceBytes(result.sequenceNumberOfBestHit), state.reads[result.sequenceNumberOfBestHit]);
        }
        AssemblyRead read = state.reads[leadIndex];
        // Each bound is -1 when no chimeric column is found.
        read.rightBound = builder.getRightBreak();
        read.leftBound = builder.getLeftBreak();
        for (ContigBlastResult result : work) {
            AssemblyRead hit = state.reads[result.sequenceNumberOfBestHit];
            // A right break excludes forward hits and marks reverse hits visited, and a left break
            // does the opposite; when both breaks exist, every hit ends up with both flags set.
            if (read.rightBound >= 0) {
                if (!result.isReverseHit)
                    hit.excluded = true;
                else
                    hit.visited = true;
            }
            if (read.leftBound >= 0) {
                if (!result.isReverseHit)
                    hit.visited = true;
                else
                    hit.excluded = true;
            }
        }
    }

}

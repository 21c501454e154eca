/*
 * Builds and filters each read's alignment against its contig hits, then marks which ends of the
 * hit reads are joined by overlaps. All three static methods look up reads in AssemblyState.reads
 * and their bytes in sequenceStore using the same integer index, so each hit's bestHitSequence
 * must be a valid read index. Only linkOverlaps writes to reads other than the one being
 * processed.
 */
package com.nordedex.plugins.fastAssembler;

import java.util.ArrayList;
import java.util.List;

public class OverlapLinker {

    /**
     * Builds the alignment of the read against its hits and stores it,
     * together with its flags, on the read.
     */
    public static void assignConsensus(AssemblyState state, int readIndex, List<ContigBlastResult> result) {
        // When disabled, or when there are no hits, the read's existing alignment and flags stay
        // as they were.
        if (!AssemblyConfig.enabled) {
            return;
        }
        if (result.isEmpty()) {
            return;
        }
        AssemblyRead read = state.reads[readIndex];
        ConsensusBuilder builder = new ConsensusBuilder(
                state.sequenceStore.getBytes(readIndex),
                -FastDeNovoAssembly.mismatchScore,
                FastDeNovoAssembly.matchScore,
                state.minOffset(),
                state.maxOffset(),
                state,
                readIndex
        );
        for (ContigBlastResult hit : result) {
            // Every hit is fed to the same builder, so the stored alignment combines all hits, not
            // just the last one.
            builder.addHit(hit, state.sequenceStore.getBytes(hit.bestHitSequence));
        }
        read.alignment = builder.getAlignment();
        read.alignmentFlags = builder.getAlignmentFlags();
    }

    public static List<ContigBlastResult> filterUnlinked(AssemblyState state, int readIndex, List<ContigBlastResult> result) {
        if (!AssemblyConfig.enabled) {
            // When disabled, the caller gets back the very list it passed in, unfiltered.
            return result;
        }
        AssemblyRead read = state.reads[readIndex];
        // The input list is left unchanged; kept hits go into a new list in their original order.
        List<ContigBlastResult> filteredResult = new ArrayList<ContigBlastResult>();
        for (ContigBlastResult hit : result) {
            AssemblyRead contigRead = state.reads[hit.bestHitSequence];
            // check is linked
            if (hit.hasMismatch(state, read, contigRead, true)) {
                continue;
            }
            // check is not highly divergent
            if (hit.hasFlaggedMismatch(state, read, contigRead)) {
                continue;
            }
            filteredResult.add(hit);
        }
        return filteredResult;
    }

    /**
     * Unlike the other two methods, this one runs even when AssemblyConfig.enabled is false.
     */
    public static void linkOverlaps(AssemblyState state, int readIndex, List<ContigBlastResult> result) {
        ConsensusBuilder builder = new ConsensusBuilder(
                state.sequenceStore.getBytes(readIndex),
                -FastDeNovoAssembly.mismatchScore,
                FastDeNovoAssembly.matchScore,
                state.minOffset(),
                state.maxOffset(),
                state,
                readIndex
        );
        for (ContigBlastResult hit : result) {
            builder.addHit(hit, state.sequenceStore.getBytes(hit.bestHitSequence), state.reads[hit.bestHitSequence]);
        }
        AssemblyRead read = state.reads[readIndex];
        // Both overhangs are stored on the read first, because the loop below decides each hit's
        // flags from them.
        read.leftOverhang = builder.getLeftOverhang();
        read.rightOverhang = builder.getRightOverhang();
        for (ContigBlastResult hit : result) {
            AssemblyRead hitRead = state.reads[hit.bestHitSequence];
            // A forward hit has its end marked for a non-negative left overhang and its start
            // marked for a non-negative right one; a reversed hit swaps the two. Flags are only
            // ever set to true here, never cleared.
            if (read.leftOverhang >= 0) {
                if (!hit.reverse) {
                    hitRead.linkedAtEnd = true;
                } else {
                    hitRead.linkedAtStart = true;
                }
            }
            if (read.rightOverhang >= 0) {
                if (!hit.reverse) {
                    hitRead.linkedAtStart = true;
                } else {
                    hitRead.linkedAtEnd = true;
                }
            }
        }
    }


}

/*
 * Holds the contigs being built during a fast de novo assembly, along with the blast database that
 * read characters are fetched from and shared storage for overlapping sequences. A contig is
 * seeded from a pair of reads using the first read's best hit. Each contig's contigNumber equals
 * its index in the list, and removal keeps this true by moving the last contig into the freed
 * slot.
 */
package com.nordedex.plugins.alignment.assembly.fast;

import com.nordedex.blast.GeneiousBlast;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the contigs being assembled in a fast de novo assembly.
 */
class FastDeNovoAssemblyContigs {
    /**
     * Indexed by contigNumber; addNewContig and removeContig keep each contig's number equal to
     * its position here.
     */
    List<FastDeNovoAssemblyContig> contigs;
    private final int numberOfReads;
    public final GeneiousBlast blast;
    public final int maxExpansionGapSize;
    public final FastDeNovoAssemblyOverlappingSequences overlappingSequencesStorage;

    FastDeNovoAssemblyContigs(GeneiousBlast blast, int numberOfReads, int maxExpansionGapSize){
        this.blast = blast;
        this.numberOfReads = numberOfReads;
        this.maxExpansionGapSize = maxExpansionGapSize;
        contigs = new ArrayList<FastDeNovoAssemblyContig>(numberOfReads);
        overlappingSequencesStorage = new FastDeNovoAssemblyOverlappingSequences(numberOfReads, 10000, 1000, 100);
    }

    public FastDeNovoAssemblyContig get(int contigNumber){
        // -1 stands for "no contig", so callers get null instead of an index error.
        if(contigNumber == -1){
            return null;
        }
        return contigs.get(contigNumber);
    }

    public boolean addNewContig(FastDeNovoAssemblyContigSequence thisSequence, FastDeNovoAssemblyContigSequence otherSequence){
        thisSequence.positionInContig = 0;
        // The other read is placed at the hit's offset from this read. An offset of -5 puts it 5
        // columns left of 0, so minLeftHandPosition becomes -5.
        otherSequence.positionInContig = thisSequence.sequencePositionOfOtherSequenceRelativeToThisSequence;
        thisSequence.isReversedInContig = thisSequence.isReverseHit;
        FastDeNovoAssemblyContig newContig = new FastDeNovoAssemblyContig(thisSequence, otherSequence, numberOfReads);
        // Set before the add so that it matches the index the contig is about to occupy.
        newContig.contigNumber = contigs.size();

        thisSequence.contig = newContig;
        otherSequence.contig = newContig;

        thisSequence.gapsInContig = thisSequence.bestHitGapsInThisSequence;
        otherSequence.gapsInContig = thisSequence.bestHitGapsInOtherSequence;
        newContig.minLeftHandPosition = Math.min(thisSequence.getLeftHandSidePositionInContig(), otherSequence.getLeftHandSidePositionInContig());
        newContig.maxRightHandPosition = Math.max(thisSequence.getRightHandSidePositionInContig(), otherSequence.getRightHandSidePositionInContig());
        
        newContig.evaluateConsensus(this, newContig.minLeftHandPosition, newContig.maxRightHandPosition, FastDeNovoAssemblyContig.DO_FINE_TUNING);

        contigs.add(newContig);

        return true;
    }

    public void removeContig(int contigToRemove){
        int lastContig = contigs.size()-1;
        // The last contig fills the removed slot and takes its number, so removal takes constant
        // time, but the moved contig's number changes.
        if(contigToRemove < lastContig){
            FastDeNovoAssemblyContig c = contigs.get(lastContig);
            c.contigNumber = contigToRemove;
            contigs.set(contigToRemove, c);
        }

        contigs.remove(lastContig);
    }
}

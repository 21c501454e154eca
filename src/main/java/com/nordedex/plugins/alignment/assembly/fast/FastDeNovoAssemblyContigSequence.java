package com.nordedex.plugins.alignment.assembly.fast;

import com.nordedex.blast.GeneiousBlast;
import com.nordedex.geneious.publicapi.documents.sequence.ByteBackedCharSequence;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

/**
 * A single sequence in the contigs {@link com.nordedex.plugins.alignment.assembly.fast.FastDeNovoAssemblyContig}.
 */
public class FastDeNovoAssemblyContigSequence implements Comparable<FastDeNovoAssemblyContigSequence> {

    /**
     * Switch for the gap-shifting pass; when false hits keep the gaps exactly as returned.
     */
    public static boolean FINE_TUNE_BLAST_RESULTS = true;

    //state of this sequence within its contig
    FastDeNovoAssemblyContig contig = null;
    int positionInContig;
    boolean isReversedInContig;
    ContigGaps gapsInContig = ContigGaps.NONE;

    //fixed variables
    final int sequenceNumber;   //<-- the only use for the sequenceNumber is getting the sequence chars out of the blast db
    int length;

    //variables relating to the blast hit
    int sequenceNumberOfBestHit = -1;
    float scoreOfBestHit;
    /** The distance between the start of this sequence and the start of the best hit (taking relative reverse complment into account) */
    int sequencePositionOfOtherSequenceRelativeToThisSequence;
    boolean isReverseHit;
    ContigGaps bestHitGapsInThisSequence;
    ContigGaps bestHitGapsInOtherSequence;

    FastDeNovoAssemblyContigSequence(int sequenceNumber, int length){
        this.sequenceNumber = sequenceNumber;
        this.length = length;
    }

    /**
     * The default ordering is by best score
     */
    public int compareTo(FastDeNovoAssemblyContigSequence other) {
        // Higher scores sort first, so a priority queue of these yields the best hit first; the
        // float difference is reduced to a sign so it is never truncated to zero by an int cast.
        float diff = other.scoreOfBestHit-scoreOfBestHit;
        if(diff > 0){
            return 1;
        }else if(diff < 0){
            return -1;
        }

        //if equal, compare by sequence number (higher numbers are better so that they are popped first off priority queues)
        return other.sequenceNumber - sequenceNumber;
    }

    public boolean sameContig(FastDeNovoAssemblyContigSequence otherSequence){
        return this.contig != null && otherSequence.contig == this.contig;
    }

    /**
     * Builds a hit from two aligned gapped strings; the offset is the difference of their leading
     * gap counts, so 3 and 1 leading gaps give an offset of -2.
     */
    public void setFakeBlastResult(FastDeNovoAssemblyContigs contigs, int sequenceNumberOfBestHit, CharSequence thisGappedSequence, CharSequence otherGappedSequence, boolean reverseHit){
        SequenceCharSequence thisSequence = SequenceCharSequence.valueOf(thisGappedSequence);
        SequenceCharSequence otherSequence = SequenceCharSequence.valueOf(otherGappedSequence);

        ContigGaps gapsInThisSequence = ContigGaps.forGappedSequence(thisSequence.getInternalCharSequence());
        ContigGaps inOtherSequence = ContigGaps.forGappedSequence(otherSequence.getInternalCharSequence());
        setFakeBlastResult(sequenceNumberOfBestHit, otherSequence.getLeadingGapsLength()-thisSequence.getLeadingGapsLength(), reverseHit, gapsInThisSequence, inOtherSequence);
        fineTuneBlastHit(contigs);
    }

    public void setFakeBlastResult(int sequenceNumberOfBestHit, int relativePosition, boolean isReverseHit, ContigGaps gapsInThisSequence, ContigGaps gapsInOtherSequence){
        this.sequenceNumberOfBestHit = sequenceNumberOfBestHit;
        this.sequencePositionOfOtherSequenceRelativeToThisSequence = relativePosition;
        this.isReverseHit = isReverseHit;
        this.bestHitGapsInThisSequence = gapsInThisSequence;
        this.bestHitGapsInOtherSequence = gapsInOtherSequence;
    }

    /**
     * Set this sequences best hit.
     * @param bestHit the best hit, or null if there is none
     * @param contigs used to fine tune the hit, may be null to skip fine tuning
     */
    public void setBlastResult(GeneiousBlast.BlastResult bestHit, FastDeNovoAssemblyContigs contigs){
        if(bestHit != null){
            this.sequenceNumberOfBestHit = bestHit.sequenceID;
            this.scoreOfBestHit = bestHit.score;
            this.sequencePositionOfOtherSequenceRelativeToThisSequence = bestHit.queryPosition-bestHit.sequencePosition;
            isReverseHit = bestHit.reverse;
            bestHitGapsInThisSequence = ContigGaps.forPaddedGaps(bestHit.indicesOfGapsInsertedInQueryHit, bestHit.sizesOfGapsInsertedInQueryHit);
            bestHitGapsInOtherSequence = ContigGaps.forPaddedGaps(bestHit.indicesOfGapsInsertedInSequenceHit, bestHit.sizesOfGapsInsertedInSequenceHit);

            //shift the gaps of whichever sequence starts later so both are relative to the same start
            if(sequencePositionOfOtherSequenceRelativeToThisSequence > 0){
                bestHitGapsInThisSequence = bestHitGapsInThisSequence.offsetBy(sequencePositionOfOtherSequenceRelativeToThisSequence);
            }
            if(sequencePositionOfOtherSequenceRelativeToThisSequence < 0){
                bestHitGapsInOtherSequence = bestHitGapsInOtherSequence.offsetBy(-sequencePositionOfOtherSequenceRelativeToThisSequence);
            }

            if(contigs != null) fineTuneBlastHit(contigs);
        }else{
            // -1 marks that no best hit exists; the other hit fields are left stale and must not
            // be read.
            sequenceNumberOfBestHit = -1;
        }
    }

    /**
     * @return the length of this sequence excluding gaps
     */
    public int getUngappedLength(){
        return length;
    }

    /**
     * @return the length of this sequence including gaps in the sequence in the contig
     */
    public int getGappedLength(){
        return length+gapsInContig.getTotalLengthOfGaps();
    }

    /**
     * Get the relative position of the other sequence offset from the start of this sequence.  If the other
     * sequence starts before this sequence, this method will return a negative number.
     */
    public int getForwardRelativePositionOfOtherSequence(){
        return sequencePositionOfOtherSequenceRelativeToThisSequence;
    }
    /**
     * Get the relative position of the other sequence offset from the <b>start</b> of this sequence. This number is
     * the same as {@link #getForwardRelativePositionOfOtherSequence()} but for the case where the sourceSequence and
     * this sequence are in opposing directions.  If the other sequence starts before this sequence, this method will
     * return a negative number.
     * @param otherSequence the other sequence
     * @return the  relative position of the other sequence assuming the sequences are pointing in opposite directions
     * counting from the <b>start</b> of the sequence.
     */
    public int getReverseRelativePositionOfOtherSequence(FastDeNovoAssemblyContigSequence otherSequence){
        // Gapped length of this minus gapped length of the other minus the forward offset: with
        // lengths 100 and 80, no gaps and offset 10, the other sequence starts 10 from this
        // sequence's start when reversed.
        return length+bestHitGapsInThisSequence.getTotalLengthOfGaps() -
                (otherSequence.length+bestHitGapsInOtherSequence.getTotalLengthOfGaps()) -
                sequencePositionOfOtherSequenceRelativeToThisSequence;
    }

    public int getLeftHandSidePositionInContig(){
        return positionInContig;
    }

    public int getRightHandSidePositionInContig(){
        return positionInContig+getGappedLength()-1;
    }

    public int getDistanceFromLeftHandSideOfContig(){
        return contig != null ? getLeftHandSidePositionInContig()-contig.minLeftHandPosition : 0;
    }

    public int getDistanceFromRightHandSideOfContig(){
        return contig != null ? contig.maxRightHandPosition-getRightHandSidePositionInContig() : 0;
    }

    /**
     * @return true if this sequence has a position in a contig that is far enough away from the left hand side of the
     * contig that it is likely the reads are not going to finish at the same position
     */
    public boolean isPositionedAwayFromLeftHandSideOfContig(){
        // 30 columns is the margin treated as far enough from the contig end that reads are
        // unlikely to end together.
        return getDistanceFromLeftHandSideOfContig() >= 30;
    }

    /**
     * @return true if this sequence has a position in a contig that is far enough away from the right hand side of the
     * contig that it is likely the reads are not going to start at the same position
     */
    public boolean isPositionedAwayFromRightHandSideOfContig(){
        return getDistanceFromRightHandSideOfContig() >= 30;
    }

    /**
     * @return true if this sequence has a position in a contig that is far enough away from either side of the
     * contig that it is likely the reads are not going to start or finish at the same position
     */
    public boolean isPositionedAwayFromBothSidesOfContig(){
        return isPositionedAwayFromLeftHandSideOfContig() && isPositionedAwayFromRightHandSideOfContig();
    }

    public byte getCharInSequence(byte[] characters, int gappedIndexInContig){
        int gappedIndexInSequence = gappedIndexInContig-getLeftHandSidePositionInContig();
        // gappedIndexInContig must fall within this sequence's span; gap columns return '-'
        // without touching the characters.
        if(gapsInContig.isGap(gappedIndexInSequence)){
            return '-';
        }
        int ungappedIndexInSequence = gapsInContig.getUnpaddedPosition(gappedIndexInSequence);

        if(isReversedInContig){
            // Reversed sequences are read from the end and complemented so the contig always sees
            // the forward strand.
            return FastDeNovoAssemblyContig.complement[characters[getUngappedLength()-1-ungappedIndexInSequence]];
        }else{
            return characters[ungappedIndexInSequence];
        }
    }

    /**
     * Add extra gaps to the sequence in the contig.  The extra gaps should include any gaps which were added to the
     * sequence in previous blast results.  You can add gaps to the right-hand-side of this sequence in the contig by
     * setting expandContigToTheLeftInsteadOfRight to false.  If you set it to true, you are expanding up the left
     * hand side of the contig.
     * @param paddedGapsToAdd the gaps to add including any existing gaps
     * @param expandContigToTheLeftInsteadOfRight the side of the contig to expand
     */
    public void addPaddedGaps(ContigGaps paddedGapsToAdd, boolean expandContigToTheLeftInsteadOfRight){
        // Only gaps strictly inside this sequence are inserted into it; gaps at or before its
        // first column or past its last just move it. Trimmed gaps are shifted to be relative to
        // this sequence's start.
        ContigGaps paddedTrimmedGapsToAdd = paddedGapsToAdd.trimToRange(positionInContig+1, positionInContig+getGappedLength()-1).offsetBy(-positionInContig);
        // Existing gaps are already counted in paddedGapsToAdd, so they are stripped first to
        // avoid inserting them twice.
        ContigGaps gapsToAdd = gapsInContig.removePaddingFromGaps(paddedTrimmedGapsToAdd);
        gapsInContig = gapsInContig.plus(gapsToAdd);

        if(expandContigToTheLeftInsteadOfRight){
            // Expanding leftward, gaps at or after the sequence's start pull its start left by
            // their total size and may extend the contig's left edge.
            positionInContig -= paddedGapsToAdd.getTotalGapsInRange(positionInContig+1, Integer.MAX_VALUE);
            if(positionInContig < contig.minLeftHandPosition){
                contig.minLeftHandPosition = positionInContig;
            }
        }else{
            // Expanding rightward, gaps at or before the start push the sequence right and may
            // extend the contig's right edge.
            positionInContig += paddedGapsToAdd.getTotalGapsInRange(Integer.MIN_VALUE, positionInContig);
            if(getRightHandSidePositionInContig() > contig.maxRightHandPosition){
                contig.maxRightHandPosition = getRightHandSidePositionInContig();
            }
        }
    }

    /**
     * Create a {@link com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence} containing this
     * sequence's characters and its alignment within the contig.
     */
    public SequenceCharSequence toCharSequence(FastDeNovoAssemblyContigs contigs){
        CharSequence sequence = new ByteBackedCharSequence(contigs.blast.getSequence(sequenceNumber));

        if(contig != null){
            if(isReversedInContig){
                sequence = SequenceUtilities.reverseComplement(sequence);
            }

            CharSequence internalSequence = gapsInContig.createGappedSequence(sequence);
            // Leading or trailing gaps must be expressed by the contig position, not by
            // gapsInContig, or positions would be double counted.
            if(internalSequence.length() > 0 && (internalSequence.charAt(0) == '-' || internalSequence.charAt(internalSequence.length() - 1) == '-')){
                throw new IllegalStateException("Shouldn't have end gaps in the internal sequence in a contig");
            }
            return SequenceCharSequence.withTerminalGaps(getDistanceFromLeftHandSideOfContig(), internalSequence, getDistanceFromRightHandSideOfContig());
        }else{
            return SequenceCharSequence.valueOf(sequence);
        }
    }

    void fineTuneBlastHit(FastDeNovoAssemblyContigs contigs){
        if(!FINE_TUNE_BLAST_RESULTS) return;

        //no gaps we can shift so don't need to fine tune
        if(bestHitGapsInOtherSequence.getTotalLengthOfGaps() == 0 && bestHitGapsInThisSequence.getTotalLengthOfGaps() == 0){
            return;
        }

        byte[] thisSequenceChars = contigs.blast.getSequence(sequenceNumber);
        byte[] otherSequenceChars = contigs.blast.getSequence(sequenceNumberOfBestHit);

        // This sequence's gaps are tuned first and its leading gap folded into the offset, so the
        // other sequence is tuned against the updated offset and gaps.
        bestHitGapsInThisSequence = fineTuneBlastHit(thisSequenceChars, otherSequenceChars, bestHitGapsInThisSequence, bestHitGapsInOtherSequence, isReverseHit, false, sequencePositionOfOtherSequenceRelativeToThisSequence);
        // Gaps shifted past the last residue are end gaps and are dropped.
        bestHitGapsInThisSequence = bestHitGapsInThisSequence.trimToRange(Integer.MIN_VALUE, thisSequenceChars.length-1);
        // A gap at or before position 0 is a leading gap; it is turned into a shift of the
        // relative offset, so a leading gap of 2 lowers the offset by 2, and the gap is removed.
        if(bestHitGapsInThisSequence.getNumberOfGaps() > 0 && bestHitGapsInThisSequence.getFirstGapPosition() <= 0){
            sequencePositionOfOtherSequenceRelativeToThisSequence -= bestHitGapsInThisSequence.getGapSize(0);
            bestHitGapsInThisSequence = bestHitGapsInThisSequence.trimToRange(1, Integer.MAX_VALUE);
        }

        // The roles swap, so the offset is negated; both reverse flags move to the other argument
        // because the other sequence is read as the one reversed relative to this one.
        bestHitGapsInOtherSequence = fineTuneBlastHit(otherSequenceChars, thisSequenceChars, bestHitGapsInOtherSequence, bestHitGapsInThisSequence, false, isReverseHit, -sequencePositionOfOtherSequenceRelativeToThisSequence);
        bestHitGapsInOtherSequence = bestHitGapsInOtherSequence.trimToRange(Integer.MIN_VALUE, otherSequenceChars.length-1);
        if(bestHitGapsInOtherSequence.getNumberOfGaps() > 0 && bestHitGapsInOtherSequence.getFirstGapPosition() <= 0){
            // A leading gap in the other sequence pushes its start later, so the offset grows by
            // its size.
            sequencePositionOfOtherSequenceRelativeToThisSequence += bestHitGapsInOtherSequence.getGapSize(0);
            bestHitGapsInOtherSequence = bestHitGapsInOtherSequence.trimToRange(1, Integer.MAX_VALUE);
        }

        // Columns that are gaps in both sequences are removed before the end-gap pass so gapped
        // lengths used there are accurate.
        removeColumnsOfGapsFromBlastHit();
        bestHitGapsInThisSequence = removeColumnsOfGapsFromBlastHit(bestHitGapsInThisSequence, otherSequenceChars.length+bestHitGapsInOtherSequence.getTotalLengthOfGaps(), true);
        bestHitGapsInOtherSequence = removeColumnsOfGapsFromBlastHit(bestHitGapsInOtherSequence, thisSequenceChars.length+bestHitGapsInThisSequence.getTotalLengthOfGaps(), false);
    }

    /**
     * Slides each gap in this sequence one column at a time while the character it would pass over
     * also matches the other sequence, first shifting gaps leftward (walking gaps from last to
     * first) and then rightward. A successful move decrements the counter so the same gap is tried
     * again until it can move no further.
     */
    private static ContigGaps fineTuneBlastHit(byte[] thisSequenceChars, byte[] otherSequenceChars, ContigGaps gapsInThisSequence, ContigGaps gapsInOtherSequence, boolean thisSequenceReversed, boolean otherSequenceReversed, int sequencePositionOfOtherSequenceRelativeToThisSequence){
        for(int directionCounter=0; directionCounter<2; directionCounter++){
            boolean goLeft = directionCounter == 0;

            for(int gapNumberCounter=0; gapNumberCounter<gapsInThisSequence.getNumberOfGaps(); gapNumberCounter++){
                int gapNumber = goLeft ? gapsInThisSequence.getNumberOfGaps()-1-gapNumberCounter : gapNumberCounter;

                int gapPosition = gapsInThisSequence.getGapPosition(gapNumber);
                int gapSize = gapsInThisSequence.getGapSize(gapNumber);
                //test if we can shift the gap by testing if the whole gap is matched as if the gap was shifted
                int nextCharPosition = goLeft ? gapPosition-1 : gapPosition;

                //if this gap is at the end of the sequence, we don't bother attempting a shift.  The end gap will be removed later.
                if(nextCharPosition < 0 || nextCharPosition >= thisSequenceChars.length) continue;
                byte nextCharInThisSequence = getChar(thisSequenceChars, nextCharPosition, thisSequenceReversed);

                newLeft:
                for(int j=0; j<gapSize; j++){
                    int subGapPosition = goLeft ? gapSize-1-j : j;
                    
                    // Padded column of one column of the gap; for a gap of size 3 at padded end
                    // 10, subGapPosition 0 to 2 gives columns 7, 8 and 9.
                    int paddedPositionInThisSequence = gapsInThisSequence.getPaddedPosition(gapPosition)-(gapSize-subGapPosition);
                    int paddedPositionInOtherSequence = paddedPositionInThisSequence-sequencePositionOfOtherSequenceRelativeToThisSequence;

                    //test if we are over-shooting the end of this sequence if we shift further which would mean nextCharInThisSequence is actually unpadded in the other sequence
                    if(j == 0){
                        // Only checked for the first column: if the character being passed over
                        // lies outside the other sequence's gapped extent, nothing opposes it, so
                        // the gap is moved without a match test.
                        int paddedPositionOfNextCharInThisSequence = gapsInThisSequence.getPaddedPosition(nextCharPosition);
                        int paddedPositionOfNextCharInOtherSequence = paddedPositionOfNextCharInThisSequence-sequencePositionOfOtherSequenceRelativeToThisSequence;
                        if(paddedPositionOfNextCharInOtherSequence < 0 ||
                            paddedPositionOfNextCharInOtherSequence >= otherSequenceChars.length+gapsInOtherSequence.getTotalLengthOfGaps()){

                            //if we go off the end, move this gap and exit
                            gapsInThisSequence = goLeft ? gapsInThisSequence.moveGapLeft(paddedPositionInThisSequence) : gapsInThisSequence.moveGapRight(paddedPositionInThisSequence);
                            gapNumberCounter--;
                            break newLeft;
                        }
                    }

                    //don't break the alignment by moving gaps over other gaps
                    if(gapsInOtherSequence.isGap(paddedPositionInOtherSequence)){
                        continue;
                    }

                    //translate back to unpadded coordinates relative to this sequence
                    int unpaddedPositionInOtherSequence = gapsInOtherSequence.getUnpaddedPosition(paddedPositionInOtherSequence);
                    if(unpaddedPositionInOtherSequence < 0 || unpaddedPositionInOtherSequence >= otherSequenceChars.length){
                        continue;
                    }

                    byte charInOtherSequence = getChar(otherSequenceChars, unpaddedPositionInOtherSequence, otherSequenceReversed);
                    //if we find a match then adjust the gap in this sequence
                    if(charInOtherSequence == nextCharInThisSequence){
                        gapsInThisSequence = goLeft ? gapsInThisSequence.moveGapLeft(paddedPositionInThisSequence): gapsInThisSequence.moveGapRight(paddedPositionInThisSequence);
                        gapNumberCounter--;
                        break newLeft;
                    }
                }
            }
        }

        return gapsInThisSequence;
    }

    //this method ensures that columns that contain gaps in both sequences are removed
    private void removeColumnsOfGapsFromBlastHit(){
        for(int gapNumber=0; gapNumber<bestHitGapsInThisSequence.getNumberOfGaps(); gapNumber++){
            int gapPosition = bestHitGapsInThisSequence.getGapPosition(gapNumber);
            int gapSize = bestHitGapsInThisSequence.getGapSize(gapNumber);
            for(int subGapPosition=0; subGapPosition<gapSize; subGapPosition++){
                int paddedPositionInThisSequence = bestHitGapsInThisSequence.getPaddedPosition(gapPosition)-(gapSize-subGapPosition);
                int paddedPositionInOtherSequence = paddedPositionInThisSequence-sequencePositionOfOtherSequenceRelativeToThisSequence;

                //only columns where the other sequence also has a gap are removed
                if(!bestHitGapsInOtherSequence.isGap(paddedPositionInOtherSequence)){
                    continue;
                }

                int unpaddedPositionInOtherSequence = bestHitGapsInOtherSequence.getUnpaddedPosition(paddedPositionInOtherSequence);
                bestHitGapsInThisSequence = bestHitGapsInThisSequence.deleteGap(gapPosition);
                bestHitGapsInOtherSequence = bestHitGapsInOtherSequence.deleteGap(unpaddedPositionInOtherSequence);

                //now we are going to start over
                gapNumber--;
                break;
            }
        }
    }

    //this method removes gaps that lie outside the other sequence
    //the otherSequenceGappedLength is the gappedLength of the other sequence
    private ContigGaps removeColumnsOfGapsFromBlastHit(ContigGaps gapsInThisSequence, int otherSequenceGappedLength, boolean isForward){
        for(int gapNumber=0; gapNumber<gapsInThisSequence.getNumberOfGaps(); gapNumber++){
            int gapPosition = gapsInThisSequence.getGapPosition(gapNumber);
            int gapSize = gapsInThisSequence.getGapSize(gapNumber);
            for(int subGapPosition=0; subGapPosition<gapSize; subGapPosition++){
                int paddedPositionInThisSequence = gapsInThisSequence.getPaddedPosition(gapPosition)-(gapSize-subGapPosition);
                // For the other sequence's gaps the offset is seen from the opposite side, hence
                // the sign flip.
                int paddedPositionInOtherSequence = paddedPositionInThisSequence-sequencePositionOfOtherSequenceRelativeToThisSequence*(isForward ? 1 : -1);

                //a gap opposite no part of the other sequence is not needed
                if(paddedPositionInOtherSequence < 0 || paddedPositionInOtherSequence >= otherSequenceGappedLength){
                    gapsInThisSequence = gapsInThisSequence.deleteGap(gapPosition);

                    if(paddedPositionInOtherSequence < 0){
                        sequencePositionOfOtherSequenceRelativeToThisSequence += isForward ? -1 : 1;

                        //now we are going to start over
                        gapNumber--;
                        break;
                    }
                }
            }
        }

        return gapsInThisSequence;
    }

    /**
     * Return the char at the given position.  Returns the complement of the char at string.length-1-index if reverse
     * is true.
     * @return the char at the given position.  Returns the complement of the char at string.length-1-index if reverse
     * is true.
     */
    private static byte getChar(byte[] sequence, int index, boolean isReversed){
        if(isReversed){
            return FastDeNovoAssemblyContig.complement[sequence[sequence.length-1-index]];
        }else{
            return sequence[index];
        }
    }

    public void logBlastHit(FastDeNovoAssemblyContigs contigs){
        CharSequence sequence = new ByteBackedCharSequence(contigs.blast.getSequence(sequenceNumber));
        CharSequence otherSequence = new ByteBackedCharSequence(contigs.blast.getSequence(sequenceNumberOfBestHit));

        if(isReverseHit){
            sequence = SequenceUtilities.reverseComplement(sequence);
        }

        sequence = bestHitGapsInThisSequence.createGappedSequence(sequence);
        otherSequence = bestHitGapsInOtherSequence.createGappedSequence(otherSequence);

        if(sequencePositionOfOtherSequenceRelativeToThisSequence > 0){
            otherSequence = SequenceCharSequence.withTerminalGaps(sequencePositionOfOtherSequenceRelativeToThisSequence, otherSequence, 0);
        }else{
            sequence = SequenceCharSequence.withTerminalGaps(-sequencePositionOfOtherSequenceRelativeToThisSequence, sequence, 0);
        }

        Logs.temp("This="+sequence);
        Logs.temp("Hit ="+otherSequence);
    }
}

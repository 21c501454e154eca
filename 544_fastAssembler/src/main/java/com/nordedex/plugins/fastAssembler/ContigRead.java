/*
 * Tracks where one read sits in a contig during assembly: its start column, whether it is flipped,
 * the gaps inserted relative to its own start, and the best alignment found for it. addGaps
 * updates this placement as gaps go into the contig, and it widens the contig's minStart and
 * maxEnd bounds when the read sticks out. getBaseAt, getQualityAt and getGappedSequence turn a
 * gapped contig column into an index in the read's raw data. They subtract contigStart, map the
 * result through the gaps, and mirror the index when the read is reversed. checkBestHit and the
 * name helpers compare a best hit against positions written into simulated read names, and they
 * run only while the static enabled flag is set.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.common.contig.ContigGaps;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.sequence.ByteBackedCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

public class ContigRead implements Comparable<ContigRead> {
    /**
     * When this is false, checkBestHit returns at once without reading any document names.
     */
    public static boolean enabled = false;
    public static boolean verbose = true;
    Contig contig = null;
    int contigStart; // start position within contig, e.g. maybe the contig slides a couple of bases to the right to fit.
    boolean reversed; // reversed within contig. This is different to the reversed flag in the hit.
    boolean needsRecalc = false;
    boolean checked = false;

    ContigGaps gaps = ContigGaps.NONE; // gap positions relative to the start of this read.
    final int sequenceIndex; // sequence ID
    final int mateIndex;
    /**
     * Only the sign is used in the shown code, by getSignedLength and isReverseStrand, and both
     * flip it when the read is reversed.
     */
    final int signedOffset; // sign gives the strand of the sequence.
    int ungappedLength; // length of this read without gaps.
    int minStart;
    int extraEnd;
    Alignment hit; // final bestHit.
    int spare;

    /**
     * A new read is unplaced: contig is null, contigStart is 0, it is not reversed and it has no
     * gaps.
     */
    ContigRead(int sequenceIndex, int ungappedLength, int mateIndex, int signedOffset, AssemblyContext context) {
        this.sequenceIndex = sequenceIndex;
        this.ungappedLength = ungappedLength;
        this.mateIndex = mateIndex;
        this.signedOffset = signedOffset;
    }

    @Override
    public int compareTo(ContigRead o) {
        // higher scores first; the sequence index breaks ties so sorting is repeatable.
        float s = o.hit.score-hit.score;
        if (s > 0)return 1;
        if (s < 0)return -1;
        return o.sequenceIndex-sequenceIndex;
    }

    public boolean currentOverlapsWith(ContigRead other) {
        // Only reads placed in the same contig object count; an unplaced read never overlaps.
        return contig != null && other.contig == contig;
    }

    /**
     * Setting or clearing the hit always resets needsRecalc, and logging happens only for a
     * non-null hit during the raw assembly pass.
     */
    public void setHit(Alignment bestHit, AssemblyContext context, boolean inRawAssembly) {
        if (bestHit == null)  {
            hit = null;
        } else {
            hit = bestHit;
            if (inRawAssembly) {
                hit.logAlignment(context, sequenceIndex);
            }
        }
        needsRecalc = false;
    }
    
    public int getUngappedLength() {
        return ungappedLength;
    }
    public int getGappedLength() {
        // A 100-base read with 3 gap columns spans 103 contig columns.
        return ungappedLength + gaps.getTotalLengthOfGaps();
    }
    public int getOffset(Alignment align) {
        // This is now stored in the hit.
        return align.startShift;
    }

    /**
     * Each read's length inside the alignment uses its own side's gaps. For example, 100 + 2 read
     * gaps against 90 + 0 hit gaps with startShift 5 gives 102 - 90 - 5 = 7.
     */
    public int relativeOffset(ContigRead that, Alignment align) {
        int thisMyLength = this.ungappedLength + align.readGaps.getTotalLengthOfGaps();
        int thatYourLength = that.ungappedLength+ align.hitGaps.getTotalLengthOfGaps();

        return thisMyLength - thatYourLength - align.startShift;
    }





    public int getStart() {
        return contigStart;
    }

    public int getEnd() {
        // The end is inclusive, so a read starting at column 10 with gapped length 5 ends at
        // column 14.
        return contigStart + getGappedLength() - 1;
    }

    public int getLeftOverhang() {
        // These are the counts of contig columns beyond this read on each side, and
        // getGappedSequence uses them as terminal gap padding.
        return contig != null ? getStart()-contig.minStart : 0;
    }

    public int getRightOverhang() {
        return contig != null ? contig.maxEnd - getEnd() : 0;
    }

    /**
     * For a gap column there is no base, so the result is the integer average of the qualities at
     * the unpadded positions one before and at the mapped index.
     */
    public int getQualityAt(NucleotideSequenceDocument doc, int gappedIndexInContig, int baseOffset) {
        int gappedIndexInHit = gappedIndexInContig - getStart();
        int unpaddedIndexInHit = gaps.getUnpaddedPosition(gappedIndexInHit);

        // Stored qualities are read only from a NucleotideGraph that reports having them.
        // Otherwise g is null and qualityOf uses a synthetic ramp.
        NucleotideGraph g = doc instanceof NucleotideGraph && ((NucleotideGraph) doc).hasSequenceQualities() ? (NucleotideGraph)doc : null;
        if (gaps.isGap(gappedIndexInHit)) {
            int leftQuality = qualityOf(g, unpaddedIndexInHit-1, baseOffset);
            int rightQuality = qualityOf(g, unpaddedIndexInHit, baseOffset);
            return (leftQuality+rightQuality)/2;
        } else {
            return qualityOf(g, unpaddedIndexInHit, baseOffset);
        }



    }

    private int qualityOf(NucleotideGraph g, int indexInHit, int baseOffset) {
        // Indexes here follow the contig orientation, so a reversed read mirrors the index to
        // reach the unreversed data: with length 100, index 0 becomes 99. baseOffset is added
        // after the flip.
        if (reversed) {
            indexInHit = getUngappedLength()-indexInHit-1;
        }

        if (g != null) {
            // Stored values below 1 are raised to 1.
            return Math.max(g.getSequenceQuality(indexInHit+baseOffset), 1);
        } else {
            int length = getUngappedLength();

            {
                // without qualities, the quality ramps up over the first and last 8 bases.
                int inc = 3;
                // With inc 3, index 0 gives 6, index 7 gives 27 and interior bases give 30. The
                // length/2 checks make each half of a short read ramp from its nearer end: with
                // length 10, indexes 4 and 5 both give 18.
                if (indexInHit < 8 && indexInHit < length/2) {
                    return 2*inc + indexInHit*inc; 
                } else if (indexInHit >= length-8 && indexInHit >= length/2) {
                    return 2*inc + (length-1-indexInHit)*inc; 
                } else {

                    return 2*inc+8*inc;
                }
            }
        }
    }

    /**
     * A gap column returns '-'. Otherwise the unpadded index is range-checked against the raw
     * array, and a reversed read takes the mirrored byte and maps it through the complement table.
     */
    public byte getBaseAt(byte[] unreversedSequence, int gappedIndexInContig) {
        int gappedIndexInHit = gappedIndexInContig - getStart();
        if (gaps.isGap(gappedIndexInHit)) {
            return '-';
        } else {
            int indexInHit = gaps.getUnpaddedPosition(gappedIndexInHit);
            if (indexInHit < 0 || indexInHit >= unreversedSequence.length) {
                throw new IndexOutOfBoundsException("Index ="+indexInHit+"/"+unreversedSequence.length+" getUngappedLength="+ getUngappedLength()+" gappedIndexInContig="+gappedIndexInContig+" gapsInContig="+this.gaps.getTotalLengthOfGaps()+"/"+gaps);
            }
            if (reversed) {
                byte b = unreversedSequence[getUngappedLength()-1-indexInHit];

                return ContigUtilities.complementTable[b];
            } else {
                return unreversedSequence[indexInHit];
            }
        }
    }


    /**
     * newGaps are in contig coordinates. Only those past the read's first column and up to its
     * last column are kept, shifted to read-relative positions, and adjusted against the existing
     * gaps by removePaddingFromGaps before they are merged. checkGaps then enforces that no gap
     * sits at either end of the read.
     */
    public void addGaps(ContigGaps newGaps, boolean comesBefore) {
        ContigGaps trimmedGaps = newGaps.trimToRange(contigStart+1, contigStart+getGappedLength()-1).offsetBy(-contigStart);
        ContigGaps addedGaps = gaps.removePaddingFromGaps(trimmedGaps);
        gaps = gaps.plus(addedGaps);
        checkGaps();

        if (comesBefore) {
            // The read moves left by the new gaps after its start, so 2 such gaps move a start of
            // 50 to 48. This also lowers minStart if needed, and it requires contig to be
            // non-null.
            contigStart  -= newGaps.getTotalGapsInRange(contigStart+1, Integer.MAX_VALUE);
            if (contigStart < contig.minStart) {
                contig.minStart = contigStart;
            }
        } else {
            // Otherwise the start moves right by the new gaps at or before it, and maxEnd grows if
            // the read's end now passes it.
            contigStart  += newGaps.getTotalGapsInRange(Integer.MIN_VALUE, contigStart);
            if (getEnd() > contig.maxEnd) {
                contig.maxEnd = getEnd();
            }
        }
    }

    /**
     * A placed read is oriented, gapped and padded to the contig's full width; an unplaced read
     * comes back raw.
     */
    public SequenceCharSequence getGappedSequence(AssemblyContext context) {
        CharSequence unreversedSequence = new ByteBackedCharSequence(context.sequences.getSequence(sequenceIndex));

        if (contig != null) {
            CharSequence possiblyReversedSequence = reversed ? SequenceUtilities.reverseComplement(unreversedSequence) : unreversedSequence;
            CharSequence gappedSequence = gaps.createGappedSequence(possiblyReversedSequence);
            // checkGaps keeps internal gaps off the ends, so a leading or trailing '-' here means
            // the gaps and the sequence disagree.
            if (gappedSequence.length() > 0 && (gappedSequence.charAt(0) == '-' || gappedSequence.charAt(gappedSequence.length()-1) == '-')) {
                throw new IllegalStateException("Shouldn't have end gaps in the internal sequence in a contig");
            }
            return SequenceCharSequence.withTerminalGaps(getLeftOverhang(), gappedSequence, getRightOverhang());
        } else {
            return SequenceCharSequence.valueOf(unreversedSequence);
        }
    }

    public boolean isStrong() {
        // A read is strong only when it has a hit whose score exceeds 10000.
        return hit != null && hit.score > 10000.0f;
    }

    public void logAlignment(AssemblyContext context, Alignment alignment) {
        logAlignmentDetails(alignment, sequenceIndex, context);
    }
    
    /**
     * Prints the two aligned sequences one above the other. This read is reverse-complemented when
     * the alignment is reversed, and each side gets its own gaps. A positive startShift pads the
     * hit on the left; a zero or negative one pads this read by -startShift.
     */
    public static void logAlignmentDetails(Alignment alignment, int thisIndex, AssemblyContext context) {             
        CharSequence seq1 = new ByteBackedCharSequence(context.sequences.getSequence(thisIndex));
        CharSequence seq2 = new ByteBackedCharSequence(context.sequences.getSequence(alignment.hitIndex));

        CharSequence toaligned = seq1;
        if (alignment.reversed) {
            toaligned = SequenceUtilities.reverseComplement(seq1);
        }
        toaligned = alignment.readGaps.createGappedSequence(toaligned);
        CharSequence thataligned = alignment.hitGaps.createGappedSequence(seq2);
        if(alignment.startShift > 0) {
            thataligned = SequenceCharSequence.withTerminalGaps(alignment.startShift, thataligned, 0); 
        } else {
            toaligned = SequenceCharSequence.withTerminalGaps(-alignment.startShift, toaligned, 0);
        }
        Logs.temp("This="+toaligned);
        Logs.temp("Hit ="+thataligned);
        Logs.temp("Score="+alignment.score + " mismatches="+alignment.mismatches);
    }

    public void checkGaps() {
        if (gaps.getNumberOfGaps() > 0) {
            // Gaps must lie strictly inside the read, so position 0 or any position at or past the
            // ungapped length throws.
            if (gaps.getFirstGapPosition() <= 0 || gaps.getLastGapPosition() >= getUngappedLength()) {
                throw new IllegalStateException("seq length="+getUngappedLength()+" but gapsInContig="+gaps);
            }
        }
    }

    /**
     * Returns signedOffset, negated when the read is reversed within the contig.
     */
    public int getSignedLength() {
        if (reversed) {
            return -signedOffset;
        }
        return signedOffset;
    }

    /**
     * The name must start with an integer followed by '#'; a non-numeric prefix makes parseInt
     * throw NumberFormatException.
     */
    private int getIndexFromName(AssemblyContext context) {
        String name = context.getDocument(sequenceIndex).getName();
        int index = name.indexOf('#');
        if (index < 0) {
            throw new IllegalStateException("This is a testing method for names generated from the simulated read creator with the 'Names Base On Location' setting. But the name found is '"+name+"'");
        }
        return Integer.parseInt(name.substring(0, index));
    }

    private boolean isReversedName(AssemblyContext context) {
        String name = context.getDocument(sequenceIndex).getName();
        return name.endsWith(" (reversed)");
    }
    
    public void checkBestHit(AssemblyContext context, Alignment bestHit) {
        if (!enabled) {
            return;
        }
        int thisLoc = getIndexFromName(context);
        ContigRead hit = context.reads[bestHit.hitIndex];
        int hitLoc = hit.getIndexFromName(context);

        boolean isReversed = isReversedName(context);
        boolean isHitReversed = hit.isReversedName(context);

        // The expected offset to the hit comes from the negated relativeTo when the hit's name is
        // marked reversed, and from the hit's signed length otherwise. A miss of more than 10
        // bases throws, and the message adds mate positions when both reads have mates.
        int relativeLocation = isHitReversed ? -bestHit.relativeTo(this, hit) : bestHit.signedLength();

        if (Math.abs(thisLoc+relativeLocation - hitLoc) > 10) {
            String matePart = "";
            if (mateIndex >= 0 && hit.mateIndex >= 0) {
                int mateLoc = context.reads[mateIndex].getIndexFromName(context);
                int hitMateLoc = context.reads[hit.mateIndex].getIndexFromName(context);
                matePart = " matePosition="+mateLoc+" hitMatePosition="+hitMateLoc;
            }

            logAlignment(context, bestHit);
            throw new IllegalStateException("Best hit is sequence "+sequenceIndex+" at position "+thisLoc+" vs sequence "+bestHit.hitIndex+" at position "+hitLoc+" relPosition="+relativeLocation + matePart);
        }

        // The alignment's reversed flag must be true exactly when one of the two names, but not
        // both, is marked reversed.
        if ((isReversed != isHitReversed) != bestHit.reversed) {
            throw new IllegalStateException("Best hit is sequence at position "+thisLoc+" vs sequence at position "+hitLoc+" relPosition="+relativeLocation+" isReversed="+isReversed+" isHitReversed="+isHitReversed);
        }

    }

    /**
     * A negative signedOffset means the reverse strand, and being reversed in the contig flips
     * that.
     */
    public boolean isReverseStrand() {
        boolean reversedStrand = signedOffset < 0;
        if (reversed) {
            reversedStrand = !reversedStrand;
        }
        return reversedStrand;
    }
}

/*
 * Estimates how an assembled contig should be joined to an unplaced mate read, or to another
 * contig, from mate-pair distances checked against a short match between 30-base end flanks.
 * findOverlap is the entry point: it sends a read with an unplaced mate to overlapBetween, and
 * otherwise goes through cachedOverlap to computeOverlap. computeOverlap asks findPlacement to
 * vote among four relative placements, takes the median predicted offset, refines it with
 * overlapLength and turns it into a score. Each path returns a ContigBlastResult holding a score,
 * a relative start and a reverse flag, or null. OverlapCache memoizes results for each ordered
 * contig pair, null results included. Three further methods apply removeOutliers or
 * fillMissingSequences to every contig and report whether anything changed.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.common.ValueHolder;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.IntArrayList;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class OverlapFinder {
    public static final boolean DEBUG = false;
    /**
     * Length of every flank compared, the minimum contig length considered, and the limit on the
     * overlap lengths overlapLength tries (1 to 29).
     */
    public static final int MIN_OVERLAP_LENGTH = 30;

    /*

    two definitions you'll need to know:

    - contig's right extent = for each read in contig, take contig.maxEnd - read.end, then find the max.
    - contig's left extent = for each read in contig, take read.start - contig.minStart, then find the max

    right-forward
    contig1: --------------------------> (or <--)
    contig2:                     ------------------------------> (or <--)
    or
    contig1: --------------------------> (or <--)
    contig2:                     -------------------------> (or <--)
    or
    contig1: <-------------------------- (or -->)
    contig2:                     <-------------------------- (or -->)

    right-reverse
    contig1: --------------------------> (or <--)
    contig2:                     <------------------------------ (or -->)
    or
    contig1: --------------------------> (or <--)
    contig2:                     <------------------------- (or -->)
    or
    contig1: <-------------------------- (or -->)
    contig2:                     -------------------------------> (or <--)

    or generally, right forward means placement offset is >= o and the value is contig1's consensus' right extent. right reverse means that the sign
    is negative.

    left-forward
    contig1:             -----------------------> (or <--)
    contig2:   ---------------------------------> (or <--)

    left-reverse
    contig1:             <----------------------- (or -->)
    contig2:   -----------------------------------> (or <--)

    ~ in fact, here we have shown that in these extreme cases, if contig2 looks like (c1 -c2)
     strand1, strand2   overlap placement
     1, anything        2,-2,-1,0  r
     0, anything        0          r
    -1, anything        2,-2,-1,0  r
     anything, 1        2,-2 l
     anything, 0        0 r
     anything, -1       2,-2 l
    ~ we won't consider pairings outside these cases.
    */

    public static final float MAX_SCORE_PENALTY=3;
    /**
     * overlapScore subtracts at most this much from MAX_SCORE_PENALTY, so its fallback scores
     * always lie between 2 and 3.
     */
    public static final float UNIT_SCORE = 1;


    /**
     * Returns null when neither keepUnassembled nor allowGaps is set, when the read is unplaced or
     * in a circular contig, or when it has no mate (negative index); otherwise the mate's contig
     * decides whether a read or a contig is placed.
     */
    public static ContigBlastResult findOverlap(AssemblyState state, ContigRead contigRead, OverlapCache overlapCache){
        if(!state.keepUnassembled && !state.allowGaps) return null; //don't generate contigs if the option isn't set
        if(contigRead.contig==null) return null;
        if(contigRead.contig.isCircular()) return null;
        int mate_idx = contigRead.mateIndex;
        if(mate_idx<0) return null;
        ContigRead mate=state.reads[mate_idx];
        if(mate.contig==null) {
            return overlapBetween(state, contigRead, mate);
        }
        else{
            return cachedOverlap(state, contigRead.contig, mate.contig, overlapCache);
        }
    }

    /**
     * The sign of r1's strand picks the contig end to extend, and its size, less both read lengths
     * and r1's distance from that end, predicts the offset of the mate r2.
     */
    private static ContigBlastResult overlapBetween(AssemblyState state, ContigRead r1, ContigRead r2) {
        if(r1.contig.getLength()<MIN_OVERLAP_LENGTH) return null; //short reads
        if(r2.getUngappedLength()<2) return null;
        int placementOffset;
        boolean reverseContig2;
        final int strand1 = r1.getSignedStrand();
        if(strand1>0){
            // r1 must lie within twice its strand value of the contig end it points to, or the
            // pair is not used.
            if(r1.getRightExtent()>2 * strand1) return null;
            // Example: strand1 300, reads of 100 and 100, right extent 50 gives 300-100-100-50 =
            // 50, a predicted 50-base gap after the contig.
            placementOffset = strand1 -r1.getUngappedLength()-r2.getUngappedLength()-r1.getRightExtent();
            // r2 is flipped when its strand has the same sign as r1's.
            reverseContig2 = r2.strand > 0;
        }
        else{
            if(r1.getLeftExtent()>-2 * strand1) return null;
            placementOffset = -strand1 -r1.getUngappedLength()-r2.getUngappedLength()-r1.getLeftExtent();
            reverseContig2 = r2.strand < 0;
        }

        // The contig flank is taken from its right end, or the reverse complement of its left end
        // when r1 points left; the read flank is r2's first 30 bases, or the reverse complement of
        // its last 30 when r2's strand is negative.
        String contig1Flank = contigRightFlank(r1.contig, strand1>0);
        String contig2Flank = leftFlank(state, r2, r2.strand < 0);

        // Rejects predicted overlaps deeper than 100 bases, half the contig, or half the read plus
        // 20; for example a 150-base contig rejects offsets below -75.
        if(placementOffset<-100) return null;
        if(placementOffset<-r1.contig.getLength()/2) return null;
        if(placementOffset<-r2.getUngappedLength()/2-20) return null;

        // A negative result is a gap, not an overlap: -offset when the offset is positive, -1
        // otherwise.
        int overlap = overlapLength(placementOffset, contig1Flank, contig2Flank);

        if(overlap<0 && !state.allowGaps) return null; //don't generate contigs if the option isn't set

        float score = overlapScore(overlap);
        // Where r2 starts relative to the contig: right placement with length 500 and overlap 20
        // gives 480; left placement with a 100-base read and overlap 20 gives -80.
        int relativePosition = strand1>0 ?
                r1.contig.getLength()-overlap :
                -(r2.getUngappedLength() -overlap);
        return new ContigBlastResult(score, relativePosition, reverseContig2);
    }

    /**
     * Which side of contig1 contig2 attaches to, paired with one of two orientations;
     * findPlacement collects one vote list for each.
     */
    private enum RelativePosition{
        RightForward, RightReverse, LeftForward, LeftReverse
    }

    /**
     * overlap holds the number of agreeing mate pairs, not a base count, and startOffset and
     * endOffset hold countCompatibleReads totals taken from each contig's side.
     */
    private static class PlacementResult{
        RelativePosition position;
        int overlap;
        int medianPosition; //the median of the offsets collected for the chosen position
        private int startOffset;
        private int endOffset;

        private PlacementResult(RelativePosition position, int overlap, int medianPosition, int startOffset, int endOffset){
            this.position = position;
            this.overlap = overlap;
            this.medianPosition =medianPosition;
            this.startOffset = startOffset;
            this.endOffset = endOffset;
        }
    }

    /**
     * @param expectedRelativePosition if set, mate pairs are preferentially counted towards this position, and if no mate pair links
     * the contigs a result without a position is returned instead of null
     */
    public static PlacementResult findPlacement(AssemblyState state, Contig contig1, Contig contig2, RelativePosition expectedRelativePosition) {
        // Each list gets one predicted offset for every mate pair that links contig1 to contig2
        // with that strand pattern; the longest list decides the placement.
        IntArrayList rightForward=new IntArrayList(1);
        IntArrayList rightReverse=new IntArrayList(1);
        IntArrayList leftForward=new IntArrayList(1);
        IntArrayList leftReverse=new IntArrayList(1);
        int total=0;
        // Smallest offset above -20 among reads whose mate lies outside contig1, kept apart for
        // right-pointing and left-pointing reads.
        int minSingletonRaw = Integer.MAX_VALUE;
        int bestMachedUncambiguouslyAtRaw=0;
        int minSingletonLeftRaw = Integer.MAX_VALUE;
        int minMachedUncambiguouslyAtRaw=0;
        //look at contig1
        for(int i=0; i<contig1.sequenceCount; i++){
            ContigRead read1 = contig1.sequences[i];
            int read_2_idx=read1.mateIndex;
            int strand1=read1.getSignedStrand();

            if(read_2_idx>=0){
                ContigRead read2 = state.reads[read_2_idx];
                int strandless = Math.abs(strand1);
                // Space the strand size leaves after both read lengths, for example 400-100-120 =
                // 180.
                int localOverlap = strandless - read1.getUngappedLength() - read2.getUngappedLength();

                if(read2.contig==contig2){
                    //possible overlap case
                    int strand2=read2.getSignedStrand();
                    // A contig linked to itself needs extent filters against twice the strand
                    // size, strands of opposite sign, and reads that do not already face each
                    // other inside the contig.
                    if(contig1==contig2){
                        if(strand1>0 && read1.getRightExtent()>2* strandless) continue;
                        if(strand1<0 && read1.getLeftExtent()>2* strandless) continue;
                        if(strand2>0 && read2.getRightExtent()>2* strandless) continue;
                        if(strand1<0 && read2.getLeftExtent()>2* strandless) continue;
                        if(strand1>0 && strand2>0) continue;
                        if(strand1<=0 && strand2<=0) continue;
                        if(strand1>0 && read1.getStart()<=read2.getEnd()) continue; //if the reads point towards each other but still overlap, don't consider them
                        if(strand1<0 && read1.getEnd()>=read2.getStart()) continue;
                    }
                    total++;
                    // The strand pattern picks the list in this order, and a non-null
                    // expectedRelativePosition pulls in only pairs that no earlier branch took;
                    // each value subtracts the reads' distances from the facing ends, for example
                    // 180-30-10 = 140.
                    if(expectedRelativePosition==RelativePosition.RightForward || (strand1 > 0 && strand2 <= 0)){
                        rightForward.add(localOverlap - read1.getRightExtent() - read2.getLeftExtent());
                    }
                    else if(expectedRelativePosition==RelativePosition.RightReverse || (strand1 > 0 && strand2 > 0)){
                        rightReverse.add(localOverlap - read1.getRightExtent() - read2.getRightExtent());
                    }
                    else if(expectedRelativePosition==RelativePosition.LeftForward || (strand1 <= 0 && strand2 > 0)){
                        leftForward.add(localOverlap - read1.getLeftExtent() - read2.getRightExtent());
                    }
                    else if(expectedRelativePosition==RelativePosition.LeftReverse || (strand1 <= 0 && strand2 <= 0)){
                        //last case
                        leftReverse.add(localOverlap - read1.getLeftExtent() - read2.getLeftExtent());
                    }


                }
                // Mates inside contig1 are skipped, so only pairs that reach past its edge update
                // the singleton minimums.
                if(read2.contig!=contig1){
                    //don't include overlaps entirely in contig1.
                    //ie, if strand1 is > 0, the read is on the right hand edge of contig, else it's on the left.
                    if(strand1>0){
                        int minSingletonLocal = localOverlap - read1.getRightExtent();
                        if(minSingletonLocal>-20 && minSingletonLocal<minSingletonRaw){
                            minSingletonRaw = minSingletonLocal;
                            boolean ok = read2.contig == contig2;
                        }
                    }else{
                        //on left hand side
                        int minSingletonLocal = localOverlap - read1.getLeftExtent();
                        if(minSingletonLocal>-20 && minSingletonLocal<minSingletonLeftRaw){
                            minSingletonLeftRaw = minSingletonLocal;
                            boolean ok = read2.contig == contig2;
                        }
                    }
                }
            }
        }
        // With no linking pair, callers that name an expected position still get a result, but
        // with a null position and -1 in every number.
        if(total==0) {
            if(expectedRelativePosition==null) {
                return null;
            }
            else {
                return new PlacementResult(null, -1, -1, -1, -1);
            }
        }
        // Strict comparisons keep the earlier list on a tie, in the order RightForward,
        // RightReverse, LeftForward, LeftReverse.
        RelativePosition relativePosition = RelativePosition.RightForward;
        IntArrayList best = rightForward;

        if(rightReverse.size>best.size){
            best=rightReverse;
            relativePosition = RelativePosition.RightReverse;
        }
        if(leftForward.size>best.size){
            best=leftForward;
            relativePosition = RelativePosition.LeftForward;
        }
        if(leftReverse.size>best.size){
            best=leftReverse;
            relativePosition = RelativePosition.LeftReverse;
        }

        boolean right = relativePosition ==RelativePosition.RightForward || relativePosition==RelativePosition.RightReverse;
        boolean reverseContig2 = relativePosition ==RelativePosition.RightReverse || relativePosition==RelativePosition.LeftForward;

        //too many mate pairs disagree with the best relative position
        if(total!=best.size && total/6>best.size/5){
            return null;
        }

        {
            //if reads from contig1 place adjacent to but on both sides end of contig 2, the overlap calculation can fail
            //likewise if reads from contig2 place adjacent to but on both sides of contig 1
            int reverseAdjacentCount1  = countCompatibleReads(state, contig1, contig2, right, reverseContig2, true);
            // Example: 9 winning votes allow at most 3 reads placing on the wrong side, checked
            // from contig1 and again from contig2 with the flags swapped.
            int maxAllowed = best.size / 3;
            if(reverseAdjacentCount1 >maxAllowed){
                return null;
            }
            int reverseAdjacentCount2 = countCompatibleReads(state, contig2, contig1, reverseContig2, right, true);
            if(reverseAdjacentCount2 >maxAllowed){
                return null;
            }
        }

        // The same counts without the flanking limit; computeOverlap subtracts the smaller one
        // from its score.
        int startOffset = countCompatibleReads(state, contig1, contig2, right, reverseContig2, false);
        int endOffset = countCompatibleReads(state, contig2, contig1, reverseContig2, right, false);

        int[] bests = best.values;
        Arrays.sort(bests, 0, best.size);
        // Sorts the winning list in place and takes the median; {-5, 10, 20, 40} gives (10+20)/2 =
        // 15.
        int median = best.size%2==0 ? (bests[best.size /2-1] + bests[best.size /2])/2 : bests[best.size /2];

        return new PlacementResult(relativePosition, best.size, median, startOffset, endOffset);
    }

    /**
     * ValueHolder wrapping lets a stored null result be told apart from a missing entry, because
     * get returns null only when the pair was never computed.
     */
    public static class OverlapCache{
        private Map<ContigPairKey, ValueHolder<ContigBlastResult>> entries = Maps.newConcurrentMap();
        private void put(Contig contig1, Contig contig2, ContigBlastResult overlapResult){
            entries.put(new ContigPairKey(contig1, contig2), new ValueHolder<ContigBlastResult>(overlapResult));
        }

        private ValueHolder<ContigBlastResult> get(Contig contig1, Contig contig2){
            return entries.get(new ContigPairKey(contig1, contig2));
        }
    }

    /**
     * Equality compares both contigs by reference and in order, so (a, b) and (b, a) are separate
     * cache keys.
     */
    private static class ContigPairKey{
        Contig first;
        Contig second;

        private ContigPairKey(Contig contig1, Contig contig2){
            this.first = contig1;
            this.second = contig2;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;
            ContigPairKey that = (ContigPairKey) o;
            return first == that.first && second == that.second;
        }
        @Override
        public int hashCode() {
            return 31 * first.hashCode() + second.hashCode();
        }
    }

    /**
     * Length and circularity checks run before the cache, so those rejections are never stored.
     */
    private static ContigBlastResult cachedOverlap(AssemblyState state, Contig contig1, Contig contig2, OverlapCache overlapCache) {
        if(contig1==null || contig2==null) return null;
        if(contig1.isCircular() || contig2.isCircular()) return null;
        if(contig1.getLength()<MIN_OVERLAP_LENGTH) return null; //short reads
        if(contig2.getLength()<MIN_OVERLAP_LENGTH) return null;

        //have we done this work already?
        if(overlapCache!=null){
            ValueHolder<ContigBlastResult> result = overlapCache.get(contig1, contig2);
            if(result!=null) {
                return result.get();
            }
        }

        ContigBlastResult overlapResult = computeOverlap(state, contig1, contig2);

        if(overlapCache!=null){
            overlapCache.put(contig1, contig2, overlapResult);
        }

        return overlapResult;
    }

    /**
     * Gets a voted placement and median offset, rejects offsets that bite too deep, finds the
     * flank overlap, and scores it from overlap length, vote count and the smaller
     * countCompatibleReads total.
     */
    private static ContigBlastResult computeOverlap(AssemblyState state, Contig contig1, Contig contig2) {
        boolean debug = false;
        PlacementResult placementResult = findPlacement(state, contig1, contig2, null);

        if(placementResult==null) return null;

        if(debug) {
            GeneralUtilities.println(placementResult.position.toString());
        }

        boolean right = placementResult.position ==RelativePosition.RightForward || placementResult.position ==RelativePosition.RightReverse;
        boolean ignoreValues = false;

        if(debug){
            ContigUtils.dumpContig(contig1, "contig1", state);
            ContigUtils.dumpContig(contig2, "contig2", state);
        }

        String contig1Flank = contigRightFlank(contig1, right);
        // contig2's left edge is read on its own strand for RightForward and LeftReverse, and as
        // the reverse complement of its right edge otherwise.
        String contig2Flank = contigLeftFlank(contig2, placementResult.position == RelativePosition.RightForward || placementResult.position == RelativePosition.LeftReverse);

        // The same depth limits as overlapBetween, except that the third limit is half of contig2
        // with no 20-base margin.
        if(placementResult.medianPosition<-100) return null;
        if(placementResult.medianPosition<-contig1.getLength()/2) return null;
        if(placementResult.medianPosition<-contig2.getLength()/2) return null;

        int overlap = overlapLength(placementResult.medianPosition, contig1Flank, contig2Flank);

        if(overlap<0 && !state.allowGaps) return null; //don't generate contigs if the option isn't set


        int relativePosition = right ?
                contig1.getLength()-overlap :
                -(contig2.getLength() -overlap);

        boolean reverseContig2 = placementResult.position == RelativePosition.RightReverse || placementResult.position == RelativePosition.LeftReverse;

        if(debug) {
            GeneralUtilities.println("pick overlap="+overlap+" relativePosition="+relativePosition+" reverseContig2=" +
                    reverseContig2);
        }

        // Example: overlap 20, 8 votes, offsets 3 and 1 give 200+8-10 = 198, then 208; overlap -5,
        // 4 votes, min offset 1 give -11, which falls back to 4-1-5 = -2, then 8.
        float score = overlap>=0 ? 10*overlap : overlap;
        score += placementResult.overlap;
        int minOffset = Math.min(placementResult.startOffset, placementResult.endOffset);
        score -= 10*minOffset;
        if(score<10) score = placementResult.overlap-minOffset + overlap; //if the offsets remove all the evidence, we'll penalise it for allowing too many offsets but still take an alignment
        score += 10;

        // Very negative overlaps fall back to overlapScore; for example overlap -50 with 2 votes
        // gives -38, then 3-0.002 = 2.998.
        if(score<MAX_SCORE_PENALTY){
            score = overlapScore(overlap);
        }

        if(ignoreValues) score=UNIT_SCORE;
        return new ContigBlastResult(score, relativePosition, reverseContig2);
    }

    private static float overlapScore(int overlap) {
        // Overlaps of 50 or more score exactly 3; overlap 20 gives 3+(-30/50000) = 2.9994; the -1
        // clamp applies only at overlap -49950 or below.
        return MAX_SCORE_PENALTY + Math.min(0, Math.max(-UNIT_SCORE, (overlap-50)/50000f));
    }

    /**
     * readSubstring pads with N outside the read, so a 20-base read still gives a 30-character
     * flank; on the reverse path that means 10 Ns, then the read, complemented.
     */
    private static String leftFlank(AssemblyState state, ContigRead r1, boolean leftForward) {
        if(leftForward){
            return readSubstring(state, r1, 0, MIN_OVERLAP_LENGTH);
        }
        else{
            String rightFlankSeq = readSubstring(state, r1, r1.getUngappedLength()-MIN_OVERLAP_LENGTH, r1.getUngappedLength());
            rightFlankSeq = SequenceUtilities.reverseComplement(rightFlankSeq).toString();
            return rightFlankSeq;
        }
    }

    /**
     * Mirror of leftFlank: the last 30 bases on the read's strand, or the reverse complement of
     * its first 30.
     */
    private static String rightFlank(AssemblyState state, ContigRead r2, boolean right) {
        if(right){
            return readSubstring(state, r2, r2.getUngappedLength()-MIN_OVERLAP_LENGTH, r2.getUngappedLength());
        } else {
            String leftFlanseSeq = readSubstring(state, r2, 0, MIN_OVERLAP_LENGTH);
            leftFlanseSeq = SequenceUtilities.reverseComplement(leftFlanseSeq).toString();
            return leftFlanseSeq;
        }
    }

    /**
     * contigSubstring does no padding, so callers first reject contigs shorter than
     * MIN_OVERLAP_LENGTH.
     */
    public static String contigLeftFlank(Contig contig, boolean contigLeftFlanksSameStrand){
        if(contigLeftFlanksSameStrand){
            return contigSubstring(contig, 0, MIN_OVERLAP_LENGTH);
        }
        else{
            String rightFlankSeq = contigSubstring(contig, contig.getLength() - MIN_OVERLAP_LENGTH, contig.getLength());
            rightFlankSeq = SequenceUtilities.reverseComplement(rightFlankSeq).toString();
            return rightFlankSeq;
        }
    }

    public static String contigRightFlank(Contig contig, boolean contig1RightFlanksSameStrand) {
        if(contig1RightFlanksSameStrand){
            return contigSubstring(contig, contig.getLength()-MIN_OVERLAP_LENGTH, contig.getLength());
        }
        else{
            String leftFlanseSeq = contigSubstring(contig, 0, MIN_OVERLAP_LENGTH);
            leftFlanseSeq = SequenceUtilities.reverseComplement(leftFlanseSeq).toString();
            return leftFlanseSeq;
        }
    }

    /**
     * Want to find a reasonable length of overlap between contig1flank and contig2Flank
     * contig1Flank: the last 30 bases of contig1 or its reverse complement
     * contig2Flank: the first 30 bases of contig2 or its reverse complement
     * offset, suggested placement of contig2
     * @return the length of a reasonable overlap, or a negative value if none was found
     */
    public static int overlapLength(int offset, String contig1Flank, String contig2Flank){
        //arguments correspond to a case like:
        //contig1: --------------------------XXXXXXXXXXXXXXXXXX
        //contig2:               xxxxxxxxxxxxxxxxxxXXXXXXXXXXXXXXX----------------------------------
        //this function takes the two edges and tries to do an ungapped local alignment, taking into account gaps
    	int bestOverlap;
        // Default when no match qualifies: a positive offset becomes a gap of that size, and
        // otherwise a gap of one.
        if(offset>0){
            bestOverlap=-offset;
        }
        else{
            bestOverlap=-1;  //might do a one-base overlap
        }
        // Only offsets below 27 are searched; flanks must be at least 29 characters long, or
        // substring throws.
        if(offset<MIN_OVERLAP_LENGTH-3){
            IntArrayList overlaps = new IntArrayList(0);
            IntArrayList overlapsWithErrors = new IntArrayList(0);
            for(int i=1; i<MIN_OVERLAP_LENGTH; i++){
                String rightEndWithErrors = contig1Flank.substring(contig1Flank.length() - i);
                String leftEnd = contig2Flank.substring(0, i);
                if(rightEndWithErrors.equals(leftEnd)){
                    overlaps.add(i);
                }
                else{
                    // Near matches start at 6 bases, with a mismatch budget of 1 for lengths 6 to
                    // 15, 2 for 16 to 25 and 3 for 26 to 29.
                    if(i>=6 && differsWithin(rightEndWithErrors, leftEnd, (i - 6) / 10 + 1)){
                        overlapsWithErrors.add(i);
                    }
                }
            }
            // Takes the longest exact match no longer than -offset+30; for example offset 10 caps
            // it at 20, and a one-base match counts only when the offset is below -10.
            for(int i=overlaps.size-1; i>=0; i-- ){
                int overlap = overlaps.values[i];
                boolean ok;
                if(overlap==1){
                    ok= offset < -10;
                }
                else{
                    ok = overlap <= -offset + MIN_OVERLAP_LENGTH;
                }
                if(ok) {
                    bestOverlap=overlap;
                    break;
                }
            }
            // When the exact match is under 6 bases, a near match replaces it only if it is more
            // than 5 bases longer and within the same cap.
            if(bestOverlap<6){
                for(int i=overlapsWithErrors.size-1; i >= 0; i--){
                    int overlap = overlapsWithErrors.values[i];
                    if(overlap>bestOverlap+5 && overlap <= -offset + MIN_OVERLAP_LENGTH){
                        bestOverlap = overlap;
                        break;
                    }
                }
            }
        }
        return bestOverlap;
    }

    /**
     * Example: budget 1 with two mismatches returns false at the second one; strings of unequal
     * length throw.
     */
    private static boolean differsWithin(String s1, String s2, int errorBudget) {
        if(s1.length()!=s2.length()) throw new IllegalArgumentException();
        for(int i=0; i<s1.length(); i++){
            char c1 = s1.charAt(i);
            char c2 = s2.charAt(i);
            if(c1 != c2){
                errorBudget--;
                if(errorBudget<0) return false;
            }
        }
        return true;
    }

    private static float coverageScore(Contig contig) {
        // Example: 600 bases give 3.0, and anything from 1000 bases up is capped at 5.
        float score = contig.getLength()/200f;
        if(score>5) score=5;
        return score;
    }

    /**
     * Counts reads in contig1 whose mate is in contig2 but not near the end their strand
     * indicates, plus reads whose mate sits in some third contig and whose predicted mate position
     * lies past the chosen end; unplaced mates are not counted.
     */
    private static int countCompatibleReads(AssemblyState state, Contig contig1, Contig contig2, boolean right, boolean reverseContig2, boolean requireFlanking){
        int reverseAdjacentCount = 0;
        for(int c1r =0; c1r<contig1.sequenceCount; c1r++){
            ContigRead r1 = contig1.sequences[c1r];
            int r2Index=r1.mateIndex;
            int strand1=r1.getSignedStrand();
            if(r2Index>=0) {
                ContigRead r2 = state.reads[r2Index];
                if(r2.contig==contig1) continue;
                if (r2.contig == contig2) {
                    int strand2 = r2.getSignedStrand();
                    if(reverseContig2) {
                        if (r2.getRightExtent() < strand2 * 3 && strand2 > 0) continue;
                    }
                    else{
                        if (r2.getLeftExtent() < -strand2 * 3 && strand2 < 0) continue;
                    }
                    reverseAdjacentCount++;
                } else if (r2.contig != null) {
                    // Example: strand 400 gives 200, and with requireFlanking a distance must be
                    // below contig2's length minus this value.
                    int offsetFromEnd = Math.abs(strand1)/2;
                    if(right && strand1>0){
                        // Example: 400-100-50 = 250; against a 1000-base contig2 it is counted,
                        // since 250 < 800.
                        int dist_from_other_end = strand1 - r1.getUngappedLength() - r1.getRightExtent();
                        if (dist_from_other_end > 0) {
                            if (!requireFlanking || dist_from_other_end < contig2.getLength() - offsetFromEnd)
                                reverseAdjacentCount++;
                        }
                    }
                    if(!right && strand1<0){
                        if(r1.getLeftExtent()<-strand1 - r1.getUngappedLength()) {
                            int leftExtentWithRespectTo3DprimeOfContigBeingDrawnFrom = -strand1 - r1.getUngappedLength() - r1.getLeftExtent();
                            if(leftExtentWithRespectTo3DprimeOfContigBeingDrawnFrom>0){
                                if(requireFlanking){
                                    if(leftExtentWithRespectTo3DprimeOfContigBeingDrawnFrom<contig2.getLength()-offsetFromEnd) {
                                        reverseAdjacentCount++;
                                    }
                                }
                                else {
                                    reverseAdjacentCount++;
                                }
                            }
                        }
                    }
                }
            }
        }
        return reverseAdjacentCount;
    }

    /**
     * Returns the single read whose end equals contig.maxEnd, null when several share it, and
     * throws when none does.
     */
    public static ContigRead findLeftEnd(Contig contig){
        ContigRead found =null;
        for(int i=0; i<contig.sequenceCount; i++){
            ContigRead r = contig.sequences[i];
            if(r.getEnd() == contig.maxEnd){
                if(found!=null) return null;
                found=r;
            }
        }
        if(found==null) throw new IllegalStateException();
        return found;
    }

    /**
     * Returns the single read starting at contig.minStart, null when several share it, and throws
     * when none does.
     */
    public static ContigRead findRightEnd(Contig contig){
        ContigRead found =null;
        for(int i=0; i<contig.sequenceCount; i++){
            ContigRead r = contig.sequences[i];
            if(r.getStart() == contig.minStart){
                if(found!=null) return null;
                found=r;
            }
        }
        if(found==null) throw new IllegalStateException();
        return found;
    }

    private static String contigSubstring(Contig contig, int start, int end) {
        StringBuilder builder = new StringBuilder(end - start);
        for(int i=start; i< end; i++){
            // Indices are shifted by the contig's start position within consensus, and each value
            // is taken as a char.
            int charCode = contig.consensus[i+contig.getStartPosition()];
            builder.append((char)charCode);
        }
        return builder.toString();
    }

    private static String readSubstring(AssemblyState state, ContigRead r1, int start, int endEx) {
        StringBuilder builder = new StringBuilder(endEx -start);
        byte[] sequence = state.scoreParams.getSequence(r1.sequenceIndex);
        for(int i=start; i< endEx; i++){
            // Positions outside the read become N rather than throwing, which keeps read flanks at
            // full length.
            if(i<0 || i>=sequence.length){
                builder.append('N');
            }
            else{
                builder.append((char)sequence[i]);
            }
        }
        return builder.toString();
    }

    /**
     * Remove all overlaps of less than 100.
     */
    public static boolean hasOverlaps(AssemblyState state) throws DocumentOperationException {
        // Runs removeOutliers on every contig with half its sequence count and a threshold of 100,
        // and returns true if any contig reported a change.
        int min_ok_overlap=100;
        boolean didAnything = false;
        for(Contig contigNow : state.contigs){
            boolean did = contigNow.removeOutliers(state, contigNow.sequenceCount / 2, min_ok_overlap, true, false, false);
            if(did) didAnything=true;
        }
        return didAnything;
    }

    /**
     * Same pass as hasOverlaps, but with a threshold of 0 and both trailing flags set.
     */
    public static boolean hasAnchoredOverlaps(AssemblyState state) throws DocumentOperationException {
        boolean didAnything = false;
        for(Contig contigNow : state.contigs){
            boolean did = contigNow.removeOutliers(state, contigNow.sequenceCount/2, 0, true, true, true);
            if(did) didAnything=true;
        }
        return didAnything;
    }

    /**
     * When a contig changes, i is stepped back, so the same index is processed again until
     * fillMissingSequences returns false there.
     */
    public static boolean removeOverlaps(AssemblyState state) throws DocumentOperationException {
        boolean didAnything = false;
        for(int i=0; i< state.contigs.size(); i++){
            Contig contigNow = state.contigs.get(i);
            boolean did = contigNow.fillMissingSequences(state);
            if(did) {
                didAnything = true;
                i--;
            }
        }
        return didAnything;
    }
}

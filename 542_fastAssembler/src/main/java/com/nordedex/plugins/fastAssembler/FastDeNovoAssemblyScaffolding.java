package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.common.ValueHolder;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.IntArrayList;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Map;

public class FastDeNovoAssemblyScaffolding {

    public static final boolean DEBUG = false;

    public static final int MIN_OVERLAP_LENGTH = 30;
    public static final float MIN_SCORE = 3.0f;
    public static final float FULL_SCORE = 1.0f;

    //given a segment, returns the blast result for joining its contig with the contig (or segment) of its mate
    //returns null if they don't overlap
    public static ContigBlastResult findOverlapResult(AssemblyState state, Segment segment, ResultCache cache) {
        if(!state.allowContainment && !state.allowOverhang) return null;
        if(segment.contig == null || segment.contig.isClosed()) return null;  //can't be linear overlap if circular
        if(segment.mateIndex < 0) return null;

        Segment segment2 = state.segments[segment.mateIndex];
        if(segment2.contig == null) {
            return computeSegmentOverlap(state, segment, segment2);
        }
        return alignContigsCached(state, segment.contig, segment2.contig, cache);
    }

    private static ContigBlastResult computeSegmentOverlap(AssemblyState state, Segment segment, Segment segment2) {
        if(segment.contig.length() < MIN_OVERLAP_LENGTH || segment2.length() < 2) return null;
        int initialOverhang = segment.getOverhang();    //from segment1 progressing towards segment2
        int slopReq;
        boolean reversed;
        if(initialOverhang > 0) {
            //positive, segment1 will extend off right of contig, segment2 may reverse
            if(segment.distanceToRight() > initialOverhang * 2) {
                //too much segment1 hanging off the existing contig, this is more a contained pair or containment
                return null;
            }
            // Predicted gap between the contig end and the mate: the pair span minus both segment
            // lengths and the part of the contig beyond segment1. A negative value means an
            // overlap.
            slopReq = initialOverhang - segment.length() - segment2.length() - segment.distanceToRight();
            reversed = segment2.direction > 0;
        } else {
            //negative, segment1 will extend off left of contig
            if(segment.distanceToLeft() > -initialOverhang * 2) {
                //too much segment1 will hang off the left of the contig, this is more a contained pair (segment2 contained in segment1 tail) or containment
                return null;
            }
            slopReq = -initialOverhang - segment.length() - segment2.length() - segment.distanceToLeft();
            reversed = segment2.direction < 0;  //if share same sense, then beginning of contig extending leftwards
        }

        String tail1 = contigTailBases(segment.contig, initialOverhang > 0);
        String lead2 = segmentLeadBases(state, segment2, segment2.direction < 0);

        // Reject predicted overlaps that are too large: more than 100 bases, more than half the
        // contig, or more than half the mate plus 20.
        if(slopReq < -100 || slopReq < -segment.contig.length() / 2 || slopReq < -segment2.length() / 2 - 20) {
            //too much overlap
            return null;
        }

        int overlapAmount = findBestOverlap(slopReq, tail1, lead2, 0);

        // A negative overlap means the pieces are placed with a gap, which only an overhang
        // setting permits.
        if(overlapAmount < 0 && !state.allowOverhang) return null;
        float score = overlapScore(overlapAmount);

        int relativePosition;
        if(initialOverhang > 0) {
            //positive hang from segment1, relativePosition is then how far along contig we have to go before next segment
            relativePosition = segment.contig.length() - overlapAmount;
        } else {
            //negative hang from segment1, so relativePosition has to anticipate how much of segment1 we are going to throw away
            relativePosition = -(segment2.length() - overlapAmount);
        }

        return new ContigBlastResult(score, relativePosition, reversed);
    }

    private static float overlapScore(int overlapAmount) {
        // Scores stay within MIN_SCORE - 1 and MIN_SCORE: an overlap of 50 or less subtracts
        // (overlap-50)/50000, e.g. 0 gives 2.999, and anything above 50 gives exactly MIN_SCORE.
        return MIN_SCORE + Math.min(0, Math.max(-1.0f, (overlapAmount-50)/50000f));
    }

    private enum RelativePosition {
        RightForward,
        RightReverse,
        LeftForward,
        LeftReverse
    }

    private static class OverlapPlan {
        RelativePosition position;
        int overlapLength;
        int midpoint;
        private int leftCount;
        private int rightCount;

        private OverlapPlan(RelativePosition position, int overlapLength, int midpoint, int leftCount, int rightCount) {
            this.position = position;
            this.overlapLength = overlapLength;
            this.midpoint = midpoint;
            this.leftCount = leftCount;
            this.rightCount = rightCount;
        }
    }

    /**
     * Votes on which of the four orientation cases the mate pairs between two contigs support, and
     * returns the median predicted gap for the winner. Returns null when no pair fits, or an empty
     * plan when a position was forced.
     */
    public static OverlapPlan planOverlap(AssemblyState state, FastDeNovoAssemblyContig contig1, FastDeNovoAssemblyContig contig2, RelativePosition forcePosition) {
        //look through all of the contig1 segments that touch contig2 to determine which of the 4 cases this is
        IntArrayList hits_ff = new IntArrayList(1);
        IntArrayList hits_rf = new IntArrayList(1);
        IntArrayList hits_fr = new IntArrayList(1);
        IntArrayList hits_rr = new IntArrayList(1);

        int segmentCount = 0;

        int candidateOverlap_ff = Integer.MAX_VALUE;
        int candidateOverhang_ff = 0;
        int candidateOverlap_rf = Integer.MAX_VALUE;
        int candidateOverhangf = 0;

        for(int k = 0; k < contig1.segmentCount; k++) {
            Segment segment = contig1.segments[k];
            int segment2Index = segment.mateIndex;
            int overhang1 = segment.getOverhang();
            if(segment2Index >= 0) {
                Segment segment2 = state.segments[segment2Index];
                int absOverhang = Math.abs(overhang1);
                // Pair span minus both segment lengths: the space left between the two segments,
                // negative when they would overlap.
                int overlapAmount = absOverhang - segment.length() - segment2.length();  //gap left between the two segments
                if(segment2.contig == contig2) {
                    //determine if it supports any of the 4 combinations of orientations
                    int overhang2 = segment2.getOverhang();

                    //don't accept any segments that share the same (approx) read position
                    if(contig1 == contig2 && ((overhang1 > 0 && segment.distanceToRight() > absOverhang*2) || (overhang1 < 0 && segment.distanceToLeft() > absOverhang*2) || (overhang2 > 0 && segment2.distanceToRight() > absOverhang*2) || (overhang1 < 0 && segment2.distanceToLeft() > absOverhang*2) ))
                        continue;

                    //check for segments that don't run in the same direction (and contigs are the same, hence circular)
                    if(contig1 == contig2 && ((overhang1 > 0 && overhang2 > 0) || (overhang1<= 0 && overhang2 <= 0)))
                        continue;

                    //don't accept contained segments
                    if(contig1 == contig2 && ((overhang1 > 0 && segment.start() <= segment2.end()) || (overhang1 < 0 && segment.end() >= segment2.start()) ))
                        continue;

                    segmentCount++;

                    // A forced position takes the first branch it matches, so every counted
                    // segment goes into that list whatever its own orientation.
                    if(forcePosition == RelativePosition.RightForward || (overhang1 > 0 && overhang2 <= 0)) { //RF
                        hits_rf.add(overlapAmount - segment.distanceToRight() - segment2.distanceToLeft());
                    } else if(forcePosition == RelativePosition.RightReverse || (overhang1 > 0 && overhang2 > 0)) {
                        hits_rr.add(overlapAmount - segment.distanceToRight() - segment2.distanceToRight());
                    } else if(forcePosition == RelativePosition.LeftForward || (overhang1 <= 0 && overhang2 > 0)) {
                        hits_fr.add(overlapAmount - segment.distanceToLeft() - segment2.distanceToRight());
                    } else if(forcePosition == RelativePosition.LeftReverse || (overhang1 <= 0 && overhang2 <= 0)) {
                        hits_ff.add(overlapAmount - segment.distanceToLeft() - segment2.distanceToLeft());
                    }
                }
                // Among mates landing in any other contig, keep the one closest to the tail,
                // ignoring slop of -20 or below, and note whether it points to contig2.
                if(segment2.contig != contig1) {
                    //check if next segment end beyond segment2 tail
                    if(overhang1 > 0) {
                        int slop = overlapAmount - segment.distanceToRight();
                        if(slop > -20 && slop < candidateOverlap_rf) {
                            candidateOverlap_rf = slop;
                            candidateOverhangf = segment2.contig == contig2 ? 1 : 0;
                        }
                    } else {
                        int slop = overlapAmount - segment.distanceToLeft();
                        if(slop > -20 && slop < candidateOverlap_ff) {
                            candidateOverlap_ff = slop;
                            candidateOverhang_ff = segment2.contig == contig2 ? 1 : 0;
                        }
                    }
                }
            }
        }
        if(segmentCount == 0) {
            if(forcePosition != null)
                return new OverlapPlan(null, -1, -1, -1, -1);
            return null;
        } else {
            //determine which case has the most segments
            RelativePosition position = RelativePosition.RightForward;
            IntArrayList bestHits = hits_rf;
            if(hits_rr.size > bestHits.size) {
                bestHits = hits_rr;
                position = RelativePosition.RightReverse;
            }
            if(hits_fr.size > bestHits.size){
                bestHits = hits_fr;
                position = RelativePosition.LeftForward;
            }
            if(hits_ff.size > bestHits.size){
                bestHits = hits_ff;
                position = RelativePosition.LeftReverse;
            }

            boolean right1 = position == RelativePosition.RightForward || position == RelativePosition.RightReverse;
            boolean right2 = position == RelativePosition.RightReverse || position == RelativePosition.LeftForward;
            // Example: 30 segments with 20 in the best case gives 30/6 = 5 > 20/5 = 4, so the plan
            // is rejected.
            if(segmentCount != bestHits.size && (segmentCount / 6) > bestHits.size/5) {
                return null;  //too many segments are unaccounted for, ie more than 20% of best count
            }

            //check if one of the segments conflicts with something before or after the tail that should be
            //being matched with the other contig
            int longDiscrepancyAllow = bestHits.size/3;
            int countDisagree1 = countSupportingHits(state, contig1, contig2, right1, right2, true);
            if(countDisagree1 > longDiscrepancyAllow)
                return null;

            int countDisagree2 = countSupportingHits(state, contig2, contig1, right2, right1, true);
            if(countDisagree2 > longDiscrepancyAllow)
                return null;

            int countLeft1 = countSupportingHits(state, contig1, contig2, right1, right2, false);
            int countLeft2 = countSupportingHits(state, contig2, contig1, right2, right1, false);

            //use midpoint to reduce risk of overfitting
            int[] vector = bestHits.elements;
            int size = bestHits.size;
            // Sorting reorders the list's backing array in place; only the first size entries hold
            // values.
            Arrays.sort(vector, 0, size);
            int midpoint;
            if(size % 2 == 0) {
                // Even count takes the mean of the two middle values, rounded toward zero by
                // integer division.
                midpoint = (vector[size/2-1] + vector[size/2]) / 2;
            } else {
                midpoint = vector[size/2];
            }

            return new OverlapPlan(position, size, midpoint, countLeft1, countLeft2);
        }
    }

    public static class ResultCache {
        /**
         * A cached null means the pair was tried and does not join; ValueHolder keeps that apart
         * from a missing entry.
         */
        private Map<ContigPair, ValueHolder<ContigBlastResult>> entries = Maps.newConcurrentMap();

        private void store(FastDeNovoAssemblyContig contig1, FastDeNovoAssemblyContig contig2, ContigBlastResult result) {
            entries.put(new ContigPair(contig1, contig2), new ValueHolder<ContigBlastResult>(result));
        }

        private ValueHolder<ContigBlastResult> lookup(FastDeNovoAssemblyContig contig1, FastDeNovoAssemblyContig contig2) {
            return entries.get(new ContigPair(contig1, contig2));
        }
    }

    private static class ContigPair {
        FastDeNovoAssemblyContig one, two;

        private ContigPair(FastDeNovoAssemblyContig one, FastDeNovoAssemblyContig two) {
            this.one = one;
            this.two = two;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ContigPair that = (ContigPair) o;

            // Identity comparison: a pair is keyed by the contig objects, in order, so (a,b) and
            // (b,a) are separate entries.
            return one == that.one && two == that.two;

        }

        @Override
        public int hashCode() {
            return 31 * one.hashCode() + two.hashCode();
        }
    }

    private static ContigBlastResult alignContigsCached(AssemblyState state, FastDeNovoAssemblyContig contig1, FastDeNovoAssemblyContig contig2, ResultCache cache) {
        if(contig1 == null || contig2 == null)
            return null;
        if(contig1.isClosed() || contig2.isClosed())
            return null;
        if(contig1.length() < MIN_OVERLAP_LENGTH)
            return null;
        if(contig2.length() < MIN_OVERLAP_LENGTH)
            return null;
        if(!state.allowSelfOverlap && contig1 == contig2)
            return null;

        ContigBlastResult result;
        if(cache != null) {
            ValueHolder<ContigBlastResult> cachedResult = cache.lookup(contig1, contig2);
            if (cachedResult != null) {
                return cachedResult.getValue();
            }
        }
        result = alignContigPair(state, contig1, contig2);
        if(cache != null)
            cache.store(contig1, contig2, result);
        return result;
    }

    private static ContigBlastResult alignContigPair(AssemblyState state, FastDeNovoAssemblyContig contig1, FastDeNovoAssemblyContig contig2) {

        OverlapPlan bestPlan = planOverlap(state, contig1, contig2, null);
        if(bestPlan == null)
            return null;
        if(DEBUG)
            GeneralUtilities.println(bestPlan.position.toString());

        boolean right1 = bestPlan.position == RelativePosition.RightForward || bestPlan.position == RelativePosition.RightReverse;
        boolean reversed = false;
        boolean skipScore = false;

        if(DEBUG) {
            ContigDebugUtilities.dump(contig1, "contig1", state);
            ContigDebugUtilities.dump(contig2, "contig2", state);
        }

        String tail1 = contigTailBases(contig1, right1);
        String lead2 = contigLeadBases(contig2, bestPlan.position == RelativePosition.RightForward || bestPlan.position == RelativePosition.LeftReverse);

        if(bestPlan.midpoint < -100 || bestPlan.midpoint < -contig1.length() / 2 || bestPlan.midpoint < -contig2.length() / 2) {
            //too much overlap
            return null;
        }
        int overlapAmount = findBestOverlap(bestPlan.midpoint, tail1, lead2, 0);

        if(overlapAmount < 0 && !state.allowOverhang) return null;

        int relativePosition;
        if(right1) {
            //positive hang from segment1, relativePosition is then how far along contig1 we have to go before we're
            //in the same relative position as contig2 would start
            relativePosition = contig1.length() - overlapAmount;
        } else {
            //negative hang from segment1, so relativePosition has to anticipate how much of contig1 we are going to throw away
            relativePosition = -(contig2.length() - overlapAmount);
        }

        reversed = bestPlan.position == RelativePosition.RightReverse || bestPlan.position == RelativePosition.LeftReverse;
        if(DEBUG) GeneralUtilities.println("pick overlap=" + overlapAmount + " relativePosition=" + relativePosition + " reverseContig2=" + reversed);

        // Base overlap is weighted by 10 so exact sequence agreement dominates the number of
        // supporting pairs; a gap counts against the score unweighted.
        float score = overlapAmount >= 0 ? 10*overlapAmount : overlapAmount;
        score += bestPlan.overlapLength;
        int unAccountedFor = Math.min(bestPlan.leftCount, bestPlan.rightCount);
        score -= 10 * unAccountedFor;
        // When penalties push the score below 10, it falls back to the unweighted sum so weak
        // joins are still ranked rather than dropped.
        if(score < 10) score = bestPlan.overlapLength - unAccountedFor + overlapAmount;
        score += 10;

        // Scores below MIN_SCORE are replaced by overlapScore, so a returned result is never
        // scored below MIN_SCORE - 1.
        if(score < MIN_SCORE)
            score = overlapScore(overlapAmount);

        if(skipScore) score = FULL_SCORE;

        return new ContigBlastResult(score, relativePosition, reversed);


    }

    //returns the first MIN_OVERLAP_LENGTH bases of the segment, or the reverse complement of its last ones
    private static String segmentLeadBases(AssemblyState state, Segment segment, boolean forward) {
        if(forward) {
            return segmentBases(state, segment, 0, MIN_OVERLAP_LENGTH);
        } else {
            // Negative start indexes on segments shorter than MIN_OVERLAP_LENGTH are padded with
            // 'N' by segmentBases.
            return SequenceUtilities.reverseComplement(segmentBases(state, segment, segment.length() - MIN_OVERLAP_LENGTH, segment.length())).toString();
        }
    }

    //returns the final MIN_OVERLAP_LENGTH bases of the segment, or the reverse complement of its first ones
    private static String segmentTailBases(AssemblyState state, Segment segment, boolean forward) {
        if(forward) {
            return segmentBases(state, segment, segment.length() - MIN_OVERLAP_LENGTH, segment.length());
        } else {
            return SequenceUtilities.reverseComplement(segmentBases(state, segment, 0, MIN_OVERLAP_LENGTH)).toString();
        }
    }

    //returns the first MIN_OVERLAP_LENGTH bases of the contig in ASCII, or the reverse complement of its last ones
    public static String contigLeadBases(FastDeNovoAssemblyContig contig, boolean forward) {
        if(forward) {
            return contigBases(contig, 0, MIN_OVERLAP_LENGTH);
        } else {
            // Contigs are assumed to be at least MIN_OVERLAP_LENGTH long; callers check this
            // before taking bases.
            return SequenceUtilities.reverseComplement(contigBases(contig, contig.length()-MIN_OVERLAP_LENGTH, contig.length())).toString();
        }
    }

    //returns the final MIN_OVERLAP_LENGTH bases of the contig in ASCII, or the reverse complement of its first ones
    public static String contigTailBases(FastDeNovoAssemblyContig contig, boolean forward) {
        if(forward) {
            return contigBases(contig, contig.length()-MIN_OVERLAP_LENGTH, contig.length());
        } else {
            return SequenceUtilities.reverseComplement(contigBases(contig, 0, MIN_OVERLAP_LENGTH)).toString();
        }
    }

    public static int findBestOverlap(int slopReq, String tail1, String lead2, int mismatchPercent) {
        // Default when no exact or near match is found: a positive slop becomes a negative overlap
        // (a gap), otherwise -1.
        int overlapAmount = slopReq > 0 ? -slopReq : -1;

        // With slop at or above MIN_OVERLAP_LENGTH - 3 the mates already imply a gap too wide for
        // the 30-base windows to bridge, so no matching is tried.
        if(slopReq >= MIN_OVERLAP_LENGTH - 3) {
            //too much slop
            return overlapAmount;
        }

        //collect the lengths of the tail suffixes that match the prefix of the lead
        IntArrayList hits = new IntArrayList(0);

        IntArrayList bigMiss = new IntArrayList(0);

        //slow way starting from shortest possible and storing all lengths that match
        for(int len = 1; len < MIN_OVERLAP_LENGTH; len++) {
            String tailSuffix = tail1.substring(tail1.length()-len);
            String leadPrefix = lead2.substring(0, len);
            if(tailSuffix.equals(leadPrefix))
                hits.add(len);
            else {
                if(len >= 6) {
                    // Allowed mismatches grow by one per 10 bases from length 6: length 6 allows
                    // 1, 16 allows 2, 26 allows 3.
                    int numAccept = (len-6) / 10 + 1;
                    if(mismatchPercent > 0)
                        numAccept = Math.min(numAccept, (100-mismatchPercent)*len/100);
                    if(matchesWithMismatches(tailSuffix, leadPrefix, numAccept))
                        bigMiss.add(len);
                }
            }
        }

        int minLength = MIN_OVERLAP_LENGTH;

        //figure out the longest length that is not outside the illegal zone before the beginning of the other contig
        for(int i = hits.size - 1; i >= 0; i--) {
            int candidate = hits.elements[i];
            // A one-base match is taken only when the mates predict more than 10 bases of overlap;
            // otherwise it is skipped as too likely to be chance.
            if(candidate == 1) {
                //for single bases, just make sure we are near the end
                if(slopReq < -10) {
                    overlapAmount = candidate;
                    break;
                }
                continue;
            }
            // A match may be at most MIN_OVERLAP_LENGTH longer than the overlap the mates predict;
            // longer candidates would place the other contig before its mates allow.
            if(candidate <= -slopReq + minLength) {
                //not in illegal range
                overlapAmount = candidate;
                break;
            }
        }
        // Matches with mismatches are considered only when no exact match of 6 or more was chosen,
        // and each must beat the current pick by more than 5 bases.
        if(overlapAmount < 6) {
            //no reasonable exact fit, look if we can pick a hole that is better than what we picked (only if large enough)
            for(int i = bigMiss.size - 1; i >= 0; i--) {
                //presumes sorted in ascending order
                int candidate = bigMiss.elements[i];
                if(candidate <= overlapAmount + 5)
                    continue;
                if(candidate <= -slopReq + minLength) {
                    //found a longer match with mismatches within the permitted slop
                    overlapAmount = candidate;
                    break;
                }
            }
        }

        return overlapAmount;
    }


    private static boolean matchesWithMismatches(String tailSuffix, String leadPrefix, int numAccept) {
        //brute force check that there are at most numAccept mismatches
        if(tailSuffix.length() != leadPrefix.length()) throw new IllegalArgumentException();
        int numAllow = numAccept;
        for(int i = 0; i < tailSuffix.length(); i++) {
            if(tailSuffix.charAt(i) != leadPrefix.charAt(i)) {
                numAllow--;
                if(numAllow < 0) {
                    return false;
                }
            }
        }
        return true;
    }

    private static float lengthWeight(FastDeNovoAssemblyContig contig) {
        float support = contig.length() / 200f;
        if(support > 5) support = 5;
        return support;
    }

    private static int countSupportingHits(AssemblyState state, FastDeNovoAssemblyContig contig1, FastDeNovoAssemblyContig contig2, boolean right1, boolean right2, boolean countBefore) {

        int countAgree = 0;

        for(int k = 0; k < contig1.segmentCount; k++) {
            Segment segment1 = contig1.segments[k];
            int segment2Index = segment1.mateIndex;
            int overhang1 = segment1.getOverhang();
            if(segment2Index >= 0) {
                Segment segment2 = state.segments[segment2Index];
                if(segment2.contig == contig1)
                    continue;  //same contig, could be duplication, don't count it here
                if(segment2.contig == contig2) {
                    //hits contig2

                    //allow short-cut if candidate segment heavily overlaps the overlap we found
                    int overhang2 = segment2.getOverhang();
                    // Mates sitting close to the end being joined lie in the overlap itself and
                    // are not counted.
                    if(right2 && segment2.distanceToRight() < overhang2 * 3 && overhang2 > 0)
                        continue;
                    if(!right2 && segment2.distanceToLeft() < -overhang2 * 3 && overhang2 < 0)
                        continue;

                    countAgree++;

                } else {
                    //doesn't hit contig2
                    if(segment2.contig == null) continue;  //way past end, don't count it as support
                    int discrepancyAllow = Math.abs(overhang1) / 2;
                    if(right1 && overhang1 > 0) {
                        //where does next segment start relative to tail
                        int headRelative1 = overhang1 - segment1.length() - segment1.distanceToRight();

                        // When counting before, a mate whose head would land past contig2 (less
                        // half the overhang) is not counted.
                        if(headRelative1 > 0 && (!countBefore || headRelative1 < contig2.length() - discrepancyAllow)) {
                            countAgree++;
                        }
                    }
                    if(!right1 && overhang1 < 0) {
                        if(segment1.distanceToLeft() < -overhang1 - segment1.length()) {
                            int headRelative1 = -overhang1 - segment1.length() - segment1.distanceToLeft();

                            if(headRelative1 > 0 && (!countBefore || headRelative1 < contig2.length() - discrepancyAllow)) {
                                countAgree++;
                            }
                        }
                    }
                }
            }
        }
        return countAgree;
    }

    public static Segment findRightmostSegment(FastDeNovoAssemblyContig contig) {
        Segment result = null;
        //find segment with largest end coord
        for(int k = 0; k < contig.segmentCount; k++) {
            Segment segment = contig.segments[k];
            // Returns null if several segments share the end coordinate, since no single rightmost
            // one exists; throws if none reach maxEnd.
            if(segment.end() == contig.maxEnd) {
                if(result == null)
                    result = segment;
                else
                    return null; //more than one matches
            }
        }
        if(result == null)
            throw new IllegalStateException();
        return result;
    }

    public static Segment findLeftmostSegment(FastDeNovoAssemblyContig contig) {
        Segment result = null;
        //find segment with smallest start coord
        for(int k = 0; k < contig.segmentCount; k++) {
            Segment segment = contig.segments[k];
            if(segment.start() == contig.minStart) {
                if(result == null)
                    result = segment;
                else
                    return null; //more than one matches
            }
        }
        if(result == null)
            throw new IllegalStateException();
        return result;
    }

    private static String contigBases(FastDeNovoAssemblyContig contig, int offset1, int offset2) {
        StringBuilder sb = new StringBuilder(offset2 - offset1);
        for(int i = offset1; i < offset2; i++) {
            sb.append((char)contig.bases[i+contig.offset()]);
        }
        return sb.toString();
    }

    private static String segmentBases(AssemblyState state, Segment segment, int offset1, int offset2) {
        StringBuilder sb = new StringBuilder(offset2 - offset1);
        byte[] data = state.blast.getSequenceBytes(segment.sequenceId);
        for(int i = offset1; i < offset2; i++) {
            if(i < 0 || i >= data.length) {
                sb.append('N');
            } else {
                sb.append((char)data[i]);
            }
        }
        return sb.toString();
    }

    public static boolean joinAllContigs(AssemblyState state) throws DocumentOperationException {
        boolean modified = false;
        for (int i = 0; i < state.contigs.size(); i++) {
            FastDeNovoAssemblyContig contig = state.contigs.get(i);
            if(contig.extendRight(state, contig.segmentCount / 2, 0, true, true, true)) {
                modified = true;
                // Stepping back revisits the slot where removeContig moved the last contig.
                if(contig.segmentCount == 0) i--; //backup to same index if we deleted the contig
            }
        }
        return modified;
    }

    public static boolean extendAllContigs(AssemblyState state) throws DocumentOperationException {
        boolean modified = false;
        for (int i = 0; i < state.contigs.size(); i++) {
            FastDeNovoAssemblyContig contig = state.contigs.get(i);
            if(contig.extendLeft(state)) {
                modified = true;
                // Any change steps back so the same index is tried again, either the same contig
                // extended once more or the one moved into the slot.
                i--; //backup to same index if we deleted the contig
            }
        }
        return modified;
    }
}

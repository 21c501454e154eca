package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.common.B;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.aw;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Map;

/**
 * Scaffolding for Fast De Novo Assembly
 */
public class FastDeNovoAssemblyScaffolding {

    public static final boolean DEBUG = false;
    public static final int MIN_OVERLAP = 30;
    public static final float MIN_SCORE = 3;
    public static final float SCORE_STEP = 1;

    /**
     * Cache of contig pair results, so that a pair which has already been checked is not computed again.
     * A concurrent map is used so that the cache can be shared between threads.
     */
    public static class ResultCache {
        /**
         * Entries are wrapped in B so a null result can be cached and told apart from a miss,
         * because lookup returning null means the pair is not cached.
         */
        private Map<ContigPairKey, B<ContigBlastResult>> cache = Maps.newConcurrentMap();

        private void store(FastDeNovoAssemblyContig contig1, FastDeNovoAssemblyContig contig2, ContigBlastResult result) {
            cache.put(new ContigPairKey(contig1, contig2), new B<ContigBlastResult>(result));
        }
        /**
         *
         * @param contig1 contig for which to search cache, must not be null
         * @param contig2 contig for which to search cache, must not be null
         * @return cached blast result, or null if there is no blast result which has been cached
         */
        private B<ContigBlastResult> lookup(FastDeNovoAssemblyContig contig1, FastDeNovoAssemblyContig contig2){
            return cache.get(new ContigPairKey(contig1, contig2));
        }

    }

    private static class ContigPairKey{
        FastDeNovoAssemblyContig a, b;

        private ContigPairKey(FastDeNovoAssemblyContig a, FastDeNovoAssemblyContig b) {
            this.a = a;
            this.b = b;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ContigPairKey that = (ContigPairKey) o;

            // Compares contigs by identity, matching the identity-based equality. The key is
            // ordered, so (a,b) and (b,a) are cached separately.
            return a == that.a && b == that.b;
        }

        @Override
        public int hashCode() {
            return 31*a.hashCode()+b.hashCode();
        }
    }

    /**
     * scaffold pairs of contigs
     *
     * @param assembly  the current assembly
     * @param node      node in an enabled contig whose paired node is used to find a neighbouring contig
     * @param resultCache the result cache to use, or null
     * @return a result, or null if none found
     */
    public static ContigBlastResult findScaffoldResult(ScaffoldAssembly assembly, AssemblyRead node, ResultCache resultCache) {

        if (!assembly.allowContained && !assembly.allowShortOverlap) {
            return null;
        }

        if (node.contig == null || node.contig.isDisabled()) {
            return null; // only sequences in an enabled contig
        }

        if (node.pairedIndex < 0) {
            return null; // pairing must be available
        }

        AssemblyRead pairNode = assembly.alignments[node.pairedIndex];
        if (pairNode.contig == null) {
            return findEndOverlap(assembly, node, pairNode); // paired node is not in a contig yet
        }

        // Both reads are already placed, so the answer depends only on the contig pair and can be
        // cached.
        return cachedContigResult(assembly, node.contig, pairNode.contig, resultCache);
    }

    private static ContigBlastResult findEndOverlap(ScaffoldAssembly assembly, AssemblyRead node, AssemblyRead pairNode) {

        if (node.contig.length() < MIN_OVERLAP) {
            return null; // can't use short contigs
        }
        if (pairNode.length() < 2) {
            return null; // no point looking for end overlap
        }

        boolean reverseContig2;
        int distance = node.pairedDistance();

        int realDistance;
        if (distance > 0) {
            // If the node is further from the contig end than twice the pair distance, the pair
            // cannot reach past that end.
            if (node.rightGap() > distance * 2) {
                return null; // too close to end
            }
            // Gap left between the contig end and the pair once both read lengths and the node's
            // remaining distance to the contig end are taken off. A negative value means the two
            // ends are expected to overlap.
            realDistance = distance - node.length() - pairNode.length() - node.rightGap();
            reverseContig2 = pairNode.direction > 0;
        } else {
            if (node.leftGap() > -distance * 2) {
                return null; // too close to end
            }
            realDistance = -distance - node.length() - pairNode.length() - node.leftGap();
            reverseContig2 = pairNode.direction < 0;
        }

        String e1 = rightEndString(node.contig, distance > 0);
        String e2 = seedString(assembly, pairNode, pairNode.direction < 0);

        // avoid really long overlaps
        if (realDistance < -100 || realDistance < -(node.contig.length() / 2) || realDistance < -(pairNode.length() / 2) - 20) {
            return null;
        }

        int overlap = findBestOverlap(realDistance, e1, e2, 0);
        if (overlap < 0 && !assembly.allowShortOverlap) {
            return null;
        }

        // A positive minAcceptedOverlap is a hard floor that applies even when short overlaps are
        // otherwise allowed.
        if (assembly.minAcceptedOverlap > 0 && overlap < assembly.minAcceptedOverlap) {
            return null; // this is a constraint
        }

        float score = overlapToScore(overlap);

        // The offset of the paired read relative to the contig start. It lies to the right when
        // the pair points forward and to the left otherwise.
        int relativePos = distance > 0 ? node.contig.length() - overlap : -(pairNode.length() - overlap);

        return new ContigBlastResult(score, relativePos, reverseContig2);
    }

    private static float overlapToScore(int overlap) {
        // The adjustment is clamped between -1 and 0, so the score always lies in [2, 3]. Any
        // overlap of 50 or more gives exactly MIN_SCORE, while a negative overlap gives slightly
        // less.
        return MIN_SCORE + Math.min(0, Math.max(-1, (overlap - 50) / 50000f));
    }

    private static String seedString(ScaffoldAssembly s, AssemblyRead read, boolean right) {

        if (right) {
            return readSubstring(s, read, 0, MIN_OVERLAP);
        }
        // The read is shorter than MIN_OVERLAP or out of range, so readSubstring pads with 'N'
        // instead of failing.
        return SequenceUtilities.reverseComplement(readSubstring(s, read, read.length() - MIN_OVERLAP, read.length())).toString();
    }

    private static String revSeedString(ScaffoldAssembly s, AssemblyRead read, boolean left) {

        if (left) {
            return readSubstring(s, read, read.length() - MIN_OVERLAP, read.length());
        }
        return SequenceUtilities.reverseComplement(readSubstring(s, read, 0, MIN_OVERLAP)).toString();
    }

    public static String leftEndString(FastDeNovoAssemblyContig contig, boolean forward) {
        return leftEndString(contig, forward, MIN_OVERLAP);
    }

    public static String leftEndString(FastDeNovoAssemblyContig contig, boolean forward, int minOverlap) {
        if (forward) {
            return contigSubstring(contig, 0, minOverlap);
        } else {
            return SequenceUtilities.reverseComplement(contigSubstring(contig, contig.length() - minOverlap, contig.length())).toString();
        }
    }

    public static String rightEndString(FastDeNovoAssemblyContig contig, boolean forward) {
        return rightEndString(contig, forward, MIN_OVERLAP);
    }


    /**
     * extract substring of right end of contig
     *
     * @param contig   the contig
     * @param forward  get forward string (false => reverse)
     * @param minOverlap amount to extract
     * @return the string
     */
    public static String rightEndString(FastDeNovoAssemblyContig contig, boolean forward, int minOverlap) {
        if (forward) {
            return contigSubstring(contig, contig.length() - minOverlap, contig.length());
        } else {
            return SequenceUtilities.reverseComplement(contigSubstring(contig, 0, minOverlap)).toString();
        }
    }

    /**
     * find best overlap between two strings
     *
     * @param distance        expected distance between the strings, or null if unknown
     * @param s1              string with matching end
     * @param s2              string with matching beginning
     * @param minPercentLow   minimum identity percentage limiting the allowed mismatches, or 0 for none
     * @return best overlap length, or a negative value if no overlap is found
     */
    public static int findBestOverlap(Integer distance, String s1, String s2, final int minPercentLow) {
        // Without a positive expected distance the starting result is -1; with one it is minus
        // that distance, so a gap of 40 starts as -40, meaning no overlap and a known gap.
        int overlap = distance != null && distance > 0 ? -distance : -1;

        // a so-so overlap can only be chosen if it is clearly better than the best perfect overlap

        if (distance != null && distance >= MIN_OVERLAP - 3) {
            return overlap;
        }

        aw perfectScores = new aw(0);
        aw noMismatchScores = new aw(0);

        // Tries every overlap length from 1 up to one less than the shorter string, matching the
        // end of s1 against the start of s2. Two 30-character strings give lengths 1 to 29, so a
        // full-length overlap is never tested.
        for (int i = 1; i < Math.min(s1.length(), s2.length()); i++) {
            // todo could be optimised by calculating only remaining letters
            CharSequence sub1 = CharSequenceUtilities.subSequence(s1, s1.length() - i, s1.length());
            CharSequence sub2 = CharSequenceUtilities.subSequence(s2, 0, i);

            if (CharSequenceUtilities.equals(sub1, sub2)) {
                perfectScores.c(i);
            } else if (i >= 6) {
                // allow one mismatch per so many bases
                int maxMismatches = 1 + (i - 6) / 10;

                // limit mismatches by the minimum identity percentage
                if (minPercentLow > 0) {
                    // With minPercentLow of 90 and a length of 20, this caps the mismatches at 20
                    // * 10 / 100 = 2.
                    maxMismatches = Math.min(maxMismatches, i * (100 - minPercentLow) / 100);
                }

                if (withinMismatches(sub1, sub2, maxMismatches)) {
                    noMismatchScores.c(i);
                }
            }

        }

        // Lengths are recorded in increasing order, so walking backwards tries the longest perfect
        // overlap first.
        for (int i = perfectScores.b - 1; i >= 0; i--) {
            int score = perfectScores.a[i];
            boolean accept;
            if (distance == null) {
                accept = true;
            } else if (score == 1) {
                // A one-base overlap is accepted only when pairing predicts an overlap of more
                // than 10 bases. Otherwise a single matching letter would almost always be
                // accepted by chance.
                accept = distance < -10;
            } else {
                // A longer overlap must not exceed the predicted overlap (-distance) by more than
                // MIN_OVERLAP bases.
                accept = score <= -distance + MIN_OVERLAP;
            }
            if (accept) {
                overlap = score;
                break;
            }
        }

        // Near-matches are considered only when no perfect overlap of 6 or more was found. They
        // must also beat that result by more than 5 bases.
        if (overlap < 6) {
            for (int i = noMismatchScores.b - 1; i >= 0; i--) {
                int score = noMismatchScores.a[i];
                if (score > overlap + 5 && (distance == null || score <= -distance + MIN_OVERLAP)) {
                    return score;
                }
            }
        }

        return overlap;
    }

    private static boolean withinMismatches(CharSequence s1, CharSequence s2, int n) {
        if (s1.length() != s2.length()) {
            throw new IllegalArgumentException();
        }

        for (int i = 0; i < s1.length(); i++) {
            if (s1.charAt(i) != s2.charAt(i)) {
                n--;
                if (n < 0) {
                    return false;
                }
            }
        }
        return true;
    }

    private static float maxRepeatScore(FastDeNovoAssemblyContig contig) {
        float max = contig.length() / 200f;
        if (max > 5) {
            max = 5;
        }
        return max;
    }


    private static class OverlapPlacement {
        RelativePosition position;
        int count;
        int median;
        private int scoreA;
        private int scoreB;

        private OverlapPlacement(RelativePosition position, int count, int median, int scoreA, int scoreB) {
            this.position = position;
            this.count = count;
            this.median = median;
            this.scoreA = scoreA;
            this.scoreB = scoreB;
        }
    }

    public static boolean extendAllContigs(ScaffoldAssembly assembly) throws DocumentOperationException {
        boolean ok = false;

        for (int j = 0; j < assembly.contigs.size(); j++) {
            FastDeNovoAssemblyContig contig1 = assembly.contigs.get(j);

            // The contig is emptied when it is absorbed. The index is stepped back to revisit the
            // slot, because removeContig moves the last contig into it.
            if (contig1.extend(assembly, contig1.nodeCount / 2, 0, true, true, true)) {
                ok = true;
                if (contig1.nodeCount == 0) {
                    j--; // will move backward since contig1 was removed
                }
            }
        }

        return ok;
    }

    public static boolean mergeAllContigs(ScaffoldAssembly assembly) throws DocumentOperationException {
        boolean ok = false;

        for (int j = 0; j < assembly.contigs.size(); j++) {
            FastDeNovoAssemblyContig contig1 = assembly.contigs.get(j);

            if (contig1.merge(assembly)) {
                ok = true;
                // A successful merge is assumed to remove contig1, so the same index is examined
                // again.
                j--; // will move backward since contig1 was removed
            }
        }

        return ok;
    }

    private static int countSupportingHits(ScaffoldAssembly assembly, FastDeNovoAssemblyContig contig, FastDeNovoAssemblyContig otherContig, boolean rightEnd, boolean reverse, boolean hitConflicting) {
        int hits = 0;
        nextnode:
        for (int j = 0; j < contig.nodeCount; j++) {
            AssemblyRead node = contig.nodes[j];

            int pairedIndex = node.pairedIndex;
            int distance = node.pairedDistance();

            if (pairedIndex >= 0) {

                AssemblyRead otherNode = assembly.alignments[pairedIndex];

                // Only pairs that span two different contigs give evidence about how those contigs
                // are placed.
                if (otherNode.contig == contig) {
                    // pairs within the same contig are not counted
                    continue nextnode;
                }

                if (otherNode.contig == otherContig) {

                    int offset2 = otherNode.pairedDistance();

                    // Pairs whose mate lies too far from the relevant end of the other contig are
                    // skipped, because they cannot support a join at that end.
                    if (reverse && otherNode.rightGap() < offset2 * 3 && offset2 > 0) {
                        continue nextnode;
                    }
                    if (!reverse && otherNode.leftGap() < -offset2 * 3 && offset2 < 0) {
                        continue nextnode;
                    }

                    hits++;
                    continue nextnode;
                }

                if (otherNode.contig == null) {
                    // paired node is not in any contig
                    continue nextnode;
                }

                // When hitConflicting is true, a mate placed elsewhere counts against the join
                // only if its expected position would fall inside otherContig. The cut-off uses
                // half the pair distance as the tolerance.
                int absIdealDistance = Math.abs(distance) / 2;

                if (rightEnd && distance > 0) {
                    int misplacement2 = distance - node.length() - node.rightGap();
                    if (misplacement2 > 0) {
                        if (!hitConflicting || misplacement2 < otherContig.length() - absIdealDistance) {
                            hits++;
                        }
                    }
                }
                if (!rightEnd && distance < 0 && node.leftGap() < -distance - node.length()) {
                    int misplacement2 = -distance - node.length() - node.leftGap();
                    if (misplacement2 > 0) {
                        if (!hitConflicting || misplacement2 < otherContig.length() - absIdealDistance) {
                            hits++;
                        }
                    }
                }
            }
        }

        return hits;
    }

    private enum RelativePosition {
        RightForward, RightReverse, LeftForward, LeftReverse
    }

    /**
     * find consensus overlap
     *
     * @param assembly     the assembly
     * @param contig       contig placed
     * @param otherContig  contig not placed
     * @param expectedRelativePosition expected position, or null if none
     * @return placement of otherContig relative to contig, or null if the pairs don't support one
     */
    public static OverlapPlacement placeContigs(ScaffoldAssembly assembly, FastDeNovoAssemblyContig contig, FastDeNovoAssemblyContig otherContig, RelativePosition expectedRelativePosition) {

        aw rightForwardScores = new aw(1);
        aw rightReverseScores = new aw(1);
        aw leftForwardScores = new aw(1);
        aw leftReverseScores = new aw(1);
        int pairCount = 0;

        int minRightConflict = Integer.MAX_VALUE;
        boolean rightConflictNew = false; // pairing with other node

        int minLeftConflict = Integer.MAX_VALUE;
        boolean leftConflictNew = false; // pairing with other node

        nextnode:
        for (int j = 0; j < contig.nodeCount; j++) {

            AssemblyRead node = contig.nodes[j];

            int pairedIndex = node.pairedIndex;
            int distance = node.pairedDistance();

            if (pairedIndex >= 0) {

                AssemblyRead otherNode = assembly.alignments[pairedIndex];

                int absIdealDistance = Math.abs(distance);
                // The insert size left over after both reads, before the gaps to the contig ends
                // are subtracted. The recorded value is the predicted overlap (negative) or gap.
                int misplacement = absIdealDistance - node.length() - otherNode.length();

                if (otherNode.contig == otherContig) {

                    int offset2 = otherNode.pairedDistance();

                    // if same contig check intra-contig cases don't wrap
                    if (contig == otherContig && (distance > 0 && node.rightGap() > absIdealDistance * 2 ||
                            distance < 0 && node.leftGap() > absIdealDistance * 2 ||
                            offset2 > 0 && otherNode.rightGap() > absIdealDistance * 2 ||
                            distance < 0 && otherNode.leftGap() > absIdealDistance * 2)) {
                        continue nextnode;
                    }

                    // When the two contigs are the same one, both mates must point in opposite
                    // directions. Otherwise the pair describes a wrap rather than a real
                    // placement.
                    if (contig == otherContig && (distance > 0 && offset2 > 0 || distance <= 0 && offset2 <= 0)) {
                        continue nextnode; // within the same contig the pair must point in opposite directions
                    }
                    if (contig == otherContig && (distance > 0 && node.start() <= otherNode.end() || distance < 0 && node.end() >= otherNode.start())) {
                        continue nextnode; // don't allow intra contig overlap
                    }

                    pairCount++;

                    // the expected position takes all pairs, otherwise the pair orientation decides
                    if (expectedRelativePosition == RelativePosition.RightForward || (distance > 0 && offset2 <= 0)) {
                        rightForwardScores.c(misplacement - node.rightGap() - otherNode.leftGap());
                    } else if (expectedRelativePosition == RelativePosition.RightReverse || (distance > 0 && offset2 > 0)) {
                        rightReverseScores.c(misplacement - node.rightGap() - otherNode.rightGap());
                    } else if (expectedRelativePosition == RelativePosition.LeftForward || (distance <= 0 && offset2 > 0)) {
                        leftForwardScores.c(misplacement - node.leftGap() - otherNode.rightGap());
                    } else if (expectedRelativePosition == RelativePosition.LeftReverse || (distance <= 0 && offset2 <= 0)) {
                        leftReverseScores.c(misplacement - node.leftGap() - otherNode.leftGap());
                    }
                }

                if (otherNode.contig != contig) {
                    // this is conflicting support as node not in fixed contig
                    if (distance > 0) {
                        // right
                        int rightConflict2 = misplacement - node.rightGap();
                        if (rightConflict2 > -20) {
                            if (rightConflict2 < minRightConflict) {
                                minRightConflict = rightConflict2;
                                rightConflictNew = otherNode.contig == otherContig;
                            }
                        }
                    } else {
                        int leftConflict2 = misplacement - node.leftGap();
                        if (leftConflict2 > -20) {
                            if (leftConflict2 < minLeftConflict) {
                                minLeftConflict = leftConflict2;
                                leftConflictNew = otherNode.contig == otherContig;
                            }
                        }
                    }
                }
            }
        }

        // When an expected position was requested but no pairs support it, a placeholder with a
        // null position and counts of -1 is returned instead of null.
        if (pairCount == 0) {
            if (expectedRelativePosition == null) {
                return null;
            }
            return new OverlapPlacement(null, -1, -1, -1, -1);
        }

        aw bestFit = rightForwardScores;
        RelativePosition relativePosition = RelativePosition.RightForward;

        // Ties keep the earlier bucket, so RightForward wins equal counts, followed by
        // RightReverse and LeftForward.
        if (rightReverseScores.b > bestFit.b) {
            bestFit = rightReverseScores;
            relativePosition = RelativePosition.RightReverse;
        }

        if (leftForwardScores.b > bestFit.b) {
            bestFit = leftForwardScores;
            relativePosition = RelativePosition.LeftForward;
        }

        if (leftReverseScores.b > bestFit.b) {
            bestFit = leftReverseScores;
            relativePosition = RelativePosition.LeftReverse;
        }

        int fitCount = bestFit.b;

        boolean rightEnd = relativePosition == RelativePosition.RightForward || relativePosition == RelativePosition.RightReverse;
        boolean otherRightEnd = relativePosition == RelativePosition.RightReverse || relativePosition == RelativePosition.LeftForward;

        // now check overall fit

        if (pairCount != fitCount && pairCount / 6 > fitCount / 5) {
            return null; // too many pairs disagree with the best fit
        }

        int medianScore;
        int[] scores = bestFit.a;
        int c = bestFit.b;

        // At most a third of the agreeing pairs may come from conflicting pairs on either contig.
        // The check runs in both directions.
        int conflicts = c / 3; // too many bad conflicts
        if (countSupportingHits(assembly, contig, otherContig, rightEnd, otherRightEnd, true) > conflicts) {
            return null;
        }

        if (countSupportingHits(assembly, otherContig, contig, otherRightEnd, rightEnd, true) > conflicts) {
            return null;
        }

        int scoreA = countSupportingHits(assembly, contig, otherContig, rightEnd, otherRightEnd, false);
        int scoreB = countSupportingHits(assembly, otherContig, contig, otherRightEnd, rightEnd, false);

        Arrays.sort(scores, 0, c);
        // For an even count the median is the truncated mean of the two middle scores, so -3 and
        // -2 give -2.
        medianScore = c % 2 == 0 ? (scores[c / 2 - 1] + scores[c / 2]) / 2 : scores[c / 2];

        return new OverlapPlacement(relativePosition, c, medianScore, scoreA, scoreB);
    }


    /**
     * Get the result from the cache if present, otherwise compute it and store it in the cache.
     * @param assembly assembly to which contigs belong
     * @param contig1 the first contig
     * @param contig2 the second contig
     * @param resultCache the result cache to use, or null
     * @return blast results or null if none
     */
    private static ContigBlastResult cachedContigResult(ScaffoldAssembly assembly, FastDeNovoAssemblyContig contig1, FastDeNovoAssemblyContig contig2, final ResultCache resultCache) {

        if (contig1 == null || contig2 == null) {
            return null;
        }
        if (contig1.isDisabled() || contig2.isDisabled()) {
            return null; // disabled
        }
        if (contig1.length() < MIN_OVERLAP) {
            return null; // contig1 not long enough
        }
        if (contig2.length() < MIN_OVERLAP) {
            return null; // contig2 not long enough
        }
        if (!assembly.allowSameContig && contig1 == contig2) {
            return null; // not allowed self overlaps
        }

        if (resultCache == null) {
            return computeContigResult(assembly, contig1, contig2);
        }

        B<ContigBlastResult> cachedResult = resultCache.lookup(contig1, contig2);

        if (cachedResult != null) {
            return cachedResult.a();
        }

        ContigBlastResult result = computeContigResult(assembly, contig1, contig2);

        // This check always passes, because a null cache already returned above.
        if (resultCache != null) {
            resultCache.store(contig1, contig2, result);
        }

        return result;
    }


    private static ContigBlastResult computeContigResult(ScaffoldAssembly assembly, FastDeNovoAssemblyContig contig1, FastDeNovoAssemblyContig contig2) {

        OverlapPlacement placement = placeContigs(assembly, contig1, contig2, null);

        if (placement == null) {
            return null; // default rejection
        }

        if (DEBUG) {
            GeneralUtilities.println(placement.position.toString(), new Object[0]);
        }

        boolean rightEnd = placement.position == RelativePosition.RightForward || placement.position == RelativePosition.RightReverse;

        boolean acceptAll = false;

        if (DEBUG) {
            ContigPolisher.printContig(contig1, "contig1", assembly);
            ContigPolisher.printContig(contig2, "contig2", assembly);
        }

        String e1 = rightEndString(contig1, rightEnd);
        String e2 = leftEndString(contig2, placement.position == RelativePosition.RightForward || placement.position == RelativePosition.LeftReverse);

        // avoid really long overlaps
        if (placement.median < -100 || placement.median < -(contig1.length() / 2) || placement.median < -(contig2.length() / 2)) {
            return null;
        }

        int overlap = findBestOverlap(placement.median, e1, e2, 0);
        if (overlap < 0 && !assembly.allowShortOverlap) {
            return null;
        }

        int relativePositionToContig1 = rightEnd ? contig1.length() - overlap : -(contig2.length() - overlap);

        boolean reverseContig2 = placement.position == RelativePosition.RightReverse || placement.position == RelativePosition.LeftReverse;

        if (DEBUG) {
            GeneralUtilities.println("pick overlap=" + overlap + " relativePosition=" + relativePositionToContig1 + " reverseContig2=" + reverseContig2, new Object[0]);
        }

        // The overlap length weighs ten times the pair count. A negative overlap, meaning no
        // sequence match, contributes its own small negative value.
        float score = overlap >= 0 ? 10 * overlap : overlap;
        score += placement.count;

        int c = Math.min(placement.scoreA, placement.scoreB);

        score -= 10 * c;
        // When conflicts pull the score under 10, it is rebuilt from count minus conflicts plus
        // overlap.
        if (score < 10) {
            score = placement.count - c + overlap;
        }

        score += 10;

        // The final score never drops below the range from overlapToScore.
        if (score < MIN_SCORE) {
            score = overlapToScore(overlap); // fall back to a score based on the overlap only
        }

        if (acceptAll) {
            score = SCORE_STEP;
        }

        return new ContigBlastResult(score, relativePositionToContig1, reverseContig2);
    }

    public static AssemblyRead findLeftmostEnd(FastDeNovoAssemblyContig contig) {
        AssemblyRead leftEnd = null;

        for (int i = 0; i < contig.nodeCount; i++) {
            AssemblyRead node = contig.nodes[i];
            // The name says left, but the search matches node.end() against contig.end. Two nodes
            // sharing that end return null, and no matching node means the contig bounds are
            // inconsistent.
            if (node.end() == contig.end) {
                if (leftEnd != null) {
                    return null; // two candidate ends - not clear where contig should start, giving up
                }
                leftEnd = node;
            }
        }
        if (leftEnd == null) {
            throw new IllegalStateException();
        }

        return leftEnd;
    }

    public static AssemblyRead findRightmostEnd(FastDeNovoAssemblyContig contig) {
        AssemblyRead rightEnd = null;

        for (int i = 0; i < contig.nodeCount; i++) {
            AssemblyRead node = contig.nodes[i];
            if (node.start() == contig.start) {
                if (rightEnd != null) {
                    return null; // two candidate ends - giving up
                }
                rightEnd = node;
            }
        }
        if (rightEnd == null) {
            throw new IllegalStateException();
        }

        return rightEnd;
    }

    private static String contigSubstring(FastDeNovoAssemblyContig contig, int from, int to) {
        StringBuilder subSeq = new StringBuilder(to - from);

        for (int i0 = from; i0 < to; i0++) {
            // Consensus indexes are shifted by the contig offset, so from/to are relative to the
            // contig.
            subSeq.append((char) contig.consensus[i0 + contig.offset()]);
        }
        return subSeq.toString();
    }

    private static String readSubstring(ScaffoldAssembly s, AssemblyRead read, int from, int to) {
        StringBuilder subSeq = new StringBuilder(to - from);

        byte[] seq = s.blast.c(read.sequenceIndex);
        for (int i0 = from; i0 < to; i0++) {
            // Positions outside the read are returned as 'N', so callers may request MIN_OVERLAP
            // bases from shorter reads.
            if (i0 < 0 || i0 >= seq.length) {
                subSeq.append('N');
            } else {
                subSeq.append((char) seq[i0]);
            }
        }
        return subSeq.toString();
    }
}

/*
 * Builds and maintains one de novo assembly contig: a set of reads, each placed at a gapped column
 * offset with its own gap list and orientation, plus a majority consensus over their span. Single
 * reads join through addSequence and whole contigs through addContig. Both use a pairwise hit
 * between a read already here and the incoming one, check the overhanging part against the
 * consensus with acceptableMatch, and return early in test mode. On commit they insert padding
 * gaps into every member via addPaddedGaps, shift or copy consensus columns, widen the column
 * bounds and re-evaluate the consensus over the touched range. Consensus column p is stored at
 * index p minus minConsensusPosition, and ensureConsensusArrayCapacity is called before writes so
 * the array covers the bounds.
 */
package com.nordedex.plugins.alignment.assembly.fast;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

class FastDeNovoAssemblyContig {

    int contigNumber;

    /**
     * Count of filled slots at the start of sequencesInContig; the array can have spare capacity
     * past it, so every loop stops here rather than at the array length.
     */
    int numberOfSequences = 0;

    /**
     * Reads of the contig in the order they joined; addContig appends the other contig's reads
     * after these.
     */
    FastDeNovoAssemblyContigSequence[] sequencesInContig;
    boolean isCircular;

    /**
     * Leftmost contig column covered by any read, inclusive; the extreme starting value lets the
     * first Math.min take the first read's left end, and positions may be negative, which is why
     * the consensus is addressed relative to minConsensusPosition.
     */
    int minLeftHandPosition = Integer.MAX_VALUE;

    /**
     * Rightmost covered column, inclusive, starting low for the same reason.
     */
    int maxRightHandPosition = Integer.MIN_VALUE;

    /**
     * Upper limit on the read array length that ensureCapacity will allocate.
     */
    private final int maxContigSize;

    /**
     * Copies the given reads in order and widens the bounds over each one's current placement, so
     * the reads must already carry positions and gaps; with no reads the bounds keep their
     * sentinel values.
     */
    FastDeNovoAssemblyContig(int maxContigSize, FastDeNovoAssemblyContigSequence... sequences) {
        this.maxContigSize = maxContigSize;
        sequencesInContig = new FastDeNovoAssemblyContigSequence[sequences.length];
        for (int i = 0; i < sequences.length; i++) {
            sequencesInContig[i] = sequences[i];
            minLeftHandPosition = Math.min(minLeftHandPosition, sequences[i].getLeftHandSidePositionInContig());
            maxRightHandPosition = Math.max(maxRightHandPosition, sequences[i].getRightHandSidePositionInContig());
        }
        numberOfSequences = sequences.length;
    }

    /**
     * Holds exactly two reads but, unlike the varargs constructor, does not read their positions
     * and leaves the bounds at their sentinels; note that the size limit comes last here.
     */
    FastDeNovoAssemblyContig(FastDeNovoAssemblyContigSequence sequence1, FastDeNovoAssemblyContigSequence sequence2, int maxContigSize) {
        this.maxContigSize = maxContigSize;
        sequencesInContig = new FastDeNovoAssemblyContigSequence[2];
        numberOfSequences = 2;
        sequencesInContig[0] = sequence1;
        sequencesInContig[1] = sequence2;
    }


    /**
     * How an overhang is judged: not at all, by a fixed 30-column limit when the anchor is away
     * from that contig edge, or base by base against the consensus.
     */
    private static enum CollisionCheckingMethod {None, Distance, Consensus}

    /**
     * Fixed at Consensus, which selects the base-by-base overhang check in disagreesWithContig.
     */
    private static final CollisionCheckingMethod collisionCheckingMethod = CollisionCheckingMethod.Consensus;

    /**
     * Contigs whose length is at most this are fully recomputed and compared with the
     * incrementally kept consensus after each change; -1 turns this off because a span with set
     * bounds has a length of at least 1.
     */
    public static int CHECK_CONSENSUS_CORRECTNESS_MAX_SIZE = -1;
    /**
     * When zero or more, any read differing from the consensus at more than this many non-gap
     * columns makes the check throw; a negative value turns the check off.
     */
    public static int CHECK_FEW_DISAGREEMENTS_MAX = -1;
    /**
     * Passed as the fine-tuning flag to evaluateConsensus after each merge; fine tuning moves gaps
     * and, together with REMOVE_COLUMNS_OF_GAPS, deletes all-gap columns.
     */
    public static boolean DO_FINE_TUNING = true;
    public static boolean REMOVE_COLUMNS_OF_GAPS = true;


    /**
     * Places sequenceToAddToContig relative to sequenceAlreadyInContig using the hit stored on the
     * read hitInfoInFirstSequence selects, and returns false with nothing changed when its
     * overhang disagrees with the consensus. With testOnly it returns true straight after that
     * check; otherwise it rewrites gaps across the contig and for the new read, positions and
     * appends the read, and re-evaluates the consensus over the read's span.
     */
    public boolean addSequence(FastDeNovoAssemblyContigs contigs, FastDeNovoAssemblyContigSequence sequenceAlreadyInContig, FastDeNovoAssemblyContigSequence sequenceToAddToContig, boolean hitInfoInFirstSequence, boolean testOnly) {
        if (collisionCheckingMethod == CollisionCheckingMethod.None && testOnly) {
            return true;
        }
        // Hit gap lists are stored from the hit sequence's point of view, so they are swapped
        // between the two reads when the hit sits on the read being added.
        FastDeNovoAssemblyContigSequence hitSequence = hitInfoInFirstSequence ? sequenceAlreadyInContig : sequenceToAddToContig;

        boolean isReverseHit = hitSequence.isReverseHit;
        ContigGaps hitGapsForSequenceAlreadyInContig;
        ContigGaps hitGapsForSequenceToAdd;
        // The stored hit gaps are in forward coordinates; when the pair's effective orientation is
        // reversed they are mirrored over each read's ungapped length before use.
        if (needToReverseHitDetails(sequenceAlreadyInContig, sequenceToAddToContig, hitInfoInFirstSequence)) {
            if (hitInfoInFirstSequence) {
                hitGapsForSequenceAlreadyInContig = hitSequence.bestHitGapsInThisSequence.reverse(sequenceAlreadyInContig.getUngappedLength());
                hitGapsForSequenceToAdd = hitSequence.bestHitGapsInOtherSequence.reverse(sequenceToAddToContig.getUngappedLength());
            } else {
                hitGapsForSequenceAlreadyInContig = hitSequence.bestHitGapsInOtherSequence.reverse(sequenceAlreadyInContig.getUngappedLength());
                hitGapsForSequenceToAdd = hitSequence.bestHitGapsInThisSequence.reverse(sequenceToAddToContig.getUngappedLength());
            }
        } else {
            if (hitInfoInFirstSequence) {
                hitGapsForSequenceAlreadyInContig = hitSequence.bestHitGapsInThisSequence;
                hitGapsForSequenceToAdd = hitSequence.bestHitGapsInOtherSequence;
            } else {
                hitGapsForSequenceAlreadyInContig = hitSequence.bestHitGapsInOtherSequence;
                hitGapsForSequenceToAdd = hitSequence.bestHitGapsInThisSequence;
            }
        }

        // Three offsets of the new read against the anchor: its left end in gapped contig columns,
        // its left end in plain bases, and its right end in gapped columns, where a positive value
        // means it runs past the anchor's right end.
        int relativePositionOfSequenceToAddGapAdjusted = getRelativePosition(sequenceAlreadyInContig, sequenceToAddToContig, hitInfoInFirstSequence, true, true);
        int relativePositionOfSequenceToAddWithoutGaps = getRelativePosition(sequenceAlreadyInContig, sequenceToAddToContig, hitInfoInFirstSequence, true, false);
        int relativePositionOfRightHandSideOfSequenceToAdd = getRelativePosition(sequenceAlreadyInContig, sequenceToAddToContig, hitInfoInFirstSequence, false, true);

        // The new read's orientation differs from the anchor's exactly when the hit is a reverse
        // hit: a forward anchor with a reverse hit gives a reversed new read, a reversed anchor
        // with a reverse hit a forward one.
        boolean reverseSequenceToAddInThisContig;
        if (isReverseHit) {
            reverseSequenceToAddInThisContig = !sequenceAlreadyInContig.isReversedInContig;
        } else {
            reverseSequenceToAddInThisContig = sequenceAlreadyInContig.isReversedInContig;
        }
        byte[] sequenceToAdd = contigs.blast.getSequence(sequenceToAddToContig.sequenceNumber);
        // Gap accumulators are only needed when committing; null makes acceptableMatch judge the
        // overhang without recording any gaps.
        GapsReference extraGaps = testOnly ? null : new GapsReference();
        if (disagreesWithContig(sequenceAlreadyInContig, sequenceToAdd, 0, sequenceToAdd.length, relativePositionOfSequenceToAddGapAdjusted, relativePositionOfRightHandSideOfSequenceToAdd, reverseSequenceToAddInThisContig, extraGaps, contigs.maxExpansionGapSize)) {
            return false;
        }
        if (testOnly) {
            return true;
        }


        // Final gaps of the new read: the anchor's contig gaps not explained by the hit are
        // carried over, shifted into the new read's own coordinates by its ungapped offset,
        // restricted to range 1 to length-1, then combined with the hit gaps and any gaps opened
        // in the read during the overhang check.
        ContigGaps finalGapsForSequenceToAdd = sequenceAlreadyInContig.gapsInContig.minus(hitGapsForSequenceAlreadyInContig).addPaddingUsing(hitGapsForSequenceAlreadyInContig).
                offsetBy(-relativePositionOfSequenceToAddWithoutGaps).
                removePaddingUsing(hitGapsForSequenceToAdd).trimToRange(1, sequenceToAddToContig.getUngappedLength() - 1).
                plus(hitGapsForSequenceToAdd).plus(extraGaps.extraGapsForAddedSequence);

        // Gaps the contig must gain: hit gaps in the anchor that its contig gaps lack, moved into
        // contig columns by the anchor's position, plus gaps opened in the consensus during the
        // overhang check.
        ContigGaps paddedNewGapsForContig = hitGapsForSequenceAlreadyInContig.minus(sequenceAlreadyInContig.gapsInContig).addPaddingUsing(sequenceAlreadyInContig.gapsInContig).offsetBy(sequenceAlreadyInContig.positionInContig).plus(extraGaps.extraGapsForThisContig);
        addPaddedGaps(sequenceAlreadyInContig, paddedNewGapsForContig);

        sequenceToAddToContig.isReversedInContig = reverseSequenceToAddInThisContig;
        // Recomputed after addPaddedGaps because the gap-adjusted offset reads the anchor's gaps
        // and position, which the padding step can change.
        int newRelativePositionOfSequenceToAdd = getRelativePosition(sequenceAlreadyInContig, sequenceToAddToContig, hitInfoInFirstSequence, true, true);
        sequenceToAddToContig.positionInContig = sequenceAlreadyInContig.positionInContig + newRelativePositionOfSequenceToAdd;
        if (newRelativePositionOfSequenceToAdd < 0) {
            // we've added gaps to the left so adjust for those.
            sequenceToAddToContig.positionInContig -= extraGaps.extraGapsForAddedSequence.getTotalGapsInRange(Integer.MIN_VALUE, -newRelativePositionOfSequenceToAdd);
        }

        sequenceToAddToContig.contig = this;
        sequenceToAddToContig.gapsInContig = finalGapsForSequenceToAdd;

        // Grows the array before the read is stored so the slot at numberOfSequences exists.
        ensureCapacity(numberOfSequences + 1);
        sequencesInContig[numberOfSequences++] = sequenceToAddToContig;
        minLeftHandPosition = Math.min(minLeftHandPosition, sequenceToAddToContig.getLeftHandSidePositionInContig());
        maxRightHandPosition = Math.max(maxRightHandPosition, sequenceToAddToContig.getRightHandSidePositionInContig());
        // Re-evaluates only the columns the new read covers, with fine tuning as DO_FINE_TUNING
        // sets it.
        evaluateConsensus(contigs, sequenceToAddToContig.getLeftHandSidePositionInContig(), sequenceToAddToContig.getRightHandSidePositionInContig(), DO_FINE_TUNING);
        checkCorrectness(contigs);
        return true;
    }

    /**
     * Runs the optional self-checks controlled by the two static limits; with their defaults of -1
     * neither runs.
     */
    private void checkCorrectness(FastDeNovoAssemblyContigs contigs) {
        if (getLength() <= CHECK_CONSENSUS_CORRECTNESS_MAX_SIZE) {
            verifyConsensusCorrect(contigs);
        }
        if (CHECK_FEW_DISAGREEMENTS_MAX >= 0) {
            vertifyFewDisagreements(contigs);
        }
    }

    /**
     * Inserts the given contig-column gaps into every read and shifts consensus columns to match,
     * doing nothing for an empty gap list. The contig grows towards the edge the anchor is nearer
     * to: an anchor 10 columns from the left edge and 200 from the right expands leftwards.
     */
    private void addPaddedGaps(FastDeNovoAssemblyContigSequence sequenceAlreadyInContigWhichGapsAreCenteredAround, ContigGaps paddedNewGapsForContig) {
        if (paddedNewGapsForContig.getTotalLengthOfGaps() > 0) {
            boolean expandContigToTheLeftInsteadOfRight = sequenceAlreadyInContigWhichGapsAreCenteredAround.getDistanceFromLeftHandSideOfContig() < sequenceAlreadyInContigWhichGapsAreCenteredAround.getDistanceFromRightHandSideOfContig();
            for (int i = 0; i < numberOfSequences; i++) {
                sequencesInContig[i].addPaddedGaps(paddedNewGapsForContig, expandContigToTheLeftInsteadOfRight);
            }
            if (expandContigToTheLeftInsteadOfRight) {
                // Columns left of the first inserted gap are moved by the total gap length; on the
                // rightward path the columns right of the last gap move instead.
                pushConsensusLeft(paddedNewGapsForContig.getFirstGapPosition() - 1, paddedNewGapsForContig.getTotalLengthOfGaps());
            } else {
                pushConsensusRight(paddedNewGapsForContig.getLastGapPosition() + 1, paddedNewGapsForContig.getTotalLengthOfGaps());
            }
        }
    }

    /**
     * Out-parameter for acceptableMatch holding gaps it opens in this contig and in the incoming
     * read or contig; both start empty and grow with plus, so the left and right overhang checks
     * add into the same pair.
     */
    private static class GapsReference {
        ContigGaps extraGapsForThisContig = ContigGaps.NONE;
        ContigGaps extraGapsForAddedSequence = ContigGaps.NONE;
    }

    /**
     * Returns true when the part of the new read hanging past either end of the anchor fails
     * acceptableMatch against the consensus; the part within the anchor is not checked here. Each
     * side is walked outwards from the anchor's edge, leftwards with direction -1 and rightwards
     * with direction 1.
     */
    private boolean disagreesWithContig(FastDeNovoAssemblyContigSequence sequenceAlreadyInContig, byte[] sequenceToAdd, int sequenceToAddOffset, int sequenceToAddLength, int relativePositionOfLeftHandSideOfSequenceToAdd, int relativePositionOfRightHandSideOfSequenceToAdd, boolean reverseHit, GapsReference extraGaps, int maxExpansionGapSize) {
        if (collisionCheckingMethod == CollisionCheckingMethod.Consensus) {
            if (relativePositionOfLeftHandSideOfSequenceToAdd < 0) {
                // sequence to add extends to the left of sequenceAlreadyInContig
                int positionToCheckFromInSequenceToAdd = -relativePositionOfLeftHandSideOfSequenceToAdd - 1;
                int positionToCheckFromInThisContig = sequenceAlreadyInContig.positionInContig - 1;
                int maxToCheckInSequenceToAdd = -relativePositionOfLeftHandSideOfSequenceToAdd;
                int maxToCheckInThisContig = sequenceAlreadyInContig.getDistanceFromLeftHandSideOfContig();
                if (!acceptableMatch(positionToCheckFromInThisContig, sequenceToAdd, sequenceToAddOffset, maxToCheckInSequenceToAdd, sequenceToAddLength, positionToCheckFromInSequenceToAdd, maxToCheckInThisContig, reverseHit, -1, extraGaps, maxExpansionGapSize)) {
                    return true;
                }
            }
            if (relativePositionOfRightHandSideOfSequenceToAdd > 0) {
                // sequence to add extends to the right of sequenceAlreadyInContig
                int positionToCheckFromInSequenceToAdd = sequenceToAddLength - relativePositionOfRightHandSideOfSequenceToAdd;
                int maxToCheckInSequenceToAdd = relativePositionOfRightHandSideOfSequenceToAdd;
                int maxToCheckInThisContig = sequenceAlreadyInContig.getDistanceFromRightHandSideOfContig();
                int positionToCheckFromInThisContig = sequenceAlreadyInContig.getRightHandSidePositionInContig() + 1;
                if (!acceptableMatch(positionToCheckFromInThisContig, sequenceToAdd, sequenceToAddOffset, maxToCheckInSequenceToAdd, sequenceToAddLength, positionToCheckFromInSequenceToAdd, maxToCheckInThisContig, reverseHit, 1, extraGaps, maxExpansionGapSize)) {
                    return true;
                }
            }
        } else if (collisionCheckingMethod == CollisionCheckingMethod.Distance) {
            // Distance mode rejects an overhang of more than 30 columns on a side where the anchor
            // is away from that contig edge.
            if (sequenceAlreadyInContig.isPositionedAwayFromLeftHandSideOfContig() && relativePositionOfLeftHandSideOfSequenceToAdd < -30) {
                return true;
            }
            if (sequenceAlreadyInContig.isPositionedAwayFromRightHandSideOfContig() && relativePositionOfRightHandSideOfSequenceToAdd > 30) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks outwards from a consensus column and a base of the other byte sequence in the given
     * direction, comparing until either range runs out, and returns false once mismatches exceed
     * the allowance. On a mismatch it may step over an existing gap run or open a new gap on
     * either side; with a non-null extraGaps the opened gaps are added to it, in this contig's
     * columns and in the other sequence's own coordinates.
     */
    private boolean acceptableMatch(int positionToCheckFromInThisContig, byte[] sequenceToAdd, int sequenceToAddOffset, int maxToCheckInSequenceToAdd, int sequenceToAddLength, int positionToCheckFromInSequenceToAdd, int maxToCheckInThisContig, boolean isReverseHit, int direction, GapsReference extraGaps, int maxExpansionGapSize) {
        assert maxToCheckInSequenceToAdd >= 0;
        assert maxToCheckInThisContig >= 0;
        // An empty range on either side means nothing overhangs, which counts as acceptable.
        if (maxToCheckInSequenceToAdd <= 0 || maxToCheckInThisContig <= 0) {
            return true;
        }
        int mismatchCount = 0;


        // Allowed mismatches are a tenth of the compared length, clamped to 5 to 20: 30 columns
        // allow 5, 150 allow 15, 400 allow 20.
        int maxToCheck = Math.min(maxToCheckInSequenceToAdd, maxToCheckInThisContig);
        int maxMismatches = Math.max(5, maxToCheck / 10);
        maxMismatches = Math.min(20, maxMismatches);

        int offsetInContig = 0;
        int offsetInSequence = 0;


        int contigDirection = direction;
        int sequenceDirection;

        int sequenceBase = positionToCheckFromInSequenceToAdd;

        // For a reverse hit the other sequence is read backwards from the mirrored base and
        // matches complements its bases; base 4 of a 100-base sequence becomes base 95, walked the
        // opposite way.
        if (isReverseHit) {
            sequenceBase = (sequenceToAddLength - 1) - sequenceBase;
            sequenceDirection = -direction;
        } else {
            sequenceDirection = direction;
        }

        ContigGaps.Builder gapsInContig = null;
        ContigGaps.Builder gapsInSequence = null;

        // Both starts become array indices: the sequence start adds the offset where its data
        // begins, which a contig consensus passes in, and the contig start is made relative to
        // minConsensusPosition.
        sequenceBase += sequenceToAddOffset;
        int contigBase = positionToCheckFromInThisContig - minConsensusPosition;


        while (offsetInContig < maxToCheckInThisContig && offsetInSequence < maxToCheckInSequenceToAdd) {
            boolean isMatch = matches(sequenceToAdd, contigBase + (offsetInContig * contigDirection), sequenceBase + (offsetInSequence * sequenceDirection), isReverseHit);
            boolean introducedGap = false;
            if (!isMatch) {
                // Lengths of the '-' runs starting at the mismatch in each sequence, bounded by
                // what is left to check.
                int gapSizeInSequence = getGapLength(sequenceToAdd, sequenceBase + (offsetInSequence * sequenceDirection), sequenceDirection, maxToCheckInSequenceToAdd - offsetInSequence);
                int gapSizeInContig = getGapLength(consensus, contigBase + (offsetInContig * contigDirection), contigDirection, maxToCheckInThisContig - offsetInContig);
                // A gap run in the incoming sequence is stepped over when that matches the next
                // few bases at least as well as not stepping, and a gap of equal length is
                // recorded for the contig; the +1 on leftward walks places it on the anchor side
                // of the column reached.
                if (gapSizeInSequence > 0) {
                    // Up to five bases after the gap are compared, fewer when either range is
                    // nearly used up.
                    int charactersToCheckAfterGap = Math.min(5, Math.min(maxToCheckInSequenceToAdd - offsetInSequence - gapSizeInSequence, maxToCheckInThisContig - offsetInContig));

                    int matchesIfGapIntroduced = getMatchCount(sequenceToAdd, contigBase + (offsetInContig * contigDirection), sequenceBase + ((offsetInSequence + gapSizeInSequence) * sequenceDirection), isReverseHit, sequenceDirection, contigDirection, charactersToCheckAfterGap);
                    int matchesIfGapNotIntroduced = getMatchCount(sequenceToAdd, contigBase + (offsetInContig * contigDirection), sequenceBase + (offsetInSequence * sequenceDirection), isReverseHit, sequenceDirection, contigDirection, charactersToCheckAfterGap);
                    if (matchesIfGapIntroduced >= matchesIfGapNotIntroduced) {
                        if (extraGaps != null) {
                            if (gapsInContig == null) {
                                gapsInContig = new ContigGaps.Builder();
                            }
                            gapsInContig.addGap(positionToCheckFromInThisContig + (direction * offsetInContig) + (direction < 0 ? 1 : 0), gapSizeInSequence);
                        }
                        offsetInSequence += gapSizeInSequence;
                        introducedGap = true;
                    }
                } else if (gapSizeInContig > 0) {
                    int charactersToCheckAfterGap = Math.min(5, Math.min(maxToCheckInSequenceToAdd - offsetInSequence, maxToCheckInThisContig - offsetInContig - gapSizeInContig));
                    int matchesIfGapIntroduced = getMatchCount(sequenceToAdd, contigBase + ((offsetInContig + gapSizeInContig) * contigDirection), sequenceBase + (offsetInSequence * sequenceDirection), isReverseHit, sequenceDirection, contigDirection, charactersToCheckAfterGap);
                    int matchesIfGapNotIntroduced = getMatchCount(sequenceToAdd, contigBase + (offsetInContig * contigDirection), sequenceBase + (offsetInSequence * sequenceDirection), isReverseHit, sequenceDirection, contigDirection, charactersToCheckAfterGap);
                    if (matchesIfGapIntroduced >= matchesIfGapNotIntroduced) {
                        if (extraGaps != null) {
                            if (gapsInSequence == null) {
                                gapsInSequence = new ContigGaps.Builder();
                            }
                            gapsInSequence.addGap(positionToCheckFromInSequenceToAdd + (direction * offsetInSequence) + (direction < 0 ? 1 : 0), gapSizeInContig);
                        }
                        offsetInContig += gapSizeInContig;
                        introducedGap = true;
                    }
                } else {
                    // Neither side has a gap here, so a new gap is tried only when the next four
                    // bases, or fewer near the end, hold at least two mismatches: 2 matches of 4
                    // starts the search, 3 of 4 does not.
                    int charsLeft = Math.min(maxToCheckInThisContig - offsetInContig, maxToCheckInSequenceToAdd - offsetInSequence);
                    int charsToCheck = Math.min(4, charsLeft);
                    int matchCountWithoutGap = getMatchCount(sequenceToAdd, contigBase + (offsetInContig * contigDirection), sequenceBase + (offsetInSequence * sequenceDirection), isReverseHit, sequenceDirection, contigDirection, charsToCheck);
                    // only try a new gap when more than one of the next few characters mismatch
                    boolean checkGaps = matchCountWithoutGap < charsToCheck - 1;
                    if (checkGaps) {
                        // Gap lengths are tried from 1 up to maxExpansionGapSize, shortest first;
                        // a gap of length g is taken only if the g + 3 bases after it all match
                        // and beat the no-gap count, so g = 2 needs five matches in a row.
                        for (int gapSize = 1; gapSize <= maxExpansionGapSize; gapSize++) {
                            int matchesRequiredAfterGap = gapSize + 3;
                            // First option: skip g consensus columns, which opens a gap in the
                            // incoming sequence; the bounds test keeps every compared base inside
                            // both ranges.
                            if (offsetInSequence + matchesRequiredAfterGap - 1 < maxToCheckInSequenceToAdd && offsetInContig + gapSize + matchesRequiredAfterGap - 1 < maxToCheckInThisContig) {
                                int matchesAfterGap = getMatchCount(sequenceToAdd, contigBase + ((offsetInContig + gapSize) * contigDirection), sequenceBase + (offsetInSequence * sequenceDirection), isReverseHit, sequenceDirection, contigDirection, matchesRequiredAfterGap);
                                boolean hasEnoughMatches = matchesAfterGap == matchesRequiredAfterGap && matchesAfterGap > matchCountWithoutGap;
                                if (hasEnoughMatches) {
                                    if (extraGaps != null) {
                                        if (gapsInSequence == null) {
                                            gapsInSequence = new ContigGaps.Builder();
                                        }
                                        gapsInSequence.addGap(positionToCheckFromInSequenceToAdd + (direction * offsetInSequence) + (direction < 0 ? 1 : 0), gapSize);
                                    }
                                    // The verified bases after the gap are consumed along with it,
                                    // so the walk resumes past them.
                                    offsetInContig += gapSize + matchesRequiredAfterGap;
                                    offsetInSequence += matchesRequiredAfterGap;
                                    introducedGap = true;
                                    break;
                                }
                            }
                            // Second option: skip g bases of the incoming sequence, which opens a
                            // gap in this contig.
                            if (offsetInContig + matchesRequiredAfterGap - 1 < maxToCheckInThisContig && offsetInSequence + gapSize + matchesRequiredAfterGap - 1 < maxToCheckInSequenceToAdd) {
                                int matchesAfterGap = getMatchCount(sequenceToAdd, contigBase + (offsetInContig * contigDirection), sequenceBase + ((offsetInSequence + gapSize) * sequenceDirection), isReverseHit, sequenceDirection, contigDirection, matchesRequiredAfterGap);
                                boolean hasEnoughMatches = matchesAfterGap == matchesRequiredAfterGap && matchesAfterGap > matchCountWithoutGap;
                                if (hasEnoughMatches) {
                                    if (extraGaps != null) {
                                        if (gapsInContig == null) {
                                            gapsInContig = new ContigGaps.Builder();
                                        }
                                        gapsInContig.addGap(positionToCheckFromInThisContig + (direction * offsetInContig) + (direction < 0 ? 1 : 0), gapSize);
                                    }
                                    offsetInSequence += gapSize + matchesRequiredAfterGap;
                                    offsetInContig += matchesRequiredAfterGap;
                                    introducedGap = true;
                                    break;
                                }
                            }
                        }
                    }

                }
            }

            // A mismatch counts even when a gap was stepped over or opened to resolve it.
            if (!isMatch) {
                mismatchCount++;
            }
            if (mismatchCount > maxMismatches) {
                return false;
            }
            // When a gap was handled the offsets were already moved past it and past any verified
            // bases.
            if (!introducedGap) {
                offsetInContig++;
                offsetInSequence++;
            }
        }
        // Gaps reach the out-parameter only on success, so a rejected overhang leaves it as it
        // was.
        if (extraGaps != null) {
            if (gapsInSequence != null) {
                extraGaps.extraGapsForAddedSequence = extraGaps.extraGapsForAddedSequence.plus(gapsInSequence.toGaps());
            }
            if (gapsInContig != null) {
                extraGaps.extraGapsForThisContig = extraGaps.extraGapsForThisContig.plus(gapsInContig.toGaps());
            }
        }
        return true;
    }

    /**
     * Counts consecutive '-' bytes from position in the given direction, stopping at the first
     * other byte or after maxToCheck steps; returns 0 when the first byte is not a gap.
     */
    private int getGapLength(byte[] seq, int position, int direction, int maxToCheck) {
        int gapCount = 0;
        while (maxToCheck > 0 && seq[position] == '-') {
            gapCount++;
            position += direction;
            maxToCheck--;
        }
        return gapCount;
    }

    /**
     * Counts how many of maxToCheck paired positions match, stepping consensus and sequence each
     * in its own direction; matches need not be consecutive, so callers compare the count with
     * maxToCheck to demand an unbroken run.
     */
    private int getMatchCount(byte[] otherSequence, int positionInContig, int positionInSequence, boolean isReverseHit, int sequenceDirection, int contigDirection, int maxToCheck) {
        int matchCount = 0;
        for (int i = 0; i < maxToCheck; i++) {
            boolean matches = matches(otherSequence, positionInContig + (i * contigDirection), positionInSequence + (sequenceDirection * i), isReverseHit);
            if (matches) {
                matchCount++;
            }
        }
        return matchCount;
    }

    /**
     * Compares a consensus byte with a byte of the other sequence, complemented first for a
     * reverse hit; the comparison is exact, so case matters and '-' matches only '-'.
     */
    private boolean matches(byte[] otherSequence, int positionInContig, int positionInSequence, boolean isReverseHit) {
        byte charInThisContig = consensus[positionInContig];
        byte charInSequenceToAdd = otherSequence[positionInSequence];
        if (isReverseHit) {
            charInSequenceToAdd = complement[charInSequenceToAdd];
        }
        return charInSequenceToAdd == charInThisContig;
    }


    /**
     * Decides whether the hit details must be mirrored. With the hit stored on the anchor the
     * result is the anchor's reversed flag XOR the reverse-hit flag; with it on the incoming read
     * a reverse hit flips twice, leaving the anchor's flag. A forward anchor holding a reverse hit
     * gives true.
     */
    private boolean needToReverseHitDetails(FastDeNovoAssemblyContigSequence sequenceAlreadyInThisContig, FastDeNovoAssemblyContigSequence sequenceToAddToContig, boolean hitInfoInFirstSequence) {
        FastDeNovoAssemblyContigSequence hitSequence = hitInfoInFirstSequence ? sequenceAlreadyInThisContig : sequenceToAddToContig;
        boolean isReverseHit = hitSequence.isReverseHit;
        boolean needToReverse = sequenceAlreadyInThisContig.isReversedInContig;
        if (isReverseHit) {
            needToReverse = !needToReverse;
        }
        if (!hitInfoInFirstSequence && isReverseHit) {
            needToReverse = !needToReverse;
        }
        return needToReverse;
    }

    /**
     * Returns the offset of the incoming read's left end from the anchor's left end, or of its
     * right end from the anchor's right end, taken from the hit's forward or reverse relative
     * position, with the two swapped when the details are mirrored. With gap adjustment a positive
     * left offset grows by the anchor's contig gaps over 0 to the offset, so 10 across two gap
     * columns becomes 12, and a negative right offset grows by the gaps in the anchor's last
     * bases.
     */
    private int getRelativePosition(FastDeNovoAssemblyContigSequence sequenceAlreadyInThisContig, FastDeNovoAssemblyContigSequence sequenceInContigToAdd, boolean hitInfoInFirstSequence, boolean wantLeftHandSide, boolean adjustForGapsAlreadyInContig) {
        FastDeNovoAssemblyContigSequence hitSequence = hitInfoInFirstSequence ? sequenceAlreadyInThisContig : sequenceInContigToAdd;
        FastDeNovoAssemblyContigSequence otherSequence = hitInfoInFirstSequence ? sequenceInContigToAdd : sequenceAlreadyInThisContig;

        int relativePosition;
        boolean needToReverse = needToReverseHitDetails(sequenceAlreadyInThisContig, sequenceInContigToAdd, hitInfoInFirstSequence);
        if (needToReverse) {
            if (wantLeftHandSide) {
                relativePosition = hitSequence.getReverseRelativePositionOfOtherSequence(otherSequence);
            } else {
                relativePosition = -hitSequence.getForwardRelativePositionOfOtherSequence();
            }
        } else {
            if (wantLeftHandSide) {
                relativePosition = hitSequence.getForwardRelativePositionOfOtherSequence();
            } else {
                relativePosition = -hitSequence.getReverseRelativePositionOfOtherSequence(otherSequence);
            }
        }
        // Hit offsets are measured from the hit sequence, so when that is the incoming read the
        // sign is inverted to measure from the anchor.
        if (!hitInfoInFirstSequence) {
            relativePosition = -relativePosition;
        }

        // take gaps into account
        if (adjustForGapsAlreadyInContig) {
            if (wantLeftHandSide && relativePosition > 0) {
                relativePosition += sequenceAlreadyInThisContig.gapsInContig.getTotalGapsInRange(0, relativePosition);
            }
            if (!wantLeftHandSide && relativePosition < 0) {
                int ungappedLength = sequenceAlreadyInThisContig.getUngappedLength();
                relativePosition -= sequenceAlreadyInThisContig.gapsInContig.getTotalGapsInRange(ungappedLength + relativePosition, ungappedLength - 1);
            }
        }
        return relativePosition;
    }

    /**
     * Leftmost contig column where the anchor and the incoming read overlap: the anchor's left
     * end, moved right by the read's gap-adjusted offset when the read starts inside the anchor.
     */
    private int getHitMin(FastDeNovoAssemblyContigSequence sequenceAlreadyInThisContig, FastDeNovoAssemblyContigSequence sequenceInContigToAdd, boolean hitInfoInFirstSequence) {
        int relativePositionOfSequenceInContigToAdd = getRelativePosition(sequenceAlreadyInThisContig, sequenceInContigToAdd, hitInfoInFirstSequence, true, true);
        int hitMinInThisContig = sequenceAlreadyInThisContig.getLeftHandSidePositionInContig();
        if (relativePositionOfSequenceInContigToAdd > 0) { // lefthand side of sequence to add to the right of lefthand hit envelope
            hitMinInThisContig += relativePositionOfSequenceInContigToAdd;
        }
        return hitMinInThisContig;
    }

    /**
     * Rightmost overlapping column: the anchor's right end, moved left when the incoming read ends
     * inside the anchor.
     */
    private int getHitMax(FastDeNovoAssemblyContigSequence sequenceAlreadyInThisContig, FastDeNovoAssemblyContigSequence sequenceInContigToAdd, boolean hitInfoInFirstSequence) {
        int relativePositionOfRightHandSideOfSequenceToAdd = getRelativePosition(sequenceAlreadyInThisContig, sequenceInContigToAdd, hitInfoInFirstSequence, false, true);
        int hitMaxInThisContig = sequenceAlreadyInThisContig.getRightHandSidePositionInContig();
        if (relativePositionOfRightHandSideOfSequenceToAdd < 0) { // righthand side of sequence to add to the left of righthand hit envelope
            hitMaxInThisContig -= -relativePositionOfRightHandSideOfSequenceToAdd;
        }
        return hitMaxInThisContig;
    }

    /**
     * Merges every read of contigToAdd into this contig, anchored on a hit between
     * sequenceAlreadyInThisContig here and sequenceInContigToAdd there. The other contig's
     * consensus beyond the overlap on each side is checked against this consensus; on failure it
     * returns false with nothing changed, and testOnly stops after the checks. On commit both
     * contigs receive the gaps needed to line up, the reads move over with remapped positions,
     * mirrored when the other contig must be flipped, outside columns are copied and the overlap
     * is re-evaluated.
     */
    public boolean addContig(FastDeNovoAssemblyContigs contigs, FastDeNovoAssemblyContig contigToAdd, FastDeNovoAssemblyContigSequence sequenceAlreadyInThisContig, FastDeNovoAssemblyContigSequence sequenceInContigToAdd, boolean hitInfoInFirstSequence, boolean testOnly) {
        if (collisionCheckingMethod == CollisionCheckingMethod.None && testOnly) {
            return true;
        }
        FastDeNovoAssemblyContigSequence hitSequence = hitInfoInFirstSequence ? sequenceAlreadyInThisContig : sequenceInContigToAdd;

        ContigGaps hitGapsForSequenceAlreadyInContig;
        ContigGaps hitGapsForSequenceToAdd;
        if (needToReverseHitDetails(sequenceAlreadyInThisContig, sequenceInContigToAdd, hitInfoInFirstSequence)) {
            if (hitInfoInFirstSequence) {
                hitGapsForSequenceAlreadyInContig = hitSequence.bestHitGapsInThisSequence.reverse(sequenceAlreadyInThisContig.getUngappedLength());
                hitGapsForSequenceToAdd = hitSequence.bestHitGapsInOtherSequence.reverse(sequenceInContigToAdd.getUngappedLength());
            } else {
                hitGapsForSequenceAlreadyInContig = hitSequence.bestHitGapsInOtherSequence.reverse(sequenceAlreadyInThisContig.getUngappedLength());
                hitGapsForSequenceToAdd = hitSequence.bestHitGapsInThisSequence.reverse(sequenceInContigToAdd.getUngappedLength());
            }
        } else {
            if (hitInfoInFirstSequence) {
                hitGapsForSequenceAlreadyInContig = hitSequence.bestHitGapsInThisSequence;
                hitGapsForSequenceToAdd = hitSequence.bestHitGapsInOtherSequence;
            } else {
                hitGapsForSequenceAlreadyInContig = hitSequence.bestHitGapsInOtherSequence;
                hitGapsForSequenceToAdd = hitSequence.bestHitGapsInThisSequence;
            }
        }

        // The other contig is flipped when an odd number of these are set: reverse hit, anchor
        // reversed, other read reversed; a reverse hit with both reads forward flips it.
        boolean reverseContigToAdd = ((hitSequence.isReverseHit != sequenceAlreadyInThisContig.isReversedInContig) != sequenceInContigToAdd.isReversedInContig);

        GapsReference extraGaps = testOnly ? null : new GapsReference();
        int relativePositionOfSequenceInContigToAddGapAdjusted = getRelativePosition(sequenceAlreadyInThisContig, sequenceInContigToAdd, hitInfoInFirstSequence, true, true);
        int relativePositionOfSequenceInContigToAddWithoutGaps = getRelativePosition(sequenceAlreadyInThisContig, sequenceInContigToAdd, hitInfoInFirstSequence, true, false);

        int hitMinInThisContig = getHitMin(sequenceAlreadyInThisContig, sequenceInContigToAdd, hitInfoInFirstSequence);
        int hitMaxInThisContig = getHitMax(sequenceAlreadyInThisContig, sequenceInContigToAdd, hitInfoInFirstSequence);

        // Overlap bounds inside the other contig, computed from its side, hence the swapped reads
        // and inverted flag, and made 0-based from its left edge.
        int hitMinInContigToAdd = contigToAdd.getHitMin(sequenceInContigToAdd, sequenceAlreadyInThisContig, !hitInfoInFirstSequence) - contigToAdd.minLeftHandPosition;
        int hitMaxInContigToAdd = contigToAdd.getHitMax(sequenceInContigToAdd, sequenceAlreadyInThisContig, !hitInfoInFirstSequence) - contigToAdd.minLeftHandPosition;

        if (reverseContigToAdd) {
            // switch and adjust. e.g. length=10 position=0 -> new position=9
            int temp = hitMinInContigToAdd;
            hitMinInContigToAdd = hitMaxInContigToAdd;
            hitMaxInContigToAdd = temp;

            // Mirroring over the length turns the swapped bounds back into min before max: bounds
            // 2 to 5 in a 10-column contig become 4 to 7.
            hitMinInContigToAdd = contigToAdd.getLength() - 1 - hitMinInContigToAdd;
            hitMaxInContigToAdd = contigToAdd.getLength() - 1 - hitMaxInContigToAdd;
        }

        // check we can add contigToAdd to the left and end of this sequence.
        {
            // Left check: from the column before each overlap start, walking leftwards over the
            // other contig's columns before its overlap and this contig's columns back to its left
            // edge.
            int positionToCheckFromInContigToAdd = hitMinInContigToAdd - 1;
            int positionToCheckFromInThisContig = hitMinInThisContig - 1;
            int maxToCheckInContigToAdd = hitMinInContigToAdd;
            int maxToCheckInThisContig = hitMinInThisContig - minLeftHandPosition;
            if (!acceptableMatch(positionToCheckFromInThisContig, contigToAdd.consensus, contigToAdd.getConsensusOffset(), maxToCheckInContigToAdd, contigToAdd.getLength(), positionToCheckFromInContigToAdd, maxToCheckInThisContig, reverseContigToAdd, -1, extraGaps, contigs.maxExpansionGapSize)) {
                return false;
            }
        }
        {
            // Right check: from the column after each overlap end outwards, up to each contig's
            // right edge.
            int positionToCheckFromInContigToAdd = hitMaxInContigToAdd + 1;
            int positionToCheckFromInThisContig = hitMaxInThisContig + 1;
            int maxToCheckInContigToAdd = contigToAdd.getLength() - 1 - hitMaxInContigToAdd;
            int maxToCheckInThisContig = maxRightHandPosition - hitMaxInThisContig;
            if (!acceptableMatch(positionToCheckFromInThisContig, contigToAdd.consensus, contigToAdd.getConsensusOffset(), maxToCheckInContigToAdd, contigToAdd.getLength(), positionToCheckFromInContigToAdd, maxToCheckInThisContig, reverseContigToAdd, 1, extraGaps, contigs.maxExpansionGapSize)) {
                return false;
            }
        }
        if (testOnly) {
            return true;
        }
        // Gap-adjusted offset of the other read from the anchor, corrected below for gaps the
        // overhang checks opened.
        int relativePositionOfSequenceToAddInFinalContig = relativePositionOfSequenceInContigToAddGapAdjusted;

        if (relativePositionOfSequenceToAddInFinalContig > 0) {
            // expanding to the right, but may have added gaps to the left
            relativePositionOfSequenceToAddInFinalContig += extraGaps.extraGapsForThisContig.getTotalGapsInRange((sequenceAlreadyInThisContig.positionInContig) + 1, (sequenceAlreadyInThisContig.positionInContig + relativePositionOfSequenceInContigToAddGapAdjusted));
        } else if (relativePositionOfSequenceToAddInFinalContig < 0) {
            // expanding to the left, but may have added gaps to the right.
            if (reverseContigToAdd) {
                // For a left overhang the offset is re-derived from the other contig's side, from
                // the read's right end when flipped, and must come out negative; otherwise the hit
                // is inconsistent and this throws.
                relativePositionOfSequenceToAddInFinalContig = contigToAdd.getRelativePosition(sequenceInContigToAdd, sequenceAlreadyInThisContig, !hitInfoInFirstSequence, false, true);
            } else {
                relativePositionOfSequenceToAddInFinalContig = -contigToAdd.getRelativePosition(sequenceInContigToAdd, sequenceAlreadyInThisContig, !hitInfoInFirstSequence, true, true);
            }
            if (relativePositionOfSequenceToAddInFinalContig >= 0) {
                throw new IllegalStateException("relativePositionOfSequenceInContigToAddGapAdjusted=" + relativePositionOfSequenceInContigToAddGapAdjusted + " relativePositionOfSequenceToAddInFinalContig=" + relativePositionOfSequenceToAddInFinalContig);
            }
            // Gaps opened in the other contig over the overhanging stretch before its overlap
            // start widen the overhang further.
            relativePositionOfSequenceToAddInFinalContig -= extraGaps.extraGapsForAddedSequence.getTotalGapsInRange(hitMinInContigToAdd + relativePositionOfSequenceInContigToAddGapAdjusted + 1, hitMinInContigToAdd);
        }

        // Ungapped offset of the anchor as seen from the other read, used to carry this contig's
        // gaps into the other contig.
        int relativePositionFromOtherContigsPerspective = contigToAdd.getRelativePosition(sequenceInContigToAdd, sequenceAlreadyInThisContig, !hitInfoInFirstSequence, true, false);

        // Captured first because the next call pads every read of this contig, anchor included,
        // and the second call needs the anchor's gaps as they were before merging.
        ContigGaps oldGapsOfSequenceAlreadyInContig = sequenceAlreadyInThisContig.gapsInContig;
        addGapsForContigMerging(sequenceAlreadyInThisContig, hitGapsForSequenceAlreadyInContig, sequenceInContigToAdd.gapsInContig, sequenceInContigToAdd.getUngappedLength(), hitGapsForSequenceToAdd, relativePositionOfSequenceInContigToAddWithoutGaps, reverseContigToAdd, false, extraGaps.extraGapsForThisContig);
        contigToAdd.addGapsForContigMerging(sequenceInContigToAdd, hitGapsForSequenceToAdd, oldGapsOfSequenceAlreadyInContig, sequenceAlreadyInThisContig.getUngappedLength(), hitGapsForSequenceAlreadyInContig, relativePositionFromOtherContigsPerspective, reverseContigToAdd, true, extraGaps.extraGapsForAddedSequence);

        // Saved before the loop, which rewrites positionInContig of the other contig's reads, so
        // each read's offset is taken from the paired read's old position.
        int oldPositionOfSequenceInContigToAdd = sequenceInContigToAdd.positionInContig;
        int newPositionOfSequenceInContigToAdd = sequenceAlreadyInThisContig.positionInContig + relativePositionOfSequenceToAddInFinalContig;

        ensureCapacity(numberOfSequences + contigToAdd.numberOfSequences);
        int minLeftHandSideOfAddedContig = Integer.MAX_VALUE;
        int maxRightHandSideOfAddedContig = Integer.MIN_VALUE;

        for (int i = 0; i < contigToAdd.numberOfSequences; i++) {
            FastDeNovoAssemblyContigSequence s = contigToAdd.sequencesInContig[i];
            s.contig = this;
            sequencesInContig[numberOfSequences++] = s;
            int oldPositionRelativeToSequenceInContigToAdd = s.positionInContig - oldPositionOfSequenceInContigToAdd;
            // A mirrored read keeps its distance from the paired read on the opposite side: paired
            // read at 100 spanning 50 columns, this read at 120 spanning 40, paired read placed at
            // 10, gives 10 - 20 + 10 = 0, spanning 0 to 39.
            if (reverseContigToAdd) {
                s.isReversedInContig = !s.isReversedInContig;
                s.positionInContig = newPositionOfSequenceInContigToAdd - oldPositionRelativeToSequenceInContigToAdd;
                s.positionInContig += sequenceInContigToAdd.getGappedLength() - s.getGappedLength();
                s.gapsInContig = s.gapsInContig.reverse(s.getUngappedLength());
            } else {
                s.positionInContig = newPositionOfSequenceInContigToAdd + oldPositionRelativeToSequenceInContigToAdd;
            }
            minLeftHandSideOfAddedContig = Math.min(minLeftHandSideOfAddedContig, s.getLeftHandSidePositionInContig());
            maxRightHandSideOfAddedContig = Math.max(maxRightHandSideOfAddedContig, s.getRightHandSidePositionInContig());
        }

        // The old bounds decide which new columns are copied and which are re-evaluated.
        int oldMinLeftHandPosition = minLeftHandPosition;
        int oldMaxRightHandPosition = maxRightHandPosition;

        minLeftHandPosition = Math.min(minLeftHandPosition, minLeftHandSideOfAddedContig);
        maxRightHandPosition = Math.max(maxRightHandPosition, maxRightHandSideOfAddedContig);

        // Columns covered by both the old span and the added reads are re-evaluated; columns only
        // the added reads cover take the other contig's consensus.
        int evaluateConsensusMin = Math.max(oldMinLeftHandPosition, minLeftHandSideOfAddedContig);
        int evaluateConsensusMax = Math.min(oldMaxRightHandPosition, maxRightHandSideOfAddedContig);

        // The bounds may have grown, so the array is enlarged before copying into it.
        ensureConsensusArrayCapacity();
        // Left extension: old minus new left edge columns from the other contig's left end, or
        // from its right end walked backwards and complemented when flipped.
        if (minLeftHandSideOfAddedContig < oldMinLeftHandPosition) {
            copyConsensus(minLeftHandSideOfAddedContig, oldMinLeftHandPosition - minLeftHandSideOfAddedContig, contigToAdd, reverseContigToAdd, true);
        }
        if (maxRightHandSideOfAddedContig > oldMaxRightHandPosition) {
            copyConsensus(oldMaxRightHandPosition + 1, maxRightHandSideOfAddedContig - oldMaxRightHandPosition, contigToAdd, reverseContigToAdd, false);
        }
        evaluateConsensus(contigs, evaluateConsensusMin, evaluateConsensusMax, DO_FINE_TUNING);

        checkCorrectness(contigs);

        return true;
    }

    /**
     * Writes the bounds, the consensus and one line per read to the temporary log.
     */
    public void logContig(String message, FastDeNovoAssemblyContigs contigs) {
        Logs.temp(message + " length=" + getLength() + " minLH=" + minLeftHandPosition + " maxRH=" + maxRightHandPosition + " minCons=" + minConsensusPosition);
        Logs.temp("Cons    %s", getConsensusString());

        for (int i = 0; i < numberOfSequences; i++) {
            FastDeNovoAssemblyContigSequence seq = sequencesInContig[i];
            Logs.temp("%7d %s", seq.sequenceNumber, seq.toCharSequence(contigs));
        }
    }


    /**
     * Adds to this contig the gaps needed to fit the paired read from the other contig: its contig
     * gaps not explained by the hit are shifted by the ungapped offset, restricted to range 1 to
     * length-1 and combined with the anchor's hit gaps, then moved into this contig's columns and
     * added with the extra gaps from the overhang checks. It is called once per contig,
     * isOtherContig marking the call on contigToAdd.
     */
    private void addGapsForContigMerging(FastDeNovoAssemblyContigSequence sequenceAlreadyInContig, ContigGaps hitGapsForSequenceAlreadyInContig, ContigGaps gapsInSequenceInOtherContig, int ungappedLengthOfSequenceInOtherContig, ContigGaps hitGapsForSequenceInContigToAdd, int relativePositionOfSequenceToAdd, boolean isOtherContigReversedComparedToThisContig, boolean isOtherContig, ContigGaps extraGaps) {
        if (isOtherContigReversedComparedToThisContig) {
            gapsInSequenceInOtherContig = gapsInSequenceInOtherContig.reverse(ungappedLengthOfSequenceInOtherContig);
            if (isOtherContig) {
                hitGapsForSequenceAlreadyInContig = hitGapsForSequenceAlreadyInContig.reverse(sequenceAlreadyInContig.getUngappedLength());
                hitGapsForSequenceInContigToAdd = hitGapsForSequenceInContigToAdd.reverse(ungappedLengthOfSequenceInOtherContig);
                // Extra gaps for the other contig were recorded in its unflipped 0-based columns,
                // so when it is flipped they are mirrored over its own length.
                extraGaps = extraGaps.reverse(maxRightHandPosition - minLeftHandPosition + 1);
            }
        }
        // Those 0-based columns are shifted by this contig's left edge into real contig positions.
        if (isOtherContig) {
            extraGaps = extraGaps.offsetBy(minLeftHandPosition);
        }
        ContigGaps paddedNewGapsForThisContig = gapsInSequenceInOtherContig.minus(hitGapsForSequenceInContigToAdd).addPaddingUsing(hitGapsForSequenceInContigToAdd).offsetBy(relativePositionOfSequenceToAdd).removePaddingUsing(hitGapsForSequenceAlreadyInContig).trimToRange(1, sequenceAlreadyInContig.getUngappedLength() - 1).plus(hitGapsForSequenceAlreadyInContig);
        paddedNewGapsForThisContig = paddedNewGapsForThisContig.minus(sequenceAlreadyInContig.gapsInContig).addPaddingUsing(sequenceAlreadyInContig.gapsInContig).offsetBy(sequenceAlreadyInContig.positionInContig).plus(extraGaps);
        addPaddedGaps(sequenceAlreadyInContig, paddedNewGapsForThisContig);
    }

    /**
     * Grows the read array to one and a half times the required size plus one, so 11 becomes 17,
     * but never past maxContigSize, copying the existing reads over.
     */
    private void ensureCapacity(int requiredCapacity) {
        if (sequencesInContig.length < requiredCapacity) {
            int newCapacity = (requiredCapacity * 3 / 2) + 1;
            if (newCapacity > maxContigSize) {
                newCapacity = maxContigSize;
            }
            FastDeNovoAssemblyContigSequence[] newArray = new FastDeNovoAssemblyContigSequence[newCapacity];
            System.arraycopy(sequencesInContig, 0, newArray, 0, numberOfSequences);
            sequencesInContig = newArray;
        }
    }

    public int getSize() {
        return numberOfSequences;
    }

    /**
     * For each read, counts columns from its left end up to but not including its right end where
     * read and consensus differ, ignoring columns where either holds a gap; the first read over
     * CHECK_FEW_DISAGREEMENTS_MAX logs the contig and throws IllegalStateException.
     */
    public void vertifyFewDisagreements(FastDeNovoAssemblyContigs contigs) {
        for (int i = 0; i < numberOfSequences; i++) {
            FastDeNovoAssemblyContigSequence seq = sequencesInContig[i];
            int mismatchCount = 0;
            for (int j = seq.getLeftHandSidePositionInContig(); j < seq.getRightHandSidePositionInContig(); j++) {
                char seqChar = (char) (seq.getCharInSequence(contigs.blast.getSequence(seq.sequenceNumber), j));
                char consensusChar = (char) consensus[j - minConsensusPosition];
                if (seqChar != consensusChar && seqChar != '-' && consensusChar != '-') {
                    mismatchCount++;
                }
            }
            if (mismatchCount > CHECK_FEW_DISAGREEMENTS_MAX) {
                logContig("Sequence " + seq.sequenceNumber + " has too many disagreements " + mismatchCount, contigs);
                throw new IllegalStateException();
            }
        }
    }


    /**
     * Logs both strings with a marker line showing differing positions over their common length,
     * plus the first differing index, which stays -1 when they differ only in length. Lines are
     * cut to 1000 characters, and when the first difference is past index 100 the strings are
     * logged again from ten characters before it.
     */
    public static void logIfDifferent(String expect, String got) {
        if (!expect.equals(got)) {
            StringBuilder diff = new StringBuilder();
            int firstDiff = -1;
            for (int i = 0; i < Math.min(expect.length(), got.length()); i++) {
                if (expect.charAt(i) != got.charAt(i)) {
                    diff.append("*");
                    if (firstDiff == -1) {
                        firstDiff = i;
                    }
                } else {
                    diff.append(" ");
                }
            }
            Logs.temp("First diff at " + firstDiff);
            Logs.temp("expct:" + trim(expect, 1000));
            Logs.temp("got:  " + trim(got, 1000));
            Logs.temp("diff: " + trim(diff.toString(), 1000));

            if (firstDiff > 100) {
                Logs.temp("...:" + trim(expect.substring(firstDiff - 10), 1000));
                Logs.temp("...:" + trim(got.substring(firstDiff - 10), 1000));
                Logs.temp("...:" + trim(diff.substring(firstDiff - 10), 1000));
            }
        }
    }

    /**
     * Cuts s to maxLength characters and appends an ellipsis; shorter strings come back as they
     * are.
     */
    private static String trim(String s, int maxLength) {
        if (s.length() > maxLength) {
            s = s.substring(0, maxLength) + "...";
        }
        return s;
    }

    /**
     * Recomputes the whole consensus without fine tuning and compares it with the incrementally
     * kept one; the recomputed consensus stays in place, and a mismatch is logged and then trips
     * an assertion, which fails only when assertions are enabled.
     */
    public void verifyConsensusCorrect(FastDeNovoAssemblyContigs contigs) {
        String currentConsensus = getConsensusString();


        evaluateConsensus(contigs, minLeftHandPosition, maxRightHandPosition, false);
        String correctConsensus = getConsensusString();

        if (!currentConsensus.equals(correctConsensus)) {
            logContig("x", contigs);
            logIfDifferent(correctConsensus, currentConsensus);
            assert false;
        }
    }

    /**
     * Fills each column from minLeftHandPosition up to maxPositionToPushLeft with the column
     * distance places to its right, in increasing order so each source is read before it is
     * overwritten, stopping once a source would pass maxRightHandPosition.
     */
    private void pushConsensusLeft(int maxPositionToPushLeft, int distance) {
        if (distance == 0) {
            return;
        }
        ensureConsensusArrayCapacity();
        for (int i = minLeftHandPosition; i <= maxPositionToPushLeft; i++) {
            if (i + distance > maxRightHandPosition) {
                return;
            }
            consensus[i - minConsensusPosition] = consensus[i - minConsensusPosition + distance];
        }
    }

    /**
     * From maxRightHandPosition down to minPositionToPushRight each column takes the one distance
     * places to its left, stopping once a source would fall below minLeftHandPosition.
     */
    private void pushConsensusRight(int minPositionToPushRight, int distance) {
        if (distance == 0) {
            return;
        }
        ensureConsensusArrayCapacity();
        for (int i = maxRightHandPosition; i >= minPositionToPushRight; i--) {
            if (i - distance < minLeftHandPosition) {
                return;
            }
            consensus[i - minConsensusPosition] = consensus[(i - minConsensusPosition) - distance];
        }
    }

    /**
     * Re-evaluates the whole span with fine tuning on.
     */
    public void fineTune(FastDeNovoAssemblyContigs contigs) {
        evaluateConsensus(contigs, minLeftHandPosition, maxRightHandPosition, true);
    }

    /**
     * Recomputes consensus columns in the range from the reads covering each column, through the
     * helper held by contigs, which is set up afresh for this contig on each call. The loop
     * re-reads the helper's bounds every step because deleting a column or moving a gap changes
     * them, and steps back one column after either so that column is evaluated again.
     */
    public void evaluateConsensus(FastDeNovoAssemblyContigs contigs, int fromIndexInclusive, int toIndexInclusive, boolean doFineTuning) {
        ensureConsensusArrayCapacity();

        FastDeNovoAssemblyOverlappingSequences overlappingSequences = contigs.overlappingSequencesStorage;
        overlappingSequences.setContig(this, fromIndexInclusive, toIndexInclusive);

        for (int index = overlappingSequences.getFromIndexInclusive(); index <= overlappingSequences.getToIndexInclusive(); index++) {
            overlappingSequences.setIndex(index);

            int aCount = 0, gCount = 0, tCount = 0, cCount = 0, gapCount = 0, totalCount = 0;
            // Only reads whose span includes the column are counted; any byte other than A, C, G,
            // T or '-' adds to the total without adding to a base count.
            for (int i = 0; i < overlappingSequences.getNumberOfOverlappingSequences(); i++) {
                FastDeNovoAssemblyContigSequence sequence = overlappingSequences.getOverlappingSequence(i);
                if (index >= sequence.getLeftHandSidePositionInContig() && index <= sequence.getRightHandSidePositionInContig()) {
                    byte[] s = contigs.blast.getSequence(sequence.sequenceNumber);
                    byte charInSequence = sequence.getCharInSequence(s, index);
                    totalCount++;
                    if (charInSequence == 'G') {
                        gCount++;
                    } else if (charInSequence == 'T') {
                        tCount++;
                    } else if (charInSequence == 'C') {
                        cCount++;
                    } else if (charInSequence == 'A') {
                        aCount++;
                    } else if (charInSequence == '-') {
                        gapCount++;
                    }
                }
            }

            // A base or gap needs a strict majority of all reads; failing that a gap-free column
            // becomes N, and otherwise a base needs a strict majority of the non-gap reads.
            // Example: 2 A, 1 C and 2 gaps of 5 has no overall majority, but A holds 2 of 3
            // non-gap reads and wins; 2 A and 2 C with no gaps gives N.
            int minRequired = totalCount / 2;
            byte consenusChar;
            if (aCount > minRequired) {
                consenusChar = 'A';
            } else if (cCount > minRequired) {
                consenusChar = 'C';
            } else if (gCount > minRequired) {
                consenusChar = 'G';
            } else if (tCount > minRequired) {
                consenusChar = 'T';
            } else if (gapCount > minRequired) {
                consenusChar = '-';
            } else if (gapCount == 0) {
                consenusChar = 'N';
            } else {
                minRequired = (totalCount - gapCount) / 2;
                if (aCount > minRequired) {
                    consenusChar = 'A';
                } else if (cCount > minRequired) {
                    consenusChar = 'C';
                } else if (gCount > minRequired) {
                    consenusChar = 'G';
                } else if (tCount > minRequired) {
                    consenusChar = 'T';
                } else {
                    consenusChar = 'N';
                }
            }
            consensus[index - minConsensusPosition] = consenusChar;

            // A column of only gaps is deleted, which also holds when no read covers it since both
            // counts are then 0: consensus columns right of the helper's end move one left,
            // covering reads lose their gap there, reads starting further right move one column
            // left, and the same index is evaluated again.
            if (gapCount == totalCount && REMOVE_COLUMNS_OF_GAPS && doFineTuning) {
                shuffleConsensusInFromRight(overlappingSequences.getToIndexInclusive());
                for (int i = 0; i < numberOfSequences; i++) {
                    FastDeNovoAssemblyContigSequence sequence = sequencesInContig[i];
                    if (sequence.getRightHandSidePositionInContig() >= index) {
                        if (sequence.getLeftHandSidePositionInContig() <= index) {
                            int paddedPosition = index - sequence.getLeftHandSidePositionInContig();
                            int unpaddedPosition = sequence.gapsInContig.getUnpaddedPosition(paddedPosition);
                            if (!sequence.gapsInContig.isGap(paddedPosition)) {
                                Logs.temp("not a gap in sequence " + sequence.sequenceNumber + " " + sequence.getLeftHandSidePositionInContig() + " -> " + sequence.getRightHandSidePositionInContig());
                                Logs.temp("gaps=" + sequence.gapsInContig);
                                Logs.temp("index=" + index);
                            }
                            sequence.gapsInContig = sequence.gapsInContig.deleteGap(unpaddedPosition);
                        } else {
                            sequence.positionInContig--;
                        }
                    }
                }
                overlappingSequences.columnDeleted();
                index--;
            } else {
                // Most common base, ties going to the earlier of A, T, G, C because only a
                // strictly higher count replaces it.
                int mostCommonCharCount = 0;
                byte mostCommonChar = 0;
                if (aCount > mostCommonCharCount) {
                    mostCommonChar = 'A';
                    mostCommonCharCount = aCount;
                }
                if (tCount > mostCommonCharCount) {
                    mostCommonChar = 'T';
                    mostCommonCharCount = tCount;
                }
                if (gCount > mostCommonCharCount) {
                    mostCommonChar = 'G';
                    mostCommonCharCount = gCount;
                }
                if (cCount > mostCommonCharCount) {
                    mostCommonChar = 'C';
                    mostCommonCharCount = cCount;
                }

                // In each covering read, excluding its last column, a gap run here whose next base
                // equals the most common base is moved right with moveGapRight, or its gap at the
                // read's end is deleted when that base is the read's last; the helper's end is
                // widened to the base reached and the column is revisited.
                if (gapCount > 0 && mostCommonCharCount > 0 && doFineTuning) {
                    boolean movedGap = false;
                    for (int i = 0; i < overlappingSequences.getNumberOfOverlappingSequences(); i++) {
                        FastDeNovoAssemblyContigSequence sequence = overlappingSequences.getOverlappingSequence(i);
                        if (index >= sequence.getLeftHandSidePositionInContig() && index <= sequence.getRightHandSidePositionInContig() - 1) {

                            byte[] s = contigs.blast.getSequence(sequence.sequenceNumber);
                            byte charInSequence = sequence.getCharInSequence(s, index);
                            if (charInSequence == '-') {
                                int nextIndex = index + 1;
                                while (nextIndex <= sequence.getRightHandSidePositionInContig() && sequence.getCharInSequence(s, nextIndex) == '-') {
                                    nextIndex++;
                                }
                                if (sequence.getCharInSequence(s, nextIndex) == mostCommonChar) {
                                    if (sequence.getRightHandSidePositionInContig() == nextIndex) {
                                        sequence.gapsInContig = sequence.gapsInContig.deleteGap(sequence.length - 1);
                                    } else {
                                        sequence.gapsInContig = sequence.gapsInContig.moveGapRight(index - sequence.getLeftHandSidePositionInContig());
                                    }
                                    movedGap = true;

                                    overlappingSequences.setToIndexInclusiveToAtLeast(nextIndex);

                                }
                            }
                        }
                    }
                    if (movedGap) {
                        index--;
                    }
                } else if (consenusChar == '-' && DO_FINE_TUNING) {
                }
            }
        }
    }

    /**
     * Reallocates the consensus when it is missing or the bounds have outgrown it, sizing it to
     * the span plus a quarter of the span at each end and copying old bytes to the same contig
     * positions: span 100 to 199 gives 150 bytes starting at position 75.
     */
    private void ensureConsensusArrayCapacity() {
        if (consensus == null || minLeftHandPosition < minConsensusPosition || maxRightHandPosition > (minConsensusPosition + consensus.length) - 1) {
            int minLength = (maxRightHandPosition - minLeftHandPosition) + 1;
            int extraLengthToAllocateAtEachEnd = minLength / 4;
            byte[] newConsensus = new byte[minLength + (extraLengthToAllocateAtEachEnd * 2)];
            int newMinConsensusPosition = minLeftHandPosition - extraLengthToAllocateAtEachEnd;
            if (consensus != null) {
                System.arraycopy(consensus, 0, newConsensus, minConsensusPosition - newMinConsensusPosition, consensus.length);
            }
            consensus = newConsensus;
            minConsensusPosition = newMinConsensusPosition;
        }
    }

    /**
     * Consensus bytes; column p is at index p - minConsensusPosition, with slack slots beyond the
     * bounds at each end.
     */
    private byte[] consensus;
    private int minConsensusPosition = Integer.MIN_VALUE;

    /**
     * Moves consensus columns after startPositionToCopyTo one place left, overwriting that column,
     * and shrinks the right bound by one.
     */
    private void shuffleConsensusInFromRight(int startPositionToCopyTo) {
        System.arraycopy(consensus, startPositionToCopyTo - minConsensusPosition + 1, consensus, startPositionToCopyTo - minConsensusPosition, maxRightHandPosition - startPositionToCopyTo);
        maxRightHandPosition--;
    }

    /**
     * Writes numberToCopy columns from startPositionToCopyTo using copyFrom's consensus, taken
     * from its left or right end; when reversed the source is walked the other way and
     * complemented, so 3 columns from the left end of a flipped contig ending at 50 come from 50,
     * 49 and 48.
     */
    private void copyConsensus(int startPositionToCopyTo, int numberToCopy, FastDeNovoAssemblyContig copyFrom, boolean reverseComplement, boolean copyFromLeftHandSideRatherThanRightHandSide) {
        for (int i = 0; i < numberToCopy; i++) {
            int sourceIndex;
            if (copyFromLeftHandSideRatherThanRightHandSide) {
                if (reverseComplement) {
                    sourceIndex = copyFrom.maxRightHandPosition - i;
                } else {
                    sourceIndex = copyFrom.minLeftHandPosition + i;
                }
            } else {
                if (reverseComplement) {
                    sourceIndex = copyFrom.minLeftHandPosition + (numberToCopy - 1) - i;
                } else {
                    sourceIndex = (copyFrom.maxRightHandPosition - (numberToCopy - 1)) + i;
                }
            }

            byte charToCopy = copyFrom.consensus[sourceIndex - copyFrom.minConsensusPosition];
            if (reverseComplement) {
                charToCopy = complement[charToCopy];
            }
            int destinationIndex = startPositionToCopyTo + i;
            consensus[destinationIndex - minConsensusPosition] = charToCopy;
        }
    }

    /**
     * Number of columns in the span, both ends inclusive.
     */
    private int getLength() {
        return (maxRightHandPosition - minLeftHandPosition) + 1;
    }

    /**
     * Array index of the leftmost column, used to read the consensus from 0-based positions.
     */
    private int getConsensusOffset() {
        return minLeftHandPosition - minConsensusPosition;
    }

    /**
     * Reads getLength bytes from the leftmost column onwards as characters.
     */
    public String getConsensusString() {
        int length = getLength();
        StringBuilder b = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            byte c = consensus[i + getConsensusOffset()];
            b.append((char) c);
        }
        return StringUtilities.extract(b);
    }

    /**
     * Flips the contig within its current bounds: each read moves to the mirror of its old place,
     * its gaps reversed and its orientation flag flipped; then the consensus is reversed and
     * complemented by swapping pairs from both ends inwards, the middle column of an odd-length
     * span being complemented alone.
     */
    public void reverseComplement(FastDeNovoAssemblyContigs contigs) {
        for (int i = 0; i < numberOfSequences; i++) {
            FastDeNovoAssemblyContigSequence sequence = sequencesInContig[i];
            // A read that ended 5 columns from the right edge now starts 5 columns from the left
            // edge.
            sequence.positionInContig = minLeftHandPosition + sequence.getDistanceFromRightHandSideOfContig();
            sequence.gapsInContig = sequence.gapsInContig.reverse(sequence.getUngappedLength());
            sequence.isReversedInContig = !sequence.isReversedInContig;
        }
        int i = minLeftHandPosition;
        int j = maxRightHandPosition;
        while (i <= j) {
            if (i == j) {
                consensus[i - minConsensusPosition] = complement[consensus[i - minConsensusPosition]];
            } else {
                byte ci = consensus[i - minConsensusPosition];
                byte cj = consensus[j - minConsensusPosition];
                consensus[i - minConsensusPosition] = complement[cj];
                consensus[j - minConsensusPosition] = complement[ci];
            }
            i++;
            j--;
        }

        checkCorrectness(contigs);
    }

    /**
     * Byte complement table: every byte maps to itself except A/T and G/C, which swap in both
     * cases, and U and u, which map to A and a; '-' and N stay unchanged.
     */
    public static final byte[] complement;

    static {
        complement = new byte[256];
        for (int i = 0; i < 256; i++) {
            complement[i] = (byte) i;
        }
        complement['A'] = 'T';
        complement['T'] = 'A';
        complement['U'] = 'A';
        complement['G'] = 'C';
        complement['C'] = 'G';
        complement['a'] = 't';
        complement['t'] = 'a';
        complement['u'] = 'a';
        complement['g'] = 'c';
        complement['c'] = 'g';
    }

}

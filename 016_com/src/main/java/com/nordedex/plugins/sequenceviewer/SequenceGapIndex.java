/*
 * Assigns each sequence to a group so that members of a group do not overlap. It uses a greedy
 * first fit in ascending order of leading gap length, then answers positional queries within a
 * group by binary search. The constructor records each sequence's group in a char array, switching
 * to an int array once group numbers grow large. It also builds per-group member lists in
 * leading-gap order. Paired reads with a nearby mate share a group. moveResidues, reorderResidues
 * and truncateAt keep the per-position group numbers and the member lists in step when sequence
 * positions change.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.implementations.PairedReadManager;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.utilities.ArrayListInteger;
import com.nordedex.utilities.ArrayUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;

/**
 * Packs sequences into groups so that the sequences within a group don't overlap.
 * Each group holds sequence indexes ordered by leading gap length.
 */
public class SequenceGapIndex
{
    private final List<SequenceCharSequence> sequences;
    private boolean pairedFlag;
    /**
     * Per-sequence group number: -1 means not yet placed and -2 means deferred to the second pass.
     * The char form stores these as 65535 and 65534.
     */
    private int[] groupIndexInts;
    private char[] groupIndexChars;
    /**
     * Members of each group, as sequence indexes in ascending leading-gap order.
     */
    private ArrayList<ArrayListInteger> groups;
    //whether there are paired reads; applies to the groups made in the first pass.
    private boolean hasPairedReads;
    /**
     * Number of groups that exist at the end of the first pass, including the group reserved for
     * hackUnlikelySequence.
     */
    private int firstPassCount;


    /**
     *
     * @param sequences
     * @param hackUnlikelyTopIndex  added to the end of each sequence when packing the groups
     * @param hackUnlikelySequence  index of a sequence placed alone in the first group, or negative for none
     * @param pairedManager   could be null.
     * @param hasAmbiguousPairedReads
     */
    public SequenceGapIndex(List<SequenceCharSequence> sequences, int hackUnlikelyTopIndex, int hackUnlikelySequence, PairedReadManager pairedManager, boolean hasAmbiguousPairedReads)
    {
        this.sequences = sequences;
        this.pairedFlag = hasAmbiguousPairedReads;

        // get(i) is called repeatedly inside the packing loops, so a list without fast indexed
        // access is rejected.
        if(!(sequences instanceof RandomAccess)) {
            throw new IllegalArgumentException("sequences should be instanceof RandomAccess, got " + sequences.getClass());
        }

        int seqCount = sequences.size();
        groupIndexChars = new char[seqCount];

        int[] leadingGapSort = null;
        boolean haveUnsorted = false;
        int[] leadingGapCounts = new int[seqCount];
        int last = -1;
        for(int i = 0; i < seqCount; i ++)
        {
            leadingGapCounts[i] = sequences.get(i).getLeadingGapsLength();
            // hackUnlikelySequence is left out of the sortedness check because it goes into group
            // 0 whatever its leading gap.
            if(i != hackUnlikelySequence)
            {
                if(last >= 0 && leadingGapCounts[last] > leadingGapCounts[i])
                {
                    haveUnsorted = true;
                }
                last = i;
            }
        }

        // Only when the order is not already ascending is leadingGapSort built as the visiting
        // order. Otherwise sequences are visited in list order.
        if(haveUnsorted)
        {
            leadingGapSort = new int[seqCount];
            for(int i = 0; i < leadingGapSort.length; i ++) {
                leadingGapSort[i] = i;
            }
            ArrayUtilities.sortTwinIntArrays(leadingGapCounts, leadingGapSort);
        }

        Arrays.fill(groupIndexChars, (char)-1);

        groups = new ArrayList<ArrayListInteger>();

        final int INITIAL_BINS = 100;

        int[] groupSizes = new int[INITIAL_BINS];

        hasPairedReads = pairedManager != null && pairedManager.hasAnyPairedReads();
        int total = 0;
        // The reserved sequence takes group 0 alone and total starts at 1, so every packed group
        // number is offset by one.
        if(hackUnlikelySequence >= 0)
        {
            groupIndexChars[hackUnlikelySequence] = 0;
            groupSizes[0] ++;
            total ++;
        }
        int outerLength = seqCount;

        //two passes. The first skips reads whose mate is too far away, the second places them.
        for(int pass = 0; pass < 2; pass ++)
        {
            //per group in this pass: where the last sequence placed in it ends
            int[] trailingGapLastCount = new int[INITIAL_BINS];
            //per block of 16 groups: the smallest end in a full block
            int[] trailingGapCountBins = new int[10];
            // Counts groups opened in this pass. Pass-local group numbers run from 0 to
            // nextGroup-1 and are offset by total.
            int nextGroup = 0;
            int ambiguities = 0;

            for(int _i = 0; _i < outerLength; _i ++)
            {
                int i = (leadingGapSort != null) ? leadingGapSort[_i] : _i;

                //Exactly one of those parallel arrays will be set.
                if((groupIndexChars != null) ? groupIndexChars[i] == (char)-2 : groupIndexInts[i] == -2) {
                    continue;
                }
                if((groupIndexChars != null) ? groupIndexChars[i] != (char)-1 : groupIndexInts[i] != -1)
                {
                    continue;
                }

                SequenceCharSequence sequence = sequences.get(i);
                int leadingGapCount = sequence.getLeadingGapsLength();
                // First-fit search for the lowest pass-local group whose recorded end is at most
                // this sequence's leading gap. If no used group fits, the search reaches nextGroup
                // and a new group opens.
                int trailingGapBin = 0;
                while(true) {
                    int block;
                    //skip the blocks that are known to have no room
                    for(block = trailingGapBin / 16; block < trailingGapCountBins.length && trailingGapCountBins[block] > leadingGapCount; block ++) {
                    }
                    trailingGapBin = block * 16;

                    // When the block starting at trailingGapBin is not fully in use, its groups
                    // are scanned one by one instead of through the block cache.
                    if(trailingGapBin + 16 > nextGroup)
                    {
                        //partial last block, scan it directly
                        while(trailingGapBin < trailingGapLastCount.length && trailingGapLastCount[trailingGapBin] > leadingGapCount) {
                            trailingGapBin ++;
                        }
                        break;
                    }

                    // Checks a full block of 16 groups. If none fits, its smallest recorded end is
                    // cached, so later sequences (whose leading gaps are no smaller) skip the
                    // block while the cache exceeds their leading gap. Example: block ends 40..55
                    // cache 40; a sequence at 35 skips the block, while one at 45 rescans it.
                    int singleMin = Integer.MAX_VALUE;
                    boolean found = false;
                    for(int j = 0; j < 16; j ++)
                    {
                        int candidateCount = trailingGapLastCount[trailingGapBin];
                        //we fit into an existing group.
                        if(candidateCount <= leadingGapCount)
                        {
                            found = true;
                            break;
                        }
                        if(candidateCount < singleMin) {
                            singleMin = candidateCount;
                        }
                        trailingGapBin ++;
                    }
                    if(found) {
                        break;
                    }

                    // The cache grows to twice the block number when a block beyond its end needs
                    // an entry.
                    if(block >= trailingGapCountBins.length)
                    {
                        int[] newBigger = new int[block * 2];
                        System.arraycopy(trailingGapCountBins, 0, newBigger, 0, trailingGapCountBins.length);
                        trailingGapCountBins = newBigger;
                    }
                    trailingGapCountBins[block] = singleMin;
                }

                // Where this sequence's trailing gaps start. It becomes the group's recorded end
                // unless a mate extends it.
                int endDistance = sequence.getTrailingGapsStartIndex();
                int pairedEnd = -1;
                int mate = (pairedManager != null) ? pairedManager.getMateIndex(i) : -1;
                int maxPairedSpan = -1;
                // A mate counts only when it begins more than two positions after this sequence
                // ends. The pair then spans to the later end, and three times the absolute
                // expected mate distance is the widest span allowed. Example: start 100, end 200,
                // mate 300..400, expected -150 gives a span of 301, within 450, so both share one
                // group ending at 400.
                if(mate >= 0)
                {
                    SequenceCharSequence mateSequence = sequences.get(mate);
                    if(mateSequence.getLeadingGapsLength() > endDistance + 2)
                    {
                        pairedEnd = Math.max(mateSequence.getTrailingGapsStartIndex(), endDistance);
                        int mateExpectedDistance = pairedManager.getMateExpectedDistance(i);
                        if(mateExpectedDistance < 0) {
                            mateExpectedDistance = -mateExpectedDistance;
                        }
                        maxPairedSpan = mateExpectedDistance * 3;
                    }
                }

                // A pair too wide for the limit: on the first pass the mate is marked -2 and this
                // sequence stays -1, so both come back in the second pass. There the mate is reset
                // to -1 and placed on its own, unless pairedFlag keeps the pair together.
                if(pairedEnd != -1 && pairedEnd - leadingGapCount + 1 > maxPairedSpan)
                {
                    if(pass == 0)
                    {
                        //leave both for the second pass
                        if(groupIndexChars != null) {
                            groupIndexChars[mate] = (char)-2;
                        }
                        else {
                            groupIndexInts[mate] = -2;
                        }
                        ambiguities ++;
                        continue;
                    }
                    if(groupIndexChars != null) {
                        groupIndexChars[mate] = (char)-1;
                    }
                    else {
                        groupIndexInts[mate] = -1;
                    }
                }

                if(pass > 0 && !pairedFlag) {
                    pairedEnd = -1;
                }

                // trailingGapBin only reaches the array length when a new group is about to open
                // past its end, so the array doubles first.
                if(trailingGapBin == trailingGapLastCount.length)
                {
                    trailingGapLastCount = ArrayUtilities.resizeArray(trailingGapLastCount, trailingGapLastCount.length * 2);
                }

                if(trailingGapBin >= nextGroup) {
                    nextGroup++;
                }
                // Global group number: the pass-local number plus the reserved group and earlier
                // passes, so second-pass groups never reuse first-pass ones. Example: 1 reserved
                // and 40 first-pass groups make second-pass group 0 global group 41.
                int setGroup = trailingGapBin + total;
                if(setGroup >= groupSizes.length) {
                    int nt = setGroup * 2;
                    groupSizes = ArrayUtilities.resizeArray(groupSizes, nt);
                }

                groupSizes[setGroup]  += 1;

                // Char storage reserves 65535 and 65534 for -1 and -2. Once a group number exceeds
                // 32766, the index switches to ints and converts those two markers back to
                // negative values before this sequence's group is stored.
                if(setGroup > 32766 && groupIndexChars != null)
                {
                    //too many groups for chars, switch to ints.
                    groupIndexInts = new int[seqCount];
                    for(int i3 = 0; i3 < seqCount; i3 ++) {
                        int val = groupIndexChars[i3];
                        if(val == (int)((char)65535)) {
                            val = -1;
                        }
                        if(val == (int)((char)65534)) {
                            val = -2;
                        }
                        groupIndexInts[i3] = val;
                    }
                    groupIndexChars = null;

                }

                if(groupIndexChars != null) {
                    groupIndexChars[i] = (char)setGroup;
                }
                else {
                    groupIndexInts[i] = setGroup;
                }
                // Placing the mate now marks it assigned, so its own turn in the loop is skipped.
                // The group's recorded end becomes the pair's end, so no later member overlaps
                // either read.
                if(pairedEnd >= 0)
                {
                    //the mate goes in the same group
                    groupSizes[setGroup] += 1;
                    if(groupIndexChars != null) {
                        groupIndexChars[mate] = (char)setGroup;
                    }
                    else {
                        groupIndexInts[mate] = setGroup;
                    }
                    endDistance = pairedEnd;
                }

                // Adding hackUnlikelyTopIndex means the next member of this group must start at
                // least that far past this one's end.
                trailingGapLastCount[trailingGapBin] = endDistance + hackUnlikelyTopIndex;
            }

            // The second pass runs only when the first one deferred something.
            total += nextGroup;
            if(pass == 0)
            {
                firstPassCount = total;
            }

            if(ambiguities == 0) {
                break;
            }
            Logs.temp("Skipped " + ambiguities + " on first pass");
        }

        //then make up the structure, nest a level up.
        for(int i = 0; i < total; i ++)
        {
            groups.add(new ArrayListInteger(groupSizes[i]));
        }
        // Visiting in the same leading-gap order as the packing keeps each member list sorted,
        // which the binary search in findLeadingGap depends on.
        for(int _i = 0; _i < seqCount; _i ++)
        {
            int i = (leadingGapSort != null) ? leadingGapSort[_i] : _i;

            int group = (groupIndexChars != null) ? groupIndexChars[i] : groupIndexInts[i];
            groups.get(group).addInt(i);
        }

        for(int i = 0, len = groups.size(); i < len; i ++) {
            assert(groups.get(i).size() == groupSizes[i]);
        }

        //consistency checks, only for smaller sets.
        if(seqCount < 10000)
        {
            if(groupIndexChars != null) {
                for(char value : groupIndexChars) {
                    assert(value != -1);
                }
            }
            else {
                for(int value : groupIndexInts) {
                    assert(value != -1);
                }
            }

            for(ArrayListInteger group : groups)
            {
                int lastLeading = 0;
                for(int j = 0; j < group.size(); j ++)
                {
                    SequenceCharSequence seq = sequences.get(group.get(j));
                    assert(lastLeading <= seq.getLeadingGapsLength());
                }
            }
        }
    }

    /**
     * Groups numbered below firstPassCount came from the first pass, where close mates were paired
     * whenever the pair manager reported paired reads. Later groups follow pairedFlag.
     */
    public boolean isPairedAt(int i) {
        if(i < firstPassCount) {
            return hasPairedReads;
        }
        return pairedFlag;
    }

    public  int getGroupCount() {
        return groups.size();
    }

    /**
     * Moves the block of sequence positions srcFirst..srcLast by `by` places and shifts the
     * positions it passes the other way, renaming group members to match. Example: srcFirst 2,
     * srcLast 3, by 2 maps 2→4, 3→5, 4→2, 5→3.
     */
    public void moveResidues(int srcFirst, int srcLast, int by)
    {
        final int to = srcFirst + by;
        ArrayUtilities.move(groupIndexChars, srcFirst, srcLast, by);
        ArrayUtilities.move(groupIndexInts, srcFirst, srcLast, by);

        for(ArrayListInteger group : groups) {
            for(int j = 0; j < group.size(); j ++)
            {
                int value = group.getInt(j);
                int result = value;
                if(value >= srcFirst && value <= srcLast) {
                    result = value + by;
                }
                else if(by < 0)
                {
                    //the displaced ones move up
                    if(value < srcFirst && value >= to) {
                        result = value + (srcLast - srcFirst + 1);
                    }
                }
                else if(by > 0)
                {
                    if(value > srcFirst && value <= srcLast + by) {
                        result = value - (srcLast - srcFirst + 1);
                    }
                }
                group.setInt(j, result);
            }
        }
    }

    public void reorderResidues(int[] order, int[] map)
    {
        // order rearranges the per-position group numbers, and map[old] gives the new index of
        // each group member.
        GeneralUtilities.reorder(groupIndexChars, order);
        GeneralUtilities.reorder(groupIndexInts, order);

        for(ArrayListInteger g : groups) {
            for(int j = 0; j < g.size(); j ++) {
                g.setInt(j, map[g.getInt(j)]);
            }
        }
    }

    /**
     * Remove all elements at position 'idx' or greater.
     * @param idx
     */
    public void truncateAt(int idx)
    {
        //figure out which, and whether any are completely empty
        boolean hasEmpty = false;
        // Drops members at index idx or above from every group, replacing a group's list only when
        // something was removed.
        for(int i = 0; i < groups.size(); i ++)
        {
            ArrayListInteger g = groups.get(i);
            int removedCount = 0;
            for(int j = 0; j < g.size(); j ++) {
                if(g.getInt(j) >= idx) {
                    removedCount ++;
                }
            }

            if(removedCount > 0) {
                ArrayListInteger n = new ArrayListInteger(g.size() - removedCount);
                for(int j = 0; j < g.size(); j ++) {
                    final int value = g.getInt(j);
                    if(value < idx) {
                        n.addInt(value);
                    }
                }
                groups.set(i, n);
                if(n.size() == 0) {
                    hasEmpty = true;
                }
            }
        }

        // Empty groups are removed and the rest renumbered; map gives old group to new, with
        // Integer.MIN_VALUE for a removed group. Every position below idx is renumbered, and one
        // that points at a removed group throws. Positions idx and above are left as they were.
        if(hasEmpty)
        {
            //produce the map, reform the structure as needed.
            int[] map = new int[groups.size()];
            ArrayList<ArrayListInteger> n = new ArrayList<ArrayListInteger>();
            for(int i = 0; i < groups.size(); i ++)
            {
                ArrayListInteger g = groups.get(i);
                if(g.size() > 0) {
                    map[i] = n.size();
                    n.add(g);
                }
                else {
                    map[i] = Integer.MIN_VALUE;
                }
            }
            groups = n;

            for(int i = 0; i < idx; i ++)
            {
                int value = map[(groupIndexChars != null) ? (int)groupIndexChars[i] : groupIndexInts[i]];

                if(value == Integer.MIN_VALUE) {
                    throw new IllegalStateException();
                }
                else if(groupIndexChars != null) {
                    groupIndexChars[i] = (char)value;
                }
                else {
                    groupIndexInts[i] = value;
                }
            }
        }
    }

    public int getGroupOf(int pos)
    {
        // -1 is passed through unchanged instead of being used as an array index.
        if(pos == -1) {
            return -1;
        }
        return (groupIndexChars != null) ? (int)groupIndexChars[pos] : groupIndexInts[pos];
    }

    //binary search, find range at position.
    private int findLeadingGap(ArrayListInteger members, int pos)
    {
        // Returns the index of a member whose leading gap equals pos, or -(insertion point + 1)
        // when none does, as Arrays.binarySearch does. The members must be in ascending
        // leading-gap order.
        int lo = 0;
        int hi = members.size() - 1;

        while(lo <= hi) {
            int mid = (lo + hi) >> 1;
            SequenceCharSequence seq = sequences.get(members.getInt(mid));
            int current = seq.getLeadingGapsLength();

            if(current < pos) {
                lo = mid + 1;
            } else if(current > pos) {
                hi = mid - 1;
            } else{
                return mid;
            }
        }
        return -(lo + 1);
    }

    public int getFirstInGroup(int group)
    {
        if(group == -1) {
            return -1;
        }
        // The member with the smallest leading gap.
        return groups.get(group).get(0);
    }

    public int findNearest(int group, int pos, boolean preferLeft)
    {
        ArrayListInteger members = groups.get(group);
        // Looks for a member starting at pos-1. An exact hit wins, and a position before all or
        // after all members gives the first or last member. Otherwise it returns the member just
        // before the insertion point, or, when preferLeft is false, whichever neighbour is closer,
        // with ties going right. Example: left ends at 50, right starts at 70, pos 58 gives 8 <
        // 12, so left.
        int result = findLeadingGap(members, pos - 1);
        if(result >= 0) {
            return members.getInt(result);
        }
        int rn = -result - 1;

        if(rn == 0) {
            return members.getInt(0);
        }
        else if(rn >= members.size()) {
            return members.getInt(members.size() - 1);
        }

        int candidate1 = members.getInt(rn - 1);
        if(preferLeft) {
            return candidate1;
        }

        int candidate2 = members.getInt(rn);
        SequenceCharSequence l = sequences.get(candidate1);
        SequenceCharSequence r =  sequences.get(candidate2);

        if(pos - l.getTrailingGapsStartIndex() < r.getLeadingGapsLength() - pos) {
            return candidate1;
        }
        else {
            return candidate2;
        }
    }

    /**
     * Members whose leading gap is below max and which end after start. The result is a sub-list
     * view, or the group's own list when every member qualifies; group -1 yields just -1.
     */
    public List<Integer> getMembersInRange(int group, int start, int max)
    {
        if(group == -1) {
            return Collections.singletonList(-1);
        }
        ArrayListInteger members = groups.get(group);
        // maxIndex becomes the exclusive end of members starting before max. The walk back relies
        // on group members not overlapping, so ends rise with starts. Example:
        // (0,10),(12,20),(25,40) with start 15 and max 30 give the last two.
        int maxIndex = findLeadingGap(members, max - 1);
        if(maxIndex < 0)
        {
            maxIndex = -maxIndex - 1;
        }
        else
        {
            maxIndex = maxIndex + 1;
        }
        int lowIndex;
        lowIndex = maxIndex;
        while(lowIndex > 0)
        {
            //step back while the earlier sequence still reaches past start.
            SequenceCharSequence candidate = sequences.get(members.getInt(lowIndex - 1));
            int trailingGapStart = candidate.getTrailingGapsStartIndex();
            if(trailingGapStart > start)
            {
                lowIndex --;
            }
            else
            {
                break;
            }
        }

        if(lowIndex == 0 && maxIndex == members.size()) {
            return members;
        }
        return members.subList(lowIndex, maxIndex);
    }

    /**
     * Chooses the member covering most of the range: each start and end is clipped to [start, max]
     * and the widest wins, the earliest on ties. -2 means there is no member. Example above: both
     * score 5, so (12,20) is returned.
     */
    public int pickBestInRange(int group, int start, int max)
    {
        List<Integer> members = getMembersInRange(group, start, max);
        if(members.isEmpty()) {
            return -2;
        }
        else if(members.size() == 1) {
            return members.get(0);
        }

        int bestScore = Integer.MIN_VALUE;
        int bestIndex = -2;
        for(int member : members)
        {
            SequenceCharSequence seq = sequences.get(member);
            int leadingGapStart = Math.max(start, seq.getLeadingGapsLength());
            int trailingGapEnd = Math.min(max, seq.getTrailingGapsStartIndex());

            int elementScore = trailingGapEnd - leadingGapStart;
            if(elementScore > bestScore) {
                bestScore = elementScore;
                bestIndex = member;
            }
        }
        return bestIndex;
    }
}

package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.utilities.ArrayListInteger;
import com.nordedex.utilities.ArrayUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;
import java.util.RandomAccess;

/**
 * A list of non-overlapping groups of sequences.
 * For consensus drawing purposes, we have to put sequences in several groups so that the group's sequences do not overlap.
 *
 */
public class SequenceColumnGroups {
    /** sequences to which we have an access. */
    private final List<SequenceCharSequence> sequences;
    /**
     * Group number for each sequence index; group member lists are kept in groups.
     */
    private final int[] groupOfSequence;
    private ArrayList<ArrayListInteger> groups;

    /**
         * Prepare a list of sequences ordered by non overlapping groups.
         *
         * @param sequencesMap list of sequences
         * @param documentToEditingIndex added to each sequence's end position when checking for overlap
         * @param zeroConsensusDocumentIndex index of the sequence placed alone in group 0, or negative for none
         */
    public SequenceColumnGroups(List<SequenceCharSequence> sequencesMap, int documentToEditingIndex, int zeroConsensusDocumentIndex) {
        this.sequences = sequencesMap;
        // Random access is required because sequences are fetched by index during searches.
        if(!(sequencesMap instanceof RandomAccess))
            throw new IllegalArgumentException("sequences should be instanceof RandomAccess, got " + sequencesMap.getClass());
        groupOfSequence = new int[sequencesMap.size()];

        // we will sort an ordering
        int[] ordering = new int[sequencesMap.size()];
        for(int i=0; i<ordering.length; i++) {
            ordering[i] = i;
        }
        int[] sortKeys = new int[sequencesMap.size()];
        for(int seqIx = 0; seqIx < sequencesMap.size(); seqIx++) {
            sortKeys[seqIx] = sequencesMap.get(seqIx).getLeadingGapsLength();
        }
        // sort the ordering by leading gaps length
        ArrayUtilities.sortTwinIntArrays(sortKeys, ordering);

        Arrays.fill(groupOfSequence, -1);
        groups = new ArrayList<ArrayListInteger>();

        // open groups, lowest end position first
        PriorityQueue<QueueEntry> queue = new PriorityQueue<QueueEntry>();

        // this priority queue contains available groups
        PriorityQueue<Integer> availableGroups = new PriorityQueue<Integer>();

        // prepare group 0 if needed
        if (zeroConsensusDocumentIndex >= 0) {
            // Group 0 is reserved for this sequence alone; it never enters the queue, so no other
            // sequence joins it.
            groupOfSequence[zeroConsensusDocumentIndex] = 0;
            groups.add(new ArrayListInteger(new int[]{zeroConsensusDocumentIndex}));
        }

        for(int i = 0; i < sequencesMap.size(); i++) {
            int seqIx = ordering[i];
            if (seqIx == zeroConsensusDocumentIndex)
                            continue;   // it is in group 0 already
            SequenceCharSequence sequence = sequencesMap.get(seqIx);

            int rowStartPos = sequence.getLeadingGapsLength();

            // edit the queue: close what is unneeded, free availableGroups
            while(!queue.isEmpty() && queue.peek().position <= rowStartPos)
            {
                availableGroups.add(queue.poll().group);
            }

            final int group;
            if(!availableGroups.isEmpty())
            {   // if there is an available group, return it
                group = availableGroups.poll();
            }
            else
            {   // if there is no available group, add one.
                group = groups.size();
                groups.add(new ArrayListInteger());
            }
            groups.get(group).add(seqIx);
            groupOfSequence[seqIx] = group;
            // The end is shifted by documentToEditingIndex before being compared with later start
            // positions.
            queue.add(new QueueEntry(group, sequence.getTrailingGapsStartIndex() + documentToEditingIndex));
        }

        // assertions: every sequence is in a group
        {
            for(int group : groupOfSequence)
                assert group != -1;
            for(ArrayListInteger group : groups) {
                int position = 0;
                for(int seqIx : group)
                {
                    SequenceCharSequence sequence = sequencesMap.get(seqIx);
                    // position stays 0, so this only checks that leading gap lengths are not
                    // negative.
                    assert position <= sequence.getLeadingGapsLength();
                }
            }
        }
    }

    /** The number of row groups. */
    public int getGroupCount() {
        return groups.size();
    }

    /**
     * Renumbers sequence indices after the block firstPos..lastPos moves by shift; indices crossed
     * by the move step the other way by the block length.
     */
    public void shiftPositions(int firstPos, int lastPos, int shift) {
        ArrayUtilities.move(groupOfSequence, firstPos, lastPos, shift);
        int moveCount = lastPos - firstPos + 1;
        for (ArrayListInteger group : groups) {
            for (int j = 0; j < group.size(); j++) {
                int val = group.getInt(j);
                int newVal = val;
                if (val >= firstPos && val <= lastPos) {
                    newVal = val + shift;
                }
                else if (shift < 0) {
                    // values passed over by a move to the left go right by moveCount
                    if (val < firstPos && val >= firstPos + shift)
                        newVal = val + moveCount;
                }
                else if (shift > 0 && val > firstPos && val <= lastPos + shift) {
                    // values passed over by a move to the right go left by moveCount
                    newVal = val - moveCount;
                }
                group.setInt(j, newVal);
            }
        }
    }

    /**
     * Drops sequences with indices at or above firstRemovedIndex, then removes any groups left
     * empty and renumbers the survivors.
     */
    public void removeFrom(int firstRemovedIndex) {
        boolean emptyRowGroupCreated = false;
        for (int groupIx = 0; groupIx < groups.size(); groupIx++) {
            ArrayListInteger group = groups.get(groupIx);
            // count the values to remove
            int removeCount = 0;
            for (int j = 0; j < group.size(); j++) {
                if (group.getInt(j) >= firstRemovedIndex) {
                    removeCount++;
                }
            }
            if (removeCount == 0) {
                // nothing to remove here
                continue;
            }

            // we will build a new ArrayListInteger
            ArrayListInteger newList = new ArrayListInteger(group.size() - removeCount);
            // copies the items we will keep
            for (int j = 0; j < group.size(); j++) {
                int val = group.getInt(j);
                if (val < firstRemovedIndex)
                    newList.addInt(val);
            }
            groups.set(groupIx, newList);
            if (newList.size() == 0) {
                emptyRowGroupCreated = true;
            }
        }
        // Without empty groups the group numbers are unchanged, so groupOfSequence needs no
        // update.
        if (!emptyRowGroupCreated) {
            return;
        }
        // there were some cleaning to do: prepare a table of changes
        int[] newGroupIndex = new int[groups.size()];
        ArrayList<ArrayListInteger> newGroups = new ArrayList<ArrayListInteger>();
        for (int groupIx = 0; groupIx < groups.size(); groupIx++) {
            ArrayListInteger group = groups.get(groupIx);
            if (group.size() > 0) {
                newGroupIndex[groupIx] = newGroups.size();
                newGroups.add(group);
            }
            else {
                // marks a removed group
                newGroupIndex[groupIx] = Integer.MIN_VALUE;
            }
        }

        // eliminate empty groups
        groups = newGroups;

        // update the group of given index
        for (int ix = 0; ix < firstRemovedIndex; ix++) {
            int newGroupIx = newGroupIndex[groupOfSequence[ix]];

            if (newGroupIx == Integer.MIN_VALUE)
                // a remaining sequence must not be in a removed group
                throw new IllegalStateException();
            groupOfSequence[ix] = newGroupIx;
        }
    }

    private static class QueueEntry implements Comparable<QueueEntry> {
        int group;
        int position;

        public QueueEntry(int group, int position) {
            this.group = group;
            this.position = position;
        }

        public int compareTo(QueueEntry rhs) {
            // Ordered by end position, then group number; the subtraction assumes differences that
            // fit in an int.
            int comp = this.position - rhs.position;
            if(comp == 0)
                comp = this.group - rhs.group;
            return comp;
        }
    }

    /** Returns the group of a sequence.
     *
     * @param groupSequence    the sequence index, or -1
     * @return the group of the sequence, or -1 if the index is -1
     */
    public int getGroup(int groupSequence) {
        return groupSequence == -1 ? -1 : groupOfSequence[groupSequence];
    }

    /** Binary search of a group by leading gaps length; returns the index found or -(insertion point + 1). */
    private int binarySearchLeadingGaps(ArrayListInteger group, int columnIndex)
    {
        int low = 0;
        int high = group.size() - 1;
        int leadingGaps;

        while (low <= high) {
            int mid = (low + high) >> 1;

            int midVal = group.getInt(mid);
            // Needs the group sorted by leading gap length, which insertion in that order
            // provides.
            leadingGaps = sequences.get(midVal).getLeadingGapsLength();
            if (leadingGaps < columnIndex)
                low = mid + 1;
            else if (leadingGaps <= columnIndex)
                return mid; // key found
            else
                high = mid - 1;
        }
        return -(low + 1);  // key not found.
    }

    /**
     * Finds the leftmost sequence in a group.
     * @param group    the row of interest
     * @return the best choice
     */
    public int getFirstSequence(int group)
    {
        if(group == -1)
            return -1;
        return groups.get(group).get(0);
    }

    /**
     * Finds the sequence nearest given position (document coordinates).
     * @param group    the row of interest
     * @param position   the column of interest
     * @return the best choice
     */
    public int findNearestSequence(int group, int position)
    {
        ArrayListInteger groupList = groups.get(group);
        // Searches with position - 1, so a sequence starting exactly one column before position
        // counts as a hit.
        int index = binarySearchLeadingGaps(groupList, position - 1);
        if (index >= 0)
            return groupList.getInt(index);
        index = -index - 1;     // insertion point
        if(index == 0)  // too far to the left? Pick the first sequence.
            return groupList.getInt(0);
        if(index >= groupList.size())
        {   // too far to the right? Pick the last sequence.
            return groupList.getInt(groupList.size() - 1);
        }

        // we know it will not be too far to the left or to the right; pick according to the distance between sequences
        int index1 = groupList.getInt(index - 1);
        int index2 = groupList.getInt(index);
        SequenceCharSequence seq1 = sequences.get(index1);
        SequenceCharSequence seq2 = sequences.get(index2);

        // Compares the gap after the left sequence with the gap before the right one; ties go to
        // the right sequence.
        if(position - seq1.getTrailingGapsStartIndex() < seq2.getLeadingGapsLength() - position)
            return index1;
        else
            return index2;
    }

    /** A list of sequences that overlap the range in a given group. May not contain all of them. */
    public List<Integer> getSequencesInRange(int group, int from, int to) {
        // Group -1 yields a single -1 entry rather than an empty list.
        if(group == -1)
            return Collections.singletonList(-1);

        ArrayListInteger groupList = groups.get(group);
        int index = binarySearchLeadingGaps(groupList, to  - 1);
        if (index < 0)
        {
            index = -index - 1;
        }
        else
        {
            // On a hit, the found sequence starts before to, so it is included in the candidates.
            index++;
        }

        // index is now the end of the candidates: later sequences start at or after to
        int start = index;
        // Walks left until a sequence ends at or before from; earlier ones are not checked, so
        // some overlapping sequences may be left out.
        for (; start > 0; start--)
        {
            SequenceCharSequence nextPred = sequences.get(groupList.getInt(start - 1));
            if (nextPred.getTrailingGapsStartIndex() <= from)
                break;
        }

        return groupList.subList(start, index);
    }

    /**
     * Finds the sequence that best covers given range
     * @param group    the row of interest
     * @param from   the starting column of interest
     * @param to     Right limit of the column of interest (column to - 1 inclusive).
     * @return the best choice
     */
    public int findBestSequence(int group, int from, int to)
    {
        List<Integer> lines = getSequencesInRange(group, from, to);

        // -2 means no sequence in the group overlaps the range.
        if(lines.isEmpty())
            return -2;

        if(lines.size() == 1)
        {
            return lines.get(0);
        }

        // we will select within lines the sequence that best covers the range.
        int bestScore = Integer.MIN_VALUE;
        int bestSequence = -2;
        for (int seqNumber : lines)
        {
            SequenceCharSequence seq = sequences.get(seqNumber);
            int length = Math.max(from, seq.getLeadingGapsLength());
            // Score is the overlap width, e.g. range 10..20 against a sequence spanning 5..15
            // scores 15 - 10 = 5; the first best score wins ties.
            int score = Math.min(to, seq.getTrailingGapsStartIndex()) - length; // check true range
            if (score > bestScore)
            {
                bestScore = score;
                bestSequence = seqNumber;
            }
        }
        return bestSequence;
    }
}

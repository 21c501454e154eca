/*
 * Keeps, for one reference, the start of every read added to it and the largest end seen, and
 * builds a coarse index over the sorted starts. Starts are appended in arrival order and sorted
 * lazily when getIndex is called.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.utilities.IntList;

/**
 * Records read start positions for all reads that are mapped to a particular reference.
 *
 */
public class ReadPositions {
    public int maxEnd;
    IntList positions = new IntList();
    private final String name;
    /**
     * Stays true while every start is at least the one before it; add clears it on the first start
     * that goes backwards.
     */
    boolean sorted;
    private boolean indexed = false;

    public ReadPositions(String name) {
        this.name = name;
        maxEnd = 0;
        sorted = true;
    }

    /**
     * Only the start is kept in positions; the end just raises maxEnd, and the read name is not
     * used.
     */
    public void add(int start, int end, String read) {
        if(!positions.isEmpty() && start < positions.get(positions.size() - 1)){
            sorted = false;
        }
        positions.add(start);
        if (end > maxEnd) {
            maxEnd = end;
        }
    }

    /**
     * Sorts at most once: after the first sort indexed stays true, and a list that was always in
     * order is never sorted.
     */
    private void sortPositions() {
        if (!sorted && !indexed) {
            positions.sort();
            indexed = true;
        }
    }

    //uninitialised integer arrays in Java are guaranteed to be initialised to zero
    public static int INDEX_INTERVAL = 100000;
    /**
     * Samples every index_interval-th sorted start, with entry 0 always 0. For 250000 positions
     * the interval is max(2500, 100000) = 100000, giving three entries: 0, the start at 100000 and
     * the start at 200000. With no positions Java's integer division gives a length of 1, so the
     * result is just 0.
     */
    public int[] getIndex(){

        int index_interval = Math.max((positions.size()-1)/100 + 1, INDEX_INTERVAL);
        int[] positionsIndex = new int[(positions.size()-1)/index_interval + 1];
        positionsIndex[0] = 0;

        sortPositions();
        for(int i = 1; i < positionsIndex.length; i++){
            positionsIndex[i] = positions.get(i*index_interval);
        }

        return positionsIndex;
    }

    public int getCount() {
        return positions.size();
    }
}

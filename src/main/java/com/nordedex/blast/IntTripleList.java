/*
 * Keeps int triples as three parallel growable arrays, where the same index in each array forms
 * one triple, and prints them for debugging.
 */
package com.nordedex.blast;

import com.nordedex.utilities.IntArray;

/**
 * Stores a series of int triples.
 */
class IntTripleList {
    IntArray queryPositions = new IntArray(5);
    IntArray sequencePositions = new IntArray(5);
    IntArray matchLengths = new IntArray(5);

    public void addTriple(int queryPosition, int sequencePosition, int matchLength) {
        queryPositions.add(queryPosition);
        sequencePositions.add(sequencePosition);
        matchLengths.add(matchLength);
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        // queryPositions sets the count, since the three arrays grow together.
        for(int i = 0; i<queryPositions.length; i++) {
            if(s.length() > 0) {
                s.append(", ");
            }
            // Printed as [sequencePosition:queryPosition,matchLength], an order different from
            // addTriple's parameters.
            s.append(String.format("[%,d:%,d,%,d]", sequencePositions.array[i], queryPositions.array[i], matchLengths.array[i]));
        }
        return s.toString();
    }
}

/*
 * Holds a pair's two reads under their shared name, together with its statistics.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

class MatePair {
    final String name;
    final ReadStats stats;

    public MatePair(String name, ReadStats stats) {
        this.name = name;
        this.stats = stats;
    }

    AlignedRead first;
    AlignedRead second;
}

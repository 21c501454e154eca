/*
 * Pairs a chain entry with its region group so that callers can look up the region at a sequence
 * position.
 */
package com.nordedex.plugins.nextgenBiologics;

class ChainLookup {
    final ChainEntry chain;
    final RegionNumbering.RegionGroup chainGroups;

    public ChainLookup(ChainEntry chain, RegionNumbering.RegionGroup chainGroups) {
        this.chain = chain;
        this.chainGroups = chainGroups;
    }

    /**
     * Positions are 1-based: position 1 reads positions[0]. A position of 0, or one beyond the
     * array length, throws ArrayIndexOutOfBoundsException.
     */
    public RegionNumbering.Region regionAt(int position) {
        return chainGroups.positions[position - 1].getRegion();
    }
}

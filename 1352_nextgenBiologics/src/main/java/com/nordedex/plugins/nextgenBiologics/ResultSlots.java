/*
 * Pairs a ChainInfo with a set of hit slots and reads or resets one slot by a delimiter number
 * that counts from 1, so delimiter 1 maps to hits[0]. A delimiter of 0, or one past the array
 * length, throws ArrayIndexOutOfBoundsException.
 */
package com.nordedex.plugins.nextgenBiologics;

class ResultSlots {
    final ChainInfo chainInfo;
    final ImgtDatabase.HitSlots slots;

    public ResultSlots(ChainInfo chainInfo, ImgtDatabase.HitSlots slots) {
        this.chainInfo = chainInfo;
        this.slots = slots;
    }

    public ImgtDatabase.AlignmentHit get(int delimiter) {
        return this.slots.hits[delimiter - 1].getHit();
    }

    public void clear(int delimiter) {
        // Clearing swaps in a new HitSlot built with 0 rather than setting the element to null.
        this.slots.hits[delimiter - 1] = new ImgtDatabase.HitSlot(0);
    }
}

package com.nordedex.jsonimportexport.transfer;

/** Pairing of a read: the index of its mate among the exported sequences. */
public class PairInformation {
    private int mateIndex;

    public int getMateIndex() {
        return mateIndex;
    }

    public void setMateIndex(int mateIndex) {
        this.mateIndex = mateIndex;
    }
}

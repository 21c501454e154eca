/*
 * Pairs a chain instance with its MotifSelector.BestIntervals table so that table rows can be read
 * or emptied by 1-based row number.
 */
package com.nordedex.plugins.nextgenBiologics;

class ChainColumn {
    final ChainInstance chainInstance;
    final MotifSelector.BestIntervals table;

    public ChainColumn(ChainInstance chainInstance, MotifSelector.BestIntervals table) {
        this.chainInstance = chainInstance;
        this.table = table;
    }

    /**
     * Row 1 maps to ranges[0], and the best candidate is that row's queue top.
     */
    public MotifSelector.Candidate getCell(int row1Based) {
        return table.ranges[row1Based - 1].top();
    }

    public void clearCell(int row1Based) {
        table.ranges[row1Based - 1] = new MotifSelector.CandidateQueue(0);
    }
}

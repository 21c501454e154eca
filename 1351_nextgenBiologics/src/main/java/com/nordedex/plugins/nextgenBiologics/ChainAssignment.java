/*
 * Pairs a chain label with its row of chain records, and reads or clears entries through 1-based
 * column numbers, so column 1 maps to records[0].
 */
package com.nordedex.plugins.nextgenBiologics;

class ChainAssignment 
{
    final ChainLabel label;
    final ChainTable.ChainRecords chainState;

    public ChainAssignment(ChainLabel label, ChainTable.ChainRecords chainState) {
        this.label = label;
        this.chainState = chainState;
    }

    public ChainTable.ChainEntry getEntry(int index)
    {
        return chainState.records[index - 1].getEntry();
    }
    
    public void resetEntry(int column)
    {
        // Replaces the record with a fresh ChainRecord(0) rather than nulling it, so getEntry on
        // the same column keeps working afterwards.
        chainState.records[column - 1] = new ChainTable.ChainRecord(0);
    }
}

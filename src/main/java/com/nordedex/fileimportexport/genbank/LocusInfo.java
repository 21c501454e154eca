package com.nordedex.fileimportexport.genbank;

/**
 * The identity of a GenBank record's sequence, as its LOCUS line gives it: accession, length and topology.
 */
public class LocusInfo {

    private final String accession;
    private final int length;
    private final boolean circular;

    public LocusInfo(String accession, int length, boolean circular) {
        this.accession = accession;
        this.length = length;
        this.circular = circular;
    }

    public String getAccession() {
        return accession;
    }

    public int getLength() {
        return length;
    }

    public boolean isCircular() {
        return circular;
    }
}

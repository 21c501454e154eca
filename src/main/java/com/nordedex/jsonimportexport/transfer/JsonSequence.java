/*
 * Plain data holder for one sequence in the JSON transfer format. The four-argument constructor
 * fills the name, the residues, circularity and type. Qualities, chromatogram and pair information
 * stay null until their setters are called.
 */
package com.nordedex.jsonimportexport.transfer;

/** A sequence in JSON: residues, circularity, type and optionally qualities, chromatogram and pairing. */
public class JsonSequence {
    private String name;
    /**
     * The residues as one string, and nothing here checks them against sequenceType.
     */
    private String sequence;
    /**
     * False unless it is set.
     */
    private boolean circular;
    private SequenceType sequenceType;
    /**
     * Null when the sequence has no qualities. Its length is not checked against the residue
     * count.
     */
    private int[] qualities;
    private JsonChromatogram chromatogram;
    private PairInformation pairInformation;

    /**
     * Leaves every reference field null and circular false, so the object can be filled property
     * by property.
     */
    public JsonSequence() {
    }

    public JsonSequence(String name, String sequence, boolean circular, SequenceType sequenceType) {
        this.name = name;
        this.sequence = sequence;
        this.circular = circular;
        this.sequenceType = sequenceType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSequence() {
        return sequence;
    }

    public void setSequence(String sequence) {
        this.sequence = sequence;
    }

    public boolean isCircular() {
        return circular;
    }

    public void setCircular(boolean circular) {
        this.circular = circular;
    }

    public SequenceType getSequenceType() {
        return sequenceType;
    }

    public void setSequenceType(SequenceType sequenceType) {
        this.sequenceType = sequenceType;
    }

    /**
     * Returns the stored array itself, not a copy, so changes to it reach this sequence.
     */
    public int[] getQualities() {
        return qualities;
    }

    public void setQualities(int[] qualities) {
        this.qualities = qualities;
    }

    public JsonChromatogram getChromatogram() {
        return chromatogram;
    }

    public void setChromatogram(JsonChromatogram chromatogram) {
        this.chromatogram = chromatogram;
    }

    public PairInformation getPairInformation() {
        return pairInformation;
    }

    public void setPairInformation(PairInformation pairInformation) {
        this.pairInformation = pairInformation;
    }
}

package com.nordedex.geneious.common.consensusSequence;

/**
 * The consensus called at one column of an alignment: the residue and how well the column supports it.
 */
public final class ConsensusPosition {
    private final char character;
    private final int quality;

    /**
     * @param quality the percentage (0 to 100) of the counted residues that the called residue stands for
     */
    public ConsensusPosition(char character, int quality) {
        this.character = character;
        this.quality = quality;
    }

    public char getCharacter() {
        return character;
    }

    /**
     * @return the percentage (0 to 100) of the counted residues that the called residue stands for
     */
    public int getQuality() {
        return quality;
    }
}

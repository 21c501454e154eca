package com.nordedex.geneious.common.consensusSequence;

import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;

/**
 * Obfuscated form of {@link StateAmbiguiser}: {@link #a(SequenceType, char)} makes one, {@link #a(char, char)}
 * combines two residues into the state covering both. The skeleton guessed an exception.
 */
public final class g {
    private final StateAmbiguiser ambiguiser;

    private g(StateAmbiguiser ambiguiser) {
        this.ambiguiser = ambiguiser;
    }

    /**
     * @param gapCharacter the character to call where one of the residues is a gap
     */
    public static g a(SequenceType sequenceType, char gapCharacter) {
        return new g(StateAmbiguiser.forBaseToCall(sequenceType, gapCharacter));
    }

    public State a(char first, char second) {
        return ambiguiser.getAmbiguousState(first, second);
    }
}

package com.nordedex.geneious.common.consensusSequence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;

/**
 * Holds the parameters used for building a consensus sequence, taken from a ConsensusOptions.
 */
public class ConsensusParameters {
    /**
     * The options are kept only so that the derived values below are read from them once, when
     * this object is built.
     */
    private final ConsensusOptions options;
    public final SequenceType sequenceType;
    final List<? extends State> canonicalStates;
    private final ConsensusOptions.GapPolicy gapPolicy;
    private final double minimumSupport;
    private final StateAmbiguiser stateAmbiguiser;

    public ConsensusParameters(ConsensusOptions options, SequenceType sequenceType) {
        this.options = options;
        this.sequenceType = sequenceType;
        // Copied so this object holds its own list; canonicalStatesFor may return the sequence
        // type's list directly.
        canonicalStates = new ArrayList<State>(canonicalStatesFor(sequenceType, options));
        gapPolicy = options.getConsensusGapPolicy();
        minimumSupport = options.getMinimumSupport();
        stateAmbiguiser = StateAmbiguiser.forBaseToCall(sequenceType, options.getBaseToCallWhenGapInBestStates());
    }

    /**
     * Adds the gap state to the canonical states in the case that the user wants to consider gaps as an extra state.
     * @param sequenceType type of sequence being considered.
     * @param options consensus options to use
     * @return list of states, including the gap state only when gaps are treated as a canonical state.
     */
    private static List<? extends State> canonicalStatesFor(SequenceType sequenceType, ConsensusOptions options) {
        // The gap state is appended after the canonical states, so with this policy it is always
        // the last entry.
        if(options.getConsensusGapPolicy().equals(ConsensusOptions.GapPolicy.asCanonicalState)) {
            List<State> states = new ArrayList<State>(sequenceType.getCanonicalStates());
            states.add(sequenceType.getGapState());
            return Collections.unmodifiableList(states);
        }
        return sequenceType.getCanonicalStates();
    }

    public StateAmbiguiser getStateAmbiguiser() {
        return stateAmbiguiser;
    }

    public double getMinimumSupport() {
        return minimumSupport;
    }

    public ConsensusOptions.GapPolicy getGapPolicy() {
        return gapPolicy;
    }

    public List<? extends State> getCanonicalStates() {
        return canonicalStates;
    }
}

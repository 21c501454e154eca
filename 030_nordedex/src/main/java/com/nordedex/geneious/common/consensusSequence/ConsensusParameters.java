/*
 * Reads a ConsensusOptions and a sequence type once, at construction, into final fields that later
 * consensus code uses. The gap policy and minimum support are stored as values, and the state
 * array is copied from a list. The state set is the type's canonical states, with the gap state
 * appended when gaps count as a canonical state. The state ambiguiser is built from the sequence
 * type and the optional base to call when a gap is among the best states.
 */
package com.nordedex.geneious.common.consensusSequence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;

/**
 * @see ConsensusOptions
 */
public class ConsensusParameters {
    private final ConsensusOptions options;
    public final SequenceType sequenceType;
    final State[] states;
    private final ConsensusOptions.GapPolicy gapPolicy;
    /**
     * This is a fraction rather than a percent: a 75% threshold is stored as 0.75.
     */
    private final double minimumSupport;
    private final StateAmbiguiser stateAmbiguiser;

    public ConsensusParameters(ConsensusOptions options, SequenceType sequenceType) {
        this.options = options;
        this.sequenceType = sequenceType;
        final List<? extends State> statesList = getConsensusStates(sequenceType, options);
        // The list is copied into an array, so the states are fixed for the life of this object.
        this.states = statesList.toArray(new State[statesList.size()]);
        this.gapPolicy = options.getConsensusGapPolicy();
        this.minimumSupport = options.getMinimumSupport();
        this.stateAmbiguiser = StateAmbiguiser.create(sequenceType, options.getBaseToCallWhenGapInBestStates());
    }

    private static List<? extends State> getConsensusStates(SequenceType sequenceType, ConsensusOptions options) {
        ConsensusOptions.GapPolicy gapPolicy = options.getConsensusGapPolicy();
        // With "Ignore gaps" off, ConsensusOptions reports asCanonicalState, so the gap state is
        // appended after the canonical states and counted like any other state. The wrapped list
        // cannot be modified.
        if(gapPolicy.equals(ConsensusOptions.GapPolicy.asCanonicalState)) {
            List<State> result = new ArrayList<State>(sequenceType.getCanonicalStates());
            result.add(sequenceType.getGapState());
            return Collections.unmodifiableList(result);
        } else {
            return sequenceType.getCanonicalStates();
        }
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
}

package com.nordedex.geneious.common.consensusSequence;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;

/**
 * Combines several states, such as the best states of a consensus column, into the one state that stands for
 * all of them: for nucleotides the IUPAC ambiguity code covering them (A and C give M). When a gap is among
 * them, the base to call for gaps is used if one is set; otherwise the gap is left out.
 */
public final class StateAmbiguiser {
    private final SequenceType sequenceType;
    private final Character baseToCallForGaps;

    private StateAmbiguiser(SequenceType sequenceType, Character baseToCallForGaps) {
        this.sequenceType = sequenceType;
        this.baseToCallForGaps = baseToCallForGaps;
    }

    /**
     * @param baseToCall the character to call where a gap is among the states, or null to leave gaps out
     */
    public static StateAmbiguiser forBaseToCall(SequenceType sequenceType, Character baseToCall) {
        return new StateAmbiguiser(sequenceType, baseToCall);
    }

    public State getAmbiguousState(char first, char second) {
        return getAmbiguousState(Arrays.asList(sequenceType.getState(first), sequenceType.getState(second)));
    }

    /**
     * @return the state covering all the states; the gap state if there are only gaps; the unknown state if
     * no single state covers them
     */
    public State getAmbiguousState(Collection<? extends State> states) {
        Set<State> canonical = new HashSet<State>();
        boolean gap = false;
        for (State state : states) {
            if (state == null) {
                continue;
            }
            if (state.isGap()) {
                gap = true;
            } else {
                canonical.addAll(state.getCanonicalStates());
            }
        }
        if (gap && baseToCallForGaps != null) {
            State called = sequenceType.getState(baseToCallForGaps);
            return called != null ? called : sequenceType.getGapState();
        }
        if (canonical.isEmpty()) {
            return gap ? sequenceType.getGapState() : sequenceType.getUnknownState();
        }
        for (State candidate : sequenceType.getStates()) {
            if (!candidate.isGap() && candidate.getCanonicalStates().equals(canonical)) {
                return candidate;
            }
        }
        return sequenceType.getUnknownState();
    }
}

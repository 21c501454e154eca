/*
 * Turns a state description supplied by a subclass into an integer-indexed deterministic automaton
 * over nucleotide states. The subclass supplies the start signature, the step on one nucleotide,
 * and the match information for a signature. buildStates explores breadth first from the start
 * signature and gives each new signature the next index. It stores, for each index, a transition
 * table and its match information. After building, nextState, getMatchInfo and findMatch use only
 * these tables. buildStates must run exactly once before any lookup, which is what the create
 * factories do.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.matcher;

import com.nordedex.geneious.common.restrictionAnalysis.RestrictionPattern;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;

abstract class PatternFinder<SignatureType, MatchInformationType> {

    /**
     * Maps each signature to its state index while the automaton is being built. buildStates sets
     * it to null at the end, so indexOf cannot be used afterwards.
     */
    private Map<SignatureType,Integer> indexes = new HashMap<SignatureType,Integer>();
    /**
     * Signatures that have an index but no State yet. They leave the queue in the order their
     * indexes were assigned.
     */
    private final LinkedList<SignatureType> pending = new LinkedList<SignatureType>();
    private final Vector<State> states = new Vector<State>();
    private int stateCount = 0;

    final class State {
        /**
         * For each index corresponding to the index of a nucleotide will store an integer indicating which
         * state to transition to if we see that nucleotide
         */
        private final int[] transitions;
        /**
         * If we had reached this state then the following match information would be true
         */
        private final MatchInformationType matchInfo;

        private final int index;
        State(int[] transitions, int index, MatchInformationType matchInfo) {
            this.transitions = transitions;
            this.index = index;
            this.matchInfo = matchInfo;    
        }

        MatchInformationType getMatchInfo() {
            return matchInfo;
        }

        int getIndex() {
            return index;
        }

        int transitionOn(char c) {
            return transitions[Nucleotides.getState(c).getIndex()];
        }
        @Override
        public String toString() {
            return "matcherState[matchInfo=" + matchInfo + "]";
        }
    }

    protected abstract MatchInformationType matchInfoOf(SignatureType signature);
    protected abstract SignatureType advance(SignatureType signature, NucleotideState nucleotideState);
    protected abstract SignatureType initialSignature();

    protected PatternFinder() {
        super();
    }

    public final int startState() {
        // The initial signature is the first one indexOf sees, so it always gets index 0.
        return 0;
    }

    public final int getStateCount() {
        return stateCount;
    }

    public final int nextState(int stateIndex, NucleotideState state) {
        // The table is indexed by NucleotideState.getIndex, the same key used to fill it in
        // buildStates.
        return states.get(stateIndex).transitions[state.getIndex()];
    }

    public final MatchInformationType getMatchInfo(int state) {
        return states.get(state).matchInfo;
    }

    public final MatchInformationType findMatch(String sequence) {
        int state = startState();

        for(int i=0; i<sequence.length(); i++) {
            NucleotideState nucleotides = Nucleotides.getState(sequence.charAt(i));
            // Gap characters are skipped and leave the state unchanged.
            if(!nucleotides.equals(Nucleotides.GAP_STATE))
                state = nextState(state, nucleotides);
        }
        // Only the state after the last character matters, so the result tells whether the
        // sequence ends with a match.
        return getMatchInfo(state);
    }

    protected void buildStates() {
        // Indexes the start signature as 0 and queues it, which seeds the loop below.
        indexOf(initialSignature());

        int pendingSize = 0;
        while (! pending.isEmpty()) {
            SignatureType signature = pending.removeFirst();
            int[] transitions = new int[RestrictionPattern.NUCLEOTIDE_STATES.size()];

            for(NucleotideState nc : (Collection<NucleotideState>)(Collection)RestrictionPattern.NUCLEOTIDE_STATES) {
                SignatureType nextSignature = advance(signature, nc);
                // indexOf may queue a signature not seen before, which makes the loop run longer.
                // The loop ends once no step produces a new signature.
                transitions[nc.getIndex()] = indexOf(nextSignature);
            }

            MatchInformationType info = matchInfoOf(signature);
            State state = new State(transitions, this.stateCount, info);
            states.add(state);
            this.stateCount++;
            // States are created in queue order, and the queue is in index order, so states.get(i)
            // is the state with index i.
            assert states.size() == this.stateCount;
            // Prints progress about every 10000 states, showing the number of states built and the
            // number still queued.
            if(this.stateCount >= pendingSize + 10000) {
                System.out.println(this.stateCount + " / " + pending.size());
                pendingSize = this.stateCount;
            }
        }

        indexes = null;
    }

    protected final int indexOf(SignatureType signature) {
        Integer index = indexes.get(signature);

        if(index == null) {
            // A new signature gets the count of signatures seen so far. For example, after indexes
            // 0 to 2 have been given out, the next signature gets 3.
            int result = indexes.keySet().size();
            pending.addLast(signature);
            indexes.put(signature, result);
            return result;
        }
        else return index;
    }

    @Override
    public String toString() {
        return "restrictionPatternFinder[numStates=" + stateCount + "]";
    }
}

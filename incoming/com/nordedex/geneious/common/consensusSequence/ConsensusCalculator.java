package com.nordedex.geneious.common.consensusSequence;

import com.nordedex.geneious.common.CharacterCounts;

import java.util.ArrayList;
import java.util.List;

import jebl.evolution.sequences.State;

/**
 * Calls the consensus of single columns of an alignment from the residue counts the
 * {@link ConsensusParameters} hold for the alignment.
 */
public final class ConsensusCalculator {
    private ConsensusCalculator() {
    }

    /**
     * Takes residues in order of their counts until together they reach the minimum support, and calls the
     * state that stands for all of them. Gaps are left out of the counts when the gap policy ignores them.
     * A column with nothing counted is called as a gap.
     */
    public static ConsensusPosition calculatePosition(ConsensusParameters parameters, int position) {
        CharacterCounts counts = parameters.getCharacterCounts();
        counts.selectEntireColumn(position);
        boolean ignoreGaps = parameters.getGapPolicy() == ConsensusOptions.GapPolicy.ignore;

        List<Character> residues = new ArrayList<Character>();
        List<Integer> residueCounts = new ArrayList<Integer>();
        int total = 0;
        for (int i = 0; i < counts.getNumUniqueCharacters(); i++) {
            char c = counts.getCharacter(i);
            int count = counts.getCharacterCount(i);
            if (count == 0 || (ignoreGaps && c == '-')) {
                continue;
            }
            // keep the residues sorted by count, largest first
            int insertAt = 0;
            while (insertAt < residueCounts.size() && residueCounts.get(insertAt) >= count) {
                insertAt++;
            }
            residues.add(insertAt, c);
            residueCounts.add(insertAt, count);
            total += count;
        }
        if (total == 0) {
            return new ConsensusPosition('-', 0);
        }

        List<State> chosen = new ArrayList<State>();
        int supporting = 0;
        for (int i = 0; i < residues.size() && (chosen.isEmpty() || supporting < parameters.getMinimumSupport() * total); i++) {
            State state = parameters.sequenceType.getState(residues.get(i));
            if (state != null) {
                chosen.add(state);
                supporting += residueCounts.get(i);
            }
        }
        State called = chosen.size() == 1 ? chosen.get(0) : parameters.getStateAmbiguiser().getAmbiguousState(chosen);
        return new ConsensusPosition(called.getCode().charAt(0), (int) Math.round(100.0 * supporting / total));
    }
}

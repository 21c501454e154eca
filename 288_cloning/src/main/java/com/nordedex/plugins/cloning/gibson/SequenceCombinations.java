package com.nordedex.plugins.cloning.gibson;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that accepts a list of list of SequenceDocument objects, and can find all possible combinations
 * of these objects, with one entry in each, e.g a list of list of SequenceDocument [[a], [m, n, o]]
 * returns combinations [[a, m], [a, n], [a, o]].
 * Important! This class doesn't generate all unique combinations i.e [[a, b], [b, a]] are both returned by
 * this class for the input (for example) [[a, b], [a, b]].
 * In this example, there should only be one returned, i.e. [[a, b]]
 */
public class SequenceCombinations {
    /**
     * Each array holds one sequence from each input list, in the order of the input lists.
     */
    private final List<SequenceDocument[]> combinations = new ArrayList<SequenceDocument[]>();
    /**
     * The number of results is the product of the list sizes. If any list is empty there are no
     * combinations; if the outer list is empty there is exactly one, an empty array.
     */
    public SequenceCombinations(List<List<SequenceDocument>> sequences) {
        SequenceDocument[][] twoDeeSequences = toArray2D(sequences);
        SequenceDocument[] entry = new SequenceDocument[sequences.size()];
        fillCombinations(twoDeeSequences, entry, 0);
    }

    /**
     * Converts a List to a 2-D array of SequenceDocument
     * @param sequences the List to convert
     * @return a 2-d Array of SequenceDocument
     */
    private SequenceDocument[][] toArray2D(List<List<SequenceDocument>> sequences) {
        SequenceDocument[][] ret = new SequenceDocument[sequences.size()][];
        int i = 0;
        for (List<SequenceDocument> sequence : sequences) {
            SequenceDocument[] next = new SequenceDocument[sequence.size()];
            sequence.toArray(next);
            ret[i] = next;
            i++;
        }
        return ret;
    }

    /**
     * Fills slot position with each choice in turn, then recurses to the next slot; once every
     * slot is filled it records the entry.
     */
    private void fillCombinations(SequenceDocument[][] sequences, SequenceDocument[] entry, Integer position) {
        if (position < sequences.length) {
            for (int i = 0; i < sequences[position].length; i++) {
                entry[position] = sequences[position][i];
                fillCombinations(sequences, entry, position + 1);
            }
        } else {
            // The entry array is reused for every combination, so a copy is stored; otherwise
            // every stored result would hold the last combination.
            combinations.add(entry.clone());
        }
    }

    public List<SequenceDocument[]> getCombinations() {
        return combinations;
    }
}

package com.nordedex.geneious.common.consensusSequence;

import com.nordedex.geneious.common.SequenceUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;
import jebl.evolution.sequences.Utils;
import jebl.math.MachineAccuracy;
import jebl.util.ProgressListener;

/**
 * Utilities that handle options for getting a consensus state or sequence from a set of states, or
 * from an alignment.
 *
 */
public class ConsensusUtilities {
    /**
     * Get a state that represents an unknown character in an alignment (e.g. 'N' for nucleotides)
     *
     * @param stateList
     *          The type of states
     * @return
     *          A state that represents an unknown character in an alignment for the given state list, or null
     *          if no such state is defined
     */
    private static State getDefaultState(SequenceType stateList) {
        State unknownState = null;
        if (stateList.equals(SequenceType.NUCLEOTIDE)) {
            unknownState = Nucleotides.N_STATE;
        } else if (stateList.equals(SequenceType.AMINO_ACID)) {
            unknownState = AminoAcids.X_STATE;
        }
        return unknownState;
    }

    /**
     * Compute a weighted frequency of each character given a weight for each row in the matrix.
     *
     * @param stateList
     *      The type of states
     * @param gapPolicy
     *      One of the gap policies defined in {@link ConsensusOptions.GapPolicy}
     * @param rowWeighter
     *      An interface that provides a weighting for any row index.  An implementation of
     *      RowWeighter that always returns 1.0 corresponds to a uniform weighting.
     * @param states
     *      The states from each column in the alignment we are getting the consensus state for
     * @return
     *      A frequency of each character.  The value will be the proportion of the weights of the rows
     *      with that character to the sum of the weights of all rows.  The position in this array
     *      corresponds to the index in the State in stateList.  Note: if the sum of the
     *      weights is 0, or <code>gapPolicy</code> is
     *      {@link ConsensusOptions.GapPolicy#ignore} and all states are gaps, returns null.
     */
    private static double[] computeWeightedFrequencies(List states, SequenceType stateList,
                                                       final ConsensusOptions.GapPolicy gapPolicy, RowWeighter rowWeighter) {
        // Indexed by State.getIndex(), so a gap state counted under asCanonicalState needs an
        // index below getStateCount() or this array overflows.
        double[] frequencies = new double[stateList.getStateCount()];

        double totalWeight = 0;

        int i = 0;
        for (Iterator iterator = states.iterator(); iterator.hasNext();) {
            State state = (State)iterator.next();
            // Under the ignore policy a gap row adds neither weight nor frequency, though i still
            // advances so row indices stay aligned with the weighter.
            if (!gapPolicy.equals(ConsensusOptions.GapPolicy.ignore) || !state.isGap()) {
                // The 0.0001 floor keeps every counted row in the total, so the null result below
                // only arises when no row is counted at all.
                double weight = Math.max(0.0001, rowWeighter.getWeight(i)); // Avoid issues where the sum of weights is near 0
                totalWeight += weight;
                Set canonicalStates;
                if (state.isGap() && gapPolicy.equals(ConsensusOptions.GapPolicy.asCanonicalState)) {
                    canonicalStates = Collections.singleton(state);
                } else {
                    canonicalStates = state.getCanonicalStates();
                }
                // An ambiguous state spreads its weight evenly over its canonical states, so one
                // 'R' row with weight 1 adds 0.5 to A and 0.5 to G.
                double contribution = weight / canonicalStates.size();
                for (Iterator it = canonicalStates.iterator(); it.hasNext();) {
                    State canonicalState = (State)it.next();
                    frequencies[canonicalState.getIndex()] += contribution;
                }
            }
            i++;
        }

        if (MachineAccuracy.same(0, totalWeight)) {
            return null;
        }

        // After this the counted frequencies sum to 1, e.g. weights 2 (A) and 1 (C) give A=0.667
        // and C=0.333.
        for (i = 0; i < frequencies.length; i++) {
            frequencies[i] /= totalWeight;
        }

        return frequencies;
    }

    /**
     * Get a State that is the consensus of the provided states.  Applies the options given in
     * <code>options</code>.
     *
     * @param states
     *      The states in a column of an alignment for which to find the consensus state
     * @param stateList
     *      The type of states
     * @param options
     *      The options specifying how the consensus state is determined
     * @param rowWeighter
     *      An interface that provides a weighting for any row index.  An implementation of
     *      RowWeighter that always returns 1.0 corresponds to a uniform weighting.
     * @return
     *      A consensus state meeting the criteria or the most specific state covering all chosen states.
     *      If the threshold cannot be reached, the gap state.  If no states are counted at all, the gap
     *      state or the state for unknown characters for that state list (e.g. 'N'), depending on the
     *      gap policy.
     */
    public static State getConsensusState(List states, SequenceType stateList,
                                          ConsensusOptions options, RowWeighter rowWeighter) {
        final double[] frequencies = computeWeightedFrequencies(
                states, stateList, options.getGapPolicy(), rowWeighter);

        ConsensusOptions.GapPolicy gapPolicy = options.getGapPolicy();

        if (frequencies == null) {
            // Reached when every row is an ignored gap or the list is empty; for a type other than
            // nucleotide or amino acid getDefaultState returns null.
            return gapPolicy.equals(ConsensusOptions.GapPolicy.asCanonicalState) ? stateList.getGapState() : getDefaultState(stateList);
        }

        double threshold = options.getThreshold();

        double frequency = 0.0;
        // A fresh copy, so adding the gap state and sorting never touches the type's own canonical
        // state list.
        List newStates = new LinkedList(stateList.getCanonicalStates());

        if (gapPolicy.equals(ConsensusOptions.GapPolicy.asCanonicalState)) {
            newStates.add(stateList.getGapState());

        }

        // Sorts by descending frequency; signum keeps tiny differences from being truncated to 0
        // by the int cast.
        Collections.sort(newStates, new Comparator<State>() {
            public int compareByFrequency(State s1, State s2) {
                return (int)Math.signum(frequencies[s2.getIndex()] - frequencies[s1.getIndex()]);
            }

            public int compare(State s1, State s2) {
                return compareByFrequency(s1, s2);
            }
        });
        double cumulativeFrequency = 0.0;
        boolean belowThreshold = true;
        Iterator iterator = newStates.iterator();
        List bag = new LinkedList();
        double previousFrequency = 0.0;
        while (iterator.hasNext() && belowThreshold) {

            State state = (State)iterator.next();
            previousFrequency = frequency;
            frequency = frequencies[state.getIndex()];

            // States keep being added while the threshold is unmet, while the bag is empty, or
            // while a state ties the previous one, so ties at the cut-off are kept together. With
            // threshold 0.5 and A=0.4, C=0.4, G=0.2, both A and C go in the bag.
            if (cumulativeFrequency < threshold && !MachineAccuracy.same(cumulativeFrequency, threshold) ||
                    bag.isEmpty() || frequency == previousFrequency) {
                //we haven't yet got to the threshold so keep adding states
                belowThreshold = true;
            } else {
                belowThreshold = false;
            }

            if (belowThreshold) {
                // add the most frequent state
                bag.add(state);
                cumulativeFrequency += frequency;
             }
        }

        // This can only hold when all states together stay below the threshold, which gives a gap
        // column.
        if (cumulativeFrequency < threshold) {
            return stateList.getGapState();
        }

        return resolveConsensusState(bag, stateList);
    }

    /**
     * Returns the state with the fewest canonical states that still covers every state in the bag.
     * For a type with no default state this would throw, since unknownState starts as null.
     */
    private static State resolveConsensusState(List states, SequenceType stateList) {
        if (states.size() == 1) {
            return (State) states.get(0);
        } else {
            State unknownState = getDefaultState(stateList);
            for (Iterator iterator = stateList.getStates().iterator(); iterator.hasNext();) {
                State state = (State) iterator.next();
                // The strict less-than means the default state itself is kept when no smaller
                // covering state exists.
                if (state.getCanonicalStates().size() < unknownState.getCanonicalStates().size() &&
                        state.getCanonicalStates().containsAll(states)) {
                    unknownState = state;
                }
            }
            return unknownState;
        }
    }

    /**
     * Gets a SequenceDocument for the consensus sequence of the supplied <code>alignmentDocument</code>
     * using the provided <code>options</code>.
     *
     * @param alignmentDocument
     *      The alignment for which to find the consensus
     * @param options
     *      The options that define how the consensus is found
     * @param progressListener
     *      A progress listener giving feedback on the progress of constructing the consensus sequence and
     *      providing an option to cancel the operation
     * @return
     *      A SequenceDocument of the consensus sequence, with gaps removed.  Returns null if
     *      <code>progressListener</code> has been cancelled.
     */
    public static SequenceDocument getConsensusSequence(SequenceAlignmentDocument alignmentDocument, ConsensusOptions options, ProgressListener progressListener) {
        SequenceDocument[] pluginDocuments = (SequenceDocument[]) alignmentDocument.getSequences().toArray(new SequenceDocument[0]);

        String[] strings = new String[pluginDocuments.length];
        int sequenceCount = pluginDocuments.length;

        int rnaSequences = 0;
        boolean treatAsRNA = false;
        for (int i = 0; i < sequenceCount; i++) {
            strings[i] = ((SequenceDocument) pluginDocuments[i]).getSequenceString();
            // Only nucleotide documents can count as RNA, but sequenceCount in the majority test
            // below includes every document.
            if (pluginDocuments[i] instanceof NucleotideSequenceDocument && Utils.isPredominantlyRNA(strings[i], -1)) {
                rnaSequences++;
            }
        }

        // A strict majority is needed, e.g. 3 RNA rows out of 6 is not enough, since 3 > 3 is
        // false.
        if (rnaSequences > sequenceCount / 2) {
            treatAsRNA = true;
        }

        final StringBuilder sb = new StringBuilder();

        final boolean trimTerminalGaps = options.isTrimTerminalGaps();

        // Helper class to find the terminal gaps at the beginning and ending of sequences.
        class TerminalGaps {
            final private boolean trimEnds;

            TerminalGaps(boolean trimEnds) {
                this.trimEnds = trimEnds;
            }

            private int[] starts;
            private int[] ends;

            boolean isTerminalGap(int row, int column) {
                if (!trimEnds) return false;
                // An all-gap row gets start=length and end=0, so every column counts as terminal
                // and the row is left out.
                if (column < starts[row] || column > ends[row]) return true;
                return false;
            }

            void computeBounds(CharSequence[] sequences) {
                final int rows = sequences.length;

                if(starts == null || starts.length != rows) {
                    starts = new int[rows];
                }
                if(ends == null || ends.length != rows) {
                    ends = new int[rows];
                }

                for(int row=0; row<rows; ++row) {
                    final CharSequence sequence = sequences[row];
                    final int length = sequence.length();
                    // These defaults mark an all-gap row so isTerminalGap excludes every column of
                    // it.
                    int start = length;
                    int end = 0;

                    for(int pos=0; pos<length; ++pos) {
                        if(sequence.charAt(pos) != '-') {
                            start = pos;
                            break;
                        }
                    }

                    for(int pos=length-1; pos>=0; --pos) {
                        if(sequence.charAt(pos) != '-') {
                            end = pos;
                            break;
                        }
                    }

                    starts[row] = start;
                    ends[row] = end;
                }
            }
        }

        TerminalGaps terminalGaps = new TerminalGaps(trimTerminalGaps);

        if (trimTerminalGaps) {
            terminalGaps.computeBounds(strings);
        }

        final int numOfSequences = pluginDocuments.length;
        // Note that computeBounds above already ran on the empty array before this check.
        if (numOfSequences == 0) {
            throw new IllegalArgumentException("No sequences in alignment: " + alignmentDocument.getName());
        }

        // assume all sequences are the same length...
        final int length = ((SequenceDocument)pluginDocuments[0]).getSequenceString().length();
        final SequenceType stateList = SequenceDocument.Utils.getSequenceType((SequenceDocument)pluginDocuments[0]);

        final int[] idx = new int[numOfSequences];
        final List states = new LinkedList();

        for (int i = 0; i < length; i++) {

            // Inform progressListener of our precise progress.
            if (progressListener.setProgress(((double)i)/length)) {
                return null; // the user has cancelled
            }

            states.clear();

            int n = 0;
            for (int s = 0; s < numOfSequences; s++) {
                if (!terminalGaps.isTerminalGap(s, i)) {
                    // idx maps compacted positions in states back to alignment rows; the weighter
                    // has to use it because terminal-gap rows are skipped.
                    idx[n] = s;
                    n++;
                    states.add(stateList.getState(strings[s].charAt(i)));
                }
            }

            final int[] finalIdx = idx;
            final int finalI = i;
            RowWeighter qualityWeighter = options.weightByQuality() ? new RowWeighter() {
                public double getWeight(int row) {
                    row = finalIdx[row];
                    // The cast assumes every row is a graph document whenever weighting by quality
                    // is on.
                    int[] qualities = ((NucleotideGraphSequenceDocument)pluginDocuments[row]).getGraphQualities();
                    // A row with no qualities gets weight 0 here, but computeWeightedFrequencies
                    // raises it to its 0.0001 floor.
                    if (qualities == null) return 0;
                    return Math.max(0, qualities[finalI]);
                }
            } : RowWeighter.UNIFORM;


            State bestState = getConsensusState(states, stateList, options, qualityWeighter);
            String letter = bestState.getCode();
            // Only a T in the output is rewritten; the other columns' letters are kept as they
            // are.
            if (treatAsRNA && letter.equals("T")) {
                letter = "U";
            }

            sb.append(letter);
        }

        // Gap columns are dropped, so the consensus can be shorter than the alignment.
        final String sequence = sb.toString().replace("-","");

        String name = alignmentDocument.getName();
        if(name.equals("")) {
            name = "unnamed alignment";
        }

        final SequenceDocument consensus = SequenceUtilities.createSequence(
                stateList,
                "Consensus of " + name,
                "",
                sequence,
                new Date()
        );
        return consensus;
    }

    /**
     * An interface that provides weights for any alignment row index.
     */
    public interface RowWeighter {
        RowWeighter UNIFORM = new RowWeighter() {
            public double getWeight(int row) {
                return 1.0;
            }
        };

        /**
         * Get the weight that should be applied to a row.
         *
         * @param row       The index of the row.
         * @return          The weight that should be applied to that row.
         */
        double getWeight(int row);
    }
}

package com.nordedex.plugins.codonOptimization;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import jebl.evolution.sequences.CodonState;
import jebl.evolution.sequences.Codons;
import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;

/**
 * An implementation of the Aho-Corasick String Matching Algorithm:
 * <p>
 * "Given a set of strings and an input text, find all occurrences of all of the strings in the text"
 */
class MotifCounter {
    /** The number of sequences which have been added to this trie */
    private int sequenceCount = 0;
    /** Max sequence length */
    private int maxLength = 0;
    /** Root node of the trie */
    private final TrieNode root = new TrieNode();
    /** Whether the trie is finalised (failure links have been built, and no more sequences are allowed to be added) */
    private boolean finalized = false;

    /**
     * Adds every sequence then finalises the trie, so this can only be called once per counter.
     */
    void addAll(Collection<SequenceCharSequence> seqs) {
        seqs.forEach(this::add);
        buildFailureLinks();
    }

    /**
     * Sequences must use only A, C, G or T; an ambiguous base throws from toIndex.
     */
    private void add(SequenceCharSequence seq) {
        assertFinalized(false);

        // Set the current node to be the starting point of the trie
        TrieNode current = root;

        // For each character in the new sequence
        seq = (SequenceCharSequence) SequenceUtilities.asDna(seq);
        for(int i = 0; i < seq.length(); i++){
            // Get the index of the current character
            int currentCharacter = toIndex(seq.charAt(i));

            // If the current node doesn't have a link in that index
            if(current.children[currentCharacter] == null){
                // Create a new link in that index
                current.children[currentCharacter] = new TrieNode();
            }

            // Update the current node to be the link of that index
            current = current.children[currentCharacter];
        }

        // At the end, mark current node as terminal +1 word
        current.terminal = true;
        // Counting rather than only flagging keeps duplicates, so a motif added twice scores two
        // per occurrence.
        current.count++;
        current.sequence = seq;
        maxLength = Math.max(maxLength, seq.length());
        sequenceCount++;
    }

    private void buildFailureLinks() {
        assertFinalized(false);
        // Marked finalised first so later add calls fail even though links are still being built.
        finalized = true;
        // Create a queue to store the nodes to be visited.
        Queue<TrieNode> queue = new LinkedList<>();

        // Iterate over all the possible nucleotides (A, C, T, G) - not considering ambiguous bases such as N, R, S, etc
        for(int i = 0; i < Nucleotides.getCanonicalStateCount(); i ++){
            // if the root node has no link at that index
            if(root.children[i] == null) {
                //Assign root[index] back to root (only for root)
                root.children[i] = root;
            }
            else {
                // Assign the failure link of root[index] to be root itself
                root.children[i].failure = root;
                // Enqueue root[index]
                queue.add(root.children[i]);
            }
        }

        // While the queue is not empty
        while(!queue.isEmpty()) {
            // Dequeue a node
            TrieNode current = queue.remove();

            // For each possible (canonical) nucleotides index
            for(int i = 0; i < Nucleotides.getCanonicalStateCount(); i ++) {
                // If the current node[index] has no child, continue to the next index
                if(current.children[i] == null) {
                    // Missing children stay null; only the root gets self-links, which makes the
                    // failure walks below end at the root.
                    continue;
                }
                // Enqueue current[index], which has a link that isn't null
                queue.add(current.children[i]);
                // Create a node m and assign it the value of current failure node
                TrieNode m = current.failure;
                // While m[index] has no child, assign m back to its failure
                while(m.children[i] == null) {
                    // Ends because the root's children are all non-null after the loop above.
                    m = m.failure;
                }
                // Assign current[index].failure to be m[index]
                current.children[i].failure = m.children[i];

                // Assign m to be current[index].failure
                m = current.children[i].failure;
                // While m is not the root and it is not terminal (m is a word)
                while(m != root && !m.terminal) {
                    // Assign m back to m.failure link
                    m = m.failure;
                }
                // And if m is a word (terminal)
                if(m.terminal) {
                    // Assign current[index].dictLink to be m
                    current.children[i].dictLink = m;
                }
            }
        }
    }

    /**
     * Throws when the trie's finalised state differs from the expected value.
     */
    private void assertFinalized(boolean value) {
        if(finalized != value) {
            throw new IllegalStateException("Trie has "+(finalized ? "already" : "not yet")+" been finalized");
        }
    }

    private static int toIndex(char c) {
        NucleotideState s = Nucleotides.getState(c);
        if (s != null) return toIndex(s);
        throw new IllegalArgumentException("Invalid nucleotide: " + c);
    }

    private static int toIndex(NucleotideState nucleotide) {
        // Canonical states come first in the index order, so any index past the canonical count is
        // an ambiguity code.
        if(nucleotide.getIndex() >= Nucleotides.getCanonicalStateCount()) {
            throw new IllegalArgumentException("Ambiguous nucleotides are not supported: " + nucleotide.getCode());
        }
        else {
            return nucleotide.getIndex();
        }
    }

    public int getSequenceCount() {
        return sequenceCount;
    }

    public int getMaxLength() {
        return maxLength;
    }

    List<CharSequence> getAllSequences() {
        List<CharSequence> sequences = new ArrayList<>(sequenceCount);
        root.collect(sequences, new StringBuilder());
        return sequences;
    }

    public int countMatches(List<CodonState> values) {
        return countMatches(values, false);
    }

    public int countMatches(List<CodonState> values, boolean requireCompleteMatches) {
        // Flattens codons to nucleotides, three per codon, so matches can span codon boundaries.
        NucleotideState[] text = new NucleotideState[values.size() * 3];
        for (int i1 = 0; i1 < values.size(); i1++) {
            System.arraycopy(Codons.toNucleotides(values.get(i1)), 0, text, i1 * 3, 3);
        }
        return countMatches(text, requireCompleteMatches);
    }

    private int countMatches(NucleotideState[] text, boolean requireCompleteMatches) {
        assertFinalized(true);

        // An empty trie has only self-linking root children and no failure link, so this returns
        // early without scanning.
        if(sequenceCount == 0) {
            return 0;
        }


        int matches = 0;
        TrieNode current = root;

        // for each element of current character; text[i]
        for (int i = 0; i < text.length; i++) {

            // while there is no child of current node at the location,
            // where state is Symbols.indexOf(text[i])
            while(current.children[toIndex(text[i])] == null) {
                // switch to current's failure node
                current = current.failure;
            }

            // if there was a child,
            if(current.children[toIndex(text[i])] != null) {
                // then switch current to that child
                current = current.children[toIndex(text[i])];
                // with complete matches required, only matches ending in the last codon are counted
                if (requireCompleteMatches && i < text.length - 3) {
                    // Skips counting, but still walks the trie, so state carries across to the
                    // last codon where counting starts.
                    continue;
                }
                // if current is terminal
                if(current.terminal) {

                    // accumulate value in 'matches'
                    matches += current.count;
                }

                // local node tmp assigned to current's dictionary link
                TrieNode tmp = current.dictLink;

                // while tmp is non-NULL
                while (tmp != null) {

                    // accumulate value in 'matches'
                    matches += tmp.count;

                    // assign tmp to tmp's dictionary link
                    tmp = tmp.dictLink;
                }
            }
        }

        // return matches
        return matches;
    }

    /**
     * Node of the trie; children are indexed by canonical nucleotide index.
     */
    private static class TrieNode {
        /** Boolean to determine if this is the last character in a sequence */
        private boolean terminal = false;
        /** Array of {@link TrieNode}s - one for each nucleotide A/C/G/T */
        private TrieNode[] children = new TrieNode[Nucleotides.getCanonicalStateCount()];
        /** A pointer to a {@link TrieNode} with a corresponding suffix */
        private TrieNode failure = null;
        /** A pointer to a {@link TrieNode} which is a valid forbidden string */
        private TrieNode dictLink = null;
        /** The sequence represented by the node */
        private CharSequence sequence = null;

        /**
         * How many added sequences end at this node.
         */
        private int count = 0;

        public void collect(List<CharSequence> sequences, StringBuilder sequenceSoFar) {
            if(terminal) {
                sequences.add(sequenceSoFar.toString());
            }

            for (int i = 0; i < Nucleotides.getCanonicalStateCount(); i++) {
                if(children[i] == null){
                    continue;
                }
                // Skips the root's self-links, which would otherwise recurse forever.
                if(children[i] == this) {
                    continue;
                }
                // Copies the prefix so sibling branches do not share appended characters.
                StringBuilder newString = new StringBuilder(sequenceSoFar);
                newString.append(Nucleotides.getState(i));
                children[i].collect(sequences, newString);
            }
        }
    }
}

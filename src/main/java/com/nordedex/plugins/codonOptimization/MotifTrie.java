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
 * A trie (prefix tree) data structure for storing nucleotide motifs.
 * The data structure supports the insertion of nucleotide strings.  It supports fast counting of oligonucleotide pairs that
 * match strings in the trie.  E.g. if your trie consists of the strings "AA", "AG", "CT", and "TC": the method can return the
 * matchcount with the pair "CTTC" as two (one for the "CT" and one for the "TC"), and the pair "AGTC" as 2 (the "AG" and the "TC").
 * <p>
 * Several operations are based on the "Aho-Corasick" algorithm.
 */
class MotifTrie {
    private int sequenceCount = 0;
    private int maxLength = 0;
    private final TrieNode root = new TrieNode();
    private boolean finalized = false;

    /**
     * Adds all sequences in a collection, then finalizes the trie.
     * @param seqCollection a collection containing the exclude sequences.
     */
    void addAll(Collection<SequenceCharSequence> seqCollection) {
        // The trie is finalized after this call, so addAll can only be called once per trie; a
        // second call throws.
        seqCollection.forEach(this::addSequence);
        buildFailureLinks();
    }

    private void addSequence(SequenceCharSequence seq) {
        checkFinalized(false);
        // After this loop the node represents the whole sequence; adding a duplicate sequence only
        // raises that node's count.
        TrieNode current = root;      // the current node of the trie, which corresponds to the current nucleotide

        seq = (SequenceCharSequence)SequenceUtilities.asDna(seq);
        for(int i = 0; i < seq.length(); i++) {
            int ix = charToIndex(seq.charAt(i));
            if(current.children[ix] == null) {                      // insert a child node when needed
                current.children[ix] = new TrieNode();
            }
            current = current.children[ix];                         // and move on
        }
        current.terminal = true;        // and do terminal and related housekeeping for the final child.
        current.count += 1;
        current.sequence = seq;

        maxLength = Math.max(maxLength, seq.length());
        sequenceCount += 1;
    }

    /**
     * Finalizes this trie by building up the failure links and the output links.
     */
    private void buildFailureLinks() {
        checkFinalized(false);
        // Set before linking so that later addSequence calls fail, since new nodes would lack
        // failure links.
        finalized = true;

        // Note that we do a breadth-first traversal of the nodes, which is the equivalent of a level-order
        // traversal.  The nodes are processed in the exact order of depth.
        Queue<TrieNode> toProcess = new LinkedList<>();
        for (int i = 0; i < Nucleotides.getCanonicalStateCount(); i++) {
            // The root gets a child for every base, so the fail-link walks stop at the root at the
            // latest and never hit a null.
            if (root.children[i] == null) {      // point all the missing children of root back to root, so following
                root.children[i] = root;         // the failure links always ends at a node with a matching child.
            } else {
                root.children[i].failLink = root;
                toProcess.add(root.children[i]);
            }
        }
        while (!toProcess.isEmpty()) {
            TrieNode current = toProcess.remove();
            for (int i = 0; i < Nucleotides.getCanonicalStateCount(); i++) {
                TrieNode child = current.children[i];           // handle each of the children of the just processed node.
                if (child != null) {
                    toProcess.add(child);

                    // Breadth-first order guarantees that current.failLink, being shallower,
                    // already has its own links set.
                    TrieNode candidate = current.failLink;          // go up then down the tree to determine next fail-link
                    while(candidate.children[i] == null) {
                        candidate = candidate.failLink;
                    }
                    child.failLink = candidate.children[i];

                    candidate = child.failLink;                 // second walk to determine next output link
                    // The output link skips non-terminal suffix nodes, so reporting matches visits
                    // only nodes where a motif ends.
                    while(candidate != root && !candidate.terminal) {
                        candidate = candidate.failLink;
                    }
                    if(candidate.terminal) {
                        child.outputLink = candidate;
                    }
                }
            }
        }
    }

    private void checkFinalized(boolean finalizedExpected) {
        if (finalized != finalizedExpected) {
            throw new IllegalStateException("Trie has " + (finalized ? "already" : "not yet") + " been finalized");
        }
    }

    /**
     * Converts a character representing a nucleotide to an index from 0 to {@link Nucleotides#getCanonicalStateCount()} - 1.
     */
    private static int charToIndex(char base) {
        NucleotideState state = Nucleotides.getState(base);
        if (state == null) {
            throw new IllegalArgumentException("Invalid nucleotide: " + base);
        }
        return stateToIndex(state);
    }

    /**
     * Converts a nucleotide state to an index from 0 to {@link Nucleotides#getCanonicalStateCount()} - 1.
     */
    private static int stateToIndex(NucleotideState state) {
        // Indices at or above the canonical count are ambiguity codes, which have no child slot in
        // the trie.
        if (state.getIndex() >= Nucleotides.getCanonicalStateCount()) {
            throw new IllegalArgumentException("Ambiguous nucleotides are not supported: " + state.getCode());
        }
        return state.getIndex();
    }

    /**
     * @return the number of motifs (or exclude sequences) currently stored in this trie.
     */
    public int getSequenceCount() {
        return sequenceCount;
    }

    /**
     * @return the maximum length of any motif (or exclude sequence) stored in this trie.
     */
    public int getMaxLength() {
        return maxLength;
    }

    /**
     * Traverse the data structure for all unique nucleotide string (e.g. return them).
     * @return a list consisting of all unique nucleotide strings.
     */
    List<CharSequence> getSequences() {
        List<CharSequence> forbidden = new ArrayList<>(sequenceCount);
        root.collect(forbidden, new StringBuilder());
        return forbidden;
    }

    /**
     * Counts the number of motif matches for the list of codons (eg. the CDS).
     * @param codons the list of codons, in order.
     * @return the number of times a match is seen.  If a motif is a prefix or suffix of another motif, it counts as 2.  Overlapping repeats of the motif count as 2.
     */
    public int countCodonMatches(List<CodonState> codons) {
        return countCodonMatchesFiltered(codons, false);
    }

    /**
     * When onRC is true, only matches ending within the final codon are counted.
     */
    public int countCodonMatchesFiltered(List<CodonState> codons, boolean onRC) {
        // Flattens the codons into three states each; e.g. 4 codons become 12 states.
        NucleotideState[] seqAsStates = new NucleotideState[codons.size() * 3];
        for (int i = 0; i < codons.size(); i++) {
            System.arraycopy(Codons.toNucleotides(codons.get(i)), 0, seqAsStates, i * 3, 3);
        }
        return countMatchesInStates(seqAsStates, onRC);
    }

    /**
     * Counts the number of substring matches for the supplied nucleotide states.
     *
     * @param seqAsStates the nucleotide states to look for in this trie.
     * @param excludeLast true if only matches ending within the last three nucleotides of the seq should be counted.
     * @return the number of times a match is seen.  If a motif is the prefix or suffix of another motif, it counts as 2.  Overlapping repeats of the motif counts as 2.
     */
    private int countMatchesInStates(NucleotideState[] seqAsStates, boolean excludeLast) {
        checkFinalized(true);
        if (sequenceCount == 0) {       // this trie is empty, bail out.
            return 0;
        }
        TrieNode node = root;
        int matchCount = 0;

        for (int i = 0; i < seqAsStates.length; i++) {
            // This loop always stops because every root child is non-null after finalization, so
            // the following check always succeeds.
            while (node.children[stateToIndex(seqAsStates[i])] == null) {
                node = node.failLink;           // follow failure links back to roughly where we were before the current character had no matches.
            }
            if (node.children[stateToIndex(seqAsStates[i])] != null) {
                node = node.children[stateToIndex(seqAsStates[i])];
                if(!excludeLast || i >= seqAsStates.length - 3) {    // optionally count only matches ending in the last codon.
                    if (node.terminal) {
                        // A terminal node adds its count, so duplicate motifs count once for each
                        // time they were added.
                        matchCount += node.count;
                    }
                    TrieNode fail = node.outputLink;
                    // Following output links counts every shorter motif that ends at this same
                    // position, e.g. "CT" inside "ACT".
                    while (fail != null) {
                        matchCount += fail.count;
                        fail = fail.outputLink;
                    }
                }
            }
        }
        return matchCount;
    }

    /**
     * A simple node of the trie.
     */
    private static class TrieNode {
        private boolean terminal = false;           // Is there a motif terminating at this node
        private TrieNode[] children = new TrieNode[Nucleotides.getCanonicalStateCount()];
        private TrieNode failLink = null;           // Fail link in the Aho-Corasick algorithm
        private TrieNode outputLink = null;         // Output link in the Aho-Corasick algorithm
        private CharSequence sequence = null;       // contains the motif ending at this node
        private int count = 0;                      // the number of occurrences of this motif (usually only used on terminal nodes, but may be >1)

        /**
         * Recursively fill the supplied list with the unique set of forbidden sequences that make up the trie
         *
         * @param accumulator the list in which to place the sequences
         * @param parentSequence a stringbuilder with the current string to which nucleotides may be added.  The supplied stringbuilder will not be modified.
         */
        public void collect(List<CharSequence> accumulator, StringBuilder parentSequence) {
            if (this.terminal) {
                accumulator.add(parentSequence.toString());
            }
            for (int i = 0; i < Nucleotides.getCanonicalStateCount(); i++) {
                // Skips the root's self-links added at finalization, which would otherwise recurse
                // forever.
                if (children[i] != null && children[i] != this) {
                    StringBuilder childBasis = new StringBuilder(parentSequence);
                    childBasis.append(Nucleotides.getState(i));
                    children[i].collect(accumulator, childBasis);
                }
            }
        }
    }
}

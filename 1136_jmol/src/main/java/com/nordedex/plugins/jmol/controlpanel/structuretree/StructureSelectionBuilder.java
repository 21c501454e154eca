package com.nordedex.plugins.jmol.controlpanel.structuretree;

import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.structure.PdbDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import jebl.evolution.sequences.SequenceType;

public class StructureSelectionBuilder {

    /**
     * Returns a list of Selection objects for the given structureTree.
     *
     * This produces a list of selection objects for the selected interval of the tree.
     *
     *
     * @param tree  The tree to work with
     * @return
     *   Returns the selections or null if the pdb and the tree are inconsistent.
     */
    @Nullable
    public static List<SequenceSelection> createSelections(StructureTree tree, PdbDocument document) {
        List<SequenceSelection.SelectionInterval> selections = new ArrayList<SequenceSelection.SelectionInterval>();
        StructureTreeIterator structureTreeIterator = new StructureTreeIterator(tree);

        StructureTreeNode start = null;
        List<StructureTreeNode> currentStreak = new ArrayList<StructureTreeNode>();

        boolean hasNucleotide = false;
        boolean hasAmino = false;

        while(structureTreeIterator.hasNext()) {
            StructureTreeNode current = structureTreeIterator.next();
            currentStreak.add(current);
            if(start == null) {
                start = current;
            }
            StructureTreeNode peek = structureTreeIterator.peek();

            // A streak keeps growing only while the next node shares the streak start's parent,
            // sits at Chain level or below, and is the current node's immediate next sibling; a
            // null peek at the end of iteration closes the streak.
            if(isInSameChain(start, peek) && isNextSibling(current, peek)) {
                //selection continues
                continue;
            } else {
                // Never true here, since the current node is always added just above; kept as a
                // guard before intervalsForNodes, which needs a non-empty list.
                if(currentStreak.isEmpty()) {
                    continue;
                }
                List<SequenceSelection.SelectionInterval> streakSelections = intervalsForNodes(currentStreak, document);
                // One inconsistent streak makes the whole result null rather than a partial
                // selection.
                if(streakSelections == null) {
                    return null;
                }
                for (SequenceSelection.SelectionInterval selection : streakSelections) {
                    if(selection.getSequenceType().equals(SequenceType.NUCLEOTIDE)) {
                        hasNucleotide = true;
                    }
                    if(selection.getSequenceType().equals(SequenceType.AMINO_ACID)) {
                        hasAmino = true;
                    }
                }
                selections.addAll(streakSelections);
            }
            currentStreak.clear();

        }
        List<SequenceSelection> results = new ArrayList<SequenceSelection>();
        // When the document has nucleotide sequences but nothing nucleotide was selected, an empty
        // 0..0 nucleotide selection is listed first; only one type gets this, with nucleotide
        // checked before amino acid.
        if(!hasNucleotide && document.getNucleotideSequences().size() > 0) {
            results.add(new SequenceSelection(new SequenceSelection.SelectionInterval[] {
                    new SequenceSelection.SelectionInterval(new Interval(0,0), new Interval(0, 0),
                            SequenceType.NUCLEOTIDE, SequenceSelection.SequenceDocumentType.Sequence)}));
        } else if(!hasAmino && document.getAminoAcidSequences().size() > 0) {
            results.add(new SequenceSelection(new SequenceSelection.SelectionInterval[] {
                    new SequenceSelection.SelectionInterval(new Interval(0,0), new Interval(0, 0),
                            SequenceType.AMINO_ACID, SequenceSelection.SequenceDocumentType.Sequence)}));
        }

        // The real selection is always added last, even when it holds no intervals.
        results.add(new SequenceSelection(selections));
        return results;
    }

    /**
     * Returns true if b is the immediate next sibling of a.
     * @param a The first node
     * @param b The second node
     * @return true if b is the immediate next sibling of a
     */
    private static boolean isNextSibling(StructureTreeNode a, StructureTreeNode b) {
        return a.getNextSibling() == b;
    }

    private static boolean isInSameChain(StructureTreeNode a, StructureTreeNode b) {
        // Null-safe, so a null peek at the end of iteration ends the current streak.
        return a != null && b != null && Level.Chain.isHigherThan(b.level) && a.getParent() == b.getParent();
    }

    /**
     * Takes a nonempty continuous list of nodes from the given tree (i.e. no gaps in it) and returns a list of intervals
     * covered by these nodes and ready to be used as Sequence selections. Assumes that the nodes are all of same level
     *
     * Returns null if the pdb document and the nodes are inconsistent.
     *  @param nodes
     *      The nodes to cover.  Assumed to be non-empty and to be ordered
     */
    @Nullable
    static List<SequenceSelection.SelectionInterval> intervalsForNodes(List<StructureTreeNode> nodes, PdbDocument document) {
        List<SequenceSelection.SelectionInterval> selections = new ArrayList<SequenceSelection.SelectionInterval>();
        // The level of the first node decides how the whole list is treated, so all nodes are
        // assumed to share it.
        Level level = nodes.get(0).level;

        // The All node is replaced by its children, and their level is used instead, so the All
        // case below can never be reached.
        if(level == Level.All) {
            level = getChildLevel(nodes.get(0));
            nodes = TreeUtils.ofType(nodes.get(0).children(), StructureTreeNode.class);
        }

        final StructureTreeNode firstNode = nodes.get(0);
        final StructureTreeNode lastNode = nodes.get(nodes.size() - 1);
        switch (level) {
            case Chain:
                selections = intervalsForChains(nodes, document);
                break;
            case Residue:
                SequenceSelection.SelectionInterval interval = residueInterval((StructureTreeNode.ResidueStructureTreeNode) firstNode, (StructureTreeNode.ResidueStructureTreeNode) lastNode, document);
                if(interval == null) {
                    return null;
                }
                selections.add(interval);
                break;
            case Atom:
                // Atoms select the residues that contain them, using the first and last atoms'
                // parents, so the whole residue range is covered.
                SequenceSelection.SelectionInterval atomInterval = residueInterval((StructureTreeNode.ResidueStructureTreeNode) firstNode.getParent(), (StructureTreeNode.ResidueStructureTreeNode) lastNode.getParent(), document);
                if(atomInterval == null) {
                    return null;
                }
                selections.add(atomInterval);
                break;
            case Model:
                // Each model adds one interval per chain it contains, so several models can
                // produce repeated chain intervals.
                for (StructureTreeNode structureTreeNode : nodes) {
                    List<StructureTreeNode> children = TreeUtils.ofType(structureTreeNode.children(), StructureTreeNode.class);
                    List<SequenceSelection.SelectionInterval> chainIntervals = intervalsForChains(children, document);
                    if(chainIntervals == null) {
                        return null;
                    }
                    selections.addAll(chainIntervals);
                }
                break;
            case All:
                throw new IllegalStateException("The ALL case should have been handled already");
        }

        return selections;
    }

    private static Level getChildLevel(StructureTreeNode node) {
        List<StructureTreeNode> children = TreeUtils.ofType(node.children(), StructureTreeNode.class);
        if(children.isEmpty()) {
            // An All node with no children cannot be turned into a level.
            throw new IllegalArgumentException("node had no children");
        }
        return children.get(0).level;
    }

    /**
     * Given a continuous list of chains, returns intervals to select all the atoms in those chains
     * @param chains the continuous list of chains to find intervals for
     * @param document the backing document (used for finding the sequence index of a chain)
     */
    @Nullable
    private static List<SequenceSelection.SelectionInterval> intervalsForChains(List<StructureTreeNode> chains, PdbDocument document) {
        List<SequenceSelection.SelectionInterval> intervals = new ArrayList<SequenceSelection.SelectionInterval>();
        for (StructureTreeNode chain : chains) {
            SequenceSelection.SequenceIndex sequenceIndex = sequenceIndexOf(chain, document);
            // Chains with no matching sequence are skipped, while a seqres mismatch returns null
            // for the whole list.
            if(sequenceIndex == null) {
                continue;
            }
            List<StructureTreeNode> residues = TreeUtils.ofType(chain.children(), StructureTreeNode.class);
            if(residues.size() > 0) {
                SequenceSelection.SelectionInterval interval = createInterval((StructureTreeNode.ResidueStructureTreeNode)residues.get(0), (StructureTreeNode.ResidueStructureTreeNode)residues.get(residues.size() - 1), document, sequenceIndex, chainIdOf(chain));
                if(interval == null) {
                    return null;
                }
                intervals.add(interval);
            }
        }
        return intervals;
    }



    /**
     * Given a start and end node, converts to a residue interval for those nodes on this pdb.
     * start and end should be sibling ResidueStructureTreeNodes.
     * @param start  The first residue
     * @param end  The end residue
     * @return  Returns the interval that contains all the nodes between start and end including the end points.  Returns
     * null if the pdb seq doesn't match the pdb file
     */
    private static SequenceSelection.SelectionInterval residueInterval(StructureTreeNode.ResidueStructureTreeNode start, StructureTreeNode.ResidueStructureTreeNode end, PdbDocument document) {
        SequenceSelection.SelectionInterval interval;
        Character chainId;
        SequenceSelection.SequenceIndex sequenceIndex;
        StructureTreeNode parent = ((StructureTreeNode)start.getParent());
        // Residues directly under a chain look up that chain's sequence; a missing match is
        // treated as a broken tree and throws, not returns null.
        if(parent.level == Level.Chain) {
            chainId = chainIdOf(parent);
            sequenceIndex = sequenceIndexOf(parent, document);
            if(sequenceIndex == null) {
                List<String> nucSequenceNames = Lists.transform(document.getNucleotideSequences(), new Function<NucleotideSequenceDocument, String>() {
                    @Override
                    public String apply(@Nullable NucleotideSequenceDocument input) {
                        return input.getName();
                    }
                });
                List<String> ampSequenceNames = Lists.transform(document.getAminoAcidSequences(), new Function<AminoAcidSequenceDocument, String>() {
                    @Override
                    public String apply(@Nullable AminoAcidSequenceDocument input) {
                        return input.getName();
                    }
                });

                throw new IllegalStateException("couldn't find sequence index or type of chain. " +
                        "Most likely due to it not being called 'Chain X', or that name not being found in the pdb document.\n" +
                        "Expected name of sequence was probably 'Chain " + parent.index + "'.\n" +
                        "Nuc sequences: " + StringUtilities.join(",", nucSequenceNames) + "\n" +
                        "Amino names: " + StringUtilities.join(",", ampSequenceNames));
            }
        } else {
            // Residues with no chain parent use a blank chain id and sequence 0, preferring amino
            // acid when both types exist.
            chainId = ' ';
            boolean hasNuc = !document.getNucleotideSequences().isEmpty();
            boolean hasAmino = !document.getAminoAcidSequences().isEmpty();
            if(!(hasAmino || hasNuc)) {
                return null;
            }
            SequenceType type = hasAmino ? SequenceType.AMINO_ACID : SequenceType.NUCLEOTIDE;
            sequenceIndex = new SequenceSelection.SequenceIndex(0, type, SequenceSelection.SequenceDocumentType.Sequence);
        }

        interval = createInterval(start, end, document, sequenceIndex, chainId);

        return interval;
    }

    static Character chainIdOf(StructureTreeNode chain) {
        // An empty chain index maps to the blank chain id; any other index is assumed to be a
        // single character.
        if(chain.index.equals("")) {
            return ' ';
        }
        assert chain.index.length() == 1;
        return chain.index.charAt(0);
    }

    private static SequenceSelection.SelectionInterval createInterval(StructureTreeNode.ResidueStructureTreeNode start, StructureTreeNode.ResidueStructureTreeNode end, PdbDocument document, SequenceSelection.SequenceIndex sequenceIndex, Character chainId) {
        // hasSeqres and seqresAndAtomMatch take the chain id as a one-character string, e.g. 'A'
        // becomes "A".
        String chain = chainId + "";
        SequenceSelection.SelectionInterval interval;
        if(!document.hasSeqres(chain)) {
            int first = start.indexInChain;
            int end1 = end.indexInChain;
            // Without seqres, the one-based indexInChain values become a half-open zero-based
            // range: residues 3..5 give start 2, end 5.
            interval = new SequenceSelection.SelectionInterval(sequenceIndex, first - 1, end1);
        } else if(!document.seqresAndAtomMatch(chain)) {
            return null;
        } else {
            // With seqres, positions come from the seqres sequence, which can differ from atom
            // order when residues are unresolved.
            Integer first = TreeUtils.seqresIndexOf(start, document, chain);
            Integer end1 = TreeUtils.seqresIndexOf(end, document, chain);
            if(first != null && end1 != null) {
                interval = new SequenceSelection.SelectionInterval(sequenceIndex, first - 1, end1);
            } else {
                return null;
            }
        }
        return interval;
    }

    /**
     * Returns the sequence index (the index of which document and the type thereof) that corresponds to the given
     * value.  If name can't be found in the document this will return null.  If node is the top node, then the
     * sequence named "Chain" is looked up.
     * @param node The node to find the sequence index of
     * @param document The document to look for the sequence index in
     * @return The sequence index of the given node or null if there isn't one.
     */
    static SequenceSelection.SequenceIndex sequenceIndexOf(StructureTreeNode node, PdbDocument document) {
        StructureTreeNode parent = (StructureTreeNode) node.getParent();
        if(parent == null) {
            // Only the root may lack a parent; it looks up a sequence named exactly "Chain".
            if(node.level != Level.All) {
                throw new IllegalStateException("parent was null but the node's level wasn't ALL, but " + node.level);
            }
            return sequenceIndexByName("Chain", document);
        }

        // Tries the model-qualified name first, such as "Model 1 Chain A", then falls back to
        // "Chain A".
        String model = parent.text + " ";
        String chain = "Chain " + node.index;
        SequenceSelection.SequenceIndex index = sequenceIndexByName(model + chain, document);
        if(index == null) {
            index = sequenceIndexByName(chain, document);
        }
        return index;
    }

    static SequenceSelection.SequenceIndex sequenceIndexByName(String name, PdbDocument document) {
        int index = -1;
        SequenceType type = null;
        int i = 0;
        // Nucleotide sequences are searched first, so a name shared by both types resolves to the
        // nucleotide one; the index is a position within that type's list.
        for (SequenceDocument sequenceDocument : document.getNucleotideSequences()) {
            if(sequenceDocument.getName().equals(name)) {
                index = i;
                type = SequenceType.NUCLEOTIDE;
                break;
            }
            i++;
        }

        if(index == -1) {
            i = 0;
            for (SequenceDocument sequenceDocument : document.getAminoAcidSequences()) {
                if(sequenceDocument.getName().equals(name)) {
                    index = i;
                    type = SequenceType.AMINO_ACID;
                    break;
                }
                i++;
            }
        }
        if(index == -1 || type == null) {
            return null;
        }

        return new SequenceSelection.SequenceIndex(index, type, SequenceSelection.SequenceDocumentType.Sequence);
    }


}

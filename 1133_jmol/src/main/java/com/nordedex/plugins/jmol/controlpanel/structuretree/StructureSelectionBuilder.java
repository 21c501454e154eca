/*
 * Turns the nodes selected in the structure tree into sequence selections over the sequences of a
 * PDB document. buildSelections walks the selected nodes and gathers runs of adjacent sibling
 * nodes into groups. It hands each group to getIntervals, which branches on the nodes' level and
 * ends in createInterval, mapping residue positions onto a sequence found by name through
 * getSequenceIndex and findSequenceIndex. Positions come from SEQRES indices when the chain has a
 * SEQRES record that matches its atoms, and from the residue's index in the chain when it has
 * none.
 */
package com.nordedex.plugins.jmol.controlpanel.structuretree;

import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.structure.PdbDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection.SelectionInterval;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection.SequenceDocumentType;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection.SequenceIndex;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.jmol.controlpanel.structuretree.StructureTreeNode.ResidueStructureTreeNode;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import jebl.evolution.sequences.SequenceType;

public class StructureSelectionBuilder {
    /**
     * Returns null as soon as any group of selected nodes cannot be mapped to a sequence range.
     * The returned list always ends with the selection built from all intervals. It may start with
     * one zero-length selection of a missing type: nucleotide when the document has nucleotide
     * sequences but no nucleotide interval was produced, otherwise amino acid under the same test.
     */
    @Nullable
    public static List<SequenceSelection> buildSelections(StructureTree tree, PdbDocument document) {
        List<SelectionInterval> intervals = new ArrayList<SelectionInterval>();
        SelectedNodeIterator nodeIterator = new SelectedNodeIterator(tree);
        // Set only from the first node the iterator yields, so every later grouping test compares
        // parents against that node's parent.
        StructureTreeNode topNode = null;
        List<StructureTreeNode> currentGroup = new ArrayList<StructureTreeNode>();
        boolean containsNucleotide = false;
        boolean containsAminoAcid = false;

        while (nodeIterator.hasNext()) {
            StructureTreeNode next = nodeIterator.nextNode();
            currentGroup.add(next);
            if (topNode == null) {
                topNode = next;
            }
            // Peeks at the node that will come next without advancing; this is null once the
            // selection is used up, which closes the current group.
            StructureTreeNode nextNode = nodeIterator.currentNode();
            // A group keeps growing only while the next node is the immediate next sibling of the
            // node just added, shares the first node's parent, and has a level below Chain. For
            // example, selected residues 3, 4 and 5 of one chain form one group, while residues 3
            // and 5 form two groups.
            if (areInSameChainGroup(topNode, nextNode) && isNextSibling(next, nextNode)) {
                continue;
            }

            if (!currentGroup.isEmpty()) {
                List<SelectionInterval> newIntervals = getIntervals(currentGroup, document);
                if (newIntervals == null) {
                    return null;
                }
                for (SelectionInterval interval : newIntervals) {
                    if(interval.getSequenceType().equals(SequenceType.NUCLEOTIDE)) {
                        containsNucleotide = true;
                    }
                    if(interval.getSequenceType().equals(SequenceType.AMINO_ACID)) {
                        containsAminoAcid = true;
                    }
                }
                intervals.addAll(newIntervals);
            }
            currentGroup.clear();
        }
        List<SequenceSelection> selections = new ArrayList<SequenceSelection>();
        if(!containsNucleotide && document.getNucleotideSequences().size() > 0) {
            selections.add(new SequenceSelection(new SelectionInterval[]{new SelectionInterval(new Interval(0, 0), new Interval(0, 0), SequenceType.NUCLEOTIDE, SequenceDocumentType.Sequence)}));
        } else if(!containsAminoAcid && document.getAminoAcidSequences().size() > 0) {
            selections.add(new SequenceSelection(new SelectionInterval[]{new SelectionInterval(new Interval(0, 0), new Interval(0, 0), SequenceType.AMINO_ACID, SequenceDocumentType.Sequence)}));
        }
        selections.add(new SequenceSelection(intervals));
        return selections;
    }


    private static boolean isNextSibling(StructureTreeNode node, StructureTreeNode nextNode) {
        return node.getNextSibling() == nextNode;
    }

    private static boolean areInSameChainGroup(StructureTreeNode node, StructureTreeNode nextNode) {
        return node != null && nextNode != null && Level.Chain.isHigherThan(nextNode.level) && node.getParent() == nextNode.getParent();
    }

    /**
     * Every node in the list is treated as having the level of the first one. An All-level node is
     * replaced by its children and their level, so selecting it behaves like selecting each of its
     * children. Returns null when any part cannot be mapped.
     */
    @Nullable
    static List<SelectionInterval> getIntervals(List<StructureTreeNode> nodes, PdbDocument pdb) {
        List<SelectionInterval> intervals = new ArrayList<SelectionInterval>();
        Level level = nodes.get(0).level;
        if (level == Level.All) {
            level = getChildLevel(nodes.get(0));
            nodes = Util.toTypedList(nodes.get(0).children(), StructureTreeNode.class);
        }

        StructureTreeNode first = nodes.get(0);
        StructureTreeNode last = nodes.get(nodes.size() - 1);
        switch (level) {
            case Model:
                for (StructureTreeNode modelNode : nodes) {
                    List<SelectionInterval> newIntervals = getChainIntervals(Util.toTypedList(modelNode.children(), StructureTreeNode.class), pdb);
                    if (newIntervals == null) {
                        return null;
                    }
                    intervals.addAll(newIntervals);
                }
                break;
            case Chain:
                intervals = getChainIntervals(nodes, pdb);
                break;
            case Atom:
                // Atoms are widened to their residues: the range runs from the first atom's
                // residue to the last atom's residue.
                SelectionInterval interval = getResidueInterval((ResidueStructureTreeNode) first.getParent(), (ResidueStructureTreeNode) last.getParent(), pdb);
                if (interval == null) {
                    return null;
                }
                intervals.add(interval);
                break;
            case Residue:
                interval = getResidueInterval((ResidueStructureTreeNode) first, (ResidueStructureTreeNode) last, pdb);
                if (interval == null) {
                    return null;
                }
                intervals.add(interval);
                break;
            case All:
                throw new IllegalStateException("The ALL case should have been handled already");
        }
        return intervals;
    }

    /**
     * Only the first child's level is used, and a node with no children is rejected.
     */
    private static Level getChildLevel(StructureTreeNode node) {
        List<StructureTreeNode> children = Util.toTypedList(node.children(), StructureTreeNode.class);
        if (children.isEmpty()) {
            throw new IllegalArgumentException("node had no children");
        }
        return children.get(0).level;
    }

    /**
     * Builds one interval per chain, spanning its first to its last residue child. Chains whose
     * sequence cannot be found by name, and chains with no children, are skipped. A chain whose
     * residues cannot be placed makes the whole result null.
     */
    @Nullable
    private static List<SelectionInterval> getChainIntervals(List<StructureTreeNode> chains, PdbDocument pdb) {
        List<SelectionInterval> newIntervals = new ArrayList<SelectionInterval>();
        for (StructureTreeNode chainNode : chains) {
            SequenceIndex index = getSequenceIndex(chainNode, pdb);
            if (index == null) {
                continue;
            }
            List<StructureTreeNode> residueNodes = Util.toTypedList(chainNode.children(), StructureTreeNode.class);
            if (residueNodes.size() > 0) {
                SelectionInterval selectionInterval = createInterval((ResidueStructureTreeNode) residueNodes.get(0), (ResidueStructureTreeNode) residueNodes.get(residueNodes.size() - 1), pdb, index, getChainChar(chainNode));
                if (selectionInterval == null) {
                    return null;
                }
                newIntervals.add(selectionInterval);
            }
        }
        return newIntervals;
    }


    /**
     * Picks the sequence and chain letter from the residues' parent. Under a chain node, the
     * sequence must be found by name; if it is not, the exception lists the document's sequence
     * names. Otherwise the residues go on the first amino-acid sequence, or on the first
     * nucleotide sequence when there are no amino-acid sequences, with a blank chain letter. A
     * document with neither kind of sequence gives null.
     */
    private static SelectionInterval getResidueInterval(ResidueStructureTreeNode first, ResidueStructureTreeNode last, PdbDocument doc) {
        SequenceIndex sequenceIndex;
        Character chainChar;
        StructureTreeNode parent = (StructureTreeNode) first.getParent();
        if (parent.level == Level.Chain) {
            chainChar = getChainChar(parent);
            sequenceIndex = getSequenceIndex(parent, doc);
            if(sequenceIndex == null) {
                List<String> nucleotideNames = Lists.transform(doc.getNucleotideSequences(), new Function<NucleotideSequenceDocument, String>() {
                    @Override
                    public String apply(NucleotideSequenceDocument input) {
                        return input.getName();
                    }
                });
                List<String> aminoNames = Lists.transform(doc.getAminoAcidSequences(), new Function<AminoAcidSequenceDocument, String>() {
                    @Override
                    public String apply(AminoAcidSequenceDocument input) {
                        return input.getName();
                    }
                });

                throw new IllegalStateException("couldn't find sequence index or type of chain. Most likely due to it not" +
                        " being called 'Chain X', or that name not being found in the pdb document.\n" +
                        "Expected name of sequence was probably 'Chain " + parent.index + "'.\n" +
                        "Nuc sequences: " + StringUtilities.join(",", nucleotideNames) + "\n" +
                        "Amino names: " + StringUtilities.join(",", aminoNames));
            }
        } else {
            boolean containsNucleotide = !doc.getNucleotideSequences().isEmpty();
            boolean containsAminoAcid = !doc.getAminoAcidSequences().isEmpty();
            if (!containsAminoAcid && !containsNucleotide) {
                return null;
            }
            SequenceType type = containsAminoAcid ? SequenceType.AMINO_ACID : SequenceType.NUCLEOTIDE;
            sequenceIndex = new SequenceIndex(0, type, SequenceDocumentType.Sequence);
            chainChar = ' ';
        }
        return createInterval(first, last, doc, sequenceIndex, chainChar);
    }

    static Character getChainChar(StructureTreeNode chain) {
        // An empty chain id maps to a blank, the same letter used when there is no chain node.
        // Longer ids fail the assertion when assertions are enabled; otherwise only their first
        // character is kept.
        if (chain.index.equals("")) {
            return ' ';
        }
        assert chain.index.length() == 1;
        return chain.index.charAt(0);
    }

    /**
     * The result depends on the chain's SEQRES record. With no record, residues are placed by
     * their index in the chain. With a record that matches the atom records, they are placed by
     * SEQRES index, giving null if either end has no index. With a record that does not match, the
     * result is null. The start passed on is one less than the first residue's number, so residues
     * 5 to 9 give 4 and 9.
     */
    private static SelectionInterval createInterval(ResidueStructureTreeNode first, ResidueStructureTreeNode last, PdbDocument doc, SequenceIndex sequenceIndex, Character chainChar) {
        String stringChain = "" + chainChar;
        if (!doc.hasSeqres(stringChain)) {
            int minResidue = first.indexInChain;
            int maxResidue = last.indexInChain;
            return new SelectionInterval(sequenceIndex, minResidue - 1, maxResidue);
        } else if (doc.seqresAndAtomMatch(stringChain)) {
            Integer minResidue = Util.getSeqresIndex(first, doc, stringChain);
            Integer maxResidue = Util.getSeqresIndex(last, doc, stringChain);
            if (minResidue == null || maxResidue == null) {
                return null;
            }
            return new SelectionInterval(sequenceIndex, minResidue - 1, maxResidue);
        }
        return null;
    }

    /**
     * Looks up the chain's sequence by name, first with the parent's text in front and then on its
     * own. For example, chain A under a node titled "Model 1" tries "Model 1 Chain A" and then
     * "Chain A". The root has no parent and is looked up under the plain name "Chain".
     */
    static SequenceIndex getSequenceIndex(StructureTreeNode node, PdbDocument doc) {
        StructureTreeNode parent = (StructureTreeNode) node.getParent();
        if (parent == null) {
            if (node.level != Level.All) {
                throw new IllegalStateException("parent was null but the node's level wasn't ALL, but " + node.level);
            }
            return findSequenceIndex("Chain", doc);
        }
        String prefix = parent.text + " ";
        String chain = "Chain " + node.index;
        SequenceIndex index = findSequenceIndex(prefix + chain, doc);
        if (index == null) {
            index = findSequenceIndex(chain, doc);
        }
        return index;
    }

    /**
     * Searches nucleotide sequences before amino-acid ones and takes the first exact name match.
     * The index is the position within that type's own list, not across both lists. Returns null
     * when no name matches.
     */
    static SequenceIndex findSequenceIndex(String sequenceName, PdbDocument doc) {
        int index = -1;
        SequenceType type = null;
        int i = 0;
        for (SequenceDocument sequence : doc.getNucleotideSequences()) {
            if (sequence.getName().equals(sequenceName)) {
                index = i;
                type = SequenceType.NUCLEOTIDE;
                break;
            }
            i++;
        }
        if (index == -1) {
            i = 0;
            for (SequenceDocument sequence : doc.getAminoAcidSequences()) {
                if (sequence.getName().equals(sequenceName)) {
                    index = i;
                    type = SequenceType.AMINO_ACID;
                    break;
                }
                i++;
            }
        }
        if (index == -1 || type == null) {
            return null;
        }

        return new SequenceIndex(index, type, SequenceDocumentType.Sequence);
    }

}

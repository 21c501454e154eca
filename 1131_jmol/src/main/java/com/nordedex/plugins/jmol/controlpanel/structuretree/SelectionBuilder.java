/*
 * Converts the nodes of a structure tree into sequence selections on the PDB document's nucleotide
 * and amino-acid sequences. buildSelections walks the tree's nodes, groups runs of adjacent
 * siblings below chain level, and hands each group to intervalsForNodes, which dispatches on the
 * tree level to residue or chain intervals. Chains are matched to sequences by name, and residue
 * positions come either from the residue's index in its chain or from the SEQRES mapping. Any
 * group that cannot be mapped makes the whole result null.
 */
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

public class SelectionBuilder {

    /**
     * Returns null as soon as any group fails to map; otherwise the combined selection comes last,
     * preceded by at most one zero-length placeholder selection for a sequence type the document
     * has but the selection lacks.
     */
    @Nullable
    public static List<SequenceSelection> buildSelections(StructureTree tree, PdbDocument document) {
        List<SequenceSelection.SelectionInterval> selectionIntervals = new ArrayList<SequenceSelection.SelectionInterval>();
        TreeNodeIterator iterator = new TreeNodeIterator(tree);
        StructureTreeNode chainGroupStart = null;
        List<StructureTreeNode> currentNodes = new ArrayList<StructureTreeNode>();
        boolean hasNucIntervals = false;
        boolean hasAminoIntervals = false;
        while(iterator.hasNext()) {
            StructureTreeNode next = iterator.nextNode();
            currentNodes.add(next);
            if(chainGroupStart == null) {
                chainGroupStart = next;
            }

            StructureTreeNode peek = iterator.peekNode();
            // A run continues only while the next node exists, is below chain level, shares
            // chainGroupStart's parent and is the direct next sibling of the current node;
            // selecting residues 5, 6 and 7 of one chain gives one group, selecting 5 and 7 gives
            // two.
            boolean keepAdding = isSameChainGroup(chainGroupStart, peek) && isNextSibling(next, peek);
            if(!keepAdding) {
                if(!currentNodes.isEmpty()) {
                    List<SequenceSelection.SelectionInterval> intervals = intervalsForNodes(currentNodes, document);
                    if(intervals == null) {
                        return null;
                    }
                    // Records which sequence types received intervals, so a placeholder is added
                    // below only for a type that is in the document but not in the selection.
                    for(SequenceSelection.SelectionInterval interval : intervals) {
                        if(interval.getSequenceType().equals(SequenceType.NUCLEOTIDE)) {
                            hasNucIntervals = true;
                        }
                        if(interval.getSequenceType().equals(SequenceType.AMINO_ACID)) {
                            hasAminoIntervals = true;
                        }
                    }
                    selectionIntervals.addAll(intervals);
                }
                currentNodes.clear();
            }
        }
        List<SequenceSelection> selections = new ArrayList<SequenceSelection>();
        // Only one placeholder is added: when the nucleotide case applies, the amino-acid case is
        // not checked.
        if(!hasNucIntervals && document.getNucleotideSequences().size() > 0) {
            SequenceSelection dummySequence = new SequenceSelection(new SequenceSelection.SelectionInterval[]{new SequenceSelection.SelectionInterval(new Interval(0, 0), new Interval(0, 0), SequenceType.NUCLEOTIDE, SequenceSelection.SequenceDocumentType.Sequence)});
            selections.add(dummySequence);
        }else if(!hasAminoIntervals && document.getAminoAcidSequences().size() > 0) {
            SequenceSelection dummySequence = new SequenceSelection(new SequenceSelection.SelectionInterval[]{new SequenceSelection.SelectionInterval(new Interval(0, 0), new Interval(0, 0), SequenceType.AMINO_ACID, SequenceSelection.SequenceDocumentType.Sequence)});
            selections.add(dummySequence);
        }
        selections.add(new SequenceSelection(selectionIntervals));
        return selections;
    }

    private static boolean isNextSibling(StructureTreeNode node1, StructureTreeNode node2) {
        return node1.getNextSibling() == node2;
    }

    private static boolean isSameChainGroup(StructureTreeNode first, StructureTreeNode second) {
        return first != null && second != null && Level.Chain.isHigherThan(second.level) && first.getParent() == second.getParent();
    }

    /**
     * Uses the first node's level for the whole list, so the list must be non-empty and callers
     * pass nodes of one level. An All-level node stands for its children, whose nodes and level
     * replace the input.
     */
    @Nullable
    static List<SequenceSelection.SelectionInterval> intervalsForNodes(List<StructureTreeNode> nodes, PdbDocument document) {
        List<SequenceSelection.SelectionInterval> intervals = new ArrayList<SequenceSelection.SelectionInterval>();
        Level type = nodes.get(0).level;
        if(type == Level.All) {
            type = levelOfChildren(nodes.get(0));
            nodes = Util.childrenOfType(nodes.get(0).children(), StructureTreeNode.class);
        }
        StructureTreeNode start = nodes.get(0);
        StructureTreeNode finish = nodes.get(nodes.size()-1);

        switch(type) {
            case Atom:
                // Atom nodes are widened to their residues, spanning from the first atom's residue
                // to the last atom's residue.
                SequenceSelection.SelectionInterval toAdd = residueInterval((StructureTreeNode.ResidueStructureTreeNode)start.getParent(), (StructureTreeNode.ResidueStructureTreeNode)finish.getParent(), document);
                if(toAdd == null) {
                    return null;
                }
                intervals.add(toAdd);
                break;
            case Residue:
                toAdd = residueInterval((StructureTreeNode.ResidueStructureTreeNode)start, (StructureTreeNode.ResidueStructureTreeNode)finish, document);
                if(toAdd == null) {
                    return null;
                }
                intervals.add(toAdd);
                break;
            case Chain:
                intervals = chainIntervals(nodes, document);
                break;
            // Each model contributes the intervals of all its chains; one unmappable chain makes
            // the whole result null.
            case Model:
                for (StructureTreeNode node : nodes) {
                    List<SequenceSelection.SelectionInterval> modelIntervals = chainIntervals(Util.childrenOfType(node.children(), StructureTreeNode.class), document);
                    if(modelIntervals == null) {
                        return null;
                    }
                    intervals.addAll(modelIntervals);
                }
                break;
            case All:
                // Reachable only when the All node's own children are also at All level.
                throw new IllegalStateException("The ALL case should have been handled already");
        }

        return intervals;
    }

    /**
     * Takes the level from the first child only; throws when there are no children.
     */
    private static Level levelOfChildren(StructureTreeNode node) {
        List<StructureTreeNode> children = Util.childrenOfType(node.children(), StructureTreeNode.class);
        if(children.isEmpty()) {
            throw new IllegalArgumentException("node had no children");
        }
        return children.get(0).level;
    }

    @Nullable
    private static List<SequenceSelection.SelectionInterval> chainIntervals(List<StructureTreeNode> chains, PdbDocument document) {
        List<SequenceSelection.SelectionInterval> intervals = new ArrayList<SequenceSelection.SelectionInterval>();
        for (StructureTreeNode chain : chains) {
            SequenceSelection.SequenceIndex sequenceId = sequenceIndexFor(chain, document);
            if(sequenceId == null) {
                continue;
            }
            List<StructureTreeNode> residues = Util.childrenOfType(chain.children(), StructureTreeNode.class);
            if(residues.size() > 0) {
                SequenceSelection.SelectionInterval toAdd = intervalBetween((StructureTreeNode.ResidueStructureTreeNode) residues.get(0), (StructureTreeNode.ResidueStructureTreeNode) residues.get(residues.size() - 1), document, sequenceId, chainCharacter(chain));
                if(toAdd == null) {
                    return null;
                }
                intervals.add(toAdd);
            }
        }
        return intervals;
    }

    /**
     * Under a chain, the chain's sequence must be found by name, or an IllegalStateException lists
     * the document's sequence names. Otherwise the blank chain character is used with sequence 0,
     * amino acid when any exist, else nucleotide, and null is returned when the document has no
     * sequences.
     */
    private static SequenceSelection.SelectionInterval residueInterval(StructureTreeNode.ResidueStructureTreeNode start, StructureTreeNode.ResidueStructureTreeNode finish, PdbDocument document) {
        final SequenceSelection.SequenceIndex sequenceId;
        final Character chainChar;
        StructureTreeNode chain = (StructureTreeNode)start.getParent();
        if(chain.level == Level.Chain) {
            chainChar = chainCharacter(chain);
            sequenceId = sequenceIndexFor(chain, document);
            if(sequenceId == null) {
                throw new IllegalStateException("couldn't find sequence index or type of chain. Most likely due to it not being called 'Chain X', or that name not being found in the pdb document.\n" +
                        "Expected name of sequence was probably '" + "Chain " + chain.index + "'.\n" +
                        "Nuc sequences: " + StringUtilities.join(",", Lists.transform(document.getNucleotideSequences(), new Function<NucleotideSequenceDocument, String>() {
                            @Override
                            public String apply(NucleotideSequenceDocument input) {
                                return input.getName();
                            }
                        }))+ "\n" +
                        "Amino names: " + StringUtilities.join(",", Lists.transform(document.getAminoAcidSequences(), new Function<AminoAcidSequenceDocument, String>() {
                            @Override
                            public String apply(AminoAcidSequenceDocument input) {
                                return input.getName();
                            }
                        })));
            }
        }else {
            chainChar = ' ';
            boolean hasNucleotide = !document.getNucleotideSequences().isEmpty();
            boolean hasAmino = !document.getAminoAcidSequences().isEmpty();
            if(!hasAmino && !hasNucleotide) {
                return null;
            }
            SequenceType sequenceType = hasAmino ? SequenceType.AMINO_ACID : SequenceType.NUCLEOTIDE;
            sequenceId = new SequenceSelection.SequenceIndex(0, sequenceType, SequenceSelection.SequenceDocumentType.Sequence);
        }

        return intervalBetween(start, finish, document, sequenceId, chainChar);
    }

    /**
     * An empty index maps to a blank chain identifier; any other index is expected to be one
     * character.
     */
    static Character chainCharacter(StructureTreeNode node) {
        if(node.index.equals("")) {
            return ' ';
        }
        assert node.index.length() == 1;
        return node.index.charAt(0);
    }

    /**
     * Subtracts 1 from the 1-based start and keeps the finish, so positions 3 to 7 become 2 and 7.
     * Without SEQRES for the chain the positions are indexInChain; with SEQRES matching the atom
     * records they come from the SEQRES mapping. Returns null when SEQRES doesn't match or either
     * residue has no SEQRES index.
     */
    private static SequenceSelection.SelectionInterval intervalBetween(StructureTreeNode.ResidueStructureTreeNode start, StructureTreeNode.ResidueStructureTreeNode finish, PdbDocument document, SequenceSelection.SequenceIndex sequenceId, Character chainChar) {
        String chain = chainChar + "";
        if(!document.hasSeqres(chain)) {
            int start1BasedInt = start.indexInChain;
            int finish1BasedInt = finish.indexInChain;
            return new SequenceSelection.SelectionInterval(sequenceId, start1BasedInt - 1, finish1BasedInt);
        }

        if(document.seqresAndAtomMatch(chain)) {
            Integer start1BasedInt = Util.seqresIndex(start, document, chain);
            Integer finish1BasedInt = Util.seqresIndex(finish, document, chain);
            if(start1BasedInt == null || finish1BasedInt == null) {
                return null;
            }
            return new SequenceSelection.SelectionInterval(sequenceId, start1BasedInt - 1, finish1BasedInt);
        }
        return null;
    }

    /**
     * Tries the parent's text plus the chain part, then the chain part alone: parent text M and
     * index A try "M Chain A", then "Chain A". A node without a parent must be at All level and is
     * looked up as "Chain".
     */
    static SequenceSelection.SequenceIndex sequenceIndexFor(StructureTreeNode node, PdbDocument document) {
        StructureTreeNode model = (StructureTreeNode) node.getParent();
        if(model == null) {
            if(node.level != Level.All) {
                throw new IllegalStateException("parent was null but the node's level wasn't ALL, but " + node.level);
            }
            return sequenceIndexByName("Chain", document);
        }
        String modelPrefix = model.text + " ";
        String chainPart = "Chain " + node.index;
        SequenceSelection.SequenceIndex nameOnlyIndex = sequenceIndexByName(modelPrefix + chainPart, document);
        if(nameOnlyIndex == null) {
            nameOnlyIndex = sequenceIndexByName(chainPart, document);
        }
        return nameOnlyIndex;
    }

    /**
     * Returns the position, within the nucleotide list or failing that the amino-acid list, of the
     * first sequence whose name equals the given name exactly, so a name in both lists resolves to
     * the nucleotide one; null when none matches.
     */
    static SequenceSelection.SequenceIndex sequenceIndexByName(String name, PdbDocument document) {
        SequenceType sequenceType = null;
        int i = -1;
        int sequenceNum = 0;
        for (SequenceDocument sequence : document.getNucleotideSequences()) {
            if(sequence.getName().equals(name)) {
                i = sequenceNum;
                sequenceType = SequenceType.NUCLEOTIDE;
                break;
            }
            sequenceNum++;
        }
        if(i == -1) {
            sequenceNum = 0;
            for (SequenceDocument sequence : document.getAminoAcidSequences()) {
                if(sequence.getName().equals(name)) {
                    i = sequenceNum;
                    sequenceType = SequenceType.AMINO_ACID;
                    break;
                }
                sequenceNum++;
            }
        }
        return i == -1 || sequenceType == null ? null : new SequenceSelection.SequenceIndex(i, sequenceType, SequenceSelection.SequenceDocumentType.Sequence);
    }
}

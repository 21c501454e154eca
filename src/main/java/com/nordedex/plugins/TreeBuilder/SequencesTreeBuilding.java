/*
 * Builds a phylogenetic tree from selected sequences that need not share one alignment. getOptions
 * checks the selection and assembles the pairwise-alignment and tree-builder child options.
 * performOperation then makes sequence names unique, removes duplicate sequences and passes them,
 * with those options, to buildTreeDocument. That method aligns every pair with an affine-gap
 * Needleman-Wunsch aligner to get distances, builds the tree, copies sequence attributes onto the
 * tip nodes, may reroot on an outgroup and wraps the result in a TreeBuilderDocument. The options
 * passed to performOperation must be the ones getOptions built, because the child options are
 * looked up by the shared keys and cast.
 */
package com.nordedex.plugins.TreeBuilder;

import com.nordedex.geneious.common.GeneiousAlignmentOptions;
import com.nordedex.geneious.common.privateapi.ClipboardAccess;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jebl.evolution.align.AlignmentTreeBuilderFactory;
import jebl.evolution.align.NeedlemanWunschLinearSpaceAffine;
import jebl.evolution.distances.CannotBuildDistanceMatrixException;
import jebl.evolution.graphs.Node;
import jebl.evolution.sequences.Sequence;
import jebl.evolution.trees.MutableRootedTree;
import jebl.evolution.trees.Tree;
import jebl.evolution.trees.TreeBuilderFactory;
import jebl.util.ProgressListener;

/**
 * Builds a tree from sequences that are not one alignment: distances come from pairwise alignments of every pair.
 */
class SequencesTreeBuilding {

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private SequencesTreeBuilding() {
    }

    /**
     * Pairwise alignment options and tree builder options for the unique sequences of the selection.
     */
    static Options getOptions(SequenceDocument.Alphabet alphabet, AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // The count is taken straight from the documents before any sequences are loaded, so the
        // warning can come first.
        long sequenceCount = SequenceUtilities.getNumberOfSequences(Arrays.asList(documents), alphabet);
        // At or above MAX_TAXA the user must confirm, and choosing Cancel aborts as a cancellation
        // rather than as an error.
        if (sequenceCount >= TreeBuilderOptions.MAX_TAXA && !Dialogs.showOkCancelDialog(String.format("%,d sequences are selected. The tree builder is not designed for this many sequences. <br><br><b>The program is likely to become unresponsive if you continue.</b><br><br>Are you sure you want to continue?", sequenceCount), "Too many sequences", null)) {
            throw new DocumentOperationException.Canceled();
        }
        List<SequenceDocument> sequences = SequenceUtilities.getSequences(documents, alphabet, ProgressListener.EMPTY);
        // Sequences are counted after duplicates are removed with gaps stripped. For example,
        // three documents where two hold the same residues, one aligned and one not, count as 2
        // and are refused.
        if (uniqueSequences(sequences).size() < 3) {
            throw new DocumentOperationException("Tree building requires at least 3 unique sequences. Some of the selected sequences are the same.");
        }
        Options options = new Options(TreeBuilderPlugin.class);
        String pairwiseTitle = "Pairwise alignment options for building distance matrix";
        // Stored under alignmentKey; buildTreeDocument reads it back by the same key and casts it
        // to GeneiousAlignmentOptions.
        options.addChildOptions(AbstractTreeBuildOperation.alignmentKey, pairwiseTitle, "", new GeneiousAlignmentOptions(alphabet, true, pairwiseTitle, false, false, false));
        // The tree builder options get the full loaded list, duplicates included, not the
        // deduplicated one.
        options.addChildOptions(AbstractTreeBuildOperation.treeBuildingKey, "Tree Builder Options", "", new TreeBuilderOptions(alphabet, sequences, false, null));
        return options;
    }

    /**
     * Renames clashing sequence names (asking first when someone can answer), builds the tree and returns its
     * document, or null when canceled.
     */
    static List<AnnotatedPluginDocument> performOperation(SequenceDocument.Alphabet alphabet, AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // Names are resolved before the sequences are read, so any renaming is already in the taxa
        // built below; this call may throw instead.
        resolveDuplicateNames(alphabet, documents);
        // The sequences are read again from the documents, with gaps stripped and equal sequences
        // merged, so each taxon appears once.
        List<Sequence> sequences = uniqueSequences(SequenceUtilities.getSequences(documents, alphabet, ProgressListener.EMPTY));
        TreeBuilderDocument document;
        try {
            document = buildTreeDocument(sequences, progressListener, options);
        } catch (CannotBuildDistanceMatrixException e) {
            // Rethrown with the same message so the caller only has to handle
            // DocumentOperationException.
            throw new DocumentOperationException(e.getMessage(), e);
        }
        // When buildTreeDocument produced no tree, the result is null rather than an empty list.
        return document == null ? null : Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(document));
    }

    /**
     * Equal sequences count once; gaps are removed first so that an aligned and an unaligned copy are equal.
     */
    private static List<Sequence> uniqueSequences(List<? extends SequenceDocument> sequences) {
        // A LinkedHashSet keeps the order of first appearance, so the taxa follow the selection
        // order; which sequences merge depends on jebl Sequence equality.
        Set<Sequence> unique = new LinkedHashSet<Sequence>();
        for (SequenceDocument sequence : sequences) {
            // Only sequences that contain gaps are replaced by a gap-free copy; the others are
            // converted as they are.
            if (sequence.getCharSequence().contains('-')) {
                sequence = SequenceExtractionUtilities.removeGaps(sequence);
            }
            unique.add(SequenceUtilities.asJeblSequence(sequence));
        }
        return new ArrayList<Sequence>(unique);
    }

    /**
     * Returns quietly when all names differ. Otherwise it throws the prepared error when renaming
     * is impossible or the user declines, and it renames without asking when the run is
     * non-interactive.
     */
    private static void resolveDuplicateNames(SequenceDocument.Alphabet alphabet, AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        DuplicateNameResolver resolver = new DuplicateNameResolver(documents, alphabet);
        if (!resolver.hasDuplicateNames()) {
            return;
        }
        // The error is built once and thrown from both refusal paths.
        DocumentOperationException error = new DocumentOperationException("Operation cannot be performed because some of the selected sequences have identical names ("
                + StringUtilities.humanJoin(resolver.getDuplicateNames()) + "). Please rename the sequence(s) and try again.");
        // hasRenamed() is true when two entries that cannot be renamed share a name
        if (resolver.hasRenamed()) {
            throw error;
        }
        // In non-interactive mode the dialog is skipped and the duplicates are renamed straight
        // away.
        if (!ClipboardAccess.isNonInteractive() && !Dialogs.showYesNoDialog("Some of these sequences have identical names. In order to perform this operation, there must be no duplicate names."
                + " Do you wish rename the original sequences to contain no duplicates?", "Duplicate Names Encountered", null, Dialogs.DialogIcon.QUESTION)) {
            throw error;
        }
        // Renames the original sequence documents, which is why performOperation reads the
        // sequences only after this call.
        resolver.renameDuplicates();
    }

    private static TreeBuilderDocument buildTreeDocument(List<Sequence> sequences, ProgressListener progressListener, Options options) throws CannotBuildDistanceMatrixException {
        // These casts only hold for options built by getOptions, which stores each child under
        // these keys.
        GeneiousAlignmentOptions alignmentOptions = (GeneiousAlignmentOptions) options.getChildOptions().get(AbstractTreeBuildOperation.alignmentKey);
        TreeBuilderOptions treeOptions = (TreeBuilderOptions) options.getChildOptions().get(AbstractTreeBuildOperation.treeBuildingKey);
        // The penalties are narrowed to float for the jebl aligner, which is used for every
        // pairwise alignment in the distance matrix.
        NeedlemanWunschLinearSpaceAffine aligner = new NeedlemanWunschLinearSpaceAffine(alignmentOptions.getScores(),
                (float) alignmentOptions.getGapOpenPenalty(), (float) alignmentOptions.getGapExtensionPenalty(), alignmentOptions.usesFreeEndGaps());
        TreeBuilderFactory.Method method = AbstractTreeBuildOperation.getBuildMethod(options);

        // Every pair is aligned, a distance matrix is built under the chosen model, and the tree
        // is built from it; the result carries both the tree and the matrix.
        AlignmentTreeBuilderFactory.Result result = AlignmentTreeBuilderFactory.build(sequences, method, aligner, progressListener, treeOptions.getDistanceModel());
        Tree tree = result.tree;
        if (tree == null) {
            return null;
        }
        // Each sequence's attributes are copied onto the tree node with the same taxon; a taxon
        // with no node in the tree is skipped.
        for (Sequence sequence : sequences) {
            Node node = tree.getNode(sequence.getTaxon());
            if (node != null) {
                for (String name : sequence.getAttributeNames()) {
                    node.setAttribute(name, sequence.getAttribute(name));
                }
            }
        }
        String outgroup = treeOptions.getOutgroup();
        // The outgroup is applied only for unrooted methods, so rooted methods keep their own
        // root. If no taxon has the outgroup name, the tree is left as it is.
        if (outgroup != null && !TreeBuilderFactory.isRootedMethod(method)) {
            for (Sequence sequence : sequences) {
                if (sequence.getTaxon().getName().equals(outgroup)) {
                    // Replaces the tree with a rooted copy whose root is placed at the outgroup's
                    // node; the loop stops at the first matching name.
                    tree = new MutableRootedTree(tree, tree.getNode(sequence.getTaxon()));
                    break;
                }
            }
        }
        // Stored with the tree so that the Distances viewer can show the matrix later without
        // recomputing it.
        tree.setAttribute("&DistanceMatrix", result.distance);

        // For example, taxa A, B and C give the description "tree of 3 sequences: A B C".
        StringBuilder description = new StringBuilder("tree of " + sequences.size() + " sequences:");
        for (Sequence sequence : sequences) {
            description.append(" ").append(sequence.getTaxon().getName());
        }
        return new TreeBuilderDocument(tree, description.toString(), new Date(), options);
    }
}

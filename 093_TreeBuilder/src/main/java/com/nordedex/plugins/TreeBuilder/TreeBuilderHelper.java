/*
 * Builds one phylogenetic tree document from the selected sequence documents. createOptions first
 * checks the selection's size and asks for confirmation at 10,000 sequences or more. It then
 * builds an options tree with two children, "alignment" and "treeBuilding". buildTreeDocuments
 * later reads those same child keys back: it resolves duplicate names, deduplicates the sequences,
 * aligns each pair, builds the tree, copies sequence attributes onto the nodes and roots the tree
 * on the chosen outgroup.
 */
package com.nordedex.plugins.TreeBuilder;

import com.nordedex.geneious.common.GeneiousAlignmentOptions;
import com.nordedex.geneious.common.privateapi.p;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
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
import jebl.evolution.align.scores.Scores;
import jebl.evolution.distances.CannotBuildDistanceMatrixException;
import jebl.evolution.graphs.Node;
import jebl.evolution.sequences.Sequence;
import jebl.evolution.taxa.Taxon;
import jebl.evolution.trees.MutableRootedTree;
import jebl.evolution.trees.Tree;
import jebl.evolution.trees.TreeBuilderFactory;
import jebl.util.ProgressListener;

class TreeBuilderHelper {
    /**
     * Throws DocumentOperationException.Canceled when the user declines the large-selection
     * dialog. It also throws when fewer than 3 distinct sequences remain. For example, 3 documents
     * of which two are identical leave 2 unique sequences, so it fails.
     */
    static Options createOptions(SequenceDocument.Alphabet alphabet, AnnotatedPluginDocument... selectedDocuments) throws DocumentOperationException {
        Options options = new Options(TreeBuilderPlugin.class);

        long sequenceCount = SequenceUtilities.getNumberOfSequences(Arrays.asList(selectedDocuments), alphabet);
        if(sequenceCount >= 10000 && !Dialogs.showOkCancelDialog(String.format("%,d sequences are selected. The tree builder is not designed for this many sequences. <br><br><b>Geneious is likely to become unresponsive if you continue.</b><br><br>Are you sure you want to continue?", sequenceCount), "Too many sequences", null)) {
            throw new DocumentOperationException.Canceled();
        }
        List<? extends SequenceDocument> uniqueSequencesList = SequenceUtilities.getSequences(selectedDocuments, alphabet, ProgressListener.EMPTY);
        // The uniqueness check is skipped for an empty selection and for lists of 10,000 or more
        // sequences. This avoids converting and hashing every sequence when the selection is that
        // large.
        if(selectedDocuments.length > 0 && uniqueSequencesList.size() < 10000) {
            if(uniqueSequences(uniqueSequencesList).size() < 3) {
                throw new DocumentOperationException("Tree building requires at least 3 unique sequences. Some of the selected sequences are the same.");
            }
        }
        String pairwiseTitle = "Pairwise alignment options for building distance matrix";
        GeneiousAlignmentOptions pairwiseOptions = new GeneiousAlignmentOptions(alphabet, true, pairwiseTitle, false, false, false);
        pairwiseOptions.addLabel("<html><span style=\"color:"+ GuiUtilities.getColorAsHtml(UI.General.getTextSecondaryColor())+"; font-size: 90%;\">" +
                "Distances will be obtained from pairwise alignments of all sequence pairs.<br>" +
                "This is more accurate but slower than building a tree from a multiple alignment.<br>" +
                "</span></html>", true, true);
        // The child keys "alignment" and "treeBuilding" must match the lookups in runTreeBuilding
        // and the "treeBuilding.outgroup" path read in rootTree.
        options.addChildOptions("alignment", pairwiseTitle, "", pairwiseOptions);
        options.addChildOptions("treeBuilding", "Tree Builder Options", "", new TreeBuilderOptions(alphabet, uniqueSequencesList, false, null));
        return options;
    }

    /**
     * Returns a single-element list, or null when tree building was cancelled.
     */
    static List<AnnotatedPluginDocument> buildTreeDocuments(SequenceDocument.Alphabet alphabet, AnnotatedPluginDocument[] selectedDocuments,
                                                            ProgressListener progress, Options options) throws DocumentOperationException {
        // Name conflicts are resolved or rejected before the sequences are read and aligned. A
        // refused rename therefore stops the operation before any alignment work starts.
        checkDuplicateNames(alphabet, selectedDocuments);
        List<Sequence> uniqueSequencesList = uniqueSequences(SequenceUtilities.getSequences(selectedDocuments, alphabet, ProgressListener.EMPTY));
        PluginDocument document = buildTreeDocument(alphabet, uniqueSequencesList, progress, options);
        //if the user cancelled tree building the document is null and we return null
        return document == null ? null : Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(document));
    }

    /**
     * Converts the distance-matrix failure into a DocumentOperationException, keeping its message
     * and cause.
     */
    private static PluginDocument buildTreeDocument(SequenceDocument.Alphabet alphabet, List<Sequence> sequences, ProgressListener progress,
                                                    Options options) throws DocumentOperationException {
        try {
            return runTreeBuilding(alphabet, options, progress, sequences);
        } catch (CannotBuildDistanceMatrixException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }

    }

    /**
     * Deduplicates in first-seen order, using Sequence equality through a LinkedHashSet. An
     * OutOfMemoryError during conversion is rethrown as a DocumentOperationException.
     */
    private static List<Sequence> uniqueSequences(
            List<? extends SequenceDocument> selectedDocuments) throws DocumentOperationException {
        try {
            Set<Sequence> uniqueSequences = new LinkedHashSet<Sequence>();  // Keep order
            for (SequenceDocument selectedDoc : selectedDocuments) {
                // Gaps are stripped before conversion, so the comparison and later pairwise
                // alignment see only ungapped residues.
                if(selectedDoc.getCharSequence().contains('-')) {
                    selectedDoc = SequenceExtractionUtilities.removeGaps(selectedDoc);
                }
                Sequence jeblSeq = SequenceUtilities.asJeblSequence(selectedDoc);
                uniqueSequences.add(jeblSeq);
            }
            return new ArrayList<Sequence>(uniqueSequences);
        } catch (OutOfMemoryError e) {
            throw new DocumentOperationException(e);
        }
    }

    /**
     * Returns quietly when no names repeat. Otherwise it renames the duplicates or throws an
     * exception that lists the clashing names.
     */
    private static void checkDuplicateNames(SequenceDocument.Alphabet alphabet, AnnotatedPluginDocument[] selectedDocuments) throws DocumentOperationException {
        DuplicateNameChecker dnc = new DuplicateNameChecker(selectedDocuments, alphabet);
        if(!dnc.hasDuplicates()) {
            return;
        }
        //the operation exception will include the list of duplicate names.
        DocumentOperationException dde = new DocumentOperationException("Operation cannot be performed because some of the selected " +
        		"sequences have identical names (" + StringUtilities.humanJoin(dnc.getDuplicateNames()) + "). " +
        		"Please rename the sequence(s) and try again.");
        // When renaming is impossible, the operation fails without asking the user.
        if(dnc.cannotRename()) {
            throw dde;
        }

        // When this check is true, duplicates are renamed without showing the confirmation dialog.
        if(p.m()) {
            dnc.renameDuplicates();
            return;
        }
        // If the user declines the rename, the same prepared exception is thrown.
        if(confirmRenameDuplicates()) {
            dnc.renameDuplicates();
        }else {
            throw dde;
        }
    }

    private static boolean confirmRenameDuplicates() {
        return Dialogs.showYesNoDialog("Some of these sequences have identical names. In order to perform this operation, there must be no duplicate names." +
                " Do you wish rename the original sequences to contain no duplicates?",
                "Duplicate Names Encountered", null, Dialogs.DialogIcon.QUESTION);
    }

    /**
     * Reads both option children by key and casts them to their concrete types. It aligns every
     * pair with an affine-gap Needleman–Wunsch aligner to get distances, then builds the tree with
     * the selected method. Returns null if the tree comes back null.
     */
    private static PluginDocument runTreeBuilding(SequenceDocument.Alphabet alphabet, Options options, ProgressListener progress, List<Sequence> sequenceList) throws CannotBuildDistanceMatrixException {
        Options subOptions = options.getChildOptions().get("alignment");
        GeneiousAlignmentOptions alignmentOptions = (GeneiousAlignmentOptions)subOptions;
        Scores scores = alignmentOptions.a(alphabet);
        Boolean doAlignViaTranslation = alignmentOptions.d();

        TreeBuilderOptions treeOptions = (TreeBuilderOptions)options.getChildOptions().get("treeBuilding");

        NeedlemanWunschLinearSpaceAffine alignmentTreeBuilder = new NeedlemanWunschLinearSpaceAffine(scores, (float)alignmentOptions.b(), (float)alignmentOptions.c(), doAlignViaTranslation);

        TreeBuilderFactory.Method method = AbstractTreeBuildOperation.getTreeBuildMethod(options);

        // The result carries both the tree and the distance matrix. The matrix is attached to the
        // final tree as an attribute.
        AlignmentTreeBuilderFactory.Result treeAndDistance = AlignmentTreeBuilderFactory.build(sequenceList, method, alignmentTreeBuilder, progress, treeOptions.getDistanceModel());
        Tree tree = treeAndDistance.tree;
        if (tree == null) {
            // The progress listener probably cancelled it.
            return null;
        }

        // Attributes are copied before rooting, so the nodes that receive them are those of the
        // unrooted tree.
        copySequenceAttributes(sequenceList, tree);

        tree = rootTree(options, sequenceList, method, treeAndDistance, tree);
        // The attribute is set after rooting, so it lands on the tree that is actually stored in
        // the document.
        tree.setAttribute("&DistanceMatrix", treeAndDistance.distance);
        return new TreeBuilderDocument(tree, describeSequences(sequenceList).toString(), new Date(), options);
    }

    /**
     * Produces text such as "tree of 3 sequences: A B C", which becomes the document's
     * description.
     */
    private static StringBuilder describeSequences(List<Sequence> sequenceList) {
        StringBuilder seqsDesc = new StringBuilder("tree of "+sequenceList.size()+" sequences:");
        for (Sequence sequence : sequenceList) {
            seqsDesc.append(" ").append(sequence.getTaxon().getName());
        }
        return seqsDesc;
    }

    /**
     * Returns the tree unchanged when no outgroup name matches a sequence, or when the method
     * already yields a rooted tree. Otherwise it returns a new MutableRootedTree rooted at the
     * outgroup's node.
     */
    private static Tree rootTree(Options options, List<Sequence> sequenceList, TreeBuilderFactory.Method method, AlignmentTreeBuilderFactory.Result treeAndDistance, Tree tree) {
        int outgroupIndex = findOutgroupIndex(sequenceList, options.getValueAsString("treeBuilding.outgroup"));
        if(outgroupIndex >= 0 && !TreeBuilderFactory.isRootedMethod(method)) { //if a tree (such as UPGMA) is already rooted we don't root it based on chosen outgroup
            Taxon outGroup = sequenceList.get(outgroupIndex).getTaxon();
            // Here tree still equals treeAndDistance.tree, so the node looked up belongs to the
            // tree being rerooted.
            tree = new MutableRootedTree(tree, treeAndDistance.tree.getNode(outGroup));
        }
        return tree;
    }

    /**
     * Sequences whose taxon has no node in the tree are skipped. Existing node attributes with the
     * same name are overwritten.
     */
    private static void copySequenceAttributes(List<Sequence> sequenceList, Tree tree) {
        for (Sequence sequence : sequenceList) {
            Node node = tree.getNode(sequence.getTaxon());
            if(node != null) {
                for (String aName : sequence.getAttributeNames()) {
                    node.setAttribute(aName, sequence.getAttribute(aName));
                }
            }
        }
    }

    /**
     * Returns -1 for a null name or when nothing matches. The loop does not stop at the first
     * match, so the last sequence with that taxon name wins. For example, the list [A, B, A] with
     * the name "A" gives index 2.
     */
    private static int findOutgroupIndex(List<Sequence> sequenceList, String groupName) {
        int outgroupIndex = -1;
        if(groupName != null) {
            List<Sequence> sequences = sequenceList;
            int i = 0;
            for (Sequence sequence : sequences) {
                if(sequence.getTaxon().getName().equals(groupName)) {
                    outgroupIndex = i;
                }
                i++;
            }
        }
        return outgroupIndex;
    }
}

/*
 * Turns the user's selected sequence documents into a single tree document. buildOptions checks
 * the selection and builds an Options object with two child option sets, keyed "alignment" and
 * "treeBuilding". buildTreeDocuments later reads those same keys back by casting, so it needs an
 * Options made by buildOptions. On the build path, duplicate names are resolved first and gaps are
 * stripped. The sequences are then deduplicated and aligned pairwise with an affine
 * Needleman-Wunsch aligner to build the tree. Sequence attributes are copied onto the tree's
 * nodes, the tree is optionally rerooted on an outgroup, and the distance matrix is stored on it.
 */
package com.nordedex.plugins.TreeBuilder;

import com.nordedex.geneious.common.GeneiousAlignmentOptions;
import com.nordedex.geneious.common.privateapi.PrivateUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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

class TreeBuilderUtils {
    /**
     * Fails when fewer than 3 distinct sequences remain after gap removal. Very large selections
     * need the user's OK first, and cancelling throws DocumentOperationException.Canceled.
     */
    static Options buildOptions(SequenceDocument.Alphabet alphabet, AnnotatedPluginDocument... docs) throws DocumentOperationException {
        Options options = new Options(TreeBuilderPlugin.class);

        long numberOfSequences = SequenceUtilities.getNumberOfSequences(Arrays.asList(docs), alphabet);

        // The bound is exclusive: 100,000 sequences go ahead without a prompt, while 100,001
        // brings up the dialog.
        if (numberOfSequences > 100000) {
            String message = String.format("%,d sequences are selected. The tree builder is not designed for this many sequences. <br><br><b>Geneious is likely to become unresponsive if you continue.</b>" +
                    "<br><br>Are you sure you want to continue?", numberOfSequences);
            boolean choice = Dialogs.showOkCancelDialog(message, "Too many sequences", null);
            if (!choice) {
                throw new DocumentOperationException.Canceled();
            }
        }

        List<SequenceDocument> sequences = SequenceUtilities.getSequences(docs, alphabet, ProgressListener.EMPTY);
        // Uniqueness is decided by equality of the jebl Sequence objects, and only after gaps are
        // removed. So a selection of five documents may still fail the check below.
        List<Sequence> uniqueSequences = toUniqueJeblSequences(sequences);

        if (uniqueSequences.size()<3){
            String message = "Tree building requires at least 3 unique sequences. Some of the selected sequences are the same.";
            throw new DocumentOperationException(message);
        }

        options.addChildOptions("alignment", "Tree Alignment Options", "", new GeneiousAlignmentOptions(alphabet, true, "Tree Alignment Options", false, false, false));
        // The tree builder options get the full sequence list, duplicates included, not the
        // deduplicated list.
        options.addChildOptions("treeBuilding", "Tree Builder Options", "", new TreeBuilderOptions(sequences, false, null));
        return options;
    }

    /**
     * Returns null instead of a list when no tree document was built. Otherwise it returns a
     * one-element list.
     */
    static List<AnnotatedPluginDocument> buildTreeDocuments(SequenceDocument.Alphabet alphabet, AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // Runs before the sequences are read, so that any renaming of duplicate names is reflected
        // in the taxon names of the tree.
        checkUniqueNames(alphabet, annotatedDocuments);
        List<SequenceDocument> sequences = SequenceUtilities.getSequences(annotatedDocuments, alphabet, ProgressListener.EMPTY);
        List<Sequence> uniqueJeblSequences = toUniqueJeblSequences(sequences);

        PluginDocument pluginDocument = buildTreeDocumentChecked(uniqueJeblSequences, progressListener, options);

        return pluginDocument == null ? null : Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(pluginDocument));
    }

    /**
     * Wraps the checked distance-matrix failure in a DocumentOperationException. The message is
     * kept and the original exception is attached as the cause.
     */
    private static PluginDocument buildTreeDocumentChecked(List<Sequence> seqs, ProgressListener progressListener, Options options) throws DocumentOperationException {
        try {
            return buildTreeDocument(options, progressListener, seqs);
        } catch (CannotBuildDistanceMatrixException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }

    /**
     * Keeps the first occurrence of each distinct sequence, in input order. Gaps are removed only
     * from sequences whose characters contain '-'; the others are converted as they are.
     */
    private static List<Sequence> toUniqueJeblSequences(List<SequenceDocument> sequences) {
        Set<Sequence> uniqueList = new LinkedHashSet<Sequence>();
        for (SequenceDocument sequence : sequences) {
            if (sequence.getCharSequence().contains('-')) {
                sequence = SequenceExtractionUtilities.removeGaps(sequence);
            }
            Sequence jsequence = SequenceUtilities.asJeblSequence(sequence);
            uniqueList.add(jsequence);
        }
        return new ArrayList<Sequence>(uniqueList);
    }

    /**
     * Returns at once when no names clash.
     */
    private static void checkUniqueNames(SequenceDocument.Alphabet alphabet, AnnotatedPluginDocument[] originalDocuments) throws DocumentOperationException {
        DuplicateNameChecker duplicateNameChecker = new DuplicateNameChecker(originalDocuments, alphabet);
        if(!duplicateNameChecker.hasDuplicates()) {
            return;
        }
        //this is used to throw when we are not allowed to rename the sequences.
        final DocumentOperationException onException = new DocumentOperationException("Operation cannot be performed because some of the selected sequences have identical names (" + StringUtilities.humanJoin(duplicateNameChecker.getDuplicateNames()) + ")." +
                " Please rename the sequence(s) and try again.");
        // In non-interactive mode the dialog and the unrenamable check are skipped, and the
        // duplicates are renamed directly. Interactively, it throws if some duplicates cannot be
        // renamed or the user answers no.
        if (!PrivateUtilities.isNonInteractive()) {
            if (duplicateNameChecker.hasUnrenamableDuplicates() || !confirmRenameDuplicates()) {
                throw onException;
            }
        }
        duplicateNameChecker.renameDuplicates();
    }

    private static boolean confirmRenameDuplicates() {
        return Dialogs.showYesNoDialog("Some of these sequences have identical names. In order to perform this operation, there must be no duplicate names. Do you wish rename the original sequences to contain no duplicates?", "Duplicate Names Encountered", null, Dialogs.DialogIcon.QUESTION);
    }

    /**
     * The child option keys and their types must match those set up in buildOptions, otherwise the
     * casts below fail with ClassCastException.
     */
    private static PluginDocument buildTreeDocument(Options treeOptions, ProgressListener progress, List<Sequence> seqs) throws CannotBuildDistanceMatrixException {
        Options alignmentOptions = (Options)treeOptions.getChildOptions().get("alignment");
        GeneiousAlignmentOptions options = (GeneiousAlignmentOptions)alignmentOptions;
        Scores scores = options.getScores();
        Boolean freeEndGaps = options.getEndGapsFree();
        final Options buildOptions = (Options) treeOptions.getChildOptions().get("treeBuilding");
        TreeBuilderOptions o = (TreeBuilderOptions)buildOptions;

        // Gap penalties are narrowed to float for the aligner. End gaps are free or not according
        // to the alignment options.
        NeedlemanWunschLinearSpaceAffine nwAffine = new NeedlemanWunschLinearSpaceAffine(scores, (float)options.getGapOpenPenalty(), (float)options.getGapExtensionPenalty(), freeEndGaps);

        TreeBuilderFactory.Method buildMethod = AbstractTreeBuildOperation.findBuildMethod(treeOptions);

        AlignmentTreeBuilderFactory.Result result = AlignmentTreeBuilderFactory.build(seqs, buildMethod, nwAffine, progress, o.getDistanceModel());

        Tree tree = result.tree;
        // Attributes go onto the nodes of the unrooted result before any rerooting.
        copySequenceAttributes(seqs, tree);

        tree = rerootTree(treeOptions, seqs, buildMethod, result, tree);

        // Set on the tree that is returned, whether rerooted or not, so the document always
        // carries the pairwise distances.
        tree.setAttribute("&DistanceMatrix", result.distance);

        return new TreeBuilderDocument(tree, describeSequences(seqs).toString(), treeOptions);
    }

    private static StringBuilder describeSequences(List<Sequence> seqs) {
        // For taxa named a, b and c this produces "tree of 3 sequences: a b c".
        StringBuilder builder = new StringBuilder("tree of " + seqs.size() + " sequences:");
        for(Sequence s : seqs) {
            builder.append(" ").append(s.getTaxon().getName());
        }
        return builder;
    }

    /**
     * Reroots only when the outgroup option names a taxon present in seqs and the chosen method
     * does not already produce a rooted tree. Otherwise the input tree comes back unchanged.
     */
    private static Tree rerootTree(Options treeOptions, List<Sequence> seqs, TreeBuilderFactory.Method buildMethod, AlignmentTreeBuilderFactory.Result result, Tree tree) {
        int outgroupNumber = indexOfTaxon(seqs, treeOptions.getValueAsString("treeBuilding.outgroup"));
        if(outgroupNumber >= 0 && ( !TreeBuilderFactory.isRootedMethod(buildMethod))) {
            Taxon outgroupTaxon = seqs.get(outgroupNumber).getTaxon();
            // The outgroup node is looked up in result.tree, which is the same tree object passed
            // in as tree by buildTreeDocument.
            return new MutableRootedTree(tree, result.tree.getNode(outgroupTaxon));
        }
        return tree;
    }

    /**
     * Taxa without a matching node in the tree are skipped. Attributes with the same key on a node
     * are overwritten by the sequence's values.
     */
    private static void copySequenceAttributes(List<Sequence> seqs, Tree tree) {
        for(Sequence s : seqs) {
            Node node = tree.getNode(s.getTaxon());
            if(node != null) {
                for(String k : s.getAttributeNames()) {
                    node.setAttribute(k, s.getAttribute(k));
                }
            }
        }
    }

    /**
     * Returns the index of the last sequence whose taxon name equals taxonName, or -1 when the
     * name is null or no sequence has it. For names a, b, a and target a, the result is 2.
     */
    private static int indexOfTaxon(List<Sequence> seqs, String taxonName) {
        int number = -1;
        if (taxonName != null) {
            int i = 0;
            for (Sequence seq : seqs) {
                if (seq.getTaxon().getName().equals(taxonName)) {
                    number = i;
                }
                ++i;
            }
        }
        return number;
    }

}

/*
 * Builds phylogenetic trees from sequences for one alphabet, with a flag that changes the action's
 * name and workflow availability. When the selection is a single alignment, performOperation turns
 * it into a jebl alignment and reads the "treeBuilding" child options. It then either builds one
 * tree, or builds one tree per resampled alignment (bootstrap or jackknife, driven by a seeded
 * Random) and summarises those trees by greedy consensus or most probable topologies. The result
 * is wrapped in a DefaultPhylogenyDocument that references the source alignment. Any other
 * selection goes to TreeBuilderHelper for both options and building. An outgroup named in the
 * options is looked up among the alignment's taxa and used to reroot every built tree.
 */
package com.nordedex.plugins.TreeBuilder;

import com.nordedex.geneious.common.m;
import com.nordedex.geneious.plugins.alignment.AlignmentUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.types.SameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultPhylogenyDocument;
import com.nordedex.geneious.publicapi.implementations.NexusDocumentImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import jebl.evolution.align.AlignmentTreeBuilderFactory;
import jebl.evolution.alignments.Alignment;
import jebl.evolution.alignments.BootstrappedAlignment;
import jebl.evolution.alignments.JackknifedAlignment;
import jebl.evolution.io.ImportException;
import jebl.evolution.sequences.Sequence;
import jebl.evolution.taxa.Taxon;
import jebl.evolution.trees.ConsensusTreeBuilder;
import jebl.evolution.trees.MostProbableTopology;
import jebl.evolution.trees.MutableRootedTree;
import jebl.evolution.trees.Tree;
import jebl.evolution.trees.TreeBuilderFactory;
import jebl.util.ProgressListener;

/**
 * Builds trees from sequences.
 *
 */
class TreeBuildOperation extends AbstractTreeBuildOperation {
    /**
     * Sequence type served by this instance; it is passed to the selection signatures, the unique
     * id, the alignment options and TreeBuilderHelper for other selections.
     */
    private final SequenceDocument.Alphabet alphabet;
    /**
     * When true, the action name carries the alphabet label and the action is not offered to
     * workflows.
     */
    private final boolean matchOtherSequenceType;

    TreeBuildOperation(SequenceDocument.Alphabet alphabet, boolean matchIfAlsoMatchesForOtherSequenceType) {
        this.alphabet = alphabet;
        this.matchOtherSequenceType = matchIfAlsoMatchesForOtherSequenceType;
    }

    public String getUniqueId() {
        return AlignmentUtilities.b("Build_Tree_From_Alignment", alphabet, matchOtherSequenceType);
    }

    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions(buildActionName(), "Build tree from the selected sequences or sequence alignment", StandardIcons.tree.getIcons(), GeneiousActionOptions.Category.TreeBuilding).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, .37).setInPopupMenu(true).setInMainToolbar(true)
                .setAvailableToWorkflows(!matchOtherSequenceType);
    }

    /**
     * Example: NUCLEOTIDE with the flag set gives "Geneious Nucleotide Tree Builder"; with the
     * flag clear the label is dropped, giving "Geneious Tree Builder".
     */
    private String buildActionName() {
        return "Geneious" + (matchOtherSequenceType ? " " + alphabetLabel(alphabet) : "") + " Tree Builder";
    }

    /**
     * Any alphabet other than NUCLEOTIDE, null included, is labelled Protein.
     */
    private static String alphabetLabel(SequenceDocument.Alphabet alphabet) {
        return alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? "Nucleotide" : "Protein";
    }

    public String getHelp() {
        return "To build a tree, select an alignment of 3 or more sequences";
    }

    /**
     * The count 3 is the same minimum that the help text states and buildTreeFromAlignment checks
     * again.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return AlignmentUtilities.a(alphabet, matchOtherSequenceType, 3);
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] docList, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // Only a lone alignment takes the path in this class; several documents or a non-alignment
        // go to TreeBuilderHelper.
        if(docList.length == 1 && DocumentType.isAlignment(docList[0])) {
            progressListener.setIndeterminateProgress();
            progressListener.setMessage("Preparing Data");
            AnnotatedPluginDocument annotatedAlignment = docList[0];
            AnnotatedPluginDocument tree = buildTreeFromAlignment((SequenceAlignmentDocument)annotatedAlignment.getDocument(), annotatedAlignment, progressListener, options);
            // A new document is returned as the single result. Null, as on cancellation, yields no
            // result. If the returned document is the alignment itself, it is saved in place and
            // no new document is returned.
            if(tree != null && tree != annotatedAlignment) {
                return Collections.singletonList(tree);
            }
            else if(tree != null) {
                annotatedAlignment.saveDocument();
            }
            return null;
        } else {
            return TreeBuilderHelper.buildTreeDocuments(alphabet, docList, progressListener, options);
        }
    }

    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // Uses the same test as performOperation, so the options shown match the path that will
        // run.
        if(documents.length == 1 && DocumentType.isAlignment(documents[0])) {
            PluginDocument document = documents[0].getDocument();
            Options options = new Options(TreeBuilderPlugin.class);
            // The child name "treeBuilding" is the key runTreeBuild uses to fetch these options,
            // and the prefix of value paths such as "treeBuilding.numberOfSamples".
            options.addChildOptions(
                "treeBuilding", "", "", new TreeBuilderOptions(alphabet, getAlignmentSequences(document), true, getTreeNames(document))
            );
            return options;
        }
        return TreeBuilderHelper.createOptions(alphabet, documents);
    }

    public Options getGeneralOptions() throws DocumentOperationException {
        // With no documents the single-alignment test fails, so general options come from
        // TreeBuilderHelper for an empty selection.
        return getOptions();
    }

    @Override
    public boolean loadDocumentsBeforeShowingOptions() {
        // Documents must be loaded because getOptions reads the alignment's sequences and trees.
        return true;
    }

    /**
     * Returns null for a non-alignment; that null is passed straight to the options constructor.
     */
    private static List<SequenceDocument> getAlignmentSequences(PluginDocument pluginDocument) {
        if (DocumentType.isAlignment(pluginDocument)) {
            return  ((SequenceAlignmentDocument)pluginDocument).getSequences();
        }
        return null;
    }

    /**
     * Returns null unless the document holds two or more trees; names are read from each tree's
     * "name" attribute and may themselves be null.
     */
    private static List<String> getTreeNames(PluginDocument document) {
        if(document instanceof SameTaxaTreesDocument) {
            SameTaxaTreesDocument treesDocument = (SameTaxaTreesDocument)document;
            List<Tree> trees = treesDocument.getTrees();
            if(trees.size() <= 1) {
                return null;
            }
            List<String> names = new ArrayList<String>(trees.size());
            for(Tree tree : trees) {
                names.add((String)tree.getAttribute("name"));
            }
            return names;
        }
        return null;
    }

    private static AnnotatedPluginDocument buildTreeFromAlignment(SequenceAlignmentDocument alignment, AnnotatedPluginDocument doc, ProgressListener progress, Options options) throws DocumentOperationException {
        if(!m.a(Collections.singletonList(doc), false, null).isEmpty()) {
            doc.saveDocument();
        }

        Alignment jeblAlignment = alignment.asJeblAlignmentIfMemoryAllows(true);
        // The minimum is checked on the converted jebl alignment before any build work starts.
        if(jeblAlignment.getSequences().size() < 3) {
            throw new DocumentOperationException("Tree cannot be built because selected alignment doesn't contain at least 3 sequences");
        }
        try {
            PluginDocument tree = runTreeBuild(doc, progress, options, jeblAlignment);
            // A cancelled build yields null, which performOperation treats as no result.
            if(progress.isCanceled()) {
                return null;
            }
            if(tree instanceof DefaultAlignmentDocument) {
                AlignmentUtilities.a(alignment, (DefaultAlignmentDocument)tree);
            }
            AnnotatedPluginDocument annotatedTree = DocumentUtilities.createAnnotatedPluginDocument(tree);
            return annotatedTree;
        }
        catch (IllegalArgumentException e) {
            // Argument errors raised during building are rewrapped so their message reaches the
            // user as an operation error.
            throw new DocumentOperationException(e.getMessage());
        }
    }

    /**
     * Linear scan with an exact name match; a null name or no match gives null, which means no
     * rerooting downstream.
     */
    private static Taxon findTaxon(Alignment alignment, String name) {
        if(name != null) {
            for(Sequence sequence : alignment.getSequenceList()) {
                if(sequence.getTaxon().getName().equals(name)) {
                    return sequence.getTaxon();
                }
            }
        }
        return null;
    }

    private static PluginDocument runTreeBuild(AnnotatedPluginDocument doc, ProgressListener progress, Options options, Alignment alignment) throws DocumentOperationException {
        TreeBuilderOptions buildOptions = (TreeBuilderOptions) options.getChildOptions().get("treeBuilding");
        TreeBuilderFactory.DistanceModel distanceModel = buildOptions.getDistanceModel();
        TreeBuilderFactory.Method buildMethod = methodFromOptions(options);
        String outgroupName = buildOptions.getOutgroup();
        Taxon outgroup = findTaxon(alignment, outgroupName);
        // False builds one tree from the full alignment; true builds resampled trees and
        // summarises them.
        boolean treeResample = buildOptions.getResampleTree();
        if (!treeResample){
            return buildSingleTree(doc, progress, alignment, distanceModel, buildMethod, outgroup);

        }
        else {
            // Trees count as rooted if the method roots them or an outgroup name was given, even a
            // name that matched no taxon.
            boolean rootedTrees = TreeBuilderFactory.isRootedMethod(buildMethod) || outgroupName != null;
            return buildConsensusTrees(doc, progress, alignment, distanceModel, buildMethod, buildOptions, outgroup, rootedTrees, options);
        }
    }

    private static PluginDocument buildConsensusTrees(AnnotatedPluginDocument doc, ProgressListener progress, Alignment alignment, TreeBuilderFactory.DistanceModel distanceModel, TreeBuilderFactory.Method buildMethod, TreeBuilderOptions buildOptions, Taxon outgroup, boolean rootedTrees, Options options) throws DocumentOperationException {
        // With three or fewer taxa only a rooted method is allowed, since an unrooted consensus is
        // refused.
        if(alignment.getTaxa().size() <= 3 && !TreeBuilderFactory.isRootedMethod(buildMethod)) {
            throw new DocumentOperationException("Cannot build unrooted consensus tree for 3 sequences.\nPlease select an alignment with 4 or more sequences.");
        }
        progress.setMessage("generating sample trees");
        progress.setProgress(0.01);

        progress.setMessage("building consensus tree");
        Tree[] trees = generateSampleTrees(progress, alignment, distanceModel, buildMethod, buildOptions, outgroup);
        // Null means cancellation during sampling; buildTreeFromAlignment then sees isCanceled and
        // returns null.
        if(trees == null) {
            return null;
        }

        List<Tree> tree = assembleTrees(progress, buildOptions, outgroup, rootedTrees, options, trees);


        // The true flag makes the file name and description say "consensus tree".
        return createPhylogenyDocument(doc, alignment, buildMethod, tree, true);
    }

    private static List<Tree> assembleTrees(ProgressListener progress, TreeBuilderOptions buildOptions, Taxon outgroup, boolean rootedTrees, Options options, Tree[] trees) {
        // Copied into an ArrayList because the summary may be an immutable singleton or empty list
        // and raw trees may be appended.
        List<Tree> tree = new ArrayList<Tree>(consensusOrTopologyTrees(progress, buildOptions, outgroup, rootedTrees, trees));
        boolean saveRawTrees = buildOptions.getSaveRawTrees();
        if(saveRawTrees) {
            if(!rootedTrees && outgroup != null) {
                int sampleCount = Integer.parseInt(options.getValueAsString("treeBuilding.numberOfSamples"));
                for(int i=0; i< sampleCount; i++) {
                    tree.add(new MutableRootedTree(trees[i], trees[i].getNode(outgroup)));
                }
            }
            // Summary trees come first, followed by the samples in build order, so a null
            // consensus leaves only the samples.
            tree.addAll(Arrays.asList(trees));
        }
        return tree;
    }

    /**
     * @return null if cancelled
     */
    private static Tree[] generateSampleTrees(ProgressListener progress, Alignment alignment, TreeBuilderFactory.DistanceModel distanceModel, TreeBuilderFactory.Method buildMethod, TreeBuilderOptions buildOptions, Taxon outgroup) {
        // Per-sample builds get a listener that forwards only cancellation, so their own progress
        // never overwrites the overall sampling progress.
        ProgressListener sampleProgress = cancelOnlyListener(progress);
        final int sampleCount = buildOptions.getNumberOfSamples();
        Tree[] trees = new Tree[sampleCount];
        // Seeding from the options makes the resampled alignments, and so the sample trees, repeat
        // for the same input and settings.
        Random rnd = new Random(buildOptions.getRandomSeed());
        for(int i=0; i<sampleCount; i++) {
            // Each sample draws from the same Random, so sample i depends on every draw before it.
            Alignment resampledAlignment = resampleAlignment(alignment, buildOptions, rnd);
            AlignmentTreeBuilderFactory.Result result = AlignmentTreeBuilderFactory.build(resampledAlignment, buildMethod, distanceModel, sampleProgress, true);
            if(progress.isCanceled()) {
                return null;
            }
            trees[i] = result.tree;
            if(outgroup != null) {
                // The sample is rerooted at the outgroup's node before it is named and stored.
                trees[i] = new MutableRootedTree(trees[i], trees[i].getNode(outgroup));
            }
            // Samples are named sample_tree_0 up to sample_tree_(n-1).
            trees[i].setAttribute("name", "sample_tree_" + i);
            // Progress runs from 0.01 to 0.96: with 100 samples it is 0.0195 after the first and
            // 0.96 after the last. A true return is treated as cancellation and ends sampling with
            // null.
            if(progress.setProgress((i+1) * .95 / sampleCount + .01)) {
                return null;
            }
        }
        return trees;
    }

    private static ProgressListener cancelOnlyListener(final ProgressListener progress) {
        return new ProgressListener() {
            protected void _setProgress(double fractionCompleted) {
            }

            protected void _setIndeterminateProgress() {
            }

            protected void _setMessage(String message) {
            }

            @Override
            public boolean isCanceled() {
                return progress.isCanceled();
            }
        };
    }

    private static List<Tree> consensusOrTopologyTrees(ProgressListener progress, TreeBuilderOptions buildOptions, Taxon outgroup, boolean rootedTrees, Tree[] trees) {
        List<Tree> tree;
        if(buildOptions.isTopologySummaryMethod()) {
            double supportThreshold = buildOptions.getTopologyThreshold();
            // The topology method can return several trees; the percent threshold becomes a
            // fraction, e.g. 95 gives 0.95.
            MostProbableTopology mostProbableTopology = new MostProbableTopology(Arrays.asList(trees));
            tree = mostProbableTopology.get(0, supportThreshold / 100.0);
            normaliseTrees(tree);
        }
        else {
            TreeBuilderFactory.ConsensusMethod consensusMethod = TreeBuilderFactory.ConsensusMethod.GREEDY;

            // Example: a support threshold of 50 becomes 0.5 for the greedy consensus builder.
            double supportThreshold = buildOptions.getSupportThreshold();

            ConsensusTreeBuilder builder = createConsensusBuilder(rootedTrees, outgroup, trees, supportThreshold / 100.0, consensusMethod);
            // Progress is set to complete before the consensus is resolved, so the listener shows
            // nothing further for this step.
            progress.setProgress(1);
            Tree consensusTree = resolveConsensusTree(builder);
            // A null consensus gives an empty summary list rather than a list holding null.
            if(consensusTree == null) {
                return Collections.emptyList();
            }
            tree = Collections.singletonList(consensusTree);
        }
        return tree;
    }

    private static Alignment resampleAlignment(Alignment alignment, TreeBuilderOptions buildOptions, Random rnd) {
        if(buildOptions.isBootstrapResampling()) {
            // Bootstrap draws the resampled alignment from rnd; otherwise a jackknife with
            // fraction 0.5 is used, also driven by rnd.
            return new BootstrappedAlignment(alignment, rnd);
        }
        else {
            return new JackknifedAlignment(alignment, .5, rnd);
        }
    }

    /**
     * Example: an alignment named "myAlign" built as consensus gives the file name "myAlign
     * consensus tree" and the description "<method name> consensus tree myAlign". Without a name,
     * the file name stays null and the description uses the alignment's description field.
     */
    private static PluginDocument createPhylogenyDocument(AnnotatedPluginDocument annotatedAlignment, Alignment alignment, TreeBuilderFactory.Method buildMethod, List<Tree> tree, boolean consensus) throws DocumentOperationException {
        String suggestedFileName = annotatedAlignment.getName();
        String nameForTreeFile=null;
        String descForTree = suggestedFileName;
        String concensusWord = consensus ? " consensus tree" : " tree";
        String annotation = buildMethod.getName() + concensusWord + " ";
        if (suggestedFileName != null) {

                nameForTreeFile = suggestedFileName + concensusWord;
                descForTree = annotation + descForTree;

        } else {
            Object aliDescription = annotatedAlignment.getFieldValue(DocumentField.DESCRIPTION_FIELD);
            descForTree = annotation + aliDescription;
        }

        try {
            // Sequence and tree attributes are unified before the document is built; an import
            // failure here ends the operation with an error.
            NexusDocumentImporter.unifyAttributes(alignment.getSequenceList(), tree);
        } catch (ImportException e) {
            throw new DocumentOperationException("Failed to import tree document");
        }

        return new DefaultPhylogenyDocument(tree, alignment.getSequenceList(), nameForTreeFile, descForTree, annotatedAlignment, false);
    }

    private static PluginDocument buildSingleTree(AnnotatedPluginDocument doc, ProgressListener progress, Alignment alignment, TreeBuilderFactory.DistanceModel distanceModel, TreeBuilderFactory.Method buildMethod, Taxon outgroup) throws DocumentOperationException {
        // Check up front that a distance matrix for all taxa fits in memory
        try {
            double[][] distances = new double[alignment.getTaxa().size()][alignment.getTaxa().size()];
        } catch (OutOfMemoryError error) {
            throw new DocumentOperationException(error.getMessage());
        }
        // Unlike sampling, the caller's listener is passed directly, so the builder reports its
        // own progress.
        AlignmentTreeBuilderFactory.Result result = AlignmentTreeBuilderFactory.build(alignment, buildMethod, distanceModel, progress, true);
        if(progress.isCanceled()) {
            // Cancellation here throws Canceled, whereas the resampling path signals it by
            // returning null.
            throw new DocumentOperationException.Canceled();
        }
        Tree tree = result.tree;
        if(outgroup != null) {
            tree = new MutableRootedTree(tree, tree.getNode(outgroup));
        }
        // The build's distance matrix is kept on the tree under the "&DistanceMatrix" attribute,
        // after any rerooting.
        tree.setAttribute("&DistanceMatrix", result.distance);
        return createPhylogenyDocument(doc, alignment, buildMethod, Collections.singletonList(tree), false);
    }

    @Override
    public boolean canRunOnGeneiousServer() {
        return true;
    }
}

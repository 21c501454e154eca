/*
 * Builds phylogenetic trees from sequence data for one alphabet and adds them to the workspace as
 * a phylogeny document. A single selected alignment follows this class's own path: the alignment
 * is updated and converted to a jebl alignment. Then either one tree is built, or many resampled
 * alignments (bootstrap or jackknife) each give a sample tree and those trees are summarized by
 * greedy consensus or most probable topology. Any other selection is handed to TreeBuilderUtils
 * for both options and building. The alphabet and naming flag given to the constructor shape the
 * operation's id, menu name and accepted selections.
 */
package com.nordedex.plugins.TreeBuilder;

import com.nordedex.geneious.common.AlignmentUpdater;
import com.nordedex.geneious.common.Branding;
import com.nordedex.geneious.plugins.alignment.AlignmentOperationHelper;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.types.SameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultPhylogenyDocument;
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
import jebl.evolution.sequences.Sequence;
import jebl.evolution.taxa.Taxon;
import jebl.evolution.trees.ConsensusTreeBuilder;
import jebl.evolution.trees.MostProbableTopology;
import jebl.evolution.trees.MutableRootedTree;
import jebl.evolution.trees.Tree;
import jebl.evolution.trees.TreeBuilderFactory;
import jebl.util.ProgressListener;

class TreeBuildOperation extends AbstractTreeBuildOperation {

    private final SequenceDocument.Alphabet alphabet;
    /**
     * When true, the alphabet name appears in the action name and is passed along to the id and
     * the selection signatures.
     */
    private final boolean includeAlphabetInName;

    TreeBuildOperation(SequenceDocument.Alphabet alphabet, boolean includeAlphabetInName) {
        this.alphabet = alphabet;
        this.includeAlphabetInName = includeAlphabetInName;
    }

    public String getUniqueId() {
        return AlignmentOperationHelper.getUniqueId("Build_Tree_From_Alignment", alphabet, includeAlphabetInName);
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions(buildActionName(), "Build tree from the selected sequences or sequence alignment", StandardIcons.tree.getIcons(), GeneiousActionOptions.Category.TreeBuilding)
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.37).setInPopupMenu(true).setInMainToolbar(true);
    }

    private String buildActionName() {
        // With NUCLEOTIDE and the flag set, the name is the product name followed by " Nucleotide
        // Tree Builder". Every other alphabet is labelled "Protein".
        String alphabetText = includeAlphabetInName ? " " + alphabetName(alphabet) : "";
        return Branding.getProductName() + alphabetText + " Tree Builder";
    }

    private static String alphabetName(SequenceDocument.Alphabet alphabet) {
        return alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? "Nucleotide" : "Protein";
    }

    public String getHelp() {
        return null;
    }

    @Override 
    public boolean canRunOnGeneiousServer() {
        return true;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return AlignmentOperationHelper.getSelectionSignatures(alphabet, includeAlphabetInName, 3);
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] docs, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // Only a single alignment document takes the path in this class. Several documents, or
        // non-alignments, go to TreeBuilderUtils.
        if(docs.length == 1 && DocumentType.isAlignment(docs[0])) {
            progressListener.setIndeterminateProgress();
            progressListener.setMessage("Preparing Data");
            final AnnotatedPluginDocument asdd = docs[0];
            final SequenceAlignmentDocument sapd = (SequenceAlignmentDocument)asdd.getDocument();
            AnnotatedPluginDocument apd = buildTreeDocument(sapd, asdd, progressListener, options);

            // buildTreeDocument returns null when the build is cancelled, and returning null adds
            // nothing to the workspace.
            if (apd == null || apd == asdd) {
                if(apd != null) {
                    //the input document itself was returned, so just save it and return null
                    asdd.saveDocument();
                }
                //we shouldn't add to the user's workspace
                return null;
            }
            return Collections.singletonList(apd);
        }else {
            return TreeBuilderUtils.buildTreeDocuments(alphabet, docs, progressListener, options);
        }
    }

    public Options getOptions(AnnotatedPluginDocument... annotatedDocuments)  throws DocumentOperationException {
        if(annotatedDocuments.length == 1 && DocumentType.isAlignment(annotatedDocuments[0])) {
            PluginDocument doc = annotatedDocuments[0].getDocument();
            // The child key "treeBuilding" is where buildTree and findBuildMethod later read the
            // settings.
            Options options = new Options(TreeBuilderPlugin.class);
            options.addChildOptions("treeBuilding", "", "", new TreeBuilderOptions(getAlignmentSequences(doc), true, getTreeNames(doc)));
            return options;
        }
        return TreeBuilderUtils.buildOptions(alphabet, annotatedDocuments);

    }

    @Override
    public boolean loadDocumentsBeforeShowingOptions() {
        // Documents must be loaded first, because getOptions reads their sequences and trees.
        return true;
    }

    private static List<SequenceDocument> getAlignmentSequences(PluginDocument document) {
        if (DocumentType.isAlignment(document)) {
            SequenceAlignmentDocument alignmentDocument = (SequenceAlignmentDocument) document;
            return alignmentDocument.getSequences();
        } else {
            return null;
        }
    }

    private static List<String> getTreeNames(PluginDocument doc) {
        if (doc instanceof SameTaxaTreesDocument) {
            final SameTaxaTreesDocument trees = (SameTaxaTreesDocument) doc;
            List<Tree> treeList = trees.getTrees();
            // Tree names are offered only for documents with more than one tree. Otherwise null is
            // returned, as it is for every document that is not a trees document.
            if (treeList.size() > 1) {
                List<String> treeNames = new ArrayList<String>(treeList.size());
                for (Tree t : treeList) {
                    treeNames.add((String) t.getAttribute("name"));
                }
                return treeNames;
            }
        }
        return null;
    }

    private static AnnotatedPluginDocument buildTreeDocument(SequenceAlignmentDocument alignment, AnnotatedPluginDocument apd, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // The alignment is updated before it is converted, so the tree is built from the updated
        // sequences. It is saved only when the updater reports that something changed.
        List<?> updatedAlignments = AlignmentUpdater.updateAlignments(Collections.singletonList(apd),false, null);
        if(!updatedAlignments.isEmpty()) {
            apd.saveDocument(); //if the alignment was updated, it has to be saved for the changes to be persisted
        }

        Alignment jeblAlignment = alignment.asJeblAlignment(true);
        // Fewer than three sequences cannot form a tree, so the request is rejected before any
        // work is done.
        if(jeblAlignment.getSequences().size() < 3) {
            throw new DocumentOperationException("Tree cannot be built because selected alignment doesn't contain at least 3 sequences");
        }
        try {
            PluginDocument doc = buildTree(apd, progressListener, options, jeblAlignment);
            if (progressListener.isCanceled()) {
                return null;
            }
            return DocumentUtilities.createAnnotatedPluginDocument(doc);
        } catch (IllegalArgumentException e) {
            throw new DocumentOperationException(e.getMessage());
        }
    }

    private static Taxon findTaxon(Alignment jeblAlignment, String treeOutgroupName) {
        // Returns the taxon of the first sequence whose name matches exactly. It returns null when
        // no name is given or no sequence matches.
        Taxon outgroup = null;
        if(treeOutgroupName != null) {
            for(Sequence s : jeblAlignment.getSequenceList()) {
                if(s.getTaxon().getName().equals(treeOutgroupName)) {
                    outgroup = s.getTaxon();
                    break;
                }
            }
        }
        return outgroup;
    }

    private static PluginDocument buildTree(AnnotatedPluginDocument apd, ProgressListener progressListener, Options options, Alignment jeblAlignment) throws DocumentOperationException {
        TreeBuilderOptions o = (TreeBuilderOptions)options.getChildOptions().get("treeBuilding");
        TreeBuilderFactory.DistanceModel distanceModel = o.getDistanceModel();
        TreeBuilderFactory.Method buildMethod = findBuildMethod(options);
        String treeOutgroupName = o.getOutgroupName();
        Taxon outgroup = findTaxon(jeblAlignment, treeOutgroupName);
        if(!o.isResampling()) {
            return buildSingleTree(apd, progressListener, jeblAlignment, distanceModel, buildMethod, outgroup);
        } else {
            // Setting an outgroup name makes the consensus rooted even when the build method is
            // unrooted, and even if no sequence matched that name.
            boolean isRootedMethod = TreeBuilderFactory.isRootedMethod(buildMethod) || treeOutgroupName != null;
            return buildTreeWithSamples(apd, progressListener, jeblAlignment, distanceModel, buildMethod, o, outgroup, isRootedMethod, options);
        }
    }

    private static PluginDocument buildTreeWithSamples(AnnotatedPluginDocument apd, ProgressListener progressListener, Alignment jeblAlignment, TreeBuilderFactory.DistanceModel distanceModel, TreeBuilderFactory.Method buildMethod, TreeBuilderOptions o, Taxon outgroup, boolean isRootedMethod, Options origOptions) throws DocumentOperationException {
        // With three or fewer taxa, an unrooted method cannot give a meaningful consensus, so such
        // inputs are rejected before any sampling.
        if(jeblAlignment.getTaxa().size() <= 3 && !TreeBuilderFactory.isRootedMethod(buildMethod)) {
            throw new DocumentOperationException("Cannot build unrooted consensus tree for 3 sequences.\nPlease select an alignment with 4 or more sequences.");
        }
        progressListener.setMessage("generating sample trees");
        progressListener.setProgress(0.01);
        progressListener.setMessage("building consensus tree");
        Tree[] trees = generateSampleTrees(progressListener, jeblAlignment, distanceModel, buildMethod, o, outgroup);
        // Null here means the user cancelled while the sample trees were being generated.
        if (trees == null) {
            return null;
        }
        List<Tree> resultingTrees = collectTrees(progressListener, o, outgroup, isRootedMethod, origOptions, trees);

        return createPhylogenyDocument(apd, jeblAlignment, buildMethod, resultingTrees, true);
    }

    private static List<Tree> collectTrees(ProgressListener progressListener, TreeBuilderOptions o, Taxon outgroup, boolean isRootedMethod, Options origOptions, Tree[] trees) {
        // The list is copied because buildConsensusTrees may return an immutable singleton list,
        // and the original trees are appended below.
        List<Tree> resultingTrees = new ArrayList<Tree>(buildConsensusTrees(progressListener, o, outgroup, isRootedMethod, trees));
        if(o.isIncludeOriginalTrees()) {
            if(!isRootedMethod && outgroup != null) {
                int numSamples = Integer.parseInt(origOptions.getValueAsString("treeBuilding.numberOfSamples"));
                for(int i = 0; i < numSamples; i++) {
                    resultingTrees.add(new MutableRootedTree(trees[i], trees[i].getNode(outgroup)));
                }
            }
            // The sample trees come after the summary trees, so the summaries stay at the start of
            // the document.
            resultingTrees.addAll(Arrays.asList(trees));
        }
        return resultingTrees;
    }

    private static Tree[] generateSampleTrees(ProgressListener progressListener, Alignment jeblAlignment, TreeBuilderFactory.DistanceModel distanceModel, TreeBuilderFactory.Method buildMethod, TreeBuilderOptions o, Taxon outgroup) {
        // The wrapper passes on only cancellation, so each per-sample build cannot overwrite the
        // overall progress bar or message.
        final ProgressListener progressListenerThatCanOnlyBeCancelled = cancelOnlyListener(progressListener);

        final int numSamples = o.getNumberOfSamples();
        Tree[] trees = new Tree[numSamples];
        // One seeded Random drives every resample, so the same seed and settings reproduce the
        // same sample trees.
        Random random = new Random(o.getRandomSeed());
        for(int i = 0; i < numSamples; i++) {
            trees[i] = AlignmentTreeBuilderFactory.build(resampleAlignment(jeblAlignment, o, random), buildMethod, distanceModel, progressListenerThatCanOnlyBeCancelled, true).tree;
            if(outgroup != null) {
                // When an outgroup exists, each sample tree is rooted on the outgroup's node
                // before it is summarized.
                trees[i] = new MutableRootedTree(trees[i], trees[i].getNode(outgroup));
            }
            trees[i].setAttribute("name", "sample_tree_"+i);
            // Progress runs from 0.01 to 0.96. With 100 samples, the first tree reports
            // 1/100*0.95+0.01 = 0.0195. A true result means cancellation, and the partial trees
            // are then discarded.
            if (progressListener.setProgress(((double)i+1)/numSamples*0.95 + 0.01)) {
                return null;
            }
        }
        return trees;
    }

    private static ProgressListener cancelOnlyListener(final ProgressListener progressListener) {
        return new ProgressListener() {
            @Override
            protected void _setProgress(double fractionComplete) {
            }

            @Override
            protected void _setIndeterminateProgress() {
            }

            @Override
            protected void _setMessage(String message) {
            }

            @Override
            public boolean isCanceled() {
                return progressListener.isCanceled();
            }
        };
    }

    private static List<Tree> buildConsensusTrees(ProgressListener progressListener, TreeBuilderOptions o, Taxon outgroup, boolean isRootingMethod, Tree[] trees) {
        if(o.isMostProbableTopology()) {
            // A topology threshold entered as 90 becomes 0.9.
            double probabilityThreshold = o.getTopologyProbabilityThreshold()/100.0;
            MostProbableTopology topology = new MostProbableTopology(Arrays.asList(trees));
            List<Tree> result = topology.get(0, probabilityThreshold);
            // Unrooted topologies are rooted here, each one at its first internal node.
            rootUnrootedTrees(result);
            return result;
        }
        else {
            // The support threshold is a percentage, so 50 means a clade must appear in at least
            // half of the samples' weight as given by the builder.
            double cutOff = o.getSupportThreshold().doubleValue() / 100.0;
            TreeBuilderFactory.ConsensusMethod method = TreeBuilderFactory.ConsensusMethod.GREEDY;
            ConsensusTreeBuilder consensusTreeBuilder = createTreeBuilder(isRootingMethod, outgroup, trees, cutOff, method);
            // Progress is set to complete before the consensus is built. The consensus step itself
            // reports no progress through this listener.
            progressListener.setProgress(1.0);
            return Collections.singletonList(buildConsensusTree(consensusTreeBuilder));
        }
    }

    private static Alignment resampleAlignment(Alignment jeblAlignment, TreeBuilderOptions o, Random random) {
        // Bootstrap resamples columns with the shared Random. Otherwise the jackknife variant is
        // used with a fraction of 0.5.
        return o.isBootstrap() ? new BootstrappedAlignment(jeblAlignment, random) :
                new JackknifedAlignment(jeblAlignment, 0.5, random);
    }

    private static PluginDocument createPhylogenyDocument(AnnotatedPluginDocument apd, Alignment jeblAlignment, TreeBuilderFactory.Method buildMethod, List<Tree> treeList, boolean isConsensus) {
        String newName = apd.getName();
        String treeName = null;
        // For a document named "X", a consensus build gives the tree name "X consensus tree" and
        // the description "<method name> consensus tree X". A nameless document leaves treeName
        // null and uses its description field in the text instead.
        String isTree = isConsensus ? " consensus tree" : " tree";
        String prefix = buildMethod.getName() + isTree + " ";
        String desc;
        if(newName != null) {
            treeName = newName + isTree;
            desc = prefix + newName;
        }
        else {
            desc = prefix + apd.getFieldValue(DocumentField.DESCRIPTION_FIELD);
        }
        final String uniqueNameForDocument = DocumentUtilities.getUniqueNameForDocument(treeName);
        return new DefaultPhylogenyDocument(treeList, jeblAlignment.getSequenceList(), uniqueNameForDocument, desc, apd, false);
    }

    private static PluginDocument buildSingleTree(AnnotatedPluginDocument apd, ProgressListener progressListener, Alignment jeblAlignment, TreeBuilderFactory.DistanceModel distanceModel, TreeBuilderFactory.Method buildMethod, Taxon outgroup) {
        // A single tree is built directly on the full alignment and reports to the caller's
        // progress listener.
        AlignmentTreeBuilderFactory.Result result = AlignmentTreeBuilderFactory.build(jeblAlignment, buildMethod, distanceModel, progressListener, true);
        Tree tree = result.tree;
        if(outgroup != null) {
            // Rooting on the outgroup replaces the tree, so the attribute below is set on the
            // rooted tree that is stored.
            tree = new MutableRootedTree(tree, tree.getNode(outgroup));
        }
        // The distance matrix from the build is kept on the tree under the "&DistanceMatrix"
        // attribute.
        tree.setAttribute("&DistanceMatrix", result.distance);
        return createPhylogenyDocument(apd, jeblAlignment, buildMethod, Collections.singletonList(tree), false);
    }
}

/*
 * Builds phylogenetic trees from a selected alignment and hands any other selection to
 * SequencesTreeBuilding, for both options and execution. For one alignment, getOptions nests a
 * TreeBuilderOptions under the key "treeBuilding", and performOperation reads that same child back
 * through buildTree. buildTree either builds one distance tree or, when resampling is on, builds
 * bootstrap or jackknife sample trees and reduces them to a consensus tree or to the most probable
 * topologies. Both paths end in createTreeDocument, which wraps the trees together with the
 * alignment's sequences. Cancellation is checked after each build, and a canceled run produces no
 * tree document.
 */
package com.nordedex.plugins.TreeBuilder;

import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.common.DocumentSaveUtilities;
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
 * Each instance is bound to one alphabet; the matchOtherSequenceTypes flag changes its unique id,
 * adds the alphabet label to its menu name and hides it from workflows.
 */
class TreeBuildOperation extends AbstractTreeBuildOperation {

    private final SequenceDocument.Alphabet alphabet;
    private final boolean matchOtherSequenceTypes;

    TreeBuildOperation(SequenceDocument.Alphabet alphabet, boolean matchIfAlsoMatchesForOtherSequenceType) {
        this.alphabet = alphabet;
        this.matchOtherSequenceTypes = matchIfAlsoMatchesForOtherSequenceType;
    }

    @Override
    public String getUniqueId() {
        // Both the alphabet and the flag go into the id, so each alphabet and flag combination is
        // registered as a separate operation.
        return AlignmentUtilities.getUniqueId("Build_Tree_From_Alignment", alphabet, matchOtherSequenceTypes);
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Workflow availability is the inverse of matchOtherSequenceTypes, so only the variant
        // without the alphabet label can be used in workflows.
        return new GeneiousActionOptions(getOperationName(), "Build tree from the selected sequences or sequence alignment", StandardIcons.tree.getIcons(), GeneiousActionOptions.Category.TreeBuilding)
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.37).setInPopupMenu(true).setInMainToolbar(true).setAvailableToWorkflows(!matchOtherSequenceTypes);
    }

    private String getOperationName() {
        // The label appears only for the matchOtherSequenceTypes variant, e.g. product name + "
        // Protein Tree Builder"; otherwise the name is product name + " Tree Builder".
        String alphabetString = matchOtherSequenceTypes ? (" " + getAlphabetLabel(alphabet)) : "";
        return ProductInfo.getProductName() + alphabetString + " Tree Builder";
    }

    private static String getAlphabetLabel(SequenceDocument.Alphabet alphabet) {
        // Any alphabet other than NUCLEOTIDE is labelled "Protein".
        return alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? "Nucleotide" : "Protein";
    }

    public String getHelp() {
        return "To build a tree, select an alignment of 3 or more sequences";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // The trailing 3 is the minimum selection size passed on, which matches the three-sequence
        // check in buildTreeFromAlignment.
        return AlignmentUtilities.getSelectionSignatures(alphabet, matchOtherSequenceTypes, 3);
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] docList, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // Only a single selected alignment takes the path below; several documents, or one that is
        // not an alignment, go to SequencesTreeBuilding.
        if (docList.length == 1 && DocumentType.isAlignment(docList[0])) {
            progressListener.setIndeterminateProgress();
            progressListener.setMessage("Preparing Data");
            AnnotatedPluginDocument alignmentDoc = docList[0];
            AnnotatedPluginDocument treeDoc = buildTreeFromAlignment((SequenceAlignmentDocument) alignmentDoc.getDocument(), alignmentDoc, progressListener, options);
            // A newly created tree document is returned as the result; if the same alignment
            // document comes back it is saved in place instead, and null is returned both then and
            // on cancellation.
            if(treeDoc != null && treeDoc != alignmentDoc) {
                return Collections.singletonList(treeDoc);
            } else if(treeDoc != null) {
                alignmentDoc.saveDocument();
            }
            return null;
        }
        return SequencesTreeBuilding.performOperation(alphabet, docList, progressListener, options);
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // The child key "treeBuilding" must match what buildTree and collectResultTrees read back.
        if (documents.length == 1 && DocumentType.isAlignment(documents[0])) {
            PluginDocument alignment = documents[0].getDocument();
            Options options = new Options(TreeBuilderPlugin.class);
            options.addChildOptions("treeBuilding", "", "", new TreeBuilderOptions(alphabet, getAlignmentSequences(alignment), true, getTreeNames(alignment)));
            return options;
        } else {
            return SequencesTreeBuilding.getOptions(alphabet, documents);
        }
    }

    public Options getGeneralOptions() throws DocumentOperationException {
        // Calls getOptions with no documents, which always falls to the SequencesTreeBuilding
        // branch.
        return getOptions();
    }

    @Override
    public boolean loadDocumentsBeforeShowingOptions() {
        return true;
    }

    private static List<SequenceDocument> getAlignmentSequences(PluginDocument alignment) {
        // Returns null for non-alignments so that TreeBuilderOptions receives no sequence list.
        return DocumentType.isAlignment(alignment) ? ((SequenceAlignmentDocument) alignment).getSequences() : null;
    }

    private static List<String> getTreeNames(PluginDocument doc) {
        // Tree names are offered only when the document holds more than one tree; a single tree or
        // any other document type gives null.
        if(doc instanceof SameTaxaTreesDocument) {
            List<? extends Tree> trees = ((SameTaxaTreesDocument) doc).getTrees();
            if(trees.size() > 1) {
                List<String> names = new ArrayList<String>(trees.size());
                for (Tree tree : trees) {
                    names.add((String) tree.getAttribute("name"));
                }
                return names;
            }
        }
        return null;
    }

    private static AnnotatedPluginDocument buildTreeFromAlignment(final SequenceAlignmentDocument alignmentDocument, AnnotatedPluginDocument alignmentAnnotatedDoc, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // Save the source document first when the check reports any documents for it
        if (!DocumentSaveUtilities.getDocumentsNeedingSave(Collections.singletonList(alignmentAnnotatedDoc), false, null).isEmpty()) {
            alignmentAnnotatedDoc.saveDocument();
        }

        Alignment alignment = alignmentDocument.asJeblAlignment(true);
        // Counted after conversion to a jebl alignment, so a document that passed selection can
        // still fail here.
        if(alignment.getSequences().size() < 3) {
            throw new DocumentOperationException("Tree cannot be built because selected alignment doesn't contain at least 3 sequences");
        }

        try {
            PluginDocument treeDoc = buildTree(alignmentAnnotatedDoc, progressListener, options, alignment);
            // Checked before wrapping, so a canceled consensus run whose treeDoc is null returns
            // null rather than an annotated document.
            if(progressListener.isCanceled()) {
                return null;
            }

            if (treeDoc instanceof DefaultAlignmentDocument) {
                AlignmentUtilities.copyAlignmentSettings(alignmentDocument, (DefaultAlignmentDocument)treeDoc);
            }

            return DocumentUtilities.createAnnotatedPluginDocument(treeDoc);
        }
        catch (IllegalArgumentException e) {
            // Converts IllegalArgumentException thrown during building into a
            // DocumentOperationException with the same message, so it is reported as an operation
            // failure.
            throw new DocumentOperationException(e.getMessage());
        }
    }

    private static Taxon findTaxon(Alignment alignment, String name) {
        // Returns the taxon of the first sequence whose name matches exactly; a null name or no
        // match gives null, and then no tree is rerooted.
        if(name != null) {
            for (Sequence sequence : alignment.getSequenceList()) {
                if(sequence.getTaxon().getName().equals(name)) {
                    return sequence.getTaxon();
                }
            }
        }
        return null;
    }

    private static PluginDocument buildTree(AnnotatedPluginDocument alignmentAnnotatedDoc, ProgressListener progressListener, Options options, Alignment alignment) throws DocumentOperationException {
        TreeBuilderOptions treeOptions = (TreeBuilderOptions)options.getChildOptions().get("treeBuilding");
        TreeBuilderFactory.DistanceModel distanceModel = treeOptions.getDistanceModel();
        TreeBuilderFactory.Method buildMethod = getBuildMethod(options);

        String outgroupName = treeOptions.getOutgroup();
        Taxon outgroup = findTaxon(alignment, outgroupName);

        PluginDocument treeDoc;
        if(treeOptions.isResampleTree()) {
            // rooted depends on the outgroup name, not on the found taxon, so a set name counts as
            // rooted even if findTaxon matched nothing.
            boolean rooted = TreeBuilderFactory.isRootedMethod(buildMethod) || outgroupName != null;
            treeDoc = buildConsensusTreeDocument(alignmentAnnotatedDoc, progressListener, alignment, distanceModel, buildMethod, treeOptions, outgroup, rooted, options);
        } else {
            treeDoc = buildDistanceTree(alignmentAnnotatedDoc, progressListener, alignment, distanceModel, buildMethod, outgroup);
        }

        return treeDoc;
    }

    private static PluginDocument buildConsensusTreeDocument(AnnotatedPluginDocument alignmentDoc, ProgressListener progressListener, Alignment alignment, TreeBuilderFactory.DistanceModel distanceModel, TreeBuilderFactory.Method buildMethod, TreeBuilderOptions treeOptions, Taxon outgroup, boolean isRooted, Options options) throws DocumentOperationException {
        // An unrooted three-taxon tree has only one possible topology, so for three or fewer taxa
        // only rooted methods may be resampled.
        if(alignment.getTaxa().size() <= 3 && !TreeBuilderFactory.isRootedMethod(buildMethod)) {
            throw new DocumentOperationException("Cannot build unrooted consensus tree for 3 sequences.\nPlease select an alignment with 4 or more sequences.");
        }

        progressListener.setMessage("generating sample trees");
        progressListener.setProgress(0.01);

        progressListener.setMessage("building consensus tree");
        Tree[] sampleTrees = generateSampleTrees(progressListener, alignment, distanceModel, buildMethod, treeOptions, outgroup);

        // A null result means generateSampleTrees stopped early on cancellation, so no document is
        // built.
        if(sampleTrees == null) {
            return null;
        }

        List<Tree> trees = collectResultTrees(progressListener, treeOptions, outgroup, isRooted, options, sampleTrees);

        return createTreeDocument(alignmentDoc, alignment, buildMethod, trees, true);
    }

    private static List<Tree> collectResultTrees(ProgressListener progressListener, TreeBuilderOptions treeOptions, Taxon outgroup, boolean isRooted, Options options, Tree[] sampleTrees) {
        List<Tree> trees = new ArrayList<Tree>(buildConsensusTrees(progressListener, treeOptions, outgroup, isRooted, sampleTrees));
        // Raw sample trees are appended after the consensus trees, so the consensus results always
        // come first in the list.
        if(treeOptions.isSaveRawTrees()) {
            if(!isRooted && outgroup != null) {
                int numberOfSamples = Integer.parseInt(options.getValueAsString("treeBuilding.numberOfSamples"));
                for(int i = 0; i < numberOfSamples; i++) {
                    trees.add(new MutableRootedTree(sampleTrees[i], sampleTrees[i].getNode(outgroup)));
                }
            }
            trees.addAll(Arrays.asList(sampleTrees));
        }
        return trees;
    }

    private static Tree[] generateSampleTrees(ProgressListener progressListener, Alignment alignment, TreeBuilderFactory.DistanceModel distanceModel, TreeBuilderFactory.Method buildMethod, TreeBuilderOptions treeOptions, Taxon outgroup) {
        // Each sample build gets a listener that ignores its progress and messages but still
        // forwards cancellation, so the overall progress bar is driven only by the loop below.
        ProgressListener buildListener = cancelOnlyListener(progressListener);

        int numberOfSamples = treeOptions.getNumberOfSamples();
        Tree[] sampleTrees = new Tree[numberOfSamples];
        // A fixed seed gives the same sequence of random draws, so the same seed and options
        // resample the same columns again.
        Random random = new Random(treeOptions.getRandomSeed());
        for(int i = 0; i < numberOfSamples; i++) {
            AlignmentTreeBuilderFactory.Result result = AlignmentTreeBuilderFactory.build(createSampledAlignment(alignment, treeOptions, random), buildMethod, distanceModel, buildListener, true);

            if(progressListener.isCanceled()) {
                return null;
            }
            sampleTrees[i] = result.tree;
            if (outgroup != null) {
                // Each sample is rerooted on the outgroup before naming, so consensus and topology
                // counting see rooted trees.
                sampleTrees[i] = new MutableRootedTree(sampleTrees[i], sampleTrees[i].getNode(outgroup));
            }
            sampleTrees[i].setAttribute("name", "sample_tree_" + i);
            // Progress runs from 0.01 to 0.96, e.g. with 100 samples, i = 49 gives 0.95 * 50 / 100
            // + 0.01 = 0.485; a true return from setProgress ends the loop and yields null.
            if(progressListener.setProgress(0.95d * (i + 1) / numberOfSamples + 0.01d)) {
                return null;
            }
        }
        return sampleTrees;
    }

    private static ProgressListener cancelOnlyListener(final ProgressListener progressListener) {
        return new ProgressListener() {
            protected void _setProgress(double fraction) {
            }

            protected void _setIndeterminateProgress() {
            }

            protected void _setMessage(String message) {
            }

            @Override
            public boolean isCanceled() {
                return progressListener.isCanceled();
            }
        };
    }

    private static List<Tree> buildConsensusTrees(ProgressListener progressListener, TreeBuilderOptions treeOptions, Taxon outgroup, boolean isRooted, Tree[] sampleTrees) {
        // Topology mode returns all topologies above the threshold instead of one merged tree.
        if(treeOptions.isSortTopologies()) {
            MostProbableTopology topology = new MostProbableTopology(Arrays.asList(sampleTrees));
            // Thresholds are held as percentages, e.g. 50 becomes 0.5.
            List<Tree> results = topology.get(0, treeOptions.getTopologyThreshold() / 100.0);

            rootAllTrees(results);

            return results;
        } else {
            // Greedy consensus keeps clades above the support fraction, e.g. a threshold of 70
            // becomes 0.7.
            ConsensusTreeBuilder consensusTreeBuilder = createConsensusBuilder(isRooted, outgroup, sampleTrees, treeOptions.getSupportThreshold().doubleValue() / 100.0, TreeBuilderFactory.ConsensusMethod.GREEDY);
            progressListener.setProgress(1);
            Tree tree = buildConsensusTree(consensusTreeBuilder);
            // A null consensus tree becomes an empty list, so createTreeDocument then receives no
            // trees.
            return tree == null ? Collections.<Tree>emptyList() : Collections.singletonList(tree);
        }
    }

    private static Alignment createSampledAlignment(Alignment alignment, TreeBuilderOptions treeOptions, Random random) {
        if(treeOptions.isBootstrap()) {
            return new BootstrappedAlignment(alignment, random);
        } else {
            // The jackknife uses a fixed fraction of 0.5 of the alignment, while the bootstrap
            // resamples with the same random source.
            return new JackknifedAlignment(alignment, 0.5d, random);
        }
    }

    private static PluginDocument createTreeDocument(AnnotatedPluginDocument alignmentDoc, Alignment alignment, TreeBuilderFactory.Method buildMethod, List<Tree> trees, boolean isConsensus) throws DocumentOperationException {
        String baseName = alignmentDoc.getName();
        String name = null;
        // The same suffix goes into both the name and the description, e.g. "X consensus tree" for
        // an alignment named X.
        String consensus = isConsensus ? " consensus tree" : " tree";
        String descriptionPrefix = buildMethod.getName() + consensus + " ";
        String description;
        if(baseName != null) {
            name = baseName + consensus;
            description = descriptionPrefix + baseName;
        } else {
            // With no base name the document name stays null and the description falls back to the
            // alignment's description field.
            description = descriptionPrefix + alignmentDoc.getFieldValue(DocumentField.DESCRIPTION_FIELD);
        }

        try {
            // Attributes of the sequences and trees are unified before the document is built; an
            // ImportException here becomes a DocumentOperationException.
            NexusDocumentImporter.unifyAttributes(alignment.getSequenceList(), trees);
        } catch (ImportException e) {
            throw new DocumentOperationException("Failed to import tree document");
        }

        return new DefaultPhylogenyDocument(trees, alignment.getSequenceList(), name, description, alignmentDoc, false);
    }

    private static PluginDocument buildDistanceTree(AnnotatedPluginDocument alignmentDoc, ProgressListener progressListener, Alignment alignment, TreeBuilderFactory.DistanceModel distanceModel, TreeBuilderFactory.Method method, Taxon outgroup) throws DocumentOperationException {
        try {
            // Allocate a matrix of the distance matrix's size up front so a lack of memory fails early
            double[][] distances = new double[alignment.getTaxa().size()][alignment.getTaxa().size()];
        } catch (OutOfMemoryError e) {
            // Allocation needs n*n doubles, e.g. 10,000 taxa gives 100,000,000 entries, about 800
            // MB, so an OutOfMemoryError is reported as an operation failure before the build
            // starts.
            throw new DocumentOperationException(e.getMessage());
        }

        AlignmentTreeBuilderFactory.Result result = AlignmentTreeBuilderFactory.build(alignment, method, distanceModel, progressListener, true);
        if(progressListener.isCanceled()) {
            // Unlike the consensus path, which returns null, a canceled distance build throws
            // Canceled.
            throw new DocumentOperationException.Canceled();
        }

        Tree tree = result.tree;
        if (outgroup != null) {
            tree = new MutableRootedTree(tree, tree.getNode(outgroup));
        }
        // The matrix from the build is kept on the tree under "&DistanceMatrix" and goes through
        // unifyAttributes with the other attributes.
        tree.setAttribute("&DistanceMatrix", result.distance);
        return createTreeDocument(alignmentDoc, alignment, method, Collections.singletonList(tree), false);
    }

    @Override
    public boolean canRunOnGeneiousServer() {
        return true;
    }
}

/*
 * Offers two tree operations: building phylogenetic trees from one alignment, from three or more
 * same-alphabet sequences, or from a same-taxa trees document, and building a consensus from a
 * trees document. Each operation's getOptions adds child options under the "TREE_BUILDER_OPTIONS_"
 * prefix, and also "TREE_ALIGNMENT_OPTIONS_" for loose sequences. performOperation and the private
 * builders read those back by the same keys, so getOptions must run first with the same selection.
 * Alignment input goes to buildAlignmentTree; several sequences go through collectSequences and
 * then buildSequenceTree. Trees documents go to buildConsensusFromTrees, which either returns a
 * new document or rewrites the selected one in place for the caller to save.
 */
package com.nordedex.plugins.TreeBuilder;

import com.nordedex.components.Dialogs;
import com.nordedex.geneious.common.AlignmentOptions;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.SequenceAlignmentUtilities;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.types.EditableSameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.documents.types.SameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultPhylogenyDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultSameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.GuiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.evolution.align.AlignmentTreeBuilderFactory;
import jebl.evolution.align.NeedlemanWunschLinearSpaceAffine;
import jebl.evolution.align.scores.Scores;
import jebl.evolution.alignments.Alignment;
import jebl.evolution.alignments.BootstrappedAlignment;
import jebl.evolution.alignments.JackknifedAlignment;
import jebl.evolution.graphs.Edge;
import jebl.evolution.graphs.Graph;
import jebl.evolution.graphs.Node;
import jebl.evolution.io.NexusExporter;
import jebl.evolution.sequences.Sequence;
import jebl.evolution.taxa.Taxon;
import jebl.evolution.trees.ConsensusTreeBuilder;
import jebl.evolution.trees.MostProbableTopology;
import jebl.evolution.trees.MutableRootedTree;
import jebl.evolution.trees.RootedFromUnrooted;
import jebl.evolution.trees.RootedTree;
import jebl.evolution.trees.Tree;
import jebl.evolution.trees.TreeBuilderFactory;
import jebl.util.ProgressListener;

/**
 * Plugin that is able to build a tree from an alignment
 */

public class TreeBuilderPlugin extends NordedexGeneiousPlugin {

    /**
     * Accepts exactly one SameTaxaTreesDocument; the consensus operation casts its first document
     * to that type on this basis.
     */
    private DocumentSelectionSignature[] treeSelectionSignatures = {
            new DocumentSelectionSignature(SameTaxaTreesDocument.class, 1, 1),
    };

    /**
     * Consensus operation that never creates a document: it passes create=false, so the summary
     * trees are written into the selected trees document, which is then saved.
     */
    private DocumentOperation consensusOperation = new DocumentOperation() {
        public GeneiousActionOptions getActionOptions() {
            return new NordedexActionOptions("Consensus from trees",
                    "Build consensus tree from a set of trees", GuiUtils.getIcons("tree"),
                    GeneiousActionOptions.Category.TreeBuilding, GeneiousActionOptions.MenuLocation.Tools, true, true, null, false, 0.38);
        }

        public String getHelp() {
            return null;
        }

        public DocumentSelectionSignature[] getSelectionSignatures() {
            return treeSelectionSignatures;
        }

        // A null threshold means getOptions added only the one-tree label and no child options, so
        // there is nothing to build. Otherwise the consensus is inserted at the front of the
        // document's tree list and the document is saved. Null is returned in every case because
        // no new document is produced.
        public List performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws DocumentOperationException {
            Object threshold = options.getValue("TREE_BUILDER_OPTIONS_supportThreshold");
            if (threshold == null) {
                return null;
            }
            
            final AnnotatedPluginDocument doc = documents[0];
            final SameTaxaTreesDocument ttdoc = (SameTaxaTreesDocument)doc.getDocument();

            AnnotatedPluginDocument result = buildConsensusFromTrees(ttdoc, doc, progressListener, options, false);
            if(result == null) return null;
            doc.saveDocument();
            return null;
        }

        // Child options get one name per tree, taken from each tree's Nexus name attribute. With a
        // single tree only a label is added, and that missing option is what performOperation
        // tests for.
        public Options getOptions(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
            Options options = new Options(this.getClass());

            final SameTaxaTreesDocument ttdoc = (SameTaxaTreesDocument)documents[0].getDocument();
            List trees = ttdoc.getTrees();
            if(trees.size() > 1) {
                List<String> names = new ArrayList<String>(trees.size());
                for(Tree treei : (List<Tree>)trees) names.add((String)treei.getAttribute(NexusExporter.treeNameAttributeKey));

                Options childOptions = new TreeBuilderOptions(null, true, names);
                options.addChildOptions("TREE_BUILDER_OPTIONS_", "", "", childOptions);
            } else {
                options.addLabel("Cannot create consensus because this document contains only one tree");
            }
            return options;
        }

    };

    /**
     * Main tree-building operation; its selection signatures come from
     * getSequenceSelectionSignatures.
     */
    private DocumentOperation buildTreeOperation = new DocumentOperation() {
        public GeneiousActionOptions getActionOptions() {
            return new NordedexActionOptions(Program.getTreeBuilderName(), "Build tree from the selected sequences or sequence alignment",
                    GuiUtils.getIcons("tree"), GeneiousActionOptions.Category.TreeBuilding, GeneiousActionOptions.MenuLocation.Tools, true, true, null, false, 0.37);
        }

        public String getHelp() {
            return null;
        }

        public DocumentSelectionSignature[] getSelectionSignatures() {
            return getSequenceSelectionSignatures();
        }

        // A single selected document is either an alignment or a trees document; any other type
        // raises IllegalArgumentException. For trees documents create=true is passed, so
        // buildConsensusFromTrees returns a new document rather than editing the source. A result
        // that is the selected document itself means that document was changed, so it is saved and
        // nothing is returned.
        public List performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws DocumentOperationException {
            if(documents.length == 1) {
                AnnotatedPluginDocument doc = documents[0];
                PluginDocument plugdoc = doc.getDocument();
                AnnotatedPluginDocument result;
                if(plugdoc instanceof SequenceAlignmentDocument) {
                    // building a tree based on an alignment.
                    result = buildAlignmentTree((SequenceAlignmentDocument)plugdoc, doc, progressListener, options);
                } else if(plugdoc instanceof SameTaxaTreesDocument){
                    result = buildConsensusFromTrees((SameTaxaTreesDocument)plugdoc, doc, progressListener, options, true);
                } else {
                    throw new IllegalArgumentException("Incorrect document type for tree builder");
                }
                // Distinguishes a newly created document, which is returned as the operation's
                // output, from the selected one modified in place.
                if(result != null && result != doc) {
                    return Collections.singletonList((Object)result);
                } else if(result != null) {
                    // the selected document was modified in place
                    doc.saveDocument();
                } return null;
            }

            // if there was more than one doc selected, build a tree from the selected sequences
            List<Sequence> sequenceList = new ArrayList<Sequence>();
            SequenceDocument.Alphabet alphabet = null;

            // collectSequences fills sequenceList with one sequence per taxon and returns the
            // common alphabet, or null when the documents mix alphabets.
            alphabet = collectSequences(documents, alphabet, sequenceList);

            // A null output, such as after a cancelled build path, yields no result document.
            PluginDocument output = buildSequenceTree(options, progressListener, sequenceList, alphabet);
            if(output == null) {
                return null;
            } return Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(output));
        }

        // Options depend on the selection. A single trees document with more than one tree gets
        // the tree names. A single alignment gets its sequence list. Several sequence documents
        // get pairwise alignment options plus builder options, and buildSequenceTree reads both
        // groups back.
        public Options getOptions(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
            Options options = new Options(TreeBuilderPlugin.class);
            if(documents.length == 1) {
                AnnotatedPluginDocument doc = documents[0];
                PluginDocument plugdoc = doc.getDocument();
                List<String> names = null;
                List<Sequence> sequenceList = null;
                if(plugdoc instanceof SameTaxaTreesDocument) {
                    List trees = ((SameTaxaTreesDocument)documents[0].getDocument()).getTrees();
                    if(trees.size() > 1) {
                        names = new ArrayList<String>(trees.size());
                        for(Tree treei : (List<Tree>)trees) names.add((String)treei.getAttribute(NexusExporter.treeNameAttributeKey));
                    }
                }

                if(plugdoc instanceof SequenceAlignmentDocument) {
                    SequenceAlignmentDocument settree = (SequenceAlignmentDocument)plugdoc;
                    // Uses the same conversion buildAlignmentTree performs, so the sequences
                    // offered here match those the tree is built from.
                    Alignment jeblalign = settree.asJeblAlignment(true);
                    sequenceList = jeblalign.getSequenceList();
                }

                Options childOptions = new TreeBuilderOptions(sequenceList, true, names);
                options.addChildOptions("TREE_BUILDER_OPTIONS_", "", "", childOptions);
                return options;
            }

            // populate the options with sequences from all the documents.
            SequenceDocument.Alphabet alphabet = null;

            List<Sequence> sequenceList = new ArrayList<Sequence>(documents.length);
            alphabet = collectSequences(documents, alphabet, sequenceList);

            // The alignment options are set up for the alphabet shared by the selected sequences,
            // or null if they disagree.
            Options childOptions = new AlignmentOptions(alphabet, true, "Tree Alignment Options", false, false, false);
            options.addChildOptions("TREE_ALIGNMENT_OPTIONS_", "Tree Alignment Options", "", childOptions);

            // false marks these builder options as used without a prebuilt alignment, unlike the
            // single-document case above, which passes true.
            childOptions = new TreeBuilderOptions(sequenceList, false, null);
            options.addChildOptions("TREE_BUILDER_OPTIONS_", "Tree Builder Options", "", childOptions);
            return options;
        }
    };

    public String getName() {
        return "Tree builder";
    }

    public String getDescription() {
        return "Provides phylogenetic tree inference from sequences or an alignment";
    }

    public String getVersion() {
        return "3.0.6";
    }

    public int getMaximumApiVersion() {
        return 3;
    }

    public String getMinimumApiVersion() {
        return "3.2";
    }

    /**
     * Allows exactly one alignment, or at least three nucleotide or three protein sequence
     * documents. Three is also the minimum sequence count buildAlignmentTree enforces.
     */
    private DocumentSelectionSignature[] getSequenceSelectionSignatures() {
        DocumentSelectionSignature alignmentSignature = new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1);
        DocumentSelectionSignature nucleotideSignature = new DocumentSelectionSignature(NucleotideSequenceDocument.class, 3, Integer.MAX_VALUE);
        DocumentSelectionSignature proteinSignature = new DocumentSelectionSignature(AminoAcidSequenceDocument.class, 3, Integer.MAX_VALUE);
        return new DocumentSelectionSignature[] {alignmentSignature, nucleotideSignature, proteinSignature};
    }

    /**
     * Tree building is listed before consensus.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {buildTreeOperation, consensusOperation};
    }

    /**
     * Builds either one tree from the alignment or a set of resampled trees summarised by
     * consensus or by most probable topology. In both cases the result is wrapped in a new
     * phylogeny document linked to the source alignment. Cancellation yields null, and option
     * errors surfacing as IllegalArgumentException are rethrown as DocumentOperationException.
     */
    private AnnotatedPluginDocument buildAlignmentTree(SequenceAlignmentDocument alignmentDoc, AnnotatedPluginDocument ano,
                                      ProgressListener progressListener, Options options) throws DocumentOperationException {

        SequenceAlignmentUtilities.validateAlignments(Collections.singletonList(ano));
        Alignment alignment = alignmentDoc.asJeblAlignment(true);
        // Fewer than three sequences cannot form a tree with any branching, so this is rejected
        // before any option is read.
        if(alignment.getSequences().size() < 3) {
            throw new DocumentOperationException("Tree cannot be built because selected alignment doesn't contain at least 3 sequences");
        }

        ano.getDocumentNotes(false);

        TreeBuilderFactory.DistanceModel model = null;
        // Only these three names select a distance model; any other name leaves model null for the
        // factory to handle.
        String modelName = options.getValueAsString("TREE_BUILDER_OPTIONS_distanceModel");
        if (modelName.equals("Jukes-Cantor")) {
            model = TreeBuilderFactory.DistanceModel.JukesCantor;
        } else if (modelName.equals("HKY")) {
            model = TreeBuilderFactory.DistanceModel.HKY;
        } else if (modelName.equals("Tamura-Nei")) {
            model = TreeBuilderFactory.DistanceModel.TamuraNei;
        }
        TreeBuilderFactory.Method method = null;
        // The method is chosen by display name, and the last match wins; if no name matches,
        // method stays null.
        for (TreeBuilderFactory.Method possibleMethod : TreeBuilderFactory.Method.values()) {
            if (possibleMethod.getName().equals(options.getValueAsString("TREE_BUILDER_OPTIONS_buildMethod"))) {
                method = possibleMethod;
            }
        }

        // Rootedness of the method decides, further down, whether the rooted or unrooted consensus
        // builder is used.
        final boolean isRootedMethod = TreeBuilderFactory.isRootedMethod(method);

        Taxon outgroup = null;
        // If several taxa share the outgroup name, the last one found is used; with no match the
        // tree keeps the root the builder gave it.
        String outgroupName = options.getValueAsString("TREE_BUILDER_OPTIONS_outgroup");
        if(outgroupName != null) {
            for(Sequence seq : alignment.getSequenceList()) {
                if(seq.getTaxon().getName().equals(outgroupName)) {
                    outgroup = seq.getTaxon();
                }
            }
        }
        // description stays null when the document has no name, while fullDescription then falls
        // back to the document summary.
        String description = null;
        final String seqdesc = ano.getName();

        try {

            // build the tree.
            Tree tree;

            // This cast needs getOptions to have installed TreeBuilderOptions under this prefix;
            // otherwise it throws ClassCastException or NullPointerException.
            TreeBuilderOptions bassOptions = (TreeBuilderOptions)(options.getChildOptions().get("TREE_BUILDER_OPTIONS_"));
            String fullDescription;
            if(!bassOptions.isResampleTree()) {
                AlignmentTreeBuilderFactory.Result result;
                // The builder's distance matrix is stored as a tree attribute so it travels with
                // the tree into the document.
                result = AlignmentTreeBuilderFactory.build(alignment, method, model, progressListener);
                tree = result.tree;
                tree.setAttribute("&DistanceMatrix", result.distance);
                if(outgroup != null) {
                    // Re-roots the tree on the outgroup taxon's node, replacing the builder's
                    // root.
                    tree = new MutableRootedTree(tree, tree.getNode(outgroup));
                }
                List<Tree> treelist = new ArrayList<Tree>(1);
                treelist.add(tree);
                final String dbstr = method.getName() + " tree of ";
                if(seqdesc != null) {
                    description = "tree of " + seqdesc;
                    fullDescription = dbstr + seqdesc;
                } else {
                    fullDescription = dbstr + ano.getSummary();
                }

                DefaultPhylogenyDocument phylogenyDocument = new DefaultPhylogenyDocument(
                        treelist,
                        alignment.getSequenceList(),
                        description,
                        fullDescription,
                        ano,
                        false
                );

                final AnnotatedPluginDocument output = DocumentUtilities.createAnnotatedPluginDocument(phylogenyDocument);
                // The document is already built, but a cancel during the build discards it.
                return progressListener.isCanceled() ? null : output;


            } else {
            // compute the consensus tree from bootstrapped trees.

                if(alignment.getTaxa().size() <= 3 && ! TreeBuilderFactory.isRootedMethod(method)) {
                    throw new DocumentOperationException("Cannot build unrooted consensus tree for 3 sequences.\nPlease select an alignment with 4 or more sequences.");
                }

                // Each array slot holds one resampled tree; after a cancel the later slots stay
                // null, but the method returns before reading them.
                int numOfBs = bassOptions.getNumberOfSamples();
                Tree bs[] = new Tree[numOfBs];

                progressListener.setMessage("generating sample trees");
                progressListener.setProgress(0.01);

                // only forwards cancellation to the sample tree builds
                ProgressListener subprogress = new ProgressListener() {
                    public void _setProgress(double v) { }

                    public void _setIndeterminateProgress() {}

                    public void _setMessage(String s) {}

                    @Override
                    public boolean isCanceled() {
                        return progressListener.isCanceled();
                    }
                };

                for(int i = 0; i < numOfBs && ! progressListener.isCanceled(); ++i) {
                    AlignmentTreeBuilderFactory.Result result;
                    Alignment truncalign;
                    // Bootstrap resamples alignment columns; otherwise a jackknife keeping half of
                    // them, 0.5, is used.
                    if(bassOptions.isBootstrapResampling()) {
                        truncalign = new BootstrappedAlignment(alignment);
                    } else {
                        truncalign = new JackknifedAlignment(alignment, 0.5);
                    }
                    result = AlignmentTreeBuilderFactory.build(truncalign, method, model, subprogress);
                    bs[i] = result.tree;
                    // Sample trees are named sample_tree_0, sample_tree_1, and so on, which is how
                    // they appear if raw trees are saved.
                    bs[i].setAttribute(NexusExporter.treeNameAttributeKey, "sample_tree_" + i);
                    // Progress runs from 0.01 to 0.96 across the samples: with 100 samples,
                    // finishing sample index 49 gives 0.01 + 0.95 × 50/100 = 0.485.
                    progressListener.setProgress(0.95 * (i + 1) / numOfBs + 0.01);
                }

                if(progressListener.isCanceled()) {
                    return null;
                }

                progressListener.setMessage("building consensus tree");
                List<Tree> sortedTopologies;
                // The topology threshold is a percentage, so 95 becomes 0.95; the resulting trees
                // are then rooted and tagged by rootUnrootedTrees.
                if(bassOptions.usesSortTopologies()) {
                    sortedTopologies = new MostProbableTopology(Arrays.asList(bs)).get(0, bassOptions.getTopologyThreshold()/100.0);
                    rootUnrootedTrees(sortedTopologies);
                } else {
                    // The support threshold is also a percentage, so 50 becomes 0.5. Unrooted
                    // methods pass the outgroup to the consensus builder so it can place the root.
                    Double threshold = (double)bassOptions.getSupportThreshold() / 100.0;
                    TreeBuilderFactory.ConsensusMethod consensusMethod = TreeBuilderFactory.ConsensusMethod.GREEDY;
                    ConsensusTreeBuilder treeBuilder = isRootedMethod
                            ? TreeBuilderFactory.buildRooted(bs, threshold, consensusMethod)
                            : TreeBuilderFactory.buildUnRooted(bs, outgroup, threshold, consensusMethod);
                    progressListener.setProgress(1.0);
                    tree = treeBuilder.build();
                    tree.setAttribute(NexusExporter.treeNameAttributeKey, "consensus");
                    tree.setAttribute("consensus method", treeBuilder.getMethodDescription());
                    sortedTopologies = new ArrayList<Tree>();
                    sortedTopologies.add(tree);
                }

                // Summary trees come first in the document's list, and raw sample trees, if kept,
                // follow them.
                List<Tree> treelist = new ArrayList<Tree>(1); {
                    treelist.addAll(sortedTopologies);
                }

                if(bassOptions.isSaveRawTrees()) {
                    if(! isRootedMethod) {
                        if(outgroup != null) {
                            // For unrooted methods with an outgroup, each saved sample tree is
                            // re-rooted on that outgroup, like the single-tree case. The count is
                            // read again from the numberOfSamples option.
                            int nBootstraps = Integer.parseInt(options.getValueAsString("TREE_BUILDER_OPTIONS_numberOfSamples"));
                            for(int i = 0; i < nBootstraps; ++i) {
                                bs[i] =  new MutableRootedTree(bs[i], bs[i].getNode(outgroup));
                            }
                        }
                    }
                    treelist.addAll(Arrays.asList(bs));
                }

                // Mirrors the single-tree naming: the short description needs the document name,
                // and the long one falls back to the summary.
                if(seqdesc != null) {
                    description = "Consensus tree of " + seqdesc;
                    fullDescription = method.getName() + " consensus tree of " + seqdesc;
                } else {
                    fullDescription = method.getName() + " consensus tree of " + ano.getSummary();
                }

                DefaultPhylogenyDocument phylogenyDocument = new DefaultPhylogenyDocument(
                    treelist,
                    alignment.getSequenceList(),
                    description,
                    fullDescription,
                    ano,
                    false
                );

                final AnnotatedPluginDocument output = DocumentUtilities.createAnnotatedPluginDocument(phylogenyDocument);

                return progressListener.isCanceled() ? null : output;
            }

        } catch(IllegalArgumentException ex) {
            // illegal argument exceptions indicate illegal options.
            throw new DocumentOperationException(ex.getMessage());
        }

    }

    /**
     * Builds one tree from unaligned sequences by handing a Needleman–Wunsch affine-gap aligner,
     * configured from "TREE_ALIGNMENT_OPTIONS_", to the tree factory. The method is chosen by
     * display name as in buildAlignmentTree. An unrooted result is re-rooted on the outgroup if
     * one is named, and the tree is returned unwrapped for the caller to annotate.
     */
    private PluginDocument buildSequenceTree(Options options, ProgressListener progressListener, List<Sequence> sequenceList, SequenceDocument.Alphabet alphabet) {

        // set up a pairwise aligner for the sequences the tree is built from
        AlignmentOptions pairwiseOptions = (AlignmentOptions)options.getChildOptions().get("TREE_ALIGNMENT_OPTIONS_");
        Scores similarity = pairwiseOptions.getScores();
        // The free-end-gaps setting is passed to the aligner as its final argument.
        Boolean includeNTermGaps = pairwiseOptions.getFreeEndGaps();

        // Gap open and extend penalties come from the same alignment options as the score matrix.
        NeedlemanWunschLinearSpaceAffine aligner = new NeedlemanWunschLinearSpaceAffine(
                similarity,
                new Float(((AlignmentOptions)options.getChildOptions().get("TREE_ALIGNMENT_OPTIONS_")).getGapOpenPenalty()),
                new Float(((AlignmentOptions)options.getChildOptions().get("TREE_ALIGNMENT_OPTIONS_")).getGapExtendPenalty()),
                includeNTermGaps);

        TreeBuilderFactory.Method method = null;
        for (TreeBuilderFactory.Method possibleMethod : TreeBuilderFactory.Method.values()) {
            if (possibleMethod.getName().equals(options.getValueAsString("TREE_BUILDER_OPTIONS_buildMethod"))) {
                method = possibleMethod;
            }
        }

        // build the tree from an alignment.
        AlignmentTreeBuilderFactory.Result result = AlignmentTreeBuilderFactory.build(sequenceList, method, aligner, progressListener);
        Tree tree = result.tree;

        // Finds the outgroup's position in sequenceList; the last matching name wins, and -1 means
        // none was found.
        int outgroupIndex = -1;
        String outgroup = options.getValueAsString("TREE_BUILDER_OPTIONS_outgroup");
        if(outgroup != null) {
            int index = 0;
            for(Sequence seq : sequenceList) {
                if(seq.getTaxon().getName().equals(outgroup))  {
                    outgroupIndex = index;
                }
                index++;
            }
        }

        // Rooted methods keep their own root, so the outgroup only affects unrooted trees.
        if(outgroupIndex >= 0) {
            if(! TreeBuilderFactory.isRootedMethod(method)) {
                Taxon outgroupTaxon = sequenceList.get(outgroupIndex).getTaxon();
                tree = new MutableRootedTree(tree, result.tree.getNode(outgroupTaxon));
            }
        }

        // For sequences named A, B and C this yields "tree of 3 sequences: A B C".
        String description = "tree of " + sequenceList.size() + " sequences:";
        for(Sequence seq : sequenceList) description += " " + seq.getTaxon().getName();
        return new TreeBuilderDocument(tree, description, options);
    }

    /**
     * Summarises a range of trees, either by most probable topologies or by a greedy consensus at
     * the chosen support threshold. With create=true a new same-taxa document is returned, keeping
     * the originals only when raw trees are saved. With create=false the selected document's trees
     * are replaced in place and ano is returned; null means the user declined to replace an
     * existing summary.
     */
    private AnnotatedPluginDocument buildConsensusFromTrees(SameTaxaTreesDocument ttdoc, AnnotatedPluginDocument ano, ProgressListener progressListener, Options options, boolean create) throws DocumentOperationException {
        TreeBuilderOptions bassOptions = (TreeBuilderOptions)(options.getChildOptions().get("TREE_BUILDER_OPTIONS_"));
        // Trees before getLeadingTreeCount are treated as an earlier summary and left out of the
        // input. For example, with 2 leading trees and 102 in total, indices 2 to 101 are used if
        // getTreeCount returns 102.
        List<Tree> trees = ttdoc.getTrees().subList(bassOptions.getLeadingTreeCount(), bassOptions.getTreeCount());
        boolean removeOriginalTrees = !bassOptions.isSaveRawTrees();

        // When the selected range is not the whole list, the leading trees are taken as an
        // existing summary that in-place replacement will drop, so the user is asked first unless
        // running from a script.
        if(!create && trees.size() != ttdoc.getTrees().size() && !PrivateApiUtilities.isRunningFromScript()) {
            String q = "A summary already exists in this tree document which will be replaced if you continue.\n\n" +
                    "You will not be able to recover the summary if replaced.";
            if(!Dialogs.showConfirmDialog(q, "Replace Existing Summary?", 2)) return null;
        }

        List<Tree> topotrees;
        if(bassOptions.usesSortTopologies()) {
            double threshold = (double)bassOptions.getTopologyThreshold()/100.0;
            // Threshold is a percentage over 100, as in the alignment path; the topologies are
            // then rooted and tagged with their method.
            topotrees = new MostProbableTopology(trees).get(0, threshold);

            rootUnrootedTrees(topotrees);

            if(create) {
                // Keeping raw trees appends every tree in the source document, including any
                // leading ones, after the new topologies.
                if(!removeOriginalTrees) for(Tree tree : ttdoc.getTrees()) topotrees.add(tree);
                DefaultSameTaxaTreesDocument sametaxadoc = new DefaultSameTaxaTreesDocument(
                        topotrees,
                        describeTrees(ano.getName(), "most probable", !removeOriginalTrees, topotrees.size(), trees.size()),
                        null);
                return DocumentUtilities.createAnnotatedPluginDocument(sametaxadoc);
            }

        } else {
            Taxon outgroup = null;
            Tree array[] = trees.toArray(new Tree[0]);
            // Rootedness of the whole set is judged from the first tree alone. Unrooted input gets
            // a null outgroup, leaving rooting to the builder.
            boolean isRooted = array[0] instanceof RootedTree;
            TreeBuilderFactory.ConsensusMethod consensusMethod = TreeBuilderFactory.ConsensusMethod.GREEDY;
            String stringVal = options.getValueAsString("TREE_BUILDER_OPTIONS_supportThreshold");
            String consensusThreshHold = stringVal;
            // The option string is parsed as a percentage, so "50" gives 0.5; a non-numeric value
            // throws NumberFormatException.
            double threshold = Double.parseDouble(consensusThreshHold)/100.0;

            ConsensusTreeBuilder treeBuilder = isRooted
                    ? TreeBuilderFactory.buildRooted(array, threshold, consensusMethod)
                    : TreeBuilderFactory.buildUnRooted(array, outgroup, threshold, consensusMethod);
            // The consensus builder reports progress directly to the operation's listener.
            treeBuilder.addProgressListener(progressListener);
            Tree consensus = treeBuilder.build();
            assert(consensus instanceof RootedTree);
            consensus.setAttribute(NexusExporter.treeNameAttributeKey, "consensus");
            consensus.setAttribute("consensus method", treeBuilder.getMethodDescription());

            if(create) {
                topotrees = new ArrayList<Tree>(1);
                topotrees.add(consensus);

                if(!removeOriginalTrees) for(Tree tree : ttdoc.getTrees()) topotrees.add(tree);
                DefaultSameTaxaTreesDocument sametaxadoc = new DefaultSameTaxaTreesDocument(
                        topotrees,
                        describeTrees(ano.getName(), "consensus", !removeOriginalTrees, topotrees.size(), trees.size()),
                        null);
                return DocumentUtilities.createAnnotatedPluginDocument(sametaxadoc);
            }
            // In-place path: the single consensus becomes the new summary.
            topotrees = Arrays.asList(consensus);
        }

        // In-place replacement needs the trees document to be editable; otherwise the cast throws
        // ClassCastException.
        EditableSameTaxaTreesDocument editableSameTaxaTreesDocument = (EditableSameTaxaTreesDocument)ttdoc;
        List<Tree> replacelist = new ArrayList<Tree>(trees);// make replacelist mutable
        // New summary trees go first, followed by the summarised range. Leading trees from an old
        // summary, and any trees past getTreeCount, are not carried over.
        replacelist.addAll(0, topotrees);
        editableSameTaxaTreesDocument.setTrees(replacelist);

        return ano;
    }

    /**
     * Tags every tree with its summary method and replaces each unrooted tree, in its list slot,
     * with a rooted view. The edge attributes of the unrooted tree are copied onto child nodes so
     * they stay visible once rooted. The index advances with the iterator so set() targets the
     * tree just read; the list must support set().
     */
    private void rootUnrootedTrees(List<Tree> trees) {
        int index = 0;
        for(Iterator<Tree> it = trees.iterator(); it.hasNext(); index++) {
            Tree tree = it.next();
            tree.setAttribute("consensus method", "sort by topology");
            if(tree instanceof RootedTree) continue;
            // The root is placed at whichever internal node the set iterator yields first.
            RootedFromUnrooted rootedTree = new RootedFromUnrooted(tree, tree.getInternalNodes().iterator().next(), true);
            try {
                // copy the edge attributes onto the child nodes of the rooted tree
                for(Node nodei : (Set<Node>)rootedTree.getNodes()) {
                    Node parenti = rootedTree.getParent(nodei);
                    if(parenti == null) continue;
                    // Nodes from the rooted view are looked up in the original unrooted tree; a
                    // pair with no edge there raises NoEdgeException, which is caught below.
                    Edge edgei = tree.getEdge(nodei, parenti);
                    Map mapi = edgei.getAttributeMap();
                    // Edges without attributes contribute nothing to copy.
                    if(mapi == null) continue;
                    for(Object entry : mapi.entrySet()) {
                        Map.Entry centry = (Map.Entry)entry;
                        nodei.setAttribute((String)centry.getKey(), centry.getValue());
                    }
                }
            } catch(Graph.NoEdgeException ex) {
                ex.printStackTrace();
                assert false;
            }
            trees.set(index, rootedTree);
        }
    }

    /**
     * Builds a summary description. A trailing "(N trees)" is stripped from the source name only
     * when N parses as an integer. newTrees counts the originals when they are included, so they
     * are subtracted to get the number of new trees. For example, "Samples (100 trees)" with
     * method "consensus", no originals, 1 new tree and 100 originals gives "Consensus tree
     * constructed from the 100 original trees in Samples ".
     */
    private String describeTrees(String origdoc, String method, boolean includeOriginal, int newTrees, int originalTrees) {
        if(origdoc != null) {
            int parenPos = origdoc.lastIndexOf("(");
            if(parenPos != -1 && origdoc.endsWith(" trees)")) {
                // strip the '(N trees)'
                try {
                    // The text between "(" and the last space must be a number; if parsing fails,
                    // the name is kept unchanged.
                    Integer.valueOf(origdoc.substring(parenPos + 1, origdoc.lastIndexOf(" ")));
                    origdoc = origdoc.substring(0, parenPos);
                } catch(Exception ex) {/* no number present */}
            }
        }

        StringBuilder description = new StringBuilder();
        // Exactly one new tree gets a singular phrase with the method capitalised; otherwise the
        // count is given with a plural.
        if((newTrees - (includeOriginal ? originalTrees : 0)) == 1) {
            description.append(Character.toUpperCase(method.charAt(0))).append(method.substring(1)).append(" tree ");
        } else {
            description.append(newTrees - (includeOriginal ? originalTrees : 0)).append(" ").append(method).append(" trees ");
        }
        if(includeOriginal) {
            if(origdoc == null) {
                description.append("and the ").append(originalTrees).append(" original trees");
            } else {
                description.append("and the ").append(originalTrees).append(" original trees in ").append(origdoc);
            }
            // The verb follows the count of new trees, "it was" for one and "they were" for
            // several, mirroring the check above.
            description.append((newTrees - (includeOriginal ? originalTrees : 0)) == 1 ? " it was" : " they were").append(" constructed from");
        } else {
            description.append("constructed from ");
            if(origdoc == null) {
                description.append(originalTrees).append(" original trees");
            } else {
                description.append("the ").append(originalTrees).append(" original trees in ").append(origdoc);
            }
        }

        return description.toString();
    }

    /**
     * Converts each selected sequence document to a sequence, keeping only the first sequence per
     * taxon and counting repeats from 2 upward. It returns the alphabet shared by all documents,
     * starting from the alphabet passed in. On the first mismatch it returns null at once, leaving
     * sequenceList holding only the sequences read so far.
     */
    private SequenceDocument.Alphabet collectSequences(AnnotatedPluginDocument[] documents, SequenceDocument.Alphabet alphabet, List<Sequence> sequenceList) {
        Set<Taxon> taxonset = new HashSet<Taxon>();
        Map<Taxon, Integer> counts = new HashMap<Taxon, Integer>();
        for(AnnotatedPluginDocument ano : documents) {
            // The cast holds for the multi-document path because the selection signatures allow
            // only sequence documents there.
            SequenceDocument document = (SequenceDocument)ano.getDocument();
            SequenceDocument.Alphabet doc_alphabet = SequenceDocument.Utils.getAlphabet(document);

            if(alphabet == null) {
                alphabet = doc_alphabet;
            } else if(alphabet != doc_alphabet) {
                return null;
            }

            Sequence sequence = SequenceDocument.Utils.asJeblSequence(document);
            // A repeated taxon is not added again; its counter starts at 2, counting the first
            // occurrence, and grows by one per further duplicate.
            if(taxonset.contains(sequence.getTaxon())) {
                Integer count = counts.get(sequence.getTaxon());
                if(count == null) {
                    count = 2;
                } else {
                    count++;
                }
                counts.put(sequence.getTaxon(), count);
            } else {
                taxonset.add(sequence.getTaxon());
                sequenceList.add(sequence);
            }
        }
        return alphabet;
    }
}

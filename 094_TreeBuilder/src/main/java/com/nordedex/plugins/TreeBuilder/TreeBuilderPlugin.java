/*
 * Supplies two tree-building operations to the host application: one builds a phylogenetic tree
 * from a selected alignment or from three or more unaligned sequences, and the other summarises a
 * set of same-taxa trees into a consensus or most-probable-topology tree. Each operation's
 * getOptions builds the option panel, and performOperation later reads it back by the child keys
 * "treeBuilding" and, for raw sequences, "alignment". Alignment input goes through
 * buildTreeFromAlignment, which can resample into many trees and summarise them. Raw sequences are
 * aligned pairwise in buildTreeFromSequences. Tree sets go through buildTreeFromTrees, which
 * either returns a new document or rewrites the selected one in place, with sortByTopology and
 * describeTrees labelling the summary trees.
 */
package com.nordedex.plugins.TreeBuilder;

import com.nordedex.geneious.common.AlignmentOptions;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.SequenceAlignmentUtilities;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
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
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import jebl.evolution.align.AlignmentTreeBuilderFactory;
import jebl.evolution.align.NeedlemanWunschLinearSpaceAffine;
import jebl.evolution.align.scores.Scores;
import jebl.evolution.alignments.Alignment;
import jebl.evolution.alignments.BootstrappedAlignment;
import jebl.evolution.alignments.JackknifedAlignment;
import jebl.evolution.distances.CannotBuildDistanceMatrixException;
import jebl.evolution.graphs.Graph;
import jebl.evolution.graphs.Node;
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
 * Plugin for tree building
 *
 */
public class TreeBuilderPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Tree builder";
    }

    @Override
    public String getDescription() {
        return "Provides phylogenetic tree inference from sequences or an alignment";
    }

    @Override
    public String getVersion() {
        return "4.6.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.6";
    }

    /**
     * Accepts either exactly one alignment document, or three or more nucleotide sequences, or
     * three or more amino acid sequences. The minimum of three matches the check in
     * buildTreeFromAlignment that rejects alignments with fewer than three sequences.
     */
    private DocumentSelectionSignature[] createAlignmentSelectionSignatures() {
        DocumentSelectionSignature one1 = new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1);
        DocumentSelectionSignature three = new DocumentSelectionSignature(NucleotideSequenceDocument.class, 3, Integer.MAX_VALUE);
        DocumentSelectionSignature three2 = new DocumentSelectionSignature(AminoAcidSequenceDocument.class, 3, Integer.MAX_VALUE);
        return new DocumentSelectionSignature[] { one1, three, three2 };
    }

    /**
     * The consensus operation accepts exactly one same-taxa trees document and nothing else.
     */
    private DocumentSelectionSignature[] selectionSignatures = {new DocumentSelectionSignature(SameTaxaTreesDocument.class, 1,1)};

    /**
     * Both operations are registered here; the alignment one is listed first.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {alignmentTreeOperation, consensusTreeOperation };
    }

    /**
     * Builds consensus tree from a set of trees
     */
    private DocumentOperation consensusTreeOperation = new DocumentOperation() {
        public String getUniqueId() {
            return "Build_Tree_From_Trees";
        }

        public GeneiousActionOptions getActionOptions() {
            return new NordedexActionOptions("Consensus Tree Builder", "Build consensus tree from a set of trees",
                    StandardIcons.tree.getIcons(), GeneiousActionOptions.Category.TreeBuilding,
                    GeneiousActionOptions.MainMenu.Tools, true, true, null, false, 0.38);
        }

        public String getHelp() {
            return null;
        }

        public DocumentSelectionSignature[] getSelectionSignatures() {
            return selectionSignatures;
        }

        public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
            // getOptions adds no "treeBuilding" child when the document holds a single tree, so a
            // missing support threshold means there is nothing to summarise and the operation
            // quietly does nothing.
            if(options.getValue("treeBuilding.supportThreshold") == null) {
                return null;
            }
            AnnotatedPluginDocument annotatedDocument = annotatedDocuments[0];
            SameTaxaTreesDocument treesDocument = (SameTaxaTreesDocument)annotatedDocument.getDocument();
            // Passing false for copyAttributes makes buildTreeFromTrees edit treesDocument in
            // place; a null result means the user cancelled the replacement dialog, so nothing is
            // saved.
            if(buildTreeFromTrees(treesDocument, annotatedDocument, progressListener, options, false) == null) {
                return null;
            }
            // The in-place change to the trees list only persists once the annotated document is
            // saved.
            annotatedDocument.saveDocument();
            return null;
        }

        public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
            Options options = new Options(this.getClass());

            SameTaxaTreesDocument treesDocument = (SameTaxaTreesDocument)documents[0].getDocument();
            List<Tree> trees = treesDocument.getTrees();
            // The tree names let the options offer a range of trees to summarise; with a single
            // tree a consensus is meaningless, so only an explanatory label is shown.
            if (trees.size() > 1) {
                List<String> treeNames = new ArrayList<String>(trees.size());
                for (Tree tree : trees) {
                    treeNames.add((String)tree.getAttribute("name"));
                }
                options.addChildOptions("treeBuilding", "", "", new TreeBuilderOptions(null, true, treeNames));
            } else {
                options.addLabel("Cannot create consensus because this document contains only one tree");
            }
            return options;
        }
    };

    /**
     * Builds a tree from one or more sequences
     */
    private DocumentOperation alignmentTreeOperation = new DocumentOperation() {
        public String getUniqueId() {
            return "Build_Tree_From_Alignment";
        }

        public GeneiousActionOptions getActionOptions() {
            return new NordedexActionOptions(Program.name() + " Tree Builder", "Build tree from the selected sequences or sequence alignment",
                    StandardIcons.tree.getIcons(), GeneiousActionOptions.Category.TreeBuilding,
                    GeneiousActionOptions.MainMenu.Tools, true, true, null, false, 0.37);
        }

        public String getHelp() {
            return null;
        }

        public DocumentSelectionSignature[] getSelectionSignatures() {
            return createAlignmentSelectionSignatures();
        }

        public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws DocumentOperationException {
            if (documents.length == 1) {
                AnnotatedPluginDocument annotatedDocument = documents[0];
                final PluginDocument document = annotatedDocument.getDocument();

                AnnotatedPluginDocument resultDocument;
                // Only alignments and same-taxa tree sets are valid single inputs; any other type
                // is rejected with an IllegalArgumentException naming its class.
                if (document instanceof SequenceAlignmentDocument) {
                    resultDocument = buildTreeFromAlignment((SequenceAlignmentDocument)document, annotatedDocument, progressListener, options);
                }
                else if (document instanceof SameTaxaTreesDocument) {
                    resultDocument = buildTreeFromTrees((SameTaxaTreesDocument)document, annotatedDocument, progressListener, options, true);
                }
                else {
                    throw new IllegalArgumentException("Incorrect document type for tree builder: "+document.getClass().getName());
                }
                // A result that differs from the input is a brand-new document to add; a result
                // identical to the input means buildTreeFromTrees modified it in place and it must
                // be saved. A null result, such as after cancelling, yields nothing.
                if(resultDocument != null && resultDocument != annotatedDocument) {
                    return Collections.singletonList(resultDocument);
                }
                else if(resultDocument != null) {
                    annotatedDocument.saveDocument(); //existing document has been modified
                }
                return null;
            }

            // Names must be unique before building, because each sequence becomes a taxon in the
            // tree; this may rename and save the selected documents, or throw.
            checkForDuplicateNames(documents);
            
            List<Sequence> sequenceDocuments = new ArrayList<Sequence>();
            // The returned alphabet is ignored here; only the filled sequence list is used.
            collectSequences(documents, null, sequenceDocuments);

            PluginDocument newTree;
            try {
                newTree = buildTreeFromSequences(options, progressListener, sequenceDocuments);
            } catch (CannotBuildDistanceMatrixException e) {
                throw new DocumentOperationException(e.getMessage(), e);
            }
            if(newTree == null) {
                return null;
            }

            return Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(newTree));
        }

        public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
            Options options;
            options = new Options(TreeBuilderPlugin.class);
            // A single document gets only tree-builder options: the alignment's sequences for an
            // alignment, or tree names when a trees document holds more than one tree, with the
            // other argument left null.
            if(documents.length == 1) {
                PluginDocument document = documents[0].getDocument();
                List<String> treeNames = null;
                List<Sequence> sequences = null;
                if(document instanceof SameTaxaTreesDocument) {
                    List<Tree> trees = ((SameTaxaTreesDocument) document).getTrees();
                    if (trees.size() > 1) {
                        treeNames = new ArrayList<String>(trees.size());
                        for (Tree tree : trees) {
                            treeNames.add((String)tree.getAttribute("name"));
                        }
                    }
                }
                if(document instanceof SequenceAlignmentDocument) {
                    sequences = ((SequenceAlignmentDocument) document).asJeblAlignment(true).getSequenceList();
                }

                TreeBuilderOptions treeBuilderOptions = new TreeBuilderOptions(sequences, true, treeNames);
                options.addChildOptions("treeBuilding", "", "", treeBuilderOptions);
            }
            else {
                // Several sequences need pairwise alignment settings as well; the alphabet
                // returned by collectSequences, which is null when the documents mix alphabets,
                // decides the alignment options offered.
                SequenceDocument.Alphabet alphabet = null;
                List<Sequence> jeblSequences = new ArrayList<Sequence>(documents.length);
                alphabet = collectSequences(documents, alphabet, jeblSequences);
                AlignmentOptions alignmentOptions = new AlignmentOptions(alphabet, true,  "Tree Alignment Options", false, false, false);
                
                options.addChildOptions("alignment", "Tree Alignment Options", "", alignmentOptions);
                TreeBuilderOptions treeBuilderOptions = new TreeBuilderOptions(jeblSequences, false, null);
                options.addChildOptions("treeBuilding", "Tree Builder Options", "", treeBuilderOptions);
            }
            return options;
        }
    };

    /**
     * Collects every name seen more than once across the selection. If any exist, it renames them
     * after confirmation, or without asking when running from a script, and otherwise throws the
     * prepared exception naming one duplicate.
     */
    private void checkForDuplicateNames(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        Set<String> names = new HashSet<String>();
        Set<String> duplicates = new HashSet<String>();
        for (AnnotatedPluginDocument document : documents) {
            if(!names.add(document.getName())) {
                duplicates.add(document.getName());
            }
        }
        if(duplicates.isEmpty()) {
            return;
        }
        DocumentOperationException doe = new DocumentOperationException("Operation cannot be performed because "
                + "some of the selected sequences have identical names(\"" + duplicates.toArray()[0] + "\")."
                + " Please rename the sequence(s) and try again.");
        if(PrivateApiUtilities.isRunningFromScript() || Dialogs.showYesNoDialog("Some of these sequences have identical names. In order to " +
                "perform this operation, there must be no duplicate names. Do you wish rename the original sequences to " +
                "contain no duplicates?", "Duplicate Names Encountered", null, Dialogs.DialogIcon.QUESTION)) {
            // Each document with a duplicated name gets a numeric suffix, and the counter carries
            // on across matches. Two documents named "X" become "X 1" and "X 2", and a suffix
            // already taken by another original name is skipped.
            for (String duplicate : duplicates) {
                int number = 1;
                for (AnnotatedPluginDocument document : documents) {
                    if(document.getName().equals(duplicate)) {
                        String newName;
                        do {
                            newName = document.getName() + " " + number++;
                        } while(names.contains(newName));
                        document.setName(newName);
                    }
                }
            }

            // Every selected document is saved, not only the renamed ones, so that the new names
            // persist.
            for (AnnotatedPluginDocument document : documents) {
                document.save();
            }
        }
        else {
            throw doe;
        }
    }

    /**
     * Build Tree from an alignment of sequences
     */
    private AnnotatedPluginDocument buildTreeFromAlignment(SequenceAlignmentDocument alignmentDocument,
                                                           AnnotatedPluginDocument annotatedDocument,
                                                           ProgressListener progressListener,
                                                           Options options) throws DocumentOperationException {

        // Rejects alignments whose member names or documents collide before any tree work starts.
        SequenceAlignmentUtilities.checkForDuplicateNamesAndDocuments(Collections.singletonList(annotatedDocument));
        TreeBuilderOptions treeBuilderOptions = (TreeBuilderOptions)options.getChildOptions().get("treeBuilding");

        final Alignment alignment = alignmentDocument.asJeblAlignment(true);
        if(alignment.getSequences().size() < 3) {
            throw new DocumentOperationException("Tree cannot be built because selected alignment doesn't contain " +
                    "at least 3 sequences");
        }

        Taxon outgroupTaxon = null;
        TreeBuilderFactory.DistanceModel model = treeBuilderOptions.getDistanceModel();

        TreeBuilderFactory.Method method = null;
        // Matches the chosen method by its display name; there is no break, so if several methods
        // shared a name the last one would win.
        for (TreeBuilderFactory.Method addMethod : TreeBuilderFactory.Method.values()) {
            if(addMethod.getName().equals(options.getValueAsString("treeBuilding.buildMethod"))) {
                method = addMethod;
            }
        }

        String outgroupName = treeBuilderOptions.getOutgroupName();
        // The root must be respected when the method itself yields rooted trees or when the user
        // named an outgroup; this flag later chooses between the rooted and unrooted consensus
        // builders.
        boolean specifyRoot = TreeBuilderFactory.isRootedMethod(method) || outgroupName != null;

        // Finds the taxon whose name equals the chosen outgroup; it stays null when there is no
        // outgroup or no sequence matches.
        if (outgroupName != null) {
            for(Sequence sequence : alignment.getSequenceList())
            {
                if(sequence.getTaxon().getName().equals(outgroupName)) outgroupTaxon = sequence.getTaxon();
            }
        }

        String annotatedDocumentName = annotatedDocument.getName();
        String newDocName;
        try {
            String treeDescription;
            DefaultPhylogenyDocument newTreeDoc;
            if (!treeBuilderOptions.isResampling()) {
                // Without resampling, a single tree is built from the full alignment, and the
                // distance matrix used is kept on the tree as an attribute.
                AlignmentTreeBuilderFactory.Result buildResult = AlignmentTreeBuilderFactory.build(alignment, method, model, progressListener, true);
                Tree tree = buildResult.tree;
                tree.setAttribute("&DistanceMatrix", buildResult.distance);
                // Re-roots the tree on the outgroup's node so that the outgroup sits as the first
                // branch off the root.
                if (outgroupTaxon != null) {
                    tree = new MutableRootedTree(tree, tree.getNode(outgroupTaxon));
                }
                List<Tree> treeList = new ArrayList<Tree>(1);
                treeList.add(tree);
                newDocName = null;
                treeDescription = method.getName() + " tree of ";
                // With a document name the tree is named "<name> tree"; otherwise the name stays
                // null and the description falls back to the document's description field. Either
                // way the name is then made unique among existing documents.
                if (annotatedDocumentName != null) {
                    newDocName = annotatedDocumentName + " tree";
                    treeDescription += annotatedDocumentName;
                } else {
                    Object description = annotatedDocument.getFieldValue(DocumentField.DESCRIPTION_FIELD);
                    treeDescription += description;
                }
                newDocName = DocumentUtilities.getUniqueNameForDocument(newDocName);
                newTreeDoc = new DefaultPhylogenyDocument(treeList, alignment.getSequenceList(), newDocName, treeDescription, annotatedDocument, false);

            } else {
                // An unrooted consensus needs at least four taxa, so three-sequence alignments are
                // refused here unless the method is rooted.
                if(alignment.getTaxa().size() <= 3 && !TreeBuilderFactory.isRootedMethod(method)) {
                    throw new DocumentOperationException("Cannot build unrooted consensus tree for 3 sequences.\nPlease select an alignment with 4 or more sequences.");
                }
                progressListener.setMessage("generating sample trees");
                progressListener.setProgress(0.01);
                // Wraps the outer listener so that each per-sample build honours cancellation but
                // cannot overwrite the overall progress and message, which the loop below drives
                // itself.
                ProgressListener workProgress = new ProgressListener() {

                    protected void _setProgress(double fractionCompleted) { }

                    protected void _setIndeterminateProgress() {
                    }

                    protected void _setMessage(String message) {
                    }

                    public boolean isCanceled() {
                        return progressListener.isCanceled();
                    }
                };
                int numberOfSamples = treeBuilderOptions.getNumberOfSamples();
                Tree[] trees = new Tree[numberOfSamples];

                // Seeding from the options makes the same seed on the same alignment give the same
                // sequence of resampled alignments.
                Random random = new Random(treeBuilderOptions.getRandomSeed());

                // The loop stops early on cancellation, which leaves the remaining array slots
                // null; the check after the loop returns before those slots are read.
                for (int i = 0; i < numberOfSamples && !progressListener.isCanceled(); i++) {
                    Alignment sampleAlignment;

                    // Bootstrapping resamples columns; otherwise jackknifing is used with a
                    // fraction of 0.5, and both draw from the same seeded random source.
                    if (treeBuilderOptions.isBootstrap()) {
                        sampleAlignment = new BootstrappedAlignment(alignment, random);
                    } else {
                        sampleAlignment = new JackknifedAlignment(alignment, 0.5, random);
                    }

                    AlignmentTreeBuilderFactory.Result buildResult = AlignmentTreeBuilderFactory.build(sampleAlignment, method, model, workProgress, true);
                    trees[i] = buildResult.tree;
                    if (outgroupTaxon != null) trees[i] = new MutableRootedTree(trees[i], trees[i].getNode(outgroupTaxon));
                    trees[i].setAttribute("name", "sample_tree_" + i);
                    // Progress runs from 0.01 to 0.96 across the samples; with 100 samples, after
                    // sample index 49 it is 0.95 × 50 / 100 + 0.01 = 0.495.
                    progressListener.setProgress((0.95 * (i + 1)) / numberOfSamples + 0.01);
                }

                if(progressListener.isCanceled()) {
                    return null;
                }
                progressListener.setMessage("building consensus tree");

                List<Tree> consensusTrees;
                Tree consensusTree;
                ConsensusTreeBuilder treeBuilder;
                // With topology sorting, the sample trees are grouped into their most frequent
                // topologies, with the threshold converted from percent to a fraction, and then
                // turned into rooted, labelled trees.
                if(treeBuilderOptions.isSortTopologies()) {
                    MostProbableTopology topologies = new MostProbableTopology(Arrays.asList(trees));
                    consensusTrees = topologies.get(0, treeBuilderOptions.getTopologyThreshold() / 100.0);

                    sortByTopology(consensusTrees);
                }
                else {
                    // Otherwise a greedy consensus is built, keeping clades supported at or above
                    // the threshold given as a percent; 70 becomes 0.7.
                    double supportThreshold = treeBuilderOptions.getSupportThreshold() / 100.0;
                    TreeBuilderFactory.ConsensusMethod consensusMethod = TreeBuilderFactory.ConsensusMethod.GREEDY;
                    // Rooted sample trees need the rooted consensus builder; unrooted ones are
                    // summarised as unrooted, with the outgroup passed along.
                    if(specifyRoot) {
                        treeBuilder = TreeBuilderFactory.buildRooted(trees, supportThreshold, consensusMethod);
                    }
                    else {
                        treeBuilder = TreeBuilderFactory.buildUnRooted(trees, outgroupTaxon, supportThreshold, consensusMethod);
                    }
                    progressListener.setProgress(1);
                    consensusTree = treeBuilder.build();
                    consensusTree.setAttribute("name", "consensus");
                    consensusTree.setAttribute("consensus method", treeBuilder.getMethodDescription());
                    consensusTrees = new ArrayList<Tree>();
                    consensusTrees.add(consensusTree);
                }


                // The summary trees come first in the resulting document, and the raw sample trees
                // follow only when the user asked to keep them.
                List<Tree> treeList = new ArrayList<Tree>(1);
                treeList.addAll(consensusTrees);
                if (treeBuilderOptions.isSaveRawTrees()) {
                    //re-root trees
                    if (!specifyRoot && outgroupTaxon != null) {
                        int treeCount = Integer.parseInt(options.getValueAsString("treeBuilding.numberOfSamples"));
                        for (int i = 0; i < treeCount; i++) {
                            trees[i] = new MutableRootedTree(trees[i], trees[i].getNode(outgroupTaxon));
                        }
                    }
                    treeList.addAll(Arrays.asList(trees));
                }
                newDocName = null;
                // Naming mirrors the single-tree branch, but with "consensus tree" in place of
                // "tree".
                treeDescription = method.getName() + " consensus tree of ";
                if (annotatedDocumentName != null) {
                    newDocName = annotatedDocumentName + " consensus tree";
                    treeDescription += annotatedDocumentName;
                } else {
                    Object description = annotatedDocument.getFieldValue(DocumentField.DESCRIPTION_FIELD);
                    treeDescription += description;
                }

                newDocName = DocumentUtilities.getUniqueNameForDocument(newDocName);
                newTreeDoc = new DefaultPhylogenyDocument(treeList, alignment.getSequenceList(), newDocName, treeDescription, annotatedDocument, false);

            }
            AnnotatedPluginDocument annotatedPhylogeny = DocumentUtilities.createAnnotatedPluginDocument(newTreeDoc);
            // A cancel during the final document creation still discards the result.
            return (progressListener.isCanceled() ? null : annotatedPhylogeny);
        }
        catch(IllegalArgumentException e) {    //Could not build tree.
            throw new DocumentOperationException(e.getMessage());
        }
    }

    /**
     * Build Tree from one or more sequences
     */
    private PluginDocument buildTreeFromSequences(Options options,
                                                  ProgressListener p, List<Sequence> sequences) throws CannotBuildDistanceMatrixException {

        // The "alignment" child options, added by getOptions for multi-sequence input, supply the
        // substitution scores, gap penalties and end-gap handling for pairwise Needleman-Wunsch
        // alignment.
        Scores scores = ((AlignmentOptions)options.getChildOptions().get("alignment")).getScores();
        final Boolean freeGapAtEnds = ((AlignmentOptions)options.getChildOptions().get("alignment")).isFreeGapAtEnds();
        TreeBuilderOptions treeBuilderOptions = (TreeBuilderOptions)options.getChildOptions().get("treeBuilding");

        NeedlemanWunschLinearSpaceAffine alignmentMethod = new NeedlemanWunschLinearSpaceAffine(scores,
                        (float)((AlignmentOptions)options.getChildOptions().get("alignment")).getOpenGapPenalty(),
                        (float)((AlignmentOptions)options.getChildOptions().get("alignment")).getExtendGapPenalty(),
                        freeGapAtEnds
        );
        TreeBuilderFactory.Method method = null;
        for (TreeBuilderFactory.Method addMethod : TreeBuilderFactory.Method.values()) {
            if(addMethod.getName().equals(options.getValueAsString("treeBuilding.buildMethod"))) {
                method = addMethod;
            }
        }

        // Aligns the sequences pairwise and builds the tree in one call, using the distance model
        // from the tree-builder options.
        AlignmentTreeBuilderFactory.Result buildResult = AlignmentTreeBuilderFactory.build(sequences, method, alignmentMethod, p, treeBuilderOptions.getDistanceModel());
        Tree tree = buildResult.tree;
        // Copies each sequence's attributes, which collectSequences filled from the document's
        // displayable fields, onto the matching tree node; taxa with no node are skipped.
        for(Sequence s : sequences) {
            Node n = tree.getNode(s.getTaxon());
            if (n != null) {
                for(String name : s.getAttributeNames()) {
                    n.setAttribute(name, s.getAttribute(name));
                }
            }
        }
        // Records the index of the sequence named as the outgroup; if several share that name the
        // last one wins, and -1 means none.
        int outgroupIndex = -1;
        String outgroupName = options.getValueAsString("treeBuilding.outgroup");
        if(outgroupName != null) {
            int i = 0;
            for(Sequence sequence : sequences) {
                if(sequence.getTaxon().getName().equals(outgroupName)) outgroupIndex = i;
                i++;
            }
        }
        // Re-rooting on the outgroup applies only to unrooted methods; trees from rooted methods
        // keep the root the method gave them.
        if(outgroupIndex >= 0 && !TreeBuilderFactory.isRootedMethod(method)) {
            Taxon newOutgroupTaxon = sequences.get(outgroupIndex).getTaxon();
            tree = new MutableRootedTree(tree, buildResult.tree.getNode(newOutgroupTaxon));
        }
        // The description lists the count and every taxon name, as in "tree of 3 sequences: A B
        // C".
        StringBuilder descBuilder = new StringBuilder("tree of " + sequences.size() + " sequences:");
        for (Sequence sequence : sequences) {
            descBuilder.append(" ").append(sequence.getTaxon().getName());
        }
        return new TreeBuilderDocument(tree, descBuilder.toString(), options);
    }

    /**
     * build consensus tree from a set of trees
     */
    private AnnotatedPluginDocument buildTreeFromTrees(SameTaxaTreesDocument treesDocument,
                                                       AnnotatedPluginDocument annotatedDocument,
                                                       ProgressListener progressListener,
                                                       Options options, boolean copyAttributes)
            throws DocumentOperationException {

        TreeBuilderOptions treeBuilderOptions = (TreeBuilderOptions)options.getChildOptions().get("treeBuilding");

        // Only the tree range chosen in the options is considered; an empty range is reported as
        // an error.
        List<Tree> trees = treesDocument.getTrees().subList(treeBuilderOptions.getNTreeStart(), treeBuilderOptions.getNTreeStop());
        if(trees.size() == 0) {
            throw new DocumentOperationException("This document contains no trees");
        }

        List<Tree> treeList;
        boolean saveRawTrees = treeBuilderOptions.isSaveRawTrees();

        // For in-place edits over only part of the document, the user confirms first, because
        // setTrees below keeps only the selected range, so trees outside it are dropped. A
        // remembered preference or a script run skips the question.
        if(!copyAttributes && trees.size() != treesDocument.getTrees().size()) {
            if(!PrivateApiUtilities.isRunningFromScript()) {
                Object option = Dialogs.showDialogWithRememberMyPreference(new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Replace Existing Summary Tree?", null, Dialogs.DialogIcon.WARNING),
                        "A summary tree already exists for this set of trees, which will be replaced if you continue.\n\n" +
                        "You will not be able to recover the summary tree if replaced.", "always_replace_summary_tree", "Always replace summary tree without asking");
                if(!Dialogs.OK.equals(option)) {
                    return null;
                }
            }
        }

        // Integer arithmetic rounds the burn-in down: 10 percent of 15 trees gives 150 / 100 = 1
        // tree skipped from the start.
        int burnIn = (treeBuilderOptions.getBurninPercentage() * trees.size())/100;
        List<Tree> allTreesBesideBurnIn = trees;
        List<Tree> nonBurnintrees = trees.subList(burnIn, trees.size()-1);
        // Topology sorting returns the most probable topologies above the threshold, made rooted
        // by sortByTopology.
        if(treeBuilderOptions.isSortTopologies()) {
            double sortThreshold = treeBuilderOptions.getTopologyThreshold()/100.0;
            MostProbableTopology topologies = new MostProbableTopology(nonBurnintrees);
            treeList = topologies.get(0, sortThreshold);
            sortByTopology(treeList);

            // For a new document, the originals are appended after the summaries only when raw
            // trees are to be saved, and the description is built from the list size and the
            // number of trees summarised.
            if (copyAttributes) {
                if (saveRawTrees) {
                    List<Tree> currentTrees = treesDocument.getTrees();
                    for (Tree tree : currentTrees) {
                        treeList.add(tree);
                    }
                }
                String description = describeTrees(annotatedDocument.getName(), "most probable", saveRawTrees, treeList.size(), nonBurnintrees.size());
                return DocumentUtilities.createAnnotatedPluginDocument(new DefaultSameTaxaTreesDocument(treeList, description, null));
            }
        }
        else {
            //build consensus trees
            Taxon outgroupTaxon = null;
            Tree[] nonRootedTrees = (treeList = nonBurnintrees).toArray(new Tree[treeList.size()]);
            // Whether the first tree is rooted decides the consensus builder for the whole set; no
            // outgroup is supplied in this path.
            boolean specifyRoot = nonRootedTrees[0] instanceof RootedTree;
            ConsensusTreeBuilder treeBuilder;

            TreeBuilderFactory.ConsensusMethod consensusMethod = TreeBuilderFactory.ConsensusMethod.GREEDY;

            double supportThreshold = Double.parseDouble(options.getValueAsString("treeBuilding.supportThreshold"))/100.0;
            if(specifyRoot) {
                treeBuilder = TreeBuilderFactory.buildRooted(nonRootedTrees, supportThreshold, consensusMethod);
            }
            else {
                treeBuilder = TreeBuilderFactory.buildUnRooted(nonRootedTrees, outgroupTaxon, supportThreshold, consensusMethod);
            }

            // The consensus build reports its progress straight to the caller's listener.
            treeBuilder.addProgressListener(progressListener);
            Tree consensusTree = treeBuilder.build();
            assert consensusTree instanceof RootedTree;
            consensusTree.setAttribute("name", "consensus");
            consensusTree.setAttribute("consensus method", treeBuilder.getMethodDescription());

            if (copyAttributes) {
                treeList = new ArrayList<Tree>(1);
                treeList.add(consensusTree);
                if (saveRawTrees) {
                    List<Tree> currentTrees = treesDocument.getTrees();
                    for (Tree tree : currentTrees) {
                        treeList.add(tree);
                    }
                }
                String description = describeTrees(annotatedDocument.getName(), "consensus", saveRawTrees, treeList.size(), nonBurnintrees.size());
                return DocumentUtilities.createAnnotatedPluginDocument(new DefaultSameTaxaTreesDocument(treeList, description, null));
            } else {
                // For the in-place path, the single consensus tree becomes the list that is put in
                // front of the existing trees below.
                treeList = Arrays.asList(consensusTree);
            }
        }

        // The in-place path requires an editable trees document; any other implementation would
        // fail this cast with a ClassCastException.
        EditableSameTaxaTreesDocument editableDoc = (EditableSameTaxaTreesDocument)treesDocument;

        // Builds a fresh, mutable copy of the selected range and inserts the summary trees at its
        // front, so they become the first trees of the document.
        List<Tree> list = new ArrayList<Tree>(allTreesBesideBurnIn);
        list.addAll(0, treeList);
        editableDoc.setTrees(list);
        return annotatedDocument;
    }

    /**
     * Labels every tree as sorted by topology and replaces each unrooted one, in place in the
     * given list, with a rooted view whose root is the first internal node the tree yields. The
     * list must therefore support set.
     */
    private void sortByTopology(List<Tree> trees) {
        for (int i = 0; i < trees.size(); i++) {
            Tree treeOrTree = trees.get(i);
            treeOrTree.setAttribute("consensus method", "sort by topology");
            if(!(treeOrTree instanceof RootedTree)) {
                RootedFromUnrooted rootedTree = new RootedFromUnrooted(treeOrTree, treeOrTree.getInternalNodes().iterator().next(), true);
                //copy edge attributes onto nodes
                try {
                    // In the rooted view each node takes over the attributes of the edge to its
                    // parent, because branch data such as support values would otherwise be lost
                    // with the edges; the root has no parent and is skipped.
                    for(Node node : rootedTree.getNodes()) {
                        Node parent = rootedTree.getParent(node);
                        if(parent == null) {
                            continue;
                        }
                        Graph.Edge edge = treeOrTree.getEdge(node, parent);
                        Map<String, Object> attributes2 = edge.getAttributeMap();
                        if(attributes2 != null) {
                            for(Map.Entry<String, Object> entry : attributes2.entrySet()) {
                                node.setAttribute(entry.getKey(), entry.getValue());
                            }
                        }
                    }
                } catch (Graph.NoEdgeException e) {
                    e.printStackTrace();
                    assert false;
                }

                trees.set(i, rootedTree);
            }
        }
    }

    /**
     * Builds a human-readable description of the summary trees. It first drops a trailing "(N
     * trees)" suffix from the document name, but only when N parses as an integer.
     */
    private String describeTrees(String treesDocName, String treesName, boolean saveRawTrees, int totalTrees, int originalTrees) {
        //strip a trailing "(N trees)" suffix from the document name
        if(treesDocName != null) {
            int indexOfBracket = treesDocName.lastIndexOf("(");
            if(indexOfBracket != -1 && treesDocName.endsWith(" trees)")) {
                try {
                    // The text between the bracket and the last space must be a number; if parsing
                    // fails, the name is left unchanged.
                    Integer.valueOf(treesDocName.substring(indexOfBracket + 1, treesDocName.lastIndexOf(" ")));
                    treesDocName = treesDocName.substring(0, indexOfBracket);
                }
                catch(Exception e) {
                    //ignore
                }
            }
        }
        StringBuilder builder = new StringBuilder();
        // The new summary trees are counted as the total minus the originals when those were saved
        // too. With 101 trees, 100 of them originals and raw trees saved, one new tree remains and
        // the singular, capitalised form is used.
        int newTrees = totalTrees-(saveRawTrees ? originalTrees : 0);
        if(newTrees == 1) {
            String consensus = Character.toUpperCase(treesName.charAt(0)) + treesName.substring(1);
            builder.append(consensus).append(" tree ");
        }
        else {
            builder.append(newTrees).append(" ").append(treesName).append(" trees ");
        }

        // For a name "Sample (100 trees)", one consensus tree and no raw trees, the name becomes
        // "Sample " and the result reads "Consensus tree constructed from the 100 original trees
        // in Sample ".
        if(saveRawTrees) {
            if(treesDocName == null) {
                builder.append("and the ").append(originalTrees).append(" original trees");
            }
            else {
                builder.append("and the ").append(originalTrees).append(" original trees in ").append(treesDocName);
            }
            builder.append(newTrees == 1 ? " it was" : " they were").append(" constructed from");
        }
        else {
            builder.append("constructed from ");
            if(treesDocName == null) {
                builder.append(originalTrees).append(" original trees");
            }
            else {
                builder.append("the ").append(originalTrees).append(" original trees in ").append(treesDocName);
            }
        }
        return builder.toString();
    }

    /**
     * Converts the documents to jebl sequences, skipping repeated taxa, and returns their common alphabet
     * or null if the alphabets differ.
     */
    private static SequenceDocument.Alphabet collectSequences(AnnotatedPluginDocument[] documents, SequenceDocument.Alphabet alphabet,
                                                              List<Sequence> sequences) {
        // A taxon seen again is counted in duplicateCounts but not added a second time, so each
        // taxon appears only once in the output list.
        Set<Taxon> taxa = new HashSet<Taxon>();
        Map<Taxon, Integer> duplicateCounts = new HashMap<Taxon, Integer>();
        for (AnnotatedPluginDocument document : documents) {
            SequenceDocument sequenceDocument = (SequenceDocument)document.getDocumentOrNull();
            SequenceDocument.Alphabet documentAlphabet = SequenceUtilities.getAlphabet(sequenceDocument);
            // The first document fixes the alphabet; the first mismatch returns null at once,
            // leaving in the list only the sequences collected before it.
            if (alphabet == null) {
                alphabet = documentAlphabet;
            } else if (alphabet != documentAlphabet) {
                return null;
            }
            Sequence sequence = SequenceUtilities.asJeblSequence(sequenceDocument);
            // Every displayable field value is carried onto the jebl sequence, so
            // buildTreeFromSequences can later copy it onto the tree nodes.
            for (DocumentField field : document.getDisplayableFields()) {
                sequence.setAttribute(field.getName(), document.getFieldValue(field));
            }
            if (taxa.contains(sequence.getTaxon())) {
                Integer count = duplicateCounts.get(sequence.getTaxon());
                duplicateCounts.put(sequence.getTaxon(), count == null ? 2 : count + 1);
            } else {
                taxa.add(sequence.getTaxon());
                sequences.add(sequence);
            }
        }
        return alphabet;
    }

}

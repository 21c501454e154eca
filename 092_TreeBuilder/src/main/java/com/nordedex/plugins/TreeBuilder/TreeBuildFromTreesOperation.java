/*
 * Turns the trees of one same-taxa trees document into a summary and writes it back into that same
 * document. The summary is either a greedy consensus tree or the most probable topologies.
 * getOptions offers the tree-building settings only when the document holds more than one tree.
 * performOperation reads those settings, calls summarizeTrees with appendToDocument false, saves
 * the edited document and returns null, so no new document is produced. The branches in
 * summarizeTrees that build a new document run only when appendToDocument is true.
 */
package com.nordedex.plugins.TreeBuilder;

import com.nordedex.geneious.common.privateapi.RunMode;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.types.EditableSameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.documents.types.SameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultSameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jebl.evolution.taxa.Taxon;
import jebl.evolution.trees.ConsensusTreeBuilder;
import jebl.evolution.trees.MostProbableTopology;
import jebl.evolution.trees.RootedTree;
import jebl.evolution.trees.Tree;
import jebl.evolution.trees.TreeBuilderFactory;
import jebl.util.ProgressListener;

class TreeBuildFromTreesOperation extends AbstractTreeBuildOperation {
    /**
     * Exactly one SameTaxaTreesDocument (minimum 1, maximum 1) may be selected, so docs[0] and
     * annotatedDocuments[0] below are the only input.
     */
    private DocumentSelectionSignature[] selectionSignatures = new DocumentSelectionSignature[] {
            new DocumentSelectionSignature(SameTaxaTreesDocument.class, 1 ,1)
    };

    public String getUniqueId() {
        return "Build_Tree_From_Trees";
    }

    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Consensus Tree Builder", "Build consensus tree from a set of trees", StandardIcons.tree.getIcons(), GeneiousActionOptions.Category.TreeBuilding)
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.38).setInPopupMenu(true).setInMainToolbar(true);
    }

    public String getHelp() {
        return null;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return selectionSignatures;
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] docs, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // The threshold exists only when getOptions added the "treeBuilding" child options, so a
        // single-tree document, which only gets a label, stops here.
        Object supportThreshold = options.getValue("treeBuilding.supportThreshold");
        if(supportThreshold == null) {
            return null;
        }
        AnnotatedPluginDocument apd = docs[0];
        final SameTaxaTreesDocument trees = (SameTaxaTreesDocument)apd.getDocument();
        apd = summarizeTrees(trees, apd, progressListener, options, false /*modify the existing document*/);

        if (apd == null) {
            return null;
        }
        apd.saveDocument();
        return null;
    }

    public Options getOptions(AnnotatedPluginDocument... annotatedDocuments)  throws DocumentOperationException {
        Options options = new Options(getClass());

        final SameTaxaTreesDocument doc = (SameTaxaTreesDocument)annotatedDocuments[0].getDocument();
        List<Tree> trees = doc.getTrees();
        // With one tree there is nothing to summarize, so the user sees a label instead of
        // settings.
        if(trees.size() > 1) {
            List<String> treeNames = new ArrayList<String>(trees.size());
            for(Tree t : trees) {
                treeNames.add((String)t.getAttribute("name"));
            }
            options.addChildOptions("treeBuilding", "", "", new TreeBuilderOptions(null, true, treeNames));
        }else {
            options.addLabel("Cannot create consensus because this document contains only one tree");
        }
        return options;
    }

    private static AnnotatedPluginDocument summarizeTrees(
            SameTaxaTreesDocument trees, AnnotatedPluginDocument apd, ProgressListener progressListener,
            Options options, boolean appendToDocument) throws DocumentOperationException {
        // This is the child options object that getOptions registered under "treeBuilding".
        TreeBuilderOptions o = (TreeBuilderOptions)options.getChildOptions().get("treeBuilding");
        // subList is a view from the first index up to the end index, which is exclusive, so only
        // the user's chosen range is summarized.
        List<Tree> selectedTrees = trees.getTrees().subList(o.getFirstTreeIndex(), o.getEndTreeIndex());

        if(selectedTrees.isEmpty()) {
            throw new DocumentOperationException("This document contains no trees");
        }


        //check for existing summary trees
        boolean keepExistingSummaryTrees = o.isIncludeOriginalTrees();
        // The dialog appears only when editing in place, only when the chosen range is smaller
        // than the whole document, and only when running interactively. The user can store "always
        // replace" under the preference key to skip it.
        if (!appendToDocument && selectedTrees.size() != trees.getTrees().size() && !RunMode.isNonInteractive()) {
            String message = "A summary tree already exists for this set of trees, which will be replaced if you continue.\n\n" +
                    "You will not be able to recover the summary tree if replaced.";
            Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(com.nordedex.geneious.publicapi.components.Dialogs.OK_CANCEL, "Replace Existing Summary Tree?", null, Dialogs.DialogIcon.WARNING);
            Object result = com.nordedex.geneious.publicapi.components.Dialogs.showDialogWithRememberMyPreference(dialogOptions, message, "always_replace_summary_tree", "Always replace summary tree without asking");
            if (!com.nordedex.geneious.publicapi.components.Dialogs.OK.equals(result)) {
                return null;
            }
        }

        // Integer arithmetic rounds down. A 10% burn-in on 200 trees drops the first 20, and 15%
        // of 10 trees drops 1.
        int numberToRemove = o.getBurnInPercent() * selectedTrees.size() / 100;
        List<Tree> originalTrees = selectedTrees;
        selectedTrees = selectedTrees.subList(numberToRemove, selectedTrees.size() - 1);

        if(selectedTrees.isEmpty()) {
            throw new DocumentOperationException("<html><b>Burn-in % is too high</b><br><br>The current burn-in setting will mean all trees are discarded. Burn-in must be reduced for this tree set.");
        }
        
        List<Tree> summaryTrees;
        if(o.isMostProbableTopology()) {
            // The threshold is entered as a percentage, so 95 becomes 0.95.
            double probabilityThreshold = o.getTopologyProbabilityThreshold()/100.0;
            MostProbableTopology topology = new MostProbableTopology(selectedTrees);
            summaryTrees = topology.get(0, probabilityThreshold);
            // Unrooted results are rooted here so that the document ends up holding rooted summary
            // trees.
            rootUnrootedTrees(summaryTrees);

            if (appendToDocument) {
                if(keepExistingSummaryTrees) {
                    for(Tree t : trees.getTrees()) {
                        summaryTrees.add(t);
                    }
                }
                String description = describeTreeSet(apd.getName(), "most probable", keepExistingSummaryTrees, summaryTrees.size(), selectedTrees.size());
                SameTaxaTreesDocument newDocument = new DefaultSameTaxaTreesDocument(summaryTrees, description, null);
                return DocumentUtilities.createAnnotatedPluginDocument(newDocument);
            }
        }
        else {
            Taxon rootTaxon = null;
            Tree[] treeArray = selectedTrees.toArray(new Tree[selectedTrees.size()]);
            // Rooted versus unrooted consensus is decided by the type of the first remaining tree.
            // rootTaxon is null, so no outgroup reaches the unrooted builder.
            boolean isRootedMethod = treeArray[0] instanceof RootedTree;
            TreeBuilderFactory.ConsensusMethod method = TreeBuilderFactory.ConsensusMethod.GREEDY;
            // The support threshold is read as a percentage string, so "50" gives 0.5.
            ConsensusTreeBuilder builder = createTreeBuilder(isRootedMethod, rootTaxon, treeArray, Double.parseDouble(options.getValueAsString("treeBuilding.supportThreshold"))/100.0, method);
            builder.addProgressListener(progressListener);
            Tree summaryTree = buildConsensusTree(builder);
            assert summaryTree instanceof RootedTree;
            if (appendToDocument) {
                summaryTrees = new ArrayList<Tree>(1);
                summaryTrees.add(summaryTree);
                if(keepExistingSummaryTrees) {
                    for(Tree t : trees.getTrees()) {
                        summaryTrees.add(t);
                    }
                }

                String description = describeTreeSet(apd.getName(), "consensus", keepExistingSummaryTrees, summaryTrees.size(), selectedTrees.size());
                SameTaxaTreesDocument newDocument = new DefaultSameTaxaTreesDocument(summaryTrees, description, null);
                return DocumentUtilities.createAnnotatedPluginDocument(newDocument);
            }
            else {
                summaryTrees = Arrays.asList(summaryTree);
            }
        }
        // This cast requires the selected document to be editable, because its tree list is
        // replaced in place.
        EditableSameTaxaTreesDocument sameDocument = (EditableSameTaxaTreesDocument)trees;
        // This list is built from the range chosen before burn-in, so trees outside the
        // first-to-end range are not kept. That loss is what the dialog above warns about.
        List<Tree> allTrees = new ArrayList<Tree>(originalTrees);
        // The summary trees go in front of the original trees. For example, one consensus tree and
        // 100 originals give 101 trees with the consensus at index 0.
        allTrees.addAll(0, summaryTrees);
        sameDocument.setTrees(allTrees);
        return apd;
    }
}

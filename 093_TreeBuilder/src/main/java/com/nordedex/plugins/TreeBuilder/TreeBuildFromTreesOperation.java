package com.nordedex.plugins.TreeBuilder;

import com.nordedex.geneious.common.privateapi.p;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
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
import java.util.Collections;
import java.util.List;

import jebl.evolution.taxa.Taxon;
import jebl.evolution.trees.ConsensusTreeBuilder;
import jebl.evolution.trees.MostProbableTopology;
import jebl.evolution.trees.RootedTree;
import jebl.evolution.trees.Tree;
import jebl.evolution.trees.TreeBuilderFactory;
import jebl.evolution.trees.Utils;
import jebl.util.ProgressListener;

/**
 * Creates a tree-like summary of a set of trees, for use when you have a document with
 * many trees of which you want to know the key features (similar to an alignment consensus), but you do
 * not have an alignment used in the actual underlying search for the tree set itself.
 *
 */
class TreeBuildFromTreesOperation extends AbstractTreeBuildOperation {
    static final String SAVE_CONSENSUS_SEPARATELY_KEY = "saveConsensusSeparately";

    private DocumentSelectionSignature[] selectionSignatures = new DocumentSelectionSignature[]{
            new DocumentSelectionSignature(SameTaxaTreesDocument.class, 1, 1)
    };

    public String getUniqueId() {
        return "Build_Tree_From_Trees";
    }

    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Consensus Tree Builder", "Build consensus tree from a set of trees", StandardIcons.tree.getIcons(), GeneiousActionOptions.Category.TreeBuilding).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, .38).setInPopupMenu(true).setInMainToolbar(true);
    }

    public String getHelp() {
        return "To build a consensus tree, select a tree document";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return selectionSignatures;
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // Without a support threshold there is nothing to run. This is the case when getOptions
        // returned only the "one tree" label.
        if (options.getValue("treeBuilding.supportThreshold") == null) {
            return null;
        }
        // We already checked that there is only one document
        AnnotatedPluginDocument annotatedDocument = annotatedDocuments[0];
        SameTaxaTreesDocument treesDocument = (SameTaxaTreesDocument)annotatedDocument.getDocument();

        // The Boolean is unboxed into a primitive parameter, so this option must be present
        // whenever the support threshold is.
        AnnotatedPluginDocument summaryDocument = buildSummaryDocument(treesDocument, annotatedDocument, progressListener, options, (Boolean)options.getValue(SAVE_CONSENSUS_SEPARATELY_KEY));
        return summaryDocument == null ? null : Collections.singletonList(summaryDocument);
    }

    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        Options options = new Options(this.getClass());
        // We already checked that there is only one document
        SameTaxaTreesDocument treesDocument = (SameTaxaTreesDocument)documents[0].getDocument();
        List<Tree> trees = treesDocument.getTrees();

        // A consensus needs at least two trees. With zero or one tree, only a label is shown and
        // no child options are added, which makes performOperation return null.
        if (trees.size() <= 1) {
            options.addLabel("Cannot create consensus because this document contains only one tree");
        } else {
            List<String> treeNames = new ArrayList<String>(trees.size());
            for (Tree tree : trees) {
                // Each tree's "name" attribute is passed as a String so the options can list the
                // trees by name.
                treeNames.add((String) tree.getAttribute("name"));
            }
            options.addChildOptions("treeBuilding", "", "", new TreeBuilderOptions(null, null, true, treeNames));
            options.addBooleanOption(SAVE_CONSENSUS_SEPARATELY_KEY, "Save tree(s) separately", false);
        }

        return options;
    }

    private static AnnotatedPluginDocument buildSummaryDocument(SameTaxaTreesDocument treesDocument, AnnotatedPluginDocument annotatedDocument, ProgressListener progressListener, Options options, boolean saveConsensusSeparately) throws DocumentOperationException {
        TreeBuilderOptions treeOptions = (TreeBuilderOptions) options.getChildOptions().get("treeBuilding");

        List<Tree> originalTrees = treesDocument.getTrees();

        // Of all trees in the document, the ones we care about are the ones to
        // build a summary tree from
        List<Tree> trees = originalTrees.subList(treeOptions.getSummaryTreeCount(), treeOptions.getTreeCount());

        if (trees.isEmpty()) {
            throw new DocumentOperationException("This document contains no trees");
        }

        List<Tree> treesToSave;

        boolean saveRawTrees = treeOptions.getSaveRawTrees();
        // If we aren't saving the summary in a separate document, verify with the user that they want to overwrite the existing consensus if it exists
        if(!saveConsensusSeparately && trees.size() != originalTrees.size() &&  !p.m()) {
            Object result = Dialogs.showDialogWithRememberMyPreference(new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Replace Existing Summary Tree?", null, Dialogs.DialogIcon.WARNING), "A summary tree already exists for this set of trees, which will be replaced if you continue.\n\nYou will not be able to recover the summary tree if replaced.", "always_replace_summary_tree", "Always replace summary tree without asking");
            if(!Dialogs.OK.equals(result)) {
                return null;
            }
        }

        // Apply the burn-in % to work out the actual burn-in count (i.e. how many _trees_ to ignore out of the full set)
        int burninCount = treeOptions.getBurnInPercentage() * trees.size() / 100;
        List<Tree> allSelectedTrees = trees;
        // Apply burn-in to the selected trees
        trees = trees.subList(burninCount, trees.size());

        // Reached when the burn-in percentage is 100 or close enough that the rounded count equals
        // the number of selected trees.
        if(trees.isEmpty()) {
            throw new DocumentOperationException("<html><b>Burn-in % is too high</b><br><br>The current burn-in setting will mean all trees are discarded. Burn-in must be reduced for this tree set.");
        }

        Tree tree;
        if (treeOptions.isTopologySummaryMethod()) {
            double topologyThreshold = treeOptions.getTopologyThreshold();

            MostProbableTopology mostProbableTopology = new MostProbableTopology(trees);

            // The threshold option is a percentage, and the topology summary expects a fraction
            // between 0 and 1.
            List<Tree> topologySample = mostProbableTopology.get(0, topologyThreshold / 100.0);
            normaliseTrees(topologySample);

            if (!saveConsensusSeparately) {
                // In this case we will overwrite our existing summary (or add a new one if not already existing)
                // with all the summary trees, but leave the original trees untouched
                treesToSave = topologySample;
            } else {
                // In this case the plugin creates a new document and either way we leave the old one untouched.
                // Construct an array of trees to save in a new summary file: consisting of all summary trees created,
                // and optionally, the original import trees
                treesToSave = topologySample;
                if (saveRawTrees) {
                    // Every tree in the document is appended here, including trees outside the
                    // selected range and those dropped by burn-in, not only the trees the summary
                    // was built from.
                    for (Tree treeToSave : treesDocument.getTrees()) {
                        treesToSave.add(treeToSave);
                    }
                }

                String fileName = annotatedDocument.getName() + " sorted topologies";

                SameTaxaTreesDocument newDoc = new DefaultSameTaxaTreesDocument(treesToSave, fileName, null);

                AnnotatedPluginDocument annotatedPluginDocument = DocumentUtilities.createAnnotatedPluginDocument(newDoc);
                String description = describeTrees(annotatedDocument.getName(), "most probable", saveRawTrees, treesToSave.size(), trees.size());
                annotatedPluginDocument.setFieldValue(DocumentField.DESCRIPTION_FIELD, description);
                return annotatedPluginDocument;
            }
        } else {
            Taxon outgroup = null;
            Tree[] treeArray = trees.toArray(new Tree[trees.size()]);
            // Whether every tree is treated as rooted is decided from the first tree alone.
            boolean isRootedTree = Utils.isRooted(treeArray[0]);

            TreeBuilderFactory.ConsensusMethod method = TreeBuilderFactory.ConsensusMethod.GREEDY;

            // The threshold is read as a string and parsed, so a non-numeric value throws
            // NumberFormatException.
            double supportThreshold = Double.parseDouble(options.getValueAsString("treeBuilding.supportThreshold"));

            ConsensusTreeBuilder builder = createConsensusBuilder(isRootedTree, outgroup, treeArray, supportThreshold / 100.0, method);
            builder.addProgressListener(progressListener);
            tree = resolveConsensusTree(builder);
            assert tree instanceof RootedTree;

            if (!saveConsensusSeparately) {
                // In this case we will overwrite our existing summary (if present) but leave the original trees untouched
                treesToSave = Arrays.asList(tree);
            } else {
                // In this case the plugin creates a new document and either way we leave the old one intact.
                // Construct an array of trees to save in a new summary file: consisting of the new consensus tree,
                // and optionally, the original import trees
                treesToSave = new ArrayList<Tree>(1);
                treesToSave.add(tree);
                if (saveRawTrees) {
                    for (Tree treeToSave : treesDocument.getTrees()) {
                        treesToSave.add(treeToSave);
                    }
                }

                String fileName = annotatedDocument.getName() + " consensus";
                SameTaxaTreesDocument newDoc = new DefaultSameTaxaTreesDocument(treesToSave, fileName, null);

                AnnotatedPluginDocument annotatedPluginDocument = DocumentUtilities.createAnnotatedPluginDocument(newDoc);
                String description = describeTrees(annotatedDocument.getName(), "consensus", saveRawTrees, treesToSave.size(), trees.size());
                annotatedPluginDocument.setFieldValue(DocumentField.DESCRIPTION_FIELD, description);
                return annotatedPluginDocument;
            }
        }

        // Reached only when the summary goes back into the source document, so the document must
        // be editable. The list stored is the new summary trees followed by the selected trees
        // from before burn-in. Burned-in trees and old summaries outside the range are not kept in
        // the stored list.
        EditableSameTaxaTreesDocument editableTreeDoc = (EditableSameTaxaTreesDocument) treesDocument;
        List<Tree> editableAllTrees = new ArrayList<Tree>(allSelectedTrees);  //copy the selected trees, before burn-in
        // Summary trees go at index 0 so that a later run finds them at the top, in the range that
        // getSummaryTreeCount() skips.
        editableAllTrees.addAll(0, treesToSave);  //add the summary trees created by this plugin run to the top

        // Update and save the document
        editableTreeDoc.setTrees(editableAllTrees);
        annotatedDocument.saveDocument();
        // Returning null adds no new document; the result is visible only in the re-saved source
        // document.
        return null;
    }

    /**
     * Builds a description such as "Consensus tree constructed from the 50 original trees in X".
     * treeCount includes any raw trees saved, so the raw trees' number is subtracted to get the
     * count of summary trees.
     */
    private static String describeTrees(String documentName, String consensusMethod, boolean savedRawTrees, int treeCount, int sourceTrees) {
        if(documentName != null) {
            // A trailing " (N trees)" suffix, for example "Run1 (200 trees)", is dropped from the
            // name. The suffix is removed only when the text between "(" and the last space parses
            // as an integer; otherwise the name is left as it is. The space before "(" is kept.
            int parenStart = documentName.lastIndexOf("(");
            if(parenStart != -1 && documentName.endsWith(" trees)")) {
                try {
                    Integer.valueOf(documentName.substring(parenStart + 1, documentName.lastIndexOf(" ")));
                    documentName = documentName.substring(0, parenStart);
                } catch (Exception e) {
                    // Ignore
                }
            }
        }

        StringBuilder builder = new StringBuilder();
        // For example, 101 saved trees with 100 source trees and raw trees included gives a count
        // of 1, so the singular, capitalised form is used.
        int consensusCount = treeCount - (savedRawTrees ? sourceTrees : 0);
        if(consensusCount == 1) {
            // The method word is capitalised because it starts the sentence. It must be at least
            // one character long.
            builder.append(Character.toUpperCase(consensusMethod.charAt(0))).append(consensusMethod.substring(1)).append(" tree ");
        }
        else {
            builder.append(consensusCount).append(" ").append(consensusMethod).append(" trees ");
        }
        if(savedRawTrees) {
            if(documentName == null) {
                builder.append("and the ").append(sourceTrees).append(" original trees");
            }
            else {
                builder.append("and the ").append(sourceTrees).append(" original trees in ").append(documentName);
            }
            builder.append(consensusCount == 1 ? " it was" : " they were").append(" constructed from");
        }
        else {
            builder.append("constructed from ");
            if(documentName == null) {
                builder.append(sourceTrees).append(" original trees");
            }
            else {
                builder.append("the ").append(sourceTrees).append(" original trees in ").append(documentName);
            }
        }
        return builder.toString();
    }
}

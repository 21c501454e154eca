/*
 * Builds a summary from the trees in a single same-taxa tree document, either a greedy consensus
 * tree or a set of most probable topologies. getOptions offers tree-building options only when the
 * document holds more than one tree. performOperation reads those options and hands off to
 * summarizeTrees, which drops burn-in trees and builds the summary. The summary is either saved as
 * a new document or prepended to the source document in place of any earlier summary.
 * describeTreeSet produces the description text for a new document.
 */
package com.nordedex.plugins.TreeBuilder;

import com.nordedex.geneious.common.privateapi.ClipboardAccess;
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

class TreeBuildFromTreesOperation extends AbstractTreeBuildOperation{
    static final String saveConsensusSeparatelyKey = "saveConsensusSeparately";
    /**
     * Accepts exactly one tree-set document.
     */
    private DocumentSelectionSignature[] selectionSignatures = new DocumentSelectionSignature[]{
        new DocumentSelectionSignature(SameTaxaTreesDocument.class, 1, 1)
    };

    public String getUniqueId() {
        return "Build_Tree_From_Trees";
    }

    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Consensus Tree Builder", "Build consensus tree from a set of trees", StandardIcons.tree.getIcons(), GeneiousActionOptions.Category.TreeBuilding)
          .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.38)
          .setInPopupMenu(true)
          .setInMainToolbar(true);
    }

    public String getHelp() {
        return "To build a consensus tree, select a tree document";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return selectionSignatures;
    }

    @SuppressWarnings("unchecked")
    public List<AnnotatedPluginDocument> performOperation(final AnnotatedPluginDocument[] documents, final ProgressListener progressListener, final Options options) throws DocumentOperationException {

        // With a single tree, getOptions adds only a label, so this value is null and the
        // operation produces nothing.
        if(options.getValue(treeBuildingPrefix + "supportThreshold") == null){
            return null;
        }

        AnnotatedPluginDocument doc = documents[0];

        AnnotatedPluginDocument newDocument = summarizeTrees((SameTaxaTreesDocument)doc.getDocument(), doc, progressListener, options,
                (Boolean)options.getValue(saveConsensusSeparatelyKey));

        // A null result means either the source document was updated in place or the user
        // cancelled the replace prompt; in both cases no new document is returned.
        if(newDocument == null){
            return null;
        }
        return Collections.singletonList(newDocument);
    }

    public Options getOptions(final AnnotatedPluginDocument... documents) throws DocumentOperationException {
        Options options = new Options(this.getClass());

        // Tree names are passed to the options so they can refer to trees in this document.
        List<? extends Tree> trees = ((SameTaxaTreesDocument)documents[0].getDocument()).getTrees();
        if(trees.size() > 1) {
            List<String> treeNames = new ArrayList<String>(trees.size());
            for (Tree tree : trees) {
                treeNames.add((String) tree.getAttribute("name"));
            }
            options.addChildOptions(treeBuildingKey, "", "", new TreeBuilderOptions(null, null, true, treeNames));
            options.addBooleanOption(saveConsensusSeparatelyKey, "Save tree(s) separately", false);
        } else {
            options.addLabel("Cannot create consensus because this document contains only one tree");
        }
        return options;
    }

    @SuppressWarnings("unchecked")
    private static AnnotatedPluginDocument summarizeTrees(SameTaxaTreesDocument allTrees,
                                                      AnnotatedPluginDocument annotatedDocument,
                                                      ProgressListener progressListener, Options options, boolean saveSeparately)
        throws DocumentOperationException {

        TreeBuilderOptions treeBuildingOptions = (TreeBuilderOptions)options.getChildOptions().get(treeBuildingKey);

        // Trees before the recognised count are treated as summaries from an earlier run and are
        // left out of the input. The slice ends at the options' tree count.
        List<Tree> generatedTrees = (List<Tree>)allTrees.getTrees().subList(treeBuildingOptions.getRecognisedTreeCount(), treeBuildingOptions.getTreeCount());
        if(generatedTrees.isEmpty()) {
            throw new DocumentOperationException("This document contains no trees");
        }

        boolean savingRawTrees = treeBuildingOptions.isSaveRawTrees();

        // A shorter slice than the full list means an earlier summary is present. When updating in
        // place, the user is warned that it will be replaced; the warning is skipped in
        // non-interactive use or when saving to a separate document. Anything other than OK aborts
        // and returns null.
        if(!saveSeparately && generatedTrees.size() != allTrees.getTrees().size() && !ClipboardAccess.isNonInteractive()) {
            Object response = Dialogs.showDialogWithRememberMyPreference(
                    new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Replace Existing Summary Tree?", null, Dialogs.DialogIcon.WARNING),
                    "A summary tree already exists for this set of trees, which will be replaced if you continue.\n\n" +
                            "You will not be able to recover the summary tree if replaced.",
                    "always_replace_summary_tree", "Always replace summary tree without asking");
            if(!Dialogs.OK.equals(response)) {
                return null;
            }
        }

        final int totalTreeCount = generatedTrees.size();
        final int burnInPercentage = treeBuildingOptions.getBurnInPercentage();
        // Integer division rounds the discarded count down, e.g. 10% of 25 trees gives 250 / 100 =
        // 2 leading trees dropped. A percentage of 100 empties the list and triggers the error
        // below.
        final int burnInOffset = (burnInPercentage * totalTreeCount) / 100;
        // The pre-burn-in slice is kept, so an in-place update stores every raw tree, including
        // the discarded ones.
        final List<Tree> originalTrees = generatedTrees;
        generatedTrees = generatedTrees.subList(burnInOffset, generatedTrees.size());

        if(generatedTrees.isEmpty()) {
            throw new DocumentOperationException("<html><b>Burn-in % is too high</b>" +
                    "<br><br>The current burn-in setting will mean all trees are discarded. Burn-in must be reduced for this tree set.");
        }

        List<Tree> resultTrees;
        if (treeBuildingOptions.isSortTopologies()) {
            // The threshold is a percentage, e.g. 95 becomes 0.95.
            double topologyCutoff = treeBuildingOptions.getTopologyThreshold() / 100.0;

            MostProbableTopology mostProbableTopologies = new MostProbableTopology(generatedTrees);
            List<Tree> postSearchTrees = mostProbableTopologies.get(0, topologyCutoff);

            // rootAllTrees replaces list entries, and later steps append to this list, so it must
            // be mutable.
            rootAllTrees(postSearchTrees);

            if (saveSeparately) {
                if (savingRawTrees) {
                    // When raw trees are saved too, the document's whole list is appended after
                    // the summaries, including any earlier summary trees at its start.
                    for (Tree tree : allTrees.getTrees()) {
                        postSearchTrees.add(tree);
                    }
                }
                String name = annotatedDocument.getName() + " sorted topologies";
                AnnotatedPluginDocument createdDoc = DocumentUtilities.createAnnotatedPluginDocument(new DefaultSameTaxaTreesDocument(postSearchTrees, name, null));
                createdDoc.setFieldValue(DocumentField.DESCRIPTION_FIELD, describeTreeSet(annotatedDocument.getName(),"most probable",
                        savingRawTrees, postSearchTrees.size(), generatedTrees.size()));
                return createdDoc;
            } else {
                resultTrees = postSearchTrees;
            }
        } else {
          // No outgroup is chosen, so an unrooted consensus is built without one.
          Taxon priorOutgroup = null;

          Tree[] trees = generatedTrees.toArray(new Tree[generatedTrees.size()]);
          // Only the first tree decides whether the root is preserved. A rooted tree flagged as
          // conceptually unrooted is treated as unrooted.
          boolean rooted = (trees[0] instanceof RootedTree && !((RootedTree)trees[0]).conceptuallyUnrooted());


          TreeBuilderFactory.ConsensusMethod consensusMethod = TreeBuilderFactory.ConsensusMethod.GREEDY;

          // The threshold is read as a string and scaled from percent, e.g. "50" gives a cutoff of
          // 0.5.
          double cutoff = Double.parseDouble(options.getValueAsString(treeBuildingPrefix + "supportThreshold")) / 100.0;

          ConsensusTreeBuilder builder = createConsensusBuilder(rooted, priorOutgroup, trees, cutoff, consensusMethod);

          builder.addProgressListener(progressListener);
          Tree consensusTree = buildConsensusTree(builder);
          assert consensusTree instanceof RootedTree;

          if(saveSeparately) {
              // The consensus tree comes first, followed by raw trees when those are saved.
              List<Tree> treeList = new ArrayList<Tree>(1);
              treeList.add(consensusTree);
              if (savingRawTrees) {
                  for (Tree tree : allTrees.getTrees()) {
                      treeList.add(tree);
                  }
              }

              String name = annotatedDocument.getName() + " consensus";
              AnnotatedPluginDocument createdDoc = DocumentUtilities.createAnnotatedPluginDocument(new DefaultSameTaxaTreesDocument(treeList, name, null));
              createdDoc.setFieldValue(DocumentField.DESCRIPTION_FIELD, describeTreeSet(annotatedDocument.getName(),
                      "consensus", savingRawTrees, treeList.size(), generatedTrees.size()));
              return createdDoc;
          } else {
              resultTrees = Arrays.asList(consensusTree);
          }
        }

        // In-place update: the new summaries go at index 0 ahead of the raw trees. Earlier
        // summaries outside originalTrees are dropped, which is the replacement the dialog warned
        // about. The document is then saved and nothing new is returned.
        EditableSameTaxaTreesDocument treesDocument = (EditableSameTaxaTreesDocument)allTrees;
        List<Tree> newTrees = new ArrayList<Tree>(originalTrees);
        newTrees.addAll(0, resultTrees);

        treesDocument.setTrees(newTrees);
        annotatedDocument.saveDocument();

        return null;
    }

    /**
     * Creates a description of a tree set.
     * <p/>
     * The summary trees are assumed to have been constructed from raw trees.
     *
     * @param sourceTreeSetName name of tree set from which this summary tree set was constructed.  Can be {@code null}.
     * @param summaryType       noun describing the type of summary.  (e.g. "most probable", "consensus")
     * @param summaryIncluded   Whether the raw trees are also included in this tree set.
     * @param numberOfSummary   number of trees in this tree set
     * @param numberOfRawTrees  number of raw trees
     * @return A description of the tree set.
     */
    private static String describeTreeSet(String sourceTreeSetName, String summaryType, boolean summaryIncluded, int numberOfSummary, int numberOfRawTrees) {
        if (sourceTreeSetName != null) {
            // The search uses the last bracket, so only a trailing count is considered.
            int indexOfBracket = sourceTreeSetName.lastIndexOf("(");
            //Remove a trailing tree count such as '(7 trees)' from the name
            if (indexOfBracket != -1 && sourceTreeSetName.endsWith(" trees)")) {
                try {
                    // The parsed value is thrown away; parsing only confirms that the bracket
                    // holds a number. For "Run1 (7 trees)" the text "7" parses and the name
                    // becomes "Run1 " with its trailing space kept.
                    Integer.valueOf(sourceTreeSetName.substring(indexOfBracket + 1, sourceTreeSetName.lastIndexOf(" ")));
                    sourceTreeSetName = sourceTreeSetName.substring(0, indexOfBracket);
                } catch (Exception e) { /* Keep the untrimmed name if the trailing count cannot be parsed */
                }
            }
        }

        StringBuilder summary = new StringBuilder();
        // When raw trees are included, numberOfSummary counts them too, so they are subtracted to
        // leave only the summary trees, e.g. 91 - 90 = 1.
        int numberOfUnSavedSummaryTrees = numberOfSummary - (summaryIncluded ? numberOfRawTrees : 0);
        if(numberOfUnSavedSummaryTrees == 1) {
            // A single summary tree is named with a capitalised type, e.g. "Consensus tree
            // constructed from the 90 original trees in Run1 ".
            summary.append(Character.toUpperCase(summaryType.charAt(0))).append(summaryType.substring(1)).append(" tree ");
        }
        else {
            // Several summary trees are counted with a lower-case type, e.g. "5 most probable
            // trees ...".
            summary.append(numberOfUnSavedSummaryTrees).append(" ").append(summaryType).append(" trees ");
        }
        if(summaryIncluded) {
            // The source name is added only when one is known; a null name leaves the phrase at
            // "original trees".
            if (sourceTreeSetName == null) {
                summary.append("and the ").append(numberOfRawTrees).append(" original trees");
            } else {
                summary.append("and the ").append(numberOfRawTrees).append(" original trees in ").append(sourceTreeSetName);
            }
            if(numberOfUnSavedSummaryTrees == 1) {
                summary.append(" it was");
            }
            else {
                summary.append(" they were");
            }
            summary.append(" constructed from");
        } else {
            summary.append("constructed from ");
            if (sourceTreeSetName == null) {
                summary.append(numberOfRawTrees).append(" original trees");
            } else {
                summary.append("the ").append(numberOfRawTrees).append(" original trees in ").append(sourceTreeSetName);
            }
        }
        return summary.toString();
    }
}

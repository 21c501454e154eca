/*
 * Combines the enzyme sets of two or more selected documents into one new set. actionPerformed
 * collects each document's set, and a dialog shows the sizes of the union and of the intersection.
 * The new set is then generated asynchronously as a document.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.table;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.cloning.restrictionanalysis.CutSiteUtilities;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class CombineEnzymeSetsAction extends GeneiousAction {

    private static final String DESCRIPTION = "Creates an enzyme set representing the union or intersection of the selected enzyme sets";
    private final AnnotatedPluginDocument[] documents;

    CombineEnzymeSetsAction(AnnotatedPluginDocument[] documents, final EnzymeTableViewer viewer) {
        super("Combine Sets", DESCRIPTION, IconUtilities.getIcons("combineEnzymeSets16.png", "combineEnzymeSets24.png",
                "combineEnzymeSets32.png", "combineEnzymeSets48.png", "combineEnzymeSets64.png"));
        this.documents = documents;
        // Combining needs at least two documents, so with one selected the action stays disabled.
        setEnabled(documents.length > 1);
    }

    public void actionPerformed(ActionEvent e) {
        List<EnzymeSet> enzymeSets = new ArrayList<EnzymeSet>();
        for (AnnotatedPluginDocument document : documents) {
            // The cast assumes every selected document is an EnzymeSetDocument; the viewer only
            // adds this action when that signature matched.
            enzymeSets.add(((EnzymeSetDocument)document.getDocumentOrNull()).a());
        }
        final CombineEnzymeSetsActionOptions options = new CombineEnzymeSetsActionOptions(enzymeSets);
        if (!Dialogs.showOptionsDialog(options, "Combine Enzyme Sets", true)) {
            return;
        }
        EnzymeSet enzymeSet = options.isUnion() ? EnzymeSet.union(enzymeSets) : EnzymeSet.intersection(enzymeSets);
        // An empty result, such as the intersection of sets with nothing in common, creates no
        // document.
        if (!enzymeSet.isEmpty()) {
            CutSiteUtilities.generateEnzymeSetDocumentAsync(enzymeSet, true);
        }
    }

    private static class CombineEnzymeSetsActionOptions extends Options {

        final RadioOption<OptionValue> unionOrIntersectionOption;
        private final OptionValue unionValue;

        CombineEnzymeSetsActionOptions(List<EnzymeSet> enzymeSets) {
            // The label shows the result size. For example, {EcoRI, BamHI} and {BamHI, HindIII}
            // give union (3) and intersection (1).
            unionValue = new OptionValue("union", "All enzymes from the selected enzyme sets (" +
                    EnzymeSet.union(enzymeSets).size() + ")");
            addLabel("Create a new set containing:");
            int numEnzymesInIntersection = EnzymeSet.intersection(enzymeSets).size();
            // The intersection value's last argument is true only when the intersection has at
            // least one enzyme; disjoint sets pass false.
            List<OptionValue> optionValues = Arrays.asList(unionValue,
                    new OptionValue("intersection", "Enzymes that the selected enzyme sets have in common (" +
                            numEnzymesInIntersection + ")", null, numEnzymesInIntersection > 0));
            // Union is the default choice.
            unionOrIntersectionOption = addRadioOption("unionOrIntersection", "", optionValues,
                    optionValues.get(0), Alignment.VERTICAL_ALIGN);
        }

        boolean isUnion() {
            // Compared by reference, which works because the radio option holds the same
            // OptionValue objects that were built above.
            return unionOrIntersectionOption.getValue() == unionValue;
        }
    }
}

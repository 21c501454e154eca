/*
 * Action that builds a new enzyme set from the union or the intersection of the selected enzyme
 * set documents, enabled only when more than one document is selected. It collects each document's
 * EnzymeSet and shows a dialog labelled with the sizes of both results. It then adds the chosen
 * result as a new enzyme set document unless that result is empty.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.table;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionSites;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class CombineEnzymeSetsAction extends GeneiousAction {

    private static final String DESCRIPTION = "Creates an enzyme set representing the union or intersection of the selected enzyme sets";
    private final AnnotatedPluginDocument[] documents;

    CombineEnzymeSetsAction(AnnotatedPluginDocument[] documents, EnzymeTableViewer viewer) {
        super("Combine Sets", DESCRIPTION, IconUtilities.getIcons("combineEnzymeSets16.png"));
        this.documents = documents;
        setEnabled(documents.length > 1);
    }

    public void actionPerformed(ActionEvent e) {
        List<EnzymeSet> enzymeSets = new ArrayList<EnzymeSet>();
        for (AnnotatedPluginDocument doc : documents) {
            EnzymeSetDocument document = (EnzymeSetDocument) doc.getDocumentOrNull();
            enzymeSets.add(document.enzymes());
        }

        CombineEnzymeSetsActionOptions options = new CombineEnzymeSetsActionOptions(enzymeSets);
        
        // Cancelling ends the action without creating anything.
        if (!Dialogs.showOptionsDialog(options, "Combine Enzyme Sets", true)) {
            return;
        }
        EnzymeSet newEnzymeSet;
        if (options.isUnion()) {
            newEnzymeSet = EnzymeSet.union(enzymeSets);
        } else {
            newEnzymeSet = EnzymeSet.intersection(enzymeSets);
        }
        // An empty result, which an intersection can give, creates no document.
        if (!newEnzymeSet.isEmpty()) {
            RestrictionSites.addEnzymeSetDocument(newEnzymeSet, true);
        }
    }

    private static class CombineEnzymeSetsActionOptions extends Options {

        final RadioOption<OptionValue> unionOrIntersection;
        private final OptionValue union;
        
        CombineEnzymeSetsActionOptions(List<EnzymeSet> enzymeSets) {
            // Both counts are worked out up front for the labels; for example, sets {A,B} and
            // {B,C} show a union of 3 and an intersection of 1.
            union = new OptionValue("union", "All enzymes from the selected enzyme sets ("+ EnzymeSet.union(enzymeSets).size()+')');

            addLabel("Create a new set containing:");
            int intersectionCount = EnzymeSet.intersection(enzymeSets).size();
            // The intersection value gets intersectionCount > 0 as its last argument, so that flag
            // is false when the sets share nothing; union is the default choice.
            List<OptionValue> unionIntersectionOptions = Arrays.asList(union, new OptionValue("intersection", "Enzymes that the selected enzyme sets have in common ("+intersectionCount+')', null, intersectionCount > 0));
            unionOrIntersection = addRadioOption("unionOrIntersection", "", unionIntersectionOptions, unionIntersectionOptions.get(0), Alignment.VERTICAL_ALIGN);
        }

        boolean isUnion() {
            // Compares by reference with the union value kept from the constructor, so any other
            // choice counts as intersection.
            return unionOrIntersection.getValue() == union;
        }
    }
}

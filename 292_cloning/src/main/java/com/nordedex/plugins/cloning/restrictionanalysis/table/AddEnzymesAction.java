/*
 * Adds enzymes from other saved enzyme sets to the list shown in an enzyme table viewer. The
 * action is enabled only when it is built for exactly one document. When it runs, it opens a
 * dialog that offers only the sets still holding enzymes missing from the current list. On OK it
 * appends the chosen enzymes to a copy of that list, passes the copy back to the viewer and calls
 * setEnabled(true) on viewer.a(). In the dialog, a listener refreshes the enzyme table whenever a
 * different set is chosen, leaving out enzymes the viewer already has.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.table;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.m;
import com.nordedex.geneious.plugins.TableDocumentViewer;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.cloning.EnzymeSetDocumentOption;
import com.nordedex.plugins.cloning.EnzymeSetDocumentOptionValue;
import com.nordedex.plugins.cloning.a;
import com.nordedex.plugins.cloning.restrictionanalysis.options.EnzymeTableSelectionOption;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.JPanel;

import org.virion.jam.util.SimpleListener;

class AddEnzymesAction extends GeneiousAction {
    private static final String DESCRIPTION = "Add enzymes to this document";
    private final EnzymeTableViewer viewer;
    private final AnnotatedPluginDocument oneAndOnlyDocument;
    private final EnzymeSetDocument document;

    AddEnzymesAction(AnnotatedPluginDocument[] annotatedDocuments, final EnzymeTableViewer viewer) {
        super("Add Enzymes", DESCRIPTION, IconUtilities.getIcons("add24.png"));
        // With zero or several documents both fields stay null and the action is disabled.
        if (annotatedDocuments.length == 1) {
            oneAndOnlyDocument = annotatedDocuments[0];
            document = (EnzymeSetDocument)oneAndOnlyDocument.getDocumentOrNull();
        }
        else {
            oneAndOnlyDocument = null;
            document = null;
            setEnabled(false);
        }
        this.viewer = viewer;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The viewer's current enzymes are passed in so the dialog can leave them out of both the
        // set list and the table.
        AddEnzymesOptions options = new AddEnzymesOptions(((TableDocumentViewer) viewer).a());

        // If the user cancels, the method returns and the viewer is left unchanged.
        if(!Dialogs.showOptionsDialog(options, "Add Enzymes", false)) {
            return;
        }

        // Works on a new list, so the viewer receives a different list object; chosen enzymes go
        // after the existing ones, for example existing [E1, E2] plus chosen [E3] gives [E1, E2,
        // E3].
        List<m> newList = new ArrayList<m>(((TableDocumentViewer) viewer).a());
        List<m> enzymesToAdd = options.getSelectedEnzymes();

        newList.addAll(enzymesToAdd);
        viewer.a(newList);
        viewer.a().setEnabled(true);
    }

    private static class AddEnzymesOptions extends Options {
        private final EnzymeTableSelectionOption enzymeTableSelection;
        private final EnzymeSetDocumentOption enzymeSetOption;

        AddEnzymesOptions(final List<m> existingEnzymes) {

            // The choices are already filtered against the existing enzymes, so every set offered
            // has at least one enzyme to add.
            enzymeSetOption = EnzymeSetDocumentOption.a("enzymeSetDocument", "Add enzymes from:", getEnzymeSetOptionValues(existingEnzymes));
            addCustomOption(enzymeSetOption);

            enzymeTableSelection = new EnzymeTableSelectionOption(null);
            addCustomOption(enzymeTableSelection);

            SimpleListener listener = new SimpleListener() {
                public void objectChanged() {
                    // removeAll is called on the set returned by this chain. For example, with a
                    // chosen set of {E1, E3} and an existing list of [E1], the table shows only
                    // E3.
                    Set<m> enzymes = ((EnzymeSetDocumentOptionValue) enzymeSetOption.getValue()).a().a();

                    enzymes.removeAll(existingEnzymes);
                    enzymeTableSelection.a(enzymes, Collections.emptyMap());
                }
            };
            // Called once directly so the table is filled for the set selected at first; after
            // that it runs on each change.
            listener.objectChanged();
            enzymeSetOption.addChangeListener(listener);

        }

        private List<EnzymeSetDocumentOptionValue> getEnzymeSetOptionValues(final List<m> excludedEnzymes) {
            // A null result becomes an empty list, so the dialog opens with no sets to choose
            // from.
            List<EnzymeSetDocumentOptionValue> enzymeSetOptionValues = a.a_3();
            if (enzymeSetOptionValues == null) {
                return Collections.emptyList();
            }
            // Iterates over a copy because removing from the list being iterated would throw
            // ConcurrentModificationException. Entries whose document is null are skipped and stay
            // in the list. For example, with sets A {E1, E2} and B {E3} and excluded [E1, E2], A
            // is removed and B is kept.
            for (EnzymeSetDocumentOptionValue optionValue : new ArrayList<EnzymeSetDocumentOptionValue>(enzymeSetOptionValues)) {
                EnzymeSetDocument enzymeDoc = optionValue.a();
                if (enzymeDoc == null) {
                    continue;
                }
                Set<m> enzymes = enzymeDoc.a();

                enzymes.removeAll(excludedEnzymes);
                if (enzymes.isEmpty()) {
                    enzymeSetOptionValues.remove(optionValue);
                }
            }
            return enzymeSetOptionValues;
        }

        @Override
        protected JPanel createPanel() {

            final OptionsPanel panel = new OptionsPanel(true, true);
            panel.addComponentWithLabel(enzymeSetOption.getLabel(), enzymeSetOption.getComponent(), false);

            // Create the option's component before taking its table panel
            enzymeTableSelection.getComponent();
            panel.addSpanningComponent(enzymeTableSelection.a_5());


            return panel;
        }

        /**
         * Returns the enzymes the user selected in the table, which only lists enzymes not already
         * in the viewer.
         */
        List<m> getSelectedEnzymes() {
            return enzymeTableSelection.a_9();
        }

    }
}

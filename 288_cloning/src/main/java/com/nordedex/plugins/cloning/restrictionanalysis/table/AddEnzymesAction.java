/*
 * An action that lets the user append enzymes from other enzyme set documents to the single
 * document shown in an EnzymeTableViewer. actionPerformed builds AddEnzymesOptions from viewer.b()
 * and shows it as a dialog. On OK it appends the chosen enzymes to a copy of that list, passes the
 * copy to viewer.a and enables the viewer's save action. getDocumentsToInclude decides which
 * source documents are offered, and setEnabled(List) uses the same test. The action is therefore
 * enabled only when exactly one document is shown and some source still has an enzyme the list
 * lacks.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.table;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.cloning.EnzymeSetDocumentOption;
import com.nordedex.plugins.cloning.EnzymeSetDocumentOptionHolder;
import com.nordedex.plugins.cloning.EnzymeSetDocumentOptionValue;
import com.nordedex.plugins.cloning.restrictionanalysis.options.EnzymeTableFormat;
import com.nordedex.plugins.cloning.restrictionanalysis.options.EnzymeTableSelectionOption;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.JPanel;

import org.virion.jam.util.SimpleListener;

/**
 * An action that allows the user to add more enzymes to a {@link EnzymeSetDocument}
 */
class AddEnzymesAction extends GeneiousAction {

    private static final String DESCRIPTION = "Add enzymes to this document";

    private final EnzymeTableViewer viewer;
    private final boolean multipleDocuments;

    AddEnzymesAction(final AnnotatedPluginDocument[] documents, final EnzymeTableViewer viewer) {
        super("Add Enzymes", DESCRIPTION, IconUtilities.getIcons("add16.png", "add24.png", "add32.png", "add48.png", "add64.png"));
        // Any length other than one counts, so an empty array also leaves the action disabled for
        // good: setEnabled(List) checks this flag first.
        multipleDocuments = documents.length != 1;
        if (multipleDocuments) {
            //disable if multiple documents are selected.
            setEnabled(false);
        }
        this.viewer = viewer;
    }

    public void actionPerformed(ActionEvent e) {
        final AddEnzymesOptions options = new AddEnzymesOptions(viewer.b());
        // A cancelled dialog returns here, leaving the viewer's list and the save action
        // untouched.
        if(!Dialogs.showOptionsDialog(options, "Add Enzymes", false)) {
            return;
        }
        // The list is built from viewer.b() plus the selection. The dialog's table only offered
        // enzymes that viewer.b() lacked when it was built, so the new list normally holds no
        // repeats.
        List<RestrictionEnzyme> enzymesToAdd = new ArrayList<RestrictionEnzyme>(viewer.b());
        enzymesToAdd.addAll(options.getSelectedEnzymes());
        viewer.a(enzymesToAdd);
        // The list has now changed but is not yet written to the document, so the save action
        // becomes available.
        viewer.getSaveAction2().setEnabled(true);
    }

    /**
     * Call when ever you suspect the set of enzymes {@code currentEnzymes} has changed
     * so the {@code AddEnzymesAction} can refresh itself
     *
     * @param currentEnzymes enzymes that need to be added to
     */
    void setEnabled(List<RestrictionEnzyme> currentEnzymes) {
        // This overload takes the enzyme list, unlike the inherited boolean setter that it ends by
        // calling. A multi-document viewer stays disabled without looking at the source documents.
        boolean canEnable = !multipleDocuments;
        if (canEnable) {
            canEnable = !getDocumentsToInclude(currentEnzymes).isEmpty();
        }
        setEnabled(canEnable);
    }

    /**
     * Returns the registered source documents that still offer something new, or an empty list. It
     * is empty when there are no values at all, or when no enabled document keeps a leftover
     * enzyme. For example, with current {EcoRI, BamHI}, source X {EcoRI} is dropped. Source Y
     * {EcoRI, HindIII} stays with HindIII, and if Y is enabled the result is [Y]. Disabled
     * documents with leftovers are kept whenever at least one enabled one qualifies.
     */
    private static List<EnzymeSetDocumentOptionValue> getDocumentsToInclude(List<RestrictionEnzyme> currentEnzymes) {
        final List<EnzymeSetDocumentOptionValue> values =
                EnzymeSetDocumentOptionHolder.documentOption.getValues();
        if(values == null) {
            return Collections.emptyList();
        }

        boolean anyHaveEnzymesToAdd = false;
        final List<EnzymeSetDocumentOptionValue> documents = new ArrayList<EnzymeSetDocumentOptionValue>(values);
        //we operate on a copy so that we don't concurrently modify the original while iterating
        for (EnzymeSetDocumentOptionValue optionValue : new ArrayList<EnzymeSetDocumentOptionValue>(documents)) {
            final EnzymeSetDocument document = (EnzymeSetDocument) optionValue.document();
            if(document == null) {
                // An entry whose document is null is skipped but not removed, so it stays in the
                // returned list.
                continue;
            }
            final Set<RestrictionEnzyme> enzymes = document.a();
            //remove all of currentEnzymes
            for(RestrictionEnzyme enzyme : currentEnzymes) {
                enzymes.remove(enzyme);
            }
            if(enzymes.isEmpty()) {
                //remove documents that don't have any more enzymes to add
                documents.remove(optionValue);
                continue;
            }
            if(optionValue.isEnabled()) {
                anyHaveEnzymesToAdd = true;
            }
        }
        if(!anyHaveEnzymesToAdd) {
            return Collections.emptyList();
        }
        return documents;
    }

    private static class AddEnzymesOptions extends Options {
        private final EnzymeTableSelectionOption enzymeTableSelection;
        private final EnzymeSetDocumentOption enzymeSetDocumentOption;

        /**
         * The dropdown lists the documents from getDocumentsToInclude, and the table below shows
         * what the chosen one would add.
         */
        AddEnzymesOptions(final List<RestrictionEnzyme> currentEnzymes) {
            enzymeSetDocumentOption = EnzymeSetDocumentOption.create("enzymeSetDocument", "Add enzymes from:",
                    getDocumentsToInclude(currentEnzymes));
            addCustomOption(enzymeSetDocumentOption);
            enzymeTableSelection = new EnzymeTableSelectionOption(null, null);
            addCustomOption(enzymeTableSelection);
            SimpleListener listener = new SimpleListener() {
                public void objectChanged() {
                    //compute the list of enzymes not already in the document
                    final Set<RestrictionEnzyme> allEnzymes =
                            ((EnzymeSetDocument)((EnzymeSetDocumentOptionValue)enzymeSetDocumentOption.getValue()).document()).a();
                    for (RestrictionEnzyme enzyme : currentEnzymes) {
                        allEnzymes.remove(enzyme);
                    }
                    enzymeTableSelection.setEnzymes(allEnzymes, EnzymeTableFormat.EnzymesToShow.Nothing);
                }
            };
            // Run once by hand so the table is filled for the initially chosen document before any
            // change event arrives.
            listener.objectChanged();
            enzymeSetDocumentOption.addChangeListener(listener);
        }

        protected JPanel createPanel() {
            OptionsPanel optionsPanel = new OptionsPanel(true, true);
            optionsPanel.addComponentWithLabel(enzymeSetDocumentOption.getLabel(), enzymeSetDocumentOption.getComponent(),
                    false);
            enzymeTableSelection.prepareComponent();
            // The return value is unused; the component placed in the panel is getPanel().
            enzymeTableSelection.getComponent();
            optionsPanel.addSpanningComponent(enzymeTableSelection.getPanel());
            return optionsPanel;
        }

        List<RestrictionEnzyme>  getSelectedEnzymes() {
            return enzymeTableSelection.getSelectedEnzymes();
        }
    }
}

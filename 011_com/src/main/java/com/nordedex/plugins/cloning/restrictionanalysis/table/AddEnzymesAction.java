/*
 * Action that lets the user append enzymes from another enzyme set document to the table shown in
 * the viewer. It is disabled unless exactly one document is passed. On click it opens a dialog
 * whose drop-down lists cached enzyme set documents that still offer at least one enzyme not
 * already in the table. Its selection table shows the chosen document's enzymes minus the current
 * rows. On OK the picked enzymes are appended to the viewer's rows and the viewer's save action is
 * enabled.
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
import com.nordedex.plugins.cloning.EnzymeSetDocumentCache;
import com.nordedex.plugins.cloning.EnzymeSetDocumentOption;
import com.nordedex.plugins.cloning.EnzymeSetDocumentOptionValue;
import com.nordedex.plugins.cloning.restrictionanalysis.options.EnzymeTableSelectionOption;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JPanel;

import org.virion.jam.util.SimpleListener;

class AddEnzymesAction extends GeneiousAction {

    private static final String DESCRIPTION = "Add enzymes to this document";

    private final EnzymeTableViewer viewer;
    private final AnnotatedPluginDocument oneAndOnlyDocument;
    private final EnzymeSetDocument document;

    AddEnzymesAction(AnnotatedPluginDocument[] documents, EnzymeTableViewer viewer) {
        super("Add Enzymes", DESCRIPTION, IconUtilities.getIcons("add24.png"));
        // With zero or several documents both fields stay null and the action is disabled, since
        // there is no single target.
        if(documents.length == 1) {
            this.oneAndOnlyDocument = documents[0];
            this.document = (EnzymeSetDocument)oneAndOnlyDocument.getDocumentOrNull();
        } else {
            oneAndOnlyDocument = null;
            document = null;
            setEnabled(false);
        }
        this.viewer = viewer;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        AddEnzymesOptions options = new AddEnzymesOptions(viewer.getRows());
        // Cancelling leaves the rows and the save action as they were.
        if(!Dialogs.showOptionsDialog(options, "Add Enzymes", false)) {
            return;
        }

        // A copy of the current rows with the picked enzymes after them; enzymes already in the
        // table were removed from the choices by the filtering in the options.
        List<RestrictionEnzyme> enzymes = new ArrayList<RestrictionEnzyme>(viewer.getRows());
        enzymes.addAll(options.getEnzymes());
        viewer.setRows(enzymes);
        viewer.getSaveEnzymesAction().setEnabled(true);

    }

    private static class AddEnzymesOptions extends Options {
        private final EnzymeTableSelectionOption tableSelectionOption;
        private final EnzymeSetDocumentOption enzymeSetDocumentOption;

        AddEnzymesOptions(final List<RestrictionEnzyme> enzymes) {
            enzymeSetDocumentOption = EnzymeSetDocumentOption.getInstance("enzymeSetDocument", "Add enzymes from:", getDocumentsToInclude(enzymes));
            addCustomOption(enzymeSetDocumentOption);

            tableSelectionOption = new EnzymeTableSelectionOption(null);
            addCustomOption(tableSelectionOption);

            // Each time the source document changes, the selection table is refilled with that
            // document's enzymes not already in the table, passing an empty map as the second
            // argument.
            SimpleListener changedListener = new SimpleListener() {
                public void objectChanged() {
                    EnzymeSetDocumentOptionValue value = (EnzymeSetDocumentOptionValue)enzymeSetDocumentOption.getValue();
                    Set<RestrictionEnzyme> potentialEnzymes = value.document().enzymes();
                    potentialEnzymes.removeAll(enzymes);
                    tableSelectionOption.setEnzymes(potentialEnzymes, Collections.<RestrictionEnzyme, String>emptyMap());
                }
            };

            // Run once before it is registered, so the table is filled for the initially selected
            // document.
            changedListener.objectChanged();
            enzymeSetDocumentOption.addChangeListener(changedListener);
        }

        private Map<AnnotatedPluginDocument, EnzymeSetDocument> getDocumentsToInclude(List<RestrictionEnzyme> existingEnzymes) {
            List<EnzymeSetDocumentOptionValue> oldDocuments = EnzymeSetDocumentCache.getOptionValues();
            Map<AnnotatedPluginDocument, EnzymeSetDocument> documentMap = new HashMap<AnnotatedPluginDocument, EnzymeSetDocument>();
            for (EnzymeSetDocumentOptionValue value : oldDocuments) {
                EnzymeSetDocument document = value.document();
                Set<RestrictionEnzyme> enzymesInDocument = document.enzymes();
                enzymesInDocument.removeAll(existingEnzymes);
                // Documents whose enzymes are all present are left out: a set of 10 enzymes with
                // all 10 in the table is not offered, while one with 9 of the 10 is.
                if(!enzymesInDocument.isEmpty()) {
                    documentMap.put(value.annotatedPluginDocument(), document);
                }
            }
            return documentMap;
        }

        @Override
        protected JPanel createPanel() {
            OptionsPanel panel = new OptionsPanel(true, true);
            panel.addComponentWithLabel(enzymeSetDocumentOption.getLabel(), enzymeSetDocumentOption.getComponent(), false);
            tableSelectionOption.getComponent();
            panel.addSpanningComponent(tableSelectionOption.getScrollPane());
            return panel;
        }

        List<RestrictionEnzyme> getEnzymes() {
            return tableSelectionOption.getEnzymes();
        }
    }
}

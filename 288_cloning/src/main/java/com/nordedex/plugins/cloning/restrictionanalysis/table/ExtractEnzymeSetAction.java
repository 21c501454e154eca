package com.nordedex.plugins.cloning.restrictionanalysis.table;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloning.restrictionanalysis.CutSiteUtilities;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * Extracts the {@link com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme}s selected in an
 * {@link EnzymeTableViewer} to a new {@link com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet}
 * which can then be used to do a future restriction analysis.
 * <p/>
 * The action is only enabled while one or more enzymes are selected in the {@link EnzymeTableViewer}.
 */
public class ExtractEnzymeSetAction extends GeneiousAction {

    private static final String DESCRIPTION = "Extracts the selected enzymes into a new enzyme set document which can then be " +
            "used in a future restriction experiment.";

    private final String documentName;
    private final EnzymeTableViewer viewer;

    /**
     * Construct the action
     *
     * @param documents          the documents that the action should apply to.
     * @param viewer             the viewer whose selected enzymes are extracted
     */
    public ExtractEnzymeSetAction(AnnotatedPluginDocument[] documents, final EnzymeTableViewer viewer) {
        super("Extract Selected Enzymes", DESCRIPTION, IconUtilities.getIcons("extractEnzymeSet16.png", "extractEnzymeSet24.png", "extractEnzymeSet32.png", "extractEnzymeSet48.png", "extractEnzymeSet64.png"));
        this.viewer = viewer;
        // Registering the listener immediately reports the current selection, so the action starts
        // disabled when no rows are selected.
        viewer.addSelectionListener(new EnzymeTableViewer.SelectionListener() {
            public void onSelectionChanged(int selectedRows, int allRows) {
                setEnabled(selectedRows > 0);
            }
        });
        documentName = getDocumentName(documents);
    }

    /**
     * Generates a new enzyme set document from the selected enzymes.
     *
     * @param actionEvent - arguments from when the action was invoked
     */
    public void actionPerformed(ActionEvent actionEvent) {
        CutSiteUtilities.generateEnzymeSetDocumentAsync(new EnzymeSet(documentName, viewer.getSelectedEnzymes()),
                true);
    }

    /**
     * Uses "Subset of " when the first document is an enzyme set and "Enzymes from " otherwise,
     * followed by all document names joined, e.g. "Subset of A and B".
     */
    private static String getDocumentName(AnnotatedPluginDocument[] annotatedDocuments) {
        String documentName = (annotatedDocuments[0].getDocumentOrNull() instanceof EnzymeSetDocument ? "Subset of " : "Enzymes from ");
        List<String> documentNames = new ArrayList<String>();
        for(AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {
           documentNames.add(annotatedDocument.getName());
        }
        return documentName + StringUtilities.humanJoin(documentNames);
    }
}

/*
 * Offers an action that copies the enzymes selected in an enzyme table into a new enzyme set
 * document. The viewer's selection listener keeps the action enabled only while at least one
 * enzyme is selected. The new set's name is built once in the constructor from the names of the
 * viewed documents, so later renames do not change it.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.table;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionSites;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

public class ExtractEnzymeSetAction extends GeneiousAction {

    @SuppressWarnings({"StringBufferReplaceableByString"})
    private static final String DESCRIPTION = "Extracts the selected enzymes into a new enzyme set document which can then be " +
"used in a future restriction experiment.";

    private final EnzymeTableViewer viewer;
    private final String documentName;

    public ExtractEnzymeSetAction(final AnnotatedPluginDocument[] documents, EnzymeTableViewer viewer) {
        super("Extract Selected Enzymes", DESCRIPTION, IconUtilities.getIcons("extractEnzymeSet16.png"));
        this.viewer = viewer;
        viewer.addSelectionListener(new EnzymeTableViewer.SelectionCountListener() {
            public void onSelectionCountChanged(int selectionCount, int rowCount) {
                setEnabled(selectionCount > 0);
            }
        });
        documentName = getDocumentName(documents);
    }

    public void actionPerformed(ActionEvent e) {
        // The set takes the name computed at construction and the enzymes selected at the moment
        // of the click, and RestrictionSites.addEnzymeSetDocument then creates the document.
        EnzymeSet enzymeSet = new EnzymeSet(documentName, viewer.getSelectedEnzymes());
        RestrictionSites.addEnzymeSetDocument(enzymeSet, true);
    }

    /**
     * Needs at least one document. The prefix depends only on the first document: an enzyme set
     * gives "Subset of ", and anything else, including a document that loads as null, gives
     * "Enzymes from ". Every document name is then joined by StringUtilities.humanJoin.
     */
    private static String getDocumentName(AnnotatedPluginDocument[] documents) {
        PluginDocument doc = documents[0].getDocumentOrNull();
        String prefix = doc instanceof EnzymeSetDocument ? "Subset of " : "Enzymes from ";
        List<String> documentNames = new ArrayList<String>();
        for (AnnotatedPluginDocument document : documents) {
            documentNames.add(document.getName());
        }
        return prefix + StringUtilities.humanJoin(documentNames);
    }
}

/*
 * Registers an "Enzymes" viewer for one or more EnzymeSetDocuments. It merges every selected set
 * with EnzymeSet.union and shows the result in a single EnzymeTableViewer. The table uses a fixed
 * t format that is given no sequence.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.viewers;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.plugins.cloning.restrictionanalysis.options.t;
import com.nordedex.plugins.cloning.restrictionanalysis.options.u;
import com.nordedex.plugins.cloning.restrictionanalysis.table.EnzymeTableViewer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class EnzymeSetViewerFactory extends DocumentViewerFactory {

    public String getName() {
        return "Enzymes";
    }

    public String getDescription() {
        return "Enzyme set viewer";
    }

    public String getHelp() {
        StringBuilder helpText = new StringBuilder();
        helpText.append("This viewer displays a table of the restriction enzymes in this set.<br><br>");
        helpText.append("The enzymes can be sorted by their properties by clicking on the table headers. A ");
        helpText.append("subset of the enzymes can be saved by selecting them in the table and clicking \"Extract ");
        helpText.append("Selected Enzymes\". Use the \"Export table\" button to save all of the enzymes and their ");
        helpText.append("properties to a CSV (comma-separated values) file.");
        return helpText.toString();
    }

    /**
     * Any number of enzyme set documents from one upward can be selected together.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(EnzymeSetDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    @Override
    public boolean isProOnly() {
        return true;
    }


    /**
     * Returns the result of calling {@link EnzymeSet#union} on all {@link EnzymeSet}
     * documents contained within a list of {@link AnnotatedPluginDocument}s.  Any elements of the
     * {@link AnnotatedPluginDocument} array, which are {@link EnzymeSetDocument}'s will be unioned together.
     *
     * @param annotatedDocuments all documents that are {@link EnzymeSetDocument}'s will be used.
     * @return The result of calling {@link EnzymeSet#union}
     */
    EnzymeSet combineEnzymeSets(AnnotatedPluginDocument[] annotatedDocuments) {
        // Sets are collected in the order the documents arrive.
        List<EnzymeSet> sets = new LinkedList<EnzymeSet>();
        for(AnnotatedPluginDocument annDoc : annotatedDocuments) {
            // Documents whose content is null or is not an EnzymeSetDocument fail the instanceof
            // test and are skipped, adding nothing to the union.
            PluginDocument doc = annDoc.getDocumentOrNull();
            if(doc instanceof EnzymeSetDocument) {
                EnzymeSetDocument enzDoc = (EnzymeSetDocument)doc;
                sets.add(enzDoc.a());
            }

        }
        return EnzymeSet.union(sets);
    }

    /**
     * The format t gets cutsPerMatch, a null argument and false. The union is copied into a new
     * ArrayList, which the ArrayList constructor accepts only because EnzymeSet is a Collection.
     */
    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
        return new EnzymeTableViewer(annotatedDocuments,
                new t(u.CutsDisplayMode.cutsPerMatch, null, false),
                new ArrayList<>(combineEnzymeSets(annotatedDocuments)));
    }

}

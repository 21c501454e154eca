/*
 * Supplies the Enzymes viewer for one or more enzyme set documents, showing the union of their
 * enzymes in a table. createViewer calls getEnzymeSet to merge the sets, copies the result into a
 * list and pairs it with a cuts-per-match table format. That format is built without a sequence
 * length or circularity.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.viewers;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.plugins.cloning.restrictionanalysis.options.CutsTableFormat;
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

    @SuppressWarnings({"StringBufferReplaceableByString"})
    public String getHelp() {
        StringBuilder s = new StringBuilder();
        s.append("This viewer displays a table of the restriction enzymes in this set.<br><br>");
        s.append("The enzymes can be sorted by their properties by clicking on the table headers. A ");
        s.append("subset of the enzymes can be saved by selecting them in the table and clicking \"Extract ");
        s.append("Selected Enzymes\". Use the \"Export table\" button to save all of the enzymes and their ");
        s.append("properties to a CSV (comma-separated values) file.");
        return s.toString();
    }

    /**
     * Accepts one or more enzyme set documents, with no practical upper limit.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(EnzymeSetDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    @Override
    public boolean isProOnly() {
        return true;
    }

    /**
     * Documents that load as null or are not enzyme sets are skipped, so only real enzyme sets go
     * into the merge done by EnzymeSet.union.
     */
    EnzymeSet getEnzymeSet(AnnotatedPluginDocument[] documents) {
        List<EnzymeSet> sets = new LinkedList<EnzymeSet>();
        for (AnnotatedPluginDocument document : documents) {
            PluginDocument pluginDocument = document.getDocumentOrNull();
            if (pluginDocument instanceof EnzymeSetDocument) {
                sets.add(((EnzymeSetDocument)pluginDocument).enzymes());
            }
        }
        return EnzymeSet.union(sets);
    }

    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
        // The combined EnzymeSet is copied into an ArrayList of enzymes, which becomes the table's
        // rows.
        return new EnzymeTableViewer(annotatedDocuments,
                new CutsTableFormat(CutsTableFormat.CutsDisplayMode.cutsPerMatch),
              new ArrayList<RestrictionEnzyme>(getEnzymeSet(annotatedDocuments))
        );
    }
}

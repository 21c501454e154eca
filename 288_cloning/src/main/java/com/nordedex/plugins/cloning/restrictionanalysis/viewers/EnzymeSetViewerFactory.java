package com.nordedex.plugins.cloning.restrictionanalysis.viewers;

import ca.odell.glazedlists.gui.TableFormat;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.plugins.cloning.restrictionanalysis.options.EnzymeTableFormat;
import com.nordedex.plugins.cloning.restrictionanalysis.options.RestrictionEnzymeTableFormat;
import com.nordedex.plugins.cloning.restrictionanalysis.table.EnzymeTableViewer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Views the enzymes of one or more enzyme set documents.
 */
public class EnzymeSetViewerFactory extends DocumentViewerFactory {

    /**
     * @return the name of this viewer
     */
    @Override
    public String getName() {
        return "Enzymes";
    }

    /**
     * @return the description of this viewer
     */
    @Override
    public String getDescription() {
        return "Enzyme set viewer";
    }

    /**
     * Returns a description of options and controls available for the viewer.
     */
    @Override
    public String getHelp() {
        StringBuilder help = new StringBuilder();
        help.append("This viewer displays a table of the restriction enzymes in this set.<br><br>");
        help.append("The enzymes can be sorted by their properties by clicking on the table headers. A ");
        help.append("subset of the enzymes can be saved by selecting them in the table and clicking \"Extract ");
        help.append("Selected Enzymes\". Use the \"Export table\" button to save all of the enzymes and their ");
        help.append("properties to a CSV (comma-separated values) file.");
        return help.toString();
    }

    /**
     * Specifies an array of selection signatures, defining the types of document that this viewer can display
     *
     * @return an array of document selection signatures
     */
    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(EnzymeSetDocument.class, 1, Integer.MAX_VALUE)};
    }

    /**
     * @return true if this component should only be available in Geneious Pro mode
     */
    public boolean isProOnly() {
        return true;
    }

    /**
     * Creates a table of the enzymes of all the given sets.
     *
     * @param documents the enzyme set documents to be viewed
     * @return a viewer listing the union of the enzymes
     */
    @Override
    public DocumentViewer createViewer(AnnotatedPluginDocument[] documents) {
        // The table is built with cutsPerMatch mode and with no sequence, because enzyme sets are
        // not tied to one. The rows are the union of all the selected sets.
        return new EnzymeTableViewer(documents, (TableFormat) new RestrictionEnzymeTableFormat(EnzymeTableFormat.CutsDisplayMode.cutsPerMatch, null, false), new ArrayList<>(getEnzymeSet(documents)));
    }

    /**
     * Documents whose content cannot be loaded, or is not an enzyme set, are skipped. If none
     * remain, the union is taken over an empty list.
     */
    EnzymeSet getEnzymeSet(AnnotatedPluginDocument[] documents) {

        List<EnzymeSet> set = new LinkedList<EnzymeSet>();
        for (AnnotatedPluginDocument d : documents) {
            PluginDocument doc = d.getDocumentOrNull();
            if (doc instanceof EnzymeSetDocument) {
                set.add(((EnzymeSetDocument) doc).getEnzymeSet());
            }
        }
        return EnzymeSet.union(set);
    }

}

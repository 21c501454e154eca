package com.nordedex.plugins.cloning.restrictionanalysis.viewers;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

import java.util.Collections;

/**
 * Displays sense strand fragments resulting from a digest by the annotated enzymes.
 */
public class SenseFragmentsViewerFactory extends DocumentViewerFactory {

    /**
     * Creates the fragments viewer and starts computing its fragments in the background.
     *
     * @param annotatedDocuments the sequence to be viewed
     * @return the fragments viewer
     */
    @Override
    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
        // The viewer starts with no rows. The real fragment table replaces the loading view after
        // the background computation started on the next line.
        SenseFragmentsViewer viewer = new SenseFragmentsViewer(annotatedDocuments, Collections.<EnzymeRow>emptyList());
        viewer.updateFragmentsTable();
        return viewer;
    }



    /**
     * @return the name of this viewer
     */
    @Override
    public String getName() {
        return "Fragments";
    }

    /**
     * @return the description of this viewer
     */
    @Override
    public String getDescription() {
        return "Length of sense strand fragments after digestion";
    }

    /**
     * Returns a description of options and controls available for the viewer.
     */
    @Override
    public String getHelp() {
        StringBuilder help = new StringBuilder();
        help.append("This viewer displays a table of the sense fragments that would result from digestion with the ");
        help.append("annotated restriction enzymes.<br><br>");
        help.append("The fragments can be sorted by their properties by clicking on the table headers. ");
        help.append("Use the \"Export table...\" button to save all of the fragments and their ");
        help.append("properties to a CSV (comma-separated values) file.<br><br>");
        help.append("For a table of the annotated restriction enzymes, see the \"Enzymes\" viewer.");
        return help.toString();
    }

    /**
     * Specifies an array of selection signatures, defining the types of document that this viewer can display
     *
     * @return an array of document selection signatures
     */
    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Exactly one nucleotide sequence is accepted, since the viewer reads only the first
        // document.
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, 1)
        };
    }

    /**
     * @return true if this component should only be available in Geneious Pro mode
     */
    public boolean isProOnly() {
        return true;
    }
}

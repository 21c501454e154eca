/*
 * Creates the "Fragments" viewer for selections of one or more nucleotide sequences. createViewer
 * builds a viewer with no rows and returns null when the viewer reports no fragment data.
 * Otherwise it starts the background fragment update and sends a ViewerReady message through the
 * viewer's outgoing handler. When isDigestable is true, the viewer is kept only if
 * hasUsableFragments holds at that moment; otherwise it is returned either way.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.viewers;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

import java.util.Collections;

import org.jdom.Element;

public class SenseFragmentsViewerFactory extends DocumentViewerFactory {

    @Override
    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
        // Starts with an empty list because the rows come from updateFragments.
        SenseFragmentsViewer viewer = new SenseFragmentsViewer(annotatedDocuments, Collections.<Fragment>emptyList());

        if(!viewer.hasFragmentData()) {
            return null;
        }
        // Read before updateFragments is started.
        boolean isDigestable = viewer.isDigestable();

        viewer.updateFragments();
        viewer.getOutgoingMessageHandler().handleMessage(new Element("ViewerReady"), "SenseFragmentViewer", false);
        if(isDigestable) {
            // Asks the loader directly rather than waiting for the background update to finish.
            return viewer.hasUsableFragments() ? viewer : null;
        }
        return viewer;
    }

    @Override
    public String getName() {
        return "Fragments";
    }

    @Override
    public String getDescription() {
        return "Length of sense strand fragments after digestion";
    }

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

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE, false),
        };
    }

    @Override
    public boolean isProOnly() {
        return true;
    }
}

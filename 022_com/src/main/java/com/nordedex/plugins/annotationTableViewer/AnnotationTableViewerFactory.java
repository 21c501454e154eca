/*
 * Plugs the annotation table into the platform by stating which document selections the viewer
 * accepts. It creates an AnnotationTableViewer for them unless the selection is a single folder
 * view. It also supplies the name, description and help text shown for the viewer, and isProOnly
 * returns true.
 */
package com.nordedex.plugins.annotationTableViewer;

import com.nordedex.geneious.publicapi.databaseservice.FolderViewDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

/**
 * The factory for the table viewer. Basically just answers a few questions.
 */
public class AnnotationTableViewerFactory extends DocumentViewerFactory {
    /**
     * Accepts nucleotide and protein sequences; the two ranges passed run from 0 to
     * Integer.MAX_VALUE.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {DocumentSelectionSignature.forNucleotideAndProteinSequences(0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE, true)};
    }

    public DocumentViewer createViewer(AnnotatedPluginDocument[] documents) {
        // A lone folder view document gets no viewer (null). Any other selection, even one with no
        // annotations, gets an AnnotationTableViewer, whose component is then null.
        if(documents.length == 1) {
            if(documents[0].getDocumentOrCrash() instanceof FolderViewDocument) {
                return null;
            }
        }
        return new AnnotationTableViewer(documents);
    }

    public boolean isProOnly() {
        return true;
    }

    public String getName() {
        return "Annotations";
    }

    public String getDescription() {
        return "Displays all annotations for sequence(s) in a table.";
    }

    /**
     * Same help text as AnnotationTableViewerPlugin.getHelp, kept as a separate copy, so changes
     * belong in both.
     */
    public String getHelp() {
        return "The Annotation Table displays all annotations for the selected sequences. " +
                "Each row corresponds to one annotation.<br><br>" +
                "Selecting a row on the table selects the corresponding row on the sequence view, and vice versa. " +
                "The rows can be filtered by type by clicking on the \"Types\" button.<br><br>" +
                "Columns correspond to properties of the annotation, and can be shown/hidden by clicking on the \"Columns\" button. " +
                "They can be re-ordered by dragging them to a new position on the table, and resized by clicking and dragging their header edges.<br><br>" +
                "The displayed rows and columns can be saved as a CSV file by clicking \"Export table\".<br><br>" +
                "The selected annotation can be extracted or translated using the extract and translate buttons.";
    }


}

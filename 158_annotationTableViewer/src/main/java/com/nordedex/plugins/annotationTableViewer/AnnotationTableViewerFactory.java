/*
 * Decides when the "Annotations" table viewer is offered for the current document selection, and
 * builds it. getSelectionSignatures lets the host consider the viewer for any number of nucleotide
 * or protein sequences. createViewer then narrows this in order: it refuses a lone folder view,
 * then refuses selections that isInvalidSelection flags unless the plugin's static alwaysShow flag
 * is set, and finally builds the viewer only when b.a over the documents returns above zero.
 */
package com.nordedex.plugins.annotationTableViewer;

import com.nordedex.geneious.common.c.b;
import com.nordedex.geneious.publicapi.databaseservice.FolderViewDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public class AnnotationTableViewerFactory extends DocumentViewerFactory {

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Both ranges run from 0 to Integer.MAX_VALUE, so no count of sequences is too small or
        // too large to match.
        return new DocumentSelectionSignature[] { DocumentSelectionSignature.forNucleotideAndProteinSequences(0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE, true)};
    }

    // True when the selection holds no alignment, or a single alignment and nothing else.
    private boolean isInvalidSelection(AnnotatedPluginDocument[] selectedDocuments) {
        int alignmentCount = 0;
        int otherCount = 0;
        for(AnnotatedPluginDocument aDoc : selectedDocuments) {
            if(SequenceAlignmentDocument.class.isAssignableFrom(aDoc.getDocumentClass())) {
                alignmentCount++;
            }
            else {
                otherCount++;
            }
        }
        // Examples: one alignment alone gives true, and so does an empty selection, since it has
        // zero alignments. Two alignments give false, and so does one alignment plus one plain
        // sequence.
        return (alignmentCount < 2 && otherCount == 0) || alignmentCount == 0;
    }

    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
        // This check comes first, so a single folder view never gets the table, even when
        // alwaysShow is set.
        if (annotatedDocuments.length == 1 && FolderViewDocument.class.isAssignableFrom(annotatedDocuments[0].getDocumentClass())) {
            return null;
        }
        // alwaysShow is a static on AnnotationTableViewerPlugin and lets flagged selections
        // through to the last check.
        if(isInvalidSelection(annotatedDocuments) && !AnnotationTableViewerPlugin.alwaysShow) {
            return null;
        }
        // When this call returns zero or less the method returns null, which means the host shows
        // no table for this selection.
        if(b.a(annotatedDocuments, true, null, null) > 0) {
            return new AnnotationTableViewer(annotatedDocuments);
        }
        return null;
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

    public String getHelp() {
        return "The Annotation Table displays all annotations for the selected sequences. Each row corresponds to one annotation." +
                "<br><br>Selecting a row on the table " +
                "selects the corresponding row on the sequence view, and vice versa. The rows can be filtered by type by clicking on the \"Types\" button." +
                "<br><br>Columns correspond to properties of the annotation, and can be shown/hidden by clicking on the \"Columns\" button. They can be re-ordered by dragging them to " +
                "a new position on the table, and resized by clicking and dragging their header edges." +
                "<br><br>The displayed rows and columns can be saved as a CSV file by clicking \"Export table\"." +
                "<br><br>The selected annotation can be extracted or translated using the extract and translate buttons.";
    }
}

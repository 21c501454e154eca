/*
 * Decides whether the annotation table viewer is offered for a document selection, and builds it.
 * The selection signature admits nucleotide and protein sequences. createViewer then returns null
 * for a lone folder view, for any selection that isUnsupportedSelection flags (unless
 * AnnotationTableViewerPlugin.allowAnyDocumentSelection is set), and for any selection where
 * b.a(...) is not positive.
 */
package com.nordedex.plugins.annotationTableViewer;

import com.nordedex.geneious.common.d.b;
import com.nordedex.geneious.publicapi.databaseservice.FolderViewDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public class AnnotationTableViewerFactory extends DocumentViewerFactory {
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                DocumentSelectionSignature.forNucleotideAndProteinSequences(0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE, true)
        };
    }

    /**
     * Counts alignments against all other documents, and returns true when there is no alignment,
     * or when there is one alignment and nothing else. For example, three plain sequences give
     * true, one alignment alone gives true, two alignments give false, and one alignment with one
     * sequence gives false.
     */
    private boolean isUnsupportedSelection(AnnotatedPluginDocument[] documents) {
        int sequenceAlignmentCount = 0;
        int singleSequenceCount = 0;
        for (AnnotatedPluginDocument document : documents) {
            if (SequenceAlignmentDocument.class.isAssignableFrom(document.getDocumentClass())) {
                sequenceAlignmentCount++;
            } else {
                singleSequenceCount++;
            }
        }

        return ((sequenceAlignmentCount < 2 && singleSequenceCount == 0) || sequenceAlignmentCount == 0);
    }

    /**
     * The folder check comes first, so a single folder view is rejected even when
     * allowAnyDocumentSelection is set.
     */
    public DocumentViewer createViewer(AnnotatedPluginDocument[] selectedDocuments) {
        if (selectedDocuments.length == 1 && FolderViewDocument.class.isAssignableFrom(selectedDocuments[0].getDocumentClass())) {
            return null;
        }

        if(isUnsupportedSelection(selectedDocuments) && !AnnotationTableViewerPlugin.allowAnyDocumentSelection) {
            return null;
        }

        if (b.a(selectedDocuments, true, null, null) > 0) {
            return new AnnotationTableViewer(selectedDocuments);
        }
        return null;
    }

    public boolean isLicensedOnly(){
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
                "<br><br>Selecting a row on the table selects the corresponding row on the sequence view, and vice versa. The rows can be " +
                "filtered by type by clicking on the \"Types\" button.<br><br>Columns correspond to properties of the annotation, and can be " +
                "shown/hidden by clicking on the \"Columns\" button. They can be re-ordered by dragging them to a new position on the table, and resized " +
                "by clicking and dragging their header edges.<br><br>The displayed rows and columns can be saved as a CSV file by clicking \"Export table\"." +
                "<br><br>The selected annotation can be extracted or translated using the extract and translate buttons.";
    }
}

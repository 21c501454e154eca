/*
 * Viewer factory for a selection of exactly one DiscontinuedGeneSummaryDocument; it shows a fixed
 * 450 by 150 preview panel with the 32 pixel discontinued icon, the document's name and a notice
 * that the entry was discontinued. The document is fetched once when the viewer is created, and
 * each getComponent call builds a new panel from it.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.components.SpecialDocumentPreview;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import javax.swing.JComponent;

class DiscontinuedGeneDocumentViewer extends DocumentViewerFactory {
    /**
     * Icons at 16, 24, 32, 48 and 64 pixels; only the 32 pixel icon is used by the viewer below.
     */
    public static final Icons ICONS = IconUtilities.getIcons("nucleotide_discontinued16.png",
            "nucleotide_discontinued24.png",
            "nucleotide_discontinued32.png",
            "nucleotide_discontinued48.png",
            "nucleotide_discontinued64.png");
            

    public String getName() {
        return "Document Summary";
    }

    public String getDescription() {
        return "This Gene entry has been discontinued.";
    }

    public String getHelp() {
        return "A viewer for Gene documents that have been discontinued by NCBI";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // A minimum and maximum of one means the viewer applies only when a single document of
        // this type is selected.
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(DiscontinuedGeneSummaryDocument.class, 1, 1)
        };
    }

    public DocumentViewer createViewer(final AnnotatedPluginDocument[] docList) {
        final DiscontinuedGeneSummaryDocument document = (DiscontinuedGeneSummaryDocument)docList[0].getDocumentOrNull();
        return new DocumentViewer() {

            public JComponent getComponent() {
                return new SpecialDocumentPreview(
                        ICONS.getIcon32(),
                        document.getName(),
                        "NCBI Summary",
                        "This Gene entry has been discontinued by NCBI",
                        null,
                        null,
                        450,
                        150
                );
            }
        };
    }
}

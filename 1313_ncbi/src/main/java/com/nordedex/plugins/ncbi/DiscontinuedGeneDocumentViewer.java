/*
 * Supplies the viewer for a selection of exactly one DiscontinuedGeneSummaryDocument. The viewer
 * shows a fixed preview panel with the document's name, a 32-pixel icon and a message that NCBI
 * has discontinued the gene entry.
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
     * Loaded once and shared; only the 32-pixel icon is used by the preview built below.
     */
    public static final Icons icons = IconUtilities.getIcons("nucleotide_discontinued16.png", "nucleotide_discontinued32.png");

    @Override
    public String getName() {
        return "Document Summary";
    }

    @Override
    public String getDescription() {
        return "This Gene entry has been discontinued.";
    }

    @Override
    public String getHelp() {
        return "A viewer for Gene documents that have been discontinued by NCBI";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // The minimum and maximum of 1 restrict the viewer to a single selected document.
        return new DocumentSelectionSignature[] {
            new DocumentSelectionSignature(DiscontinuedGeneSummaryDocument.class, 1, 1)
        };
    }

    @Override
    public DocumentViewer createViewer(AnnotatedPluginDocument[] documents) {
        final DiscontinuedGeneSummaryDocument document = (DiscontinuedGeneSummaryDocument) documents[0].getDocumentOrNull();
        return new DocumentViewer() {
            @Override
            public JComponent getComponent() {
                // Builds a new preview component on each call, using the name captured when the
                // viewer was created.
                return new SpecialDocumentPreview(icons.getIcon32(), document.getName(),
                        "NCBI Summary", "This Gene entry has been discontinued by NCBI", null, null, 450, 150);
            }
        };
    }
}

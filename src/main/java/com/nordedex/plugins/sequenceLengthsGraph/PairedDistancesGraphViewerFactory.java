/*
 * Registers the insert-size viewer: it gives the viewer's name, description and help, marks it as
 * pro only, offers it only when exactly one nucleotide alignment is selected, and builds a
 * PairedDistancesGraphViewer for that document.
 */
package com.nordedex.plugins.sequenceLengthsGraph;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

/**
 * Viewer factory for the paired distances viewer, offered for a single nucleotide alignment.
 */
public class PairedDistancesGraphViewerFactory extends DocumentViewerFactory {
    private static final String DESCRIPTION = "Displays the actual paired distances of reads in a contig";

    public String getName() {
        return "Insert Sizes";
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    public String getHelp() {
        return DESCRIPTION + "<br><br>" +
                "Some pairs are ignored:<br><b>Incorrectly orientated pairs</b> where one of the sequences in the pair has been reverse-complemented but the other has not." +
                "<br><b>Distant pairs</b> where the distance is less than -expectedDistance or greater than 3*expectedDistance.";
    }

    public boolean isProOnly() {
        return true;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // A minimum and a maximum of one means createViewer only needs the document at index 0.
        return new DocumentSelectionSignature[] {DocumentSelectionSignature.forNucleotideAlignments(1, 1)};
    }

    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
        try {
            return new PairedDistancesGraphViewer(annotatedDocuments[0]);
        } catch (DocumentOperationException.Canceled e) {
            return null;
        }
    }
}

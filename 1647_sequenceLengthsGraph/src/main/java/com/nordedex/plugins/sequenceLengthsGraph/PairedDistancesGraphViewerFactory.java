/*
 * Registers the insert-size viewer for nucleotide alignment selections, supplying its name,
 * description and HTML help. createViewer leaves all document checks to the viewer's constructor
 * and reports a rejected document as null.
 */
package com.nordedex.plugins.sequenceLengthsGraph;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public class PairedDistancesGraphViewerFactory extends DocumentViewerFactory {

    private static final String viewerDescription = "Displays the actual paired distances of reads in a contig";

	@Override
    public String getName() {
        return "Insert Sizes";
    }

    @Override
    public String getDescription() {
       return viewerDescription;
    }

    @Override
    public String getHelp() {
        // The two bold entries name the same exclusion categories that appear in the graph's
        // title.
        return viewerDescription + "<br><br>" +
                "Some pairs are ignored:<br>" +
                "<b>Incorrectly orientated pairs</b> where one of the sequences in the pair has been reverse-complemented but the other has not.<br>" +
                "<b>Distant pairs</b> where the distance is less than -expectedDistance or greater than 3*expectedDistance.";
    }

    public boolean isLicensedOnly() {
        return true;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
            DocumentSelectionSignature.forNucleotideAlignments(1, 1)
        };
    }

    @Override
    public DocumentViewer createViewer(AnnotatedPluginDocument[] document) {
        try {
            // Only the first selected document is used; the constructor throws Canceled for
            // non-contigs or documents without mated reads, and null here means no viewer is
            // offered.
            return new PairedDistancesGraphViewer(document[0]);
        } catch (DocumentOperationException.Canceled canceled) {
            return null;
        }
    }
}

/*
 * Offers a chromatogram view for a selection of exactly one nucleotide graph sequence document.
 * The selection signature decides when the factory applies, and createViewer then builds a
 * ChromatogramViewer from the selected document. The name, description and HTML help strings
 * describe the view and how it shows base calls, with symbol size reflecting call certainty. No
 * viewer is produced unless all four trace channels hold chromatogram values.
 */
package com.nordedex.plugins.ChromatogramViewer;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

class ChromatogramViewerFactory extends DocumentViewerFactory {
    /**
     * The owning plugin, set once in the constructor.
     */
    final ChromatogramViewerPlugin plugin;

    ChromatogramViewerFactory(ChromatogramViewerPlugin plugin) {
        this.plugin = plugin;
    }

    public String getName() {
        return "Chromatogram";
    }

    public String getDescription() {
        return "Shows raw chromatogram traces with base calls marked.";
    }

    public String getHelp() {
        return "<p>Displays raw chromatogram traces with base calls marked.</p>"
                + "<h3>Chromatogram</h3>"
                + "<p>The chromatogram shows the traces for the four different nucleotides as produced by the "
                + "sequencer. Ideally, peaks would occur at regular spacing and in only one trace at a time, in which "
                + "case the sequencer would call the corresponding base at that position. However, inaccuracies in the "
                + "experimental setup mean that the positions at which bases are called (vertical black lines) are not "
                + "equally spaced and that the correct base to call may not always be obvious - particularly towards "
                + "the end of the sequence, where sequencing quality tends to degrade.</p>"
                + "<h3>Base Calls</h3>"
                + "<p>The base calls at the bottom of the viewer indicates not only which base was called at each "
                + "position, but also how reliable this decision is: The more certain the base caller was of a specific "
                + "nucleotide, the larger the nucleotide symbol gets displayed.</p>";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // A minimum and maximum count of 1 limit the selection to a single
        // NucleotideGraphSequenceDocument.
        DocumentSelectionSignature signature = new DocumentSelectionSignature(NucleotideGraphSequenceDocument.class, 1, 1);
        return new DocumentSelectionSignature[]{signature};
    }

    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
        // The cast relies on the selection signature having admitted only this document type, so
        // only element 0 is read.
        NucleotideGraphSequenceDocument doc =
                (NucleotideGraphSequenceDocument)annotatedDocuments[0].getDocumentOrNull();
        // Returns null instead of a viewer when the document cannot be loaded or any of the trace
        // indices 0 through 3 lacks chromatogram values.
        if (doc == null || !doc.hasChromatogramValues(0) || !doc.hasChromatogramValues(1)
                || !doc.hasChromatogramValues(2) || !doc.hasChromatogramValues(3)) {
            return null;
        }
        // Passes the factory itself so the viewer can reach it and, through the plugin field, the
        // owning plugin.
        return new ChromatogramViewer(this, doc);
    }

    public ViewPrecedence getPrecedence() {
        return ViewPrecedence.MEDIUM_LOW;
    }
}

/*
 * Registers a plugin with fixed name, description and version strings that supplies a single
 * document viewer: a nucleotide chromatogram viewer factory whose help text is replaced.
 */
package com.nordedex.plugins.ChromatogramViewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public class ChromatogramViewerPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "Chromatogram Viewer";
    }

    @Override
    public String getDescription() {
        return "Displays a chromatogram with sequence logos for chromatogram documents.";
    }

    @Override
    public String getVersion() {
        return "2027.0.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202701";
    }

    /**
     * Returned as a whole number, unlike the minimum, which is given as a dotted string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // The anonymous subclass inherits all of the factory's behaviour except getHelp, which
        // returns a fixed help page address.
        DocumentViewerFactory documentViewerFactory = new NucleotideChromatogramViewerFactory() {
            @Override
            public String getHelp() {
                return "https://help.viewer-docs.example/articles/115001037663";
            }
        };
        return new DocumentViewerFactory[]{documentViewerFactory};
    }
}

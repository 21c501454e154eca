/*
 * Registers the NCBI plugin's parts with the host: one services object, a PubMed BibTeX viewer,
 * and the taxonomy and PubMed document types. initialize must run before getServices, because the
 * stored data directory is handed to NCBIServices and stays null until then.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.core.Icons;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.utilities.GuiUtils;

import java.io.File;

/**
 * @pluginCategory External Database connectivity
 */

public class NCBIPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "NCBI database";
    }

    public String getDescription() {
        // The host name is taken from NCBIServices, so the description follows whatever host it
        // reports.
        return "Provides access to NCBI's database at " + NCBIServices.getNCBIHostName();
    }

    private File dataDirectory = null;

    @Override
    public void initialize(File dataDirectory) {
        this.dataDirectory = dataDirectory;
    }
    
    /**
     * Builds a new NCBIServices on each call, using whatever directory initialize last stored.
     */
    public GeneiousService[] getServices() {
        return new GeneiousService[] {
             new NCBIServices(dataDirectory)
        };
    }

    public DocumentViewer[] getViewers() {
        return new DocumentViewer[] {
                new PubMedBibTexViewer()
        };
    }

    @Override
    public DocumentType[] getDocumentTypes() {
        return new DocumentType[] {
                new DocumentType("NCBI Taxonomy", TaxonomyPluginDocument.class,null),
                new DocumentType("NCBI Pubmed", PubmedDocument.class,null),
        };
    }

    /**
     * Loaded once when the class loads, so every plugin instance and the static getter share the
     * same Icons.
     */
    private static Icons ncbiIcons = GuiUtils.getIcons(NCBIPlugin.class, "/images/ncbi_plugin.png");

    public static Icons getNCBIIcons() {
        return ncbiIcons;
    }

    @Override
    public Icons getIcons() {
        return getNCBIIcons();
    }
}

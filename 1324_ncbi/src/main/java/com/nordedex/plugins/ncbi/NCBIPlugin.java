/*
 * Registers the NCBI plugin with the host application by answering its factory calls with
 * services, viewers, importers, exporters, document types and icons. The host is expected to call
 * initialize before getServices, because the user directory it stores is passed into the
 * NCBIServices built there. A static block runs once at class load, before any instance exists.
 * Most getters build fresh objects on every call rather than caching them.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.ncbi.blast.BlastResultSetViewerFactory;
import com.nordedex.plugins.ncbi.blast.localblast.HeadlessGeneiousBlastService;
import com.nordedex.plugins.ncbi.blast.localblast.m;
import com.nordedex.plugins.ncbi.blast.ncbiblast.blastsummaryimport.BlastSummaryImporter;
import com.nordedex.plugins.ncbi.importexport.BlastTextFormatExporter;
import com.nordedex.plugins.ncbi.importexport.GenBankFlatImporter;
import com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankFlatExporter;
import com.nordedex.plugins.ncbi.importexport.genbankxmlexporter.GenBankXmlExporter;
import com.nordedex.plugins.ncbi.pubmed.PubMedBibTexViewerFactory;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NCBIPlugin extends NordedexGeneiousPlugin {
    public static boolean initialised = false;

    @Override
    public String getName() {
        return PLUGIN_NAME;
    }

    @Override
    public String getDescription() {
        return "Provides access to GenBank, BLAST, Custom BLAST, PubMed and other NCBI databases";
    }

    /**
     * Stays null until initialize runs; getServices passes it on unchecked.
     */
    private File userDirectory = null;

    static {
        // Runs once per class load; the call below is skipped whenever Utils.b() returns true.
        if(!Utils.b()) {
            Logs.fine("initialising LocalBlastFileDatabaseProperties");
            m.a(NCBIPlugin.class);
        }
    }

    @Override
    public void initialize(File userDirectory, File applicationDirectory) {
        this.userDirectory = userDirectory;
        // ensure this directory exists
        if (!FileUtilities.exists(userDirectory)) {
            // mkdir creates only the final directory and not missing parents; its boolean result
            // is ignored here.
            userDirectory.mkdir();
        }
    }

    @Override
    public String getVersion() {
        return "2026.0.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202601";
    }

    @Override
    public GeneiousService[] getServices() {
        List<GeneiousService> services = new ArrayList<GeneiousService>();
        // The NCBIServices object is built even when the web-services flag is off, because its a()
        // result is added below regardless. The three flags are read again on every call.
        NCBIServices ncbiServices = new NCBIServices(userDirectory, com.nordedex.utilities.c.b("enable-ncbi-blast"), com.nordedex.utilities.c.b("enable-ncbi-databases"));
        if(com.nordedex.utilities.c.b("enable-ncbi-webservices")) {
            services.add(ncbiServices);
        }
        // Added unconditionally, so the returned array has at least one entry, and up to three
        // when headless and web services are both on.
        services.add(ncbiServices.a());
        if (Geneious.isHeadless()) {
            // Only headless runs get this extra service, so a desktop session never registers it.
            services.add(new HeadlessGeneiousBlastService());
        }

        // A presized array lets toArray fill it directly instead of allocating a new one.
        return (GeneiousService[]) services.toArray(new GeneiousService[services.size()]);
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] { new PubMedBibTexViewerFactory(), new DiscontinuedGeneDocumentViewer(), new BlastResultSetViewerFactory() };
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // One importer instance is both registered on its own and handed to the flat-file
        // importer, so both share the same object.
        com.nordedex.plugins.ncbi.importexport.genbankxmlimporter.GenBankXmlImporter xmlImporter = new com.nordedex.plugins.ncbi.importexport.genbankxmlimporter.GenBankXmlImporter();
        return new DocumentFileImporter[] {
            xmlImporter,
            new GenBankFlatImporter(xmlImporter),
            new BlastSummaryImporter()
        };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {
            new GenBankFlatExporter(),
            new GenBankXmlExporter(),
            new BlastTextFormatExporter()
        };
    }

    @Override
    public DocumentType[] getDocumentTypes() {
        // Each entry ties a display name to a document class and its icons; the second takes its
        // icons from a static field of the viewer class.
        return new DocumentType[] {
            new DocumentType("NCBI Summary", NCBISummaryDocument.class, StandardIcons.nucleotide.getIcons()),
            new DocumentType("Discontinued Gene Summary", DiscontinuedGeneSummaryDocument.class, DiscontinuedGeneDocumentViewer.a)};
    }

    /**
     * Static so the icons can be built without a plugin instance; each call creates a new Icons
     * object from the five listed resource names.
     */
    public static Icons createIcons() {
        return IconUtilities.getIcons("ncbi.png",
                                       "ncbi24.png",
                                       "ncbi32.png",
                                       "ncbi48.png",
                                       "ncbi64.png"
        );
    }
    
    @Override
    public Icons getIcons() {
        return createIcons();
    }

    /**
     * Returned by getName as the plugin's display name.
     */
    public static final String PLUGIN_NAME = "NCBI";
}

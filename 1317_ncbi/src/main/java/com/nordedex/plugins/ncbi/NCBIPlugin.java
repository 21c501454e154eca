/*
 * Registers NCBI features with the host plugin framework: services, document viewers, importers,
 * exporters, document types and an icon. A static block prepares local BLAST database properties
 * once, when the class loads, unless startup says to skip local initialization. initialize stores
 * the data directory, and getServices later hands it to NCBIServices, so initialize must run first
 * or NCBIServices gets null. The other accessors build and return new instances on every call.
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
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.ncbi.blast.BlastResultSetViewerFactory;
import com.nordedex.plugins.ncbi.blast.localblast.HeadlessGeneiousBlastService;
import com.nordedex.plugins.ncbi.blast.localblast.LocalBlastFileDatabaseProperties;
import com.nordedex.plugins.ncbi.blast.ncbiblast.blastsummaryimport.BlastSummaryImporter;
import com.nordedex.plugins.ncbi.importexport.BlastTextFormatExporter;
import com.nordedex.plugins.ncbi.importexport.GenBankFlatImporter;
import com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankFlatExporter;
import com.nordedex.plugins.ncbi.importexport.genbankxmlexporter.GenBankXmlExporter;
import com.nordedex.plugins.ncbi.importexport.genbankxmlimporter.GenBankXmlImporter;
import com.nordedex.plugins.ncbi.pubmed.PubMedBibTexViewerFactory;
import com.nordedex.utilities.StartupUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.BlastDebugLogger;

public class NCBIPlugin extends NordedexGeneiousPlugin {
    public static boolean initialized = false;

    public static final String NCBI_NAME = "NCBI";

    @Override
    public String getName() {
        return NCBI_NAME;
    }

    @Override
    public String getDescription() {
        return "Provides access to GenBank, BLAST, Custom BLAST, PubMed and other NCBI databases";
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // GeneiousPlugin methods
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private File dataDirectory = null;

    static {
        // Runs once per class load, before any instance exists, so local BLAST settings are ready
        // before initialize or getServices run.
        if(!StartupUtilities.skipLocalInitialization()){
            BlastDebugLogger.log("initialising LocalBlastFileDatabaseProperties");
            LocalBlastFileDatabaseProperties.initialize(NCBIPlugin.class);
        }
    }

    @Override
    public void initialize(File dataDirectory, File resourcesDirectory) {
        this.dataDirectory = dataDirectory;
        // mkdir creates only the last path element, not missing parent directories.
        if (!dataDirectory.exists()) {
            dataDirectory.mkdir();
        }
    }

    @Override
    public String getVersion() {
        return "8.0.5";
    }

    /**
     * Gives the maximum API version as a whole major number, while the minimum below is a string
     * with a minor part.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.805";
    }


    @Override
    public GeneiousService[] getServices() {
        List<GeneiousService> services = new ArrayList<GeneiousService>();
        // A single NCBIServices object supplies both itself and its BLAST service, so the two
        // share the same data directory.
        NCBIServices ncbiServices = new NCBIServices(dataDirectory);
        services.add(ncbiServices);
        services.add(ncbiServices.getBlastService());

        // Headless mode adds a third service, so the array holds three entries there and two
        // otherwise.
        if (Geneious.isHeadless()) {
            services.add(new HeadlessGeneiousBlastService());
        }

        return services.toArray(new GeneiousService[services.size()]);
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[]{
                new PubMedBibTexViewerFactory(),
                new DiscontinuedGeneDocumentViewer(),
                new BlastResultSetViewerFactory()
        };
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // The flat-file importer is given this same XML importer instance, so the two importers
        // share one object.
        GenBankXmlImporter genBankXmlImporter = new GenBankXmlImporter();
        return new DocumentFileImporter[]{
                genBankXmlImporter,
                new GenBankFlatImporter(genBankXmlImporter),
                new BlastSummaryImporter()
        };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{
                new GenBankFlatExporter(),
                new GenBankXmlExporter(),
                new BlastTextFormatExporter()
        };
    }

    @Override
    public DocumentType[] getDocumentTypes() {
        // Each entry maps a display name to its document class and icons. The discontinued-gene
        // type reuses the viewer's static icon so the document and its viewer look the same.
        return new DocumentType[]{
                new DocumentType("NCBI Summary", NCBISummaryDocument.class, StandardIcons.nucleotide.getIcons()),
                new DocumentType("Discontinued Gene Summary", DiscontinuedGeneSummaryDocument.class, DiscontinuedGeneDocumentViewer.icon)
        };
    }

    /**
     * Static so other code can load the NCBI icon without a plugin instance. getIcons delegates
     * here, so both paths load the same resource.
     */
    public static Icons loadIcons() {
        return IconUtilities.getIcons("ncbi.png");
    }

    @Override
    public Icons getIcons() {
        return loadIcons();
    }
}

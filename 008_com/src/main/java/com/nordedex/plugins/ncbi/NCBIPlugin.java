/*
 * Plugin entry point for the NCBI features. It reports the plugin's name, version and supported
 * API range, and supplies the services, viewers, importers, exporters and document types that the
 * host registers. The static block prepares local BLAST database properties once per class load
 * unless performance testing is on. initialize records the data directory that getServices later
 * hands to NCBIServices, so initialize must run before getServices.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.blast.BlastResultSetViewerFactory;
import com.nordedex.plugins.ncbi.blast.localblast.LocalBlastFileDatabaseProperties;
import com.nordedex.plugins.ncbi.blast.ncbiblast.blastsummaryimport.BlastSummaryImporter;
import com.nordedex.plugins.ncbi.importexport.BlastTextFormatExporter;
import com.nordedex.plugins.ncbi.importexport.GenBankFlatImporter;
import com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankFlatExporter;
import com.nordedex.plugins.ncbi.importexport.genbankxmlexporter.GenBankXmlExporter;
import com.nordedex.plugins.ncbi.importexport.genbankxmlimporter.GenBankXmlImporter;
import com.nordedex.plugins.ncbi.pubmed.PubMedBibTexViewerFactory;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NCBIPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "NCBI";
    }

    public String getDescription() {
        return "Provides access to GenBank, BLAST, Custom BLAST, PubMed and other NCBI databases";
    }

    /**
     * Null until initialize runs; getServices passes it to NCBIServices.
     */
    private File dataDirectory = null;

    private static final String VERSION = "5.1.7";

    static {
        // Runs once when the class loads, before any instance exists; it is skipped entirely
        // during performance testing.
        if(!Utils.isPerformanceTesting()) {
            Logs.temp("initialising LocalBlastFileDatabaseProperties");
            LocalBlastFileDatabaseProperties.initialise(NCBIPlugin.class);
        }
    }

    public void initialize(File applicationDataDirectory, File pluginJarPath) {
        this.dataDirectory = applicationDataDirectory;
        // mkdir creates only the final path component, and the directory is recorded whether or
        // not it exists afterwards.
        if(!applicationDataDirectory.exists()) {
            //noinspection ResultOfMethodCallIgnored
            applicationDataDirectory.mkdir();
        }
    }

    public String getVersion() {
        return VERSION;
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is given as an int and the minimum as a string; both are at API level 4.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.0";
    }

    public GeneiousService[] getServices() {
        List<GeneiousService> services = new ArrayList<GeneiousService>();
        // A single NCBIServices instance supplies both entries, the local BLAST services coming
        // from it; each call builds new service objects.
        NCBIServices ncbiServices = new NCBIServices(dataDirectory);
        services.add(ncbiServices);

        services.add(ncbiServices.getLocalBlastServices());
        return services.toArray(new GeneiousService[services.size()]);
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] {
                new PubMedBibTexViewerFactory(),
                new DiscontinuedGeneDocumentViewer(),
                new BlastResultSetViewerFactory()
        };
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // The flat importer receives the same XML importer instance, so both entries share it.
        GenBankXmlImporter genBankXmlImporter = new GenBankXmlImporter();
        return new DocumentFileImporter[] {
                genBankXmlImporter,
                new GenBankFlatImporter(genBankXmlImporter),
                new BlastSummaryImporter()
        };
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {
                new GenBankFlatExporter(),
                new GenBankXmlExporter(),
                new BlastTextFormatExporter()
        };
    }

    public DocumentType[] getDocumentTypes() {
        // The first two types are registered with no icon.
        return new DocumentType[] {
                new DocumentType("NCBI Taxonomy", TaxonomyPluginDocument.class, null),
                new DocumentType("NCBI BLAST Hit Summary", AbstractBlastHitDocument.class, null),
                new DocumentType("NCBI Summary", NCBISummaryDocument.class, StandardIcons.nucleotide.getIcons()),
                new DocumentType("Discontinued Gene Summary", DiscontinuedGeneSummaryDocument.class, DiscontinuedGeneDocumentViewer.ICONS)
        };
    }

    /**
     * Static, so the plugin icon can be fetched without an instance; getIcons returns the same
     * set.
     */
    public static Icons getNcbiIcon() {
        return IconUtilities.getIcons("ncbi.png");
    }

    @Override
    public Icons getIcons() {
        return getNcbiIcon();
    }
}

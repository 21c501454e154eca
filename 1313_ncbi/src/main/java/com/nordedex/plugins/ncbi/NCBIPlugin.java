/*
 * Registers the NCBI plugin with Geneious: its name, description, version and API range, plus its
 * services, viewers, importers, exporters, document types and icons. initialize stores the
 * per-user directory, creating it if absent, and getServices later passes that directory to
 * NCBIServices, so services built before initialize would receive null. A static block sets up
 * local BLAST database properties once, when the class loads, unless local BLAST is unavailable.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.common.logging.DebugLog;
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
import com.nordedex.utilities.SystemSettings;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A plugin for Geneious to provide access to NCBI databases.
 */
public class NCBIPlugin extends NordedexGeneiousPlugin {

    public static final String DATABASE_NAME = "NCBI";
    /**
     * Null until initialize runs; getServices passes it unchecked to NCBIServices.
     */
    private File userDirectory = null;

    public String getName() {
        return DATABASE_NAME;
    }

    public String getDescription() {
        return "Provides access to GenBank, BLAST, Custom BLAST, PubMed and other NCBI databases";
    }

    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        this.userDirectory = pluginUserDirectory;
        // The result of mkdir is ignored and only the last directory level is created, so a
        // missing parent leaves the directory absent.
        if (!pluginUserDirectory.exists()) {
            //noinspection ResultOfMethodCallIgnored
            pluginUserDirectory.mkdir();
        }
    }

    static {
        // Runs once at class load, before any instance method, and is skipped entirely when local
        // BLAST is unavailable.
        if(!Utils.isLocalBlastUnavailable()) {
            DebugLog.debug("initialising LocalBlastFileDatabaseProperties");
            LocalBlastFileDatabaseProperties.initialize(NCBIPlugin.class);
        }
    }

    public String getVersion() {
        return "11.0.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.1105";
    }

    public GeneiousService[] getServices() {
        List<GeneiousService> result = new ArrayList<GeneiousService>();
        NCBIServices services = new NCBIServices(userDirectory);

        // The web services stay enabled unless the setting equals "false" in any letter case; an
        // unset value also enables them.
        if(!"false".equalsIgnoreCase(SystemSettings.get("enable-ncbi-webservices"))) {
            result.add(services);
        }
        // Added whether or not the web services above are enabled.
        result.add(services.a_5());
        // Only a headless run gets the extra BLAST service.
        if(Geneious.isHeadless()) {
            result.add(new HeadlessGeneiousBlastService());
        }

        return result.toArray(new GeneiousService[result.size()]);
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] {
                new PubMedBibTexViewerFactory(),
                new DiscontinuedGeneDocumentViewer(),
                new BlastResultSetViewerFactory()
        };
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // One XML importer instance is created and also handed to the flat-file importer, so both
        // share it.
        GenBankXmlImporter genBankXmlImporter = new GenBankXmlImporter();
        return new DocumentFileImporter[]{
            genBankXmlImporter,
            new GenBankFlatImporter(genBankXmlImporter),
            new BlastSummaryImporter()
        };
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{
            new GenBankFlatExporter(),
            new GenBankXmlExporter(),
            new BlastTextFormatExporter()
        };
    }

    public DocumentType[] getDocumentTypes() {
        return new DocumentType[] {
            new DocumentType("NCBI Summary", NCBISummaryDocument.class, StandardIcons.nucleotide.getIcons()),
            new DocumentType("Discontinued Gene Summary",
                DiscontinuedGeneSummaryDocument.class, DiscontinuedGeneDocumentViewer.icons)
        };
    }

    /**
     * Static so callers without a plugin instance can load the "ncbi.png" icons; getIcons
     * delegates here.
     */
    public static Icons getPluginIcons() {
        return IconUtilities.getIcons("ncbi.png");
    }

    public Icons getIcons() {
        return getPluginIcons();
    }

    public static boolean enabled = false;
}

/*
 * Plugin entry point that tells the host which NCBI services, viewers, importers, exporters and
 * document types this plugin supplies. A static block sets up local BLAST support when the class
 * loads, if ElementUtilities is not yet initialized. initialize records and creates the data
 * directory that getServices passes to NCBIServices, so initialize has to run before getServices.
 * The service list depends on a preference and on headless mode.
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
import com.nordedex.plugins.ncbi.blast.localblast.LocalBlastInitializer;
import com.nordedex.plugins.ncbi.blast.ncbiblast.blastsummaryimport.BlastSummaryImporter;
import com.nordedex.plugins.ncbi.importexport.BlastTextFormatExporter;
import com.nordedex.plugins.ncbi.importexport.GenBankFlatImporter;
import com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankFlatExporter;
import com.nordedex.plugins.ncbi.importexport.genbankxmlexporter.GenBankXmlExporter;
import com.nordedex.plugins.ncbi.importexport.genbankxmlimporter.GenBankXmlImporter;
import com.nordedex.plugins.ncbi.pubmed.PubMedBibTexViewerFactory;
import com.nordedex.utilities.ElementUtilities;
import com.nordedex.utilities.PreferencesUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.Logger;

/**
 * The main class of the NCBI plugin.
 */

public class NCBIPlugin extends NordedexGeneiousPlugin{

    public static boolean verbose = false;
    public static final String NAME = "NCBI";
    
    /**
     * Returns the same text as NAME.
     */
    public String getName() {
        return "NCBI";
    }

    public String getDescription() {
        return "Provides access to GenBank, BLAST, Custom BLAST, PubMed and other NCBI databases";
    }

    /**
     * Stays null until initialize sets it.
     */
    private File dataDirectory = null;

    static{
        // This runs once, when the class is loaded, before any instance exists.
        if (!ElementUtilities.isInitialized()) {
            Logger.info("initialising LocalBlastFileDatabaseProperties");
            LocalBlastInitializer.initialize(NCBIPlugin.class);
        }
    }

    @Override
    public void initialize(File dataDir, File cacheDir) {
        this.dataDirectory = dataDir;
        if(!dataDir.exists()) {
            // mkdir creates only the last directory level, so the parent directory has to exist
            // already.
            dataDir.mkdir();
        }
    }

    public String getVersion() {
        return "9.1.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }    

    @Override
    public String getMinimumApiVersion() {
        return "4.912";
    }

    public GeneiousService[] getServices() {
        List<GeneiousService> serviceList = new ArrayList<GeneiousService>();
        NCBIServices ncbiServices = new NCBIServices(dataDirectory);
        // The web services are left out only when the preference reads "false" in any letter case.
        // Any other value, including null, keeps them.
        if(!"false".equalsIgnoreCase(PreferencesUtils.getString("enable-ncbi-webservices"))) {
            serviceList.add(ncbiServices);
        }

        // The local BLAST services come from the same NCBIServices instance and are added even
        // when the web services are disabled.
        serviceList.add(ncbiServices.getLocalBlastServices());

        // In headless mode a further BLAST service is added alongside the local ones.
        if(Geneious.isHeadless()) {
            serviceList.add(new HeadlessGeneiousBlastService());
        }

        return serviceList.toArray(new GeneiousService[serviceList.size()]);
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] {
                new PubMedBibTexViewerFactory(),
                new DiscontinuedGeneDocumentViewer(),
                new BlastResultSetViewerFactory()
        };
    }


    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // The flat-file importer is given this same XML importer instance.
        GenBankXmlImporter xmlImporter = new GenBankXmlImporter();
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

    public DocumentType[] getDocumentTypes() {
        // Registers summary documents with the standard nucleotide icons and discontinued gene
        // summaries with the viewer's icons.
        return new DocumentType[] {
            new DocumentType("NCBI Summary", NCBISummaryDocument.class, StandardIcons.nucleotide.getIcons()),
            new DocumentType("Discontinued Gene Summary", DiscontinuedGeneSummaryDocument.class, DiscontinuedGeneDocumentViewer.icons),
        };
    }

    public static Icons getNcbiIcons() {
        return IconUtilities.getIcons("ncbi.png");
    }

    @Override
    public Icons getIcons() {
        // Uses the same icon set that the static getNcbiIcons provides to other classes.
        return getNcbiIcons();
    }
}

/*
 * Registers the NCBI plugin with the Geneious plugin framework and supplies its services, viewers,
 * importers, exporters and document types. A static block prepares local BLAST once, when the
 * class loads, unless the environment is restricted. initialize stores the per-user directory, and
 * getServices later passes it to a single NCBIServices instance, from which the alternative and
 * local BLAST services are also obtained. Two configuration options can switch off the web
 * services and the alternative BLAST services, and a headless service is added only when Geneious
 * runs without a UI.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.common.logging.BlastLogger;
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
import com.nordedex.plugins.ncbi.blast.localblast.LocalBlastSetup;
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
    public static boolean initialized = false;

    public static final String PROVIDER_NAME = "NCBI";

    public String getName() {
        return "NCBI";
    }   

    public String getDescription() {
        return "Provides access to GenBank, BLAST, Custom BLAST, PubMed and other NCBI databases";
    }

    /**
     * Set only by initialize and read by getServices, so initialize must run first or NCBIServices
     * receives null.
     */
    private File userDirectory = null;

    static {
        // Runs once at class load, before any instance method, so local BLAST setup precedes
        // service creation.
        if (! Utils.isRestrictedEnvironment()) {
            BlastLogger.info("initialising LocalBlastFileDatabaseProperties");
            LocalBlastSetup.initialize(NCBIPlugin.class);
        }
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        userDirectory = pluginUserDirectory;
        // mkdir creates only the last path level and its result is ignored, so a missing parent
        // leaves the directory absent.
        if (! pluginUserDirectory.exists()) {
            pluginUserDirectory.mkdir();
        }
    }

    public String getVersion() {
        return "2020.0.4";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202004";
    }

    public GeneiousService[] getServices() {
        List<GeneiousService> services = new ArrayList<GeneiousService>();
        // One instance is shared: the alternative and local BLAST services are obtained from this
        // same object.
        final NCBIServices ncbiServices = new NCBIServices(userDirectory);
        final String enableNcbiWebServicesOption = "enable-ncbi-webservices";

        // The comparison is with the literal first, so a missing option (null) does not match
        // "false" and leaves the service enabled; only "false" in any letter case disables it.
        if (!"false".equalsIgnoreCase(com.nordedex.utilities.ConfigOptions.getValue(enableNcbiWebServicesOption))) {
            services.add(ncbiServices);
        }

        if (!"false".equalsIgnoreCase(com.nordedex.utilities.ConfigOptions.getValue("enable-alternative-blast-services"))) {
            services.add(ncbiServices.getAlternativeBlastServices(userDirectory));
        }

        // Local BLAST services are added regardless of either option.
        services.add(ncbiServices.getLocalBlastServices());

        if (Geneious.isHeadless()) {
            services.add(new HeadlessGeneiousBlastService());
        }
        return services.toArray(new GeneiousService[services.size()]);
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        List<DocumentViewerFactory> toReturn = new ArrayList<DocumentViewerFactory>();

        toReturn.add(new PubMedBibTexViewerFactory());
        toReturn.add(new DiscontinuedGeneDocumentViewer());
        toReturn.add(new BlastResultSetViewerFactory());

        return toReturn.toArray(new DocumentViewerFactory[0]);
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        List<DocumentFileImporter> toReturn = new ArrayList<DocumentFileImporter>();

        GenBankXmlImporter xmlImporter = new GenBankXmlImporter();

        toReturn.add(xmlImporter);
        // The flat-file importer is given the XML importer instance, so both importers in the list
        // share that one object.
        toReturn.add(new GenBankFlatImporter(xmlImporter));
        toReturn.add(new BlastSummaryImporter());

        return toReturn.toArray(new DocumentFileImporter[0]);
    }


    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        List<DocumentFileExporter> toReturn = new ArrayList<DocumentFileExporter>();

        toReturn.add(new GenBankFlatExporter());
        toReturn.add(new GenBankXmlExporter());
        toReturn.add(new BlastTextFormatExporter());

        return toReturn.toArray(new DocumentFileExporter[0]);
    }

    @Override
    public DocumentType[] getDocumentTypes() {
        List<DocumentType> toReturn = new ArrayList<DocumentType>();

        toReturn.add(new DocumentType("NCBI Summary", NCBISummaryDocument.class, StandardIcons.nucleotide.getIcons()));
        toReturn.add(new DocumentType("Discontinued Gene Summary", DiscontinuedGeneSummaryDocument.class, DiscontinuedGeneDocumentViewer.ICONS));


        return toReturn.toArray(new DocumentType[0]);
    }

    /**
     * File names run from the smallest icon to the largest, as IconUtilities receives them.
     */
    public static Icons getNcbiIcons() {
        return IconUtilities.getIcons(new String[] { 
            "ncbi.png", "ncbi24.png", "ncbi32.png", "ncbi48.png", "ncbi64.png" });
    }

    public Icons getIcons() {
        return getNcbiIcons();
    }
}

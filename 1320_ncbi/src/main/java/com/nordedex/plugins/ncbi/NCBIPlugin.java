/*
 * Registers the NCBI plugin with the host by giving its name, description and icons, plus the
 * services, viewers, importers, exporters and document types it adds. Loading the class sets up
 * local BLAST unless the application runs in limited mode. initialize records the user directory
 * that getServices later passes to NCBIServices, so initialize must run first for that directory
 * to be set. Which services are offered depends on feature flags and on whether the host runs
 * headless.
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
import com.nordedex.plugins.ncbi.blast.localblast.LocalBlastSetup;
import com.nordedex.plugins.ncbi.blast.ncbiblast.blastsummaryimport.BlastSummaryImporter;
import com.nordedex.plugins.ncbi.importexport.BlastTextFormatExporter;
import com.nordedex.plugins.ncbi.importexport.GenBankFlatImporter;
import com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankFlatExporter;
import com.nordedex.plugins.ncbi.importexport.genbankxmlexporter.GenBankXmlExporter;
import com.nordedex.plugins.ncbi.importexport.genbankxmlimporter.GenBankXmlImporter;
import com.nordedex.plugins.ncbi.pubmed.PubMedBibTexViewerFactory;
import com.nordedex.utilities.FeatureFlags;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NCBIPlugin extends NordedexGeneiousPlugin {

    public static boolean initialized = false;
    public static final String PLUGIN_NAME = "NCBI";

    @Override
    public String getName() {
        return PLUGIN_NAME;
    }

    @Override
    public String getDescription() {
        return "Provides access to GenBank, BLAST, Custom BLAST, PubMed and other NCBI databases";
    }

    static {
        // Runs once when the class loads, before any instance exists, so local BLAST setup happens
        // even if initialize is never called; in limited mode it is skipped.
        if (!Utils.isLimitedMode()) {
            Logs.fine("initialising LocalBlastFileDatabaseProperties");
            LocalBlastSetup.initialize(NCBIPlugin.class);
        }
    }

    /**
     * Null until initialize runs; getServices passes whatever value it holds at that moment.
     */
    private File userDirectory = null;

    @Override
    public void initialize(File path, File lib) {
        userDirectory = path;
        // mkdir creates only the last directory level and its result is not checked, so a missing
        // parent leaves the directory absent with no error raised here.
        if (!FileUtilities.exists(path)) {
            path.mkdir();
        }
    }

    @Override
    public String getVersion() {
        return "2026.1.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202615";
    }

    @Override
    public GeneiousService[] getServices() {
        List<GeneiousService> services = new ArrayList<GeneiousService>();
        // The NCBIServices object is built even when web services are off, because its local BLAST
        // services are added regardless; the two flags passed in choose which of its parts are
        // switched on.
        NCBIServices ncbiServices = new NCBIServices(userDirectory, FeatureFlags.isEnabled("enable-ncbi-blast"), FeatureFlags.isEnabled("enable-ncbi-databases"));
        if (FeatureFlags.isEnabled("enable-ncbi-webservices")) {
            services.add(ncbiServices);
        }
        services.add(ncbiServices.getLocalBlastServices());

        // A headless host gets an extra BLAST service, so the array holds two or three services in
        // the order web, local, headless, with the web one present only when its flag is on.
        if (Geneious.isHeadless()) {
            services.add(new HeadlessGeneiousBlastService());
        }

        return services.toArray(new GeneiousService[0]);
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
        // The flat GenBank importer is given this same XML importer instance, so both entries in
        // the returned array share one object.
        GenBankXmlImporter genBankXmlImporter = new GenBankXmlImporter();
        return new DocumentFileImporter[] {
                genBankXmlImporter, new GenBankFlatImporter(genBankXmlImporter),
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
        return new DocumentType[] {
                new DocumentType("NCBI Summary", NCBISummaryDocument.class, StandardIcons.nucleotide.getIcons()),
                new DocumentType("Discontinued Gene Summary", DiscontinuedGeneSummaryDocument.class, DiscontinuedGeneDocumentViewer.ICONS)
        };
    }

    /**
     * Static so other code can get the plugin icon set without an instance; the file names are
     * listed in the order of the sizes in their names.
     */
    public static Icons loadIcons() {
        return IconUtilities.getIcons(new String[]{
                "ncbi.png",
                "ncbi24.png",
                "ncbi32.png",
                "ncbi48.png",
                "ncbi64.png"
        });
    }

    @Override
    public Icons getIcons() {
        return loadIcons();
    }
}

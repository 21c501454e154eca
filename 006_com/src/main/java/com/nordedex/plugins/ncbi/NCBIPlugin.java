/*
 * Registers the NCBI plugin's services, document viewers, importers, exporters and document types
 * with the host application. initialize records the plugin directory and creates it if absent, and
 * getServices later hands that directory to NCBIServices, so initialize has to run first or the
 * services receive null. The local BLAST services come from the NCBI services object, and a notice
 * service is added only under the condition checked in getServices.
 */
package com.nordedex.plugins.ncbi;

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
import com.nordedex.plugins.ncbi.blast.NoLongerAvailableService;
import com.nordedex.plugins.ncbi.blast.localblast.LocalBlastServices;
import com.nordedex.plugins.ncbi.blast.ncbiblast.blastsummaryimport.BlastSummaryImporter;
import com.nordedex.plugins.ncbi.importexport.BlastTextFormatExporter;
import com.nordedex.plugins.ncbi.importexport.GenBankFlatImporter;
import com.nordedex.plugins.ncbi.importexport.GenBankXmlExporter;
import com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankFlatExporter;
import com.nordedex.plugins.ncbi.importexport.genbankxmlimporter.GenBankXmlImporter;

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

    private File dataDirectory = null;

    @Override
    public void initialize(File pluginDirectory, File blackBox) {
        // Stored before the existence check, so the path is kept whether or not the directory is
        // created; mkdir creates only the final directory, not missing parents.
        dataDirectory = pluginDirectory;
        if (!pluginDirectory.exists()) {
            pluginDirectory.mkdir();
        }
    }

    public String getVersion() {
        return "4.7.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.8";
    }

    public GeneiousService[] getServices() {
        List<GeneiousService> services = new ArrayList<GeneiousService>();
        // Uses the directory recorded by initialize, which is null if initialize has not run.
        NCBIServices ncbiServices = new NCBIServices(dataDirectory);
        services.add(ncbiServices);
        // Local BLAST services are taken from the NCBI services instance rather than built
        // separately, and both are registered.
        LocalBlastServices localBlastServices = ncbiServices.getLocalBlastServices();
        services.add(localBlastServices);

        NoLongerAvailableService noLongerAvailableService = new NoLongerAvailableService(localBlastServices.getName());
        // The notice is registered only when local BLAST is set up and the notice itself reports
        // that it should be shown.
        if (localBlastServices.isSetUp() && noLongerAvailableService.shouldShowMessage()) {
            services.add(noLongerAvailableService);
        }

        return services.toArray(new GeneiousService[services.size()]);
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] {new PubMedBibTexViewerFactory(), new DiscontinuedGeneDocumentViewer(), new BlastResultSetViewerFactory() };
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // The same XML importer instance is handed to the flat-file importer.
        GenBankXmlImporter genBankXMLImporter = new GenBankXmlImporter();
        return new DocumentFileImporter[] {genBankXMLImporter, new GenBankFlatImporter(genBankXMLImporter),
                new BlastSummaryImporter()};
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{new GenBankFlatExporter(), new GenBankXmlExporter(), new BlastTextFormatExporter()};
    }

    public DocumentType[] getDocumentTypes() {
        // The taxonomy and BLAST hit types pass null for their icons, while the summary and
        // discontinued gene types supply theirs.
        return new DocumentType[] {new DocumentType("NCBI Taxonomy", TaxonomyPluginDocument.class, null),
                                  new DocumentType("NCBI BLAST Hit Summary", AbstractBlastHitDocument.class, null),
                                  new DocumentType("NCBI Summary", NCBISummaryDocument.class, StandardIcons.nucleotide.getIcons()),
                                  new DocumentType("Discontinued Gene Summary", DiscontinuedGeneSummaryDocument.class, DiscontinuedGeneDocumentViewer.icons)};
    }

    public static Icons getPluginIcons() {
        // Static, so callers can get the plugin icons without an instance; getIcons returns the
        // same result.
        return IconUtilities.getIcons("ncbi.png");
    }

    public Icons getIcons() {
        return getPluginIcons();
    }
}

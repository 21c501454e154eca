/*
 * Supplies the host with this plugin's name, description, version and supported API range, plus
 * seven importers and one exporter for each SupportedType value.
 */
package com.nordedex.plugins.molecularStructure;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

import java.util.ArrayList;
import java.util.List;

public class MolecularStructureImportExportPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "3-D structure importer and exporter";
    }

    public String getDescription() {
        return "Provides importing and exporting support for a variety of 3-D structure file formats";
    }

    public String getVersion() {
        return "2026.1.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202611";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new array of new importer instances, so callers never share importer
        // objects between calls.
        return new DocumentFileImporter[] { new PdbImporter(), new MolImporter(), new XyzImporter(), new CmlImporter(),
                                            new HinImporter(), new NwoImporter(), new GprImporter() };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        List<DocumentFileExporter> exporters = new ArrayList<DocumentFileExporter>();
        // Exporters follow the declaration order of SupportedType, so a new enum constant
        // automatically gets an exporter here.
        for(MolecularStructureExporter.SupportedType type : MolecularStructureExporter.SupportedType.values()) {
            exporters.add(new MolecularStructureExporter(type));
        }
        // Passing a zero-length array lets toArray allocate an array of exactly the list's size.
        return exporters.toArray(new DocumentFileExporter[0]);
    }
}

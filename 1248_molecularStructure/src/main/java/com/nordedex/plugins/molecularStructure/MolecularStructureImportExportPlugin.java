/*
 * Registers seven importers for 3-D structure formats and one exporter per supported-type constant
 * with the host, which also reads the plugin's name, description, version and API bounds through
 * the overridden getters.
 */
package com.nordedex.plugins.molecularStructure;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

import java.util.ArrayList;
import java.util.List;

public class MolecularStructureImportExportPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "3-D structure importer and exporter";
    }

    @Override
    public String getDescription() {
        return "Provides importing and exporting support for a variety of 3-D structure file formats";
    }

    @Override
    public String getVersion() {
        return "2026.1.3";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202613";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds fresh importer instances in this fixed order, so no importer state is
        // shared between calls.
        return new DocumentFileImporter[] {
                new PdbImporter(),
                new MolImporter(),
                new XyzImporter(),
                new CmlImporter(),
                new HinImporter(),
                new NwoImporter(),
                new GprImporter()
        };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        List<DocumentFileExporter> exporters = new ArrayList<DocumentFileExporter>();
        // Walks the enum in declaration order, so adding a constant adds an exporter here without
        // changing this method; an empty enum yields an empty array.
        for(MolecularStructureExporter.SupportedType type : MolecularStructureExporter.SupportedType.values()) {
            exporters.add(new MolecularStructureExporter(type));
        }
        // The array is sized to the list, so toArray fills and returns it directly.
        return exporters.toArray(new DocumentFileExporter[exporters.size()]);
    }
}

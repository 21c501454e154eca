/*
 * Registers a plugin that supplies file importers and exporters for 3-D molecular structure
 * formats. Importers come from a fixed list of seven classes, while exporters are generated from
 * the SupportedType enum of MolecularStructureExporter, so adding an enum constant adds an
 * exporter.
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
        return "Provides importing and exporting support for a variety of 3-D structure file " +
                "formats";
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

    public DocumentFileImporter[] getDocumentFileImporters() {
        // Fresh importer instances are built on every call, always in this fixed order.
        return new DocumentFileImporter[]{
                new PdbImporter(),
                new MolImporter(),
                new XyzImporter(),
                new CmlImporter(),
                new HinImporter(),
                new NwoImporter(),
                new GprImporter()
        };
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        List<DocumentFileExporter> exporters = new ArrayList<>();
        // Enum values() follows declaration order, so exporters appear in that order, one new
        // instance per type on each call.
        for(MolecularStructureExporter.SupportedType type : MolecularStructureExporter.SupportedType.values()) {
            exporters.add(new MolecularStructureExporter(type));
        }
        return exporters.toArray(new DocumentFileExporter[0]);
    }
}

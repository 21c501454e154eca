/*
 * Registers a plugin that gives the host application importers and exporters for 3-D structure
 * files. Importers come from a fixed list of seven instances. Exporters are built as one instance
 * per value of the exporter's SupportedType enum, so adding an enum value adds an exporter without
 * changing this class.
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
        return "2025.2.2";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202522";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds new importer instances rather than handing back shared ones.
        return new DocumentFileImporter[] {
                new PdbImporter(),
                new MolImporter(),
                new XyzImporter(),
                new CmlImporter(),
                new HinImporter(),
                new NwoImporter(),
                new GprImporter()};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        List<DocumentFileExporter> exporters = new ArrayList<DocumentFileExporter>();
        for(MolecularStructureExporter.SupportedType type : MolecularStructureExporter.SupportedType.values()) {
            exporters.add(new MolecularStructureExporter(type));
        }
        // Sizing the array to the list lets toArray fill it directly, and exporters keep the
        // enum's declaration order because values() returns constants in that order.
        return exporters.toArray(new DocumentFileExporter[exporters.size()]);
    }
}

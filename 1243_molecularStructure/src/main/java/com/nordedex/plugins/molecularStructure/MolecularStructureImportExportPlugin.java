/*
 * Describes a plugin that handles 3-D structure files: it reports a fixed name, description,
 * version and API bounds, and supplies the importers and exporters. Importers form a fixed list of
 * seven, while exporters are built from the exporter's SupportedType enum, so adding an enum value
 * adds an exporter.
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
        return "11.1.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.1112";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds fresh importer instances.
        return new DocumentFileImporter[]{new PdbImporter(), new MolImporter(), new XyzImporter(), new CmlImporter(),
                new HinImporter(), new NwoImporter(), new GprImporter()};
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        List<DocumentFileExporter> exporters = new ArrayList<DocumentFileExporter>();
        // Creates one exporter per enum constant, in the order the constants are declared.
        for (MolecularStructureExporter.SupportedType type : MolecularStructureExporter.SupportedType.values()) {
            exporters.add(new MolecularStructureExporter(type));
        }
        return exporters.toArray(new DocumentFileExporter[exporters.size()]);
    }
}

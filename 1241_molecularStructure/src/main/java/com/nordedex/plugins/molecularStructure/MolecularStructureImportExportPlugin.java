/*
 * Registers a plugin that supplies seven fixed 3-D structure file importers and one exporter for
 * each value of the exporter's supported-type enum, together with its name, description, version
 * and API version bounds.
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
        return "2026.1.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202615";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // A new array of new importer instances is built on each call, listed in this order.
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
        // Looping over the enum values means a constant added to SupportedType gets its own
        // exporter without changing this method.
        for (MolecularStructureExporter.SupportedType type : MolecularStructureExporter.SupportedType.values()) {
            exporters.add(new MolecularStructureExporter(type));
        }
        // Passing a zero-length array lets toArray allocate a DocumentFileExporter array of the
        // right size.
        return exporters.toArray(new DocumentFileExporter[0]);
    }
}

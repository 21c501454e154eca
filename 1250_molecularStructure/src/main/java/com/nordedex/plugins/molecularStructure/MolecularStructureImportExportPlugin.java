/*
 * Declares a plugin that reports fixed metadata and supplies 3-D structure file importers and
 * exporters. The importers are a fixed list, while the exporters are generated from the
 * SupportedType enum.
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
        return "2026.1.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202612";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new array with fresh instances of the seven importers, in this fixed
        // order.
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
        // A list is used because the exporter count follows the number of enum constants rather
        // than being fixed.
        List<DocumentFileExporter> exporters = new ArrayList<DocumentFileExporter>();

        // one exporter per supported structure format
        for(MolecularStructureExporter.SupportedType type : MolecularStructureExporter.SupportedType.values()) {
            // Exporters follow the enum's declared order, so adding a SupportedType constant adds
            // an exporter without changing this method.
            exporters.add(new MolecularStructureExporter(type));
        }

        // Passing a zero-length array lets toArray allocate one of the right size; an enum with no
        // constants would give an empty array.
        return exporters.toArray(new DocumentFileExporter[0]);
    }

}

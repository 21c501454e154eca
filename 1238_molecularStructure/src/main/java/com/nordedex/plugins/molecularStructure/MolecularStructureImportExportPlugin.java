/*
 * Describes a plugin to the host framework: its name, description, version and API bounds, seven
 * fixed 3-D structure file importers, and one exporter for each supported structure type.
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
        return "2027.0.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202701";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Fresh importer instances are built on every call and returned in this fixed order.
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
        List<DocumentFileExporter> list = new ArrayList<DocumentFileExporter>();
        // The exporters follow the declaration order of SupportedType, so adding a constant there
        // adds an exporter here with no change to this method.
        for (MolecularStructureExporter.SupportedType type : MolecularStructureExporter.SupportedType.values()) {
            list.add(new MolecularStructureExporter(type));
        }
        // The zero-length array only fixes the element type; toArray allocates a new array sized
        // to the list.
        return list.toArray(new DocumentFileExporter[0]);
    }
}

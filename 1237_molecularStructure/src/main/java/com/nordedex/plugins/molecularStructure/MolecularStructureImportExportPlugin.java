/*
 * Describes a plugin that adds 3-D structure file support, giving the host its name, description,
 * version, supported API range, seven importers and one exporter per SupportedType value.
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
        return "2027.0.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202702";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new array holding new importer instances.
        return new DocumentFileImporter[]{
                new PdbImporter(), new MolImporter(), new XyzImporter(), new CmlImporter(),
                new HinImporter(), new NwoImporter(), new GprImporter()
        };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        List<DocumentFileExporter> exporters = new ArrayList<DocumentFileExporter>();
        // Exporters follow the declaration order of the enum constants, so adding a constant adds
        // an exporter without changing this method.
        for (MolecularStructureExporter.SupportedType type : MolecularStructureExporter.SupportedType.values()) {
            exporters.add(new MolecularStructureExporter(type));
        }
        // The zero-length array only sets the element type; toArray allocates a correctly sized
        // array, which is empty if no types exist.
        return exporters.toArray(new DocumentFileExporter[0]);
    }
}

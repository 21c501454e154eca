/*
 * Registers a plugin that gives the host its 3-D structure file handlers, with a name,
 * description, version and supported API range. Importers come from a fixed list of seven
 * format-specific classes. Exporters are built by wrapping each value of the SupportedType enum in
 * one shared exporter class.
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
        return "2020.0.4";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202004";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new array holding new importer instances, in the order listed.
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

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        List<DocumentFileExporter> exporters = new ArrayList<DocumentFileExporter>();
        // One exporter per enum constant, in declaration order, so adding a SupportedType constant
        // adds an exporter with no change here.
        for(MolecularStructureExporter.SupportedType type: MolecularStructureExporter.SupportedType.values()) {
            exporters.add(new MolecularStructureExporter(type));
        }
        // Passing a zero-length array makes toArray allocate a correctly typed array sized to the
        // list.
        return exporters.toArray(new DocumentFileExporter[0]);
    }

}

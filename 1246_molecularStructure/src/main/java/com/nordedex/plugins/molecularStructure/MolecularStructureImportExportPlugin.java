/*
 * Registers a plugin with the host application that gives its name, description, version and
 * accepted API range, hands over a fixed set of seven structure-file importers, and builds one
 * exporter for each value of the exporter's SupportedType enum.
 */
package com.nordedex.plugins.molecularStructure;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

import java.util.ArrayList;
import java.util.List;

/**
 * Molecular structure files import/export plugin
 */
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
        return "11.1.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.1115";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // A fresh array of new importer instances is built on every call, in the order listed
        // here.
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

        // Looping over values() means a new enum constant yields an extra exporter with no change
        // here; with three constants the result holds three exporters.
        for(MolecularStructureExporter.SupportedType type : MolecularStructureExporter.SupportedType.values()) {
            exporters.add(new MolecularStructureExporter(type));
        }

        // Because the array is sized to the list, toArray fills and returns that same array.
        return exporters.toArray(new DocumentFileExporter[exporters.size()]);
    }

}

/*
 * Plugin descriptor that gives the host its name, description, version and API range, plus the
 * structure-file importers and exporters it offers. Importers are listed by hand, while one
 * exporter is built for each value of the exporter's SupportedType enum.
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
        return "2019.2.1";
    }

    /**
     * The upper API bound is returned as an int, while the lower bound below is a string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.201921";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Seven new importer instances are built on every call, in this order.
        return new DocumentFileImporter[] {
                new PdbImporter(), new MolImporter(), new XyzImporter(), new CmlImporter(), new HinImporter(),
                new NwoImporter(), new GprImporter()
        };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        List<DocumentFileExporter> exporters = new ArrayList<>();
        // Adding a SupportedType constant adds an exporter with no change here.
        for (MolecularStructureExporter.SupportedType type : MolecularStructureExporter.SupportedType.values()) {
            exporters.add(new MolecularStructureExporter(type));
        }
        // Passing a zero-length array lets toArray allocate one of the right size.
        return exporters.toArray(new DocumentFileExporter[0]);
    }
}

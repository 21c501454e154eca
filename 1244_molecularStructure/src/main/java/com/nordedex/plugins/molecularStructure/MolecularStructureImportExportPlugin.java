/*
 * Registers 3-D structure file support with the host: a fixed set of seven importers, plus one
 * exporter for each constant of the exporter's supported-type enum, with both arrays built fresh
 * on every call.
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
        return "2026.1.4";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202614";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // Seven importers, created anew on each call and returned in this order.
        return new DocumentFileImporter[] { new PdbImporter(), new MolImporter(), new XyzImporter(), new CmlImporter(), new HinImporter(), new NwoImporter(), new GprImporter()};
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        List<DocumentFileExporter> toReturn = new ArrayList<DocumentFileExporter>();
        // Exporters follow the enum, so adding a SupportedType constant adds an exporter here with
        // no other change.
        for(MolecularStructureExporter.SupportedType type : MolecularStructureExporter.SupportedType.values()) {
            toReturn.add(new MolecularStructureExporter(type));
        }
        // A zero-length array lets toArray allocate one of the right size.
        return toReturn.toArray(new DocumentFileExporter[0]);
    }
}

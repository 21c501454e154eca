/*
 * Registers this package's 3-D structure importers and exporters with the host plugin framework: a
 * fixed set of importers, and one exporter built for each supported export type.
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
        return  "Provides importing and exporting support for a variety of 3-D structure file formats";
    }

    public String getVersion() {
        return "2027.0.0";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202700";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // A new array of seven importer instances is built on every call.
        return new DocumentFileImporter[]{new PdbImporter(), new MolImporter(), new XyzImporter(), new CmlImporter(), new HinImporter(), new NwoImporter(), new GprImporter()};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        List<DocumentFileExporter> list = new ArrayList<DocumentFileExporter>();
        // Iterates the enum in declaration order, so adding a SupportedType constant adds an
        // exporter without changing this method.
        for(MolecularStructureExporter.SupportedType type : MolecularStructureExporter.SupportedType.values()) {
            list.add(new MolecularStructureExporter(type));
        }
        // Passing a zero-length array makes toArray allocate a correctly sized
        // DocumentFileExporter array.
        return list.toArray(new DocumentFileExporter[0]);
    }
}

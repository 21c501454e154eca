/*
 * Declares a plugin that offers 3-D structure importers for seven formats and exporters for every
 * SupportedType constant, plus its name, description, version and supported API range. The
 * importer set is fixed, while the exporter set follows the enum.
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
        return "2020.0.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202005";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // A fresh array of new importer instances is built on each call.
        return new DocumentFileImporter[]{
                new PdbImporter(),
                new MolImporter(),
                new XyzImporter(),
                new CmlImporter(),
                new HinImporter(),
                new NwoImporter(),
                new GprImporter(),
        };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        List<MolecularStructureExporter> list = new ArrayList<MolecularStructureExporter>();
        // Each enum constant yields one exporter, so adding a constant adds an exporter with no
        // change here.
        for(MolecularStructureExporter.SupportedType type : MolecularStructureExporter.SupportedType.values()) {
            list.add(new MolecularStructureExporter(type));
        }
        // The zero-length array only sets the runtime type, so toArray returns
        // DocumentFileExporter[] rather than Object[].
        return list.toArray(new DocumentFileExporter[0]);
    }
}

/*
 * Declares a plugin that supplies the host with importers and exporters for 3-D molecular
 * structure file formats; importers are listed by hand, while exporters come from the supported
 * types of one exporter class.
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
        return "2026.0.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202602";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // A new array of seven importer instances is built on every call, in this fixed order.
        return new DocumentFileImporter[] {
                new PdbImporter(), new MolImporter(), new XyzImporter(), new CmlImporter(), new HinImporter(),
                new NwoImporter(), new GprImporter()
        };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        List<DocumentFileExporter> exporters = new ArrayList<DocumentFileExporter>();
        // One exporter is made per SupportedType constant, in declaration order, so adding a
        // constant adds an exporter without changing this method.
        for (MolecularStructureExporter.SupportedType type : MolecularStructureExporter.SupportedType.values()) {
            exporters.add(new MolecularStructureExporter(type));
        }
        // The zero-length array only sets the element type; toArray returns a new array of the
        // list's size.
        return exporters.toArray(new DocumentFileExporter[0]);
    }
}

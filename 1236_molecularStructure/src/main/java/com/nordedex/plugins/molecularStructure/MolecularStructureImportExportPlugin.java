/*
 * Registers the structure formats with the host. It supplies seven importers, plus one exporter
 * per MolecularStructureExporter.SupportedType constant, so GPR and NWO files can be imported but
 * have no exporter.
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
        return "2025.2.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202521";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // A new array of fresh importer instances is built on each call.
        return new DocumentFileImporter[]{new PdbImporter(), new MolImporter(), new XyzImporter(), new CmlImporter(), new HinImporter(), new NwoImporter(), new GprImporter()};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        List<MolecularStructureExporter> ret = new ArrayList<MolecularStructureExporter>();
        // Iterates values() in declaration order, so the exporters appear as Pdb, Mol, Xyz, Cml,
        // Hin.
        for(MolecularStructureExporter.SupportedType supportedType : MolecularStructureExporter.SupportedType.values()) {
            ret.add(new MolecularStructureExporter(supportedType));
        }
        // Passing a DocumentFileExporter[0] makes toArray return the supertype array that the
        // method signature requires.
        return ret.toArray(new DocumentFileExporter[0]);
    }
}

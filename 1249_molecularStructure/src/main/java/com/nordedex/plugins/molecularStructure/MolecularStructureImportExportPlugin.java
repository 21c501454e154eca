package com.nordedex.plugins.molecularStructure;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

import java.util.ArrayList;
import java.util.List;

/**
 * Plugin object providing importers and exporters for 3-D structure file formats.
 */
public class MolecularStructureImportExportPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "3-D structure importer and exporter";
    }

    /**
     * Returns a description of the plugin.
     *
     * @return a description of the plugin
     */
    public String getDescription() {
        return "Provides importing and exporting support for a variety of 3-D structure file formats";
    }

    /**
     * Returns the version number of the plugin.
     *
     * @return the version number of the plugin
     */
    public String getVersion() {
        return "2025.0.3";
    }

    /**
     * Returns the maximum version of the Geneious API that the plugin is compatible with.
     *
     * @return the maximum version of the Geneious API that the plugin is compatible with
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum API version is a dotted string while the maximum is an int, so the two bounds
     * are written in different forms.
     */
    public String getMinimumApiVersion() {
        return "4.202503";
    }

    /**
     * A new array is built on every call.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {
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
        List<MolecularStructureExporter> exporters = new ArrayList<MolecularStructureExporter>();
        // One exporter is built per SupportedType constant, so adding a constant to that enum adds
        // an exporter here with no change to this class.
        for (MolecularStructureExporter.SupportedType type : MolecularStructureExporter.SupportedType.values()) {
            exporters.add(new MolecularStructureExporter(type));
        }
        // toArray with a zero-length DocumentFileExporter array returns an array of the supertype
        // sized to the list, so the result matches the declared return type rather than
        // MolecularStructureExporter[].
        return exporters.toArray(new DocumentFileExporter[0]);
    }
}

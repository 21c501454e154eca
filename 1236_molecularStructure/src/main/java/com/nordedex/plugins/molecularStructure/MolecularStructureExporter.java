/*
 * Writes one molecular structure document out as a file of a given format. Each exporter instance
 * is bound to one SupportedType, which supplies its description, default extension, id and
 * accepted document class. Export copies the document's structure text to the file unchanged, with
 * no format conversion.
 */
package com.nordedex.plugins.molecularStructure;

import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.types.MolecularStructureDocument;
import com.nordedex.geneious.publicapi.implementations.structure.CmlDocument;
import com.nordedex.geneious.publicapi.implementations.structure.DefaultMolecularStructureDocument;
import com.nordedex.geneious.publicapi.implementations.structure.HinDocument;
import com.nordedex.geneious.publicapi.implementations.structure.MolDocument;
import com.nordedex.geneious.publicapi.implementations.structure.PdbDocument;
import com.nordedex.geneious.publicapi.implementations.structure.XyzDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import jebl.util.ProgressListener;

class MolecularStructureExporter extends DocumentFileExporter {

    /**
     * Fixed at construction; every other method reads its values from here.
     */
    private final SupportedType supportedType;
    private final DocumentSelectionSignature[] selectionSignatures;
    private static final int MIN_DOCUMENTS = 1;
    private static final int MAX_DOCUMENTS = 1;


    MolecularStructureExporter(SupportedType supportedType) {
        this.supportedType = supportedType;
        // The signature admits exactly one selected document of the bound class, so export reads
        // element zero.
        selectionSignatures = new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(supportedType.classDocument, MIN_DOCUMENTS, MAX_DOCUMENTS)
        };
    }


    @Override
    public String getFileTypeDescription() {
        return supportedType.description;
    }

    @Override
    public String getDefaultExtension() {
        // Relies on the extension list being non-empty; its first entry, such as ".pdb", is the
        // default.
        return supportedType.extensions.get(0);
    }

    public String getUniqueId() {
        // Takes the description up to its first space, so "hyperchem 3D structure" gives
        // "hyperchem" and "pdb 3D structure" gives "pdb". Every description must contain a space,
        // because indexOf would return -1 and substring would throw.
        return supportedType.description.substring(0, supportedType.description.indexOf(" "));
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return selectionSignatures;
    }

    public void export(File file, PluginDocument[] pluginDocuments, ProgressListener progressListener, Options options)
            throws IOException
    {
        // Only the first document is used, matching the one-document selection signature.
        String structure = ((MolecularStructureDocument) pluginDocuments[0]).getStructure();

        // FileWriter uses the platform default character encoding and replaces any existing file.
        FileWriter out = new FileWriter(file);

        try {
            out.write(structure);
            out.close();
            // Setting out to null after a successful close means the finally block passes null in
            // the normal case, and passes the open writer only when write or close threw.
            out = null;
        } finally {
            GeneralUtilities.attemptClose(out);
        }
    }

    /**
     * Formats the exporters can write. The plugin makes one exporter per constant, so adding a
     * constant adds an exporter.
     */
    enum SupportedType {
        Pdb(Arrays.asList(".pdb"), "pdb 3D structure", PdbDocument.class), Mol(Arrays.asList(".mol"), "mol 3D structure", MolDocument.class),
        Xyz(Arrays.asList(".xyz"), "xyz 3D structure", XyzDocument.class), Cml(Arrays.asList(".cml"), "cml 3D structure", CmlDocument.class),
        Hin(Arrays.asList(".hin"), "hyperchem 3D structure", HinDocument.class);

        final List<String> extensions;
        final String description;
        final Class<? extends DefaultMolecularStructureDocument> classDocument;

        SupportedType(List<String> extensions, String description, Class<? extends DefaultMolecularStructureDocument> classDocument) {
            this.classDocument = classDocument;
            this.extensions = extensions;
            this.description = description;
        }

        /**
         * Lowercases the name and returns the first constant, in declaration order, that has an
         * extension matching the end of the name; "Protein.PDB" gives Pdb. Returns null when
         * nothing matches.
         */
        static SupportedType forFileName(String name) {
            name = name.toLowerCase();

            for (SupportedType supportedType : SupportedType.values()) {
                for (String extension : supportedType.extensions) {
                    if (name.endsWith(extension)) {
                        return supportedType;
                    }
                }

            }
            return null;
        }
    }
}

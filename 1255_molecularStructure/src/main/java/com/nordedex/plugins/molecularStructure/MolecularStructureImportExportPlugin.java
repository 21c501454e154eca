/*
 * Registers importers and exporters for 3-D molecular structure text files, chosen by file
 * extension. The constructor fills one ordered list that pairs each document class with its
 * extension and description, and every other method reads that list. Importing reads a whole file
 * as text and picks the class whose extension ends the lowercased file name. It then creates an
 * instance by reflection and fills it with the base name, modified date and text. Exporting builds
 * one exporter per list entry, each taking one document of that class and writing its structure
 * text unchanged.
 */
package com.nordedex.plugins.molecularStructure;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.types.MolecularStructureDocument;
import com.nordedex.geneious.publicapi.implementations.structure.CmlDocument;
import com.nordedex.geneious.publicapi.implementations.structure.DefaultMolecularStructureDocument;
import com.nordedex.geneious.publicapi.implementations.structure.GprDocument;
import com.nordedex.geneious.publicapi.implementations.structure.HinDocument;
import com.nordedex.geneious.publicapi.implementations.structure.MolDocument;
import com.nordedex.geneious.publicapi.implementations.structure.NwoDocument;
import com.nordedex.geneious.publicapi.implementations.structure.PdbDocument;
import com.nordedex.geneious.publicapi.implementations.structure.XyzDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jebl.util.ProgressListener;

public class MolecularStructureImportExportPlugin extends NordedexGeneiousPlugin {

    /**
     * Filled only by the constructor. Its order sets the order of the importer's extensions and of
     * the returned exporters, and decides which entry indexOfType finds first.
     */
    private List<SupportedType> supportedTypes = new ArrayList<SupportedType>();

    /**
     * Ties a document class to a file extension, which includes the leading dot, and to the
     * description shown for its exporter.
     */
    private static class SupportedType {
        public final Class documentClass;
        public final String extension;
        public final String description;

        SupportedType(Class documentClass, String extension, String description) {
            this.documentClass = documentClass;
            this.extension = extension;
            this.description = description;
        }
    }

    public String getName() {
        return "3-D structure importer and exporter";
    }

    public String getDescription() {
        return "Provides importing and exporting support for a variety of 3-D structure file formats";
    }

    public String getVersion() {
        return "3.0.6";
    }

    @Override
    public int getMaximumApiVersion() {
        return 3;
    }

    public String getMinimumApiVersion() {
        return "3.2";
    }

    /**
     * Each class listed here must extend DefaultMolecularStructureDocument and have an accessible
     * no-argument constructor, because the importer creates it by reflection and casts it to that
     * type.
     */
    public MolecularStructureImportExportPlugin() {
		supportedTypes.add(new SupportedType(PdbDocument.class, ".pdb", "pdb 3-D structure documents"));
		supportedTypes.add(new SupportedType(MolDocument.class, ".mol", "mol 3-D structure documents"));
		supportedTypes.add(new SupportedType(XyzDocument.class, ".xyz", "xyz 3-D structure documents"));
		supportedTypes.add(new SupportedType(CmlDocument.class, ".cml", "cml 3-D structure documents"));
		supportedTypes.add(new SupportedType(GprDocument.class, ".gpr", "ghemical 3-D structure documents"));
		supportedTypes.add(new SupportedType(HinDocument.class, ".hin", "hin 3-D structure documents"));
		supportedTypes.add(new SupportedType(NwoDocument.class, ".nwo", "nwchem 3-D structure documents"));

    }

    /**
     * Returns the list position of the first type whose extension ends the lowercased name, or -1
     * when none does. For example "Protein.PDB" becomes "protein.pdb", matches ".pdb" and yields
     * 0. Only the final suffix counts, so "a.mol.xyz" maps to the .xyz entry at position 2.
     */
    private int indexOfType(String filename) {
        filename = filename.toLowerCase();
        for (SupportedType type : supportedTypes) {
            if(filename.endsWith(type.extension)) {
                return supportedTypes.indexOf(type);
            }
        }
        return -1;
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        DocumentFileImporter importer = new DocumentFileImporter() {
            public String[] getPermissibleExtensions() {
                // Built on each call in list order, giving one extension per supported type.
                String[] extensions = new String[supportedTypes.size()];
                int i = 0;
                for (SupportedType type : supportedTypes) {
                    extensions[i++] = type.extension;
                }
                return extensions;
            }

            public String getFileTypeDescription() {
                return "3-D structure documents";
            }

            // Returns REJECT_FILE for every file, whatever its contents.
            public AutoDetectStatus tentativeAutoDetect(File possibleFile, String contents) {
                return AutoDetectStatus.REJECT_FILE;
            }

            public void importDocuments(File file, ImportCallback annotatedDocumentCallback, ProgressListener progressListener) throws DocumentImportException {
                String contents;
                try {
                    // The whole file is read into memory before its type is known. A read failure
                    // is rethrown as a DocumentImportException that keeps only the message.
                    contents = Utils.loadTextFromFile(file);
                } catch (IOException e) {
                    throw new DocumentImportException(e.getMessage());
                }
                // The file name without its extension becomes the document name, and the file's
                // last-modified time becomes its date.
                String name = Utils.removeExtension(file);
                Date date = new Date(file.lastModified());
                int type = indexOfType(file.getName());

                // A file whose name ends in no supported extension adds no document and raises no
                // error.
                if(type >= 0) {
                    SupportedType supportedType = supportedTypes.get(type);
                    try {
                        // Creates a new instance of the matched class through its no-argument
                        // constructor. The two reflection failures below are rethrown as
                        // DocumentImportException with their message.
                        DefaultMolecularStructureDocument document = (DefaultMolecularStructureDocument)supportedType.documentClass.newInstance();
                        document.setDefaultValues(name, date, contents);
                        annotatedDocumentCallback.addDocument(document);
                    } catch (InstantiationException e) {
                        throw new DocumentImportException(e.getMessage());
                    } catch (IllegalAccessException e) {
                        throw new DocumentImportException(e.getMessage());
                    }
                }
            }
        };

        return new DocumentFileImporter[] { importer };
    }

    @SuppressWarnings({"unchecked"})
    public DocumentFileExporter[] getDocumentFileExporters() {
        List<DocumentFileExporter> exporters = new ArrayList<DocumentFileExporter>();
        // The loop variable is final so that each anonymous exporter captures its own entry. Seven
        // entries give seven exporters, one per format.
        for (final SupportedType type : supportedTypes) {
            exporters.add(new DocumentFileExporter() {
                /**
                 * Accepts exactly one document of this exporter's structure type.
                 */
                public DocumentSelectionSignature[] selectionSignatures = new DocumentSelectionSignature[]{
                        new DocumentSelectionSignature(type.documentClass, 1, 1)
                };

                /**
                 * @return a description of the file format.
                 */
                public String getFileTypeDescription() {
                    return type.description;
                }

                /**
                 * @return the suggested filename extension for this file format. Includes the ".".
                 */
                public String getDefaultExtension() {
                    return type.extension;
                }


                /**
                 * @return the array of {@link DocumentSelectionSignature}s that this Exporter accepts as input.
                 */
                public DocumentSelectionSignature[] getSelectionSignatures() {
                    return selectionSignatures;
                }

                /**
                 * Writes the structure text of the first document to the file.
                 */
                public void export(File file, PluginDocument[] exportOptions, ProgressListener progressListener, Options options) throws IOException {
                    // Only the first element is read. The cast requires the selected document to
                    // be a MolecularStructureDocument.
                    String structure = ((MolecularStructureDocument)exportOptions[0]).getStructure();
                    // FileWriter creates or overwrites the file and uses the platform default
                    // encoding. The structure text is written exactly as stored, with no
                    // conversion between formats.
                    FileWriter fileWriter = new FileWriter(file);
                    fileWriter.write(structure);
                    fileWriter.close();
                }
            });
        }
        // Passing an empty array lets toArray allocate a result of the right size and type.
        return exporters.toArray(new DocumentFileExporter[0]);
    }
}

/*
 * Presents five Vector NTI archive importers as a single file importer. The static block gathers
 * every importer's extensions so that all of them are advertised together. Auto-detection goes to
 * VectorNtiArchiveImporter.autoDetect. importDocuments first chooses a concrete importer by file
 * extension, falls back to asking each one whether it accepts the file, and then hands the import
 * to that importer.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Combines the Vector NTI archive importers into a single importer.
 */
public class VectorNtiAggregateArchiveImporter extends DocumentFileImporter {
    /**
     * The description is fixed, while the extensions are the concatenation of every archive
     * importer's list, with duplicates kept.
     */
    private static final String fileTypeDescription;
    private static final String[] permissibleExtensions;
    static {
        List<String> permissibleFileDescriptions = new ArrayList<>(),
                extensions = new ArrayList<>();
        for(VectorNtiArchiveImporter importer: getArchiveImporters()) {
            permissibleFileDescriptions.add(importer.getFileTypeDescription());
            extensions.addAll(Arrays.asList(importer.getPermissibleExtensions()));
        }
        fileTypeDescription = "Vector NTI archive";
        permissibleExtensions = extensions.toArray(new String[extensions.size()]);
    }

    /**
     * Builds new importer instances on every call. The list order decides which importer wins when
     * extensions overlap or more than one accepts a file.
     */
    static List<VectorNtiArchiveImporter> getArchiveImporters() {
        return Collections.unmodifiableList(Arrays.asList(
                new CitationArchiveImporter(),
                new EnzymeArchiveImporter(),
                new MoleculeArchiveImporter(),
                new OligoArchiveImporter(),
                new GelArchiveImporter()
        ));
    }

    @Override
    public String[] getPermissibleExtensions() {
        return permissibleExtensions;
    }

    @Override
    public String getFileTypeDescription() {
        return fileTypeDescription;
    }

    public String getUniqueId() {
        return "vntiArchive";
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String fileContentsStart) {
        return VectorNtiArchiveImporter.autoDetect(file, fileContentsStart);
    }

    @Override
    public void importDocuments(File fileToImport, ImportCallback documentCreationCallback, ProgressListener progressListener)
            throws IOException, DocumentImportException {
        findImporter(fileToImport).importDocuments(fileToImport, documentCreationCallback, progressListener);
    }

    private DocumentFileImporter findImporter(File fileToImport) throws IOException, DocumentImportException {
        String name = fileToImport.getName();
        // The extension keeps its dot and is lower-cased, so "name.ABC" is compared as ".abc" and
        // matches only entries written in that form.
        int extensionLocation = name.lastIndexOf(".");
        List <VectorNtiArchiveImporter> archiveImporters = getArchiveImporters();
        if (extensionLocation != -1) {
            String lowerEnd = name.substring(extensionLocation);
            for (DocumentFileImporter importer : archiveImporters) {
                if (Arrays.asList(importer.getPermissibleExtensions()).contains(lowerEnd.toLowerCase())) {
                    return importer;
                }
            }
        }
        // Test rather than matching on extension
        for (VectorNtiArchiveImporter importer : archiveImporters) {
            if (importer.accepts(fileToImport)) {
                return importer;
            }
        }
        // Thrown when neither the extension nor any content check finds an importer.
        throw new DocumentImportException("Unknown file type");
    }
}

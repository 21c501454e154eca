/*
 * Presents four archive importers as one file type. Its extensions and description are the union
 * of theirs. Auto-detection accepts a file only when its first header line starts and ends with
 * "@". At import time, chooseImporter delegates to one member importer, so the list order decides
 * which importer wins when more than one could match.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Aggregates importers for the different types of Vector NTI archive files.
 *
 */
public class VectorNtiAggregateArchiveImporter extends DocumentFileImporter {
    private final List<VectorNtiArchiveImporter> importers = Collections.unmodifiableList(Arrays.asList(
            new CitationArchiveImporter(),
            new MoleculeArchiveImporter(),
            new OligoArchiveImporter(),
            new EnzymeArchiveImporter()
    ));

    @Override
    public String[] getPermissibleExtensions() {
        List<String> extensions = new ArrayList<String>();
        for (VectorNtiArchiveImporter importer : importers) {
            extensions.addAll(Arrays.asList(importer.getPermissibleExtensions()));
        }
        return extensions.toArray(new String[extensions.size()]);
    }

    public boolean isProOnly() {
        return true;
    }

    @Override
    public String getFileTypeDescription() {
        List<String> descriptions = new ArrayList<String>();
        for (VectorNtiArchiveImporter importer : importers) {
            descriptions.add(importer.getFileTypeDescription());
        }
        return "Vector NTI " + StringUtilities.humanJoin(descriptions) + " archive files";
    }

    public String getUniqueId() {
        return "vntiArchive";
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String fileHeader) {
        return VectorNtiArchiveImporter.detectFromHeader(file, fileHeader);
    }

    @Override
    public void importDocuments(File file, ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException {
        chooseImporter(file).importDocuments(file, callback, progress);
    }

    /**
     * The extension is taken from the last dot, dot included, and lowercased before matching. For
     * example, "notes.CA6" yields ".ca6" and selects CitationArchiveImporter.
     */
    private DocumentFileImporter chooseImporter(File file) throws IOException, DocumentImportException {
        String fileName = file.getName();
        int last = fileName.lastIndexOf(".");
        if(last != -1) {
            String extension = fileName.substring(last);
            for (VectorNtiArchiveImporter importer : importers) {
                if(Arrays.asList(importer.getPermissibleExtensions()).contains(extension.toLowerCase())) {
                    return importer;
                }
            }
        }

        // When the file has no dot or its extension is unknown, each importer's detectContent is
        // tried in list order. An IOException from any of these calls ends the search.
        for (VectorNtiArchiveImporter importer : importers) {
            if(importer.detectContent(file)) {
                return importer;
            }
        }

        // Reached only when neither the extension nor the content matches any member importer.
        throw new DocumentImportException("Unknown file type");
    }
}

/*
 * Presents the five archive importers from allImporters as one importer. Its extensions are the
 * union of theirs, and detection uses the shared first-line check. Each import goes to one
 * importer, chosen by file extension first and then by content.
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
 * A top level importer that delegates to more specific archive importers
 */
public class VectorNtiAggregateArchiveImporter extends DocumentFileImporter {
    private static final String DESCRIPTION;
    private static final String[] EXTENSIONS;
    static {
        List<String> fileTypeDescriptions = new ArrayList<String>();
        List<String> extensions = new ArrayList<String>();
        for (VectorNtiArchiveImporter importer : allImporters()) {
            fileTypeDescriptions.add(importer.getFileTypeDescription());
            extensions.addAll(Arrays.asList(importer.getPermissibleExtensions()));
        }
        DESCRIPTION = "Vector NTI archive";
        EXTENSIONS = extensions.toArray(new String[extensions.size()]);
    }

    /**
     * Creates fresh importer instances on each call, so callers share no importer state.
     */
    static List<VectorNtiArchiveImporter> allImporters() {
        return Collections.unmodifiableList(Arrays.asList(
                new CitationArchiveImporter(), new EnzymeArchiveImporter(), new MoleculeArchiveImporter(), new OligoArchiveImporter(), new GelArchiveImporter()
        ));
    }

    @Override
    public String[] getPermissibleExtensions() {
        return EXTENSIONS;
    }

    @Override
    public String getFileTypeDescription() {
        return DESCRIPTION;
    }

    @Override
    public String getUniqueId() {
        return "vntiArchive";
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File f, String start) {
        // Looks only at the first line of start, without the isFormat content check that each
        // specific importer adds.
        return VectorNtiArchiveImporter.autoDetectStart(f, start);
    }

    @Override
    public void importDocuments(File file, ImportCallback importCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        findImporter(file).importDocuments(file, importCallback, progressListener);
    }


    /**
     * Matches the last dot-suffix, lower-cased, against each importer's extension list, so those
     * lists must hold lower-case entries with a leading dot. If nothing matches, each importer's
     * isFormat is tried in order and the first true wins. An IOException from isFormat propagates,
     * and a file that no importer accepts raises "Unknown file type".
     */
    private DocumentFileImporter findImporter(File file) throws IOException, DocumentImportException {
        String filename = file.getName();
        // "a.b.ABC" gives ".ABC", compared as ".abc". A name without a dot goes straight to
        // content detection.
        int index = filename.lastIndexOf(".");
        List<VectorNtiArchiveImporter> importers = allImporters();
        if (index != -1) {
            String extension = filename.substring(index);
            for (DocumentFileImporter importer : importers) {
                if (Arrays.asList(importer.getPermissibleExtensions()).contains(extension.toLowerCase())) {
                    return importer;
                }
            }
        }
        for (VectorNtiArchiveImporter importer : importers) {
            if (importer.isFormat(file)) {
                return importer;
            }
        }
        throw new DocumentImportException("Unknown file type");
    }

}

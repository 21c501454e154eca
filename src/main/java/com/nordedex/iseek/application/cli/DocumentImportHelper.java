/*
 * Imports files into the clipboard database. Files whose names end in ".geneious" go through the
 * local database importer, and all others go through the plugin importers. importFilesAndMapUrns
 * allows at most one such file. It uses that file's URN map to rewrite URNs inside a mapping file
 * and to pick out the imported documents those URNs refer to, and it returns the rest.
 * importDocumentsWithAction imports any number of files, one list per file, and tags each document
 * with its relative path and class name. Import failures are rethrown as unchecked exceptions.
 */
package com.nordedex.iseek.application.cli;

import com.nordedex.fileimportexport.builder.SequenceListBuilder;
import com.nordedex.geneious.privateApi.GeneiousServerOperationUtilities;
import com.nordedex.geneious.privateApi.ListFromCombinationOfLists;
import com.nordedex.geneious.common.privateapi.ClipboardAccess;
import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.iseek.application.LocalDatabaseExporterImporter;
import com.nordedex.iseek.application.LocalImportResult;
import com.nordedex.iseek.plugin.fileimport.FileImporterManager;
import com.google.common.base.Function;
import com.google.common.collect.BiMap;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

public class DocumentImportHelper {

    private static DocumentField RELATIVE_PATH_FIELD = new DocumentField("Relative Path", "The relative path of this document against the root database service it resides in", "rootDatabaseRelativePath", String.class, true, false);
    private static DocumentField DOCUMENT_CLASS_FIELD = new DocumentField("Document Class", "", "documentClass", String.class, false, false);

    private DocumentImportHelper() { /* Utility Class */ }

    /**
     * Imports files.  If geneious format files are given, will return documents that are not in {@code urns}.
     *
     * @param files
     *         to import
     * @param urns
     *         by which {@code documents} in {@code urnMappingFile} may be referenced
     * @param urnMappingFile
     *         which contains URNs mentioned in {@code urns} (they will be replaced with the documents' new URNs). This
     *         is only applicable if colliding URNs could occur if both {@code files} and {@code urnMappingFile} are
     *         imported.  If this is not the case, this can be null.
     * @return documents that were imported (ignoring the Geneious format ones in {@code urnMappingFile}
     * @throws IOException
     *         if {@code urnMappingFile} can't be read
     */
    public static ImportedDocuments importFilesAndMapUrns(List<File> files, URN[] urns, @Nullable File urnMappingFile) throws IOException {
        // Documents are already in the clipboard database before any URN mapping happens.
        ImportBatches importBatches = importFilesToDatabase(files);
        LocalImportResult info = importBatches.info;
        final BiMap<URN, URN> mappedUrns;
        // Without a mapping file nothing is matched, so every imported document is returned.
        if (urnMappingFile != null) {
            mappedUrns = mapUrnsInFiles(info, urnMappingFile, urns);
        } else {
            mappedUrns = null;
        }
        final List<URN> matchedUrns = new ArrayList<>();
        if (mappedUrns != null) {
            // The inverted map is looked up with each URN from urns to find the URN its document
            // has after import.
            final BiMap<URN, URN> urnsInInput = mappedUrns.inverse();
            for (URN urn : urns) {
                URN newUrn = urnsInInput.get(urn);
                // An unknown URN is logged and skipped. The document it named is not excluded from
                // the result.
                if (newUrn == null) {
                    ActivityLog.error("Couldn't find new Urn for old Urn: " + urn + ", map was "  + urnsInInput);
                } else {
                    matchedUrns.add(newUrn);
                }
            }
        }

        final List<AnnotatedPluginDocument> matchedDocuments = new ArrayList<>();
        final List<AnnotatedPluginDocument> unmatchedDocuments = new ArrayList<>();

        // Flattens the per-file lists into one view. Only the unmatched list is returned, so
        // documents referenced by urns are left out of the result.
        partitionDocuments(ListFromCombinationOfLists.of(importBatches.documentLists), matchedDocuments, unmatchedDocuments, new Function<AnnotatedPluginDocument, Boolean>() {
            @Override
            public Boolean apply(com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument document) {
                return matchedUrns.contains(document.getURN());
            }
        });

        // info is null when no ".geneious" file was among the inputs.
        return new ImportedDocuments(unmatchedDocuments, info);
    }

    /**
     * Unlike importDocumentsWithAction, this sets neither the relative path nor the class field.
     */
    private static ImportBatches importFilesToDatabase(List<File> files) {
        List<List<AnnotatedPluginDocument>> documentLists = new ArrayList<>();
        final WritableDatabaseService clipboard = ClipboardAccess.getClipboardDatabase();
        LocalImportResult info = null;
        for (File file : files) {
            if (file.getName().endsWith(".geneious")) {
                // A second ".geneious" file fails here, but only after the first has already been
                // imported into the clipboard.
                if (info != null) {
                    throw new IllegalStateException("Can't import multiple '.geneious' format files. The ImportedFilesAndGeneiousInfo structure urn maps are not compatible with files that may use the same URN. Consider using importDocumentsFromFiles instead.");
                }
                List<AnnotatedPluginDocument> documentsForThisFile = new ArrayList<>();
                // Fills documentsForThisFile as an output parameter and skips documents that are
                // already present.
                info = LocalDatabaseExporterImporter.importFileSkippingDuplicates(file, clipboard, null, documentsForThisFile, false, ProgressListener.EMPTY);
                if (!info.isSuccessful()) {
                    // Nothing here removes documents imported from earlier files when a later one
                    // fails.
                    throw new RuntimeException(info.getError());
                }
                documentLists.add(documentsForThisFile);
            } else {
                try {
                    documentLists.add(PluginUtilities.importDocumentsToDatabase(file, clipboard, ProgressListener.EMPTY));
                } catch (DocumentImportException | IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return new ImportBatches(documentLists, info);
    }

    /**
     * Imports files with all default settings and setting {@link #RELATIVE_PATH_FIELD}.
     *
     * @param files
     *         to import
     * @return the imported documents, one list per file.
     */
    public static List<List<AnnotatedPluginDocument>> importDocuments(List<File> files) {
        // AskUser leaves the sequence-list choice to the importer's prompt behaviour.
        return importDocumentsWithAction(files, SequenceListBuilder.CreateSequenceListAction.AskUser);
    }

    /**
     * Imports files with all default settings and setting {@link #RELATIVE_PATH_FIELD}.
     *
     * @param files to import
     * @param action how to treat SequenceLists
     * @return the imported documents, one list per file.
     */
    public static List<List<AnnotatedPluginDocument>> importDocumentsWithAction(List<File> files, SequenceListBuilder.CreateSequenceListAction action) {
        List<List<AnnotatedPluginDocument>> documentLists = new ArrayList<List<AnnotatedPluginDocument>>();
        final WritableDatabaseService clipboard = ClipboardAccess.getClipboardDatabase();
        for (File file : files) {
            List<AnnotatedPluginDocument> documentsForThisFile;
            // Several ".geneious" files are allowed here because no URN map is kept; only success
            // is checked.
            if (file.getName().endsWith(".geneious")) {
                documentsForThisFile = new ArrayList<>();
                LocalImportResult info = LocalDatabaseExporterImporter.importFileSkippingDuplicates(file, clipboard, null, documentsForThisFile, false, ProgressListener.EMPTY);
                if (!info.isSuccessful()) {
                    throw new RuntimeException(info.getError());
                }
            } else {
                try {
                    // Imports one file per call, so the result lists line up with the input files.
                    documentsForThisFile = FileImporterManager.importFilesToDocumentsWithAction(
                            Collections.singletonList(file),
                            clipboard,
                            action);
                } catch (DocumentImportException | DatabaseServiceException e) {
                    throw new RuntimeException(e);
                }
            }
            // Both setters call save, so each document is saved twice.
            for (AnnotatedPluginDocument document : documentsForThisFile) {
                setRelativePath(document, clipboard);
                setDocumentClass(document);
            }
            documentLists.add(documentsForThisFile);
        }
        return documentLists;
    }

    /**
     * Example: a root path "a/b" and a document database path "a/b/c/d" give "c/d". Backslashes
     * are turned into forward slashes, so Windows paths match. Paths.relativize throws
     * IllegalArgumentException if one path is absolute and the other is not.
     */
    private static void setRelativePath(AnnotatedPluginDocument document, WritableDatabaseService parentDb) {
        String annotatedDocumentPath = document.getDatabase().getFullPath();
        String rootPath = parentDb.getFullPath();
        Path relativePathObject = Paths.get(rootPath).relativize(Paths.get(annotatedDocumentPath));
        String relativePath = relativePathObject.toString().replace('\\', '/');
        document.setFieldValue(RELATIVE_PATH_FIELD, relativePath);
        document.save();
    }

    private static void setDocumentClass(AnnotatedPluginDocument document) {
        // Stores the fully qualified class name from getName.
        document.setFieldValue(DOCUMENT_CLASS_FIELD, document.getDocumentClass().getName());
        document.save();
    }

    @Nullable
    private static BiMap<URN, URN> mapUrnsInFiles(LocalImportResult urnMap, File urnMappingFile, URN[] urns) throws IOException {
        final BiMap<URN, URN> mappedUrns;
        if (urnMap != null) {
            BiMap<URN, URN> urnBiMap = urnMap.getUrnMap();
            Map<String, String> stringsMap = new HashMap<>(urnBiMap.size());
            // String forms of the inverted entries become the search and replacement pairs for the
            // text file.
            for (Map.Entry<URN, URN> entry : urnBiMap.inverse().entrySet()) {
                stringsMap.put(entry.getKey().toString(), entry.getValue().toString());
            }
            if (urnMappingFile != null) {
                GeneiousServerOperationUtilities.replaceStringsInTextFile(urnMappingFile, stringsMap);
            }
            mappedUrns = urnBiMap;
        } else {
            if (urns != null && urns.length > 0) {
                throw new IllegalArgumentException("Documents are referenced by URN in options but there are no URNs from geneious format input files, exiting");
            }
            mappedUrns = null;
        }
        return mappedUrns;
    }

    /**
     * Each element goes to exactly one list, in input order. A null result counts as no.
     */
    private static <T> void partitionDocuments(List<T> documents, List<T> yesList, List<T> noList, Function<T, Boolean> partitioningFunction) {
        for (T document : documents) {
            final Boolean result = partitioningFunction.apply(document);
            if (result != null && result) {
                yesList.add(document);
            } else {
                noList.add(document);
            }
        }
    }

    /**
     * Holds per-file document lists, plus the result of the single ".geneious" import, or null if
     * there was none.
     */
    public static class ImportBatches {
        public final List<List<AnnotatedPluginDocument>> documentLists;
        public final LocalImportResult info;

        public ImportBatches(List<List<AnnotatedPluginDocument>> documentLists, LocalImportResult info) {
            this.documentLists = documentLists;
            this.info = info;
        }
    }
}

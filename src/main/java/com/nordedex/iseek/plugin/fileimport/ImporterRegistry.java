package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.utilities.FileChooser;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jebl.util.ProgressListener;

/**
 * The file importers, and the choice of importer for each file to import: the type the user
 * picked in the file chooser, or else the importer that recognises the file (one that accepts
 * it, else one that might, preferring those whose extensions match).
 */
class ImporterRegistry {
    private final List<DocumentFileImporter> importers = new ArrayList<DocumentFileImporter>();
    private int selectionIndex = -1;

    synchronized void register(DocumentFileImporter importer) {
        importers.add(importer);
    }

    synchronized void unregister(DocumentFileImporter importer) {
        importers.remove(importer);
    }

    synchronized List<DocumentFileImporter> getImporters() {
        return new ArrayList<DocumentFileImporter>(importers);
    }

    /**
     * @param index the index (in {@link #getImporters()}) of the type picked in the file chooser,
     *              or -1 to choose by the files themselves
     */
    synchronized void setSelectionIndex(int index) {
        selectionIndex = index;
    }

    /**
     * @return the files of the selection grouped by the importer that will read them
     * @throws DocumentImportException if no importer can read one of the files
     */
    ListMultimap<DocumentFileImporter, ImportAssociation> groupByImporter(FileChooser.FileSelection selection, ProgressListener progress) throws DocumentImportException {
        List<DocumentFileImporter> available = getImporters();
        int index;
        synchronized (this) {
            index = selectionIndex;
        }
        ListMultimap<DocumentFileImporter, ImportAssociation> groups = ArrayListMultimap.create();
        for (File file : selection.getFiles()) {
            if (progress.isCanceled()) {
                break;
            }
            DocumentFileImporter importer = index >= 0 && index < available.size() ? available.get(index) : findImporter(available, file);
            if (importer == null) {
                throw new DocumentImportException("No importer can read " + file.getName());
            }
            groups.put(importer, new ImportAssociation(importer, file));
        }
        return groups;
    }

    private static DocumentFileImporter findImporter(List<DocumentFileImporter> importers, File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
        DocumentFileImporter maybe = null;
        DocumentFileImporter maybeByExtension = null;
        for (DocumentFileImporter importer : importers) {
            DocumentFileImporter.AutoDetectStatus status = importer.tentativeAutoDetect(file, extension);
            if (status == DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE) {
                return importer;
            }
            if (status == DocumentFileImporter.AutoDetectStatus.MAYBE) {
                if (maybe == null) {
                    maybe = importer;
                }
                if (maybeByExtension == null && hasExtension(importer, extension)) {
                    maybeByExtension = importer;
                }
            }
        }
        return maybeByExtension != null ? maybeByExtension : maybe;
    }

    private static boolean hasExtension(DocumentFileImporter importer, String extension) {
        for (String permitted : importer.getPermissibleExtensions()) {
            String p = permitted.toLowerCase(Locale.ROOT);
            if (p.startsWith(".")) {
                p = p.substring(1);
            }
            if (p.equals(extension)) {
                return true;
            }
        }
        return false;
    }
}

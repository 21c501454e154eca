/*
 * Presents the three format importers as a single importer. Its extensions are the union of
 * theirs, and auto-detection reports the strongest vote any of them gives. For import, it hands
 * the file to whichever importer ImporterChooser picks. The same shared list feeds the chooser, so
 * its order decides the order of the choices shown to the user and which importer is used by
 * default.
 */
package com.nordedex.plugins.fileimportexport.artemisimporter;

import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

class ArtemisAggregateImporter extends DocumentFileImporter {
    /**
     * Fixed order GenBank, EMBL, FASTA; ImporterChooser keeps this order for tied candidates and
     * falls back to the first of them when no window is available.
     */
    static final List<ArtemisImporter> importers = Collections.unmodifiableList(Arrays.asList(new ArtemisGenBankFlatImporter(),
                new ArtemisEmblImporter(), new ArtemisFastaImporter()));

    @Override
    public String[] getPermissibleExtensions() {
        List<String> extensions = new ArrayList<String>();
        for(ArtemisImporter importer : importers) {
            // Lists are concatenated without removing duplicates; the three lists shown share no
            // entry.
            extensions.addAll(Arrays.asList(importer.getPermissibleExtensions()));
        }
        return extensions.toArray(new String[extensions.size()]);
    }

    @Override
    public boolean isProOnly() {
        return true;
    }

    public String getFileTypeDescription() {
        return "Artemis-produced GenBank, Embl and Fasta files";
    }

    @Override
    public String getUniqueId() {
        return "artemis";
    }

    public AutoDetectStatus tentativeAutoDetect(File file, String start) {
        boolean attemptDetection = false;
        // Any ACCEPT_FILE returns at once; otherwise one MAYBE is enough for MAYBE, and
        // REJECT_FILE comes back only when every importer rejects, e.g. REJECT, MAYBE, REJECT
        // gives MAYBE.
        for(ArtemisImporter importer : importers) {
            AutoDetectStatus importerStatus = importer.tentativeAutoDetect(file, start);
            if(importerStatus == AutoDetectStatus.ACCEPT_FILE) {
                return AutoDetectStatus.ACCEPT_FILE;
            } else if(importerStatus == AutoDetectStatus.MAYBE) {
                attemptDetection = true;
            }
        }
        return attemptDetection ? AutoDetectStatus.MAYBE : AutoDetectStatus.REJECT_FILE;
    }

    @Override
    public void importDocuments(File file, ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException {
        // The chooser re-reads the start of the file through each importer rather than reusing a
        // detection result from earlier.
        DocumentFileImporter importer = ImporterChooser.chooseImporter(file, progress, importers);
        if(importer == null) {
            throw new DocumentImportException("No importer was appropriate for " + file.getName());
        }
        importer.importDocuments(file, callback, progress);
    }
}

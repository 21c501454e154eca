/*
 * Imports a local REBASE file as a single enzyme set document. Auto-detection and import both
 * begin by building a HeaderReader, which parses the header and chooses the matching enzyme
 * reader. Import then parses the whole file with that reader, removes duplicate enzymes and
 * attaches the header's release date and format word to the new document.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.rebaseimporter;

import com.nordedex.fileimportexport.Utilities;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.importers.ListReader;
import com.nordedex.plugins.cloning.RestrictionEnzymeDuplicationHandler;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jebl.evolution.io.ImportException;
import jebl.util.ProgressListener;

public class RebaseImporter extends DocumentFileImporter {
    public String[] getPermissibleExtensions() {
        return new String[]{};
    }

    public String getFileTypeDescription() {
        return "Rebase withrefm enzymes";
    }

    public String getUniqueId() {
        return "rebase";
    }

    public AutoDetectStatus tentativeAutoDetect(File file, String prefix) {
        try {
            // Content that doesn't look like text is rejected before the file is opened.
            if (!Utilities.looksLikeText(prefix)) {
                return AutoDetectStatus.REJECT_FILE;
            }
            // The reader is built only to see whether the header parses; any parse or read failure
            // becomes a rejection below.
            new HeaderReader(file);
            return AutoDetectStatus.ACCEPT_FILE;
        } catch (DocumentImportException | IOException e) {
            return AutoDetectStatus.REJECT_FILE;
        }
    }

    public void importDocuments(File file, ImportCallback callback, ProgressListener progress)
            throws IOException, DocumentImportException {
        HeaderReader headerReader = new HeaderReader(file);
        String name = file.getName();
        // The HashSet first collapses equal enzymes, and the file name is then given as the only
        // source name to the duplicate handler.
        Set<RestrictionEnzyme> enzymeSet = new HashSet<>(readEnzymes(file, headerReader.getEnzymes()));
        Set<RestrictionEnzyme> unique =  RestrictionEnzymeDuplicationHandler.removeDuplicates(Collections.singletonList(name), enzymeSet);
        callback.addDocument(new EnzymeSetDocument(headerReader.getReleaseDate(), unique, headerReader.getHeader()));
    }

    private List<RestrictionEnzyme> readEnzymes(File file, ListReader<RestrictionEnzyme> enzymeReader) throws DocumentImportException {
        try {
            return enzymeReader.parseFile(file);
        } catch (ImportException e) {
            // Parse errors are rethrown as DocumentImportException, the type that importDocuments
            // declares.
            throw new DocumentImportException(e.getMessage(), e);
        }
    }
}

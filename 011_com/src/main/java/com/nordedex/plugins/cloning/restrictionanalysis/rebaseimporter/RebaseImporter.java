/*
 * Imports a Rebase file as a single enzyme set document. importDocuments first builds a RebaseFile
 * to get the header, the release date and the parser. It then lets that parser read the whole file
 * and hands an EnzymeSetDocument built from the enzymes, date and header to the callback.
 * Auto-detection accepts a file when building a RebaseFile succeeds and rejects it on
 * DocumentImportException or IOException.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.rebaseimporter;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jebl.evolution.io.ImportException;
import jebl.util.ProgressListener;

public class RebaseImporter extends DocumentFileImporter {

    @Override
    public String[] getPermissibleExtensions() {
        return new String[0];
    }

    @Override
    public String getFileTypeDescription() {
        return "Rebase withrefm format";
    }

    public String getUniqueId() {
        return "rebase";
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String fileExtension) {
        try {
            new RebaseFile(file);
            return AutoDetectStatus.ACCEPT_FILE;
        } catch (DocumentImportException e) {
            // Ignore
        } catch (IOException e) {
            // Ignore
        }
        return AutoDetectStatus.REJECT_FILE;
    }

    @Override
    public void importDocuments(File file, ImportCallback importCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        RebaseFile parsedFile = new RebaseFile(file);
        // The HashSet merges enzymes that are equal under RestrictionEnzyme's equals and hashCode,
        // and it does not keep the parser's order.
        Set<RestrictionEnzyme> enzymes = new HashSet<RestrictionEnzyme>(parseEnzymes(file, parsedFile.getEnzymes()));
        importCallback.addDocument(new EnzymeSetDocument(parsedFile.getReleaseDate(), enzymes, parsedFile.getHeader()));
    }

    private List<RestrictionEnzyme> parseEnzymes(final File file, final EnzymeListParser<RestrictionEnzyme> parser) throws DocumentImportException {
        try {
            return parser.parseFile(file);
        } catch (ImportException e) {
            // The ImportException is rewrapped with its message and as the cause, so callers only
            // have to handle DocumentImportException.
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    @Override
    public boolean isProOnly() {
        return true;
    }
}

/*
 * Connects the host's file-import framework to WigParser. Files ending in .wig are offered to it,
 * a cheap prefix check on the first few kilobytes accepts or rejects a file, and importDocuments
 * hands the parsed document to the callback as a single result.
 */
package com.nordedex.plugins.wigimporter;

import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

public class WigDocumentImporter extends DocumentFileImporter {
    
    @Override
    public String[] getPermissibleExtensions() {
        return new String[] {".wig"};
    }

    @Override
    public String getFileTypeDescription() {
        return "Wiggle Track";
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String firstFewKb) {
        // Only the very start of the sample is tested, since each check is a startsWith on the
        // whole string. A file that opens with a comment or a blank line is therefore rejected.
        if(!WigParser.isStepHeader(firstFewKb) &&
                !WigParser.isTrackHeader(firstFewKb) &&
                !WigParser.isBrowserLine(firstFewKb)) {
            return AutoDetectStatus.REJECT_FILE;
        }
        return AutoDetectStatus.ACCEPT_FILE;
    }

    @Override
    public void importDocuments(File file, ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException {
        // readDocument returns exactly one document, even when the file covers several
        // chromosomes.
        callback.addDocument(WigParser.readDocument(file, progress, getFractionOfTimeToSaveResults()));
    }

    /**
     * This is the share of progress held back for saving. With 0.1, readDocument caps its reading
     * progress at 0.9 × 0.9 − 1e-5 ≈ 0.80999.
     */
    public double getFractionOfTimeToSaveResults() {
        return 0.1;
    }

}

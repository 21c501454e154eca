/*
 * Imports GenBank flat files by handing all parsing to GenBankFlatReader, together with the XML
 * importer supplied at construction. Auto-detection inspects the file's content, not its
 * extension, and accepts only what the shared format sniffer classifies as GenBank flat or
 * DNASTAR. An OutOfMemoryError during parsing is rethrown as a DocumentImportException naming the
 * file and adding a memory suggestion.
 */
package com.nordedex.plugins.ncbi.importexport;

import com.nordedex.fileimportexport.Utilities;
import com.nordedex.fileimportexport.genbank.GenBankFlatReader;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.ncbi.importexport.genbankxmlimporter.GenBankXmlImporter;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

/**
 * Imports GenBank flat files.  Uses the code from fileimportexport.
 * @noinspection FieldCanBeLocal
 */
public class GenBankFlatImporter extends DocumentFileImporter {

    /**
     * Not used here directly; it is passed to the reader on every import.
     */
    private final GenBankXmlImporter xmlImporter;

    public GenBankFlatImporter(GenBankXmlImporter xmlImporter) {
        this.xmlImporter = xmlImporter;
    }

    @Override
    public String getFileTypeDescription() {
        return "GenBank flat file";
    }

    @Override
    public String getUniqueId() {
        return "gbFlat";
    }

    @Override
    public String[] getPermissibleExtensions() {
        return new String[] {".gb", ".gbwithparts", ".gp", "gpwithparts"};
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String extension) {
        Utilities.GenBankLikeFormat detected = Utilities.identifyGenBankLikeFormat(file);
        // The extension argument is ignored; any other detected format, or none, rejects the file.
        return detected == Utilities.GenBankLikeFormat.GENBANK_FLAT_OR_DNASTAR ? AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.REJECT_FILE;
    }

    @Override
    public void importDocuments(File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        try {
            GenBankFlatReader.importDocuments(file, callback, progressListener, xmlImporter, -1);
        } catch (OutOfMemoryError error) {
            throw new DocumentImportException("There was not enough memory to import the file " + file + ".  " + ErrorUtilities.OUT_OF_MEMORY_SUGGESTION);
        }
    }

}

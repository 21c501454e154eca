/*
 * Imports GenBank flat files by passing the file, callback, progress listener and the GenBank XML
 * importer supplied at construction to a flat-to-XML conversion routine. Auto-detection ignores
 * the extension and accepts a file only when the shared format check classifies it as GenBank flat
 * or DNASTAR.
 */
package com.nordedex.plugins.ncbi.importexport;

import com.nordedex.fileimportexport.GenBankFlatToXMLConverter;
import com.nordedex.fileimportexport.Utilities;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.ncbi.importexport.genbankxmlimporter.GenBankXmlImporter;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

public class GenBankFlatImporter extends DocumentFileImporter {
    private final GenBankXmlImporter xmlImporter;
    public GenBankFlatImporter(GenBankXmlImporter xmlImporter) {
        this.xmlImporter = xmlImporter;
    }

    public String getFileTypeDescription() {
        return "GenBank flat file"; 
    }

    public String getUniqueId() {
        return "gbFlat";
    }

    public String[] getPermissibleExtensions() {
        return new String[] {".gb", ".gbwithparts", ".gp", "gpwithparts"};
    }

    public AutoDetectStatus tentativeAutoDetect(File file, String extension) {
        return Utilities.identifyGenBankLikeFormat(file) == Utilities.GenBankLikeFormat.GENBANK_FLAT_OR_DNASTAR ?
                AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.REJECT_FILE;
    }

    public void importDocuments(File file,
                                ImportCallback callback,
                                ProgressListener progressListener) throws IOException, DocumentImportException {
        try {
            GenBankFlatToXMLConverter.importGenBankFlatThroughXML(file, callback, progressListener, xmlImporter);
        } catch (OutOfMemoryError e) {
            throw new DocumentImportException("There was not enough memory to import the file " + file +
                    ".  " + ErrorUtilities.OUT_OF_MEMORY_SUGGESTION);
        }
    }
}

/*
 * Recognises oligo archives by comparing their first line with the oligo tag. It imports each
 * record of that tag through the base class's importRecordsOfType, creating an OligoArchiveParser
 * per record from the reader, the file and the value 11.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;

import jebl.util.Cancelable;

class OligoArchiveImporter extends VectorNtiArchiveImporter {
    /**
     * Package-visible, unlike the record-type constants in the other archive importers, so other
     * classes in this package can read it.
     */
    static final int OLIGO_RECORD_TYPE = 214;

    public String[] getPermissibleExtensions() {
        return new String[] {".oa4"};
    }

    public String getFileTypeDescription() {
        return "oligo";
    }

    protected boolean isFormat(File importFile) throws IOException, DocumentImportException {
        return VectorNtiUtilities.firstLineEquals(importFile, OLIGO_RECORD_TYPE);
    }

    protected boolean importRecords(File file, BufferedReader reader, ImportCallback callback, Cancelable cancelable) throws DocumentImportException, IOException {
        return importRecordsOfType(file, reader, callback, OLIGO_RECORD_TYPE, cancelable);
    }

    protected AbstractRecordImporter createRecordParser(final BufferedReader reader, File importFile) throws DocumentImportException {
        return new OligoArchiveParser(reader, importFile, 11);
    }

}

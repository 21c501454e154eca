/*
 * Recognises gel archives by comparing their first line with the gel tag. It then imports records
 * of that tag through the base class's importRecordsOfType, creating one FragmentRecordParser per
 * record from the shared reader and the import file.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;

import jebl.util.Cancelable;

class GelArchiveImporter extends VectorNtiArchiveImporter {
    private static final int GEL_RECORD_TYPE = 215;

    public String[] getPermissibleExtensions() {
        return new String[] {".ga4"};
    }

    protected boolean isFormat(File importFile) throws IOException, DocumentImportException {
        return VectorNtiUtilities.firstLineEquals(importFile, GEL_RECORD_TYPE);
    }

    public String getFileTypeDescription() {
        return "gel";
    }

    protected boolean importRecords(File file, BufferedReader reader, ImportCallback callback, Cancelable cancelable) throws DocumentImportException, IOException {
        return importRecordsOfType(file, reader, callback, GEL_RECORD_TYPE, cancelable);
    }

    protected AbstractRecordImporter createRecordParser(final BufferedReader reader, File importFile) throws DocumentImportException {
        return new FragmentRecordParser(reader, importFile);
    }

}

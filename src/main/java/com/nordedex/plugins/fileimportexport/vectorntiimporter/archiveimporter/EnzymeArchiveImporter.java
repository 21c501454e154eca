/*
 * Recognises enzyme archives by comparing their first line with the enzyme tag, and parses each
 * record with EnzymeParser. importRecords sends the parsed records to an EnzymeAggregatingCallback
 * instead of the caller's callback, so the caller receives one merged enzyme document rather than
 * one per record.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;

import jebl.util.Cancelable;

class EnzymeArchiveImporter extends VectorNtiArchiveImporter {
    private static final int ENZYME_RECORD_TYPE = 213;

    public String[] getPermissibleExtensions() {
        return new String[] { ".ea4"};
    }

    protected boolean isFormat(File importFile) throws IOException, DocumentImportException {
        return VectorNtiUtilities.firstLineEquals(importFile, ENZYME_RECORD_TYPE);
    }

    public String getFileTypeDescription() {
        return "enzyme";
    }

    protected boolean importRecords(File file, BufferedReader reader, ImportCallback callback, Cancelable cancelable) throws DocumentImportException, IOException {
        EnzymeAggregatingCallback enzymeCallback = new EnzymeAggregatingCallback();
        boolean result = importRecordsOfType(file, reader, enzymeCallback, ENZYME_RECORD_TYPE, cancelable);
        // The merged document is added even when the base import returns false or was cancelled.
        // If importRecordsOfType throws, the merge is skipped.
        callback.addDocument(enzymeCallback.buildEnzymeDocument());
        return result;
    }

    protected AbstractRecordImporter createRecordParser(final BufferedReader reader, File importFile) throws DocumentImportException {
        return new EnzymeParser(reader);
    }

}

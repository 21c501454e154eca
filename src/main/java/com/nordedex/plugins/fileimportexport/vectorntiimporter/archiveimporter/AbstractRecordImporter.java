/*
 * Base for importers that each read one record from a shared reader. importRecord reads tags up to
 * the record's own tag, which the subclass passes to the constructor. It then calls the subclass's
 * createDocument to turn what handleTag gathered into a document.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.utilities.NoteUtilities;

import java.io.BufferedReader;
import java.io.IOException;

abstract class AbstractRecordImporter extends VectorNtiRecordParser {

    /**
     * Tag passed to readUntilTag. Reading stops there, so it must be the tag that ends this record
     * type.
     */
    private final int recordType;

    AbstractRecordImporter(BufferedReader reader, int recordType){
        super(reader);
        this.recordType = recordType;
    }
    /**
     * Rewraps the helper's DocumentOperationException as a DocumentImportException with the same
     * message and cause, so record code throws only import errors.
     */
    protected static DocumentNote createOneFieldNote(String line1, String line2) throws DocumentImportException {
        try {
            return NoteUtilities.getOneFieldNote(line1, line2);
        } catch (DocumentOperationException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    protected abstract AnnotatedPluginDocument createDocument() throws DocumentImportException, IOException;

    /**
     * Reads up to this record's tag, then builds the document from what was read.
     */
    protected AnnotatedPluginDocument importRecord() throws DocumentImportException, IOException {
        readUntilTag(recordType);
        return createDocument();
    }

    /** Reads this record and builds its document (see {@link #importRecord()}). */
    AnnotatedPluginDocument parseDocument() throws DocumentImportException, IOException {
        return importRecord();
    }
}

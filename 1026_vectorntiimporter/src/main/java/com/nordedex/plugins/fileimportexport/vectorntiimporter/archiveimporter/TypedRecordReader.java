/*
 * Base for record readers that consume fields up to a given start key and then build a document
 * from what was read. Subclasses supply buildDocument and can override the molecule length, which
 * is -1 by default.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.BufferedReader;
import java.io.IOException;

abstract class TypedRecordReader extends BaseRecordReader {

    private final int startKey;

    TypedRecordReader(BufferedReader reader, int startKey) {
        super(reader);
        this.startKey = startKey;
    }

    protected abstract AnnotatedPluginDocument buildDocument() throws DocumentImportException, IOException;

    protected AnnotatedPluginDocument readDocument() throws DocumentImportException, IOException {
        readUntil(startKey);
        return buildDocument();
    }

    public int getMoleculeLength() {
        return -1;
    }


}

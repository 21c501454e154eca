/*
 * Passes every record straight to the collector it was given and returns that same collector as
 * its result, so the caller who builds it chooses between in-memory and disk storage.
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.fileimportexport.annotationimporter.support.AnnotationOutput;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.IOException;

class StoredLineParser extends BedImportWorker {

    private final AnnotationCollector store;

    public StoredLineParser(AnnotationOutput<AnnotationCollector> nestingSource, String customType, AnnotationCollector store) {
        super(nestingSource, customType);
        this.store = store;
    }

    protected AnnotationCollector getStore() throws DocumentImportException, IOException {
        return store;
    }

    @Override
    protected void processLine(BedRecord line) throws DocumentImportException, IOException {
        // No grouping or filtering happens here; records reach the store in input order.
        store.collect(line);
    }

    @Override
    protected Object getResult() throws DocumentImportException, IOException {
        return getStore();
    }
}

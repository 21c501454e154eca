/*
 * Import task that creates a new BedDocumentParser for each track, all sharing the one factory it
 * was given, and closes that factory in b().
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.fileimportexport.annotationimporter.b;

import java.io.IOException;

/**
 * Helper class for reading Bed and Bedlike files
 */
public class BedFileImportTask extends b<BedDocumentParser, BedRecord, AnnotationSink> {

    private final BedImportBase.Factory factory;

    BedFileImportTask(BedImportBase.Factory factory) {
        this.factory = factory;
    }

    @Override
    protected BedDocumentParser a(String track) {
        return new BedDocumentParser(factory);
    }

    protected void b() throws IOException {
        factory.close();
    }
}

/*
 * Import session that gives each chromosome a fresh BedRecordProcessor sharing one
 * BedImportFactory. It calls that factory's finish from b() and creates a BedDataSource for a
 * given identifier.
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.fileimportexport.annotationimporter.a.n;
import com.nordedex.fileimportexport.annotationimporter.a.q;

import java.io.IOException;

class BedImportSession extends n<BedRecordProcessor, BedRecord, AnnotationCollector> {
    private final BedImportWorker.BedImportFactory reader;

    BedImportSession(BedImportWorker.BedImportFactory reader) {
        this.reader = reader;
    }

    @Override
    protected BedRecordProcessor a(String chromosome) {
        return new BedRecordProcessor(reader);
    }

    public void b() throws IOException {
        reader.finish();
    }

    public q<AnnotationCollector> a_3(String uuid) {
        return new BedDataSource(uuid);
    }
}

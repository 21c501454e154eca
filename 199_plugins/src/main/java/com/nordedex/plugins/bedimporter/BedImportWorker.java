/*
 * Base type for per-track workers over BedRecord and AnnotationCollector. It also declares the
 * factory contract that creates those workers and whose finish is called from
 * BedImportSession.b().
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.fileimportexport.annotationimporter.a.q;
import com.nordedex.fileimportexport.annotationimporter.a.r;

import java.io.IOException;

abstract class BedImportWorker extends r<BedRecord, AnnotationCollector> {
    protected BedImportWorker(q<AnnotationCollector> reader, String trackName) {
        super(reader, trackName);
    }

    interface BedImportFactory {
        BedImportWorker createWorker(q<AnnotationCollector> reader, String trackName) throws IOException;
        void finish() throws IOException;
    }
}

/*
 * Processes each BedRecord by building its annotations and reporting where their intervals end,
 * and creates per-track workers through the BedImportFactory it was given.
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.fileimportexport.annotationimporter.a.h;
import com.nordedex.fileimportexport.annotationimporter.a.q;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.google.common.collect.Multimap;

import java.io.IOException;

public class BedRecordProcessor extends h<BedRecord, AnnotationCollector> {

    private final BedImportWorker.BedImportFactory lineFactory;

    BedRecordProcessor(BedImportWorker.BedImportFactory lineFactory) {
        this.lineFactory = lineFactory;
    }

    @Override
    protected void a(BedRecord annotations) throws DocumentImportException {
        Multimap<String, SequenceAnnotation> multimap = annotations.getAnnotationsByName();
        // Each interval's maximum index is passed to the inherited a(int); the built annotations
        // themselves are not kept here.
        for (SequenceAnnotation annotation : multimap.values()) {
            for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                a(interval.getMaximumIndex());
            }
        }
    }

    @Override
    protected BedImportWorker a(q<AnnotationCollector> reader, String sourceName) throws IOException {
        // Worker creation is left entirely to the factory, which BedImportSession shares across
        // all chromosomes.
        return lineFactory.createWorker(reader, sourceName);
    }
}

/*
 * Runs the record import for VCF data. Every key's handler gets the same sink factory, so all keys
 * share one storage mode, and each key gets a VcfSourceProvider for loading annotations later.
 */
package com.nordedex.plugins.fileimportexport.vcf;

import com.nordedex.fileimportexport.annotationimporter.core.AbstractRecordImporter;
import com.nordedex.fileimportexport.annotationimporter.core.SourceProvider;

import java.io.IOException;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class VcfImporter extends AbstractRecordImporter<VcfRecordHandler, VcfRecord, VcfAnnotationSource> {

    private final VcfAnnotationSource.SinkFactory sinkFactory;

    public VcfImporter(VcfAnnotationSource.SinkFactory sinkFactory) {
        this.sinkFactory = sinkFactory;
    }

    @Override
    protected VcfRecordHandler createHandler(String key) {
        return new VcfRecordHandler(sinkFactory);
    }

    public void flushSink() throws IOException {
        sinkFactory.flush();
    }

    protected CompositeProgressListener createProgressListener(final ProgressListener progress) {
        if (sinkFactory instanceof VcfAnnotationSource.SinkFactory.FileSinkFactory) {
            // With a file-backed sink, progress is split into five weighted stages that sum to
            // 1.0, with the fourth stage taking 0.91. The in-memory case keeps the superclass
            // split.
            final double[] portions = {
                    0.04,
                    0.03,
                    0.01,
                    0.91,
                    0.01,
            };
            return new CompositeProgressListener(progress, portions);
        } else {
            return super.createProgressListener(progress);
        }

    }

    public SourceProvider<VcfAnnotationSource> newProvider(String key) {
        return new VcfSourceProvider(key);
    }
}

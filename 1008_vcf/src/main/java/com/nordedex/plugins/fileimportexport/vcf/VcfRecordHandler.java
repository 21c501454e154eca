/*
 * Handles the VCF records for one key and creates tasks whose sources come from the shared sink
 * factory.
 */
package com.nordedex.plugins.fileimportexport.vcf;

import com.nordedex.fileimportexport.annotationimporter.core.AbstractRecordHandler;
import com.nordedex.fileimportexport.annotationimporter.core.SourceProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.IOException;

class VcfRecordHandler extends AbstractRecordHandler<VcfRecord, VcfAnnotationSource> {


    private final VcfAnnotationSource.SinkFactory sinkFactory;

    public VcfRecordHandler(VcfAnnotationSource.SinkFactory sinkFactory) {
        this.sinkFactory = sinkFactory;
    }

    @Override
    protected void handleRecord(VcfRecord rec) throws DocumentImportException, IOException {
        // Advances to the position given by getMaxIndex, which is -1 for a record with no
        // annotations.
        advanceTo(rec.getMaxIndex());
    }

    @Override
    protected VcfRecordTask createTask(SourceProvider<VcfAnnotationSource> provider, String key) throws IOException, DocumentImportException {
        // In memory mode, each task created here gets its own new source.
        return new VcfRecordTask(provider, key, sinkFactory.sourceFor(key));
    }
}

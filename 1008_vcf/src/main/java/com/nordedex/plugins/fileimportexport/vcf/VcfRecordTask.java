/*
 * Binds one key's task to the annotation source picked by the sink factory, forwarding every
 * accepted record to that source and returning the same source when asked.
 */
package com.nordedex.plugins.fileimportexport.vcf;

import com.nordedex.fileimportexport.annotationimporter.core.AbstractRecordTask;
import com.nordedex.fileimportexport.annotationimporter.core.SourceProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.IOException;

class VcfRecordTask extends AbstractRecordTask<VcfRecord, VcfAnnotationSource> {
    private final VcfAnnotationSource source;

    public VcfRecordTask(SourceProvider<VcfAnnotationSource> provider, String key, VcfAnnotationSource source) {
        super(provider, key);
        this.source = source;
    }

    @Override
    protected VcfAnnotationSource getSource() throws DocumentImportException, IOException {
        return source;
    }

    @Override
    protected void acceptRecord(VcfRecord record) throws DocumentImportException, IOException{
        // Depending on the source, the record's annotations are added to a map or its line is
        // appended to a file.
        source.addRecord(record);
    }

}

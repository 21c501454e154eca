package com.nordedex.plugins.fileimportexport.vcf;

import com.nordedex.fileimportexport.annotationimporter.core.AbstractAnnotationParser;
import com.nordedex.fileimportexport.annotationimporter.core.AnnotationContext;
import com.nordedex.fileimportexport.annotationimporter.core.AnnotationReader;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.IOException;

/**
 * Creates a VcfAnnotationReader for each id and, for each list it processes, passes the list's
 * getMaxIndex to updateLength. Each reader gets a store from the shared StoreFactory through
 * firstColumn(id), so the factory decides which store each id writes to.
 */
class VcfAnnotationReaderFactory extends AbstractAnnotationParser<VcfAnnotationList, AnnotationStore> {
    private final AnnotationStore.StoreFactory parserFactory;

    public VcfAnnotationReaderFactory(AnnotationStore.StoreFactory parserFactory) {
        this.parserFactory = parserFactory;
    }

    @Override
    protected void processList(VcfAnnotationList list) throws DocumentImportException, IOException {
        // An empty list passes -1 here.
        updateLength(list.getMaxIndex());
    }

    protected VcfAnnotationReader createReader(AnnotationContext caller, String id) throws IOException, DocumentImportException {
        // Each call asks the factory for a store for this id, so two readers for the same id get
        // whatever store firstColumn returns each time.
        return new VcfAnnotationReader(caller, id, parserFactory.firstColumn(id));
    }

    protected AnnotationReader newReader(AnnotationContext caller, String id) throws IOException, DocumentImportException {
        return createReader(caller, id);
    }
}

/*
 * Connects the VCF parser and reader classes to AnnotationImporter, and every parser it creates
 * shares one StoreFactory. Call setDocuments before importFiles, because importFiles passes the
 * documents field to importAll and that field stays null until it is set. flush runs only after
 * importAll returns normally, so the factory is not flushed if any file fails.
 */
package com.nordedex.plugins.fileimportexport.vcf;

import com.nordedex.fileimportexport.annotationimporter.core.AnnotationContext;
import com.nordedex.fileimportexport.annotationimporter.core.AnnotationImporter;
import com.nordedex.fileimportexport.annotationimporter.core.AnnotationParser;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class VcfImporter2 extends AnnotationImporter<VcfAnnotationReaderFactory, VcfAnnotationList, AnnotationStore> {
    private final AnnotationStore.StoreFactory parserFactory;
    /**
     * Stays null until setDocuments is called.
     */
    private List<AnnotatedPluginDocument> documents;

    public VcfImporter2(AnnotationStore.StoreFactory parserFactory) {
        this.parserFactory = parserFactory;
    }

    /**
     * The id is not used, and every parser gets the same factory instance.
     */
    protected VcfAnnotationReaderFactory createParser(String id) {
        return new VcfAnnotationReaderFactory(parserFactory);
    }

    public void importFiles(List<File> filesToImport) throws IOException, DocumentImportException {
        importAll(documents, filesToImport);
        parserFactory.flush();
    }

    @Override
    protected CompositeProgressListener createProgressListener(ProgressListener progressListener) {
        // The five weights add up to 1.0 (.04 + .03 + .01 + .91 + .01), and the fourth stage takes
        // 91% of the reported progress.
        if (parserFactory instanceof AnnotationStore.StoreFactory.LargeStoreFactory) {
            // fixed weights for the import stages when writing to a large store
            return new CompositeProgressListener(progressListener, .04, .03, 0.01, 0.91, 0.01);
        }
        return super.createProgressListener(progressListener);
    }

    /**
     * Each call creates a new VcfAnnotationContext for the given id.
     */
    public AnnotationContext<AnnotationStore> createReader(String id) {
        return new VcfAnnotationContext(id);
    }

    public void setDocuments(List<AnnotatedPluginDocument> sequenceDocuments) {
        documents = sequenceDocuments;
    }

    protected AnnotationParser newParser(String id) {
        return createParser(id);
    }
}

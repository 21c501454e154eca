/*
 * Supplies, for one key, loaders that read the annotations for a given sequence document back from
 * a VcfAnnotationSource.
 */
package com.nordedex.plugins.fileimportexport.vcf;

import com.nordedex.fileimportexport.annotationimporter.core.AnnotationLoader;
import com.nordedex.fileimportexport.annotationimporter.core.ImportContext;
import com.nordedex.fileimportexport.annotationimporter.core.SourceProvider;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.google.common.collect.ListMultimap;

import java.io.IOException;

class VcfSourceProvider extends SourceProvider<VcfAnnotationSource> {

    public VcfSourceProvider(String key) {
        super(key);
    }

    @Override
    public AnnotationLoader<VcfAnnotationSource> createLoader() {
        // Each call returns a new loader that has no source set.
        return new VcfSourceLoader();
    }

    static class VcfSourceLoader extends AnnotationLoader<VcfAnnotationSource>{
        /**
         * Starts null, so setSource must be called before loadAnnotations.
         */
        private VcfAnnotationSource source;

        @Override
        public void setSource(VcfAnnotationSource source) {
            this.source = source;
        }

        public ListMultimap<String, SequenceAnnotation> loadAnnotations(ImportContext input, SequenceDocument document) throws IOException, DocumentImportException {
            // An in-memory source returns all of its annotations whatever the document, while a
            // file-backed source returns only lines whose key equals the document's name.
            return source.getAnnotations(document);
        }
    }

}

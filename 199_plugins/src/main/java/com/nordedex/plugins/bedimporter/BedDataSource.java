/*
 * Connects a named data source to the annotations held by an AnnotationCollector. a() yields a
 * BedCollectionReader, which is handed a collector through a(AnnotationCollector) and then returns
 * all of that collector's annotations under its source name.
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.fileimportexport.annotationimporter.a.b;
import com.nordedex.fileimportexport.annotationimporter.a.j;
import com.nordedex.fileimportexport.annotationimporter.a.q;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.io.IOException;

public class BedDataSource extends q<AnnotationCollector> {

    public BedDataSource(String name) {
        super(name);
    }

    public b<AnnotationCollector> a() {
        // Passes the inherited field a as the source name.
        return new BedCollectionReader(a);
    }

    static class BedCollectionReader extends b<AnnotationCollector> {
        private AnnotationCollector collector;
        private final String sourceName;

        public BedCollectionReader(String sourceName) {
            this.sourceName = sourceName;
        }

        @Override
        public void a(AnnotationCollector collector) {
            this.collector = collector;
        }

        public ListMultimap<String, SequenceAnnotation> a(j importContext, SequenceDocument sequence) throws IOException {
            ListMultimap<String, SequenceAnnotation> listMultimap = ArrayListMultimap.create();
            // The collector must be set first, or this throws NullPointerException. The context
            // and sequence are not used: every annotation goes under the one source name, and an
            // IOException can come from a FileAnnotationCollector reading its file.
            listMultimap.putAll(sourceName, collector.getAnnotations());
            return listMultimap;
        }
    }
}

/*
 * A named track whose reader returns the annotations gathered in an AnnotationSink, ignoring the
 * parser and document it is given.
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.fileimportexport.annotationimporter.a;
import com.nordedex.fileimportexport.annotationimporter.n;
import com.nordedex.fileimportexport.annotationimporter.o;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.io.IOException;
import java.util.List;

/**
 * A Bed track
 */
public class BedTrack extends n<List<SequenceAnnotation>, AnnotationSink> {

    public BedTrack(String trackName) {
        super(trackName);
    }

    /**
     * Returns a new reader on each call, and each one needs its own sink set.
     */
    public o<AnnotationSink> a() {
        return new BedTrackReader();
    }

    // Returns the annotations collected by the sink set on this reader
    static class BedTrackReader extends o<AnnotationSink> {

        private AnnotationSink sink;

        /**
         * Must be called before reading, since reading with no sink set throws
         * NullPointerException.
         */
        public void a(AnnotationSink track) {
            this.sink = track;
        }

        public List<SequenceAnnotation> a(a documentParser, SequenceDocument document) throws IOException {
            return sink.getAnnotations();
        }
    }

}

/*
 * Turns BED records into misc_feature annotations and hands out per-document importers that pass
 * their records to a sink. A file of at least 10,000,000 bytes gets sinks backed by a pool of
 * temporary files; a smaller or unknown file gets in-memory lists. close must be called after
 * import so the pool's writers are closed, and it does nothing when no pool was made.
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.google.common.io.Files;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class BedFeatureImporter extends AbstractFeatureImporter {

    /**
     * If the incoming file is greater than 10MB we will write the results to a temporary file sink.
     */
    private final TempSinkPool sinkPool;

    public BedFeatureImporter(File file) {
        // A null file means no size is known, so results stay in memory; e.g. a 12,000,000 byte
        // file gets the pool, a 9,999,999 byte file does not.
        boolean useFile = file != null && (file.length() >= 10000000L);
        sinkPool = useFile ? new TempSinkPool() : null;
    }

    @Override
    public List<SequenceAnnotation> createAnnotations(BedRecord record) throws DocumentImportException {
        List<SequenceAnnotation> sequenceAnnotationList = new ArrayList<SequenceAnnotation>();
        
        SequenceAnnotation sequenceAnnotation = new SequenceAnnotation(record.getName(), "misc_feature");
        SequenceAnnotationInterval interval = record.getInterval();
        sequenceAnnotation.addInterval(interval);
        sequenceAnnotation.addQualifiers(record.getQualifiers());
        sequenceAnnotationList.add(sequenceAnnotation);

        // Blocks outside the main interval become a second annotation with the same name but no
        // qualifiers, so one record yields one or two annotations.
        List<SequenceAnnotationInterval> otherBlocks = record.getOtherBlocks(interval, record.getBlocks(interval));

        // if other blocks exist then we need to add them as a second feature
        if(!otherBlocks.isEmpty()) {
            SequenceAnnotation sequenceAnnotation2 = new SequenceAnnotation(record.getName(), "misc_feature");
            sequenceAnnotation2.addIntervals(otherBlocks);
            sequenceAnnotationList.add(sequenceAnnotation2);
        }
        return sequenceAnnotationList;
    }

    public BedImportBase createImporter(com.nordedex.fileimportexport.annotationimporter.AnnotationImporter importer, String documentName)
            throws IOException {
        // Every sink from the pool is a FileSink; without a pool each document gets its own list.
        AnnotationSink sink = sinkPool != null ? sinkPool.createSink(documentName) : new AnnotationSink.ListSink();
        return new SinkImporter(importer, documentName, sink);
    }

    /**
     * Caps open temp files and writers at 200; later documents reuse them in rotation, so records
     * of several documents can land in one file.
     */
    private static class TempSinkPool {
        private final List<File> files = new ArrayList<File>();
        private final List<BufferedWriter> writers = new ArrayList<BufferedWriter>();
        int nextIndex = 0;

        TempSinkPool() {
            // This allows the same number of file handles to be utilised for any number of creation operations.
        }

        public AnnotationSink createSink(String documentName) throws IOException {
            // The pool only grows during the first 200 calls, while nextIndex equals the index of
            // the file just added; e.g. call 201 finds 200 files and reuses index 0.
            if(files.size() < 200) {
                File tempFile = FileUtilities.createTempFile("gff", ".gff", true);
                files.add(tempFile);
                BufferedWriter newWriter = Files.newWriter(tempFile, Charset.defaultCharset());
                writers.add(newWriter);
            }
            AnnotationSink.FileSink sink = new AnnotationSink.FileSink(documentName, files.get(nextIndex), writers.get(nextIndex));
            nextIndex++;
            if(nextIndex >= 200) {
                nextIndex = 0;
            }
            return sink;
        }

        /**
         * Closes every writer the pool created, which also flushes any buffered lines to their
         * files.
         */
        public void closeAll() throws IOException {
            if(writers != null) {
                for (BufferedWriter writer : writers) {
                    writer.close();
                }
            }
        }
    }


    public void close() throws IOException {
        if(sinkPool != null) {
            sinkPool.closeAll();
        }
    }
}

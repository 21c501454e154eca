/*
 * Turns each BED record into a misc_feature annotation that covers its whole span. When the
 * record's blocks produce exons, it adds a second misc_feature joining the exon intervals. An
 * input of 10,000,000 bytes or more gets a disk-backed collector for each custom type from
 * CacheFactory; smaller or null inputs keep records in an in-memory list. finish disposes of the
 * disk cache when one was created.
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.fileimportexport.annotationimporter.support.AnnotationOutput;
import com.nordedex.fileimportexport.annotationimporter.support.DiskCacheFactory;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses arbitrary bed files, storing intermediates to disk for large files
 *
 *
 */
public class CachingBedParser extends BedAnnotationReader {
    /**
     * Null when records stay in memory; the choice is made once, from the input size, at
     * construction.
     */
    private final CacheFactory cache;

    public CachingBedParser(File input) {
        // A file of 9,999,999 bytes stays in memory, while one of 10,000,000 bytes uses the disk
        // cache.
        cache = (input == null || input.length() < 10000000) ? null : new CacheFactory();
    }

    @Override
    public List<SequenceAnnotation> readAnnotations(BedRecord token) throws DocumentImportException {

        List<SequenceAnnotation> lines = new ArrayList<SequenceAnnotation>();

        // The parent spans the whole record and is the only annotation that carries the record's
        // qualifiers.
        SequenceAnnotation parent = new SequenceAnnotation(token.getName(), "misc_feature");
        SequenceAnnotationInterval mainInterval = token.getMainInterval();
        parent.addInterval(mainInterval);
        parent.addQualifiers(token.getQualifiers());

        lines.add(parent);

        List<SequenceAnnotationInterval> exons = token.buildExons(mainInterval, token.getBlocks(mainInterval));

        // A record whose blocks produce no exons yields only the parent.
        if(!exons.isEmpty()) {
            SequenceAnnotation mRNA = new SequenceAnnotation(token.getName(), "misc_feature");
            mRNA.addIntervals(exons);
            lines.add(mRNA);
        }
        return lines;
    }

    @Override
    public BedImportWorker createWorker(AnnotationOutput<AnnotationCollector> output, String customType) throws IOException {
        // Each custom type gets its own collector from the cache factory when caching is on.
        AnnotationCollector store = cache != null ? cache.getCache(customType) : new AnnotationCollector.ListCollector();
        return new StoredLineParser(output, customType, store);
    }


    private static class CacheFactory extends DiskCacheFactory<AnnotationCollector> {
        @Override
        public AnnotationCollector createCache(String customType, File rootDir, BufferedWriter writer) throws IOException {
            return new AnnotationCollector.FileAnnotationCollector(customType, rootDir, writer);
        }
    }


    @Override
    public void finish() throws IOException {
        if(cache != null) {
            // Disposing is needed only when the disk cache was chosen; the list collectors need no
            // cleanup here.
            cache.dispose();
        }
    }
}

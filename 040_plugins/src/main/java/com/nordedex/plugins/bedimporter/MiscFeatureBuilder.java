/*
 * Turns each parsed line into one misc_feature for the full interval, plus a second misc_feature
 * listing the block intervals when there are any. Each AnnotationLine it creates gets a collector.
 * Small or unknown inputs use an in-memory list, and large inputs use a record in a rolling set of
 * temporary GFF files. close must be called to close those file writers.
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.fileimportexport.annotationimporter.AnnotationTrack;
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

/**
 * Turns a parsed line into misc_feature annotations:
 * one which contains the full location
 * and, if there are blocks, one which contains the block locations.
 */
public class MiscFeatureBuilder extends AnnotationBuilder {

    // for large input files, lines are collected in a rolling set of temporary gff files
    private final GffTempStore gffStore;

    public MiscFeatureBuilder(File input) {
        // The file store is used only for an input file of 10,000,000 bytes or more; a null or
        // smaller file keeps everything in memory.
        gffStore = (input == null || input.length() < 10000000) ? null : new GffTempStore();
    }

    @Override
    public List<SequenceAnnotation> buildAnnotations(BedLineParser in) throws DocumentImportException {
        List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();
        SequenceAnnotation geneAnnotation = new SequenceAnnotation(in.getChromosome(), "misc_feature");
        SequenceAnnotationInterval location = in.parseInterval();
        geneAnnotation.addInterval(location);
        // The qualifiers go only on the full-interval feature.
        geneAnnotation.addQualifiers(in.getQualifiers());
        result.add(geneAnnotation);
        BedLineParser.Block[] blocks = in.getBlocks(location);
        List<SequenceAnnotationInterval> intervals = in.toIntervals(location, blocks);
        // When toIntervals returns no intervals, only the full-interval feature is returned.
        if(!intervals.isEmpty()) {
            SequenceAnnotation geneModel = new SequenceAnnotation(in.getChromosome(), "misc_feature");
            geneModel.addIntervals(intervals);
            result.add(geneModel);
        }
        return result;
    }

    @Override
    public AnnotationLine createLine(AnnotationTrack track, String chromosome) throws IOException {
        // Each call gets a fresh collector. With the file store, lines for different chromosomes
        // share files once the file limit is reached.
        AnnotationCollector collector = gffStore==null ? new AnnotationCollector.ListCollector() : gffStore.createRecord(chromosome);
        return new GffLine(track, chromosome, collector);
    }


    private static class GffTempStore {
        private final List<File> tempFiles;
        private final List<BufferedWriter> writers;
        /**
         * Caps the number of temporary files and open writers.
         */
        final static int MAX_FILES = 200;
        int nextIndex=0;

        GffTempStore() {
            tempFiles = new ArrayList<File>();
            writers = new ArrayList<BufferedWriter>();
        }

        /**
         * Each of the first 200 calls creates a new temp file and writer and uses it, since
         * nextIndex then equals the index of the file just added. From call 201 no file is created
         * and nextIndex wraps, so call 201 reuses file 0, call 202 reuses file 1, and so on.
         * Several collectors then write through the same writer.
         */
        public AnnotationCollector createRecord(String currentChromosome) throws IOException {
            if(tempFiles.size() < MAX_FILES) {
                File tempFile = FileUtilities.createTempFile("gff", ".gff", true);
                tempFiles.add(tempFile);
                writers.add(Files.newWriter(tempFile, Charset.defaultCharset()));
            }
            AnnotationCollector.FileCollector collector = new AnnotationCollector.FileCollector(currentChromosome, tempFiles.get(nextIndex), writers.get(nextIndex));
            nextIndex++;
            if(nextIndex >= MAX_FILES) {
                nextIndex = 0;
            }
            return collector;
        }

        /**
         * Closes every writer opened by createRecord.
         */
        public void close() throws IOException {
            if(writers != null) {
                for(BufferedWriter writer : writers) {
                    writer.close();
                }
            }
        }
    }

    @Override
    public void close() throws IOException {
        // Only the large-input case holds writers that need closing.
        if(gffStore != null) {
            gffStore.close();
        }
    }
}

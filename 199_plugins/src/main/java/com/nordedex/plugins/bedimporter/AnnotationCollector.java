/*
 * Defines two ways of gathering the SequenceAnnotation objects built from BED records.
 * ListCollector keeps them in memory as each record is collected. FileAnnotationCollector instead
 * writes each record's raw line to a writer and builds annotations only later, by re-reading its
 * file. Callers feed records through collect and call getAnnotations once collecting is done. For
 * the file-backed form, the re-read goes through LineCollector, which parses each line again into
 * a BedFeatureParser backed by a CachingBedParser, with the collector's source name as the only
 * track name.
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.utilities.bJ;
import com.google.common.io.Files;
import com.google.common.io.LineProcessor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AnnotationCollector {
    abstract void collect(BedRecord annotations) throws DocumentImportException, IOException;

    abstract List<SequenceAnnotation> getAnnotations() throws IOException;

    static class ListCollector extends AnnotationCollector {
        private final List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();

        @Override
        void collect(BedRecord annotationHolder) throws DocumentImportException {
            // Takes only the values of the multimap, so the name key under which BedRecord grouped
            // the annotations is dropped here.
            annotations.addAll(annotationHolder.getAnnotationsByName().values());
        }

        /**
         * Adds the given annotations to this collector.
         * @param annotations annotations to add
         */
        void addAll(List<SequenceAnnotation> annotations) {
            this.annotations.addAll(annotations);
        }

        @Override
        List<SequenceAnnotation> getAnnotations() {
            // Returns the field itself rather than a copy, so later collect or addAll calls show
            // through to callers that already hold the list.
            return annotations;
        }
    }

    static class FileAnnotationCollector extends AnnotationCollector {
        private final String sourceName;
        private final File file;
        /**
         * getAnnotations reads from file, not through this writer, so any text the writer still
         * buffers is not seen; it must be flushed or closed first if it writes to file.
         */
        private final BufferedWriter writer;

        FileAnnotationCollector(String sourceName, File file, BufferedWriter writer) {
            this.sourceName = sourceName;
            this.file = file;
            this.writer = writer;
        }
        @Override
        void collect(BedRecord annotations) throws DocumentImportException, IOException {
            // Stores only the raw line. BedFeatureParser provides one; a BedRecord that keeps the
            // base getRawLine throws UnsupportedOperationException here.
            writer.write(annotations.getRawLine() + "\n");
        }

        @Override
        List<SequenceAnnotation> getAnnotations() throws IOException {
            // Parses the whole file with the platform default charset on every call, so each call
            // builds fresh annotation objects.
            return Files.readLines(file, Charset.defaultCharset(), new LineCollector(sourceName));
        }

        private static class LineCollector implements LineProcessor<List<SequenceAnnotation>> {
            private final List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
            private final BedAnnotationReader parserFactory = new CachingBedParser(null);
            private final BedFileParser.LineParser lineHandler = new BedFileParser.LineParser() {
                @Override
                void handleTokens(BedRecord line) throws DocumentImportException, IOException {
                    annotations.addAll(line.getAnnotationsByName().values());
                }
            };
            private final List<String> sourceNames;
            private final BedFileParser.LineFactory parserFactoryForLines = new BedFileParser.LineFactory() {
                @Override
                public BedRecord createLine(bJ tokenizer) throws DocumentImportException {
                    return new BedFeatureParser(parserFactory, tokenizer, sourceNames);
                }

                @Override
                public BedDataSource createTrack(String name) {
                    // This factory creates only records; any request for a track throws.
                    throw new UnsupportedOperationException();
                }
            };

            LineCollector(String name) {
                // A one-element track list, which BedRecord lowercases and isFiltered compares
                // with each record's chromosome.
                this.sourceNames = Collections.singletonList(name);
            }

            @Override
            public boolean processLine(String line) throws IOException {
                try {
                    lineHandler.parseLine(line, parserFactoryForLines);
                } catch (DocumentImportException e) {
                    // LineProcessor.processLine may throw only IOException, so the import error is
                    // wrapped and surfaces from Files.readLines.
                    throw new IOException(e);
                }
                // Returning true keeps Files.readLines reading to the end of the file.
                return true;
            }

            public List<SequenceAnnotation> getAnnotations() {
                return annotations;
            }

            @Override
            public List<SequenceAnnotation> getResult() {
                return getAnnotations();
            }
        }
    }
}

/*
 * Gathers the annotations built from parsed BED lines, either in an in-memory list or by writing
 * one line per record to a file and parsing that file again later. Callers pass each line's parser
 * to collect, then call getAnnotations to get the gathered list. With the file-backed variant,
 * close must flush the writer before getAnnotations reads the file back. On that read, each line
 * goes through BedDocumentImporter.LineParser and becomes a BedLine whose only filter name is the
 * collector's track name.
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.fileimportexport.annotationimporter.AnnotationTrack;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.utilities.TokenizedLine;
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

    /**
     * Returns everything gathered so far; the file variant can throw IOException because it reads
     * its file.
     */
    abstract List<SequenceAnnotation> getAnnotations() throws IOException;

    /**
     * Receives one parsed line; each accepted line is passed here once.
     */
    abstract void collect(BedLineParser parser) throws DocumentImportException, IOException;

    static class ListCollector extends AnnotationCollector {

        /**
         * getAnnotations returns this list itself, so later collect calls keep adding to a list
         * the caller already holds.
         */
        private final List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();

        @Override
        void collect(BedLineParser parser) throws DocumentImportException {
            // loadAnnotations hands the parser to its AnnotationBuilder, so one line can add zero,
            // one or several annotations.
            annotations.addAll(parser.loadAnnotations());
        }

        void addAnnotations(List<SequenceAnnotation> annotations) {
            this.annotations.addAll(annotations);
        }

        @Override
        List<SequenceAnnotation> getAnnotations() {
            return annotations;
        }

    }

    static class FileCollector extends AnnotationCollector {

        /**
         * Becomes the single filter name when the file is parsed again, so only lines with this
         * name, compared case-insensitively, are loaded.
         */
        private final String trackName;

        private final File file;

        private final BufferedWriter writer;

        FileCollector(String trackName, File file, BufferedWriter writer) throws IOException {
            this.trackName = trackName;
            this.file = file;
            this.writer = writer;
        }

        @Override
        void collect(BedLineParser parser) throws DocumentImportException, IOException {
            // Writes only the SNP id, one per line; BedLineParser.getSnpId throws
            // UnsupportedOperationException unless a subclass overrides it.
            writer.write(parser.getSnpId() + "\n");
        }


        /**
         * Call this before getAnnotations, or buffered lines may not yet be in the file when it is
         * read.
         */
        void close() throws IOException {
            writer.close();
        }

        @Override
        List<SequenceAnnotation> getAnnotations() throws IOException {

            // Reads with the platform default charset. Files.readLines gives every line to the
            // processor and returns its getResult.
            return Files.readLines(file, Charset.defaultCharset(), new AnnotationLineProcessor(trackName));
        }

        private static class AnnotationLineProcessor implements LineProcessor<List<SequenceAnnotation>> {

            private final List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();

            /**
             * One builder is shared by every BedLine this processor creates.
             */
            private final AnnotationBuilder builder = new MiscFeatureBuilder(null);

            /**
             * The importer's line parser calls handleTokens for each line, and the annotations go
             * into the enclosing processor's list.
             */
            private final BedDocumentImporter.LineParser parser = new BedDocumentImporter.LineParser() {

                @Override
                void handleTokens(BedLineParser line) throws DocumentImportException, IOException {
                    AnnotationLineProcessor.this.annotations.addAll(line.loadAnnotations());
                }
            };

            private final List<String> trackNames;

            AnnotationLineProcessor(String trackName) {
                this.trackNames = Collections.singletonList(trackName);
            }

            private final BedDocumentImporter.LineFactory factory = new BedDocumentImporter.LineFactory() {

                @Override
                public BedLineParser parseLine(TokenizedLine lineData) throws DocumentImportException {
                    // Every line shares the one builder and the singleton track list, so BedLine
                    // filtering drops lines with any other name.
                    return new BedLine(builder, lineData, trackNames);
                }

                @Override
                public AnnotationTrack createTrack(String name) {
                    // Replaying the file never needs a new track, so reaching this throws.
                    throw new UnsupportedOperationException();
                }
            };

            @Override
            public boolean processLine(String line) throws IOException {

                try {
                    parser.parse(line, factory);
                } catch (DocumentImportException e) {
                    // processLine may throw only IOException, so the import error is kept as the
                    // cause.
                    IOException ex = new IOException();
                    ex.initCause(e);
                    throw ex;
                }

                // Returning true tells Files.readLines to go on to the next line, so the whole
                // file is read.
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

/*
 * Collects the annotations produced from parsed BED records, either in memory or by writing each
 * record as one text line to a temporary file and parsing that file back on demand. Callers feed
 * records through addRecord and call getAnnotations once all records are in. ListSink builds
 * annotations as records arrive. FileSink defers that work, so a record's annotations are only
 * built when the file is reread line by line through the BED line parser.
 */
package com.nordedex.plugins.bedimporter;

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

public abstract class AnnotationSink {
    
    abstract List<SequenceAnnotation> getAnnotations() throws IOException;
    
    abstract void addRecord(BedRecord record) throws DocumentImportException, IOException;
    
    static class ListSink extends AnnotationSink {

        /**
         * getAnnotations returns this list itself, so callers see later additions and any change
         * they make lands here.
         */
        private final List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        
        @Override
        void addRecord(BedRecord record) throws DocumentImportException {
            annotations.addAll(record.getAnnotations());
        }
        
        /**
         * Lets an importer add annotations that were not built from a single BedRecord, such as
         * merged gene groups.
         */
        void addAll(List<SequenceAnnotation> toAdd) {
            this.annotations.addAll(toAdd);
        }


        @Override
        List<SequenceAnnotation> getAnnotations() {
            return annotations;
        }
    }
    
    static class FileSink extends AnnotationSink {

        private final String name;
        private final File file;
        /**
         * Several sinks can share this writer and file when a pool hands out the same slot again,
         * and this class never closes it.
         */
        private final BufferedWriter writer;

        FileSink(String name, File file, BufferedWriter writer) throws IOException {
            this.name = name;
            this.file = file;
            this.writer = writer;
        }

        @Override
        void addRecord(BedRecord record) throws DocumentImportException, IOException {
            // One line per record, so the file can be reparsed record by record.
            writer.write(record.toLine() + "\n");
        }

        @Override
        List<SequenceAnnotation> getAnnotations() throws IOException {
            // Rereads the whole file with the platform default charset and rebuilds annotations
            // from every line in it, whichever sink wrote that line.
            return Files.readLines(file, Charset.defaultCharset(), new ReadLinesProcessor(name));
        }

        private static class ReadLinesProcessor implements LineProcessor<List<SequenceAnnotation>> {

            private final List<SequenceAnnotation> annotations;
            /**
             * Built with a null file, so this importer never makes a temp-file pool and only
             * serves to turn records into annotations.
             */
            private final AbstractFeatureImporter importer = new BedFeatureImporter(null);
            private final List<String> names;

            ReadLinesProcessor(String name) {

                names = Collections.singletonList(name);
                annotations = new ArrayList<SequenceAnnotation>();
            }

            public boolean processLine(String line) throws IOException {
                try {
                    // parseLine hands each record to recordCollector, which appends its
                    // annotations; the exception is wrapped because processLine may only throw
                    // IOException.
                    recordCollector.parseLine(line, recordFactory);
                } catch (DocumentImportException e) {
                    IOException io = new IOException();
                    io.initCause(e);
                    throw io;
                }
                // Returning true keeps Files.readLines reading to the end of the file.
                return true;
            }

            public List<SequenceAnnotation> getResult() {
                return annotations;
            }

            /**
             * Create {@link BedRecord}s from each tokenized line of the file.
             */
            private final BedParser.BedImporterFactory recordFactory = new BedParser.BedImporterFactory() {
                public BedRecord createRecord(TokenizedLine p) throws DocumentImportException {
                    return new BedLineRecord(importer, p, names);
                }

                // This factory only builds records, so asking it for an importer is not supported.
                public com.nordedex.fileimportexport.annotationimporter.AnnotationImporter createImporter(String fileName) {
                    throw new UnsupportedOperationException();
                }
            };
            /**
             * Parses each line and collects the annotations of each resulting record.
             */
            private final BedParser.LineParser recordCollector = new BedParser.LineParser() {
                void parseTokens(BedRecord record) throws DocumentImportException, IOException {
                    annotations.addAll(record.getAnnotations());
                }
            };
        }
    }
}

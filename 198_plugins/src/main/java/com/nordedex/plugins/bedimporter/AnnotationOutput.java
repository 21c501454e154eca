/*
 * Two destinations for annotations built from imported lines. CollectingOutput keeps each accepted
 * line's annotation values in an in-memory list. FileOutput instead writes each line's raw text to
 * a file. When its annotations() is called, it reads the file back and parses every line again
 * into BedLines built with builder n and the output's name. A line that fails to parse during that
 * read-back surfaces as an IOException.
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.utilities.bG;
import com.google.common.io.Files;
import com.google.common.io.LineProcessor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AnnotationOutput {
    abstract List<SequenceAnnotation> annotations() throws IOException;
    abstract void accept(k line) throws DocumentImportException, IOException;

    static class CollectingOutput extends AnnotationOutput {
        private final List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();

        @Override
        void accept(k line) throws DocumentImportException {
            // Adds every value of line.a(), in that map's iteration order.
            annotations.addAll(line.a().values());
        }

        /**
         * Lets annotations made elsewhere join those gathered from lines; duplicates are kept.
         */
        void addAll(List<SequenceAnnotation> annotations) {
            this.annotations.addAll(annotations);
        }

        @Override
        List<SequenceAnnotation> annotations() {
            // Returns the live list, so later accept or addAll calls show up in it.
            return annotations;
        }
    }

    static class FileOutput extends AnnotationOutput {
        private final String name;
        private final File file;
        private final BufferedWriter writer;

        FileOutput(String name, File file, BufferedWriter writer) {
            this.name = name;
            this.file = file;
            this.writer = writer;
        }

        @Override
        void accept(k line) throws DocumentImportException, IOException {
            // Writes the text from line.c() as one line of the file; for a BedLine that is the raw
            // text it was read from. Text still held by the BufferedWriter is not yet in the file,
            // so the writer must be flushed or closed before annotations() reads it back.
            writer.write(line.c() + "\n");
        }

        @Override
        List<SequenceAnnotation> annotations() throws IOException {
            // Reads the whole file with the platform default charset. A fresh FileLineProcessor is
            // built on each call, so repeated calls do not pile up results.
            return Files.readLines(file, Charset.defaultCharset(), new FileLineProcessor(name));
        }


        private static class FileLineProcessor implements LineProcessor<List<SequenceAnnotation>> {
            private final List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
            private final List<String> names;
            private final AnnotationBuilder builder;
            private final q.c collector;
            private final q.a factory;

            FileLineProcessor(String name) {
                this.builder = new n(null);
                // The collector adds to this processor's own list, which is the list getResult
                // returns.
                this.collector = new q.c() {
                    @Override
                    void a(k line) throws DocumentImportException, IOException {
                        annotations.addAll(line.a().values());
                    }
                };
                this.names = Collections.singletonList(name);
                // Each token line becomes a BedLine tagged with the single output name. The String
                // variant throws UnsupportedOperationException if it is called.
                this.factory = new q.a() {
                    @Override
                    public k a(bG line) throws DocumentImportException {
                        return new BedLine(builder, line, names);
                    }

                    @Override
                    public i a(String rawLine) {
                        throw new UnsupportedOperationException();
                    }
                };
            }

            @Override
            public boolean processLine(String rawLine) throws IOException {
                try {
                    collector.a(rawLine, factory);
                    return true;
                } catch (DocumentImportException e) {
                    // LineProcessor.processLine may only throw IOException, so import errors are
                    // wrapped in one, which stops Files.readLines at the first bad line.
                    throw new IOException(e);
                }
            }

            public List<SequenceAnnotation> annotations() {
                return annotations;
            }

            @Override
            public List<SequenceAnnotation> getResult() {
                return annotations();
            }
        }
    }
}

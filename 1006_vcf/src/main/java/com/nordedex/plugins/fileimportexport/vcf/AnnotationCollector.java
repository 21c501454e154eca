/*
 * Collates parsed VCF annotations into groups keyed by name, with one collector per group.
 * CollectorFactory.create sums the input file sizes and picks one of two kinds of collector. The
 * memory kind parses each line as it arrives. The temporary-file kind writes only the raw line and
 * parses the whole file when getAnnotations is called. Callers pass every line through addLine and
 * read the grouped result afterwards; the temporary-file factory's finish hands off to its pool's
 * closeAll.
 */
package com.nordedex.plugins.fileimportexport.vcf;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.io.Files;
import com.google.common.io.LineProcessor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

import unnamed.TempFilePool;

/**
 * Helper class for collating annotations.
 */
abstract class AnnotationCollector {

    /**
     * Call {@link #addLine} for each line then call {@link #getAnnotations()}
     */
    public abstract void addLine(VcfLine line) throws IOException;

    /**
     * Returns a {@link com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation}s grouped by name
     */
    public abstract ListMultimap<String, SequenceAnnotation> getAnnotations() throws IOException;


    abstract static class CollectorFactory {
        abstract AnnotationCollector createCollector(String name) throws IOException;

        /**
         * Worked example: inputs of 60,000,000 and 50,000,000 bytes total 110,000,000, which is
         * not below the limit, so temporary files are used; an empty list totals 0 and stays in
         * memory.
         */
        static CollectorFactory create(List<File> files) {
            return isSmallInput(files) ? new MemoryFactory() : new TempFileFactory();
        }

        private static boolean isSmallInput(List<File> files) {
            return totalSize(files) < 100000000L;
        }

        private static long totalSize(List<File> files) {
            long total = 0;
            for (File file : files) {
                // File.length gives the size in bytes, or 0 for a file that does not exist, so
                // such a file adds nothing to the total.
                total += file.length();
            }
            return total;
        }

        public abstract void finish() throws IOException;

        private static class MemoryFactory extends CollectorFactory {
            @Override
            AnnotationCollector createCollector(String name) {
                // A new collector on each call, so asking twice for the same name gives two
                // separate collectors.
                return new MemoryCollector();
            }

            @Override
            public void finish() {
            }
        }

        static class TempFileFactory extends CollectorFactory {
            /**
             * The pool passes each key with a file and a writer; the collector writes lines to
             * that writer and later reads them back from that file.
             */
            final TempFilePool<AnnotationCollector> pool = new TempFilePool<AnnotationCollector>() {
                @Override
                public AnnotationCollector create(String key, File file, BufferedWriter writer) throws IOException {
                    return new FileCollector(file, writer);
                }
            };

            @Override
            AnnotationCollector createCollector(String name) throws IOException {
                return pool.get(name);
            }

            @Override
            public void finish() throws IOException {
                pool.closeAll();
            }
        }
    }

    /**
     * Returns the text before the first tab, for example "chr1" from "chr1\t100\t...", and rejects
     * a line that has no tab at all.
     */
    static String firstColumn(String line) throws DocumentImportException {
        int indexOfTab = line.indexOf("\t");
        if(indexOfTab == -1) {
            throw new DocumentImportException("Line is not tab-separated");
        }
        return line.substring(0, indexOfTab);
    }

    private static class FileCollector extends AnnotationCollector {
        /**
         * Taken from the first line added and reused for every stored line, because the file keeps
         * only raw text.
         */
        private VcfRecordParser lineParser;
        private final File file;
        private final BufferedWriter writer;

        public FileCollector(File file, BufferedWriter writer) {
            this.file = file;
            this.writer = writer;
        }

        @Override
        public void addLine(VcfLine line) throws IOException {
            if(lineParser == null) {
                lineParser = line.getParser();
            }
            // Parsing waits until getAnnotations. The writer buffers, so text that has not been
            // flushed or closed is not yet in the file when it is read back.
            writer.write(line.getLine() + "\n");
        }

        @Override
        public ListMultimap<String, SequenceAnnotation> getAnnotations() throws IOException {
            final ListMultimap<String, SequenceAnnotation> multimap = ArrayListMultimap.create();
            // Reads the file with the platform default charset and merges each line's groups into
            // one multimap. processLine may only throw IOException, so a parse failure is wrapped
            // in one and ends the read.
            return Files.readLines(file, Charset.defaultCharset(), new LineProcessor<ListMultimap<String, SequenceAnnotation>>() {
                public boolean processLine(String line) throws IOException {
                    try {
                        multimap.putAll(lineParser.parseLine(line));
                    } catch (DocumentImportException e) {
                        throw new IOException(e.getMessage(), e);
                    }
                    return true;
                }

                public ListMultimap<String, SequenceAnnotation> getMultimap() {
                    return multimap;
                }

                @Override
                public ListMultimap<String, SequenceAnnotation> getResult() {
                    return getMultimap();
                }
            });

        }
    }

    static class MemoryCollector extends AnnotationCollector {
        private final ListMultimap<String, SequenceAnnotation> annotations = ArrayListMultimap.create();

        @Override
        public ListMultimap<String, SequenceAnnotation> getAnnotations() {
            return annotations;
        }

        @Override
        public void addLine(VcfLine line) throws IOException {
            // Parses at once, so a bad line fails here rather than when the annotations are read.
            annotations.putAll(line.parseAnnotations());
        }
    }
}

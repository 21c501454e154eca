/*
 * Collects parsed VCF records and later returns their annotations for a sequence document, either
 * from memory or from a file. SinkFactory.create picks the storage mode once, from the combined
 * size of the input files, and every source that sourceFor hands out uses that mode. Records go in
 * through addRecord and come out through getAnnotations. The file-backed source writes raw lines
 * through a BufferedWriter, so those lines must be flushed to the file before it is read back and
 * reparsed.
 */
package com.nordedex.plugins.fileimportexport.vcf;

import com.nordedex.fileimportexport.annotationimporter.core.FileBackedFactory;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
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

abstract class VcfAnnotationSource {

    // Total size in bytes of the input files below which annotations are kept in memory.
    static int maxInMemoryBytes = 100000000;

    abstract static class SinkFactory {
        /**
         * An empty list sums to 0, so it always gets the in-memory factory.
         */
        static SinkFactory create(List<File> files)  {
            return fitsInMemory(files) ? new MemorySinkFactory() : new FileSinkFactory();
        }

        abstract VcfAnnotationSource sourceFor(String key) throws IOException;

        public abstract void flush() throws IOException;

        private static boolean fitsInMemory(List<File> files)  {
            return totalLength(files) < maxInMemoryBytes;
        }

        private static long totalLength(List<File> files)  {
            long accum = 0;
            for (File f : files) {
                accum += f.length();
            }
            return accum;
        }

        private static class MemorySinkFactory extends SinkFactory {
            @Override
            VcfAnnotationSource sourceFor(String key) {
                // Ignores the key and returns a new, empty source on each call, so each key's
                // records stay in their own map.
                return new MemoryAnnotationSource();
            }

            public void flush() {
            }
        }

        static class FileSinkFactory extends SinkFactory{
            /**
             * The key passed to create is unused; only the file and its writer are kept.
             */
            final FileBackedFactory<VcfAnnotationSource> writerFactory = new FileBackedFactory<VcfAnnotationSource>(){
                @Override
                public VcfAnnotationSource create(String key, File file, BufferedWriter writer) throws IOException {
                    return new FileAnnotationSource(file, writer);
                }
            };

            @Override
            VcfAnnotationSource sourceFor(String key) throws IOException {
                return writerFactory.get(key);
            }

            public void flush() throws IOException {
                writerFactory.flush();
            }

        }
    }

    /**
     * Supports the caller querying annotations by document name.
     */
    public abstract ListMultimap<String, SequenceAnnotation> getAnnotations(SequenceDocument name) throws IOException;

    public abstract void addRecord(VcfRecord rec) throws IOException;


    /**
     * Returns the text before the first tab: "chr1\t100\t.\tA\tG" gives "chr1". A line with no tab
     * throws, and a line that starts with a tab gives an empty key.
     */
    static String getLineKey(String line) throws DocumentImportException {
        int ix= line.indexOf("\t");
        if (ix== -1) {
            throw new DocumentImportException("Line is not tab-separated");
        } else {
            return line.substring(0, ix);
        }
    }



    static class MemoryAnnotationSource extends VcfAnnotationSource {
        private final ListMultimap<String,SequenceAnnotation> annotations = ArrayListMultimap.create();

        @Override
        public ListMultimap<String, SequenceAnnotation> getAnnotations(SequenceDocument name) {
            // Returns the source's own map, unfiltered by document, so it includes every record
            // added to this source.
            return annotations;
        }

        @Override
        public void addRecord(VcfRecord rec) throws IOException {
            annotations.putAll(rec.getAnnotations());
        }
    }


    private static class FileAnnotationSource extends VcfAnnotationSource{
        private final File file;
        private final BufferedWriter writer;
        private VcfParser parser;

        public FileAnnotationSource(File file, BufferedWriter writer) {
            this.file = file;

            this.writer = writer;
        }

        @Override
        public void addRecord(VcfRecord rec) throws IOException{
            // Keeps the first record's parser, which getAnnotations later uses to reparse the
            // stored lines.
            if (parser == null) {
                parser = rec.getParser();
            }
            // Stores only the raw line with a newline appended; the record's parsed annotations
            // are dropped and rebuilt on read.
            writer.write(rec.getLine() + "\n");
        }

        @Override
        public  ListMultimap<String,SequenceAnnotation> getAnnotations(final SequenceDocument seqDoc) throws IOException {
            final ListMultimap<String,SequenceAnnotation> results = ArrayListMultimap.create();

            final String name = seqDoc.getName();
            // Scans the whole file on every call and keeps only lines whose key equals the
            // document name.
            return Files.readLines(file, Charset.defaultCharset(), new LineProcessor<ListMultimap<String,SequenceAnnotation>>(){
                public boolean processLine(String line) throws IOException {
                    try {
                        if (name.equals(getLineKey(line))) {
                            results.putAll(parser.parseLine(line));
                        }

                    } catch (DocumentImportException e) {
                        // processLine may only throw IOException, so key and parse errors are
                        // wrapped, keeping their message.
                        throw new IOException(e.getMessage(), e);
                    }
                    return true;
                }

                public ListMultimap<String, SequenceAnnotation> getAnnotations() {
                    return results;
                }

                public ListMultimap<String, SequenceAnnotation> getResult() {
                    return getAnnotations();
                }
            });

        }
    }


}

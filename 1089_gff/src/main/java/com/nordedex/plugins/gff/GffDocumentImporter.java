/*
 * Reads GFF and GTF feature files into annotations through the shared annotation importer
 * framework. That framework calls createImporter and createContext, then routes parsed feature
 * lines to collectors obtained from the context's factory. In most cases each collector keeps its
 * parsed records in a list. When exactly one input file is larger than 10,000,000 bytes,
 * collectors instead append raw lines to temporary files and re-parse them only while their
 * records are iterated. Iterators wrap checked parse or I/O failures in IterationException.
 */
package com.nordedex.plugins.gff;

import com.nordedex.fileimportexport.annotationimporter.AnnotationImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.google.common.collect.AbstractIterator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * GffDocumentImporter imports GFF/GTF annotation files. Feature lines are kept in memory,
 * or for a single large file spread over temporary files.
 */
public class GffDocumentImporter extends AnnotationImporter<ImportContext> {

    public GffDocumentImporter() {
        super("GFF", null);
    }

    public String[] getPermissibleExtensions() {
        return new String[] { ".gff", ".gff3", ".gtf" };
    }

    public String getFileTypeDescription() {
        return "GFF/GTF annotations";
    }

    public String getUniqueId() {
        return "gff";
    }

    /**
     * We accept the file if the content looks like a GFF file. It's pretty
     * easy to get a false positive. For example a tab-delimited file with at 
     * least eight columns and a few rows.
     * @param file The file to be imported
     * @param firstBlock The text at the start of the file
     * @return Whether this file is Importable
     */
    public AutoDetectStatus tentativeAutoDetect(File file, String firstBlock) {
        // A version header is conclusive. Without it, the first line the default parser accepts
        // gives only MAYBE, and a block with no parsable line is rejected.
        if(firstBlock.startsWith("##gff-version")) {
            return AutoDetectStatus.ACCEPT_FILE;
        }else {
            for(String line : firstBlock.split("\n")) {
                try {
                    new FeatureLineParser.DefaultLineParser().parseLine(line);
                    return AutoDetectStatus.MAYBE;
                } catch (DocumentImportException e) {
                    //ignore
                }
            }
        }
        return AutoDetectStatus.REJECT_FILE;
    }

    @Override
    protected GffImporter createImporter(Options options) {
        return new GffImporter();
    }

    @Override
    protected ImportContext createContext(Options options, List<File> files) {
        // The input file list only decides between in-memory and temporary-file collection; the
        // factory does not keep the list.
        return new ImportContext(new TempFileCollectorFactory(files));
    }

    private static class TempFileCollectorFactory implements FeatureCollector.CollectorFactory {

        /**
         * Temporary files and their open writers, kept at matching indexes. Both are null when
         * records stay in memory, and nextCollector uses that to choose the collector type.
         */
        final List<File> files;
        final List<FileWriter> writers;

        final static int MAX_FILES = 200;
        int nextWriterIndex = 0;

        TempFileCollectorFactory(List<File> files) {
            boolean isLarge = isLargeSingleFile(files);
            this.files = isLarge ? new ArrayList<File>() : null;
            this.writers = isLarge ? new ArrayList<FileWriter>() : null;
        }

        @Override
        public FeatureCollector nextCollector(String id) throws IOException {
            if(files == null) {
                return new MemoryCollector();
            }
            // Each new id gets a fresh temporary file until 200 exist. After that nextWriterIndex
            // cycles, so the 201st id reuses file 0, the 202nd reuses file 1, and so on. Sharing
            // works because each FileCollector reads back only the lines that start with its own
            // id and a tab.
            if(files.size() < MAX_FILES) {
                File file = FileUtilities.createTempFile("gff", ".gff", true);
                files.add(file);
                writers.add(new FileWriter(file));
            }
            FileCollector fc = new FileCollector(id, files.get(nextWriterIndex), writers.get(nextWriterIndex));
            nextWriterIndex++;
            if(nextWriterIndex >= MAX_FILES) {
                nextWriterIndex = 0;
            }
            return fc;
        }
        
        private static boolean isLargeSingleFile(List<File> files) {
            return files.size() == 1 && files.get(0).length() > 10000000;
        }

        /**
         * Writers are closed only here, and FileWriter buffers its output. This must therefore run
         * after all lines are added and before recordIterator reads the temporary files back.
         */
        @Override
        public void closeWriters() throws IOException {
            if(this.writers != null) {
                for(FileWriter fw : writers) {
                    fw.close();
                }
            }
        }
    }

    private static abstract class RecordIterator<T> extends AbstractIterator<T> implements FeatureCollector.AnnotationIterator<T> {
    }
    
    public static class MemoryCollector extends FeatureCollector {

        private final List<FeatureRecord> records = new ArrayList<FeatureRecord>();
        @Override
        public void addFeatures(GffDocumentContext.ParsedLine line) throws DocumentImportException, IOException {
            // Every parsed feature of the line is appended to this collector's single list.
            records.addAll(line.features().values());
        }

        public void removeRecord(FeatureRecord record) {
            records.remove(record);
        }
        
        @Override
        public FeatureCollector.AnnotationIterator<FeatureRecord> recordIterator() {
            final Iterator<FeatureRecord> iterator = records.iterator();
            return new RecordIterator<FeatureRecord>() {
                
                // An in-memory list holds nothing open, so closing does nothing.
                @Override
                public void close() throws IOException {
                    
                }

                protected FeatureRecord nextRecord() {
                    return iterator.hasNext() ? iterator.next() : endOfData();
                }

                protected FeatureRecord computeNext() {
                    return nextRecord();
                }
            };
        }
    }

    static class IterationException extends RuntimeException {
        IterationException(Exception ex) {
            // computeNext cannot throw checked exceptions, so I/O and parse failures leave the
            // iterator in this unchecked wrapper, with the original exception as its cause.
            initCause(ex);
        }
    }
    private static class FileCollector extends FeatureCollector {

        private final String featurePrefix;
        private final File file;
        private final FileWriter writer;
        private FeatureLineParser lastFormat;

        FileCollector(String featurePrefix, File file, FileWriter writer) {
            this.featurePrefix = featurePrefix;
            this.file = file;
            this.writer = writer;
        }


        @Override
        public void addFeatures(GffDocumentContext.ParsedLine line) throws DocumentImportException, IOException {
            // Lines are stored as text and later re-parsed with one parser. All lines given to a
            // collector must therefore come from the same parser, and a mismatch aborts the
            // import.
            if(this.lastFormat != null && this.lastFormat != line.parser) {
                throw new DocumentImportException("Cannot import file; Feature lines show inconsistent formatting");
            }
            lastFormat = line.parser;
            writer.write(line.line+"\n");
        }

        @Override
        public FeatureCollector.AnnotationIterator<FeatureRecord> recordIterator() throws IOException {
            // Each call opens a new reader on the whole temporary file, and the caller must call
            // close on the iterator to release it.
            final FileReader reader = new FileReader(file);
            final BufferedReader lines = new BufferedReader(reader);
            return new RecordIterator<FeatureRecord>() {
                
                @Override
                public void close() throws IOException {
                    reader.close();
                }

                protected FeatureRecord nextRecord() {
                    try {
                        while(true) {
                            String line = lines.readLine();
                            if(line == null) {
                                return endOfData();
                            } else if(line.startsWith(featurePrefix+"\t")) {
                                FeatureRecord parsed = lastFormat.parse(line);
                                if(parsed != null) {
                                    return parsed;
                                }
                            }
                        }
                    } catch (IOException ex) {
                        throw new IterationException(ex);
                    } catch (DocumentImportException ex) {
                        throw new IterationException(ex);
                    }
                }

                protected FeatureRecord computeNext() {
                    return nextRecord();
                }

            };
        }
    }

}

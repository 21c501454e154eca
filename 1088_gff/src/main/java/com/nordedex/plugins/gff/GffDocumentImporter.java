/*
 * Imports GFF and GTF files through the shared annotation importer. Parsed features are stored per
 * sequence in a FeatureSet obtained from a sink. A single file over 10,000,000 bytes is stored in
 * temporary files, one feature line per write, and each set re-reads its own file filtered by
 * sequence id. Any other input keeps its features in memory. Reading back a file-backed set uses
 * the same line parser that the set saw during parsing.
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
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class GffDocumentImporter extends AnnotationImporter<GffMultiFileImporter> {
    public GffDocumentImporter() {
        super("GFF", null);
    }

    @Override
    public String[] getPermissibleExtensions() {
        return new String[]{".gff", ".gff3", ".gtf"};
    }

    @Override
    public String getFileTypeDescription() {
        return "GFF/GTF annotations";
    }

    @Override
    public String getUniqueId() {
        return "gff";
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String initialContents) {
        // A version header accepts the file outright; otherwise the first line that tokenizes as a
        // tab-separated feature makes it a possible match. A file with no such line is rejected.
        if(initialContents.startsWith("##gff-version")) {
            return AutoDetectStatus.ACCEPT_FILE;
        }
        String[] lines = initialContents.split("\n");
        for(String line : lines) {
            try {
                AtomicBoolean warned = new AtomicBoolean(true);
                new FeatureLineParser.TabLineParser(warned).tokenize(line);
                return AutoDetectStatus.MAYBE;
            } catch (DocumentImportException e) {
                //continue onto the next line
            }
        }
        return AutoDetectStatus.REJECT_FILE;
    }

    @Override
    protected SingleGffFileImporter createSingleFileImporter(Options options) {
        return new SingleGffFileImporter();
    }

    @Override
    protected GffMultiFileImporter createMultiFileImporter(Options options, List<File> files) {
        return new GffMultiFileImporter(new TempFileSink(files));
    }

    private static class TempFileSink implements FeatureSet.FeatureSink {
        final List<File> files;
        final List<FileWriter> writers;
        static final int MAX_FILES = 200;
        int nextWriterIndex = 0;

        TempFileSink(List<File> files) {
            // Temporary files are used only for exactly one input file over 10,000,000 bytes.
            // Otherwise files and writers stay null, and open hands out in-memory sets.
            boolean deferSorting = isLargeSingleFile(files);
            this.files = deferSorting ? new ArrayList<File>() : null;
            this.writers = deferSorting ? new ArrayList<FileWriter>() : null;
        }

        @Override
        public FeatureSet open(String sequenceId) throws IOException {
            if(files == null) {
                return new InMemoryFeatureSet();
            }
            // At most 200 temporary files are created. Later sequences reuse them in rotation, so
            // the 201st sequence writes into the first file alongside the first sequence. This
            // works because openFeatures keeps only lines starting with its own sequence id.
            if(files.size() < MAX_FILES) {
                File file = FileUtilities.createTempFile("gff", ".gff", true);
                files.add(file);
                writers.add(new FileWriter(file));
            }
            FileBackedFeatureSet fileBackedFeatureSet = new FileBackedFeatureSet(sequenceId, files.get(nextWriterIndex), writers.get(nextWriterIndex));
            nextWriterIndex++;
            if(nextWriterIndex >= MAX_FILES) {
                nextWriterIndex = 0;
            }
            return fileBackedFeatureSet;
        }

        private static boolean isLargeSingleFile(List<File> files) {
            return files.size() == 1 && files.get(0).length() > 10000000;
        }

        @Override
        public void close() throws IOException {
            if(writers != null) {
                for(FileWriter w : writers) {
                    w.close();
                }
            }
        }
    }

    private abstract static class FeatureIteratorBase<T> extends AbstractIterator<T> implements FeatureSet.FeatureIterator<T> {

    }

    /**
     * Keeps every feature returned by each lookup in one list; openFeatures iterates that live
     * list.
     */
    public static class InMemoryFeatureSet extends FeatureSet {
        private final List<GFFFeature> list = new ArrayList<GFFFeature>();

        @Override
        public void parse(RegionAnnotationImporter.FeatureLookup featureLookup) throws DocumentImportException, IOException {
            final Map<?, GFFFeature> features = featureLookup.findFeatures();
            Collection<GFFFeature> values = features.values();
            list.addAll(values);
        }

        /**
         * Must not be called while an iterator from openFeatures is in use, since the ArrayList
         * iterator fails fast on modification.
         */
        public void removeFeature(GFFFeature feature) {
            list.remove(feature);
        }

        @Override
        public FeatureSet.FeatureIterator<GFFFeature> openFeatures() {
            final Iterator<GFFFeature> iterator = list.iterator();
            return new FeatureIteratorBase<GFFFeature>() {

                @Override
                public void close() throws IOException {}

                @Override
                protected GFFFeature computeNext() {
                    return nextFeature();
                }

                private GFFFeature nextFeature() {
                    return iterator.hasNext() ? iterator.next() : endOfData();
                }
            };
        }
    }

    /**
     * Carries checked exceptions out of computeNext, which cannot declare them.
     */
    static class IterationException extends RuntimeException {
        IterationException(Exception e) {
            initCause(e);
        }
    }

    private static class FileBackedFeatureSet extends FeatureSet {
        private final String sequenceId;
        private final File file;
        private final FileWriter writer;
        private FeatureLineParser ff;

        FileBackedFeatureSet(String sequenceId, File f, FileWriter writer) {
            this.sequenceId = sequenceId;
            this.file = f;
            this.writer = writer;
        }

        @Override
        public void parse(RegionAnnotationImporter.FeatureLookup featureLookup) throws DocumentImportException, IOException {
            // Every line of this set is later re-parsed with one parser, so a lookup from a
            // different parser instance is rejected.
            if (ff != null && ff != featureLookup.importer) {
                throw new DocumentImportException("Cannot import file; Feature lines show inconsistent formatting");
            }
            ff = featureLookup.importer;
            writer.write(featureLookup.featureId + "\n");
        }

        @Override
        public FeatureSet.FeatureIterator<GFFFeature> openFeatures() throws IOException {
            final FileReader fileReader = new FileReader(file);
            final BufferedReader reader = new BufferedReader(fileReader);

            return new FeatureIteratorBase<GFFFeature>() {

                @Override
                public void close() throws IOException {
                    fileReader.close();
                }

                @Override
                protected GFFFeature computeNext() {
                    return nextFeature();
                }

                private GFFFeature nextFeature() {
                    try {
                        while (true) {
                            String line = reader.readLine();
                            if (line == null) {
                                return endOfData();
                            }
                            // The trailing tab makes the match exact, so id "chr1" accepts
                            // "chr1\t..." but skips "chr10\t...".
                            if (!line.startsWith(sequenceId + "\t")) {
                                continue;
                            }
                            GFFFeature nextFeature = ff.parseLine(line);
                            // Lines the parser returns null for are skipped, and reading
                            // continues.
                            if(nextFeature != null) {
                                return nextFeature;
                            }
                        }
                    } catch (IOException e) {
                        throw new IterationException(e);
                    } catch (DocumentImportException e) {
                        throw new IterationException(e);
                    }
                }
            };
        }
    }
}

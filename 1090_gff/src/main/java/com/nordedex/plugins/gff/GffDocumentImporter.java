/*
 * Imports nucleotide annotation files with the .gff, .gff3 or .gtf extension. Auto-detection
 * accepts a file that starts with a GFF version header and calls it a candidate if any sampled
 * line splits into feature columns. Import goes through the annotation-importer base class, which
 * asks for a plain reader or a sink reader. For the sink reader, a factory gives each sequence a
 * FeatureSink that collects its feature lines until they are iterated. A single input over
 * 10,000,000 bytes sends lines to up to 200 shared temporary files, re-read and parsed on
 * iteration; otherwise MemorySink keeps parsed features in a list. FileWriter buffers output, so
 * written lines are only sure to be on disk after the factory's close has run.
 */
package com.nordedex.plugins.gff;

import com.nordedex.fileimportexport.annotationimporter.AnnotationImporter;
import com.nordedex.fileimportexport.annotationimporter.AnnotationReader;
import com.nordedex.fileimportexport.annotationimporter.FileListAnnotationReader;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Imports Sanger GFF annotation files.
 */
public class GffDocumentImporter extends AnnotationImporter {

    public GffDocumentImporter() {
        super("GFF", SequenceDocument.Alphabet.NUCLEOTIDE);
    }

    public String[] getPermissibleExtensions() {
        return new String[] { ".gff", ".gff3", ".gtf" };
    }

    public String getFileTypeDescription() {
        return "Sanger GFF files";
    }

    public String getUniqueId() {
        return "gff";
    }

    /**
     * Three outcomes: the header gives ACCEPT_FILE, any line with 8 or 9 tab-separated columns
     * gives MAYBE, and anything else gives REJECT_FILE. For example,
     * "chr1\tsrc\tgene\t1\t10\t.\t+\t.\tID=a" splits into 9 columns and yields MAYBE.
     */
    public AutoDetectStatus tentativeAutoDetect(File file, String firstFewKilobytes) {

        // file should start with "##gff-version"
        if (firstFewKilobytes.startsWith("##gff-version")) {
            return AutoDetectStatus.ACCEPT_FILE;
        }

        // OR contain tab delimited lines already
        for (String line : firstFewKilobytes.split("\n")) {

            try {
                // Only the column count is checked here; the numeric and strand columns are not
                // parsed, so a line with 8 tabbed words of any content is enough.
                new GffLineParser.TabSplitParser().splitLine(line);
                // a line that splits into feature columns makes the file a candidate
                return AutoDetectStatus.MAYBE;
            } catch (DocumentImportException ex) {
                // ignore and keep looking
            }
        }

        return AutoDetectStatus.REJECT_FILE;
    }

    @Override
    protected AnnotationReader createReader() {
        return new DefaultAnnotationReader();
    }

    @Override
    protected FileListAnnotationReader createSinkReader(List<File> files) {
        return new SinkAnnotationReader(new TempFileSinkFactory(files));
    }

    /**
     * Creates a sink for each sequence.  When a single large file is imported, feature lines are written to up to
     * 200 temporary files (assigned in a round-robin fashion) and reparsed when they are iterated, instead of being
     * kept in memory.  Otherwise the features are kept in memory.
     */
    private static class TempFileSinkFactory implements FeatureSink.SinkFactory {
        /**
         * files and writers are parallel lists: writers.get(i) writes files.get(i). Both are null
         * in memory mode, and that null is what createSink and close test.
         */
        final List<File> files;
        final List<FileWriter> writers;
        /**
         * Slot for the next sink; it cycles through 0..199.
         */
        int nextSlot = 0;

        TempFileSinkFactory(List<File> files) {
            boolean singleIsBigEnough = isLargeSingleFile(files);
            this.files = singleIsBigEnough ? new ArrayList<File>() : null;
            this.writers = singleIsBigEnough ? new ArrayList<FileWriter>() : null;
        }

        /**
         * In file mode, until 200 files exist nextSlot always equals files.size() - 1 after the
         * add, so files.get(nextSlot) is the file just created. Trace: call 1 creates file 0 and
         * uses slot 0; call 200 creates file 199 and resets nextSlot to 0; call 201 creates
         * nothing and reuses file 0, which sequence 1 also writes to.
         */
        public FeatureSink createSink(String seqName) throws IOException {
            if (files == null) {
                return new MemorySink();
            } else {
                if (files.size() < 200) {
                    File file = FileUtilities.createTempFile("gff", ".gff", true);
                    files.add(file);
                    writers.add(new FileWriter(file));
                }
                FileSink sink = new FileSink(
                        seqName,
                        files.get(nextSlot),
                        writers.get(nextSlot));
                nextSlot++;
                if (nextSlot >= 200) {
                    // loop back and re-use the old files
                    nextSlot = 0;
                }
                return sink;
            }
        }

        /**
         * True only for exactly one input file longer than 10,000,000 bytes. File.length() gives 0
         * for a file that does not exist, so such an input falls back to memory mode.
         */
        private static boolean isLargeSingleFile(List<File> files) {
            boolean singleIsBigEnough;
            singleIsBigEnough = files.size() == 1
                    && files.get(0).length() > 10000000;
            return singleIsBigEnough;
        }

        /**
         * Writers are shared by many sinks, so they are closed here rather than by each sink;
         * closing also flushes buffered lines so FileSink iterators can read them. Does nothing in
         * memory mode.
         */
        public void close() throws IOException {
            if (writers != null) {
                for (FileWriter writer : writers) {
                    writer.close();
                }
            }
        }
    }


    /**
     * temporary container for line-by-line parsed GFF features.  Simply stores parsed lines in a list.
     */
    public static class MemorySink implements FeatureSink {
        private List<GffFeature> features = new ArrayList<GffFeature>();
        public void addLine(GffLineParser parser, String line)
                throws DocumentImportException, IOException
        {
            // The line is parsed at once, so a malformed line fails here; FileSink instead stores
            // raw text and only parses during iteration.
            features.add(parser.parseLine(line));
        }

        /**
         * List.remove uses equals, and GffFeature does not override it, so this removes the first
         * entry that is this same object.
         */
        public void removeFeature(GffFeature feature) {
            features.remove(feature);
        }

        /**
         * Walks the list in insertion order; close has nothing to release because no stream is
         * open.
         */
        public FeatureIterator<GffFeature> iterator() {
            final Iterator<GffFeature> featureIterator = features.iterator();
            return new FeatureIterator<GffFeature>(){
                    @Override
                    protected GffFeature computeNext() {
                        return featureIterator.hasNext()
                                ? featureIterator.next()
                                : endOfData();
                    }

                    public void close() throws IOException {}
                };
        }
    }

    /**
     * computeNext cannot throw checked exceptions, so IOException and DocumentImportException from
     * re-parsing are wrapped in this unchecked type, with the original kept as the cause.
     */
    static class IterationException
            extends RuntimeException
    {
        IterationException(Exception e) {
            initCause(e);
        }
    }

    /**
     * Contains parsed, but not-yet-imported features.  The features are identified as belonging to a particular
     * sequence by a prefix on each line.
     */
    private static class FileSink implements FeatureSink {
        /**
         * The sequence name; it marks this sink's lines inside a file that other sinks may share.
         */
        private String prefix;
        private File file;
        private FileWriter writer;
        /**
         * The parser of the first added line; every later line must use the same instance, and
         * iteration re-parses with it.
         */
        private GffLineParser lastParser;

        FileSink(String prefix, File file, FileWriter writer) throws IOException {
            this.prefix = prefix;
            this.file = file;
            this.writer = writer;
        }

        public void addLine(GffLineParser parser, String line)
                throws DocumentImportException, IOException
        {
            // The first call sets lastParser; any later call with a different parser instance is
            // rejected.
            if (lastParser != null && lastParser != parser) {
                // if the different lines have inconsistent whitespace (or lack thereof) then the imported file is invalid
                throw new DocumentImportException("Cannot import file; Feature lines show inconsistent formatting");
            }
            lastParser = parser;
            writer.write(line + "\n");
        }

        public FeatureIterator<GffFeature> iterator() throws IOException {
            // Each iterator opens its own reader at the start of the file, so the caller must
            // close it to release the file handle.
            final FileReader reader = new FileReader(file);
            final BufferedReader lines = new BufferedReader(reader);
            return new FeatureIterator<GffFeature>(){
                public void close() throws IOException {
                    reader.close();
                }

                @Override
                protected GffFeature computeNext() {
                    try {
                        while (true) {
                            String line = lines.readLine();
                            if (line == null) {
                                return endOfData();
                            }
                            // The trailing tab keeps sequences apart in a shared file: prefix
                            // "chr1" matches "chr1\t..." but not "chr10\t...".
                            if (line.startsWith(prefix + "\t")) {
                                return lastParser.parseLine(line);
                            }
                        }
                    } catch (IOException e) {
                        throw new IterationException(e);
                    } catch (DocumentImportException ex) {
                        throw new IterationException(ex);
                    }
                }
            };
        }
    }

}

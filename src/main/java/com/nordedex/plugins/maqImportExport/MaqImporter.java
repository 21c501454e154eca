/*
 * Imports Maq mapview text output as contig alignment documents, one for each run of consecutive
 * lines that share a reference name. Each line is parsed into a MaqRecord. Mapped records go into
 * an ExternalSort ordered by position, and the contig bounds, read names and insert sizes are
 * gathered as the records arrive. When the reference name changes or the file ends, createContig
 * makes two passes over the same sorted records. The first pass records insertions in a
 * ContigBuilder, and the second aligns each read against those insertions and pairs mates. The
 * reference for each group is loaded from a file next to the input file, or picked by the user in
 * a file chooser.
 */
package com.nordedex.plugins.maqImportExport;

import com.nordedex.fileimportexport.LineReader;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ExternalSort;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.importers.QualityConverter;
import com.nordedex.importers.QualityGraphFactory;
import com.nordedex.utilities.FileChooserUtilities;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.SubRangeProgressListener;
import com.nordedex.utilities.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import unnamed.ContigBuilder;
import unnamed.GapEdits;

/**
 * Importer that registers the file extensions and auto-detection for Maq mapview files and hands
 * each finished contig document to the import callback.
 */
public class MaqImporter extends DocumentFileImporter {
    /**
     * Number of reads between progress message updates and cancel checks in both the reading loop
     * and the two parsing passes.
     */
    private final int updateInterval = 1000;

    public String[] getPermissibleExtensions() {
        return new String[] {".aln", ".map.txt", ".maq"};
    }

    public String getFileTypeDescription() {
        return "Maq alignment mapview output files";
    }

    /**
     * Accepts the file only if its first line parses as a MaqRecord with line number 1; a
     * DocumentImportException from that parse rejects it.
     */
    public AutoDetectStatus tentativeAutoDetect(File file, String fileContents) {
        String firstLine = firstLine(fileContents);
        try {
            MaqReader.createRecord(1, firstLine);
            return AutoDetectStatus.ACCEPT_FILE;
        } catch (DocumentImportException e) {
            return AutoDetectStatus.REJECT_FILE;
        }
    }

    /**
     * Cuts the text at the first '\r' and then at the first '\n', so "a\r\nb" and "a\nb\rc" both
     * give "a"; text with neither character is returned whole.
     */
    private String firstLine(String fileContents) {
        int i = fileContents.indexOf('\r');
        if(i >= 0) {
            fileContents = fileContents.substring(0, i);
        }
        i = fileContents.indexOf('\n');
        if(i >= 0) {
            fileContents = fileContents.substring(0, i);
        }
        return fileContents;
    }

    /**
     * Reads one record per line, numbering the lines from 1 so parse errors can report where they
     * happened; open must be called before nextRecord.
     */
    private static class MaqReader {
        File file;
        /**
         * Stays null until open is called and is set back to null by close, so close can safely be
         * called more than once.
         */
        BufferedReader reader = null;
        /**
         * Count of lines read so far, and so the 1-based line number of the latest record.
         */
        int lineCount = 0;

        private MaqReader(File file) {
            this.file = file;
        }

        public void close() throws IOException {
            if(reader != null) reader.close();
            reader = null;
        }

        public void open(ProgressListener progress) throws IOException {
            ProgressInputStream inputStream = new ProgressInputStream(progress, file);
            reader = new LineReader(new InputStreamReader(inputStream));
        }

        /**
         * Returns null at end of file, and the line counter advances only when a line was actually
         * read.
         */
        private MaqRecord nextRecord() throws IOException, DocumentImportException {
            String line = reader.readLine();
            if(line == null) return null;
            lineCount++;
            return createRecord(lineCount, line);
        }

        /**
         * Static so tentativeAutoDetect can test a single line without opening a file.
         */
        private static MaqRecord createRecord(int lineCount, String line) throws DocumentImportException {
            return new MaqRecord(lineCount, line);
        }
    }

    /**
     * Converts a DocumentOperationException into an IOException with the same message and keeps
     * the original as its cause, because this method's signature does not declare the operation
     * exception.
     */
    public void importDocuments(File file, ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException {
        try {
            importAlignment(file, callback, progress);
        } catch (DocumentOperationException e) {
            IOException ex = new IOException(e.getMessage());
            ex.initCause(e);
            throw ex;
        }
    }

    /**
     * Reads every record in one streaming pass. A group of consecutive records with the same
     * reference name is buffered in an external sort, and that group is flushed to createContig as
     * soon as a record names a different reference. A reference name that comes back later in the
     * file therefore starts a separate contig.
     */
    public void importAlignment(File file, ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException, DocumentOperationException {
        // Divide the progress to allow for a split progress display.
        List<ProgressListener> progressList = Utils.createSplitProgress(progress, new double[] {1.0, 5.0, 2.0, 2.0});
        ProgressListener readerProgress = progressList.get(0);
        ProgressListener sorterProgress = progressList.get(1);
        // Split into two subtasks: the first contig's reference import uses the first one
        // directly, and every later reference import gets a sub-range of the second.
        CompositeProgressListener parserProgress = new CompositeProgressListener(progressList.get(2), 2);
        // Upper end of the parser progress range already used by reference imports, so each later
        // import begins where the previous one ended.
        double parserProgressValue = 0.0;
        CompositeProgressListener createContigProgress = new CompositeProgressListener(progressList.get(3), 1);

        MaqReader reader = new MaqReader(file);
        ExternalSort<MaqRecord> sorter = new ExternalSort<MaqRecord>(MaqRecord.serializer, MaqRecord.POSITION_ORDER, sorterProgress, -1);
        sorter.setReturnElementsTwice(); // we need to step through them twice when building the contig
        // Reference files are looked up in the same directory as the Maq file.
        File directory = file.getParentFile();
        // Insert sizes are gathered per contig; a new estimator replaces this one at every contig
        // boundary.
        InsertSizeEstimator sizeEstimator = new InsertSizeEstimator(100000);

        try {
            reader.open(readerProgress);

            // Start at the extreme int values so that the first record's Math.min and Math.max
            // replace them.
            int contigStart = Integer.MAX_VALUE, contigEnd = Integer.MIN_VALUE;
            String contigReference = null;
            int count = 0;
            SequenceDocument referenceSequence = null;
            ImmutableSequence.Builder namesBuilder = null;
            ContigBuilder contigBuilder = null;
            int skippedReads = 0;
            int readsInContig = 0;
            int contigCount = 0;
            double contigProgressValue = 0.0;
            MaqRecord record;

            while((record = reader.nextRecord()) != null) {
                if(contigReference != null && !contigReference.equals(record.referenceName)) {
                    // We finished with the last contig
                    double progressAfterContig = Utils.getSplitProgress(readerProgress);
                    // The point the reader has reached in the file marks the end of this contig's
                    // share of the contig-creation progress. The next contig's share then starts
                    // there.
                    createContig(contigCount, sorter, readsInContig, referenceSequence, namesBuilder, contigBuilder, contigStart, contigEnd, count, skippedReads, callback, createContigProgress, contigProgressValue, progressAfterContig, sizeEstimator);
                    contigProgressValue = progressAfterContig;

                    // and reset settings for the next contig
                    sorter = new ExternalSort<MaqRecord>(MaqRecord.serializer, MaqRecord.POSITION_ORDER, ProgressListener.EMPTY, -1);
                    sorter.setReturnElementsTwice();

                    contigCount++;
                    contigStart = Integer.MAX_VALUE;
                    contigEnd = Integer.MIN_VALUE;
                    referenceSequence = null;
                    readsInContig = 0;
                    skippedReads = 0;
                    count = 0;
                    contigReference = null;
                    sizeEstimator = new InsertSizeEstimator(100000);
                }

                // The first record of every group reaches this branch, whether or not it is
                // mapped, so the reference is imported even for a group made only of unmapped
                // reads.
                if(contigReference == null) {
                    namesBuilder = new ImmutableSequence.Builder();
                    contigReference = record.referenceName;

                    ProgressListener subParserProgress = parserProgress;

                    if(contigCount > 0) {
                        double startProgress = parserProgressValue;
                        double endProgress = Utils.getSplitProgress(readerProgress);
                        subParserProgress = new SubRangeProgressListener(startProgress, endProgress, parserProgress);
                        // set the progress level to the point after we read the reference sequence
                        parserProgressValue = endProgress;
                    }

                    referenceSequence = importReference(contigCount, directory, contigReference, subParserProgress);
                    // The builder is sized to the reference length, and createContig later widens
                    // it to cover reads that hang past either end.
                    contigBuilder = new ContigBuilder(referenceSequence.getSequenceLength());
                    subParserProgress.setProgress(1.0);

                    // After the first reference import, later imports advance within the second
                    // parser subtask.
                    if(contigCount == 0) {
                        parserProgress.beginNextSubtask();
                    }
                }

                // unmapped read
                if(record.flags == 192) {
                    // Unmapped reads are counted only for the progress message and never enter the
                    // sorter or the contig.
                    skippedReads++;
                    continue;
                }

                sorter.add(record, record.estimateSize());
                readsInContig++;

                contigStart = Math.min(contigStart, record.start);
                // The aligned end is the start plus the base count minus one. For example, start
                // 100 with 36 bases gives 135. A record with offset 10 and length 2 gives 133, and
                // one with length -2 gives 137.
                int end = (record.start + record.bases.length() - 1);
                if(record.offset > 0) {
                    // subtract the indel length
                    end -= record.length;
                }
                contigEnd = Math.max(contigEnd, end);
                namesBuilder.addName(record.name);

                // A read counts as a mate when flags is nonzero and neither bit 5 (value 32) nor
                // bit 6 (value 64) is set. For example, flags 18 qualifies but flags 32 does not.
                // createContig repeats this same test.
                boolean isMate = record.flags != 0 && (record.flags & (1<<5)) == 0 && (record.flags & (1<<6)) == 0;
                if(isMate && (record.name.endsWith("/1") || record.name.endsWith("/2"))) {
                    // The insert size is negated for reversed reads, so the estimator receives
                    // signed values.
                    sizeEstimator.add(record.reversed ? -record.insertSize : record.insertSize);
                }

                count++;

                if(count % updateInterval == 0) {
                    readerProgress.setMessage(contigLabel(contigCount) + String.format("Found %,d reads", count));
                }
            }

            // At end of file a final group with no mapped reads produces no contig, unlike a group
            // ended by a reference change.
            if(readsInContig > 0) {
                // create the last contig
                createContig(contigCount, sorter, readsInContig, referenceSequence, namesBuilder, contigBuilder, contigStart, contigEnd, count, skippedReads, callback, createContigProgress, contigProgressValue, 1.0, sizeEstimator);
            }
        } finally {
            // Only the sorter still held here is cleaned up.
            if(reader != null) reader.close();
            if(sorter != null) sorter.cleanup();
        }
    }

    private static String contigLabel(int contigCount) {
        // The first contig gets no label; contig index 1 is labelled "Contig 2: ".
        return contigCount == 0 ? "" : String.format("Contig %,d: ", contigCount + 1);
    }

    /**
     * Builds and saves one contig from the sorted records in five progress subtasks: insertion
     * layout, read alignment, alignment document, annotated document and the callback save. The
     * sorter must return each of the readsInContig records once per pass, in the same order both
     * times. This lets the running index j name the same read in addInsertion and in alignRead.
     */
    private void createContig(int contigCount, ExternalSort<MaqRecord> sorter, int readsInContig, SequenceDocument referenceSequence, ImmutableSequence.Builder namesBuilder, ContigBuilder contigBuilder, int contigStart, int contigEnd, int count, int skippedReads, ImportCallback callback, ProgressListener progress, double subtaskStart, double subtaskEnd, InsertSizeEstimator sizeEstimator) throws DocumentImportException, IOException, DocumentOperationException {
        SubRangeProgressListener contigProgress = new SubRangeProgressListener(subtaskStart, subtaskEnd, progress);
        QualityGraphFactory qualityConverter = new QualityGraphFactory(new QualityConverter.SangerConverter());
        // put the contig bounds into the contig builder
        contigBuilder.setBounds(-contigStart, contigEnd - (referenceSequence.getSequenceLength() - 1));

        CompositeProgressListener parseSubProgress = new CompositeProgressListener(contigProgress, 5);
        // The message counts unmapped reads as well, while the progress fraction below uses only
        // the mapped count.
        String message = contigLabel(contigCount) + String.format("Parsing %,d reads", count + skippedReads);
        if(skippedReads > 0) {
            message += String.format(" (ignoring %,d unmapped reads)", skippedReads);
        }

        parseSubProgress.beginSubtask(message);

        // first pass to layout insert characters.
        int j = 0;
        for (int i = 0; i < readsInContig; i++) {
            MaqRecord record = sorter.get();
            // Only records with a positive offset and positive length add an insertion, placed at
            // start plus offset. A negative length is handled in the second pass as a gap in the
            // read instead.
            if(record.offset == 0 || record.length <= 0) {
                // no insertion in this read
            } else {
                // offset:length layout
                int recordStart = record.start + record.offset;
                int recordLength = record.length;
                contigBuilder.addInsertion(recordStart, recordLength, j);
            }
            j++;
            if(j % updateInterval == 0) {
                if(parseSubProgress.setProgress(j, count)) throw new DocumentImportException.Canceled();
                parseSubProgress.setMessage(contigLabel(contigCount) + String.format("1st pass parsed %,d reads", j));
            }
        }

        j = 0;

        parseSubProgress.beginSubtask(message);

        // now we actually make the contig
        SequenceListOnDisk.Builder builder = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, true);

        // The reference is realigned with the gap columns that the first pass created, so it lines
        // up with the reads as the alignment's reference row.
        SequenceDocument contigConsensus = copyNucleotideSequence(referenceSequence, contigBuilder.alignReference(referenceSequence.getCharSequence()).toCharSequence());
        String contigName = referenceSequence.getName() + " Contig";
        builder.addAlignmentReferenceSequence(contigConsensus, ProgressListener.EMPTY);

        SequenceDocument pairedRead1 = null;
        SequenceDocument pairedRead2;

        // A maxDistance of zero, meaning no estimate exists, makes every read below go in
        // unpaired.
        int maxDistance = 0;
        if(sizeEstimator.hasEstimate()) {
            maxDistance = sizeEstimator.getEstimate();
        }

        for (int i = 0; i < readsInContig; i++) {
            MaqRecord record = sorter.get();

            GapEdits trimOps = GapEdits.NONE;
            // A negative length becomes a gap of that size at the record's offset inside the read.
            // For example, offset 10 and length -3 put three gap columns after the read's tenth
            // base.
            if(record.offset > 0 && record.length < 0) {
                trimOps = new GapEdits.Builder().addGap(record.offset, -record.length).build();
            }

            SequenceCharSequence sequence = contigBuilder.alignRead(
                    record.start,
                    0,
                    trimOps,
                    record.bases,
                    j
            ).toCharSequence();

            String name = record.name;
            if(record.reversed) name = SequenceExtractionUtilities.getReversedSequenceName(name);

            SequenceDocument sequenceDoc;
            int contigLength = sequence.getInternalSequenceLength();
            // A quality graph is attached only when a quality string exists and is as long as the
            // bases; otherwise a plain nucleotide sequence is made.
            if(record.qualities == null || record.bases.length() != record.qualities.length()) {
                sequenceDoc = namesBuilder.createNucleotideSequence(name, sequence);
            } else {
                int realPosition = 0;
                int[] qualities = new int[contigLength];
                // Each gap column gets the integer mean of the read qualities on either side of
                // it, and every base takes the next unread quality. For example, aligned "AC-G"
                // with qualities 30, 20 and 10 gives 30, 20, 15 and 10.
                for (int k = 0; k < contigLength; k++) {
                    char c = sequence.charAtIgnoringEndGaps(k);
                    if(c == '-') {
                        qualities[k] = (record.qualityAt(realPosition-1) + record.qualityAt(realPosition)) / 2;
                    } else {
                        qualities[k] = record.qualityAt(realPosition);
                        realPosition++;
                    }
                }
                sequenceDoc = namesBuilder.createNucleotideGraphSequence(name , sequence, qualityConverter.createGraph(name, qualities));
            }

            j++;

            boolean isMate = record.flags != 0 && (record.flags & (1<<5)) == 0 && (record.flags & (1<<6)) == 0;
            // Mates are paired from consecutive records in sorted order. The first one waits in
            // pairedRead1 and the next must share its base name, or an IllegalStateException is
            // thrown.
            if(maxDistance != 0 && isMate && (record.name.endsWith("/1") || record.name.endsWith("/2"))) {
                // we have a read and its mate
                if(pairedRead1 == null) {
                    pairedRead1 = sequenceDoc;
                } else {
                    if(!namesMatch(pairedRead1, sequenceDoc)) {
                        throw new IllegalStateException("Names don't match for " + pairedRead1.getName() + " and " + sequenceDoc.getName());
                    }
                    pairedRead2 = sequenceDoc;
                    // Each mate gets maxDistance as its expected mate distance, negated for a
                    // reversed read by signedPosition.
                    builder.addSequenceWithMate(pairedRead1, pairedRead2, signedPosition(pairedRead1, maxDistance), signedPosition(pairedRead2, maxDistance), ProgressListener.EMPTY);
                    pairedRead1 = null;
                    pairedRead2 = null;
                }
            } else {
                // we have an unpaired read
                if(pairedRead1 != null) {
                    throw new IllegalStateException("Didn't find mate for " + pairedRead1.getName());
                }
                builder.addSequence(sequenceDoc, ProgressListener.EMPTY);
            }

            if(j % updateInterval == 0) {
                if(parseSubProgress.setProgress(j, count)) throw new DocumentImportException.Canceled();
                parseSubProgress.setMessage(contigLabel(contigCount) + String.format("2nd pass parsed %,d reads", j));
            }

        }

        parseSubProgress.beginSubtask(contigLabel(contigCount) + String.format("Creating contig of %,d reads", count));

        // The last three subtasks build the alignment document, wrap it as an annotated document,
        // and pass it to the callback; cancellation is checked once more before the save.
        DefaultAlignmentDocument alignment = builder.toAlignmentDocument(parseSubProgress);
        alignment.setName(contigName);
        alignment.setContig(true);

        // and now we create the contig.
        parseSubProgress.beginSubtask(contigLabel(contigCount) + String.format("Creating contig document of %,d reads", count));
        AnnotatedPluginDocument contigDoc = DocumentUtilities.createAnnotatedPluginDocument(alignment, parseSubProgress);

        if(parseSubProgress.isCanceled()) throw new DocumentImportException.Canceled();
        parseSubProgress.beginSubtask(contigLabel(contigCount) + String.format("Saving contig of %,d reads", count));
        callback.addDocument(contigDoc, parseSubProgress);
    }

    private static boolean namesMatch(SequenceDocument pairedRead1, SequenceDocument sequenceDoc) {
        return baseName(pairedRead1).equals(baseName(sequenceDoc));
    }

    /**
     * Removes a trailing " (reversed)" and then a trailing "/1" or "/2". For example, "r7/2
     * (reversed)" becomes "r7", which matches its mate "r7/1".
     */
    private static String baseName(SequenceDocument sequence) {
        String name = sequence.getName();
        if(name.endsWith(" (reversed)")) {
            name = name.substring(0, name.length() - " (reversed)".length());
        }
        if(name.endsWith("/1") || name.endsWith("/2")) {
            name = name.substring(0, name.length() - 2);
        }
        return name;
    }

    /**
     * Reversed sequences get the negated distance, so the sign carries the read's orientation.
     */
    private int signedPosition(SequenceDocument sequenceDoc, int maxDistance) {
        return SequenceExtractionUtilities.isReversedSequence(sequenceDoc) ? -maxDistance : maxDistance;
    }

    /**
     * Builds a new nucleotide sequence with the source's name, description and creation date but
     * the given gapped characters. The source's annotations are shifted by
     * adjustAnnotationsForGaps so they keep lining up with the same bases.
     */
    private static SequenceDocument copyNucleotideSequence(SequenceDocument source, SequenceCharSequence sequence) {
        DefaultNucleotideSequence copy = new DefaultNucleotideSequence(source.getName(), source.getDescription(), sequence, source.getCreationDate());
        for(SequenceAnnotation sa : SequenceExtractionUtilities.adjustAnnotationsForGaps(sequence, source.getSequenceAnnotations())) {
            copy.addSequenceAnnotation(sa);
        }
        return copy;
    }

    /**
     * The reference file must import as exactly one document, and that document must be a
     * nucleotide sequence; anything else raises a DocumentImportException.
     */
    private static SequenceDocument importReference(int contigCount, File directory, String reference, ProgressListener progress) throws DocumentImportException, IOException {
        CompositeProgressListener progressListener = new CompositeProgressListener(progress, 1);
        progressListener.beginSubtask(contigLabel(contigCount) + "Importing reference sequence");
        File referenceFile = findReferenceFile(directory, reference);
        List<AnnotatedPluginDocument> docs = PluginUtilities.importDocuments(referenceFile, progressListener);
        if(docs.size() != 1) {
            throw new DocumentImportException("Failed to find a single reference sequence");
        }
        PluginDocument doc = docs.get(0).getDocumentOrThrow(IOException.class);
        if(doc instanceof NucleotideSequenceDocument) {
            return (NucleotideSequenceDocument) doc;
        }
        throw new DocumentImportException("Reference sequence must be a nucleotide sequence document");
    }

    /**
     * Tries the bare reference name and then each extension in order, returning the first that
     * exists; for "chr1" it checks chr1, chr1.geneious, chr1.fa, chr1.fasta and chr1.fas. If none
     * exists, it asks the user for a single file starting in the same directory. A dismissed
     * dialog throws a DocumentImportException, and otherwise the first selected file is used.
     */
    private static File findReferenceFile(File directory, String reference) throws DocumentImportException {
        String[] searchExtensions = new String[] {"", ".geneious", ".fa", ".fasta", ".fas"};
        for (String searchExtension : searchExtensions) {
            File check = new File(directory, reference + searchExtension);
            if(check.exists()) {
                return check;
            }
        }
        String query = "Select reference sequence " + reference;
        FileChooserUtilities.Selection dlg = FileChooserUtilities.showFileChooser(
                Collections.emptyList(), -1, false, true, FileChooserUtilities.FileSelectionType.FILES_ONLY, query, "Import", directory.toString());
        if(dlg == null) {
            throw new DocumentImportException("Cancelled");
        }
        return dlg.getFiles()[0];
    }


}

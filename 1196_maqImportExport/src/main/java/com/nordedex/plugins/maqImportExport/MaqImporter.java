/*
 * Turns a whitespace-separated read-alignment text file into one contig document per reference
 * name. Records are read line by line, and a new contig starts whenever the contig-name column
 * changes. For each contig, the reference sequence is loaded from the input file's directory, and
 * the mapped records are collected into an ExternalSort ordered by read name. writeContig then
 * reads the sorted records twice: the first pass records insertions into the reference, and the
 * second builds each aligned read with its qualities, joins adjacent /1 and /2 mates, and passes
 * the finished contig to the callback. Records for one contig must be consecutive; if a name
 * reappears later, it becomes a separate contig and its reference is loaded again.
 */
package com.nordedex.plugins.maqImportExport;

import com.nordedex.geneious.common.a.e;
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
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.bj;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Importer for MAQ alignment files (.aln, .map.txt and .maq)
 */
public class MaqImporter extends DocumentFileImporter {
    /**
     * Progress messages and cancellation checks happen once per this many reads, in both the
     * reading loop and the two passes of writeContig.
     */
    private final int REPORT_INTERVAL = 1000;

    @Override
    public String[] getPermissibleExtensions() {
        return new String[]{".aln", ".map.txt", ".maq"};
    }

    @Override
    public String getFileTypeDescription() {
        return "MAQ alignment";
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String contentStart) {
        // Only the first line is parsed, so a file is accepted when that line has at least fifteen
        // space- or tab-separated tokens, a + or - strand and integer numeric columns.
        contentStart = trimToLine(contentStart);
        try {
            MaqFileReader.createRecord(1, contentStart);
        } catch (DocumentImportException e) {
            return AutoDetectStatus.REJECT_FILE;
        }
        return AutoDetectStatus.ACCEPT_FILE;
    }

    /**
     * Cuts at the first CR and then at the first LF, so both CRLF and LF endings leave just the
     * first line; input with neither is returned whole.
     */
    private String trimToLine(String contentStart) {
        // Trim to a single line
        int index = contentStart.indexOf('\r');
        if (index >= 0) {
            contentStart = contentStart.substring(0, index);
        }
        index = contentStart.indexOf('\n');
        if (index >= 0) {
            contentStart = contentStart.substring(0, index);
        }
        return contentStart;
    }

    /**
     * Holds the line counter used in error messages; open must be called before readRecord, and
     * close may be called more than once.
     */
    private static class MaqFileReader {
        File file;
        BufferedReader reader = null;
        int lineNumber = 0;

        private MaqFileReader(File file) {
            this.file = file;
        }

        public void close() throws IOException {
            if (reader != null) {
                reader.close();
            }
            // Clearing the field makes a second close a no-op.
            reader = null;
        }

        public void open(ProgressListener progress) throws IOException {
            // The stream is given readingProgress, which lets the reading loop query
            // ProgressListener.getSplitProgress(readingProgress) to find how far through the file
            // it is.
            ProgressInputStream in = new ProgressInputStream(progress, file);
            reader = new com.nordedex.fileimportexport.e(new InputStreamReader(in));
        }

        /**
         * @return next record, or null to indicate end of file
         */
        private AlignmentRecord readRecord() throws IOException, DocumentImportException {
            String line = reader.readLine();
            if (line == null) {
                return null;
            }
            // Incremented only after a successful read, so the first line is numbered 1.
            lineNumber++;
            return createRecord(lineNumber, line);
        }

        /**
         * Static so tentativeAutoDetect can parse a line without opening a file.
         */
        private static AlignmentRecord createRecord(int lineNumber, String data) throws DocumentImportException {
            return new AlignmentRecord(lineNumber, data);
        }
    }

    @Override
    public void importDocuments(File file, ImportCallback importCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        // DocumentOperationException is not allowed by this overridden signature, so it is
        // rethrown as an IOException that keeps the original as its cause.
        try {
            importFile(file, importCallback, progressListener);
        } catch (DocumentOperationException e) {
            IOException ioException = new IOException(e.getMessage());
            ioException.initCause(e);
            throw ioException;
        }
    }

    public void importFile(File file, ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException, DocumentOperationException {
        // With weights 1, 5, 2 and 2 out of 10, reading takes 10% of the bar, sorting 50%,
        // reference loading 20% and contig building 20%.
        List<ProgressListener> subprogress = ProgressListener.createSplitProgress(progress, new double[]{1,5,2,2});
        ProgressListener readingProgress = subprogress.get(0);
        ProgressListener sortProgress = subprogress.get(1);
        CompositeProgressListener alnProgress = new CompositeProgressListener(subprogress.get(2), 2);
        double alnProgressEnd = 0;
        CompositeProgressListener contigProgress = new CompositeProgressListener(subprogress.get(3), 1);

        MaqFileReader reader = new MaqFileReader(file);
        // Sorting by read name puts mates such as r7/1 and r7/2 next to each other, which the
        // pairing in writeContig's second pass relies on.
        ExternalSort<AlignmentRecord> alignments = new ExternalSort<AlignmentRecord>(AlignmentRecord.SERIALIZER, AlignmentRecord.READ_NAME_ORDER, sortProgress, -1);
        // Each writeContig pass calls get() mappedCount times, so the sorted records are read
        // through twice.
        alignments.setReturnElementsTwice();
        // Reference files are searched for beside the input file.
        File refDir = file.getParentFile();
        InsertSizeEstimator insertSizes = new InsertSizeEstimator(100000);
        try {
            reader.open(readingProgress);
            // These sentinels are replaced by the first mapped read's span.
            int lowPosition = Integer.MAX_VALUE;
            int highPosition = Integer.MIN_VALUE;
            String previousContigName = null;
            int unmappedCount = 0;
            int mappedCount = 0;
            int readCount = 0;
            AlignmentRecord record;
            int contigCount = 0;

            SequenceDocument reference = null;
            ImmutableSequence.Builder nameBuilder = null;
            e builder = null;
            double alnProgressStart = 0;
            while( (record = reader.readRecord()) != null) {
                // A change of contig name flushes the finished contig. The reading fraction
                // reached so far marks the end of that contig's share of contigProgress.
                if (previousContigName != null && !previousContigName.equals(record.contigName)) {
                    double splitProgress = ProgressListener.getSplitProgress(readingProgress);
                    writeContig(contigCount, alignments, mappedCount, reference, nameBuilder, builder, lowPosition, highPosition, readCount, unmappedCount, callback, contigProgress, alnProgressStart, splitProgress, insertSizes);
                    alnProgressStart = splitProgress;

                    // Later sorts report to ProgressListener.EMPTY, so only the first contig's
                    // sort advances sortProgress.
                    alignments = new ExternalSort<AlignmentRecord>(AlignmentRecord.SERIALIZER, AlignmentRecord.READ_NAME_ORDER, ProgressListener.EMPTY, -1);
                    alignments.setReturnElementsTwice();
                    contigCount++;
                    lowPosition = Integer.MAX_VALUE;
                    highPosition = Integer.MIN_VALUE;
                    // Clearing the name makes the block below set up the new contig from the
                    // current record.
                    previousContigName = null;
                    unmappedCount = 0;
                    mappedCount = 0;
                    readCount = 0;
                    reference = null;
                    insertSizes = new InsertSizeEstimator(100000);
                }
                if (previousContigName == null) {
                    nameBuilder = new ImmutableSequence.Builder();
                    previousContigName = record.contigName;
                    ProgressListener subProgress = alnProgress;
                    // For later contigs, the listener used for loading the reference is built from
                    // alnProgressEnd and the current reading fraction. alnProgressEnd then
                    // advances so the next load starts where this one stopped.
                    if(contigCount > 0) {
                        double start = alnProgressEnd;
                        double end = ProgressListener.getSplitProgress(readingProgress);
                        subProgress = new bj(start, end, alnProgress);
                        alnProgressEnd = end;
                    }
                    reference = loadReference(contigCount, refDir, previousContigName, subProgress);
                    builder = new e(reference.getSequenceLength());
                    subProgress.setProgress(1.0);
                    if (contigCount == 0) {
                        // The first reference import uses the first subtask of alnProgress
                        alnProgress.beginNextSubtask();
                    }
                }

                // Unmapped reads are counted only for the progress message and never reach the
                // sort, mappedCount or the position range.
                if(record.flags == 192) {
                    // Flag 192 marks an unmapped read
                    unmappedCount++;
                    continue;
                }

                alignments.add(record, record.estimateSize());
                mappedCount++;
                lowPosition = Math.min(lowPosition, record.position);
                // Gives the last reference position the read covers. For example, a read at
                // position 100 with 36 bases ends at 135. With a positive indelSize of 2 (extra
                // read bases), it ends at 133; with an indelSize of -3 (bases missing from the
                // read), it ends at 138.
                int readHigh = record.position + record.bases.length() - 1;
                if (record.indelPosition > 0) {
                    readHigh -= record.indelSize;
                }
                highPosition = Math.max(highPosition, readHigh);
                // The names are collected here so the sequences created later in writeContig can
                // be built from this builder.
                nameBuilder.addName(record.readName);

                // Paired reads: nonzero flags without bits 32 and 64, and a /1 or /2 name suffix
                if ((record.flags != 0 && (record.flags & 32) == 0 && (record.flags & 64) == 0) && (record.readName.endsWith("/1") || record.readName.endsWith("/2"))) {
                    // Reads on the reverse strand contribute a negated insert size, so the
                    // estimate carries a direction as well as a length.
                    insertSizes.add(record.reverse ? -record.insertSize : record.insertSize);
                }
                readCount++;
                if(readCount % REPORT_INTERVAL == 0) {
                    readingProgress.setMessage(contigLabel(contigCount) + String.format("Found %,d reads", readCount));
                }
            }
            // The last contig is written only if it has a mapped read, so a file of only unmapped
            // reads, or an empty file, adds no document.
            if(mappedCount > 0) {
                writeContig(contigCount, alignments, mappedCount, reference, nameBuilder, builder, lowPosition, highPosition, readCount, unmappedCount, callback, contigProgress, alnProgressStart, 1.0, insertSizes);
            }
        } finally {
            // These cleanup steps run even when parsing fails or is cancelled.
            if (reader != null) {
                reader.close();
            }
            if(alignments != null) {
                alignments.cleanup();
            }
        }
    }

    private static String contigLabel(int contigCount) {
        // The first contig gets no prefix, and later ones are numbered from 1, so contigCount 1 is
        // shown as "Contig 2: ".
        return contigCount==0 ? "" : String.format("Contig %,d: ", contigCount + 1);
    }

    /**
     * Builds one contig from the sorted records in two passes. Pass one must finish before the
     * gapped reference is built, so that the reference contains every insertion column. Pass two
     * then lays each read onto those columns.
     */
    private void writeContig(int contigCount, ExternalSort<AlignmentRecord> alignments, int mappedCount, SequenceDocument reference, ImmutableSequence.Builder nameBuilder, e builder, int lowPosition, int highPosition, int readCount, int unmappedCount, ImportCallback callback, ProgressListener progress, double start, double end, InsertSizeEstimator insertSizes) throws DocumentImportException, IOException, DocumentOperationException {
        bj subProgress = new bj(start, end, progress);
        com.nordedex.importers.f qualityBuilder = new com.nordedex.importers.f(new com.nordedex.importers.e.c());

        // With a lowest read position of 3 and a highest covered position of 1009 on a 1000-base
        // reference, the values passed are -3 and 10.
        builder.a(-lowPosition, highPosition - (reference.getSequenceLength() - 1)); // Extend the reference range to cover all reads
        // The five subtasks match the five beginSubtask calls below: two parsing passes, building
        // the alignment, wrapping it, and saving it.
        CompositeProgressListener insertProgress = new CompositeProgressListener(subProgress, 5);
        String progressMessage = contigLabel(contigCount) + String.format("Parsing %,d reads", readCount + unmappedCount);
        if (unmappedCount > 0) {
            progressMessage += String.format(" (ignoring %,d unmapped reads)", unmappedCount);
        }
        insertProgress.beginSubtask(progressMessage);

        int readsParsed = 0;
        for (int i = 0; i < mappedCount; i++) {
            AlignmentRecord alignmentRecord = alignments.get();
            // Only insertions (a positive indelSize) change the reference. Their absolute column
            // is the read's position plus the read-relative indelPosition.
            if (alignmentRecord.indelPosition != 0 && alignmentRecord.indelSize > 0) {
                int indelPosition = alignmentRecord.position + alignmentRecord.indelPosition;
                builder.a(indelPosition, alignmentRecord.indelSize, readsParsed);
            }
            readsParsed++;
            if (readsParsed % REPORT_INTERVAL == 0) {
                // A true return means the user cancelled, which aborts the import.
                if (insertProgress.setProgress(readsParsed, readCount)) {
                    throw new DocumentImportException.Canceled();
                }
                insertProgress.setMessage(contigLabel(contigCount) + String.format("1st pass parsed %,d reads", readsParsed));
            }
        }

        int readCounter = 0;
        insertProgress.beginSubtask(progressMessage);

        SequenceListOnDisk.Builder builder2 = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, true);
        // The gapped reference is built only now, after pass one, and its annotations are shifted
        // to match the inserted gaps.
        SequenceDocument refWithInserts = withAnnotations(reference, builder.a(reference.getCharSequence()).f());
        String contigName = reference.getName() + " Contig";
        builder2.addAlignmentReferenceSequence(refWithInserts, ProgressListener.EMPTY);

        SequenceDocument unpairedSequence = null;
        // A sign of 0 means there is no insert-size estimate, which disables mate pairing so every
        // read is added on its own.
        int sign = 0;
        if (insertSizes.hasEstimate()) {
            sign = insertSizes.getEstimate();
        }
        for (int i = 0; i < mappedCount; i++) {
            AlignmentRecord alignmentRecord = alignments.get();
            com.nordedex.geneious.common.a.a editList = com.nordedex.geneious.common.a.a.c;
            // Deletions (a negative indelSize) are applied to the read itself, at its
            // read-relative indelPosition, with a length of -indelSize.
            if (alignmentRecord.indelPosition > 0 && alignmentRecord.indelSize < 0) {
                int indelPosition = alignmentRecord.indelPosition;
                editList = new com.nordedex.geneious.common.a.a.a_2()
                        .a(indelPosition, -alignmentRecord.indelSize).a();
            }
            // readCounter advances in the same record order as readsParsed did in pass one.
            SequenceCharSequence aligned = builder.a(alignmentRecord.position, 0, editList, alignmentRecord.bases, readCounter).f();
            String name = alignmentRecord.readName;
            // The sequence gets a different name if it is mapped to the reverse strand
            if (alignmentRecord.reverse) {
                name = SequenceExtractionUtilities.getReversedSequenceName(name);
            }

            SequenceDocument sequence;
            int alignedLength = aligned.getInternalSequenceLength();
            // Qualities are used only when present with exactly one character per base; otherwise
            // a plain sequence without a quality graph is made.
            if (alignmentRecord.qualities != null && alignmentRecord.bases.length() == alignmentRecord.qualities.length()) {
                int[] qualities = new int[alignedLength];
                int baseNumber = 0;
                // Gap positions get the mean quality of the neighbouring bases
                for (int p = 0; p < alignedLength; p++) {
                    if (aligned.charAtIgnoringEndGaps(p) == '-') {
                        // The quality values are raw character codes: gap neighbours 'I' (73) and
                        // '5' (53) give 63.
                        qualities[p] = (alignmentRecord.qualityAt(baseNumber - 1) + alignmentRecord.qualityAt(baseNumber))/2;
                    } else {
                        qualities[p] = alignmentRecord.qualityAt(baseNumber++);
                    }
                }
                sequence = nameBuilder.createNucleotideGraphSequence(name, aligned, qualityBuilder.a(name, qualities));
            } else {
                sequence = nameBuilder.createNucleotideSequence(name, aligned);
            }
            readCounter++;

            // Paired reads: nonzero flags without bits 32 and 64, and a /1 or /2 name suffix
            boolean mateIsOnSameStrand = alignmentRecord.flags != 0 && (alignmentRecord.flags & 32) == 0 && (alignmentRecord.flags & 64) == 0;
            if (sign != 0 && mateIsOnSameStrand && (alignmentRecord.readName.endsWith("/1") || alignmentRecord.readName.endsWith("/2"))) { // Use insert size to estimate positioning of mates
                if (unpairedSequence != null) {
                    if (sameRead(unpairedSequence, sequence)) {
                        // A reversed mate receives the negated estimate.
                        builder2.addSequenceWithMate(unpairedSequence, sequence, signedPosition(unpairedSequence, sign), signedPosition(sequence, sign), ProgressListener.EMPTY);
                        unpairedSequence = null;
                    } else {
                        throw new IllegalStateException("Names don't match for " + unpairedSequence.getName() + " and " + sequence.getName());
                    }
                } else {
                    unpairedSequence = sequence;
                }
            } else {
                if (unpairedSequence != null) {
                    throw new IllegalStateException("Didn't find mate for " + unpairedSequence.getName());
                }
                builder2.addSequence(sequence, ProgressListener.EMPTY);
            }

            if(readCounter % REPORT_INTERVAL == 0) {
                if (insertProgress.setProgress(readCounter, readCount)) {
                    throw new DocumentImportException.Canceled();
                }
                insertProgress.setMessage(contigLabel(contigCount) + String.format("2nd pass parsed %,d reads", readCounter));
            }
        }

        insertProgress.beginSubtask(contigLabel(contigCount) + String.format("Creating contig of %,d reads", readCount));
        // The alignment is named after the reference, with " Contig" appended, and marked as a
        // contig before it is wrapped and handed to the callback.
        DefaultAlignmentDocument alignmentDocument = builder2.toAlignmentDocument(insertProgress);
        alignmentDocument.setName(contigName);
        alignmentDocument.setContig(true);
        insertProgress.beginSubtask(contigLabel(contigCount) + String.format("Creating contig document of %,d reads", readCount));
        AnnotatedPluginDocument annotatedDocument = DocumentUtilities.createAnnotatedPluginDocument(alignmentDocument, insertProgress);
        // Cancellation during wrapping is checked only after the call returns, before the document
        // is saved.
        if (insertProgress.isCanceled()) {
            throw new DocumentImportException.Canceled();
        }
        insertProgress.beginSubtask(contigLabel(contigCount) + String.format("Saving contig of %,d reads", readCount));
        callback.addDocument(annotatedDocument, insertProgress);
    }

    private static boolean sameRead(SequenceDocument mate1, SequenceDocument mate2) {
        return baseReadName(mate1).equals(baseReadName(mate2));
    }

    /**
     * The reversed suffix must be stripped first because it follows the mate suffix: "r7/2
     * (reversed)" becomes "r7/2" and then "r7".
     */
    private static String baseReadName(SequenceDocument sequence) {
        String name = sequence.getName();
        if (name.endsWith(" (reversed)")) {
            name = name.substring(0, name.length() - " (reversed)".length());
        }
        if (name.endsWith("/1") || name.endsWith("/2")) {
            name = name.substring(0, name.length() - 2);
        }
        return name;
    }

    private int signedPosition(SequenceDocument sequence, int sign) {
        // Mates on the reverse strand get the negated insert size.
        return SequenceExtractionUtilities.isReversedSequence(sequence) ? -sign : sign;
    }

    private static SequenceDocument withAnnotations(SequenceDocument sequence, SequenceCharSequence charSequence) {
        // The copy keeps the reference's name, description and creation date but uses the gapped
        // characters.
        DefaultNucleotideSequence sequenceWithInserts = new DefaultNucleotideSequence(sequence.getName(), sequence.getDescription(), charSequence, sequence.getCreationDate());
        for (SequenceAnnotation sequenceAnnotation : SequenceExtractionUtilities.adjustAnnotationsForGaps(charSequence, sequence.getSequenceAnnotations())) {
            sequenceWithInserts.addSequenceAnnotation(sequenceAnnotation);
        }
        return sequenceWithInserts;
    }

    /**
     * Fails unless the chosen file imports as exactly one document and that document is a
     * nucleotide sequence.
     */
    private static SequenceDocument loadReference(int contigCount, File directory, String refName, ProgressListener progress) throws DocumentImportException, IOException {
        CompositeProgressListener progressSplit = new CompositeProgressListener(progress, 1);
        progressSplit.beginSubtask(contigLabel(contigCount) + "Importing reference sequence");
        List<AnnotatedPluginDocument> seqs = PluginUtilities.importDocuments(findReferenceFile(directory, refName), progressSplit);
        if (seqs.size() != 1) {
            throw new DocumentImportException("Failed to find a single reference sequence");
        }
        PluginDocument refDocument = seqs.get(0).getDocumentOrThrow(IOException.class);
        if (!(refDocument instanceof NucleotideSequenceDocument)) {
            throw new DocumentImportException("Reference sequence must be a nucleotide sequence document");
        }
        return (NucleotideSequenceDocument) refDocument;
    }

    private static File findReferenceFile(File directory, String refName) throws DocumentImportException {
        // The bare name is tried first and then each extension in order, and the first existing
        // file wins.
        for (String extension : new String[]{"", ".geneious", ".fa", ".fasta", ".fas"}) {
            File file = new File(directory, refName + extension);
            if (file.exists()) {
                return file;
            }
        }

        String prompt = "Select reference sequence " + refName;
        // When no file matches, the prompt, the directory and the FILES_ONLY selection type are
        // passed to a file-selection call. A null result aborts the import as Cancelled; otherwise
        // the first returned file is used.
        FileUtils.f result = FileUtils.a(Collections.emptyList(), -1, false, true, FileUtils.FileSelectionType.FILES_ONLY, prompt, "Import", directory.toString());
        if (result == null) {
            throw new DocumentImportException("Cancelled");
        }
        return result.a()[0];
    }
}

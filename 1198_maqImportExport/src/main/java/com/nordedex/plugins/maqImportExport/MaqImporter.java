/*
 * Imports MAQ alignment text files, where each line is one read record, as contig alignment
 * documents. Consecutive records that share a reference name form one contig. For each contig the
 * reference sequence is loaded from a file next to the input, and the mapped reads are kept in an
 * external sort and then read twice. The first pass collects insertions and the second builds
 * gapped read sequences, pairing mates where an insert size can be estimated. Each finished contig
 * is handed to the import callback before the next group is read.
 */
package com.nordedex.plugins.maqImportExport;

import com.nordedex.fileimportexport.g;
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
import com.nordedex.importers.f;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.be;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class MaqImporter extends DocumentFileImporter {
    /**
     * Number of reads between progress updates, so messages and cancel checks happen at read
     * counts 1000, 2000 and so on.
     */
    private final int readsPerProgressUpdate = 1000;

    public String[] getPermissibleExtensions() {
        return new String[] { ".aln", ".map.txt", ".maq"};
    }

    public String getFileTypeDescription() {
        return "MAQ alignment";
    }

    public AutoDetectStatus tentativeAutoDetect(File file, String contentStart) {
        contentStart = firstLine(contentStart);
        try {
            ReadReader.parseRecord(1, contentStart);
            return AutoDetectStatus.ACCEPT_FILE;
        } catch (DocumentImportException e) {
            return AutoDetectStatus.REJECT_FILE;
        }
    }
    /**
     * Cuts at the first '\r' and then at the first '\n', so CRLF, LF and CR endings all give the
     * bare first line; for example "a\r\nb" becomes "a". Text with no break is returned whole.
     */
    private String firstLine(String content) {
        int pos = content.indexOf('\r');
        if(pos >= 0) {
            content = content.substring(0, pos);
        }
        pos = content.indexOf('\n');
        if(pos >= 0) {
            content = content.substring(0, pos);
        }
        return content;
    }

    /**
     * Reads the input one line at a time and turns each line into an AlignmentRead. open must be
     * called before readRecord, and close releases the reader.
     */
    private static class ReadReader {
        File file;
        BufferedReader reader = null;
        int lineNumber = 0;

        private ReadReader(File file) {
            this.file = file;
        }

        /**
         * Clears the field after closing, so a second close, or a close before open, does nothing.
         */
        public void close() throws IOException {
            if(reader != null) {
                reader.close();
            }
            reader = null;
        }

        public void open(ProgressListener progressListener) throws IOException {
            // readingProgress is passed to the input stream so that reading reports progress;
            // importFile later uses the fraction reached to split the other progress ranges.
            ProgressInputStream in = new ProgressInputStream(progressListener, file);
            reader = new g(new InputStreamReader(in));
        }

        /**
         * Returns null at end of input. lineNumber is counted before parsing, so the first record
         * gets number 1, matching the numbering used by auto-detection.
         */
        private AlignmentRead readRecord() throws IOException, DocumentImportException {
            String line = reader.readLine();
            if(line == null) {
                return null;
            }
            lineNumber++;
            return parseRecord(lineNumber, line);
        }

        private static AlignmentRead parseRecord(int lineNum, String line) throws DocumentImportException {
            return new AlignmentRead(lineNum, line);
        }
    }

    /**
     * Wraps DocumentOperationException in an IOException that keeps it as its cause, so callers
     * see only IOException or DocumentImportException.
     */
    public void importDocuments(File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        try {
            importFile(file, callback, progressListener);
        } catch (DocumentOperationException e) {
            IOException toThrow = new IOException(e.getMessage());
            toThrow.initCause(e);
            throw toThrow;
        }
    }

    public void importFile(File file, ImportCallback callback, ProgressListener progressListener)
            throws IOException, DocumentImportException, DocumentOperationException
    {
        // Weights 1, 5, 2 and 2 out of 10 give reading 10%, sorting 50%, reference import 20% and
        // contig creation 20% of the overall progress.
        final List<ProgressListener> progressList = ProgressListener.createSplitProgress(progressListener, new double[] { 1.0, 5.0, 2.0, 2.0});
        final ProgressListener readingProgress = progressList.get(0);
        final ProgressListener sortingProgress = progressList.get(1);
        // Two subtasks: the first contig's reference import fills the first, and later references
        // share the second through ranges derived from reading progress.
        final CompositeProgressListener allContigsProgress = new CompositeProgressListener(progressList.get(2), 2);
        double prevReferenceProgressEnd = 0.0;
        double prevContigProgressEnd = 0.0;
        final ProgressListener contigCreationProgress = new CompositeProgressListener(progressList.get(3), 1);

        // Records must arrive grouped by reference name. A name that appears again after another
        // name starts a new contig and imports its reference again.
        final ReadReader reader = new ReadReader(file);
        ExternalSort<AlignmentRead> sortedReads = new ExternalSort<AlignmentRead>(AlignmentRead.COMPARATOR, AlignmentRead.SERIALIZER, sortingProgress, -1);
        // every contig is parsed in two passes over the sorted reads
        sortedReads.setReturnElementsTwice();
        File dir = file.getParentFile();
        try {
            reader.open(readingProgress);
            int minPos = Integer.MAX_VALUE;
            int maxPos = Integer.MIN_VALUE;
            String currentRefName = null;
            int currentRefCount = 0;
            int currentRefFound = 0;
            int currentRefUnmapped = 0;
            SequenceDocument ref = null;
            ImmutableSequence.Builder seq = null;
            com.nordedex.geneious.common.a.e reassemble = null;
            int contigNum = 0;
            MatePairBuffer matePairs = new MatePairBuffer(100000);
            AlignmentRead read;
            // Each record either closes the current contig, when its reference name differs, or
            // joins it; the same record is then processed against the new reference.
            while((read = reader.readRecord()) != null) {
                if(currentRefName != null && !currentRefName.equals(read.referenceName)) {
                    final double prevContigProgress = prevContigProgressEnd;
                    // The fraction of the input read so far becomes the end of this contig's share
                    // of contig-creation progress. For example, switching after 40% of the file
                    // gives the first contig the range 0.0 to 0.4.
                    prevContigProgressEnd = ProgressListener.getSplitProgress(readingProgress);
                    writeContig(contigNum++, sortedReads, currentRefCount, ref, seq, reassemble, minPos, maxPos, currentRefFound, currentRefUnmapped, callback, contigCreationProgress, prevContigProgress, prevContigProgressEnd, matePairs);

                    // Sorters after the first report to ProgressListener.EMPTY, so sortingProgress
                    // advances only for the first contig.
                    sortedReads = new ExternalSort<AlignmentRead>(AlignmentRead.COMPARATOR, AlignmentRead.SERIALIZER, ProgressListener.EMPTY, -1);
                    sortedReads.setReturnElementsTwice();
                    minPos = Integer.MAX_VALUE;
                    maxPos = Integer.MIN_VALUE;
                    ref = null;
                    currentRefCount = 0;
                    currentRefFound = 0;
                    currentRefUnmapped = 0;
                    // Setting the name back to null makes the block below import the new reference
                    // for the current read.
                    currentRefName = null;
                    matePairs = new MatePairBuffer(100000);
                }

                if(currentRefName == null) {
                    seq = new ImmutableSequence.Builder();
                    currentRefName = read.referenceName;

                    final ProgressListener refPR;
                    // The first reference uses allContigsProgress directly. Later ones get the
                    // range between the previous reference's end and the current reading fraction.
                    if(contigNum == 0) {
                        refPR = allContigsProgress;
                    } else {
                        double progressStart = prevReferenceProgressEnd;
                        double progressEnd = ProgressListener.getSplitProgress(readingProgress);
                        refPR = new be(progressStart, progressEnd, allContigsProgress);
                        prevReferenceProgressEnd = progressEnd;
                    }
                    ref = importReference(contigNum, dir, currentRefName, refPR);
                    // Built from the reference length, so read positions and insertions are
                    // registered against reference coordinates.
                    reassemble = new com.nordedex.geneious.common.a.e(ref.getSequenceLength());
                    refPR.setProgress(1.0);
                    if(contigNum == 0) {
                        allContigsProgress.beginNextSubtask();
                    }
                }

                // unmapped read
                if(read.pairFlag == 192) {
                    currentRefUnmapped++;
                    continue;
                }

                // Only mapped reads go into the sorter, and currentRefCount counts them so that
                // writeContig knows how many get() calls each pass needs.
                sortedReads.add(read, read.approximateSize());
                currentRefCount++;
                minPos = Math.min(minPos, read.position);
                // Last reference position covered by the read. A read at 10 with 36 bases ends at
                // 45; with a positive indelOffset and indelLength 3, the inserted bases take no
                // reference positions, so it ends at 42.
                int readEnd = read.position + read.sequence.length() - 1;
                if (read.indelOffset > 0) {
                    readEnd -= read.indelLength;
                }
                maxPos = Math.max(maxPos, readEnd);
                seq.addName(read.name);
                // A read counts as a mate when pairFlag is nonzero and bits 0x20 and 0x40 are both
                // clear. Only such reads named with /1 or /2 feed the insert-size estimate,
                // negated for reversed reads.
                boolean isMate = ((read.pairFlag != 0) && ((read.pairFlag & 0x20) == 0) && ((read.pairFlag & 0x40) == 0));
                if(isMate) {
                    if (read.name.endsWith("/1") || read.name.endsWith("/2")) {
                        matePairs.addInsertSize(read.reversed ? -read.insertSize : read.insertSize);
                    }
                }
                currentRefFound++;

                if(currentRefFound % readsPerProgressUpdate == 0) {
                    readingProgress.setMessage(contigPrefix(contigNum) + String.format("Found %,d reads", currentRefFound));
                }
            }
            // The final group takes the progress range from the last switch point up to 1.0. A
            // final group made only of unmapped reads writes no contig.
            if(currentRefCount > 0) {
                writeContig(contigNum, sortedReads, currentRefCount, ref, seq, reassemble, minPos, maxPos, currentRefFound, currentRefUnmapped, callback, contigCreationProgress, prevContigProgressEnd, 1.0, matePairs);
            }
        } finally {
            if(reader != null) {
                reader.close();
            }
            // Only the sorter of the group still in progress is cleaned up here, including when
            // parsing throws.
            if(sortedReads != null) {
                sortedReads.cleanup();
            }
        }
    }

    /**
     * The first contig gets no prefix; contigNum 1 gives "Contig 2: ", with the number grouped
     * with commas.
     */
    private static String contigPrefix(int contigNum) {
        if(contigNum == 0) {
            return "";
        }
        return String.format("Contig %,d: ", contigNum+1);
    }

    private void writeContig(int contigNum, ExternalSort<AlignmentRead> sortedReads, int currentRefCount, SequenceDocument ref, ImmutableSequence.Builder seq,
                             com.nordedex.geneious.common.a.e reassemble, int minPos, int maxPos, int foundReads, int unmappedReads, ImportCallback callback, ProgressListener progressListener,
                             double progressMin, double progressMax, MatePairBuffer matePairs)
            throws DocumentImportException, IOException, DocumentOperationException
    {
        be prog = new be(progressMin, progressMax, progressListener);
        f graphFactory = new f(new com.nordedex.importers.e.c());

        // The arguments are how far reads reach before reference index 0 and past the last
        // reference base. With minPos -5, maxPos 1004 and a reference of 1000 bases, both are 5.
        reassemble.a(-minPos, maxPos-(ref.getSequenceLength()-1));
        // Five subtasks, matching the five beginSubtask calls: first pass, second pass, building
        // the alignment, creating the document and saving.
        CompositeProgressListener alignmentCreationProgress = new CompositeProgressListener(prog, 5);
        String parsingMessage = contigPrefix(contigNum) + String.format("Parsing %,d reads", foundReads+unmappedReads);
        if(unmappedReads > 0) {
            parsingMessage += String.format(" (ignoring %,d unmapped reads)", unmappedReads);
        }
        alignmentCreationProgress.beginSubtask(parsingMessage);
        // first pass: register the insertions of all reads
        for(int i=0; i<currentRefCount; i++) {
            AlignmentRead read = sortedReads.get();
            if ((read.indelOffset != 0) && (read.indelLength > 0)) {
                reassemble.a(read.position + read.indelOffset, read.indelLength, i);
            }
            if ((i+1) % readsPerProgressUpdate == 0) {
                // setProgress returns true when the user has cancelled, and that is turned into
                // DocumentImportException.Canceled.
                if(alignmentCreationProgress.setProgress(i+1, foundReads)) {
                    throw new DocumentImportException.Canceled();
                }
                alignmentCreationProgress.setMessage(contigPrefix(contigNum) + String.format("1st pass parsed %,d reads", (i+1)));

            }
        }

        int numSequences = 0;
        alignmentCreationProgress.beginSubtask(parsingMessage);
        // The second pass starts here. The sorter returns the reads again in the same order, so
        // index i, and numSequences below, refer to the same read in both passes.
        SequenceListOnDisk.Builder alignmentDocBuilder = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, true);

        // The reference is rebuilt with the gaps implied by all registered insertions, and its
        // annotations are shifted to match; it is added before any read.
        SequenceDocument refNucDoc = makeNucleotideDocument(ref, reassemble.a(ref.getCharSequence()).f());
        String contigName = ref.getName() + " Contig";
        alignmentDocBuilder.addAlignmentReferenceSequence(refNucDoc, ProgressListener.EMPTY);

        // Holds the first read of a pair until its partner arrives. Pairs must be adjacent in
        // sorted order, or an IllegalStateException is thrown.
        SequenceDocument oddMate = null;

        // Zero means there is no estimate, and then every read is added unpaired.
        int expectedInsertSize = 0;
        if(matePairs.hasInsertSizeEstimate()) {
            expectedInsertSize = matePairs.estimateInsertSize();
        }

        // second pass: build the gapped read sequences
        for(int i=0; i<currentRefCount; i++) {
            AlignmentRead read = sortedReads.get();
            com.nordedex.geneious.common.a.a readGaps = com.nordedex.geneious.common.a.a.c;
            // Only a positive offset with a negative length adds gaps to the read itself:
            // -indelLength gap characters at indelOffset. Other reads use the default gap set.
            if ((read.indelOffset > 0) && (read.indelLength < 0)) {
                readGaps = new com.nordedex.geneious.common.a.a.a_2().a(read.indelOffset, -read.indelLength).a();
            }
            SequenceCharSequence readSeq = reassemble.a(read.position, 0, readGaps, read.sequence, numSequences).f();

            String name = read.name;
            if(read.reversed) {
                name = SequenceExtractionUtilities.getReversedSequenceName(name);
            }
            int seqLen = readSeq.getInternalSequenceLength();
            SequenceDocument doc;
            // Qualities are used only when present and exactly as long as the bases. Otherwise the
            // read becomes a plain sequence without a quality graph.
            if(read.qualities != null && read.sequence.length() == read.qualities.length()) {
                int[] qualities = new int[seqLen];
                int j=0;
                for(int k=0; k<seqLen; k++) {
                    // gaps get the mean quality of the neighbouring bases
                    if(readSeq.charAtIgnoringEndGaps(k) == '-') {
                        // j indexes the ungapped qualities and moves on only at bases. For
                        // example, a gap between bases of quality 31 and 20 gets (31+20)/2 = 25
                        // under integer division.
                        qualities[k] = (read.quality(j-1)+read.quality(j))/2;
                    } else {
                        qualities[k] = read.quality(j++);
                    }
                }
                doc = seq.createNucleotideGraphSequence(name, readSeq, graphFactory.a(name, qualities));
            } else {
                doc = seq.createNucleotideSequence(name, readSeq);
            }
            numSequences++;

            boolean isMate = ((read.pairFlag != 0) && ((read.pairFlag & 0x20) == 0) && ((read.pairFlag & 0x40) == 0));
            // Pairing is attempted only with an insert-size estimate and for mate-flagged reads
            // named with /1 or /2, the same test used when the estimate was collected.
            if(expectedInsertSize != 0 && isMate && (read.name.endsWith("/1") || read.name.endsWith("/2"))) {
                if(oddMate != null) {
                    if (haveSameBaseName(oddMate, doc)) {
                        // Both mates get the expected insert size as their mate distance, negated
                        // for a reversed mate, in line with the sign used when collecting insert
                        // sizes.
                        alignmentDocBuilder.addSequenceWithMate(oddMate, doc,
                                orientedPosition(oddMate, expectedInsertSize), orientedPosition(doc, expectedInsertSize), ProgressListener.EMPTY);
                        oddMate = null;
                    } else {
                        throw new IllegalStateException("Names don't match for "+oddMate.getName()+" and "+doc.getName());
                    }
                } else {
                    oddMate = doc;
                }
            } else {
                // A read that cannot pair while a mate is still waiting means the pending mate's
                // partner was not next to it.
                if(oddMate != null) {
                    throw new IllegalStateException("Didn't find mate for "+oddMate.getName());
                }
                alignmentDocBuilder.addSequence(doc, ProgressListener.EMPTY);
            }

            if (numSequences % readsPerProgressUpdate == 0) {
                if(alignmentCreationProgress.setProgress(numSequences, foundReads)) {
                    throw new DocumentImportException.Canceled();
                }
                alignmentCreationProgress.setMessage(contigPrefix(contigNum) + String.format("2nd pass parsed %,d reads", numSequences));
            }
        }

        alignmentCreationProgress.beginSubtask(contigPrefix(contigNum) + String.format("Creating contig of %,d reads", foundReads));
        // Building the alignment and wrapping it in a document each report to their own subtask;
        // cancellation is checked once both are done.
        DefaultAlignmentDocument alignment = alignmentDocBuilder.toAlignmentDocument(alignmentCreationProgress);
        alignment.setName(contigName);
        alignment.setContig(true);
        alignmentCreationProgress.beginSubtask(contigPrefix(contigNum) + String.format("Creating contig document of %,d reads", foundReads));
        AnnotatedPluginDocument apDoc = DocumentUtilities.createAnnotatedPluginDocument(alignment, alignmentCreationProgress);
        if(alignmentCreationProgress.isCanceled()) {
            throw new DocumentImportException.Canceled();
        }

        alignmentCreationProgress.beginSubtask(contigPrefix(contigNum) + String.format("Saving contig of %,d reads", foundReads));
        callback.addDocument(apDoc, alignmentCreationProgress);
    }

    private static boolean haveSameBaseName(SequenceDocument a, SequenceDocument b) {
        return baseName(a).equals(baseName(b));
    }

    /**
     * Strips a trailing " (reversed)" and then a trailing /1 or /2, so "r7/1 (reversed)" and
     * "r7/2" both give "r7".
     */
    private static String baseName(SequenceDocument doc) {
        String name = doc.getName();
        String reversed = " (reversed)";
        if (name.endsWith(reversed)) {
            name = name.substring(0, name.length() - reversed.length());
        }
        if (name.endsWith("/1") || name.endsWith("/2")) {
            name = name.substring(0, name.length() - 2);
        }
        return name;
    }

    /**
     * Reversed sequences get the negated value, so the same expected insert size points in the
     * opposite direction for them.
     */
    private int orientedPosition(SequenceDocument seq, int position) {
        return SequenceExtractionUtilities.isReversedSequence(seq) ? -position : position;
    }

    /**
     * The new document keeps the reference's name, description and creation date, but holds the
     * gapped sequence, with annotations shifted to match the gaps.
     */
    private static SequenceDocument makeNucleotideDocument(SequenceDocument ref, SequenceCharSequence seq) {
        DefaultNucleotideSequence refNucDoc = new DefaultNucleotideSequence(ref.getName(), ref.getDescription(), seq, ref.getCreationDate());
        List<SequenceAnnotation> annotations = SequenceExtractionUtilities.adjustAnnotationsForGaps(seq, ref.getSequenceAnnotations());
        for(SequenceAnnotation a : annotations) {
            refNucDoc.addSequenceAnnotation(a);
        }
        return refNucDoc;
    }

    /**
     * The chosen file must import as exactly one document, and that document must be a nucleotide
     * sequence; any other result raises DocumentImportException.
     */
    private static SequenceDocument importReference(int contigNum, File dir, String refName, ProgressListener progressListener) throws DocumentImportException, IOException {
        CompositeProgressListener prog = new CompositeProgressListener(progressListener, 1);
        prog.beginSubtask(contigPrefix(contigNum) + "Importing reference sequence");
        List<AnnotatedPluginDocument> refDocs = PluginUtilities.importDocuments(findReferenceFile(dir, refName), prog);
        SequenceDocument ref;
        if(refDocs.size() == 1) {
            PluginDocument refDoc = refDocs.get(0).getDocumentOrThrow(IOException.class);
            if(refDoc instanceof NucleotideSequenceDocument) {
                ref = (NucleotideSequenceDocument)refDoc;
            } else {
                throw new DocumentImportException("Reference sequence must be a nucleotide sequence document");
            }
        } else {
            throw new DocumentImportException("Failed to find a single reference sequence");
        }
        return ref;
    }

    private static File findReferenceFile(File dir, String refName) throws DocumentImportException {
        // Candidates are tried in order in the input file's directory; for "chr1" these are chr1,
        // chr1.geneious, chr1.fa, chr1.fasta and chr1.fas. The first one that exists and lies
        // inside the directory is used.
        String[] extensions = new String[] {"", ".geneious", ".fa", ".fasta", ".fas" };
        for(String e : extensions) {
            File refFile = new File(dir, refName+e);
            if(isInDirectory(dir, refFile) && refFile.exists()) {
                return refFile;
            }
        }
        String message = "Select reference sequence "+refName;
        FileUtils.f selection = FileUtils.a(Collections.emptyList(), -1, false, true, FileUtils.FileSelectionType.FILES_ONLY, message, "Import", dir.toString());
        // When no candidate is found the user is asked to pick a file. A null result is reported
        // as "Cancelled"; otherwise the first file picked is used.
        if(selection == null) {
            throw new DocumentImportException("Cancelled");
        }
        return selection.a()[0];
    }

    private static boolean isInDirectory(File dir, File file) {
        // A null directory stands for the current working directory. Both paths are made absolute
        // and normalized, so a name like "../x" resolves outside the directory and is rejected,
        // and so is the directory itself.
        Path base = (dir != null ? dir : new File("")).getAbsoluteFile().toPath().normalize();
        Path target = file.getAbsoluteFile().toPath().normalize();
        return !target.equals(base) && target.startsWith(base);
    }
}

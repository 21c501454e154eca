/*
 * Aligns reads against one or more reference sequences by running the external BBMap tool, then
 * turns its SAM output back into contig documents and unused-read lists. assemble writes the
 * references to a FASTA file and the reads to FASTA or FASTQ files in a temporary directory, and
 * builds the argument list. It then runs the tool and imports the SAM together with the reference
 * FASTA. The map of cleaned reference names to input indexes is the state that links the two ends.
 * writeReads and writeSequence are package-visible and take a tool name, so they can write reads
 * for other tools too.
 */
package com.nordedex.plugins.bbtools;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.privateApi.ExecutionForOperation;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.Assembler;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.OperationLocationOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.MultiThreadedProcessingSystem;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class BBMap extends Assembler {
    @Override
    public String getUniqueId() {
        return "BBMap";
    }

    @Override
    public String getName() {
        return "BBMap";
    }

    @Override
    public Options getOptions(
            OperationLocationOptions locationOptions,
            AssemblerInput.Properties inputProperties
    ) throws DocumentOperationException {
        return new BBMapOptions(locationOptions, inputProperties);
    }

    @Override
    public ReferenceSequenceSupport getReferenceSequenceSupport() {
        // More than one reference may be given; each is written as its own FASTA record and
        // matched back by name after import.
        return ReferenceSequenceSupport.MultipleReferenceSequences;
    }

    @Override
    public ContigOutputSupport getContigOutputSupport() {
        return ContigOutputSupport.ContigsOnly;
    }

    @Override
    public boolean providesUnusedReads() {
        // Reads of zero length are reported through addUnusedRead while writing, and unaligned
        // reads through addUnusedReads after import.
        return true;
    }

    @Override
    public void assemble(
            Options o,
            AssemblerInput input,
            ProgressListener rawProgressListener,
            Callback callback
    ) throws DocumentOperationException {
        BBMapOptions options = (BBMapOptions) o;
        File tempDir = null;

        // The four weights split overall progress into writing references (5), writing reads (5),
        // running the tool (80) and importing the SAM (10), matching the four beginSubtask calls
        // below in that order.
        CompositeProgressListener progressListener =
                new CompositeProgressListener(rawProgressListener, 5, 5, 80, 10);
        try {
            tempDir = FileUtilities.createTempDir(false);
            // The options build the first arguments; the ref, out and input-read arguments are
            // appended after them.
            List<String> cmdArguments = options.buildCommand(tempDir);

            String referenceFileName = "ref.fasta";
            String outputFileName = "bbmap.sam";
            // Bare file names are used here, while referencesFile and samOutputFile below point at
            // the same names inside tempDir, which is also handed to runBBTool.
            cmdArguments.add("ref=" + referenceFileName);
            cmdArguments.add("out=" + outputFileName);

            File referencesFile = new File(tempDir, referenceFileName);
            File samOutputFile = new File(tempDir, outputFileName);

            progressListener.beginSubtask("Generating Input Files");
            Map<String, Integer> referenceSequenceNamesToIndexes =
                    writeReferenceSequences(referencesFile, input, progressListener);

            progressListener.beginSubtask("Generating Input Files");
            cmdArguments.addAll(writeReads("BBMap", input, tempDir, progressListener, callback, true));

            progressListener.beginSubtask("Running BBMap");
            // Checked once before launching the tool, since the earlier steps may have been
            // cancelled between their own checks.
            if (progressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }

            ExecutionForOperation.OutputListenerThatNotifiesProgressListener outputListener;

            try {
                outputListener = BBToolsRunner.runBBTool("BBMap", cmdArguments, tempDir, progressListener, false);
            } catch (DocumentOperationException e) {
                // An out-of-memory failure is rethrown with a message carrying the options' memory
                // suggestion; any other failure is rethrown unchanged.
                if (ErrorUtilities.isOutOfMemoryMessage(e.getMessage())) {
                    throw new DocumentOperationException(
                            "There is insufficient memory on your machine to run BBMap with these settings.\n\n" + options.getMemorySuggestion()
                    );
                }
                throw e;
            }
            // Unlabelled subtask for the SAM import; its progress comes from a listener wrapped
            // around both the composite listener and the tool's output listener.
            progressListener.beginSubtask();
            importSamAlignments(
                    referencesFile,
                    referenceSequenceNamesToIndexes,
                    samOutputFile,
                    input,
                    callback,
                    BBToolsRunner.wrapProgressListener(progressListener, outputListener)
            );
            // The report shows the arguments actually used, including the ref, out and in entries
            // added in this method.
            callback.addAssemblyReportText("<br>" + options.formatOutputHtml(cmdArguments, outputListener));
            outputListener.addProgressMessage("Saving Results");
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        } finally {
            // The temporary directory is removed only when running from a distribution; otherwise
            // the input files and SAM output stay on disk.
            if (tempDir != null && PrivateApiUtilities.isRunningFromADistribution()) {
                FileUtilities.deleteDirectory(tempDir, ProgressListener.EMPTY);
            }
        }
    }

    private void importSamAlignments(
            File fastaRefsFile,
            Map<String, Integer> referenceSequenceNamesToIndexes,
            File samFile,
            AssemblerInput assemblerInput,
            Callback callback,
            ProgressListener tracker
    ) throws DocumentOperationException {
        // The SAM importer must be installed; without it nothing can be read back, so the
        // operation fails here.
        final DocumentFileImporter importer = PluginUtilities.getDocumentFileImporter("samImporter");
        if (importer == null) {
            throw new DocumentOperationException("SAM Importer not installed");
        }
        final List<AnnotatedPluginDocument> docs = new ArrayList<AnnotatedPluginDocument>();
        // Collects every document the importer produces, wrapping plain documents so all entries
        // in docs are annotated documents.
        DocumentFileImporter.ImportCallback importCallback = new DocumentFileImporter.ImportCallback() {
            @Override
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                AnnotatedPluginDocument doc = DocumentUtilities.createAnnotatedPluginDocument(document);
                docs.add(doc);
                return doc;
            }

            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                docs.add(document);
                return document;
            }
        };

        // The SAM file comes first, with the reference FASTA passed alongside it so the importer
        // has the reference sequences.
        List<File> filesToImport = Arrays.asList(samFile, fastaRefsFile);
        try {
            importer.importDocumentsFromMultipleFilesReturningUnimported(null, filesToImport, importCallback, tracker);
            for (AnnotatedPluginDocument doc : docs) {
                if (doc.getDocument() instanceof SequenceAlignmentDocument) {
                    SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) doc.getDocument();
                    // A negative index means the alignment has no reference sequence, which the
                    // code treats as an error.
                    int contigIndex = alignment.getContigReferenceSequenceIndex();
                    if (contigIndex < 0) {
                        throw new DocumentOperationException("Bowtie didn't create a contig with a reference sequence");
                    }
                    String referenceName = alignment.getSequence(contigIndex).getName();
                    // Names in the alignment are the cleaned names written by
                    // writeReferenceSequences, so this lookup yields the original input index; for
                    // example "chr1_v2" maps back to the reference originally named "chr1.v2".
                    Integer referenceSequenceIndex = referenceSequenceNamesToIndexes.get(referenceName);
                    if (referenceSequenceIndex == null) {
                        throw new DocumentOperationException(
                                "Can't find reference sequence name '" + referenceName +
                                        "' in input name list: '" + StringUtilities.join(", ", referenceSequenceNamesToIndexes.keySet()) +
                                        "'"
                        );
                    }
                    // Links the contig's reference row to the input's own reference document
                    // instead of the copy read from the FASTA file.
                    alignment.setReferencedSequence(contigIndex, assemblerInput.getReferenceSequenceReference(referenceSequenceIndex));
                    callback.addContigDocument(alignment, null, false, ProgressListener.EMPTY);
                } else if (doc.getDocument() instanceof SequenceListDocument) {  // Unaligned reads
                    // Any sequence list from the import holds reads that did not align, and these
                    // are passed on as unused reads.
                    callback.addUnusedReads((SequenceListDocument) doc.getDocument(), ProgressListener.EMPTY);
                }
            }
        } catch (IOException e) {
            throw new DocumentOperationException("Sam import IO exception" + e.getMessage(), e);
        } catch (DocumentImportException e) {
            throw new DocumentOperationException("Sam import document import exception" + e.getMessage(), e);
        }
    }

    private Map<String, Integer> writeReferenceSequences(
            File file, AssemblerInput input, ProgressListener tracker
    ) throws DocumentOperationException {
        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
            Map<String, Integer> namesToIndexes = new HashMap<String, Integer>();

            // One subtask per reference sequence, each started before that reference is fetched.
            CompositeProgressListener progressListener =
                    new CompositeProgressListener(tracker, input.getNumberOfReferenceSequences());
            for (int i = 0; i < input.getNumberOfReferenceSequences(); i++) {
                if (progressListener.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                progressListener.beginSubtask();
                SequenceDocument referenceSequence = input.getReferenceSequence(i, progressListener);
                // Every non-word character becomes an underscore, so "chr1.v2" is written as
                // "chr1_v2".
                String referenceSequenceName = referenceSequence.getName().replaceAll("\\W", "_");
                // put returns the earlier index when the cleaned name is already present, for
                // example "a-b" and "a.b" both becoming "a_b"; such a clash would make the
                // name-to-index map ambiguous, so it fails.
                if (namesToIndexes.put(referenceSequenceName, i) != null) {
                    throw new DocumentOperationException(
                            "Reference sequences contain duplicate document name after removing special characters: '" + referenceSequenceName + "'"
                    );
                }
                // The description follows the name after a space on the header line; the map holds
                // only the cleaned name.
                writer.write(">" + referenceSequenceName + " " + referenceSequence.getDescription() + "\n");
                // Each '?' in the sequence is written as 'N'.
                writer.write(referenceSequence.getSequenceString().replace("?", "N"));
                writer.write("\n");
            }

            writer.close();
            return namesToIndexes;
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
    }

    static List<String> writeReads(
            String toolName,
            AssemblerInput assemblerInput,
            File outputDir,
            ProgressListener tracker,
            Callback callback,
            boolean reportUnusedReads
    ) throws DocumentOperationException {
        // Used only as the total in progress reports; updateExportProgress counts each mate
        // separately.
        long numReads = assemblerInput.getNumberOfReadSequences();
        AssemblerInput.Reads reads = assemblerInput.getReads();

        String fileExtension;
        BufferedWriter leftWriter = null, rightWriter = null;
        try {
            boolean fastqFormat = false;
            boolean paired = false;
            MultiThreadedProcessingSystem<NucleotideSequenceDocument> leftFastqWriter = null;
            MultiThreadedProcessingSystem<NucleotideSequenceDocument> rightFastqWriter = null;
            long outputReadCount = 0;
            fileExtension = null;
            while (reads.hasNext()) {
                // The mate is taken reversed, as returned by getMateNormalizedReversed; right is
                // null for an unpaired read.
                AssemblerInput.Read read = reads.getNextReadPair();
                NucleotideSequenceDocument left = read.getReadNormalized();
                NucleotideSequenceDocument right = read.getMateNormalizedReversed();

                // Put the /1 read first when the pair arrives the other way round
                if (right != null) {
                    String leftName = left.getName(), rightName = right.getName();
                    // Swaps only when the names are unambiguous: left "x/2" with right "x/1" is
                    // swapped, but a name holding both "/1" and "/2" is left as it is.
                    if (leftName.contains("/2") && !leftName.contains("/1") && rightName.contains("/1") && !rightName.contains("/2")) {
                        NucleotideSequenceDocument temp = left;
                        left = right;
                        right = temp;
                    }
                }

                boolean fastq = left instanceof NucleotideGraphSequenceDocument &&
                        ((NucleotideGraphSequenceDocument) left).hasSequenceQualities();

                boolean pairedPair = right != null;

                // A pair where either sequence is empty is sent to the unused reads and not
                // written; these skipped reads do not count towards outputReadCount.
                if (reportUnusedReads && (left.getSequenceLength() == 0 ||
                        (right != null && right.getSequenceLength() == 0))) {
                    callback.addUnusedRead(read, ProgressListener.EMPTY);
                    continue;
                }

                // The first read actually written fixes the format and pairing for the whole run
                // and opens both output files, so reads2 is created even for unpaired input.
                if (outputReadCount == 0) {
                    fastqFormat = fastq;
                    paired = pairedPair;
                    fileExtension = fastqFormat ? ".fastq" : ".fasta";
                    File leftFile = new File(outputDir, "reads1" + fileExtension);
                    File rightFile = new File(outputDir, "reads2" + fileExtension);
                    leftWriter = new BufferedWriter(new FileWriter(leftFile));
                    rightWriter = new BufferedWriter(new FileWriter(rightFile));
                    leftFastqWriter = createFastqWriter("fastqWriter1", leftWriter, fastqFormat);
                    rightFastqWriter = createFastqWriter("fastqWriter2", rightWriter, fastqFormat);
                }
                // Every later read must match the quality setting of the first, or the run fails.
                if (fastq != fastqFormat) {
                    throw new DocumentOperationException(toolName + " doesn't support a mixture of sequences with and without quality");
                }
                leftFastqWriter.add(left);
                // A paired read after unpaired ones, or the other way round, fails here.
                if (paired != pairedPair) {
                    throw new DocumentOperationException(toolName + " doesn't support a mixture of paired and unpaired reads");
                }
                if (pairedPair) {
                    // The mate is checked for qualities on its own, since a pair may mix a quality
                    // and a non-quality sequence.
                    boolean fastqRight = (right instanceof NucleotideGraphSequenceDocument && ((NucleotideGraphSequenceDocument) right).hasSequenceQualities());
                    if (fastqRight != fastqFormat) {
                        throw new DocumentOperationException(toolName + " doesn't support a mixture of sequences with and without quality");
                    }
                    rightFastqWriter.add(right);
                }
                // Called once per sequence written, so a pair advances the count by two.
                outputReadCount = updateExportProgress(outputReadCount, numReads, tracker);
                if (pairedPair) {
                    outputReadCount = updateExportProgress(outputReadCount, numReads, tracker);
                }
            }
            // Writers exist only if at least one read was written; the processing systems must
            // finish draining their queues before the files are closed, or records could be lost.
            if (leftWriter != null) {
                leftFastqWriter.waitForCompletion();
                rightFastqWriter.waitForCompletion();
                leftWriter.close();
                // Set to null after closing so the attemptClose calls in finally skip them.
                leftWriter = null;
                rightWriter.close();
                rightWriter = null;
            }
            // Reached when reads existed but all had an empty read or mate, or when there were no
            // reads at all.
            if (outputReadCount == 0) {
                throw new DocumentOperationException("There are no reads where both the read and mate sequence have length>0");
            }
            final List<String> commandLineArguments = new ArrayList<String>();
            // Paired input gives "in=reads#.fastq" or "in=reads#.fasta", where the # names both
            // reads1 and reads2; unpaired input gives "in=reads1.fastq" or "in=reads1.fasta".
            commandLineArguments.add(
                    "in=reads" + (paired ? "#" : "1") + fileExtension
            );
            if (fastqFormat) {
                // Qualities are written with an offset of 33 in writeFastqRecord, and this
                // argument states that offset to the tool.
                commandLineArguments.add("qin=33");
            }
            return commandLineArguments;
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        } finally {
            // Closes whatever is still open when an exception left the writers set.
            GeneralUtilities.attemptClose(leftWriter);
            GeneralUtilities.attemptClose(rightWriter);
        }
    }

    private static MultiThreadedProcessingSystem<NucleotideSequenceDocument> createFastqWriter(String name, final BufferedWriter writer, final boolean fastqFormat) {
        // Each system writes queued documents to one writer through process, so one system per
        // output file keeps left and right records in their own files.
        return new MultiThreadedProcessingSystem<NucleotideSequenceDocument>(name, 10, 1000, 1) {
            public void writeDocument(NucleotideSequenceDocument document) throws DocumentOperationException {
                try {
                    writeSequence(writer, document, fastqFormat);
                } catch (IOException e) {
                    throw new DocumentOperationException(e);
                }
            }

            @Override
            public void process(Object o) throws DocumentOperationException {
                writeDocument((NucleotideSequenceDocument) o);
            }
        };
    }

    private static long updateExportProgress(long outputReadCount, long numReads, ProgressListener tracker) throws DocumentOperationException.Canceled {
        ++outputReadCount;
        // Progress is reported at every 1000th sequence, and a message at every 10000th; for
        // example going from 9999 to 10000 triggers both.
        if (outputReadCount % 1000 == 0) {
            // setProgress returning true means cancellation was requested.
            if (tracker.setProgress(outputReadCount, numReads)) {
                throw new DocumentOperationException.Canceled();
            }
            if (outputReadCount % 10000 == 0) {
                tracker.setMessage("Exported " + StringUtilities.commaFormat(outputReadCount) + " of " + StringUtilities.commaFormat(numReads) + " reads");
            }
        }
        return outputReadCount;
    }

    static void writeSequence(BufferedWriter writer, SequenceDocument sequence, boolean fastqFormat) throws IOException {
        if (fastqFormat) {
            // The cast holds because writeReads picks FASTQ only when the sequences are graph
            // documents with qualities.
            writeFastqRecord(sequence.getName(), writer, (NucleotideGraphSequenceDocument) sequence);
        } else {
            writeFastaRecord(sequence.getName(), writer, sequence);
        }
    }

    private static void writeFastaRecord(String name, BufferedWriter writer, SequenceDocument sequence) throws IOException {
        name = cleanReadName(name) + "\n";
        writer.write(">" + name);
        writer.write(getDnaSequenceText(sequence) + "\n");
    }

    private static void writeFastqRecord(String name, BufferedWriter writer, NucleotideGraphSequenceDocument sequence) throws IOException {
        writer.write("@" + cleanReadName(name).replace(" ", "_") + "\n");
        writer.write(getDnaSequenceText(sequence));
        writer.write("\n+\n");

        int sequenceLength = sequence.getSequenceLength();

        for (int i = 0; i < sequenceLength; i++) {
            int quality = sequence.getSequenceQuality(i);
            // Qualities are clamped to 0..93, so each character lies between '!' (33) and '~'
            // (126); a quality of 40 becomes 'I' (73) and 100 becomes '~'.
            if (quality < 0) {
                quality = 0;
            }
            if (quality > 93) {
                quality = 93;
            }
            writer.write((char) (33 + quality));
        }
        writer.write("\n");
    }

    private static String getDnaSequenceText(SequenceDocument sequence) {
        // Upper-cases the bases and turns RNA into DNA, so "acgu" becomes "ACGT".
        return sequence.getSequenceString().toUpperCase().replace('U', 'T');
    }

    private static String cleanReadName(String s) {
        // "read1 (reversed)" becomes "read1", and any remaining spaces become underscores, so "my
        // read" becomes "my_read".
        if (s.endsWith(" (reversed)")) {
            s = s.substring(0, s.length() - " (reversed)".length());
        }
        return s.replace(' ', '_');
    }

    public boolean canRunOnGeneiousServer() {
        return true;
    }
}

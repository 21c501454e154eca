/*
 * Runs BBTools command-line programs on sequence documents and brings the results back as
 * documents. runOperation checks each input's nucleotide, quality and mate counts. It then exports
 * the input to FASTA or FASTQ in a temporary directory, builds the command from the options plus
 * in/out arguments, and runs the tool through runBBTool. The output files are imported as a
 * sequence list, paired index by index when the input had mates, and handed to the operation
 * callback. Progress is split over nested CompositeProgressListeners, and cancellation is checked
 * between steps. The BBMap folder name is computed once, when the class loads.
 */
package com.nordedex.plugins.bbtools;

import com.nordedex.fileimportexport.fasta.FastaImporter;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.privateApi.ExecutionForOperation;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.O;
import com.nordedex.utilities.u;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/** Code that can be used to run a query in bbmap or related tools
 *
 */
public class BBToolsRunner {

    /** Runs bb tools.
     *
     * @param toolName Name of the tool.
     * @param arguments The arguments to pass.
     * @param workingDir The directory to run the tool from.
     * @param progressListener The listener for progress.
     * @param throwOnMemory Should we show an insufficient memory error message if the run fails due to insufficient memory
     * @return An object that gives access to parts of the standard out and error streams.
     * @throws DocumentOperationException If the operation fails.
     */
    public static ExecutionForOperation.OutputListenerThatNotifiesProgressListener runBBTool(String toolName, List<String> arguments, File workingDir, ProgressListener progressListener, boolean throwOnMemory) throws DocumentOperationException {
        // Set to indeterminate because the external process gives no fraction of work done.
        progressListener.setIndeterminateProgress();
        // An empty map is passed as the environment argument, so no extra variables are supplied
        // by this code.
        Map<String, String> environment = Collections.emptyMap();
        Logs.info("Running " + toolName + ": " + StringUtilities.join(" ", arguments) + " from " + workingDir);
        try {
            return ExecutionForOperation.execute(toolName, arguments, environment, workingDir, progressListener);
        } catch (DocumentOperationException e) {
            // When the caller asks for it and the failure text is recognised as out-of-memory, the
            // raw error is replaced by the generic advice to raise the memory limit.
            if(throwOnMemory && ErrorUtilities.isOutOfMemoryMessage(e.getMessage())) {
                throw insufficientMemoryException(toolName);
            }
            // Matches a JVM start-up failure: one of two VM-initialisation phrases together with
            // one of three phrases about reserving or sizing memory, compared case-insensitively.
            // Here the requested heap could not be set up at all, so the advice is to lower the
            // memory rather than raise it.
            if((messageContains(e, "Error occurred during initialization of VM") || messageContains(e, "Could not create the Java virtual machine")) && (
                    messageContains(e, "Could not reserve enough space for")
                    || messageContains(e, "The specified size exceeds the maximum representable size")
                    || messageContains(e, "for parallel garbage collection for the requested")
            )) {
                throw new DocumentOperationException("Your computer does not support running " + toolName + " with the specified amount of memory. Try reducing the maximum available memory in the advanced " + toolName + " settings.");
            }
            // Any other failure is rethrown unchanged.
            throw e;
        }
    }

    /**
     * Case-insensitive substring test on the exception message; the message must be non-null, or
     * toLowerCase throws NullPointerException.
     */
    private static boolean messageContains(DocumentOperationException e, String str) {
        return e.getMessage().toLowerCase().contains(str.toLowerCase());
    }

    /**
     * Passes all four values on to u.a. runOperation calls this after the output's description is
     * set and before the output is renamed.
     */
    static void reportRun(String toolName, List<String> arguments, AnnotatedPluginDocument output, ExecutionForOperation.OutputListenerThatNotifiesProgressListener listener) {
        u.a(toolName, arguments, output, listener);
    }

    /**
     * Computed during class initialisation, so the IllegalStateException from a missing folder
     * makes the class fail to load.
     */
    private static final String bbmapFolderName = findBBMapFolderName();

    /**
     * Scans the folder that holds AbstractBBOptions' upgrade_instructions.txt resource for entries
     * named "BBMap_" plus a suffix. It returns only the suffix, not the full name, so for an entry
     * "BBMap_x" the result is "x".
     */
    private static String findBBMapFolderName() {
        File dir = FileUtilities.getResourceForClass(AbstractBBOptions.class, "upgrade_instructions.txt").getParentFile();
        String[] children = dir.list();
        // File.list returns null when dir is not a directory or cannot be read.
        if(children == null) {
            throw new IllegalStateException("Can't list contents of application folder: " + dir);
        }
        String ourVersion = null;
        for(String c : children) {
            if(c.startsWith("BBMap_")) {
                String thisVersion = c.substring("BBMap_".length());
                // The first match is taken as is; a later match replaces it only when
                // O.compare(later, current) is greater than zero.
                if(ourVersion == null || O.compare(thisVersion, ourVersion) > 0) {
                    ourVersion = thisVersion;
                }
            }
        }
        if(ourVersion != null) {
            return ourVersion;
        }
        // Reached only when no entry starts with "BBMap_".
        throw new IllegalStateException("Can't find BBMap sub-folder in " + dir);
    }

    public static String getBbmapFolderName() {
        return bbmapFolderName;
    }

    /**
     * Imports the two mate files separately, then pairs them, with progress split into three equal
     * parts. The result is null if either file yields no sequences.
     */
    static AnnotatedPluginDocument importPairedReads(
            AnnotatedPluginDocument originalDocument,
            File read1In,
            File read2In,
            ProgressListener progressListener,
            boolean hasQuality) throws DocumentOperationException {
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 3);

        compositeProgressListener.beginSubtask();
        AnnotatedPluginDocument doc1 = importSequences(read1In, compositeProgressListener, hasQuality, null);

        compositeProgressListener.beginSubtask();
        AnnotatedPluginDocument doc2 = importSequences(read2In, compositeProgressListener, hasQuality, null);

        compositeProgressListener.beginSubtask();
        return pairReadDocuments(originalDocument, compositeProgressListener, doc1, doc2);
    }

    /**
     * Mates sequence i of doc1 with sequence i of doc2 in one paired list. The original must hold
     * PairedReads, or the cast fails, and both lists must be the same length.
     */
    private static AnnotatedPluginDocument pairReadDocuments(AnnotatedPluginDocument originalDocument, ProgressListener progressListener, AnnotatedPluginDocument doc1, AnnotatedPluginDocument doc2) throws DocumentOperationException {
        if(doc1 == null || doc2 == null) {
            return null;
        }
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 2);
        compositeProgressListener.beginSubtask();
        PairedReads originalPairedReads = (PairedReads)originalDocument.getDocument();
        // The expected distance of the first original read's mate is used as the fragment size for
        // every new pair. Its sign is dropped.
        int assumedFragmentSize = Math.abs(originalPairedReads.getMateExpectedDistance(0));
        List<? extends SequenceDocument> seq1 = ((SequenceListDocument)doc1.getDocument()).getNucleotideSequences();
        List<? extends SequenceDocument> seq2 = ((SequenceListDocument)doc2.getDocument()).getNucleotideSequences();
        // Pairing by index only holds if both reads of each pair were kept or dropped together.
        if(seq1.size() != seq2.size()) {
            throw new DocumentOperationException("BBTools returned files with different numbers of sequences. Got " + seq1.size() + " and " + seq2.size());
        }
        SequenceListOnDisk.Builder sequenceListBuilder = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
        for (int i = 0; i < seq1.size(); i++) {
            // The return value of setProgress is ignored; cancellation is checked once after the
            // loop.
            compositeProgressListener.setProgress(i, seq1.size());
            sequenceListBuilder.addSequenceWithMate(seq1.get(i), seq2.get(i), assumedFragmentSize, assumedFragmentSize, ProgressListener.EMPTY);
        }
        if(compositeProgressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        compositeProgressListener.beginSubtask();
        DefaultSequenceListDocument result = sequenceListBuilder.toSequenceListDocument(compositeProgressListener);
        if(compositeProgressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        copySequenceFields(originalDocument, result);
        return DocumentUtilities.createAnnotatedPluginDocument(result);
    }

    /**
     * Copies the original document's fields onto the result, then copies the description only when
     * it is a String. A null original leaves the result unchanged.
     */
    private static void copySequenceFields(AnnotatedPluginDocument original, AbstractPluginDocument result) throws DocumentOperationException {
        if(original != null) {
            SequenceExtractionUtilities.copyDocumentFields(original.getDocument(), result, false);
            Object description = original.getFieldValue(DocumentField.DESCRIPTION_FIELD);
            if(description instanceof String) {
                result.setFieldValue(DocumentField.DESCRIPTION_FIELD, description);
            }
        }
    }

    /*
    Imports the sequences in the file; returns null if it contains none.
     */
    static AnnotatedPluginDocument importSequences(File allPairedFile, ProgressListener progressListener, boolean hasQuality, AnnotatedPluginDocument originalDocument) throws DocumentOperationException {
        // FASTQ goes through a plugin looked up by class name, which may be absent and so null;
        // FASTA uses a FastaImporter built directly.
        @SuppressWarnings("rawtypes") DocumentFileImporter importer = hasQuality ? PluginUtilities.getDocumentFileImporter("com.nordedex.plugins.fileimportexport.fastq.FastqImporter") : new FastaImporter(SequenceDocument.Alphabet.NUCLEOTIDE, ImportUtilities.ImportDocumentType.Sequences);
        if(importer == null) {
            throw new DocumentOperationException("Can't find fastq importer plugin");
        }
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 2);
        // Every imported sequence is appended to this one builder rather than kept as a separate
        // document.
        final SequenceListOnDisk.Builder b = new SequenceListOnDisk.Builder(true, SequenceDocument.Alphabet.NUCLEOTIDE, false);
        // A one-element array lets the anonymous callback record a failure, since a captured local
        // must be effectively final.
        final DocumentOperationException[] problemWithDocuments = new DocumentOperationException[1];
        DocumentFileImporter.ImportCallback callback = new DocumentFileImporter.ImportCallback() {
            @Override
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                // Once a failure is recorded, each later sequence is dropped without being added.
                if(problemWithDocuments[0] != null) {
                    return null;
                }
                try {
                    b.addSequence((SequenceDocument) document, ProgressListener.EMPTY);
                    return null;
                } catch (DocumentOperationException e) {
                    problemWithDocuments[0] = e;
                    return null;
                }
            }

            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                // This overload fails on any call, so the importer must pass only plain
                // PluginDocuments.
                throw new IllegalStateException();
            }
        };
        try {
            @SuppressWarnings("unchecked") Options options = importer.getOptions(Collections.singletonList(allPairedFile), ProgressListener.EMPTY);
            // Forces Sanger decoding, matching the qin=33 argument runOperation gives the tool.
            if(hasQuality && options != null) {
                // Set the quality encoding to 'sanger'
                Options qualityOptions = options.getChildOptions().get("qualityOptions");
                // Applies only when the importer exposes an encoding choice.
                if(qualityOptions != null && qualityOptions.getValue("encoding") != null) {
                    qualityOptions.setStringValue("encoding", "sanger");
                    // Reads the value back, so a value the option rejected becomes an error
                    // instead of a silent wrong decoding.
                    if(!"sanger".equals(qualityOptions.getValueAsString("encoding"))) {
                        throw new IllegalStateException("Error in plugin: BBDuk output fastq file does not have sanger quality encoding");
                    }
                }
            }
            //noinspection unchecked
            importer.importDocuments(options, allPairedFile, callback, compositeProgressListener);
            // Checks the caller's listener, not the composite one, after the import.
            if(progressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            // An empty output file gives null, which runOperation reports as the tool producing no
            // results.
            if(b.getNumberOfSequences() == 0) {
                return null;
            }
            // The second half of the progress covers building the list document.
            compositeProgressListener.beginNextSubtask();
            if(compositeProgressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            DefaultSequenceListDocument sequenceList = b.toSequenceListDocument(compositeProgressListener);
            copySequenceFields(originalDocument, sequenceList);
            AnnotatedPluginDocument allPaired = DocumentUtilities.createAnnotatedPluginDocument(sequenceList);
            if(compositeProgressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            return allPaired;
        } catch (IOException | DocumentImportException e) {
            // Import and I/O failures are rethrown wrapped as DocumentOperationException.
            throw new DocumentOperationException(e);
        }
    }

    /**
     * Exports with the "fastqPairedExporter" or "fastaPairedExporter" plugin and its default
     * options, writing to allPairedFile. The export counts as failed unless both read1File and
     * read2File exist afterwards.
     */
    @SuppressWarnings("rawtypes")
    static void exportPairedFiles(AnnotatedPluginDocument document, ProgressListener progressListener, File allPairedFile, File read1File, File read2File, boolean hasQuality) throws IOException, DocumentOperationException {
        String type = hasQuality ? "fastq" : "fasta";
        DocumentFileExporter exporter = PluginUtilities.getDocumentFileExporter(type + "PairedExporter");
        if(exporter == null) {
            throw new DocumentOperationException("Can't find " + type + " paired exporter plugin");
        }
        //noinspection unchecked
        exporter.export(allPairedFile, new AnnotatedPluginDocument[]{document}, progressListener, exporter.getOptions());
        if(progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        if(!read1File.exists() || !read2File.exists()) {
            throw new DocumentOperationException("Export to " + type + " format failed");
        }
    }

    /**
     * Writes nucleotide sequences; the result is true when the sequences were written as mate
     * pairs.
     */
    static boolean exportSequences(AnnotatedPluginDocument document, ProgressListener progressListener, File output, boolean hasQuality) throws IOException, DocumentOperationException {
        return writeSequences(document, progressListener, output, hasQuality, false);
    }

    /**
     * Writes each sequence with BBMap.writeSequence, interleaving mates so each pair is written
     * once, at its lower index. Example: mate indices [1,0,3,2] write 0,1 at i=0, skip i=1, write
     * 2,3 at i=2; count ends at 4, equal to the size, so the result is true.
     */
    static boolean writeSequences(AnnotatedPluginDocument document, ProgressListener progressListener, File output, boolean hasQuality, boolean aminoAcids) throws IOException, DocumentOperationException {
        // The writer is closed only after the loop finishes.
        BufferedWriter writer = new BufferedWriter(new FileWriter(output));
        List<? extends SequenceDocument> sequences;
        PairedReads pairedReads = null;
        PluginDocument documentSequences = document.getDocument();
        if(documentSequences instanceof SequenceListDocument) {
            SequenceListDocument sequenceList = (SequenceListDocument)documentSequences;
            sequences = aminoAcids ? sequenceList.getAminoAcidSequences() : sequenceList.getNucleotideSequences();
            if(!aminoAcids && sequenceList instanceof PairedReads) {
                pairedReads = (PairedReads)sequenceList;
            }
        }
        else {
            // A document that is not a list must itself be a SequenceDocument, or the cast fails.
            sequences = Collections.singletonList((SequenceDocument)documentSequences);
        }
        int count = 0;
        for(int i = 0; i < sequences.size(); i++) {
            SequenceDocument seq = sequences.get(i);
            // setProgress returning true means the user cancelled.
            if(progressListener.setProgress(i, sequences.size())) {
                throw new DocumentOperationException.Canceled();
            }
            int mateIndex = pairedReads != null ? pairedReads.getMateIndex(i) : -1;
            if(mateIndex >= 0) {
                // Counts both ends of every pair, so a fully paired list ends with count equal to
                // its size.
                count++;
                // This sequence was already written with its mate.
                if(mateIndex < i) {
                    // The mate comes earlier in the input file
                    continue;
                }
                if(mateIndex == i) {
                    throw new IOException("Sequence is its own mate!");
                }
                SequenceDocument mate = sequences.get(mateIndex);
                // A negative expected distance marks a read to be reverse-complemented before it
                // is written.
                if(pairedReads.getMateExpectedDistance(i) < 0) {
                    seq = SequenceExtractionUtilities.reverseComplement(seq);
                }
                if(pairedReads.getMateExpectedDistance(mateIndex) < 0) {
                    mate = SequenceExtractionUtilities.reverseComplement(mate);
                }
                String thisName = seq.getName();
                String mateName = mate.getName();
                // Puts the "/1" read first. Example: seq "r7/2" with mate "r7/1" is written as
                // r7/1, then r7/2.
                if(thisName.contains("/2") && !thisName.contains("/1") && mateName.contains("/1") && !mateName.contains("/2")) {
                    // This sequence is probably the reverse read
                    SequenceDocument temp = seq;
                    seq = mate;
                    mate = temp;
                }
                BBMap.writeSequence(writer, seq, hasQuality);
                BBMap.writeSequence(writer, mate, hasQuality);
            }
            else {
                BBMap.writeSequence(writer, seq, hasQuality);
            }
        }
        writer.close();
        if(progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        // A count between zero and the size means some sequences had no mate; the file has already
        // been written by then.
        if(count > 0 && count != sequences.size()) {
            throw new DocumentOperationException("Can't handle a mixture of paired and unpaired reads");
        }
        return count > 0;
    }

    /**
     * The debug branches keep the temporary files in a "bbtools" folder under user.dir and add
     * system details to the no-results message; as shown, this returns false.
     */
    private static boolean isDebugEnabled() {
        return false;
    }

    /**
     * Processes each document in turn; an exception for one document stops the rest. Per document,
     * progress is weighted 10/80/5/5 for export, tool run, import and save.
     */
    public static void runOperation(AnnotatedPluginDocument[] annotatedDocuments,
                                     ProgressListener progressListener,
                                     DocumentOperation.OperationCallback callback,
                                     AbstractBBOptions options,
                                     String urnExtra,
                                     String toolName,
                                     DescriptionProvider descriptionProvider, String takesTooLongHint) throws DocumentOperationException {
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, annotatedDocuments.length);
        for (AnnotatedPluginDocument originalDocument : annotatedDocuments) {
            Integer nucleotideCount = (Integer) originalDocument.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
            // A null count means the field is absent, which is treated the same as zero.
            if(nucleotideCount == null || nucleotideCount < 1) {
                throw new DocumentOperationException(toolName +" only works on nucleotide sequences.");
            }
            Integer qualitySequenceCount = (Integer) originalDocument.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_QUALITY_COUNT);
            boolean hasQuality = qualitySequenceCount != null && qualitySequenceCount > 0;
            // Quality scores must be present on all sequences or on none.
            if(hasQuality && qualitySequenceCount < nucleotideCount) {
                throw new DocumentOperationException(toolName +" does not support a mixture of sequences with and without quality");
            }
            Integer pairedSequenceCount = (Integer) originalDocument.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_MATES_COUNT);
            boolean hasPairs = pairedSequenceCount != null && pairedSequenceCount > 0;
            // The same all-or-none rule applies to mates.
            if(hasPairs && pairedSequenceCount < nucleotideCount) {
                throw new DocumentOperationException(toolName +" does not support a mixture of paired and unpaired sequences");
            }
            compositeProgressListener.beginSubtask();
            CompositeProgressListener operationProgressListener = new CompositeProgressListener(compositeProgressListener, new double[] {10, 80, 5, 5});

            File tempDir = null;
            try {
                tempDir = FileUtilities.createTempDir(false);
                if(isDebugEnabled()) {
                    tempDir = new File(System.getProperty("user.dir"), "bbtools");
                    //noinspection ResultOfMethodCallIgnored
                    tempDir.mkdirs();
                }
                String extension = hasQuality ? ".fastq" : ".fasta";
                // For paired input the exporter writes to input plus the extension, and the tool
                // later reads input1 and input2, whose existence exportPairedFiles checks.
                File allPairedInFile = new File(tempDir, "input" + extension);
                File read1InFile = new File(tempDir, "input1" + extension);
                File read2InFile = new File(tempDir, "input2" + extension);
                File read1OutFile = new File(tempDir, "output1" + extension);
                File read2OutFile = new File(tempDir, "output2" + extension);
                operationProgressListener.beginSubtask();
                if (hasPairs) {
                    exportPairedFiles(originalDocument, operationProgressListener, allPairedInFile, read1InFile, read2InFile, hasQuality);
                } else {
                    exportSequences(originalDocument, operationProgressListener, read1InFile, hasQuality);
                }
                if(operationProgressListener.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }

                operationProgressListener.beginSubtask();
                // The list returned by buildCommand must be mutable, since arguments are appended
                // to it.
                List<String> arguments = options.buildCommand(tempDir);
                if(hasQuality) {
                    // Geneious uses ASCII 33 encoding (Sanger)
                    arguments.add("qin=33");
                }
                // File names only: they are resolved against tempDir, which runBBTool uses as the
                // working directory.
                arguments.add("in=" + read1InFile.getName());
                if (hasPairs) {
                    arguments.add("in2=" + read2InFile.getName());
                }
                arguments.add("out=" + read1OutFile.getName());
                if (hasPairs) {
                    arguments.add("out2=" + read2OutFile.getName());
                }

                // Passing true turns a recognised out-of-memory failure into
                // insufficientMemoryException.
                ExecutionForOperation.OutputListenerThatNotifiesProgressListener processOutputListener = runBBTool(toolName, arguments, tempDir, operationProgressListener, true);

                if(operationProgressListener.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }

                operationProgressListener.beginSubtask();
                ProgressListener wrappedProgressListener = wrapProgressListener(operationProgressListener, processOutputListener);

                AnnotatedPluginDocument output = null;
                // length() is 0 for both a missing and an empty file, and either way output stays
                // null.
                if(read1OutFile.length() > 0) {
                    if (hasPairs) {
                        output = importPairedReads(originalDocument, read1OutFile, read2OutFile, wrappedProgressListener, hasQuality);
                    } else {
                        output = importSequences(read1OutFile, wrappedProgressListener, hasQuality, originalDocument);
                    }
                }
                // With no output, stderr is checked for an out-of-memory message first; otherwise
                // an HTML error is built with the command run and the tool's stderr.
                if(output == null) {
                    String code = processOutputListener.getStandardError();
                    if(ErrorUtilities.isOutOfMemoryMessage(code)) {
                        throw insufficientMemoryException(toolName);
                    }
                    String message = "<html><b>" + toolName + " produced no results.</b>";
                    if(takesTooLongHint != null) {
                        message += " " + takesTooLongHint;
                    }
                    message += "\n\nCommand Run: " + StringUtilities.join(" ", arguments);
                    if(isDebugEnabled()) {
                        message += "\n\nWorking Directory: " + tempDir;
                        message += "\n\nProperties: " + System.getProperties();
                        message += "\n\nEnv: " + System.getenv();
                        message += "\n\nProcessBuilder-Env: " + new ProcessBuilder().environment();
                    }
                    message += "\n\n<b>" + toolName + " produced the following output:</b>\n\n" + code;

                    message += "</html>";
                    // Every newline becomes <br>, including those inside the tool's own output.
                    message = message.replace("\n", "<br>");
                    throw new DocumentOperationException(message);
                }
                // The description is filled from the tool's stderr only when it is missing or
                // empty.
                if(descriptionProvider != null && (output.getFieldValue(DocumentField.DESCRIPTION_FIELD) == null || "".equals(output.getFieldValue(DocumentField.DESCRIPTION_FIELD)))) {
                    output.setFieldValue(DocumentField.DESCRIPTION_FIELD,
                            descriptionProvider.describe(processOutputListener.getStandardError())
                    );
                }
                reportRun(toolName, arguments, output, processOutputListener);
                // The new name is the original document's name with urnExtra appended.
                output.setName(originalDocument.getName() + urnExtra);
                if(operationProgressListener.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                processOutputListener.addProgressMessage("Saving Results");
                operationProgressListener.beginSubtask();
                callback.addDocument(output, false, operationProgressListener);
            } catch (IOException e) {
                throw new DocumentOperationException(e);
            } finally {
                // The temporary directory is deleted only when running from a distribution and
                // debug is off; otherwise it stays on disk.
                if(tempDir != null && PrivateApiUtilities.isRunningFromADistribution() && !isDebugEnabled()) {
                    FileUtilities.deleteDirectory(tempDir, ProgressListener.EMPTY);
                }
            }
        }
    }

    /**
     * Returns the exception rather than throwing it, so callers write throw
     * insufficientMemoryException(...).
     */
    public static DocumentOperationException insufficientMemoryException(String toolName) {
        return new DocumentOperationException("There is insufficient memory allocated to " + toolName + " to run "+toolName+" with these settings. Try increasing the maximum available memory in the advanced "+toolName+" settings.");
    }

    /**
     * Fails at once if the user has cancelled. Otherwise it sets the "Geneious: " prefix and
     * returns a listener whose messages are forwarded to processOutputListener, so import messages
     * appear alongside the tool's output.
     */
    public static ProgressListener wrapProgressListener(CompositeProgressListener progressListener, final ExecutionForOperation.OutputListenerThatNotifiesProgressListener processOutputListener) throws DocumentOperationException.Canceled {
        if(progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        processOutputListener.setProgressPrefix("Geneious: ");
        processOutputListener.addProgressMessage("Importing Results");
        //noinspection ConstantConditions
        return new ProgressListener.Wrapper(progressListener) {
            @Override
            protected void _setMessage(String message) {
                processOutputListener.addProgressMessage(message);
            }
        };
    }

    /**
     * Turns the tool's standard error text into the output document's description.
     */
    interface DescriptionProvider {
        String describe(String toolMessage);
    }
}

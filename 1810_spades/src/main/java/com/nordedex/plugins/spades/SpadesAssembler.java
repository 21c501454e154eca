/*
 * Runs the SPAdes assembler as an external process and imports its results. assemble drives the
 * whole path: it validates the input libraries, then writes each library to files in a new
 * temporary directory while building the command-line argument list. It then runs the tool, or
 * reuses an existing results directory, and passes the FASTA output back through the assembler
 * callback as contigs, scaffolds, transcripts or corrected reads. Known failure texts in the tool
 * output are turned into more specific HTML error messages. The only state kept across calls is
 * the previous run's working directory, which is deleted when the next run starts.
 */
package com.nordedex.plugins.spades;

import com.nordedex.blast.KeyCounter;
import com.nordedex.fileimportexport.fasta.FastaImporter;
import com.nordedex.geneious.common.logging.Logging;
import com.nordedex.geneious.common.operations.SetDataTypeOperation;
import com.nordedex.geneious.privateApi.ExecutionForOperation;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.Assembler;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput.DataType;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput.Library;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput.PairedDataType;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.OperationLocationOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.CommandLineUtilities;
import com.nordedex.utilities.ExecutionUtilities;
import com.nordedex.utilities.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class SpadesAssembler extends Assembler {
    @Override
    public String getUniqueId() {
        return "nordedex.spades";
    }

    @Override
    public String getName() {
        return "SPAdes";
    }

    @Override
    public Options getOptions(OperationLocationOptions locationOptions, AssemblerInput.Properties inputData) throws DocumentOperationException {
        return new SpadesOptions(locationOptions, inputData);
    }

    @Override
    public ReferenceSequenceSupport getReferenceSequenceSupport() {
        return ReferenceSequenceSupport.NoReferenceSequence;
    }

    @Override
    public ContigOutputSupport getContigOutputSupport() {
        return ContigOutputSupport.ConsensusOnly;
    }

    @Override
    public boolean providesUnusedReads() {
        return false;
    }

    /**
     * Appends "--option" followed by the bare file name, not its full path. This only resolves
     * because the tool is executed with the temp directory as its working directory, and the input
     * files are written there. For example, option "s1" gives "--s1" followed by the file's name.
     */
    private static void addFileOption(List<String> args, String option, File file) {
        args.add("--" + option);
        args.add(file.getName());
    }

    /**
     * Builds the forward and reverse options from one tag: tag "pe1" yields "--pe1-1 <forward>
     * --pe1-2 <reverse>", in that order.
     */
    private static void addPairedFileOptions(List<String> args, String option, File fileForward, File fileReverse) {
        addFileOption(args, option + "-1", fileForward);
        addFileOption(args, option + "-2", fileReverse);
    }


    /**
     * Directory of the most recent run. It is kept on disk after a run finishes and is only
     * deleted when the next run calls replaceWorkingDirectory. All access goes through that
     * synchronized method.
     */
    private File workingDirectory;

    // Deletes the previous run's working directory and remembers the new one so it can be deleted on the next run.
    private synchronized void replaceWorkingDirectory(File newWorkingDir) {
        if(workingDirectory != null && workingDirectory.exists()) {
            FileUtilities.deleteDirectory(workingDirectory, ProgressListener.EMPTY);
        }
        workingDirectory = newWorkingDir;
    }

    @SuppressWarnings("SuspiciousMethodCalls")
    @Override
    public void assemble(Options options, AssemblerInput inputData, ProgressListener progressListener, Callback assemblyFinishedCallback) throws DocumentOperationException {
        // Deletes the previous run's directory before any new files are written and leaves the
        // field null until the finally block records this run's directory.
        replaceWorkingDirectory(null);

        SpadesOptions spadesOptions = (SpadesOptions) options;        
        File temp = null;
        // Progress is weighted 10/80/10 across the three subtasks begun below: generating input
        // files, running SPAdes, and importing results.
        final CompositeProgressListener overallProgress = new CompositeProgressListener(progressListener, 10, 80, 10);
        try {
            overallProgress.beginSubtask("Generating Input Files");
            List<AssemblerInput.Library> inputFilesList = inputData.getLibraries();
            validateLibraries(inputFilesList);

            // Within input generation, 20 parts go to building option arguments and 80 parts to
            // writing library files, switched by beginNextSubtask.
            CompositeProgressListener localProgress = new CompositeProgressListener(overallProgress, 20, 80);
            temp = FileUtilities.createTempDir(false);

            // Copied into a new list because library file options, the phred offset and the output
            // flag are appended to it afterwards.
            List<String> args = new ArrayList<String>(spadesOptions.getCommandLineArguments(temp, localProgress));

            localProgress.beginNextSubtask();
            writeInputFiles(inputFilesList, temp, args, localProgress);

            if(overallProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }

            // Default phred-offset to 33.
            args.add("--phred-offset");
            args.add("33");

            // The tool is given the relative name "out", resolved against the temp working
            // directory. The absolute File is kept so results can be read from the same place.
            File outputDirectory = new File(temp, "out");
            args.add("-o");
            args.add("out");
            File outStream = null;
            File errStream = null;
            // On Windows the argument list is replaced by a wrapped command that sends stdout and
            // stderr to files in temp. The report text below therefore shows this wrapped form.
            if(SystemUtilities.isWindows()) {
                outStream = new File(temp, "stdout.txt");
                errStream = new File(temp, "stderr.txt");
                args = ExecutionUtilities.redirectOutputToFiles(args, true, outStream, errStream);
            }
            
            GeneralUtilities.println("dir: " + temp, new Object[0]);
            GeneralUtilities.println("command: " + args.toString(), new Object[0]);

            overallProgress.beginSubtask("Running SPAdes");

            if(overallProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }

            // When the options name an existing results directory, the tool is not run at all.
            // outputListener then stays null, so the report carries the command line with empty
            // output, and import progress goes straight to overallProgress.
            File resultsDirectory = spadesOptions.getExistingResultsDirectory();
            ExecutionForOperation.OutputListenerThatNotifiesProgressListener outputListener = null;
            ProgressListener importListener;
            if(resultsDirectory == null) {
                resultsDirectory = outputDirectory;
                try {
                    // The working directory passed here is temp, which is what lets the relative
                    // file names and "out" resolve.
                    outputListener = ExecutionForOperation.execute("SPAdes", args, Collections.emptyMap(), temp, overallProgress, 1000000, null, null, outStream, errStream);
                } catch (DocumentOperationException e) {
                    // The output is checked against these texts in order, and the first match
                    // decides which message is thrown. Every branch ends in a throw, so a failed
                    // run never reaches the import.
                    String spadesAssertionFailure = "Assertion `cov_.size() > 10' failed";
                    String nonAsciiError = "path contains non-ASCII characters";
                    String memoryMessage = "You need approx";
                    String memoryMessageShouldHaveAfter = "free RAM to assemble your dataset";
                    String builtInLogErrorMessage = " ERROR ";
                    String execMessage = e.getMessage();
                    if(execMessage.contains(spadesAssertionFailure)) {
                        throw new DocumentOperationException("<html><b>SPAdes failed, probably due to insufficient coverage.</b><br><br>This is expected behaviour for SPAdes on small data sets. Specifying a smaller maximum kmer size might help.\n\nDetails: " + spadesAssertionFailure + "\n\nFull Output:\n\n" + execMessage + "</html>");
                    }
                    else if(execMessage.contains(memoryMessage) && execMessage.substring(execMessage.indexOf(memoryMessage), execMessage.length()).contains(memoryMessageShouldHaveAfter)) {
                        int startTrimIndex = execMessage.indexOf(memoryMessage);
                        int endTrimIndex = execMessage.indexOf(memoryMessageShouldHaveAfter, startTrimIndex);
                        throw new DocumentOperationException("<html><b>SPAdes failed, probably due to insufficient memory.</b><br><br>" + execMessage.substring(startTrimIndex, endTrimIndex + memoryMessageShouldHaveAfter.length()) + "\n\nFull Output:\n\n" + execMessage + "</html>");
                    }
                    else if(execMessage.contains(nonAsciiError)) {
                        throw new DocumentOperationException("<html><b>SPAdes failed, probably due to your Geneious data location containing non-ASCII characters.</b><br><br>Under Tools->Preferences, try moving your Geneious data location to a location that only contains ASCII characters (standard English alphabet and numbers).\n\nDetails: " + nonAsciiError + "\n\nFull Output:\n\n" + execMessage + "</html>");
                    }
                    else if(execMessage.contains(builtInLogErrorMessage)) {
                        // The reason starts right after " ERROR ". When a ") " preceded by a digit
                        // appears before the next newline, the reason starts after it. For
                        // example, " ERROR  spades.cpp (123) Bad input\n" yields "Bad input". That
                        // skip is only tried when a newline follows; without one, the reason runs
                        // to the end of the message.
                        int lastIndexOfLogMessageType = execMessage.indexOf(builtInLogErrorMessage) + builtInLogErrorMessage.length();
                        int indexOfStartOfTitle = execMessage.indexOf(") ", lastIndexOfLogMessageType);
                        int indexOfEndOfTitle = execMessage.indexOf("\n", lastIndexOfLogMessageType);
                        if(indexOfStartOfTitle > 0 && indexOfStartOfTitle < indexOfEndOfTitle && Character.isDigit(execMessage.charAt(indexOfStartOfTitle - 1))) {
                            lastIndexOfLogMessageType = indexOfStartOfTitle + 2;
                        }
                        if(indexOfEndOfTitle < 0) {
                            indexOfEndOfTitle = execMessage.length();
                        }
                        throw new DocumentOperationException("<html><b>SPAdes failed</b><br><br>Reason: " + execMessage.substring(lastIndexOfLogMessageType, indexOfEndOfTitle) + "</html>", new DocumentOperationException("<html>" + execMessage + "</html>"));
                    }
                    else {
                        throw new DocumentOperationException("<html><b>SPAdes failed</b><br><br>This can happen if your data isn't suitable for assembly or if you specify options that aren't appropriate for your data.</html>", new DocumentOperationException("<html>" + execMessage + "</html>"));
                    }
                }
                // Starts the third weighted subtask, so import progress is measured separately
                // from the tool run.
                overallProgress.beginSubtask();
                importListener = createImportProgressListener(overallProgress, outputListener);
            }
            else {
                importListener = overallProgress;
            }

            // resultsDirectory is either the fresh "out" directory or the user-supplied one chosen
            // above.
            importResults(resultsDirectory, spadesOptions, assemblyFinishedCallback, importListener);

            // Appended after the import, so the report is only added when the import succeeded.
            assemblyFinishedCallback.addAssemblyReportText(
                "<br>" + buildReportText("SPAdes", args, outputListener));

            if(outputListener != null) {
                outputListener.addProgressMessage("Saving Results");
            }
        }
        catch (IOException e) {
            throw new DocumentOperationException(e);
        }
        finally {
            // Only during test runs, logs what the run left in temp, for diagnosing failures.
            if(TestGeneious.isRunningTest()) {
                if(temp != null) {
                    Logging.info("After running SPAdes, temp folder=" + temp + " contents=" + Arrays.toString(temp.list()));
                }
                else {
                    Logging.info("After running SPAdes, no temp folder");
                }
            }
            // Always runs, so this run's directory, or null if no temp directory was created,
            // becomes the one deleted at the start of the next run. Its files stay readable until
            // then.
            replaceWorkingDirectory(temp);
        }
    }


    /**
     * Standard error is placed before standard output. Both are empty strings when no process
     * output was captured.
     */
    private String buildReportText(String nameOfTool, List<String> commandLine, ExecutionForOperation.OutputListenerThatNotifiesProgressListener outputListener) {
        return "<pre><b>" + nameOfTool + " Command Line:</b><br>" + CommandLineUtilities.formatCommandLine(commandLine) +
        "<br><br><b>" + nameOfTool + " Output:</b><br>" + (outputListener != null ? outputListener.getStandardError() : "") + "<br>" +
        (outputListener != null ? outputListener.getStandardOut() : "") + "</pre>";
    }

    /**
     * Must only be called with a non-null outputListener, which holds after a successful execute.
     * It throws Canceled if the user cancelled during the run. Otherwise it makes import messages
     * from the returned wrapper appear in the same output log as the tool's own messages, prefixed
     * with "Geneious: ".
     */
    private static ProgressListener createImportProgressListener(final CompositeProgressListener overallProgress,
                                                                 final ExecutionForOperation.OutputListenerThatNotifiesProgressListener outputListener) throws DocumentOperationException.Canceled {
        if(overallProgress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        outputListener.setProgressPrefix("Geneious: ");
        outputListener.addProgressMessage("Importing Results");
        return new ProgressListener.Wrapper(overallProgress) {
            @Override
            protected void _setMessage(String message) {
                outputListener.addProgressMessage(message);
            }
        };
    }

    /**
     * Each flag becomes true as soon as any library is not of that type. So an error is raised
     * only when every library is Sanger, every library is Nanopore, or every library is PacBio. An
     * empty list leaves all flags false and fails on the non-Sanger check first.
     */
    private void validateLibraries(List<Library> inputFilesList) throws DocumentOperationException {
        boolean foundNonSanger = false;
        boolean foundNonNanopore = false;
        boolean foundNonPacBio = false;
        for (AssemblerInput.Library library : inputFilesList) {
            if(library.getDataType() != DataType.Sanger) {
                foundNonSanger = true;
            }
            if(library.getDataType() != DataType.OxfordNanopore) {
                foundNonNanopore = true;
            }
            if(library.getDataType() != DataType.PacBio) {
                foundNonPacBio = true;
            }
        }
        if(!foundNonSanger) {
            throw new DocumentOperationException("<html>SPAdes requires at least one non-Sanger library. If your data is not Sanger, set the data type using " + SetDataTypeOperation.INSTANCE.getLocationAsHtml() + ".</html>");
        }
        if(!foundNonNanopore) {
            throw new DocumentOperationException("<html>SPAdes requires at least one non-Nanopore library. i.e. Nanopore data can only be used for hybrid assemblies</html>");
        }
        if(!foundNonPacBio) {
            throw new DocumentOperationException("<html>SPAdes requires at least one non-PacBio CLR library. i.e. PacBio CLR data can only be used for hybrid assemblies</html>");
        }        
    }

    /**
     * Writes each library into temp and appends its file options to args. PacBio, Nanopore and
     * Sanger go through addSingleLibrary. All other data types are numbered per pairing type, so
     * two paired-end libraries and one unpaired library become tags pe1, pe2 and s1. Progress is
     * split evenly across the libraries.
     */
    private void writeInputFiles(List<Library> inputFilesList, File temp, List<String> args, ProgressListener progress) throws DocumentOperationException {
        CompositeProgressListener progressForFiles = new CompositeProgressListener(progress, inputFilesList.size());
        boolean ionTorrent = false;
        boolean pacbio = false;
        boolean nanopore = false;
        boolean sanger = false;
        KeyCounter typeCounts = new KeyCounter();
        for (AssemblerInput.Library library : inputFilesList) {
            progressForFiles.beginSubtask();
            if(progressForFiles.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            DataType dataType = library.getDataType();
            if(dataType == DataType.IonTorrent) {
                ionTorrent = true;
            }
            if(dataType == DataType.PacBio) {                
                // The flag is read before it is set, so a second library of the same kind makes
                // addSingleLibrary throw.
                addSingleLibrary(pacbio, "PacBio CLR", "pacbio", temp, args, progressForFiles, library);
                pacbio = true;
            }
            else if(dataType == DataType.OxfordNanopore) {
                addSingleLibrary(nanopore, "Oxford Nanopore", "nanopore", temp, args, progressForFiles, library);
                nanopore = true;
            }
            else if(dataType == DataType.Sanger) {
                addSingleLibrary(sanger, "Sanger", "sanger", temp, args, progressForFiles, library);
                sanger = true;
            }
            else {
                PairedDataType pairedDataType = library.getPairedDataType();
                String type;
                if(pairedDataType == PairedDataType.Unpaired) {
                    type = "s";
                }
                else if(pairedDataType == PairedDataType.PairedEnd) {
                    type = "pe";
                }
                else if(pairedDataType == PairedDataType.MatePair) {
                    type = "mp";
                }
                else if(pairedDataType == PairedDataType.HighQualityMatePair) {
                    type = "hqmp";
                }
                else if(pairedDataType == PairedDataType.NxSeqMatePair) {
                    type = "nxmate";
                }
                else {
                    // An unrecognised pairing type fails outright in tests; otherwise it is logged
                    // and treated as paired-end.
                    if(TestGeneious.isRunningTest()) {
                        throw new IllegalStateException("Unknown type " + pairedDataType);
                    }
                    Logging.warning("unknown type " + pairedDataType + " for spades");
                    type = "pe";
                }
                // Counts run from 1 per type tag, so the tenth library of one type, for example
                // the tenth "mp", is rejected. Nine is the highest number a tag can carry.
                int typeCount = typeCounts.increment(type);
                if(typeCount > 9) {
                    throw new DocumentOperationException("The Geneious SPAdes plugin only supports a maximum of 9 libraries of each type. Try selecting documents of the same type and grouping them together using" +
                            " \'Group Sequences into a List\' from the \'Sequence\' menu.");
                }
                String tag = type + typeCount;
                // Files are created in temp with names starting with the tag and a dash, for
                // example "pe2-", so libraries of different tags do not collide.
                List<File> fastaFiles = library.asFastqOrFastaFiles(new File(temp, tag + "-"), true, progressForFiles);

                // A single file from an unpaired library uses the tag itself, such as "--s1". A
                // single file from any paired type is passed under the tag with "-s", such as
                // "--pe1-s".
                if(fastaFiles.size() == 1) {
                    addFileOption(args, pairedDataType == PairedDataType.Unpaired ? tag : tag + "-s", fastaFiles.get(0));
                }
                else if(pairedDataType == PairedDataType.Unpaired) {
                    throw new IllegalStateException("Unpaired with " + fastaFiles.size() + " files");
                }
                else {
                    addPairedFileOptions(args, tag, fastaFiles.get(0), fastaFiles.get(1));
                    // A third file, beside the forward and reverse files, is passed as the
                    // library's "-s" option.
                    if(fastaFiles.size() == 3) {
                        addFileOption(args, tag + "-s", fastaFiles.get(2));
                    }
                }
            }
        }
        // Added once after the loop, however many Ion Torrent libraries were seen.
        if(ionTorrent) {
            args.add("--iontorrent");
        }        
    }

    private void addSingleLibrary(boolean existing, String name, String folderName, File temp, List<String> args, ProgressListener progressForFiles, Library library) throws DocumentOperationException {
        if(existing) {
            throw new DocumentOperationException("Only a single " + name + " library is supported by SPAdes");
        }
        List<File> fastaOrFastqFiles = library.asFastqOrFastaFiles(new File(temp, folderName), true, progressForFiles);
        if(fastaOrFastqFiles.size() != 1) {
            throw new DocumentOperationException("Paired " + name + " libraries are not supported by SPAdes");
        }
        addFileOption(args, folderName, fastaOrFastqFiles.get(0));
    }

    /**
     * Chooses what to import. In error-correction-only mode it imports the corrected reads.
     * Otherwise a non-empty transcripts.fasta is imported on its own; a missing file reports
     * length 0 here. Failing that, scaffolds.fasta must be non-empty. Scaffolds are imported with
     * negativeReadCount set only when they differ from contigs.fasta, and the contigs are then
     * always imported, so identical files yield one set of results.
     */
    private void importResults(File resultsDirectory, SpadesOptions options,
                               com.nordedex.plugins.spades.SpadesAssembler.Callback assemblyCallback,
                               ProgressListener progress) throws DocumentOperationException {
        CompositeProgressListener importProgress = new CompositeProgressListener(progress, 2);
        if(options.isErrorCorrectionOnly()) {
            importCorrectedReads(resultsDirectory, assemblyCallback);
        }
        else {
            File scaffoldsFile = new File(resultsDirectory, "scaffolds.fasta");
            File contigsFile = new File(resultsDirectory, "contigs.fasta");
            File transcriptsFile = new File(resultsDirectory, "transcripts.fasta");
            if(transcriptsFile.length() > 0) {
                importFastaContigs(assemblyCallback, importProgress, transcriptsFile, false);
            }
            else if(scaffoldsFile.length() == 0) {
                throw new DocumentOperationException("SPAdes didn't produce any contigs.");
            }
            else {
                boolean scaffoldAndContigFilesIdentical;
                try {
                    scaffoldAndContigFilesIdentical = FileUtils.haveSameContents(scaffoldsFile, contigsFile);
                }
                catch (IOException e) {
                    throw new DocumentOperationException(e);
                }
                if(!scaffoldAndContigFilesIdentical) {
                    importFastaContigs(assemblyCallback, importProgress, scaffoldsFile, true);
                }
                importProgress.beginNextSubtask();
                importFastaContigs(assemblyCallback, importProgress, contigsFile, false);
            }
        }
    }

    /**
     * The importer's callback cannot throw checked exceptions, so errors from addContigDocument
     * are stored in importError and rethrown once the whole file has been read. isFirstDocument
     * becomes true once the first document has been seen and held in blockedDocument.
     */
    private void importFastaContigs(final Callback assemblyFinishedCallback,
                                    ProgressListener importProgress, File contigsFile, final boolean negativeReadCount) throws DocumentOperationException {
        FastaImporter fastaFileImporter =
                new FastaImporter(SequenceDocument.Alphabet.NUCLEOTIDE, ImportUtilities.ImportDocumentType.Sequences, false);
        final AtomicReference<DocumentOperationException> importError = new AtomicReference<DocumentOperationException>(null);
        final AtomicReference<PluginDocument> blockedDocument = new AtomicReference<PluginDocument>(null);
        final AtomicBoolean isFirstDocument = new AtomicBoolean(false);
        DocumentFileImporter.ImportCallback importCallback = new DocumentFileImporter.ImportCallback() {

            //The first contig is held back until a second one arrives, so that if it
            //turns out to be the only contig it can be added with publishImmediately set.
            @Override
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                if (!isFirstDocument.get()){
                    isFirstDocument.set(true);
                    blockedDocument.set(document);
                    return null;
                }
                try {
                    if (blockedDocument.get()!=null){
                        addContigDocument(blockedDocument.get(), assemblyFinishedCallback, false, negativeReadCount);
                        blockedDocument.set(null);
                    }
                    
                    addContigDocument(document, assemblyFinishedCallback, false, negativeReadCount);
                }
                catch (DocumentOperationException e) {
                    // compareAndSet keeps only the first failure; later documents are still
                    // processed.
                    importError.compareAndSet(null, e);
                }
                return null;
            }

            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                return addDocument(document.getDocumentOrCrash());
            }
        };
        try {
            fastaFileImporter.importDocuments(contigsFile, importCallback, importProgress);
            // A stored error is thrown before the held document is considered, so after a failure
            // no single-contig publish happens.
            if(importError.get() != null) {
                throw importError.get();
            }
            if (blockedDocument.get()!=null){
                //only one contig was imported, so add it with publishImmediately=true
                addContigDocument(blockedDocument.get(), assemblyFinishedCallback, true, negativeReadCount);
                blockedDocument.set(null);
            }
        }
        catch (IOException e) {
            throw new DocumentOperationException(e);
        }
        catch (DocumentImportException e) {
            throw new DocumentOperationException(e);
        }
    }

    /**
     * Imports every gzipped FASTA or FASTQ file in the "corrected" subdirectory and ignores the
     * others. A null listing, for a missing or unreadable directory, is reported as an error. Each
     * file's errors are checked right after that file, so the first failing file stops the loop.
     * When several documents fail in one file, the last error is the one thrown. Files are taken
     * in the order listFiles returns them.
     */
    private void importCorrectedReads(File resultsDirectory, final Callback assemblyCallback) throws DocumentOperationException {
        File correctedDirectory = new File(resultsDirectory, "corrected");
        File[] correctedFiles = correctedDirectory.listFiles();
        if(correctedFiles == null) {
            throw new DocumentOperationException("Can't list contents of " + correctedDirectory);
        }
        for (File correctedFile : correctedFiles) {
            // Both import callbacks end up in the annotated version: plain documents are wrapped
            // first, then each is handed to the assembler callback as it arrives.
            if(correctedFile.getName().endsWith(".fasta.gz") || correctedFile.getName().endsWith(".fastq.gz")) {
                final AtomicReference<DocumentOperationException> importError = new AtomicReference<DocumentOperationException>(null);
                DocumentFileImporter.ImportCallback callback = new DocumentFileImporter.ImportCallback() {
                    @Override
                    public AnnotatedPluginDocument addDocument(PluginDocument document) {
                        return addDocument(DocumentUtilities.createAnnotatedPluginDocument(document));
                    }

                    @Override
                    public AnnotatedPluginDocument addDocument(final AnnotatedPluginDocument document) {
                        try {
                            assemblyCallback.addDocument(document, ProgressListener.EMPTY);
                        }
                        catch (DocumentOperationException e) {
                            importError.set(e);
                        }
                        return document;
                    }
                };
                try {
                    // Invalid bases are replaced instead of failing the import, and progress for
                    // these files is not reported.
                    ImportUtilities.importDocuments(correctedFile, callback, ImportUtilities.ActionWhenInvalid.ReplaceInvalidBases, ProgressListener.EMPTY);
                }
                catch (IOException e) {
                    throw new DocumentOperationException(e);
                }
                catch (DocumentImportException e) {
                    throw new DocumentOperationException(e);
                }
                if(importError.get() != null) {
                    throw importError.get();
                }
            }
        }
    }

    /**
     * Copies the sequence into an editable DefaultNucleotideSequence and reads the coverage from
     * its name. The value runs from just after "_cov_" to the next underscore or the end of the
     * name. For example, "NODE_1_length_5000_cov_12.5" gives 12.5, which is stored as the contig
     * mean coverage. A name without "_cov_", or with a non-numeric value, throws.
     */
    private static void addContigDocument(PluginDocument document, Callback assemblyCallback, boolean publishImmediately, boolean negativeReadCount) throws DocumentOperationException {
        DefaultNucleotideSequence copy = (DefaultNucleotideSequence) SequenceUtilities.createSequenceCopyEditable((SequenceDocument) document);
        String name = copy.getName();
        final String coverageTag = "_cov_";
        int starCov = name.indexOf(coverageTag);
        if(starCov < 0) {
            throw new DocumentOperationException("Can't find coverage info in SPAdes contig name '" + name + "'");
        }
        int endCov = name.indexOf('_', starCov + coverageTag.length());
        if(endCov < 0) {
            endCov = name.length();
        }
        String readCount = name.substring(starCov + coverageTag.length(), endCov);
        try {
            double count = Double.parseDouble(readCount);

            copy.addDisplayableField(DocumentField.CONTIG_MEAN_COVERAGE);
            copy.setFieldValue(DocumentField.CONTIG_MEAN_COVERAGE, count);
        }
        catch (NumberFormatException e) {
            throw new DocumentOperationException("Can't parse coverage value from SPAdes contig name '" + name + "'");
        }


        // The copy with the coverage field is passed on, never the original document. The first
        // argument is null.
        assemblyCallback.addContigOrScaffoldDocument(null, copy, publishImmediately, negativeReadCount, ProgressListener.EMPTY);
    }

    /**
     * Parses the whole os.version string as a number. "10.0" returns true and "6.1" returns false.
     * A string with more than one dot, such as "6.3.9600", fails to parse and returns false, as
     * does any non-Windows system or a missing property.
     */
    public static boolean isWindows10OrLater() {
        if(!SystemUtilities.isWindows()) {
            return false;
        }
        String version = System.getProperty("os.version");
        if(version == null) {
            return false;
        }
        try {
            return Double.valueOf(Double.parseDouble(version)) >= 10.0;
        }
        catch (NumberFormatException e) {
            return false;
        }
    }


    @Override
    public boolean canRunOnGeneiousServer() {
        return true;
    }
}

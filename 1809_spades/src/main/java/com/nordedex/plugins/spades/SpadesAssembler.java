/*
 * Runs the external SPAdes assembler on the selected read libraries and brings its FASTA output
 * back as contig, scaffold or corrected-read documents. `assemble` checks the library types and
 * writes each library into a fresh temporary folder. It builds the command line from the options
 * plus per-library flags, runs the tool (through bash on Windows), and turns known failure text
 * into readable messages. It then imports transcripts, scaffolds and contigs, or corrected reads,
 * through the callback. The `tempDirectory` field is shared between runs: a run's working folder
 * is kept after it ends and deleted when the next run starts.
 */
package com.nordedex.plugins.spades;

import com.nordedex.blast.KeyCounter;
import com.nordedex.fileimportexport.fasta.FastaImporter;
import com.nordedex.geneious.common.logging.Log;
import com.nordedex.geneious.common.operations.AssemblerViewFactory;
import com.nordedex.geneious.privateApi.ExecutionForOperation;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.Assembler;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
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
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.CommandLineFormatter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Assembler that drives SPAdes as a separate process and reports contigs through the `Callback`,
 * with no reference sequence and no unused reads.
 */
public class SpadesAssembler extends Assembler {

    /**
     * Working folder of the most recent run; only read or written inside the synchronized
     * `replaceTempDirectory`, which deletes the folder it replaces.
     */
    private File tempDirectory;

    public String getUniqueId() {
        return "nordedex.spades";
    }

    public String getName() {
        return "SPAdes";
    }

    public Options getOptions(OperationLocationOptions locationOptions, AssemblerInput.Properties inputProperties) throws DocumentOperationException {
        return new SpadesOptions(locationOptions, inputProperties);
    }

    public ReferenceSequenceSupport getReferenceSequenceSupport() {
        return ReferenceSequenceSupport.NoReferenceSequence;
    }

    public ContigOutputSupport getContigOutputSupport() {
        return ContigOutputSupport.ConsensusOnly;
    }

    /**
     * Only contig sequences with coverage values are reported, so no list of unassembled reads is
     * given back.
     */
    public boolean providesUnusedReads() {
        return false;
    }

    /**
     * Writes `--option name` using only the file's name, not its path. This works because every
     * input file is created inside the run's temp folder, which is also the folder handed to the
     * execution call.
     */
    private static void addFileOption(List<String> command, String option, File inputFile) {
        command.add("--" + option);
        command.add(inputFile.getName());
    }

    /**
     * For prefix "pe1" this adds `--pe1-1 <forward> --pe1-2 <reverse>`, in that order.
     */
    private static void addPairedFileOptions(List<String> command, String prefix, File forwardFile, File reverseFile) {
        addFileOption(command, prefix + "-1", forwardFile);
        addFileOption(command, prefix + "-2", reverseFile);
    }

    /**
     * Deletes the folder currently held, if it still exists, before storing the new one. Passing
     * null therefore just removes the previous run's folder.
     */
    private synchronized void replaceTempDirectory(final File newDir) {
        if (tempDirectory != null && tempDirectory.exists()) {
            FileUtilities.deleteDirectory(tempDirectory, ProgressListener.EMPTY);
            tempDirectory = null;
        }

        this.tempDirectory = newDir;
    }

    /**
     * Called with null first so the previous run's output is gone before this run creates its own
     * folder. The finally block then records this run's folder for the next call to remove.
     */
    public void assemble(final Options spadesOptions, final AssemblerInput assemblerProperties, final ProgressListener progressListener, final Callback callbackInterface) throws DocumentOperationException {
        replaceTempDirectory(null);

        SpadesOptions opts = (SpadesOptions)spadesOptions;
        File tempDir = null;

        // Weights 10/80/10 split progress into input generation, running SPAdes and importing
        // results. Each phase is entered by a `beginSubtask` call below.
        CompositeProgressListener masterProgress = new CompositeProgressListener(progressListener, 10, 80, 10);

        try {
            masterProgress.beginSubtask("Generating Input Files");

            List<AssemblerInput.Library> libraries = assemblerProperties.getLibraries();

            validateLibraryTypes(libraries);

            // Within input generation, 20 parts go to building the option arguments and 80 to
            // writing the library files.
            CompositeProgressListener inputGenerationProgress = new CompositeProgressListener(masterProgress, 20, 80);

            tempDir = FileUtilities.createTempDir(false);
            // The options' arguments are copied into a list owned here, because library flags, the
            // quality offset and the output folder are appended to it afterwards.
            List<String> commandLine = new ArrayList<String>(opts.buildCommandLine(tempDir, inputGenerationProgress));
            inputGenerationProgress.beginNextSubtask();

            // Must follow `validateLibraryTypes`, which rejects library mixes that
            // `addLibraryInputs` would otherwise turn into a command SPAdes cannot assemble.
            addLibraryInputs(libraries, tempDir, commandLine, inputGenerationProgress);

            if (masterProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }


            // The quality offset is stated as 33 rather than left for SPAdes to detect.
            commandLine.add("--phred-offset");
            commandLine.add("33");

            // The output folder is relative to the working folder. This matches the `tempDir/out`
            // path read back when no default folder is set.
            commandLine.add("-o");
            commandLine.add("out");



            File stdoutFile = null;
            File stderrFile = null;
            // On Windows the whole command is run as one string through bash. Output redirections
            // are appended, the executable is single-quoted and the remaining arguments are joined
            // with spaces. stdout and stderr then land in `stdout.txt` and `stderr.txt` in the
            // temp folder, and those files are also passed to the execution call.
            if(SystemUtilities.isWindows()){
                List<String> newCommand = new ArrayList<String>();
                stdoutFile = new File(tempDir, "stdout.txt");
                stderrFile = new File(tempDir, "stderr.txt");

                commandLine.add(">" + stdoutFile.getName());
                commandLine.add("2>" + stderrFile.getName());

                newCommand.add(opts.getBashCmdPath());
                newCommand.add(opts.getBashExe().toString());
                newCommand.add("'"+commandLine.get(0)+"' "+StringUtilities.join(" ", commandLine.subList(1, commandLine.size())));

                commandLine = newCommand;
            }

            // Logs the working folder and final command so a run can be repeated by hand.
            GeneralUtilities.println("dir: "+tempDir, new Object[0]);
            GeneralUtilities.println("command: "+commandLine.toString(), new Object[0]);

            masterProgress.beginSubtask("Running SPAdes");
            if (masterProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            // When the options give a default folder, SPAdes is not run at all. Results are
            // imported straight from that folder, `executionListener` stays null and the report
            // carries no tool output.
            File dir = opts.getDefaultFile();

            ExecutionForOperation.OutputListenerThatNotifiesProgressListener executionListener = null;
            ProgressListener toolProgress = masterProgress;

            if(dir == null) {
                dir = new File(tempDir, "out");
                try {
                    executionListener = ExecutionForOperation.execute("SPAdes", commandLine, Collections.<String, String>emptyMap(), tempDir, masterProgress, 1000000, null, null, stdoutFile, stderrFile);
                } catch (DocumentOperationException ex) {
                    String assertionKey = "Assertion `cov_.size() > 10' failed";
                    String ramKey = "You need approx";
                    String endRamKey = "free RAM to assemble your dataset";
                    String weirdCharactersMessage = "path contains non-ASCII characters";
                    String errorKey = " ERROR ";
                    String message = ex.getMessage();
                    if (message.contains(assertionKey)) {
                        throw new DocumentOperationException("<html><b>SPAdes failed, probably due to insufficient coverage.</b><br><br>This is expected " +
                                "behaviour for SPAdes on small data sets. Specifying a smaller maximum kmer size might help." +
                                "\n\nDetails: " + assertionKey + "\n\nFull Output:\n\n" + message + "</html>");
                    } else if (message.contains(ramKey) && message.substring(message.indexOf(ramKey), message.length()).contains(endRamKey)) {
                        int ramStart = message.indexOf(ramKey);
                        int ramEnd = message.indexOf(endRamKey, ramStart);
                        throw new DocumentOperationException("<html><b>SPAdes failed, probably due to insufficient memory.</b><br><br>" +
                                message.substring(ramStart, ramEnd + endRamKey.length()) + "\n\nFull Output:\n\n" + message + "</html>");
                    } else if (message.contains(weirdCharactersMessage)) {
                        throw new DocumentOperationException("<html><b>SPAdes failed, probably due to your Geneious" +
                                " data location containing non-ASCII characters.</b><br><br>Under Tools->Preferences, " +
                                "try moving your Geneious data location to a location that only contains ASCII characters" +
                                " (standard English alphabet and numbers)." +
                                "\n\nDetails: " + weirdCharactersMessage + "\n\nFull Output:\n\n" + message + "</html>");
                    } else if(message.contains(errorKey)) {
                        // Takes the text after " ERROR " up to the end of that line. If a ") "
                        // closes a number before the line ends, the text starts after it. For
                        // example, "x ERROR main.cpp:42) Bad read\n…" gives "Bad read", and "x
                        // ERROR Bad read\n" gives "Bad read" as well.
                        int errorIndex = message.indexOf(errorKey);
                        int errorStart = errorIndex + errorKey.length();

                        int errorNumberStart = message.indexOf(") ", errorStart);
                        int errorEnd = message.indexOf("\n", errorStart);

                        if(errorNumberStart > 0 //-1 if not found, if 0 then there is no room for at least the number to be present
                            && errorNumberStart < errorEnd
                            && Character.isDigit(message.charAt(errorNumberStart - 1))) //check that the character before this is a number
                        {
                            errorStart = errorNumberStart + 2;
                        }
                        // With no newline after the key, the error runs to the end of the message.
                        // The number-skipping test above also fails in that case, because
                        // `errorEnd` was -1 when it ran.
                        if(errorEnd < 0) {
                            errorEnd = message.length();
                        }
                        String error = message.substring(errorStart, errorEnd);
                        throw new DocumentOperationException("<html><b>SPAdes failed</b><br><br>" +
                                "Reason: " +error + "</html>",
                                new DocumentOperationException("<html>"+message+"</html>"));
                    }
                    else {
                        throw new DocumentOperationException("<html><b>SPAdes failed</b><br><br>" +
                                "This can happen if your data isn't suitable for assembly or if you specify options that aren't appropriate for your data.</html>",
                                new DocumentOperationException("<html>" + message + "</html>"));
                    }
                }

                // Enters the third, import phase of the master progress.
                masterProgress.beginSubtask();

                // Only reached when SPAdes actually ran, so `executionListener` is non-null for
                // the wrapper.
                toolProgress = wrapProgressListener(masterProgress, executionListener);
            }

            // When SPAdes ran, import progress reports through the execution listener. Otherwise
            // it reports to the master listener directly.
            importAssemblyResults(dir, opts, callbackInterface, toolProgress);

            // The report is added only after a successful import; any failure above leaves it out.
            callbackInterface.addAssemblyReportText("<br>"+formatToolReport("SPAdes", commandLine, executionListener));
            if (executionListener != null) {
                executionListener.addProgressMessage("Saving Results");
            }
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        } finally {
            // Runs on success, failure and cancel. If creating the folder failed, null is stored
            // and the next run has nothing to delete.
            replaceTempDirectory(tempDir);
        }
    }

    /**
     * Builds a preformatted HTML block with the formatted command, followed by SPAdes' stderr and
     * then stdout. Both are empty when the tool was not run.
     */
    private String formatToolReport(String name, List<String> commandLine, ExecutionForOperation.OutputListenerThatNotifiesProgressListener executionListener) {
        return "<pre><b>"+name+" Command Line:</b><br>"+CommandLineFormatter.format(commandLine)+"<br><br>" +
                "<b>"+name+" Output:</b><br>" +
                (executionListener != null ? executionListener.getStandardError() : "")+"<br>" +
                (executionListener != null ? executionListener.getStandardOut() : "")+"</pre>";
    }

    /**
     * Stops early if the user has cancelled. Otherwise later progress messages, such as those from
     * importing, are forwarded to the execution listener with a "Geneious: " prefix, so they share
     * the tool's message display.
     */
    private static ProgressListener wrapProgressListener(CompositeProgressListener progressListener, final ExecutionForOperation.OutputListenerThatNotifiesProgressListener executionListener) throws DocumentOperationException.Canceled {
        if (progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        executionListener.setProgressPrefix("Geneious: ");
        executionListener.addProgressMessage("Importing Results");
        return new ProgressListener.Wrapper(progressListener) {
            @Override
            protected void _setMessage(String message) {
                executionListener.addProgressMessage(message);
            }
        };
    }

    /**
     * Each flag becomes true once any library is not of that type. A run is refused when every
     * library is Sanger, every library is Nanopore, or every library is PacBio CLR. Example:
     * [PacBio] fails the third check, while [PacBio, Illumina] passes all three. An empty list
     * leaves all flags false and gets the Sanger message.
     */
    private void validateLibraryTypes(List<AssemblerInput.Library> libraries) throws DocumentOperationException {
        boolean hasNonSanger = false;
        boolean hasNonNanopore = false;
        boolean hasNonPacBio = false;

        for(AssemblerInput.Library library : libraries) {
            if(library.getDataType() != AssemblerInput.DataType.Sanger) {
                hasNonSanger = true;
            }
            if(library.getDataType() != AssemblerInput.DataType.OxfordNanopore) {
                hasNonNanopore = true;
            }
            if(library.getDataType() != AssemblerInput.DataType.PacBio) {
                hasNonPacBio = true;
            }
        }

        if(!hasNonSanger) {
            throw new DocumentOperationException("<html>SPAdes requires at least one non-Sanger library. If your data is not " +
                    "Sanger, set the data type using " + AssemblerViewFactory.SET_DATA_TYPE_OPERATION.getLocationAsHtml() + ".</html>");
        }

        if(!hasNonNanopore) {
            throw new DocumentOperationException("<html>SPAdes requires at least one non-Nanopore library. i.e. Nanopore " +
                    "data can only be used for hybrid assemblies</html>");
        }

        if(!hasNonPacBio) {
            throw new DocumentOperationException("<html>SPAdes requires at least one non-PacBio CLR library. i.e. " +
                    "PacBio CLR data can only be used for hybrid assemblies</html>");
        }
    }

    /**
     * Turns each library into SPAdes file flags. Sanger, Nanopore and PacBio libraries take the
     * single-library path. All other libraries are named by their pairing type plus a per-type
     * number, for example the second paired-end library becomes "pe2". Its files are written to
     * the temp folder with the prefix "pe2-".
     */
    private void addLibraryInputs(List<AssemblerInput.Library> libraries, File tempDir, List<String> command, ProgressListener progressListener) throws DocumentOperationException {
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, libraries.size());
        //track different library types
        boolean isIonTorrent = false, hasPacBio = false, hasNanopore = false, hasSanger = false;
        // Keeps a separate count for each prefix string, so "s", "pe", "mp" and the others are
        // numbered independently.
        KeyCounter libraryTypeCounts = new KeyCounter();
        for (AssemblerInput.Library library : libraries) {
            // Each library gets an equal share of the progress given to this method.
            compositeProgressListener.beginSubtask();
            if (compositeProgressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            AssemblerInput.DataType dataType = library.getDataType();
            // Ion Torrent is only remembered here; the single `--iontorrent` flag is added after
            // all libraries, however many are Ion Torrent.
            if (dataType== AssemblerInput.DataType.IonTorrent) {
                isIonTorrent = true;
            }
            if(dataType == AssemblerInput.DataType.PacBio) {
                addSingleLibrary(hasPacBio, "PacBio CLR", "pacbio", tempDir, command, compositeProgressListener, library);
                // The flag is set after the call, so a second library of the same long-read or
                // Sanger type makes `addSingleLibrary` throw.
                hasPacBio = true;
                continue;
            }
            if(dataType == AssemblerInput.DataType.OxfordNanopore) {
                addSingleLibrary(hasNanopore, "Oxford Nanopore", "nanopore", tempDir, command, compositeProgressListener, library);
                hasNanopore = true;
                continue;
            }
            if(dataType == AssemblerInput.DataType.Sanger) {
                addSingleLibrary(hasSanger, "Sanger", "sanger", tempDir, command, compositeProgressListener, library);
                hasSanger = true;
                continue;
            }
            String paramName;
            AssemblerInput.PairedDataType pairedDataType = library.getPairedDataType();
            if (pairedDataType== AssemblerInput.PairedDataType.Unpaired) {
                paramName = "s"; // = unpaired reads
            } else if (pairedDataType== AssemblerInput.PairedDataType.PairedEnd) {
                paramName = "pe"; // = paired-end reads (separated by '-1', '-2' and '-s' infixes)
            } else if (pairedDataType== AssemblerInput.PairedDataType.MatePair) {
                paramName = "mp"; // = mate-pair reads (separated by '-1', '-2' and '-s' infixes)
            } else if (pairedDataType== AssemblerInput.PairedDataType.HighQualityMatePair) {
                paramName = "hqmp"; // = high-quality mate-pair reads (separated by '-1', '-2' and '-s' infixes)
            } else if(pairedDataType== AssemblerInput.PairedDataType.NxSeqMatePair) {
                paramName = "nxmate"; // = matepairs generated by NxSeq protocol
            } else {
                // An unexpected pairing type fails loudly under tests. Otherwise it is logged and
                // treated as paired-end.
                if (TestGeneious.isRunningTest()) {
                    throw new IllegalStateException("Unknown type " + pairedDataType);
                } else {
                    Log.error("unknown type " + pairedDataType + " for spades");
                    paramName = "pe"; // better than nothing (having an exception here)
                }
            }
            // The count returned for this prefix becomes the library's number. Any count above 9
            // is refused.
            int libraryCount = libraryTypeCounts.increment(paramName);
            if(libraryCount > 9) {
                throw new DocumentOperationException("The Geneious SPAdes plugin only supports a maximum of 9 libraries of each type. " +
                        "Try selecting documents of the same type and grouping them together using 'Group Sequences into a List' from the 'Sequence' menu.");
            }
            final String libraryName = paramName + libraryCount;

            List<File> files = library.asFastqOrFastaFiles(new File(tempDir, libraryName + "-"), true, compositeProgressListener);

            // One file from a paired type becomes the singles option, for example "--pe1-s". An
            // unpaired library uses its bare name, for example "--s1".
            if (files.size() == 1) { // unpaired
                String option = pairedDataType== AssemblerInput.PairedDataType.Unpaired ? libraryName : libraryName + "-s";
                addFileOption(command, option, files.get(0));
            } else if (pairedDataType== AssemblerInput.PairedDataType.Unpaired) { // should be impossible
                throw new IllegalStateException("Unpaired with " + files.size() + " files");
            } else {
                addPairedFileOptions(command, libraryName, files.get(0), files.get(1));
                // A third file holds reads left without a mate and goes under the "-s" suffix of
                // the same library.
                if (files.size() == 3) {
                    addFileOption(command, libraryName + "-s", files.get(2));
                }
            }
        }
        if (isIonTorrent) {
            command.add("--iontorrent");
        }
    }

    private void addSingleLibrary(boolean alreadyHasThisTypeOfLibrary, String libraryName, String parameterName, File tempDir, List<String> command, ProgressListener progressListener, AssemblerInput.Library library) throws DocumentOperationException {
        if(alreadyHasThisTypeOfLibrary) {
            throw new DocumentOperationException("Only a single " + libraryName + " library is supported by SPAdes");
        }
        List<File> files = library.asFastqOrFastaFiles(new File(tempDir, parameterName), true, progressListener);
        if(files.size() != 1) {
            throw new DocumentOperationException("Paired " + libraryName + " libraries are not supported by SPAdes");
        }
        addFileOption(command, parameterName, files.get(0));
    }

    /**
     * Import progress is split into two parts, scaffolds and then contigs. Missing output files
     * report a length of 0 through `File.length`, so those checks also cover absent files.
     */
    private void importAssemblyResults(File spadesOutputDirectory, SpadesOptions opts, final Callback callbackInterface, ProgressListener progressListener) throws DocumentOperationException {
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 2);

        if (opts.isErrorCorrectOnly()) {
            importCorrectedReads(spadesOutputDirectory, callbackInterface);
        } else {
            File scaffolds = new File(spadesOutputDirectory, "scaffolds.fasta");
            File contigs = new File(spadesOutputDirectory, "contigs.fasta");
            File transcripts = new File(spadesOutputDirectory, "transcripts.fasta");

            // Non-empty transcripts take priority and are the only output imported. Contigs and
            // scaffolds are then ignored.
            if(transcripts.length() > 0) {
                importFastaContigs(callbackInterface, compositeProgressListener, transcripts, false);
                return;
            }

            // Scaffolds are checked before contigs are read, so an empty or missing scaffold file
            // ends the run with an error.
            if (scaffolds.length() == 0) {
                throw new DocumentOperationException("SPAdes didn't produce any contigs.");
            }

            boolean scaffoldsSameAsContigs;
            try {
                scaffoldsSameAsContigs = FileUtils.contentsEqual(scaffolds, contigs);
            } catch (IOException e) {
                throw new DocumentOperationException(e);
            }
            // Identical scaffold and contig files are imported only once, as contigs. Otherwise
            // scaffolds are added first with the scaffold flag set, then contigs.
            if(!scaffoldsSameAsContigs) {
                importFastaContigs(callbackInterface, compositeProgressListener, scaffolds, true);
            }
            compositeProgressListener.beginNextSubtask();
            importFastaContigs(callbackInterface, compositeProgressListener, contigs, false);
        }
    }

    /**
     * Imports one FASTA file as nucleotide sequences and forwards each one to `addContigDocument`;
     * the `scaffolds` parameter may be any of the three output files. The first document is held
     * back. When a second arrives, both are passed on with the last-contig flag false. When the
     * file holds a single sequence, it is passed after import with the flag true.
     */
    private void importFastaContigs(final Callback callbackInterface, ProgressListener progressListener, File scaffolds, final boolean isScaffolds) throws DocumentOperationException {
        FastaImporter importer = new FastaImporter(SequenceDocument.Alphabet.NUCLEOTIDE, ImportUtilities.ImportDocumentType.Sequences, false);

        final AtomicReference<DocumentOperationException> error = new AtomicReference<DocumentOperationException>(null);
        final AtomicReference<PluginDocument> firstDocument = new AtomicReference<PluginDocument>(null);
        final AtomicBoolean isFirstAdded = new AtomicBoolean(false);

        DocumentFileImporter.ImportCallback importCallback = new DocumentFileImporter.ImportCallback() {

            @Override
            public AnnotatedPluginDocument addDocument(PluginDocument pd) {
                if (!isFirstAdded.get()) {
                    isFirstAdded.set(true);
                    firstDocument.set(pd);
                    return null;
                }
                try {
                    if (firstDocument.get() != null) {
                        addContigDocument(firstDocument.get(), callbackInterface, false, isScaffolds);
                        firstDocument.set(null);
                    }
                    addContigDocument(pd, callbackInterface, false, isScaffolds);
                } catch (DocumentOperationException e) {
                    // Keeps only the first failure seen during the import.
                    error.compareAndSet(null, e);
                }
                return null;
            }

            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument pd) {
                return addDocument(pd.getDocumentOrCrash());
            }
        };

        try {
            importer.importDocuments(scaffolds, importCallback, progressListener);

            if (firstDocument.get() != null) {
                addContigDocument(firstDocument.get(), callbackInterface, true, isScaffolds);
                firstDocument.set(null);
            }
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        } catch (DocumentImportException e) {
            throw new DocumentOperationException(e);
        }
    }

    /**
     * Error-correction-only runs leave their reads in the "corrected" subfolder. Only gzipped
     * FASTA or FASTQ files there are imported, with invalid bases replaced. `listFiles` returns
     * null when the folder is missing or unreadable, which is reported as an error.
     */
    private void importCorrectedReads(File spadesOutputDirectory, final Callback callbackInterface) throws DocumentOperationException {
        File correctedDirectory = new File(spadesOutputDirectory, "corrected");
        File[] inputFiles = correctedDirectory.listFiles();
        if(inputFiles == null) {
            throw new DocumentOperationException("Can't list contents of " + correctedDirectory);
        }
        for(File inputFile : inputFiles) {
            if(inputFile.getName().endsWith(".fasta.gz") || inputFile.getName().endsWith(".fastq.gz")) {
                final AtomicReference<DocumentOperationException> error = new AtomicReference<DocumentOperationException>(null);
                DocumentFileImporter.ImportCallback importCallback = new DocumentFileImporter.ImportCallback() {
                    @Override
                    public AnnotatedPluginDocument addDocument(PluginDocument pd) {
                        return addDocument(DocumentUtilities.createAnnotatedPluginDocument(pd));
                    }

                    @Override
                    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument pd) {
                        try {
                            // A failure from the callback does not stop the import. It is stored,
                            // and after the file finishes, the latest stored failure is thrown.
                            callbackInterface.addDocument(pd, ProgressListener.EMPTY);
                        } catch (DocumentOperationException e) {
                            error.set(e);
                        }
                        return pd;
                    }
                };

                try {
                    ImportUtilities.importDocuments(inputFile, importCallback, ImportUtilities.ActionWhenInvalid.ReplaceInvalidBases, ProgressListener.EMPTY);
                } catch (IOException e) {
                    throw new DocumentOperationException(e);
                } catch (DocumentImportException e) {
                    throw new DocumentOperationException(e);
                }
                if (error.get() != null) {
                    throw error.get();
                }
            }
        }
    }

    /**
     * Copies the sequence into an editable nucleotide document and reads mean coverage from its
     * name. The number after "_cov_" runs up to the next underscore or the end of the name. For
     * example, "NODE_1_length_1234_cov_56.78" gives 56.78, and "NODE_3_length_10_cov_3.5_ID_7"
     * gives 3.5. A name without "_cov_", or with text that is not a number there, fails the
     * operation.
     */
    private static void addContigDocument(PluginDocument pd, Callback callbackInterface, boolean isLastContig, boolean isScaffolds) throws DocumentOperationException {
        SequenceDocument document = (SequenceDocument)pd;
        DefaultNucleotideSequence copy = (DefaultNucleotideSequence) SequenceUtilities.createSequenceCopyEditable(document);

        String name = copy.getName();
        String coveragePrefix = "_cov_";
        int coveragePrefixStart = name.indexOf(coveragePrefix);
        if (coveragePrefixStart < 0) {
            throw new DocumentOperationException("Can't find coverage info in SPAdes contig name '" + name + "'");
        }
        int coverageEnd = name.indexOf('_', coveragePrefixStart + coveragePrefix.length());
        if(coverageEnd < 0) {
            coverageEnd = name.length();
        }
        String coverage = name.substring(coveragePrefixStart + coveragePrefix.length(), coverageEnd);
        double coverageValue;
        try {
            coverageValue = Double.parseDouble(coverage);
        } catch (NumberFormatException e) {
            throw new DocumentOperationException("Can't parse coverage value from SPAdes contig name '" + name + "'");
        }
        copy.addDisplayableField(DocumentField.CONTIG_MEAN_COVERAGE);
        copy.setFieldValue(DocumentField.CONTIG_MEAN_COVERAGE, coverageValue);

        // The contig is reported with null as its first argument, along with the last-contig and
        // scaffold flags chosen by the caller.
        callbackInterface.addContigOrScaffoldDocument(null, copy, isLastContig, isScaffolds, ProgressListener.EMPTY);
    }

    /**
     * Returns false on non-Windows systems, when "os.version" is unset, and when the version does
     * not parse as a double. For example, "10.0" gives true, "6.1" gives false, and "10.0.19045"
     * fails to parse and gives false.
     */
    public static boolean isWindowsVersionAtLeast10() {
        if(!SystemUtilities.isWindows()) {
            return false; // definitely not windows 10
        }

        String versionString = System.getProperty("os.version");
        if(versionString == null) {
            return false;
        }

        try {
            double version = Double.parseDouble(versionString);

            return Double.valueOf(version) >= 10.0;
        } catch(NumberFormatException e) {
            return false;
        }

    }

    @Override
    public boolean canRunOnGeneiousServer() {
        return true;
    }
}

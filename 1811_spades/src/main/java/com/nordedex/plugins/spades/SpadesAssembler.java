/*
 * Runs an external de novo assembler as a plugin assembler and returns its results through the
 * host callback. assemble drives the whole run: it checks the input libraries, writes each one to
 * FASTA or FASTQ files in a fresh temporary directory, builds the command line, starts the
 * process, and imports the contigs, scaffolds, transcripts or corrected reads it writes. A long
 * catch block turns known process failures into readable messages, and on Windows one of them
 * restarts WSL and retries the run. When the options name an existing output directory the process
 * is skipped and that directory is imported instead. The only state shared between calls is the
 * temporary directory of the last run, which stays on disk until the next run starts.
 */
package com.nordedex.plugins.spades;

import com.nordedex.blast.KeyCounter;
import com.nordedex.fileimportexport.fasta.FastaImporter;
import com.nordedex.geneious.common.operations.Operations;
import com.nordedex.geneious.privateApi.ExecutionForOperation;
import com.nordedex.geneious.privateApi.ExecutionForOperation.OutputListenerThatNotifiesProgressListener;
import com.nordedex.geneious.publicapi.components.Dialogs;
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
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter.ImportCallback;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.OperationLocationOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities.ActionWhenInvalid;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.CommandLineUtilities;
import com.nordedex.utilities.DataLocations;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.WslUtilities;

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
    /**
     * Directory of the most recent run, left on disk after assemble returns and deleted only when
     * a later call replaces it; read and written only through the synchronized
     * replaceTempDirectory.
     */
    private File tempDirectory;

    @Override
    public String getUniqueId() {
        return "nordedex.spades";
    }

    @Override
    public String getName() {
        return "SPAdes";
    }

    /**
     * The options are rebuilt on each call from the location and input properties; assemble casts
     * them back to SpadesOptions, so passing any other Options type fails there with a
     * ClassCastException.
     */
    @Override
    public Options getOptions(OperationLocationOptions locationOptions, AssemblerInput.Properties inputProperties) throws DocumentOperationException {
        return new SpadesOptions(locationOptions, inputProperties);
    }

    /**
     * Together with the two overrides below, this limits the plugin to de novo assembly: no
     * reference sequence is accepted, only consensus contigs are produced and unused reads are not
     * reported.
     */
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
     * Passes only the file name, not its path, so the name is resolved against the working
     * directory the process starts in. For example, option pe1-1 with file reads.fastq adds
     * --pe1-1 reads.fastq.
     */
    private static void addFileArgument(List<String> args, String option, File file) {
        args.add("--" + option);
        args.add(file.getName());
    }

    /**
     * A pair becomes two flags with -1 and -2 suffixes, always f1 before f2: for pe2 this gives
     * --pe2-1 f1 and then --pe2-2 f2.
     */
    private static void addPairedFileArguments(List<String> args, String option, File f1, File f2) {
        addFileArgument(args, option + "-1", f1);
        addFileArgument(args, option + "-2", f2);
    }

    /**
     * Deletes the recorded directory if it still exists, then records the new one. Because the
     * method is synchronized, concurrent calls on one instance cannot interleave the existence
     * check and the delete. Passing null only clears the old directory.
     */
    private synchronized void replaceTempDirectory(File newDir) {
        if(tempDirectory != null && tempDirectory.exists()) {
            FileUtilities.deleteDirectory(tempDirectory, ProgressListener.EMPTY);
            tempDirectory = null;
        }
        tempDirectory = newDir;
    }

    @Override
    public void assemble(Options _options, AssemblerInput assemblyInput, ProgressListener unsafeProgressListener, Callback callback) throws DocumentOperationException {
        // Clearing the previous run's directory first means that at most one run's temporary files
        // remain after any call.
        replaceTempDirectory(null);
        SpadesOptions options = (SpadesOptions) _options;
        File tempDir = null;
        // Progress is split 10/80/10 between writing the inputs, running the process and importing
        // the results.
        CompositeProgressListener mainListener = new CompositeProgressListener(unsafeProgressListener, new double[] { 10, 80, 10 });

        try {
            mainListener.beginSubtask("Generating Input Files");
            List<Library> libs = assemblyInput.getLibraries();

            // Unusable mixes of libraries are rejected before any file is written.
            validateLibraryTypes(libs);

            // Within input generation, 20 parts go to the arguments built from the options and 80
            // to converting the libraries.
            final CompositeProgressListener inputFileWriterListener = new CompositeProgressListener(mainListener, new double[] { 20, 80 });


            // A new directory for each run; the process is started in it, and it holds the input
            // files and the out folder.
            tempDir = FileUtilities.createTempDir(false);
            // Copied into an ArrayList because arguments are appended below and the Windows
            // wrapper may replace the list.
            List<String> args = new ArrayList<String>(options.getArguments(tempDir, inputFileWriterListener));
            // On Linux, a temp path containing a space makes the run stop as a cancel after the
            // user is told, and the process is never started.
            if (SystemUtilities.isLinux() && tempDir.getAbsolutePath().contains(" ")) {
                Dialogs.showMessageDialog("SPAdes cannot run in directory containing spaces. To fix this, " +
                        "use a data directory that does not contain spaces in its path. " +
                        "Your current data directory is "+ DataLocations.getDataDirectory().getAbsolutePath());
                throw new DocumentOperationException.Canceled();
            }

            inputFileWriterListener.beginNextSubtask();
            addLibraryArguments(libs, tempDir, args, inputFileWriterListener);

            // Checked again after library conversion, so a cancel there stops the run before the
            // process starts.
            if(mainListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }

            // The quality offset is always passed as 33.
            args.add("--phred-offset");
            args.add("33");

            // Output goes to out, relative to the working directory; the import step later reads
            // tempDir/out, so the two names must match.
            args.add("-o");
            args.add("out");
            File stdout = null;
            File stderr = null;
            // On Windows the command is wrapped to run under WSL, with standard output and error
            // sent to files in the temp directory; on other platforms both files stay null.
            if(SystemUtilities.isWindows()) {
                stdout = new File(tempDir, "stdout.txt");
                stderr = new File(tempDir, "stderr.txt");
                args = WslUtilities.wrapCommand(args, true, stdout, stderr);
            }
            GeneralUtilities.println("dir: " + tempDir);
            GeneralUtilities.println("command: " + args.toString());
            mainListener.beginSubtask("Running SPAdes");
            if(mainListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            // A non-null directory from the options skips the process entirely; its files are
            // imported with the whole remaining progress listener, and no output listener is
            // created.
            File outputDir = options.getExistingOutputDirectory();
            OutputListenerThatNotifiesProgressListener outputListener = null;
            ProgressListener importProgressListener;
            if(outputDir == null) {
                outputDir = new File(tempDir, "out");
                // The loop exists only so a WSL permission failure can retry after a restart;
                // every other path either breaks after a successful execute or throws.
                while(true) {
                    try {
                        // A failed run arrives here as a DocumentOperationException whose message
                        // holds the process output; the checks below search that message for known
                        // failure text.
                        outputListener = ExecutionForOperation.execute("SPAdes", args, Collections.emptyMap(), tempDir, mainListener, 1000000, null, null, stdout, stderr);
                        break;
                    } catch(DocumentOperationException e) {
                        // These markers are tested in the order of the chain below, so the first
                        // match decides the message; a message that matches none falls through to
                        // the generic error thrown after the chain.
                        String singleReadsNeeded = "Assertion `cov_.size() > 10' failed";
                        String nonAscii = "path contains non-ASCII characters";
                        String insufficientRam = "You need approx";
                        String rstrip = "free RAM to assemble your dataset";
                        String error = " ERROR ";
                        String message = e.getMessage();
                        if(message.contains(singleReadsNeeded)) {
                            throw new DocumentOperationException("<html><b>SPAdes failed, probably due to insufficient coverage.</b><br><br>" +
                                    "This is expected behaviour for SPAdes on small data sets. Specifying a smaller maximum kmer size might help.\n\n" +
                                    "Details: " + singleReadsNeeded + "\n\nFull Output:\n\n" + message + "</html>");
                        }else if (message.contains(insufficientRam) && message.substring(message.indexOf(insufficientRam)).contains(rstrip)) {
                            // Cuts from the start of the memory marker to the end of the closing
                            // phrase, so the user sees the estimate the process printed. The
                            // condition above guarantees that the phrase follows the marker, which
                            // keeps the substring bounds in order.
                            String details = message.substring(message.indexOf(insufficientRam), message.indexOf(rstrip, message.indexOf(insufficientRam)) + rstrip.length());
                            throw new DocumentOperationException("<html><b>SPAdes failed, probably due to insufficient memory.</b><br><br>" + details + "\n\nFull Output:\n\n" + message + "</html>");
                        } else if(message.contains(nonAscii)) {
                            throw new DocumentOperationException("<html><b>SPAdes failed, probably due to your Geneious data location containing non-ASCII characters.</b><br><br>" +
                                    "Under Tools->Preferences, try moving your Geneious data location to a location that only contains ASCII " +
                                    "characters (standard English alphabet and numbers).\n\nDetails: " + nonAscii + "\n\nFull Output:\n\n" + message + "</html>");
                        } else if(message.contains(error)) {
                            // Uses the rest of the line after the first " ERROR " marker as a
                            // short reason. For the line "== ERROR (step 12) bad input", the text
                            // before ") " ends in the digit 2, so the reason becomes "bad input".
                            // Without such a digit, the reason starts right after the marker.
                            int errorLocation = message.indexOf(error);
                            int startOfError = errorLocation + error.length();
                            int failureLocation = message.indexOf(") ", startOfError);
                            int lineEnd = message.indexOf("\n", startOfError);
                            // failureLocation > 0 rules out a missing ") ", and failureLocation <
                            // lineEnd keeps the skip on the marker's own line. When lineEnd is -1
                            // the second test fails, so no prefix is skipped on a final line that
                            // has no newline.
                            if(failureLocation > 0 && failureLocation < lineEnd && Character.isDigit(message.charAt(failureLocation - 1))) {
                                // skip a bracketed prefix ending in a digit
                                startOfError = failureLocation + 2;
                            }
                            // With no newline after the marker, the reason runs to the end of the
                            // message.
                            if(lineEnd < 0) {
                                lineEnd = message.length();
                            }
                            String concisePart = message.substring(startOfError, lineEnd);
                            // The full output is attached as the cause, so it stays available next
                            // to the short reason.
                            throw new DocumentOperationException("<html><b>SPAdes failed</b><br><br>Reason: " + concisePart + "</html>",
                                    new DocumentOperationException("<html>" + message + "</html>"));
                        } else if(message.contains("ImportError: cannot import name 'dir_util'")) {
                            throw new DocumentOperationException("<html><b>SPAdes failed</b><br><br>This may be due to Ubuntu requiring installation of missing libraries.<br>" +
                                    "Try running <b>bash</b> in a command prompt, and then from inside bash:<br><b>sudo apt-get update && sudo apt-get install python3-distutils</b>" +
                                    "<br>(entering your Ubuntu password when prompted)</html>", new DocumentOperationException("<html>" + message + "</html>"));
                        }
                        else if (SystemUtilities.isWindows() && (message.contains("PermissionError") && message.contains("Operation not permitted"))) {
                            // A permission error on Windows triggers a WSL restart and a full
                            // rerun of the command. The redirect files from the failed attempt are
                            // deleted before the retry. If the restart fails, the user is asked to
                            // restart instead.
                            if (WslUtilities.restartWsl()) {
                                if(stdout != null) {
                                    stdout.delete();
                                }
                                if(stderr != null) {
                                    stderr.delete();
                                }
                                continue;
                            } else {
                                throw new DocumentOperationException("<html><b>SPAdes failed</b><br><br>This may be due to Windows Ubuntu requiring a restart.<br>" +
                                        "Try restarting Windows, or running <b>wsl --shutdown</b> in a command prompt.</html>", new DocumentOperationException("<html>" + message + "</html>"));
                            }
                        } else if(SystemUtilities.isMacBigSurOrLater() && message.contains("CommandLineTools") && message.contains("missing xcrun at")) {
                            throw new DocumentOperationException("<html><b>SPAdes failed, probably due to a recent OS update changing XCode CommandLineTools.</b><br><br>"
                            + "Please install the CommandLineTools by opening your 'terminal' app and run the following:<br><br>"
                            + "<i>&nbsp;&nbsp;xcode-select --install</i></code>");
                        } else if(message.contains("env: python: No such file or directory")) {
                            throw new DocumentOperationException("<html><b>SPAdes failed, probably due to python not being installed or not being on the system path.</b>"
                                    + "<br><br>Please install a supported version of python, or make sure that a supported version of `python` is on the system path.");
                        } else if((message.contains("not found (required by") || message.contains("error while loading")) && SystemUtilities.isWindows()) {
                            throw new DocumentOperationException("<html><b>SPAdes failed</b><br><br>Check your WSL installation is at least Ubuntu 22.04. " +
                                    "Check the missing libraries in this error message are correctly installed. You can view documentation on how to do this <a href=\"https://help.geneious.com/hc/en-us/articles/360045071771-How-do-I-set-up-Windows-10-to-run-SPAdes-and-Flye-assemblers-\">here</a></html>",
                                    new DocumentOperationException("<html>" + message + "</html>"));
                        }
                        // Reached by every message that matched none of the cases above, or that
                        // matched one whose extra condition did not hold, such as a platform
                        // check.
                        throw new DocumentOperationException("<html><b>SPAdes failed</b><br><br>This can happen if your data isn't suitable for assembly or if you specify options that aren't appropriate" +
                                " for your data.</html>",
                                new DocumentOperationException("<html>" + message + "</html>"));
                    }
                }
                // Moves to the final import share of progress, then routes import messages into
                // the process output listener.
                mainListener.beginSubtask();
                importProgressListener = createImportProgressListener(mainListener, outputListener);
            } else {
                importProgressListener = mainListener;
            }

            // The import runs for both fresh and existing output directories; when no process ran,
            // outputListener is null and the report's output section is empty.
            importResults(outputDir, options, callback, importProgressListener);
            callback.addAssemblyReportText("<br>" + formatAssemblyReport("SPAdes", args, outputListener));
            if(outputListener != null) {
                outputListener.addProgressMessage("Saving Results");
            }
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        } finally {
            // The contents of the temp folder are logged only while tests are running.
            if (TestGeneious.isRunningTest()) {
                if (tempDir != null) {
                    Logs.info("After running SPAdes, temp folder=" + tempDir + " contents=" + Arrays.toString(tempDir.list()));
                } else {
                    Logs.info("After running SPAdes, no temp folder");
                }
            }
            // Whether the run succeeds, fails or is cancelled, this run's directory is recorded
            // and becomes the one deleted by the next call; if the failure came before
            // createTempDir, null is recorded.
            replaceTempDirectory(tempDir);
        }
    }

    /**
     * Builds an HTML pre block with the formatted command line, then standard error, then standard
     * output; a null listener leaves both output parts empty.
     */
    private String formatAssemblyReport(String name, List<String> args, OutputListenerThatNotifiesProgressListener outputListener) {
        return "<pre><b>" + name + " Command Line:</b><br>" + CommandLineUtilities.formatCommandLine(args) + "<br><br><b>" + name + " Output:</b><br>" + (outputListener != null ? outputListener.getStandardError() : "") + "<br>" + (outputListener != null ? outputListener.getStandardOut() : "") + "</pre>";
    }

    /**
     * Checks once for a cancel, then returns a wrapper that passes progress to the composite
     * listener and also sends each message to the process output listener under a prefix, so
     * import steps appear in the same log. It needs a non-null outputListener, which holds because
     * it is only called after a successful execute.
     */
    private static ProgressListener createImportProgressListener(CompositeProgressListener progressListener, final OutputListenerThatNotifiesProgressListener outputListener) throws DocumentOperationException.Canceled {
        if(progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        outputListener.setProgressPrefix("Geneious: ");
        outputListener.addProgressMessage("Importing Results");
        return new ProgressListener.Wrapper(progressListener) {
            @Override
            protected void _setMessage(String message) {
                outputListener.addProgressMessage(message);
            }
        };
    }

    /**
     * Each flag becomes true once any library has a different type, so an error means every
     * library is of that one type: all Sanger, all Nanopore or all PacBio. An empty list leaves
     * all three flags false and fails the first check with the Sanger message.
     */
    private void validateLibraryTypes(List<Library> libs) throws DocumentOperationException {
        boolean hasNonSanger = false;
        boolean hasNonNanopore = false;
        boolean hasNonPacBio = false;
        for(Library lib : libs) {
            if(lib.getDataType() != DataType.Sanger) {
                hasNonSanger = true;
            }
            if(lib.getDataType() != DataType.OxfordNanopore) {
                hasNonNanopore = true;
            }
            if(lib.getDataType() != DataType.PacBio) {
                hasNonPacBio = true;
            }
        }
        if(!hasNonSanger) {
            throw new DocumentOperationException("<html>SPAdes requires at least one non-Sanger library. If your data is not Sanger, set the data type using " +
                    Operations.SET_DATA_TYPE.getLocationAsHtml() + ".</html>");
        }
        if(!hasNonNanopore) {
            throw new DocumentOperationException("<html>SPAdes requires at least one non-Nanopore library. i.e. Nanopore data can only be used for hybrid assemblies</html>");
        }
        if(!hasNonPacBio) {
            throw new DocumentOperationException("<html>SPAdes requires at least one non-PacBio CLR library. i.e. PacBio CLR data can only be used for hybrid assemblies</html>");
        }
    }

    /**
     * Converts each library to files in the temp directory and adds the matching flags. PacBio,
     * Nanopore and Sanger libraries go through addSingleTypeLibrary. Short-read libraries are
     * numbered separately for each paired type, so paired-end and mate-pair libraries each keep
     * their own count.
     */
    private void addLibraryArguments(List<Library> libs, File tempDir, List<String> args, ProgressListener progressListener) throws DocumentOperationException {
        // Progress is split evenly across the libraries, one subtask per library.
        CompositeProgressListener fileConvertListener = new CompositeProgressListener(progressListener, libs.size());
        boolean anyIonTorrentSequences = false;
        boolean nanoporeAdded = false;
        boolean pacbioAdded = false;
        boolean sangerAdded = false;
        KeyCounter libraryCounter = new KeyCounter();

        for (Library lib : libs) {
            fileConvertListener.beginSubtask();
            if(fileConvertListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            // Ion Torrent is only recorded here; the library still goes through the paired-type
            // handling below.
            DataType type = lib.getDataType();
            if(type == DataType.IonTorrent) {
                anyIonTorrentSequences = true;
            }
            // The flag is set only after the call, so the call sees whether an earlier library of
            // this type was already added and rejects the second one.
            if(type == DataType.PacBio) {
                addSingleTypeLibrary(pacbioAdded, "PacBio CLR", "pacbio", tempDir, args, fileConvertListener, lib);
                pacbioAdded = true;
                continue;
            }
            if(type == DataType.OxfordNanopore) {
                addSingleTypeLibrary(nanoporeAdded, "Oxford Nanopore", "nanopore", tempDir, args, fileConvertListener, lib);
                nanoporeAdded = true;
                continue;
            }
            if(type == DataType.Sanger) {
                addSingleTypeLibrary(sangerAdded, "Sanger", "sanger", tempDir, args, fileConvertListener, lib);
                sangerAdded = true;
                continue;
            }
            PairedDataType fragmentType = lib.getPairedDataType();
            String typeString;
            // Each paired type maps to the flag prefix for the process. An unknown type fails
            // during tests but otherwise logs a warning and is treated as paired-end.
            if (fragmentType == PairedDataType.Unpaired) {
                typeString = "s";
            } else if (fragmentType == PairedDataType.PairedEnd) {
                typeString = "pe";
            } else if (fragmentType == PairedDataType.MatePair) {
                typeString = "mp";
            } else if (fragmentType == PairedDataType.HighQualityMatePair) {
                typeString = "hqmp";
            } else if (fragmentType == PairedDataType.NxSeqMatePair) {
                typeString = "nxmate";
            } else {
                if(TestGeneious.isRunningTest()) {
                    throw new IllegalStateException("Unknown type " + fragmentType);
                }
                Logs.warning("unknown type " + fragmentType + " for spades");
                typeString = "pe";
            }
            // The count for this prefix becomes the library number in the flag name, and counts
            // above 9 are rejected for that prefix.
            int number = libraryCounter.increment(typeString);
            if(number > 9) {
                throw new DocumentOperationException("The Geneious SPAdes plugin only supports a maximum of 9 libraries of each type. " +
                        "Try selecting documents of the same type and grouping them together using 'Group Sequences into a List' from the 'Sequence' menu.");
            }
            String argString = typeString + number;

            // The library's files are written under tempDir with the flag name plus a dash, for
            // example pe2-, which keeps libraries apart.
            File libDir = new File(tempDir, argString + "-");
            List<File> files = lib.asFastqOrFastaFiles(libDir, true, false, false, fileConvertListener);
            // With one file, an unpaired library uses the bare flag name, such as --s1, while a
            // paired type passes the file as its single-read part, such as --pe1-s. With two or
            // three files, the first two form the pair and a third, if present, becomes that
            // library's single reads. An unpaired library with several files is an internal error.
            if(files.size() == 1) {
                addFileArgument(args, fragmentType == PairedDataType.Unpaired ? argString : argString + "-s", files.get(0));
            } else if (fragmentType == PairedDataType.Unpaired) {
                throw new IllegalStateException("Unpaired with " + files.size() + " files");
            } else {
                addPairedFileArguments(args, argString, files.get(0), files.get(1));
                if (files.size() == 3) {
                    addFileArgument(args, argString + "-s", files.get(2));
                }
            }
        }

        if (anyIonTorrentSequences) {
            // Ion Torrent input needs SPAdes' dedicated flag
            args.add("--iontorrent");
        }
    }

    /**
     * Writes one long-read or Sanger library under tempDir with the flag name as its name, and
     * adds --arg with the file. anyAlreadyAdded comes from the caller's flag for that type, so a
     * second library of the type fails before any file is written. A conversion that yields
     * anything other than one file is treated as paired and rejected.
     */
    private void addSingleTypeLibrary(boolean anyAlreadyAdded, String name, String arg, File tempDir, List<String> args, ProgressListener progressListener, Library lib) throws DocumentOperationException {
        if(anyAlreadyAdded) {
            throw new DocumentOperationException("Only a single " + name + " library is supported by SPAdes");
        }
        List<File> files = lib.asFastqOrFastaFiles(new File(tempDir, arg), true, false, false, progressListener);
        if(files.size() != 1) {
            throw new DocumentOperationException("Paired " + name + " libraries are not supported by SPAdes");
        }
        addFileArgument(args, arg, files.get(0));
    }

    /**
     * In error-correction mode only the corrected reads are imported. Otherwise a non-empty
     * transcripts file wins and is the only file imported. Failing that, the scaffolds must be
     * non-empty and are imported as scaffolds only when their bytes differ from the contigs file,
     * and the contigs are then always imported. File.length() is 0 for a missing file, so a
     * missing file counts as empty.
     */
    private void importResults(File outputDir, SpadesOptions options, Callback callback, ProgressListener progressListener) throws DocumentOperationException {
        // Two progress halves: the first for scaffolds or transcripts, the second for contigs.
        CompositeProgressListener mainListener = new CompositeProgressListener(progressListener, 2);
        if (options.isErrorCorrectionOnly()) {
            importCorrectedReads(outputDir, callback);
        } else {
            File scaffolds = new File(outputDir, "scaffolds.fasta");
            File contigs = new File(outputDir, "contigs.fasta");
            File transcriptsFile = new File(outputDir, "transcripts.fasta");
            if(transcriptsFile.length() > 0) {
                importFastaContigs(callback, mainListener, transcriptsFile, false);
            } else {
                if(scaffolds.length() == 0) {
                    throw new DocumentOperationException("SPAdes didn't produce any contigs.");
                }
                boolean scaffoldsEqualsContigs;
                try {
                    // When the two files are identical, importing the scaffolds would only
                    // duplicate the contigs, so they are skipped.
                    scaffoldsEqualsContigs = FileUtils.contentsEqual(scaffolds, contigs);
                } catch (IOException e) {
                    throw new DocumentOperationException(e);
                }
                if(!scaffoldsEqualsContigs) {
                    importFastaContigs(callback, mainListener, scaffolds, true);
                }

                mainListener.beginNextSubtask();
                importFastaContigs(callback, mainListener, contigs, false);
            }

        }

    }

    /**
     * Streams FASTA records into contig documents. The held record is sent as soon as a second one
     * arrives, so the last-contig flag is set only for a file with exactly one record. With three
     * records, the first is held, the second arrival sends the first and then the second, the
     * third is sent at once, and nothing is left for the final check. An empty file sends nothing.
     */
    private void importFastaContigs(final Callback callback, ProgressListener mainListener, File file, final boolean isScaffold) throws DocumentOperationException {
        FastaImporter importer = new FastaImporter(SequenceDocument.Alphabet.NUCLEOTIDE, ImportUtilities.ImportDocumentType.Sequences, false);
        final AtomicReference<DocumentOperationException> exceptionFromCallback = new AtomicReference<DocumentOperationException>(null);
        final AtomicReference<PluginDocument> lastDocumentReference = new AtomicReference<PluginDocument>(null);
        final AtomicBoolean hasSeenFirstDocument = new AtomicBoolean(false);
        // The first contig is held back; it is only flagged as such when no other contig follows
        ImportCallback importCallback = new ImportCallback() {
            @Override
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                if(!hasSeenFirstDocument.get()) {
                    hasSeenFirstDocument.set(true);
                    lastDocumentReference.set(document);
                    return null;
                }
                try {
                    if(lastDocumentReference.get() != null) {
                        addContigDocument(lastDocumentReference.get(), callback, false, isScaffold);
                        lastDocumentReference.set(null);
                    }
                    addContigDocument(document, callback, false, isScaffold);
                } catch (DocumentOperationException e) {
                    exceptionFromCallback.compareAndSet(null, e);
                }
                return null;
            }

            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                // Annotated documents are unwrapped so both entry points share the same hold-back
                // logic.
                return addDocument(document.getDocumentOrCrash());
            }
        };
        try {
            importer.importDocuments(file, importCallback, mainListener);
            if(lastDocumentReference.get() != null) {
                addContigDocument(lastDocumentReference.get(), callback, true, isScaffold);
                lastDocumentReference.set(null);
            }
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        } catch (DocumentImportException e) {
            throw new DocumentOperationException(e);
        }
    }

    /**
     * Imports every .fasta.gz or .fastq.gz file in out/corrected in the order listFiles returns,
     * which is not specified, and ignores other files. listFiles returns null when the path is not
     * a readable directory, and that ends the step with an error.
     */
    private void importCorrectedReads(File outputDir, final Callback callback) throws DocumentOperationException {
        File correctedDir = new File(outputDir, "corrected");
        File[] files = correctedDir.listFiles();
        if(files == null) {
            throw new DocumentOperationException("Can't list contents of " + correctedDir);
        }
        for(File file : files) {
            if(file.getName().endsWith(".fasta.gz") || file.getName().endsWith(".fastq.gz")) {
                final AtomicReference<DocumentOperationException> exceptionFromCallback = new AtomicReference<DocumentOperationException>(null);
                ImportCallback importCallback = new ImportCallback() {
                    @Override
                    public AnnotatedPluginDocument addDocument(PluginDocument document) {
                        // Plain documents are wrapped so both paths reach the host callback the
                        // same way.
                        return addDocument(DocumentUtilities.createAnnotatedPluginDocument(document));
                    }

                    @Override
                    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                        try {
                            callback.addDocument(document, ProgressListener.EMPTY);
                        } catch (DocumentOperationException e) {
                            // Only the last failure for a file is kept; it is rethrown after that
                            // file's import finishes, so no later file is imported.
                            exceptionFromCallback.set(e);
                        }
                        return document;
                    }
                };
                try {
                    // Invalid bases are replaced instead of failing the import.
                    ImportUtilities.importDocuments(file, importCallback, ActionWhenInvalid.ReplaceInvalidBases, ProgressListener.EMPTY);
                } catch (IOException e) {
                    throw new DocumentOperationException(e);
                } catch (DocumentImportException e) {
                    throw new DocumentOperationException(e);
                }
                if(exceptionFromCallback.get() != null) {
                    throw exceptionFromCallback.get();
                }
            }


        }
    }

    /**
     * Makes an editable copy of the sequence and reads the mean coverage from its name: the text
     * after _cov_, up to the next underscore or the end of the name. For
     * NODE_1_length_500_cov_12.5 the coverage is 12.5. A name without _cov_, or with a value that
     * is not a number, throws. The input must be a SequenceDocument whose copy is a
     * DefaultNucleotideSequence, or the casts throw.
     */
    private static void addContigDocument(PluginDocument document, Callback callback, boolean lastContigOfReverseOrder, boolean scaffold) throws DocumentOperationException {
        DefaultNucleotideSequence sequence = (DefaultNucleotideSequence)SequenceUtilities.createSequenceCopyEditable((SequenceDocument)document);
        String name = sequence.getName();
        String coverageTag = "_cov_";
        int coverageStart = name.indexOf(coverageTag);
        if(coverageStart < 0) {
            throw new DocumentOperationException("Can't find coverage info in SPAdes contig name '" + name + "'");
        }
        int coverageEnd = name.indexOf('_', coverageStart + coverageTag.length());
        if(coverageEnd < 0) {
            coverageEnd = name.length();
        }
        String coverageString = name.substring(coverageStart + coverageTag.length(), coverageEnd);
        try {
            double coverage = Double.parseDouble(coverageString);
            sequence.addDisplayableField(DocumentField.CONTIG_MEAN_COVERAGE);
            sequence.setFieldValue(DocumentField.CONTIG_MEAN_COVERAGE, coverage);
        } catch (NumberFormatException e) {
            throw new DocumentOperationException("Can't parse coverage value from SPAdes contig name '" + name + "'");
        }
        // Sent with null as the first argument; the last-contig and scaffold flags are passed
        // through unchanged.
        callback.addContigOrScaffoldDocument(null, sequence, lastContigOfReverseOrder, scaffold, ProgressListener.EMPTY);
    }

    /**
     * True only on Windows when os.version parses as a number of at least 10.0. A missing or
     * non-numeric version gives false. For example, 10.0 passes and 6.3 does not.
     */
    public static boolean isWindows10OrLater() {
        if(!SystemUtilities.isWindows()) {
            return false;
        }
        String osversion = System.getProperty("os.version");
        if(osversion == null) {
            return false;
        }
        try {
            Double version = Double.valueOf(Double.parseDouble(osversion));
            return version >= 10.0;
        } catch(NumberFormatException ignore) {
            return false;
        }
    }

    @Override
    public boolean canRunOnGeneiousServer() {
        return true;
    }

    /**
     * Windows depends on the check above. On Mac, os.version is split on dots and major 10 with
     * minor up to 11 is rejected, so 10.11.6 fails while 10.12 and 11.2 pass. Every other platform
     * is reported as supported.
     */
    public static boolean isSupportedOnThisPlatform() {
        if (SystemUtilities.isWindows()) {
            return isWindows10OrLater();
        } else if (SystemUtilities.isMac()) {
            String[] versionBits = System.getProperty("os.version").split("\\.");
            int major = Integer.parseInt(versionBits[0]);
            int minor = Integer.parseInt(versionBits[1]);
            if (major == 10 && minor <= 11) {
                return false;
            }
        }
        return true;
    }
}

/*
 * Builds the settings panel for running the SPAdes assembler and turns the chosen settings into
 * the argument list for its spades.py script. The constructor adds the controls row by row. It
 * registers location listeners that hide or disable controls when a server location is chosen,
 * plus a change listener that keeps option enabling in step with the data source. On Windows, a
 * platform check runs "bash --version" through a helper executable under a timeout and caches the
 * outcome in user Preferences. buildCommandLine reads the options, exports any selected contig
 * documents into the run's temp directory and adds thread, k-mer, memory and temp-dir arguments.
 * The SPAdes version is found once, at class load, from the bundled SPAdes-<version>-<OS> folder
 * name, and the script and helper paths are located relative to that folder.
 */
package com.nordedex.plugins.spades;

import com.nordedex.geneious.common.privateapi.p;
import com.nordedex.geneious.privateApi.ExecutionForOperation;
import com.nordedex.geneious.privateApi.plugin.GeneiousServerService;
import com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.OperationLocationOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.options.CommandLinePluginOptions;
import com.nordedex.utilities.O;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Holds the option controls as fields so that buildCommandLine, verifyOptionsAreValid and
 * updateEnabledStates can read their current values after the constructor has laid them out.
 */
public class SpadesOptions extends CommandLinePluginOptions {
    private final Options.BooleanOption overrideThreadsOption;
    private final Options.IntegerOption threadCountOption;
    private final Options.BooleanOption overrideKmerOption;
    private final Options.StringOption kmersOption;
    private final Options.IntegerOption maxMemoryOption;
    /**
     * Set only when the constructor's platform check returns a message, and null otherwise; the
     * location listener checks for null before hiding or showing it.
     */
    private Options.LabelOption bashWarningLabel;
    /**
     * May be null. In that case no location listeners are registered, and isRunningOnServer
     * depends only on the static isServer() test.
     */
    private OperationLocationOptions locationOptions;
    /**
     * Read by verifyOptionsAreValid for the maximum sequence length; the k-mer check is skipped
     * when this is null.
     */
    private AssemblerInput.Properties assemblerInputProperties;
    private final Options.BooleanOption carefulOption;
    private final DocumentSelectionOption trustedContigsOption;
    private final DocumentSelectionOption untrustedContigsOption;

    public File getDefaultFile() {
        return null;
    }
    /**
     * Read from user preferences once per instance, defaulting to false. When false, the method
     * combo offers only two choices, so isErrorCorrectOnly can never be true.
     */
    private final boolean showErrorCorrectOnly = UserEditablePreferences.getBooleanSettingIfNotPresent("SPAdes.showErrorCorrectOnlyOption (Not Fully Implemented)", false);
    /**
     * The method values are compared with equals in buildCommandLine and isErrorCorrectOnly.
     * "Error correct & assemble" adds no pipeline flag; the other two each add one.
     */
    private final Options.OptionValue errorCorrectAndAssembleValue = new Options.OptionValue("errorCorrectAndAssemble", "Error correct & assemble");
    private final Options.OptionValue assembleOnlyValue = new Options.OptionValue("assembleOnly", "Assemble only");
    private final Options.OptionValue errorCorrectOnlyValue = new Options.OptionValue("errorCorrectOnly", "Error correct only");

    /**
     * The data source values: Multi Cell adds no flag, and each of the other four maps to one
     * SPAdes mode flag in buildCommandLine.
     */
    private final Options.OptionValue multiCellValue = new Options.OptionValue("multiCell", "Multi Cell");
    private final Options.OptionValue singleCellValue = new Options.OptionValue("singleCell", "Single Cell");
    private final Options.OptionValue metagenomeValue = new Options.OptionValue("metagenome", "Metagenome");
    private final Options.OptionValue rnaValue = new Options.OptionValue("rna", "RNA");

    private final Options.OptionValue plasmidValue = new Options.OptionValue("plasmid", "Plasmid");
    private final Options.ComboBoxOption<Options.OptionValue> dataSourceOption;
    private final Options.ComboBoxOption<Options.OptionValue> methodOption;
    /**
     * A static dialog action of the hyperlink listener's serializable runnable type; when run, it
     * shows the step-by-step setup for the Linux subsystem and bash on Windows.
     */
    private static DefaultHyperlinkListener.SerializableRunnable bashSetupHyperlinkListener = new DefaultHyperlinkListener.SerializableRunnable() {
        @Override
        public void run() {
            Dialogs.showMessageDialog("<html>To set up Bash for Windows<br>" +
                    "<ol>" +
                    "<li>Click start menu, type 'developer features' and press 'Enter'</li>" +
                    "<li>Click the radio button for 'Developer Mode'</li>" +
                    "<li>Click start menu, type 'windows features' and press 'Enter'</li>" +
                    "<li>Tick the checkbox for 'Windows Subsystem for Linux (Beta)'</li>" +
                    "<li>Restart your computer if Windows prompts you to</li>" +
                    "<li>Click start menu, type 'command prompt' and press 'Enter'</li>" +
                    "<li>In the command prompt that shows up, type 'lxrun /install /y' and press 'Enter'</li>" +
                    "</ol>" +
                    "Alternatively, follow the instructions on a web page such as <a href=\"http://www.howtogeek.com/249966/how-to-install-and-use-the-linux-bash-shell-on-windows-10/\">www.howtogeek.com</a>" +
                    "</html>");
        }
    };

    /**
     * Returns an HTML warning when this machine cannot run SPAdes, or null when it can. On Windows
     * it first requires a 64-bit OS and p.i(), and only then tests bash. Elsewhere only the 64-bit
     * test applies. ignoreCheck is passed through so that a cached bash result may be reused.
     */
    private String getPlatformRequirementMessage(boolean ignoreCheck) {
        if(SystemUtilities.isWindows()) {
            if(!SystemUtilities.is64BitOS() || !p.i()) {
                return "<html><b>To run SPAdes on Windows, 64-bit Windows 10 (with recent updates installed) is required</b></html>";
            } else {
                // Any non-null result, including the empty string, still produces the warning. For
                // example, a missing bash.exe gives "" and the message reads "...Windows 10
                // features. Instructions" with no detail in between.
                String bashSetupMessage = checkBashSetup(ignoreCheck);
                if(bashSetupMessage != null) {
                    return "<html><center><b>" +
                            "To run SPAdes on Windows, you need to install additional Windows 10 features" + bashSetupMessage +  ". " +
                            "<a href=\"" + "https://support.vendor.example/hc/en-us/articles/115002150828" + "\">Instructions" + "</a>" +
                            "</b></center></html>";
                }
            }
        } else if(!SystemUtilities.is64BitOS()) {
            return "<html><b>To run SPAdes you must be using a 64 bit OS</b></html>";
        }
        return null;
    }

    /**
     * Returns null when bash is usable and otherwise a detail suffix for the warning. With
     * ignoreCheck true and an earlier result stored, the cached outcome is returned: null if it
     * was OK, or "" if not, losing the original detail. Otherwise the real check runs and both
     * preference flags are rewritten. The constructor passes true, and verifyOptionsAreValid
     * passes false.
     */
    private String checkBashSetup(boolean ignoreCheck) {
        Preferences preferences = Preferences.userNodeForPackage(getClass());
        if(ignoreCheck) {
            boolean checked = preferences.getBoolean("bashSetupChecked", false);
            boolean ok = preferences.getBoolean("bashSetupOK", false);
            if(checked) {
                return ok ? null : "";
            }
        }
        // The checked flag is stored before the test runs, and the OK flag is stored from its
        // result, so later cached reads see the outcome of this run.
        preferences.putBoolean("bashSetupChecked", true);
        String error = checkBashVersion();
        preferences.putBoolean("bashSetupOK", error == null);
        return error;

    }

    /**
     * Built from the WINDIR environment variable; if that is unset, string concatenation yields
     * "null/System32/bash.exe", which is then only tested for existence.
     */
    public File getBashExe() {
        return new File(System.getenv("WINDIR") + "/System32/bash.exe");
    }
    /**
     * Returns null when bash reports a normal version string, "" when bash.exe is missing or its
     * output lacks "bash", and a bracketed reason for a cygwin build or for an I/O or execution
     * error. The "cygwin" test comes first, because that output also contains "bash" and would
     * otherwise pass.
     */
    private String checkBashVersion() {
        if(!getBashExe().exists()) {
            return "";
        }
        File tempDir;
        try {
            tempDir = FileUtilities.createTempDir(true);
        } catch (IOException e) {
            // The returned text starts with a space because it is appended directly after the word
            // "features" in the warning.
            return " (IO Error: " + e.getMessage() + ")";
        }
        try {
            String output = "stdout.txt";
            // The helper executable is given the bash.exe path and one shell-command argument
            // whose redirect writes the version text to stdout.txt. That file is then read from
            // tempDir, which is the working directory passed to the execution.
            List<String> command = Arrays.asList(getBashCmdPath(), getBashExe().toString(), "bash --version >" + output);
            // Waits at most 5000 ms. A timeout or failure surfaces as a
            // DocumentOperationException, which the catch below turns into an "(Error: ...)"
            // suffix.
            executeWithTimeout(tempDir, command, 5000);

            // If the command produced no output file, this throws IOException, which is reported
            // through the same catch.
            String versionString = FileUtilities.getTextFromFile(new File(tempDir, output));
            if(versionString.contains("cygwin")) {
                return " (not the Cygwin version)";
            } else if(!versionString.contains("bash")){
                return "";
            } else {
                return null;
            }
        } catch (DocumentOperationException|IOException e2) {
            return " (Error: " + e2.getMessage() + ")";
        }
        finally {
            // The temp directory is removed on every path, including the early returns inside the
            // try.
            FileUtilities.deleteDirectory(tempDir, ProgressListener.EMPTY);
        }
    }

    /**
     * Runs the command on a separate thread and polls every 50 ms until it finishes or timeOut
     * milliseconds pass. The atomics are the state shared between the two threads. An exception
     * recorded by the worker is rethrown. If the worker has still not finished, the cancel flag is
     * raised and a "Timeout" exception is thrown. A worker that ends with any other kind of
     * exception still sets finished, so this method then returns normally.
     */
    private void executeWithTimeout(final File workDir, final List<String> command, long timeOut) throws DocumentOperationException {
        final AtomicBoolean finished = new AtomicBoolean(false);
        final AtomicReference<DocumentOperationException> exception = new AtomicReference<>(null);
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        // The listener reports cancellation whenever the cancelled flag is true. That is the only
        // channel through which the timeout branch below can ask the running execution to stop.
        final ProgressListener cancelListener = ProgressListener.forCancelable(cancelled::get);
        new Thread("BashVersionTest") {
            @Override
            public void run() {
                try {
                    ExecutionForOperation.execute("BashVersionTest",
                            command,
                            Collections.<String, String>emptyMap(),
                            workDir,
                            cancelListener);
                } catch (DocumentOperationException e) {
                    exception.set(e);
                } finally {
                    // Set in finally so that the polling loop ends even when the execution throws.
                    finished.set(true);
                }
            }
        }.start();

        // With the 5000 ms used by checkBashVersion, the loop polls at most about 100 times before
        // giving up.
        long endTime = SystemUtilities.milliTime() + timeOut;
        while (!finished.get() && SystemUtilities.milliTime() < endTime) {
            ThreadUtilities.sleep(50);
        }
        // The exception is checked before the finished flag. The worker stores the exception
        // before setting finished, so a failure is never misreported as a timeout.
        if (exception.get() != null) {
            throw exception.get();
        } else if (!finished.get()) {
            cancelled.set(true);
            throw new DocumentOperationException("Timeout");
        }
    }

    /**
     * Lays out the options in the order they are added, with each begin/endAlignHorizontally pair
     * forming one row. The string keys ("dnaSource", "method", "careful", and so on) name the
     * stored values. Every final option field is assigned here before updateEnabledStates runs at
     * the end.
     */
    public SpadesOptions(OperationLocationOptions locationOptions, AssemblerInput.Properties assemblerInput) {
        super("SPAdes");
        this.locationOptions = locationOptions;
        this.assemblerInputProperties = assemblerInput;

        String intro = "<html><center><i><center><a href=\"" +
                "http://cab.spbu.ru/software/spades/" + "\">SPAdes</a> " +
                "assembler " + getSpadesVersion() + "</html>";
        addLabel(intro, true, true);
        // Passes true, so after the first check the bash test is not rerun each time the options
        // are opened; the cached outcome from Preferences is used instead.
        String message = getPlatformRequirementMessage(true);
        if(message != null) {
            bashWarningLabel = addLabelWithIcon(message, StandardIcons.warning.getIcons());
        }

        // The data-type warning appears only when there is no platform warning, so at most one of
        // these two warnings is added.
        if(message == null && !assemblerInput.isAllDocumentsHaveDataType()) {
            addLabelWithIcon("<html>First set each library's data type using " +
                    com.nordedex.geneious.common.operations.a.a.getLocationAsHtml()
                    + "</html>", StandardIcons.warning.getIcons());
        }

        // True only when every sequence has quality, for example 10 of 10. With 9 of 10 the
        // error-correcting methods are disabled below, and with 0 of 0 the counts match, so this
        // is true.
        boolean enableQualCorrection = assemblerInput.getNumberOfSequencesWithQuality()==assemblerInput.getNumberOfSequences();

        beginAlignHorizontally();
        dataSourceOption = addComboBoxOption("dnaSource", "Data Source:",
                Arrays.asList(multiCellValue, singleCellValue, metagenomeValue, rnaValue, plasmidValue), multiCellValue);
        String helpString = "<html><b>Multi Cell</b>: The default SPAdes option. Suitable for DNA " +
                "derived from multiple cells of a single strain or organism." +
                "<br><br><b>Single Cell</b>: This option is required for MDA (single-cell) data." +
                "<br><br><b>Metagenome</b>: This flag is required when assembling metagenomic data sets (runs metaSPAdes). " +
                "Note, that metaSPAdes supports only a single paired-end library and does not support careful mode (mismatch correction is not available). " +
                "In addition, you cannot specify coverage cutoff for metaSPAdes." +
                "<br><br><b>RNA</b>: This flag should be used when assembling RNA-Seq data sets (runs rnaSPAdes)." +
                "<br><br><b>Plasmid</b>: This flag is required when assembling only plasmids from WGS data sets (runs plasmidSPAdes). " +
                "Note that plasmidSPAdes is not compatible with metaSPAdes and single-cell mode. " +
                "Additionally, we do not recommend running plasmidSPAdes on more than one library." +
                "<br><br></html>";
        addHelpButton("Data Source", helpString);
        // Each ". " becomes ".<br>", so the tooltip shows the help text one sentence per line.
        dataSourceOption.setDescription(helpString.replace(". ", ".<br>"));
        endAlignHorizontally();

        beginAlignHorizontally();
        methodOption = addComboBoxOption("method", "Method:",
                showErrorCorrectOnly ? Arrays.asList(errorCorrectAndAssembleValue, assembleOnlyValue, errorCorrectOnlyValue)
                        : Arrays.asList(errorCorrectAndAssembleValue, assembleOnlyValue), errorCorrectAndAssembleValue);
        // Only the two method values that involve read error correction are disabled; "Assemble
        // only" stays selectable.
        if (!enableQualCorrection){
            errorCorrectAndAssembleValue.setEnabled(false);
            errorCorrectOnlyValue.setEnabled(false);

            methodOption.setDescription("Error correction is only available on reads that have quality " +
                    "(i.e. fastq not fasta)");
        }
        endAlignHorizontally();

        beginAlignHorizontally();

        carefulOption = addBooleanOption("careful", "Careful Mode (reduce mismatches and short indels)", true);
        carefulOption.setDescription("<html>Tries to reduce the number of mismatches and short indels." +
                "<br>Also runs MismatchCorrector – a post processing tool, which uses the BWA tool (comes with SPAdes)." +
                "<br>This option is recommended for single-genome assembly, but is not supported by metaSPAdes metagenomic pipeline." +
                "</html>");
        // The disabled value is false, matching how updateEnabledStates turns this option off for
        // metagenome and RNA data.
        carefulOption.setDisabledValue(false);
        endAlignHorizontally();
        {
            beginAlignHorizontally();
            // These fields are shown as the summary of the chosen contig document.
            List<DocumentField> contigSummaryFields = Arrays.asList(DocumentField.SEQUENCE_LENGTH, DocumentField.SEQUENCE_COUNT, DocumentField.ORGANISM_FIELD, DocumentField.DESCRIPTION_FIELD);
            trustedContigsOption = addDocumentSelectionOption("trustedContigs",
                    "   Trusted Contig Sequences:",
                    DocumentSelectionOption.FolderOrDocuments.EMPTY,
                    DocumentType.SEQUENCE_LIST_TYPE,
                    contigSummaryFields,
                    false,
                    Collections.emptyList());
            String description = "<html>Reliable contigs of the same genome, which are likely to have no misassemblies" +
                    "<br>and small rates of other errors (e.g. mismatches and indels)." +
                    "<br>This option is not intended for contigs of related species." + "</html>";
            trustedContigsOption.setDescription(description);
            // The selection starts empty and, through setDisabledValue below, is also empty when
            // disabled. An empty selection makes exportContigs add nothing to the command line.
            trustedContigsOption.setValue(DocumentSelectionOption.FolderOrDocuments.EMPTY);

            String helpStringStart = "<html>In case you have contigs of the same genome generated by other assembler(s) and " +
                    "you wish to merge them into this SPAdes assembly, you can specify them here." + "<br><br>";
            String helpStringEnd = "<br><br>Note that SPAdes does not perform assembly using genomes of closely-related species." +
                    " Only contigs of the same genome should be specified.</html>";
            addHelpButton("Trusted Contig Sequences", helpStringStart + "Trusted contigs should only be used when high quality " +
                    "contigs are available. These contigs will be used for graph construction, gap closure and repeat resolution." + helpStringEnd
            );
            endAlignHorizontally();
            trustedContigsOption.setDisabledValue(DocumentSelectionOption.FolderOrDocuments.EMPTY);
        }
        {
            beginAlignHorizontally();
            untrustedContigsOption = addDocumentSelectionOption("untrustedContigs",
                    "Untrusted Contig Sequences:",
                    DocumentSelectionOption.FolderOrDocuments.EMPTY,
                    DocumentType.SEQUENCE_LIST_TYPE,
                    Arrays.asList(DocumentField.SEQUENCE_LENGTH, DocumentField.SEQUENCE_COUNT, DocumentField.ORGANISM_FIELD, DocumentField.DESCRIPTION_FIELD),
                    false,
                    Collections.emptyList());


            String description = "<html>Contigs of the same genome, the quality of which is average or unknown." +
                    "<br>Contigs of poor quality can be used but may introduce errors in the assembly." +
                    "<br>This option is also not intended for contigs of related species." + "</html";
                    untrustedContigsOption.setDescription(description);
            untrustedContigsOption.setValue(DocumentSelectionOption.FolderOrDocuments.EMPTY);

            String helpStringStart = "<html>In case you have contigs of the same genome generated by other assembler(s) and " +
                    "you wish to merge them into this SPAdes assembly, you can specify them here." + "<br><br>";
            String helpStringEnd = "<br><br>Note that SPAdes does not perform assembly using genomes of closely-related species." +
                    " Only contigs of the same genome should be specified.</html>";
            addHelpButton("Untrusted Contig Sequences", helpStringStart + "Untrusted contigs are for less reliable contigs that may " +
                    "have more errors, or contigs of unknown quality. These contigs will be used only for gap closure and repeat resolution."
                    + helpStringEnd
            );

            endAlignHorizontally();
            untrustedContigsOption.setDisabledValue(DocumentSelectionOption.FolderOrDocuments.EMPTY);
        }

        beginAlignHorizontally();
        overrideKmerOption = addBooleanOption("overrideKmer", "Override k-mer sizes:", false);
        // The default "21,33,55" is only used when the override box is ticked, because
        // addDependent with true ties this field's enabling to the box. buildCommandLine likewise
        // adds -k only when the override is set.
        kmersOption = addStringOption("kmers","","21,33,55");
        overrideKmerOption.addDependent(kmersOption, true);
        // This text is what the field shows while disabled; it is never sent to SPAdes, because -k
        // depends on the override option.
        kmersOption.setDisabledValue("(automatically chosen based on data)");
        overrideKmerOption.setAdvanced(true);
        kmersOption.setAdvanced(true);

        String kmerHelp = "<html>Comma-separated list of k-mer sizes to be used (all values must be odd, less than 128 and listed in ascending order)." +
                "<br>If the data source is set to Single Cell the default values are 21, 33, 55. For Multi Cell data sets K values are automatically selected" +
                "<br>using the maximum read length (see note for assembling long Illumina paired reads for details)." +
                "<br>To properly select K values for IonTorrent data read section 3.3 of the SPAdes manual</html>";
        kmersOption.setDescription(kmerHelp);
        overrideKmerOption.setDescription(kmerHelp);
        endAlignHorizontally();

        beginAlignHorizontally();
        overrideThreadsOption = addBooleanOption("overrideThreads", "Override number of threads:", false);
        overrideThreadsOption.setDisabledValue(false);
        // The default is this machine's processor count, and the allowed range is 1 to 9999999
        // threads.
        threadCountOption = addIntegerOption("numberOfThreads", "", Runtime.getRuntime().availableProcessors(), 1, 9999999);
        threadCountOption.setDisabledValue(Runtime.getRuntime().availableProcessors());
        overrideThreadsOption.addDependent(threadCountOption, true);
        overrideThreadsOption.setAdvanced(true);
        threadCountOption.setAdvanced(true);
        String helpForThreads = "Manually specify the number of threads to use rather than just using one per processor on this machine";
        overrideThreadsOption.setDescription(helpForThreads);
        threadCountOption.setDescription(helpForThreads);

        // Location-dependent behaviour exists only when location options were supplied.
        if(locationOptions != null) {
            final Options.Option introLabel = addLabel("   On Geneious Server, the default is one thread per processor");
            introLabel.setAdvanced(true);
            // On a server location, this shows the server note, disables the thread override and
            // hides the bash warning, which concerns only the local machine.
            OperationLocationOptions.LocationChangedListener locationChangedListener = new OperationLocationOptions.LocationChangedListener() {
                public void locationChanged(GeneiousService newLocation) {
                    introLabel.setVisible(isRunningOnServer());
                    overrideThreadsOption.setEnabled(!isRunningOnServer());
                    if(bashWarningLabel != null) {
                        bashWarningLabel.setVisible(!isRunningOnServer());
                    }
                }
            };
            locationOptions.addLocationChangedListener(locationChangedListener);
            // Called once straight away so the controls match the location that is already
            // selected, before any change event occurs.
            locationChangedListener.locationChanged(locationOptions.getSelectedLocation());
        }
        endAlignHorizontally();
        {
            beginAlignHorizontally();
            // See getDefaultMemoryGb for how the default is derived; the user may enter 1 to 99999
            // GB.
            int defaultMemoryGb = getDefaultMemoryGb();
            maxMemoryOption = addIntegerOption("maxMemory", "Maximum memory to use:", defaultMemoryGb, 1, 99999);
            maxMemoryOption.setUnits("GB");
            maxMemoryOption.setAdvanced(true);
            if (locationOptions != null) {
                final Options.Option label = addLabel("   On Geneious Server, " + a_2 + " will use most of the system memory");
                label.setAdvanced(true);
                OperationLocationOptions.LocationChangedListener locationChangedListener = new OperationLocationOptions.LocationChangedListener() {
                    public void locationChanged(GeneiousService newLocation) {
                        // On a server location, the field is disabled and getMemoryToUse ignores
                        // its value.
                        maxMemoryOption.setEnabled(!isRunningOnServer());
                        label.setVisible(isRunningOnServer());
                    }
                };
                locationOptions.addLocationChangedListener(locationChangedListener);
                locationChangedListener.locationChanged(locationOptions.getSelectedLocation());
            }
            endAlignHorizontally();
        }

        a(SPADES_USAGE_TEXT, "in the assembly report");

        // Any option change recomputes which controls are enabled, so choosing Metagenome or RNA
        // immediately disables the options those modes do not support.
        addChangeListener(this::updateEnabledStates);

        // Applies the initial enabled states for the default Multi Cell source, because the change
        // listener only fires on later changes.
        updateEnabledStates();
    }

    /**
     * && binds tighter than ||, so with null locationOptions only the isServer() test counts, and
     * no null dereference occurs.
     */
    private boolean isRunningOnServer() {
        return Geneious.isServer() || locationOptions != null && locationOptions.getSelectedLocation() instanceof GeneiousServerService;

    }

    /**
     * Divides Utils.a() by 1024 twice, adds 500 and divides by 1024 again, which rounds up only
     * when the remainder is at least 524. It then subtracts 1 when the result is 8 or less and 2
     * otherwise, with a floor of 1. Examples: 16384 gives 16884/1024 = 16, then 14; 8192 gives 8,
     * then 7; 1024 gives 1, then 0, raised to 1. If the value cannot be read, the result is 1.
     */
    private int getDefaultMemoryGb() {
        int defaultMemoryGb;
        try {
            defaultMemoryGb = (int)(Utils.a()/1024L/1024L);
            defaultMemoryGb += 500;
            defaultMemoryGb /= 1024; // Convert to Gb
            defaultMemoryGb -= defaultMemoryGb <= 8 ? 1 : 2;
            if(defaultMemoryGb <= 1) {
                defaultMemoryGb = 1;
            }
        } catch (Utils.CantGetSystemMemoryException e1) {
            defaultMemoryGb = 1;
        }
        return defaultMemoryGb;
    }

    /**
     * Careful mode is disabled for both Metagenome and RNA, while the contig selections are
     * disabled only for Metagenome.
     */
    private void updateEnabledStates() {
        carefulOption.setEnabled(!isMetagenome() && !isRna());
        trustedContigsOption.setEnabled(!isMetagenome());
        untrustedContigsOption.setEnabled(!isMetagenome());
    }

    /**
     * The combo holds exactly one value, so at most one of these four tests is true, and Multi
     * Cell makes all of them false.
     */
    private boolean isSingleCell() {
        return dataSourceOption.getValue().equals(singleCellValue);
    }

    private boolean isMetagenome() {
        return dataSourceOption.getValue().equals(metagenomeValue);
    }

    private boolean isRna(){
        return dataSourceOption.getValue().equals(rnaValue);
    }

    private boolean isPlasmid() {
        return dataSourceOption.getValue().equals(plasmidValue);
    }
    /**
     * Assembles the arguments in a fixed order: script path, data-source flag, method flag,
     * --careful, contig files, --threads, optional -k, --memory, temp dir, then the extra
     * arguments. For example, RNA with "Assemble only" on 8 processors and 14 GB gives [script,
     * --rna, --only-assembler, --threads, 8, --memory, 14, --tmp-dir, temp, ...]. The progress
     * listener is split into two subtasks, one for each contig export.
     */
    public List<String> buildCommandLine(File tempDir, ProgressListener progress) throws IOException, DocumentOperationException {
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, 2);

        List<String> commandLine = new ArrayList<String>();
        commandLine.add(getSpadesScriptPath());
        if(isSingleCell()) {
            commandLine.add("--sc");
        }
        if(isMetagenome()){
            commandLine.add("--meta");
        }
        if(isPlasmid()){
            commandLine.add("--plasmid");
        }
        if(isRna()) {
            commandLine.add("--rna");
        }
        // Error correct & assemble adds no flag, so SPAdes runs both of its stages.
        if (methodOption.getValue().equals(assembleOnlyValue)) {
            commandLine.add("--only-assembler");
        } else if (methodOption.getValue().equals(errorCorrectOnlyValue)) {
            commandLine.add("--only-error-correction");
        }
        // When the option is disabled for Metagenome or RNA, its disabled value of false keeps
        // --careful out of the command line.
        if (carefulOption.getValue()){
            commandLine.add("--careful");
        }

        // Each export writes its file into tempDir, but only the bare file name goes on the
        // command line. The beginNextSubtask call moves progress to the second half between the
        // two exports.
        exportContigs(commandLine, "trusted-contigs", trustedContigsOption, tempDir, compositeProgress);
        compositeProgress.beginNextSubtask();
        exportContigs(commandLine, "untrusted-contigs", untrustedContigsOption, tempDir, compositeProgress);

        commandLine.add("--threads");
        commandLine.add("" + getThreadCount());
        if(overrideKmerOption.getValue()) {
            commandLine.add("-k");
            commandLine.add(kmersOption.getValue());
        }
        commandLine.add("--memory");
        commandLine.add("" + getMemoryToUse());
        {
            // If the list returned by a() has no --tmp-dir entry, a relative "temp" directory is
            // inserted. The list is appended last either way, so its arguments follow everything
            // built above.
            List<String> argumentList = a();
            if(!argumentList.contains("--tmp-dir")) {
                commandLine.add("--tmp-dir");
                commandLine.add("temp");
            }
            commandLine.addAll(argumentList);
        }
        return commandLine;
    }

    /**
     * @see  #getThreadCount()
     */
    private int getMemoryToUse() {
        // On a server location the user's value is ignored, and the same default formula as the
        // memory field is applied on the machine running this code.
        if(isRunningOnServer()) {
            return getDefaultMemoryGb();
        } else {
            return maxMemoryOption.getValue();
        }
    }

    /**
     * The processor count is used unless the override is ticked and the run is local; a server
     * location always gets one thread per processor.
     */
    private int getThreadCount() {
        if(!overrideThreadsOption.getValue() || isRunningOnServer()) {
            return Runtime.getRuntime().availableProcessors();
        } else {
            return threadCountOption.getValue();
        }
    }

    /**
     * An empty selection adds nothing. More than one document throws IllegalStateException. A
     * single document is written with the "fastaCompressed" exporter, using its default options,
     * to <optionName>.fasta.gz in tempDir. It then adds, for example, "--trusted-contigs
     * trusted-contigs.fasta.gz".
     */
    private void exportContigs(
            List<String> commandLine,
            String optionName,
            DocumentSelectionOption contigsOption,
            File tempDir,
            ProgressListener progress
    ) throws IOException {
        List<AnnotatedPluginDocument> documents = ((DocumentSelectionOption.FolderOrDocuments) contigsOption.getValue()).getDocuments();
        if (documents.isEmpty()) {
            return;
        } else if (documents.size() > 1) {
            throw new IllegalStateException();
        }
        AnnotatedPluginDocument document = documents.get(0);
        String exporterId = "fastaCompressed";
        String exportedDocumentName = optionName + ".fasta.gz";
        File exportedDocumentFile = new File(tempDir, exportedDocumentName);
        DocumentFileExporter exporter = PluginUtilities.getDocumentFileExporter(exporterId);
        exporter.export(exportedDocumentFile, new AnnotatedPluginDocument[] { document }, progress, exporter.getOptions());

        commandLine.add("--" + optionName);
        commandLine.add(exportedDocumentName);
    }

    /**
     * Returns true only when both counts are present, at least one sequence has quality, and the
     * counts are equal. For example, 5 of 5 gives true, 0 of 0 gives false, and a missing field
     * gives false.
     */
    private static boolean allSequencesHaveQuality(AnnotatedPluginDocument contigsDoc) {
        Integer withQual = (Integer) contigsDoc.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_QUALITY_COUNT);
        Integer total = (Integer) contigsDoc.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
        if (withQual == null || total == null) {
            return false;
        } else {
            return withQual > 0 && withQual.equals(total);
        }
    }

    /**
     * Any platform other than Mac or Linux is treated as Windows. The result must match the suffix
     * of the bundled SPAdes folder name.
     */
    private static String getOsName() {
        if (SystemUtilities.isMac()) {
            return "Darwin";
        } else if (SystemUtilities.isLinux()) {
            return "Linux";
        } else {
            return "Windows";
        }
    }

    /**
     * The folder name combines the version found at class load with the platform suffix, for
     * example SPAdes-<version>-Linux.
     */
    private File getSpadesFolder() throws DocumentOperationException {
        return FileUtilities.getResourceForClass(SpadesOptions.class, "SPAdes-" + getSpadesVersion() + "-" + getOsName());
    }

    /**
     * Computed once when the class is initialized. If findSpadesVersion throws, class
     * initialization fails, and no instance can be built.
     */
    private static final String spadesVersion = findSpadesVersion();

    /**
     * A static constant listing every flag of the spades script; the constructor passes it to a()
     * together with "in the assembly report".
     */
    private static final String SPADES_USAGE_TEXT = "Basic options:\n-o\t<output_dir>\tdirectory to store all the resulting files (required)\n--sc\t\t\tthis flag is required for MDA (single-cell) data\n--meta\t\t\tthis flag is required for metagenomic sample data\n--rna\t\t\tthis flag is required for RNA-Seq data \n--plasmid\t\truns plasmidSPAdes pipeline for plasmid detection \n--iontorrent\t\tthis flag is required for IonTorrent data\n--test\t\t\truns SPAdes on toy dataset\n-h/--help\t\tprints this usage message\n-v/--version\t\tprints version\n\nInput data:\n--12\t<filename>\tfile with interlaced forward and reverse paired-end reads\n-1\t<filename>\tfile with forward paired-end reads\n-2\t<filename>\tfile with reverse paired-end reads\n-s\t<filename>\tfile with unpaired reads\n--pe<#>-12\t<filename>\tfile with interlaced reads for paired-end library number <#> (<#> = 1,2,..,9)\n--pe<#>-1\t<filename>\tfile with forward reads for paired-end library number <#> (<#> = 1,2,..,9)\n--pe<#>-2\t<filename>\tfile with reverse reads for paired-end library number <#> (<#> = 1,2,..,9)\n--pe<#>-s\t<filename>\tfile with unpaired reads for paired-end library number <#> (<#> = 1,2,..,9)\n--pe<#>-<or>\torientation of reads for paired-end library number <#> (<#> = 1,2,..,9; <or> = fr, rf, ff)\n--s<#>\t\t<filename>\tfile with unpaired reads for single reads library number <#> (<#> = 1,2,..,9)\n--mp<#>-12\t<filename>\tfile with interlaced reads for mate-pair library number <#> (<#> = 1,2,..,9)\n--mp<#>-1\t<filename>\tfile with forward reads for mate-pair library number <#> (<#> = 1,2,..,9)\n--mp<#>-2\t<filename>\tfile with reverse reads for mate-pair library number <#> (<#> = 1,2,..,9)\n--mp<#>-s\t<filename>\tfile with unpaired reads for mate-pair library number <#> (<#> = 1,2,..,9)\n--mp<#>-<or>\torientation of reads for mate-pair library number <#> (<#> = 1,2,..,9; <or> = fr, rf, ff)\n--hqmp<#>-12\t<filename>\tfile with interlaced reads for high-quality mate-pair library number <#> (<#> = 1,2,..,9)\n--hqmp<#>-1\t<filename>\tfile with forward reads for high-quality mate-pair library number <#> (<#> = 1,2,..,9)\n--hqmp<#>-2\t<filename>\tfile with reverse reads for high-quality mate-pair library number <#> (<#> = 1,2,..,9)\n--hqmp<#>-s\t<filename>\tfile with unpaired reads for high-quality mate-pair library number <#> (<#> = 1,2,..,9)\n--hqmp<#>-<or>\torientation of reads for high-quality mate-pair library number <#> (<#> = 1,2,..,9; <or> = fr, rf, ff)\n--nxmate<#>-1\t<filename>\tfile with forward reads for Lucigen NxMate library number <#> (<#> = 1,2,..,9)\n--nxmate<#>-2\t<filename>\tfile with reverse reads for Lucigen NxMate library number <#> (<#> = 1,2,..,9)\n--sanger\t<filename>\tfile with Sanger reads\n--pacbio\t<filename>\tfile with PacBio reads\n--nanopore\t<filename>\tfile with Nanopore reads\n--trusted-contigs\t<filename>\tfile with trusted contigs\n--untrusted-contigs\t<filename>\tfile with untrusted contigs\n\nPipeline options:\n--only-error-correction\truns only read error correction (without assembling)\n--only-assembler\truns only assembling (without read error correction)\n--careful\t\ttries to reduce number of mismatches and short indels\n--continue\t\tcontinue run from the last available check-point\n--restart-from\t<cp>\trestart run with updated options and from the specified check-point ('ec', 'as', 'k<int>', 'mc')\n--disable-gzip-output\tforces error correction not to compress the corrected reads\n--disable-rr\t\tdisables repeat resolution stage of assembling\n\nAdvanced options:\n--dataset\t<filename>\tfile with dataset description in YAML format\n-t/--threads\t<int>\t\tnumber of threads\n\t\t\t\t[default: 16]\n-m/--memory\t<int>\t\tRAM limit for SPAdes in Gb (terminates if exceeded)\n\t\t\t\t[default: 250]\n--tmp-dir\t<dirname>\tdirectory for temporary files\n\t\t\t\t[default: <output_dir>/tmp]\n-k\t\t<int,int,...>\tcomma-separated list of k-mer sizes (must be odd and\n\t\t\t\tless than 128) [default: 'auto']\n--cov-cutoff\t<float>\t\tcoverage cutoff value (a positive float number, or 'auto', or 'off') [default: 'off']\n--phred-offset\t<33 or 64>\tPHRED quality offset in the input reads (33 or 64)\n\t\t\t\t[default: auto-detect]\n";

    /**
     * Lists the folder that contains upgrade_instructions.txt and considers only children whose
     * names start with "SPAdes-" and end with this platform's name. The version is the text
     * between the prefix and the last '-', so "SPAdes-X.Y-Linux" yields "X.Y". When several match,
     * the name that O.a ranks higher replaces the current one. An unlistable folder or no match
     * throws IllegalStateException.
     */
    private static String findSpadesVersion() {
        File instructionsFile = FileUtilities.getResourceForClass(SpadesOptions.class, "upgrade_instructions.txt");
        File pluginFolder = instructionsFile.getParentFile();
        String[] listing = pluginFolder.list();
        if (listing == null) {
            throw new IllegalStateException("Can't list contents of application folder: " + pluginFolder);
        }
        String latestVersion = null;
        for (String childName : listing) {
            final String prefix = "SPAdes-";
            String end = getOsName();
            if (childName.startsWith(prefix) && childName.endsWith(end)) {
                String version = childName.substring(prefix.length(), childName.lastIndexOf('-'));
                if (latestVersion == null || O.a(version, latestVersion) > 0) {
                    latestVersion = version;
                }
            }
        }
        if (latestVersion != null) {
            return latestVersion;
        } else {
            throw new IllegalStateException("Can't find SPAdes sub-folder in " + pluginFolder);
        }
    }

    public static String getSpadesVersion() {
        return spadesVersion;
    }

    /**
     * Requires a drive letter followed by ':' at index 1, so paths without a drive letter are
     * rejected with an explanatory exception. For example, "D:\plugins\bin\spades.py" becomes
     * "/mnt/d/plugins/bin/spades.py": the letter is lowercased, the colon is dropped and
     * backslashes become slashes.
     */
    private static String toCygwinPath(String windowsPath) throws DocumentOperationException {
        if (windowsPath.indexOf(':') != 1) {
            throw new DocumentOperationException("Spades plugin must be installed to a local disk drive. Found '" + windowsPath + "'");
        }
        return "/mnt/" + windowsPath.substring(0, 1).toLowerCase() + windowsPath.substring(2).replace('\\', '/');
    }

    /**
     * Marks the files in bin as executable before each use, carrying on if that fails. On Windows,
     * the script path is converted to the /mnt form because the script is run through bash.
     */
    private String getSpadesScriptPath() throws DocumentOperationException {
        File binDir = new File(getSpadesFolder(), "bin");
        try {
            FileUtilities.setExecutableFlags(binDir);
        } catch (IOException e) {
            // ignored
        } catch (InterruptedException e) {
            // ignore, continue
        }
        String path = new File(binDir, "spades.py").toString();
        if (SystemUtilities.isWindows()) {
            path = toCygwinPath(path);
        }
        return path;
    }

    public String getBashCmdPath() throws DocumentOperationException {
        // The helper executable sits beside the SPAdes folder, not inside it. Its absence is
        // reported as a DocumentOperationException, which checkBashVersion turns into an "(Error:
        // ...)" suffix.
        File exeFile = new File(getSpadesFolder().getParentFile(), "bashcmd.exe");
        if(!exeFile.exists()) {
            throw new DocumentOperationException("Can't find " + exeFile + " for SPAdes");
        }
        return exeFile.getPath();
    }

    public boolean isErrorCorrectOnly() {
        return methodOption.getValue().equals(errorCorrectOnlyValue);
    }

    /**
     * Returns null when the options are usable, and an error message otherwise. With the k-mer
     * override on, entries that do not parse as integers are skipped, and the smallest parsed
     * value must not exceed the maximum input sequence length. For example, "21,abc,55" with a
     * maximum of 50 passes with 21, while "77,99" fails and reports 77. If nothing parses, the
     * k-mer check is skipped.
     */
    @Override
    public String verifyOptionsAreValid() {
        if(assemblerInputProperties != null && overrideKmerOption.getValue()) {
            int minKmer = Integer.MAX_VALUE;
            for(String kmer : kmersOption.getValue().split(",")) {
                try {
                    minKmer = Math.min(minKmer, Integer.parseInt(kmer));
                }
                catch (NumberFormatException e1) {
                    // Ignore invalid option value
                }
            }

            if(minKmer != Integer.MAX_VALUE) {
                int maximumSequenceLength = assemblerInputProperties.getMaximumSequenceLength();
                if(minKmer > maximumSequenceLength) {
                    return "The kmer size (" + minKmer + ") must not be larger than the maximum sequence length";
                }
            }

        }
        // Passes false, so on Windows every validation reruns the bash test and refreshes the
        // cached result. Server locations skip this check entirely.
        if(!isRunningOnServer()) {
            return getPlatformRequirementMessage(false);
        }
        return null;

    }
}

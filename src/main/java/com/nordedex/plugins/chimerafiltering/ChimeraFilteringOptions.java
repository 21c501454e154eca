/*
 * Builds the settings for reference-based chimera detection and turns the chosen values into an
 * argument list for either the bundled UCHIME or a USEARCH-style program (USEARCH, or vsearch
 * found on the PATH). The constructor lays out the controls and wires listeners: one swaps default
 * scores when the USEARCH checkbox changes, another relabels the header and locks the USEARCH
 * controls when a server location is picked. Before a run, areValuesGoodEnoughToContinue checks
 * lengths, the reference document, paired reads, self-matching, empty queries and the chosen
 * executable, showing dialogs that are suppressed or auto-accepted under tests. buildCommandLine
 * and the package getters then supply the values for the run, with fixed file names such as
 * query.fasta and refDb.fasta.
 */
package com.nordedex.plugins.chimerafiltering;

import com.nordedex.geneious.privateApi.ExecutionForOperation;
import com.nordedex.geneious.privateApi.plugin.GeneiousServerService;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFilter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.OperationLocationOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.options.CommandLinePluginOptions;
import com.nordedex.utilities.PairedReadUtilities;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

/**
 * Every option field is created once in the private constructor and read later by
 * buildCommandLine, the validation methods and the getters.
 */
public class ChimeraFilteringOptions extends CommandLinePluginOptions {
    static final String CHIMERA_ALGO_URL = "http://drive5.com/usearch/manual/uchime_algo.html";
    private static final String USEARCH_URL = "http://drive5.com/usearch/";
    private static final String UCHIME_VERSION = "4.2.40";
    private static final String USEARCH_DOWNLOAD_HTML = "Download <a href=\"http://drive5.com/usearch/\">USEARCH v8.1</a>.";
    /**
     * When true, areValuesGoodEnoughToContinue returns right after the superclass check, so no
     * document, reference or executable checks run.
     */
    private final boolean usingGeneralOptions;
    /**
     * Computed once at construction and false when documents is null; it enables the
     * separate-paired-reads control and triggers the paired-reads warning during validation.
     */
    private final boolean containsPairedReads;
    /**
     * Query documents, used by the length check, the self-match check and the empty-sequence
     * check.
     */
    private AnnotatedPluginDocument[] documents;
    private final Options.LabelOption headerLabel;
    private final BooleanOption saveChimerasOption;
    private final BooleanOption useUsearchOption;
    private final Options.ExecutableFileSelectionOption usearchLocationOption;
    private final BooleanOption reverseComplementOption;
    private final DocumentSelectionOption referenceDatabaseOption;
    private final DoubleOption minScoreOption;
    /**
     * The USEARCH toggle listener swaps between this and USEARCH_MIN_SCORE only on an exact match,
     * e.g. 0.3 becomes 0.28 when USEARCH is ticked, but a user-entered 0.4 stays 0.4.
     */
    private static final double DEFAULT_MIN_SCORE = 0.3;
    private static final double USEARCH_MIN_SCORE = 0.28;
    private final DoubleOption noVoteWeightOption;
    private final DoubleOption minDivergenceOption;
    /**
     * Given in percent (the option's units), swapped with USEARCH_MIN_DIVERGENCE by the same
     * exact-match rule as the score defaults.
     */
    private static final double DEFAULT_MIN_DIVERGENCE = 0.5;
    private static final double USEARCH_MIN_DIVERGENCE = 0.8;
    private final IntegerOption numChunksOption;
    private final IntegerOption minLengthOption;
    private final IntegerOption maxLengthOption;
    private final BooleanOption separatePairedReadsOption;
    /**
     * Appended to every length warning built in checkSequenceLengths.
     */
    static final String LENGTH_OPTIONS_HELP = "The permitted sequence lengths can be changed using the <b>Minimum Sequence Length</b> and <b>Maximum Sequence Length</b> options under the <b>More Options</b> section.<br/>";

    /**
     * Full validation for the given query documents, with no location listener attached.
     */
    public ChimeraFilteringOptions(AnnotatedPluginDocument[] documents) {
        this(documents, false, null);
    }

    /**
     * Passing true makes validation stop after the superclass check.
     */
    public ChimeraFilteringOptions(AnnotatedPluginDocument[] documents, boolean usingGeneralOptions) {
        this(documents, usingGeneralOptions, null);
    }

    /**
     * The location options get a listener that disables the USEARCH controls and switches the
     * header text when a server service is chosen.
     */
    ChimeraFilteringOptions(AnnotatedPluginDocument[] documents, OperationLocationOptions locationOptions) {
        this(documents, false, locationOptions);
    }

    /**
     * Controls are added in display order, and each listener is registered only after every field
     * it reads has been assigned; the USEARCH change listener, for one, needs numChunksOption,
     * minScoreOption and minDivergenceOption to exist already.
     */
    private ChimeraFilteringOptions(AnnotatedPluginDocument[] documents, final boolean usingGeneralOptions, final OperationLocationOptions locationOptions) {
        super("UCHIME");
        this.usingGeneralOptions = usingGeneralOptions;
        this.documents = documents;
        // The null test keeps Arrays.asList from being called on a null array, so a null document
        // array simply means no paired reads.
        this.containsPairedReads = documents != null && PairedReadUtilities.containsPairedReads(Arrays.asList(documents));

        // Held in a field because the location listener rewrites this text between the UCHIME and
        // USEARCH wording.
        headerLabel = addLabel("<html><font color=\"gray\"><center><i>" +
                "<a href=\"" + CHIMERA_ALGO_URL + "\">UCHIME v" + UCHIME_VERSION + "</a> " +
                "Chimeric sequence detection using a reference database by Robert Edgar.<br />Note: de novo mode is not supported.</i></center></font></html>", true, true);

        addLabel("<html><br/></html>");
        beginAlignHorizontally(null, false);
        // The selector offers nucleotide sequence lists and alignments; the filter below narrows
        // the alignments further.
        Set<DocumentType> types = new HashSet<DocumentType>();
        types.add(DocumentType.NUCLEOTIDE_SEQUENCE_LIST_TYPE);
        types.add(DocumentType.ALIGNMENT_TYPE);
        // Alignments pass only if they are nucleotide and not contigs; every other document
        // passes, including one whose loading throws, since doc then stays null and fails the
        // instanceof test.
        final DocumentFilter filter = new DocumentFilter() {
            public boolean accepts(AnnotatedPluginDocument document) {
                PluginDocument doc = null;
                try {
                    doc = document.getDocument();
                } catch (DocumentOperationException e) {
                    e.printStackTrace();
                }
                if (doc instanceof DefaultAlignmentDocument) {
                    return !((DefaultAlignmentDocument)doc).isContig() && ((DefaultAlignmentDocument) doc).getSequenceType() == SequenceType.NUCLEOTIDE;
                }
                return true;
            }
        };
        // The selection starts empty and the listed columns show description, sequence count and
        // the shortest and longest sequence length of each candidate.
        referenceDatabaseOption = addDocumentSelectionOption("refDb", "Reference Database: ", DocumentSelectionOption.FolderOrDocuments.EMPTY,
                types, filter, null, Arrays.asList(DocumentField.DESCRIPTION_FIELD, DocumentField.SEQUENCE_COUNT, DocumentField.MINIMUM_SEQUENCE_LENGTH, DocumentField.MAXIMUM_SEQUENCE_LENGTH), false,
                Collections.<AnnotatedPluginDocument>emptyList());
        // A reference must be picked, and restoring defaults leaves the chosen reference in place.
        referenceDatabaseOption.setCanChooseNone(false);
        referenceDatabaseOption.setRestoreDefaultApplies(false);
        addHelpButtonOption("Reference Database",
                "<b>Reference Database</b><br/>A reference database is required for chimera detection in " + Geneious.getName() + ". " +
                        "You may select a nucleotide sequence list or alignment to use as your reference database. " +
                        "For information about common reference databases for 16S rRNA or fungal ITS sequences, and links to download locations, see the " +
                        "<a href=\"https://support.example/hc/en-us/articles/reference-databases-for-chimera-filtering\">" + Geneious.getName() + " knowledge base</a>." +
                        "<br/><br/>" +
                        "<b>Include Reverse Complement</b><br/>" +
                        "UCHIME only searches on the forward strand, so if your reference databases contains only forward strand sequences you may need to select the option to <i>Include reverse complement</i> of reference database. " +
                        "When this option is selected, Geneious will submit both the sequences in your reference database and the reverse complement of each of these sequences to UCHIME.");
        endAlignHorizontally();
        referenceDatabaseOption.setDescription("A sequence list in your local database containing your reference sequences.");
        beginAlignHorizontally(null, false);
        // Hidden at first; the change listener shows it as soon as any selected reference is an
        // alignment and hides it again when none is.
        final Options.LabelOption documentWarningLabel = addLabelWithIcon("Alignment selected as Reference Database, it will be converted to unaligned sequence list when exported.", StandardIcons.info.getIcons());
        documentWarningLabel.setVisible(false);
        referenceDatabaseOption.addChangeListener(() -> {
            // Scans every selected document and returns at the first alignment, so the label is
            // hidden only when the loop finds none.
            for (AnnotatedPluginDocument option1 : referenceDatabaseOption.getDocuments()) {
                if (DefaultAlignmentDocument.class.isAssignableFrom(option1.getDocumentClass())) {
                    documentWarningLabel.setVisible(true);
                    return;
                }
            }

            documentWarningLabel.setVisible(false);
        });
        endAlignHorizontally();

        beginAlignHorizontally(null, false);
        // Defaults to true, so reference reverse complements are exported unless the user unticks
        // this.
        reverseComplementOption = this.addBooleanOption("reverseComplement", "Include reverse complement", true);
        reverseComplementOption.setDescription("UCHIME does not look at the reverse complement by default. Use this option to export the reference complements alongside the forward sequences");
        endAlignHorizontally();

        beginAlignHorizontally(null, false);
        saveChimerasOption  = this.addBooleanOption("saveChimeras", "Save chimeric reads", false);
        saveChimerasOption.setDescription("Removed chimeric reads will be saved in a separate sequence list document. Ordinarily these would be discarded.");
        endAlignHorizontally();

        beginAlignHorizontally(null, false);
        useUsearchOption = addBooleanOption("useCustomLocation", "Use USEARCH instead:", false);
        // The default file name comes from getUsearchExecutableName, so it carries ".exe" only on
        // Windows.
        usearchLocationOption = addExecutableFileSelectionOption("usearchLocation", "", getUsearchExecutableName());
        usearchLocationOption.setDisabledValue("");
        usearchLocationOption.setDescription("<html>Location of the " + getUsearchExecutableName() + " executable if you want to run USEARCH instead of the version of UCHIME that is bundled with Geneious." +
                "<br/>USEARCH is a newer software package by the same author that contains a much faster implementation of UCHIME." +
                "<br/>It is distributed only from the <a href=\""+USEARCH_URL+"\">USEARCH web site</a>, with free download for most users." +
                "<br/>To install USEARCH you can rename the executable to usearch, put it in your PATH, and specify just the name of the file" +
                "<br/>or you can place the downloaded file anywhere, entering the full path here.</html>");
        // The path field is registered as a dependent of the checkbox; it is read by
        // getExecutablePath and validateUsearchExecutable only when the checkbox is ticked.
        useUsearchOption.addDependent(usearchLocationOption, true);
        // The checkbox reuses the long path description as its own tooltip.
        useUsearchOption.setDescription(usearchLocationOption.getDescription());
        if (locationOptions != null) {
            locationOptions.addLocationChangedListener(new OperationLocationOptions.LocationChangedListener() {
                @Override
                public void locationChanged(GeneiousService newLocation){
                    // A server location disables both USEARCH controls and names USEARCH in the
                    // header; any other location re-enables them and restores the UCHIME header.
                    if ( newLocation instanceof GeneiousServerService) {
                        useUsearchOption.setEnabled(false);
                        usearchLocationOption.setEnabled(false);
                        headerLabel.setValue("<html><font color=\"gray\"><center><i>" +
                                "<a href=\"" + USEARCH_URL + "\">" + "USEARCH v8" + "</a> " +
                                "Chimeric sequence detection using a reference database by Robert Edgar.<br />Note: de novo mode is not supported.</i></center></font></html>");
                    } else {
                        useUsearchOption.setEnabled(true);
                        usearchLocationOption.setEnabled(true);
                        headerLabel.setValue("<html><font color=\"gray\"><center><i>" +
                                "<a href=\"" + CHIMERA_ALGO_URL + "\">UCHIME v" + UCHIME_VERSION + "</a> " +
                                "Chimeric sequence detection using a reference database by Robert Edgar.<br />Note: de novo mode is not supported.</i></center></font></html>");
                    }
                }
            });
        }
        addHelpButtonOption("Using USEARCH",
                "<b>Using USEARCH</b>" +
                "<br/>USEARCH provides a much faster version of UCHIME.  To run the USEARCH implementation of UCHIME, " +
                "you must first obtain a license (usually free) and download USEARCH from the <a href=\"http://drive5.com/usearch/\">Robert Edgar's website</a> - Geneious supports USEARCH v8.0 and v8.1." +
                "<br/><br/>Once downloaded, select the <b>Use USEARCH instead</b> checkbox then click the <b>Change...</b> button" +
                " to browse to the location where you have installed the USEARCH program. Geneious only makes use of the Chimera filtering functionality" +
                " of USEARCH, using its uchime_ref command, as documented in the " +
                "<a href=\"http://drive5.com/usearch/manual8.1/\">USEARCH v8.1. manual</a>.");
        endAlignHorizontally();

        addLabel("<html><font color=\"gray\"><center>USEARCH is faster - get v8.1 from the author's <a href=\""+USEARCH_URL+"\">website</a></center></font></html>");

        // OtherOptions only adds group help text; the three tuning values below live in this
        // group.
        Options otherOptions = new OtherOptions();
        // Accepts any value from 0 upwards; the default follows the USEARCH toggle.
        minScoreOption = otherOptions.addDoubleOption("minh", "Minimum Reporting Score: ", DEFAULT_MIN_SCORE, 0.0, Double.MAX_VALUE);
        minScoreOption.setDescription("The minimum score at which a read is considered chimeric . Values from 0.1 to 5.0 are considered reasonable." +
                " Lower values increase sensitivity but may report more false positives.");

        // Minimum 1, stepped by 1, default 8.
        noVoteWeightOption  = otherOptions.addDoubleOption("xn", "Weight of 'No' Vote: ", 8.0, 1.0, Double.MAX_VALUE);
        noVoteWeightOption.setIncrement(1.0);
        noVoteWeightOption.setDescription("The weight of a 'No' vote, also called the \u03b2 (beta) parameter. Decreasing this weight to around 3 or 4 may give better performance on denoised data.");

        // Range 0 to 100 with percent units; the default follows the USEARCH toggle.
        minDivergenceOption = otherOptions.addDoubleOption("minDiv", "Minimum Divergence Ratio: ", DEFAULT_MIN_DIVERGENCE, 0.0, 100.0);
        minDivergenceOption.setUnits("%");
        minDivergenceOption.setDescription("The percentage divergence between the query sequence and the closest parent candidate.");

        addChildOptions("options", "Options", "", otherOptions);

        Options moreOptions = addChildOptions("advancedOptions", "Advanced", "");
        moreOptions.beginAlignHorizontally(null, false);
        separatePairedReadsOption  = moreOptions.addBooleanOption("separatePairedReads", "Run paired reads separately", false);
        separatePairedReadsOption.setDescription("Paired reads will be processed individually. Normally paired reads will be concatenated then processed as one read.");
        separatePairedReadsOption.setAdvanced(true);
        // Stays disabled unless the query documents contained paired reads at construction.
        separatePairedReadsOption.setEnabled(containsPairedReads);
        moreOptions.endAlignHorizontally();

        // Starts with a minimum of 1; the toggle listener below moves it to 2 when USEARCH is
        // unticked and back to 1 when ticked, so the change happens only once the checkbox value
        // changes.
        numChunksOption = moreOptions.addIntegerOption("numChunks", "Number of chunks: ", 4, 1, Integer.MAX_VALUE);
        numChunksOption.setDescription("The number of non-overlapping segments (chunks) that the query sequence is divided into. Each chunk is used to search a reference database.");
        numChunksOption.setAdvanced(true);

        // Switching tool moves the defaults and replaces the current value only when it still
        // equals the other tool's default, e.g. divergence 0.5 becomes 0.8 on ticking USEARCH, and
        // 0.8 returns to 0.5 on unticking.
        useUsearchOption.addChangeListener(() -> {
            if (useUsearchOption.getValue()) {
                numChunksOption.setMinimum(1);
                minDivergenceOption.setDefaultValue(USEARCH_MIN_DIVERGENCE);
                // Exact double comparison, so only a value that is precisely the old default is
                // replaced.
                if (minDivergenceOption.getValue() == DEFAULT_MIN_DIVERGENCE) {
                    minDivergenceOption.setValue(USEARCH_MIN_DIVERGENCE);
                }
                minScoreOption.setDefaultValue(USEARCH_MIN_SCORE);
                if (minScoreOption.getValue() == DEFAULT_MIN_SCORE) {
                    minScoreOption.setValue(USEARCH_MIN_SCORE);
                }
            } else {
                numChunksOption.setMinimum(2);
                minDivergenceOption.setDefaultValue(DEFAULT_MIN_DIVERGENCE);
                if (minDivergenceOption.getValue() == USEARCH_MIN_DIVERGENCE) {
                    minDivergenceOption.setValue(DEFAULT_MIN_DIVERGENCE);
                }
                minScoreOption.setDefaultValue(DEFAULT_MIN_SCORE);
                if (minScoreOption.getValue() == USEARCH_MIN_SCORE) {
                    minScoreOption.setValue(DEFAULT_MIN_SCORE);
                }
            }
        });

        // Range starts at 2 with default 10; the same bound is applied to query and reference
        // sequences.
        minLengthOption = moreOptions.addIntegerOption("minLen", "Minimum sequence length: ", 10, 2, Integer.MAX_VALUE);
        minLengthOption.setDescription("The minimum permitted length of sequences provided to UCHIME. This applies to both the query and reference sequences.");
        minLengthOption.setAdvanced(true);

        // Default 10000, also with a floor of 2.
        maxLengthOption = moreOptions.addIntegerOption("maxLen", "Maximum sequence length: ", 10000, 2, Integer.MAX_VALUE);
        maxLengthOption.setDescription("The maximum permitted length of sequences provided to UCHIME. This applies to both the query and reference sequences.");
        maxLengthOption.setAdvanced(true);

        // Adds the free-text custom arguments field to the advanced group, with help loaded by
        // loadHelpText.
        addCustomOptions(moreOptions, loadHelpText(), null);
    }

    /**
     * e.g. Windows gives "usearch.exe"; any other system gives "usearch".
     */
    private static String getUsearchExecutableName() {
        final boolean isWindows = SystemUtilities.isWindows();
        return "usearch" + (isWindows ? ".exe" : "");
    }

    private static String getDefaultExecutableName() {
        return getPlatformExecutableName();
    }

    /**
     * Every case other than Windows yields the bare name "usearch".
     */
    private static String getPlatformExecutableName() {
        switch (Utils.getPlatform()) {
            case Windows : return "usearch.exe";
            case MacOS : return "usearch";
            case Linux : return "usearch";
            default: return "usearch"; // e.g. assume it is on the PATH
        }
    }

    /**
     * Returns "USEARCH" whenever usesUsearch is true, including on a server or without bundled
     * UCHIME, even if the checkbox is off.
     */
    String getToolName() {
        return usesUsearch() ? "USEARCH" : "UCHIME";
    }

    private boolean usesUsearch() {
        // True on a server, when the checkbox is ticked, or when no bundled UCHIME exists; any one
        // of these selects the uchime_ref argument style.
        return Geneious.isServer() || useUsearchOption.getValue() || !ChimeraFilteringOperation.hasBundledUchime();
    }

    /**
     * A server always uses the bare platform name; with the checkbox off the PATH is searched for
     * vsearch, falling back to that same name; with it ticked the user's path is used as entered.
     */
    private String getExecutablePath() {
        if(Geneious.isServer()) {
            return getDefaultExecutableName();
        } else if (!useUsearchOption.getValue()) {
            // no bundled UCHIME: the USEARCH-compatible vsearch installed on the system (Debian package vsearch)
            return getInstalledExecutablePath("vsearch", getDefaultExecutableName());
        } else {
            return usearchLocationOption.getValue();
        }
    }

    /**
     * USEARCH-style runs take the executable from getExecutablePath with "--uchime_ref query.fasta
     * --strand plus"; otherwise the bundled UCHIME path takes "--input query.fasta". Both then get
     * the shared output, database and threshold arguments, a tool-specific tail and any custom
     * arguments last.
     */
    public List<String> buildCommandLine() {
        List<String> command = new ArrayList<String>();
        if(usesUsearch()) {
            command.add(getExecutablePath());
            command.add("--uchime_ref");
            command.add("query.fasta");
            command.add("--strand");
            command.add("plus");
        } else {
            command.add(ChimeraFilteringOperation.getUchimePath());
            command.add("--input");
            command.add("query.fasta");
        }
        command.add("--uchimeout");
        command.add("results.uchime");
        command.add("--db");
        command.add("refDb.fasta");
        command.add("--uchimealns");
        command.add("results.alns");
        command.add("--minh");
        // String.valueOf on the double gives text such as "0.3"; the weight default prints as
        // "8.0".
        command.add(String.valueOf(minScoreOption.getValue()));
        command.add("--xn");
        command.add(String.valueOf(noVoteWeightOption.getValue()));
        command.add("--mindiv");
        command.add(String.valueOf(minDivergenceOption.getValue()));
        // Either "--uchimeout5" or "--chunks" with its count is added, never both.
        if (isVsearch()) {
            // vsearch has no --chunks, and writes the 17-column results expected here only when asked
            command.add("--uchimeout5");
        } else {
            command.add("--chunks");
            command.add(String.valueOf(numChunksOption.getValue()));
        }
        if(customOptions != null) {
            // Appended after all generated arguments, so they follow the built-in ones on the
            // command line.
            command.addAll(getCustomArguments());
        }
        return command;
    }

    /** @return whether the program run is vsearch, which takes USEARCH's uchime_ref arguments */
    private boolean isVsearch() {
        // Decided only by the file name of the resolved path, e.g. "/usr/bin/vsearch" gives true
        // and "usearch.exe" gives false; a bundled UCHIME run is never vsearch.
        return usesUsearch() && new File(getExecutablePath()).getName().startsWith("vsearch");
    }

    /** @return the named program found on the PATH, or otherName where it is not found */
    private static String getInstalledExecutablePath(String name, String otherName) {
        // A missing PATH variable gives an empty directory list, so the fallback name is returned.
        String path = System.getenv("PATH");
        // Entries are split on the platform separator and searched in PATH order, so the first
        // directory holding an executable with that name wins.
        for (String directory : path == null ? new String[0] : path.split(File.pathSeparator)) {
            File candidate = new File(directory, name);
            if (candidate.canExecute()) {
                return candidate.getAbsolutePath();
            }
        }
        return otherName;
    }

    boolean isSaveChimeras(){
        return saveChimerasOption.getValue();
    }

    boolean isReverseComplement() {
        return reverseComplementOption.getValue();
    }

    AnnotatedPluginDocument getReferenceDatabase() throws DocumentOperationException {
        // Only the first selected document is used, even when several are selected.
        if (!referenceDatabaseOption.getDocuments().isEmpty()) {
            return referenceDatabaseOption.getDocuments().get(0);
        }
        throw new DocumentOperationException("Invalid Reference Database.");
    }

    private String loadHelpText() {
        try {
            // Reads the "uchime_help" resource located relative to the operation class; if it is
            // missing or unreadable a one-line fallback message is returned instead.
            return FileUtilities.getTextFromFile(FileUtilities.getResourceForClass(ChimeraFilteringOperation.class, "uchime_help"));
        } catch (IllegalStateException | IOException e) {
            return "<html>See the UCHIME quick reference for help.</html>";
        }

    }

    /**
     * Under tests the dialog is skipped entirely, so validation just returns its result.
     */
    private static void showDialogUnlessTesting(Dialogs.DialogOptions dialogOptions, String message) {
        if(!TestGeneious.isRunningTest()) {
            Dialogs.showDialog(dialogOptions, message);
        }
    }

    private static boolean showContinueCancelDialog(String message, String title, Dialogs.DialogIcon icon, String key) {
        // Under tests this returns true without asking, so tests always continue; otherwise the
        // dialog offers a don't-show-again choice stored under the given key.
        return TestGeneious.isRunningTest() || Dialogs.showContinueCancelDialogWithDontShowAgain(message, title, null, icon, key);

    }

    @Override
    public boolean areValuesGoodEnoughToContinue() {
        // Checks run in a fixed order: lengths and reference presence, reference type, sequence
        // count, paired reads, self-matching, empty queries, then the USEARCH executable. The
        // first failure returns false, so later dialogs are not shown.
        if(!super.areValuesGoodEnoughToContinue()) {
            return false;
        }

        if(usingGeneralOptions) {
            return true;
        }

        boolean noReference = referenceDatabaseOption.getDocuments().isEmpty();

        // A null reference makes checkSequenceLengths show the "reference required" error, so a
        // missing reference fails here.
        if (!checkSequenceLengths(documents, noReference ? null : referenceDatabaseOption.getDocuments().get(0), getMinLength(), getMaxLength())) {
            return false;
        }


        // The reference must be a sequence list or an alignment; anything else gets an error
        // dialog.
        if (noReference || (!SequenceListDocument.class.isAssignableFrom(referenceDatabaseOption.getDocuments().get(0).getDocumentClass()) && !DefaultAlignmentDocument.class.isAssignableFrom(referenceDatabaseOption.getDocuments().get(0).getDocumentClass()))) {
            showDialogUnlessTesting(new Dialogs.DialogOptions(new String[]{"OK"}, "Invalid Reference Database", null, Dialogs.DialogIcon.ERROR),
                    "Reference database must be a sequence list or alignment");
            return false;
        } else if ((Integer)referenceDatabaseOption.getDocuments().get(0).getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT) < 2) {
            showDialogUnlessTesting(new Dialogs.DialogOptions(new String[]{"OK"}, "Invalid Reference Database", null, Dialogs.DialogIcon.ERROR),
                    "Reference database must contain at least two sequences.");
            return false;
        }
        // Shown only when paired reads exist and are not run separately; choosing Cancel stops the
        // run.
        if(containsPairedReads && !isSeparatePairedReads() && !showContinueCancelDialog("<b>UCHIME does not yet support paired end reads</b>.<br/><br/>" +
                "Geneious will provide concatenated paired reads to UCHIME which should give reasonable results for non-overlapping pairs with small gaps.<br/><br/>" +
                "If pairs are overlapping, you should run <i>Sequence -> Merge Paired Reads</i> first, or if you do not want your paired reads to be concatenated you can select <i>Run paired reads separately</i> in the Advanced options.<br/><br/>" +
                "Press \"Continue\" to proceed anyway.", "Paired Reads Detected", Dialogs.DialogIcon.WARNING, "chimeraFilteringPairedReadsDetectedWarning")) {
            return false;
        }

        boolean queryInReferenceIsSame = isQueryDocumentInReference(documents, referenceDatabaseOption);
        // Any custom text containing "--self" skips this warning, and so does "--selfid", since it
        // contains "--self".
        if(documents.length >= 1 && queryInReferenceIsSame && !customOptions.getValue().contains("--self")) {
            boolean onlyOneQueryDocument = documents.length == 1;
            if (!showContinueCancelDialog("The selected query document" +(onlyOneQueryDocument ? " is" : "s are")+" the same document as the reference database. No chimeras will be found due to self-matching. " +
                    "To run each sequence excluding itself you can add --selfid to the <b>Custom UCHIME options</b> (or --self if using USEARCH).<br/><br/>Press \"Continue\" to proceed anyway."
                    , "Query Documents and Reference Database Identical",
                    Dialogs.DialogIcon.WARNING, "chimeraFilteringIdenticalQueryAndRefDbWarning")) {
                return false;
            }
        }
        if (ChimeraFilteringOperation.hasNoNucleotides(documents)) {
            showDialogUnlessTesting(new Dialogs.DialogOptions(new String[]{"OK"}, "No Query Sequences Provided", null, Dialogs.DialogIcon.ERROR),
                    "All the sequences you provided were empty. In order to run chimera filtering you should provide one more sequence lists with at least one valid sequence.");
            return false;
        }
        // Checked only when the checkbox is ticked on a desktop client; "v9" is a marker value
        // from the validator, while any other non-null result is a message shown as is.
        if (useUsearchOption.getValue() && !Geneious.isServer()) {
            String versionError = validateUsearchExecutable(usearchLocationOption.getValue());
            if ("v9".equals(versionError)) {
                showDialogUnlessTesting(new Dialogs.DialogOptions(new String[]{"OK"}, "Unsupported USEARCH Version", null, Dialogs.DialogIcon.ERROR),
                        "<b>USEARCH v9 is not supported yet</b><br/><br/>You have provided a USEARCH v9 executable which is not supported yet. Please provide a v8.1 executable instead.");

                return false;
            }
            else if (versionError != null) {
                showDialogUnlessTesting(new Dialogs.DialogOptions(new String[]{"OK"}, "Executable Path Is Not Valid", null, Dialogs.DialogIcon.ERROR), versionError);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null when the executable looks usable, the marker "v9" for a version 9 binary, or an
     * HTML error message; cheap file checks come first, and only then is the program run.
     */
    private static String validateUsearchExecutable(final String executable) {

        final File file = new File(executable);
        if(executable.equals("")) {
            return "You need to enter a location for the USEARCH executable.\n\n" + USEARCH_DOWNLOAD_HTML;
        }
        if(!file.exists()) {
            return "The USEARCH executable location you entered doesn't exist, please enter a valid location.\n\n" + USEARCH_DOWNLOAD_HTML;
        }
        if(file.isDirectory()) {
            return "The USEARCH executable location you entered is a folder, please select the executable.\n\n" + USEARCH_DOWNLOAD_HTML;
        }

        // Runs the absolute path with "--version" in the system temp directory, with PATH set to
        // the operation's program path.
        final List<String> args = Arrays.asList(file.getAbsolutePath(), "--version");
        try {
            ExecutionForOperation.OutputListenerThatNotifiesProgressListener versionOutput = ExecutionForOperation.execute("USEARCH", args,
                    Collections.singletonMap("PATH", ChimeraFilteringOperation.getProgramPath()),
                    new File(System.getProperty("java.io.tmpdir")),
                    ProgressListener.EMPTY);
            // vsearch (a USEARCH work-alike) writes its version to standard error
            String usearchVersion = versionOutput.getStandardOut() + versionOutput.getStandardError();
            // Output lacking "usearch" anywhere is reported as not being USEARCH.
            if(usearchVersion == null || !usearchVersion.contains("usearch")) {
                return "The file you entered as the executable of USEARCH does not appear to be a version of USEARCH, please select a working executable.\n\n" + USEARCH_DOWNLOAD_HTML;
            }
            if (usearchVersion.startsWith("usearch v9")) {
                return "v9";
            }
        } catch (DocumentOperationException e) {
            return "The USEARCH executable location you entered cannot be executed, please select a working executable.\n\n" + USEARCH_DOWNLOAD_HTML;
        }
        return null;
    }

    boolean hasPairedReads() {
        return containsPairedReads;
    }

    boolean isSeparatePairedReads() {
        return separatePairedReadsOption.getValue();
    }

    public int getMinLength() {
        return minLengthOption.getValue();
    }

    public int getMaxLength() {
        return maxLengthOption.getValue();
    }

    private boolean isQueryDocumentInReference(AnnotatedPluginDocument[] queryDocuments, DocumentSelectionOption referenceDatabaseOption) {
        // Always false under tests, so tests never reach the self-match dialog.
        if(TestGeneious.isRunningTest()) {
            return false;
        }
        // Compares the first reference's URN with each query's URN; a reference without a URN
        // never matches.
        if(queryDocuments.length > 0 && !referenceDatabaseOption.getDocuments().isEmpty()) {
            AnnotatedPluginDocument refDoc = referenceDatabaseOption.getDocuments().get(0);
            for(AnnotatedPluginDocument doc : queryDocuments) {
                if(refDoc.getURN() != null && refDoc.getURN().equals(doc.getURN())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Requires a reference database and warns when query or reference sequences fall outside the permitted length range.
     */
    private boolean checkSequenceLengths(AnnotatedPluginDocument[] queryDocuments, AnnotatedPluginDocument referenceDatabase, int minLength, int maxLength) {
        String title = null;
        String message = null;
        String continueMessage = "Click \"Continue\" To continue anyway, ignoring any sequences of invalid length.";
        if (referenceDatabase == null) {
            showDialogUnlessTesting(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Reference Database Required", null, Dialogs.DialogIcon.ERROR),
                    "Please provide a reference database to run <i>Remove Chimeric Reads</i>.  Chimera detection using <i>de novo</i> mode is not supported");
            return false;
        }
        // Both sides are tested against the same bounds; e.g. with 10 to 10000, a 5-base query
        // alone selects the query-only message.
        boolean invalidReference = ChimeraFilteringOperation.hasLengthOutOfRange(new AnnotatedPluginDocument[]{referenceDatabase}, minLength, maxLength);
        boolean invalidQuery = ChimeraFilteringOperation.hasLengthOutOfRange(queryDocuments, minLength, maxLength);
        // The "{{}}" placeholder is replaced below by wording for the query, the reference or
        // both.
        String template = "One or more {{}} are of an invalid length and will be excluded from the analysis. Any query sequences of invalid length will be returned as not chimeric.<br/><br/>" +
                LENGTH_OPTIONS_HELP + "<br/>" + continueMessage;
        // The combined case must be tested first, otherwise one of the single cases would take it.
        if (invalidQuery && invalidReference) {
            title = "Invalid Length Query and Reference Sequences";
            message = template.replace("{{}}", "sequences in your query documents and reference database");
        } else if (invalidReference) {
            title = "Invalid Length Reference Sequence(s)";
            message = template.replace("{{}}", "sequences in your reference database");
        } else if (invalidQuery) {
            message = template.replace("{{}}", "of your query sequences");
            title = "Invalid Length Query Sequences";
        }
        // A null message means every length was in range, so no dialog is shown.
        if (message != null && !showContinueCancelDialog(message, title, Dialogs.DialogIcon.WARNING, "chimeraFilteringLengthWarning")) {
            return false;
        }
        return true;
    }

    /**
     * Inner class so the help text can use UCHIME_VERSION and USEARCH_URL from the outer class.
     */
    private class OtherOptions extends Options {
        /**
         * The help names the custom-arguments field and the command-line flag behind each tuning
         * option, so users can match the fields with the tool documentation.
         */
        public String getOptionsHelp() {
            return "The UCHIME/USEARCH options available in Geneious are outlined below. Default values used by Geneious are consistent with those used by UCHIME v"+UCHIME_VERSION+
                    ", or if <i>Use SEARCH instead</i> is selected, with those used by USEARCH v8.1.1861.  For more information on options and parameter tuning, see:" +
                    "<ul>" +
                    "<li>The <a href=\"http://drive5.com/usearch/manual8.1/UCHIME_score.html\">UCHIME score</a> documentation for UCHIME and " + "USEARCH</li>" +
                    "<li>The <a href=\"http://drive5.com/usearch/UchimeUserGuide5.0.pdf\">UCHIME user guide</a> for public domain UCHIME 4.21" + "</li>" +
                    "<li>The <a href=\""+USEARCH_URL+"manual8.1/\">USEARCH v8.1 Manual</a>" + "</li>" +
                    "</ul>" +
                    "<br/>" +
                    "You can enter any of the options that UCHIME (or USEARCH if chosen) would normally support into the <b>Custom UCHIME Options</b> field under <b>More Options</b>," +
                    " providing they are not input/output options and do not overlap with the options provided by Geneious.<br/><br/>" +
                    "<b>Minimum Reporting Score (--minh)</b><br/>" +
                    "The minimum score at which a sequence is considered a chimera." + " Values from 0.1 to 5.0 are considered reasonable." +
                    " Lower values increase sensitivity but may result in more false positives. This may need to be changed as the weight of a no vote and minimum divergence ratios are changed.<br/><br/>" +
                    "<b>Weight of 'No' Vote (--xn)</b><br/>" +
                    "Also known as the \u03b2 parameter.  Increasing this option tends to result in lower scores.  Decreasing to around 3 or 4 may give better performance on denoised data<br/><br/>" +

                    "<b>Minimum Divergence Ratio (--mindiv)</b><br/>" +
                    "The percentage divergence between the query and closest reference database sequence." +
                    " The default (0.5%) allows chimeras that are up to 99.5% similar to a reference sequence. May be useful when you are less interested in closely related chimeras.<br/><br/>" +
                    "<b>Chunks (--chunks)</b><br/>"+
                    "The number of non-overlapping segments (chunks) that the query sequence is divided into. " +
                    "Each chunk is used to search a reference database.  Available under <b>More Options</b>.<br/><br/>";
        }
    }
}

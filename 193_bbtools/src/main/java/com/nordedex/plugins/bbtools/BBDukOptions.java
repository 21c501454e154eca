/*
 * Builds the option panel for the BBDuk read-trimming tool and turns the chosen settings into its
 * key=value command-line arguments. The constructor adds each group of settings in a fixed order:
 * a top-level checkbox, then a child Options group tied to that checkbox. buildCommandLine later
 * reads those same option fields and, for adapter trimming, writes the selected adapter sequences
 * into the supplied temp directory so they can be passed by file name. verifyOptionsAreValid
 * rejects a run where none of the five trimming checkboxes is on.
 */
package com.nordedex.plugins.bbtools;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationInput;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.s;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jebl.util.ProgressListener;

/**
 * Option fields are assigned once by the add*Options helpers during construction and read back in
 * buildCommandLine, so every field is non-null once the constructor returns.
 */
public class BBDukOptions extends AbstractBBOptions {

    /**
     * Passed to addHeader with the header title in the constructor.
     */
    public static final String SEQANSWERS_URL = "http://seqanswers.com/forums/showthread.php?t=42776";

    public static final String BBDUK_SCRIPT_NAME = "bbduk.sh";

    private Options.BooleanOption trimAdapters;
    private DocumentSelectionOption adapterSelection;
    /**
     * These four values are static and shared by both combo boxes. Their names double as
     * command-line values: "l", "r" and "rl" go straight into qtrim=, while the adapter combo maps
     * "l", "r" and "n" to ktrim flags in buildCommandLine.
     */
    private static Options.OptionValue leftEndOption = new Options.OptionValue("l", "Left End", "Trim 5' adapters");
    private static Options.OptionValue rightEndOption = new Options.OptionValue("r", "Right End", "Trim 3' adapters");
    private static Options.OptionValue bothEndsOption = new Options.OptionValue("rl", "Both Ends", "");
    private static Options.OptionValue replaceWithNOption = new Options.OptionValue("n", "Replace with N", "");
    private Options.ComboBoxOption<Options.OptionValue> adapterTrimDirection;
    private Options.IntegerOption kmerLength;
    private Options.IntegerOption maxSubstitutions;
    private Options.IntegerOption maxEdits;
    private Options.BooleanOption shortTrim;
    private Options.IntegerOption shortTrimLength;
    private Options.IntegerOption minimumQuality;
    private Options.BooleanOption qualityTrim;
    private Options.ComboBoxOption<Options.OptionValue> qualityTrimEnds;
    private Options.BooleanOption discardShortReads;
    private Options.IntegerOption minLength;
    private Options.BooleanOption trimPairedOverlap;
    private Options.IntegerOption pairOverlap;
    private Options.BooleanOption trimLowEntropy;
    private Options.DoubleOption minimumEntropy;
    private Options.IntegerOption entropyWindowSize;
    private Options.IntegerOption entropyKmerSize;
    private Options.BooleanOption keepOrder;
    /**
     * Preferred width applied to every numeric field so the narrow inputs line up across groups.
     */
    private int preferredFieldWidth = 60;

    /**
     * Helpers must run before addCommonOptions and setHelpText, because they assign the fields
     * that buildCommandLine later dereferences. The call order also fixes the order in which the
     * groups are added to the panel.
     */
    public BBDukOptions(DocumentOperationInput documents) throws DocumentOperationException {
        super("BBDuk", documents);
        addHeader("Adapter/Quality Trimming Version " + BBToolsUtilities.getVersion(), SEQANSWERS_URL);
        addAdapterOptions();
        addQualityOptions();
        addPairedOverlapOptions(documents);
        addEntropyOptions();
        addMinimumLengthOptions();
        addKeepOrderOption();

        addCommonOptions();
        setDefaultMemory(1000);
        setHelpText(getHelpText(), null);
    }

    /**
     * Appended to option descriptions so users can match a panel setting to its BBDuk argument,
     * e.g. commandLineNote("k") gives " (command line option is called 'k')".
     */
    private static String commandLineNote(String option) {
        return " (command line option is called '" + option + "')";
    }

    /**
     * Adds the Trim Adapters checkbox and a child group with one horizontal row per setting:
     * adapter set, trim end, kmer length, substitutions, edits and partial-tip kmers. Each row
     * ends with an empty label that fills the spare width, so the controls stay left-aligned.
     */
    private void addAdapterOptions() {

        trimAdapters = addBooleanOption("trimAdapters", "Trim Adapters", false);
        trimAdapters.setDescription("Trim any of the specified sequencing adapters from the ends of reads");
        List<DocumentField> fieldsToDisplay = Arrays.asList(DocumentField.DESCRIPTION_FIELD, DocumentField.SEQUENCE_COUNT, DocumentField.SEQUENCE_LENGTH);
        Set<DocumentType> allowedTypes = new LinkedHashSet<DocumentType>();
        allowedTypes.add(DocumentType.NUCLEOTIDE_SEQUENCE_TYPE);
        allowedTypes.add(DocumentType.NUCLEOTIDE_SEQUENCE_LIST_TYPE);
        Options trimAdapterOptions = new Options(this.getClass());
        trimAdapterOptions.beginAlignHorizontally(null, false);
        String docSelId = "adapters";
        String docSelDescription = "Adapters:";
        List<AnnotatedPluginDocument> selectedDocs = BundledAdapterDocuments.documents;
        // the last bundled adapter list is the default selection
        AnnotatedPluginDocument defaultSelection = selectedDocs.get(selectedDocs.size() - 1);
        // The bundled list is both the default and the choosable set, so selectedDocs must be
        // non-empty; get(size() - 1) throws on an empty list.
        DocumentSelectionOption.FolderOrDocuments selectionOptions = new DocumentSelectionOption.FolderOrDocuments(defaultSelection);
        adapterSelection = trimAdapterOptions.addDocumentSelectionOption(docSelId, docSelDescription, selectionOptions, allowedTypes, null, "Nucleotide Sequences", fieldsToDisplay, false, selectedDocs);
        adapterSelection.setPreferredWidth(450);
        adapterSelection.setAllowMultipleSelectionOnSingleChooserStyleInterface(true);
        adapterSelection.setCanChooseNone(false);
        adapterSelection.setFillHorizontalSpace(true);
        // The description links to the resources folder as a file URL; a folder whose path cannot
        // form a URL makes the constructor fail with a RuntimeException.
        try {
            adapterSelection.setDescription("<html>A set of adapters to be trimmed from the sequences. This can be one of the bundled lists (imported from <a href=\""
                    + AbstractBBOptions.getResourcesFolder().toURI().toURL() + "\">BBDuk resources</a>) or you can select custom Geneious sequences. " + commandLineNote("ref") + "<html>");
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
        trimAdapterOptions.addHelpButton("Adapters", adapterSelection.getDescription());

        trimAdapterOptions.endAlignHorizontally();
        trimAdapterOptions.beginAlignHorizontally(null, false);

        // Default is right end. "Both ends" is not offered here; "n" (replace with N) is offered
        // only for adapters.
        adapterTrimDirection = trimAdapterOptions.addComboBoxOption("adapterTrimDirection", "Trim:",
                Arrays.asList(leftEndOption, rightEndOption, replaceWithNOption), rightEndOption);
        adapterTrimDirection.setDescription("Which end to trim towards when an adapter is detected. For the bundled Illumina adapters, this should be set to right end" + commandLineNote("ktrim"));
        trimAdapterOptions.addLabel("").setFillHorizontalSpace(true);

        trimAdapterOptions.endAlignHorizontally();
        trimAdapterOptions.beginAlignHorizontally(null, false);

        // Default 27 within 1..99, emitted as k=.
        kmerLength = trimAdapterOptions.addIntegerOption("adapterKMer", "Kmer Length:", 27, 1, 99);
        kmerLength.setDescription("Kmer length used for finding contaminants.  Contaminants shorter than k will not be found" + commandLineNote("k"));
        kmerLength.setPreferredWidth(preferredFieldWidth);
        trimAdapterOptions.addLabel("").setFillHorizontalSpace(true);

        trimAdapterOptions.endAlignHorizontally();
        trimAdapterOptions.beginAlignHorizontally(null, false);

        // Allowed range 0..3, default 1, emitted as hdist=. By the description's formula, k=27
        // with hdist=1 scales memory by 81, and hdist=2 by 6561.
        maxSubstitutions = trimAdapterOptions.addIntegerOption("maximumSubstitutions", "Maximum Substitutions:", 1, 0, 3);
        maxSubstitutions.setPreferredWidth(preferredFieldWidth);
        trimAdapterOptions.addLabel("").setFillHorizontalSpace(true);

        trimAdapterOptions.endAlignHorizontally();
        trimAdapterOptions.beginAlignHorizontally(null, false);

        maxEdits = trimAdapterOptions.addIntegerOption("maximumEdits", "Maximum Substitutions + INDELs:", 0, 0, 2);
        maxEdits.setPreferredWidth(preferredFieldWidth);
        trimAdapterOptions.addLabel("").setFillHorizontalSpace(true);

        trimAdapterOptions.endAlignHorizontally();
        // Descriptions are set after the rows are closed; they only affect tooltips, not layout.
        maxSubstitutions.setDescription("Maximum Hamming distance from ref kmers (subs only).  Memory use is proportional to (3*K)^hdist." + commandLineNote("hdist"));
        maxEdits.setDescription("Maximum edit distance from ref kmers (subs and indels).  Memory use is proportional to (8*K)^edist." + commandLineNote("edist"));

        trimAdapterOptions.beginAlignHorizontally(null, false);
        // The checkbox and the unlabeled length field share one row. addDependent ties the field
        // to the checkbox, and mink= is emitted only when the box is ticked.
        shortTrim = trimAdapterOptions.addBooleanOption("shortTrim", "Trim partial adapters from ends with kmer length:", false);
        shortTrimLength = trimAdapterOptions.addIntegerOption("shortTrimLength", "", 4, 1, 31);
        shortTrimLength.setPreferredWidth(preferredFieldWidth);
        shortTrim.addDependent(shortTrimLength, true, false);
        String shortTrimNote = "Look for shorter kmers at read tips" + commandLineNote("mink");
        shortTrim.setDescription(shortTrimNote);
        shortTrimLength.setDescription(shortTrimNote);
        trimAdapterOptions.addLabel("").setFillHorizontalSpace(true);
        trimAdapterOptions.endAlignHorizontally();

        // The whole adapter group is tied to the top-level checkbox, so its values are read only
        // when trimAdapters is true.
        addChildOptions("adapterTrimming", "", "", trimAdapterOptions, true);
        trimAdapters.addChildOptionsDependent(trimAdapterOptions, true, true);
    }

    /**
     * Adds the quality checkbox and its child group. The trim-end value's name is passed unchanged
     * as qtrim=, and the threshold is passed as trimq=.
     */
    private void addQualityOptions() {
        qualityTrim = addBooleanOption("qualityTrim", "Trim Low Quality", false);
        qualityTrim.setDescription("Regions with average quality BELOW the specified level will be trimmed");

        Options options = new Options(this.getClass());
        options.beginAlignHorizontally(null, false);
        qualityTrimEnds = options.addComboBoxOption("qualityTrimEnds", "Trim:",
                Arrays.asList(leftEndOption, rightEndOption, bothEndsOption), bothEndsOption);
        options.addLabel("").setFillHorizontalSpace(true);
        options.endAlignHorizontally();
        qualityTrimEnds.setDescription("Specifies which end to trim low quality nucleotides from" + commandLineNote("qtrim"));

        options.beginAlignHorizontally(null, false);
        // Range 1..126, default 6.
        minimumQuality = options.addIntegerOption("minimumQuality", "Minimum Quality:", 6, 1, 126);
        minimumQuality.setPreferredWidth(preferredFieldWidth);
        minimumQuality.setDescription("Regions with average quality BELOW this will be trimmed" + commandLineNote("trimq"));
        options.addLabel("").setFillHorizontalSpace(true);
        options.endAlignHorizontally();

        addChildOptions("qualityTrimming", "", "", options, true);
        qualityTrim.addChildOptionsDependent(options, true, true);

    }

    /**
     * The checkbox defaults to on. It also counts as a trimming method in verifyOptionsAreValid,
     * so default settings always pass that check.
     */
    private void addMinimumLengthOptions() {
        discardShortReads = addBooleanOption("discardShortReads", "Discard Short Reads", true);
        discardShortReads.setDescription("After trimming, discards any reads that are shorter than the minimum length. For paired reads, if either read is shorter than the minimum length, both reads in the pair are discarded." + commandLineNote("minlength"));
        Options options = new Options(this.getClass());
        options.beginAlignHorizontally(null, false);
        // 0..99999 bp, default 10. The checkbox's description is reused so both controls show the
        // same tooltip.
        minLength = options.addIntegerOption("minLength", "Minimum Length:", 10, 0, 99999);
        minLength.setUnits("bp");
        minLength.setDescription(discardShortReads.getDescription());
        minLength.setPreferredWidth(preferredFieldWidth);
        options.addLabel("").setFillHorizontalSpace(true);
        options.endAlignHorizontally();

        addChildOptions("minimumLengthOptions", "", "", options);
        discardShortReads.addChildOptionsDependent(options, true, true);
    }

    /**
     * Only the checkbox is added to this panel; the overlap length lives in the child group.
     */
    private void addPairedOverlapOptions(DocumentOperationInput documentOperationInput) {
        // Paired-overlap trimming can be enabled when there is no input at all, or when the input
        // document list passes the s.b check.
        boolean nucleotides = documentOperationInput == null || s.b(documentOperationInput.getInputDocumentsList());
        Options options = new Options(this.getClass());
        options.beginAlignHorizontally(null, false);
        trimPairedOverlap = addBooleanOption("trimPairedOverlap", "Trim adapters based on paired read overhangs", false);
        trimPairedOverlap.setEnabled(nucleotides);
        // While disabled the checkbox reads false, so buildCommandLine adds no trimbyoverlap
        // argument.
        trimPairedOverlap.setDisabledValue(false);
        pairOverlap = options.addIntegerOption("pairOverlap", "Minimum Overlap:", 24, 1, 999);
        pairOverlap.setPreferredWidth(preferredFieldWidth);
        trimPairedOverlap.setDescription("<html>Trim adapters based on where paired reads overlap. When the end of a read extends back past the start of its mate,<br>" +
                "that region is very likely to be adapter sequence. This happens if the read length is longer than the insert size." + commandLineNote("trimbyoverlap") + "</html>");
        pairOverlap.setDescription("Require this many bases of overlap for overlap detection." + commandLineNote("minoverlap"));
        options.addLabel("").setFillHorizontalSpace(true);
        options.endAlignHorizontally();
        addChildOptions("overlapOptions", "", "", options);
        trimPairedOverlap.addChildOptionsDependent(options, true, true);
    }

    /**
     * Adds the entropy checkbox and a child group holding the threshold, the window length and the
     * kmer length.
     */
    private void addEntropyOptions() {
        trimLowEntropy = addBooleanOption("trimLowEntropy", "Trim Low Complexity (Entropy)", false);
        trimLowEntropy.setDescription("Trim reads with low complexity (entropy). For example short tandem repeats.");
        Options options = new Options(this.getClass());
        options.beginAlignHorizontally(null, false);
        // The double field allows 0..1 with default 0.1 and is written as entropy= using Java's
        // default double formatting.
        minimumEntropy = options.addDoubleOption("minimumEntropy", "Minimum Entropy:", 0.1, 0d, 1d);
        minimumEntropy.setDescription("Set between 0 and 1 to filter reads with entropy below that value.  Higher is more stringent." + commandLineNote("entropy"));
        options.addLabel("").setFillHorizontalSpace(true);
        options.endAlignHorizontally();
        options.beginAlignHorizontally(null, false);
        entropyWindowSize = options.addIntegerOption("windowSize", "Entropy Window Size:", 50, 1, 9999);
        entropyWindowSize.setPreferredWidth(preferredFieldWidth);
        entropyWindowSize.setDescription("Calculate entropy using a sliding window of this length." + commandLineNote("entropywindow"));
        options.addLabel("").setFillHorizontalSpace(true);
        options.endAlignHorizontally();

        options.beginAlignHorizontally(null, false);
        entropyKmerSize = options.addIntegerOption("entropyKmerSize", "Entropy Kmer Size:", 5, 1, 12);
        entropyKmerSize.setDescription("Calculate entropy using kmers of this length." + commandLineNote("entropyk"));
        entropyKmerSize.setPreferredWidth(preferredFieldWidth);
        options.addLabel("").setFillHorizontalSpace(true);
        options.endAlignHorizontally();

        // Marks every option in the entropy group as advanced, covering both the numeric fields
        // and the filler labels.
        for (Options.Option o : options.getOptions()) {
            o.setAdvanced(true);
        }
        addChildOptions("entropyOptions", "", "", options);
        trimLowEntropy.addChildOptionsDependent(options, true, true);

    }

    /**
     * Top-level advanced checkbox that defaults to on and emits ordered=t. The spacer is marked
     * advanced too, so it shows and hides together with the checkbox.
     */
    private void addKeepOrderOption() {
        beginAlignHorizontally(null, false);
        keepOrder = addBooleanOption("keepOrder", "Keep original order (slower, but ensures results are reproducible)", true);
        keepOrder.setDescription("Keeps the output reads in the same order as the input reads." + commandLineNote("ordered"));
        keepOrder.setAdvanced(true);
        Options.Option spacer = addLabel("");
        spacer.setAdvanced(true);
        spacer.setFillHorizontalSpace(true);
        endAlignHorizontally();
    }

    /**
     * Starts from the base command for the jgi.BBDuk2 class and appends one key=value string per
     * active setting. With defaults plus adapter trimming on, this adds ktrimright=t, k=27,
     * hdist=1, edist=0, ref=..., minlength=10 and ordered=t. Checkbox groups that are off add
     * nothing, except minimum length, which is always emitted.
     */
    @Override
    public List<String> buildCommandLine(File tempDir) throws DocumentOperationException {
        List<String> strings = getBaseCommand("jgi.BBDuk2");

        if (trimAdapters.getValue()) {
            // The combo only offers "r", "l" and "n", so the default branch is reached only if the
            // stored value has some other name.
            switch (adapterTrimDirection.getValue().getName()) {
                case "r":
                    strings.add("ktrimright=t");
                    break;
                case "l":
                    strings.add("ktrimleft=t");
                    break;
                case "n":
                    strings.add("ktrimn=t");
                    break;
                default:
                    throw new DocumentOperationException("Invalid option value adapterTrimDirection 'adapterTrimDirection.getValue().getName()' report to Geneious Support");
            }
            strings.add("k=" + kmerLength.getValue());
            strings.add("hdist=" + maxSubstitutions.getValue());
            strings.add("edist=" + maxEdits.getValue());
            if (shortTrim.getValue()) {
                strings.add("mink=" + shortTrimLength.getValue());
            }
            // Each selected adapter document becomes one file inside tempDir.
            List<AnnotatedPluginDocument> adapterDocs = adapterSelection.getValue().getDocuments();
            List<String> adapterFiles = new ArrayList<String>();
            // Counts only custom documents. For a selection of [bundled, custom, custom], the
            // files are the bundled file's own name, then adpaters1.fa and adpaters2.fa.
            int index = 1;
            for (AnnotatedPluginDocument adapterDoc : adapterDocs) {
                File adapterFile;
                // Bundled documents are copied under their own file names rather than exported.
                if (adapterDoc.getDocument() instanceof BundledAdapters) {
                    try {
                        BundledAdapters documentOperation = (BundledAdapters) adapterDoc.getDocument();
                        adapterFile = new File(tempDir, documentOperation.getFileName());
                        // TargetExistsAction.Fail makes the copy fail if tempDir already holds
                        // that name, for example when two bundled documents share a file name. The
                        // IOException is rethrown as DocumentOperationException.
                        FileUtilities.copyFile(documentOperation.getFile(), adapterFile, FileUtilities.TargetExistsAction.Fail, ProgressListener.EMPTY);
                    } catch (IOException e) {
                        throw new DocumentOperationException(e);
                    }
                } else {
                    // Custom sequences are exported as FASTA under a numbered name, so several
                    // custom documents cannot collide with one another.
                    adapterFile = new File(tempDir, "adpaters" + index + ".fa");
                    index++;
                    try {
                        BBToolsUtilities.exportToFasta(adapterDoc, ProgressListener.EMPTY, adapterFile, false);
                    } catch (IOException e) {
                        throw new DocumentOperationException(e);
                    }
                }
                // Only the bare file name is kept, so the ref= entries are relative to tempDir
                // rather than absolute paths.
                adapterFiles.add(adapterFile.getName());
            }
            // Joined with commas, e.g. ref=adpaters1.fa,adpaters2.fa. An empty selection would
            // still emit ref= with no names.
            strings.add("ref=" + StringUtilities.join(",", adapterFiles));
        }

        if (qualityTrim.getValue()) {
            // Writes "l", "r" or "rl" directly, with no mapping.
            strings.add("qtrim=" + qualityTrimEnds.getValue().getName());
            strings.add("trimq=" + minimumQuality.getValue());
        }

        // Always emitted. minlength=0 when discarding is off, otherwise the chosen length, e.g.
        // minlength=10.
        if (discardShortReads.getValue()) {
            strings.add("minlength=" + minLength.getValue());
        } else {
            strings.add("minlength=0");
        }

        // trimPairedOverlap reads false when disabled, so this branch never runs for input that
        // fails the check in addPairedOverlapOptions.
        if (trimPairedOverlap.getValue()) {
            strings.add("trimbyoverlap=t");
            strings.add("minoverlap=" + pairOverlap.getValue());
        }

        if (trimLowEntropy.getValue()) {
            strings.add("entropy=" + minimumEntropy.getValue());
            strings.add("entropywindow=" + entropyWindowSize.getValue());
            strings.add("entropyk=" + entropyKmerSize.getValue());
        }

        // With the box unticked, no ordered argument is added at all.
        if (keepOrder.getValue()) {
            strings.add("ordered=t");
        }
        return strings;
    }

    /**
     * These setters change option values for callers that configure the tool without the panel.
     * They affect only the next buildCommandLine or validation call.
     */
    public void setKeepOrder(boolean keepOrder) {
        this.keepOrder.setValue(keepOrder);
    }

    /**
     * Fixed suffix; it does not depend on any option value.
     */
    public String getTrimmedSuffix() {
        return " (trimmed)";
    }

    public void setQualityTrim(boolean selected) {
        qualityTrim.setValue(selected);
    }

    public void setQualityThreshold(int i) {
        minimumQuality.setValue(i);
    }

    public void setEntropyTrim(boolean selected) {
        trimLowEntropy.setValue(selected);
    }
    public void setTrimAdapters(boolean selected){
        trimAdapters.setValue(selected);
    }
    public void setPairedOverlapTrim(boolean selected){
        trimPairedOverlap.setValue(selected);
    }
    public void setDiscardShortReads(boolean selected){
        discardShortReads.setValue(selected);
    }

    /**
     * Only the checkbox values are checked here. Ranges on numeric fields are enforced by the
     * option bounds, and any further checks are left to the superclass.
     */
    @Override
    public String verifyOptionsAreValid() {
        // keepOrder is deliberately left out, since keeping order alone trims nothing.
        if (!trimAdapters.getValue() && !qualityTrim.getValue() && !trimPairedOverlap.getValue() && !trimLowEntropy.getValue() && !discardShortReads.getValue()) {
            return "You must select at least one type of trimming method.";
        }
        return super.verifyOptionsAreValid();
    }

    /**
     * Help text is "BBDuk" and a blank line, followed by the usage text for bbduk.sh.
     */
    protected String getHelpText() {
        return "BBDuk\n\n" + getScriptUsage(BBDUK_SCRIPT_NAME);
    }
}

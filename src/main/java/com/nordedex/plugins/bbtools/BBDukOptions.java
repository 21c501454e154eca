/*
 * Builds the BBDuk options panel and turns the chosen values into the tool's argument list. The
 * constructor adds groups in a fixed order. Each group is a top-level checkbox plus a child
 * Options panel that is enabled only while the checkbox is ticked. buildCommand starts from the
 * base arguments and adds key=value arguments for each ticked group. For adapters, it also writes
 * each chosen adapter set as a file into the temporary directory and lists those files in ref=.
 * verifyOptionsAreValid rejects a setup with all five trimming checkboxes off, and the public
 * setters let callers change those checkboxes in code.
 */
package com.nordedex.plugins.bbtools;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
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

public class BBDukOptions extends AbstractBBOptions {

    public static final String SEQANSWERS_URL = "http://seqanswers.com/forums/showthread.php?t=42776";

    public static final String BBDUK_SCRIPT_NAME = "bbduk.sh";
    private BooleanOption trimAdapters;

    private DocumentSelectionOption adapterSelection;
    /**
     * These option names reach the command line: qualityTrimEnds sends the name as qtrim, and
     * buildCommand switches on the adapter direction's name. BOTH_ENDS is offered only for quality
     * trimming, and REPLACE_WITH_N only for adapter trimming.
     */
    private static OptionValue LEFT_END = new OptionValue("l", "Left End", "Trim 5' adapters");
    private static OptionValue RIGHT_END = new OptionValue("r", "Right End", "Trim 3' adapters");
    private static OptionValue BOTH_ENDS = new OptionValue("rl", "Both Ends", "");
    private static OptionValue REPLACE_WITH_N = new OptionValue("n", "Replace with N", "");
    private ComboBoxOption<OptionValue> adapterTrimDirection;
    private IntegerOption adapterKmerLength;
    private IntegerOption maximumSubstitutions;
    private IntegerOption maximumEdits;
    private BooleanOption shortTrim;
    private IntegerOption shortTrimLength;

    private IntegerOption minimumQuality;
    private ComboBoxOption<OptionValue> qualityTrimEnds;
    private BooleanOption qualityTrim;

    private BooleanOption discardShortReads;
    private IntegerOption minLength;

    private BooleanOption trimPairedOverlap;
    private IntegerOption pairOverlap;

    private BooleanOption trimLowEntropy;
    private DoubleOption minimumEntropy;
    private IntegerOption entropyWindowSize;
    private IntegerOption entropyKmerSize;

    private BooleanOption keepOrder;

    

    /**
     * Field initialisers run after super(...) but before the rest of the constructor, so this
     * width is already 60 when the add methods use it.
     */
    private int fieldWidth = 60;
    /**
     * The order of the add calls sets the order of the panel. The memory option is given 1000, and
     * the bbduk.sh help text goes in as the header of the custom options.
     */
    public BBDukOptions(DocumentOperationInput operationInput) throws DocumentOperationException {
        super("BBDuk", operationInput);
        addCitationLabel("Adapter/Quality Trimming Version " + BBToolsRunner.getBbmapFolderName(), SEQANSWERS_URL);

        addAdapterTrimmingOptions();
        addQualityTrimmingOptions();
        addOverlapOptions(operationInput);
        addEntropyOptions();

        addMinimumLengthOptions();

        addKeepOrderOption();
        addDataLossWarning();

        addMemoryOption(1000);
        addCustomOptions(getHeaderText(), null);
    }

    /**
     * Indicates the command line option that this option represents
     * @param cmdLineOption The command line option
     * @return The string of text to append to option descriptions
     */
    private static String commandLineHint(String cmdLineOption) {
        // For example, commandLineHint("k") returns " (command line option is called 'k')", which
        // is appended to descriptions.
        return " (command line option is called '" + cmdLineOption + "')";
    }

    private void addAdapterTrimmingOptions() {
        trimAdapters = addBooleanOption("trimAdapters", "Trim Adapters", false);
        trimAdapters.setDescription("Trim any of the specified sequencing adapters from the ends of reads");

        List<DocumentField> adapterListDisplayFields = Arrays.asList(DocumentField.DESCRIPTION_FIELD, DocumentField.SEQUENCE_COUNT, DocumentField.SEQUENCE_LENGTH);
        Set<DocumentType> adapterDocumentTypes = new LinkedHashSet<DocumentType>();
        adapterDocumentTypes.add(DocumentType.NUCLEOTIDE_SEQUENCE_TYPE);
        adapterDocumentTypes.add(DocumentType.NUCLEOTIDE_SEQUENCE_LIST_TYPE);

        Options adapterTrimmingOptions = new Options(this.getClass());
        adapterTrimmingOptions.beginAlignHorizontally(null, false);
        List<AnnotatedPluginDocument> adapterDocuments = BundledAdapterDocuments.adapterDocuments;
        // The default selection is the last bundled adapter document, so the bundled list must not
        // be empty or get(size - 1) throws.
        adapterSelection = adapterTrimmingOptions.addDocumentSelectionOption("adapters", "Adapters:", new DocumentSelectionOption.FolderOrDocuments(adapterDocuments.get(adapterDocuments.size() - 1)), adapterDocumentTypes, null, "Nucleotide Sequences", adapterListDisplayFields, true, adapterDocuments);
        adapterSelection.setPreferredWidth(450);
        // The user cannot clear the selection, so buildCommand always has at least one adapter set
        // to write.
        adapterSelection.setCanChooseNone(false);
        adapterSelection.setFillHorizontalSpace(true);
        // The description links to the bundled resources folder; a URL conversion failure is
        // rethrown unchecked and stops construction of the options.
        try {
            adapterSelection.setDescription("<html>A set of adapters to be trimmed from the sequences. This can be one of the bundled lists " +
                    "(imported from <a href=\""+getResourcesDirectory().toURI().toURL()+"\">BBDuk resources</a>) " +
                    "or you can select custom Geneious sequences. " + commandLineHint("ref")+
                    "<html>");
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
        // The help button shows the same text as the selection's description.
        adapterTrimmingOptions.addHelpButtonOption("Adapters", adapterSelection.getDescription());
        adapterTrimmingOptions.endAlignHorizontally();

        adapterTrimmingOptions.beginAlignHorizontally(null, false);
        List<OptionValue> directionOptions = Arrays.asList(LEFT_END, RIGHT_END, REPLACE_WITH_N);
        // Defaults to right end; the choice maps to ktrimright, ktrimleft or ktrimn in
        // buildCommand.
        adapterTrimDirection = adapterTrimmingOptions.addComboBoxOption("adapterTrimDirection", "Trim:", directionOptions, RIGHT_END);
        adapterTrimDirection.setDescription("Which end to trim towards when an adapter is detected. " +
                "For the bundled Illumina adapters, this should be set to right end" + commandLineHint("ktrim"));

        // This empty label takes up the rest of the row's width; the same pattern closes each row
        // below.
        adapterTrimmingOptions.addLabel("").setFillHorizontalSpace(true);
        adapterTrimmingOptions.endAlignHorizontally();

        adapterTrimmingOptions.beginAlignHorizontally(null, false);
        // Default 27, allowed range 1 to 99; sent as k=.
        adapterKmerLength = adapterTrimmingOptions.addIntegerOption("adapterKMer", "Kmer Length:", 27, 1, 99);
        adapterKmerLength.setDescription("Kmer length used for finding contaminants.  Contaminants shorter than k will not be found" + commandLineHint("k"));
        adapterKmerLength.setPreferredWidth(fieldWidth);
        adapterTrimmingOptions.addLabel("").setFillHorizontalSpace(true);
        adapterTrimmingOptions.endAlignHorizontally();

        adapterTrimmingOptions.beginAlignHorizontally(null, false);
        // Range 0 to 3, default 1 (hdist); the edit distance below allows 0 to 2, default 0
        // (edist). Both are sent whenever adapter trimming is on.
        maximumSubstitutions = adapterTrimmingOptions.addIntegerOption("maximumSubstitutions", "Maximum Substitutions:", 1, 0, 3);
        maximumSubstitutions.setPreferredWidth(fieldWidth);
        adapterTrimmingOptions.addLabel("").setFillHorizontalSpace(true);
        adapterTrimmingOptions.endAlignHorizontally();

        adapterTrimmingOptions.beginAlignHorizontally(null, false);
        maximumEdits = adapterTrimmingOptions.addIntegerOption("maximumEdits", "Maximum Substitutions + INDELs:", 0, 0, 2);
        maximumEdits.setPreferredWidth(fieldWidth);
        adapterTrimmingOptions.addLabel("").setFillHorizontalSpace(true);
        adapterTrimmingOptions.endAlignHorizontally();
        maximumSubstitutions.setDescription("Maximum Hamming distance from ref kmers (subs only).  Memory use is proportional to (3*K)^hdist." + commandLineHint("hdist"));
        maximumEdits.setDescription("Maximum edit distance from ref kmers (subs and indels).  Memory use is proportional to (8*K)^edist." + commandLineHint("edist"));

        adapterTrimmingOptions.beginAlignHorizontally(null, false);
        shortTrim = adapterTrimmingOptions.addBooleanOption("shortTrim", "Trim partial adapters from ends with kmer length:", false);
        shortTrimLength = adapterTrimmingOptions.addIntegerOption("shortTrimLength", "", 4, 1, 31);
        shortTrimLength.setPreferredWidth(fieldWidth);
        // The length field is enabled only while shortTrim is ticked, and mink= is sent only in
        // that case.
        shortTrim.addDependent(shortTrimLength, true);
        String shortTrimDescription = "Look for shorter kmers at read tips" + commandLineHint("mink");
        shortTrim.setDescription(shortTrimDescription);
        shortTrimLength.setDescription(shortTrimDescription);
        adapterTrimmingOptions.addLabel("").setFillHorizontalSpace(true);
        adapterTrimmingOptions.endAlignHorizontally();

        addChildOptions("adapterTrimming", "", "", adapterTrimmingOptions);
        // The adapter panel is enabled only when trimAdapters is ticked; every other group is
        // linked the same way.
        trimAdapters.addChildOptionsDependent(adapterTrimmingOptions,true, true);
    }

    private void addQualityTrimmingOptions() {
        qualityTrim = addBooleanOption("qualityTrim", "Trim Low Quality", false);
        qualityTrim.setDescription("Regions with average quality BELOW the specified level will be trimmed");

        Options qualityTrimmingOptions = new Options(this.getClass());
        qualityTrimmingOptions.beginAlignHorizontally(null, false);
        // Defaults to both ends, so the default argument is qtrim=rl.
        qualityTrimEnds = qualityTrimmingOptions.addComboBoxOption("qualityTrimEnds", "Trim:", Arrays.asList(LEFT_END,RIGHT_END,BOTH_ENDS), BOTH_ENDS);
        qualityTrimmingOptions.addLabel("").setFillHorizontalSpace(true);
        qualityTrimmingOptions.endAlignHorizontally();
        qualityTrimEnds.setDescription("Specifies which end to trim low quality nucleotides from" + commandLineHint("qtrim"));

        qualityTrimmingOptions.beginAlignHorizontally(null, false);
        // Range 1 to 126, default 6; sent as trimq=.
        minimumQuality = qualityTrimmingOptions.addIntegerOption("minimumQuality", "Minimum Quality:", 6, 1, 126);
        minimumQuality.setPreferredWidth(fieldWidth);
        minimumQuality.setDescription("Regions with average quality BELOW this will be trimmed" + commandLineHint("trimq"));
        qualityTrimmingOptions.addLabel("").setFillHorizontalSpace(true);
        qualityTrimmingOptions.endAlignHorizontally();

        addChildOptions("qualityTrimming", "", "", qualityTrimmingOptions);
        qualityTrim.addChildOptionsDependent(qualityTrimmingOptions, true, true);
    }

    private void addMinimumLengthOptions() {
        // Ticked by default, which on its own lets a fresh set of options pass
        // verifyOptionsAreValid.
        discardShortReads = addBooleanOption("discardShortReads", "Discard Short Reads", true);
        discardShortReads.setDescription("After trimming, discards any reads that are shorter than the minimum length. " +
                "For paired reads, if either read is shorter than the minimum length, both reads in the pair are discarded." + commandLineHint("minlength"));

        Options minimumLengthOptions = new Options(this.getClass());
        minimumLengthOptions.beginAlignHorizontally(null, false);
        // Range 0 to 99999 bp, default 10. A value of 0 with the box ticked produces the same
        // minlength=0 as leaving it unticked.
        minLength = minimumLengthOptions.addIntegerOption("minLength", "Minimum Length:", 10, 0, 99999);
        minLength.setUnits("bp");
        minLength.setDescription(discardShortReads.getDescription());
        minLength.setPreferredWidth(fieldWidth);
        minimumLengthOptions.addLabel("").setFillHorizontalSpace(true);
        minimumLengthOptions.endAlignHorizontally();

        addChildOptions("minimumLengthOptions", "", "", minimumLengthOptions);
        discardShortReads.addChildOptionsDependent(minimumLengthOptions, true, true);
    }

    private void addOverlapOptions(DocumentOperationInput documentOperationInput) {
        // The option is enabled when there are no input documents (general options), or when s.b
        // returns true for the input documents.
        boolean trimPairedOverlapEnabled = documentOperationInput == null
                || s.b(documentOperationInput.getInputDocumentsList());

        Options overlapOptions = new Options(this.getClass());
        overlapOptions.beginAlignHorizontally(null,false);
        // Unlike the other group checkboxes, this one is added to the main options while only
        // pairOverlap goes into the child panel. While it is disabled it is given false as its
        // value.
        trimPairedOverlap = addBooleanOption("trimPairedOverlap", "Trim adapters based on paired read overhangs", false);
        trimPairedOverlap.setEnabled(trimPairedOverlapEnabled);
        trimPairedOverlap.setDisabledValue(false);
        // Range 1 to 999, default 24; sent as minoverlap= only when trimPairedOverlap is on.
        pairOverlap = overlapOptions.addIntegerOption("pairOverlap", "Minimum Overlap:", 24, 1, 999);
        pairOverlap.setPreferredWidth(fieldWidth);
        trimPairedOverlap.setDescription("<html>Trim adapters based on where paired reads overlap." +
                " When the end of a read extends back past the start of its mate,<br>that region is" +
                " very likely to be adapter sequence." +
                " This happens if the read length is longer than the insert size." + commandLineHint("trimbyoverlap")+"</html>");
        pairOverlap.setDescription("Require this many bases of overlap for overlap detection." + commandLineHint("minoverlap"));

        overlapOptions.addLabel("").setFillHorizontalSpace(true);
        overlapOptions.endAlignHorizontally();

        addChildOptions("overlapOptions", "", "", overlapOptions);
        trimPairedOverlap.addChildOptionsDependent(overlapOptions, true, true);
    }

    private void addEntropyOptions() {
        trimLowEntropy = addBooleanOption("trimLowEntropy", "Trim Low Complexity (Entropy)", false);
        trimLowEntropy.setDescription("Trim reads with low complexity (entropy). For example short tandem repeats.");

        Options entropyOptions = new Options(this.getClass());
        entropyOptions.beginAlignHorizontally(null, false);
        // Ranges from 0.0 to 1.0, default 0.1; sent as entropy=.
        minimumEntropy = entropyOptions.addDoubleOption("minimumEntropy", "Minimum Entropy:", 0.1, 0.0, 1.0);
        minimumEntropy.setDescription("Set between 0 and 1 to filter reads with entropy below that value.  Higher is more stringent." + commandLineHint("entropy"));
        entropyOptions.addLabel("").setFillHorizontalSpace(true);
        entropyOptions.endAlignHorizontally();

        entropyOptions.beginAlignHorizontally(null, false);
        entropyWindowSize = entropyOptions.addIntegerOption("windowSize", "Entropy Window Size:", 50, 1, 9999);
        entropyWindowSize.setPreferredWidth(fieldWidth);
        entropyWindowSize.setDescription("Calculate entropy using a sliding window of this length." + commandLineHint("entropywindow"));
        entropyOptions.addLabel("").setFillHorizontalSpace(true);
        entropyOptions.endAlignHorizontally();

        entropyOptions.beginAlignHorizontally(null, false);
        entropyKmerSize = entropyOptions.addIntegerOption("entropyKmerSize", "Entropy Kmer Size:", 5, 1, 12);
        entropyKmerSize.setDescription("Calculate entropy using kmers of this length." + commandLineHint("entropyk"));
        entropyKmerSize.setPreferredWidth(fieldWidth);
        entropyOptions.addLabel("").setFillHorizontalSpace(true);
        entropyOptions.endAlignHorizontally();

        // Marks everything in the entropy panel as advanced, including the filler labels.
        for(Option o : entropyOptions.getOptions()) {
            o.setAdvanced(true);
        }

        addChildOptions("entropyOptions", "", "", entropyOptions);
        trimLowEntropy.addChildOptionsDependent(entropyOptions, true, true);
    }

    private void addKeepOrderOption() {
        beginAlignHorizontally(null, false);
        // Ticked by default; when on, ordered=t is sent, and when off nothing is sent.
        keepOrder = addBooleanOption("keepOrder", "Keep original order (slower, but ensures results are reproducible)", true);
        keepOrder.setDescription("Keeps the output reads in the same order as the input reads." + commandLineHint("ordered"));
        keepOrder.setAdvanced(true);
        Option keepOrderLabel = addLabel("");
        // The filler label is marked advanced too, so it is shown and hidden together with the
        // checkbox on its row.
        keepOrderLabel.setAdvanced(true);
        keepOrderLabel.setFillHorizontalSpace(true);
        endAlignHorizontally();
    }

    @Override
    public List<String> buildCommand(File tempDir) throws DocumentOperationException {
        // Starts from the base argument list built for jgi.BBDuk2; each block below only appends
        // to it.
        List<String> parameters = buildCommandLine("jgi.BBDuk2");
        
        if(trimAdapters.getValue()) {

            // Only the names "r", "l" and "n" map to arguments; any other name, including "rl",
            // reaches the default case and aborts the operation.
            switch(adapterTrimDirection.getValue().getName()) {
                case "r":
                    parameters.add("ktrimright=t");
                    break;
                case "l":
                    parameters.add("ktrimleft=t");
                    break;
                case "n":
                    parameters.add("ktrimn=t");
                    break;
                default:
                    throw new DocumentOperationException("Invalid option value adapterTrimDirection 'adapterTrimDirection.getValue().getName()' report to Geneious Support");
            }

            parameters.add("k=" + adapterKmerLength.getValue());
            parameters.add("hdist=" + maximumSubstitutions.getValue());
            parameters.add("edist=" + maximumEdits.getValue());

            if(shortTrim.getValue()) {
                parameters.add("mink="+shortTrimLength.getValue());
            }

            List<AnnotatedPluginDocument> selectedAdapterDocuments = adapterSelection.getValue().getDocuments();
            List<String> adapterDocumentFileNames = new ArrayList<String>();
            // Numbers the files for custom adapter lists. The first custom document is written as
            // adpaters1.fa and the second as adpaters2.fa, while bundled sets keep their own
            // names.
            int numToCreate = 1;
            for(AnnotatedPluginDocument adapterDoc : selectedAdapterDocuments) {
                PluginDocument d = adapterDoc.getDocument();
                File adapterFile;
                // Bundled sets are copied into tempDir with TargetExistsAction.Fail. If two
                // selected documents use the same file name, the copy fails and the IOException is
                // wrapped in a DocumentOperationException.
                if(d instanceof BundledAdapters) {
                    BundledAdapters a = (BundledAdapters)d;
                    try {
                        adapterFile = new File(tempDir, a.getFileName());
                        FileUtilities.copyFile(a.getFile(), adapterFile, FileUtilities.TargetExistsAction.Fail, ProgressListener.EMPTY);
                    } catch (IOException e) {
                        throw new DocumentOperationException(e);
                    }
                }
                else { //plugin document (custom list)
                    adapterFile = new File(tempDir, "adpaters"+numToCreate+".fa");
                    numToCreate++;
                    try {
                        // Custom sequence documents are exported into the new file in tempDir;
                        // export errors are wrapped as DocumentOperationException.
                        BBToolsRunner.exportSequences(adapterDoc, ProgressListener.EMPTY, adapterFile, false);
                    } catch (IOException e) {
                        throw new DocumentOperationException(e);
                    }
                }
                // Only the bare file name is recorded, so each entry in ref= names a file inside
                // tempDir rather than giving a full path.
                adapterDocumentFileNames.add(adapterFile.getName());
            }
            // For example, one bundled set plus one custom list gives ref=<bundled
            // name>,adpaters1.fa.
            parameters.add("ref=" + StringUtilities.join(",", adapterDocumentFileNames));
        }

        // Both arguments are sent only while quality trimming is on.
        if(qualityTrim.getValue()) {
            parameters.add("qtrim=" + qualityTrimEnds.getValue().getName());
            parameters.add("trimq=" + minimumQuality.getValue());
        }

        // minlength is always sent; when discarding is off, an explicit 0 is sent instead of
        // leaving the argument out.
        if(discardShortReads.getValue()) {
            parameters.add("minlength=" + minLength.getValue());
        }
        else {
            parameters.add("minlength=0");
        }

        if(trimPairedOverlap.getValue()) {
            parameters.add("trimbyoverlap=t");
            parameters.add("minoverlap=" + pairOverlap.getValue());
        }

        // All three entropy arguments are sent together, and only while trimLowEntropy is on.
        if(trimLowEntropy.getValue()) {
            parameters.add("entropy="+minimumEntropy.getValue());
            parameters.add("entropywindow="+entropyWindowSize.getValue());
            parameters.add("entropyk="+entropyKmerSize.getValue());
        }

        if(keepOrder.getValue()) {
            parameters.add("ordered=t");
        }

        return parameters;
    }

    /**
     * Each setter writes through to its option object, so later calls to buildCommand and
     * verifyOptionsAreValid see the new value.
     */
    public void setKeepOrder(boolean keepOrder) {
        this.keepOrder.setValue(keepOrder);
    }

    /**
     * BBDuk passes this to runOperation as the suffix for output names.
     */
    public String getOperationSuffix() {
        return " (trimmed)";
    }

    public void setQualityTrim(boolean qualityTrim) {
        this.qualityTrim.setValue(qualityTrim);
    }

    public void setMinimumQuality(int minimumQuality) {
        this.minimumQuality.setValue(minimumQuality);
    }

    public void setTrimLowEntropy(boolean trimLowEntropy) {
        this.trimLowEntropy.setValue(trimLowEntropy);
    }

    public void setTrimAdapters(boolean trimAdapters) {
        this.trimAdapters.setValue(trimAdapters);
    }

    public void setTrimPairedOverlap(boolean trimPairedOverlap) {
        this.trimPairedOverlap.setValue(trimPairedOverlap);
    }

    public void setDiscardShortReads(boolean discardShortReads) {
        this.discardShortReads.setValue(discardShortReads);
    }

    @Override
    public String verifyOptionsAreValid() {
        // Fails only when all five trimming checkboxes are off; keepOrder does not count.
        // Otherwise the superclass checks apply.
        if(!(Boolean)trimAdapters.getValue() && !(Boolean)qualityTrim.getValue() &&
        !(Boolean)trimPairedOverlap.getValue() && !(Boolean)trimLowEntropy.getValue() && !(Boolean)discardShortReads.getValue()) {
            return "You must select at least one type of trimming method.";
        }
        return super.verifyOptionsAreValid();
    }

    protected String getHeaderText() {
        // The header is "BBDuk", a blank line and then the help text loaded for bbduk.sh; the
        // constructor uses it for the custom options.
        return "BBDuk" + "\n\n" + loadHelpText(BBDUK_SCRIPT_NAME);
    }
}

package com.nordedex.plugins.featureFinder;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationGroup;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.options.SliderFieldIntegerOption;
import com.google.common.base.Splitter;

import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

class FeatureFinderOptions extends Options {
    /**
     * Default Don't Annotate list, joined one per line into the text field; an entry ending in '.'
     * must match a type exactly, others match as a prefix.
     */
    static final List<String> defaultDontAnnotateTypes = Arrays.asList("Coverage - High",
                    "Coverage - Low",
                    "CRISPR.",
                    SequenceAnnotationGroup.EDITING_HISTORY.getGroupName(),
                    "Expression Difference",
                    "Expression Level",
                    "Optimized Codon",
                    "overhang",
                    "Polymorphism",
                    "trimmed");
    /**
     * Blank lines and surrounding whitespace are dropped, so an empty text field yields an empty
     * list rather than one empty type.
     */
    private static final Splitter newlineSplitter = Splitter.on("\n").trimResults().omitEmptyStrings();

    public final static String MERGE_MATCHES_LABEL = "Merge matches with same type and region";

    private final SliderFieldIntegerOption similarityOption;
    private final Option<WritableDatabaseService, JComponent> sourceOption;
    private final BooleanOption includeSubfoldersOption;
    private final BooleanOption includeTruncatedOption;
    private final IntegerOption wordSizeOption;
    private final BooleanOption gatewayOption;
    private final BooleanOption mergeOption;
    private final SequenceDocument.Alphabet alphabet;
    private final WarningOption warningOption;

    private final Options.BooleanOption onlyAnnotateOption;
    private final Options.MultipleLineStringOption onlyAnnotateTypesOption;
    private final Options.MultipleLineStringOption dontAnnotateTypesOption;

    private final Options.BooleanOption nucleotideSearchOption;
    private final Options.BooleanOption proteinSearchOption;
    private final Options.IntegerOption translationWordSizeOption;

    private FeatureCollector nucleotideIndex;
    private FeatureCollector proteinIndex;

	public static final String SIMILARITY_DESCRIPTION = "Sets the minimum percentage of sites covered by an annotation that must be identical in order to transfer the annotation.<br>" +
                "Insertions and deletions count as mismatched sites. Ambiguous matches are counted as partial mismatches. For example, for<br>" +
                "nucleotides, N versus A is 0.75 of a mismatch. Similarity is calculated along the full length of the annotation. For example,<br>" +
                "if your sequence is only half the length of the annotation, it can have a maximum similarity of 50%";

    public static final String getWordSizeDescription(SequenceDocument.Alphabet alphabet) {
        return "Specifies the size of words (number of consecutive " +
                (alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? "bases" : "amino acids") + ") in each sequence to put into an index for quickly finding all other sequences containing the same word." +
                "<br>" +
                "A higher index sequence length is faster but uses more memory and is less sensitive. An annotation must have a sub-sequence of at least the index sequence length<br>" +
                "which matches perfectly with the target sequence in order to produce a result.";
    }

    FeatureFinderOptions(SequenceDocument.Alphabet alphabet) {
        super(FeatureFinderOptions.class, "FeatureFinderOptions_" + alphabet.name());
        this.alphabet = alphabet;
        // Nucleotide searches allow a lower bound of 25%, protein searches 1%; both default to
        // 100%.
        similarityOption = new SliderFieldIntegerOption("similarity", "Similarity:", alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? 25 : 1, 100, 100);
        similarityOption.setDescription("<html>" + SIMILARITY_DESCRIPTION + "</html>");
        addCustomOption(similarityOption);
        GeneiousService writableDatabaseService = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ?
                PluginUtilities.getGeneiousService("LocalDocuments/Sample Documents/PlasMapper Features") : null;
        sourceOption = addServiceOption("service", "Source:", writableDatabaseService instanceof WritableDatabaseService ? (WritableDatabaseService)writableDatabaseService : null);
        // The chosen source folder survives Restore Defaults.
        sourceOption.setRestoreDefaultApplies(false);
        sourceOption.setDescription("The folder which contains the annotations you wish to search for.  See the help for this operation (orange question mark) for more information.");
        warningOption = new WarningOption();
        addCustomOption(warningOption);

        if(alphabet == SequenceDocument.Alphabet.NUCLEOTIDE) {
            beginAlignHorizontally();
            String gapStr = "           ";
            nucleotideSearchOption = addBooleanOption("nucleotideSearch", "Nucleotide Search " + gapStr, true);
            nucleotideSearchOption.setAdvanced(true);
            nucleotideSearchOption.setDescription("Compare this sequence with nucleotide sequences in the selected folder");
            // Nucleotide index length defaults to 10, range 4 to 15; it is enabled only while
            // nucleotide search is on.
            wordSizeOption = addIntegerOption("wordSize", "Index Length:", 10, 4, 15);
            wordSizeOption.setAdvanced(true);
            nucleotideSearchOption.addDependent(wordSizeOption, true);
            endAlignHorizontally();
            beginAlignHorizontally();
            proteinSearchOption = addBooleanOption("proteinSearch", "Translation Search" + gapStr, true);
            proteinSearchOption.setAdvanced(true);
            proteinSearchOption.setDescription("Compare this sequence with protein sequences in the selected folder by translating in all six frames.");
            // Translation index length uses protein word sizes, default 4, range 2 to 6.
            translationWordSizeOption = addIntegerOption("translationWordSizeOption", "Index Length:", 4, 2, 6);
            translationWordSizeOption.setAdvanced(true);
            translationWordSizeOption.setDescription("<html>" + getWordSizeDescription(SequenceDocument.Alphabet.PROTEIN) + "</html>");
            proteinSearchOption.addDependent(translationWordSizeOption, true);
            endAlignHorizontally();
        } else {
            // Protein finders have no search toggles or translation word size; those fields stay
            // null and the is...Enabled methods treat that case explicitly.
            wordSizeOption = addIntegerOption("wordSize", "Index Sequence Length:", 4, 2, 6);
            wordSizeOption.setAdvanced(true);
            proteinSearchOption = null;
            nucleotideSearchOption = null;
            translationWordSizeOption = null;
        }
        wordSizeOption.setPreferredWidthForNumberOfDigits(3);
        if(translationWordSizeOption != null) {
            translationWordSizeOption.setPreferredWidthForNumberOfDigits(3);
        }
        wordSizeOption.setDescription("<html>"+getWordSizeDescription(alphabet)+"</html>");
        includeSubfoldersOption = addBooleanOption("searchSubfolders", "Include Subfolders", true);
        includeSubfoldersOption.setDescription("Search subfolders of the selected folder as well as the folder itself");
        includeSubfoldersOption.setAdvanced(true);

        includeTruncatedOption = addBooleanOption("includeTruncatedAnnotations", "Include Truncated Annotations", true);
        includeTruncatedOption.setDescription("Include annotations truncated at either end");
        includeTruncatedOption.setAdvanced(true);

        // Any change to what is collected invalidates both cached indexes so the next getIndex
        // rebuilds them; word size and type filters are not watched.
        SimpleListener indexListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                nucleotideIndex = null;
                proteinIndex = null;
            }
        };
        sourceOption.addChangeListener(indexListener);
        includeSubfoldersOption.addChangeListener(indexListener);
        includeTruncatedOption.addChangeListener(indexListener);
        if(alphabet == SequenceDocument.Alphabet.NUCLEOTIDE) {
            gatewayOption = addBooleanOption("gateway", "Search for Gateway sites", true);
            gatewayOption.setAdvanced(true);
            gatewayOption.setDescription("Seach for AttB, AttP, AttR and AttL sites");
            // Gateway site search is tied to nucleotide search being enabled.
            nucleotideSearchOption.addDependent(gatewayOption, true);
        } else {
            gatewayOption = null;
        }
        mergeOption = addBooleanOption("merge", MERGE_MATCHES_LABEL, true);
        mergeOption.setAdvanced(true);
        mergeOption.setDescription("Merge annotations that match the same intervals and have the same type");
        Options childOptions = new Options(FeatureFinderOptions.class);
        childOptions.beginAlignHorizontally(null, false);
        onlyAnnotateOption = childOptions.addBooleanOption("onlyAnnotate", "Only Annotate:", false);
        onlyAnnotateOption.setAdvanced(true);
        String endDescription = "<br>If the text ends with '.', it must match exactly. Otherwise any annotation type that begins with this text will match.</html>";
        onlyAnnotateOption.setDescription("<html>A list of annotation types (one per line) on the source sequences to consider for annotating. All other types will be ignored." + endDescription);
        onlyAnnotateTypesOption = childOptions.addMultipleLineStringOption("onlyAnnotateTypes", "", "Gene", 3, false);
        onlyAnnotateTypesOption.setAdvanced(true);
        onlyAnnotateTypesOption.setFillHorizontalSpace(true);
        onlyAnnotateTypesOption.setDescription(onlyAnnotateOption.getDescription());
        onlyAnnotateOption.addDependent(onlyAnnotateTypesOption, true);
        childOptions.endAlignHorizontally();

        childOptions.beginAlignHorizontally(null, false);
        Options.Option dontAnnotateLabel = childOptions.addLabel("      Don't Annotate: ");
        dontAnnotateLabel.setAdvanced(true);
        dontAnnotateLabel.setDescription("<html>A list of annotation types (one per line) on the source sequences to ignore." + endDescription);
        dontAnnotateTypesOption = childOptions.addMultipleLineStringOption("dontAnnotateTypes", "", StringUtilities.join("\n", defaultDontAnnotateTypes), defaultDontAnnotateTypes.size()+1, false);
        dontAnnotateTypesOption.setFillHorizontalSpace(true);
        dontAnnotateTypesOption.setAdvanced(true);
        dontAnnotateTypesOption.setDescription(dontAnnotateLabel.getDescription());
        childOptions.endAlignHorizontally();

        // Passing false makes Don't Annotate active only while Only Annotate is unchecked, so the
        // two filters are never in effect together.
        onlyAnnotateOption.addDependent(dontAnnotateLabel, false);
        onlyAnnotateOption.addDependent(dontAnnotateTypesOption, false);

        addChildOptions("types", "Types", "", childOptions);
    }

    /**
     * Pins the minimum size of the multi-line fields to their preferred size before the panel is
     * laid out.
     */
    @Override
    protected JPanel createAdvancedPanel() {
        ((JScrollPane)onlyAnnotateTypesOption.getComponent()).setMinimumSize(((JScrollPane)onlyAnnotateTypesOption.getComponent()).getPreferredSize());
        ((JScrollPane)dontAnnotateTypesOption.getComponent()).setMinimumSize(((JScrollPane)dontAnnotateTypesOption.getComponent()).getPreferredSize());

        return super.createAdvancedPanel();
    }

    private List<String> getDontAnnotateTypes() {
        return newlineSplitter.splitToList(dontAnnotateTypesOption.getValue());
    }

    /**
     * Null, not an empty list, means no restriction; an empty list would mean an empty allow-list.
     */
    private List<String> getOnlyAnnotateTypes() {
        if(onlyAnnotateOption.getValue()) {
            return newlineSplitter.splitToList(onlyAnnotateTypesOption.getValue());
        } else {
            return null;
        }
    }

    /**
     * Returns null when gateway search is off, on protein finders, or when the cloning plugin's
     * generator is unavailable; the last case also records a warning.
     */
    SequenceAnnotationGenerator getGatewayAnnotator() {
        if(gatewayOption != null && gatewayOption.getValue()) {
            SequenceAnnotationGenerator generator = PluginUtilities.getSequenceAnnotationGenerator("com.nordedex.plugins.cloning.gateway.annotator.AttAnnotationGenerator");
            if(generator == null) {
                warningOption.addWarning("Gateway recombination sites could not be annotated because the Cloning plugin not enabled.");
            }
            return generator;
        }
        return null;
    }


    int getSimilarityThreshold() {
        return similarityOption.getValue();
    }

    boolean shouldMergeMatches() {
        return mergeOption.getValue();
    }

    void setMergeMatches(boolean merge) {
        mergeOption.setValue(merge);
    }

    @Override
    protected JPanel createPanel() {
        JPanel panel = super.createPanel();
        sourceOption.setPreferredWidth(100);
        return panel;
    }

    int getWordSize() {
        return wordSizeOption.getValue();
    }

    /**
     * Only valid on the nucleotide finder; the field is null for protein finders.
     */
    int getTranslationWordSize() {
        return translationWordSizeOption.getValue();
    }

    /**
     * Synchronized so concurrent callers build each alphabet's index at most once; the cached
     * index is kept until a watched option changes.
     */
    synchronized FeatureCollector getIndex(SequenceDocument.Alphabet alphabet, ProgressListener progressListener) throws DocumentOperationException.Canceled {
        FeatureCollector index = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? nucleotideIndex : proteinIndex;
        if(index == null) {
            // Warnings are reset only when an index is rebuilt, so they describe the collection
            // that produced the current index.
            warningOption.clearWarnings();
            SequenceCollector collector = new SequenceCollector(
                alphabet,
                sourceOption.isEnabled() ? sourceOption.getValue() : null,
                includeSubfoldersOption.getValue(),
                includeTruncatedOption.getValue(),
                getOnlyAnnotateTypes(),
                getDontAnnotateTypes()
            );
            index = new FeatureCollector(warningOption, collector, progressListener);
            if(alphabet == SequenceDocument.Alphabet.NUCLEOTIDE) {
                nucleotideIndex = index;
            } else {
                proteinIndex = index;
            }
        }
        return index;
    }

    public void setSource(WritableDatabaseService service) {
        sourceOption.setValue(service);
    }

    public void setIncludeSubfolders(boolean include) {
        includeSubfoldersOption.setValue(include);
    }

    public void setSimilarity(int similarity) {
        similarityOption.setValue(similarity);
    }

    public void setWordSize(int wordSize) {
        wordSizeOption.setValue(wordSize);
    }

    void setOnlyAnnotateTypes(String onlyAnnotate) {
        // An empty string turns the Only Annotate filter off instead of enabling an empty
        // allow-list.
        onlyAnnotateOption.setValue(onlyAnnotate.length() > 0);
        onlyAnnotateTypesOption.setValue(onlyAnnotate);

    }

    void setDontAnnotateTypes(String dontAnnotate) {
        dontAnnotateTypesOption.setValue(dontAnnotate);
    }

    // Shows the dialog only when the warning link is not visible to the user
    void warnIfFeaturesIgnored() {
        // The dialog is skipped in tests, headless runs, when the warning link is already visible,
        // or when there is nothing to report.
        if(TestGeneious.isRunningTest()
                || Geneious.isHeadless()
                || !warningOption.hasComponentBeenCreated()
                || warningOption.getComponent().isShowing()
                || warningOption.getValue().isEmpty()) {
            return;
        }
        warningOption.showWarningDialog(true);

    }

    public SequenceDocument.Alphabet getAlphabet() {
        return alphabet;
    }

    public boolean isNucleotideSearchEnabled() {
        // Protein finders have no toggle, so nucleotide search is always on for them.
        return nucleotideSearchOption == null || nucleotideSearchOption.getValue();
    }

    public boolean isProteinSearchEnabled() {
        // Translation search exists only on nucleotide finders.
        return proteinSearchOption != null && proteinSearchOption.getValue();
    }

    @Override
    public String verifyOptionsAreValid() {
        if(isProteinSearchEnabled() || isNucleotideSearchEnabled()) {
            return null;
        }
        return "At least one of nucleotide or translation search must be selected";
    }
}

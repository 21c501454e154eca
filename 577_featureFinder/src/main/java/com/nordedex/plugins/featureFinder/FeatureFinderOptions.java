/*
 * Builds the settings form for the feature annotator in one of two variants, picked by the
 * sequence alphabet, and exposes the typed getters and setters the annotator reads. The
 * constructor lays out a main section (source folder, similarity slider, warnings, find mode) and
 * three child groups: source database, search parameters and types. Options that only apply to
 * nucleotides are left null in the protein variant. getReferenceIndex builds one index per
 * alphabet from the current source settings and caches it. Listeners on the source, subfolder and
 * truncated options drop both caches, so the next call rebuilds them. A listener on the types
 * group enables CDS adjustment only while CDS annotations can still be transferred.
 */
package com.nordedex.plugins.featureFinder;

import com.nordedex.geneious.common.privateapi.p;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationGroup;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument.Alphabet;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.options.SliderFieldIntegerOption;
import com.google.common.base.Splitter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * Options for FeatureFinder.
 */
@SuppressWarnings({"SameParameterValue"})
class FeatureFinderOptions extends Options {

    // Default text of the Don't Annotate box, joined one per line; its size plus one sets the
    // box's row count. Per the help text shown to users, an entry ending in '.' such as "CRISPR."
    // must match exactly, while other entries match as prefixes.
    static final List<String> defaultExcludedTypes = Arrays.asList("Coverage - High", "Coverage - Low", "CRISPR.",
            SequenceAnnotationGroup.EDITING_HISTORY.getGroupName(), "Expression Difference", "Expression Level", "Optimized Codon",
            "overhang", "Polymorphism", "trimmed");
    // Serves both as the default of mergeOverlapOption and as the figure quoted in
    // BEST_MATCH_HELP, so the help text and the control agree.
    private static final int DEFAULT_MERGE_OVERLAP_PERCENT = 75;

    // isBestMatchSelected tests the radio value with equals against this instance, so the radio
    // must be built from these same two objects.
    public static OptionValue BEST_MATCH = new OptionValue("bestMatch", "Best match", "When annotations of the same type overlap, only annotate the best one");
    public static OptionValue ALL_MATCHING = new OptionValue("allMatching", "All matching annotations", "When annotations of the same type overlap, annotate them all");
    // Turns a multi-line box into a list: "Gene\n  CDS \n\n" gives [Gene, CDS], and an empty box
    // gives an empty list.
    private static final Splitter LINE_SPLITTER = Splitter.on("\n").trimResults().omitEmptyStrings();
    private final SliderFieldIntegerOption similarityOption;
    private final Option<WritableDatabaseService, JComponent> sourceOption;
    // The non-final fields are assigned inside lambdas passed to addIndentedOption, and a lambda
    // cannot assign a final field; they are set once the constructor returns.
    private BooleanOption searchSubfoldersOption;
    private BooleanOption includeTruncatedOption;
    private IntegerOption wordSizeOption;
    private BooleanOption gatewayOption;
    private final Alphabet alphabet;
    private final WarningOption warningOption;
    private final BooleanOption onlyAnnotateOption;
    private final MultipleLineStringOption onlyAnnotateTypesOption;
    private final MultipleLineStringOption dontAnnotateTypesOption;
    // Null in the protein variant. isNucleotideSearchEnabled treats null as on, while
    // isProteinSearchEnabled treats null as off.
    private BooleanOption nucleotideSearchOption;
    private BooleanOption proteinSearchOption;
    private IntegerOption translationWordSizeOption;
    private BooleanOption unannotatedSourceOption;
    private BooleanOption validateCDSOption;
    private IntegerOption maxAdjustmentOption;
    private IntegerOption mergeOverlapOption;
    private final RadioOption<OptionValue> whatToFindOption;

    // Cached per-alphabet indexes, where null means the index must be rebuilt. getReferenceIndex
    // is synchronized while reading and filling them, and clearIndexListener resets both.
    private FeatureFinderOptionsResult nucleotideIndex;
    private FeatureFinderOptionsResult proteinIndex;

    public final static String SIMILARITY_DESCRIPTION = "Sets the minimum percentage of sites covered by an annotation " +
            "that must be identical in order to transfer the annotation.<br><br>Insertions and deletions count as mismatched sites. " +
            "Ambiguous matches are counted as partial mismatches. For example, for nucleotides, N versus A is 0.75 of a mismatch. " +
            "Similarity is calculated along the full length of the annotation. For example, if your sequence is only half the length " +
            "of the annotation, it can have a maximum similarity of 50%";

    public final static String SOURCE_DESCRIPTION = "Select any folder in your local or shared database to use as the reference database. " +
            "By default, both protein and nucleotide sequences will be used as reference annotations, including those in subfolders. " +
            " When annotating a nucleotide sequence against protein sequences in your database, the nucleotide will be translated and searched in all six frames. " +
            "You can adjust what is included as source in the <b>Advanced options.</b><br><br>" +
            "The default annotation folder is <b>Reference Features</b>, which contains the read-only <b>Geneious Plasmid Features</b> database " +
            "of standard features. To add additional features, create an additional subfolder and add your own annotated sequences to it, " +
            "or select an alternative folder to use as source. The <b>Reference Features</b> folder can be hidden via <b>Tools -> Preferences -> Appearance and Behaviour</b>.";

    public final static String VALIDATE_CDS_DESCRIPTION= "When this option is checked, if a CDS annotation is not a valid ORF it will be adjusted to match the nearest " +
            "ORF, if there is one within the specified search distance." +
            "<br><br>For this adjustment, a valid ORF is defined as one that begins with a start codon and ends with " +
            "a stop codon, using the start and stop codons defined in the Genetic Code specified for the " +
            "destination sequence (or if none is selected, using the Genetic code specified on the " +
            "annotation, or the source sequence)." +
            "<br><br>Genetic codes for sequences should be set in the <b>Translation</b> options. These can be found in the <b>Display</b> " +
            "tab of the Sequence View controls - second tab from top with the monitor icon.";

    // Static fields initialize in text order, so BEST_MATCH must be declared above this line or
    // getLabel would be called on null.
    public final static String BEST_MATCH_HELP = "Select <b>" + FeatureFinderOptions.BEST_MATCH.getLabel() + "</b> to annotate only a single " +
            "annotation of each type at each location." +
            "<br><br>The best match is considered as the annotation with the highest similarity at a " +
            "position, using the overlap length specified in the Advanced options " +
            "(by default " + DEFAULT_MERGE_OVERLAP_PERCENT + "% overlap by length)." +
            "<br><br>This option does not affect Primer annotations - all Primer annotations that " +
            "match your sequence will be annotated when annotating <b>" + FeatureFinderOptions.BEST_MATCH.getLabel()
            + "</b>, irrespective of any overlap.";

    public static String OVERLAP_HELP = "If multiple annotations in the source database of the same type overlap with each other in the same region on the target sequence, then only the closest match of these is annotated. " +
            "All primer annotations covering the same region are always annotated. " +
            "The overlap length for annotations to be considered the same region can be adjusted in the <b>Advanced</b> options.";

    public static String wordSizeDescription(Alphabet alphabet) {
        // The nucleotide variant mentions amino acids as well because it also runs a translated
        // search with its own word size.
        return "Specifies the size of words (number of consecutive "+ (alphabet == Alphabet.NUCLEOTIDE ? "nucleotides or amino acids" : "amino acids") + ") in each sequence to " +
                "put into an index for quickly finding all other sequences containing the same word." +
                "<br><br>An annotation must have a sub-sequence of at least the index sequence length which " +
                "matches perfectly with the target sequence in order to produce a result." +
                "<br><br>A higher index sequence length is faster but uses more memory and is less sensitive.";
    }

    private static String wrapHtml(String s) {
        // A fixed 600-pixel paragraph makes long tooltip and description text wrap instead of
        // producing one very wide line.
        return "<html><p width=600>" + s + "</p></html>";
    }

    FeatureFinderOptions(Alphabet alphabet) {
        // The name passed up ends in the alphabet, e.g. FeatureFinderOptions_NUCLEOTIDE, which
        // keeps the two variants apart.
        super(FeatureFinderOptions.class, "FeatureFinderOptions_" + alphabet.name());
        this.alphabet = alphabet;
        setLeftAlignLabels(true);

        // This service is only the default folder, and only if it exists and is shown in the
        // service tree; otherwise the default is null.
        final WritableDatabaseService geneiousService = (WritableDatabaseService) PluginUtilities.getGeneiousService(p.a());
        sourceOption = addServiceOption("source", "Source:",
                (geneiousService != null && geneiousService.showInServiceTree()) ? geneiousService : null, null,
                true, false, false, "Select Feature Folder", Collections.emptyList());
        // Restoring defaults leaves the chosen source folder in place.
        sourceOption.setRestoreDefaultApplies(false);
        sourceOption.setDescription(wrapHtml(SOURCE_DESCRIPTION));
        sourceOption.setFillHorizontalSpace(true);

        // The minimum is 25 for nucleotides and 1 for proteins; the maximum and the default are
        // both 100.
        similarityOption = new SliderFieldIntegerOption(
                "similarity", "Similarity:", alphabet == Alphabet.NUCLEOTIDE ? 25 : 1, 100, 100);
        similarityOption.setDescription(wrapHtml(SIMILARITY_DESCRIPTION));
        addCustomOption(similarityOption);

        warningOption = new WarningOption();
        addCustomOption(warningOption);

        whatToFindOption = addRadioOption("whatToFind", "Find:",
                Arrays.asList(BEST_MATCH, ALL_MATCHING), BEST_MATCH, Alignment.VERTICAL_ALIGN);
        String bestMatchHelp = "<html>" + FeatureFinderOptions.BEST_MATCH_HELP + "</html>";
        Option bestMatchHelpOption = addHelpButtonOption(FeatureFinderOptions.BEST_MATCH.getLabel(), bestMatchHelp);
        Option fillerOption = addLabel("");
        fillerOption.setFillHorizontalSpace(true);
        // The filler and the help button sit beside the Best match radio item, to its right, so
        // the help applies to that choice.
        whatToFindOption.addLayoutDependent(BEST_MATCH, fillerOption);
        whatToFindOption.addLayoutDependent(BEST_MATCH, bestMatchHelpOption);
        whatToFindOption.setDependentPosition(RadioOption.DependentPosition.RIGHT);

        Options sourceDatabaseOptions = new Options(this.getClass());
        addIndentedOption(sourceDatabaseOptions, false, () -> {
            sourceDatabaseOptions.addLabel("Include from source folder:").setAdvanced(true);
        });
        addChildOptions("sourceDatabase", "Source database", "", sourceDatabaseOptions, true);

        Options searchParametersOptions = new Options(this.getClass());
        addChildOptions("searchParameters", "Search parameters", "", searchParametersOptions, true);



        // The nucleotide variant can search nucleotide references directly and protein references
        // by six-frame translation, and both are on by default.
        if (alphabet == Alphabet.NUCLEOTIDE) {
            addIndentedOption(sourceDatabaseOptions, true, () -> {
                nucleotideSearchOption = sourceDatabaseOptions.addBooleanOption("nucleotideSearch", "Nucleotide sequences", true);

                nucleotideSearchOption.setAdvanced(true);
                nucleotideSearchOption.setDescription("Compare this sequence with nucleotide sequences in the selected folder");
            });

            addIndentedOption(sourceDatabaseOptions, true, () -> {
                proteinSearchOption = sourceDatabaseOptions.addBooleanOption("proteinSearch",
                        "Protein sequences (query translated and compared in all six frames)", true);
                proteinSearchOption.setAdvanced(true);
                proteinSearchOption.setDescription("Compare this sequence with protein sequences in the selected folder by translating in all six frames.");
            });
        } else {
            // Explicit nulls let the query methods below tell the protein variant apart.
            proteinSearchOption = null;
            nucleotideSearchOption = null;
        }

        addIndentedOption(sourceDatabaseOptions, true, () -> {
            searchSubfoldersOption = sourceDatabaseOptions.addBooleanOption("searchSubfolders", "Sequences in subfolders", true);
            searchSubfoldersOption.setDescription("Search subfolders of the selected folder as well as the folder itself");
            searchSubfoldersOption.setAdvanced(true);
        });

        addIndentedOption(sourceDatabaseOptions, true, () -> {
            includeTruncatedOption = sourceDatabaseOptions.addBooleanOption("includeTruncatedAnnotations", "Truncated annotations", true);
            includeTruncatedOption.setDescription("Include annotations truncated at either end");
            includeTruncatedOption.setAdvanced(true);
        });

        addIndentedOption(sourceDatabaseOptions, true, () -> {
            unannotatedSourceOption = sourceDatabaseOptions.addBooleanOption("createMiscFeatureFromUnannotatedSource",
                    "Unannotated sequences (transferred as Misc Feature type annotations)", false);
            unannotatedSourceOption.setDescription("<html><p width=600>For any sequence in the source folder which " +
                    "contains no annotations, treat that sequence as though it has an annotation of type 'Misc Feature' which " +
                    "covers the full length of the sequence and is named the same as the sequence name. " +
                    "If this option is off, unannotated sequences in the source folder will be ignored.</p></html>");
            unannotatedSourceOption.setAdvanced(true);
        });

        SimpleListener clearIndexListener = () -> {
            // Clear the cached indexes if the user changes the source, the subfolders or the truncated annotations option
            nucleotideIndex = null;
            proteinIndex = null;
        };
        // addIndentedOption runs its lambda at once, so the subfolder and truncated fields are
        // already set when these listeners are attached.
        sourceOption.addChangeListener(clearIndexListener);
        searchSubfoldersOption.addChangeListener(clearIndexListener);
        includeTruncatedOption.addChangeListener(clearIndexListener);

        if (alphabet == Alphabet.NUCLEOTIDE) {
            addIndentedOption(searchParametersOptions, false, () -> {
                gatewayOption = searchParametersOptions.addBooleanOption("gateway", "Search for Gateway sites", true);
                gatewayOption.setAdvanced(true);
                gatewayOption.setDescription("Search for AttB, AttP, AttR and AttL sites");
            });
        }
        else {
            gatewayOption = null;
        }

        addIndentedOption(searchParametersOptions, false, () -> {
            // The checkbox defaults to on only in the nucleotide variant.
            validateCDSOption = searchParametersOptions.addBooleanOption("validateCDS", "Adjust CDS boundaries up to",
                    alphabet == Alphabet.NUCLEOTIDE);
            validateCDSOption.setDescription(wrapHtml(VALIDATE_CDS_DESCRIPTION));
            validateCDSOption.setAdvanced(true);
            // Default 50 bp with no practical upper bound; the value is only enabled while the CDS
            // checkbox is checked.
            maxAdjustmentOption = searchParametersOptions.addIntegerOption("maxAdjustmentForORFs", "", 50, 0, Integer.MAX_VALUE);
            maxAdjustmentOption.setAdvanced(true);
            maxAdjustmentOption.setPreferredWidthForNumberOfDigits(5);
            maxAdjustmentOption.setDescription(wrapHtml(VALIDATE_CDS_DESCRIPTION));
            maxAdjustmentOption.setHelp(VALIDATE_CDS_DESCRIPTION);
            maxAdjustmentOption.setUnits(" bp to match nearest ORF ");
            // noinspection MagicNumber
            maxAdjustmentOption.setIncrement(10);
            validateCDSOption.addDependent(maxAdjustmentOption, true);
        });

        addIndentedOption(searchParametersOptions, false, () -> {
            Option bestMatchCriteria = searchParametersOptions.addLabel("Best Match Criteria: ");
            bestMatchCriteria.setAdvanced(true);
            bestMatchCriteria.setHelp(bestMatchHelp);
        });

        addIndentedOption(searchParametersOptions, true, () -> {
            mergeOverlapOption = searchParametersOptions.addIntegerOption("mergeIntervalsOverlapPercent", "Exclude annotations of same type that overlap with best match by \u2265",
                    DEFAULT_MERGE_OVERLAP_PERCENT,
                    1, 100);
            mergeOverlapOption.setPreferredWidthForNumberOfDigits(5);
            mergeOverlapOption.setIncrement(2);
            mergeOverlapOption.setUnits("%");
            mergeOverlapOption.setAdvanced(true);
            // The overlap percentage only applies, and is only enabled, while Best match is the
            // selected mode.
            whatToFindOption.addDependent(mergeOverlapOption, FeatureFinderOptions.BEST_MATCH);
        });


        String wordSizeHelp = "<html>" + wordSizeDescription(alphabet) + "</html>";
        if (alphabet == Alphabet.NUCLEOTIDE) {
            addIndentedOption(searchParametersOptions, false, () -> {
            Option sequenceLength = searchParametersOptions.addLabel("Index Length: ");
            sequenceLength.setAdvanced(true);
                sequenceLength.setHelp(wordSizeHelp);
            });

            addIndentedOption(searchParametersOptions, true, () -> {
                // Nucleotide index words default to 10 in the range 4–15. Translated and protein
                // words default to 4 in the range 2–6.
                wordSizeOption = searchParametersOptions.addIntegerOption("nucleotideWordSize", "Nucleotide Search: ", 10, 4, 15);
            });

            addIndentedOption(searchParametersOptions, true, () -> {
                translationWordSizeOption = searchParametersOptions.addIntegerOption("translationWordSizeOption", "Translation Search:", 4, 2, 6);
                translationWordSizeOption.setAdvanced(true);
                translationWordSizeOption.setPreferredWidthForNumberOfDigits(3);
            });

        } else {
            addIndentedOption(searchParametersOptions, false, () -> {
                wordSizeOption = searchParametersOptions.addIntegerOption("proteinWordSize", "Index Length:", 4, 2, 6);
                wordSizeOption.setHelp(wordSizeHelp);
            });
            translationWordSizeOption = null;
        }

        // Both branches assign wordSizeOption, so it is non-null here for either alphabet.
        wordSizeOption.setAdvanced(true);
        wordSizeOption.setPreferredWidthForNumberOfDigits(3);

        // The protein variant still builds the CDS controls, so getters never meet null, but it
        // hides them; the checkbox is already off by default.
        if (alphabet == Alphabet.PROTEIN) {
            validateCDSOption.setHidden(true);
            maxAdjustmentOption.setHidden(true);
        }

        // Max adjustment is editable only when the CDS checkbox is both enabled and checked. The
        // types listener calls this directly after changing the enabled state.
        SimpleListener validationListener = () -> maxAdjustmentOption.setEnabled(validateCDSOption.isEnabled() && validateCDSOption.getValue());
        validateCDSOption.addChangeListener(validationListener);


        Options annotationsOptions = new Options(FeatureFinderOptions.class);
        annotationsOptions.beginAlignHorizontally(null, false);
        onlyAnnotateOption = annotationsOptions.addBooleanOption("onlyAnnotate", "Only Annotate:", false);
        onlyAnnotateOption.setAdvanced(true);
        String helpSuffix = "<br>If the text ends with '.', it must match exactly. Otherwise any annotation type that begins with this text will match.</html>";
        onlyAnnotateOption.setDescription("<html>A list of annotation types (one per line) on the source sequences to consider for annotating. All other types will be ignored." + helpSuffix);
        // Default restriction list is "Gene" in a three-row box, used only while Only Annotate is
        // checked.
        onlyAnnotateTypesOption = annotationsOptions.addMultipleLineStringOption("onlyAnnotateTypes", "", "Gene", 3, false);
        onlyAnnotateTypesOption.setAdvanced(true);
        onlyAnnotateTypesOption.setFillHorizontalSpace(true);
        onlyAnnotateTypesOption.setDescription(onlyAnnotateOption.getDescription());
        onlyAnnotateOption.addDependent(onlyAnnotateTypesOption, true);
        annotationsOptions.endAlignHorizontally();

        annotationsOptions.beginAlignHorizontally(null, false); //new line
        Option dontAnnotateTypesOptionLabel = annotationsOptions.addLabel("      Don't Annotate: ");
        dontAnnotateTypesOptionLabel.setAdvanced(true);
        dontAnnotateTypesOptionLabel.setDescription("<html>A list of annotation types (one per line) on the source sequences to ignore." + helpSuffix);
        dontAnnotateTypesOption = annotationsOptions.addMultipleLineStringOption("dontAnnotateTypes", "", StringUtilities.join("\n", defaultExcludedTypes), defaultExcludedTypes.size() + 1, false);
        dontAnnotateTypesOption.setFillHorizontalSpace(true);
        dontAnnotateTypesOption.setAdvanced(true);
        dontAnnotateTypesOption.setDescription(dontAnnotateTypesOptionLabel.getDescription());
        annotationsOptions.endAlignHorizontally();

        // The false flag makes the Don't Annotate controls active only while Only Annotate is
        // unchecked, so only one of the two lists applies at a time.
        onlyAnnotateOption.addDependent(dontAnnotateTypesOptionLabel, false);
        onlyAnnotateOption.addDependent(dontAnnotateTypesOption, false);

        addChildOptions("types", "Types", "", annotationsOptions, true);

        // With Only Annotate on, CDS adjustment is enabled only if one line is exactly "CDS".
        // Otherwise it is enabled unless the exclusion list has an exact "CDS" line, so the
        // default list leaves it enabled. This exact matching differs from the prefix rule in the
        // help text.
        annotationsOptions.addChangeListener(() -> {
            if(alphabet == Alphabet.PROTEIN) {
                return;
            }
            List<String> onlyTypes = getOnlyAnnotateTypeList();
            if (onlyTypes != null) {
                validateCDSOption.setEnabled(onlyTypes.contains("CDS"));
            } else {
                validateCDSOption.setEnabled(!getDontAnnotateTypeList().contains("CDS"));
            }
            validationListener.objectChanged();
        });

        setHorizontallyCompact(true);
    }

    // Lays out one horizontal row in the given Options: an optional indent label, whatever the
    // runnable adds, then a filler that takes the spare width so the row stays left-aligned. The
    // runnable runs at once.
    private void addIndentedOption(Options sourceDatabaseOptions, boolean indent, Runnable addOptions) {
        sourceDatabaseOptions.beginAlignHorizontally();
        if(indent) {
            Option spaceOption = sourceDatabaseOptions.addLabel("      ");
            spaceOption.setAdvanced(true);
        }
        addOptions.run();
        Option seperatorOption = sourceDatabaseOptions.addLabel("");
        seperatorOption.setAdvanced(true);
        seperatorOption.setFillHorizontalSpace(true);
        sourceDatabaseOptions.endAlignHorizontally();
    }

    @Override
    protected JPanel createAdvancedPanel() {
        // The casts assume each multi-line box renders as a scroll pane. Pinning its minimum to
        // its preferred size keeps the box from collapsing when space is tight.
        JScrollPane component = (JScrollPane)onlyAnnotateTypesOption.getComponent();
        component.setMinimumSize(component.getPreferredSize());
        JScrollPane component2 = (JScrollPane)dontAnnotateTypesOption.getComponent();
        component2.setMinimumSize(component2.getPreferredSize());
        return super.createAdvancedPanel();
    }

    private List<String> getDontAnnotateTypeList() {
        return LINE_SPLITTER.splitToList(dontAnnotateTypesOption.getValue());
    }

    // Null, not an empty list, means there is no restriction; the types listener and
    // SearchSettings both tell the two apart.
    private List<String> getOnlyAnnotateTypeList() {
        if(onlyAnnotateOption.getValue()) {
            return LINE_SPLITTER.splitToList(onlyAnnotateTypesOption.getValue());
        }
        return null;
    }

    // Returns null when gateway search is off or absent (protein variant). It also returns null
    // when the generator cannot be found by class name, and then adds a warning to the shared
    // warning option.
    SequenceAnnotationGenerator gatewayAnnotationGenerator() {
        if(gatewayOption != null && gatewayOption.getValue()) {
            SequenceAnnotationGenerator generator = PluginUtilities.getSequenceAnnotationGenerator("com.nordedex.plugins.cloning.gateway.annotator.AttAnnotationGenerator");
            if(generator == null) {
                warningOption.addWarning("Gateway recombination sites could not be annotated because the Cloning plugin not enabled.");
            }
            return generator;
        }
        return null;
    }

    int getSimilarity() {
        return similarityOption.getValue();
    }

    boolean isBestMatchSelected() {
        return whatToFindOption.getValue().equals(BEST_MATCH);
    }

    public double getMergeOverlapFraction() {
        // For example, 75 gives 0.75; in all-matching mode the result is 1.0.
        return isBestMatchSelected() ? mergeOverlapOption.getValue() / 100.0 : 1.0;  // return 1.0 if multiple matches should be returned
    }

    void setBestMatch(boolean bestMatch) {
        whatToFindOption.setValue(bestMatch ? BEST_MATCH : ALL_MATCHING);
    }

    /**
     * Selects best match mode and sets the percentage by which annotations of the same type must overlap
     * the best match in order to be excluded.
     *
     * @param percent should be a whole number in the range 1-100 inclusive
     */
    public void setMergeOverlapPercent(int percent) {
        // The overlap percentage only applies in best match mode, so setting it also switches that
        // mode on.
        setBestMatch(true);
        mergeOverlapOption.setValue(percent);
    }

    @Override
    protected JPanel createPanel() {
        JPanel panel = super.createPanel();
        // Set after super builds the panel, so it applies to the component that now exists.
        sourceOption.setPreferredWidth(100);
        return panel;
    }

    int getWordSize() {
        return wordSizeOption.getValue();
    }

    int getTranslationWordSize() {
        return translationWordSizeOption.getValue();
    }

    // Synchronized so concurrent callers build at most one index per alphabet. The parameter, not
    // the field, chooses which cache to use. Warnings are cleared before a rebuild so only the new
    // build's warnings remain. The source is passed as null while its control is disabled.
    synchronized FeatureFinderOptionsResult getReferenceIndex(Alphabet alphabet, ProgressListener progress) throws DocumentOperationException.Canceled {
        FeatureFinderOptionsResult index = alphabet == Alphabet.NUCLEOTIDE ? nucleotideIndex : proteinIndex;
        if(index == null) {
            warningOption.clearWarnings();
            final SearchSettings searchSettings = new SearchSettings(alphabet,
                    sourceOption.isEnabled() ? sourceOption.getValue() : null,
                    searchSubfoldersOption.getValue(),
                    includeTruncatedOption.getValue(),
                    getOnlyAnnotateTypeList(), getDontAnnotateTypeList(),
                    unannotatedSourceOption.getValue());
            index  = new FeatureFinderOptionsResult(warningOption, searchSettings, progress);
            if(alphabet == Alphabet.NUCLEOTIDE) {
                nucleotideIndex = index;
            } else {
                proteinIndex = index;
            }
        }
        return index;
    }


    public void setSource(WritableDatabaseService source) {
        sourceOption.setValue(source);
    }

    public void setSearchSubfolders(boolean searchSubfolders) {
        searchSubfoldersOption.setValue(searchSubfolders);
    }

    public void setSimilarity(int similarity) {
        this.similarityOption.setValue(similarity);
    }

    public void setWordSize(int wordSize) {
        this.wordSizeOption.setValue(wordSize);
    }

    void setOnlyAnnotateTypes(String s) {
        // An empty string turns Only Annotate off; any other text turns it on with that list.
        this.onlyAnnotateOption.setValue(s.length() > 0);
        this.onlyAnnotateTypesOption.setValue(s);
    }

    void setDontAnnotateTypes(String s) {
        this.dontAnnotateTypesOption.setValue(s);
    }

    /**
     * Returns whether CDS boundaries not matching ORFs should be adjusted.
     *
     * @return whether or not to validate CDS boundaries.
     */
    public boolean isValidateCDS() {
        // The enabled check lets the types listener switch adjustment off without clearing the
        // user's checkbox.
        return validateCDSOption.isEnabled() && validateCDSOption.getValue();
    }

    public void setValidateCDS(boolean yes) {
        // Only true forces the checkbox enabled, since a value that can't apply when disabled is
        // useless; false just unchecks it.
        if(yes) {
            validateCDSOption.setEnabled(true);
        }
        validateCDSOption.setValue(yes);
    }

    public int getMaxAdjustment() {
        return maxAdjustmentOption.getValue();
    }

    public void setMaxAdjustment(int adjust) {
        maxAdjustmentOption.setValue(adjust);
    }

    void showWarningIfNeeded() {
        // Pops up warnings only in an interactive, non-test session, when the warning control
        // exists but isn't on screen and has text to show.
        if(!TestGeneious.isRunningTest() && !Geneious.isHeadless() && warningOption.hasComponentBeenCreated() && !warningOption.getComponent().isShowing() && !warningOption.getValue().isEmpty()) {
            warningOption.showWarnings(true);
        }
    }

    public Alphabet getAlphabet() {
        return alphabet;
    }

    public boolean isNucleotideSearchEnabled() {
        return nucleotideSearchOption == null || nucleotideSearchOption.getValue();
    }

    public boolean isProteinSearchEnabled() {
        return proteinSearchOption != null && proteinSearchOption.getValue();
    }

    public boolean isIncludeTruncated() {
        return includeTruncatedOption.getValue();
    }

    public void setIncludeTruncated(boolean includeTruncated) {
        includeTruncatedOption.setValue(includeTruncated);
    }

    @Override
    public String verifyOptionsAreValid() {
        // The protein variant always passes, since the null nucleotide option counts as on. The
        // nucleotide variant fails only if both searches are unchecked. A null return means the
        // options are valid.
        if(!isProteinSearchEnabled() && !isNucleotideSearchEnabled()) {
            return "At least one of nucleotide or translation search must be selected";
        }
        return null;
    }

    public void recordSettings() {
        // Keys take the form "FeatureFinder_" + alphabet + ":" + setting name, and each value is
        // converted to a string. Max adjustment is recorded only while CDS adjustment is active,
        // and the overlap fraction only in best match mode. The document count respects the
        // subfolder setting.
        String prefix = "FeatureFinder_" + alphabet + ":";
        com.nordedex.geneious.common.b.a.e.a(prefix + "similarity", getSimilarity() + "");
        if(isValidateCDS()) {
            com.nordedex.geneious.common.b.a.e.a(prefix + "maxAdjustmentForORFBoundaries", getMaxAdjustment() + "");
        }
        if(isBestMatchSelected()) {
            com.nordedex.geneious.common.b.a.e.a(prefix + "mergeIntervalOverlapFraction", getMergeOverlapFraction() + "");
        }
        com.nordedex.geneious.common.b.a.e.a(prefix + "sourceDocumentCount", sourceOption.getValue().getDocumentCount(searchSubfoldersOption.getValue()) + "");
    }
}

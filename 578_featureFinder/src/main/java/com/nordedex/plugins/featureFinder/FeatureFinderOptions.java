/*
 * Holds the settings for a feature-finding run and turns them into a cached Searcher. The
 * constructor lays out the similarity slider, source folder, warning area, index word size,
 * subfolder and truncation switches, a nucleotide-only recombination-site switch and a child group
 * of include and exclude type lists, with ranges and defaults chosen by alphabet. getSearcher
 * builds a Searcher from the current source, subfolder, truncation and type-list settings and
 * returns the same instance until a listener on the source, subfolder or truncation option clears
 * it. The warning option is cleared before each rebuild and handed to the new Searcher;
 * gatewayGenerator also writes to it.
 */
package com.nordedex.plugins.featureFinder;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationGroup;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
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
     * Default exclusion entries; joined with newlines they fill the "Don't Annotate" box, and
     * their count plus one sets its row count.
     */
    static final List<String> DEFAULT_DONT_ANNOTATE_TYPES = Arrays.asList(
            "Coverage - High", "Coverage - Low", "CRISPR.",
            SequenceAnnotationGroup.EDITING_HISTORY.getGroupName(),
            "Expression Difference", "Expression Level", "Optimized Codon",
            "overhang", "Polymorphism", "trimmed");
    /**
     * Each line is trimmed and blank lines are dropped, so "Gene\n\n  CDS " yields ["Gene",
     * "CDS"].
     */
    private static final Splitter NEWLINE_SPLITTER = Splitter.on("\n").trimResults().omitEmptyStrings();


    private final SliderFieldIntegerOption similaritySlider;
    private final Option<WritableDatabaseService, JComponent> sourceOption;
    private final BooleanOption searchSubfolders;
    private final BooleanOption includeTruncated;
    private final IntegerOption wordSizeOption;
    private final BooleanOption gatewayOption;
    private final SequenceDocument.Alphabet alphabet;
    private final WarningOption warningOption;
    private final BooleanOption onlyAnnotateOption;
    private final MultipleLineStringOption onlyAnnotateTypes;
    private final MultipleLineStringOption dontAnnotateTypes;

    /**
     * Built lazily by getSearcher and reset to null by the listener on the source, subfolder and
     * truncation options; changes to the other options leave it in place.
     */
    private Searcher cachedSearcher;

    public static final String SIMILARITY_DESCRIPTION =
            "Sets the minimum percentage of sites covered by an annotation that must be identical in order to transfer the annotation.<br>" +
            "Insertions and deletions count as mismatched sites. Ambiguous matches are counted as partial mismatches. For example, for<br>" +
            "nucleotides, N versus A is 0.75 of a mismatch. Similarity is calculated along the full length of the annotation. For example,<br>" +
            "if your sequence is only half the length of the annotation, it can have a maximum similarity of 50%";

    public static final String WORD_SIZE_DESCRIPTION =
            "Specifies the size of words (number of consecutive bases) in each sequence to put into an index for quickly finding all other sequences containing the same word.<br>" +
            "A higher index sequence length is faster but uses more memory and is less sensitive. An annotation must have a sub-sequence of at least the index sequence length<br>" +
            "which matches perfectly with the target sequence in order to produce a result.";

    FeatureFinderOptions(SequenceDocument.Alphabet alphabet) {
        // The name passed to super carries the alphabet, giving the nucleotide and protein options
        // separate identities.
        super(FeatureFinderOptions.class, "FeatureFinderOptions_" + alphabet.name());
        this.alphabet = alphabet;
        // Minimum similarity is 25 for nucleotides and 1 for proteins; both have a maximum and
        // default of 100.
        similaritySlider = new SliderFieldIntegerOption("similarity", "Similarity:", alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? 25 : 1, 100, 100);
        similaritySlider.setDescription("<html>" + SIMILARITY_DESCRIPTION + "</html>");
        addCustomOption(similaritySlider);

        // Only nucleotides get a default source, and the instanceof test leaves the default null
        // when the lookup fails or returns a service that isn't writable.
        GeneiousService db = null;
        if (alphabet == SequenceDocument.Alphabet.NUCLEOTIDE) {
            db = PluginUtilities.getGeneiousService("LocalDocuments/Sample Documents/PlasMapper Features");
        }
        sourceOption = addServiceOption("service", "Source:", db instanceof WritableDatabaseService ? (WritableDatabaseService) db : null);
        sourceOption.setDescription("The folder which contains the annotations you wish to search for.  See the help for this operation (orange question mark) for more information.");

        warningOption = new WarningOption();
        addCustomOption(warningOption);

        // Nucleotide words default to 10 within 4 to 15; protein words default to 4 within 2 to 6.
        if(alphabet == SequenceDocument.Alphabet.NUCLEOTIDE) {
            wordSizeOption = addIntegerOption("wordSize", "Index Sequence Length:", 10, 4, 15);
        }
        else {
            wordSizeOption = addIntegerOption("wordSize", "Index Sequence Length:", 4, 2, 6);
        }
        wordSizeOption.setAdvanced(true);
        wordSizeOption.setDescription("<html>" + WORD_SIZE_DESCRIPTION + "</html>");

        searchSubfolders = addBooleanOption("searchSubfolders", "Include Subfolders", true);
        searchSubfolders.setDescription("Search subfolders of the selected folder as well as the folder itself");
        searchSubfolders.setAdvanced(true);

        includeTruncated = addBooleanOption("includeTruncatedAnnotations", "Include Truncated Annotations", true);
        includeTruncated.setDescription("Include annotations truncated at either end");
        includeTruncated.setAdvanced(true);

        // Changing any of the three options below drops the cached Searcher, so the next
        // getSearcher call rebuilds it.
        SimpleListener searcherInvalidator = new SimpleListener() {
            public void objectChanged() {
                cachedSearcher = null;
            }
        };
        sourceOption.addChangeListener(searcherInvalidator);
        searchSubfolders.addChangeListener(searcherInvalidator);
        includeTruncated.addChangeListener(searcherInvalidator);

        if(alphabet == SequenceDocument.Alphabet.NUCLEOTIDE) {
            gatewayOption = addBooleanOption("gateway", "Search for Gateway sites", true);
            gatewayOption.setAdvanced(true);
            gatewayOption.setDescription("Seach for AttB, AttP, AttR and AttL sites");
        }
        else {
            // Protein options have no recombination-site switch; gatewayGenerator checks for this
            // null.
            gatewayOption = null;
        }

        Options typesOptions = new Options(FeatureFinderOptions.class);
        typesOptions.beginAlignHorizontally(null, false);
        onlyAnnotateOption = typesOptions.addBooleanOption("onlyAnnotate", "Only Annotate:", false);
        onlyAnnotateOption.setAdvanced(true);
        String suffix = "<br>If the text ends with '.', it must match exactly. Otherwise any annotation type that begins with this text will match.</html>";
        onlyAnnotateOption.setDescription("<html>A list of annotation types (one per line) on the source sequences to consider for annotating. All other types will be ignored." + suffix);

        onlyAnnotateTypes = typesOptions.addMultipleLineStringOption("onlyAnnotateTypes", "", "Gene", 3, false);
        onlyAnnotateTypes.setAdvanced(true);
        onlyAnnotateTypes.setFillHorizontalSpace(true);
        onlyAnnotateTypes.setDescription(onlyAnnotateOption.getDescription());
        // The inclusion list is tied to the checkbox with true and the exclusion label and list
        // with false, so in the panel the two lists are enabled in turn and never together.
        onlyAnnotateOption.addDependent(onlyAnnotateTypes, true);
        typesOptions.endAlignHorizontally();
        typesOptions.beginAlignHorizontally(null, false);
        Option dontAnnotateTypesOptionLabel = typesOptions.addLabel("      Don't Annotate: ");
        dontAnnotateTypesOptionLabel.setAdvanced(true);
        dontAnnotateTypesOptionLabel.setDescription("<html>A list of annotation types (one per line) on the source sequences to ignore." + suffix);
        // With the 10 default entries the box is 11 rows tall.
        dontAnnotateTypes = typesOptions.addMultipleLineStringOption("dontAnnotateTypes", "", StringUtilities.join("\n", DEFAULT_DONT_ANNOTATE_TYPES), DEFAULT_DONT_ANNOTATE_TYPES.size() + 1, false);
        dontAnnotateTypes.setFillHorizontalSpace(true);
        dontAnnotateTypes.setAdvanced(true);
        dontAnnotateTypes.setDescription(dontAnnotateTypesOptionLabel.getDescription());
        typesOptions.endAlignHorizontally();
        onlyAnnotateOption.addDependent(dontAnnotateTypesOptionLabel, false);
        onlyAnnotateOption.addDependent(dontAnnotateTypes, false);

        addChildOptions("types", "Types", "", typesOptions, true);
    }

    @Override
    protected JPanel createAdvancedPanel() {
        // keep the type lists from shrinking below their preferred size
        ((JScrollPane) onlyAnnotateTypes.getComponent()).setMinimumSize(((JScrollPane) onlyAnnotateTypes.getComponent()).getPreferredSize());
        ((JScrollPane) dontAnnotateTypes.getComponent()).setMinimumSize(((JScrollPane) dontAnnotateTypes.getComponent()).getPreferredSize());
        return super.createAdvancedPanel();
    }

    private List<String> dontAnnotateTypeList() {
        // Always returns a list, empty when the box holds only blank lines.
        return NEWLINE_SPLITTER.splitToList(dontAnnotateTypes.getValue());
    }

    /**
     * Returns null rather than an empty list when the checkbox is off, so callers can tell an
     * unchecked box from a checked box with no entries.
     */
    private List<String> onlyAnnotateTypeList() {
        if(onlyAnnotateOption.getValue()) {
            return NEWLINE_SPLITTER.splitToList(onlyAnnotateTypes.getValue());
        }
        return null;
    }

    /**
     * Returns null for protein options or when the switch is off; when the lookup by id finds no
     * generator it adds a warning and still returns null.
     */
    SequenceAnnotationGenerator gatewayGenerator() {
        if (gatewayOption != null && gatewayOption.getValue()) {
            SequenceAnnotationGenerator gatewayGenerator = PluginUtilities.getSequenceAnnotationGenerator("com.nordedex.plugins.cloning.gateway.annotator.AttAnnotationGenerator");
            if (gatewayGenerator == null) {
                warningOption.addWarning("Gateway recombination sites could not be annotated because the Cloning plugin not enabled.");
            }
            return gatewayGenerator;
        } else {
            return null;
        }
    }

    int getSimilarity() {
        return similaritySlider.getValue();
    }

    @Override
    protected JPanel createPanel() {
        JPanel result = super.createPanel();
        // The width is set after the superclass has built the panel that holds the source option.
        sourceOption.setPreferredWidth(100);
        return result;
    }

    int getWordSize() {
        return wordSizeOption.getValue();
    }

    /**
     * Synchronized so concurrent callers share one build instead of racing to create two
     * Searchers.
     */
    synchronized Searcher getSearcher(ProgressListener progressListener) throws DocumentOperationException.Canceled {
        if(cachedSearcher == null) {
            // Old warnings are cleared only when a new Searcher is built; a cache hit keeps
            // whatever warnings are showing.
            warningOption.clearWarnings();
            SearchSettings searchSettings = new SearchSettings(
                    alphabet,
                    sourceOption.isEnabled() ? sourceOption.getValue() : null,
                    searchSubfolders.getValue(),
                    includeTruncated.getValue(),
                    onlyAnnotateTypeList(),
                    dontAnnotateTypeList()
            );
            // The progress listener is used only while building; a cache hit returns immediately
            // without reporting progress.
            cachedSearcher = new Searcher(warningOption, searchSettings, progressListener);
        }
        return cachedSearcher;

    }

    public void setSource(WritableDatabaseService service) {
        // Changing the source fires the invalidation listener, so the next getSearcher call
        // rebuilds.
        sourceOption.setValue(service);
    }

    public void setSearchSubfolders(boolean b) {
        searchSubfolders.setValue(b);
    }

    public void setSimilarity(int similarity) {
        // Similarity is read by callers through getSimilarity and does not reset the cached
        // Searcher.
        similaritySlider.setValue(similarity);
    }

    public void setWordSize(int wordSize) {
        wordSizeOption.setValue(wordSize);
    }

    void setOnlyAnnotateTypes(String onlyAnnotateText) {
        // Any non-empty text turns the inclusion filter on and an empty string turns it off, e.g.
        // setOnlyAnnotateTypes("") disables it while still storing the empty text.
        onlyAnnotateOption.setValue(onlyAnnotateText.length() > 0);
        onlyAnnotateTypes.setValue(onlyAnnotateText);
    }

    void setDontAnnotateTypes(String dontAnnotateText) {
        dontAnnotateTypes.setValue(dontAnnotateText);
    }
}

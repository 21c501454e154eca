/*
 * Builds and reads the settings for the ORF search: minimum size, genetic code, start codons,
 * interior ORFs, start and stop codons assumed beyond the ends, and, only when a selection exists,
 * whether to search the selection or whole sequences. The constructor adds the options in display
 * order and wires two links. Changing the genetic code resets the start codons field to that
 * code's defaults, and the outside-ends option depends on the whole-sequence choice. Getters turn
 * stored values into what the search needs, such as a parsed, upper-cased codon array, and
 * verifyOptionsAreValid rejects malformed codons before a run.
 */
package com.nordedex.plugins.orf;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.GeneticCodeOption;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JPanel;

import jebl.evolution.sequences.GeneticCode;
import jebl.evolution.sequences.Nucleotides;
import jebl.util.MaybeBoolean;

import org.virion.jam.util.SimpleListener;

class ORFOptions extends Options {
    private static final String GENETIC_CODE_OPTION = "Genetic Code";
    private static final String MINIMUM_ORF_SIZE_OPTION = "MinimumORFSize";
    private static final String START_CODONS_OPTION = "startCodons";
    private static final String INCLUDE_INTERIORS_OPTION = "includeInteriors";
    private static final String ASSUME_START_STOP_OUTSIDE_OPTION = "assumeStartStopOutside";
    private static final String FIND_IN_OPTION = "Find in";

    private StringOption startCodonsOption;
    private IntegerOption minimumSizeOption;
    private BooleanOption includeInteriorsOption;
    private RadioOption<OptionValue> findInOption;
    private ComboBoxOption<GeneticCodeOption> geneticCodeOption;
    private BooleanOption assumeStartStopOutsideOption;

    /**
     * Set once in the constructor; when false, findInOption is never created, so anything that
     * reads it must check this flag first.
     */
    private boolean hasSelectionRange;

    public static final OptionValue SELECTED_REGION = new OptionValue("selectedRegion", "Selected region");
    public static final OptionValue ENTIRE_SEQUENCE = new OptionValue("entireSequence", "Entire Sequence");
    /**
     * Shares the stored value name "entireSequence" with ENTIRE_SEQUENCE and differs only in its
     * label, so either choice reads back as the same whole-sequence setting.
     */
    public static final OptionValue ENTIRE_SEQUENCES = new OptionValue("entireSequence", "Entire Sequences"); // used when more than one document is selected

    public ORFOptions(AnnotatedPluginDocument[] selectedDocuments, SequenceAnnotationGenerator.SelectionRange selectionRange, boolean compactOptions) throws DocumentOperationException {
        super(ORFOptions.class);
        setHorizontallyCompact(compactOptions);
        setVerticallyCompact(compactOptions);

        // A radio choice between selection and whole sequences is offered only when the caller
        // passed a selection range.
        hasSelectionRange = selectionRange != null;
        if(hasSelectionRange) {
            boolean multipleDocs = selectedDocuments.length > 1;
            OptionValue[] optionValues = new OptionValue[multipleDocs ? 2 : 2];
            optionValues[0] = SELECTED_REGION;
            if (multipleDocs) {
                optionValues[1] = ENTIRE_SEQUENCES;
            } else {
                optionValues[1] = ENTIRE_SEQUENCE;
            }
            findInOption = addRadioOption(FIND_IN_OPTION, "Find in", optionValues, optionValues[0], Alignment.HORIZONTAL_ALIGN);
        }

        // Defaults to 400 nucleotides and accepts values from 1 up to Integer.MAX_VALUE.
        minimumSizeOption = addIntegerOption(MINIMUM_ORF_SIZE_OPTION, compactOptions ? "Minimum size:" : "Minimum ORF size:", 400, 1, Integer.MAX_VALUE);
        minimumSizeOption.setDescription("The minimum size of ORFs to be found (in nucleotides) including start and stop codons.");
        minimumSizeOption.setPreferredWidth(60);

        geneticCodeOption = GeneticCodeOption.a(this, GENETIC_CODE_OPTION, "Genetic code:");
        geneticCodeOption.setFillHorizontalSpace(true);

        // The initial field text is the default genetic code's start codons joined with ", ", a
        // format that parseCodons reads back.
        startCodonsOption = addStringOption(START_CODONS_OPTION, "Start codons:", StringUtilities.join(", ", geneticCodeOption.getValue().a().getStartCodons()), "codon1, codon2, etc");
        startCodonsOption.setDescription("The three base combination(codon) that indicates the start of an ORF. Separate multiple codons with spaces");
        startCodonsOption.setNumberOfColumns(11);
        startCodonsOption.setFillHorizontalSpace(true);

        this.includeInteriorsOption = addBooleanOption(INCLUDE_INTERIORS_OPTION, "Include interior ORFs", false);
        includeInteriorsOption.setDescription("By turning this option on, ORFs that are contained entirely within another ORF will be included in the results.");

        boolean hasLinearDocs = false;
        // Documents whose getDocument returns null are ignored when deciding whether any linear
        // sequence is selected.
        for(AnnotatedPluginDocument annotatedDocument : selectedDocuments) {
            SequenceDocument document = (SequenceDocument) annotatedDocument.getDocument();
            if(document != null && !document.isCircular()) {
                hasLinearDocs = true;
            }
        }
        this.assumeStartStopOutsideOption = addBooleanOption(ASSUME_START_STOP_OUTSIDE_OPTION, compactOptions ? "Continue outside sequence" : "Assume there are start and stop codons outside the sequence", false);
        assumeStartStopOutsideOption.setDescription("Turning this option on tells Geneious to assume that there is a start codon before the sequence and a stop codon after it.");
        if(hasSelectionRange) {
            // The outside-ends option is tied to the whole-sequence value that matches the label
            // shown, plural for several documents and singular otherwise.
            findInOption.addDependent(assumeStartStopOutsideOption, selectedDocuments.length > 1 ? ENTIRE_SEQUENCES : ENTIRE_SEQUENCE);
        }
        // The option is hidden only when at least one document is given and all of them are
        // circular. An empty selection, as in the general options, keeps it visible.
        if(!hasLinearDocs && selectedDocuments.length > 0) {
            assumeStartStopOutsideOption.setVisible(false);
        }

        // Any change of genetic code overwrites the start codons field with that code's defaults,
        // discarding codons the user typed.
        geneticCodeOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                startCodonsOption.setValue(StringUtilities.join(", ", geneticCodeOption.getValue().a().getStartCodons()));
            }
        });
    }

    @Override
    protected JPanel createPanel() {
        // The combo box's preferred width is narrowed to 100 while its height is kept; this must
        // happen before super.createPanel lays out the components.
        JComboBox comboBox =  (JComboBox) geneticCodeOption.getComponent();
        comboBox.setPreferredSize(new Dimension(100, comboBox.getPreferredSize().height));
        return super.createPanel();
    }

    @Override
    public String verifyOptionsAreValid() {
        String[] startCodons = getStartCodons();

        // Format is checked first, so the stop-codon test below only ever sees three-letter
        // strings of valid nucleotides.
        String validateCodonsReturn = validateCodons(startCodons, "start");
        if(validateCodonsReturn != null) return validateCodonsReturn;

        GeneticCode geneticCode = getGeneticCode();
        for (String startCodon : startCodons) {
            // Only a definite True rejects a codon. A MaybeBoolean result of Maybe or False lets
            // it through.
            if (geneticCode.isStopCodonString(startCodon) == MaybeBoolean.True)
                return "Start codon " + startCodon + " is also a stop codon";
        }

        return super.verifyOptionsAreValid();
    }

    private String validateCodons(String[] codons, String startOrStop) {
        // A blank or whitespace-only field parses to an empty array and is reported here.
        if(codons.length == 0) {
            return "You must specify at least one " + startOrStop + " codon";
        }
        for (String codon : codons) {
            if (codon.length() != 3)
                return startOrStop + " codon " + codon + " is not exactly 3 bases long";
            for(char c : codon.toCharArray()) {
                // Each character must map to a nucleotide state; the first character that does not
                // ends the check with a message naming it.
                if(Nucleotides.getState(c) == null) {
                    return c + " in " + startOrStop + " codon " + codon + " is not a valid nucleotide";
                }
            }
        }
        return null;
    }

    public int getMinimumSize() {
        return minimumSizeOption.getValue();
    }

    public boolean isIncludeInteriors() {
        return includeInteriorsOption.getValue();
    }

    public GeneticCode getGeneticCode() {
        return geneticCodeOption.getValue().a();
    }

    public boolean isSelectedRegionOnly() {
        // The hasSelectionRange test short-circuits before findInOption is read, since that field
        // is null without a selection.
        return hasSelectionRange && SELECTED_REGION.equals(findInOption.getValue());
    }

    public boolean isAssumeStartStopOutside() {
        // A hidden option counts as off, so when all documents are circular the search never
        // assumes codons outside the sequence, whatever value is stored.
        return assumeStartStopOutsideOption.isVisible() && assumeStartStopOutsideOption.getValue();
    }

    public String[] getStartCodons() {
        return parseCodons(startCodonsOption.getValue());
    }

    private String[] parseCodons(String codons) {
        // Commas become spaces before trimming and splitting, so "atg, gtg " turns into "ATG  GTG"
        // and then into {"ATG", "GTG"}. Trimming first avoids a leading empty element.
        String[] startCodons = codons.replace(",", " ").trim().toUpperCase().split("\\s+");
        // splitting an empty string yields a single empty element
        if(startCodons.length == 1 && startCodons[0].equals("")) {
            startCodons = new String[0];
        }
        return startCodons;
    }

    /** @param codons comma or space separated list of three base codons */
    void setStartCodons(String codons) {
        startCodonsOption.setValue(codons);
    }
    public void setMinimumSize(int minimumSize) {
        minimumSizeOption.setValue(minimumSize);
    }
    public void setGeneticCode(GeneticCode geneticCode) {
        // When no listed genetic code option matches, the current selection is left unchanged.
        Optional<GeneticCodeOption> match = GeneticCodeOption.e().stream().filter(geneticCodeOption -> geneticCodeOption.a().equals(geneticCode)).findAny();
        match.ifPresent(geneticCodeOption::setValue);
    }
    public void setStartCodons(String... startCodons) {
        // The codons are joined with ", " into the same text form that the single-string setter
        // stores and parseCodons reads.
        setStartCodons(StringUtilities.join(", ", Arrays.stream(startCodons).collect(Collectors.toList())));
    }
    public void setIncludeInteriors(boolean includeInteriors) {
        includeInteriorsOption.setValue(includeInteriors);
    }
    public void setAssumeStartStopOutside(boolean assumeStartStopOutside) {
        assumeStartStopOutsideOption.setValue(assumeStartStopOutside);
    }
    public void setFindIn(OptionValue value) {
        // This may only be called on options built with a selection range, because findInOption
        // exists only then.
        findInOption.setValue(value);
    }
}

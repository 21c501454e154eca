/*
 * Builds the ORF search dialog and hands its settings to the annotation generator through typed
 * getters. The Find in choice appears only when a selection exists, and the outside start/stop
 * option only when at least one selected sequence is linear. Their getters treat a missing option
 * as the whole-sequence case or as off. Start codons are held as free text seeded from the chosen
 * genetic code and reset whenever that code changes. verifyOptionsAreValid parses and checks them
 * before they are used.
 */
package com.nordedex.plugins.orf;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.GeneticCodeOption;

import jebl.evolution.sequences.GeneticCode;
import jebl.evolution.sequences.Nucleotides;
import jebl.util.MaybeBoolean;

import org.virion.jam.util.SimpleListener;

class ORFOptions extends Options {
    private StringOption startCodonOption;
    private IntegerOption minimumORFSize;
    private BooleanOption includeInterior;
    private RadioOption<OptionValue> findIn;
    private ComboBoxOption<GeneticCodeOption> geneticCode;
    private BooleanOption assumeStartStopBeyondSequence;
    /**
     * Whether a selection range existed; findIn stays null when this is false.
     */
    private boolean hasSelection;
    private static final OptionValue selectedRegion = new OptionValue("selectedRegion", "Selected region");
    private static final OptionValue entireSequence = new OptionValue("entireSequence", "Entire Sequence");
    /**
     * Shares the name entireSequence with the singular value, so only the label depends on how
     * many documents are selected.
     */
    private static final OptionValue entireSequences = new OptionValue("entireSequence", "Entire Sequences");

    public ORFOptions(AnnotatedPluginDocument[] selectedDocuments, SequenceAnnotationGenerator.SelectionRange selectionRange, boolean ignoreExtendedOptions) throws DocumentOperationException {
        super(ORFOptions.class);

        // The compact layout goes with the shorter labels used when extended options are ignored.
        setHorizontallyCompact(ignoreExtendedOptions);
        setVerticallyCompact(ignoreExtendedOptions);

        hasSelection = selectionRange != null;
        if (hasSelection) {
            boolean multiple = selectedDocuments.length > 1;
            OptionValue[] ranges = new OptionValue[]{
                    selectedRegion,
                    multiple ? entireSequences : entireSequence
            };
            // Searching the selected region is the default.
            findIn = addRadioOption("Find in", "Find in", ranges, ranges[0], Alignment.HORIZONTAL_ALIGN);
        }

        // Defaults to 100 nucleotides, with 1 as the lowest allowed value.
        minimumORFSize = addIntegerOption("MinimumORFSize", ignoreExtendedOptions ? "Minimum size:" : "Minimum ORF size:", 100, 1, Integer.MAX_VALUE);
        minimumORFSize.setDescription("The minimum size of ORFs to be found (in nucleotides) including start and stop codons.");
        geneticCode = GeneticCodeOption.addComboBoxOptionTo(this, "Genetic code");
        includeInterior = addBooleanOption("includeInteriors", "Include interior ORFs", false);
        includeInterior.setDescription("By turning this option on, ORFs that are contained entirely within another ORF will be included in the results.");

        boolean hasLinear = false;
        for (AnnotatedPluginDocument document : selectedDocuments) {
            SequenceDocument sequence = (SequenceDocument) document.getDocument();
            // Documents whose content is null are skipped.
            if (sequence != null) {
                if (!sequence.isCircular()) {
                    hasLinear = true;
                }
            }
        }

        if (hasLinear) {
            assumeStartStopBeyondSequence = addBooleanOption("assumeStartStopOutside", ignoreExtendedOptions ? "Continue outside sequence" : "Assume there are start and stop codons outside the sequence", false);
            assumeStartStopBeyondSequence.setDescription("Turning this option on tells Geneious to assume that there is a start codon before the sequence and a stop codon after it.");
            if (hasSelection) {
                // The outside option is tied through addDependent to the entire-sequence value of
                // Find in.
                findIn.addDependent(assumeStartStopBeyondSequence, selectedDocuments.length > 1 ? entireSequences : entireSequence);
            }
        }

        // Defaults to the current genetic code's start codons joined with ", ".
        startCodonOption = addStringOption("startCodons", "Start codons:", StringUtilities.join(", ", geneticCode.getValue().getGeneticCode().getStartCodons()), "codon1, codon2, etc");
        startCodonOption.setAdvanced(true);
        startCodonOption.setDescription("The three base combination(codon) that indicates the start of an ORF. Separate multiple codons with spaces");

        geneticCode.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                // Changing the genetic code overwrites any edited start codon list.
                startCodonOption.setValue(StringUtilities.join(", ", geneticCode.getValue().getGeneticCode().getStartCodons()));
            }
        });
    }

    @Override
    public String verifyOptionsAreValid() {
        // Rejects an empty list, wrong lengths and unknown bases, then any start codon that the
        // genetic code also reads as a stop, and only then runs the base class checks.
        String[] startCodons = getStartCodons();
        String message = verifyCodons(startCodons, "start");
        if (message != null) {
            return message;
        }
        for (String startCodon : startCodons) {
            if (getGeneticCode().isStopCodonString(startCodon) == MaybeBoolean.True) {
                return "Start codon " + startCodon + " is also a stop codon";
            }
        }

        return super.verifyOptionsAreValid();
    }

    private String verifyCodons(String[] codons, String type) {
        if (codons.length == 0) {
            return "You must specify at least one " + type + " codon";
        }

        for (String codon : codons) {
            if (codon.length() != 3) {
                return type + " codon " + codon + " is not exactly 3 bases long";
            }
            for (char base : codon.toCharArray()) {
                // Ambiguity letters pass here as long as getState knows them; the generator
                // expands them into concrete codons later.
                if (Nucleotides.getState(base) == null) {
                    return base + " in " + type + " codon " + codon + " is not a valid nucleotide";
                }
            }
        }
        return null;
    }

    public int getMinORFSize() {
        return minimumORFSize.getValue();
    }

    public boolean getIncludeInteriorORFs() {
        return includeInterior.getValue();
    }

    public GeneticCode getGeneticCode() {
        return geneticCode.getValue().getGeneticCode();
    }

    public boolean useSelection() {
        // Checks hasSelection first because findIn exists only when a selection was given.
        return this.hasSelection && selectedRegion.equals(findIn.getValue());
    }

    public boolean assumeStartStopBeyondSequence() {
        // False when no linear sequence was selected and the option was never created.
        return assumeStartStopBeyondSequence != null && assumeStartStopBeyondSequence.getValue();
    }

    public String[] getStartCodons() {
        return splitCodons(startCodonOption.getValue());
    }

    /**
     * Commas and whitespace both separate codons, and case is ignored, e.g. "atg, gtg" becomes ATG
     * and GTG. An empty string gives an empty array, which verifyCodons then reports.
     */
    private String[] splitCodons(String codonString) {
        codonString = codonString.replace(",", " ");
        codonString = codonString.toUpperCase();
        String[] codons = codonString.split("\\s+");
        if (codons.length == 1 && codons[0].equals("")) {
            return new String[0];
        }
        return codons;
    }

    void setStartCodon(String codons) {
        startCodonOption.setValue(codons);
    }
}

/*
 * Holds the user settings for the ORF search and builds their panel: start codons, minimum size,
 * genetic code, interior ORFs, outside codons and, only when a selection exists, whether to search
 * it or whole sequences. The start codon text is refilled whenever the genetic code changes.
 * verifyOptionsAreValid checks the parsed codons, and the getters turn absent or hidden options
 * into plain values for the generator.
 */
package com.nordedex.plugins.orf;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator.SelectionRange;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.GeneticCodeOption;

import java.awt.Dimension;

import javax.swing.JComboBox;
import javax.swing.JPanel;

import jebl.evolution.sequences.GeneticCode;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.State;
import jebl.util.MaybeBoolean;

import org.virion.jam.util.SimpleListener;

class ORFOptions extends Options {
    private StringOption startCodons;
    private IntegerOption minSize;
    private BooleanOption includeInteriors;
    private RadioOption<OptionValue> findIn;
    private ComboBoxOption<GeneticCodeOption> geneticCode;
    private BooleanOption assumeOutside;

    /**
     * Set when a selection exists. findIn is created only in that case, so isSelectedRegion tests
     * this first.
     */
    private boolean hasSelection;

    private static final OptionValue selectedRegion = new OptionValue("selectedRegion", "Selected region");
    private static final OptionValue entireSequence = new OptionValue("entireSequence", "Entire Sequence");
    /**
     * Shares the name entireSequence with the singular value and differs only in its label, so
     * both count as the same choice.
     */
    private static final OptionValue entireSequences = new OptionValue("entireSequence", "Entire Sequences");

    public ORFOptions(AnnotatedPluginDocument documents[], SelectionRange selectionRange, boolean forOperation) throws DocumentOperationException {
        super(ORFOptions.class);

        // Uses a compact layout when shown for running the operation.
        setHorizontallyCompact(forOperation);
        setVerticallyCompact(forOperation);

        hasSelection = selectionRange != null;
        if(hasSelection) {
            boolean multiple = documents.length > 1;
            // The second choice reads Entire Sequences when more than one document is given, and
            // the selected region is the default.
            OptionValue optionValues[] = new OptionValue[] {selectedRegion, multiple ? entireSequences : entireSequence};
            findIn = addRadioOption("Find in", "Find in", optionValues, optionValues[0], Alignment.HORIZONTAL_ALIGN);
        }

        // Defaults to 100 nucleotides, with any value from 1 upward allowed.
        minSize = addIntegerOption("MinimumORFSize", forOperation ? "Minimum size:" : "Minimum ORF size:", 100, 1, Integer.MAX_VALUE);
        minSize.setDescription("The minimum size of ORFs to be found (in nucleotides) including start and stop codons.");
        minSize.setPreferredWidth(60);

        geneticCode = GeneticCodeOption.a(this, "Genetic code", "Genetic code:");
        geneticCode.setFillHorizontalSpace(true);

        // Starts as the start codons of the chosen genetic code, joined with a comma and a space,
        // which is the format splitCodons parses.
        startCodons = addStringOption("startCodons", "Start codons:", StringUtilities.join(", ", geneticCode.getValue().a().getStartCodons()), "codon1, codon2, etc");
        startCodons.setDescription("The three base combination(codon) that indicates the start of an ORF. Separate multiple codons with spaces");
        startCodons.setNumberOfColumns(11);
        startCodons.setFillHorizontalSpace(true);

        includeInteriors = addBooleanOption("includeInteriors", "Include interior ORFs", false);
        includeInteriors.setDescription("By turning this option on, ORFs that are contained entirely within another ORF will be included in the results.");

        // Documents whose sequence is null are skipped.
        boolean hasLinear = false;
        for(AnnotatedPluginDocument document : documents) {
            SequenceDocument sequenceDocument = (SequenceDocument)document.getDocument();
            if(sequenceDocument == null) {
                continue;
            }
            if(!sequenceDocument.isCircular()) {
                hasLinear = true;
            }
        }

        assumeOutside = addBooleanOption("assumeStartStopOutside", forOperation ? "Continue outside sequence" : "Assume there are start and stop codons outside the sequence", false);
        assumeOutside.setDescription("Turning this option on tells Geneious to assume that there is a start codon before the sequence and a stop codon after it.");

        if(hasSelection) {
            // Ties the outside-codon option to the entire-sequence choice.
            findIn.addDependent(documents.length > 1 ? entireSequences : entireSequence, assumeOutside, true);
        }

        // Hidden when every given document is circular. With no documents, as for general options,
        // it stays visible. A hidden option reads as false in isAssumeOutside.
        if(!hasLinear && documents.length > 0) {
            assumeOutside.setVisible(false);
        }
        
        // Changing the genetic code replaces the start codon text and overwrites any edits.
        geneticCode.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                startCodons.setValue(StringUtilities.join(", ", geneticCode.getValue().a().getStartCodons()));
            }
        });
    }

    @Override
    protected JPanel createPanel() {
        // Fixes the combo box width at 100 pixels, keeping its height, before the panel is built.
        JComboBox box = (JComboBox)geneticCode.getComponent();
        box.setPreferredSize(new Dimension(100, box.getPreferredSize().height));
        return super.createPanel();
    }

    @Override
    public String verifyOptionsAreValid() {
        // Format checks run first. Then any start codon the genetic code definitely reads as a
        // stop is rejected, while ambiguous codons that only might be stops pass.
        String startCodons[] = getStartCodons();
        String validationResult = validateCodons(startCodons, "start");
        if(validationResult != null) {
            return validationResult;
        }

        for(String startCodon : startCodons)  {
            if(getGeneticCode().isStopCodonString(startCodon) == MaybeBoolean.True) {
                return "Start codon " + startCodon + " is also a stop codon";
            }
        }

        return super.verifyOptionsAreValid();
    }

    /**
     * Returns a message for the first problem found, or null when each codon has three characters
     * and every character has a nucleotide state.
     */
    private String validateCodons(String[] codons, String type) {
        if(codons.length == 0) {
            return "You must specify at least one " + type + " codon";
        }
        for(String codon : codons) {
            if(codon.length() != 3) {
                return type + " codon " + codon + " is not exactly 3 bases long";
            }
            for(char base : codon.toCharArray()) {
                State state = Nucleotides.getState(base);
                if(state == null) {
                    return base + " in " + type + " codon " + codon + " is not a valid nucleotide";
                }
            }
        }
        return null;
    }

    public int getMinimumSize() {
        return minSize.getValue();
    }

    public boolean isIncludeInteriors() {
        return includeInteriors.getValue();
    }

    public GeneticCode getGeneticCode() {
        return geneticCode.getValue().a();
    }

    public boolean isSelectedRegion() {
        // findIn exists only when hasSelection is set, so the order of this check matters.
        return hasSelection && selectedRegion.equals(findIn.getValue());
    }

    public boolean isAssumeOutside() {
        // The option is invisible only when all documents are circular, and its value is ignored
        // then.
        return assumeOutside.isVisible() && assumeOutside.getValue();
    }

    public String[] getStartCodons() {
        return splitCodons(startCodons.getValue());
    }

    /**
     * Commas become spaces, the text is upper-cased and split on whitespace, so "atg, gtg" gives
     * ATG and GTG. Blank text splits to one empty string and is returned as no codons, which
     * validateCodons reports.
     */
    private String[] splitCodons(String startCodon) {
        String[] returnValue = startCodon.replace(",", " ").toUpperCase().split("\\s+");
        if(returnValue.length == 1 && returnValue[0].equals("")) {
            return new String[0];
        }
        return returnValue;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    void setStartCodons(String string) {
        this.startCodons.setValue(string);
    }

}

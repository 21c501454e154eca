/*
 * Builds the settings for the ORF search: minimum ORF size, genetic code, and whether interior
 * ORFs are kept. A "Find in" choice between the selected region and the whole sequences appears
 * only when the generator was given a selection. The getters read these settings back for
 * ORFAnnotationGenerator.
 */
package com.nordedex.plugins.orf;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.utilities.GeneticCodeOption;

import jebl.evolution.sequences.GeneticCode;

public class ORFOptions extends Options {

    private IntegerOption minimumSizeOption;
    private BooleanOption includeInteriorsOption;
    private RadioOption findInOption;
    private ComboBoxOption geneticCodeOption;
    private boolean hasSelectionRange;
    private static final OptionValue selectedRegionValue = new OptionValue("selectedRegion", "Selected region");
    private static final OptionValue entireSequenceValue = new OptionValue("entireSequence", "Entire Sequence");
    /**
     * Both whole-sequence values share the name "entireSequence" and differ only in the label,
     * which is picked by document count.
     */
    private static final OptionValue entireSequencesValue = new OptionValue("entireSequence", "Entire Sequences");

    public ORFOptions(AnnotatedPluginDocument[] documents, SequenceAnnotationGenerator.SelectionRange selectionRange) {
        super(ORFOptions.class);
        hasSelectionRange = selectionRange != null;
        if (hasSelectionRange) {
            final boolean multiple = documents.length > 1;
            OptionValue[] searchSpaceValues = new OptionValue[]{selectedRegionValue, multiple ? entireSequencesValue : entireSequenceValue};
            // The selected region is the default choice.
            findInOption = addRadioOption("Find in", "Find in", searchSpaceValues, searchSpaceValues[0], Alignment.HORIZONTAL_ALIGN);
        }


        // Defaults to 100 nucleotides, and zero or negative sizes are not allowed.
        minimumSizeOption = addIntegerOption("MinimumORFSize", "Minimum ORF size:", 100, 1, Integer.MAX_VALUE);
        minimumSizeOption.setDescription("The minimum size of ORFs to be found (in nucleotides) including start and stop codons.");

        geneticCodeOption = GeneticCodeOption.a(this, "Genetic code");

        includeInteriorsOption = addBooleanOption("includeInteriors", "Include interior ORFs", false);
        includeInteriorsOption.setDescription("By turning this option on, ORFs that are contained entirely within another ORF will be included in the results.");        
    }

    public int getMinimumSize() {
        return minimumSizeOption.getValue();
    }

    public boolean getIncludeInteriors() {
        return includeInteriorsOption.getValue();
    }

    public GeneticCode getGeneticCode() {
        return ((GeneticCodeOption) geneticCodeOption.getValue()).a();
    }

    public boolean isSelectedRegion() {
        // hasSelectionRange is tested first because findInOption is created only when a selection
        // was given.
        return hasSelectionRange && selectedRegionValue.equals(findInOption.getValue());
    }

}

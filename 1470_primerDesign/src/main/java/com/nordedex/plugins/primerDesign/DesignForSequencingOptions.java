/*
 * Collects the settings for sequencing primers: the region to cover, the direction, and the
 * spacing between primers. toPrimer3Options turns them into Primer3 sequencing settings and
 * records primerCount as it does so. getPrimerCount therefore returns 0 until toPrimer3Options has
 * been called.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Settings;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Tags;

import java.util.Arrays;
import java.util.List;

public class DesignForSequencingOptions extends OptionsWithCitation {
    private static final int DEFAULT_UPSTREAM_OFFSET = 50;
    private static final int DEFAULT_DOWNSTREAM_OFFSET = 50;
    public static final int MAX_SPACING_TOLERANCE = 20;
    private static final int DEFAULT_PRODUCT_OFFSET = 50;
    public static final Options.OptionValue BIDIRECTIONAL = new Options.OptionValue("bidirectional", "Bidirectional", "Create Sequencing primers in the forward and reverse directions");
    public static final Options.OptionValue UNIDIRECTIONAL = new Options.OptionValue("unidirectional", "Unidirectional", "Create Sequencing primers in the forward direction only");
    private final Options.ComboBoxOption<Options.OptionValue> directionalityOption;
    private final Options.IntegerOption spacingIntegerOption;
    private final Options.RadioOption<Options.OptionValue> regionRadioOption;
    private final Options.OptionValue selectionOptionValue;
    private int primerCount = 0;

    public DesignForSequencingOptions(int minSequenceLength, boolean atLeastOneSelectionMade) {
        // The spacing can be no longer than the shortest sequence. A length of -1 means unknown
        // and caps the spacing at 50000.
        int maxSpacing = minSequenceLength;
        if(minSequenceLength == -1) {
            // the sequence length is unknown
            maxSpacing = 50000;
        }
        Options.OptionValue sequenceValue = new Options.OptionValue("wholeSequenceValue", "Whole sequence");
        this.selectionOptionValue = new Options.OptionValue("selectionValue", "Selected region", "Design sequencing primers on the selected region; the first primer will be placed 50bp upstream of the selection if possible.");
        // Without a selection the "Selected region" choice is disabled, and the radio defaults to
        // the whole sequence.
        selectionOptionValue.setEnabled(atLeastOneSelectionMade);

        List<Options.OptionValue> areaToCoverOptionValues = Arrays.asList(
            sequenceValue,
            selectionOptionValue
        );
        beginAlignHorizontally("Design primers to cover: ", false);
        regionRadioOption = addRadioOption("regionOption", "", areaToCoverOptionValues,
                atLeastOneSelectionMade ? selectionOptionValue : sequenceValue, Options.Alignment.HORIZONTAL_ALIGN);
        endAlignHorizontally();

        List<Options.OptionValue> optimizationOptions = Arrays.asList
                (
                        UNIDIRECTIONAL,
                        BIDIRECTIONAL) ;
        beginAlignHorizontally("Find: ", false);
        directionalityOption = addComboBoxOption("directionalityOption", "", optimizationOptions, UNIDIRECTIONAL);
        
        // The integer option's arguments are the default, minimum and maximum. For a 300 bp
        // sequence that gives a default of 300, minimum 50 and maximum 300. An unknown length
        // gives 500, 50 and 50000.
        int defaultSpacing = Math.min(50, maxSpacing);
        spacingIntegerOption = addIntegerOption("spacingOption", "primers every",
                Math.min(500, maxSpacing), defaultSpacing, maxSpacing);
        spacingIntegerOption.setPreferredWidthForNumberOfDigits(4);
        addLabel("bp");
        endAlignHorizontally();
        directionalityOption.setDescription("Design primers in either the forward direction only (" + UNIDIRECTIONAL.getLabel() + ") or in both directions (" + BIDIRECTIONAL.getLabel() + ")");
        spacingIntegerOption.setDescription("<html>Primer3 will try to generate primers within " + MAX_SPACING_TOLERANCE + " bp of the specified distance.</html>");
    }

    public int getPrimerCount() {
        return primerCount;
    }

    public Options.OptionValue getDirectionality() {
        return directionalityOption.getValue();
    }

    public int getSpacing() {
        return spacingIntegerOption.getValue();
    }
    public Primer3Settings toPrimer3Options(int displayLength) {
        Primer3Settings settings = new Primer3Settings();
        int selectedSpacing = spacingIntegerOption.getValue();
        // Integer division plus two allows for the primers at each end. For example, 1000 / 500 +
        // 2 = 4 primers requested.
        primerCount = displayLength / selectedSpacing + 2;

        settings.set(Primer3Tags.PRIMER_NUM_RETURN, primerCount);
        settings.set(Primer3Tags.PRIMER_SEQUENCING_SPACING, selectedSpacing);
        // The interval and lead both use the fixed 50 bp offsets, and the accuracy uses the 20 bp
        // tolerance named in the spacing description.
        settings.set(Primer3Tags.PRIMER_SEQUENCING_INTERVAL, DEFAULT_UPSTREAM_OFFSET);
        settings.set(Primer3Tags.PRIMER_SEQUENCING_ACCURACY, MAX_SPACING_TOLERANCE);
        settings.set(Primer3Tags.PRIMER_SEQUENCING_LEAD, DEFAULT_PRODUCT_OFFSET);
        settings.set(Primer3Tags.PRIMER_PICK_LEFT_PRIMER, true);

        // Left primers are always picked and internal oligos never are. Right primers are picked
        // only for BIDIRECTIONAL. The identity check works because the combo box holds these same
        // constant objects.
        settings.set(Primer3Tags.PRIMER_PICK_RIGHT_PRIMER, directionalityOption.getValue() == BIDIRECTIONAL);
        settings.set(Primer3Tags.PRIMER_PICK_INTERNAL_OLIGO, false);
        return settings;
    }

    public boolean isSelectionDesign() {
        // The check compares by reference against the stored selection value, so only that exact
        // choice counts.
        return regionRadioOption.getValue() == selectionOptionValue;
    }

    /**
     * This returns the same 50 bp value that toPrimer3Options writes as
     * PRIMER_SEQUENCING_INTERVAL.
     */
    public int getUpstreamOffset() {
        return DEFAULT_UPSTREAM_OFFSET;
    }
}

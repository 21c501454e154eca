/*
 * Options for sequencing primers. The user picks the region to cover, forward-only or two-way
 * primers, and the spacing between primers. createPrimer3Settings turns these into Primer3
 * settings for a given template length. It also records the number of primers it requested, which
 * getPrimerCount reports afterwards.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.plugins.primerDesign.primer3io.Primer3Settings;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Tags;

import java.util.Arrays;
import java.util.List;

public class DesignForSequencingOptions extends OptionsWithCitation {
    private static final int minSpacingBp = 50;
    private static final int sequencingLeadBp = 50;

    private static final int defaultSpacingBp = 50;

    /* Allowed deviation in bp from the requested primer spacing. */
    public static final int primerSpacingTolerance = 20;

    public static final OptionValue BIDIRECTIONAL = new OptionValue("bidirectional", "Bidirectional", "Create Sequencing primers in the forward and reverse directions");
    public static final OptionValue UNIDIRECTIONAL = new OptionValue("unidirectional", "Unidirectional", "Create Sequencing primers in the forward direction only");

    private final ComboBoxOption<OptionValue> directionalityOption;
    private final IntegerOption spacingOption;
    private final RadioOption<OptionValue> regionOption;
    private final OptionValue selectionValue;
    private int primerCount = 0;

    public DesignForSequencingOptions(int minSequenceLength, boolean atLeastOneSelectionMade) {
        // A minimum length of -1 stands for no known length, and the spacing range is then capped
        // at 50000.
        int usableMax = minSequenceLength == -1 ? 50000 : minSequenceLength;

        OptionValue wholeSequenceValue = new OptionValue("wholeSequenceValue", "Full Sequence");

        selectionValue = new OptionValue("selectionValue", "Selected Region",
                "Design sequencing primers on the selected region; the first primer " +
                "will be placed 50bp upstream of the selection if possible.");
        
        // Without a selection the Selected Region choice is disabled, and the default below falls
        // back to Full Sequence.
        selectionValue.setEnabled(atLeastOneSelectionMade);
        List<OptionValue> regions = Arrays.asList(selectionValue, wholeSequenceValue);

        beginAlignHorizontally("Design primers to cover: ", false);
        regionOption = addRadioOption("regionOption", "", regions, (atLeastOneSelectionMade ? selectionValue : wholeSequenceValue), Alignment.HORIZONTAL_ALIGN);
        endAlignHorizontally();

        List<OptionValue> directions = Arrays.asList(UNIDIRECTIONAL, BIDIRECTIONAL);
        beginAlignHorizontally("Find: ", false);
        directionalityOption = addComboBoxOption("directionalityOption", "", directions, UNIDIRECTIONAL);
        // The spacing range is bounded by the sequence length. For example, a 30 bp sequence gives
        // min 30, max 30 and default min(500, 30) = 30.
        int min = Math.min(minSpacingBp, usableMax);
        int max = usableMax;
        // The initial spacing is ten times the 50 bp default, so 500, unless the sequence is
        // shorter.
        int defaultValue = Math.min(defaultSpacingBp * 10, max);
        spacingOption = addIntegerOption("spacingOption", "primers every", defaultValue, min, max);
        spacingOption.setPreferredWidthForNumberOfDigits(4);
        addLabel("bp");
        endAlignHorizontally();

        directionalityOption.setDescription("Design primers in either the forward direction only ("
                + UNIDIRECTIONAL.getLabel() + ") or in both directions (" + BIDIRECTIONAL.getLabel() + ")");
        spacingOption.setDescription("<html>Primer3 will try to generate primers within " +
                primerSpacingTolerance + " bp of the specified distance.</html>");
    }

    /**
     * @return the number of primers requested by the last call to {@link #createPrimer3Settings(int)}, or 0 before any call.
     */
    public int getPrimerCount() {
        return primerCount;
    }

    public OptionValue getDirectionality() {
        return directionalityOption.getValue();
    }

    public int getSpacing() {
        return spacingOption.getValue();
    }

    public Primer3Settings createPrimer3Settings(int templateLength) {
        Primer3Settings settings = new Primer3Settings();
        int spacing = spacingOption.getValue();
        // Integer division plus two: a 1200 bp template with 500 bp spacing asks for 1200/500 + 2
        // = 4 primers.
        primerCount = templateLength / spacing + 2;
        settings.set(Primer3Tags.NUM_RETURN, primerCount);
        settings.set(Primer3Tags.SEQUENCING_SPACING, spacing);
        // The interval tag gets the fixed 50 bp minimum spacing, while the spacing tag gets the
        // user's value.
        settings.set(Primer3Tags.SEQUENCING_INTERVAL, minSpacingBp);
        settings.set(Primer3Tags.SEQUENCING_ACCURACY, primerSpacingTolerance);
        settings.set(Primer3Tags.SEQUENCING_LEAD, sequencingLeadBp);
        // Forward primers are always picked, reverse primers only for bidirectional designs, and
        // internal oligos never.
        settings.set(Primer3Tags.PICK_LEFT_PRIMER, true);
        settings.set(Primer3Tags.PICK_RIGHT_PRIMER, directionalityOption.getValue() == BIDIRECTIONAL);
        settings.set(Primer3Tags.PICK_INTERNAL_OLIGO, false);
        return settings;
    }

    public boolean isSelectionRegion() {
        // Compares by identity against the stored selection value.
        return regionOption.getValue() == selectionValue;
    }

    /**
     * Returns the 50 bp constant, not the 500 bp (or capped) value that the spacing option starts
     * with.
     */
    public int getDefaultSpacing() {
        return defaultSpacingBp;
    }
}

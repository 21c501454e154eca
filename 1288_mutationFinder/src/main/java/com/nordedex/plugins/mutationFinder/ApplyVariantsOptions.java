/*
 * Defines the settings for turning variant tracks into new sequences. They cover whether to build
 * an alignment, a frequency threshold below which variants are merged with the reference into
 * ambiguity codes, and the symbol for sites that mix gaps and bases. The constructor lays out the
 * controls row by row, and the getters turn the raw control values into what callers use: one
 * threshold number and one character.
 */
package com.nordedex.plugins.mutationFinder;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Arrays;

public class ApplyVariantsOptions extends Options{
    private final BooleanOption ambiguitiesEnabled;
    private final IntegerOption ambiguityThresholdOption;
    private final RadioOption<OptionValue> mixedGapAmbiguityOption;
    private final BooleanOption createAlignmentOption;

    public ApplyVariantsOptions() {
        addLabel("<html><center>For each variant track, creates a new sequence derived from the reference sequence by applying all variants in that track." +
                "<br><br>If a contig is selected, variant tracks on the reference sequence are only applied if they were created using that contig." +
                "<br><br></center></html>");

        beginAlignHorizontally();
        createAlignmentOption = addBooleanOption("createAlignment", "Create alignment", false);
        createAlignmentOption.setDescription("Create an alignment of the reference sequence together with each variant sequence rather than creating unaligned sequences");
        endAlignHorizontally();

        beginAlignHorizontally();
        ambiguitiesEnabled = addBooleanOption("createAmbiguitiesForRefSeq", "Create ambiguities when variant sequence frequency is under", true);
        ambiguitiesEnabled.setDescription("When ");
        ambiguityThresholdOption = addIntegerOption("minVariantFrequencyForNoAmbiguities", "", 80, 0, 100);
        ambiguityThresholdOption.setPreferredWidthForNumberOfDigits(3);
        ambiguityThresholdOption.setUnits("%");
        // The threshold field is registered as a dependent of the checkbox, so its enabled state
        // follows the checkbox being on.
        ambiguitiesEnabled.addDependent(ambiguityThresholdOption, true);
        ambiguityThresholdOption.setDescription("<html>For example, if the variant (G) has frequency 70% and the reference sequence (A) has frequency 30%, then the created sequence will" +
                "<br>have an R at that position. If this setting is off, the created sequence will have a G at that position.<p>" +
                "<br>When there are multiple variants in the same track covering a position, these are always combined together to create an ambiguity," +
                "<br>even if this setting is off. If this setting is on, and the combined frequency of these variants is under this threshold, then they will be" +
                "<br>combined with the reference sequence to create an even more ambiguous site.</html>");
        // Overwrites the earlier checkbox description, so the checkbox and the number field show
        // the same example text.
        ambiguitiesEnabled.setDescription(ambiguityThresholdOption.getDescription());
        addLabel("       ");
        // The help text reuses that description with line-break tags turned into spaces, so it
        // reads as continuous text.
        addHelpButton("Variant Frequency", ambiguityThresholdOption.getDescription().replace("<br>", " "));
        endAlignHorizontally();

        beginAlignHorizontally();
        // Labels are padded with one space on each side; getMixedGapSymbol relies on this by
        // reading the character at index 1.
        OptionValue questionMark = new OptionValue("questionMark", " ? ");
        OptionValue n = new OptionValue("n", " N ");
        mixedGapAmbiguityOption = addRadioOption("getMixedGapAmbiguity", "Ambiguity symbol for mixed gap and non-gap sites:", Arrays.asList(questionMark, n), questionMark, Alignment.HORIZONTAL_ALIGN);
        mixedGapAmbiguityOption.setDescription("<html>For example when a deletion variant has low frequency, so it is converted to an ambiguity combined with the reference sequence." +
                "<br>Or when two variants in the same track cover the same positon, and one variant is a deletion and the other is a substitution.</html>");
        endAlignHorizontally();

    }

    public int getAmbiguityThreshold() {
        // A cleared checkbox is reported as a threshold of 100 rather than as a separate flag, so
        // callers need only this number; with the checkbox on and the default value this returns
        // 80.
        return ambiguitiesEnabled.getValue() ? ambiguityThresholdOption.getValue() : 100;
    }

    public char getMixedGapSymbol() {
        // Index 1 is the middle of the padded label, giving '?' for " ? " and 'N' for " N ".
        return mixedGapAmbiguityOption.getValue().getLabel().charAt(1);
    }

    public boolean getCreateAlignment() {
        return createAlignmentOption.getValue();
    }

    public void setCreateAlignment(boolean createAlignment) {
        createAlignmentOption.setValue(createAlignment);
    }
}

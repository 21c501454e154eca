/*
 * Defines the settings for creating new sequences from a reference by applying each variant track.
 * These cover low-coverage masking, creating an alignment, ambiguity codes below a frequency
 * threshold, and the symbol for sites that mix gaps and bases. Each setting is laid out on its own
 * horizontal row, and the getters turn the raw option values into an integer threshold, a single
 * character and booleans.
 */
package com.nordedex.plugins.mutationFinder;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Arrays;

public class ApplyVariantsOptions extends Options{

    private final BooleanOption createAmbiguitiesForRefSeq;
    private final IntegerOption minVariantFrequencyForNoAmbiguities;
    private final BooleanOption createAlignment;
    private final RadioOption<OptionValue> getMixedGapAmbiguity;
    private final BooleanOption maskLowCoverage;

    public ApplyVariantsOptions() {

        addLabel("<html><center>For each variant track, creates a new sequence derived from the reference sequence by applying all variants in that track.<br><br>If a contig is selected, variant tracks on the reference sequence are only applied if they were created using that contig.<br><br></center></html>");
        beginAlignHorizontally();
        maskLowCoverage = addBooleanOption("maskLowCoverage", "Mask low coverage nucleotides with N", true);
        maskLowCoverage.setHelp("If there is a matching track (same suffix as the variant track) with low coverage annotations (which can be created using 'Find High/Low Coverage'), replaces each nucleotide covered by those annotations with an N.");
        endAlignHorizontally();
        beginAlignHorizontally();
        createAlignment = addBooleanOption("createAlignment", "Create alignment", false);
        createAlignment.setHelp("Create an alignment of the reference sequence together with each variant sequence rather than creating unaligned sequences");
        endAlignHorizontally();
        beginAlignHorizontally();
        createAmbiguitiesForRefSeq = addBooleanOption("createAmbiguitiesForRefSeq", "Create ambiguities when variant sequence frequency is under", true);
        // Placeholder text, overwritten below with the threshold field's description so both
        // controls share one tooltip.
        createAmbiguitiesForRefSeq.setDescription("When ");
        // A percentage from 0 to 100, default 80. It is enabled through the checkbox above.
        minVariantFrequencyForNoAmbiguities = addIntegerOption("minVariantFrequencyForNoAmbiguities", "", 80, 0, 100);
        minVariantFrequencyForNoAmbiguities.setPreferredWidthForNumberOfDigits(3);
        minVariantFrequencyForNoAmbiguities.setUnits("%");
        createAmbiguitiesForRefSeq.addDependent(minVariantFrequencyForNoAmbiguities, true);
        minVariantFrequencyForNoAmbiguities.setDescription("<html>For example, if the variant (G) has frequency 70% and the reference sequence (A) has frequency 30%, then the created sequence will<br>" +
                "have an R at that position. If this setting is off, the created sequence will have a G at that position.<p>" +
                "<br>When there are multiple variants in the same track covering a position, these are always combined together to create an ambiguity,<br>" +
                "even if this setting is off. If this setting is on, and the combined frequency of these variants is under this threshold, then they will be<br>combined" +
                " with the reference sequence to create an even more ambiguous site.</html>");
        createAmbiguitiesForRefSeq.setDescription(minVariantFrequencyForNoAmbiguities.getDescription());
        addLabel("       ");
        // The help dialog reuses the tooltip text with <br> tags replaced by spaces, so its lines
        // flow together.
        addHelpButton("Variant Frequency", minVariantFrequencyForNoAmbiguities.getDescription().replace("<br>", " "));
        endAlignHorizontally();

        beginAlignHorizontally();
        // The labels pad the symbol with one space on each side. getAmbiguitySymbol depends on
        // this layout by reading the character at index 1.
        OptionValue questionMark = new OptionValue("questionMark", " ? ");
        OptionValue nMark = new OptionValue("n", " N ");
        getMixedGapAmbiguity = addRadioOption("getMixedGapAmbiguity", "Ambiguity symbol for mixed gap and non-gap sites:", Arrays.asList(questionMark, nMark), questionMark, Alignment.HORIZONTAL_ALIGN);
        getMixedGapAmbiguity.setDescription("<html>For example when a deletion variant has low frequency, so it is converted to an ambiguity combined with the reference sequence.<br>Or when two variants in the same track cover the same positon, and one variant is a deletion and the other is a substitution.</html>");
        endAlignHorizontally();
    }

    /**
     * Returns the chosen percentage when ambiguities are requested and 0 otherwise. No frequency
     * is under 0, so turning the setting off means no site falls back to an ambiguity because of
     * low frequency.
     */
    public int getAmbiguityFrequencyThreshold() {
        //if the variant sequence frequency is under this value, the ambiguity symbol is used, rather than the variant sequence
        //e.g. if the variant sequence has no gaps, the createAmbiguityFrequencyThreshold is 70, and the variant sequence is 69% C, and there is 30% coverage of A, then an M is used to represent that site.
        int thresholdIfAmbiguitiesRequested = ((Integer) minVariantFrequencyForNoAmbiguities.getValue()).intValue();
        int thresholdIfAmbiguitiesNotRequested = 0;

        return ((Boolean) createAmbiguitiesForRefSeq.getValue()) ? thresholdIfAmbiguitiesRequested : thresholdIfAmbiguitiesNotRequested;
    }

    public char getAmbiguitySymbol() {
        // Reads index 1 of the padded label: " ? " gives '?' and " N " gives 'N'.
        return getMixedGapAmbiguity.getValue().getLabel().charAt(1);
    }

    public boolean getCreateAlignment() {
        return (Boolean) createAlignment.getValue();
    }

    public void setCreateAlignment(boolean value) {
        createAlignment.setValue(value);
    }

    public void setCreateAmbiguitiesForRefSeq(boolean value) {
        createAmbiguitiesForRefSeq.setValue(value);
    }

    public boolean getMaskLowCoverage() {
        return (Boolean) maskLowCoverage.getValue();
    }
}

/*
 * Holds the user's extraction criteria and reports whether an annotation matches them. The
 * criteria are a list of row options combined by "all" or "any", and settings choose what to
 * extract, how intersecting annotations are handled, concatenation, intergenic regions and
 * flanking bases. Change listeners keep the enabled state of dependent controls in step with the
 * current choices. Each listener is also called once in the constructor, so the starting state is
 * right before any change. The operation reads the settings through the getters, and the setters
 * allow the same settings to be applied in code.
 */
package com.nordedex.plugins.extractAnnotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.virion.jam.util.SimpleListener;

class ExtractAnnotationsOptions extends Options implements k {
    static final Options.OptionValue MATCH_ALL = new Options.OptionValue("all", "Match all of the following");
    static final Options.OptionValue MATCH_ANY = new Options.OptionValue("any", "Match any of the following");

    static final String ANNOTATION_KEY = "annotation";
    static final String MATCH_KEY = "match";

    private final BooleanOption concatenateOption;
    private final ComboBoxOption<WhatToExtract.WhatToExtractOptionValue> whatToExtractOption;
    private final IntegerOption numUpstreamOption;
    private final IntegerOption numDownstreamOption;
    private final ComboBoxOption<OptionValue> intersectingOption;
    private final BooleanOption includeUpstreamOption;
    private final BooleanOption includeDownstreamOption;
    private final BooleanOption includeIntergenicOption;

    ExtractAnnotationsOptions(List<? extends SequenceDocument> sequences, int selectedSequencesCount) {
        super(ExtractAnnotationsRowOptions.class);
        OptionValue[] matchOptions = new OptionValue[] { MATCH_ALL, MATCH_ANY };
        beginAlignHorizontally(null, false);
        // The radio group defaults to "all", so with several rows an annotation must satisfy every
        // row unless the user switches.
        final RadioOption match = addRadioOption(MATCH_KEY, "", matchOptions, MATCH_ALL, Alignment.HORIZONTAL_ALIGN);
        endAlignHorizontally();
        addMultipleOptions(ANNOTATION_KEY, new ExtractAnnotationsRowOptions(sequences), false);

        // The all/any choice only matters with two or more criteria rows, so it is enabled only
        // then.
        SimpleListener updateEnabledStateListener = new SimpleListener() {
            boolean updating = false;

            @Override
            public void objectChanged() {
                if (updating) return; //recursive callbacks

                // The flag stays true while setEnabled runs, so any change event it raises back
                // into this listener returns at once.
                updating = true;
                match.setEnabled(getMultipleOptions(ANNOTATION_KEY).getValues().size() > 1);
                updating = false;
            }
        };
        addChangeListener(updateEnabledStateListener);
        updateEnabledStateListener.objectChanged();

        // Passing true when the count is not 1 keeps entire-sequence choices enabled; with exactly
        // one sequence selected they are created disabled.
        this.whatToExtractOption = WhatToExtract.addOption(this, selectedSequencesCount != 1);
        this.intersectingOption = IntersectingOptions.addIntersectingOption(this);
        this.concatenateOption = addBooleanOption("concatenate", "Concatenate regions within each sequence", false);
        concatenateOption.setDisabledValue(false);
        concatenateOption.setDescription("If this is on and there are multiple matching regions within a sequence, the regions will be concatenated");

        includeIntergenicOption = addBooleanOption("includeIntergenicRegionsOption", "Include Intergenic Regions", false);
        includeIntergenicOption.setDescription("Include regions between intervals in annotations with multiple intervals");
        includeIntergenicOption.setDisabledValue(false);

        // Finds the "Annotated Region" entry among the combo values, because the flanking context
        // options only apply to region extraction.
        WhatToExtract.WhatToExtractOptionValue region = null;
        for (WhatToExtract.WhatToExtractOptionValue option : whatToExtractOption.getPossibleOptionValues()) {
            if (option.extract == WhatToExtract.Region) {
                region = option;
                break;
            }
        }

        final Options options = new Options(getClass());
        options.beginAlignHorizontally("", false);
        includeUpstreamOption = options.addBooleanOption("includeUpstreamBasesOption", "Include upstream (5') flanking bases: ", false);
        numUpstreamOption = options.addIntegerOption("numUpstreamBasesOption", "", 0, 0, Integer.MAX_VALUE);
        // Each base count is enabled only while its include box is ticked and reads 0 when
        // disabled, so an unticked side adds no flanking bases.
        includeUpstreamOption.addDependent(numUpstreamOption, true);
        numUpstreamOption.setDisabledValue(0);
        options.endAlignHorizontally();

        options.beginAlignHorizontally("", false);
        includeDownstreamOption = options.addBooleanOption("includeDownstreamBasesOption", "Include downstream (3') flanking bases: ", false);
        numDownstreamOption = options.addIntegerOption("numDownstreamBasesOption", "", 0, 0, Integer.MAX_VALUE);
        includeDownstreamOption.addDependent(numDownstreamOption, true);
        numDownstreamOption.setDisabledValue(0);
        options.endAlignHorizontally();
        
        addCollapsibleChildOptions("extractionContextOptions", "Extraction Context", "", options, true, true);

        // With no region entry there is nothing for the context options to depend on, and the
        // whole what-to-extract combo is disabled instead.
        if(region != null) {
            whatToExtractOption.addChildOptionsDependent(options, region, false);
        }
        else {
            whatToExtractOption.setEnabled(false);
        }

        // Intergenic regions are enabled exactly when the Extraction Context group is enabled,
        // that is, when region extraction is chosen.
        SimpleListener flankingStateListener = new SimpleListener() {
            public void objectChanged() {
                includeIntergenicOption.setEnabled(options.isEnabled());
            }
        };
        options.addChangeListener(flankingStateListener);
        
        // Entire-sequence modes take whole sequences, so concatenation and intersecting handling
        // are disabled and fall back to their disabled values, false and "Include All".
        SimpleListener whatToExtractStateListener = new SimpleListener() {
            public void objectChanged() {
                boolean entireSequence = getWhatToExtract().entire;
                concatenateOption.setEnabled(!entireSequence);
                intersectingOption.setEnabled(!entireSequence);
            }
        };
        whatToExtractOption.addChangeListener(whatToExtractStateListener);
        whatToExtractStateListener.objectChanged();
        flankingStateListener.objectChanged();
    }

    void setIntersecting(OptionValue specifiedOption) {
        intersectingOption.setValue(specifiedOption);
    }

    /**
     * Tells whether an annotation matches the specified criteria.
     *                    
     * @param annotation the annotation to test
     * @param track the track the annotation is on
     * @return whether the annotation should be extracted
     */
    @Override
    public boolean a(SequenceAnnotation annotation, SequenceTrack track) {
        // With "all", every row must match, so zero rows match everything. With "any", one
        // matching row suffices, so zero rows match nothing. For example, rows "type CDS" and
        // "name X" under "all" accept only an annotation that passes both.
        if(getValue(MATCH_KEY).equals(MATCH_ALL)) {
            for (Options option : getMultipleOptions(ANNOTATION_KEY).getValues()) {
                if(!((ExtractAnnotationsRowOptions)option).a(annotation, track)) {
                    return false;
                }
            }
            return true;
        }
        else {
            for (Options option : getMultipleOptions(ANNOTATION_KEY).getValues()) {
                if(((ExtractAnnotationsRowOptions)option).a(annotation, track)) {
                    return true;
                }
            }
            return false;
        }
    }

    boolean isConcatenate() {
        return (Boolean)concatenateOption.getValue();
    }

    boolean isInverse() {
        return getWhatToExtract().inverse;
    }

    private WhatToExtract getWhatToExtract() {
        return ((WhatToExtract.WhatToExtractOptionValue)whatToExtractOption.getValue()).extract;
    }

    boolean isEntire() {
        return getWhatToExtract().entire;
    }
    
    void setWhatToExtract(WhatToExtract whatToExtract) {
        whatToExtractOption.setValue(new WhatToExtract.WhatToExtractOptionValue(whatToExtract, true));
    }

    /**
     * @return [number of upstream bases, number of downstream bases]
     */
    List<Integer> getFlankingBases() {
        // Each count reads 0 while its include box is unticked, because of the disabled values set
        // in the constructor.
        return Arrays.asList(numUpstreamOption.getValue(), numDownstreamOption.getValue());
    }

    void setFlankingBases(int upstream, int downstream) {
        numUpstreamOption.setValue(upstream);
        // A count of zero leaves the include box as it was; only a positive count ticks it, so
        // that the count is enabled and used.
        if (upstream > 0) {
            includeUpstreamOption.setValue(true);
        }

        numDownstreamOption.setValue(downstream);
        if (downstream > 0) {
            includeDownstreamOption.setValue(true);
        }
    }

    boolean isIncludeIntergenic() {
        return (Boolean)includeIntergenicOption.getValue();
    }

    void setIncludeIntergenic(boolean includeIntergenic) {
        includeIntergenicOption.setValue(includeIntergenic);
    }

    /**
     * The current Intersecting Annotations choice is passed along with the sequence.
     */
    i createExtractor(SequenceDocument sequence, boolean singleSequenceAlignment) {
        return i.a(sequence, singleSequenceAlignment, (OptionValue)intersectingOption.getValue());
    }

    void setConcatenate(boolean concatenate) {
        // Concatenate is disabled in entire-sequence modes, so callers must set a region mode
        // first, or this throws.
        if(!concatenateOption.isEnabled()) {
            throw new IllegalStateException("Concatenate is disabled");
        }
        concatenateOption.setValue(concatenate);
    }


    /**
     * Options for "What to extract" dropdown.
     */
    enum WhatToExtract {
        /**
         * The entire flag selects whole-sequence output and the inverse flag selects non-matching
         * output; isEntire, isInverse and the enabling listener read only these two flags.
         */
        Region("annotatedRegion", "Annotated Region", null, false, false),
        RegionInverse("regionInverse", "Inverse of annotated region", "Extract all regions that don't match criteria", false, true),
        Entire("entireSequence", "Entire Sequence", "Extract all sequences with an annotation matching criteria", true, false),
        EntireInverse("entireInverse", "Non-matching sequences", "Extract all sequences with no annotations matching criteria", true, true);

        private final String name;
        private final String label;
        private final String description;
        private final boolean entire;
        private final boolean inverse;

        WhatToExtract(String name, String label, String description, boolean entire, boolean inverse) {
            this.name = name;
            this.label = label;
            this.description = description;
            this.entire = entire;
            this.inverse = inverse;
        }

        private static List<WhatToExtractOptionValue> getAllOptions(boolean sequenceList) {
            List<WhatToExtractOptionValue> toReturn = new ArrayList<WhatToExtractOptionValue>();
            for(WhatToExtract extract : values()) {
                toReturn.add(new WhatToExtractOptionValue(extract, sequenceList));
            }
            return toReturn;
        }

        static ComboBoxOption<WhatToExtractOptionValue> addOption(Options options, boolean sequenceList) {
            List<WhatToExtractOptionValue> allOptions = getAllOptions(sequenceList);
            // The default is the first enum value, "Annotated Region".
            ComboBoxOption<WhatToExtractOptionValue> whatToExtractOption = options.addComboBoxOption("whatToExtract", "What to extract:", allOptions, allOptions.get(0));
            whatToExtractOption.setDescription("What to extract based on the criteria above");
            return whatToExtractOption;
        }

        static class WhatToExtractOptionValue extends OptionValue {
            private final WhatToExtract extract;

            WhatToExtractOptionValue(WhatToExtract extract, boolean sequenceList) {
                // The last argument is true unless the value is an entire-sequence one and
                // sequenceList is false.
                super(extract.name, extract.label, extract.description, !extract.entire || sequenceList);
                this.extract = extract;
            }
        }
    }

    static class IntersectingOptions {

        /**
         * Each factory returns a new OptionValue identified by its name, such as "include" or
         * "exclude".
         */
        static OptionValue includeAllValue() {
            return new OptionValue("include", "Include All");
        }
        static OptionValue excludeValue() {
            return new OptionValue("exclude", "Exclude");
        }
        static OptionValue includeContainedValue() {
            return new OptionValue("includeContained", "Include fully contained");
        }
        static ComboBoxOption<OptionValue> addIntersectingOption(Options options) {
            OptionValue[] intersectingOptions = new OptionValue[]{excludeValue(), includeAllValue(), includeContainedValue()};
            // Defaults to "Include fully contained", and reads "Include All" while disabled.
            ComboBoxOption<OptionValue> intersectingOption = options.addComboBoxOption("intersecting", "Intersecting Annotations:", intersectingOptions, intersectingOptions[2]);
            intersectingOption.setDescription("What to do with other annotations that intersect with the matched region");
            intersectingOption.setDisabledValue(includeAllValue());
            return intersectingOption;
        }
    }
}

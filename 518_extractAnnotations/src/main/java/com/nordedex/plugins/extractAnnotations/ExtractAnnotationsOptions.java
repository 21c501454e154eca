/*
 * Builds and holds the settings for extracting sequence regions by annotation, and decides which
 * annotations match them. The constructor lays out a match all/any radio, a repeatable list of
 * condition rows, the what-to-extract choice, intersecting handling, concatenation, intergenic and
 * truncation switches, and collapsible flanking-base context and consensus sections. It then wires
 * listeners that keep dependent options enabled or disabled. matches applies the truncation filter
 * first and then combines the rows' own matches according to the radio value.
 * hasMatchingAnnotations runs matches over an alignment's track annotations and then over the
 * remaining reference annotations, and package-level getters and setters expose the chosen values
 * to the extraction code.
 */
package com.nordedex.plugins.extractAnnotations;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

class ExtractAnnotationsOptions extends Options implements AnnotationMatcher {

    /**
     * The two values of the match radio. matches compares the radio's current value with
     * matchAllValue, so any other value is treated as "any".
     */
    static final OptionValue matchAllValue = new OptionValue("all", "Match all of the following");

    static final OptionValue matchAnyValue = new OptionValue("any", "Match any of the following");


    /**
     * Keys under which the condition rows and the match radio are registered; matches and the
     * row-count listener look the options up by these keys.
     */
    static final String annotationKey = "annotation";

    static final String matchKey = "match";

    private final BooleanOption concatenateOption;
    private final BooleanOption dontMatchTruncatedOption;
    private final ComboBoxOption<WhatToExtract.WhatToExtractOptionValue> whatToExtractOption;
    private final IntegerOption numUpstreamBasesOption;
    private final IntegerOption numDownstreamBasesOption;
    private final ComboBoxOption<OptionValue> intersectingOption;
    private final BooleanOption includeUpstreamOption;
    private final BooleanOption includeDownstreamOption;
    private final BooleanOption includeIntergenicRegionsOption;
    /**
     * Annotations that the template row collected from the selected alignments' tracks and
     * consensus. hasMatchingAnnotations tests the ones not found on the given alignment's tracks,
     * passing a null track.
     */
    private final Set<SequenceAnnotation> referenceAnnotations;

    private final ConsensusOptions consensusOptions;

    /**
     * numSelected decides whether the whole-sequence choices are enabled: with exactly one
     * selected document they are built disabled. Each listener is attached and then called once,
     * so the initial enabled states agree with the default values.
     */
    ExtractAnnotationsOptions(AnnotatedPluginDocument[] selectedDocuments, List<? extends SequenceDocument> sequences, int numSelected) throws DocumentOperationException {
        super(ExtractAnnotationsRowOptions.class);

        final OptionValue[] andOrValues = {matchAllValue, matchAnyValue};
        beginAlignHorizontally(null, false);

        final RadioOption matchRadio = addRadioOption(matchKey, "", andOrValues, matchAllValue, Alignment.HORIZONTAL_ALIGN);
        endAlignHorizontally();

        final ExtractAnnotationsRowOptions annotationOptions = new ExtractAnnotationsRowOptions(selectedDocuments, sequences);
        // Keeps the annotations the template row gathered, so later match checks can reuse them
        // without rescanning the documents.
        referenceAnnotations = annotationOptions.getAnnotations();
        addMultipleOptions(annotationKey, annotationOptions, false);

        // Enables the match radio only when more than one condition row exists, since all and any
        // give the same result for a single row. The updating flag stops re-entry if setEnabled
        // fires this same listener again.
        SimpleListener multipleConditionsListener = new SimpleListener() {
            boolean updating = false;
            @SuppressWarnings("unchecked") public void objectChanged() {
                if(updating) return;
                updating = true;
                matchRadio.setEnabled(getMultipleOptions(annotationKey).getValues().size() > 1);
                updating = false;
            }
        };
        addChangeListener(multipleConditionsListener);
        // Run once so the radio's initial state reflects the starting number of rows.
        multipleConditionsListener.objectChanged();

        // The multiple-sequences flag is numSelected != 1. For example, numSelected 1 gives false,
        // so Entire Sequence and Non-matching sequences are added disabled while both region
        // choices stay enabled.
        whatToExtractOption = WhatToExtract.addOption(this, numSelected != 1);

        intersectingOption = IntersectingOptions.createIntersectingOption(this);
        concatenateOption = addBooleanOption("concatenate", "Concatenate regions within each sequence", false);
        // While disabled, concatenation reads as false; the what-to-extract listener disables it
        // for the whole-sequence choices.
        concatenateOption.setDisabledValue(false);
        concatenateOption.setDescription("If this is on and there are multiple matching regions within a sequence, the regions will be concatenated");

        includeIntergenicRegionsOption = addBooleanOption("includeIntergenicRegionsOption", "Include Intergenic Regions", false);
        includeIntergenicRegionsOption.setDescription("Include regions between intervals in annotations with multiple intervals");
        includeIntergenicRegionsOption.setDisabledValue(false);

        dontMatchTruncatedOption = addBooleanOption("dontMatchTruncated", "Don't match truncated annotations", false);
        dontMatchTruncatedOption.setDescription("For the specified type of annotation, don't match if the annotation is marked as truncated on either end");

        // Finds the option value for Region, which is the choice the flanking-base context is tied
        // to below.
        WhatToExtract.WhatToExtractOptionValue flankingAvailableOptionValue = null;
        for(WhatToExtract.WhatToExtractOptionValue value : whatToExtractOption.getPossibleOptionValues()) {
            if(value.extract == WhatToExtract.Region) {
                flankingAvailableOptionValue = value;
                break;
            }
        }

        // The flanking controls live in their own Options object so they can be collapsed as a
        // group and made dependent on the Region choice. Each count is enabled only while its
        // checkbox is ticked and reads 0 while disabled.
        Options contextOptions = new Options(getClass());
        contextOptions.beginAlignHorizontally("", false);
        includeUpstreamOption = contextOptions.addBooleanOption("includeUpstreamBasesOption", "Include upstream (5') flanking bases: ", false);
        // Counts range from 0 up to Integer.MAX_VALUE and default to 0.
        numUpstreamBasesOption = contextOptions.addIntegerOption("numUpstreamBasesOption", "", 0, 0, Integer.MAX_VALUE);
        includeUpstreamOption.addDependent(numUpstreamBasesOption, true);
        numUpstreamBasesOption.setDisabledValue(0);
        contextOptions.endAlignHorizontally();
        contextOptions.beginAlignHorizontally("", false);
        includeDownstreamOption = contextOptions.addBooleanOption("includeDownstreamBasesOption", "Include downstream (3') flanking bases: ", false);
        numDownstreamBasesOption = contextOptions.addIntegerOption("numDownstreamBasesOption", "", 0, 0, Integer.MAX_VALUE);
        includeDownstreamOption.addDependent(numDownstreamBasesOption, true);
        numDownstreamBasesOption.setDisabledValue(0);
        contextOptions.endAlignHorizontally();

        addCollapsibleChildOptions("extractionContextOptions", "Extraction Context", "", contextOptions, true, true);
        // The context options are tied to the Region value; if no such value was found, the whole
        // what-to-extract combo is disabled instead.
        if(flankingAvailableOptionValue != null) {
            whatToExtractOption.addChildOptionsDependent(contextOptions, flankingAvailableOptionValue, false);    
        }
        else {
            whatToExtractOption.setEnabled(false);
        }

        consensusOptions = new ConsensusOptions(true, selectedDocuments);
        consensusOptions.c(true);
        consensusOptions.d(false);
        consensusOptions.e(false);

        // The consensus section is shown when nothing is selected or when the selected alignments
        // yielded reference annotations. For example, with two plain sequences selected and no
        // alignment, the set is empty and the section is left out.
        if(selectedDocuments.length == 0 || referenceAnnotations.size() > 0) {
            addCollapsibleChildOptions("consensusOptions", "Consensus Options", "Settings to create a consensus sequence if annotations are to be extracted from a consensus sequence", consensusOptions, false, true);
        }

        // Keeps the intergenic switch enabled only while the context options are enabled.
        SimpleListener contextOptionsListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                includeIntergenicRegionsOption.setEnabled(contextOptions.isEnabled());
            }
        };
        contextOptions.addChangeListener(contextOptionsListener);
        // For Entire and Non-matching sequences, concatenation and intersecting handling are
        // disabled and read their disabled values: false and Include All.
        SimpleListener whatToExtractListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                boolean wholeSequence = getWhatToExtract().entire;
                concatenateOption.setEnabled(!wholeSequence);
                intersectingOption.setEnabled(!wholeSequence);
            }
        };
        whatToExtractOption.addChangeListener(whatToExtractListener);
        // Both listeners run once here so the initial enabled states follow the default choices.
        whatToExtractListener.objectChanged();
        contextOptionsListener.objectChanged();

    }

    void setIntersectingValue(OptionValue intersectingValue) {
        intersectingOption.setValue(intersectingValue);
    }

    /**
     * Returns true on the first annotation that matches. Track annotations are tested with their
     * own track. A document without a track manager has no tracks, so only the reference
     * annotations are tested, each with a null track, which a track-name row compares as "[none]".
     */
    @SuppressWarnings({"unchecked"})
    public boolean hasMatchingAnnotations(SequenceAlignmentDocument selectedDocument) {
        SequenceTrack.Manager manager = SequenceTrack.getTrackManager(selectedDocument);
        List<SequenceTrack> tracks = Collections.emptyList();
        if(manager != null) {
            tracks = manager.getTracks();
        }
        Set<SequenceAnnotation> allAnnotations = new HashSet<SequenceAnnotation>();
        for(SequenceTrack track : tracks) {
            List<SequenceAnnotation> annotations = track.getSequenceAnnotations(ProgressListener.EMPTY);
            for (SequenceAnnotation a : annotations) {
                if(matches(a, track)) {
                    return true;
                }
            }
            allAnnotations.addAll(annotations);
        }

        // Check the static annotations not overridden by a track annotation
        Set<SequenceAnnotation> unmatchedAnnotations = new HashSet<SequenceAnnotation>();
        unmatchedAnnotations.addAll(referenceAnnotations);
        unmatchedAnnotations.removeAll(allAnnotations);
        for(SequenceAnnotation a : unmatchedAnnotations) {
            if(matches(a, null)) {
                return true;
            }
        }
        return false;
    }

    public ConsensusOptions getConsensusOptions() {
        return consensusOptions;
    }

    /**
     * Each factory call builds a fresh OptionValue. The combo defaults to Include fully contained
     * (index 2 of the array) and reads Include All while disabled.
     */
    static class IntersectingOptions {

        static OptionValue createIncludeAllValue() {
            return new OptionValue("include", "Include All");
        }

        static OptionValue createExcludeValue() {
            return new OptionValue("exclude", "Exclude");
        }

        static OptionValue createIncludeContainedValue() {
            return new OptionValue("includeContained", "Include fully contained");
        }

        static ComboBoxOption<OptionValue> createIntersectingOption(Options addTo) {
            OptionValue[] possibleValues = {createExcludeValue(), createIncludeAllValue(), createIncludeContainedValue()};
            ComboBoxOption<OptionValue> intersectingOptions = addTo.addComboBoxOption("intersecting", "Intersecting Annotations:", possibleValues, possibleValues[2]);
            intersectingOptions.setDescription("What to do with other annotations that intersect with the matched region");
            intersectingOptions.setDisabledValue(createIncludeAllValue());
            return intersectingOptions;
        }
    }

    /**
     * Each constant carries its persisted name, label and description, plus two flags: entire
     * picks whole sequences instead of regions, and inverse picks what does not match. isEntire
     * and isInverse read these flags from the current combo value.
     */
    enum WhatToExtract {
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

        /**
         * Builds one value per constant in declaration order, so Region comes first and becomes
         * the combo default.
         */
        private static List<WhatToExtractOptionValue> getAllOptions(boolean hasMultipleSequences) {
            List<WhatToExtractOptionValue> options = new ArrayList<WhatToExtractOptionValue>();
            for(WhatToExtract w : WhatToExtract.values()) {
                options.add(new WhatToExtractOptionValue(w, hasMultipleSequences));
            }
            return options;
        }

        static ComboBoxOption<WhatToExtractOptionValue> addOption(Options addTo, boolean hasMultipleSequences) {
            List<WhatToExtractOptionValue> values = getAllOptions(hasMultipleSequences);
            ComboBoxOption<WhatToExtractOptionValue> toReturn = addTo.addComboBoxOption("whatToExtract", "What to extract:", values, values.get(0));
            toReturn.setDescription("What to extract based on the criteria above");
            return toReturn;
        }

        static class WhatToExtractOptionValue extends OptionValue {
            private final WhatToExtract extract;

            WhatToExtractOptionValue(WhatToExtract extract, boolean hasMultipleSequences) {
                // The value is enabled unless it is a whole-sequence choice without multiple
                // sequences: Region is always enabled, while Entire is enabled only when
                // hasMultipleSequences is true.
                super(extract.name, extract.label, extract.description, !extract.entire || hasMultipleSequences);
                this.extract = extract;
            }
        }
    }

    /**
     * With the truncation switch on, any interval truncated at either end rejects the annotation
     * before any row is consulted. With the radio at all, every row must match; otherwise one
     * matching row suffices. With no rows, the all branch yields true and the any branch yields
     * false.
     */
    @Override
    public boolean matches(SequenceAnnotation annotation, SequenceTrack track) {
        if(isDontMatchTruncated()) {
            for(SequenceAnnotationInterval interval : annotation.getIntervals()) {
                if(interval.isTruncatedAtMinimumIndex() || interval.isTruncatedAtMaximumIndex()) {
                    return false;
                }
            }
        }
        if(getValue(matchKey).equals(matchAllValue)) {
            for(Options conditionValue : this.getMultipleOptions(annotationKey).getValues()) {
                if(!((ExtractAnnotationsRowOptions)conditionValue).matches(annotation, track)) return false;
            }
            return true;
        }
        else {
            for(Options conditionValue : this.getMultipleOptions(annotationKey).getValues()) {
                if(((ExtractAnnotationsRowOptions)conditionValue).matches(annotation, track)) return true;
            }
            return false;
        }
    }

    boolean isConcatenate() {
        return concatenateOption.getValue();
    }

    private boolean isDontMatchTruncated() {
        return dontMatchTruncatedOption.getValue();
    }

    void setDontMatchTruncated(boolean dontMatchTruncated) {
        dontMatchTruncatedOption.setValue(dontMatchTruncated);
    }

    boolean isInverse() {
        return getWhatToExtract().inverse;
    }

    private WhatToExtract getWhatToExtract() {
        return whatToExtractOption.getValue().extract;
    }

    boolean isEntire() {
        return getWhatToExtract().entire;
    }

    /**
     * Builds the value with the multiple-sequences flag set, so the value passed in is enabled
     * even for the whole-sequence choices.
     */
    void setWhatToExtract(WhatToExtract option) {
        whatToExtractOption.setValue(new WhatToExtract.WhatToExtractOptionValue(option, true));
    }

    /**
     * Returns the counts as [upstream, downstream], in that order.
     */
    List<Integer> getFlankingBases() {
        return Arrays.asList(numUpstreamBasesOption.getValue(), numDownstreamBasesOption.getValue());
    }

    /**
     * Sets each count, and ticks its include box only for a positive count; a count of 0 leaves
     * the box as it was. For example, (100, 0) ticks upstream only.
     */
    void setFlankingBases(int upstream, int downstream) {
        numUpstreamBasesOption.setValue(upstream);
        if(upstream > 0) {
            includeUpstreamOption.setValue(true);
        }
        numDownstreamBasesOption.setValue(downstream);
        if(downstream > 0) {
            includeDownstreamOption.setValue(true);
        }
    }

    boolean isIncludeIntergenicRegions() {
        return includeIntergenicRegionsOption.getValue();
    }

    void setIncludeIntergenicRegions(boolean includeIntergenic) {
        this.includeIntergenicRegionsOption.setValue(includeIntergenic);
    }

    /**
     * The extractor receives the current intersecting choice, while concatenate is taken from the
     * argument instead of from the option.
     */
    SequenceExtractor createExtractor(final SequenceDocument sequence, boolean concatenate) {
        return SequenceExtractor.createExtractor(sequence, concatenate, intersectingOption.getValue());
    }

    /**
     * Rejects the call while concatenation is disabled, which the what-to-extract listener does
     * for whole-sequence choices, so callers must pick a region-based choice first.
     */
    void setConcatenate(boolean concatenate) {
        if(!concatenateOption.isEnabled()) {
            throw new IllegalStateException("Concatenate is disabled");
        }
        concatenateOption.setValue(concatenate);
    }
}

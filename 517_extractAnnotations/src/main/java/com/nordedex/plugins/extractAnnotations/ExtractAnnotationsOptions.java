/*
 * Holds the user's choices for extracting annotations and decides whether an annotation or an
 * alignment matches them. The constructor builds an all/any switch over a repeatable list of
 * filter rows, a choice of what to extract, handling of intersecting annotations, flanking-base
 * counts and consensus settings. It also wires listeners that enable or disable options as other
 * choices change. matches applies the truncation check and then combines the rows' verdicts, and
 * matchesDocument feeds it each track annotation and then the leftover candidate annotations.
 * Getters and setters hand the chosen values to the extraction code, which gets its extractor
 * through createExtractor.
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

/**
 * One instance serves both as the dialog's options and as the AnnotationMatcher, delegating each
 * test to the rows held under ANNOTATION_OPTION.
 */
class ExtractAnnotationsOptions extends Options implements AnnotationMatcher {
    static final OptionValue matchAll = new OptionValue("all", "Match all of the following");
    static final OptionValue matchAny = new OptionValue("any", "Match any of the following");
    static final String ANNOTATION_OPTION = "annotation";
    static final String MATCH_OPTION = "match";

    private final BooleanOption concatenateOption;
    private final BooleanOption dontMatchTruncatedOption;
    private final ComboBoxOption<WhatToExtract.WhatToExtractOptionValue> whatToExtractOption;
    private final IntegerOption upstreamBasesOption;
    private final IntegerOption downstreamBasesOption;
    private final ComboBoxOption<OptionValue> intersectingOption;
    private final BooleanOption includeUpstreamOption;
    private final BooleanOption includeDownstreamOption;
    private final BooleanOption includeIntergenicOption;
    /**
     * Annotations collected by the template row from alignment tracks and consensus sequences at
     * construction; matchesDocument subtracts the track ones to reach the rest.
     */
    private final Set<SequenceAnnotation> candidateAnnotations;

    private final ConsensusOptions consensusOptions;

    /**
     * numberSelected decides whether the whole-sequence extraction choices are enabled: they are
     * only when it is not exactly 1. documents supplies alignments for the annotation scan and the
     * consensus settings, and candidateSeqs supplies sequences for the row suggestions.
     */
    ExtractAnnotationsOptions(AnnotatedPluginDocument[] documents, List<? extends SequenceDocument> candidateSeqs, int numberSelected) throws DocumentOperationException {
        super(ExtractAnnotationsRowOptions.class);
        OptionValue[] matchValues = new OptionValue[]{matchAll, matchAny};
        beginAlignHorizontally(null, false);
        final RadioOption matchRadio = addRadioOption(MATCH_OPTION, "", matchValues, matchAll, Alignment.HORIZONTAL_ALIGN);
        endAlignHorizontally();
        // This row is the template for the repeatable list; its collected annotations are kept
        // before it is handed to the list.
        ExtractAnnotationsRowOptions options = new ExtractAnnotationsRowOptions(documents, candidateSeqs);
        candidateAnnotations = options.getAnnotations();
        addMultipleOptions(ANNOTATION_OPTION, options, false);



        // Enables the all/any switch only when more than one row exists, since with a single row
        // both modes return that row's result. The updating flag stops re-entry if enabling the
        // radio fires this listener again.
        SimpleListener annotationsListener = new SimpleListener() {
            boolean updating = false;

            @Override
            public void objectChanged() {
                if(updating) {
                    return;
                }
                updating = true;
                MultipleOptions multipleOptions = getMultipleOptions(ANNOTATION_OPTION);
                matchRadio.setEnabled(multipleOptions.getValues().size()>1);
                updating = false;
            }
        };

        addChangeListener(annotationsListener);
        // Run once now so the switch state matches the rows present from the start.
        annotationsListener.objectChanged();


        whatToExtractOption = WhatToExtract.addOption(this, numberSelected != 1);
        intersectingOption = IntersectingOptions.addIntersectingOption(this);
        concatenateOption = addBooleanOption("concatenate", "Concatenate regions within each sequence", false);
        concatenateOption.setDisabledValue(false);
        concatenateOption.setDescription("If this is on and there are multiple matching regions within a sequence, the regions will be concatenated");
        includeIntergenicOption = addBooleanOption("includeIntergenicRegionsOption", "Include Intergenic Regions", false);
        includeIntergenicOption.setDescription("Include regions between intervals in annotations with multiple intervals");
        includeIntergenicOption.setDisabledValue(false);
        dontMatchTruncatedOption = addBooleanOption("dontMatchTruncated", "Don't match truncated annotations", false);
        dontMatchTruncatedOption.setDescription("For the specified type of annotation, don't match if the annotation is marked as truncated on either end");

        // Finds the Region value so the flanking-bases group can be tied to it; it stays null if
        // no such value is offered.
        WhatToExtract.WhatToExtractOptionValue optionValue = null;
        for (WhatToExtract.WhatToExtractOptionValue possibleOptionValue : whatToExtractOption.getPossibleOptionValues()) {
            if(possibleOptionValue.extract == WhatToExtract.Region) {
                optionValue = possibleOptionValue;
                break;
            }
        }

        Options regionExtractionOptions = new Options(this.getClass());

        regionExtractionOptions.beginAlignHorizontally("", false);
        includeUpstreamOption = regionExtractionOptions.addBooleanOption("includeUpstreamBasesOption", "Include upstream (5') flanking bases: ", false);
        upstreamBasesOption = regionExtractionOptions.addIntegerOption("numUpstreamBasesOption", "", 0, 0, Integer.MAX_VALUE);
        // Ticking the include box enables the count beside it; while disabled the count's disabled
        // value is 0.
        includeUpstreamOption.addDependent(upstreamBasesOption, true);
        upstreamBasesOption.setDisabledValue(0);
        regionExtractionOptions.endAlignHorizontally();

        regionExtractionOptions.beginAlignHorizontally("", false);
        includeDownstreamOption = regionExtractionOptions.addBooleanOption("includeDownstreamBasesOption", "Include downstream (3') flanking bases: ", false);
        downstreamBasesOption = regionExtractionOptions.addIntegerOption("numDownstreamBasesOption", "", 0, 0, Integer.MAX_VALUE);
        includeDownstreamOption.addDependent(downstreamBasesOption, true);
        downstreamBasesOption.setDisabledValue(0);
        regionExtractionOptions.endAlignHorizontally();

        addCollapsibleChildOptions("extractionContextOptions", "Extraction Context", "", regionExtractionOptions, true, true);

        // The flanking group is enabled only while Region is selected; without a Region value the
        // whole what-to-extract choice is disabled instead.
        if (optionValue != null) {
            whatToExtractOption.addChildOptionsDependent(regionExtractionOptions, optionValue, false);
        } else {
            whatToExtractOption.setEnabled(false);
        }

        consensusOptions = new ConsensusOptions(true, documents);
        consensusOptions.c(true);
        consensusOptions.d(false);
        consensusOptions.e(false);
        // Consensus settings are shown when no documents were passed or when the alignments
        // yielded at least one annotation.
        if(documents.length == 0 || candidateAnnotations.size() > 0) {
            addCollapsibleChildOptions("consensusOptions", "Consensus Options", "Settings to create a consensus sequence if annotations are to be extracted from a consensus sequence", consensusOptions, false, true);
        }

        //Enable/Disable dependent options onChange
        SimpleListener visibilityListener = new SimpleListener() {
            // Intergenic regions follow the flanking group, so they are offered only while that
            // group is enabled.
            public void objectChanged() {
                includeIntergenicOption.setEnabled(regionExtractionOptions.isEnabled());
            }
        };
        regionExtractionOptions.addChangeListener(visibilityListener);
        SimpleListener whatToExtractListener = new SimpleListener() {
            public void objectChanged() {
                // Whole-sequence choices return entire sequences, so concatenating regions and
                // handling intersecting annotations do not apply and are disabled.
                boolean isEntire = (getWhatToExtract().entire);
                concatenateOption.setEnabled(!isEntire);
                intersectingOption.setEnabled(!isEntire);
            }
        };
        whatToExtractOption.addChangeListener(whatToExtractListener);
        // Both listeners run once now so the enabled states match the initial values before any
        // user change.
        whatToExtractListener.objectChanged();

        visibilityListener.objectChanged();
    }

    void setIntersectingValue(OptionValue value) {
        intersectingOption.setValue(value);
    }

    /**
     * Returns true as soon as any annotation on a track matches with that track passed in. With no
     * track manager the track loop is skipped. Track annotations are gathered so they can be
     * removed from candidateAnnotations, and what remains is tested with a null track.
     * candidateAnnotations covers every alignment scanned at construction, not only this one.
     */
    public boolean matchesDocument(SequenceAlignmentDocument alignmentDocument) {
        SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(alignmentDocument);
        List<SequenceTrack> tracks = Collections.emptyList();
        if (trackManager != null) {
            tracks = trackManager.getTracks();
        }

        Set<SequenceAnnotation> trackAnnotations = new HashSet<SequenceAnnotation>();
        for (SequenceTrack sequenceTrack : tracks) {
            List<SequenceAnnotation> trackAnnotation = sequenceTrack.getSequenceAnnotations(ProgressListener.EMPTY);
            for (SequenceAnnotation sequenceAnnotation : trackAnnotation) {
                if(matches(sequenceAnnotation, sequenceTrack)) {
                    return true;
                }
            }
            trackAnnotations.addAll(trackAnnotation);
        }
        // Only those on consensus
        Set<SequenceAnnotation> annotations = new HashSet<SequenceAnnotation>();
        annotations.addAll(candidateAnnotations);
        annotations.removeAll(trackAnnotations);
        for (SequenceAnnotation annotation : annotations) {
            if(this.matches(annotation, null)) {
                return true;
            }
        }
        return false;
    }

    public ConsensusOptions getConsensusOptions() {
        return consensusOptions;
    }


    static class IntersectingOptions {
        static OptionValue includeValue() {
            return new OptionValue("include", "Include All");
        }

        static OptionValue excludeValue() {
            return new OptionValue("exclude", "Exclude");
        }

        static OptionValue includeContainedValue() {
            return new OptionValue("includeContained", "Include fully contained");
        }

        /**
         * Order is exclude, include all, include fully contained; the default is the third entry,
         * include fully contained, and a disabled combo reports include all.
         */
        static ComboBoxOption<OptionValue> addIntersectingOption(Options options) {
            OptionValue[] valuesArray = new OptionValue[]{excludeValue(), includeValue(), includeContainedValue()};
            ComboBoxOption<OptionValue> intersectingOption = options.addComboBoxOption("intersecting",
                    "Intersecting Annotations:", valuesArray, valuesArray[2]);
            intersectingOption.setDescription("What to do with other annotations that intersect with the matched region");
            intersectingOption.setDisabledValue(includeValue());
            return intersectingOption;
        }
    }
    /**
     * entire marks whole-sequence results and inverse marks taking what does not match; for
     * example EntireInverse yields sequences with no matching annotation.
     */
    static enum WhatToExtract {
        Region("annotatedRegion", "Annotated Region", null, false, false),
        RegionInverse("regionInverse", "Inverse of annotated region", "Extract all regions that don't match criteria", false, true),
        Entire("entireSequence", "Entire Sequence", "Extract all sequences with an annotation matching criteria", true, false),
        EntireInverse("entireInverse", "Non-matching sequences", "Extract all sequences with no annotations matching criteria", true, true)
        ;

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
         * showDisabled is passed to every value, but only the entire ones depend on it.
         */
        private static List<WhatToExtractOptionValue> getAllOptions(boolean showDisabled) {
            List<WhatToExtractOptionValue> optionValues = new ArrayList<WhatToExtractOptionValue>();
            for (WhatToExtract whatToExtract : values()) {
                optionValues.add(new WhatToExtractOptionValue(whatToExtract, showDisabled));
            }
            return optionValues;
        }
        static ComboBoxOption<WhatToExtractOptionValue> addOption(Options options, boolean showDisabled) {
            List<WhatToExtractOptionValue> optionValues = getAllOptions(showDisabled);
            ComboBoxOption<WhatToExtractOptionValue> option = options.addComboBoxOption("whatToExtract",
                    "What to extract:", optionValues, optionValues.get(0));
            option.setDescription("What to extract based on the criteria above");
            return option;
        }
        static class WhatToExtractOptionValue extends OptionValue {
            private final WhatToExtract extract;

            WhatToExtractOptionValue(WhatToExtract extract, boolean showDisabled) {
                // Enabled unless the entry is a whole-sequence one and showDisabled is false; for
                // example Entire with showDisabled false is shown disabled, while Region and
                // RegionInverse are always enabled.
                super(extract.name, extract.label, extract.description, !extract.entire || showDisabled);
                this.extract = extract;
            }
        }
    }

    @Override
    public boolean matches(SequenceAnnotation annotation, SequenceTrack track) {
        // Any interval cut off at either end rejects the annotation before the rows are consulted.
        if(isDontMatchTruncated()) {
            for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                if(interval.isTruncatedAtMinimumIndex() || interval.isTruncatedAtMaximumIndex()) {
                    return false;
                }
            }
        }

        // All mode: every row must match, so with no rows this returns true.
        if(getValue(MATCH_OPTION).equals(matchAll)) {
            for (Options options : getMultipleOptions(ANNOTATION_OPTION).getValues()) {
                ExtractAnnotationsRowOptions annotationOptions = (ExtractAnnotationsRowOptions) options;
                if(!annotationOptions.matches(annotation, track)) {
                    return false;
                }
            }
            return true;
        }

        // Any mode: the first matching row decides, so with no rows this returns false.
        for (Options options : getMultipleOptions(ANNOTATION_OPTION).getValues()) {
            ExtractAnnotationsRowOptions annotationOptions = (ExtractAnnotationsRowOptions) options;
            if (annotationOptions.matches(annotation, track)) {
                return true;
            }
        }
        return false;
    }


    boolean isConcatenate() {
        return concatenateOption.getValue();
    }

    private boolean isDontMatchTruncated() {
        return dontMatchTruncatedOption.getValue();
    }

    void setDontMatchTruncated(boolean dontMatch) {
        dontMatchTruncatedOption.setValue(dontMatch);
    }

    /**
     * Read from the current combo value each time, so it follows later changes by the user or by
     * setWhatToExtract.
     */
    boolean isInverse() {
        return getWhatToExtract().inverse;
    }

    private WhatToExtract getWhatToExtract() {
        return whatToExtractOption.getValue().extract;
    }

    boolean isEntire() {
        return  getWhatToExtract().entire;
    }

    /**
     * The value is built with its enabled flag forced on, whatever numberSelected was.
     */
    void setWhatToExtract(WhatToExtract whatToExtract) {
        whatToExtractOption.setValue(new WhatToExtract.WhatToExtractOptionValue(whatToExtract, true));
    }

    /**
     * Upstream count first, then downstream.
     */
    List<Integer> getFlankingBases() {
        return Arrays.asList(upstreamBasesOption.getValue(), downstreamBasesOption.getValue());
    }

    /**
     * Include boxes are ticked only for positive counts, and a zero leaves its box as it was. For
     * example setFlankingBases(0, 20) stores both counts and ticks only the downstream box.
     */
    void setFlankingBases(int upstream, int downstream) {
        upstreamBasesOption.setValue(upstream);
        if (upstream > 0) {
            includeUpstreamOption.setValue(true);
        }
        downstreamBasesOption.setValue(downstream);
        if (downstream > 0) {
            includeDownstreamOption.setValue(true);
        }
    }

    boolean isIncludeIntergenic() {
        return includeIntergenicOption.getValue();
    }

    void setIncludeIntergenic(boolean includeIntergenic) {
        includeIntergenicOption.setValue(includeIntergenic);
    }

    /**
     * Passes the current intersecting choice so the extractor treats overlapping annotations as
     * the user chose.
     */
    AnnotationExtractor createExtractor(SequenceDocument seq, boolean truncateFlankingBases) {
        return AnnotationExtractor.create(seq, truncateFlankingBases, intersectingOption.getValue());
    }

    /**
     * Concatenate is disabled while a whole-sequence choice is selected, so set the extraction
     * choice first or this throws.
     */
    void setConcatenate(boolean concatenate) {
        if(!concatenateOption.isEnabled()) {
            throw new IllegalStateException("Concatenate is disabled");
        }
        concatenateOption.setValue(concatenate);
    }
}

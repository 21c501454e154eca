/*
 * Defines the count types that expression values can be based on. Each type pairs an OptionValue
 * with four property names: three track-level names, for the total count, the total count
 * excluding the upper quartile and the median count, and one for the raw count stored on each
 * annotation. Callers convert a selected OptionValue back with forOptionValue and then read
 * whichever property name their normalization needs.
 */
package com.nordedex.plugins.expressionAnalysis;

import com.nordedex.geneious.publicapi.plugin.Options.OptionValue;

import java.util.ArrayList;
import java.util.List;

public enum ValueToCompare {
    Reads(
            new OptionValue("reads", "Reads", "(not recommended)"),
            "Reads - Total Expressed",
            "Reads - Total Expressed Excluding Upper Quartile",
            "Reads - Median Expressed",
            "Raw Read Count"
    ),
    Fragments(
            new OptionValue("fragments", "Fragments", "(not recommended)"),
            "Fragments - Total Expressed",
            "Fragments - Total Expressed Excluding Upper Quartile",
            "Fragments - Median Expressed",
            "Raw Fragment Count"
    ),
    /**
     * This option value is built without a description, unlike the other two.
     */
    Transcripts(
            new OptionValue("transcripts", "Transcripts"),
            "Transcripts - Total Expressed",
            "Transcripts - Total Expressed Excluding Upper Quartile",
            "Transcripts - Median Expressed",
            "Raw Transcript Count"
    );

    private final OptionValue optionValue;
    /**
     * The three track property names are given in the constructor in the order total, excluding
     * upper quartile, median, which differs from the order of the getters below.
     */
    private final String totalCountTrackPropertyName;
    private final String totalCountExcludingUpperQuartileTrackPropertyName;
    private final String medianCountTrackPropertyName;
    private final String rawCountOnAnnotationPropertyName;

    private ValueToCompare(OptionValue optionValue, String totalCountTrackPropertyName,
                           String totalCountExcludingUpperQuartileTrackPropertyName,
                           String medianCountTrackPropertyName, String rawCountOnAnnotationPropertyName) {
        this.optionValue = optionValue;
        this.totalCountTrackPropertyName = totalCountTrackPropertyName;
        this.totalCountExcludingUpperQuartileTrackPropertyName = totalCountExcludingUpperQuartileTrackPropertyName;
        this.medianCountTrackPropertyName = medianCountTrackPropertyName;
        this.rawCountOnAnnotationPropertyName = rawCountOnAnnotationPropertyName;
    }

    public String getTotalCountTrackPropertyName() {
        return totalCountTrackPropertyName;
    }

    public String getRawCountOnAnnotationPropertyName() {
        return rawCountOnAnnotationPropertyName;
    }

    public String getMedianCountTrackPropertyName() {
        return medianCountTrackPropertyName;
    }

    public String getTotalCountExcludingUpperQuartileTrackPropertyName() {
        return totalCountExcludingUpperQuartileTrackPropertyName;
    }

    public OptionValue getOptionValue() {
        return optionValue;
    }

    /**
     * Matching uses OptionValue.equals. An IllegalArgumentException is thrown when no constant
     * matches.
     */
    public static ValueToCompare forOptionValue(OptionValue optionValue) {
        for(ValueToCompare type : values()) {
            if(type.optionValue.equals(optionValue)) {
                return type;
            }
        }
        throw new IllegalArgumentException();
    }

    /**
     * A new list is built on each call, in declaration order.
     */
    public static List<OptionValue> getOptionValues() {
        List<OptionValue> values = new ArrayList<OptionValue>();
        for(ValueToCompare type : values()) {
            values.add(type.optionValue);
        }
        return values;
    }
}

/*
 * Lists the normalization choices as OptionValues. A chosen value can be mapped back to its
 * constant with forOptionValue, and the full list can be built for an options control.
 */
package com.nordedex.plugins.expressionAnalysis;

import com.nordedex.geneious.publicapi.plugin.Options.OptionValue;

import java.util.ArrayList;
import java.util.List;

public enum NormalizationMethod {
    TotalCount(new OptionValue("total", "Total Count", "Based on the total number of reads mapped to all genes (not recommended)")),
    Median(new OptionValue("median", "Median Expression", "Based on the median expression level of all genes")),
    TotalCountExcludingUpperQuartile(new OptionValue("excludeUpperQuartile", "Total Count Excluding Upper Quartile", "Excludes the 25% most highly expressed genes when normalizing by total count")),
    DESeq(new OptionValue("medianOfExpressionRatios", "Median of Gene Expression Ratios", "Using the DESeq method of the median of the ratio of reads per gene between samples (recommended)")),
    ;

    private final OptionValue optionValue;

    private NormalizationMethod(OptionValue optionValue) {
        this.optionValue = optionValue;
    }

    public OptionValue getOptionValue() {
        return optionValue;
    }

    /**
     * Matching uses OptionValue.equals. An IllegalArgumentException is thrown when no constant
     * matches.
     */
    public static NormalizationMethod forOptionValue(OptionValue optionValue) {
        for(NormalizationMethod method : values()) {
            if(method.optionValue.equals(optionValue)) {
                return method;
            }
        }
        throw new IllegalArgumentException();
    }

    /**
     * A new list is built on each call, in declaration order, so the order of the constants sets
     * the order of the choices.
     */
    public static List<OptionValue> getOptionValues() {
        List<OptionValue> values = new ArrayList<OptionValue>();
        for(NormalizationMethod method : values()) {
            values.add(method.optionValue);
        }
        return values;
    }

    public String getLabel() {
        return getOptionValue().getLabel();
    }
}

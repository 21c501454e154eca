/*
 * Adds a single row to a caller-supplied Options panel with two region pickers that bound a fully
 * annotated region, and checks and describes the chosen pair. Both pickers draw from
 * NextgenBiologicsAnnotator.REGION_NAMES in its order. validate relies on that order to reject an
 * end region that comes before the start.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.List;

class FullyAnnotatedRegionOptions {

    public final Options.ComboBoxOption<Options.OptionValue> startOption;
    public final Options.ComboBoxOption<Options.OptionValue> endOption;

    private Options options;

    public FullyAnnotatedRegionOptions(Options options) {
        this.options = options;

        options.beginAlignHorizontally();
        List<Options.OptionValue> values = buildOptionValues();
        // The start picker omits the last region and defaults to the first; the end picker offers
        // every region and defaults to the second-to-last.
        startOption = options.addComboBoxOption("fullyAnnotatedStart", "A fully annotated region is between", values.subList(0, values.size() - 1), values.get(0));
        endOption = options.addComboBoxOption("fullyAnnotatedEnd", "and", values, values.get(values.size() - 2));
        options.addLabel("inclusive");
        options.endAlignHorizontally();
    }

    private static List<Options.OptionValue> buildOptionValues() {
        List<Options.OptionValue> optionValues = new ArrayList<Options.OptionValue>();
        for(String region : NextgenBiologicsAnnotator.REGION_NAMES) {
            optionValues.add(new Options.OptionValue(region, region));
        }
        return optionValues;
    }

    public String validate() {
        List<String> validRegions = getValidEndValues();
        if (validRegions.isEmpty()) {
            return "The options you selected aren't valid. The second fully annotated region (" + ((Options.OptionValue)endOption.getValue()).getName() +
                    ") must not be before the first one (" + ((Options.OptionValue)startOption.getValue()).getName() + ")";
        }
        return null;
    }

    /**
     * Walks the region names from the start region up to and including the end region. For names
     * [A, B, C, D], start B and end C give [B, C]. Start C and end B break at B before C is
     * reached, giving an empty list, which validate reports as an error.
     */
    public List<String> getValidEndValues() {
        String startRegion = ((Options.OptionValue)startOption.getValue()).getName();
        String endRegion = ((Options.OptionValue)endOption.getValue()).getName();
        List<String> validRegions = new ArrayList<String>();
        boolean haveValidatedStart = false;
        
        for (String region : NextgenBiologicsAnnotator.REGION_NAMES) {
            if (region.equals(startRegion)) {
                haveValidatedStart = true;
            }
            if (haveValidatedStart)
                validRegions.add(region);
            if (region.equals(endRegion)) {
                break;
            }
        }

        return validRegions;
    }

    /**
     * Reads as "start -> end", using the option names rather than their labels.
     */
    public String describe() {
        return ((Options.OptionValue)startOption.getValue()).getName() + " -> " + ((Options.OptionValue)endOption.getValue()).getName();
    }
    public void setValues(String start, String end) {
        options.setStringValueOrCrash(startOption.getName(), start);
        options.setStringValueOrCrash(endOption.getName(), end);
    }
}

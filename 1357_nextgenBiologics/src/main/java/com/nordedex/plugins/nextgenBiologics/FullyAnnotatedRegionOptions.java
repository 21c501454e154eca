package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.List;

/**
 * Used to construct and user-modify a pair of regions specifying how a fully annotated region should be defined.
 * <p>
 * Two {@link Options.ComboBoxOption}s are used to indicate the start and end conditions for defining a fully annotated
 * region. Inserts labels in Options to make it read nicer.
 *
 */
class FullyAnnotatedRegionOptions {

    private Options options;

    public final Options.ComboBoxOption<Options.OptionValue> startOption;
    public final Options.ComboBoxOption<Options.OptionValue> endOption;

    public FullyAnnotatedRegionOptions(Options options) {
        this.options = options;
        options.beginAlignHorizontally();
        List<Options.OptionValue> regionValues = getRegionValues();
        // The start list leaves out the last region so the range can never begin at the final
        // region; the end defaults to the second-to-last region. Needs at least two region names.
        startOption = options.addComboBoxOption("fullyAnnotatedStart", "A fully annotated region is between", regionValues.subList(0, regionValues.size() - 1), regionValues.get(0));
        endOption = options.addComboBoxOption("fullyAnnotatedEnd", "and", regionValues, regionValues.get(regionValues.size() - 2));
        options.addLabel("inclusive");
        options.endAlignHorizontally();
    }

    private static List<Options.OptionValue> getRegionValues() {
        List<Options.OptionValue> regionValues = new ArrayList<Options.OptionValue>();
        for (String region : NextgenBiologicsAnnotator.REGION_NAMES) {
            regionValues.add(new Options.OptionValue(region, region));
        }
        return regionValues;
    }

    /**
     * Returns null when the selection is valid, otherwise a message for the user.
     */
    public String validate() {
        if(selectedRegions().isEmpty()) {
            return "The options you selected aren't valid. The second fully annotated region (" + endOption.getValue().getName() + ") must not be before the first one (" + startOption.getValue().getName() + ")";
        }
        return null;
    }

    /**
     * Returns the names of the regions from the selected start region to the selected end region, inclusive.
     *
     * @return the list of region names
     *
     */
    public List<String> selectedRegions() {
        String start = startOption.getValue().getName();
        String end = endOption.getValue().getName();
        List<String> selectedRegions = new ArrayList<String>();

        // Regions are collected in the order of REGION_NAMES from start through end; if end comes
        // before start the loop stops first and the list is empty, which validate reports.
        boolean started = false;
        for (String aRegion : NextgenBiologicsAnnotator.REGION_NAMES) {
            if(aRegion.equals(start)) {
                started = true;
            }

            if(started) {
                selectedRegions.add(aRegion);
            }
            if(aRegion.equals(end)) {
                break;
            }
        }

        return selectedRegions;
    }

    public String describe() {
        return startOption.getValue().getName() + " -> " + endOption.getValue().getName();
    }

    /**
     * Both names must be values offered by the combo boxes or the call fails.
     */
    public void setSelection(String start, String end) {
        options.setStringValueOrCrash(startOption.getName(), start);
        options.setStringValueOrCrash(endOption.getName(), end);
    }

}

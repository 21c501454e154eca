/*
 * Builds the settings panel for the repeat finding annotation generator and exposes typed getters
 * and setters over its option objects. The constructor reduces the current selection to a search
 * region, adds a warning row when the input holds many nucleotide sequences, and then lays out the
 * options. The containing and contained repeat filters each sit on one horizontal row, with a
 * checkbox, a number field and, for the first, a trailing label. The region-only checkbox is
 * enabled only when a region was derived. getOptionsHelp builds its HTML help partly from the live
 * option labels and the shared warning strings, so the help text follows the option wording.
 */
package com.nordedex.plugins.alignment;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.net.URL;
import java.util.Arrays;

import javax.swing.JComponent;

/**
 * Options for the repeat finding annotation generator.
 */
class RepeatFindingOptions extends Options {
    /**
     * Public, and quoted in both the maxRepeats description and the help text, so changing it
     * changes the wording in both places.
     */
    public static final String SUBSET_OF_PREFIX = "Subset of";
    /**
     * Shared by the minimum length description and the Limitations section of the help. The help
     * replaces its <br> tags with spaces.
     */
    private static final String longSequenceWarning = "On sequences over a million base pairs, it is strongly recommended you set a minimum repeat length<br>of at least 100 bp or it is likely to take a long time and produce millions of annotations which may be more than Geneious can handle.";
    
    private final BooleanOption excludeContainedRepeatsOption;
    private final BooleanOption excludeContainingRepeatsOption;
    private final IntegerOption containingRepeatsThresholdOption;
    private final IntegerOption maxMismatchesOption;
    private final IntegerOption maxRepeatsOption;
    private final IntegerOption minRepeatSizeOption;
    private final IntegerOption containedFrequencyThresholdOption;
    /**
     * Trailing label of the containing threshold row. getOptionsHelp reads its value, so the help
     * quotes the exact on-screen wording.
     */
    private final Option<String, ? extends JComponent> containingLabelOption;

    /**
     * Used twice: in the warning row added by the constructor, and in the help's Limitations list
     * with line breaks flattened.
     */
    private static final String toolNotDesignedWarning = "This tool is not designed for finding repeats in sequencing data.<br>It may produce hundreds of annotations per sequence causing very poor performance.";
    /**
     * Region computed once from the selection range at construction. It stays stored even while
     * the region-only checkbox is off. It is handed out only through getSelectedRegionFilter.
     */
    private RepeatFindingAnnotationGenerator.SearchRegion selectionFilter;
    private BooleanOption selectedRegionOnlyOption;

    /**
     * Passes a null selection range to the main constructor. Whether the region-only checkbox is
     * enabled then depends on what fromSelection returns for null.
     */
    public RepeatFindingOptions(AnnotatedPluginDocument... documents) {
        this(null, documents);
    }

    public RepeatFindingOptions(SequenceAnnotationGenerator.SelectionRange selectionRange, AnnotatedPluginDocument... documents) {
        // Computed before any option is added, because the region-only checkbox further down is
        // enabled from this value.
        selectionFilter = RepeatFindingAnnotationGenerator.SearchRegion.fromSelection(selectionRange);

        // Counts nucleotide sequences across all given documents. Any count above 1000 (for
        // example 1001 reads) adds a bold, centred warning row with the standard warning icon at
        // the very top of the panel.
        boolean sequenceDataWarning = SequenceUtilities.getNumberOfSequences(
                Arrays.asList(documents), SequenceDocument.Alphabet.NUCLEOTIDE) > 1000;
        if(sequenceDataWarning) {
            String warningText = "<html><b><center>Warning: " + toolNotDesignedWarning + "</center></b></html>";
            addLabelWithIcon(warningText, StandardIcons.warning.getIcons());
        }

        // Default 100 bp, allowed range 4 to 9999. The field is widened to show 8 digits.
        minRepeatSizeOption = addIntegerOption("minRepeatSize", "Minimum repeat length:", 100, 4, 9999);
        minRepeatSizeOption.setPreferredWidthForNumberOfDigits(8);
        minRepeatSizeOption.setDescription("<html>The minimum length in bp of any repeats found. " +
                longSequenceWarning + "</html>");

        // Percentage of the repeat length, 0 to 100. The default of 0 permits no mismatches.
        maxMismatchesOption = addIntegerOption("maxMismatches", "Maximum mismatches:", 0, 0, 100);
        maxMismatchesOption.setPreferredWidthForNumberOfDigits(8);
        maxMismatchesOption.setUnits("%");
        maxMismatchesOption.setDescription("<html>The maximum percentage of a repeat that may contain mismatches. If this is greater than 0," +
                " at least one mismatch<br>will be allowed. On large sequences, allowing mismatches can make the search much slower.</html>");

        String excludeFreqDescription = "Click the help button for a detailed description of this setting.";

        // Checkbox, threshold field and label share one row, so together they read as one phrase:
        // exclude repeats up to N bp longer than contained repeat.
        beginAlignHorizontally(null, false);
        excludeContainingRepeatsOption = addBooleanOption("excludeContainingRepeats",
                "Exclude repeats up to", true);
        // The label is empty because the checkbox text earlier in the row acts as the label.
        // Default 10, range 1 to 9999.
        containingRepeatsThresholdOption =  addIntegerOption("containingRepeatsThreshold",
                "", 10, 1, 9999);
        containingRepeatsThresholdOption.setPreferredWidthForNumberOfDigits(5);
        // Links the threshold field to the checkbox so the field follows the checkbox state.
        excludeContainingRepeatsOption.addDependent(containingRepeatsThresholdOption, true, false);
        containingLabelOption = addLabel("bp longer than contained repeat");
        excludeContainingRepeatsOption.setDescription(
                "<html>When on, repeats with a lower frequency that are slightly longer than a contained repeat of higher<br>frequency will be excluded. "
                        + excludeFreqDescription + "</html>");

        containingRepeatsThresholdOption.setDescription(excludeFreqDescription);
        endAlignHorizontally();

        // Second row: a checkbox, then the frequency field, with the checkbox text acting as the
        // field's label again.
        beginAlignHorizontally(null, false);
        excludeContainedRepeatsOption = addBooleanOption("excludeContainedRepeats",
                "Exclude contained repeats when longer repeat has frequency at least", true);
        excludeContainedRepeatsOption.setDescription(
                "<html>When on, repeats with a higher frequency that are fully contained within a longer repeat of lower frequency will not be annotated<br>in the region where there is a longer repeat. "
                        + excludeFreqDescription + "</html>");
        // Defaults to 3 and cannot be set below 2 through the panel. This matches the help's
        // statement that every repeat has a frequency of at least 2.
        containedFrequencyThresholdOption = addIntegerOption("excludeContainedRepeatsFrequencyThreshold",
                "", 3, 2, 99999);
        containedFrequencyThresholdOption.setPreferredWidthForNumberOfDigits(5);
        excludeContainedRepeatsOption.addDependent(containedFrequencyThresholdOption, true);
        endAlignHorizontally();

        beginAlignHorizontally(null, false);
        // Off by default. With no derived region the box is also disabled, so
        // getSelectedRegionFilter returns null.
        selectedRegionOnlyOption = addBooleanOption("selectedRegionOnly", "Only find repeats in selected region", false);
        selectedRegionOnlyOption.setDescription("<html>" +
                "Only finds repeats that are fully contained within the selected region while still taking the full sequence(s) into account.<br>" +
                "The corresponding region outside of the selected region will not be annotated, but the region can be selected using the<br>" +
                "<i>All Locations</i> property on the results. This option is only available when a single interval is selected on a single sequence." +
                "<html>");

        // Enabled only when the constructor derived a non-null search region from the selection.
        selectedRegionOnlyOption.setEnabled(selectionFilter != null);
        endAlignHorizontally();

        // Default 10000, range 1 to 100000. Its description says the limit applies before the
        // containment filters run.
        maxRepeatsOption = addIntegerOption("maxRepeats",
                "Maximum repeats (approximate) to find:", 10000, 1, 100000);
        maxRepeatsOption.setPreferredWidthForNumberOfDigits(8);
        maxRepeatsOption.setDescription("<html>The approximate maximum number of repeats to find prior to filtering for contained repeats. " +
                "When results are excluded because the limit<br>is reached, then the name of the track produced will begin with the name '" +
                SUBSET_OF_PREFIX + "'. Longer repeats are found in preference to shorter repeats,<br>so when the limit is reached, " +
                "only the shorter repeats will be missing. A single repeat will be annotated in multiple locations so the number of<br>" +
                "results (annotations) produced will be higher than the limit.</html>");
    }

    @Override
    public String getOptionsHelp() {
        // Builds the HTML help on each call. Option labels and the trailing label text are read
        // from the option objects rather than retyped, so renaming them also updates every place
        // the help quotes them. The example image is embedded with a 1-pixel border through
        // getImageHtml.
        String help = "<width=830>" + "<b>Overview</b><br>" +
                "This feature identifies regions in one or more sequences that are repeated elsewhere in the sequences and annotates them onto the sequences. " +
                "Mismatches are optionally allowed although on large sequences this is considerably slower. " +
                "Gapped mismatches are not supported.<br><br>" +

                "<b>Coloring</b><br>" +
                "Annotations are colored based on the frequency of the repeat. The frequency includes the occurrence of the annotated region, so the frequency will " +
                "always be at least 2.<br>" +
                "<ul><li>Yellow: Frequency 2</li>" +
                "<li>Orange: Frequency 3</li>" +
                "<li>Red: Frequency 4 or higher</li></ul>" +

                "<b>Contained Repeats</b><br>" +
                "When a repeat contains a sub-sequence that is repeated elsewhere in the sequence with a " +
                "higher frequency than the containing repeat, then both repeat regions will be annotated. By using the two " +
                "exclusion options (" + "<i>" + excludeContainingRepeatsOption.getLabel() + " X " +
                containingLabelOption.getValue() + "</i>" + " and " +
                "<i>" + excludeContainedRepeatsOption.getLabel() + " X</i>" + "), these can be filtered out as demonstrated in this example:<br>" +
                getImageHtml("exampleForRepeatFindingOptions.png", 1) + "<br>" +

                "<i>" + excludeContainingRepeatsOption.getLabel() + " X " +
                containingLabelOption.getValue() + "</i>" +
                " will only exclude the longest containing repeat if there are multiple levels of nested repeats.<br><br>" +

                "<b>Annotation Properties</b><br>" +
                "<ul><li><b>Name</b>: Repeats are identified (numbered) in order of decreasing length, or when repeats are of equal length, " +
                "they are ordered based on their position " +
                "within the sequence. When mismatches are allowed, it is possible that region 1 may match region 2 which in turn may match region 3. However " +
                "region 1 and region 3 may not be similar enough to be considered repeats. In this case all three regions will be assigned unique repeat identifiers. " +
                "Repeat regions only share repeat identifiers when a set of regions all share the same set of similar regions." +
                "<li><b>" + "Frequency" + "</b>: The number of times this repeat occurs, including this occurrence. " +
                "When allowing mismatches, it is possible that some occurrences of a repeat which are included in the frequency may be assigned a different name in situations where " +
                "region 1 is similar to region 2 and region 2 is similar to region 3, but region 1 is not similar enough to region 3. " +
                "The frequency may also include unannotated repeats when limiting the number of repeats annotated." +

                "<li><b>" + "All Locations" +
                "</b>: Records all locations this repeat was found in, in a semicolon separated list. If multiple sequences were searched, the location " +
                "is prefixed by the sequence name. The location has a + suffix " +
                "if on the forward strand and a - suffix if on the reverse strand. The numeric value is the left most position for forward strand repeats " +
                "and the right most position for reverse strand repeats.</li>" +
                "<li><b>" + "Identical Bases" + "</b>: " +
                "The number of identical nucleotides in the repeat." +

                "<li><b>" + "Mismatched Bases" + "</b>: The number of mismatched nucleotides in the repeat." +

                "<li><b>" + "Percent Identical" + "</b>: The percentage of the nucleotides in the repeat that are identical." +

                "</ul>" +

                "<b>Track Name</b><br>" +
                "The track name includes the maximum mismatches % (if greater than 0) and the minimum " +
                "repeat length in base pairs. The name will be prefixed with the text '" + SUBSET_OF_PREFIX + "' if " +
                "potentially more repeats could have been found by increasing the <i>Maximum repeats</i> setting. Longer repeats are found in preference to shorter repeats, " +
                "so when the limit is reached, only the shorter repeats will be excluded." +

                "<br><br>" +

                "<b>Limitations</b>" +
                "<ul><li>" + toolNotDesignedWarning.replace("<br>", " ") + "</li>" +

                "<li>" + longSequenceWarning.replace("<br>", " ") + "</li>" +

                "<li>Mismatches: This tool will find repeats with substitution mismatches, but will not find gapped mismatches. " +
                "Finding repeats with mismatches is much slower. On large sequences (e.g. whole eukaryote genomes) allowing mismatches is likely to be too " +
                "slow to be feasible. " +
                "Geneious chooses between longer repeats with more mismatches and shorter repeats with fewer mismatches " +
                "by using a 1/-3 scoring matrix, which means there must be 3 matches for every 1 mismatch to extend the repeat. " +
                "When a region is identified as being similar to another region, all regions that look similar spanning the full length of each " +
                "repeat region will be found. This can include similar regions that have mismatches on the ends that would not normally be discovered. " +
                "For example, GATTACA is similar to GATTGCA, so this is a repeat. But GATTACT is just as similar to GATTACA so will now be considered a repeat too. " +
                "If GATTGCA was not present elsewhere in the sequence, GATTACA and GATTACT would not be identified as repeats.</li>" +

                "<li>Circular Sequences: This tool will find repeats across the origin of " +
                "circular sequences as long as the repeat also occurs in another location that does not span the origin, but will sometimes generate " +
                "additional contained repeats of the same frequency that terminate at the origin. Repeats that only span the origin " +
                "and don't occur anywhere else (e.g. between 2 circular sequences or a tandem repeat spanning the origin) will be split into separate " +
                "repeats on either side of the origin.</li>" +

                "<li>Selected Region: When a region is selected, only repeats present in the selected region will be found, while still taking the full " +
                "sequence(s) into account. When allowing mismatches, it may appear to find fewer results due to the final note in the mismatches section above. " +
                "The selected region option is only available when a single interval on a single sequence is selected.</li>" +

                "<li>Tandem Repeats: This tool isn't directly aware of tandem repeats. But it will " +
                "discover and annotate tandem repeats as a two regions that overlap with each other, with all but the first and last section of the tandem " +
                "repeat in common. Setting " + "<i>" + excludeContainedRepeatsOption.getLabel() + " X</i>" + " to 2 will make it easier to identify overlapping regions which are tandem " +
                "repeats. For specialized tandem repeat discovery, you may want to install the Phobos tandem repeat finder plugin from Tools->Plugins.</li>" +
                "</ul>" +

                "<b>Algorithm</b><br>" +
                "The repeat finder uses the same seed match and expand alignment algorithm which the Geneious mapper uses, " +
                "but for the repeat finder, gapped alignments are not supported. When mismatches are not allowed, " +
                "the seed length is equal to the minimum repeat length. " +
                "When mismatches are allowed, the seed length is equal to either half the minimum repeat length " +
                "or " + 16 + ", whichever is smaller. The Geneious mapper algorithm is described " +
                "<a href=\"https://docs.example/assets/documentation/ReadMapper.pdf\">here</a>." +
        "</html>";



        return help;
    }

    /**
     * Resolves the image file name relative to this class's package with Class.getResource, then
     * hands the URL to buildImgTag.
     */
    private static String getImageHtml(String s, int borderWidth) {
        return buildImgTag(RepeatFindingOptions.class.getResource(s), borderWidth);
    }

    /**
     * A positive borderWidth adds a border attribute. For example, 1 with URL u gives <img
     * border=1 src="u">. Zero or a negative width omits the attribute.
     */
    private static String buildImgTag(URL fileUrl, int borderWidth) {
        if(borderWidth > 0) {
            return "<img border=" + borderWidth + " src=\"" + fileUrl + "\">";
        } else {
            return "<img " + " src=\"" + fileUrl + "\">";
        }
    }

    /**
     * Getters read the option objects directly, so they return whatever the user or the setters
     * below last set.
     */
    public int getMinRepeatSize() {
        return minRepeatSizeOption.getValue();
    }

    public int getMaxRepeats() {
        return maxRepeatsOption.getValue();
    }

    public int getMaxMismatches() {
        return maxMismatchesOption.getValue();
    }

    public boolean isExcludeContainedRepeats() {
        return excludeContainingRepeatsOption.getValue();
    }

    public int getContainingRepeatsThreshold() {
        return containingRepeatsThresholdOption.getValue();
    }

    public boolean isExcludeContainingRepeats() {
        return excludeContainedRepeatsOption.getValue();
    }

    public int getContainedFrequencyThreshold() {
        return containedFrequencyThresholdOption.getValue();
    }

    /**
     * Setters write straight into the option objects, so the panel and the getters show the new
     * value.
     */
    public void setMaxMismatches(int maxMismatches) {
        this.maxMismatchesOption.setValue(maxMismatches);
    }

    public void setMinRepeatSize(int minRepeatSize) {
        this.minRepeatSizeOption.setValue(minRepeatSize);
    }

    /**
     * Sets the checkbox and the number together. Any positive threshold ticks the exclusion
     * checkbox and stores the number, for example 5 gives ticked and 5. A threshold of 0 or less
     * unticks it, and the number is still written to the field.
     */
    public void setContainedFrequencyThreshold(int threshold) {
        this.excludeContainedRepeatsOption.setValue(threshold > 0);
        this.containedFrequencyThresholdOption.setValue(threshold);
    }

    /**
     * Same pattern as setContainedFrequencyThreshold, for the containing threshold row: a positive
     * value ticks the checkbox, and the value is always written.
     */
    public void setContainingRepeatsThreshold(int threshold) {
        this.excludeContainingRepeatsOption.setValue(threshold > 0);
        this.containingRepeatsThresholdOption.setValue(threshold);
    }

    /**
     * Returns the stored region only while the region-only checkbox is ticked. Otherwise it
     * returns null, even when a selection existed.
     */
    public RepeatFindingAnnotationGenerator.SearchRegion getSelectedRegionFilter() {
        if(selectedRegionOnlyOption != null && selectedRegionOnlyOption.getValue()) {
            return selectionFilter;
        } else {
            return null;
        }
    }

    /**
     * Changes only the checkbox. The region still comes from the constructor's selection, so
     * ticking the box when no region was derived still yields null from getSelectedRegionFilter.
     */
    public void setSelectedRegionOnly(boolean selectedRegionOnly) {
        selectedRegionOnlyOption.setValue(selectedRegionOnly);
    }

    /**
     * Writes the approximate repeat limit used before containment filtering.
     */
    public void setMaxRepeats(int maxRepeats) {
        this.maxRepeatsOption.setValue(maxRepeats);
    }
}

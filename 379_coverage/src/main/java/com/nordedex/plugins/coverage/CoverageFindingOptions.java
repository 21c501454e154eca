/*
 * Builds the options panel for finding regions of low and high coverage. One group limits the
 * search to the selected region, or to reference-sequence annotations of a chosen type. Two
 * mirrored threshold groups, built by the nested CoverageThresholdOptions, each choose a cutoff by
 * standard deviations or by sequence count, plus optional merging of nearby regions. A change
 * listener recomputes which controls are enabled after every change. The getters turn option
 * values into primitives, returning neutral values (0 or Integer.MAX_VALUE) when a group is
 * switched off, and the setters let callers force count-based thresholds and merge settings.
 */
package com.nordedex.plugins.coverage;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.Interval;

import java.util.Arrays;
import java.util.List;

import org.virion.jam.util.SimpleListener;

public class CoverageFindingOptions extends Options{

    /**
     * Created near the end of the constructor, after the shared "Only Find In" group, so the
     * threshold groups appear below it in the panel.
     */
    private CoverageThresholdOptions highCoverageOptions;
    private CoverageThresholdOptions lowCoverageOptions;

    /**
     * The low and high pairs use the same internal names and differ only in label and description;
     * each pair is used only by its own radio option inside its own child options.
     */
    private final static OptionValue lowCountOption = new OptionValue("numberOfSequences", "Number of sequences:", "Finds regions with coverage below this many sequences");
    private final static OptionValue lowStdDevOption = new OptionValue("standardDeviationBased", "Standard deviations from mean:", "Finds regions with coverage below this many standard " +
            "deviations below the mean coverage in the alignment");
    private final static OptionValue highCountOption = new OptionValue("numberOfSequences", "Number of sequences:", "Finds regions with coverage above this many sequences");
    private final static OptionValue highStdDevOption = new OptionValue("standardDeviationBased", "Standard deviations from mean:", "Finds regions with coverage above this many standard " +
            "deviations above the mean coverage in the alignment");
    /**
     * The standard-deviation choice is listed first, and each threshold group also uses it as its
     * default.
     */
    private final static List<OptionValue> lowOptionValues = Arrays.asList(lowStdDevOption, lowCountOption);
    private final static List<OptionValue> highOptionValues = Arrays.asList(highStdDevOption, highCountOption);

    private BooleanOption annotationsOnlyOption;

    /**
     * Choosing this value makes isSameTypeAnnotations return true, which in turn disables both
     * threshold groups and makes shouldCreateAnnotations return true when annotations-only mode is
     * on.
     */
    private final OptionValue sameTypeAnnotationsValue = new OptionValue("cdsType", "Create same type of annotations on consensus sequence",
            "<html>Creates copies of the annotations on the consensus sequence no matter what the coverage is.<br>And adds a coverage qualifier to the copied annotations indicating the average coverage over the annotation.</html>");
    /**
     * Default choice of cdsOnlyTypeOption, and the value isSameTypeAnnotations compares against.
     */
    private final OptionValue coverageAnnotationsValue = new OptionValue("coverageType", "Create coverage annotations on reference sequence",
            "<html>Creates high/low coverage annotations on the reference sequence which record the average coverage over the entire annotation.<br>All properties of the source annotation are copied to the coverage annotation.</html>");
    private RadioOption<OptionValue> cdsOnlyTypeOption;
    private BooleanOption onlyFindInSelectedRegion;
    private StringOption annotationsOnlyTypeOption;
    /**
     * Used to lock the annotations-only option off in the constructor, and read again by
     * shouldCreateAnnotations.
     */
    private final boolean hasReferenceSequence;

    public CoverageFindingOptions(Interval selectedRegion, boolean hasReferenceSequence) {
        this.hasReferenceSequence = hasReferenceSequence;
        Options onlyFindRegionOption = addChildOptions("findInOptions", "Only Find In", "");
        // When a region is selected its interval text is appended to the label, so the user sees
        // which range will be searched.
        onlyFindInSelectedRegion = onlyFindRegionOption.addBooleanOption("onlyFindInSelectedRegion",
                "Selected region" + (selectedRegion != null ? " (" + new SequenceAnnotationInterval(selectedRegion).toString() + ")" : ""),
                false);
        // With no selection the option is forced to false, disabled and excluded from preference
        // restoring, so a previously saved true cannot come back and restrict the search to a
        // region that does not exist.
        if (selectedRegion == null) {
            onlyFindInSelectedRegion.setRestorePreferenceApplies(false);
            onlyFindInSelectedRegion.setValue(false);
            onlyFindInSelectedRegion.setEnabled(false);
            onlyFindInSelectedRegion.setDefaultValue(false);
            onlyFindInSelectedRegion.setDescription("Only annotates high/low coverage in the selection region. This option is only available if there is a single selected region and it doesn't wrap past the end of circular contigs.");
        }

        onlyFindInSelectedRegion.setSpanningComponent(true);

        onlyFindRegionOption.beginAlignHorizontally(null, false);
        annotationsOnlyOption = onlyFindRegionOption.addBooleanOption("annotationsOnly", "Annotations in reference sequence of type ", false);
        annotationsOnlyOption.setDescription("Finds the average coverage over the length of the annotation");
        // Same lock-out as for the selected region: without a reference sequence there are no
        // reference annotations to search, so the option is pinned to false and not restored from
        // preferences.
        if (!hasReferenceSequence) {
            annotationsOnlyOption.setRestorePreferenceApplies(false);
            annotationsOnlyOption.setValue(false);
            annotationsOnlyOption.setEnabled(false);
        }
        // Free-text annotation type, "CDS" by default; it is enabled only while
        // annotationsOnlyOption is checked, through the dependent added just below.
        annotationsOnlyTypeOption = onlyFindRegionOption.addStringOption("annotationsOnlyType", "", "CDS");
        annotationsOnlyTypeOption.setPreferredWidth(50);
        annotationsOnlyTypeOption.setFillHorizontalSpace(true);
        annotationsOnlyOption.addDependent(annotationsOnlyTypeOption, true);
        annotationsOnlyOption.setSpanningComponent(true);
        onlyFindRegionOption.endAlignHorizontally();

        onlyFindRegionOption.beginAlignHorizontally(null, false);
        // The label of five spaces indents the radio buttons under the annotations checkbox;
        // coverageAnnotationsValue is the default choice.
        cdsOnlyTypeOption = onlyFindRegionOption.addRadioOption("cdsOnlyType", "     ", Arrays.asList(coverageAnnotationsValue, sameTypeAnnotationsValue), coverageAnnotationsValue, Alignment.VERTICAL_ALIGN);
        annotationsOnlyOption.addDependent(cdsOnlyTypeOption, true);
        cdsOnlyTypeOption.setFillHorizontalSpace(true);
        onlyFindRegionOption.endAlignHorizontally();

        // Must run before the listener is added and before updateEnabledState, because that method
        // dereferences both groups.
        lowCoverageOptions = new CoverageThresholdOptions(this, false);
        highCoverageOptions = new CoverageThresholdOptions(this, true);

        addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                updateEnabledState();
            }
        });
        // Initial call so the enabled state matches values restored from preferences before any
        // change event fires.
        updateEnabledState();
    }

    /**
     * Holds one threshold group (low or high); the boolean passed to the constructor picks its
     * labels, defaults and which static OptionValues it uses.
     */
    private static class CoverageThresholdOptions {
        Options options;
        BooleanOption enableOption;
        IntegerOption limitOption;
        RadioOption<OptionValue> systemOption;
        DoubleOption standardDeviationsOption;
        BooleanOption mergeToleranceEnabled;
        IntegerOption mergeToleranceOption;
        BooleanOption mergeDistanceEnabled;
        IntegerOption mergeDistanceOption;

        private CoverageThresholdOptions(Options parent, boolean high) {
            String level = high ? "high" : "low";
            List<OptionValue> systems = high ? highOptionValues : lowOptionValues;
            OptionValue defaultSystem = high ? highStdDevOption : lowStdDevOption;
            OptionValue countSystem = high ? highCountOption : lowCountOption;
            // The child name is "lowCoverageOptions" or "highCoverageOptions", so each group keeps
            // its own values even though the option names inside it are the same.
            options = parent.addChildOptions(level + "CoverageOptions", high ? "High Coverage" : "Low Coverage", "");
            enableOption = options.addBooleanOption("findIt", "Find regions with coverage "+ (high ? "above" : "below"), true);
            enableOption.setSpanningComponent(true);

            options.beginAlignHorizontally(null, false);
            systemOption = options.addRadioOption("system", "     ",
                    systems,
                    defaultSystem, Alignment.VERTICAL_ALIGN);
            systemOption.setDependentPosition(RadioOption.DependentPosition.RIGHT);
            // High default is 10 with minimum 0; low default is 1 with minimum 1; both allow up to
            // 999999.
            limitOption = options.addIntegerOption("limit", "", high ? 10 : 1, high ? 0 : 1, 999999);
            // Standard deviations default to 2.0 and range from 0.0 to 99.0.
            standardDeviationsOption = options.addDoubleOption("standardDeviations", "", 2.0, 0.0, 99.0);
            standardDeviationsOption.setPreferredWidth(54);
            // Each numeric field is enabled only while its own radio choice is selected: the
            // double for standard deviations, the integer for a sequence count.
            systemOption.addDependent(defaultSystem, standardDeviationsOption, true);
            systemOption.addDependent(countSystem, limitOption, true);
            // The "Find regions" checkbox gates every control in the group, including the merge
            // controls added further down.
            enableOption.addDependent(systemOption, true);
            enableOption.addDependent(limitOption, true);
            enableOption.addDependent(standardDeviationsOption, true);

            options.endAlignHorizontally();
            systemOption.setFillHorizontalSpace(true);

            options.beginAlignHorizontally(null, false);
            options.addLabel("     ");
            mergeToleranceEnabled = options.addBooleanOption("applyMergeTolerance", "Merge regions if coverage between them is within", true);
            // Tolerance defaults to 2 and must be at least 1.
            mergeToleranceOption = options.addIntegerOption("mergeTolerance", "", 2, 1, 999999);
            options.addLabel("of " + level +" coverage");
            mergeToleranceOption.setPreferredWidth(60);
            String description = high ?
                    "<html>If the coverage in the region between 2 high coverage annotations does not go below the minimum high coverage minus this tolerance then the 2 annotations will be merged" +
                            "<br>See the low coverage equivalent for an example of this.</html>" :
                    "<html>If the coverage in the region between 2 low coverage annotations does not go above the maximum low coverage plus this tolerance then the 2 annotations will be merged" +
                            "<br>e.g. if the coverage across a contig is 3,2,1,2,1,3 and the low coverage threshold is 1 then this option would identify a single region \"1,2,1\" instead of two separate regions.</html>";
            mergeToleranceEnabled.setDescription(description);
            mergeToleranceOption.setDescription(description);
            mergeToleranceEnabled.addDependent(mergeToleranceOption, true);
            options.addLabel("").setFillHorizontalSpace(true);
            options.endAlignHorizontally();
            enableOption.addDependent(mergeToleranceEnabled, true);
            enableOption.addDependent(mergeToleranceOption, true);

            options.beginAlignHorizontally(null, false);
            options.addLabel("     ");
            mergeDistanceEnabled = options.addBooleanOption("applyMergeDistance", "Merge " + level + " coverage regions less than", true);
            // Distance defaults to 5 and must be at least 2.
            mergeDistanceOption = options.addIntegerOption("mergeDistance", "", 5, 2, 999999);
            options.addLabel("bases apart");

            mergeDistanceOption.setPreferredWidth(60);

            mergeDistanceEnabled.addDependent(mergeDistanceOption, true);
            mergeDistanceEnabled.setDescription("<html>If the distance  between 2 " + level + " coverage annotations is less than this then the 2 annotations will be merged into a single annotation<br></html>");
            mergeDistanceOption.setDescription(mergeDistanceEnabled.getDescription());
            options.addLabel("").setFillHorizontalSpace(true);
            options.endAlignHorizontally();
            enableOption.addDependent(mergeDistanceEnabled, true);
            enableOption.addDependent(mergeDistanceOption, true);
        }

        /**
         * The whole group is disabled only when annotations-only mode and same-type annotations
         * are both chosen; the four merge controls are disabled whenever annotations-only mode is
         * on. For example, annotations-only with coverage annotations keeps the thresholds usable
         * but greys out merging.
         */
        public void updateEnabledState(boolean annotationsOnly, boolean sameTypeAnnotations) {
            boolean enabled = !annotationsOnly || !sameTypeAnnotations;
            options.setEnabled(enabled);
            mergeToleranceEnabled.setEnabled(!annotationsOnly);
            mergeToleranceOption.setEnabled(!annotationsOnly);
            mergeDistanceEnabled.setEnabled(!annotationsOnly);
            mergeDistanceOption.setEnabled(!annotationsOnly);
        }

        /**
         * A tolerance of 0 or less unticks the checkbox, and getMergeTolerance then reports 0, but
         * the number is still written to the field.
         */
        public void setMergeTolerance(int tolerance) {
            mergeToleranceEnabled.setValue(tolerance > 0);
            mergeToleranceOption.setValue(tolerance);
        }

        /**
         * Returns 0 when merging by tolerance is switched off, so callers can treat 0 as "no
         * tolerance merge".
         */
        public int getMergeTolerance() {
            return (Boolean)mergeToleranceEnabled.getValue() ? (Integer)mergeToleranceOption.getValue() : 0;
        }

        /**
         * Returns 0 when merging by distance is unticked.
         */
        public int getMergeDistance() {
            return (Boolean)mergeDistanceEnabled.getValue() ? (Integer)mergeDistanceOption.getValue() : 0;
        }

        /**
         * Only distances above 1 tick the checkbox, matching the field's minimum of 2; for
         * example, passing 1 leaves merging off and getMergeDistance returns 0.
         */
        public void setMergeDistance(int distance) {
            mergeDistanceEnabled.setValue(distance > 1);
            mergeDistanceOption.setValue(distance);
        }
    }
    
    /**
     * Runs from the constructor and from the change listener, so both groups always follow the
     * current annotations-only and annotation-type choices.
     */
    private void updateEnabledState() {
        lowCoverageOptions.updateEnabledState(isAnnotationsOnly(), isSameTypeAnnotations());
        highCoverageOptions.updateEnabledState(isAnnotationsOnly(), isSameTypeAnnotations());
    }

    public boolean isSelectedRegionOnly(){
        return (Boolean)onlyFindInSelectedRegion.getValue();
    }
    
    /**
     * True only when the low group is enabled and its standard-deviation choice is selected.
     */
    public boolean isLowStdDevBased(){
        return (Boolean)lowCoverageOptions.enableOption.getValue() && ((OptionValue)lowCoverageOptions.systemOption.getValue()).equals(lowStdDevOption);
    }
    
    /**
     * Returns the field value even when the group is off or count-based; check isLowStdDevBased
     * first.
     */
    public double getLowStdDeviations(){
        return (Double)lowCoverageOptions.standardDeviationsOption.getValue();
    }
    
    public boolean isHighStdDevBased(){
        return (Boolean)highCoverageOptions.enableOption.getValue() && ((OptionValue)highCoverageOptions.systemOption.getValue()).equals(highStdDevOption);
    }
    
    public double getHighStdDeviations(){
        return (Double)highCoverageOptions.standardDeviationsOption.getValue();
    }
    
    /**
     * Integer.MAX_VALUE when the group is off, so no coverage is counted as above it. The system
     * choice is not checked, so this returns the count field even in standard-deviation mode.
     */
    public int getHighCoverageLimit(){
        if((Boolean)highCoverageOptions.enableOption.getValue())
            return (Integer) highCoverageOptions.limitOption.getValue();
        else
            return Integer.MAX_VALUE;
    }
    
    /**
     * 0 when the group is off, so no non-negative coverage is counted as below it.
     */
    public int getLowCoverageLimit(){
        if((Boolean)lowCoverageOptions.enableOption.getValue())
            return (Integer) lowCoverageOptions.limitOption.getValue();
        else
            return 0;
    }

    /**
     * Switches the low group to count-based mode and enables it before storing the limit, so
     * getLowCoverageLimit returns this value.
     */
    public void setLowCoverageLimit(int limit) {
        lowCoverageOptions.systemOption.setValue(lowCountOption);
        lowCoverageOptions.enableOption.setValue(true);
        lowCoverageOptions.limitOption.setValue(limit);
    }

    public void setHighCoverageLimit(int limit) {
        highCoverageOptions.systemOption.setValue(highCountOption);
        highCoverageOptions.enableOption.setValue(true);
        highCoverageOptions.limitOption.setValue(limit);
    }

    public boolean isAnnotationsOnly() {
        return (Boolean)annotationsOnlyOption.getValue();
    }

    public String getAnnotationsOnlyType() {
        return (String)annotationsOnlyTypeOption.getValue();
    }

    /**
     * True when any choice other than coverageAnnotationsValue is selected, which with two choices
     * means the same-type option.
     */
    public boolean isSameTypeAnnotations() {
        return !((OptionValue)cdsOnlyTypeOption.getValue()).equals(coverageAnnotationsValue);
    }

    public void setLowMergeTolerance(int tolerance) {
        lowCoverageOptions.setMergeTolerance(tolerance);
    }

    public void setHighMergeTolerance(int tolerance) {
        highCoverageOptions.setMergeTolerance(tolerance);
    }

    public int getLowMergeTolerance() {
        return lowCoverageOptions.getMergeTolerance();
    }
    public int getHighMergeTolerance() {
        return highCoverageOptions.getMergeTolerance();
    }

    /**
     * True without a reference sequence, or in annotations-only mode with same-type annotations.
     * For example, with a reference and annotations-only mode using coverage annotations, this
     * returns false.
     */
    public boolean shouldCreateAnnotations() {
        return !hasReferenceSequence || (isAnnotationsOnly() && isSameTypeAnnotations());
    }

    public int getHighMergeDistance() {
        return highCoverageOptions.getMergeDistance();
    }

    public int getLowMergeDistance() {
        return lowCoverageOptions.getMergeDistance();
    }

    public void setLowMergeDistance(int distance) {
        lowCoverageOptions.setMergeDistance(distance);
    }

    public void setHighMergeDistance(int distance) {
        highCoverageOptions.setMergeDistance(distance);
    }
}

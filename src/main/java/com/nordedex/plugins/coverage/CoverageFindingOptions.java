/*
 * Builds the settings for finding low- and high-coverage regions. There is an "Only Find In" group
 * (the selected region, and annotations of a chosen type with how to treat them). Then come a low
 * group and a high group; each picks either a plain sequence count or a number of standard
 * deviations from the mean, plus an optional merge tolerance. Dependents tie each checkbox and
 * radio choice to the fields it controls, and a change listener re-runs updateEnabledState so the
 * groups follow the annotation choices. Getters turn switched-off settings into neutral values (0
 * or Integer.MAX_VALUE), and setters force the related checkbox and radio state so a value set
 * from code takes effect.
 */
package com.nordedex.plugins.coverage;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.Interval;

import java.util.Arrays;
import java.util.List;

import org.virion.jam.util.SimpleListener;

public class CoverageFindingOptions extends Options{
    private BooleanOption highCoverageEnabled;
    private BooleanOption lowCoverageEnabled;
    private IntegerOption highCoverageLimit;
    private IntegerOption lowCoverageLimit;

    /**
     * The low and high option values reuse the same names but differ in description; each pair
     * feeds only its own radio option in its own child group.
     */
    private static final OptionValue numberOfSequencesLowOption = new OptionValue("numberOfSequences", "Number of sequences:",
            "Finds regions with coverage below this many sequences");
    private static final OptionValue standardDeviationLowOption = new OptionValue("standardDeviationBased", "Standard deviations from mean:",
            "Finds regions with coverage below this many standard deviations below the mean coverage in the alignment");
    private static final OptionValue numberOfSequencesHighOption = new OptionValue("numberOfSequences", "Number of sequences:",
            "Finds regions with coverage above this many sequences");
    private static final OptionValue standardDeviationHighOption = new OptionValue("standardDeviationBased", "Standard deviations from mean:",
            "Finds regions with coverage above this many standard deviations above the mean coverage in the alignment");

    /**
     * Standard deviation comes first in each list and is also the radio default.
     */
    private static final List<OptionValue> lowCoverageSystemOptions = Arrays.asList(standardDeviationLowOption, numberOfSequencesLowOption);
    private static final List<OptionValue> highCoverageSystemOptions = Arrays.asList(standardDeviationHighOption, numberOfSequencesHighOption);
    private RadioOption<OptionValue> lowCoverageSystem;
    private RadioOption<OptionValue> highCoverageSystem;
    private DoubleOption lowCoverageStandardDeviations;
    private DoubleOption highCoverageStandardDeviations;

    private BooleanOption annotationsOnly;
    /**
     * An instance field, unlike the system values above; isCdsTypeSelected compares the radio
     * value against coverageTypeOption, the only other choice.
     */
    private final OptionValue cdsTypeOption = new Options.OptionValue("cdsType",
            "Create same type of annotations on consensus sequence",
            "<html>Creates copies of the annotations on the consensus sequence no matter what the coverage is.<br>And adds a coverage qualifier to the copied annotations indicating the average coverage over the annotation.</html>");
    private final OptionValue coverageTypeOption = new Options.OptionValue("coverageType", "Create coverage annotations on reference sequence",
            "<html>Creates high/low coverage annotations on the reference sequence which record the average coverage over the entire annotation.<br>All properties of the source annotation are copied to the coverage annotation.</html>");
    private RadioOption<OptionValue> cdsOnlyType;
    private BooleanOption onlyFindInSelectedRegion;
    private StringOption annotationsOnlyType;
    private Options lowCoverageOptions;
    private Options highCoverageOptions;

    private BooleanOption lowCoverageMerge;
    private IntegerOption lowCoverageMergeTolerance;
    private BooleanOption highCoverageMerge;
    private IntegerOption highCoverageMergeTolerance;
    /**
     * Kept for isAnnotationSelectionValid, which treats every selection as valid when no
     * annotations exist.
     */
    private final boolean annotationsAvailable;

    public CoverageFindingOptions(Interval selectedRegion, boolean annotationsAvailable) {
        this.annotationsAvailable = annotationsAvailable;

        Options onlyFindInOptions = addChildOptions("findInOptions", "Only Find In", "");
        // Empty when there is no selected region, so the label then reads just "Selected region".
        String intervalSuffix = selectedRegion != null ? " (" + new SequenceAnnotationInterval(selectedRegion).toString() + ")" : "";
        onlyFindInSelectedRegion = onlyFindInOptions.addBooleanOption("onlyFindInSelectedRegion", "Selected region" + intervalSuffix, false);
        // With no region the checkbox is forced off, disabled and has preference restore turned
        // off, so a saved true value cannot switch it back on for a call that has no region; its
        // default is also set to false.
        if(selectedRegion == null) {
            onlyFindInSelectedRegion.setRestorePreferenceApplies(false);
            onlyFindInSelectedRegion.setValue(false);
            onlyFindInSelectedRegion.setEnabled(false);
            onlyFindInSelectedRegion.setDefaultValue(false);
        }
        onlyFindInSelectedRegion.setSpanningComponent(true);
        
        onlyFindInOptions.beginAlignHorizontally(null, false);
        annotationsOnly = onlyFindInOptions.addBooleanOption("annotationsOnly", "Annotations in reference sequence of type ", false);
        annotationsOnly.setDescription("Finds the average coverage over the length of the annotation");
        // Same lock-down as the region checkbox, except the default value is left as it is.
        if(!annotationsAvailable) {
            annotationsOnly.setRestorePreferenceApplies(false);
            annotationsOnly.setValue(false);
            annotationsOnly.setEnabled(false);
        }
        // The type text defaults to "CDS" and is enabled only while annotationsOnly is checked
        // (the dependent added below).
        annotationsOnlyType = onlyFindInOptions.addStringOption("annotationsOnlyType", "", "CDS");
        annotationsOnlyType.setPreferredWidth(50);
        annotationsOnlyType.setFillHorizontalSpace(true);
        annotationsOnly.addDependent(annotationsOnlyType,  true);
        annotationsOnly.setSpanningComponent(true);
        onlyFindInOptions.endAlignHorizontally();

        onlyFindInOptions.beginAlignHorizontally(null, false);
        // The five-space label indents the radio under the annotations checkbox;
        // coverageTypeOption is the default.
        cdsOnlyType = onlyFindInOptions.addRadioOption("cdsOnlyType", "     ", Arrays.asList(coverageTypeOption, cdsTypeOption),
                coverageTypeOption, Options.Alignment.VERTICAL_ALIGN);
        annotationsOnly.addDependent(cdsOnlyType, true);
        cdsOnlyType.setFillHorizontalSpace(true);
        onlyFindInOptions.endAlignHorizontally();

        lowCoverageOptions = addChildOptions("lowCoverageOptions", "Low Coverage", "");
        lowCoverageEnabled = lowCoverageOptions.addBooleanOption("findLowCoverage", "Find regions with coverage below", true);
        lowCoverageEnabled.setSpanningComponent(true);
        lowCoverageOptions.beginAlignHorizontally(null, false);
        // Dependent position RIGHT puts each numeric field beside the radio choice that enables
        // it.
        lowCoverageSystem = lowCoverageOptions.addRadioOption("lowCoverageSystem", "     ", lowCoverageSystemOptions,
                standardDeviationLowOption, Options.Alignment.VERTICAL_ALIGN);
        lowCoverageSystem.setDependentPosition(RadioOption.DependentPosition.RIGHT);
        // The sequence-count limit runs from 1 to 999999 with default 1; the high-side limit below
        // allows 0 and defaults to 10.
        lowCoverageLimit = lowCoverageOptions.addIntegerOption("lowCoverageLimit", "", 1, 1, 999999);
        lowCoverageStandardDeviations = lowCoverageOptions.addDoubleOption("lowCoverageStandardDeviations", "", 2.0, 0.0, 99.0);
        lowCoverageStandardDeviations.setPreferredWidth(54);
        // Each radio choice enables only its own field, so the count and the standard deviations
        // are never both editable.
        lowCoverageSystem.addDependent(standardDeviationLowOption, lowCoverageStandardDeviations, true);
        lowCoverageSystem.addDependent(numberOfSequencesLowOption, lowCoverageLimit, true);
        // Unchecking the low checkbox disables the radio and both numeric fields whatever the
        // radio holds.
        lowCoverageEnabled.addDependent(lowCoverageSystem, true);
        lowCoverageEnabled.addDependent(lowCoverageLimit, true);
        lowCoverageEnabled.addDependent(lowCoverageStandardDeviations, true);
        lowCoverageOptions.endAlignHorizontally();
        lowCoverageSystem.setFillHorizontalSpace(true);

        lowCoverageOptions.beginAlignHorizontally(null, false);
        lowCoverageOptions.addLabel("     ");
        lowCoverageMerge = lowCoverageOptions.addBooleanOption("lowCoverageMerge", "Merge regions if coverage between them is within", true);
        lowCoverageMergeTolerance = lowCoverageOptions.addIntegerOption("lowCoverageMergeTolerance", "", 2, 1, 999999);
        lowCoverageOptions.addLabel("of low coverage");
        lowCoverageMergeTolerance.setPreferredWidth(60);
        lowCoverageMerge.setDescription("<html>If the coverage in the region between 2 low coverage annotations does not go above the maximum low coverage " +
                "plus this tolerance then the 2 annotations will be merged<br>e.g. if the coverage across a contig is 3,2,1,2,1,3 and the low coverage threshold is 1 then this " +
                "option would identify a single region \"1,2,1\" instead of two separate regions.</html>");
        // Both merge controls share one tooltip.
        lowCoverageMergeTolerance.setDescription(lowCoverageMerge.getDescription());
        lowCoverageMerge.addDependent(lowCoverageMergeTolerance, true);
        // An empty label that fills leftover space keeps the merge row packed to the left.
        lowCoverageOptions.addLabel("").setFillHorizontalSpace(true);
        lowCoverageOptions.endAlignHorizontally();

        // The merge row also follows the low checkbox, on top of its own merge checkbox.
        lowCoverageEnabled.addDependent(lowCoverageMerge, true);
        lowCoverageEnabled.addDependent(lowCoverageMergeTolerance, true);

        highCoverageOptions = addChildOptions("highCoverageOptions", "High Coverage", "");
        highCoverageEnabled = highCoverageOptions.addBooleanOption("findHighCoverage", "Find regions with coverage above", true);
        highCoverageEnabled.setSpanningComponent(true);
        highCoverageOptions.beginAlignHorizontally(null, false);
        highCoverageSystem = highCoverageOptions.addRadioOption("highCoverageSystem", "     ", highCoverageSystemOptions,
                standardDeviationHighOption, Options.Alignment.VERTICAL_ALIGN);
        highCoverageSystem.setDependentPosition(RadioOption.DependentPosition.RIGHT);
        highCoverageLimit = highCoverageOptions.addIntegerOption("highCoverageLimit", "", 10, 0, 999999);
        highCoverageStandardDeviations = highCoverageOptions.addDoubleOption("highCoverageStandardDeviations", "", 2.0, 0.0, 99.0);
        highCoverageStandardDeviations.setPreferredWidth(54);
        highCoverageSystem.addDependent(standardDeviationHighOption, highCoverageStandardDeviations, true);
        highCoverageSystem.addDependent(numberOfSequencesHighOption, highCoverageLimit, true);
        highCoverageEnabled.addDependent(highCoverageSystem, true);
        highCoverageEnabled.addDependent(highCoverageLimit, true);
        highCoverageEnabled.addDependent(highCoverageStandardDeviations, true);
        highCoverageOptions.endAlignHorizontally();
        highCoverageSystem.setFillHorizontalSpace(true);

        highCoverageOptions.beginAlignHorizontally(null, false);
        highCoverageOptions.addLabel("     ");
        highCoverageMerge = highCoverageOptions.addBooleanOption("highCoverageMerge", "Merge regions if coverage between them is within", true);
        highCoverageMergeTolerance = highCoverageOptions.addIntegerOption("highCoverageMergeTolerance", "", 2, 1, 999999);
        highCoverageOptions.addLabel("of high coverage");
        highCoverageMergeTolerance.setPreferredWidth(60);
        // Mirrors the low-coverage merge row, with the tolerance read downward from the minimum
        // high coverage.
        highCoverageMerge.addDependent(highCoverageMergeTolerance, true);
        highCoverageMerge.setDescription("<html>If the coverage in the region between 2 high coverage annotations does not go below the minimum high coverage " +
                "minus this tolerance then the 2 annotations will be merged<br>See the low coverage equivalent for an example of this.</html>");
        highCoverageMergeTolerance.setDescription(highCoverageMerge.getDescription());
        highCoverageOptions.addLabel("").setFillHorizontalSpace(true);
        highCoverageOptions.endAlignHorizontally();

        highCoverageEnabled.addDependent(highCoverageMerge, true);
        highCoverageEnabled.addDependent(highCoverageMergeTolerance, true);


        // Re-evaluates enabled states on every option change, so the groups react when the
        // annotation checkbox or type radio changes.
        addChangeListener(new SimpleListener() {
            public void objectChanged() {
                updateEnabledState();
            }
        });

        // Applies the rules once for the starting values, since the listener only fires on later
        // changes.
        updateEnabledState();
    }

    /**
     * Whole low/high groups are disabled only when annotations-only and the copy-type choice are
     * both on; merge rows are disabled whenever annotations-only is on. E.g. annotations-only with
     * coverageTypeOption leaves thresholds editable but merging off; annotations-only with
     * cdsTypeOption disables both groups.
     */
    private void updateEnabledState() {
        boolean mergingEnabled = !isAnnotationsOnly() || !isCdsTypeSelected();
        lowCoverageOptions.setEnabled(mergingEnabled);
        highCoverageOptions.setEnabled(mergingEnabled);

        lowCoverageMerge.setEnabled(!isAnnotationsOnly());
        lowCoverageMergeTolerance.setEnabled(!isAnnotationsOnly());

        highCoverageMerge.setEnabled(!isAnnotationsOnly());
        highCoverageMergeTolerance.setEnabled(!isAnnotationsOnly());
    }

    public boolean isOnlyFindInSelectedRegion() {
        return onlyFindInSelectedRegion.getValue();
    }

    public boolean isLowCoverageStandardDeviationBased(){
        // False when low finding is switched off, even if the radio still holds the
        // standard-deviation choice.
        return lowCoverageEnabled.getValue() && lowCoverageSystem.getValue().equals(standardDeviationLowOption);
    }

    public double getLowCoverageStandardDeviations() {
        return lowCoverageStandardDeviations.getValue();
    }

    public boolean isHighCoverageStandardDeviationBased() {
        return highCoverageEnabled.getValue() && highCoverageSystem.getValue().equals(standardDeviationHighOption);
    }

    public double getHighCoverageStandardDeviations() {
        return highCoverageStandardDeviations.getValue();
    }

    /**
     * Integer.MAX_VALUE when high finding is off, so no coverage exceeds it; when on, the count
     * field is returned whichever system the radio holds.
     */
    public int getHighCoverageThreshold() {
        if(highCoverageEnabled.getValue()) {
            return highCoverageLimit.getValue();
        }else {
            return Integer.MAX_VALUE;
        }
    }
    /**
     * 0 when low finding is off, so no non-negative coverage falls below it; when on, the count
     * field is returned whatever the radio holds.
     */
    public int getLowCoverageThreshold() {
        if(lowCoverageEnabled.getValue()) {
            return lowCoverageLimit.getValue();
        }else {
            return 0;
        }
    }

    /**
     * Switches to the count system and enables low finding so the limit is actually used by
     * getLowCoverageThreshold.
     */
    public void setLowCoverageLimit(int limit) {
        lowCoverageSystem.setValue(numberOfSequencesLowOption);
        lowCoverageEnabled.setValue(true);
        lowCoverageLimit.setValue(limit);
    }

    public void setHighCoverageLimit(int limit) {
        highCoverageSystem.setValue(numberOfSequencesHighOption);
        highCoverageEnabled.setValue(true);
        highCoverageLimit.setValue(limit);
    }

    public boolean isAnnotationsOnly() {
        return annotationsOnly.getValue();
    }

    public String getAnnotationsOnlyType() {
        return annotationsOnlyType.getValue();
    }

    /**
     * True for any value other than coverageTypeOption, which with two choices means
     * cdsTypeOption.
     */
    public boolean isCdsTypeSelected() {
        return !cdsOnlyType.getValue().equals(coverageTypeOption);
    }

    /**
     * A tolerance of 0 or less unchecks merging, so the getter returns 0; e.g. 3 turns merging on
     * and the getter returns 3.
     */
    public void setLowCoverageMergeTolerance(int tolerance) {
        lowCoverageMerge.setValue(tolerance > 0);
        lowCoverageMergeTolerance.setValue(tolerance);
    }

    public void setHighCoverageMergeTolerance(int tolerance) {
        highCoverageMerge.setValue(tolerance > 0);
        highCoverageMergeTolerance.setValue(tolerance);
    }

    /**
     * 0 when merging is off, whatever the tolerance field holds.
     */
    public int getLowCoverageMergeTolerance() {
        return lowCoverageMerge.getValue() ? lowCoverageMergeTolerance.getValue() : 0;
    }

    public int getHighCoverageMergeTolerance() {
        return highCoverageMerge.getValue() ? highCoverageMergeTolerance.getValue() : 0;
    }

    /**
     * E.g. no annotations gives true; with annotations, true only for annotations-only plus the
     * copy-type choice, false for every other combination.
     */
    public boolean isAnnotationSelectionValid() {
        return !annotationsAvailable || (isAnnotationsOnly() && isCdsTypeSelected());
    }
}

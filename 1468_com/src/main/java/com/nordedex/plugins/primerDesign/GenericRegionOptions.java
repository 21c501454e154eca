/*
 * Builds the primer-design region panel, where each row has a checkbox that enables its spinners:
 * included region, target region, product size range and optimal product size. The constructor
 * lays out the rows in order and links each from/to pair so that from never exceeds to. It also
 * records components in lists: createPanel uses them to align column widths, and showOnlyOptions
 * uses them to hide whole rows. Getters turn the 1-based inclusive spinner values into Interval
 * objects, and setters do the reverse. verifyOptionsAreValid checks the values against the
 * sequence length, where -1 means no limit.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.components.GSpinnerNumberModel;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.utilities.interval.IntervalUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SwingConstants;

import org.virion.jam.util.SimpleListener;

/**
 * Two optional "Use all selections" toggles switch to batch mode, and getRegionType reports which
 * one is set.
 */
public class GenericRegionOptions extends Options {
    /**
     * Batch mode reported by getRegionType; null there means no batch toggle is set.
     */
    public enum RegionType {
        INCLUDED_REGION,

        TARGET_REGION
    }

    private static final String includedRegionDescription = "A sub-region of the given sequence in which primers are allowed to bind.";
    private static final String targetRegionDescription = "<html>The region of interest which primer pairs must amplify. Primers will not<br>" +
            "bind inside this region unless \"Allow primers inside\" is turned on.</html>";
    private static final String productSizeDescription = "Limits the length of the PCR product.";
    private static final String optimalProductSizeDescription = "<html>The preferred length of PCR product. For this to have effect,<br>" +
            "the primer picking weight for optimal size must be > 0.</html>";
    /**
     * Public option keys name the options other code can look up; the private ones below are read
     * only through this class's getters.
     */
    public static final String enableIncludedRegionOption = "enableIncludedRegionOption";
    public static final String includedRegionFromOption = "includedRegionFromOption";
    public static final String includedRegionToOption = "includedRegionToOption";
    public static final String enableTargetRegionOption = "enableTargetRegionOption";
    public static final String targetRegionFromOption = "targetRegionFromOption";
    public static final String targetRegionToOption = "targetRegionToOption";
    public static final String enableProductSizeOption = "enableProductSizeOption";
    private static final String productSizeFromOption = "productSizeFromOption";
    private static final String productSizeToOption = "productSizeToOption";
    public static final String enableOptimalProductSizeOption = "enableOptimalProductSizeOption";
    private static final String optimalProductSizeOption = "optimalProductSizeOption";

    /**
     * Package-private so callers can pass these checkboxes to showOnlyOptions.
     */
    BooleanOption includedRegionEnabled;
    IntegerOption includedRegionFrom;
    IntegerOption includedRegionTo;
    /**
     * Everything in the included row except its checkbox, so showOnlyOptions can hide or show the
     * row as a unit.
     */
    List<Option<?, ?>> includedRegionComponents = new ArrayList<Option<?, ?>>();

    BooleanOption targetRegionEnabled;
    IntegerOption targetRegionFrom;
    IntegerOption targetRegionTo;
    List<Option<?, ?>> targetRegionComponents = new ArrayList<Option<?, ?>>();

    BooleanOption productSizeEnabled;
    IntegerOption productSizeFrom;
    IntegerOption productSizeTo;
    List<Option<?, ?>> productSizeComponents = new ArrayList<Option<?, ?>>();

    BooleanOption optimalProductSizeEnabled;
    List<Option<?, ?>> optimalProductSizeComponents = new ArrayList<Option<?, ?>>();
    IntegerOption optimalProductSize;

    /**
     * First cell of each row (an icon label or a blank label), aligned to one width in
     * createPanel.
     */
    private final List<Option> leadingComponents = new NullIgnoringList();
    /**
     * The " To " / " And " labels between spinners, aligned to one width so the second spinners
     * line up.
     */
    private final List<Option<?, ? extends JComponent>> separatorLabels = new NullIgnoringList();
    private final List<Option> toggleOptions = new NullIgnoringList();
    private final List<IntegerOption> integerOptions = new NullIgnoringList();
    /**
     * Shortest sequence length given to the constructor; -1 means no length limit.
     */
    private int sequenceLength;
    /**
     * Set only by setRegionsFromSelection when a selection exists; stays 0 otherwise.
     */
    private int includedRegionLength;
    private boolean circular;
    private final BooleanOption allSelectionsIncludedRegion;
    private final BooleanOption allSelectionsTargetRegion;

    /**
     * Batch toggles are hidden and disabled with this constructor.
     */
    public GenericRegionOptions(int minimumSequenceLength, boolean isCircular) throws DocumentOperationException {
        this(minimumSequenceLength, isCircular, false);
    }

    public GenericRegionOptions(int minimumSequenceLength, boolean isCircular, boolean allSelectionsCanBeOneRegionType) throws DocumentOperationException {
        super(GenericRegionOptions.class);
        // Zero length is rejected, but -1 is accepted and means unlimited.
        if (minimumSequenceLength == 0) {
            throw new DocumentOperationException("Cannot construct region options - one or more sequences was zero length!");
        }
        this.sequenceLength = minimumSequenceLength;
        this.circular = isCircular;
        // Example: a linear length of 500 gives 500; a circular length of 500 gives 1000, so a
        // region can run past the origin; -1 gives Integer.MAX_VALUE.
        int includedRegionMax = isUnlimitedLength() ? Integer.MAX_VALUE : (isCircular ? 2 * minimumSequenceLength : minimumSequenceLength);

        setVerticallyCompact(true);
        // Each beginAlignHorizontally/endAlignHorizontally pair forms one row of the panel.
        beginAlignHorizontally("", false);
        Option includedRegionIconLabel = addCustomComponent(() -> new JLabel("", IconUtilities.getIcons(new String[]{"includedRegion16.png", "includedRegion24.png",
                "includedRegion32.png", "includedRegion48.png", "includedRegion64.png"}).getIcon16(), SwingConstants.LEADING));
        leadingComponents.add(includedRegionIconLabel);
        includedRegionComponents.add(includedRegionIconLabel);
        includedRegionEnabled = addBooleanOption(enableIncludedRegionOption, "Included Region:", false);
        includedRegionFrom = addIntegerOption(includedRegionFromOption, "", 1, 1, includedRegionMax);
        Option includedRegionToLabel = addLabel(" To ");
        separatorLabels.add(includedRegionToLabel);
        includedRegionComponents.add(includedRegionToLabel);

        includedRegionEnabled.addDependent(includedRegionToLabel, true);
        includedRegionTo = addIntegerOption(includedRegionToOption, "", 1, 1, includedRegionMax);
        includedRegionEnabled.addDependent(includedRegionFrom, true);
        includedRegionEnabled.addDependent(includedRegionTo, true);
        includedRegionEnabled.setDescription(includedRegionDescription);
        // When the checkbox is disabled it reads as unchecked, so getIncludedInterval then returns
        // null.
        includedRegionEnabled.setDisabledValue(false);

        includedRegionFrom.setDescription(includedRegionDescription);
        includedRegionTo.setDescription(includedRegionDescription);
        includedRegionComponents.add(includedRegionFrom);
        includedRegionComponents.add(includedRegionTo);
        // Keeps from <= to on this pair; see linkFromAndTo.
        linkFromAndTo(includedRegionFrom, includedRegionTo);

        // Kept in includedRegionComponents so it is hidden along with its row.
        allSelectionsIncludedRegion = addBooleanOption("allSelectionsAreBatchIncludedRegionsOption", "Use all selections", false);
        allSelectionsIncludedRegion.setDescription("Design a batch of primers using each selection as the included region.");
        includedRegionComponents.add(allSelectionsIncludedRegion);
        endAlignHorizontally();

        beginAlignHorizontally("", false);
        Option targetRegionIconLabel = addCustomComponent(() -> new JLabel("", IconUtilities.getIcons(new String[]{"target16.png", "target24.png", "target32.png",
                "target48.png", "target64.png"}).getIcon16(), SwingConstants.LEADING));

        leadingComponents.add(targetRegionIconLabel);
        targetRegionComponents.add(targetRegionIconLabel);
        targetRegionEnabled = addBooleanOption(enableTargetRegionOption, "Target Region:", false);
        targetRegionFrom = addIntegerOption(targetRegionFromOption, "", 1, 1, includedRegionMax);
        Option targetRegionToLabel = addLabel(" To ");
        separatorLabels.add(targetRegionToLabel);
        targetRegionComponents.add(targetRegionToLabel);

        targetRegionEnabled.addDependent(targetRegionToLabel, true);
        targetRegionTo = addIntegerOption(targetRegionToOption, "", 1, 1, includedRegionMax);
        targetRegionEnabled.addDependent(targetRegionFrom, true);
        targetRegionEnabled.addDependent(targetRegionTo, true);
        targetRegionEnabled.setDescription(targetRegionDescription);
        targetRegionEnabled.setDisabledValue(false);

        targetRegionFrom.setDescription(targetRegionDescription);
        targetRegionTo.setDescription(targetRegionDescription);
        targetRegionComponents.add(targetRegionFrom);
        targetRegionComponents.add(targetRegionTo);
        linkFromAndTo(targetRegionFrom, targetRegionTo);

        allSelectionsTargetRegion = addBooleanOption("allSelectionsAreBatchTargetRegionsOption", "Use all selections", false);
        allSelectionsTargetRegion.setDescription("Design a batch of primers using each selection as the target region.");
        targetRegionComponents.add(allSelectionsTargetRegion);
        endAlignHorizontally();

        // Must run after both batch toggles and both region checkboxes exist, because it links
        // them to each other.
        configureBatchOptions(allSelectionsCanBeOneRegionType);
        // Region spinners are left out of restore-default and restore-preference, so values put in
        // by the setters stay as they are.
        for (Option option : Arrays.asList(includedRegionFrom, includedRegionTo, targetRegionFrom, targetRegionTo)) {
            option.setRestoreDefaultApplies(false);
            option.setRestorePreferenceApplies(false);
        }
        beginAlignHorizontally("", false);
        // A blank leading label takes the place of an icon so this row lines up with the icon
        // rows.
        leadingComponents.add(addCustomComponent(() -> new JLabel("", SwingConstants.LEADING)));
        // Unlike the other rows, product size is enabled by default.
        productSizeEnabled = addBooleanOption(enableProductSizeOption, "Product Size Between:", true);
        int productSizeLimit = getProductSizeLimit();
        productSizeFrom = addIntegerOption(productSizeFromOption, "", 1, 1, productSizeLimit);
        Option productSizeLabel = addLabel(" And ");
        separatorLabels.add(productSizeLabel);
        productSizeComponents.add(productSizeLabel);
        productSizeEnabled.addDependent(productSizeLabel, true);


        productSizeEnabled.setRestorePreferenceApplies(true);
        int sequenceLimit = getSequenceLengthLimit();
        // The maximum default equals productSizeLimit, but its upper bound is the full sequence
        // length. Example: with length 80000 the default is 50000 and the bound is 80000, while
        // the minimum spinner stays capped at 50000.
        productSizeTo = addIntegerOption(productSizeToOption, "", productSizeLimit, 1, sequenceLimit);
        productSizeFrom.setRestoreDefaultApplies(true);
        productSizeTo.setRestoreDefaultApplies(true);

        productSizeEnabled.addDependent(productSizeFrom, true);
        productSizeEnabled.addDependent(productSizeTo, true);
        productSizeEnabled.setDescription(productSizeDescription);

        productSizeFrom.setDescription(productSizeDescription);
        productSizeTo.setDescription(productSizeDescription);
        productSizeComponents.add(productSizeFrom);
        productSizeComponents.add(productSizeTo);
        linkFromAndTo(productSizeFrom, productSizeTo);
        endAlignHorizontally();

        beginAlignHorizontally("", false);
        leadingComponents.add(addCustomComponent(() -> new JLabel("", SwingConstants.LEADING)));
        optimalProductSizeEnabled = addBooleanOption(enableOptimalProductSizeOption, "Optimal Product Size:", false);
        optimalProductSize = addIntegerOption(optimalProductSizeOption, "", 1, 1, productSizeLimit);
        optimalProductSizeComponents.add(optimalProductSize);
        optimalProductSizeEnabled.addDependent(optimalProductSize, true);
        optimalProductSizeEnabled.setDescription(optimalProductSizeDescription);
        optimalProductSize.setDescription(optimalProductSizeDescription);
        endAlignHorizontally();

        // Filled last because every option now exists; addIntegerOptionWithLabel appends more rows
        // afterwards.
        integerOptions.addAll(Arrays.asList(includedRegionFrom, includedRegionTo, targetRegionFrom, targetRegionTo, productSizeFrom, productSizeTo, optimalProductSize));
        toggleOptions.addAll(Arrays.asList(includedRegionEnabled, targetRegionEnabled, productSizeEnabled, optimalProductSizeEnabled));
    }

    /**
     * Each toggle disables the other while it is checked, so the UI lets at most one be on. Both
     * region checkboxes are added as dependents of each toggle with false, the opposite sense from
     * how spinners depend on their checkbox. When batch is not allowed, both toggles are hidden
     * and disabled, so their disabled value of false is what they read.
     */
    private void configureBatchOptions(boolean allowBatch) {
        for (final BooleanOption toggle : Arrays.asList(allSelectionsIncludedRegion, allSelectionsTargetRegion)) {
            toggle.setDisabledValue(false);
            toggle.addDependent(includedRegionEnabled, false);
            toggle.addDependent(targetRegionEnabled, false);
            // The pair has exactly two entries, so the other toggle is whichever one this is not.
            final BooleanOption otherToggle = toggle == allSelectionsIncludedRegion ? allSelectionsTargetRegion : allSelectionsIncludedRegion;
            toggle.addChangeListener(new SimpleListener() {
                @Override
                public void objectChanged() {
                    otherToggle.setEnabled(!toggle.getValue());
                }
            });
            if(!allowBatch) {
                toggle.setEnabled(false);
                toggle.setVisible(false);
            }
        }
    }

    /**
     * The included toggle is checked first, so it wins if both are somehow set.
     */
    @Nullable
    public RegionType getRegionType() {
        return allSelectionsIncludedRegion.getValue() ? GenericRegionOptions.RegionType.INCLUDED_REGION :
                (allSelectionsTargetRegion.getValue() ? GenericRegionOptions.RegionType.TARGET_REGION : null);
    }

    // a sequence length of -1 means there is no length limit
    private boolean isUnlimitedLength() {
        return sequenceLength == -1;
    }

    /**
     * Caps product size at 50000 and at the sequence length, with a floor of 1. Example: length
     * 80000 gives 50000, length 300 gives 300, and -1 gives Integer.MAX_VALUE.
     */
    private int getProductSizeLimit() {
        return isUnlimitedLength() ? Integer.MAX_VALUE : Math.min(50000, sequenceLength < 1 ? 1 : sequenceLength);
    }
    private int getSequenceLengthLimit() {
        return isUnlimitedLength() ? Integer.MAX_VALUE : sequenceLength;
    }

    /**
     * Raising from above to drags to up, and lowering to below from drags from down. Example:
     * from=10, to=5 becomes to=10. The flag, shared by this pair only, stops the second listener
     * from reacting while the first is writing.
     */
    private void linkFromAndTo(final IntegerOption from, final IntegerOption to) {
        final AtomicBoolean updating = new AtomicBoolean(false);
        from.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                if (updating.get()) {
                    return;
                }
                if (from.getValue() > to.getValue()) {
                    updating.set(true);
                    to.setValue(from.getValue());
                    updating.set(false);
                }
            }
        });
        to.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                if (updating.get()) {
                    return;
                }
                if (to.getValue() < from.getValue()) {
                    updating.set(true);
                    from.setValue(to.getValue());
                    updating.set(false);
                }
            }
        });
    }

    /**
     * Adds an extra row: a blank leading cell, a plain label placed in toggleOptions so it aligns
     * with the checkbox column, and a spinner. Call this before createPanel so the row takes part
     * in width alignment.
     */
    IntegerOption addIntegerOptionWithLabel(String optionKey, String labelText, int defaultValue, int minValue, int maxValue) {
        beginAlignHorizontally("", false);
        leadingComponents.add(addCustomComponent(() -> new JLabel("", SwingConstants.LEADING)));
        toggleOptions.add(addLabel(labelText));
        IntegerOption option = addIntegerOption(optionKey, "", defaultValue, minValue, maxValue);
        endAlignHorizontally();
        integerOptions.add(option);
        return option;
    }

    @Override
    protected JPanel createPanel() {
        // Sizes every spinner to fit the largest value shown. Example: a limit of 300 is sized for
        // 1000, and an unlimited length is sized for Integer.MAX_VALUE.
        JSpinner spinner = new JSpinner(new GSpinnerNumberModel());
        spinner.setValue(Math.max(1000, getProductSizeLimit()));
        int width = spinner.getPreferredSize().width;
        for (IntegerOption option : integerOptions) {
            if (option != null) {
                option.setPreferredWidth(width);
            }
        }
        // Aligns the three columns separately: leading icons, checkboxes or labels, and
        // separators.
        PrimerDesignUtils.alignOptionWidths(leadingComponents);
        PrimerDesignUtils.alignOptionWidths(toggleOptions);
        PrimerDesignUtils.alignOptionWidths(separatorLabels);
        return super.createPanel();
    }

    /**
     * Converts the 1-based inclusive spinners to a zero-based interval with an exclusive end.
     * Example: From 5, To 20 gives Interval(4, 20). Returns null when unchecked.
     */
    public Interval getIncludedInterval() {
        return includedRegionEnabled.getValue() ?
                new Interval(includedRegionFrom.getValue() - 1, includedRegionTo.getValue()) :
                null;
    }

    public Interval getTargetInterval() {
        return targetRegionEnabled.getValue() ?
                new Interval(targetRegionFrom.getValue() - 1, targetRegionTo.getValue()) :
                null;
    }

    /**
     * Both ends stay as the user's lengths; +1 makes the end exclusive. Example: 100..300 gives
     * Interval(100, 301), whose getMaxInclusive is 300.
     */
    public Interval getProductSizeInterval() {
        return productSizeEnabled.getValue() ?
                    new Interval(productSizeFrom.getValue(), productSizeTo.getValue() + 1) :
                    null;
    }

    /**
     * Null when the row is unchecked; the spinner value is kept but ignored.
     */
    public Integer getOptimalProductSize() {
        return optimalProductSizeEnabled.getValue() ? optimalProductSize.getValue() : null;
    }

    /**
     * Hidden rows have their checkbox disabled with a disabled value of false, so their getters
     * return null and validation skips them. The LinkedHashMap keeps the rows in panel order.
     */
    void showOnlyOptions(BooleanOption... options) {
        List<BooleanOption> optionsToShow = Arrays.asList(options);
        Map<BooleanOption, List<Option<?, ?>>> componentMap = new LinkedHashMap<BooleanOption, List<Option<?, ?>>>();
        componentMap.put(includedRegionEnabled, includedRegionComponents);
        componentMap.put(targetRegionEnabled, targetRegionComponents);
        componentMap.put(productSizeEnabled, productSizeComponents);
        componentMap.put(optimalProductSizeEnabled, optimalProductSizeComponents);

        for (BooleanOption toggle : new ArrayList<BooleanOption>(componentMap.keySet())) {

            boolean show = optionsToShow.contains(toggle);
            if(!show) {
                toggle.setDisabledValue(false);
                toggle.setEnabled(false);
            } else {
                toggle.setEnabled(true);
            }
            toggle.setVisible(show);
            for (Option component : componentMap.get(toggle)) {
                boolean isRegionCheckbox = component == allSelectionsIncludedRegion || component == allSelectionsTargetRegion;
                if(!isRegionCheckbox || allSelectionsIncludedRegion.isVisible() || allSelectionsTargetRegion.isVisible()) {
                    // The batch selection checkboxes are only shown or hidden with their group
                    // while at least one of them is visible; hiding one also clears it
                    component.setVisible(show);
                    if(isRegionCheckbox && !show) {
                        ((BooleanOption)component).setValue(false);
                    }
                }
            }
        }
    }

    @Override
    public String verifyOptionsAreValid() {
        // Returns null when valid, or else the first error message. The length checks run only for
        // a known length, but the target/product-size check at the end always runs.
        Interval targetInterval = getTargetInterval();
        if(!isUnlimitedLength()) {
            if(!circular) {
                List<BooleanOption> toggles = Arrays.asList(includedRegionEnabled, targetRegionEnabled, productSizeEnabled, optimalProductSizeEnabled);
                List<IntegerOption> toValues = Arrays.asList(includedRegionTo, targetRegionTo, productSizeTo, optimalProductSize);
                // For a linear sequence, every enabled row's upper value must be at most
                // sequenceLength. Example: length 500 with included To 600 gives "Included
                // Region's max value is out of bounds. Needs to be 500 or less."
                for(int i = 0; i < toggles.size(); i++) {
                    if(toggles.get(i).getValue()) {
                        IntegerOption to = toValues.get(i);
                        if(to.getValue() > sequenceLength) {
                            return getLabelName(toggles.get(i)) + "'s "
                                    + (to == optimalProductSize ? "" : "max ")
                                    + "value is out of bounds. Needs to be " + sequenceLength + " or less.";
                        }
                    }
                }
            } else if(includedRegionEnabled.getValue() && includedRegionTo.getValue() > sequenceLength * 2) {
                // A circular included region may wrap the origin once, matching the spinner
                // maximum of twice the length.
                return "On a circular sequence, the included region can be no greater than twice the circular sequence length.";
            }

            Interval includedInterval = getIncludedInterval();
            // The product minimum must fit in the included region, or in the whole sequence when
            // no region is set.
            int availableLength = computeAvailableLength(sequenceLength, includedInterval, circular);
            if(productSizeEnabled.getValue() && productSizeFrom.getValue() > availableLength) {
                return "Product size min value must be less than or equal to the size of the template.";
            }
            // When circular, the length is passed so containment can account for wrapping past the
            // origin.
            if (includedInterval != null && targetInterval != null && !IntervalUtils.contains(getIncludedInterval(), targetInterval, circular ? Integer.valueOf(sequenceLength) : null )) {
                return "Target region must be inside included region.";
            }
        }

        // Example: a target of 1..400 (length 400) with a product max of 300 fails, since no
        // product could span the target.
        if(targetInterval != null && getProductSizeInterval() != null
                && targetInterval.getLength() > getProductSizeInterval().getMaxInclusive()){
            return "Product size max cannot be smaller than target region size.";
        }
        return null;
    }

    /**
     * Returns the number of bases of the interval that fall on the sequence, or the whole length
     * when interval is null. Example: circular length 1000 with Interval(899, 1200) unrolls to
     * 2000 and gives 301; linear length 1000 with Interval(0, 500) gives 500. No overlap gives 0.
     */
    private static int computeAvailableLength(int length, Interval interval, boolean circular) {
        if(interval == null) {
            return length;
        }

        if(circular) {
            // extend the circular sequence by whole lengths until it covers the interval
            int unroll = length;
            while(interval.getMaxExclusive() > length) {
                length += unroll;
            }
        }

        Interval sequenceBounds = new Interval(0, length);
        Interval areaOnMax = sequenceBounds.getIntersectionWith(interval);
        return areaOnMax == null ? 0 : areaOnMax.getLength();
    }

    /**
     * Strips the text from the last colon onward, e.g. "Included Region:" becomes "Included
     * Region"; a label with no colon is returned whole.
     */
    private static String getLabelName(Option option) {
        String label = option.getLabel();
        int colon = label.lastIndexOf(':');
        return colon == -1 ? label : option.getLabel().substring(0, colon);
    }

    /**
     * The primary selection always fills the target spinners but never enables the target row. The
     * included region comes from the secondary selection if present, or else from the primary.
     * Example: a primary Interval(9, 50) sets the target to 10..50.
     */
    public void setRegionsFromSelection(SelectionSummary summary) {
        Interval selectedInterval = summary.primaryInterval;
        if (selectedInterval == null) {
            // no selection: disable both regions and reset the included region to the whole sequence
            includedRegionEnabled.setValue(false);
            targetRegionEnabled.setValue(false);
            includedRegionFrom.setValue(1);
            // Resets the included spinners to the whole sequence, ready for the user to enable.
            includedRegionTo.setValue(sequenceLength);
        } else {
            targetRegionFrom.setValue(selectedInterval.getFrom() + 1);
            targetRegionTo.setValue(selectedInterval.getToExclusive());

            Interval secondaryInterval = summary.secondaryInterval;
            if (secondaryInterval != null) {
                includedRegionFrom.setValue(secondaryInterval.getFrom() + 1);
                includedRegionTo.setValue(secondaryInterval.getToExclusive());
            } else {
                includedRegionFrom.setValue(selectedInterval.getFrom() + 1);
                includedRegionTo.setValue(selectedInterval.getToExclusive());
            }
            // To minus From, so 10..50 gives 40, one less than the base count. A single-base
            // region gives 0 and leaves the checkbox unchanged.
            includedRegionLength = includedRegionTo.getValue() - includedRegionFrom.getValue();
            if (includedRegionLength > 0) {
                includedRegionEnabled.setValue(true);
            }

        }
    }

    /**
     * Value from the last setRegionsFromSelection call that had a selection; 0 before any.
     */
    public int getIncludedLength() {
        return includedRegionLength;
    }

    /**
     * Null unchecks the row and leaves the spinner value unchanged.
     */
    public void setOptimalProductSize(Integer integer){
        optimalProductSizeEnabled.setValue(integer != null);
        if(integer != null){
            optimalProductSize.setValue(integer);
        }
    }

    /**
     * Inverse of getIncludedInterval: Interval(4, 20) shows as 5..20, and null unchecks the row.
     */
    public void setIncludedRegion(Interval interval) {
        includedRegionEnabled.setValue(interval != null);
        if(interval != null) {
            includedRegionFrom.setValue(interval.getFrom() + 1);
            includedRegionTo.setValue(interval.getToExclusive());
        }
    }

    public void setTargetRegion(Interval targetRegion) {
        targetRegionEnabled.setValue(targetRegion != null);
        if(targetRegion != null) {
            targetRegionFrom.setValue(targetRegion.getFrom() + 1);
            targetRegionTo.setValue(targetRegion.getToExclusive());
        }
    }

    /**
     * range[0] and range[1] are the inclusive min and max as shown in the spinners, so the array
     * needs at least two elements. getProductSizeInterval then reports an exclusive end of max+1.
     */
    public void setProductSizeRange(@Nullable int[] range) {
        productSizeEnabled.setValue(range != null);
        if(range != null) {
            productSizeFrom.setValue(range[0]);
            productSizeTo.setValue(range[1]);
        }
    }

    /**
     * Clearing the target toggle first lets its listener re-enable this toggle before it is set.
     * Setting it then disables the target toggle, which keeps the two mutually exclusive.
     */
    public void setAllSelectionsIncluded(boolean allSelectionsIncludedRegion) {
        if(allSelectionsIncludedRegion) {
            allSelectionsTargetRegion.setValue(false);
            this.allSelectionsIncludedRegion.setValue(true);
        } else {
            this.allSelectionsIncludedRegion.setValue(false);
        }
    }

    /**
     * Same ordering as setAllSelectionsIncluded, with the roles swapped.
     */
    public void setAllSelectionsTarget(boolean allSelectionsTargetRegion) {
        if(allSelectionsTargetRegion) {
            allSelectionsIncludedRegion.setValue(false);
            this.allSelectionsTargetRegion.setValue(true);
        } else {
            this.allSelectionsTargetRegion.setValue(false);
        }
    }
}

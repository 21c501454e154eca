/*
 * Builds the options for choosing which kind of oligo to evaluate, with a collapsible Tm
 * calculation section below. The choices are Forward, Reverse and Probe, or Primer and Probe, with
 * Pair as an optional extra. The public constructors pick the list of radio choices and a default
 * direction, then hand off to the private constructor, which chooses the default and adds both
 * parts. isPairSelected and getOligoType read the chosen value back by its internal key rather
 * than by its shown label.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.List;

public class CharacteristicsOptions extends OptionsWithCitation {

    /**
     * Internal keys of the radio choices. Type and the lookups in getOligoType compare against
     * these, while the labels shown to the user differ by constructor.
     */
    private static final String typeOptionName = "typeComboBoxOption";
    private static final String leftOptionName = "leftOptionValue";
    private static final String rightOptionName = "rightOptionValue";
    private static final String probeOptionName = "probeOptionValue";
    private static final String pairOptionName = "pairOptionValue";

    private final Options.RadioOption<OptionValue> typeOption;
    private final TmOptions tmOptions;

    public CharacteristicsOptions() {
        // Only two choices here: the left key labelled Primer, and Probe. There is no Reverse and
        // no Pair.
        this(createOptionValues(false, false), SequenceAnnotationInterval.Direction.leftToRight);
    }

    public CharacteristicsOptions(boolean testAsPairsIsValid) {
        // Offers Forward, Reverse and Probe, plus Pair when testAsPairsIsValid is true.
        this(createOptionValues(true, testAsPairsIsValid), SequenceAnnotationInterval.Direction.leftToRight);
    }

    public CharacteristicsOptions(boolean testAsPairsIsValid, SequenceAnnotationInterval.Direction defaultDirection) {
        this(createOptionValues(true, testAsPairsIsValid), defaultDirection);
    }

    private CharacteristicsOptions(List<OptionValue> typeOptionValues, SequenceAnnotationInterval.Direction defaultDirection) {
        // The default follows the direction: index 0 (the left key) normally, or index 1 for
        // rightToLeft. In the lists built by the public constructors that take a direction, index
        // 1 is Reverse.
        OptionValue directionDefault = typeOptionValues.get(0);
        if (defaultDirection == SequenceAnnotationInterval.Direction.rightToLeft) {
            directionDefault = typeOptionValues.get(1);
        }
        OptionValue defaultType = directionDefault;
        // A Pair choice, when present, overrides the direction-based default.
        for (OptionValue type : typeOptionValues) {
            if(type.getName().equals(pairOptionName)) {
                defaultType = type;
            }
        }
        typeOption = addRadioOption(typeOptionName, "Type: ", typeOptionValues, defaultType, Alignment.HORIZONTAL_ALIGN);

        tmOptions = TmOptions.create();
        addCollapsibleChildOptions("saltConcentrationOptions", "Tm Calculation", "", tmOptions, false, true);
    }

    /**
     * Order matters, because the private constructor takes its direction defaults from positions 0
     * and 1.
     */
    private static List<OptionValue> createOptionValues(boolean shouldCreatePairs, boolean isPairEnabled) {
        List<OptionValue> values = new ArrayList<>();
        if (shouldCreatePairs) {
            values.add(new OptionValue(leftOptionName, "Forward"));
            values.add(new OptionValue(rightOptionName, "Reverse"));
        } else {
            values.add(new OptionValue(leftOptionName, "Primer"));
        }
        values.add(new OptionValue(probeOptionName, "Probe"));
        if(shouldCreatePairs && isPairEnabled) {
            values.add(new OptionValue(pairOptionName, "Pair"));
        }
        return values;
    }

    public TmOptions getTmOptions() {
        return tmOptions;
    }

    public boolean isPairSelected() {
        return pairOptionName.equals(typeOption.getValue().getName());
    }

    /**
     * Maps the chosen key to an OligoType. Pair has no single type, so callers must check
     * isPairSelected first. The left key maps to Forward even when it is labelled Primer.
     */
    public OligoType getOligoType() {
        if(isPairSelected()) {
            throw new IllegalArgumentException("Test as pairs is selected; this isn't valid");
        } else if(leftOptionName.equals(typeOption.getValue().getName())) {
            return OligoType.Forward;
        } else if(rightOptionName.equals(typeOption.getValue().getName())) {
            return OligoType.Reverse;
        } else if(probeOptionName.equals(typeOption.getValue().getName())) {
            return OligoType.Probe;
        } else {
            throw new IllegalStateException("How did we get here? selected option name was "+ typeOption.getValue().getName());
        }
    }

    /**
     * Decides by the list of possible choices, not by the current selection.
     */
    protected boolean isPairEnabled() {
        for (OptionValue possibleValue : typeOption.getPossibleOptionValues()) {
            if (possibleValue.getName().equals(pairOptionName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Selects the choice whose key the enum constant carries. PAIR is refused up front when the
     * list has no Pair choice.
     */
    public void setType(Type type) {
        if (type == Type.PAIR && !isPairEnabled()) {
            throw new IllegalArgumentException("Type " + type + " isn't valid; check getIsPairEnabled() before calling.");
        }
        typeOption.setValueFromString(type.optionValueKey);
    }

    public enum Type {
        LEFT(leftOptionName),
        RIGHT(rightOptionName),
        PROBE(probeOptionName),
        PAIR(pairOptionName);

        private final String optionValueKey;

        Type(String key) {
            this.optionValueKey = key;
        }
    }
}

/*
 * Options panel for choosing which oligo role to compute characteristics for, with Tm settings and
 * forward and reverse extension child options. The private constructor builds the type radio
 * option from createOptionValues and picks its default from the direction and the availability of
 * Pair. isPairSelected and getOligoType read the selected value name back, and setType writes one
 * by key. The extension options are added disabled and hidden.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.primerDesign.extension.ExtensionOptions;

import java.util.ArrayList;
import java.util.List;

public class CharacteristicsOptions extends OptionsWithCitation {
    /**
     * The value ids below are both the radio's value names and the Type enum keys, and
     * getOligoType compares against them, so they must stay distinct.
     */
    private static final String typeOptionId = "typeComboBoxOption";
    private static final String leftOptionId = "leftOptionValue";
    private static final String rightOptionId = "rightOptionValue";
    private static final String probeOptionId = "probeOptionValue";
    private static final String pairOptionId = "pairOptionValue";
    private final TmOptions tmOptions;
    private final Options.RadioOption<Options.OptionValue> typeOption;
    private final ExtensionOptions forwardExtensionOptions;
    private final ExtensionOptions reverseExtensionOptions;

    /**
     * Create options where only the primer and probe types are offered
     */
    public CharacteristicsOptions(Class optionClass) {
        // Offers only Primer and Probe; with leftToRight the first value, Primer, is the default.
        this(optionClass, createOptionValues(false, false), SequenceAnnotationInterval.Direction.leftToRight);
    }

    /**
     * Create an option where the selection type (left/right/probe/pair) is available, and it might be a pair
     */
    public CharacteristicsOptions(Class optionClass, boolean isPairAvailable, SequenceAnnotationInterval.Direction direction) {
        // Offers Forward, Reverse and Probe, plus Pair when isPairAvailable is true.
        this(optionClass, createOptionValues(true, isPairAvailable), direction);
    }

    private CharacteristicsOptions(Class optionClass, List<Options.OptionValue> primerTypes, SequenceAnnotationInterval.Direction direction) {
        Options.OptionValue defaultOptionValue = primerTypes.get(0);   // Left is the default because it's the one that's always available.
        // Index 1 is always Reverse when the direction can be rightToLeft, because only the
        // three-argument public constructor passes a caller's direction and it always includes
        // Forward and Reverse.
        if (direction == SequenceAnnotationInterval.Direction.rightToLeft) {
            // A right-to-left selection suggests Right as the default option.
            defaultOptionValue = primerTypes.get(1);
        }
        // Pair overrides the direction: a right-to-left selection with Pair available still
        // defaults to Pair.
        for (Options.OptionValue optionValue : primerTypes) {
            // If a pair is allowed then suggest pair as the default value.
            if (optionValue.getName().equals(pairOptionId)) {
                defaultOptionValue = optionValue;
            }
        }
        typeOption = addRadioOption(typeOptionId, "Type: ", primerTypes, defaultOptionValue, Options.Alignment.HORIZONTAL_ALIGN);

        tmOptions = TmOptions.createDefault();
        // Tm settings appear as a collapsible child group.
        addCollapsibleChildOptions("saltConcentrationOptions", "Tm Calculation", "", tmOptions, false, true);

        forwardExtensionOptions = new ExtensionOptions(optionClass);
        addChildOptions("extensionOptionsForward", "Fwd Extension", "", forwardExtensionOptions);
        // Nothing in this class enables or shows the extension options again after this.
        forwardExtensionOptions.setEnabled(false);
        forwardExtensionOptions.setVisible(false);

        reverseExtensionOptions = new ExtensionOptions(optionClass);
        addChildOptions("extensionOptionsReverse", "Rev Extension", "", reverseExtensionOptions);
        reverseExtensionOptions.setEnabled(false);
        reverseExtensionOptions.setVisible(false);

    }

    /**
     * Builds the values in the order Forward, Reverse, Probe, Pair, or Primer, Probe. Primer
     * reuses the left id, so getOligoType maps it to Forward. Pair needs both flags.
     */
    private static List<Options.OptionValue> createOptionValues(boolean allowLeftRight, boolean allowPair) {
        List<Options.OptionValue> optionValues = new ArrayList<>();
        if (allowLeftRight) {
            optionValues.add(new Options.OptionValue(leftOptionId, "Forward"));
            optionValues.add(new Options.OptionValue(rightOptionId, "Reverse"));
        } else {
            optionValues.add(new Options.OptionValue(leftOptionId, "Primer"));
        }
        optionValues.add(new Options.OptionValue(probeOptionId, "Probe"));
        if (allowLeftRight && allowPair) {
            optionValues.add(new Options.OptionValue(pairOptionId, "Pair"));
        }
        return optionValues;
    }

    public TmOptions getTmOptions() {
        return tmOptions;
    }

    public ExtensionOptions getForwardExtensionOptions() {
        return forwardExtensionOptions;
    }

    public ExtensionOptions getReverseExtensionOptions() {
        return reverseExtensionOptions;
    }

    public boolean isPairSelected() {
        // Compares the selected value's name, not its label, against the pair id.
        return pairOptionId.equals(typeOption.getValue().getName());
    }

    /**
     * Get the type of primer to calculate the characteristics of.
     * @return the right type
     * @throws IllegalArgumentException when the selected type is a pair i.e., when #isPairSelected() returns true.
     */
    public OligoType getOligoType() {
        // Pair is checked first because it has no single OligoType.
        if (isPairSelected()) {
            throw new IllegalArgumentException("Test as pairs is selected; this isn't valid");
        }
        if (leftOptionId.equals(typeOption.getValue().getName())) {
            return OligoType.Forward;
        } else if (rightOptionId.equals(typeOption.getValue().getName())) {
            return OligoType.Reverse;
        } else if (probeOptionId.equals(typeOption.getValue().getName())) {
            return OligoType.Probe;
        }
        // Reached only if the selected name matches none of the four ids.
        throw new IllegalStateException("How did we get here? selected option name was " + typeOption.getValue().getName());
    }

    protected boolean isPairEnabled() {
        // Pair availability is found by scanning the radio's possible values, as no separate flag
        // is stored.
        for (Options.OptionValue possibleOptionValue : typeOption.getPossibleOptionValues()) {
            if (possibleOptionValue.getName().equals(pairOptionId)) {
                return true;
            }
        }
        return false;
    }

    public void setType(Type type) {
        // Setting PAIR when it was not offered would select a value the radio does not hold, so it
        // is rejected here.
        if (type == Type.PAIR && !isPairEnabled()) {
            throw new IllegalArgumentException("Type " + type + " isn't valid; check getIsPairEnabled() before calling.");
        }
        typeOption.setValueFromString(type.optionValueKey);
    }

    /**
     * Maps each selectable type to the id of its radio value, used by setType.
     */
    public enum Type {
        LEFT(leftOptionId),
        RIGHT(rightOptionId),
        PROBE(probeOptionId),
        PAIR(pairOptionId);

        private final String optionValueKey;

        Type(String optionValueKey) {
            this.optionValueKey = optionValueKey;
        }
    }
}

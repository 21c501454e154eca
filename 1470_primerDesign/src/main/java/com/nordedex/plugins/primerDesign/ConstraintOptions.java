/*
 * Builds a two-row options panel: an optional PCR product size range bounded by the current
 * selection, and a button that opens nested Tm binding options next to a "(modified)" marker. The
 * size limits are taken from SelectionInformation once, while the panel is built. Paired listeners
 * keep the two size fields in order. getProductSizeInterval and getTmOptions read the results
 * back.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.Interval;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JLabel;

import org.virion.jam.util.SimpleListener;

class ConstraintOptions extends Options {
    private static final String enableProductSizeOptionName = "enableProductSizeOption";
    private static final String productSizeFromOptionName = "productSizeFromOption";
    private static final String productSizeToOptionName = "productSizeToOption";
    private static final String sizeLimitDescription = "Limits the length of the PCR product.";

    private final BooleanOption enableProductSize;
    private final IntegerOption productSizeFrom;
    private final IntegerOption productSizeTo;
    private final BindingOptions bindingOptions;
    private final SelectionInformation selectionInformation;

    public ConstraintOptions(SelectionInformation selectionInfo) {
        selectionInformation = selectionInfo;

        beginAlignHorizontally();
        addLabel("").setPreferredWidth(20);
        
        // The limits are computed before the fields exist because they set both the maxima and the
        // defaults. For example, a selection of 300 to 400 bp gives From a range of 1..300 with
        // default 100, and To a range of 1..400 with default min(600, 400) = 400.
        int maxFromLength = getMaxFromLength();
        int maxToLength = getMaxToLength();

        enableProductSize = addBooleanOption(enableProductSizeOptionName, "Product size between", false);
        productSizeFrom = addIntegerOption(productSizeFromOptionName, "", Math.min(100, maxFromLength), 1, maxFromLength);
        Option labelAnd = addLabel(" and ");
        productSizeTo = addIntegerOption(productSizeToOptionName, "", Math.min(600, maxToLength), 1, maxToLength);
        productSizeTo.setUnits(" bp");

        enableProductSize.setRestorePreferenceApplies(true);
        productSizeFrom.setRestoreDefaultApplies(true);
        productSizeTo.setRestoreDefaultApplies(true);

        // The "and" label and both number fields are registered as dependents of the checkbox, so
        // they follow its state.
        enableProductSize.addDependent(labelAnd, true);
        enableProductSize.addDependent(productSizeFrom, true);
        enableProductSize.addDependent(productSizeTo, true);

        enableProductSize.setDescription(sizeLimitDescription);
        productSizeFrom.setDescription(sizeLimitDescription);
        productSizeTo.setDescription(sizeLimitDescription);

        linkFromToOptions(productSizeFrom, productSizeTo);

        addLabel("").setFillHorizontalSpace(true);
        endAlignHorizontally();

        beginAlignHorizontally();
        // The second row has the same 20-wide indent as the first, then the button, the marker and
        // a filler label.
        Option emptyLabel = addLabel("");
        emptyLabel.setPreferredWidth(20);
        ButtonOption tmButton = addButtonOption("tmOptionButton", "", "Tm Options...");
        Option modifiedLabel = addCustomComponent(new JLabel("(modified)"));
        modifiedLabel.setEnabled(false);
        Option labelRight = addLabel("");
        labelRight.setFillHorizontalSpace(true);
        endAlignHorizontally();

        bindingOptions = new BindingOptions();
        addChildOptions("tmOptions", "", "", bindingOptions);

        // The button opens the same BindingOptions instance that is added as child options, so
        // both views share one set of values.
        tmButton.addDependentChildOptions(bindingOptions, "Tm Options");

        // The marker shows only while the binding options differ from their defaults. Calling the
        // listener once before registering it sets the right visibility from the start.
        SimpleListener visibilityListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                modifiedLabel.setVisible(bindingOptions.canRestoreDefaults());
            }
        };
        visibilityListener.objectChanged();
        bindingOptions.addChangeListener(visibilityListener);
    }

    private boolean hasNoSelectionLength() {
        // A minLength of -1 marks a selection with no length, and both size maxima then become
        // unbounded.
        return selectionInformation.minLength == -1;
    }

    private int getMaxFromLength() {
        if (hasNoSelectionLength()) return Integer.MAX_VALUE;
        // Clamps the From maximum to 1..50000: a minLength of 0 gives 1, and 80000 gives 50000.
        return Math.min(50000, selectionInformation.minLength < 1 ? 1 : selectionInformation.minLength);
    }

    private int getMaxToLength() {
        if (hasNoSelectionLength()) return Integer.MAX_VALUE;
        return selectionInformation.maxLength;
    }

    /**
     * Keeps From no greater than To. Raising From past To drags To up, and lowering To below From
     * drags From down; for example, with From 100 and To 600, setting From to 700 makes To 700.
     * The shared flag stops each listener from reacting to the value the other one just set.
     */
    private void linkFromToOptions(final IntegerOption from, final IntegerOption to) {
        final AtomicBoolean isUpdating = new AtomicBoolean(false);
        from.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                if (!isUpdating.get() && from.getValue() > to.getValue()) {
                    isUpdating.set(true);
                    to.setValue(from.getValue());
                    isUpdating.set(false);
                }
            }
        });
        to.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                if (!isUpdating.get() && to.getValue() < from.getValue()) {
                    isUpdating.set(true);
                    from.setValue(to.getValue());
                    isUpdating.set(false);
                }
            }
        });
    }

    public Interval getProductSizeInterval() {
        if (enableProductSize.getValue()) {
            // The end passed is one more than To, so 100 and 600 give Interval(100, 601). Null
            // means the size limit is off.
            return new Interval(productSizeFrom.getValue(), productSizeTo.getValue() + 1);
        }
        return null;
    }

    public TmOptions getTmOptions() {
        return bindingOptions.getTmOptions();
    }

    /**
     * Changes whether the checkbox can be used, not whether it is checked.
     */
    public void setProductSizeEnabled(boolean isEnabled) {
        enableProductSize.setEnabled(isEnabled);
    }
}
